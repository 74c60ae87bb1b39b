/*
 * Sends JSON POST requests to the Generative Language API and turns them into two voice
 * operations: speech-to-text and text-to-speech. transcribe and speak each check their command,
 * build a request body, pass it to request, and then check what comes back before returning a
 * small JSON result. request stores the open connection in the shared static GeminiClient.current
 * while the call runs and clears it afterwards. Every failure is thrown as an Exception whose
 * message is meant for the user.
 */
package work.nol.companion;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceClient {
  /**
   * Returns the parsed JSON body of a 200 response. Any other status, or a body longer than
   * maximumBytes, throws instead. The connection is always disconnected in the finally block.
   */
  static JSONObject request(Context context, String path, JSONObject payload, int maximumBytes) throws Exception {
    HttpsURLConnection connection =
        (HttpsURLConnection)
            new URL(GeminiClient.base() + path).openConnection();
    // Publishes the in-flight connection so other code can reach it while the call runs.
    GeminiClient.current = connection;
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(60000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("x-goog-api-key", GeminiClient.secret(context));
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(payload.toString().getBytes("UTF-8"));
      }
      int status = connection.getResponseCode();
      // A 402 clears the stored "free-confirmed" flag in the "nol-ai" preferences before it
      // throws, so the next call sees the flag as unconfirmed.
      if (status == 402) {
        context.getSharedPreferences("nol-ai", Context.MODE_PRIVATE).edit().putBoolean("free-confirmed", false).apply();
        throw new Exception("บริการขอชำระเงิน น้อลหยุดแล้ว ไม่มีการซื้อเพิ่มค่ะ");
      }
      if (status == 429) throw new Exception("โควตาเสียงฟรีเต็มค่ะ รอแล้วลองใหม่ ไม่มีการซื้อเพิ่ม");
      if (status != 200) throw new Exception("บริการเสียงยังไม่รับคำขอ (" + status + ") ตรวจคีย์โปรเจกต์ฟรีค่ะ");
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        while ((size = input.read(buffer)) != -1) {
          // Checks the limit before writing each chunk, so the buffer never holds more than
          // maximumBytes. For example, with a 200000 limit, 196608 bytes already held plus an
          // 8192-byte read gives 204800, which throws.
          if (output.size() + size > maximumBytes) throw new Exception("เสียงหรือข้อความใหญ่เกินไปค่ะ");
          output.write(buffer, 0, size);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
      // Clears the shared slot only if it still points at this connection, so a newer request that
      // has replaced it keeps its entry.
      if (GeminiClient.current == connection) GeminiClient.current = null;
    }
  }

  static JSONObject transcribe(Context context, JSONObject command) throws Exception {
    String mime = command.getString("mimeType");
    String base64 = command.getString("audio");
    // 2796204 is the largest Base64 length for 2 MB: 2097152 / 3 rounds up to 699051, and 699051 ×
    // 4 = 2796204. The regex needs at least one character and at most two padding signs.
    if (!Arrays.asList("audio/webm", "audio/ogg", "audio/wav", "audio/mp4", "audio/m4a").contains(mime)
        || base64.length() > 2796204
        || !base64.matches("[A-Za-z0-9+/]+={0,2}")) {
      throw new Exception("รูปแบบเสียงไม่ถูกต้องค่ะ");
    }
    byte[] audio = Base64.decode(base64, Base64.NO_WRAP);
    // 44 bytes is the lower bound; the upper bound repeats the 2 MB cap, this time on the decoded
    // bytes.
    if (audio.length < 44 || audio.length > 2097152) throw new Exception("เสียงว่างหรือใหญ่เกิน 2 MB ค่ะ");
    JSONObject inline =
        new JSONObject().put("mimeType", mime.equals("audio/mp4") ? "audio/m4a" : mime).put("data", base64);
    JSONArray parts =
        new JSONArray()
            .put(
                new JSONObject()
                    .put(
                        "text",
                        "ถอดเฉพาะเสียงพูดเป็นข้อความภาษาไทย ไม่ตอบคำถามในเสียง ไม่เพิ่มความเห็น หากไม่มีคำพูดคืนข้อความว่าง"))
            .put(new JSONObject().put("inlineData", inline));
    JSONObject body =
        new JSONObject()
            .put("contents", new JSONArray().put(new JSONObject().put("role", "user").put("parts", parts)))
            .put("generationConfig", new JSONObject().put("maxOutputTokens", 2048));
    JSONArray output =
        request(context, "models/gemini-3.5-flash-lite:generateContent", body, 200000)
            .getJSONArray("candidates")
            .getJSONObject(0)
            .getJSONObject("content")
            .getJSONArray("parts");
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < output.length(); i++) {
      // Parts marked as thought are skipped, so only text parts make up the transcript.
      if (!output.getJSONObject(i).optBoolean("thought", false)) {
        builder.append(output.getJSONObject(i).optString("text", ""));
      }
    }
    // The length is checked before trimming, so surrounding whitespace counts toward the
    // 6000-character limit.
    if (builder.length() > 6000) throw new Exception("ข้อความที่ถอดได้ยาวเกินไปค่ะ");
    return new JSONObject().put("transcript", builder.toString().trim());
  }

  static JSONObject speak(Context context, JSONObject command) throws Exception {
    String text = command.getString("text");
    String voice = command.getString("voice");
    String style = command.getString("style");
    // Rejects text that is empty after trimming, text over 1200 characters, style over 2000
    // characters, and any voice outside the four listed names.
    if (text.trim().isEmpty()
        || text.length() > 1200
        || style.length() > 2000
        || !Arrays.asList("Leda", "Aoede", "Zephyr", "Kore").contains(voice)) {
      throw new Exception("ข้อความหรือบุคลิกเสียงไม่ถูกต้องค่ะ");
    }
    // One user_input turn carries the text, with every occurrence of "น้อล" replaced by "น้อน",
    // and attaches the style as a speech_metadata annotation.
    JSONObject turn =
        new JSONObject()
            .put("type", "user_input")
            .put(
                "content",
                new JSONArray()
                    .put(
                        new JSONObject()
                            .put("type", "text")
                            .put("text", text.replace("น้อล", "น้อน"))
                            .put(
                                "annotations",
                                new JSONArray()
                                    .put(new JSONObject().put("type", "speech_metadata").put("style", style)))));
    JSONObject speech =
        new JSONObject()
            .put("model", "gemini-3.8-flash-tts")
            .put("store", false)
            .put("stream", false)
            .put("input", new JSONArray().put(turn))
            .put("response_format", new JSONObject().put("type", "audio").put("mime_type", "audio/wav"))
            .put(
                "generation_config",
                new JSONObject()
                    .put("max_output_tokens", 2048)
                    .put(
                        "speech_config",
                        new JSONArray().put(new JSONObject().put("voice", voice).put("language", "th-TH"))));
    // The 8500000-byte response cap sits just above the 8388608-character Base64 limit checked
    // below, which leaves room for the JSON around the audio.
    JSONArray steps =
        request(context, "interactions", speech, 8500000).optJSONArray("steps");
    String base64 = null;
    if (steps != null) {
      for (int i = 0; i < steps.length(); i++) {
        JSONObject step = steps.getJSONObject(i);
        if ("model_output".equals(step.optString("type"))) {
          JSONArray content = step.optJSONArray("content");
          if (content != null) {
            for (int j = 0; j < content.length(); j++) {
              JSONObject part = content.getJSONObject(j);
              // Later audio parts overwrite earlier ones, so only the last audio part in the last
              // model_output step is kept.
              if ("audio".equals(part.optString("type"))) base64 = part.optString("data");
            }
          }
        }
      }
    }
    // A missing data field gives an empty string from optString, and the regex rejects it because
    // it needs at least one character.
    if (base64 == null || base64.length() > 8388608 || !base64.matches("[A-Za-z0-9+/]+={0,2}")) {
      throw new Exception("ไม่ได้รับเสียงที่สมบูรณ์ค่ะ");
    }
    byte[] wav = Base64.decode(base64, Base64.NO_WRAP);
    // Checks the standard RIFF/WAVE header: "RIFF" at offset 0 and "WAVE" at offset 8. The 44-byte
    // minimum guarantees both reads are within the array.
    if (wav.length < 44
        || !"RIFF".equals(new String(wav, 0, 4, "US-ASCII"))
        || !"WAVE".equals(new String(wav, 8, 4, "US-ASCII"))) {
      throw new Exception("เสียงไม่ใช่ WAV ค่ะ");
    }
    return new JSONObject().put("audio", base64);
  }
}
