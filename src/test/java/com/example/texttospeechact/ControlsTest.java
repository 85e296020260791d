/*
 * Checks the main screen's controls against the state the app keeps. Each test launches through
 * Screens, works a widget, then asserts on the record list, the CONFIG_CHANGED broadcasts, the
 * MYCLOCK preferences, the EARCLOCK.DATA file or the latest dialog. A second launch inside a test
 * rebuilds the activity from what was saved, which is how persistence is proved.
 */
package com.example.texttospeechact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ToggleButton;

import com.sg.dorvatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** The rows' inactive dropdown, Start/Stop, Pause and Delete all records. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends Screens {

	private ToggleButton toggle(int id) {
		return (ToggleButton) activity.findViewById(id);
	}

	/**
	 * The stored pause end time in milliseconds, or 0 when MYCLOCK holds none.
	 */
	private static long storedPause() {
		return app().getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE).getLong("PAUSE", 0);
	}

	@Test
	public void rowDropdownStoresStateBroadcastsSavesAndShowsItAgain() {
		launch();
		// Reports a user interaction before the dropdowns change. Screens clears
		// MainActivity.userIsInteracting before each test, so one test's interaction cannot carry
		// over into the next.
		activity.onUserInteraction();
		// Dropdown position 1 stores -1 in data[5], position 2 today's day of year and position 3
		// the next day, e.g. 100 and 101 on day 100.
		chooseInactive(1, 1);
		assertEquals("The 'Traffic control of mind' is Inactive", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, activity.dataList.get(1).getData()[5]);
		assertTrue(actions().contains("SUSPEND:1"));
		chooseInactive(3, 3);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		assertEquals(today + 1, activity.dataList.get(3).getData()[5]);
		chooseInactive(2, 2);
		assertEquals(today, activity.dataList.get(2).getData()[5]);

		// Position 4 deletes the row: the 11 samples drop to 10 and a DELETE broadcast carries
		// index 0. The edited rows move up one, so after relaunch their states show at positions 0
		// to 2.
		chooseInactive(0, 4);
		assertEquals(10, list().getAdapter().getCount());
		assertTrue(actions().contains("DELETE:0"));
		launch();
		assertEquals(10, activity.dataList.size());
		assertTrue(row(0).startsWith("Traffic control of mind|ALL|"));
		assertTrue(row(1).startsWith("dictionary words1|Today|"));
		assertTrue(row(2).startsWith("dictionary words2|Tomorrow|"));
	}

	@Test
	public void startWarnsAboutLanguageStartsTheServiceAndStopStopsIt() {
		launch();
		ToggleButton start = toggle(R.id.start);
		// With the default language the recorded-messages alert is expected, while the service
		// still starts and Pause becomes usable.
		start.performClick();
		idle();
		assertEquals("Text to speech alert (Use recorded messages)", title(dialog()));
		assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(toggle(R.id.pause).isEnabled());

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification under the id that stopping is expected to clear, so the zero count
		// below shows it was removed.
		nm.notify(250571, new Notification());
		start.performClick();
		idle();
		assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertFalse(toggle(R.id.pause).isEnabled());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void startWithAStoredLanguageThatIsMissingWarns47() {
		// Only US English is available to the engine, so the stored fr_FR cannot be used. The
		// language alert appears while Start stays checked.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		app().getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE).edit().putString("LANGUAGE", "fr_FR").commit();
		launch();
		toggle(R.id.start).performClick();
		idle();
		assertEquals("Language selection alert", title(dialog()));
		assertTrue(toggle(R.id.start).isChecked());
	}

	@Test
	public void deleteAllEmptiesAndSavesThenStartAsksForARecord() throws Exception {
		launch();
		click(screen(), "Settings");
		click(dialog().getWindow().getDecorView(), "Delete all records");
		assertEquals("Deleting all records:", title(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, list().getAdapter().getCount());
		// The data file begins with the record count, so an emptied list writes 0 as its first
		// int.
		DataInputStream saved = new DataInputStream(app().openFileInput("EARCLOCK.DATA"));
		assertEquals(0, saved.readInt());
		saved.close();

		toggle(R.id.start).performClick();
		idle();
		assertEquals("Create atleast one record before starting the service", title(dialog()));
		assertFalse(toggle(R.id.start).isChecked());
		assertNull(shadowOf(activity).getNextStartedService());

		// SPEED is read when the activity is created, so a relaunch after storing 5 picks it up.
		app().getSharedPreferences("MYCLOCK", 0).edit().putInt("SPEED", 5).commit();
		assertEquals(5, launch().speed);
	}

	@Test
	public void pauseAddsFiveMinutesAPressAndIsRestoredOnTheNextLaunch() {
		launch();
		toggle(R.id.start).performClick();
		idle();
		ToggleButton pause = toggle(R.id.pause);
		long before = System.currentTimeMillis();
		pause.performClick();
		assertTrue(pause.isChecked());
		Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals("PAUSE", sent.getStringExtra("ACTION"));
		assertEquals(5, sent.getIntExtra("DURATION", 0));
		// Each press adds five minutes to the stored end time. The 2000 ms delta covers time spent
		// between reading the clock and the click.
		assertEquals(before + 5 * 60000, storedPause(), 2000);
		pause.performClick();
		assertTrue(pause.isChecked());
		assertEquals(before + 10 * 60000, storedPause(), 2000);

		// After 590 of the 600 paused seconds the toggle is still on. The relaunch restores it
		// from PAUSE, and ten more minutes of looper time run past the end, which is expected to
		// switch it off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(590));
		assertTrue(pause.isChecked());
		launch();
		assertTrue(toggle(R.id.pause).isChecked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertFalse(toggle(R.id.pause).isChecked());
	}
}
