/*
 * Puts a full-screen gate over the app's WebView while the lock is on. It also runs the Android
 * biometric or screen-credential check that unlocks the app, turns the lock on or off, or refuses.
 * Lock state lives in LockPolicy, and this class turns that state into view visibility, the
 * FLAG_SECURE window flag, page events and replies to page requests. A check starts in
 * authenticate, which opens a challenge in the policy, and ends in complete. complete is reached
 * from the prompt callback, from credentialResult, or from resume when a result arrived while the
 * activity was away. Only the enabled setting is persisted, and the locked flag starts from it on
 * each launch.
 */
package work.nol.companion;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** ล็อกหน้าจอจริงของแอพ และสะพาน biometric/PIN ของ Android */
final class AppLock {
    /**
     * Request code passed with the credential intent below Android 11; its result is expected back
     * through credentialResult.
     */
    static final int CREDENTIAL_REQUEST = 304;
    final MainActivity owner;
    final LockPolicy policy;
    LinearLayout gate;
    TextView status;
    CancellationSignal cancellation;
    /**
     * Id of the page request waiting on the current challenge, or null when the check was started
     * from the gate's own button.
     */
    String job;
    boolean resumed = false;
    boolean destroyed = false;
    /**
     * Result that arrived while the activity was not resumed, held with its message and arrival
     * time until resume; null means nothing is waiting.
     */
    Boolean pendingResult;
    String pendingError;
    long pendingAt;

    AppLock(MainActivity activity) {
        owner = activity;
        policy = new LockPolicy(owner.getSharedPreferences("nol-device-lock", Activity.MODE_PRIVATE)
            .getBoolean("enabled", false));
    }

    boolean secure() {
        KeyguardManager keyguard = owner.getSystemService(KeyguardManager.class);
        // A missing keyguard service counts as an insecure device, which blocks every
        // authentication.
        return keyguard != null && keyguard.isDeviceSecure();
    }

    JSONObject info() {
        try {
            return new JSONObject().put("enabled", policy.enabled())
                .put("locked", policy.locked()).put("deviceSecure", secure());
        } catch (Exception ignored) {
            // If building the JSON fails, the caller gets an empty object instead of an exception.
            return new JSONObject();
        }
    }

    void attach(FrameLayout root) {
        gate = new LinearLayout(owner);
        gate.setOrientation(LinearLayout.VERTICAL);
        gate.setGravity(Gravity.CENTER);
        gate.setPadding(38, 38, 38, 38);
        gate.setBackgroundColor(0xffedf6ff);
        TextView title = new TextView(owner);
        title.setText("น้อล · พื้นที่ส่วนตัวของพี่");
        title.setTextSize(23);
        title.setTextColor(0xff164a80);
        title.setGravity(Gravity.CENTER);
        gate.addView(title);
        status = new TextView(owner);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 25, 0, 25);
        gate.addView(status);
        Button unlock = new Button(owner);
        unlock.setText("ปลดล็อกด้วย Android");
        unlock.setOnClickListener(v -> authenticate("unlock", null));
        gate.addView(unlock);
        Button hide = new Button(owner);
        hide.setText("พักไว้ก่อน");
        // Sends the task to the background without unlocking; the gate stays up.
        hide.setOnClickListener(v -> owner.moveTaskToBack(true));
        gate.addView(hide);
        // The gate is added to the root at full size so it covers the WebView; render then sets
        // its first visibility.
        root.addView(gate, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        render();
    }

