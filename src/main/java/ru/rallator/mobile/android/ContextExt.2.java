/*
 * Builds the table of named native functions that the AIR runtime calls from ActionScript, and
 * wraps their results as FREObjects. Each function reads its arguments by position from the passed
 * array, works through the host activity from getActivity(), and converts its answer with one of
 * the createResult overloads. The Vibrator and AudioManager are fetched once by initVibrate and
 * initAudio and kept in fields, so the vibrate and speaker functions depend on those being called
 * first. Speech input either hands a prepared intent to SpeechHandler through its static field, or
 * starts the recognizer directly so the result goes to the host activity.
 */
package ru.rallator.mobile.android;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.util.Base64;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.rallator.mobile.android.speech.SpeechHandler;

public class ContextExt extends FREContext {
	/**
	 * Assigned on every getFunctions call, so it holds whichever context last built its function
	 * table.
	 */
	public static ContextExt activite;
	
	/**
	 * Stays null until initVibrate runs; runVibrate checks it and answers false while it is null.
	 */
	private Vibrator serviceVibrate = null ;
	/**
	 * Stays null until initAudio runs; setSpeakerphoneOn checks it, but isSpeaker calls it
	 * directly.
	 */
	private AudioManager serviceAudio = null ;
	
	/**
	 * Reported to the caller as the last pair of the build string.
	 */
	private final String VERSION_ANE   		= "30.07-01:28";


	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		
		activite = this;
		
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		// Takes a file path and a MIME type, and answers true once the viewer intent is started,
		// or the string "no file" when the path does not exist.
		functionMap.put("openWithDefaultApplication", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				String url = passedArgs[0].getAsString();
				String mime = passedArgs[1].getAsString();
				
				File file = new File(url);
				
				if (file.exists()) {
					Intent intent = new Intent();  
					intent.setAction(android.content.Intent.ACTION_VIEW);  
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					intent.setDataAndType(Uri.fromFile(file), mime); 
					getActivity().startActivity(intent);
					
					return createResult(true);
				} else {
					return createResult("no file");
				}
			}
		});
		
		functionMap.put("getContacts", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// type: 0 - all data rows, 1 - phones, 2 - e-mails, 3 - photo of the contact with id str[0]
				Integer type 		= passedArgs[0].getAsInt();
				String filtr 		= passedArgs[1].getAsString();
				// An empty filter gives a null projection, which returns every column; otherwise
				// it is split on commas, so "display_name,data1" asks for two columns. For type 3
				// the first element is read as a contact id instead.
				String[] str 		= (filtr.equals(""))?null:(filtr).split(",");
				
				JSONObject result = new JSONObject(); 
				// The request is echoed in the reply under "str" and "type", so the caller can
				// match answers to calls.
				result.put("str", JSONObject.wrap(str));
				result.put("type", type);
				
				JSONArray list = new JSONArray();
				
				Cursor cursor = null;
				
				switch (type) {
					case 1:
					cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, str, null, null, null);
					break;
					
					case 2:
					cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, str, null, null, null);
					break;
					
					case 3:
					// For example a filter of "42" queries the photo directory of contact 42 with
					// a null projection, returning all its columns.
					Integer contactId  = Integer.parseInt(str[0]);
					result.put("contactId", contactId);
					
					Uri contactUri  = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
					Uri photoUri    = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					
					cursor=getActivity().getContentResolver().query(photoUri,null,null,null,null);

					break;
					
					case 0:
					cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, str, null, null, null);
					break;
				}
				
				// The activity manages the cursor while it is read; it is closed once read.
				getActivity().startManagingCursor(cursor);
				
				// Each row becomes one JSON object keyed by column name, with every value read as
				// a string.
				if(( cursor.getCount() > 0) ) {
					while (cursor.moveToNext()){
						JSONObject row = new JSONObject();
						for (int i = 0 ; i < cursor.getColumnCount(); i++) {
							try { 
								// When getString throws for a column, the catch reads it again
								// with getBlob instead.
								row.put(cursor.getColumnName(i) , cursor.getString(i)); 
							} catch(Exception e) { 
								// blob columns are returned as Base64
								String s = Base64.encodeToString( cursor.getBlob(i), Base64.DEFAULT) ;
								row.put(cursor.getColumnName(i) , s); 
							}
						}
						list.put(row);
					}
				}
				// The reply string has the form {"str":…, "type":…, "contactId" (type 3 only),
				// "result":[rows]}.
				result.put("result", list);
				getActivity().stopManagingCursor(cursor);
				cursor.close();


				return createResult(result.toString());
			}
		});
				
		// Takes a prompt, a language tag and a maximum result count; the answer only echoes the
		// language and count, for example "en-US" and 3 give "en-US3", and is not a recognition
		// result.
		functionMap.put("speechListen", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				String promt 		= passedArgs[0].getAsString();
				String lang  		= passedArgs[1].getAsString();
				int    count 		= passedArgs[2].getAsInt();
				
				// The intent is not attached to the Intent that starts SpeechHandler; it is passed
				// only through this static field, so it must be set before startActivity below.
				SpeechHandler.speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				SpeechHandler.speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, promt);
				SpeechHandler.speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, count);
				SpeechHandler.speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
				
				Intent in = new Intent(getActivity(), SpeechHandler.class);
                getActivity().startActivity(in);
				
				return createResult(lang  + count);
			}
		});
				
		// Answers true when at least one installed activity handles ACTION_RECOGNIZE_SPEECH;
		// unlike isSpeechRecognitionActivityPresented it does not catch exceptions from the query.
		functionMap.put("speechisSupported", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				PackageManager pm = getActivity().getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(
						new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
				if (activities.size() != 0) {
					return createResult(true);
				} else {
					return createResult(false);
				}
			}
		});
				
		functionMap.put("initVibrate", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Must run before runVibrate, which otherwise answers false without vibrating.
				serviceVibrate = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				return createResult((serviceVibrate != null));
			}
		});
		
		functionMap.put("runVibrate", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Passed to Vibrator.vibrate, which takes a duration in milliseconds.
				int timeVibrate = passedArgs[0].getAsInt();

				if (serviceVibrate != null) {
					serviceVibrate.vibrate(timeVibrate) ;
					return createResult(true);
				}
				return createResult(false);
			}
		});
		
		functionMap.put("initAudio", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
                // Must run before isSpeaker and setSpeakerphoneOn; the answer tells whether the
                // service was obtained.
                serviceAudio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                return createResult((serviceAudio != null));
			}
		});
		
		functionMap.put("isSpeaker", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Requires initAudio to have run, since serviceAudio is used here without a null
				// check.
				return createResult( (serviceAudio.isSpeakerphoneOn()) );
			}
		});
		
		functionMap.put("isVoice", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				
				// Sends an asynchronous status event to the ActionScript side before the intent is
				// inspected.
				ContextExt.this.dispatchStatusEventAsync("isVoice","222");
				
				// Answers 1 when the activity has no intent, 2 when it has no extras, and
				// otherwise the prompt extra as a string, which is null when absent; the caller
				// must handle both integer and string answers.
				Intent i = getActivity().getIntent();
	            if (i == null) return createResult(1);
	            Bundle extras = i.getExtras();
	            if (extras == null) return createResult(2);

	            String t = extras.getString(RecognizerIntent.EXTRA_PROMPT);  
	            
	            
				return createResult(t);
			}
		});
		
		functionMap.put("startRecognition", new FunctionHelper() {
			@Override
			@SuppressWarnings("deprecation")
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				
				// Prompt, web-search language model and a single result are fixed here rather than
				// taken from passedArgs.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Голосовой поиск Inforino"); 
			    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH); 
			    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

                ContextExt.this.dispatchStatusEventAsync("1!","222");
                
                // Request code 25 sends the recognition result to the host activity's
                // onActivityResult, never to this function, whose return value only reports
                // whether a recognizer exists. With none, nothing is started.
                boolean presented = isSpeechRecognitionActivityPresented(getActivity());
                if (presented) {
                	getActivity().startActivityForResult(intent, 25);
                }

				return createResult(presented);
			}
		});

        functionMap.put("setSpeakerphoneOn", new FunctionHelper() {
            @Override
            public FREObject invoke(FREContext context,
                                    FREObject[] passedArgs) throws Exception {
            	// Turning the speaker on selects MODE_NORMAL and turning it off selects
            	// MODE_IN_CALL before the speakerphone flag is set; the answer is the state read
            	// back from AudioManager, or null when initAudio has not run.
            	Boolean on = passedArgs[0].getAsBool();
				
				if (serviceAudio!=null) {
					
					if (on) {
			    		serviceAudio.setMode(AudioManager.MODE_NORMAL);
			    	} else {
			    		serviceAudio.setMode(AudioManager.MODE_IN_CALL);
			    	}
					
					serviceAudio.setSpeakerphoneOn(on);
					return createResult((serviceAudio.isSpeakerphoneOn()));
				} else {
					return createResult();
				}
            }
        });
		
		functionMap.put("build", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Pairs are written as KEY=value and joined by "!;", for example
				// "VERSION_RELEASE=…!;VERSION_INCREMENTAL=…", with no separator after the last
				// pair.
				String SEP = "!;";
				String dataAr = "VERSION_RELEASE=" + Build.VERSION.RELEASE + SEP + 
								"VERSION_INCREMENTAL=" + Build.VERSION.INCREMENTAL + SEP + 
								"VERSION_SDK=" + Build.VERSION.SDK + SEP + 
								"BOARD=" + Build.BOARD + SEP + 
								"BRAND=" + Build.BRAND + SEP + 
								"DEVICE=" + Build.DEVICE + SEP + 
								"FINGERPRINT=" + Build.FINGERPRINT + SEP + 
								"HOST=" + Build.HOST + SEP + 
								"ID=" + Build.ID + SEP + 
								"VERSION_ANE=" + VERSION_ANE;
				
				return createResult(dataAr);
			}
		});
		
		functionMap.put("test", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Answers a constant and ignores any arguments.
				return createResult(80);
			}
		});
		
		return functionMap;
	}
	
	/**
	 * Each overload wraps one value in an FREObject; if FREObject.newObject throws
	 * FREWrongThreadException, the trace is printed and null is returned.
	 */
	public FREObject createResult(String value){
		FREObject result = null;
		try {
			result = FREObject.newObject(value);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The value is unboxed, so passing null throws a NullPointerException before the try block can
	 * help.
	 */
	public FREObject createResult(Integer value){
		FREObject result = null;
		try {
			result = FREObject.newObject(value.intValue());
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public FREObject createResult(Boolean value){
		FREObject result = null;
		try {
			result = FREObject.newObject(value.booleanValue());
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns null, so the caller receives no value.
	 */
	public FREObject createResult(){
		return null;
	}
	
	/**
	 * Reports true when at least one activity handles ACTION_RECOGNIZE_SPEECH, and reports false
	 * when none does or when the package query throws.
	 */
	private boolean isSpeechRecognitionActivityPresented(Activity ownerActivity) {
		try {
		    PackageManager pm = ownerActivity.getPackageManager();
		    List<ResolveInfo> activities = pm.queryIntentActivities(
		            new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		    if (activities.size() == 0) {
		        return false;
		    }
		    return true;
		} catch (Exception e) {
			return false;
		}
	}

}
