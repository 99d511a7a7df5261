/*
 * Exposes device features to the ActionScript caller as named FRE functions: opening a file in a
 * viewer, reading contacts as JSON, speech recognition, vibration, speakerphone control and build
 * information. getFunctions builds the name-to-function map and stores this context in the static
 * activite field. The vibrator and audio services sit in fields filled only by initVibrate and
 * initAudio. Until those run, runVibrate returns false and setSpeakerphoneOn returns null. Results
 * go back through the createResult overloads, which wrap strings, integers and booleans as
 * FREObjects.
 */
package ru.rallator.mobile.android;

import android.app.Activity;
import android.content.ContentUris;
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
	 * Set each time getFunctions runs, so it holds the most recently registered context; null
	 * before that.
	 */
	public static ContextExt activite;
	
	/**
	 * Null until initVibrate runs; runVibrate checks it before vibrating.
	 */
	private Vibrator serviceVibrate = null;
	/**
	 * Null until initAudio runs.
	 */
	private AudioManager serviceAudio = null;

	/**
	 * Appended as the last entry of the build string.
	 */
	private final String VERSION_ANE="30.07-01:28";
	
	@Override
	public void dispose() {
		
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		
		// Assigned here rather than in a constructor, so activite stays null until the runtime
		// asks for the function table.
		activite = this;
		
		// A new map on each call; its keys are the names the ActionScript side calls.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		functionMap.put("openWithDefaultApplication", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Argument 0 is a file system path, not a URI; argument 1 is the MIME type handed
				// to the viewer.
				String url=passedArgs[0].getAsString();
				String mime=passedArgs[1].getAsString();
				FREObject res;
				
				// A missing file yields the string "no file" instead of starting a viewer, so the
				// caller tells the cases apart by result type: true or a string.
				File file=new File(url);
				if (file.exists()) {
					Intent intent=new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(android.net.Uri.fromFile(file), mime);
					getActivity().startActivity(intent);
					// True only means the intent was sent.
					res=createResult(true);
				} else {
					res=createResult("no file");
				}

				return res;
			}
		});

		functionMap.put("getContacts", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Type selects the query below: 0 all data rows, 1 phone numbers, 2 emails, 3 one
				// contact's photo.
				Integer type=passedArgs[0].getAsInt();
				String filtr=passedArgs[1].getAsString();
				String[] str;
				// An empty filter becomes a null projection, so the query returns every column;
				// otherwise it is a comma-separated column list, e.g. "display_name,data1" gives
				// two columns.
				if (filtr.equals("")) {
					str=null;
				} else {
					str=filtr.split(",");
				}
				JSONObject res=new JSONObject();
				// The request is echoed back as "str" and "type" so the caller can match the reply
				// to its query.
				res.put("str", JSONObject.wrap(str));
				res.put("type", type);
				
				String sortOrder=null;
				Cursor cursor=null;
				Integer id=0;
				Uri u=null;
				
				switch (type) {
					case 0:
						cursor=getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, str, null, null, sortOrder);
						break;
					case 1:
						cursor=getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, str, null, null, sortOrder);
						break;
					case 2:
						cursor=getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, str, null, null, sortOrder);
						break;
					case 3://фото
						// For the photo query the first filter entry is read as a contact id, not
						// a column name, and the query uses a null projection; filter "42" queries
						// the photo directory of contact 42.
						id=Integer.parseInt(str[0]);
						res.put("contactId", id);
						u=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
						u=Uri.withAppendedPath(u, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
						cursor=getActivity().getContentResolver().query(u, null, null, null, sortOrder);
						break;
				}
				// Ties the cursor to the activity lifecycle; stopManagingCursor releases it before
				// close at the end.
				getActivity().startManagingCursor(cursor);
				
				JSONArray list=new JSONArray();
				JSONObject obj;
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						obj=new JSONObject();
						for (int i=0; i<cursor.getColumnCount(); i++) {
							// When getString throws, as it can for blob columns such as photo
							// data, the catch stores the blob Base64-encoded instead.
							try {
								obj.put(cursor.getColumnName(i), cursor.getString(i));
							} catch (Exception e1) {
								String s = Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT);
								obj.put(cursor.getColumnName(i), s);
							}
						}
						list.put(obj);
					}
				}
				res.put("result", list);
				getActivity().stopManagingCursor(cursor);
				cursor.close();
				
				// The reply is a JSON string with "str", "type" and a "result" array of row
				// objects keyed by column name, plus "contactId" for type 3.
				return createResult(res.toString());
			}
		});

		
		functionMap.put("speechListen", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Arguments are the prompt text, a language tag and the maximum number of results.
				String promt=passedArgs[0].getAsString();
				String lang=passedArgs[1].getAsString();
				int count=passedArgs[2].getAsInt();
						
				// The intent is stored in a static field of SpeechHandler rather than passed as an
				// extra, and is set before SpeechHandler is launched.
				SpeechHandler.speechIntent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				SpeechHandler.speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, promt);
				SpeechHandler.speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, count);
				SpeechHandler.speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
				
				Intent in = new Intent(getActivity(), SpeechHandler.class);
				getActivity().startActivity(in);
		
				// Only echoes the inputs: "ru-RU" and 3 give "ru-RU3"; no recognized text is
				// returned here.
				return createResult(lang+count);
			}
		});

		
		functionMap.put("speechisSupported", new FunctionHelper() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				PackageManager pm = getActivity().getPackageManager();
				// Supported means at least one activity resolves ACTION_RECOGNIZE_SPEECH; same
				// check as isSpeechRecognitionActivityPresented, but without its exception guard.
				List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
				if (activities.size() != 0 ) {
					return createResult(true);
				} else {
					return createResult(false);
				}
			}
		});


		/**
		 * Вибровызов
		 */
		functionMap.put("initVibrate", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// True when the system returned a vibrator service.
				serviceVibrate = (Vibrator) getActivity().getSystemService(android.content.Context.VIBRATOR_SERVICE);
				return createResult(serviceVibrate != null);
			}
		});

		functionMap.put("runVibrate", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				int ms = passedArgs[0].getAsInt();
				if (serviceVibrate != null) {
					// ms is the vibration length in milliseconds.
					serviceVibrate.vibrate(ms);
					return createResult(true);
				}
				return createResult(false);
			}
		});
		
		/**
		 * Управление звуком
		 */
		functionMap.put("initAudio", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				serviceAudio = (AudioManager) getActivity().getSystemService(android.content.Context.AUDIO_SERVICE);
				return createResult(serviceAudio != null);
			}
		});
		functionMap.put("isSpeaker", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Relies on initAudio having run first; serviceAudio is not checked here.
				return createResult(serviceAudio.isSpeakerphoneOn());
			}
		});
		functionMap.put("isVoice", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				
				// Sends a status event with code "isVoice" and level "222" before inspecting the
				// intent.
				ContextExt.this.dispatchStatusEventAsync("isVoice", "222");
				
				// проверим что это прилетело
				Intent i=ContextExt.this.getActivity().getIntent();
				// The numbers show where the lookup stopped: 1 means the activity had no intent, 2
				// that it carried no extras; otherwise the EXTRA_PROMPT string is returned.
				if (i == null) {
					return ContextExt.this.createResult(1);
				}
				
				Bundle extras = i.getExtras();
				if(extras == null) {
					return ContextExt.this.createResult(2);
				}
				
				String t = extras.getString(RecognizerIntent.EXTRA_PROMPT);
				
				return createResult(t);
			}
		});
		functionMap.put("startRecognition", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Fixed prompt, web-search language model and a single result, unlike
				// speechListen, whose values come from the caller.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Голосовой поиск Inforino");
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		        //Opens speech recognition activity.
		        ContextExt.this.dispatchStatusEventAsync("1!", "222");
				// Request code 25 identifies this request when the result comes back. The value
				// returned here is only whether a recognizer exists, not the recognized text; with
				// none, nothing is started.
				boolean presented = isSpeechRecognitionActivityPresented(ContextExt.this.getActivity());
				if (presented) {
					ContextExt.this.getActivity().startActivityForResult(intent, 25);
				}
		        return createResult(presented);
			}
		});
		functionMap.put("setSpeakerphoneOn", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// True selects MODE_NORMAL, false MODE_IN_CALL; the mode is set before the
				// speakerphone is toggled.
				Boolean on = passedArgs[0].getAsBool();
				if (serviceAudio != null) {
					if (on) {
						serviceAudio.setMode(AudioManager.MODE_NORMAL);
					} else {
						serviceAudio.setMode(AudioManager.MODE_IN_CALL);
					}
					serviceAudio.setSpeakerphoneOn(on);
					// Returns the state read back from the AudioManager rather than echoing the
					// argument.
					return createResult(serviceAudio.isSpeakerphoneOn());
				}
				// createResult() gives null, so without initAudio the caller receives no value.
				return createResult();
			}
		});

		functionMap.put("build", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Entries are "KEY=value" joined by "!;". VERSION_ANE comes last without a
				// trailing separator, so splitting on "!;" yields ten entries.
				String dataAr = "VERSION_RELEASE="+Build.VERSION.RELEASE+"!;"+
				"VERSION_INCREMENTAL="+Build.VERSION.INCREMENTAL+"!;"+
				"VERSION_SDK="+Build.VERSION.SDK+"!;"+
				"BOARD="+Build.BOARD+"!;"+
				"BRAND="+Build.BRAND+"!;"+
				"DEVICE="+Build.DEVICE+"!;"+
				"FINGERPRINT="+Build.FINGERPRINT+"!;"+
				"HOST="+Build.HOST+"!;"+
				"ID="+Build.ID+"!;"+
				"VERSION_ANE="+VERSION_ANE;
				return createResult(dataAr);
			}
		});
		functionMap.put("test", new FunctionHelper() {
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Always returns the integer 80, with no side effects.
				return createResult(80);
			}
		});


		return functionMap;
		
	}
	
	/**
	 * If called off the runtime's thread, newObject throws FREWrongThreadException; the trace is
	 * printed and null is returned.
	 */
	public FREObject createResult(String ret) {
		FREObject obj=null;
		try {
			obj=FREObject.newObject(ret);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Same handling as the string overload: null on FREWrongThreadException.
	 */
	public FREObject createResult(Integer ret) {
		FREObject obj=null;
		try {
			obj=FREObject.newObject(ret);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Same handling as the string overload: null on FREWrongThreadException.
	 */
	public FREObject createResult(Boolean ret) {
		FREObject obj=null;
		try {
			obj=FREObject.newObject(ret);
		} catch (FREWrongThreadException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Stands for "no value"; setSpeakerphoneOn uses it when audio is not initialized.
	 */
	public FREObject createResult() {
		return null;
	}

	
	/**
	 * Any exception from the package manager query is swallowed and reported as false, so
	 * startRecognition then starts nothing.
	 */
	private boolean isSpeechRecognitionActivityPresented(Activity ownerActivity) {
		boolean res=false;
		try {
            PackageManager pm = ownerActivity.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

            if (activities.size() != 0)
            {
                // Speech recognition is supported, we found one on the device
                res = true;
            }
        }catch (Exception e) { }
		return res;
	}
	
}
