/*
 * Drives MainActivity through Robolectric on a paused main looper, advancing virtual time with
 * idle so looping players, counters, toasts and dialogs can be checked at exact moments. Each test
 * starts from launch, which registers WAV lengths, runs AsyncTasks inline and turns System.exit
 * into a SecurityException that assertExits expects. The click and openTracks helpers idle after
 * acting, so posted work has run before the asserts. Pass lengths come from the raw WAV files, so
 * the timings below follow those files.
 */
package com.prilelia.pratyangirachants;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.ActivityChooserModel;
import android.widget.ImageButton;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PACKAGE = "com.prilelia.pratyangirachants";
	ActivityController<MainActivity> controller;
	MainActivity activity;
	NotificationManager notifications;

	@Before
	public void launch() throws Exception {
		Host.setUp();
		// AsyncTasks run on the calling thread, so their results are in place once the looper
		// idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// checkPermission allows everything, which lets untrap remove this manager; checkExit
		// throws, so an exit surfaces as an exception carrying its status.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		controller = Robolectric.buildActivity(MainActivity.class);
		// A notification is posted before setup, so startShowsTheMainScreen can show that starting
		// the activity cancels it.
		notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(controller.get().notifyid, new Notification());
		activity = controller.setup().get();
		idle(0);
	}

	@After
	public void untrap() {
		System.setSecurityManager(null);
	}

	/**
	 * Moves the looper's clock forward and runs every task due by then; the shadow players'
	 * positions advance with it.
	 */
	void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
	}

	String counter() {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	/**
	 * Gives the resource id the play button's drawable was made from, which tells the play image
	 * from the stop image.
	 */
	int playImage() {
		return shadowOf(((ImageButton) activity.findViewById(R.id.imageButton1)).getDrawable()).getCreatedFromResId();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	void assertStopped() {
		assertFalse(activity.mp.isPlaying());
		assertEquals(0, activity.mp.getCurrentPosition());
		assertEquals("0", counter());
		assertEquals(R.drawable.playzz, playImage());
	}

	/**
	 * Passes only if the action exits with status 0; a normal return fails.
	 */
	void assertExits(Runnable action) {
		try {
			action.run();
			fail("no System.exit");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		}
	}

	@Test
	public void startShowsTheMainScreen() {
		assertEquals("0", counter());
		assertEquals(R.drawable.playzz, playImage());
		assertEquals("No limit", ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItem());
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getRequest());
		assertEquals("activityStart MainActivity", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		assertNull(shadowOf(notifications).getNotification(activity.notifyid));
		assertNull(ShadowToast.getLatestToast());
	}

	/**
	 * The counter reads 1 at 1900 ms and 2 at 2100 ms, so this track's pass lasts about 2000 ms.
	 * The orientation change keeps the same activity and counting goes on. After stop, 4000 more
	 * ms leave it at 0, so no timer survives.
	 */
	@Test
	public void playLoopsAndCountsEachPassThenStopRewinds() {
		click(R.id.imageButton1);
		assertTrue(activity.mp.isPlaying());
		assertTrue(activity.mp.isLooping());
		assertEquals("1", counter());
		assertEquals(R.drawable.stopzz, playImage());
		idle(1900);
		assertEquals("1", counter());
		idle(200);
		assertEquals("2", counter());
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		idle(2000);
		assertEquals("3", counter());
		click(R.id.imageButton1);
		assertStopped();
		idle(4000);
		assertEquals("0", counter());
	}

	/**
	 * Selecting item 1 restarts at count 1. After 10 passes plus 300 ms the count is 11 and still
	 * playing, and the next pass stops it. Selecting item 0 again adds no toast, so the total
	 * stays 2.
	 */
	@Test
	public void aChosenCountRestartsPlaybackAndStopsAfterThatManyPasses() {
		click(R.id.imageButton1);
		idle(3000);
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(1);
		idle(0);
		assertEquals("Auto off music after 11 counts", ShadowToast.getTextOfLatestToast());
		assertEquals("1", counter());
		assertTrue(activity.mp.isPlaying());
		idle(10 * 2000 + 300);
		assertEquals("11", counter());
		assertTrue(activity.mp.isPlaying());
		idle(2000);
		assertEquals("Repeat completed & Audio stopped", ShadowToast.getTextOfLatestToast());
		assertStopped();
		idle(4000);
		assertEquals("0", counter());
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(0);
		idle(0);
		assertEquals(2, ShadowToast.shownToastCount());
		shadowOf(openTracks()).clickOnItem(1);
		idle(0);
		assertFalse(activity.mp.isPlaying());
	}

	AlertDialog openTracks() {
		click(R.id.imageButton3);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * On the second track the count is still 1 at 2500 ms and 2 at 3100 ms, so its pass falls
	 * between those. Picking the already chosen track again shows no toast and leaves the count
	 * alone.
	 */
	@Test
	public void selectTrackLoadsTheChosenTrackAndKeepsPlaying() {
		AlertDialog dialog = openTracks();
		assertEquals("Select Track", shadowOf(dialog).getTitle());
		assertArrayEquals(activity.items, shadowOf(dialog).getItems());
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertFalse(dialog.isShowing());

		click(R.id.imageButton1);
		shadowOf(openTracks()).clickOnItem(1);
		idle(0);
		assertEquals("#2.Om Pratyangira Vigmahe", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.mp.isPlaying());
		assertEquals("1", counter());
		idle(2500);
		assertEquals("1", counter());
		idle(600);
		assertEquals("2", counter());

		dialog = openTracks();
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(1);
		idle(0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("2", counter());
	}

	@Test
	public void aTrackPickedWhileStoppedIsLoadedWithoutPlaying() {
		shadowOf(openTracks()).clickOnItem(2);
		idle(0);
		assertFalse(activity.mp.isPlaying());
		// The 4000 ms duration comes from the third track's WAV header through Host.
		assertEquals(4000, activity.mp.getDuration());
	}

	/**
	 * The shadow bell's position follows the looper clock, reaching 500 after 500 ms; pressing
	 * again puts it back to 0 while it keeps playing.
	 */
	@Test
	public void bellVibratesAndRestartsWhilePressedAgain() {
		click(R.id.imageButton2);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(150, shadowOf(vibrator).getMilliseconds());
		assertTrue(activity.mpbell.isPlaying());
		idle(500);
		assertEquals(500, activity.mpbell.getCurrentPosition());
		click(R.id.imageButton2);
		assertTrue(activity.mpbell.isPlaying());
		assertEquals(0, activity.mpbell.getCurrentPosition());
	}

	@Test
	public void shareSendsTheStoreLink() {
		Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
		assertEquals("text/plain", share.getType());
		assertEquals("Love this app please try https://play.google.com/store/apps/details?id=" + PACKAGE,
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	AlertDialog back() {
		activity.onBackPressed();
		idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you like to rate this app?", shadowOf(dialog).getMessage());
		return dialog;
	}

	/**
	 * The exit happens while idling, after the positive button's handler has started the market
	 * intent, so that intent can still be read.
	 */
	@Test
	public void rateNowOpensTheStoreThenExits() {
		AlertDialog dialog = back();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertExits(() -> idle(0));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + PACKAGE, market.getDataString());
	}

	/**
	 * Pausing while playing posts the notification first, so the exit is seen to cancel it. Log
	 * entry 1 is the stop that follows the start at entry 0.
	 */
	@Test
	public void exitTearsDown() {
		click(R.id.imageButton1);
		controller.pause();
		AlertDialog dialog = back();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertExits(() -> idle(0));
		assertNull(activity.mp);
		assertNull(activity.mpbell);
		assertNull(shadowOf(notifications).getNotification(activity.notifyid));
		assertEquals("activityStop MainActivity", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}

	/**
	 * After stop, 2000 more ms still advance the count from 1 to 2, so playback goes on in the
	 * background.
	 */
	@Test
	public void backgroundPostsTheRunningNotificationAndKeepsPlaying() {
		click(R.id.imageButton1);
		controller.pause();
		Notification notification = shadowOf(notifications).getNotification(activity.notifyid);
		assertEquals("Pratyangira Chants", shadowOf(notification).getContentTitle());
		assertEquals("is running", shadowOf(notification).getContentText());
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, back.getAction());
		assertTrue(back.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		controller.stop();
		idle(2000);
		assertTrue(activity.mp.isPlaying());
		assertEquals("2", counter());
	}

	@Test
	public void stopBeforePlayExits() {
		// Pausing and stopping without ever playing exits the app at once.
		assertExits(() -> controller.pause().stop());
	}

	@Test
	public void aCallStopsPlayback() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
			click(R.id.imageButton1);
			idle(2500);
			shadowOf(telephony).setCallState(state);
			idle(0);
			assertStopped();
			idle(2000);
			assertEquals("0", counter());
			// The modulo wraps the next track back to 0 after the last one.
			int nextTrack = (activity.currentselection + 1) % activity.items.length;
			shadowOf(openTracks()).clickOnItem(nextTrack);
			idle(0);
			assertFalse(activity.mp.isPlaying());
		}
		// The shadow player switches from its default handling of calls in the wrong state to
		// emulated device handling, so the ringing that arrives while already stopped must not
		// break the play that follows.
		shadowOf(activity.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(0);
		click(R.id.imageButton1);
		assertTrue(activity.mp.isPlaying());
	}
}
