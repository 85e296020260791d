/*
 * Binds each Data record to a list row, showing its name, two times, field 4, a day string and a
 * state spinner. getView inflates or reuses a row, builds a ViewHolder for it, fills the views
 * through updateParams and tags the row with the holder. The spinner listener reads the holder
 * back from the spinner tag. Choosing option 4 deletes the record from MainActivity's list. Other
 * choices made by the user store a state code in field 5, broadcast it and save.
 */
package com.example.texttospeechact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sg.dorvatec.R;

import java.util.Calendar;
import java.util.List;

public class ItemArrayAdapter extends ArrayAdapter<Data> {
	MainActivity mainAct = null;
	private Context c;
	private int id;
	private List <Data>items;

	public ItemArrayAdapter(Context context, int textViewResourceId, List <Data>objects, MainActivity act) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
		mainAct = act;
	}
	public Data getItem(int i)
	{
		return items.get(i);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder hd =null;
		if (v == null){
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		// A new holder is built on every call rather than read from convertView's tag, so a
		// recycled row is rebound to the current record whenever that record is non-null.
		final Data o = items.get(position);
		if (o != null){
			hd  = new ViewHolder();
			hd.data = o;
			hd.t0 = (TextView) v.findViewById(R.id.text0);
			hd.t1 = (TextView) v.findViewById(R.id.text1);
			hd.t3 = (TextView) v.findViewById(R.id.text3);
			hd.t4 = (TextView) v.findViewById(R.id.text4);
			hd.sp   = (Spinner)v.findViewById(R.id.inactive_day);
			updateParams(hd);
            v.setTag(hd);
		}
		return v;
	}
	private void updateParams(final ViewHolder hd) {
		updateSpinner(hd);
		// Drops the first character of the message; on failure the name is left blank, so a
		// recycled row does not show the previous record's name.
		try	{hd.t0.setText(""+hd.data.getMessage()[0].substring(1));}catch(Exception e){hd.t0.setText("");};
		// Fields 0-1 and 2-3 form two times joined by a dash, e.g. 9,0,17,30 gives 09:00-17:30.
		hd.t1.setText(""+updateTime(hd.data, 0, 1)+"-"+updateTime(hd.data,2,3));
		hd.t3.setText(""+hd.data.getData()[4]);
		hd.t4.setText(mainAct.getDaysString(hd.data.getData()[6]));		
	}

	/**
	 * Formats fields n and m as hour and minute, zero-padding each below 10, e.g. 7,5 gives 07:05,
	 * while a negative hour such as -1 gives NA.
	 */
	static String updateTime(Data data, int n, int m){
		String time=""+data.getData()[n];//hour
		if (data.getData()[n]<10){
			time = "0"+data.getData()[n];
		}
		if (data.getData()[m]<10){
			time+=":0"+data.getData()[m];
		}else{
			time+=":"+data.getData()[m];
		}
		if (data.getData()[n] <0){
			time = "NA";
		}
		return time;
	}
	private void updateSpinner(final ViewHolder hd) {
		hd.sp.setTag(hd);
		hd.sp.setAdapter(mainAct.rowStateAdapter);
		// The listener is cleared first so the adapter swap and restored selection on a recycled
		// spinner are not handled by a listener left from an earlier binding.
		hd.sp.setOnItemSelectedListener(null);
		hd.sp.post(new Runnable() 
		{
		    public void run() {
		    	hd.sp.setSelection(mainAct.getStateString(hd.data.getData()[5]));
		    	// The listener is attached in a second post, queued after the selection runnable,
		    	// so the programmatic selection is not taken as a choice.
		    	hd.sp.post(new Runnable() 
				{
				    public void run() {
				    	hd.sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					    @Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					    	// The spinner tag set in updateSpinner supplies the holder, so the
					    	// callback acts on the record bound most recently.
					    	final ViewHolder holder = (ViewHolder) parent.getTag(); 					
							if (position ==4){
								// The index is taken before removal because indexOf returns -1
								// once the record is gone; deleteRecord receives the former
								// position.
								int index = mainAct.dataList.indexOf(holder.data);
								mainAct.dataList.remove(holder.data);
								mainAct.mainAdaptor.notifyDataSetChanged();
								mainAct.deleteRecord(index, true);
							}else{
								// This static flag gates every change below, so selections the
								// user did not make alter nothing.
								if (MainActivity.userIsInteracting){																	
									String str="";
									str += "The '"+holder.data.getMessage()[0].substring(1)+"' is ";
									if (position == 0){
										str +="Active";
									}
									if (position == 1){
										str +="Inactive";
									}
									if (position ==2){
										str +="Inactive today only";
									}
									if (position ==3){
										str = "The '"+holder.data.getMessage()[0].substring(1)+"' will be Inactive tomorrow only";
									}
									Toast.makeText(mainAct, str, Toast.LENGTH_LONG).show();
									// Maps the choice to a stored state: 0 stays 0, 1 becomes -1,
									// 2 becomes today's day of year and 3 the next day, e.g. on
									// day 45 they give 45 and 46.
									int option = position;
									if (position == 1){
										option = -1;
									}else if (position ==2 ||position ==3){
										option = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
										if (position ==3){
											++option;
										}
									}
									holder.data.getData()[5] = option;
									int index =  mainAct.dataList.indexOf(holder.data);									
									// Sends the record's position and new state to CONFIG_CHANGED
									// receivers before the list is saved.
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("CONFIG_CHANGED");
		  	  	  	  	  		    broadcastIntent.putExtra("ACTION","SUSPEND");
		  	  	  	  	  		    broadcastIntent.putExtra("INDEX",index);
		  	  	  	  	  		    broadcastIntent.putExtra("STATE",option);
		  	  	  	  	  		   
		  	  	  	  	  		    mainAct.sendBroadcast(broadcastIntent);
		  	  	  	  	  		    mainAct.save(null);
								}
							}							
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					    });				    	
				    }
				});
		    }
		});		
	}//updateSpinner
}
