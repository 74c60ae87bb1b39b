/*
 * Shows the bundled page in a WebView under an AppLock gate and answers the page's NolAndroid.call
 * requests. Lock jobs, the bubble and shared-item pickup run on the UI thread, and aiConfigure
 * goes straight to GeminiClient. Any other method runs one at a time on the network executor
 * through answer, which replies with a window.nolReply script. Text shared by another app is read
 * by receive, kept in shared and handed out at most once by takeShared, never while locked.
 * Lifecycle and result callbacks go on to the lock, and a page's microphone request waits in
 * microphoneRequest for Android's permission answer.
 */
package work.nol.companion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** หน้าเดียวของน้อล: หน้าเว็บในแอป ประตูล็อก และสะพานให้หน้าเว็บเรียก Android */
public class MainActivity extends Activity {
    static final String PAGE = "file:///android_asset/index.html";
    static final int MICROPHONE_REQUEST = 305;
    static final int SHARED_LIMIT = 20000;
    WebView web;
    /**
     * True only when the finished URL equals PAGE exactly; PAGE with a #fragment, or any other
     * URL, gives false.
     */
    boolean localPage = false;
    /**
     * Only one is held, so a second request that comes before Android answers replaces it.
     */
    PermissionRequest microphoneRequest;
    AppLock lock;
    JSONObject shared;
    /**
     * A single thread, so answer calls run one at a time in the order the page made them.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { localPage = PAGE.equals(url); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Requests without audio capture are denied; a request for audio plus other
                // resources is granted audio only.
                if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request.deny();
                } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    microphoneRequest = request;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
                }
            }
        });
        web.addJavascriptInterface(new Bridge(), "NolAndroid");
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        lock = new AppLock(this);
        lock.attach(root);
        // Read before the page loads, so an item shared at launch is already waiting when the page
        // first asks.
        receive(getIntent());
        web.loadUrl(PAGE);
    }

    /** หน้าเว็บเรียก NolAndroid.call(method, id, body) แล้วรับคำตอบทาง window.nolReply(id, result, error) */
    final class Bridge {
        /**
         * WebView calls this on a background thread, so the cases that touch views or the lock are
         * posted to the UI thread.
         */
        @JavascriptInterface public void call(String method, String id, String body) {
            switch (method) {
                case "lockStatus": case "lockEnable": case "lockDisable": case "lockNow":
                    runOnUiThread(() -> lock.operation(method, id));
                    break;
                case "aiConfigure":
                    GeminiClient.configure(MainActivity.this);
                    break;
                case "floating":
                    runOnUiThread(MainActivity.this::floating);
                    break;
                case "shared":
                    runOnUiThread(() -> takeShared(id));
                    break;
                // Every other name, known or not, is queued; answer turns an unknown name into an
                // error reply.
                default:
                    network.execute(() -> answer(method, id, body));
            }
        }
    }

    void answer(String method, String id, String body) {
        try {
            // The body is parsed for every method, even aiStatus, which ignores it, so a body that
            // is not a JSON object yields an error reply.
            JSONObject command = new JSONObject(body);
            JSONObject result;
            if ("aiStatus".equals(method)) result = GeminiClient.status(this);
            else if ("chat".equals(method)) result = GeminiClient.chat(this, command);
            else if ("transcribe".equals(method)) result = VoiceClient.transcribe(this, command);
            else if ("speak".equals(method)) result = VoiceClient.speak(this, command);
            else throw new Exception("ไม่รู้จักคำสั่ง " + method);
            reply(id, result, null);
        } catch (Exception failure) {
            // An exception without a message, such as a bare NullPointerException, is reported by
            // its toString.
            reply(id, null, failure.getMessage() != null ? failure.getMessage() : failure.toString());
        }
    }

    /** ส่งคำตอบของคำขอหมายเลข id กลับไปที่หน้า */
    void reply(String id, JSONObject result, String error) {
        // id and error become quoted JavaScript strings; result is spliced in as JSON text, and a
        // null result concatenates as the word null. For example, reply("a7", null, "x") gives
        // window.nolReply("a7",null,"x");
        String script = "window.nolReply(" + JSONObject.quote(id) + "," + result + ","
            + (error == null ? "null" : JSONObject.quote(error)) + ");";
        // Posted because reply runs on the network thread, while evaluateJavascript needs the UI
        // thread.
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    void floating() {
        // Without overlay permission this only opens the settings screen for this package; the
        // page must call floating again afterwards.
        if (Settings.canDrawOverlays(this)) startForegroundService(new Intent(this, FloatingService.class));
        else startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())));
    }

    /** รับข้อความหรือไฟล์ข้อความที่แอปอื่นแชร์มา เก็บไว้จนหน้าเว็บมารับ */
    void receive(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        try {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String name = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is read only when there is no EXTRA_TEXT, so shared text wins over a file
            // sent along with it.
            if (text == null && stream != null) {
                name = stream.getLastPathSegment();
                try (Cursor row = getContentResolver().query(stream,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (row != null && row.moveToFirst() && row.getString(0) != null) name = row.getString(0);
                }
                // One spare slot: reading at most SHARED_LIMIT + 1 chars shows whether there was
                // more. A 20005-character file stops at 20001 chars, is cut to 20000 and is marked
                // partial; the rest is never read.
                char[] buffer = new char[SHARED_LIMIT + 1];
                int size = 0, read;
                // read may return fewer chars than asked, so the loop keeps filling until the
                // buffer is full or the stream ends.
                try (Reader in = new InputStreamReader(getContentResolver().openInputStream(stream), "UTF-8")) {
                    while (size < buffer.length && (read = in.read(buffer, size, buffer.length - size)) != -1) size += read;
                }
                text = new String(buffer, 0, size);
            }
            if (text == null) return;
            shared = new JSONObject().put("name", name != null ? name : "ข้อความที่แชร์")
                .put("text", text.substring(0, Math.min(text.length(), SHARED_LIMIT)))
                .put("partial", text.length() > SHARED_LIMIT);
        } catch (Exception failure) {
            // Any failure, including an unreadable stream, leaves the earlier shared item in
            // place, because shared is assigned last.
            Toast.makeText(this, "อ่านสิ่งที่แชร์มาไม่ได้ค่ะ", Toast.LENGTH_LONG).show();
        }
    }

    void takeShared(String id) {
        // While locked, the page gets a null result and no error, the same as when nothing is
        // shared, and the item stays for after unlock.
        if (lock.policy.locked()) {
            reply(id, null, null);
            return;
        }
        reply(id, shared, null);
        shared = null;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        receive(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        lock.resume();
    }

    @Override protected void onPause() {
        lock.pause();
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != MICROPHONE_REQUEST || microphoneRequest == null) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            microphoneRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            microphoneRequest.deny();
        }
        microphoneRequest = null;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == AppLock.CREDENTIAL_REQUEST) lock.credentialResult(result);
    }

    @Override protected void onDestroy() {
        lock.destroy();
        network.shutdown();
        web.destroy();
        super.onDestroy();
    }
}
