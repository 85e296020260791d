/*
 * Groups one row's record, state spinner and text views for tagging.
 */
package com.example.texttospeechact;

import android.widget.Spinner;
import android.widget.TextView;

public class ViewHolder{
	Data data=null;
	Spinner sp = null;
	TextView t0,t1,t3,t4;
	int index = -1;
}
