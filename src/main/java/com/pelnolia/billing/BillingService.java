/*
 * Runs as an Android Service that, once created, binds to the Market billing service and keeps its
 * binder in a static field that every static request method reads. onCreate records the
 * application context and starts the bind. onServiceConnected stores the IMarketBillingService
 * proxy, and onServiceDisconnected clears it and stops this service. Each request method first
 * checks isRunning, builds a bundle with makeRequestBundle, adds its own keys and calls
 * sendBillingRequest synchronously, logging the returned request id and response code. Calls made
 * before the connection callback arrives do nothing, and isBillingSupported returns false, so the
 * service must be started and connected first.
 */
package com.pelnolia.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.pelnolia.MkLoopApp;
import com.pelnolia.util.MLog;

public class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "BillingService";

    /** The Intent used to invoke the Market Billing Service */
    private static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String BILLING_REQUEST = "BILLING_REQUEST";
    private static final String API_VERSION = "API_VERSION";
    private static final String PACKAGE_NAME = "PACKAGE_NAME";
    
    /**
     * Static so the static request methods can reach it. It is set in onCreate and read by
     * makeRequestBundle for the package name, so no request can be built before this service has
     * been created.
     */
    private static MkLoopApp mContext;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. isRunning reports
     * exactly this, and every request method is gated on it.
     */
    private static IMarketBillingService mService;
    private MLog _mlog;
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        _mlog.log(MLog.INFO, "MarketBillingService connected.");

        // Wraps the raw binder in the AIDL proxy; from here on isRunning returns true and the
        // static methods start sending requests.
        mService = IMarketBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        _mlog.log(MLog.INFO, "Billing service disconnected");
        // Clearing the proxy makes isRunning false, so later static calls skip the remote call
        // instead of using the disconnected binder.
        mService = null;
        // With the connection gone the service stops itself; a new onCreate is needed to bind
        // again.
        stopSelf();
    }

    public BillingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _mlog = MLog.getInstance();
        // The cast requires the application class to be MkLoopApp; otherwise onCreate throws
        // ClassCastException.
        mContext = (MkLoopApp) getApplicationContext();
        // Establish a connection with the service.
        try {
            // Binds with an action Intent and this object as the ServiceConnection, and
            // BIND_AUTO_CREATE starts the remote service if needed. A true result only means the
            // bind was accepted; mService stays null until onServiceConnected runs.
            boolean bindResult = mContext.bindService(new Intent(MARKET_BILLING_SERVICE_ACTION), this,
                    Context.BIND_AUTO_CREATE);

            if (bindResult) {
                _mlog.log(MLog.INFO, "Service bind successful.");
            } else {
                _mlog.log(MLog.INFO, "Could not bind to the MarketBillingService.");
            }
        } catch (SecurityException e) {
            // The SecurityException is logged and swallowed, which leaves mService null so every
            // request method stays inactive.
            _mlog.log(MLog.INFO, "Security exception: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so no client can bind to this service; other code reaches billing through
        // the static methods instead.
        return null;
    }

    /**
     * The Check Market Billing Supported Command. Checks if Market Billing is supported
     * 
     * @return true if the service is supported
     */
    public static boolean isBillingSupported() {
        if (!isRunning()) {
            MLog.getInstance().log(MLog.ERROR, "Billing service not running");
            return false;
        }

        // CHECK_BILLING_SUPPORTED carries only the three common keys from makeRequestBundle.
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        if (mService != null) {
            try {
                Bundle response = mService.sendBillingRequest(request);
                Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
                // Billing.ResponseCode.valueOf maps the integer code to the enum. The method
                // returns true only when that code equals RESULT_OK; any other code, a
                // RemoteException or a missing connection gives false.
                Billing.ResponseCode responseCode = Billing.ResponseCode.valueOf(responseCodeIndex);
                MLog.getInstance().log(MLog.DEBUG, "isBillingSupported response was: " + responseCode.toString());
                return Billing.ResponseCode.RESULT_OK.equals(responseCode);
            } catch (RemoteException e) {
                MLog.getInstance().log(MLog.ERROR, "isBillingSupported response was: RemoteException" + e.getMessage());
            }
        } else {
            MLog.getInstance().log(MLog.ERROR, "isBillingSupported response was: BillingService.mService = null");
        }
        return false;
    }

    /**
     * The Purchase commando. Requests a purchase
     * 
     * @param itemId The product to buy
     */
    public static void requestPurchase(Context activityContext, String itemId, String developerPayload) {
        if (isRunning()) {
            // Only ITEM_ID and the optional payload are added to the common keys.
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", itemId);

            // The developer payload is optional
            if (developerPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", developerPayload);
            }

            try {
                Bundle response = mService.sendBillingRequest(request);

                // The response contains a "PURCHASE_INTENT" PendingIntent that starts the
                // Market checkout.
                Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
                // The PURCHASE_INTENT from the response is launched below whatever the response
                // code is; the code is only logged.
                PendingIntent pendingIntent = (PendingIntent) response.get("PURCHASE_INTENT");
                Long requestIndentifier = (Long) response.get("REQUEST_ID");

                MLog.getInstance().log(MLog.DEBUG, "current request is:" + requestIndentifier);

                Billing.ResponseCode responseCode = Billing.ResponseCode.valueOf(responseCodeIndex);
                MLog.getInstance().log(MLog.DEBUG, "REQUEST_PURCHASE Sync Response code: " + responseCode.toString());

                // Launch Intent
                startBuyPageActivity(pendingIntent, new Intent(), activityContext);
            } catch (RemoteException e) {
                MLog.getInstance().log(MLog.ERROR, "Failed, internet error maybe" + e.getMessage());
                // Logging isBillingSupported here makes a second remote call, which also logs its
                // own result.
                MLog.getInstance().log(MLog.ERROR, "Billing supported: " + isBillingSupported());
            }
        }
    }

    public static void requestPurchase(Context activityContext, String itemId) {
        // Passes a null payload, so the request carries no DEVELOPER_PAYLOAD key.
        requestPurchase(activityContext, itemId, null);
    }

    /**
     * gets the information about the purchase including what items the user has
     * purchased and if they have been billed or not.
     * 
     * @param notifyIds array of notification IDs
     */
    public static void getPurchaseInformation(String[] notifyIds) {
        if (isRunning()) {

            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");

            // Each purchase-information request carries a fresh nonce from
            // BillingSecurity.generateNonce, together with the notification IDs being asked about.
            request.putLong("NONCE", BillingSecurity.generateNonce());
            request.putStringArray("NOTIFY_IDS", notifyIds);

            try {
                // Only the synchronous acknowledgement comes back here. The request id and
                // response code are logged and the method returns nothing.
                Bundle response = mService.sendBillingRequest(request);

                Long requestIndentifier = (Long) response.get("REQUEST_ID");
                MLog.getInstance().log(MLog.DEBUG, "current request is:" + requestIndentifier);

                Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
                Billing.ResponseCode responseCode = Billing.ResponseCode.valueOf(responseCodeIndex);
                MLog.getInstance()
                        .log(MLog.DEBUG, "GET_PURCHASE_INFORMATION Sync Response code: " + responseCode.toString());
            } catch (RemoteException e) {
                MLog.getInstance().log(MLog.ERROR, "Failed, internet error maybe" + e.getMessage());
                MLog.getInstance().log(MLog.ERROR, "Billing supported: " + isBillingSupported());
            }
        }
    }

    public static void confirmTransaction(String[] notifyIds) {
        if (isRunning()) {
            Log.i(TAG, "confirmTransaction()");

            // Build request
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            // Sends all the given notification IDs in one CONFIRM_NOTIFICATIONS request; the
            // response is only logged.
            request.putStringArray("NOTIFY_IDS", notifyIds);

            try {
                Bundle response = mService.sendBillingRequest(request);

                Long requestIndentifier = (Long) response.get("REQUEST_ID");
                MLog.getInstance().log(MLog.DEBUG, "current request is:" + requestIndentifier);

                Integer responseCodeIndex = (Integer) response.get("RESPONSE_CODE");
                Billing.ResponseCode responseCode = Billing.ResponseCode.valueOf(responseCodeIndex);
                MLog.getInstance()
                        .log(MLog.DEBUG, "CONFIRM_NOTIFICATIONS Sync Response code: " + responseCode.toString());
            } catch (RemoteException e) {
                MLog.getInstance().log(MLog.ERROR, "Failed, internet error maybe" + e.getMessage());
                MLog.getInstance().log(MLog.ERROR, "Billing supported: " + isBillingSupported());
            }
        }
    }

    /**
     * Checks if the service is running
     * 
     * @return true if the Billing service is running
     */
    protected static boolean isRunning() {
        // Tells only whether the connection proxy is held, not whether billing is supported.
        return mService != null;
    }

    /**
     * Creates the basic structure of a request bundle
     * 
     * @param requestType The type of request to created.
     * @return A bundle to get filled with additional data
     */
    protected static Bundle makeRequestBundle(String requestType) {
        // Every request starts with the request type, API_VERSION fixed at 1 and the app's package
        // name from mContext. For example, makeRequestBundle("REQUEST_PURCHASE") gives a bundle
        // with those three keys, and callers then add their own.
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST, requestType);
        request.putInt(API_VERSION, 1);
        request.putString(PACKAGE_NAME, mContext.getPackageName());
        return request;
    }

    /**
     * Calls an activity using a intent
     * 
     * @param pendingIntent Pending intent to execute
     * @param callIntent Intent to run
     */
    private static void startBuyPageActivity(PendingIntent pendingIntent, Intent callIntent, Context call) {
        try {
            // Uses request code 0 and callIntent as the fill-in. A canceled PendingIntent raises
            // CanceledException, which is only logged, so the purchase call returns normally.
            pendingIntent.send(call, 0, callIntent);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "startBuyPageActivity CanceledException");
        }
    }

    protected static BillingSecurity.VerifiedPurchase latestPurchase;
}
