/*
 * Builds MainActivity under Robolectric and plays both the user and the page against it. start
 * sets the device's secure flag before onCreate and reports the page as loaded, bridge fetches the
 * NolAndroid object, and call or ask send a request. call polls the WebView's last script for the
 * matching window.nolReply and parses it; ask only runs the looper and leaves the test to read
 * lastScript, for replies that come after a prompt. Lock state is seeded through the
 * nol-device-lock preferences, and unlocking goes through the gate button and a successful
 * biometric prompt.
 */
package work.nol.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSettings;

/** The start, the app lock, the bubble and share intake, through MainActivity as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can pause, resume and send new intents to the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start(boolean secure, Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Set on the activity before setup, so the lock already sees it during onCreate.
        shadowOf(controller.get().getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
        activity = controller.setup().get();
        // The bundled page finishes loading.
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, shadowOf(activity.web).getLastLoadedUrl());
        return activity;
    }

    MainActivity start(boolean secure) {
        return start(secure, null);
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("NolAndroid");
    }

    /** Calls the page's bridge and returns [id, result, error] of the reply that reaches the page. */
    static JSONArray call(MainActivity activity, String method, String body) throws Exception {
        // The method name plus nanoTime gives each call its own id, so an earlier reply is never
        // taken for this one.
        String id = method + System.nanoTime();
        bridge(activity).call(method, id, body);
        String prefix = "window.nolReply(" + JSONObject.quote(id) + ",";
        // Polls for up to 20 s, idling the main looper every 5 ms, because network methods reply
        // from the executor thread through runOnUiThread.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            String script = shadowOf(activity.web).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // Cuts off window.nolReply( and the trailing ); and then wraps the rest in
                // brackets: window.nolReply("x",null,"e"); becomes ["x",null,"e"].
                return new JSONArray("[" + script.substring("window.nolReply(".length(), script.length() - 2) + "]");
            }
        }
        throw new AssertionError("no reply to " + method);
    }

    /** Makes a call from the page whose reply the test reads from what comes after. */
    void ask(String method) {
        // The id is the method name, so scripts can be matched as window.nolReply("lockEnable",...
        bridge(activity).call(method, method, "{}");
        idle();
    }

    JSONArray lock(String method) throws Exception {
        return call(activity, method, "{}");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answerPrompt() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    /**
     * Child 2 of the gate is the unlock button; child 3 moves the task to the back.
     */
    void unlockAtGate() {
        ((Button) activity.lock.gate.getChildAt(2)).performClick();
        answerPrompt();
    }

    static void lockStored() {
        // Seeds the preference the lock reads, so the next activity started begins locked.
        RuntimeEnvironment.getApplication().getSharedPreferences("nol-device-lock", 0).edit()
            .putBoolean("enabled", true).apply();
    }

    boolean gateShown() {
        return activity.lock.gate.getVisibility() == View.VISIBLE;
    }

    String lastScript() {
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    @Test public void startLoadsBundledPageBehindGateWhenLockIsOn() throws Exception {
        start(false);
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).getLastLoadedUrl());
        // onPageFinished with PAGE is what set localPage.
        assertTrue(activity.localPage);
        assertTrue(new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8)
            .contains("NolAndroid.call"));
        assertFalse(gateShown());

        lockStored();
        // With a stored lock, the gate covers an invisible WebView.
        start(true);
        assertTrue(gateShown());
        assertEquals(View.INVISIBLE, activity.web.getVisibility());
        activity.lock.gate.getChildAt(3).performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void lockJobsThroughBridge() throws Exception {
        start(true);
        // lockNow is refused while the lock is off.
        assertFalse(lock("lockStatus").getJSONObject(1).getBoolean("enabled"));
        assertEquals("เปิดล็อกแอปก่อนค่ะ", lock("lockNow").getString(2));

        // ask is used here rather than call because the reply only arrives after the prompt is
        // answered.
        ask("lockEnable");
        assertTrue(gateShown());
        answerPrompt();
        assertTrue(lastScript().startsWith("window.nolReply(\"lockEnable\",{\"enabled\":true,\"locked\":false"));
        assertFalse(gateShown());

        // Leaving the app locks it and tells the page; the gate's button unlocks it again.
        controller.pause();
        // Pausing sends a nol:lockstate event with locked true.
        assertTrue(lastScript().contains("nol:lockstate',{detail:{locked:true}}"));
        controller.resume();
        assertTrue(gateShown());
        // Disabling is refused while locked.
        assertEquals("ปลดล็อกแอปก่อนค่ะ", lock("lockDisable").getString(2));
        unlockAtGate();
        assertFalse(gateShown());
        assertTrue(lastScript().contains("nol:androidshared"));

        // Lock now answers first, then tells the page that it is locked.
        ask("lockNow");
        assertTrue(gateShown());
        assertTrue(lastScript().contains("nol:lockstate',{detail:{locked:true}}"));
        unlockAtGate();

        ask("lockDisable");
        answerPrompt();
        assertTrue(lastScript().startsWith("window.nolReply(\"lockDisable\",{\"enabled\":false"));
        controller.pause();
        // Once the lock is disabled, pausing no longer shows the gate and the stored flag is
        // false.
        assertFalse(gateShown());
        assertFalse(activity.getSharedPreferences("nol-device-lock", 0).getBoolean("enabled", true));
    }

    @Test public void failedPromptAndInsecureDeviceKeepLockState() throws Exception {
        start(false);
        // An insecure device can't enable the lock, and the error comes back at once.
        assertEquals("ตั้ง PIN หรือรหัสล็อกหน้าจอของ Android ก่อนเปิดล็อกน้อลค่ะ", lock("lockEnable").getString(2));

        start(true);
        ask("lockEnable");
        // A prompt error (code 10, cancelled) answers lockEnable with an error and leaves the lock
        // off and the gate hidden.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled");
        idle();
        assertEquals("window.nolReply(\"lockEnable\",null,\"ยังไม่ได้ปลดล็อกค่ะ ลองอีกครั้งได้\");", lastScript());
        assertFalse(gateShown());
        assertFalse(lock("lockStatus").getJSONObject(1).getBoolean("enabled"));
    }

    @Test public void resultArrivingWhilePausedCompletesOnResume() {
        lockStored();
        start(true);
        ((Button) activity.lock.gate.getChildAt(2)).performClick();
        controller.pause();
        // The prompt succeeds while paused; the gate stays until resume finishes the unlock.
        answerPrompt();
        assertTrue(gateShown());
        controller.resume();
        assertFalse(gateShown());
    }

    @Test public void microphoneIsAskedForThenGrantedAndDeniedOnLock() {
        start(true);
        String[] granted = new String[1];
        // Records the granted resource, or denied, so the test can read how the request ended.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(MainActivity.PAGE); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources[0]; }
            @Override public void deny() { granted[0] = "denied"; }
        };
        shadowOf(activity.web).getWebChromeClient().onPermissionRequest(request);
        // Without RECORD_AUDIO granted, the chrome client asks Android; the granted result then
        // grants the page audio capture.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(MainActivity.MICROPHONE_REQUEST,
            new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted[0]);

        lockStored();
        start(true);
        unlockAtGate();
        // A pending request is planted; pausing with the lock on denies it and clears the field.
        activity.microphoneRequest = request;
        controller.pause();
        assertEquals("denied", granted[0]);
        assertNull(activity.microphoneRequest);
    }

    @Test public void bubbleStartsWithOverlayPermissionAndOffersItsMenu() {
        start(false);
        // Without overlay permission, the bubble call opens the overlay settings screen for this
        // package.
        ShadowSettings.setCanDrawOverlays(false);
        ask("floating");
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:work.nol.companion", asked.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        ask("floating");
        assertEquals(FloatingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        FloatingService service = Robolectric.buildService(FloatingService.class).create().get();
        service.bubble.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        service.bubble.performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // A long press on the bubble opens a three-item menu whose third item stops the service.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void sharedTextAndFileReachPageOnceAndOnlyUnlocked() throws Exception {
        lockStored();
        start(true, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "นัดหมอพรุ่งนี้"));
        // An item shared while locked gives the page a null result, then the text once after
        // unlock, then null again.
        assertTrue(call(activity, "shared", "{}").isNull(1));
        unlockAtGate();
        assertTrue(lastScript().contains("nol:androidshared"));
        JSONObject text = call(activity, "shared", "{}").getJSONObject(1);
        assertEquals("นัดหมอพรุ่งนี้", text.getString("text"));
        assertFalse(text.getBoolean("partial"));
        assertTrue(call(activity, "shared", "{}").isNull(1));

        Uri file = Uri.parse("content://files/notes.txt");
        // With SHARED_LIMIT + 5 characters, only 20000 reach the page, marked partial and named
        // notes.txt.
        shadowOf(activity.getContentResolver()).registerInputStream(file,
            new ByteArrayInputStream("ก".repeat(MainActivity.SHARED_LIMIT + 5).getBytes(StandardCharsets.UTF_8)));
        controller.pause();
        // The activity is paused first, as Android does, and then onNewIntent reads the file
        // through receive.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file));
        controller.resume();
        assertTrue(call(activity, "shared", "{}").isNull(1));
        unlockAtGate();
        JSONObject document = call(activity, "shared", "{}").getJSONObject(1);
        assertEquals("notes.txt", document.getString("name"));
        assertEquals(MainActivity.SHARED_LIMIT, document.getString("text").length());
        assertTrue(document.getBoolean("partial"));
    }
}
