/*
 * Drives the main screen's settings dialog, help dialogs, permission request and the FileChooser
 * activity under Robolectric. The tests use the Screens helpers to launch the activity, click by
 * text and press dialog buttons, and read speech from the shared `tts` shadow. Settings are
 * checked three ways: in the "MYCLOCK" preferences, in the speech engine's state, and in the
 * dialog when it is opened again. The chooser is built on its own with an extension filter and
 * driven through its list.
 */
package com.example.texttospeechact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sg.dorvatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Settings, help, permissions and the text file chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest extends Screens {

	@Test
	public void settingsAreSavedAppliedBroadcastAndShownAgain() {
		// Both locales must be registered as available to be listed in the language spinner.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
		launch();
		click(screen(), "Settings");
		AlertDialog settings = dialog();
		Spinner language = in(settings, R.id.setting_language_spinner);
		assertEquals("English (United States){en_US}", language.getSelectedItem());
		CheckBox number = in(settings, R.id.call_number), name = in(settings, R.id.call_number1);
		assertTrue(number.isChecked());
		name.setChecked(true);
		// The two caller checkboxes exclude each other: checking one clears the other.
		assertFalse(number.isChecked());
		number.setChecked(true);
		assertFalse(name.isChecked());
		name.setChecked(true);
		((CheckBox) in(settings, R.id.duration_enabled)).setChecked(true);
		((CheckBox) in(settings, R.id.enable_bell)).setChecked(false);
		((CheckBox) in(settings, R.id.time_before)).setChecked(false);
		((Spinner) in(settings, R.id.speed)).setSelection(4);
		// Spinner entries have the form "Display name{code}", so the index is looked up by that
		// exact text.
		language.setSelection(activity.aLanguages.indexOf("French (France){fr_FR}"));
		press(settings, AlertDialog.BUTTON_POSITIVE);

		SharedPreferences prefs = app().getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE);
		assertEquals("fr_FR", prefs.getString("LANGUAGE", ""));
		assertEquals(4, prefs.getInt("SPEED", 0));
		// Each default is the opposite of the expected value, so a key that was never written
		// fails the check.
		assertEquals(Arrays.asList(false, true, true, false, false), Arrays.asList(prefs.getBoolean("CALLER_NAME", true),
				prefs.getBoolean("CALLER_NAME1", false), prefs.getBoolean("CALL_DURATION", false),
				prefs.getBoolean("BELL_SOUND", true), prefs.getBoolean("TIME_FIRST", true)));
		assertEquals(Locale.FRANCE, tts.getCurrentLanguage());
		// Speed index 4 gives a rate of 150, shown as "1.5" when the dialog opens again.
		assertEquals(150, rate(activity));
		// The change is broadcast with the action "SETTINGS_CHANGED" followed by ":-9".
		assertTrue(actions().contains("SETTINGS_CHANGED:-9"));

		click(screen(), "Settings");
		settings = dialog();
		assertEquals("French (France){fr_FR}", ((Spinner) in(settings, R.id.setting_language_spinner)).getSelectedItem());
		assertEquals("1.5", ((Spinner) in(settings, R.id.speed)).getSelectedItem());
		assertFalse(((CheckBox) in(settings, R.id.call_number)).isChecked());
		assertTrue(((CheckBox) in(settings, R.id.call_number1)).isChecked());
		assertTrue(((CheckBox) in(settings, R.id.duration_enabled)).isChecked());
		assertFalse(((CheckBox) in(settings, R.id.enable_bell)).isChecked());
	}

	@Test
	public void helpDialogsReadRecordsShareAndRecordHelp() {
		launch();
		click(screen(), "Help");
		AlertDialog info = activity.infoDialog;
		String[][] topics = {{"Introduction", "Introduction:"}, {"Benefits", "Benefits:"}, {"Examples", "Example"},
				{"Pre-requisite", "pre-requisite:"}, {"Usage", "Field and options definitions:"},
				{"Limitation", "Limitation:"}, {"Contacts", "Contact Details:"}};
		// For each topic, Stop stays disabled until Speak is pressed, and Speak leaves the dialog
		// open.
		for (String[] topic : topics) {
			click(info.getWindow().getDecorView(), topic[0]);
			AlertDialog d = dialog();
			assertTrue(topic[0], String.valueOf(shadowOf(d).getMessage()).startsWith(topic[1]));
			Button stop = d.getButton(AlertDialog.BUTTON_NEUTRAL);
			assertFalse(stop.isEnabled());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(tts.getLastSpokenText().startsWith(topic[1]));
			assertTrue(d.isShowing());
			assertTrue(stop.isEnabled());
			stop.performClick();
			assertTrue(tts.isStopped());
			press(d, AlertDialog.BUTTON_NEGATIVE);
		}

		click(info.getWindow().getDecorView(), "Records");
		// Records reads the count and then each record's fields, including its interval and
		// weekdays.
		assertTrue(tts.getLastSpokenText().startsWith("Total 11 records are available.. Record Number: 1. Name is Inner Peace."));
		assertTrue(tts.getLastSpokenText().contains("Every 80 minutes. on Weekdays."));
		assertTrue(tts.getLastSpokenText().contains("Every 6 minutes. on Monday,Wednesday."));

		click(info.getWindow().getDecorView(), "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Use 'Audio Clock' App"));

		((Button) in(openRow(0), R.id.recordhelp)).performClick();
		idle();
		assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).startsWith("Record help:"));
	}

	@Test
	public void permissionsAreAskedAndARefusalIsShown() {
		launch();
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Launching asks for all four permissions in one request.
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
				Arrays.asList(asked.requestedPermissions));
		int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {ok, ok, ok, ok});
		// When everything is granted, no dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {ok, no, ok, no});
		Dialog refused = ShadowDialog.getLatestDialog();
		assertEquals("Error", ((TextView) refused.findViewById(R.id.title)).getText().toString());
		// The error dialog names each refused permission.
		assertTrue(((TextView) refused.findViewById(R.id.message2)).getText().toString().contains(Manifest.permission.READ_CONTACTS + " permission"));
		refused.findViewById(R.id.close2).performClick();
		assertFalse(refused.isShowing());
	}

	@Test
	public void fileChooserBrowsesFoldersListsTextFilesAndReturnsThePath() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File books = new File(root, "books");
		books.mkdirs();
		new File(root, "song.mp3").createNewFile();
		new File(root, "todo.txt").createNewFile();
		new File(books, "poems_3.txt").createNewFile();
		ArrayList<String> txt = new ArrayList<String>(Arrays.asList(".txt"));
		ActivityController<FileChooser> chooser = Robolectric.buildActivity(FileChooser.class,
				new Intent().putStringArrayListExtra("filterFileExtension", txt)).setup();
		ListView list = chooser.get().getListView();
		// The list starts with "..", then folders with a trailing slash, then files with the
		// filtered extension; song.mp3 is left out.
		assertEquals(Arrays.asList("..", "books/", "todo.txt"), items(list));
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("..", "poems_3.txt"), items(list));
		// Choosing ".." goes back to the parent folder.
		shadowOf(list).performItemClick(0);
		assertEquals(Arrays.asList("..", "books/", "todo.txt"), items(list));
		shadowOf(list).performItemClick(1);
		// The first click opens books/ and the second picks poems_3.txt, which ends the chooser
		// with the file's absolute path.
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser.get()).getResultCode());
		assertEquals(new File(books, "poems_3.txt").getAbsolutePath(),
				shadowOf(chooser.get()).getResultIntent().getStringExtra("fileSelected"));
		assertTrue(chooser.get().isFinishing());
	}

	/**
	 * Copies the adapter's items in order so whole listings can be compared as lists.
	 */
	private static java.util.List<Object> items(ListView list) {
		java.util.List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i));
		return out;
	}
}
