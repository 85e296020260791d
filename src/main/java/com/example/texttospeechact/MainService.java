/*
 * A long-running Android service that speaks scheduled announcements through TextToSpeech and
 * reads out incoming callers. At start it loads entries from a private binary file into parallel
 * arrays, reads settings from shared preferences, and registers one receiver for two broadcasts.
 * Each ALARM_EVENT scans every entry and joins the text of all entries due this minute into one
 * utterance. It also finds the earliest later due minute, which setNextAlarm turns into a one-shot
 * alarm that fires ALARM_EVENT again. CONFIG_CHANGED broadcasts edit the arrays or pause speech,
 * and a phone state listener announces callers and holds back scheduled speech during calls.
 */
package com.example.texttospeechact;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sg.dorvatec.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Also serves as its own TextToSpeech init listener, so language and speech rate loaded before the
 * engine exists are applied in onInit.
 */
public class MainService extends Service implements TextToSpeech.OnInitListener {

   	  /**
   	   * A fixed id, so each announcement's notification replaces the previous one rather than
   	   * adding another.
   	   */
   	  private int NOTIFICATION_ID = 250571;
	  private static final String TAG = "TextToSpeechDemo";
    /**
     * Sizes every parallel array, so only indices below this value can hold an entry.
     */
    int MAX_RECORDS = 50;
    /**
     * Wall-clock milliseconds until which a PAUSE holds; while it is in the future, SUSPEND, EDIT
     * and NEW do not reschedule, so the pause alarm stands.
     */
    long pausedUpto = 0;
    /**
     * These prefixes mark the kind of content in message[i][1]; only the AUDIO_FILE form inside
     * brackets is what sayHello splits on to play sounds.
     */
    private static final String RECORDED_FILE = "RECORDED_FILE:";
    private static final String INBUILD = "INBUILD_FILE:" ;
    private static final String TEXTFILE = "TEXT_FILE:" ;
    private static final String AUDIOFILE = "AUDIO_FILE:" ;
    /**
     * Decides between AlarmManager.set and setExact in setNextAlarm.
     */
    int  deviceVersionNumber = Build.VERSION.SDK_INT;
    boolean callerName = true;
    boolean callerNameContacts = false;
    boolean call_duration = false;
    boolean bell = true;
    boolean time_first = true;
    String language = null;
     /**
      * Row layout: [0..3] start hour, start minute, stop hour, stop minute; [4] interval in
      * minutes, -1 disabling the entry; [5] 0 active, -1 disabled, otherwise a suspended day of
      * year; [6] day bitmask, where -1 or 127 means every day.
      */
     int FIELDS = 7; //Start_hr, Start_min, Stop_Hr, Stop_min, interval time, suspended day, days_enabled
    String FILENAME = "EARCLOCK.DATA";
    /**
     * Mapped to a speech rate of 0.5 + 0.25 * speed, so the default 2 gives the normal rate 1.0.
     */
    int speed = 2;
    /**
     * Rows are one wider than FIELDS, but read fills only the first FIELDS columns.
     */
    volatile  int data[][] = new int[MAX_RECORDS][FIELDS+1];
    long[] pauseTime = new long[MAX_RECORDS];
    /**
     * Column 0 holds the entry's flag, whose first character '1' asks for the time and whose value
     * DICTIONARY selects dictionary words; column 1 holds the content.
     */
    String[][] message = new String[MAX_RECORDS][2];
    int entry_count = 0;
    /**
     * One reader per TEXT_FILE entry, kept open between alarms so each alarm continues where the
     * last stopped; null forces a reopen from the first line.
     */
    BufferedReader [] fileDesc = new BufferedReader[MAX_RECORDS];
    PhoneStateListener pscl;
    /**
     * A single cursor shared by rhymes and thoughts, so reading one advances the other as well.
     */
    int rem = 0;
    /**
     * Day of year on which the date was last spoken; 0 means it has not yet been loaded from
     * preferences.
     */
    int lastAlarm = 0;
    /**
     * Pause length in minutes, added up across PAUSE requests made while a pause is still running.
     */
    int PAUSE_DURATION = 0;
    NotificationManager notificationManager;

