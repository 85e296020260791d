/*
 * Shared base for the screen tests. launch builds MainActivity from the launcher intent, takes the
 * shadow of its mTts engine and completes its initialisation. Every action helper idles the main
 * looper afterwards, so posted work and new dialogs exist before assertions run. Dialog helpers
 * act on the most recent AlertDialog, and list helpers scroll a position into view first, because
 * only visible rows have child views.
 */
package com.example.texttospeechact;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sg.dorvatec.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Test helpers: the app launched as Android's launcher does, its dialogs, rows and broadcasts. */
abstract class Screens {
	MainActivity activity;
	ShadowTextToSpeech tts;
	/**
	 * Captured when the test object is built and restored after each test, because at replaces the
	 * JVM's default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void resetStatics() {
		// The static flag lives on between tests in one JVM, so it is reset before each.
		MainActivity.userIsInteracting = false;
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	static void at(int hour, int minute) {
		at(0, hour, minute);
	}

	/** Moves the local clock so that it now reads hour:minute and a few seconds, days ahead. */
	static void at(int days, int hour, int minute) {
		// Builds a zone whose UTC offset makes the current instant read the wanted local time: the
		// offset is the wanted time of day minus the current UTC time of day. At 10:00:00 UTC,
		// at(15, 7) gives an offset of about 5 h 7 min.
		long now = System.currentTimeMillis();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(now);
		// The extra 2000 ms sets the clock two seconds past the minute, so a short delay cannot
		// make it read the previous minute. Each added day shifts the result by 86,400,000 ms.
		long local = ((days * 24 + hour) * 60 + minute) * 60000L + 2000;
		long offset = local - (utc.get(Calendar.HOUR_OF_DAY) * 3600000L + utc.get(Calendar.MINUTE) * 60000L
				+ utc.get(Calendar.SECOND) * 1000L + utc.get(Calendar.MILLISECOND));
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "TEST"));
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	MainActivity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The engine is read from the private mTts field, so the shadow is this activity's own.
		// Its init listener is then fired with SUCCESS here.
		tts = shadowOf((TextToSpeech) ReflectionHelpers.getField(activity, "mTts"));
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(Dialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T in(Dialog d, int id) {
		return (T) d.findViewById(id);
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	/** Clicks the view in the tree whose text is the given label. */
	static void click(View root, String label) {
		View v = find(root, label);
		if (v == null) throw new AssertionError("no view labelled " + label);
		click(v);
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), label);
			if (f != null) return f;
		}
		return null;
	}

	View screen() {
		return activity.getWindow().getDecorView();
	}

	ListView list() {
		return (ListView) activity.findViewById(R.id.list);
	}

	/** The list scrolled to a position, and the row view that it draws there. */
	View shownRow(int i) {
		// setSelection only scrolls. The ListView lays out the new rows after the looper runs, and
		// the child index is the position minus the first visible one.
		list().setSelection(i);
		idle();
		return list().getChildAt(i - list().getFirstVisiblePosition());
	}

	/** The row that the list shows at a position, as name|inactive|start-end|interval|days. */
	String row(int i) {
		View r = shownRow(i);
		return text(r, R.id.text0) + "|" + ((Spinner) r.findViewById(R.id.inactive_day)).getSelectedItem()
				+ "|" + text(r, R.id.text1) + "|" + text(r, R.id.text3) + "|" + text(r, R.id.text4);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens the record editor by tapping the row at the position. */
	AlertDialog openRow(int i) {
		// The row's view is passed with its position used as both position and id.
		list().performItemClick(shownRow(i), i, i);
		idle();
		return dialog();
	}

	/** Picks a position in a row's inactive dropdown. */
	void chooseInactive(int row, int position) {
		((Spinner) shownRow(row).findViewById(R.id.inactive_day)).setSelection(position);
		idle();
	}

	/** The names that a fresh launch reads back from the data file. */
	List<String> savedNames() {
		MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
		List<String> names = new ArrayList<String>();
		// substring(1) drops the flag character that starts every stored name.
		for (Data d : again.dataList) names.add(d.getMessage()[0].substring(1));
		return names;
	}

	/** The ACTION extras of the CONFIG_CHANGED broadcasts sent so far. */
	static List<String> actions() {
		List<String> out = new ArrayList<String>();
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if ("CONFIG_CHANGED".equals(i.getAction())) out.add(i.getStringExtra("ACTION") + ":" + i.getIntExtra("INDEX", -9));
		return out;
	}

	@SuppressWarnings("unchecked")
	static Map<CharSequence, Uri> earcons(Object owner) {
		// Reads the engine's earcon map by field, keyed by the earcon name the app registered.
		return (Map<CharSequence, Uri>) ReflectionHelpers.getField(ReflectionHelpers.getField(owner, "mTts"), "mEarcons");
	}

	/** The speech rate that the owner's engine was given, in hundredths. */
	static int rate(Object owner) {
		// Reads the Bundle kept on the engine, where KEY_PARAM_RATE holds the rate.
		Bundle params = ReflectionHelpers.getField(ReflectionHelpers.getField(owner, "mTts"), "mParams");
		return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
	}

	static File textFile(String name, String text) throws IOException {
		// Written into the app's files directory, so the activity can open it by that path.
		File f = new File(app().getFilesDir(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	static void setTime(AlertDialog editor, int buttonId, int hour, int minute) {
		((Button) editor.findViewById(buttonId)).performClick();
		// The button is expected to open a TimePickerDialog. updateTime sets the picker and the
		// positive button confirms it, so the editor gets the hour and minute through its own
		// listener.
		android.app.TimePickerDialog picker = (android.app.TimePickerDialog) dialog();
		picker.updateTime(hour, minute);
		press(picker, AlertDialog.BUTTON_POSITIVE);
	}
}
