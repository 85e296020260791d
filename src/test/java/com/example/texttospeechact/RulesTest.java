/*
 * Pins the two-way conversions that the editor, the list and the service share, calling private
 * MainActivity methods by reflection. Each case table is checked in both directions, so a label
 * written by one method is read back by the other. The last test writes records with
 * ServiceTest.save and reads them with both the activity and the service.
 */
package com.example.texttospeechact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.sg.dorvatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

/** The rules the screens and the service rest on: day and time labels, inactive states, file chunks, the data file. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Screens {

	/**
	 * Integer arguments are passed as int parameters and everything else as String.
	 * ReflectionHelpers finds the method by its declared parameter types, so the types must match
	 * exactly.
	 */
	private Object call(String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++)
			params[i] = args[i] instanceof Integer ? ClassParameter.from(int.class, args[i]) : ClassParameter.from(String.class, args[i]);
		return ReflectionHelpers.callInstanceMethod(activity, method, params);
	}

	@Test
	public void dayLabelsAndBitmasksConvertBothWaysAndTickTheDaysDialog() {
		launch();
		// Days form a 7-bit mask from Monday 64 down to Sunday 1. Weekdays is 64+32+16+8+4 = 124,
		// Weekend 2+1 = 3 and M,W,F 64+16+4 = 84, while 0 maps to an empty label.
		Object[][] cases = {{124, "Weekdays"}, {3, "Weekend"}, {127, "ALL"}, {84, "M,W,F"}, {41, "Tu,Th,Su"}, {2, "Sa"}, {0, ""}};
		for (Object[] c : cases) {
			assertEquals(c[1], activity.getDaysString((Integer) c[0]));
			assertEquals(c[0], call("getDays", c[1]));
		}
		// -1 has every bit set, so it also reads as ALL.
		assertEquals("ALL", activity.getDaysString(-1));

		AlertDialog editor = openRow(0);
		int[] boxes = {R.id.mon, R.id.tue, R.id.Wed, R.id.Thi, R.id.Fri, R.id.Sat, R.id.Sun};
		for (Object[] c : cases) {
			((Button) in(editor, R.id.days)).setText((String) c[1]);
			click(in(editor, R.id.days));
			AlertDialog days = dialog();
			for (int b = 0; b < 7; b++)
				assertEquals(c[1] + " day " + b, ((Integer) c[0] & (64 >> b)) != 0, ((CheckBox) in(days, boxes[b])).isChecked());
			press(days, AlertDialog.BUTTON_POSITIVE);
			assertEquals(c[1], ((Button) in(editor, R.id.days)).getText().toString());
		}
	}

	@Test
	public void timeLabelsAndHoursConvertBothWays() {
		launch();
		Button start = new Button(activity), end = new Button(activity);
		end.setId(R.id.end_time_t);
		// Hours stay 0-23 with an AM/PM suffix: 21:05 reads 9:05 PM, noon 12:00 PM and 00:07 0:07
		// AM. getTimes parses each label back.
		Object[][] cases = {{21, 5, "9:05 PM"}, {12, 0, "12:00 PM"}, {0, 7, "0:07 AM"}, {9, 30, "9:30 AM"}};
		for (Object[] c : cases) {
			activity.time = start;
			call("updateTime", c[0], c[1]);
			assertEquals(c[2], start.getText().toString());
			assertEquals(Arrays.toString(new int[] {(Integer) c[0], (Integer) c[1]}), Arrays.toString((int[]) call("getTimes", c[2])));
		}
		// Hour -1 means no time: the start button then reads ALWAYS and the button with the end id
		// reads NA. NA parses back as 0:00.
		call("updateTime", -1, 0);
		assertEquals("ALWAYS", start.getText().toString());
		activity.time = end;
		call("updateTime", -1, 0);
		assertEquals("NA", end.getText().toString());
		assertEquals("[0, 0]", Arrays.toString((int[]) call("getTimes", "NA")));

		// The list builds zero-padded 24-hour text from two indices of the data array, and a start
		// hour of -1 shows NA.
		Data row = new Data(null, new int[] {7, 5, 21, 30, 5, 0, 0}, 0);
		assertEquals("07:05", ItemArrayAdapter.updateTime(row, 0, 1));
		assertEquals("21:30", ItemArrayAdapter.updateTime(row, 2, 3));
		row.getData()[0] = -1;
		assertEquals("NA", ItemArrayAdapter.updateTime(row, 0, 1));
	}

	@Test
	public void inactiveStatesMapToDropdownPositionsBothWays() {
		launch();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Dropdown positions map to data[5]: 0 is active, 1 is -1, 2 is today's day of year and 3
		// is tomorrow's. A past day such as yesterday reads as position 0.
		int[][] cases = {{0, 0}, {1, -1}, {2, today}, {3, today + 1}};
		for (int[] c : cases) {
			assertEquals(c[0], activity.getStateString(c[1]));
			AlertDialog editor = openRow(1);
			((Spinner) in(editor, R.id.item_state_spinner)).setSelection(c[0]);
			press(editor, AlertDialog.BUTTON_NEUTRAL);
			assertEquals(c[1], activity.dataList.get(1).getData()[5]);
		}
		assertEquals(0, activity.getStateString(today - 1));
	}

	@Test
	public void textFileChunksFollowTheSuffixAndWrapAround() throws Exception {
		launch();
		StringBuilder lines = new StringBuilder();
		// Sixty lines make both a full 50-line chunk and a 10-line remainder, and a third read
		// wraps back to l1.
		for (int i = 1; i <= 60; i++) lines.append("l" + i + "\n");
		File plain = textFile("plain.txt", lines.toString()), named = textFile("my_notes.txt", lines.toString());
		String first = (String) call("getTextFileLines", plain.getPath());
		assertTrue(first.startsWith("l1. l2. ") && first.endsWith("l50. "));
		assertEquals("l51. l52. l53. l54. l55. l56. l57. l58. l59. l60. ", call("getTextFileLines", plain.getPath()));
		assertTrue(((String) call("getTextFileLines", plain.getPath())).startsWith("l1. "));
		// Cleared before another file is read. my_notes.txt, whose part after the underscore is
		// not a number, still gives a 50-line chunk.
		activity.br = null;
		assertTrue(((String) call("getTextFileLines", named.getPath())).endsWith("l50. "));
		activity.br = null;
		// A missing file yields a message string rather than an exception.
		assertEquals("/none_3.txt is an Invalid file", call("getTextFileLines", "/none_3.txt"));
	}

	@Test
	public void theDataFileKeepsEveryFieldAndTextForTheScreenAndTheService() {
		// Edge values: a non-ASCII name, a newline in the message, times 0:01 and 23:59, interval
		// 1439, data[5] of -1 and 200, day masks 41 and 0, and third arguments 0 and 1.
		Data one = new Data(new String[] {"1Café ☕", "Line one\nline two"}, new int[] {0, 1, 23, 59, 1439, -1, 41}, 0);
		Data two = new Data(new String[] {"0", ""}, new int[] {12, 30, 12, 30, 7, 200, 0}, 1);
		ServiceTest.save(one, two);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(2, again.dataList.size());
		MainService service = Robolectric.buildService(MainService.class).create().get();
		service.read(null);
		assertEquals(2, service.entry_count);
		for (int i = 0; i < 2; i++) {
			Data d = i == 0 ? one : two;
			assertEquals(Arrays.toString(d.getData()), Arrays.toString(again.dataList.get(i).getData()));
			assertEquals(Arrays.asList(d.getMessage()), Arrays.asList(again.dataList.get(i).getMessage()));
			// The service keeps more than seven ints per record, so only the first seven are
			// compared.
			assertEquals(Arrays.toString(d.getData()), Arrays.toString(Arrays.copyOf(service.data[i], 7)));
			assertEquals(Arrays.asList(d.getMessage()), Arrays.asList(service.message[i]));
		}
	}
}
