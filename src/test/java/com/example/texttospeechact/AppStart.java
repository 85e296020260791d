/*
 * Starts MainActivity once, as the launcher would, and prints a table of what each list row shows.
 * The shadowed speech engine never initialises by itself, so the test fires its init listener with
 * SUCCESS. It then drains the main looper, so work posted by that callback runs before the list is
 * read.
 */
package com.example.texttospeechact;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sg.dorvatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: launches MainActivity in Robolectric as Android's launcher does, plays the
 * text-to-speech engine's part, and prints the rows that the main screen lists.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.list);
		System.out.println("Name | Inactive | Start-End | Interval | On days");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A ListView keeps views only for visible rows, so each row is scrolled into view and
			// the looper idled before its child is fetched. The child index is the position minus
			// the first visible one: position 12 with row 8 on top is child 4.
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			System.out.println(text(row, R.id.text0) + " | "
					+ ((Spinner) row.findViewById(R.id.inactive_day)).getSelectedItem() + " | "
					+ text(row, R.id.text1) + " | " + text(row, R.id.text3) + " | " + text(row, R.id.text4));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
