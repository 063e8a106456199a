// Stands in for the phone that hosts the app: it boots the app from its manifest under Robolectric, keeps the
// activity stack as Android does, plays the user's hand (one command a line) and prints the screen after each.
package com.pelnolia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Device {

	/** One activity on the stack, with the request code its caller gave (-1: none). */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		int requestCode;
	}

	private final List<Entry> _stack = new ArrayList<Entry>();
	private int _toastsSeen = 0;
	private int _smsSeen = 0;
	private int _beepsHeard = 0;
	private final Pulses _pulses = new Pulses();
	private final StringBuilder _events = new StringBuilder();
	private ContactBook _book;
	private final Market _market = new Market(this);

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity of the manifest, as a tap on the app's icon does. */
	public String boot() {
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		_book = ContactBook.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(Market.BIND),
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), _market);
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		push(launch, -1);
		settle();
		return screen();
	}

	public Activity top() {
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).controller.get();
	}

	/** Runs one command of the user's hand and returns the screen after it. */
	public String run(String line) {
		String[] w = line.trim().split("\\s+", 3);
		String cmd = w[0];
		String arg = w.length > 1 ? w[1] : "";
		String rest = w.length > 2 ? w[2] : "";
		View root = top() == null ? null : window(); // none once the app is closed
		if(cmd.equals("click") || cmd.equals("press")) {
			find(root, line.trim().substring(cmd.length()).trim()).performClick();
		} else if(cmd.equals("type")) {
			int dot = arg.lastIndexOf('.');
			View field = dot < 0 ? find(root, arg) : ((ViewGroup) find(root, arg.substring(0, dot))).getChildAt(Integer.parseInt(arg.substring(dot + 1)));
			((TextView) field).setText(rest);
			if(field instanceof EditText) {
				((EditText) field).setSelection(((EditText) field).length()); // a keyboard leaves the cursor after the text
			}
		} else if(cmd.equals("row")) {
			AdapterView<?> list = (AdapterView<?>) (rest.isEmpty() ? firstList(root) : find(root, rest));
			int n = Integer.parseInt(arg);
			if(list instanceof AbsSpinner) {
				list.setSelection(n);
			} else {
				list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
			}
		} else if(cmd.equals("longrow")) {
			AdapterView<?> list = (AdapterView<?>) firstList(root);
			int n = Integer.parseInt(arg);
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
		} else if(cmd.equals("menu")) {
			shadowOf(top()).clickMenuItem(idOf(arg));
		} else if(cmd.equals("back")) {
			Dialog d = dialog();
			PopupWindow p = popup();
			if(p != null) {
				p.dismiss();
			} else if(d != null) {
				d.cancel();
			} else if(overridesBack(top())) {
				top().onBackPressed();
			} else {
				top().finish(); // where Android's own onBackPressed ends (Robolectric's skips the app's finish())
			}
		} else if(cmd.equals("failsms")) {
			SmsRadio.failNext = true;
		} else if(cmd.equals("contact")) {
			String[] c = line.trim().split("\\s+");
			int email = c[c.length - 1].contains("@") ? c.length - 1 : c.length - 2; // an account type may follow
			_book.add(String.join(" ", Arrays.copyOfRange(c, 1, email - 1)), c[email - 1], c[email],
					email < c.length - 1 ? c[c.length - 1] : null);
		} else if(cmd.equals("sms")) {
			event("(phone) SMS from " + arg + ": " + rest);
			SmsRadio.receive(app(), arg, rest);
		} else if(cmd.equals("inbox")) {
			for(String sms : SmsStore.inbox(app())) {
				event("(phone) inbox: " + sms);
			}
		} else if(cmd.equals("alarms")) {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
			for(ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				event("(phone) alarm goes off");
				alarms.fireAlarm(alarm);
			}
		} else if(!cmd.equals("screen")) {
			throw new IllegalArgumentException("unknown command: " + cmd);
		}
		settle();
		return screen();
	}

	private static boolean overridesBack(Activity a) {
		try {
			return a.getClass().getMethod("onBackPressed").getDeclaringClass() != Activity.class;
		} catch(NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the app's own threads are done and the main looper is idle, starting what the app starts. */
	public void settle() {
		int quiet = 0;
		for(int i = 0; i < 3000 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if(top() != null) {
				_pulses.watch(top().getWindow().getDecorView(), _events);
			}
			boolean changed = lifecycle();
			if(!changed && !busy() && shadowOf(Looper.getMainLooper()).isIdle() && !soon()) {
				quiet++;
			} else {
				quiet = 0;
				try {
					Thread.sleep(10);
				} catch(InterruptedException e) {
					return;
				}
			}
		}
	}

	/** True while the main looper holds a task due within two seconds (a progress dialog's delayed dismissal). */
	private boolean soon() {
		long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
		return next > 0 && next - SystemClock.uptimeMillis() < 2000;
	}

	/** True while a thread that the app started (new Thread, named Thread-N) still runs. */
	private boolean busy() {
		for(Thread t : Thread.getAllStackTraces().keySet()) {
			if(t.isAlive() && t.getName().matches("Thread-\\d+")) {
				return true;
			}
		}
		return false;
	}

	/** Finishes, starts and returns results between activities as Android does; true if anything changed. */
	private boolean lifecycle() {
		boolean changed = false;
		// finished activities leave the stack and hand their result to the one below
		for(int i = _stack.size() - 1; i >= 0; i--) {
			Entry e = _stack.get(i);
			if(e.controller.get().isFinishing()) {
				_stack.remove(i);
				Activity done = e.controller.get();
				e.controller.pause().stop().destroy();
				if(i > 0 && i == _stack.size()) {
					Entry below = _stack.get(i - 1);
					if(e.requestCode >= 0) {
						ReflectionHelpers.callInstanceMethod(Activity.class, below.controller.get(), "onActivityResult",
								ClassParameter.from(int.class, e.requestCode),
								ClassParameter.from(int.class, shadowOf(done).getResultCode()),
								ClassParameter.from(Intent.class, parcelled(shadowOf(done).getResultIntent())));
					}
					below.controller.restart().resume();
				}
				changed = true;
			}
		}
		while(true) {
			Intent started;
			int code = -1;
			if(top() != null) {
				ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
				started = next == null ? null : next.intent;
				code = next == null ? -1 : next.requestCode;
				if(next != null) {
					shadowOf(app()).getNextStartedActivity(); // the same start in Robolectric's other list, read once the stack is empty
				}
			} else {
				started = shadowOf(app()).getNextStartedActivity();
			}
			if(started == null) {
				break;
			}
			start(started, code);
			changed = true;
		}
		Intent service;
		while((service = shadowOf(app()).getNextStartedService()) != null) {
			startService(service);
			changed = true;
		}
		return changed;
	}

	private void start(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		if(component == null && ContactBook.picks(intent)) {
			intent = new Intent(intent).setClass(app(), ContactBook.Picker.class);
			component = intent.getComponent();
		}
		if(component == null && Market.CHECKOUT.equals(intent.getAction())) {
			_market.checkout(intent);
			return;
		} else if(component == null) {
			Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if(Intent.ACTION_CHOOSER.equals(intent.getAction()) && send != null) {
				_events.append("(phone) chooser: ").append(send.getStringExtra(Intent.EXTRA_SUBJECT)).append(" / ")
						.append(send.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
				Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
				if(attached != null) {
					_events.append("(phone) attachment:\n").append(attachment(attached));
				}
			} else {
				_events.append("(phone) no app answers ").append(intent.getAction()).append('\n');
			}
			return;
		}
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for(int i = _stack.size() - 1; i >= 0; i--) {
				if(_stack.get(i).controller.get().getClass().getName().equals(component.getClassName())) {
					while(_stack.size() > i) {
						_stack.remove(_stack.size() - 1).controller.pause().stop().destroy();
					}
					break;
				}
			}
		}
		if(top() != null) {
			_stack.get(_stack.size() - 1).controller.pause().stop();
		}
		push(intent, requestCode);
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Entry e = new Entry();
			e.requestCode = requestCode;
			e.controller = Robolectric.buildActivity(cls, parcelled(intent));
			_stack.add(e);
			e.controller.setup();
		} catch(ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A copy of the intent through a Parcel, as it reaches another activity on Android (extras are not shared). */
	private Intent parcelled(Intent intent) {
		if(intent == null) {
			return null;
		}
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		copy.setExtrasClassLoader(app().getClassLoader());
		return copy;
	}

	/** Starts a service the app asked for by action or class, as the manifest declares it. */
	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String name;
		if(Market.BIND.equals(intent.getAction())) {
			return; // bound, not started: the Market's binder answers
		} else if(intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
			if(info == null) {
				_events.append("(phone) no service answers ").append(intent.getAction()).append('\n');
				return;
			}
			name = info.serviceInfo.name;
		}
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			if(IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
			} else {
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		} catch(ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for(int i = shown.size() - 1; i >= 0; i--) {
			if(shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	public PopupWindow popup() {
		PopupWindow p = shadowOf(app()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p : null;
	}

	/** The view tree the user sees on top: a popup, a dialog, or the activity. */
	private View window() {
		if(popup() != null) {
			return popup().getContentView();
		}
		if(dialog() != null) {
			return dialog().getWindow().getDecorView();
		}
		return top().getWindow().getDecorView();
	}

	public int idOf(String name) {
		int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
		if(id == 0) {
			throw new IllegalArgumentException("no id " + name);
		}
		return id;
	}

	/** A view by its id name, or else a shown view whose text is the given label, or whose onClick handler it is. */
	public View find(View root, String nameOrLabel) {
		int id = app().getResources().getIdentifier(nameOrLabel, "id", app().getPackageName());
		if(id == 0) { // a framework id (edit, list), which the screen shows by its bare name
			id = app().getResources().getIdentifier(nameOrLabel, "id", "android");
		}
		View v = id != 0 ? root.findViewById(id) : null;
		if(v == null) {
			v = byLabel(root, nameOrLabel);
		}
		if(v == null) {
			v = byHandler(root, nameOrLabel);
		}
		if(v == null) {
			throw new IllegalArgumentException("no view " + nameOrLabel + " on the screen");
		}
		return v;
	}

	private View byLabel(View v, String label) {
		if(v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if(v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
			return v;
		}
		if(v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byLabel(((ViewGroup) v).getChildAt(i), label);
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A shown view whose android:onClick names the given handler (for buttons with neither id nor own label). */
	private View byHandler(View v, String handler) {
		if(v.getVisibility() != View.VISIBLE) {
			return null;
		}
		View.OnClickListener l = shadowOf(v).getOnClickListener();
		if(l != null && l.getClass().getName().endsWith("DeclaredOnClickListener")
				&& handler.equals(ReflectionHelpers.getField(l, "mMethodName"))) {
			return v;
		}
		if(v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byHandler(((ViewGroup) v).getChildAt(i), handler);
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private View firstList(View v) {
		if(v instanceof AdapterView && !(v instanceof AbsSpinner)) {
			return v;
		}
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = firstList(((ViewGroup) v).getChildAt(i));
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Prints the top activity, an open dialog or popup, new toasts and what the phone did. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if(top() == null) {
			sb.append("== (app closed)\n");
		} else {
			sb.append("== ").append(top().getClass().getSimpleName()).append('\n');
			describe(top().getWindow().getDecorView(), sb);
		}
		if(dialog() != null) {
			sb.append("-- dialog\n");
			describe(dialog().getWindow().getDecorView(), sb);
		}
		if(popup() != null) {
			sb.append("-- popup\n");
			describe(popup().getContentView(), sb);
		}
		List<Toast> toasts = shadowOf(app()).getShownToasts();
		for(; _toastsSeen < toasts.size(); _toastsSeen++) {
			Toast t = toasts.get(_toastsSeen);
			StringBuilder text = new StringBuilder();
			if(t.getView() != null) {
				texts(t.getView(), text);
			} else {
				text.append(ShadowToast.getTextOfLatestToast());
			}
			sb.append("toast: ").append(text.toString().trim()).append('\n');
		}
		sb.append(_events);
		_events.setLength(0);
		for(; _smsSeen < SmsRadio.sent.size(); _smsSeen++) {
			sb.append("(phone) SMS to ").append(SmsRadio.sent.get(_smsSeen)).append('\n');
		}
		for(; _beepsHeard < Speaker.beeps; _beepsHeard++) {
			sb.append("(phone) beep\n");
		}
		return sb.toString();
	}

	/** The text of a file the app attached to what it sends. */
	private String attachment(Uri uri) {
		try(InputStream in = app().getContentResolver().openInputStream(uri)) {
			return new String(in.readAllBytes());
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a line the phone shows beside the screen (an SMS sent, a chooser, a beep). */
	public void event(String line) {
		_events.append(line).append('\n');
	}

	private void texts(View v, StringBuilder sb) {
		if(v instanceof ImageView && v.getId() > 0 && v.getVisibility() == View.VISIBLE) {
			sb.append('[').append(v.getResources().getResourceEntryName(v.getId())).append("] ");
		}
		if(v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		}
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private void describe(View v, StringBuilder sb) {
		if(v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = null;
		try {
			if(v.getId() > 0) {
				name = v.getResources().getResourceEntryName(v.getId());
			} else if(v instanceof EditText && v.getParent() instanceof ViewGroup && ((ViewGroup) v.getParent()).getId() > 0) {
				ViewGroup parent = (ViewGroup) v.getParent(); // a field without a name, as `type NAME.N` reaches it
				name = v.getResources().getResourceEntryName(parent.getId()) + "." + parent.indexOfChild(v);
			}
		} catch(RuntimeException ignore) {
			// ids of the framework's own views
		}
		if(v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter adapter = list.getAdapter();
			sb.append("  ").append(name != null ? name : "list");
			if(list instanceof AbsSpinner) {
				sb.append(": ").append(list.getSelectedItem()).append(" (").append(adapter == null ? 0 : adapter.getCount()).append(" choices)\n");
				return;
			}
			sb.append(":\n");
			for(int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(adapter.getView(i, null, list), row);
				sb.append("    ").append(i).append(": ").append(row.toString().trim()).append('\n');
			}
			return;
		}
		if(v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if(name != null || text.length() > 0 || v instanceof EditText) {
				sb.append("  ").append(name != null ? name + ": " : "").append('"').append(text).append('"');
				if(v instanceof CompoundButton) {
					sb.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
				}
				if(!v.isEnabled()) {
					sb.append(" (disabled)");
				}
				sb.append('\n');
			}
		} else if(name != null && !(v instanceof ViewGroup)) {
			sb.append("  ").append(name).append(" (").append(v.getClass().getSimpleName()).append(")\n");
		}
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
