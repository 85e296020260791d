/*
 * Main screen of a scheduled speaking clock: it lists schedule records, edits them in dialogs,
 * saves them to a private binary file plus SharedPreferences, and tells MainService about each
 * change with a "CONFIG_CHANGED" broadcast. onCreate loads stored records and settings, seeds a
 * default set when none exist, and creates a TextToSpeech engine whose onInit callback fills the
 * language list and restores the chosen voice. Each record pairs seven ints (start hour and
 * minute, end hour and minute, interval minutes, inactive marker, day bitmask) with two strings: a
 * '1' or '0' say-time flag followed by the name, and a text or prefixed file reference. The same
 * engine tests record messages, reads help pages aloud and speaks a record summary. One shared
 * BufferedReader keeps the reading position in a text file or the dictionary between test presses.
 */
package com.example.texttospeechact;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sg.dorvatec.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity that is also the engine's init listener: onInit runs once the TextToSpeech created in
 * onCreate is bound, so the language list and voice are not ready during onCreate itself.
 */
@SuppressLint("NewApi")  
@TargetApi(Build.VERSION_CODES.DONUT)
public class MainActivity extends FragmentActivity implements TextToSpeech.OnInitListener {
	
	/**
	 * Prefixes at the start of a record's message string that mark its kind. showEditDialog maps
	 * them to message-type spinner positions, and the test button strips them to get a file path
	 * or an inbuilt resource key. A message with none of these prefixes is spoken as plain text.
	 */
	private static final String INBUILD = "INBUILD_FILE:";
	private static final String AUDIOFILE = "AUDIO_FILE:";
	private static final String RECORDED_FILE = "RECORDED_FILE:";
	private static final String TEXTFILE = "TEXT_FILE:";

	/**
	 * Request code for the single batched permission request in checkAndRequestPermissions;
	 * onRequestPermissionsResult only reacts to this code.
	 */
	private int ALL_PERMISSION_REQUEST = 100;

	/**
	 * sStateNames backs the editor's inactive spinner. Save turns its positions into the stored
	 * marker (0 none, 1 becomes -1, 2 and 3 become a day of year), and getStateString maps the
	 * marker back, so the order here must stay as it is.
	 */
	private static  final String [] sMenuNames = {"None","ALL","Today","Tomorrow","Delete"};
	private static  final String [] sStateNames = {"None","ALL","Today","Tomorrow"};
	/**
	 * Spinner positions 0 to 6 are switched on by index in showEditDialog, so reordering these
	 * labels changes which chooser each one opens.
	 */
	private static  final String [] sMessageTypes = {"Type/paste text in box","Audio file","Record audio","Text file","Copy text from WhatsApp/other apps",
		"Inbuild text & audio files","No Message (only time)"};
	/**
	 * The selected index is stored as speed, and the rate is 0.5 + 0.25 * index: index 2 gives 1.0
	 * and index 6 gives 2.0, matching these labels.
	 */
	private static final String[] sMenuSpeed = {"0.5","0.75","1","1.25","1.5","1.75","2.0"};

	/**
	 * Spoken one per test press for an inbuilt THOUGHTS message; the position comes from rem,
	 * which is shared with rhymes.
	 */
	static String [] thoughts = {
		"Remember, We become what we criticize",
		"Remember to Hug your haters and kill them with your kindness.",
		"I was blessed with certain gifts and talents and God gave them to me to be the best person I can be and to have a positive impact on other people.",
		"Stay positive always, even if you run out of reasons to be optimistic.",
		"Don't give up because things are hard, but work harder, when you think of giving up.",
		"If I don't keep myself inspired, encouraged, uplifted, joyful, connected, cognizant, who will? That's why I do what I do. I don't want to wait for a savior; they may never come. I'm the creator of my life and I know I'm deserving of great things and inspiring energy. I have my eyes planted on progression and evolution. Learn to enjoy the journey - it is exhilarating when you embrace it fully.",
		"If you are depressed, you are living in the past. If you are anxious, you are living in the future. If you are at peace, you are living in the present.",
		"Life is like a ocean; sometimes calm and sometimes stormy but still It has beauty.",
		"I Like, I Love and I enjoy whatever I am do"
	};
	/**
	 * Spoken one per test press for an inbuilt RHYMES message, using the same rem counter as
	 * thoughts.
	 */
	static String [] rhymes = {
		"You\u2019re forgiven and you know it, so clap your hands; You\u2019re forgiven and you know it, so clap your hands; You\u2019re forgiven and you know, so you really ought to show it, You\u2019re forgiven and you know it, so clap your hands; Jesus loves you and you know it, so stamp your feet; Jesus loves you and you know it, so stamp your feet; Jesus loves you and you know it, so you really ought to show it; Jesus loves you and you know it, so stamp your feet; If you believe that God forgives you, say \u201cWe do\u201d \u201cWe do\u201d; If you believe that God forgives you, say \u201cWe do\u201d \u201cWe do\u201d; When you say that you are sorry, you no longer have to worry; God takes away your sin, so say \u201cAmen\u201d. Amen!",
		"Ten Little fingers, and ten little toes, two little ears and one little eyes that shine so bright, one little mounth to kiss mother 'Good Night'.",
		"Two little dicky birds, sat upon a wall; one named Peter, The other named Paul; Fly away, Peter! Fly away, Paul! Come back, Peter! Come back, Paul!",
		"We gather round in this holy space; Holy Space, filled with grace; We gather round in this holy space; To do what Jesus taught us. We hear the stories of our King; Eternal life, for us he\u2019ll win; We share his meal and pray with him; And do what Jesus taught us."
	};

	/**
	 * The help pages are HTML strings shown through Html.fromHtml and read aloud after the same
	 * conversion; static getTitle can be called here because it is a static method of this class.
	 */
	static String help_intr = getTitle("Introduction:")+
		"<h3>The <font color='BLUE'><i>Schedulable Speaking Audio Clock & Reminder</i></font> application can be used to make your android device read, speak and play time, music, recorded messages, study/learning material and other text messages"+
		" (reminders, prayers, motivational and inspiring thoughts,  difficult words/equations, rhymes, songs etc) at specific interval during specific period as per user defined schedules.</h3>"+
		"<h5>The application uses 'Text to Speech' (TTS) feature of android to read out system time and text messages, uses sound recorder for recorded messages, music player to play audio messages "+
		"during specified time and interval.</h5>"+
		"<h5>Any number of schedules with different types of messages (Text file, Audio file, Text from other apps, Recorded sound or types text) can be scheduled at specific time of a week for specific duration with repeat interval</h5>"+
		"<h5>It is also possible to use it just as Audio clock that will keep telling time during specific period of a week.</h5>"+
		"<h5>The application's audio pauses during calls and it can also be configured to speak caller name/numbers for incoming calls and call duration at the end of incoming and outgoings calls.</h5>";

	static String help_benefits = getTitle("Benefits:")+
	"<p>1. Know current time without opening or using eyes during specific period and interval with inspiring and motivational messages.\n</p>"+
	"<p>2. Use the voice based clock to keep track  of time during critical activities like driving, running, playing, sleeping, meditating or thinking, you will never miss an important time.</p>"+
	"<p>3. Set your own messages and reminders with duration and repeat interval.</p>"+
	"<p>4. You can prepare a daily activity chart for self, family or helpers.</p>"+
	"<p>5. Use it as repetitive alarm clock that tells time and an optional message.</p>"+
	"<p>6. It can be used to learn difficult words, formulas, rhymes etc by repeating them at fix interval and convenient time.</p>"+
	"<p>7. Useful for people with eyesight issues to keep track on time and tasks.</p>"+
	"<p>8. Play music and sound recordings at specific time and interval of a day or week.</p>"+
	"<p>9. Tell you caller name/number and call duration.</p>"+
    "<p>10. you can also try how a message can be read out in different languages by system. e.g. read English text in Chinese language.</p>";

	static String help_examples = getTitle("Example")+
		"<p>1. Tell me time from 6:00 AM to 6:30 AM, every 5 minutes on all weekdays with message \"Good morning, today is going to be a great day\"</p>" +
		"<p>2. Tell time from 7:00 AM to 8:00 AM, every 10 minutes everyday with an motivation audio recording - \"Exercise time, health is real wealth\"\n</p>" +
		"<p>3. Time from 9:00 to 9:15, every 3 minutes on weekdays with message \"Bus time\"\n</p>" +
		"<p>4. Time from 12:00 to 12:15, every 2 minutes on weekdays with message \"Kid's bus/lunch time\"\n</p>" +
		"<p>5. From 4:00 PM to 6:00 PM, On Sunday, read out dictionary words, 5 words every 2 minutes\n</p>" +
		"<p>6. 7:00PM to 8:00PM on weekend, read out rhymes file. - one rhyme every 4 minutes.\n</p>" +
		"<p>7. Read out words with meaning from dictionary, 5 words every 5 minutes between 7:00 PM to 10:00 PM</p>" +
		"<p>8. 8:00 AM to 8:00 PM on weekend, empty message (just tell time), every 30 minutes.\n</p>"; 

	static String help_pre = getTitle("pre-requisite:") +
		"<p>1. the android device should support Text to speech (TTS) feature\n</p>"+
		"<p>2. Language voice data should be pre-loaded. if not then install with steps: <font color='blue'><i>Settings->Accesibility-> Text to speech (TTS) Engine -> Install voice data</i></font></p>";

	static String help_usage = getTitle("Field and options definitions:")+
   "<h2>There are 4 important screens: </h2>" +
   "<p>Main screen with main control options and list of defined records</p>"+
   "<p>Record details screen to create new records or edit an existing record, it can be launched from 'Add Record' or clicking on a record field</p>" +
   "<p>Settings screen defines all application level settings, it can be opened by clicking on 'Settings' button</p>" +
   "<p>Help contains application information and usage</p>" +
"<p><u><font color='green'><i>The application's main screen </font>has clickable buttons to perform following functions -</p>"+
"<p><font color='cyan'><i>Start</i></font> to start/stop time tracking background service the same button can be used to start and stop the background process\n</p>"+
"<p><font color='cyan'><i>Add Record</i></font> A new schedule for a new reminder and message can be created \n</p>"+
"<p><font color='cyan'><i>Pause</i></font> The option can be used to pause the application for 5 minutes, it can be clicked multiple times to pause the application in multiple of 5 minutes duration. Note: \"Stop Background service\" button can be used to pause the app for indefinite time.\n</p>" +
"<p><u><font color='cyan'><i>Record List Table</i></font> with following fields -</u>" +
"<p><font color='cyan'><i>Name:</i></font> record identifier\n</p>" +
"<p><font color='cyan'><i>Inactive:</i></font> state for each record, whether the record is disabled for today, tomorrow, all days or none (a record is active only if the inactive state is \"None\"). it is also possible to delete a record by selecting 'Delete' option in dropdown\n</p>" +
"<p><font color='cyan'><i>Start and End time:</i></font> The time tracking start and end time for the record. it is possible to create records with overapping time ranges.\n</p>" +
"<p><font color='cyan'><i>Interval:</i></font> Repeat interval in minutes for each record, e.g. every 5 minutes or 15 minutes\n</p>" +
"<p><font color='cyan'><i>On_Days:</i></font> Active days in each week - e.g. Sunday, Monday ... or weekdays or weekends.\n</p></h4>" +

"<p><u><font color='green'><i>Record Details Screen: </i></font> Click on 'Add record' button or on records' fields opens record detail view with following clickable and editable additional fields -</u>" +
"<p><font color='cyan'><i>Message:</i></font> A message that will be read out apart from time, Users have options to either type or select a text file containing text message in any supported langauage. the application will read out whole file everytime," +
" if file reading is require in peices - N lines every time then the file name should end with \"_N\" e.g. filename_5.txt for 5 lines everytime" +
"<p><font color='cyan'><i>Temporary Inactive</i></font> Use the option to deactivate the reccord for today, tomorrow or indefinitely while retaining other properties of a record" +
"<p><font color='cyan'><i>Test:</i></font> Use the option to text the entered message" +
"<p><font color='cyan'><i>Delete</i></font> Use the option to delete the selected record" +
"<p><font color='cyan'><i>Save</i></font> Use to save the edited values" +

"<p><u><font color='green'><i>Settings </i></font> The button on main view opens up setting view with following parameters-</u>" +
"<p><font color='cyan'><i>Voice Language</i></font> option to choose prefered language from available languages. The text messages should be specified in same language othewise the audio clock may not be able to read text properly. if no language is available in dropdown then atleast one voice data file needed to be downloaded (Settings->Accesibility->Text to speech (TTS) Engine->Install voice data)\n</p>"+
"<p><font color='cyan'><i>Speak caller number</i></font> Only number will be spoken, no name to avoide permission issue</p>"+
"<p><font color='cyan'><i>Call duration</i></font> to know call duration at end of call</p>"+
"<p><font color='cyan'><i>Bell sound</i></font> Enable bell sound before speaking time</p>"+
"<p><font color='cyan'><i>Speak time before message</i></font> Use it to shift time value before combined messages in case multiple messages are scheduled at same time</p>"+
"<p><font color='cyan'><i>Delete all records</i></font> Use it to clean up all existing records</p>"+
"<p><font color='cyan'><i>Reading speed</i></font> choose '1' to read a message at normal speed, less or more than '1' to read slow or fast</p>"+

"<p><u><font color='green'><i>Message types </i></font> A tuple can be created to schedule speaker for following types of messages </u>" +
"<p><font color='cyan'><i>Types text</i></font> Text can be types in message edit box that will be read out by the app</p>"+
"<p><font color='cyan'><i>Audio file</i></font> An existing audio file can be selected that will be played by the app at specified time and interval</p>"+
"<p><font color='cyan'><i>Record sound</i></font> New audio can be recorded </p>"+
"<p><font color='cyan'><i>Text file</i></font> Select a text file using app file selector</p>"+
"<p><font color='cyan'><i>Copy text from other apps (Whatsapp, email, SMS etc)</i></font> Select this option, it will take you to whatsapp messages, open whatsapp message that needs to be imported and long press on it and select copy option in clipboard popup, the message will be copied in message box of the record screen. to copy messages from other apps, close the whatsapp activity and launch other apps and long press text and select copy option in clipboard popup to copy selected message.</p>"+
"<p><font color='cyan'><i>Inbuild text and audio files</i></font> There are some app inbuild resource files those can be selected and scheduled like dictionary, rhymes and some motivational audio files.</p>" +
"<p><font color='cyan'><i>No message</i></font> Select this option for clearing existing seletion to schedule a tuple without message in case you are interested in hearing time only, the option can also be used to re-select same type of message after clearing existing selection</p>" +

"<p><font color='cyan'>Scheduling a tuple<i>a</i></font> Record schedule can be with start/end time, onDays, and Inactive days</p>" +
"<p><font color='cyan'><i>On_Days</i></font> A tuple can be scheduled on any number of days of a week between 00:00 to 23:59 hours. If selection is all weekends (Saturday and Sunday) then the display will show 'Weekends' similarly 'Weekdays' will be shown if all weekdays are selected, for all other cases one or more weekdays' names will be listed</p>" +
"<p><font color='cyan'><i>Inactive</i></font> A record can be set temporary inactive without editing it's schedule by selecting inactive on today, tomorrow or indefiitely (ALL days), default is 'Null' means record is active as per schedule.</p>";

static String help_limitations = getTitle("Limitation:") +
    "<p>1. Some time alerts could be delayed due to process scheduling or force sleep of TTS engine service by OS</p>" +
    "<p>2. Some devices might not support 'Text to Speech' or 'Sound recording' features, the 'Text to speech' feature required 'Voice data' file installed on the device. In case 'Text to speech' feature is not avialble then the app can be used as audio scheduler (play specific audio file at specific time), even time can be recorded using 'sound recorder' option and scheduled</p>";

static String help_contacts = getTitle("Contact Details:") + "Write a mail at email-id <font color='cyan'><i>support@dorvatec.example</i></font> in case you have any query, suggestion or issue";


/**
 * Help page for the record editor, opened by its help button through dialog(RECORDHELP).
 */
static String record_help = getTitle("Record help:") + 
		"<h2>A record is defined to keep track of time during specific period, schedule music or other audio material or read out text messages</h2>" +
		"<h3>Parameters:</h3>" +
		"<p><font color='cyan'><i>Name</i></font> Name of a record that will be listed on main screen" +
		"<p><font color='cyan'><i>Message type</i></font> message type can be : typed text message, a text file in any supported language, an existing audio file or new audio recording, the text or text file will be read out and the audio will be played at scheduled time and interval. Users have options to either type or select a text file containing text message in any supported langauage. the application will read out whole file everytime, "+
		"for reading file in pieces, says: N lines each time then the file name should end with \"_N\" e.g. filename_5.txt for reading out 5 lines during every interval" +
		"<p><font color='cyan'><i>Message:</i></font> Allows user to type text for typed text type messages. The message that will be read out apart from time" +
		
