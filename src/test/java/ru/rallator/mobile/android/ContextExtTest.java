package ru.rallator.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import air.ru.visiohelp.vcm.GetVersionCode;

@RunWith(RobolectricTestRunner.class)
public class ContextExtTest {

	private Activity activity;
	private FREContext context;
	private Map<String, FREFunction> functions;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = new AllExtension().createContext("");
		context.setActivity(activity);
		functions = context.getFunctions();
	}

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
		return functions.get(name).call(context, passed);
	}

	@Test
	public void runtimeLoadsContextWithEveryFunction() {
		assertTrue(context instanceof ContextExt);
		assertTrue(new AllExtension().createContext("other") instanceof ContextExt);
		assertSame(context, ContextExt.activite);
		assertEquals(new HashSet<>(Arrays.asList("openWithDefaultApplication", "getContacts",
				"speechListen", "speechisSupported", "initVibrate", "runVibrate", "initAudio",
				"isSpeaker", "isVoice", "startRecognition", "setSpeakerphoneOn", "build", "test")),
				functions.keySet());
	}

	@Test
	public void testAndBuildAnswer() throws Exception {
		assertEquals(80, call("test").getAsInt());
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
		assertFalse(call("runVibrate", 150).getAsBool());
		assertTrue(call("initVibrate").getAsBool());
		assertTrue(call("runVibrate", 150).getAsBool());
		ShadowVibrator vibrator = shadowOf(
				(android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(150, vibrator.getMilliseconds());
	}

	@Test
	public void speakerphoneSwitchesModeAndState() throws Exception {
		assertNull(call("setSpeakerphoneOn", true));
		// isSpeaker before initAudio fails inside the function and answers null.
		assertNull(call("isSpeaker"));
		assertTrue(call("initAudio").getAsBool());
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		assertTrue(call("setSpeakerphoneOn", true).getAsBool());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(call("isSpeaker").getAsBool());

		assertFalse(call("setSpeakerphoneOn", false).getAsBool());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertFalse(call("isSpeaker").getAsBool());
	}

	@Test
	public void openWithDefaultApplicationViewsExistingFileOnly() throws Exception {
		File file = File.createTempFile("doc", ".pdf");
		file.deleteOnExit();
		assertTrue(call("openWithDefaultApplication", file.getPath(), "application/pdf").getAsBool());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(file), started.getData());
		assertEquals("application/pdf", started.getType());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		assertEquals("no file", call("openWithDefaultApplication", file.getPath() + ".missing",
				"application/pdf").getAsString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
