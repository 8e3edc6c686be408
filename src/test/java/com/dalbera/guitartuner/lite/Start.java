/*
 * Runs a scriptable GuitarTuner session whose steps come from system properties. Each name in tap
 * is resolved to an id, found in the dialog window if a dialog is showing or else in the activity
 * window, and then clicked. After each click the looper is idled so posted work runs. After the
 * wait, the screens are rendered and the session's results are printed.
 */
package com.dalbera.guitartuner.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts GuitarTuner the way a launcher would, with Robolectric as the host: mvn -B test -Dtest=Start
 * -Dtap=button2,radio_a,upgrade_btn,button1 -Dwait=60. Writes target/screen.png (and target/dialog.png while a
 * dialog shows) and prints the dialog's message, the activities started and the last player's clip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Start {
	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		// A one-element array lets the listener lambda store the newest player, since a plain
		// local could not be assigned from inside it.
		MediaPlayer[] last = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> last[0] = player);
		Activity activity = Robolectric.buildActivity(GuitarTuner.class).setup().get();
		// An unset or empty tap property splits to a single empty string, which is skipped below.
		for (String name : System.getProperty("tap", "").split(",")) {
			if (name.isEmpty()) continue;
			int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
			// Dialog buttons such as button1 and button2 are framework ids, so the app package
			// returns 0 for them and the android package is tried instead.
			if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
			AlertDialog dialog = showingDialog();
			// When a dialog is showing, only its window is searched, so a tap reaches the dialog's
			// button rather than a view hidden behind it.
			View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
			View view = root.findViewById(id);
			if (view == null) throw new IllegalArgumentException("no view " + name + " on the screen shown");
			view.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The wait defaults to zero seconds; a value of 60 is enough for the delayed rate button
		// to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("wait", 0)));
		save(activity.getWindow().getDecorView(), "target/screen.png");
		AlertDialog dialog = showingDialog();
		if (dialog != null) {
			save(dialog.getWindow().getDecorView(), "target/dialog.png");
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
		// Each call removes one intent from the queue, so this loop prints every started activity
		// in order.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
			System.out.println("Started: " + started.getAction() + " " + started.getData());
		System.out.println("Player: " + activity.getResources().getResourceEntryName(shadowOf(last[0]).getSourceResId())
				+ (last[0].isPlaying() ? ", playing" : ", not playing"));
	}

	private static AlertDialog showingDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed, and only a dialog that is still showing
		// counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static void save(View view, String path) throws Exception {
		// Idling first lets any pending posted work run before the view is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
