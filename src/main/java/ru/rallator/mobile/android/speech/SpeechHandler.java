/*
 * An Activity that starts the intent held in the static speechIntent field as soon as it is
 * created, then reports the result through ContextExt.activite as a status event and finishes.
 * speechIntent must be assigned before this activity starts. Success sends the recognized phrases
 * joined by commas, and any other outcome sends the result code.
 */
package ru.rallator.mobile.android.speech;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import ru.rallator.mobile.android.ContextExt;

public class SpeechHandler  extends Activity { 

	public static Intent speechIntent; 
	/**
	 * The result handler takes the success path only for this request code.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 343222;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// Join the strings the recognition engine thought it heard,
			// separated by commas
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String rez = "";
			// For example, ["hello","hallo"] becomes "hello,hallo", and an empty list gives "".
			for (int i = 0; i < matches.size(); i++) {
				if (i != 0) {
					rez += ",";
				}
				rez += matches.get(i);
			}

			ContextExt.activite.dispatchStatusEventAsync("VOICE_RECOGNIZED",
					rez);
			finish();
		} else {
			// Cancellation or a missing recognizer ends up here and sends "0", the value of
			// RESULT_CANCELED.
			ContextExt.activite.dispatchStatusEventAsync("VOICE_NOT_RECOGNIZED",
					resultCode + "");
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