    /**
     * Every start request runs start again and schedules a first alarm 15 seconds out;
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("onStartCommand", "Called");
        start();
        setNextAlarm(-1);
        return START_STICKY;
    }

    /**
     * Posts a notification that opens MainActivity when touched; auto-cancel removes it after that
     * touch.
     */
    private void showNotification(int flag, int ID) {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);

            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle("Audio Clock")
                    .setContentText("Touch to launch main screen")
                    .setSmallIcon(R.drawable.clockout72)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Cancels the pending alarm, drops the receiver and shuts the speech engine down before
     * delegating the stop.
     */
    @Override
    public boolean stopService(Intent name) {
        cancelAlarm();
        if (tickReceiver != null) {
            unregisterReceiver(tickReceiver);
        }
        if (mTts != null) {
        mTts.stop();
        mTts.shutdown();
    }
     return super.stopService(name);
     }

/**
 * Order matters: read runs before mTts exists, so readParams only records language and speed, and
 * onInit applies them once the engine is ready.
 */
public void start() {
    Toast.makeText(this, "Clock Service Started, Main window can be closed", Toast.LENGTH_LONG).show();
    read(null);

    mTts = new TextToSpeech(this,this);

    // Registers the bell sound under the key that sayHello plays before each flushed announcement.
    mTts.addEarcon("[BELL]", this.getPackageName(), R.raw.bell);
    // The same receiver handles both actions and tells them apart by the intent's action.
    registerTickReceiver(new IntentFilter("CONFIG_CHANGED"));
    registerTickReceiver(new IntentFilter("ALARM_EVENT"));
    // Keeps the listener in a field so onDestroy can unregister it.
    pscl = new myPhoneStateChangeListener();
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(pscl, PhoneStateListener.LISTEN_CALL_STATE);
     }

    /**
     * On Android 13 and later, receivers registered at runtime must declare whether they are
     * exported; this one is registered as not exported.
     */
    private void registerTickReceiver(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(tickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(tickReceiver, filter);
        }
    }

