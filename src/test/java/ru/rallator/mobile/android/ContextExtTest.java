/*
 * Checks under Robolectric what each function of the extension context answers and what it does on
 * the Android side: started activities, vibrator and audio state, status events and contact
 * queries. setUp gives every test a fresh Activity and a context from AllExtension, and collects
 * that context's status events as "code level" strings in events. The call helper wraps plain Java
 * values as FREObjects and invokes a function by name. The contact tests fill the contacts
 * provider through insertData before they query it.
 */
package ru.rallator.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.speech.RecognizerIntent;
import android.util.Base64;

import com.android.providers.contacts.ContactsProvider;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVibrator;

import air.ru.visiohelp.vcm.GetVersionCode;
import ru.rallator.mobile.android.speech.SpeechHandler;

@RunWith(RobolectricTestRunner.class)
public class ContextExtTest {

	private Activity activity;
	private FREContext context;
	private Map<String, FREFunction> functions;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = new AllExtension().createContext("");
		context.setActivity(activity);
		context.setStatusListener((code, level) -> events.add(code + " " + level));
		functions = context.getFunctions();
	}

	/**
	 * Only String, Integer and Boolean arguments work: any other type, or null, falls to the
	 * Boolean cast and throws.
	 */
	private FREObject call(String name, Object... args) throws Exception {
		FREObject[] passed = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof String) {
				passed[i] = FREObject.newObject((String) args[i]);
			} else if (args[i] instanceof Integer) {
				passed[i] = FREObject.newObject((Integer) args[i]);
			} else {
				passed[i] = FREObject.newObject((Boolean) args[i]);
			}
		}
		// Goes through call, not invoke, so failures arrive as null, as they would for the
		// runtime.
		return functions.get(name).call(context, passed);
	}

	@Test
	public void runtimeLoadsContextWithEveryFunction() {
		assertTrue(context instanceof ContextExt);
		assertTrue(new AllExtension().createContext("other") instanceof ContextExt);
		// Though a second context was just created, the static activite must still be the setUp
		// context.
		assertSame(context, ContextExt.activite);
		assertEquals(new HashSet<>(Arrays.asList("openWithDefaultApplication", "getContacts",
				"speechListen", "speechisSupported", "initVibrate", "runVibrate", "initAudio",
				"isSpeaker", "isVoice", "startRecognition", "setSpeakerphoneOn", "build", "test")),
				functions.keySet());
	}

	@Test
	public void testAndBuildAnswer() throws Exception {
		assertEquals(80, call("test").getAsInt());
		// build joins KEY=value pairs of Build fields with !; and ends with a fixed VERSION_ANE
		// entry.
		assertEquals("VERSION_RELEASE=" + Build.VERSION.RELEASE + "!;VERSION_INCREMENTAL="
				+ Build.VERSION.INCREMENTAL + "!;VERSION_SDK=" + Build.VERSION.SDK + "!;BOARD="
				+ Build.BOARD + "!;BRAND=" + Build.BRAND + "!;DEVICE=" + Build.DEVICE
				+ "!;FINGERPRINT=" + Build.FINGERPRINT + "!;HOST=" + Build.HOST + "!;ID=" + Build.ID
				+ "!;VERSION_ANE=30.07-01:28", call("build").getAsString());
	}

	@Test
	public void getVersionCodePrintsVersionAlone() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured and then restored in finally, so a failing main does not leave
		// System.out redirected for later tests.
		System.setOut(new PrintStream(printed));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("1.1.7" + System.lineSeparator(), printed.toString());
	}

	@Test
	public void runVibrateWorksOnlyAfterInitVibrate() throws Exception {
		// Before initVibrate the function answers false rather than null; after it, the shadow
		// vibrator records the 150 ms asked for.
		assertFalse(call("runVibrate", 150).getAsBool());
		assertTrue(call("initVibrate").getAsBool());
		assertTrue(call("runVibrate", 150).getAsBool());
		ShadowVibrator vibrator = shadowOf(
				(android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(150, vibrator.getMilliseconds());
	}

	@Test
	public void speakerphoneSwitchesModeAndState() throws Exception {
		// Like isSpeaker below, setSpeakerphoneOn answers null until initAudio has run.
		assertNull(call("setSpeakerphoneOn", true));
		// isSpeaker before initAudio fails inside the function and answers null.
		assertNull(call("isSpeaker"));
		assertTrue(call("initAudio").getAsBool());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		// The answer echoes the requested state, and the mode moves to MODE_NORMAL for speaker on
		// and to MODE_IN_CALL for off.
		assertTrue(call("setSpeakerphoneOn", true).getAsBool());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(call("isSpeaker").getAsBool());

		assertFalse(call("setSpeakerphoneOn", false).getAsBool());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertFalse(call("isSpeaker").getAsBool());
	}

	@Test
	public void openWithDefaultApplicationViewsExistingFileOnly() throws Exception {
		// A real temp file, since the function checks that the path exists before starting
		// anything.
		File file = File.createTempFile("doc", ".pdf");
		file.deleteOnExit();
		assertTrue(call("openWithDefaultApplication", file.getPath(), "application/pdf").getAsBool());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(file), started.getData());
		assertEquals("application/pdf", started.getType());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The answer is a boolean for a started view but the string "no file" for a missing path,
		// so callers must check its type.
		assertEquals("no file", call("openWithDefaultApplication", file.getPath() + ".missing",
				"application/pdf").getAsString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void speechListenStartsHandlerThatReportsTheRecognizerAnswer() throws Exception {
		// The answer is the language followed by the max-results count: ru-RU and 3 give ru-RU3.
		assertEquals("ru-RU3", call("speechListen", "Say it", "ru-RU", 3).getAsString());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpeechHandler.class.getName(), started.getComponent().getClassName());

		// Building SpeechHandler from the started intent makes it ask the recognizer for a result,
		// passing the prompt, language and max results on.
		SpeechHandler handler = Robolectric.buildActivity(SpeechHandler.class, started).setup().get();
		IntentForResult request = shadowOf(handler).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		assertEquals("Say it", request.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		assertEquals("ru-RU", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(3, request.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		shadowOf(handler).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("hi", "high"))));
		// The results are joined with commas into the level of a VOICE_RECOGNIZED event, and the
		// handler finishes.
		assertEquals(Arrays.asList("VOICE_RECOGNIZED hi,high"), events);
		assertTrue(handler.isFinishing());

		// A second handler from the same intent; events still holds the first event, so the cancel
		// event is at index 1, with level 0.
		handler = Robolectric.buildActivity(SpeechHandler.class, started).setup().get();
		request = shadowOf(handler).getNextStartedActivityForResult();
		shadowOf(handler).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("VOICE_NOT_RECOGNIZED 0", events.get(1));
	}

	private void installRecognizer() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "test.recognizer";
		recognizer.activityInfo.name = "test.recognizer.Recognizer";
		// Registering a ResolveInfo for the recognize-speech action makes the package manager
		// resolve it, which is what the support check looks for.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	@Test
	public void speechSupportFollowsInstalledRecognizer() throws Exception {
		// As on a device, starting an activity that nothing handles throws.
		shadowOf(activity.getApplication()).checkActivities(true);
		// With no recognizer, startRecognition answers false, not null, so the function handles
		// the failed start itself.
		assertFalse(call("speechisSupported").getAsBool());
		assertFalse(call("startRecognition").getAsBool());
		installRecognizer();
		assertTrue(call("speechisSupported").getAsBool());
		assertTrue(call("startRecognition").getAsBool());
	}

	@Test
	public void startRecognitionAsksHostActivityForWebSearch() throws Exception {
		installRecognizer();
		call("startRecognition");
		// startRecognition dispatches the event 1! with level 222 and asks the host activity
		// itself, not SpeechHandler, for the result under request code 25.
		assertEquals(Arrays.asList("1! 222"), events);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(25, request.requestCode);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH,
				request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals(1, request.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
	}

	@Test
	public void isVoiceReadsPromptOfLaunchIntent() throws Exception {
		// Without a prompt on the launch intent, isVoice answers the int 2 and dispatches "isVoice
		// 222"; with a prompt it answers the prompt text.
		assertEquals(2, call("isVoice").getAsInt());
		assertEquals(Arrays.asList("isVoice 222"), events);
		// Swapping the activity takes effect at once, because isVoice reads the context's current
		// activity on every call.
		context.setActivity(Robolectric.buildActivity(Activity.class,
				new Intent().putExtra(RecognizerIntent.EXTRA_PROMPT, "Find")).setup().get());
		assertEquals("Find", call("isVoice").getAsString());
	}

	/**
	 * Null arguments are stored as SQL NULL, as for Anna's photo row, which has no data1.
	 */
	private void insertData(int contactId, String name, String mimetype, String data1, byte[] photo) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("display_name", name);
		values.put("mimetype", mimetype);
		values.put("data1", data1);
		values.put("data15", photo);
		activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private JSONObject contacts(int type, String filter) throws Exception {
		// Each call of this helper registers the provider and inserts the same four rows: Anna's
		// phone, email and photo, and Boris's phone.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		insertData(1, "Anna", Phone.CONTENT_ITEM_TYPE, "+7 900 000-00-01", null);
		insertData(1, "Anna", Email.CONTENT_ITEM_TYPE, "anna@example.org", null);
		insertData(1, "Anna", Photo.CONTENT_ITEM_TYPE, null, new byte[] { 1, 2, (byte) 0xff });
		insertData(2, "Boris", Phone.CONTENT_ITEM_TYPE, "+7 900 000-00-02", null);
		// type picks which rows are read and filter is passed as text; the reply comes back as
		// JSON text.
		return new JSONObject(call("getContacts", type, filter).getAsString());
	}

	@Test
	public void getContactsGivesPhonesWithRequestedColumns() throws Exception {
		// For type 1 the filter names the columns: the reply echoes them as str, and each phone
		// row holds just those keys, in that order.
		JSONObject reply = contacts(1, "display_name,data1");
		assertEquals(1, reply.getInt("type"));
		assertEquals("[\"display_name\",\"data1\"]", reply.getJSONArray("str").toString());
		JSONArray rows = reply.getJSONArray("result");
		assertEquals(2, rows.length());
		assertEquals("{\"display_name\":\"Anna\",\"data1\":\"+7 900 000-00-01\"}", rows.get(0).toString());
		assertEquals("{\"display_name\":\"Boris\",\"data1\":\"+7 900 000-00-02\"}", rows.get(1).toString());
	}

	@Test
	public void getContactsWithEmptyFilterGivesAllDataRowsAndColumns() throws Exception {
		// Type 0 with an empty filter reads all four data rows in insertion order, and the email
		// row comes back with five keys.
		JSONArray rows = contacts(0, "").getJSONArray("result");
		assertEquals(4, rows.length());
		JSONObject email = rows.getJSONObject(1);
		assertEquals(5, email.length());
		assertEquals(Email.CONTENT_ITEM_TYPE, email.getString("mimetype"));
		assertEquals("anna@example.org", email.getString("data1"));
		assertEquals("1", email.getString("contact_id"));
	}

	@Test
	public void getContactsGivesPhotoAsBase64() throws Exception {
		// Type 3 takes the filter as a contact id and replies with contactId and the photo bytes
		// in Base64.DEFAULT form: 01 02 FF encodes to AQL/ followed by a newline.
		JSONObject reply = contacts(3, "1");
		assertEquals(1, reply.getInt("contactId"));
		JSONArray rows = reply.getJSONArray("result");
		assertEquals(1, rows.length());
		assertEquals(Base64.encodeToString(new byte[] { 1, 2, (byte) 0xff }, Base64.DEFAULT),
				rows.getJSONObject(0).getString("data15"));
	}
}
