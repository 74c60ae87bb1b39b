/*
 * Stand-in for Gemini's web API, which is out of reach here: a small HTTPS server on localhost
 * (certificate: the trust store stubs/localhost.p12 that the build names) that wants an
 * x-goog-api-key and answers from the request it gets. models/{model}:generateContent gives a
 * transcript of inline audio, a recap object that fits the sent responseJsonSchema, or an answer
 * built from the last user message; interactions gives a PCM WAV whose length follows the text.
 * Each key has a free quota, past which it answers 429; a project that needs billing gets 402.
 */
package work.nol.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeminiStub {
    final HttpsServer server;
    final int quota;
    final boolean billing;
    final Map<String, Integer> used = new ConcurrentHashMap<>();
    /** The last request body, as the app sent it. */
    public volatile JSONObject lastRequest;

    GeminiStub(int quota, boolean billing) throws Exception {
        this.quota = quota;
        this.billing = billing;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1beta/", this::handle);
        server.start();
    }

    /** Starts the stand-in and points the app's setting nol.gemini.base at it. */
    public static GeminiStub start(int quota, boolean billing) throws Exception {
        GeminiStub stub = new GeminiStub(quota, billing);
        System.setProperty("nol.gemini.base", "https://localhost:" + stub.server.getAddress().getPort() + "/v1beta/");
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String key = exchange.getRequestHeaders().getFirst("x-goog-api-key"), path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try {
            lastRequest = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // This stub takes any non-empty key and counts quota per key string; the real Gemini
            // API rejects keys it did not issue.
            if (key == null || key.isEmpty()) {
                status = 403;
                answer = error("API key missing");
            } else if (billing) {
                status = 402;
                answer = error("billing required");
            } else if (used.merge(key, 1, Integer::sum) > quota) {
                status = 429;
                answer = error("free quota exhausted");
            } else if (path.endsWith(":generateContent")) {
                answer = generate(lastRequest);
            } else if (path.endsWith("/interactions")) {
                answer = speech(lastRequest);
            } else {
                status = 404;
                answer = error("no such method");
            }
        } catch (Exception bad) {
            status = 400;
            answer = error(bad.toString());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject error(String message) {
        return new JSONObject(Map.of("error", new JSONObject(Map.of("message", message))));
    }

    static JSONObject generate(JSONObject request) throws Exception {
        JSONArray contents = request.getJSONArray("contents");
        // The model name in the path is never read here, so every model gets the same answer,
        // unlike the real service.
        JSONArray parts = contents.getJSONObject(contents.length() - 1).getJSONArray("parts");
        JSONObject config = request.getJSONObject("generationConfig");
        JSONObject audio = parts.getJSONObject(parts.length() - 1).optJSONObject("inlineData");
        String text;
        if (audio != null) {
            text = "ได้ยินเสียง " + Base64.getDecoder().decode(audio.getString("data")).length + " ไบต์";
        } else if ("application/json".equals(config.optString("responseMimeType"))) {
            text = recap(new JSONArray(parts.getJSONObject(0).getString("text")),
                config.getJSONObject("responseJsonSchema")).toString();
        } else {
            text = "คำตอบที่ " + (contents.length() + 1) / 2 + ": " + parts.getJSONObject(0).getString("text");
        }
        // One character stands for one token.
        int limit = config.optInt("maxOutputTokens", Integer.MAX_VALUE);
        // A thought part is always sent first here, whether or not the request asks for thoughts;
        // the real API returns thought parts only when includeThoughts is set.
        JSONArray output = new JSONArray().put(new JSONObject().put("text", "กำลังคิด").put("thought", true))
            .put(new JSONObject().put("text", text.substring(0, Math.min(limit, text.length()))));
        return new JSONObject().put("candidates", new JSONArray().put(new JSONObject()
            .put("content", new JSONObject().put("role", "model").put("parts", output))
            .put("finishReason", text.length() > limit ? "MAX_TOKENS" : "STOP")));
    }

    /** Turns the user's T-refs into decisions, or open questions where the turn asks. */
    static JSONObject recap(JSONArray turns, JSONObject schema) throws Exception {
        JSONArray decisions = new JSONArray(), questions = new JSONArray();
        String title = "";
        for (int i = 0; i < turns.length(); i++) {
            JSONObject turn = turns.getJSONObject(i);
            String text = turn.getString("text");
            if (!"user".equals(turn.getString("role"))) continue;
            if (title.isEmpty()) title = text.substring(0, Math.min(80, text.length()));
            JSONArray list = text.contains("?") || text.contains("ไหม") ? questions : decisions;
            if (list.length() < 4) list.put(new JSONObject().put("text", text.substring(0, Math.min(200, text.length())))
                .put("ref", turn.getString("ref")).put("quote", text.substring(0, Math.min(120, text.length()))));
        }
        JSONObject recap = new JSONObject().put("title", title)
            .put("summary", "คุยกัน " + turns.length() + " ข้อความ ตัดสินใจ " + decisions.length()
                + " เรื่อง ค้าง " + questions.length() + " เรื่อง")
            .put("decisions", decisions).put("openQuestions", questions);
        // Only the top-level required names are checked here; the real service shapes the whole
        // output to the schema.
        JSONArray required = schema.getJSONArray("required");
        for (int i = 0; i < required.length(); i++) {
            if (!recap.has(required.getString(i))) throw new Exception("schema wants " + required.getString(i));
        }
        return recap;
    }

    /** A 440 Hz tone, 24 kHz 16-bit mono, a fifteenth of a second for each character. */
    static JSONObject speech(JSONObject request) throws Exception {
        String text = request.getJSONArray("input").getJSONObject(0).getJSONArray("content").getJSONObject(0).getString("text");
        int rate = 24000, samples = rate * text.length() / 15;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        JSONObject audio = new JSONObject().put("type", "audio").put("mime_type", "audio/wav")
            .put("data", Base64.getEncoder().encodeToString(wav.array()));
        return new JSONObject().put("steps", new JSONArray().put(new JSONObject()
            .put("type", "model_output").put("content", new JSONArray().put(audio))));
    }
}
