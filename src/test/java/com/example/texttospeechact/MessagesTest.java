/*
 * Drives the editor's message-source dropdown and its Test and Stop test buttons. Choosing a type
 * either starts an activity for a result, which the tests answer through the shadow activity, or
 * opens a dialog. The chosen source lands in the details box as a typed prefix such as AUDIO_FILE:
 * or TEXT_FILE: followed by a path. Test passes that source to the activity's speech engine, and
 * the tests read its spoken text and registered earcons from the shadow.
 */
package com.example.texttospeechact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.sg.dorvatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;

/** The editor's message types and its Test and Stop test buttons. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends Screens {

	/** The device's own picker for an action (Robolectric has none). */
	private static void devicePicker(String action) throws Exception {
		// The test package manager resolves no activity for these actions. A dummy component with
		// a matching default-category filter gives the intents started for them something to
		// resolve to.
		ComponentName c = new ComponentName("android", "Picker" + action);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(action);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/**
	 * Selects a dropdown position, takes the activity it started for a result and answers it with
	 * OK and the given intent. Returns what the details box then holds.
	 */
	private String choose(AlertDialog editor, int type, Intent result) {
		((Spinner) in(editor, R.id.browse)).setSelection(type);
		idle();
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
		return ((EditText) in(editor, R.id.details)).getText().toString();
	}

	private void test(AlertDialog editor) {
		((Button) in(editor, R.id.test)).performClick();
		idle();
	}

	@Test
	public void fileTypesWritePrefixedPathsAndTextFilesAreSpokenInChunks() throws Exception {
		devicePicker(Intent.ACTION_CHOOSER);
		devicePicker(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		launch();
		AlertDialog editor = openRow(0);
		// A file URI keeps its path after the type prefix: position 1 writes AUDIO_FILE and
		// position 2 RECORDED_FILE.
		Uri song = Uri.fromFile(new File("/music/song.mp3"));
		assertEquals("AUDIO_FILE:/music/song.mp3", choose(editor, 1, new Intent().setData(song)));
		test(editor);
		// The earcon is registered under the whole prefixed source string.
		assertTrue(earcons(activity).containsKey("AUDIO_FILE:/music/song.mp3"));
		assertEquals("RECORDED_FILE:/music/song.mp3", choose(editor, 2, new Intent().setData(song)));
		Uri document = Uri.parse("content://com.android.providers.media.documents/document/audio:7");
		// The cursor for this content URI has only a display-name column, and the box is expected
		// to get the URI's own path, /document/audio:7.
		RoboCursor noDataColumn = new RoboCursor();
		noDataColumn.setColumnNames(Arrays.asList("_display_name"));
		noDataColumn.setResults(new Object[][] {{"song.mp3"}});
		shadowOf(activity.getContentResolver()).setCursor(document, noDataColumn);
		assertEquals("AUDIO_FILE:/document/audio:7", choose(editor, 1, new Intent().setData(document)));

		// Each Test reads the next chunk, with lines joined by ". ". With the _2 suffix that is
		// two lines, then the remaining one, then the file starts over.
		File notes = textFile("notes_2.txt", "one\ntwo\nthree\n");
		((Spinner) in(editor, R.id.browse)).setSelection(3);
		idle();
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileChooser.class.getName(), chooser.intent.getComponent().getClassName());
		// FileChooser is asked to show only .txt files, and its fileSelected extra is passed back
		// as the result.
		assertEquals(".txt", chooser.intent.getStringArrayListExtra("filterFileExtension").get(0));
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra("fileSelected", notes.getPath()));
		assertEquals("TEXT_FILE:" + notes.getPath(), ((EditText) in(editor, R.id.details)).getText().toString());
		for (String chunk : new String[] {"one. two. ", "three. ", "one. two. "}) {
			test(editor);
			assertEquals(chunk, tts.getLastSpokenText());
		}
	}

	@Test
	public void copiedTextLandsInTheMessageBoxAndLongTextWarns() {
		launch();
		AlertDialog editor = openRow(1);
		((Spinner) in(editor, R.id.browse)).setSelection(4);
		idle();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.whatsapp", share.getPackage());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("m", "Meet at six"));
		idle();
		assertEquals("Meet at six", ((EditText) in(editor, R.id.details)).getText().toString());
		// A 2001-character clip is expected to raise the too-long warning, while the short one
		// above simply fills the box.
		clipboard.setPrimaryClip(ClipData.newPlainText("m", new String(new char[2001]).replace('\0', 'a')));
		idle();
		assertEquals("Message is too long..., it may not be possible to read it", String.valueOf(shadowOf(dialog()).getMessage()));
	}

	@Test
	public void inbuiltFilesAndNoMessage() {
		launch();
		AlertDialog editor = openRow(1);
		EditText box = in(editor, R.id.details);
		((Spinner) in(editor, R.id.browse)).setSelection(5);
		idle();
		AlertDialog files = dialog();
		((Spinner) shadowOf(files).getView()).setSelection(2);
		press(files, AlertDialog.BUTTON_POSITIVE);
		assertEquals("INBUILD_FILE:RHYMES", box.getText().toString());
		((Spinner) in(editor, R.id.browse)).setSelection(6);
		idle();
		assertEquals("", box.getText().toString());
	}

	@Test
	public void testSpeaksTimeThenMessageAndStopStops() throws Exception {
		// The clock reads 15:07, which Test speaks as "3 hours 7 minutes" before the record's
		// message text.
		at(15, 7);
		launch();
		AlertDialog editor = openRow(1);
		Button stop = in(editor, R.id.stop_test);
		assertFalse(stop.isEnabled());
		((Button) in(editor, R.id.test)).performClick();
		assertEquals("3 hours 7 minutes.  ", tts.getSpokenTextList().get(0));
		assertEquals(activity.dataList.get(1).getMessage()[1], tts.getLastSpokenText());
		assertTrue(stop.isEnabled());
		stop.performClick();
		assertTrue(tts.isStopped());
		// Stop is re-enabled by hand, so only the callbacks below can disable it. They run on a
		// separate thread, as a real engine's would, and take effect once the main looper is
		// idled.
		stop.setEnabled(true);
		UtteranceProgressListener engine = tts.getUtteranceProgressListener();
		Executors.newSingleThreadExecutor().submit(() -> { engine.onDone("1"); engine.onError("1"); }).get();
		idle();
		assertFalse(stop.isEnabled());
		assertEquals("Error: Unable to read text", title(dialog()));
	}

	@Test
	public void testInbuiltDictionaryRhymesThoughtsAndSounds() {
		launch();
		AlertDialog editor = openRow(2);
		test(editor);
		String words = tts.getLastSpokenText();
		// Row 2's dictionary record speaks a batch of words, each repeated. The next Test
		// continues at Frugal, while a reopened editor starts again at Abate.
		assertTrue(words, words.startsWith("Learn dictionary words...Abate , Abate means to become less strong"));
		assertTrue(words.contains(",Repeating,, Eloquent , Eloquent means"));
		assertFalse(words.contains("Frugal"));
		test(editor);
		assertTrue(tts.getLastSpokenText().startsWith("Learn dictionary words...Frugal , "));
		test(openRow(2));
		assertTrue(tts.getLastSpokenText().startsWith("Learn dictionary words...Abate , "));

		// Rows 9 and 10 speak entries of MainActivity's static arrays: rhymes[0] and thoughts[1].
		test(openRow(9));
		assertEquals(MainActivity.rhymes[0], tts.getLastSpokenText());
		test(openRow(10));
		assertEquals(MainActivity.thoughts[1], tts.getLastSpokenText());

		// Inbuilt sounds are played as earcons, not spoken. After clearing, no text is spoken
		// while SOUL and BELL are registered.
		tts.clearLastSpokenText();
		test(openRow(0));
		assertTrue(earcons(activity).containsKey("SOUL"));
		EditText box = in(dialog(), R.id.details);
		box.setText("INBUILD_FILE:BELL_SOUND");
		test(dialog());
		assertTrue(earcons(activity).containsKey("BELL"));
		assertEquals(null, tts.getLastSpokenText());
	}
}
