/*
 * Runs one scripted session against the extension as a single Robolectric test. It reads a JSON
 * input, builds a host Activity whose launch intent may carry a prompt, registers a recognizer
 * when phrases are given, and fills the contacts provider with rows. It then calls the context's
 * functions in the input's order. After each call it drains the activities that call started:
 * SpeechHandler is run and its recognition request is answered from the phrases, and every other
 * start is printed. Event lines print while a function runs, so they come before that call's line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;

import com.android.providers.contacts.ContactsProvider;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ru.rallator.mobile.android.AllExtension;
import ru.rallator.mobile.android.speech.SpeechHandler;

/**
 * Example host: does the AIR runtime's part for the extension on the input file named by
 * -Dinput (see README), Android's part of launching SpeechHandler, and a speech recognizer's
 * (a stand-in that answers with the input's "heard" phrases), with the contacts provider stand-in
 * holding the input's "contacts". Prints each call and its result,
 * each status event and each other activity that a call starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

	/**
	 * Phrases the recognizer answers with; null when the input has no heard array, which makes
	 * every recognition request end cancelled.
	 */
	private ArrayList<String> heard;

	@Test
	public void run() throws Exception {
		// The path comes from the input system property, example/host.json by default, and the
		// text is read as UTF-8.
		JSONObject input = new JSONObject(new String(Files.readAllBytes(
				Paths.get(System.getProperty("input", "example/host.json"))), StandardCharsets.UTF_8));

		// The prompt goes on the host's launch intent, which is where isVoice looks for it.
		Intent launch = new Intent(Intent.ACTION_MAIN);
		if (input.has("prompt")) {
			launch.putExtra(RecognizerIntent.EXTRA_PROMPT, input.getString("prompt"));
		}
		Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();

		JSONArray phrases = input.optJSONArray("heard");
		if (phrases != null) {
			// The recognizer stand-in is installed: the recognize-speech action now resolves.
			heard = new ArrayList<String>();
			for (int i = 0; i < phrases.length(); i++) {
				heard.add(phrases.getString(i));
			}
			ResolveInfo recognizer = new ResolveInfo();
			recognizer.activityInfo = new ActivityInfo();
			recognizer.activityInfo.packageName = "example.recognizer";
			recognizer.activityInfo.name = "example.recognizer.Recognizer";
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		}

		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		JSONArray contacts = input.optJSONArray("contacts");
		// Each row needs contact_id and mimetype, else getInt or getString throws and the run
		// stops; display_name and data1 may be absent and are stored as null.
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			JSONObject row = contacts.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("contact_id", row.getInt("contact_id"));
			values.put("display_name", row.optString("display_name", null));
			values.put("mimetype", row.getString("mimetype"));
			values.put("data1", row.optString("data1", null));
			if (row.has("photo")) {
				// The photo is given as text: its UTF-8 bytes are the photo's bytes.
				values.put("data15", row.getString("photo").getBytes(StandardCharsets.UTF_8));
			}
			activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}

		FREExtension extension = new AllExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		// The activity must be set before any call, since functions such as
		// openWithDefaultApplication start activities from it.
		context.setActivity(activity);
		context.setStatusListener((code, level) -> System.out.println("event " + code + " " + level));
		Map<String, FREFunction> functions = context.getFunctions();

		JSONArray calls = input.getJSONArray("calls");
		for (int i = 0; i < calls.length(); i++) {
			JSONArray call = calls.getJSONArray(i);
			// Element 0 is the function name and the rest are its arguments, so ["runVibrate",
			// 150] passes one argument; the name must be a key of the context's functions, or get
			// answers null.
			FREObject[] args = new FREObject[call.length() - 1];
			List<Object> shown = new ArrayList<Object>();
			for (int j = 1; j < call.length(); j++) {
				Object value = call.get(j);
				shown.add(value);
				if (value instanceof Boolean) {
					args[j - 1] = FREObject.newObject((Boolean) value);
				} else if (value instanceof Number) {
					// Numbers are cut to int, so 2.7 is passed as 2; strings and anything else go
					// as their text.
					args[j - 1] = FREObject.newObject(((Number) value).intValue());
				} else {
					args[j - 1] = FREObject.newObject(value.toString());
				}
			}
			// A function that throws answers null through FunctionHelper, and that prints as null.
			FREObject result = functions.get(call.getString(0)).call(context, args);
			System.out.println("call " + call.getString(0) + " " + shown + " -> " + result);
			// Drained after every call, so a SpeechHandler launch is served before the next call
			// runs.
			startActivities(activity);
		}
		extension.dispose();
	}

	/** Android's part: launches SpeechHandler when a call asked for it, shows every other start. */
	private void startActivities(Activity activity) {
		IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			// Implicit intents, such as a view request, have no component and are only printed.
			if (started.intent.getComponent() != null
					&& SpeechHandler.class.getName().equals(started.intent.getComponent().getClassName())) {
				// setup() runs the handler's creation, which issues the recognition request that
				// recognize answers.
				recognize(Robolectric.buildActivity(SpeechHandler.class, started.intent).setup().get());
			} else {
				show(started);
			}
		}
	}

	/** The recognizer stand-in answers SpeechHandler's request. */
	private void recognize(SpeechHandler handler) {
		IntentForResult request = shadowOf(handler).getNextStartedActivityForResult();
		show(request);
		// With OK the handler reports the phrases as recognized; with cancel it reports that
		// nothing was recognized.
		if (heard != null) {
			shadowOf(handler).receiveResult(request.intent, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		} else {
			shadowOf(handler).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		}
	}

	private static void show(IntentForResult started) {
		Intent intent = started.intent;
		System.out.println("started " + intent.getAction() + " data=" + intent.getData() + " type="
				+ intent.getType() + " requestCode=" + started.requestCode + " extras=" + intent.getExtras());
	}
}
