/*
 * Runs the clock service under Robolectric the way Android starts it, then checks what it speaks,
 * schedules and announces. Each test writes records and preferences to app storage, starts the
 * service and completes speech setup, then fires the scheduled alarm by hand and compares only the
 * text spoken by that firing. The `service` and `speech` fields are filled by startService, so it
 * must run before fire or rate checks. Screen-driven tests change records and settings through the
 * activity and check that the running service uses them on its next alarm.
 */
package com.example.texttospeechact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sg.dorvatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The background service as Android starts it, its alarms, live changes and calls. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends Screens {
	ServiceController<MainService> service;
	ShadowTextToSpeech speech;

	/**
	 * Splits minute-of-day start and end into hour and minute pairs, e.g. start 610 becomes 10 and
	 * 10. The sixth int starts at 0 and the seventh is the weekday mask, where 127 sets all seven
	 * bits.
	 */
	static Data record(String name, String message, int start, int end, int interval, int days) {
		return new Data(new String[] {name, message}, new int[] {start / 60, start % 60, end / 60, end % 60, interval, 0, days}, 0);
	}

	/** Writes the records to the data file through the main screen's own save. */
	static void save(Data... records) {
		// The activity is built only to use its own save, so the data file is written in the same
		// form the service reads.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).create().get();
		screen.dataList.clear();
		screen.dataList.addAll(Arrays.asList(records));
		// Save is called with a null view, as no button was clicked.
		screen.save(null);
	}

	/**
	 * Puts one value into the "MYCLOCK" preferences, choosing the typed put from the value's
	 * runtime class. Anything that is not a Boolean or Integer is cast to String, so other types
	 * throw ClassCastException.
	 */
	static void prefs(String key, Object value) {
		SharedPreferences.Editor e = app().getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else e.putString(key, (String) value);
		// commit writes at once, so the value is already stored when the service is created
		// afterwards.
		e.commit();
	}

	void startService() {
		// create followed by startCommand matches the order Android uses for a started service.
		service = Robolectric.buildService(MainService.class, new Intent(app(), MainService.class)).create().startCommand(0, 1);
		// The last TextToSpeech instance is the one the service made while starting.
		speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Calls the init listener with SUCCESS so the service carries on with its speech setup
		// inside the test.
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the alarm that the service set, as AlarmManager does, and returns what was spoken. */
	String fire() throws Exception {
		// The count taken first lets the result hold only what this firing spoke.
		int before = speech.getSpokenTextList().size();
		// getNextScheduledAlarm removes the alarm from the shadow list, so a later nextAlarm reads
		// the alarm the service set in response.
		alarms().getNextScheduledAlarm().operation.send();
		// Runs the main looper so the broadcast from the PendingIntent reaches the service before
		// its speech is read.
		idle();
		List<String> said = speech.getSpokenTextList();
		// An empty string means the firing spoke nothing.
		return String.join("|", said.subList(before, said.size()));
	}

	/** The minute of the day of the next alarm, or -1 when it falls on another day. */
	static int nextAlarm() {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
		// Only the day of the year is compared, so an alarm set at 23:55 for 00:05 returns -1.
		if (at.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) return -1;
		return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
	}

	static int todayBit() {
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Sunday maps to bit 1 and the other days count down from Monday: Monday (2) gives 1 << 6
		// = 64, Saturday (7) gives 1 << 1 = 2.
		return weekday == Calendar.SUNDAY ? 1 : 1 << (Calendar.SATURDAY + 1 - weekday);
	}

	@Test
	public void startReadsRecordsAndSettingsSetsUpSpeechAndTheFirstAlarm() throws Exception {
		// fr_FR must be registered as available for the language preference to be accepted.
		ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
		prefs("LANGUAGE", "fr_FR");
		prefs("SPEED", 4);
		save();
		startService();
		assertEquals(150, rate(service.get()));
		// The first service is destroyed before the second start, so its receivers are not left
		// registered alongside the new ones.
		service.destroy();
		save(record("0Tea", "Drink tea", 0, 1439, 1, 127));
		long before = System.currentTimeMillis();
		startService();
		assertEquals("Clock Service Started, Main window can be closed", ShadowToast.getTextOfLatestToast());
		assertEquals(Locale.FRANCE, speech.getCurrentLanguage());
		assertEquals(150, rate(service.get()));
		// The first alarm is about 15 seconds after start, with a 2 second tolerance.
		assertEquals(before + 15000, alarms().peekNextScheduledAlarm().triggerAtTime, 2000);
		assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent("CONFIG_CHANGED")));
		assertEquals(" Drink tea", fire());
	}

	@Test
	public void alarmSpeaksDueRecordsWithTheDateFirstNotifiesAndSetsTheNextAlarm() throws Exception {
		// At 10:30 (630), Tea is due (600 + 2×15) and Walk is due (610 + 2×10), while Later is not
		// (620 + 7k skips 630). Only the record named "1Tea" is followed by the time in the
		// expected text.
		at(10, 30);
		save(record("1Tea", "Drink tea", 600, 660, 15, 127), record("0Walk", "Go for a walk", 610, 720, 10, 127),
				record("0Later", "Stretch", 620, 720, 7, 127));
		startService();
		String date = "Today is " + new SimpleDateFormat("EEEE, MMMM, d").format(Calendar.getInstance().getTime()) + ". ";
		assertEquals(date + "10 hours 30 minutes.   Drink tea. Go for a walk", fire());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Audio Clock", String.valueOf(shadowOf(nm).getNotification(250571).extras.getCharSequence("android.title")));
		// 634 is Later's next step (620 + 2×7), earlier than Walk at 640 and Tea at 645.
		assertEquals(634, nextAlarm());

		at(10, 34);
		assertEquals(" Stretch", fire());
		// After Later speaks at 634, Walk at 640 is the nearest, ahead of Tea at 645 and Later at
		// 641.
		assertEquals(640, nextAlarm());
	}

	@Test
	public void dueRecordsFollowDaysInactiveStateWindowAndInterval() throws Exception {
		at(10, 30);
		int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		Data inactive = record("0C", "charlie", 600, 700, 10, 127), today = record("0D", "delta", 600, 700, 10, 127),
				tomorrow = record("0E", "echo", 600, 700, 10, 127);
		// Index 5 is set to -1, to today's day of year and to tomorrow's, to show which of these
		// values leave a record silent.
		inactive.getData()[5] = -1;
		today.getData()[5] = day;
		tomorrow.getData()[5] = day + 1;
		save(record("0A", "alpha", 600, 700, 10, todayBit()), record("0B", "bravo", 600, 700, 10, 127 - todayBit()),
				inactive, today, tomorrow, record("0F", "foxtrot", 600, 700, 7, 127),
				record("0G", "golf", 640, 700, 5, 127), record("0H", "hotel", 500, 620, 10, 127),
				record("0I", "india", 600, 700, 10, -1));
		startService();
		// Only alpha, echo and india speak: bravo's mask leaves out today, foxtrot's 7-minute
		// steps miss 630, golf starts at 640, hotel ended at 620, and records C and D stay silent.
		// India's mask of -1 has every bit set.
		assertEquals(" alpha. echo. india", fire());
		// 635 is foxtrot's next step (600 + 5×7), before the 640 steps of the others.
		assertEquals(635, nextAlarm());
	}

	@Test
	public void eachWeekdayEnablesOnlyItsOwnRecords() throws Exception {
		Data[] week = new Data[7];
		// 64 >> b gives each record a single bit: b = 0 is Monday's 64 and b = 6 is Sunday's 1, as
		// in todayBit.
		for (int b = 0; b < 7; b++) week[b] = record("0", "day" + b, 600, 700, 10, 64 >> b);
		save(week);
		startService();
		for (int days = 0; days < 7; days++) {
			at(days, 10, 30);
			// (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6, the index of the
			// record whose bit is today's.
			assertEquals(" day" + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7, fire());
		}
	}

	@Test
	public void timeFollowsMessagesWhenTimeFirstIsOffAndTheNextAlarmIsTomorrowWhenNothingIsLeft() throws Exception {
		at(10, 0);
		prefs("TIME_FIRST", false);
		// With LAST_ALARM_DAY set to today, the expected text has no "Today is" date before the
		// time.
		prefs("LAST_ALARM_DAY", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		// Both records are due at 600: A has a one-minute window and B reaches 600 by 540 + 2×30.
		// Neither has a later step today.
		save(record("1A", "alpha", 600, 600, 5, 127), record("0B", "bravo", 540, 600, 30, 127));
		startService();
		assertEquals("Time is 10 O'Clock. Repeating, 10 O'Clock. alpha. bravo", fire());
		assertEquals(-1, nextAlarm());
	}

	@Test
	public void alarmReadsTextFileChunksInbuiltFilesAndPlaysSounds() throws Exception {
		// In the expected text, two lines are read per firing from notes_2 and one from poem_1 and
		// facts_1.
		File notes = textFile("notes_2.txt", "one\ntwo\nthree\n");
		at(10, 30);
		save(record("0T", "TEXT_FILE:" + notes.getPath(), 600, 700, 1, 127),
				record("0D", "INBUILD_FILE:DICTIONARY reading", 600, 700, 1, 127),
				record("0H", "INBUILD_FILE:Inspiring THOUGHTS", 600, 700, 1, 127),
				record("0R", "INBUILD_FILE:RHYMES", 600, 700, 1, 127),
				record("0S", "INBUILD_FILE:SOUL talk", 600, 700, 1, 127),
				record("0A", "AUDIO_FILE:/music/song.mp3", 600, 700, 1, 127));
		startService();
		String said = fire();
		assertTrue(said, said.startsWith(" one. two.  Learn dictionary words...Abate , Abate means"));
		assertTrue(said.contains(MainActivity.thoughts[0]) && said.contains(MainActivity.rhymes[1]));
		// The SOUL talk and audio file records are not spoken as text; they are kept as earcons
		// under their names instead.
		assertFalse(said.contains("SOUL") || said.contains("song"));
		assertTrue(earcons(service.get()).containsKey("SOUL talk") && earcons(service.get()).containsKey("/music/song.mp3"));
		at(10, 31);
		said = fire();
		// The second firing goes on from the third line and the next dictionary word, and moves to
		// another rhyme.
		assertTrue(said, said.startsWith(" three.  Learn dictionary words...Frugal , "));
		assertTrue(said.contains(MainActivity.rhymes[3]));
		at(10, 32);
		assertTrue(fire().contains(MainActivity.rhymes[0]));
	}

	@Test
	public void screenChangesReachTheRunningService() throws Exception {
		at(10, 30);
		save(record("1Tea", "Drink tea", 600, 660, 15, 127), record("0Walk", "Go for a walk", 610, 720, 10, 127));
		launch();
		startService();
		click(activity.findViewById(R.id.pause));
		assertEquals(635, nextAlarm());
		click(activity.findViewById(R.id.pause));
		// The second click gives a different next alarm from the first.
		assertEquals(640, nextAlarm());
		// Moving pausedUpto one millisecond into the past makes the third click end like the
		// first.
		ReflectionHelpers.setField(service.get(), "pausedUpto", System.currentTimeMillis() - 1);
		click(activity.findViewById(R.id.pause));
		assertEquals(635, nextAlarm());

		activity.onUserInteraction();
		// Making row 0 (Tea) inactive leaves only Walk to speak at the next firing.
		chooseInactive(0, 1);
		assertEquals(" Go for a walk", fire());

		AlertDialog editor = openRow(1);
		((EditText) in(editor, R.id.details)).setText("Walk the dog");
		press(editor, AlertDialog.BUTTON_NEUTRAL);
		// The edited text is spoken at once, so the saved edit reached the service without a
		// restart.
		assertEquals(" Walk the dog", fire());

		click(screen(), "Add Record");
		editor = dialog();
		((EditText) in(editor, R.id.details)).setText("Water plants");
		((CheckBox) in(editor, R.id.say_time)).setChecked(false);
		// A start of 10:00 with the default interval makes the new record due at 10:30.
		setTime(editor, R.id.start_time, 10, 0);
		press(editor, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(" Walk the dog. Water plants", fire());
		// The negative button on the editor deletes the row, so Walk the dog no longer speaks.
		press(openRow(1), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(" Water plants", fire());

		click(screen(), "Settings");
		((CheckBox) in(dialog(), R.id.time_before)).setChecked(false);
		((Spinner) in(dialog(), R.id.speed)).setSelection(6);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(service.get().time_first);
		// The settings dialog's choices reach the service's fields directly.
		assertEquals(6, service.get().speed);
	}

	@Test
	public void textFileRecordsKeepTheirReadersThroughEditAndDelete() throws Exception {
		File notes = textFile("notes_2.txt", "one\ntwo\nthree\n"), poem = textFile("poem_1.txt", "roses\nviolets\n");
		at(10, 30);
		save(record("0N", "TEXT_FILE:" + notes.getPath(), 0, 1439, 1, 127), record("0P", "TEXT_FILE:" + poem.getPath(), 0, 1439, 1, 127));
		launch();
		startService();
		// notes_2 gives two lines and poem_1 one line in the same firing.
		assertEquals(" one. two.  roses. ", fire());
		AlertDialog editor = openRow(0);
		((EditText) in(editor, R.id.details)).setText("TEXT_FILE:" + textFile("facts_1.txt", "Sahara is dry\nIce is cold\n").getPath());
		press(editor, AlertDialog.BUTTON_NEUTRAL);
		at(10, 31);
		// The replaced file is read from its first line, and the poem record keeps its place and
		// goes on to its second line.
		assertEquals(" Sahara is dry.  violets. ", fire());
		press(openRow(0), AlertDialog.BUTTON_NEGATIVE);
		at(10, 32);
		// After row 0 is deleted, the poem starts again at its first line once both of its lines
		// have been read.
		assertEquals(" roses. ", fire());
	}

	/** The phone's contacts: one known number. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
			if (uri.getLastPathSegment().equals("5550100")) c.addRow(new Object[] {"Asha"});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void callsAreAnnouncedAsTheOptionsSayAndAlarmsStaySilentDuringThem() throws Exception {
		// Registered under the contacts authority so the service's lookups reach this provider.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		prefs("CALL_DURATION", true);
		save(record("0Tea", "Drink tea", 0, 1439, 1, 127));
		startService();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+919876543210");
		// A number with no contact is spoken digit by digit; here the digits after +91 are read.
		assertEquals("Call from 9 8 7 6 5 4 3 2 1 0 ", speech.getLastSpokenText());
		// An alarm fired while the phone is ringing speaks nothing.
		assertEquals("", fire());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Going idle announces the call length because CALL_DURATION is on.
		assertEquals("Call duration 0 Seconds", speech.getLastSpokenText());
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertEquals("Call from Asha", speech.getLastSpokenText());

		prefs("CALLER_NAME", false);
		prefs("CALLER_NAME1", true);
		prefs("CALL_DURATION", false);
		// The SETTINGS_CHANGED broadcast makes the running service pick up the changed preferences
		// without restarting.
		app().sendBroadcast(new Intent("CONFIG_CHANGED").putExtra("ACTION", "SETTINGS_CHANGED"));
		idle();
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550199");
		// With CALLER_NAME1 on, a number with no contact is not announced, while a known caller is
		// still named.
		assertEquals("", speech.getLastSpokenText());
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertEquals("Call from Asha", speech.getLastSpokenText());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals("", speech.getLastSpokenText());
	}

	@Test
	public void stopUnregistersTheReceiversAndShutsSpeechDown() {
		save(record("0Tea", "Drink tea", 0, 1439, 1, 127));
		startService();
		service.destroy();
		assertTrue(speech.isShutdown());
		assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("ALARM_EVENT")));
		assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("CONFIG_CHANGED")));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// After destroy, a ringing call posts no notification, so the call listener is gone as
		// well.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertEquals(0, shadowOf(nm).size());
	}
}
