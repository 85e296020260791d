/*
 * Holds one record's message strings, integer fields and index, set by the constructor and read
 * through getters.
 */
package com.example.texttospeechact;

public class Data {
	int INDEX = -1;
	int FIELDS = 7;
	int [] data = null;
	String [] message = null;
	public Data(String [] message_in, int [] data_in, int index_in){
		message = message_in;
		data = data_in;
		INDEX = index_in;
	}
	public int [] getData(){
		return data;
	}
	public String [] getMessage(){
		return message;
	}
	public int getIndex(){
		return INDEX;
	}
}