    /**
     * Handles both the scheduled ticks and configuration messages; all of its work runs on the
     * main thread and shares the service's arrays.
     */
    BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a value past the end of the day schedules the alarm for tomorrow
            int nextTime = 5000;
            if (intent.getAction().equals("ALARM_EVENT")) {
                int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int min = Calendar.getInstance().get(Calendar.MINUTE);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so today ranges from 0 for
                // Sunday to 6, the scale isTodayEnabled expects.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                // Stays true until the first entry asking for the time has added it, so the time
                // is spoken once per tick.
                boolean timeTold = true;
                int currentTime = hr * 60 + min;
                int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                // The stored day is loaded lazily, so the date is not repeated after a service
                // restart on the same day.
                if (lastAlarm == 0) {
                    lastAlarm = getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE).getInt("LAST_ALARM_DAY", 0);
                }
                // Collects the text of every entry due this minute, so they are spoken as one
                // utterance.
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < entry_count; i++) {
                    int days = data[i][6];
                    if (days == -1 || days == 127 || isTodayEnabled(today, days)) {
                        int state = data[i][5];
                        // -1 disables the entry, a day of year suspends it for that day
                        if (state != -1 && (state == 0 || state != dayOfYear) && data[i][4] != -1) {
                            // Times become minutes since midnight, for example 7:30 becomes 450.
                            int start = data[i][0] * 60 + data[i][1];
                            int end = data[i][2] * 60 + data[i][3];
                            // The window is inclusive at both ends.
                            if (currentTime >= start && currentTime <= end) {
                                // The entry is due when the minutes since its start are a multiple
                                // of its interval: start 450, interval 15 and now 480 give 30 % 15
                                // = 0, so it speaks.
                                if ((currentTime - start) % data[i][4] == 0) {
                                    // At the stop minute the entry has no later slot today;
                                    // nextTime is only ever lowered, so the earliest candidate
                                    // across entries wins.
                                    if (currentTime != end && nextTime > data[i][4] + currentTime) {
                                        nextTime = currentTime + data[i][4];
                                    }
                                    // Converts to a 12-hour clock: 13 becomes 1, 0 stays 0 and 12
                                    // stays 12.
                                    if (hr != 12) {
                                        hr %= 12;
                                    }
                                    // A DICTIONARY flag overrides the stored content; otherwise
                                    // column 1 is spoken.
                                    String msg = message[i][0];
                                    if (msg.equals("DICTIONARY")) {
                                        msg = getDictionaryWords();
                                    } else {
                                        msg = message[i][1];
                                    }
                                    // The path without its prefix is registered as an earcon keyed
                                    // by itself, and the bracketed marker tells sayHello where to
                                    // play it.
                                    if (msg.startsWith(AUDIOFILE)) {
                                        String m = msg.replace(AUDIOFILE, "");
                                        mTts.addEarcon(m, m);
                                        msg = "[" + msg + "]";
                                    }
                                    // Recorded files are handled like audio files, with the prefix
                                    // rewritten so sayHello's AUDIO_FILE marker matches.
                                    if (msg.startsWith(RECORDED_FILE)) {
                                        String m = msg.replace(RECORDED_FILE, "");
                                        mTts.addEarcon(m, m);
                                        msg = "[" + msg.replace(RECORDED_FILE, AUDIOFILE) + "]";
                                    } else if (msg.startsWith(TEXTFILE)) {
                                        String filepath = msg.replace(TEXTFILE, "");
                                        msg = getTextFileLines(filepath, i);
                                    } else if (msg.startsWith(INBUILD)) {
                                        if (msg.contains("BELL")) {
                                            String m = msg.replace(INBUILD, "");
                                            mTts.addEarcon(m, getPackageName(), R.raw.bell);
                                            msg = "[" + msg.replace(INBUILD, AUDIOFILE) + "]";
                                        } else if (msg.contains("DICTIONARY")) {
                                            msg = getDictionaryWords();
                                        } else if (msg.contains("RHYMES")) {
                                            // Wraps the shared cursor: after three rhymes rem is
                                            // 3, so a thoughts entry then starts at index 3.
                                            if (rem >= MainActivity.rhymes.length) {
                                                rem = 0;
                                            }
                                            msg = MainActivity.rhymes[rem++];
                                        } else if (msg.contains("THOUGHTS")) {
                                            if (rem >= MainActivity.thoughts.length) {
                                                rem = 0;
                                            }
                                            msg = MainActivity.thoughts[rem++];
                                        } else if (msg.contains("SOUL")) {
                                            String m = msg.replace(INBUILD, "");
                                            mTts.addEarcon(m, getPackageName(), R.raw.soul);
                                            msg = "[" + msg.replace(INBUILD, AUDIOFILE) + "]";
                                        }
                                    }
                                    Log.e("ITE", message[i][1] + " " + timeTold);
                                    // the time is announced once, for the first entry asking for it
                                    if (timeTold && message[i][0].charAt(0) == '1') {
                                        String d = "";
                                        // The date is prefixed only on the first spoken time of a
                                        // new day, and that day is persisted.
                                        if (dayOfYear != lastAlarm) {
                                            d = "Today is " + new SimpleDateFormat("EEEE, MMMM, d")
                                                    .format(Calendar.getInstance().getTimeInMillis())
                                                    + ". ";
                                            storeLastAlarm(dayOfYear);
                                            lastAlarm = dayOfYear;
                                        }
                                        // At 14:05 this gives "2 hours 5 minutes."; at 14:00 the
                                        // O'Clock form is used and said twice.
                                        String t = d + hr + " hours " + min + " minutes.  ";
                                        if (min == 0) {
                                            t = d + "Time is " + hr + " O'Clock. Repeating, " + hr + " O'Clock. ";
                                        }
                                        // With time_first the time goes before everything
                                        // collected so far; otherwise it follows the earlier
                                        // entries' text.
                                        if (time_first) {
                                            sb.append(" " + msg);
                                            String str = sb.toString();
                                            sb = new StringBuffer(t + str);
                                        } else {
                                            sb.append(t + msg);
                                        }
                                        timeTold = false;
                                    } else {
                                        String s = sb.toString();
                                        // Adds a period between entries whose text has none, so
                                        // the engine pauses between them.
                                        if (s.length() > 1 && !s.trim().endsWith(".")) {
                                            sb.append(". " + msg);
                                        } else {
                                            sb.append(" " + msg);
                                        }
                                    }
                                } else {
                                    // Rounds up to the entry's next slot: start 450, interval 15
                                    // and now 487 give 37 % 15 = 7, so next is 487 + 8 = 495.
                                    int next = currentTime + (data[i][4] - (currentTime - start) % data[i][4]);
                                    if (nextTime > next) {
                                        nextTime = next;
                                    }
                                }
                            } else if (currentTime < start && nextTime > start) {
                                nextTime = start;
                            }
                        }
                    }
                }
                // Nothing is spoken during a call, but the alarm is still rescheduled so the
                // schedule continues.
                if (sb.length() > 0 && !activeCall) {
                    sayHello(sb.toString(), true);
                }
                // If no entry gave a later minute, nextTime stays 5000 and the alarm moves to the
                // next midnight.
                setNextAlarm(nextTime);
                return;
            }
            if (intent.getAction().equals("CONFIG_CHANGED")) {
                // The intent must carry extras; the ACTION extra picks the change.
                String action = intent.getExtras().getString("ACTION");
                Log.e("SERVICE", "CONFIG Changed...." + action);
                if (action != null) {
                    if (action.equals("PAUSE")) {
                        // A pause that has already ended starts again from zero; a running one is
                        // extended: pausing 10 at 9:00 and 10 more at 9:03 gives 20 minutes
                        // counted from 9:03, so 9:23.
                        if (PAUSE_DURATION < 0 || pausedUpto < Calendar.getInstance().getTimeInMillis()) {
                            PAUSE_DURATION = 0;
                        }
                        PAUSE_DURATION = PAUSE_DURATION + intent.getExtras().getInt("DURATION");
                        if (mTts.isSpeaking()) {
                            mTts.stop();
                        }
                        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        int min = Calendar.getInstance().get(Calendar.MINUTE);
                        // Can exceed 1440 near midnight, which setNextAlarm then treats as the
                        // next midnight.
                        int nextAlarm = hr * 60 + min + PAUSE_DURATION;
                        setNextAlarm(nextAlarm);
                        pausedUpto = Calendar.getInstance().getTimeInMillis() + PAUSE_DURATION * 60 * 1000;
                    } else if (action.equals("SUSPEND")) {
                        int index = intent.getExtras().getInt("INDEX");
                        int state = intent.getExtras().getInt("STATE");
                        Log.e("SERVICE-SUSPEND", index + " " + state);
                        // Writes the suspend state column directly: 0 resumes, -1 disables, a day
                        // of year skips that day.
                        data[index][5] = state;
                        if (pausedUpto < Calendar.getInstance().getTimeInMillis()) {
                            setNextAlarm(-1);
                        }
                        Log.e("SERVICE", "disabled for day/day1 = " + index + " " + state);
                    } else if (action.equals("EDIT")) {
                        int index = intent.getExtras().getInt("INDEX");
                        // Replaces the whole row and clears the reader, so a text file is read
                        // again from its first line.
                        data[index] = intent.getExtras().getIntArray("DATA");
                        message[index] = intent.getExtras().getStringArray("MESSAGE");
                        fileDesc[index] = null;
                        if (pausedUpto < Calendar.getInstance().getTimeInMillis()) {
                            setNextAlarm(-1);
                        }
                        Log.e("EDIT ACTION", index + " " + message[index][0] + " " + message[index][1]
                                + " " + data[index][0] + " " + data[index][1] + " " + data[index][2]
                                + " " + data[index][3] + " " + data[index][4] + " " + data[index][5]
                                + " " + data[index][6]);
                    } else if (action.equals("NEW")) {
                        // The count grows before the row is stored; the tick loop covers only
                        // indices below entry_count, so INDEX is expected to be the new last slot.
                        entry_count++;
                        int index = intent.getExtras().getInt("INDEX");
                        data[index] = intent.getExtras().getIntArray("DATA");
                        message[index] = intent.getExtras().getStringArray("MESSAGE");
                        if (pausedUpto < Calendar.getInstance().getTimeInMillis()) {
                            setNextAlarm(-1);
                        }
                        Log.e("NEW ACTION", index + " " + message[index][0] + " " + message[index][1]
                                + " " + data[index][0] + " " + data[index][1] + " " + data[index][2]
                                + " " + data[index][3] + " " + data[index][4] + " " + data[index][5]
                                + " " + data[index][6]);
                    } else if (action.equals("DELETE")) {
                        int index = intent.getExtras().getInt("INDEX");
                        // Rows shift down, but the alarm is not rescheduled here; the next tick
                        // recomputes it.
                        removeRecord(index);
                        Log.e("DELETE ACTION", String.valueOf(index));
                    } else if (action.equals("SETTINGS_CHANGED")) {
                        // Reapplies language and rate to the engine if they changed.
                        readParams();
                    }
                }
            }
        }
    };
    /**
     * Only logs when it receives a broadcast.
     */
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MyReceiver", "Called this one dana");

        }
    }

    /**
     * Announces callers and tracks whether a call is active.
     */
    public class myPhoneStateChangeListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // An empty utterance with QUEUE_FLUSH cuts off any speech in progress on every call
            // state change.
            if (mTts != null) {
                mTts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            }

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                boolean contact = true;
                String name = getContactName(incomingNumber);
                if (name == null) {
                    StringBuffer sb = new StringBuffer();
                    contact = false;
                    // unknown callers are read digit by digit, international prefixes dropped
                    for (int k = 0; k < incomingNumber.length(); k++) {
                        // For numbers starting with '+' only the last ten characters are read:
                        // "+441234567890" has 13, so the first three, "+44", are skipped.
                        if (incomingNumber.startsWith("+") && k < incomingNumber.length() - 10) {
                            continue;
                        }
                        sb.append(incomingNumber.charAt(k)).append(" ");
                    }
                    name = sb.toString();
                }
                // callerName announces every caller; callerNameContacts only those found in
                // contacts.
                if (callerName || (callerNameContacts && contact)) {
                    sayHello("Call from " + name, true);
                }
                // Holds the call's start time in milliseconds until IDLE turns it into seconds.
                callDuration = Calendar.getInstance().getTimeInMillis();
                activeCall = true;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                activeCall = true;
                callDuration = Calendar.getInstance().getTimeInMillis();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Only an IDLE that follows a ringing or answered call counts as a call ending.
                if (activeCall) {
                    activeCall = false;
                    if (call_duration) {
                        // For example, 95000 ms of call becomes 95 seconds.
                        callDuration = (Calendar.getInstance().getTimeInMillis() - callDuration)/1000;
                        // Queued without a flush, so it follows any speech already playing.
                        sayHello("Call duration " + callDuration + " Seconds", false);
                    }
                }
            }
        }
    }



    /**
     * The file holds a 4-byte big-endian count, then count * FIELDS ints row by row, then the
     * strings read by readingStrings.
     */
    public void read(View view) {
       try (FileInputStream fis = openFileInput(FILENAME)) {
        FileChannel fc = fis.getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        fc.read(buffer);
        buffer.rewind();
        entry_count = buffer.getInt();
           // With no entries only the settings are read.
           if (entry_count < 1) {
               readParams();
               return;
           }
        // ByteBuffer reads big-endian by default, matching the count read above.
        ByteBuffer buffer1 = ByteBuffer.allocate(entry_count*4*FIELDS); //entries
            fc.read(buffer1);
            buffer1.rewind();
        int c = 0;
        while(buffer1.hasRemaining()){
               for (int i = 0; i < FIELDS; i++) {
                   data[c][i]  = buffer1.getInt();
               }
               c++;
           }
            // A fresh array, so strings from earlier loads do not linger in unused rows.
            message = new String[MAX_RECORDS][2];
            readingStrings(fc);
            for (int i = 0; i < entry_count; i++) {
                // Gives entries without content a spoken placeholder.
                if (message[i][1] == null) {
                    message[i][1] = "Empty";
                }
            }

        fis.close();
    }
    catch (IOException e) {
        Log.e("READ",""+e);
        e.printStackTrace();
    }
        readParams();
}

    /**
     * Reads all options from the MYCLOCK preferences. The language is changed only when it differs
     * and is not NONE, with an underscore tag such as en_US turned into en-US.
     */
    private void readParams() {
        SharedPreferences settings = getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE);
        callerName = settings.getBoolean("CALLER_NAME", true);
        callerNameContacts = settings.getBoolean("CALLER_NAME1", false);
        call_duration = settings.getBoolean("CALL_DURATION", false);
        bell = settings.getBoolean("BELL_SOUND", true);
        time_first = settings.getBoolean("TIME_FIRST", true);
        String lan = settings.getString("LANGUAGE", "NONE");
        if (!lan.equals("NONE") && !lan.equals(language)) {
            language = lan;
            if (mTts != null) {
                mTts.setLanguage(Locale.forLanguageTag(language.replace("_", "-")));
            }
        }
        int sp = settings.getInt("SPEED", 2);
        if (sp != speed) {
            speed = sp;
            if (mTts != null) {
                mTts.setSpeechRate((float) (0.5 + 0.25*speed));
            }
         }

    }
    /**
     * Reads 2 * entry_count strings, each a length in chars followed by 2-byte chars. They come
     * column first: with 3 entries, i = 0..2 fill message[0..2][0] and i = 3..5 fill
     * message[0..2][1].
     */
    private void readingStrings(FileChannel fc) {
       for (int i = 0; i < entry_count*2; i++) {
           int stringLength = readInt(fc);
           ByteBuffer buffer = ByteBuffer.allocate(stringLength*2);
           buffer.rewind();
           try {
               fc.read(buffer);
               buffer.rewind();
               StringBuilder sb = new StringBuilder();
               for (int k = 0; k < stringLength; k++) {
                 sb.append(buffer.getChar());
               }
               message[i%entry_count][i/entry_count]= sb.toString();
           }
           catch (IOException e) {
               e.printStackTrace();
           }
       }
    }

    /**
     * Reads a 4-byte big-endian int; if nothing is read, the new buffer is still zero-filled, so
     * the result is 0.
     */
    private int readInt(FileChannel fc) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        try {
            fc.read(buffer);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        buffer.rewind();
        return buffer.getInt();
    }

    /**
     * Releases the receiver, the call listener and the speech engine.
     */
    @Override
    public void onDestroy() {
        if (tickReceiver != null) {
            unregisterReceiver(tickReceiver);
        }
        if (pscl != null) {
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(pscl, PhoneStateListener.LISTEN_NONE);
        }
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Uses the stored language, or US English if none is set, and falls back to US English when
     * the engine lacks that language or its data.
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    @Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			int result;
            if (language == null || language.equals("NONE")) {
                result = mTts.setLanguage(Locale.US);
                language = Locale.US.getLanguage();
            }
            else {
                result = mTts.setLanguage(Locale.forLanguageTag(language.replace("_", "-")));
            }
            mTts.setSpeechRate((float) (0.5 + 0.25*speed));
            Log.e("SERVICE RESTORED LANG", language);
            if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Language is not available.");
                mTts.setLanguage(Locale.US);
                language = Locale.US.getLanguage();
            } 
		} else {
			Log.e(TAG, "Could not initialize TextToSpeech.");
		}
	}
	
	/**
	 * Bit 64 is Monday (today 1), down through 32, 16, 8 and 4 to 2 for Saturday (6), and 1 is
	 * Sunday (0). Each bit is removed once checked, so days 65 with today 0 reaches the final test
	 * with 1 and returns true.
	 */
	private boolean isTodayEnabled(int today, int days) {
		if (days >= 64) {
			days -= 64;
			if (today == 1) return true;
		}
		if (days >= 32) {
			days -= 32;
			if (today == 2) return true;
		}
		if (days >= 16) {
			days -= 16;
			if (today == 3) return true;
		}
		if (days >= 8) {
			days -= 8;
			if (today == 4) return true;
		}
		if (days >= 4) {
			days -= 4;
			if (today == 5) return true;
		}
		if (days >= 2) {
			days -= 2;
			if (today == 6) return true;
		}
		if (days == 1 && today == 0) return true;
		return false;
	}

    private TextToSpeech mTts;
    /**
     * A flushed call clears the queue with the bell or an empty utterance, then queues the text.
     * "Hi [AUDIO_FILE:/a.mp3] there" splits into "Hi " and "/a.mp3] there", so it speaks "Hi ",
     * plays the earcon /a.mp3 and speaks " there".
     */
    private void sayHello(String text, boolean flushFlag) {
        Log.e("Playing",text +" flush="+flushFlag);
        showNotification(R.drawable.clockout72, 3);
        if (flushFlag) {
            if (bell) {
                mTts.playEarcon("[BELL]", TextToSpeech.QUEUE_FLUSH, null);
            } else {
                mTts.speak("", TextToSpeech.QUEUE_FLUSH, null);
            }
            if (text.contains("[AUDIO_FILE:")) {
                String[] arr = text.split("\\[" + AUDIOFILE);
                Log.e("PARSING0", "Length" + arr.length);
                // Text that opens with a marker leaves an empty first piece, which is skipped.
                if (!text.startsWith("[" + AUDIOFILE)) {
                    mTts.speak(arr[0], TextToSpeech.QUEUE_ADD, null);
                }
                for (int i = 1; i < arr.length; i++) {
                    String soundfile = arr[i].substring(0, arr[i].indexOf("]"));
                    mTts.playEarcon(soundfile, TextToSpeech.QUEUE_ADD, null);
                    String balanceText = arr[i].substring(arr[i].indexOf("]")+1);
                    mTts.speak(balanceText, TextToSpeech.QUEUE_ADD, null);
                }
            } else {
                mTts.speak(text, TextToSpeech.QUEUE_ADD, null);
            }
        } else {
            // Without a flush the text is added to the queue as is, and markers are not parsed.
            mTts.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Moves each later row down by one, with its reader, so every text file keeps its reading
     * position.
     */
    private void removeRecord(int index) {
        for (int h = index; h < entry_count; h++) {
            for (int j = 0; j < FIELDS; j++) {
                data[h][j]= data[h+1][j];
            }
            message[h][0]= message[h+1][0];
            message[h][1]= message[h+1][1];
            fileDesc[h] = fileDesc[h+1];
        }
        entry_count--;
    }

    /**
     * Reads up to five lines from the shared reader over the words resource and restarts at the
     * top when it is exhausted. Each line is given as its part before "means", then the whole
     * line, then both again after "Repeating". Any exception gives "Not found".
     */
    private String getDictionaryWords() {
        if (br == null) {
            InputStream input = getResources().openRawResource(R.raw.words);
            br = new BufferedReader(new InputStreamReader(input));
        }
        try {
            int count = 0;
            String sCurrentLine = br.readLine();
            StringBuffer sb = new StringBuffer();
            sb.append("Learn dictionary words...");
            if (sCurrentLine == null) {
                br.close();
                InputStream input = getResources().openRawResource(R.raw.words);
                br = new BufferedReader(new InputStreamReader(input));
                sCurrentLine = br.readLine();
            }
            while (sCurrentLine != null) {
                count++;
                String[] arr=sCurrentLine.split("means");
                String word = arr[0];
                String meaning = sCurrentLine;
                sb.append(word).append(", ").append(sCurrentLine)
                        .append("\n");
                sb.append(",Repeating,, " + word +", " + meaning + "\n");
                if (count == 5) {
                    break;
                }
                sCurrentLine = br.readLine();
            }
            return sb.toString();
        } catch (Exception e) {}
        return "Not found";
    }
int cc = 0;
    /**
     * Returns the next LINES lines of the entry's file, each ending with ". " so the engine
     * pauses. At the end of the file it reopens it, so the content cycles.
     */
    private String getTextFileLines(String filename, int index) {
        int LINES = 50;
        // a name like "notes_10.txt" sets the number of lines read per alarm
        if(filename.contains("_")){
            // "notes_10.txt" gives "10", so LINES is 10; "my_notes.txt" gives "notes", which fails
            // to parse and leaves 50.
            String file = filename.replace(".txt", "");
            String s = file.substring(file.lastIndexOf('_')+1);
            try {
                LINES = Integer.parseInt(s);
            } catch (Exception e) {
                ;
            }
        }
        // The file is opened on first use only; later calls keep reading from the same reader.
        if (fileDesc[index] == null) {
            File f = new File(filename);
            if (!f.exists()) return filename+" is an Invalid file";
            try {
                fileDesc[index] = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                return filename +" file could not be opened";
            }
        }
        try {
            int count = 0;
            String sCurrentLine = fileDesc[index].readLine();
            StringBuffer sb = new StringBuffer();
            // At the end of the file the reader is reopened, so this alarm starts again from the
            // first line.
            if (sCurrentLine == null) {
                fileDesc[index].close();
                try {
                    fileDesc[index] = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filename)),"UTF-8"));
                } catch (Exception e) {
                    Log.e("EXCEPTION1", e.toString());
                    return filename +" file could not be opened";
                }
                sCurrentLine = fileDesc[index].readLine();

            }
            while (sCurrentLine != null) {
                count++;
                sb.append(sCurrentLine).append(". ");
                if (count == LINES) {
                    break;
                }
                sCurrentLine = fileDesc[index].readLine();
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("EXCEPTION2", e.toString());
        }
        return "Not found";
    }

    /**
     * Shared by every dictionary entry, so they advance through the words together.
     */
    BufferedReader br = null;
    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    int nextAlarmTime = 0;
    /**
     * Created once and reused, so each new alarm replaces the pending one for the same
     * PendingIntent.
     */
    PendingIntent sender = null;
    /**
     * A negative time fires in 15 seconds, 1440 or more fires at the next midnight, and anything
     * else fires at that minute today.
     */
    private void setNextAlarm(int timeInMinutes) {
         nextAlarmTime = timeInMinutes;
         if (sender == null) {
             Intent broadcastIntent = new Intent();
             broadcastIntent.setAction("ALARM_EVENT");
             broadcastIntent.putExtra("ACTION", "ALARM");
             sender = PendingIntent.getBroadcast(this, 0, broadcastIntent, 0);
         }
        Calendar calendar = Calendar.getInstance();
        if (timeInMinutes < 0) {
            //Runs after 15 seconds
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 15);
        } else if (timeInMinutes >= 24*60) { // tomorrow
            // Midnight at the start of the next day, used for the 5000 default and for pauses that
            // run past midnight.
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.SECOND, 0);
        } else {
            // Minutes are not zero-padded: 485 shows as "8:5".
            Toast.makeText(this, "Next message at " + timeInMinutes /60 + ":" + timeInMinutes %60, Toast.LENGTH_SHORT).show();
            calendar.set(Calendar.HOUR_OF_DAY, timeInMinutes/60);
            calendar.set(Calendar.MINUTE, timeInMinutes%60);
            calendar.set(Calendar.SECOND, 0);

        }

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Before KitKat, set already delivers at the exact time; from KitKat on, setExact is
        // needed for that.
        if (deviceVersionNumber < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    private void cancelAlarm() {

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Nothing is scheduled before the first setNextAlarm, so there is nothing to cancel.
        if (sender != null) {
            am.cancel(sender);
        }
    }


    private void storeLastAlarm(int day) {

        SharedPreferences settings = getSharedPreferences("MYCLOCK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LAST_ALARM_DAY", day);

        // Written synchronously, so the day is stored before the tick continues.
        editor.commit();
    }

    /**
     * Looks the number up through PhoneLookup and returns the first matching display name, or null
     * when no contact or cursor is found.
     */
    public String getContactName(String phoneNumber) {
        ContentResolver cr = getApplicationContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    /**
     * Set while ringing or off the hook; scheduled announcements are skipped while it is true.
     */
    boolean activeCall = false;
    long callDuration = 0;

}