		"<p><font color='cyan'><i>Start-End time</i></font> Used to specify message activation period on an active day</p>"+
		"<p><font color='cyan'><i>Interval</i></font> is used to specify repeatition period for the message during message active time (between start and end time)</p>"+
		
		"<p><font color='cyan'><i>Temporary Inactive</i></font> Use the option to deactivate the reccord for today, tomorrow or indefinitely while retaining other properties of a record" +
		"<p><font color='cyan'><i>Time with message</i></font> check it if the message needs to be told/played along with clock time value</p>" +
		"<p><font color='cyan'><i>Test:</i></font> Use the option to text the entered message" +
		"<p><font color='cyan'><i>Delete</i></font> Use the option to delete the selected record" +
		"<p><font color='cyan'><i>Save</i></font> Use to save the edited values" +
		"<p></p>";

	ListView list = null;
	/**
	 * Request codes for the pickers. onActivityResult chooses the message prefix from them;
	 * TEXTFILE_RESULT_CODE2 returns a path in the "fileSelected" extra, the others return a Uri.
	 */
	private static final int TEXTFILE_RESULT_CODE2 = 12;
	private static final int TEXTFILE_RESULT_CODE = 1;
	private static final int AUDIOFILE_RESULT_CODE = 2;
	private static final int RECORDEDFILE_RESULT_CODE = 3;
	
	/**
	 * Adapter over dataList; it is built in init, after onCreate has replaced dataList and read
	 * the stored records into it.
	 */
	ItemArrayAdapter mainAdaptor = null;
	/**
	 * The position of a record in this list is the INDEX sent in each broadcast, so adds and
	 * removals must match what the service is told.
	 */
	ArrayList <Data> dataList = new ArrayList<Data>();
	/**
	 * Text that the help dialog's Read button speaks; each page opened through NonClosingDialog
	 * sets it.
	 */
	String readingMaterial ="";
	String deviceVersion = android.os.Build.VERSION.RELEASE;
	int deviceVersionNumber = android.os.Build.VERSION.SDK_INT;
	/**
	 * The Button currently being edited by a picker. updateTime and timePickerListener write into
	 * it, so every click handler points it at its own button before a picker opens.
	 */
	Button time = null;
	
	BufferedReader br = null;

	/**
	 * IDs passed to NonClosingDialog in its "ID" argument to pick a help page; HELP is also
	 * handled by onCreateDialogNew.
	 */
	static final int HELP 		= 1000;
	static final int INTRODUCTION 	= 1001;
	static final int BENEFITS 		= 1002;
	static final int EXAMPLES 		= 1003;
	static final int PRE 			= 1004;
	static final int USAGE 	= 1005;
	static final int LIMITATION 	= 1006;
	static final int CONTACTS 	= 1007;
	static final int RECORDS = 1008;
	static final int RECORDHELP = 1009;
	
	private ToggleButton mStart;
	/**
	 * Set in onCreate from the running-service scan; it decides whether the pause button starts
	 * enabled.
	 */
	boolean serviceRunning;
	
	/**
	 * Notification ID cancelled by removeNotification when the screen opens and when the service
	 * is stopped.
	 */
	private int NOTIFICATION_ID = 250571;
	
	
	private static final String TAG = "Clock";
	
	/**
	 * Dialog id for the settings view in onCreateDialogNew.
	 */
	static final int SETTINGS = 4;
	
	
	private TextToSpeech mTts;
	/**
	 * Number of ints per record in the data file and in each Data's int array; changing it makes
	 * older files read as wrong records.
	 */
	int FIELDS = 7;
	String selectedLanguage = null;
	/**
	 * Adapters built once in onCreate and reused for every editor and settings dialog.
	 */
	ArrayAdapter<String> rowStateAdapter = null, stateAdapter = null,messageTypeAdapter = null,speedAdapter = null;
	ArrayAdapter<String> lang_ada = null;
	AlertDialog alertDialogReference = null;
	AlertDialog helpDialog = null;
	AlertDialog infoDialog = null;
	
	
	/**
	 * Entries read "DisplayName{locale}", e.g. "English (United States){en_US}". The braces let
	 * code find a stored locale by searching for "{en_US}" and let the settings dialog cut the
	 * locale back out.
	 */
	ArrayList<String> aLanguages = new ArrayList<String>();
	
	 String NA = "No Language Available";
	boolean dis = false;
	
	/**
	 * store and save do nothing until this is true, so writing to the file cannot happen before
	 * onCreate has read it.
	 */
	volatile boolean initialized = false;
	/**
	 * Set on any touch or key through onUserInteraction; nothing in this class resets it.
	 */
	static boolean userIsInteracting = false;
	
	/**
	 * Epoch milliseconds until which the clock is paused; 0 or a past time means not paused.
	 * Stored under "PAUSE" so a reopened screen can restore the pause toggle.
	 */
	long pausedUpto = 0;
	
	/**
	 * Index of the next rhyme or thought to test. It is shared by both arrays and reset to 0 once
	 * it reaches the length of the array being read.
	 */
	int rem = 0;
	
	private Handler mHandler = new Handler();
	/**
	 * Unchecks the pause toggle when the pause ends; pause() and onCreate schedule it for the time
	 * left, and stopping the service removes it.
	 */
	private Runnable pauseDone = new Runnable() {
        @Override
        public void run() {
        	((ToggleButton)MainActivity.this.findViewById(R.id.pause)).setChecked(false);
        }
    };

	
	volatile int VIEW = 0;
	/**
	 * Dialog id for the clock-time picker in onCreateDialogNew; 11 is used for the interval
	 * picker.
	 */
	static final int TIME_DIALOG_ID = 10;
	
	int COLUMNS = 6;
	
	/**
	 * Record count read from the file and the id given to each new Data; populate and newEntry
	 * increment it.
	 */
	int entry_count = 0;
	
	String PREFS_NAME = "Record_Keeper";
	
	/**
	 * Settings persisted by storeParams and restored by readParams; speed is a spinner index, not
	 * a rate.
	 */
	boolean callerName = true;
	boolean callerNameContacts = false;
	
	boolean call_duration = false;
	boolean bell = true;
	boolean time_first = true;
	int speed = 2;
	
	FragmentManager fm = getSupportFragmentManager();
	Locale loc = null;
	
