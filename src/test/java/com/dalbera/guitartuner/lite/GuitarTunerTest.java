/*
 * Drives GuitarTuner through Robolectric and checks what a user sees and hears: the free-build
 * views on launch, the upgrade offer shown only once, note buttons that play one clip and show one
 * string, the rate button appearing after a minute, player state across the lifecycle, analytics
 * log lines, and committed resource ids. Each test starts from knowClips, which records every
 * created MediaPlayer and builds a fully set-up activity. The tap and answer helpers click a view
 * or a dialog button and then idle the main looper, so work posted by the click has run before any
 * assertion.
 */
package com.dalbera.guitartuner.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GuitarTunerTest {
	/**
	 * These are the only views assertOnlyStringShown inspects; each must be VISIBLE if it is the
	 * chosen id and GONE otherwise.
	 */
	private static final int[] STRING_IMAGES = { R.id.guitar_e_low, R.id.guitar_a, R.id.guitar_d, R.id.guitar_g,
			R.id.guitar_b, R.id.guitar_e_high };

	/**
	 * Filled in creation order by the create listener, so the last element is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<GuitarTuner> controller;
	private GuitarTuner activity;

	@Before
	public void knowClips() {
		// ShadowMediaPlayer needs media info for a data source before it can prepare it, so an
		// empty MediaInfo is returned for every source and any raw clip loads.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		// Registered before setup so that players created during launch are recorded too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(GuitarTuner.class).setup();
		activity = controller.get();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String startedPage() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	/**
	 * Checking the source resource catches a tap that created no new player, because the newest
	 * player would then hold some earlier clip.
	 */
	private MediaPlayer lastPlayer(int clip) {
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(clip, shadowOf(player).getSourceResId());
		return player;
	}

	/**
	 * Passing 0 matches no view id, so every string image must be GONE, which is the launch state.
	 */
	private void assertOnlyStringShown(int shown) {
		for (int id : STRING_IMAGES)
			assertEquals(id == shown ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
	}

	@Test
	public void launchShowsFreeBuildAndHidesStrings() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_rate).getVisibility());
		assertOnlyStringShown(0);
		// A touch at (10, 10) must be consumed by the background view, so dispatchTouchEvent
		// returns true.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		assertTrue(activity.findViewById(R.id.background).dispatchTouchEvent(touch));
	}

	@Test
	public void firstRunOffersUpgradeOnce() {
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to remove the ads by upgrading to the ad free version of this app?",
				shadowOf(offer).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.dalbera.guitartuner", startedPage());

		// A second activity is built, and the latest dialog is still the first offer, which shows
		// that the offer did not appear again.
		Robolectric.buildActivity(GuitarTuner.class).setup();
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noteButtonPlaysItsNoteAndShowsItsString() {
		tap(R.id.radio_a);
		MediaPlayer noteA = lastPlayer(R.raw.note_a);
		assertTrue(noteA.isPlaying());
		assertFalse(noteA.isLooping());
		assertOnlyStringShown(R.id.guitar_a);

		tap(R.id.radio_e_high);
		// Choosing another note moves the previous player to END, meaning it was released rather
		// than only stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(noteA).getState());
		assertTrue(lastPlayer(R.raw.note_e_high).isPlaying());
		assertOnlyStringShown(R.id.guitar_e_high);
	}

	@Test
	public void removeAdsAsksToUpgrade() {
		tap(R.id.upgrade_btn);
		assertEquals("This feature is only available in the paid version, want to upgrade?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(AlertDialog.BUTTON_NEGATIVE);
		// Declining the offer must start no activity at all.
		assertNull(shadowOf(activity).getNextStartedActivity());

		tap(R.id.upgrade_btn);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.dalbera.guitartuner", startedPage());
	}

	@Test
	public void rateButtonShowsAfterAMinuteAndOpensThisAppsPage() {
		View rate = activity.findViewById(R.id.btn_rate);
		// After 59 seconds the button is still hidden, and one more second makes it visible, so it
		// appears at exactly 60 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(View.GONE, rate.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, rate.getVisibility());
		tap(R.id.btn_rate);
		// The rate link targets the lite package's own page, while the upgrade link targets the
		// package without the lite suffix.
		assertEquals("market://details?id=com.dalbera.guitartuner.lite", startedPage());
	}

	@Test
	public void pausePausesAndDestroyReleasesThePlayingNote() {
		tap(R.id.radio_d);
		MediaPlayer noteD = lastPlayer(R.raw.note_d);
		// Pause must only pause the note; stop followed by destroy must release it, which moves it
		// to END.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(noteD).getState());
		controller.stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(noteD).getState());
	}

	@Test
	public void analyticsSessionSpansStartToStop() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		// Setup logs exactly one line, the session start carrying the key, and pause followed by
		// stop adds exactly one more, the session end.
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).msg.contains("YOUR_FLURRY_API_KEY"));
		controller.pause().stop();
		logs = ShadowLog.getLogsForTag("FlurryAgent");
		assertEquals(2, logs.size());
		assertTrue(logs.get(1).msg.contains("ended"));
	}

	@Test
	public void committedIdsMatchTheBuiltResources() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			// R.styleable holds int arrays and attribute indexes rather than resource ids, so
			// getInt or the lookup would not match.
			if (type == R.styleable.class) continue;
			// For every field, looking up its name under its type name in the app package must
			// give back the same integer.
			for (Field field : type.getFields())
				assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null),
						resources.getIdentifier(field.getName(), type.getSimpleName(), "com.dalbera.guitartuner.lite"));
		}
	}
}
