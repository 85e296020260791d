/*
 * Lists the external storage as a tappable list of folders, then matching files, starting from the
 * storage root. fill rebuilds the title, the labels and a File list kept in step with them. A tap
 * on a folder refills the same list, and a tap on a file returns its absolute path and finishes.
 */
package com.example.texttospeechact;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders of a folder and its files ending in one of the "filterFileExtension" extras,
 * starting at the external storage. A tapped folder opens, ".." goes back up, and a tapped file
 * is returned as its absolute path in "fileSelected".
 */
public class FileChooser extends ListActivity {
	/**
	 * Compared against the end of each file name with both sides lower-cased, so ".txt" also
	 * accepts "A.TXT".
	 */
	private ArrayList<String> extensions;
	/**
	 * Entry i is the File behind row i of the adapter, which is why fill adds to both lists in the
	 * same order.
	 */
	private ArrayList<File> files = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extensions = getIntent().getStringArrayListExtra("filterFileExtension");
		fill(Environment.getExternalStorageDirectory());
	}

	private void fill(File dir) {
		setTitle(dir.getAbsolutePath());
		files.clear();
		ArrayList<String> names = new ArrayList<String>();
		// Any folder that has a parent gets a ".." row, so a tap can climb above the starting
		// storage folder.
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null for a folder it cannot read, and the list then shows only "..".
		File[] all = dir.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) if (f.isDirectory()) {
				files.add(f);
				names.add(f.getName() + "/");
			}
			for (File f : all) if (f.isFile() && accepted(f.getName())) {
				files.add(f);
				names.add(f.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean accepted(String name) {
		for (String ext : extensions) if (name.toLowerCase().endsWith(ext.toLowerCase())) return true;
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = files.get(position);
		if (f.isDirectory()) {
			fill(f);
		} else {
			Intent result = new Intent();
			result.putExtra("fileSelected", f.getAbsolutePath());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
