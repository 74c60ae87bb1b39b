/*
 * Drives GeminiClient and VoiceClient only as the page does, through MainActivity's bridge.
 * KeyStoreStub is installed, and each test gets a fresh GeminiStub that allows 20 requests per key
 * and needs no billing. connect opens the key dialog from an aiConfigure call and fills it in.
 * call goes through MainActivityTest.call, so each answer is the [id, result, error] array of the
 * page's reply; error reads its third entry and ready reads its second. The tests then check both
 * what reaches the stub's lastRequest and what text comes back.
 */
package work.nol.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import work.nol.stubs.GeminiStub;
import work.nol.stubs.KeyStoreStub;

/** Gemini key, status, chat, recap and voice through the page's bridge, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GeminiBridgeTest {
    /**
     * Long enough to be accepted where "short" is refused; the stored cipher is later searched for
     * everything after its first four characters.
     */
    static final String KEY = "AIzaNolTestKey0123456789abcdef";
    GeminiStub stub;
    MainActivity activity;

    @Before public void start() throws Exception {
        // Both come before the activity is built; start also points nol.gemini.base at the stub's
        // port.
        KeyStoreStub.install();
        stub = GeminiStub.start(20, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void stop() {
        stub.stop();
    }

    JSONArray call(String method, Object body) throws Exception {
        return MainActivityTest.call(activity, method, body.toString());
    }

    /** Opens "เชื่อม Gemini ฟรีในมือถือ" from the page and types the key, ticking the box or not. */
    AlertDialog connect(String key, boolean free) {
        // aiConfigure sends no reply, so the main looper is idled and the dialog is taken as
        // Robolectric's latest one.
        MainActivityTest.bridge(activity).call("aiConfigure", "", "{}");
        MainActivityTest.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Assumes the key field is the dialog layout's second child and the free-tier checkbox its
        // third.
        LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) box.getChildAt(1)).setText(key);
        ((CheckBox) box.getChildAt(2)).setChecked(free);
        return dialog;
    }

    boolean ready() throws Exception {
        return call("aiStatus", "{}").getJSONObject(1).getBoolean("ready");
    }

    String error(String method, Object body) throws Exception {
        return call(method, body).getString(2);
    }

    @Test public void keyIsKeptEncryptedUntilForgotten() throws Exception {
        assertFalse(ready());
        assertEquals("APK: กดเครื่องมือ > เชื่อม Gemini ฟรีในมือถือ", call("aiStatus", "{}").getJSONObject(1).getString("message"));
        // A too-short key, even with the box ticked, gives a toast and leaves the dialog open; a
        // good key with the box clear also leaves it open.
        AlertDialog dialog = connect("short", true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("ใส่คีย์และยืนยันโปรเจกต์ฟรีก่อนค่ะ", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog = connect(KEY, false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());

        dialog = connect(KEY, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Saving tells the page through a script that names the nol:androidsettings event.
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("nol:androidsettings"));
        // The nol-ai cipher preference must not hold the key's body as plain text, yet secret
        // gives the exact key back.
        assertFalse(activity.getSharedPreferences("nol-ai", 0).getString("cipher", "").contains(KEY.substring(4)));
        assertTrue(ready());
        assertEquals(KEY, GeminiClient.secret(activity));

        // The neutral button with an empty field forgets the key, and the looper is idled before
        // status is read again.
        connect("", false).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        MainActivityTest.idle();
        assertFalse(ready());
    }

    @Test public void chatAndRecapCarryHistoryAndContext() throws Exception {
        connect(KEY, true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // chat alternates roles, so these three turns go user, assistant, user.
        JSONObject body = chat("สวัสดี", "สวัสดีค่ะพี่", "วันนี้ไปวิ่งดีไหม").put("context", new JSONObject()
            .put("preferences", new JSONObject().put("approach", "listen").put("playfulness", "minimal").put("detail", "brief"))
            .put("document", new JSONObject().put("name", "notes.txt").put("text", "ตารางวิ่ง").put("partial", false)));
        JSONObject answer = call("chat", body).getJSONObject(1);
        // The stub numbers its answer (contents + 1) / 2 = (3 + 1) / 2 = 2 and echoes the last
        // user text, so the whole history must be sent.
        assertEquals("คำตอบที่ 2: วันนี้ไปวิ่งดีไหม", answer.getString("text"));
        assertFalse(answer.getBoolean("truncated"));
        String system = stub.lastRequest.getJSONObject("systemInstruction").toString();
        assertTrue(system.contains("ตารางวิ่ง"));
        // The listen, minimal and brief preferences must show up in the system instruction as
        // their Thai wording.
        assertTrue(system.contains("รับฟังเป็นหลัก") && system.contains("ลดความขี้เล่น") && system.contains("ตอบสั้น"));
        // The assistant turn is sent under Gemini's model role.
        assertEquals("model", stub.lastRequest.getJSONArray("contents").getJSONObject(1).getString("role"));

        JSONArray turns = new JSONArray()
            .put(new JSONObject().put("ref", "T1").put("role", "user").put("text", "ตกลงวิ่งเช้าวันเสาร์"))
            .put(new JSONObject().put("ref", "T2").put("role", "assistant").put("text", "ดีค่ะ"))
            .put(new JSONObject().put("ref", "T3").put("role", "user").put("text", "ชวนเพื่อนด้วยดีไหม"));
        // The turns travel as JSON text in one user message with task recap. The stub answers with
        // a JSON recap: T1 becomes a decision, the assistant turn T2 is skipped, and T3, which
        // contains ไหม, becomes an open question.
        JSONObject recap = new JSONObject(call("chat", chat(turns.toString())
            .put("context", new JSONObject().put("task", "recap"))).getJSONObject(1).getString("text"));
        assertEquals("ตกลงวิ่งเช้าวันเสาร์", recap.getString("title"));
        assertTrue(recap.getString("summary").length() > 0);
        assertEquals("T1", recap.getJSONArray("decisions").getJSONObject(0).getString("ref"));
        assertEquals("T3", recap.getJSONArray("openQuestions").getJSONObject(0).getString("ref"));
    }

    @Test public void voiceTranscribesAndSpeaks() throws Exception {
        connect(KEY, true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stub reports the decoded size, so getting 4844 back shows that the audio reached it
        // at full length.
        JSONObject heard = call("transcribe", new JSONObject().put("mimeType", "audio/wav").put("audio", wav(4844)))
            .getJSONObject(1);
        assertEquals("ได้ยินเสียง 4844 ไบต์", heard.getString("transcript"));
        String audio = call("speak", new JSONObject().put("text", "สวัสดีค่ะ").put("voice", "Kore").put("style", "อบอุ่น"))
            .getJSONObject(1).getString("audio");
        byte[] wav = Base64.decode(audio, Base64.NO_WRAP);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The stub gives 24000 * 9 / 15 = 14400 samples for the nine characters of the text, at 2
        // bytes each, plus a 44-byte header: 28844 bytes.
        assertEquals(44 + 2 * 24000 * 9 / 15, wav.length);
    }

    @Test public void rulesRefuseBadRequestsWithTheCodesOwnMessages() throws Exception {
        // Before any key is connected, chat is refused.
        assertEquals("เชื่อมคีย์ของโปรเจกต์ Free Tier ก่อนค่ะ", error("chat", chat("สวัสดี")));
        connect(KEY, true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two turns that end on an assistant turn are refused as a bad chat format.
        assertEquals("รูปแบบแชตไม่ถูกต้องค่ะ", error("chat", chat("สวัสดี", "ค่ะ")));
        // An empty message, one of 6001 characters and a first message from the assistant all get
        // the same too-long message.
        assertEquals("ข้อความยาวเกินไปค่ะ", error("chat", chat("")));
        assertEquals("ข้อความยาวเกินไปค่ะ", error("chat", chat("a".repeat(6001))));
        JSONObject wrongRole = chat("สวัสดี");
        wrongRole.getJSONArray("messages").getJSONObject(0).put("role", "assistant");
        assertEquals("ข้อความยาวเกินไปค่ะ", error("chat", wrongRole));

        assertEquals("รูปแบบเสียงไม่ถูกต้องค่ะ", error("transcribe", new JSONObject().put("mimeType", "audio/flac").put("audio", wav(100))));
        assertEquals("เสียงว่างหรือใหญ่เกิน 2 MB ค่ะ", error("transcribe", new JSONObject().put("mimeType", "audio/wav").put("audio", wav(20))));
        // Puck with an empty style is refused, while Leda with the same text and an empty style
        // passes validation and reaches the quota check below.
        assertEquals("ข้อความหรือบุคลิกเสียงไม่ถูกต้องค่ะ",
            error("speak", new JSONObject().put("text", "สวัสดี").put("voice", "Puck").put("style", "")));
    }

    @Test public void quotaAndBillingStopWithoutBuying() throws Exception {
        connect(KEY, true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        stub.stop();
        // With quota 0, the first request lifts the key's count to 1, which is more than 0, so the
        // stub answers 429.
        stub = GeminiStub.start(0, false);
        assertEquals("โควตาฟรีเต็มค่ะ พักแล้วลองใหม่ ไม่มีการซื้อเพิ่ม", error("chat", chat("สวัสดี")));
        assertEquals("โควตาเสียงฟรีเต็มค่ะ รอแล้วลองใหม่ ไม่มีการซื้อเพิ่ม",
            error("speak", new JSONObject().put("text", "สวัสดี").put("voice", "Leda").put("style", "")));
        stub.stop();
        // With billing on, the stub answers 402; Nol then drops the free-tier confirmation, so
        // status is no longer ready.
        stub = GeminiStub.start(20, true);
        assertEquals("บริการขอชำระเงินค่ะ น้อลหยุดแล้ว ไม่มีการซื้อโควตา", error("chat", chat("สวัสดี")));
        assertFalse(activity.getSharedPreferences("nol-ai", 0).getBoolean("free-confirmed", true));
        assertFalse(ready());
    }

    static JSONObject chat(String... turns) throws Exception {
        JSONArray messages = new JSONArray();
        for (int i = 0; i < turns.length; i++) {
            messages.put(new JSONObject().put("role", i % 2 == 0 ? "user" : "assistant").put("text", turns[i]));
        }
        return new JSONObject().put("messages", messages);
    }

    static String wav(int bytes) {
        // All-zero bytes with RIFF at offset 0 and WAVE at offset 8; bytes must be at least 12 for
        // both copies to fit.
        byte[] wav = new byte[bytes];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVE".getBytes(), 0, wav, 8, 4);
        return Base64.encodeToString(wav, Base64.NO_WRAP);
    }
}
