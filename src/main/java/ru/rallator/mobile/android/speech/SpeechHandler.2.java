/*
 * Runs a speech recognizer with the static speechIntent, which must be set before this activity
 * starts, then reports the outcome as a status event through ContextExt.activite and closes
 * itself.
 */
package ru.rallator.mobile.android.speech;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import ru.rallator.mobile.android.ContextExt;

public class SpeechHandler extends Activity {


	//For holding Speech Recognizer activation Result
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 343222;
	/**
	 * Shared static state: onCreate reads it, so the caller assigns it before launching this
	 * activity.
	 */
	public static Intent speechIntent;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivityForResult(speechIntent, VOICE_RECOGNITION_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// With no recognizer installed, the request is reported as cancelled.
			onActivityResult(VOICE_RECOGNITION_REQUEST_CODE, RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			//If Voice recognition is successful then it returns RESULT_OK
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			String rez = "";
			// Joins all candidates with commas, so "hello" and "hallo" give "hello,hallo".
			for (int i=0; i< results.size(); i++)
			{
				if (i!=0)
					rez = rez + ",";
				rez = rez + results.get(i);	
			}
			ContextExt.activite.dispatchStatusEventAsync("VOICE_RECOGNIZED", rez);
			finish();
		}
		else{
			// Any other request code or result code lands here, and a cancel sends "0" as the
			// status text.
			ContextExt.activite.dispatchStatusEventAsync("VOICE_NOT_RECOGNIZED", ""+resultCode);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