    void render() {
        if (gate == null) return;
        boolean shouldLock = policy.locked();
        // The flag stays set whenever the lock is enabled, even while unlocked, so screenshots and
        // the recents preview stay blank.
        if (policy.enabled() || shouldLock) {
            owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        gate.setVisibility(shouldLock ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the WebView's layout, and the accessibility setting
        // hides its content from screen readers while the gate is up.
        owner.web.setVisibility(shouldLock ? View.INVISIBLE : View.VISIBLE);
        owner.web.setImportantForAccessibility(shouldLock ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (shouldLock) {
            gate.bringToFront();
            status.setText(secure()
                ? "ยืนยันด้วย PIN รูปแบบ รหัสผ่าน หรือลายนิ้วมือของเครื่อง\nความจำและประวัติเดิมยังอยู่"
                : "ตั้งรหัสล็อกหน้าจอ Android ก่อนปลดล็อกน้อล");
        }
        // Unlocking restarts the WebView and the timers that pause and lock stopped, then tells
        // the page.
        if (!shouldLock) {
            owner.web.onResume();
            owner.web.resumeTimers();
            notifyPage(false);
        }
    }

    void notifyPage(boolean locked) {
        if (!owner.localPage) return;
        // The boolean is joined into the script as true or false; on unlock a second event follows
        // the first.
        String event = "document.dispatchEvent(new CustomEvent('nol:lockstate',{detail:{locked:" + locked + "}}));"
            + (locked ? "" : "document.dispatchEvent(new Event('nol:androidshared'));");
        owner.web.evaluateJavascript(event, null);
    }

    void pause() {
        resumed = false;
        // The policy locks on every pause while the lock is enabled, so leaving the app always
        // needs a new check.
        policy.pause();
        if (policy.locked()) {
            notifyPage(true);
            GeminiClient.cancel();
            // A waiting microphone request is denied and dropped while the app is locked.
            if (owner.microphoneRequest != null) {
                owner.microphoneRequest.deny();
                owner.microphoneRequest = null;
            }
            render();
            owner.web.onPause();
            owner.web.pauseTimers();
        }
    }

    void resume() {
        resumed = true;
        policy.resume();
        // A result buffered by complete is applied only now, after policy.resume has marked the
        // app as foreground, so finish can clear the lock.
        if (pendingResult != null) {
            // A buffered success counts only within 10 seconds of arrival. A result at elapsed
            // 50,000 ms applied at 58,000 succeeds, but applied at 61,000 it fails with the retry
            // message.
            boolean success = pendingResult && SystemClock.elapsedRealtime() - pendingAt < 10_000;
            String error = success ? null : pendingError != null
                ? pendingError : "ยืนยันอีกครั้งเพื่อปลดล็อกค่ะ";
            pendingResult = null;
            pendingError = null;
            complete(success, error);
            return;
        }
        render();
    }

    void lock(String id) {
        policy.lock();
        // The reply uses info() read after policy.lock, so it already reports locked as true.
        if (id != null) owner.reply(id, info(), null);
        notifyPage(true);
        GeminiClient.cancel();
        render();
        owner.web.onPause();
        owner.web.pauseTimers();
    }

    void operation(String method, String id) {
        // Status is answered even while locked; every other method is refused until unlock.
        if ("lockStatus".equals(method)) {
            owner.reply(id, info(), null);
            return;
        }
        if (policy.locked()) {
            owner.reply(id, null, "ปลดล็อกแอปก่อนค่ะ");
            return;
        }
        if ("lockNow".equals(method)) {
            if (!policy.enabled()) {
                owner.reply(id, null, "เปิดล็อกแอปก่อนค่ะ");
                return;
            }
            lock(id);
            return;
        }
        // Asking for the state that already holds replies at once without a prompt.
        if (("lockEnable".equals(method) && policy.enabled())
            || ("lockDisable".equals(method) && !policy.enabled())) {
            owner.reply(id, info(), null);
            return;
        }
        authenticate("lockEnable".equals(method) ? "enable" : "disable", id);
    }

    void authenticate(String action, String id) {
        // Without a screen lock there is nothing to verify against. Page requests get an error
        // reply, while the gate's button shows the message in the status line.
        if (!secure()) {
            if (id != null) owner.reply(id, null,
                "ตั้ง PIN หรือรหัสล็อกหน้าจอของ Android ก่อนเปิดล็อกน้อลค่ะ");
            else status.setText("ยังไม่มีรหัสล็อกหน้าจอ Android กรุณาตั้งในโทรศัพท์ก่อนค่ะ");
            return;
        }
        // begin refuses while another challenge is open, so a second request gets a busy reply and
        // the first keeps its job id.
        if (!policy.begin(action)) {
            if (id != null) owner.reply(id, null, "กำลังยืนยันกับ Android อยู่ค่ะ");
            return;
        }
        job = id;
        // begin has just set locked, so this shows the gate during the check; render does not
        // restart timers while locked, hence the explicit resume after it.
        render();
        owner.web.resumeTimers();
        try {
            // Android 11 and later use BiometricPrompt, accepting strong biometrics or the device
            // PIN, pattern or password. Older versions launch the keyguard's credential screen for
            // a result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cancellation = new CancellationSignal();
                new BiometricPrompt.Builder(owner)
                    .setTitle("ยืนยันเพื่อใช้น้อล")
                    .setSubtitle("ใช้ลายนิ้วมือหรือรหัสล็อกหน้าจอของเครื่อง")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build()
                    .authenticate(cancellation, owner.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        // Any error, including the user cancelling, ends the challenge as a
                        // failure; only the error and success callbacks end it.
                        @Override public void onAuthenticationError(int code, CharSequence message) {
                            complete(false, "ยังไม่ได้ปลดล็อกค่ะ ลองอีกครั้งได้");
                        }
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            complete(true, null);
                        }
                    });
            } else {
                KeyguardManager keyguard = owner.getSystemService(KeyguardManager.class);
                Intent credential = keyguard.createConfirmDeviceCredentialIntent(
                    "ปลดล็อกน้อล", "ยืนยันด้วยรหัสล็อกหน้าจอของเครื่อง");
                if (credential == null) complete(false, "Android ยังไม่พร้อมยืนยันค่ะ");
                else owner.startActivityForResult(credential, CREDENTIAL_REQUEST);
            }
        } catch (Exception failure) {
            // An exception while starting the check still ends the challenge as failed, so the
            // policy is not left stuck in it.
            complete(false, "เปิดการยืนยันกับ Android ไม่สำเร็จค่ะ");
        }
    }

    void credentialResult(int result) {
        // Any result other than RESULT_OK, such as a cancelled credential screen, is a failure.
        complete(result == MainActivity.RESULT_OK, result == MainActivity.RESULT_OK
            ? null : "ยกเลิกการปลดล็อกแล้วค่ะ");
    }

    void complete(boolean success, String error) {
        // Calls after destroy, or with no open challenge, such as a second callback for one check,
        // are ignored.
        if (destroyed || !policy.challenging()) return;
        if (!resumed) {
            pendingResult = success;
            pendingError = error;
            pendingAt = SystemClock.elapsedRealtime();
            return;
        }
        // finish applies the action and settles the lock; the enabled flag is then saved under the
        // same preference key the constructor reads.
        if (!policy.finish(success)) return;
        cancellation = null;
        owner.getSharedPreferences("nol-device-lock", Activity.MODE_PRIVATE).edit()
            .putBoolean("enabled", policy.enabled()).apply();
        render();
        String id = job;
        job = null;
        if (id != null) owner.reply(id, success ? info() : null, error);
        // render has just rewritten the status text of a locked gate, so the error is set after it
        // to stay visible.
        if (policy.locked() && error != null) status.setText(error);
    }

    void destroy() {
        destroyed = true;
        // Only the Android 11 path creates a cancellation signal; cancelling it closes an open
        // prompt.
        if (cancellation != null) cancellation.cancel();
    }
}
