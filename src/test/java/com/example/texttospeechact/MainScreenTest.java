/*
 * Exercises the main list and the record editor through the Screens helpers. A fresh install lists
 * 11 sample records. openRow taps a row to get the editor, whose neutral button saves, positive
 * cancels and negative deletes. Each change is checked three ways: the row text, the
 * CONFIG_CHANGED broadcast with its index, and the names a new activity reads back from the data
 * file.
 */
package com.example.texttospeechact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sg.dorvatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Launch, add, edit, delete and the editor's pickers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Screens {

	@Test
	public void firstLaunchListsAndSavesSamplesThenLaterLaunchReadsThemBack() {
		launch();
		assertEquals(11, list().getAdapter().getCount());
		assertEquals("Inner Peace|None|06:30-20:30|30|ALL", row(0));
		assertEquals("dictionary words1|None|08:00-09:30|5|M,Tu,F", row(2));
		assertEquals("rhymes|None|19:00-20:15|6|M,W", row(9));
		// A second creation still animates Settings and Help. Once RUN_COUNT is stored as 9, a
		// later creation shows no animation.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
		assertNotNull(second.findViewById(R.id.settings).getAnimation());
		assertNotNull(second.findViewById(R.id.help).getAnimation());

		// Message 0 holds a one-character flag before the name, hence the "1" written here and
		// substring(1) when names are read back. save(null) writes the list to the data file
		// straight away.
		activity.dataList.get(0).getMessage()[0] = "1Renamed";
		activity.save(null);
		// BELL_SOUND false is read into the bell field by the next launch.
		app().getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE).edit()
				.putInt("RUN_COUNT", 9).putBoolean("BELL_SOUND", false).commit();
		MainActivity later = Robolectric.buildActivity(MainActivity.class).create().get();
		assertNull(later.findViewById(R.id.settings).getAnimation());
		launch();
		assertEquals("Renamed", activity.dataList.get(0).getMessage()[0].substring(1));
		assertEquals(11, activity.dataList.size());
		assertFalse(activity.bell);
	}

	@Test
	public void addRecordSavesANewRowAndBroadcastsNew() {
		launch();
		click(screen(), "Add Record");
		AlertDialog editor = dialog();
		// A new record opens named New. Once saved it takes index 11, with 08:00-20:00, interval 5
		// and every day as defaults.
		assertEquals("New", ((EditText) in(editor, R.id.name)).getText().toString());
		((EditText) in(editor, R.id.name)).setText("Tea");
		press(editor, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(12, list().getAdapter().getCount());
		assertEquals("Tea|None|08:00-20:00|5|ALL", row(11));
		assertTrue(actions().contains("NEW:11"));
		assertEquals("Tea", savedNames().get(11));
	}

	@Test
	public void editRecordUpdatesTheRowAndCancelChangesNothing() {
		launch();
		AlertDialog editor = openRow(1);
		assertEquals("Traffic control of mind", ((EditText) in(editor, R.id.name)).getText().toString());
		assertEquals("9:00 AM", ((Button) in(editor, R.id.start_time)).getText().toString());
		((EditText) in(editor, R.id.name)).setText("Changed");
		press(editor, AlertDialog.BUTTON_POSITIVE); // Cancel
		assertEquals("Traffic control of mind", activity.dataList.get(1).getMessage()[0].substring(1));

		editor = openRow(1);
		((EditText) in(editor, R.id.name)).setText("Calm");
		((CheckBox) in(editor, R.id.say_time)).setChecked(false);
		press(editor, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Calm|None|09:00-16:00|60|Weekdays", row(1));
		assertEquals("0Calm", activity.dataList.get(1).getMessage()[0]);
		assertTrue(actions().contains("EDIT:1"));
		assertEquals("Calm", savedNames().get(1));
	}

	@Test
	public void editorErrorsKeepTheRecord() {
		launch();
		AlertDialog editor = openRow(0);
		// A 21:00 start after row 0's 20:30 end is rejected, and data[0] keeps the start hour 6.
		setTime(editor, R.id.start_time, 21, 0);
		press(editor, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Error: End time should be greater or equal then Start time - Data discarded",
				String.valueOf(shadowOf(dialog()).getMessage()));
		assertEquals(6, activity.dataList.get(0).getData()[0]);

		// Both interval bounds fail: 0 is below 1, and 1380 minutes do not fit between 06:30 and
		// midnight. data[4] keeps 30 and no EDIT broadcast is sent.
		for (int interval : new int[] {0, 23 * 60}) {
			editor = openRow(0);
			((Button) in(editor, R.id.frequency)).setText("" + interval);
			press(editor, AlertDialog.BUTTON_NEUTRAL);
			assertEquals("Interval should be between 1 and time left in a day after start time",
					String.valueOf(shadowOf(dialog()).getMessage()));
			assertEquals(30, activity.dataList.get(0).getData()[4]);
		}
		assertFalse(actions().contains("EDIT:0"));
	}

	@Test
	public void deleteFromTheEditorRemovesSavesAndBroadcasts() {
		launch();
		// The negative button deletes, so the former row 1 moves up to index 0.
		press(openRow(0), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(10, list().getAdapter().getCount());
		assertEquals("Traffic control of mind", activity.dataList.get(0).getMessage()[0].substring(1));
		assertTrue(actions().contains("DELETE:0"));
		assertEquals(10, savedNames().size());
	}

	@Test
	public void pickersWriteTimesIntervalAndDays() {
		launch();
		AlertDialog editor = openRow(2);
		setTime(editor, R.id.start_time, 12, 5);
		setTime(editor, R.id.end_time_t, 21, 30);
		assertEquals("12:05 PM", ((Button) in(editor, R.id.start_time)).getText().toString());
		assertEquals("9:30 PM", ((Button) in(editor, R.id.end_time_t)).getText().toString());
		// The interval button reuses the time picker and reads its hour and minute as minutes:
		// 1:30 gives 90.
		setTime(editor, R.id.frequency, 1, 30);
		assertEquals("90", ((Button) in(editor, R.id.frequency)).getText().toString());

		((Button) in(editor, R.id.days)).performClick();
		AlertDialog days = dialog();
		assertTrue(((CheckBox) in(days, R.id.mon)).isChecked());
		assertTrue(((CheckBox) in(days, R.id.Fri)).isChecked());
		assertFalse(((CheckBox) in(days, R.id.Wed)).isChecked());
		((CheckBox) in(days, R.id.tue)).setChecked(false);
		((CheckBox) in(days, R.id.Wed)).setChecked(true);
		press(days, AlertDialog.BUTTON_POSITIVE);
		assertEquals("M,W,F", ((Button) in(editor, R.id.days)).getText().toString());

		// The saved array is start hour, start minute, end hour, end minute, interval, inactive
		// state and day mask. M,W,F gives 64 + 16 + 4 = 84.
		press(editor, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Arrays.toString(new int[] {12, 5, 21, 30, 90, 0, 84}),
				Arrays.toString(activity.dataList.get(2).getData()));
		assertEquals("dictionary words1|None|12:05-21:30|90|M,W,F", row(2));
	}
}
