// Stands in for the phone's speaker: a sound the app starts (MediaPlayer.start) is heard as "(phone) beep".
package com.pelnolia.phone;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {

	/** Sounds started so far. */
	public static int beeps = 0;

	@Resetter
	public static void reset() {
		ShadowMediaPlayer.resetStaticState();
		beeps = 0;
	}

	/** Any sound file the app opens plays, for the length the phone gives it. */
	@Implementation
	@Override
	protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo());
		super.setDataSource(fd, offset, length);
	}

	@Implementation
	@Override
	protected void start() {
		super.start();
		if(getState() == State.STARTED) {
			beeps++;
		}
	}
}