	/**
	 * Binds the list to a new adapter over the current dataList. A row click opens the editor for
	 * that row's Data in edit mode, passing its ViewHolder so Save can update the row in place.
	 */
	public void init() {
		Log.e("init", "called");
		list = (ListView) findViewById(R.id.list);
		mainAdaptor = new ItemArrayAdapter(this, R.layout.item_view, dataList,this);
		list.setAdapter(mainAdaptor);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			       // Rows without a ViewHolder tag are ignored.
			       ViewHolder v = (ViewHolder)view.getTag();
			       if (v != null) showEditDialog(v.data, v, true);
			}
         });
	}
	
	
	/**
	 * Sets up adapters, the start and pause toggles, stored records, the speech engine and default
	 * records. Permissions are requested last. The order matters: read() must fill dataList before
	 * init binds the adapter, and the seeding below must run after read so it only happens when
	 * nothing was stored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.text_to_speech);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		((ToggleButton)findViewById(R.id.pause)).setEnabled(false);
		
		// Launch counter: the first nine launches (count + 1 from 1 to 9) blink the settings and
		// help buttons.
		SharedPreferences pref = getSharedPreferences("MYCLOCK", MODE_PRIVATE);
		int count = pref.getInt("RUN_COUNT", 0);
		pref.edit().putInt("RUN_COUNT", count+1).commit();
		if (count + 1 < 10) {
			Animation anim = new AlphaAnimation(1.0f, 0.2f);
			anim.setDuration(600); //You can manage the time of the blink with this parameter
			anim.setStartOffset(20);
			anim.setRepeatMode(Animation.REVERSE);
			// With REVERSE mode and 7 repeats the alpha goes 1.0 to 0.2 and back, giving eight 600
			// ms fades.
			anim.setRepeatCount(7);
			findViewById(R.id.settings).startAnimation(anim);
			
			Animation anim1 = new AlphaAnimation(1.0f, 0.2f);
			anim1.setDuration(100); //You can manage the time of the blink with this parameter
			anim1.setRepeatMode(Animation.REVERSE);
			anim1.setRepeatCount(3);
			// Help starts blinking about two seconds after the settings button, in four quick 100
			// ms fades.
			anim1.setStartTime(AnimationUtils.currentAnimationTimeMillis()+2000);
			findViewById(R.id.help).startAnimation(anim1);
		}
		
		// Adapters use a custom item layout and the platform dropdown layout; each wraps one of
		// the static label arrays.
		rowStateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, sMenuNames); 
        rowStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, sStateNames); 
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, sMessageTypes); 
        messageTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, sMenuSpeed); 
        speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
		mStart = ((ToggleButton)findViewById(R.id.start));
		
		// The toggle shows whether MainService is already running, so it stays right after the
		// screen is reopened.
		serviceRunning = isMyServiceRunning(MainService.class);
		mStart.setChecked(serviceRunning);
		mStart.setOnClickListener( 
			new View.OnClickListener() {
				 
				// Decides whether the chosen voice is installed by searching for
				// "{selectedLanguage}" in aLanguages. Warnings 46 and 47 are shown, but the
				// service is started anyway.
				public void onClick(View v) {
					boolean found = false;
					String lan = "{"+selectedLanguage+"}";
					for (int i=0; i<aLanguages.size(); i++) {
						String c =aLanguages.get(i);
						if (c.contains(lan)) {
							found = true;
							break;
						}
					}
					// isChecked already holds the new state when the click arrives: checked means
					// the user asked to start.
					if (mStart.isChecked()){
						// With no records there is nothing to schedule, so the start is refused
						// and the toggle is set back.
						if (dataList.size() == 0){
							onCreateDialogReplace(45);
							mStart.setChecked(false);
						} else {
							if (aLanguages.size() == 0) {
								onCreateDialogReplace(46);
							} else if (!found) onCreateDialogReplace(47) ;
							
							// Starting clears any stored pause so the new run is not silenced by
							// an old one.
							pausedUpto = 0;
							SharedPreferences pref = getSharedPreferences("MYCLOCK", MODE_PRIVATE);
							pref.edit().putLong("PAUSE", pausedUpto).commit();
							((ToggleButton)findViewById(R.id.pause)).setEnabled(true);
							startService();
						}	
					} else {
						// Stopping also cancels a pending pause timeout and disables pause, since
						// there is nothing left to pause.
						showHelp("Service is being stopped");
						stopService();
		            	mHandler.removeCallbacks(pauseDone);
						((ToggleButton)findViewById(R.id.pause)).setChecked(false);
						((ToggleButton)findViewById(R.id.pause)).setEnabled(false);
					}
				}
			});
		
		
		
		// The adapter shares aLanguages, which is still empty here; languages() fills it later
		// from onInit.
		lang_ada = new ArrayAdapter<String>(this, R.layout.spinner_item, aLanguages); 
		lang_ada.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		
		// A fresh list that read() appends to; init runs after it so the adapter binds to this
		// list.
		dataList = new ArrayList<Data>();
		read(null); // read stored records and preferences
		init(); // initiate data and listView
		
		
		if (serviceRunning) {
			((ToggleButton)findViewById(R.id.pause)).setEnabled(true);
		} 
		// Restores a pause still in force: the toggle is checked and the uncheck is scheduled for
		// the remaining time, e.g. paused until 10:07 at 10:04 gives a 3-minute delay.
		long curr = Calendar.getInstance().getTimeInMillis();
		  if (pausedUpto > curr) {
			  ((ToggleButton)findViewById(R.id.pause)).setChecked(true);
			  mHandler.postDelayed(pauseDone,pausedUpto-curr);
		  }
		// onInit is called later, once the engine is ready; until then language and rate calls
		// made here would not take effect.
		mTts = new TextToSpeech(this, this);
		
		
			// The stop-test button is turned off when an utterance finishes or fails; onError also
			// shows dialog 60. The engine calls back on its own thread, so both run on the main one.
			mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			
				// Disables the stop-test button when an utterance ends.
				public void onDone(String utteranceId) {
					Log.e("onDone", utteranceId);
					runOnUiThread(new Runnable() { public void run() {
						if (enabledButton != null) enabledButton.setEnabled(false);
					}});
				}

				@Deprecated
				public void onError(String utteranceId) {
					Log.e("onError", utteranceId);
					runOnUiThread(new Runnable() { public void run() {
						onCreateDialogReplace(60);
						if (enabledButton != null) enabledButton.setEnabled(false);
					}});
				}

				public void onStart(String utteranceId) {
					Log.e("onStart", utteranceId);
				}
			});
		
		// First run or an empty store: eleven default records are seeded. Arguments are start hour
		// and minute, end hour and minute, interval and day mask, e.g. 6:30 to 20:30 every 30
		// minutes on 127 (all days); 124 is Monday to Friday, 100 is M, Tu, F and 80 is M, W.
		if (entry_count <= 0) {
			entry_count = 0;
			populate(06,30,20,30,30,127,"Inner Peace","INBUILD_FILE:SOUL talk",false);
			populate(9,0,16,00,60,124,"Traffic control of mind","Mind your mind, Pause for sometime - Think positive, Think good and think big, feel good, feel happy and feel love and joy",true);
			populate(8,0,9,30,5,100,"dictionary words1","INBUILD_FILE:DICTIONARY reading",true);
			populate(16,00,18,45,10,127,"dictionary words2","INBUILD_FILE:DICTIONARY reading",false);
			populate(11,0,13,15,15,124,"Motivation","Good morning, today is greate day.feel happy, powerful and energetic ",true);
			populate(10,15,15,30,80,124,"stress free","Take it easy,  Its not that difficult to live a life",false);
			populate(7,0,7,30,10,124,"Fitness","Yoga time : Yoga keeps your body and mind healthy - health is real wealth",true);
			populate(9,00,9,20,5,124,"office time","It's office time, check ID card, mobile, car keys, laptop, spectacles, money, cards, ",false);
			populate(12,0,12,30,6,124,"school time","It's kid school time, check school bag, ID card, diary, lunch box, spoon, books, Pen/Pencil, uniform, Handkerchief, shoes/socks, water bottle",true);
			populate(19,0,20,15,6,80,"rhymes","INBUILD_FILE:RHYMES",false);
			populate(10,0,20,30,15,127,"Thoughts","INBUILD_FILE:THOUGHTS",false);

			mainAdaptor.notifyDataSetChanged();
			// initialized must be true before save, or store would return without writing the
			// seeded records.
			initialized = true;
			save(null);
		}
		initialized = true;
		// The notification is cancelled each time the screen opens.
		removeNotification();
		
		checkPermissions();
		
	}
	/**
	 * Returns the next chunk of lines from a text file, each followed by ". ". The chunk size
	 * comes from a numeric suffix after the last underscore: "notes_5.txt" gives 5 lines. No
	 * underscore, or a non-numeric suffix, keeps 50. A suffix of 0 or less never matches the
	 * counter, so the rest of the file is returned. br persists between calls, so each call
	 * continues where the last one stopped. br is shared with getDictionaryWords and is reset when
	 * an editor opens or the message type changes.
	 */
	private String getTextFileLines(String filename) {
		int LINES = 50;
		if (filename.contains("_")) {
		   // The ".txt" is dropped so the text after the last underscore can be parsed, e.g.
		   // "/x/notes_5.txt" gives "5". The whole path is searched, so "/my_dir/notes.txt" gives
		   // "dir/notes", which is not a number, and 50 lines are kept.
		   String file = filename.replace(".txt", "");
		   String s = file.substring(file.lastIndexOf('_')+1);
		   try {
			LINES = Integer.parseInt(s) ;
		   } catch (Exception e) {
			   
		   }
		}
	   
		// The file is opened only when no reader is held; otherwise reading continues from the
		// last position.
		if (br == null) {
			  File f = new File(filename);
			  // A missing file returns a sentence that the caller speaks instead of file content.
			  if (!f.exists()) return filename+" is an Invalid file";
			  try { br = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));} 
			  catch (Exception e) { 
			  	  e.printStackTrace();
			  	  return filename+" file could not be opened";
			  }
	   }
		String line;
		int count=0;
		try {
		    line = br.readLine();
		    StringBuffer sb = new StringBuffer();
		    if (line == null) {
		    	br.close();
		    	try { br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filename)),"UTF-8"));} 
		    	catch (Exception e) {
		    		Log.e("EXCEPTION1", e.toString());
		    		return filename+" file could not be opened";
		    	}
		    	line = br.readLine();
		    }
		    // Collects up to LINES lines, each ending in ". " so the engine pauses between them; a
		    // shorter rest of the file returns what is left.
		    while (line != null) {
		    	   count++;
		    	   sb.append(line+". ");
		    	   if (count == LINES) break;
			       line = br.readLine();
		    }
		    return sb.toString(); 
		} catch (Exception e) {
			Log.e("EXCEPTION2", e.toString());
		}
		return "Not found";
	}

	/**
	 * Long toast used for hints and status messages throughout the screen.
	 */
	private void showHelp(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	private void removeNotification() {
		 NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	     manager.cancel(NOTIFICATION_ID);
	}
	/**
	 * Starts MainService with a "param" extra; the service keeps running after this screen closes.
	 */
	private void startService() {
		Log.e("startService", "starting...");
		Intent intent = new Intent(this, MainService.class);
        intent.putExtra("param", "index.html");
        this.startService(intent);	
	}
	
	private void stopService() {
		Intent intent = new Intent(this, MainService.class);
		stopService(intent);
		
		removeNotification();
	}
	/**
	 * Scans running services for one with this class name; only the class name is compared.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	        	Log.e("My service", serviceClass.getName()+" running...");
	            return true;
	        }
	    }
	   
	    return false;
	}
	/**
	 * Asks for confirmation through dialog 44 before all records are deleted.
	 */
	public void clear(View v) {
		onCreateDialogReplace(44);
	}
	/**
	 * Default new record: 8:00 to 20:00 every 5 minutes, active (0) and days -1, which
	 * getDaysString shows as "ALL". The name "1New" means say-time on and name "New". The record
	 * is only added to dataList when Save is pressed.
	 */
	public void newEntry(View v) {
		showHelp("Click on fields to enters values for a new record");
		int [] fields = {8,0,20,0,5,0,-1};
		String[] message = {"1New","Hello"};
		Data data = new Data(message, fields, entry_count++);
		
		showEditDialog(data,null,false);
	}
	
	/**
	 * Opens a weekday checklist pre-filled from the button label and writes the new label back.
	 * For "ALL", d is 127 and passes every threshold (127, 63, 31, 15, 7, 3, 1), so all boxes are
	 * checked; other labels are matched by the abbreviations getDaysString writes.
	 */
	private void editActiveDaysDialog(final Data data, final Button bt) {
		String str = bt.getText().toString();
		int d = 0;
		if (str.equals("ALL")) d =127;
		if (d == -1) d = 127;
		LayoutInflater factory = LayoutInflater.from(this);
        final View v = factory.inflate(R.layout.days_selection, null);
        
        if (d >= 64 || str.contains("M")  || str.equals("Weekdays")) {
        	((CheckBox)v.findViewById(R.id.mon)).setChecked(true);
        	d -= 64;
        }
        if (d >= 32 || str.contains("Tu") || str.equals("Weekdays")) {
        	((CheckBox)v.findViewById(R.id.tue)).setChecked(true);
        	d -= 32;
        }
        // "Weekend" contains a W, so it is excluded from the Wednesday match.
        if (d >= 16 || (str.contains("W") && !str.contains("Weekend")) || str.equals("Weekdays")) {
        	((CheckBox)v.findViewById(R.id.Wed)).setChecked(true);
        	d -= 16;
        }
        if (d >= 8 || str.contains("Th")|| str.equals("Weekdays")) {
        	((CheckBox)v.findViewById(R.id.Thi)).setChecked(true);
        	d -= 8;
        }
        if (d >= 4 || str.contains("F") || str.equals("Weekdays")){
        	((CheckBox)v.findViewById(R.id.Fri)).setChecked(true);
        	d -= 4;
        }
        if (d >= 2 || str.contains("Sa") || str.equals("Weekend")) {
        	((CheckBox)v.findViewById(R.id.Sat)).setChecked(true);
        	d -= 2;
        }
        if (d == 1 || str.contains("Su") || str.equals("Weekend")) {
        	((CheckBox)v.findViewById(R.id.Sun)).setChecked(true);
        }
        ((TextView)v.findViewById(R.id.title)).
				setText("Active Days for '"+data.getMessage()[0].substring(1)+"'");
        AlertDialog ad = new AlertDialog.Builder(this) 
        .setView(v) 
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
             public void onClick(DialogInterface dialog, int whichButton) { 
            	 
            	 	// Bit weights run Monday 64 down to Sunday 1, e.g. Monday, Wednesday and
            	 	// Sunday give 64 + 16 + 1 = 81, shown as "M,W,Su".
            	 	int dC = 0;
                	if (((CheckBox)v.findViewById(R.id.mon)).isChecked())  dC+=64;
                	if (((CheckBox)v.findViewById(R.id.tue)).isChecked())  dC+=32;
                	if (((CheckBox)v.findViewById(R.id.Wed)).isChecked())  dC+=16;
                	if (((CheckBox)v.findViewById(R.id.Thi)).isChecked())  dC+=8;
                	if (((CheckBox)v.findViewById(R.id.Fri)).isChecked())  dC+=4;
                	if (((CheckBox)v.findViewById(R.id.Sat)).isChecked())  dC+=2;
                	if (((CheckBox)v.findViewById(R.id.Sun)).isChecked())  dC+=1;
                	
                	// Only the label changes here; Save parses it back with getDays, so Cancel
                	// leaves the record unchanged.
                	bt.setText(getDaysString(dC));
            	  
             } 
        }) 
        .create(); 
        ad.show(); 
	}
	
	/**
	 * Set when dialog 57's Ok is pressed; the editor's close paths use it to unregister the
	 * listener.
	 */
	ClipboardManager mClipboard;
	/**
	 * Copies new clipboard text into the open editor's message box and brings that view to the
	 * front. Text over 2000 chars shows warning 58 but is still copied, and nothing happens when
	 * no editor is open.
	 */
	ClipboardManager.OnPrimaryClipChangedListener mPrimaryChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		
        public void onPrimaryClipChanged() {
            Log.e("onPrimaryClipChanged", "called");
            if (mClipboard != null) {
	            ClipData clip = mClipboard.getPrimaryClip();
	            if (clip != null) {
	                ClipData.Item item = clip.getItemAt(0);
	                if (item.getText() != null) {
	                	if (item.getText().length() > 2000) onCreateDialogReplace(58);
	                	if (parentView != null) {
	                		parentView.bringToFront();
	                		((EditText)parentView.findViewById(R.id.details)).setText(item.getText());
	                	}
	                }
	            }
            }
        }
    };
    View externView = null;
    /**
     * Root view of the open record editor, or null. onActivityResult, dialog 56 and the clipboard
     * listener write into its message box, so it must be cleared whenever the editor closes.
     */
    View parentView = null; 
    /**
     * True while the interval button is being edited, so the picker result is written as minutes
     * instead of a clock time.
     */
    boolean durFlag = false;
    
	/**
	 * Builds the record editor. edit means data is already in dataList, and viewHolder is the list
	 * row to refresh (null for a new record). Save validates times and interval, writes the fields
	 * back into data, broadcasts, then stores.
	 */
	private void showEditDialog(final Data data, final ViewHolder viewHolder, final boolean edit) {
		LayoutInflater factory = LayoutInflater.from(this);
		
        final View v = factory.inflate(R.layout.record_details, null);
        parentView= v;
        br=null; // this record's file or the dictionary starts from its first line
        
        ((EditText)v.findViewById(R.id.name)).setText(data.getMessage()[0].substring(1));
        ((EditText)v.findViewById(R.id.details)).setText(data.getMessage()[1]);
        Spinner sp1 = (Spinner) v.findViewById(R.id.browse);
		sp1.setAdapter(messageTypeAdapter); 
		
		// Picks the type from the message prefix; plain text gives 0. Positions 4 and 6 are never
		// chosen here because they keep no prefix.
		int position = 0;
		if (data.getMessage()[1].startsWith(AUDIOFILE)) position = 1;
		else if (data.getMessage()[1].startsWith(RECORDED_FILE)) position = 2;
		else if (data.getMessage()[1].startsWith(TEXTFILE)) position = 3;
		else if (data.getMessage()[1].startsWith(INBUILD)) position = 5;
		// Only typed text can be edited, so a file path or inbuilt key is not changed by hand.
		if (position == 0) ((EditText)v.findViewById(R.id.details)).setEnabled(true);
		else ((EditText)v.findViewById(R.id.details)).setEnabled(false);
		sp1.setSelection(position,false);
		sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      public void onItemSelected(AdapterView<?> parent,
		          View view, int position, long id) {
		    	  // Any type change restarts reading, so the next test starts the new source at
		    	  // its first line.
		    	  br=null;
		    	  
		    	  // Switching to typed text clears a prefixed value, so a file path is not spoken
		    	  // as text.
		    	  if (position == 0) {
		    		  showHelp("Enter text message in text edit field");
		    		  String str = ((EditText)v.findViewById(R.id.details)).getText().toString();
		    		  if (str.startsWith(AUDIOFILE) || str.startsWith(RECORDED_FILE) || str.startsWith(TEXTFILE) || str.startsWith(INBUILD))
		    		  ((EditText)v.findViewById(R.id.details)).setText("");
		    		} 
		    	  
		    	  // Inbuilt keys stay editable too.
		    	  if (position == 0 || position == 5) ((EditText)v.findViewById(R.id.details)).setEnabled(true);
		    	  else ((EditText)v.findViewById(R.id.details)).setEnabled(false);
		    	  
		          // Each file type opens a chooser; its result reaches onActivityResult, which
		          // writes the prefixed path into the message box.
		          switch(position) {
		          case 0:
		        	  break;
		          case 1:
		        	  soundf(null);
		        	  break;
		          case 2:
		        	  recordm(null);
		        	  break;
		          case 3:
		        	  textf2(null);
		        	  break;
		          // Copy-from-app shows the instructions dialog 57; its Ok starts the clipboard
		          // listener.
		          case 4:
		        	  onCreateDialogReplace(57);
		        	 onCreateDialogNew(57,-1,null);
		        	  break;
		          case 5:
		        	  onCreateDialogReplace(56);
		        	  break;
		          // "No message" clears the box and then falls into the empty default.
		          case 6:
		        	  ((EditText)v.findViewById(R.id.details)).setText("");
		          default:
		              
		          }
		          
		      }
		      public void onNothingSelected(AdapterView<?> parent) {
		      }
		    });
		
		// time is pointed at the start button so updateTime writes its label, then at the end
		// button for the same reason; each click handler points it back at its own button.
		time  = (Button)v.findViewById(R.id.start_time);
		updateTime(data.getData()[0], data.getData()[1]);
     	time.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				time = (Button)v;
				durFlag= false;
				onCreateDialogNew(TIME_DIALOG_ID,-1,"");
			
			}
     	});
     	
     	time  = (Button)v.findViewById(R.id.end_time_t);
     	updateTime(data.getData()[2], data.getData()[3]);
     	time.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				time = (Button)v;
				durFlag= false;
				onCreateDialogNew(TIME_DIALOG_ID,-1,"");
			}
     	});
     	
     	 ((Button)v.findViewById(R.id.frequency)).setText(""+data.getData()[4]);
          ((Button)v.findViewById(R.id.frequency)).setOnClickListener(new View.OnClickListener() {
     		
				public void onClick(View v) {
					showHelp("Edit message repeat interval in minutes");
					time = (Button)v;
					// The interval button keeps whole minutes, so the picker result is stored as
					// 60 * hours + minutes.
					durFlag= true;
					onCreateDialogNew(11,-1,"");
				}
	     });
          ((Button)v.findViewById(R.id.days)).setText(getDaysString(data.getData()[6]));
          ((Button)v.findViewById(R.id.days)).setOnClickListener(new View.OnClickListener() {
      		
				public void onClick(View v) {
					showHelp("Edit schedule: active days for "+data.getMessage()[0].substring(1));
					editActiveDaysDialog(data,(Button)v);
				}
	     });
        
     	Spinner sp = (Spinner) v.findViewById(R.id.item_state_spinner);
		sp.setAdapter(stateAdapter); 
			
		// Stored inactive marker to spinner position; a past day shows as None.
		int sel = getStateString(data.getData()[5]);
		sp.setSelection(sel);
		
		// The say-time box is only set checked here; it starts unchecked in the layout for '0'.
		if (data.getMessage()[0].charAt(0) == '1')((CheckBox)parentView.findViewById(R.id.say_time)).setChecked(true);
		
		((Button)v.findViewById(R.id.stop_test)).setOnClickListener(
				new View.OnClickListener() {
					 
					public void onClick(View v) {
						// Stops whatever the engine is speaking or playing, including earcons.
						if (mTts != null) mTts.stop();
					}
				});
		((Button)v.findViewById(R.id.stop_test)).setEnabled(false);
     	((Button)v.findViewById(R.id.test)).setOnClickListener(
				new View.OnClickListener() {
					 
					// Plays the message the way a scheduled run would: the time first if ticked,
					// then the message, all queued with QUEUE_ADD so they play in turn.
					public void onClick(View button) {
						showHelp("Testing how the message will be read or played by device");
						enabledButton = (Button) v.findViewById(R.id.stop_test);
						enabledButton.setEnabled(true);
						
						
						String message_all = ((EditText)parentView.findViewById(R.id.details)).getText().toString();
						
						boolean time = ((CheckBox)parentView.findViewById(R.id.say_time)).isChecked();
						if (time) sayTime();
						// Audio files are played as earcons named by the whole message string.
						// Before API 21 the path-string overload is used; from API 21 the File
						// overload with utterance id "3".
						if (message_all.startsWith(AUDIOFILE) ) {
							if (deviceVersionNumber < Build.VERSION_CODES.LOLLIPOP) {
								mTts.addEarcon(message_all, message_all.replace(AUDIOFILE,""));
								mTts.playEarcon(message_all, TextToSpeech.QUEUE_ADD, null);
							} else {//lollipop 
								mTts.addEarcon(message_all, new File(message_all.replace(AUDIOFILE,"")));
								mTts.playEarcon(message_all, TextToSpeech.QUEUE_ADD, null, "3");
							}
							
					    	
					    	return;
					    }
					    else if (message_all.startsWith(RECORDED_FILE) ) {
					    	if (deviceVersionNumber < Build.VERSION_CODES.LOLLIPOP) { // android version < 5
					    		mTts.addEarcon(message_all, message_all.replace(RECORDED_FILE,""));
					    		mTts.playEarcon(message_all, TextToSpeech.QUEUE_ADD, null);
					    	} else {//lollipop
					    		mTts.addEarcon(message_all, new File(message_all.replace(RECORDED_FILE,"")));
					    		mTts.playEarcon(message_all, TextToSpeech.QUEUE_ADD, null, "3");
					    	}
					    	return;
					    }
						// Text files give their next chunk of lines, so repeated tests walk
						// through the file.
						if (message_all.startsWith(TEXTFILE)) {
						    	String filepath = message_all.replace(TEXTFILE, "");
						    	message_all = getTextFileLines(filepath);
						}
					    
					    else if (message_all.startsWith(INBUILD)) {
					    	// Inbuilt keys are matched by substring of the label stored from
					    	// dialog 56, e.g. "INBUILD_FILE:RHYMES". BELL and SOUL play bundled
					    	// sounds and return; the others produce text.
					    	if (message_all.contains("BELL")){
					    		mTts.addEarcon("BELL", getPackageName(), R.raw.bell);
					    		if (deviceVersionNumber < Build.VERSION_CODES.LOLLIPOP) 
									mTts.playEarcon("BELL", TextToSpeech.QUEUE_ADD, null);
								else {
									mTts.playEarcon("BELL", TextToSpeech.QUEUE_ADD, null, "3");
								}	
					    		return;		
					    	}
					    	else if (message_all.contains("DICTIONARY")) message_all = getDictionaryWords();
					    	else if (message_all.contains("RHYMES")) {
					    		// rem is shared with thoughts, so it is reset when it falls
					    		// outside the rhymes array, e.g. rem 5 after thoughts becomes 0.
					    		if (rem >= rhymes.length) rem = 0;
					    		message_all = rhymes[rem++];
					    		
					    	}
					    	else if (message_all.contains("THOUGHTS")) {
					    		if (rem >= thoughts.length) rem = 0;
					    		message_all = thoughts[rem++];
					    	} else if (message_all.contains("SOUL")) {
					    		mTts.addEarcon("SOUL", getPackageName(), R.raw.soul);
					    		if (deviceVersionNumber < Build.VERSION_CODES.LOLLIPOP) 
									mTts.playEarcon("SOUL", TextToSpeech.QUEUE_ADD, null);
								else 
									mTts.playEarcon("SOUL", TextToSpeech.QUEUE_ADD, null, "3");
					    		return;
					    	}
					    }
						// Typed text, a file chunk, dictionary words, a rhyme or a thought are
						// spoken here; audio cases returned above.
						sayHello(message_all);		
					}
				});
     	
     	
     	((Button)v.findViewById(R.id.recordhelp)).setOnClickListener(new View.OnClickListener() {
      		
			public void onClick(View v) {
				dialog(RECORDHELP);
			}
     	});
     
     	// Save is the neutral button, Delete the negative one and Cancel the positive one; each
     	// close path unregisters the clipboard listener and clears parentView.
     	AlertDialog ad = new AlertDialog.Builder(this) 
        .setView(v) 
        .setNeutralButton("Save", new DialogInterface.OnClickListener() { 
             public void onClick(DialogInterface dialog, int whichButton) { 
            	 
            	 	// Labels parse to 24-hour values; a label of five chars or fewer, such as
            	 	// "NA", gives 0:00.
            	 	int []tms = getTimes(((Button)v.findViewById(R.id.start_time)).getText().toString());
            	 	int []tms2 = getTimes(((Button)v.findViewById(R.id.end_time_t)).getText().toString());
            	 	
            	 	// Times are compared as minutes after midnight, e.g. 9:30 is 570, and an end
            	 	// equal to the start is allowed.
            	 	if (tms[0]*60+tms[1] > tms2[0]*60+tms2[1]) {
            	 		onCreateDialogReplace(51);
            	 		return;
            	 	}
            	 	
            	 	int interval = Integer.parseInt(((Button)v.findViewById(R.id.frequency)).getText().toString());
            	 	// The interval must be at least 1 and fit in the rest of the day, e.g. a 23:00
            	 	// start (1380) allows up to 60 minutes.
            	 	if (interval < 1 || interval >  1440-(tms[0]*60+tms[1])) {
            	 		onCreateDialogReplace(52);
            	 		return;
            	 	}
            	 	boolean time = ((CheckBox)parentView.findViewById(R.id.say_time)).isChecked();
                    // The say-time flag is saved as the first char of the name string.
                    String s = "0";
                    if (time) s = "1";
            		data.getMessage()[0] = s+((EditText)parentView.findViewById(R.id.name)).getText().toString();
            		
            		data.getMessage()[1] = ((EditText)parentView.findViewById(R.id.details)).
        				getText().toString();
            		
            		data.getData()[0] = tms[0];
            		data.getData()[1] = tms[1];
            		data.getData()[2] = tms2[0];
            		data.getData()[3] = tms2[1];
            		data.getData()[4] = Integer.parseInt(((Button)v.findViewById(R.id.frequency)).getText().toString());
            		
            		// Spinner position to stored marker: 0 stays 0, 1 becomes -1 (all days), 2 is
            		// today's DAY_OF_YEAR and 3 is that plus 1, e.g. day 45 gives 45 or 46.
            		int position = ((Spinner)v.findViewById(R.id.item_state_spinner)).getSelectedItemPosition();
            		int option = position;
            		if (position == 1) option = -1;
            		else if (position == 2 || position == 3) {
            			option = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            			if (position == 3) option++;
            		}
            		data.getData()[5] = option;
            		// The label is parsed back into a day bitmask with getDays.
            		String days = ((Button)v.findViewById(R.id.days)).getText().toString();
            		data.getData()[6] = getDays(days);
            		// An existing row is updated in place; a new record is added to the list and
            		// the adapter is notified.
            		if (viewHolder != null) {
            			viewHolder.t0.setText(data.getMessage()[0].substring(1));
            			viewHolder.sp.setSelection(position);
            			viewHolder.t1.setText(ItemArrayAdapter.updateTime(data,0,1)+"-"+ItemArrayAdapter.updateTime(data,2,3));
            			viewHolder.t3.setText(""+data.getData()[4]);
            			viewHolder.t4.setText(days);
            		}
            		if (!edit) {
            			dataList.add(data);
            			mainAdaptor.notifyDataSetChanged();
            		}
            		// INDEX is the record's position after any add, so a new record is sent as the
            		// last index. The int and string arrays are sent as they are.
            		Intent broadcastIntent = new Intent(); 
            		broadcastIntent.setAction("CONFIG_CHANGED");
            		if (edit) broadcastIntent.putExtra("ACTION", "EDIT");
            		else broadcastIntent.putExtra("ACTION", "NEW");
            		broadcastIntent.putExtra("INDEX", dataList.indexOf(data));
            		broadcastIntent.putExtra("DATA", data.getData());
            		broadcastIntent.putExtra("MESSAGE", data.getMessage());
            		getApplicationContext().sendBroadcast(broadcastIntent);
            		// Persisted after the broadcast; store rewrites the whole list.
            		save(null);
            		// The listener is unregistered and parentView cleared so later clipboard
            		// changes or picker results do not write into a closed editor.
            		if (mClipboard != null) mClipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
         			parentView = null;
             } 
        }) 
        .setNegativeButton("Delete", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
           	     // Delete on an unsaved record only closes the editor. The index is taken before
           	     // removal so the broadcast names the position the service must drop.
           	     if (edit) {
           	    	 int ind = dataList.indexOf(data);
           	    	 dataList.remove(data);
           	    	 mainAdaptor.notifyDataSetChanged();
           	    	 deleteRecord(ind,true);
           	     }
           	     if (mClipboard != null) mClipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
     			parentView = null;
            } 
       }) 
       .setPositiveButton("Cancel", new DialogInterface.OnClickListener() { 
           public void onClick(DialogInterface dialog, int whichButton) {
        	   if (mClipboard != null) mClipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
    			parentView = null;
              
          }  
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener() {
           public void onCancel(DialogInterface dialog) {
        	   if (mClipboard != null) mClipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
    			parentView = null;
          }
      })
       
        .create(); 
    // Transparent background so the record layout's own background is what shows.
    ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
    ad.show();             
	}
	/**
	 * Appends a small 140-wide EditText with the given text to the grid; color 0 keeps the default
	 * text color.
	 */
	void addTextEdit(GridLayout g, String s, int color) {
		EditText edit = new EditText(this);
		edit.setTextSize(10);
		edit.setText(s);
		edit.setWidth(140);
		if (color != 0) edit.setTextColor(color);
		g.addView(edit);
	}
	public void sayHello(String str) {
		// With QUEUE_ADD the text is spoken after anything already queued.
		// From API 21 the overload with utterance id "1" is used, and the progress listener
		// receives that id.
		if (deviceVersionNumber < Build.VERSION_CODES.LOLLIPOP) 
			mTts.speak(str,TextToSpeech.QUEUE_ADD,null);
		else mTts.speak(str,TextToSpeech.QUEUE_ADD,null,"1");
	}
	
	
	
	
	/**
	 * Picker start values, shared by onCreateDialogNew and timePickerListener.
	 */
	private int hour,minute;
	
	
	/**
	 * Adds a default record with inactive marker 0 and the next entry_count as its id; a '1' or
	 * '0' is put before the name for the say-time flag.
	 */
	private void populate(int shour, int smin, int ehour, int emin, int interval, int days, String name, String messge, boolean timeEnabled) {
		String s = "0"+name;
		if (timeEnabled) s = "1"+name;
		int [] fields = {shour,smin,ehour,emin,interval,0,days};
		String[] message = {s,messge};
		dataList.add(new Data(message, fields, entry_count++));
	}
	/**
	 * Fills aLanguages in two passes. The first adds locales the engine reports at country level.
	 * The second adds each locale whose support matches its own detail: language only needs
	 * LANG_AVAILABLE, with a country LANG_COUNTRY_AVAILABLE, and with a variant
	 * LANG_COUNTRY_VAR_AVAILABLE. Duplicates are skipped by string match.
	 */
	private void languages() {
    	Locale[] locales = Locale.getAvailableLocales();
		for (Locale locale : locales) {
			try{
				
		    if (mTts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
		    	String str = locale.getDisplayName() + "{" + locale.toString() + "}";
		    	if (!aLanguages.contains(str))  {
		    		aLanguages.add(str);
		    	}
		    }
			} catch (Exception e) {
				Log.e("Exception", e.toString());
			}
	    }
		Log.e("LANGUAGE3", "checking available languages");
		Locale[] allLocales = Locale.getAvailableLocales();
		for (Locale locale : allLocales) {
		    // A failing query counts as unsupported.
		    int res = TextToSpeech.LANG_MISSING_DATA;
		    try {
		      res = mTts.isLanguageAvailable(locale);
		    } catch (Exception e) {
		    }
		    try {
		        boolean hasVariant = locale.getVariant() != null && locale.getVariant().length() > 0;
		        boolean hasCountry = locale.getCountry() != null && locale.getCountry().length() > 0;
		        // e.g. "fr" with LANG_AVAILABLE is supported, but "fr_FR" with only LANG_AVAILABLE
		        // is not.
		        boolean supported = ((!hasVariant && !hasCountry && res == TextToSpeech.LANG_AVAILABLE) || 
		            (!hasVariant && hasCountry && res == TextToSpeech.LANG_COUNTRY_AVAILABLE) || 
		            res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE);
		        
		        Log.d(TAG, "TextToSpeech Engine isLanguageAvailable " + locale + 
		            " (supported=" + supported + 
		            ",res=" + res + 
		            ", country=" + locale.getCountry() + ", variant=" + locale.getVariant() + ")");
		        if (supported){
		        	 String str = locale.getDisplayName() + "{" + locale.toString() + "}";
				    	if (!aLanguages.contains(str))  aLanguages.add(str);
		        }
		       
		    	
		    } catch (Exception ex) {
		      Log.e(TAG, "Error checking if language is available for TTS (locale=" + locale + "): " + 
		          ex.getClass().getSimpleName() + "-" + ex.getMessage());
		    }
		  }
	}
	
	
	/**
	 * Tells the service which position was removed, then rewrites the file; the caller must
	 * already have removed the record from dataList.
	 */
	void deleteRecord(int index, boolean message) {
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction("CONFIG_CHANGED");
		broadcastIntent.putExtra("ACTION", "DELETE");
		broadcastIntent.putExtra("INDEX", index);
		
		getApplicationContext().sendBroadcast(broadcastIntent);
		save(null);
		if (message) showHelp("Record is deleted");
	}
	/**
	 * Stores only once onCreate has finished loading; store failures are logged and not shown.
	 */
	public void save(View v) {
		
		if (initialized) {
			try {store();}
			catch (Exception e){
				Log.e("Exception in store", e.toString());
			}
			Log.e("save", "storing done");
		}
	}
	
	/**
	 * Writes the settings flags and speed index under fixed keys; readParams uses the same keys
	 * and defaults.
	 */
	private void storeParams() {
		SharedPreferences settings = getSharedPreferences("MYCLOCK", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        
        editor.putBoolean("CALLER_NAME",callerName);
        editor.putBoolean("CALLER_NAME1",callerNameContacts);
        editor.putBoolean("CALL_DURATION",call_duration);
        editor.putBoolean("BELL_SOUND",bell);
        editor.putBoolean("TIME_FIRST",time_first);
       
        editor.putInt("SPEED",speed);
        editor.commit();
    }

    
	/**
	 * Defaults match the field initializers, so a fresh install behaves the same before and after
	 * the first save. The pause end time is restored here too.
	 */
	private void readParams() {
    	SharedPreferences settings = getSharedPreferences("MYCLOCK", MODE_PRIVATE);
		callerName = settings.getBoolean("CALLER_NAME", true);
		callerNameContacts = settings.getBoolean("CALLER_NAME1", false);
		call_duration = settings.getBoolean("CALL_DURATION", false);
		bell = settings.getBoolean("BELL_SOUND", true);
		time_first = settings.getBoolean("TIME_FIRST", true);
		pausedUpto = settings.getLong("PAUSE", 0);
		speed = settings.getInt("SPEED",2);
		
	}
	/**
	 * Private app file holding all records.
	 */
	String FILENAME = "EARCLOCK.DATA";
	/**
	 * Rewrites the whole file. Layout: int count, then count × 7 ints in list order, then every
	 * name, then every message, each as an int length followed by UTF-16 chars. ByteBuffer is
	 * big-endian, e.g. names "1A" and "0BC" take 4 + 4 and 4 + 6 bytes.
	 */
	private void store() throws Exception {
		if (!initialized) return;
		Log.e("STORE", "storing data");
		SharedPreferences settings = getSharedPreferences("MYCLOCK", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        // The record count is also kept in preferences under "RECORDS".
        editor.putInt("RECORDS", dataList.size());
        
	    editor.commit();
		
	    try (FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
	    	FileChannel fc = fos.getChannel();
	    	
	        // After putInt the buffer is rewound so all four bytes are written.
	        ByteBuffer buffer = ByteBuffer.allocate(4);
	        buffer.putInt(dataList.size());
	        buffer.rewind();
	        fc.write(buffer);
	        buffer = createBuffer();
	        fc.write(buffer);
	        
	        // All names are written before all messages; readingStrings relies on this order to
	        // place each string.
	        for (int msg=0;msg<dataList.size();msg++) {
	            buffer = ByteBuffer.allocate(4);
	            buffer.putInt(dataList.get(msg).getMessage()[0].length());
	            buffer.rewind();
	            fc.write(buffer);
	            
	            // Two bytes per char, filled with putChar and flipped so exactly that many bytes
	            // are written.
	            buffer = ByteBuffer.allocate(dataList.get(msg).getMessage()[0].length()*2);
	            for (char ch : dataList.get(msg).getMessage()[0].toCharArray()) buffer.putChar(ch);
	            buffer.flip();
	            fc.write(buffer);
	        }
	        for (int msg=0;msg<dataList.size();msg++) {
	            buffer = ByteBuffer.allocate(4);
	            buffer.putInt(dataList.get(msg).getMessage()[1].length());
	            buffer.rewind();
	            fc.write(buffer);
	            
	            buffer = ByteBuffer.allocate(dataList.get(msg).getMessage()[1].length()*2);
	            for (char ch : dataList.get(msg).getMessage()[1].toCharArray()) buffer.putChar(ch);
	            buffer.flip();
	            fc.write(buffer);
	        }
	        fc.close();
	        fos.close();
	    } catch(IOException e) { showHelp("Records could not be saved: "+e.getMessage()); }
	   
	}
	/**
	 * Loads the records saved by store into dataList, sets entry_count to the stored count, then
	 * restores the settings. On a first run there is no file, so openFileInput throws
	 * FileNotFoundException. That lands in the catch with dataList empty and entry_count still 0.
	 */
	public void read(View v) {
	    try (FileInputStream fis =  openFileInput(FILENAME)) {
	    	FileChannel fc = fis.getChannel();
	    	ByteBuffer buffer = ByteBuffer.allocate(4);// 4 bytes hold the record count
	    	int bytes = fc.read(buffer);
	    	buffer.rewind();
	    	 // The first int is the record count, and entry_count takes it over so new ids
	    	 // continue after it.
	    	 entry_count = buffer.getInt();
	    	Log.e("READ","size bites="+bytes+" Value="+entry_count);
	    	// A zero or negative count loads only the settings.
	    	if (entry_count < 1) { readParams(); return; }
	    	// The buffer holds exactly count × 7 ints, so the loop below builds exactly count
	    	// records even if the read was short.
	    	buffer = ByteBuffer.allocate(entry_count*4*FIELDS);
	    	int read = fc.read(buffer);
	    	Log.e("EADING","Bytes read="+read);
	    	buffer.rewind();
	        int counter = 0;
	    	while (buffer.hasRemaining()) {
	    		String str = "";
	    	    int [] fields = new int [FIELDS];
				for (int i = 0; i < FIELDS; i++) {
					fields[i] = buffer.getInt();
					str += " "+fields[i];
				}
				// Message arrays start empty and are filled by readingStrings; each record's id is
				// its position.
				dataList.add(new Data(new String[2], fields, counter));
				counter++;
				Log.e("READ", "DATA="+str);
			}
	    	readingStrings(fc);
	    	// A record whose message was not read gets "Empty", so later prefix checks do not fail
	    	// on null.
	    	for (int k=0;k<entry_count;k++) {
	    		if (dataList.get(k).getMessage()[1] == null)
	    			dataList.get(k).getMessage()[1] = "Empty";
	    	}
			fis.close();
	    } catch(IOException e) { 
	    	Log.e("READ",""+e);
	    	e.printStackTrace();
	    }
	    
	    readParams();
	}
	/**
	 * Reads 2 × count strings in store's order: i % count gives the record and i / count the slot,
	 * e.g. with 3 records i = 4 fills record 1's message.
	 */
	private void readingStrings(FileChannel fc) {
		for (int i=0;i<entry_count*2;i++) {
			int stringLength = readInt(fc);
			ByteBuffer buffer = ByteBuffer.allocate(stringLength*2);
			buffer.rewind();
			try {
				fc.read(buffer);
				buffer.rewind();
				StringBuilder sb = new StringBuilder();
				for (int k=0;k<stringLength;k++) sb.append(buffer.getChar());
				dataList.get(i%entry_count).getMessage()[i/entry_count] = sb.toString();
				
					
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
		}
	}
	
	/**
	 * Reads one big-endian int; a failed read is logged and the buffer's current contents are
	 * returned.
	 */
	private int readInt(FileChannel fc) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		try {
			fc.read(buffer);
		}catch (IOException e) {
			Log.e("readInt", "Exc="+e);
		}
		buffer.rewind();
		
		return buffer.getInt();
	}
	/**
	 * Packs each record's seven ints in list order, ready for one channel write.
	 */
	private ByteBuffer createBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(dataList.size()*4*FIELDS);
        for (int c=0;c<dataList.size();c++)
        	for (int p = 0;p<FIELDS;p++)
        		buffer.putInt(dataList.get(c).getData()[p]);
        buffer.rewind();
        return buffer;
	}
	/**
	 * Type 1 stores a boolean, 3 a long and 4 a string; other types write nothing, but the commit
	 * still runs.
	 */
	private void storeSimpleData(String name, String value, int dataType) {
		SharedPreferences settings = getSharedPreferences("MYCLOCK", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        switch (dataType) {
			case 1:
				editor.putBoolean(name, Boolean.parseBoolean(value));
				break;
			case 3:
				editor.putLong(name, Long.parseLong(value));
				break;
			case 4:
				editor.putString(name, value);
				break;
		    default:
			    	break;
		}
        editor.commit();
	}
	
	
	
	
	/**
	 * Each press extends the pause by 5 minutes: speech is stopped, the service is sent PAUSE with
	 * DURATION 5, and pausedUpto is moved. E.g. a press at 10:00 gives 10:05, and another at 10:02
	 * gives 10:10, reported as 8 minutes.
	 */
	public void pause(View v) {
		((ToggleButton)findViewById(R.id.pause)).setChecked(true);
		if (mTts != null && mTts.isSpeaking()) {
			mTts.stop();
		}
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction("CONFIG_CHANGED");
		broadcastIntent.putExtra("ACTION", "PAUSE");
		broadcastIntent.putExtra("DURATION", 5);
		getApplicationContext().sendBroadcast(broadcastIntent);
	   
		  long curr = Calendar.getInstance().getTimeInMillis();
		  long dur;
		  // A past end time means no pause is running, so the count starts from now instead of
		  // adding to a stale value.
		  if (pausedUpto < curr) {
			  pausedUpto = curr + 5*60*1000; // 5 minutes increament
			  showHelp("Clock paused for 5 minutes, click again to pause for higher duration");
			  dur = 5;
		  } else {
			  pausedUpto += 5*60*1000;
			  // Whole minutes, with the remainder dropped.
			  dur = (pausedUpto-curr)/60000;
			  showHelp("Clock paused for next "+dur+" minutes, click again to pause for more time");
		  }
		  
		  // Only one timeout is kept pending; it is rescheduled for the new end.
		  mHandler.removeCallbacks(pauseDone);
		  mHandler.postDelayed(pauseDone,pausedUpto-curr);
		  // Stored so onCreate can restore the toggle and its timeout after the screen is
		  // recreated.
		  getSharedPreferences("MYCLOCK", MODE_PRIVATE).edit().putLong("PAUSE", pausedUpto).commit();
	}
	
	
	/**
	 * Opens the settings dialog built in onCreateDialogNew.
	 */
	public void settings(View v) {
		onCreateDialogNew(SETTINGS,-1,"");
	}
	
		
	/**
	 * Opens the help index as a NonClosingDialog, so Read and Stop do not close it.
	 */
	public void help(View v) {
		 showHelp("Information about the app and it's usages");
		 NonClosingDialog dialog = new NonClosingDialog();
	     Bundle b = new Bundle();
	     b.putInt("ID", HELP);
	     dialog.setArguments(b);
	     dialog.show(fm, "...?");
	}
	/**
	 * Each of these handlers opens the matching help page in a NonClosingDialog.
	 */
	public void Introduction(View v) {
		dialog(INTRODUCTION);
	}
	public void Benefits(View v) {
		dialog(BENEFITS);
	}
	public void Examples(View v) {
		dialog(EXAMPLES);
	}
	public void Pre(View v) {
		dialog(PRE);
	}
	public void Usage(View v) {
		dialog(USAGE);
	}
	public void Limitation(View v) {
		dialog(LIMITATION);
	}
	/**
	 * Builds a spoken summary of all records and speaks it with QUEUE_FLUSH, replacing anything
	 * queued. Days come from getFullDaysString. It then enables the Stop button of infoDialog,
	 * which the HELP dialog sets.
	 */
	public void Records(View v) {
		StringBuffer sb = new StringBuffer();
		if (dataList.size() == 0) {
			sb.append("No record defined, create new records by clicking on 'Add Record' button on main screen"); 
		} else {
			sb.append("Total "+dataList.size()+" records are available.");
			for (int i=0;i<dataList.size();i++) {
				sb.append(". Record Number: "+(i+1)+". Name is "+dataList.get(i).getMessage()[0].substring(1));
				if (dataList.get(i).getMessage()[1].startsWith(AUDIOFILE)) sb.append(". Message type is play Audio file");
			    else if (dataList.get(i).getMessage()[1].startsWith(RECORDED_FILE)) sb.append(". Message type is play Recorded audio");
			    else if (dataList.get(i).getMessage()[1].startsWith(TEXTFILE)) sb.append(". Message type is read Text file");
			    else sb.append(". Message type is read typed text and message is "+dataList.get(i).getMessage()[1]);
				sb.append(". Scheduled start time "+dataList.get(i).getData()[0]+" hours, "+dataList.get(i).getData()[1]+" minutes.");
				sb.append(". Scheduled end time "+dataList.get(i).getData()[2]+ " hours, "+dataList.get(i).getData()[3]+" minutes.");
				sb.append(". Every "+dataList.get(i).getData()[4]+" minutes. on "+getFullDaysString(dataList.get(i).getData()[6])+".");
								 
			}
		}
		
		if (mTts != null) {
			if (deviceVersionNumber < Build.VERSION_CODES.LOLLIPOP) 
			mTts.speak(Html.fromHtml(sb.toString()).toString(),TextToSpeech.QUEUE_FLUSH,null);
			else mTts.speak(Html.fromHtml(sb.toString()).toString(),TextToSpeech.QUEUE_FLUSH,null,"2");
		}
		infoDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
	}
	
	/**
	 * Same decoding as getDaysString but with full day names: 124 is "Weekdays", 3 "Weekend", 127
	 * or -1 "daily", and e.g. 81 gives "Monday,Wednesday,Sunday".
	 */
	private String getFullDaysString(int d) {
		String time;
		if (d == 124) {
			time = "Weekdays";
		}
		else if (d == 3) {
			time = "Weekend";
		}
		else if (d == 127 || d == -1 ) {
			time = "daily";
		} else {
		
			time = "";
	
			if (d >= 64) { 
				time = "Monday";
				d -= 64;
			}
			if (d >= 32) {
				if (!time.equals("")) time += ",";
				time += "Tuesday";
				d -= 32;
			}
			if (d >= 16) {
				if (!time.equals("")) time += ",";
				time += "Wednesday";
				d -= 16;
			}
			if (d >= 8) {
				if (!time.equals("")) time += ",";
				time += "Thursday";
				d -= 8;
			}
			if (d >= 4) {
				if (!time.equals("")) time += ",";
				time += "Friday";
				d -= 4;
			}
			if (d >= 2) {
				if (!time.equals("")) time += ",";
				time += "Saturday";
				d -= 2;
			}
			if (d == 1) {
				if (!time.equals("")) time += ",";
				time += "Sunday";
	
			}
		}
		return time;
	}
	
	public void Contacts(View v) {
		dialog(CONTACTS);
	}
	/**
	 * Shares a plain-text description through ACTION_SEND; if no activity takes it, a failure
	 * toast is shown.
	 */
	public void share(View v) {
		Toast.makeText(this, "Sharing the app info with friends", Toast.LENGTH_SHORT).show();
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String message = "Use 'Audio Clock' App for scheduling your device to speak time and messages in audio form. Use it to schedule following tasks at specific interval during specific period of a week-\n"
					+ "> Speak out clock time.\n"
					+ "> Read out typed text messages, text files or imported text from other apps.\n"
					+ "> Play audio files.\n"
					+ "> Record and play sound files.\n"
					+ "> Tell caller name/number when calls are received.\n"
					+ "> Tell time spent on a call when call ends.\n"
					+ "> Use it to learn difficult words, equations, rhymes, songs and other learning material.\n"
					+ "> Reminder for important tasks with audio check-lists.\n"
					+ "> Also, use it for reading out any text file or message multiple times.\n"
					+ "Download the app from https://play.google.com/store/apps/developer?id=Example_Developer";
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "message faild, please try again later!", Toast.LENGTH_LONG).show();
		      e.printStackTrace();
		}
	
	}
	/**
	 * Speaks the current time in 12-hour form without AM or PM, queued behind other speech, e.g.
	 * 14:05 gives "2 hours 5 minutes." and 15:00 gives "Time is 3 O'Clock. Repeating, 3 O'Clock.".
	 */
	private void sayTime() {
        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int min =Calendar.getInstance().get(Calendar.MINUTE);
        // Noon and midnight both become 0.
        hr = hr%12;
        String t = hr+" hours "+ min+" minutes.  ";
        if (min == 0) t = "Time is "+hr+" O'Clock. Repeating, "+hr+" O'Clock.";
        sayHello(t);
	}
	/**
	 * Hint shown when the say-time box is toggled; the box state itself is read on Save.
	 */
	public void say_time(View v) {
		boolean b = ((CheckBox)v).isChecked();
		if (b) showHelp("Time will be told before the audio/text message");
		else showHelp("The audio/text message will be played without time");
	}
	/**
	 * A new fragment is made on each call; its ID argument picks the page in onCreateDialog.
	 */
	public void dialog(int dialogId) {
		NonClosingDialog dialog = new NonClosingDialog();
	    Bundle b = new Bundle();
	    b.putInt("ID", dialogId);
	    dialog.setArguments(b);
	    dialog.show(fm, "...?");
	}
	/**
	 * Opens dialogs by id: SETTINGS is settings, TIME_DIALOG_ID is a clock picker for the button
	 * held in `time`, 11 is an interval picker, and HELP is the info view. Other ids show nothing,
	 * and index_in and dialogMessage are not read.
	 */
	public void onCreateDialogNew(int dId, int index_in, String dialogMessage) {
		LayoutInflater factory = LayoutInflater.from(this);
		switch(dId){
		case SETTINGS:
			final View settingsView = factory.inflate(R.layout.settings, null);
			// The language spinner opens on the entry holding "{selectedLanguage}", or on the
			// first entry if none matches.
			final Spinner sp = (Spinner) settingsView.findViewById(R.id.setting_language_spinner);
			sp.setAdapter(lang_ada); 
			String lan = "{"+selectedLanguage+"}";
			for (int i=0; i<aLanguages.size(); i++) {
				String c =aLanguages.get(i);
				if (c.contains(lan)) {
					sp.setSelection(i,false);
					break;
				}
			}
			final CheckBox c1 = (CheckBox)settingsView.findViewById(R.id.call_number);
			final CheckBox c2 = (CheckBox)settingsView.findViewById(R.id.call_number1);
			// The two caller options exclude each other: checking one unchecks the other, and both
			// may be off.
			c1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) c2.setChecked(false);
					
				}
			});
			c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if	(isChecked) c1.setChecked(false);
					
				}
			});
			
			// Boxes are only set checked here; unchecked is the layout's start state.
			if (callerName) ((CheckBox)settingsView.findViewById(R.id.call_number)).setChecked(true);
			if (callerNameContacts) ((CheckBox)settingsView.findViewById(R.id.call_number1)).setChecked(true);
			if (call_duration) ((CheckBox)settingsView.findViewById(R.id.duration_enabled)).setChecked(true);
			if (bell) ((CheckBox)settingsView.findViewById(R.id.enable_bell)).setChecked(true);
			if (time_first) ((CheckBox)settingsView.findViewById(R.id.time_before)).setChecked(true);
			
			Spinner sp2 = (Spinner) settingsView.findViewById(R.id.speed);
			sp2.setAdapter(speedAdapter); 
			sp2.setSelection(speed,false);
			
			alertDialogReference = new AlertDialog.Builder(this).setView(settingsView) 
				.setPositiveButton("Save", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {
						callerName = ((CheckBox)settingsView.findViewById(R.id.call_number)).isChecked();
						callerNameContacts = ((CheckBox)settingsView.findViewById(R.id.call_number1)).isChecked();
						call_duration = ((CheckBox)settingsView.findViewById(R.id.duration_enabled)).isChecked();
						bell = ((CheckBox)settingsView.findViewById(R.id.enable_bell)).isChecked();
						time_first = ((CheckBox)settingsView.findViewById(R.id.time_before)).isChecked();
						
				    	 // A label like "English (United States){en_US}" gives "en_US", which
				    	 // becomes the tag "en-US" for the engine. The length check skips an empty
				    	 // list.
				    	 String lan = (String) ((Spinner)settingsView.findViewById(R.id.setting_language_spinner)).getSelectedItem();
				    	 if (lan != null && lan.length() > 2) {
				    		 lan = lan.substring(lan.indexOf("{")+1, lan.length()-1);
				    		 mTts.setLanguage(Locale.forLanguageTag(lan.replace("_", "-")));
				    		 selectedLanguage = lan;
				    		 storeSimpleData("LANGUAGE", lan, 4);
				    	 }	
				    	 // Rate is 0.5 + 0.25 × position, e.g. position 4 gives 1.5.
				    	 speed = ((Spinner)settingsView.findViewById(R.id.speed)).getSelectedItemPosition();
						 mTts.setSpeechRate((float) (0.5+0.25*speed));
						 storeParams();
						 
						 // Sent after the settings are committed, telling the service that
						 // settings changed.
						 Intent broadcastIntent = new Intent(); 
						 broadcastIntent.setAction("CONFIG_CHANGED");
						 broadcastIntent.putExtra("ACTION", "SETTINGS_CHANGED");
						 getApplicationContext().sendBroadcast(broadcastIntent);
				}})
				.setNegativeButton("Cancel", null).create();
			alertDialogReference.show();
			break;
		// Parses the label in `time` into 24-hour picker values: "ALWAYS" gives 0:01 and "NA"
		// gives 23:15. Other short labels keep the last hour and minute.
		case TIME_DIALOG_ID:
			String s1 = time.getText().toString();
			 
			
			if (s1.equals("ALWAYS")){
				hour = 0;
				minute = 1;
			} else	if (s1.equals("NA")){
				minute = 15;
				hour = 23;
			} else if (s1.length() > 5) {
				// e.g. "7:05 PM" gives 19:05, while "12:30 PM" keeps 12.
				String[] parts = s1.split(" ")[0].split(":");
				hour = Integer.parseInt(parts[0]);
				minute = Integer.parseInt(parts[1]);
			
				if (s1.contains("PM") && hour != 12) hour += 12;
				
			} 
			// The picker is 12-hour (last argument false); its result goes to timePickerListener,
			// which writes back into `time`.
			TimePickerDialog dialog = new TimePickerDialog(this, AlertDialog.THEME_TRADITIONAL, timePickerListener, hour, minute, false);
			dialog.show();
			break;
		// The interval in minutes is shown as hours and minutes in a 24-hour picker, e.g. 90 gives
		// 1:30; the listener turns it back into 90.
		case 11:
			s1 = time.getText().toString();
			if (s1.length() > 0) {
				minute = Integer.parseInt(s1);
				hour=0;
				if (minute >= 60) {
					hour = minute/60;
					minute %= 60;
				}
			}
		    TimePickerDialog t = new TimePickerDialog(this, AlertDialog.THEME_TRADITIONAL, timePickerListener, hour, minute, true);
		    t.setTitle("Set Alert/Message Interval in Hours & Minutes");
		    t.show();
		    break;
		// Plain info view with only a Close button, without the Read and Stop buttons of
		// NonClosingDialog.
		case HELP:
			final View infoView = factory.inflate(R.layout.info_items, null);
			AlertDialog adi = new AlertDialog.Builder(this).setTitle("Application Info") 
		        .setView(infoView)  
		        .setPositiveButton("Close", null)
		        
		        .create(); 
			adi.show();
		}
		
	}
	
	
	
	private TimePickerDialog.OnTimeSetListener timePickerListener = 
		new TimePickerDialog.OnTimeSetListener() {  
		public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
			hour = hourOfDay;
			minute = minutes;
			// interval buttons hold minutes, time buttons hold a clock time
			if (durFlag) time.setText(""+(60*hour+minute));
			else updateTime(hour,minute);
		}
	};
	/**
	 * Parses "h:mm AM" or "h:mm PM" into {hour24, minute}; PM adds 12 unless the label starts with
	 * "12", e.g. "8:15 PM" gives {20, 15}. Labels of five chars or fewer give {0, 0}.
	 */
	private int [] getTimes(String s) {
		int [] ts = new int[2];
		if (s.length() > 5) {
			String[] t = s.split(" ");
			String[] parts = t[0].split(":");
			ts[0] = Integer.parseInt(parts[0]);
			ts[1] = Integer.parseInt(parts[1]);
			if (s.contains("PM") && !s.startsWith("12")) ts[0] += 12;
		}
		return ts;
	}
	/**
	 * Shows alert or confirmation dialogs by id; an id without a case shows nothing.
	 */
	protected void onCreateDialogReplace(int id) {
		AlertDialog ad;
		switch(id) {
		// Clears every record, closes the settings dialog if one is open, and rewrites the file
		// with an empty list.
		case 44: 
			 	ad = new AlertDialog.Builder(this) 
				.setTitle("Deleting all records:") 
				.setMessage("Are you sure?") 
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	 if (alertDialogReference != null) alertDialogReference.dismiss();
			        	 dataList.clear();
			        	 mainAdaptor.notifyDataSetChanged();
			        	 try {
							store();
						} catch (Exception e) {
							e.printStackTrace();
						}
			        		
			        	 showHelp("All records are deleted");
		            	
		            } 
		       }) 
		       .setNegativeButton("No", null) 
		       .create(); 
				 ad.show();
				 break;
		// Shown when start is pressed with no records; the toggle was already set back.
		case 45:
			ad = new AlertDialog.Builder(this) 
			.setTitle("Create atleast one record before starting the service") 
			.setNegativeButton("Ok", null).create(); 
			 ad.show();
			 break;
		case 46:
			ad = new AlertDialog.Builder(this) 
			.setTitle("Text to speech alert (Use recorded messages)") 
			.setMessage("Text to speech feature can not work as Language voice data file is not installed. Language voice data should be installed (System Settings->Accesibility-> Text to speech (TTS) Engine -> Install voice data)") 
			.setNegativeButton("Ok", null).create(); 
			 ad.show();
			 break;
		case 47:
			ad = new AlertDialog.Builder(this) 
			.setTitle("Language selection alert") 
			.setMessage("Select installed voice language (App Settings -> Voice Language)") 
			.setNegativeButton("Ok", null).create(); 
			 ad.show();
			 break;
		case 51:
			ad = new AlertDialog.Builder(this) 
	        .setTitle("Error:") 
	        .setMessage("Error: End time should be greater or equal then Start time - Data discarded") 
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {}}).create(); 
			
			 ad.show();
			 break;
		case 52:
			ad = new AlertDialog.Builder(this) 
	        .setTitle("Error:") 
	        .setMessage("Interval should be between 1 and time left in a day after start time") 
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {}}).create(); 
			
			 ad.show();
			 break;
		// The inbuilt choice is stored as INBUILD plus the label, e.g. "INBUILD_FILE:RHYMES"; the
		// test button matches these labels by substring.
		case 56: // inbuild files
			final String [] ss = {"BELL_SOUND","DICTIONARY","RHYMES","SOUL for inner peace","Inspiring THOUGHTS"};
			ArrayAdapter<String> ada = new ArrayAdapter<String>(this, R.layout.spinner_item, ss); 
			ada.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final Spinner sp = new Spinner(this);
			sp.setAdapter(ada);
			
			ad = new AlertDialog.Builder(this) 
	        .setTitle("Inbuild message files:") 
	        .setView(sp) 
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	int pos = sp.getSelectedItemPosition();
	            	if (pos >= 0) 
	            		((EditText)parentView.findViewById(R.id.details)).setText(INBUILD+ss[pos]);
	            }}).create();
			ad.show();
			
			break;
		// Explains how to copy text from a messaging app; Ok registers the clipboard listener and
		// then opens the app.
		case 57: // copy from whatsapp
			ad = new AlertDialog.Builder(this)
	        .setMessage("Click on following 'Ok' button will Lanuch messaging app, (select Ok on 'share with dialog') long press on any text message to select it and select 'copy' icon on title bar. "+
	        		"Go back to 'Audio Clock', the text will be copied automatically from clipboard. It is also possible to copy text fron any other message viewer app") 
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// The listener stays registered, once, until the record dialog is saved, deleted
	            	// or cancelled (also with the back key).
	            	mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	            	mClipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
	            	mClipboard.addPrimaryClipChangedListener(mPrimaryChangeListener);
	            	// The share intent is limited to one fixed messaging package.
	            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
			        shareIntent.putExtra(Intent.EXTRA_TEXT, "text to share");
			        shareIntent.setType("text/plain");
			        shareIntent.setPackage("com.whatsapp");	
			        startActivity(shareIntent);
			        
	            }}).create();
			ad.show();
			break;
		// Raised by the clipboard listener for text over 2000 chars.
		case 58:
			ad = new AlertDialog.Builder(this)
	        .setMessage("Message is too long..., it may not be possible to read it") 
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {}}).create();
			ad.show();
			break;
		// Raised from the engine's onError callback.
		case 60:
			ad = new AlertDialog.Builder(this) 
	        .setTitle("Error: Unable to read text") 
	        .setMessage("Reason: Message is too long or mismatch between selected voice and input text language") 
	        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {}}).create(); 
			
			 ad.show();
			 break;
		}
		
	}
	
	/**
	 * Writes a 12-hour label into `time`. A negative hour shows "NA" on the end button and
	 * "ALWAYS" elsewhere. Hour 0 gives "0:05 AM", 12 gives "12:xx PM" and 13 gives "1:xx PM", with
	 * minutes padded to two digits.
	 */
	private void updateTime(int hour1, int minutes1) {
	   	if (hour1 < 0) {
	   		if (time.getId() ==  R.id.end_time_t) time.setText("NA");
	   		else time.setText("ALWAYS");
	   	} else {
	   		String timeSet;
			if (hour1 > 12) {
				hour1 -= 12;
				timeSet = "PM";
			} else if (hour1 == 12)
				timeSet = "PM";
			else
				timeSet = "AM";
	
			String minutes = "";
			if (minutes1 < 10)
				minutes = "0" + minutes1;
			else
				minutes = String.valueOf(minutes1);
			String aTime = hour1 + ":" + minutes + " " + timeSet;
			time.setText(aTime);
	   	}

	}
	/**
	 * Reverses getDaysString: "ALL" gives 127, "Weekdays" 124, "Weekend" 3, and e.g. "M,W,Su"
	 * gives 64 + 16 + 1 = 81.
	 */
	private int getDays(String str) {
		int d = 0;
		if (str.equals("ALL")) d =127;
		else {
	
			if (str.contains("M") || str.equals("Weekdays")) {
				d += 64;
			}
			if (str.contains("Tu")  || str.equals("Weekdays")) {
				d += 32;
			}
			// && binds tighter than ||, so "Weekdays" matches on its own, while "Weekend", which
			// also contains W, does not.
			if (str.contains("W") && !str.contains("Weekend") || str.equals("Weekdays")) {
				d += 16;
			}
			if (str.contains("Th")  || str.equals("Weekdays")) {
				d += 8;
			}
			if (str.contains("F")  || str.equals("Weekdays")) {
				d += 4;
			}
			if (str.contains("Sa")  || str.equals("Weekend")) {
				d += 2;
			}
			if (str.contains("Su")  || str.equals("Weekend")) {
				d += 1;
			}
		}
		return d;
	}
	/**
	 * Maps the stored inactive state to a spinner position in sStateNames. 0 is None, -1 is ALL,
	 * today's DAY_OF_YEAR is Today, and tomorrow's is Tomorrow. Any other day number, such as a
	 * Today marker set yesterday, shows as None.
	 */
	int getStateString(int d) {
		int i=0;
		if (d != 0) {
			if (d == -1) i=1;
			else {
				int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				if ( d == today)  i = 2;
				else if (d == today+1) i = 3;
				else i = 0;
			}
		}
		return i;
	}
	/**
	 * Encodes a day mask as a short label: 124 is "Weekdays", 3 "Weekend", 127 or -1 "ALL".
	 * Otherwise days are listed from Monday down, e.g. 100 gives "M,Tu,F"; 0 gives an empty label.
	 */
	String getDaysString(int d) {
		String time;
		if (d == 124) {
			time = "Weekdays";
		}
		else if (d == 3) {
			time = "Weekend";
		}
		else if (d == 127 || d == -1 ) {
			time = "ALL";
		} else {
		
			time = "";
	
			if (d >= 64) { 
				time = "M";
				d -= 64;
			}
			if (d >= 32) {
				if (!time.equals("")) time += ",";
				time += "Tu";
				d -= 32;
			}
			if (d >= 16) {
				if (!time.equals("")) time += ",";
				time += "W";
				d -= 16;
			}
			if (d >= 8) {
				if (!time.equals("")) time += ",";
				time += "Th";
				d -= 8;
			}
			if (d >= 4) {
				if (!time.equals("")) time += ",";
				time += "F";
				d -= 4;
			}
			if (d >= 2) {
				if (!time.equals("")) time += ",";
				time += "Sa";
				d -= 2;
			}
			if (d == 1) {
				if (!time.equals("")) time += ",";
				time += "Su";
	
			}
		}
		return time;
	}
	
	/**
	 * Stop-test button of the editor whose test ran last; the utterance listener disables it when
	 * speech ends or fails.
	 */
	Button enabledButton = null;
	
	/**
	 * Runs once the engine is bound. Even after a failed start it fills the language list, then
	 * applies the stored "LANGUAGE" or, on first use, stores and applies en_US.
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	/* Implements TextToSpeech.OnInitListener. */
	public void onInit(int status) {
		Log.e("onInit", "Entered");
		if (status != TextToSpeech.SUCCESS) {
			Log.e("Clock", "Could not initialize TextToSpeech.");
		}
		languages();
		selectedLanguage = getSharedPreferences("MYCLOCK", MODE_PRIVATE).getString("LANGUAGE"
				,"");
		Log.e("RESTORED", selectedLanguage);
		// No stored language yet, so US English is used and saved.
		if (selectedLanguage.equals("")) {
			try{ mTts.setLanguage(Locale.US);}catch(Exception e){}
			selectedLanguage = "en_US";
			storeSimpleData("LANGUAGE", selectedLanguage, 4);
		} else mTts.setLanguage(Locale.forLanguageTag(selectedLanguage.replace("_", "-")));
		
	}
	/**
	 * Checks a locale by setting it on the engine, so a passing check also switches the voice.
	 * Missing data or no support gives false.
	 */
	public boolean isAvailableLanguages(Locale loc) {
		Log.e("getAvailableLanguages", "Entered with locale="+loc.getDisplayName()+" "+loc.getDisplayLanguage()+" "+loc.getDisplayCountry()+" "+loc.toString());
		int result = mTts.setLanguage(loc);
		boolean b = true;
        if (result == TextToSpeech.LANG_MISSING_DATA	|| 
        		result == TextToSpeech.LANG_NOT_SUPPORTED) {
           b = false;
           Log.e("Clock", loc.getDisplayName()+" Language is not available.");
        } else Log.e("Clock", loc.getDisplayName()+" Language is available.");
        	return b;
	}
	/**
	 * The engine is stopped and shut down before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		sayHello("onDestroy called");
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		super.onDestroy();
	}
	public void selectFile() {
		onCreateDialogNew(3,-1,"");
	}
	
	public void textf_removed(View v) {
		    Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
		    chooseFile.setType("text/*");
		    if (isAvailable(getApplicationContext(), chooseFile)){
		    	Intent intent2 = Intent.createChooser(chooseFile, "Choose a file");
			    startActivityForResult(intent2, TEXTFILE_RESULT_CODE);
			    Log.e("TEXT", "1");
		    }
		    else {
		      showHelp("This action not handled, trying using 'Chooser type-2'");
		      
		      textf2(null);
		    }
	}

	/**
	 * Opens the app's own FileChooser limited to .txt; it returns the path in the "fileSelected"
	 * extra.
	 */
	public void textf2(View v) {
		Intent intent1 = new Intent(this, FileChooser.class);
	    ArrayList<String> extensions = new ArrayList<String>();
	    extensions.add(".txt");
	    intent1.putStringArrayListExtra("filterFileExtension", extensions);
	    startActivityForResult(intent1, TEXTFILE_RESULT_CODE2);	
	}
	public void soundf(View v) {
		Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
	    chooseFile.setType("audio/*");
	    Intent	intent1 = Intent.createChooser(chooseFile, "Select an audio file");
	    if (isAvailable(getApplicationContext(), intent1)){
	    	startActivityForResult(intent1, AUDIOFILE_RESULT_CODE);
		}
	    else {
	    	showHelp("No action to choose audio file");
	    }
	}
	
	/**
	 * Opens a sound recorder; its result Uri is turned into a RECORDED_FILE path.
	 */
	public void recordm(View v) {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		if (isAvailable(getApplicationContext(), intent)) startActivityForResult(intent, RECORDEDFILE_RESULT_CODE);
		else {
			showHelp("Recording action is not supported available, try using audio file option");
		}
	}
	
	/**
	 * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY.
	 */
	public static boolean isAvailable(Context ctx, Intent intent) {
	    final PackageManager mgr = ctx.getPackageManager();
	    List<ResolveInfo> list = mgr.queryIntentActivities(intent, 
	    		PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	 }
	/**
	 * Turns a successful picker result into a prefixed path in the open editor's message box;
	 * cancelled results change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  Log.e("onActivityResult", "Entered, resultCode="+resultCode +" "+requestCode);
	      if (resultCode == Activity.RESULT_OK) {
	    	 
	          if (requestCode == TEXTFILE_RESULT_CODE || requestCode == TEXTFILE_RESULT_CODE2
	        		  || requestCode == AUDIOFILE_RESULT_CODE|| requestCode == RECORDEDFILE_RESULT_CODE) {
	              String realpath = "";
	              // The in-app chooser returns a path; the others return a Uri resolved by
	              // getRealPathFromURI. With no Uri the path stays empty and only the prefix is
	              // written.
	              if (requestCode == TEXTFILE_RESULT_CODE2 ) {
	            	  Bundle b = data.getExtras();
	            	  realpath = b.getString("fileSelected");
	            	  Log.e("FILE", realpath);
	              } else {
	            	  Uri uri = data.getData();
	            	  if (uri !=  null) realpath= getRealPathFromURI(uri);
	              }
	            	Log.e("onActivityResult real", realpath);
	            	// Text pickers give TEXTFILE, the audio picker AUDIOFILE and the recorder
	            	// RECORDED_FILE.
	            	String str = TEXTFILE;
					if (requestCode == AUDIOFILE_RESULT_CODE) str = AUDIOFILE;
	            	else if (requestCode == RECORDEDFILE_RESULT_CODE) str=RECORDED_FILE;
	                ((EditText)parentView.findViewById(R.id.details)).setText(str+realpath);
	          }
	      }
	  }
	/**
	 * Looks up the DATA column for a content Uri. If the query gives no cursor, or the cursor has
	 * no DATA column (as document providers return), the Uri's own path is used.
	 */
	private String getRealPathFromURI(Uri contentURI) {
	    String result;
	    Cursor cursor = null;
	    try {
	    	cursor = getContentResolver().query(contentURI, null, null, null, null);
	    } catch (Exception e){}
	    if (cursor == null) {
	        result = contentURI.getPath();
	    } else { 
	        cursor.moveToFirst(); 
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
	        result = idx < 0 ? contentURI.getPath() : cursor.getString(idx); 
	    }
	    return result;
	}
	/**
	 * Builds a File from the Uri path; the cursor lookup runs only if building that File throws.
	 */
	public File getFileStream(Uri contentUri) {
		File file = null;
		try {
			file = new File(contentUri.getPath());
		} catch (Exception e) {
			Log.e("FILE -Not ok", ""+e);
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = this.getContentResolver().query(contentUri, proj, null,
							null, null);
			int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
		
			Log.e("FILE", cursor.getString(column_index));
			file = new File(cursor.getString(column_index));
		}
		return file;
	}
	/**
	 * Wraps a help heading in the HTML used by every help page.
	 */
	private static String getTitle(String str) {
		return "<h1><u><strong><font color='green'><i>"+str+"</i></font></strong></u></h1>";
	}
	/**
	 * Returns five dictionary lines per call, each spoken twice and led by the text before
	 * "means". It shares br with getTextFileLines and wraps to the first line after the end.
	 */
	private String getDictionaryWords() {
		String line;
		int count=0;
		if (br == null) {
			  InputStream is = getResources().openRawResource(R.raw.words);
			  br = new BufferedReader(new InputStreamReader(is));
		}
		try {
		    line = br.readLine();
		    StringBuffer sb = new StringBuffer();
		    sb.append("Learn dictionary words...");
		    // End reached on the last call: the resource is reopened so the words loop.
		    if (line == null) {
		    	br.close();
		    	InputStream is = getResources().openRawResource(R.raw.words);
				br = new BufferedReader(new InputStreamReader(is));
		    	line = br.readLine();
		    }
		    while (line != null) {
		    	   count++;
		    	   String word = line.split("means")[0];
		    	   sb.append(word+", "+line+"\n");
		    	   sb.append(",Repeating,, "+word+", "+line+"\n");
		    	   if (count == 5) break;
			       line = br.readLine();
		    }
		    return sb.toString(); 
		} catch (Exception e) {}
		return "Not found";
	}
	/**
	 * Help dialog fragment. onStart replaces the Read and Stop button listeners so pressing them
	 * does not close the dialog; only Close dismisses it.
	 */
	class NonClosingDialog extends DialogFragment {
		
			public void onStart() {
				super.onStart();
				
				 // helpDialog tracks the help dialog shown last, so Read and Stop act on that one.
				 AlertDialog d=( AlertDialog) getDialog();
				 helpDialog = d;
				 if(d!= null)
				 {
				      Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
				      // Speaks the current page without its HTML, replacing the queue, then
				      // enables Stop on the help dialogs that exist.
				      positiveButton.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	if (mTts != null) {
				            		if (deviceVersionNumber < Build.VERSION_CODES.LOLLIPOP) 
				            			mTts.speak(Html.fromHtml(readingMaterial).toString(),TextToSpeech.QUEUE_FLUSH,null);
				            		else mTts.speak(Html.fromHtml(readingMaterial).toString(),TextToSpeech.QUEUE_FLUSH,null,"50");
				            	}
				            	
				            	if (helpDialog != null ) helpDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
				            	if (infoDialog != null ) infoDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
				            }
				        });
				      // Stop starts disabled and is only enabled once reading starts.
				      Button neutralButton = d.getButton(Dialog.BUTTON_NEUTRAL);
				      neutralButton.setEnabled(false);
				      neutralButton.setOnClickListener(new View.OnClickListener() {
				    	  @Override
				    	  public void onClick(View v) {
				    		  if (mTts != null) {
				    			 mTts.stop();
				    		  }
				    		  helpDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
				    	  }
				      });
				 }
			}

		/**
		 * Chooses the page from the ID argument. HELP builds the info view and sets infoDialog;
		 * the other IDs set both the shown message and readingMaterial.
		 */
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			 
			 
			String message = "";
			AlertDialog dialog=null;
			switch (getArguments().getInt("ID")) {
			
			case HELP:
			     	// The help index reads the introduction and benefits pages together.
			     	readingMaterial = "Reading all contents: "+help_intr + help_benefits;
			     	View infoView = LayoutInflater.from(getActivity()).inflate(R.layout.info_items, null);
					dialog = new AlertDialog.Builder(getActivity()).setView(infoView)
			                .setPositiveButton("Read", null)
			                .setNeutralButton("Stop Reading", null)
			                .setNegativeButton("Close", null).show();
			    
			    infoDialog = dialog;
			    
			    break;
			case INTRODUCTION:
				message = help_intr;
				readingMaterial = help_intr;
				break;
			case BENEFITS:
				message = help_benefits;
				readingMaterial = help_benefits;
			     break;
			case EXAMPLES:
				message = help_examples;
				readingMaterial = help_examples;
			     break;
			case LIMITATION:
				message = help_limitations;
				readingMaterial = help_limitations;
			     break;
			case PRE:
				message = help_pre;
				readingMaterial = help_pre;
			     break;
			case USAGE:
				message = help_usage;
				readingMaterial = help_usage;
			     break;
			case RECORDHELP:
				message = record_help;
				readingMaterial = record_help;
			     break;
			case CONTACTS:
				message =help_contacts;
				readingMaterial = help_contacts;
			     break;
			default:
			     break;
			}		
			
			// IDs without a page leave message as the initial literal, so no dialog is built and
			// null is returned.
			if (message != "") {
				dialog = new AlertDialog.Builder(getActivity())
		                .setMessage(Html.fromHtml(message))
		                .setPositiveButton("Read", null )
		                .setNeutralButton("Stop Reading", null )
		                .setNegativeButton("Close", null)
		                .show();
			}
			return dialog;
	     }
	}
	


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	/**
	 * Marks that the user has touched the screen; the flag is static and stays set.
	 */
	@Override
	public void onUserInteraction(){
	    super.onUserInteraction();
	    Log.e("onUserInteraction", "Called....");
	    userIsInteracting = true;
	}
	

	
	/**
	 * Below API 23 permissions are granted at install. Otherwise checkAndRequestPermissions runs,
	 * and an exception counts as not granted.
	 */
	@SuppressLint("NewApi")
	public boolean checkPermissions() {
		boolean permitted = false;
		if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.M) 
			permitted = true;
		else {
			try{
				permitted = checkAndRequestPermissions();
				
				
			} catch (Exception e){Log.e("checkPermissions", "Exception while checking permissions="+e);}
		}
		return permitted;
	
	}
	
	/**
	 * Collects whichever of phone state, contacts, storage and audio recording is missing and
	 * requests them all in one call. It returns true only when none were missing; the user's
	 * answers arrive later in onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermissions() throws Exception {
		boolean permitted = false;
			                   
		
		int phone = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
		int contacts = ContextCompat.checkSelfPermission(this,
		                Manifest.permission.READ_CONTACTS);
		int storage= ContextCompat.checkSelfPermission(this,
				        Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int rec= ContextCompat.checkSelfPermission(this,
		                Manifest.permission.RECORD_AUDIO);

		List<String> listPermissionsNeeded = new ArrayList<>();
		if (phone != PackageManager.PERMISSION_GRANTED) {
		    listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (contacts != PackageManager.PERMISSION_GRANTED) {
		    listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
		}
		if (storage != PackageManager.PERMISSION_GRANTED) {
		    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (rec != PackageManager.PERMISSION_GRANTED) {
		    listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		}
				
		if (!listPermissionsNeeded.isEmpty()) {
		    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
		    		ALL_PERMISSION_REQUEST);
		} else permitted = true;
		return permitted;
	}
	/**
	 * Shows one dialog for the first denied permission and stops; grants pass silently.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	  
	      if (requestCode == ALL_PERMISSION_REQUEST) {
	    	for (int i=0;i<permissions.length;i++){ 
	    	    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
	    	        // Permission Denied
	    	    	showDialog("Error", "The app will not work properly as you didn't grant "+permissions[i]+" permission required by the app", false);
	    	        return;
	    	        
	    	    }
	    	}
	      }
	       
	}
	
	/**
	 * Shows a custom message dialog with HTML text and clickable links; a null title hides the
	 * title view.
	 */
	private void showDialog(String title, String message, boolean yesNo) {
		final Dialog dialog;
		
		View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		if (title != null) ((TextView)view.findViewById(R.id.title)).setText(title);
		else ((TextView)view.findViewById(R.id.title)).setVisibility(View.GONE);
		((TextView)view.findViewById(R.id.message2)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)view.findViewById(R.id.message2)).setText(Html.fromHtml(message));
		dialog = new AlertDialog.Builder(this).setView(view).create();
	
		// Without yes/no only close2 is shown, and its listener dismisses the dialog.
		if (!yesNo) ((Button)view.findViewById(R.id.close1)).  setVisibility(View.GONE);
		else {
			((Button)view.findViewById(R.id.close1)).  setText("Yes");
			((Button)view.findViewById(R.id.close2)).setText("No");
		}
			
		((Button)view.findViewById(R.id.close2)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
			
		});
		dialog.show();
	
	}
	
}
