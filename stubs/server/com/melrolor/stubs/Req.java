// Stand-in servers' helper: reads one request that the app sent (JSON, form or multipart body, or the query) into a
// flat map of strings, and answers with the SDK server's envelope.
package com.melrolor.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class Req {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    final String method;
    final String host;
    final String path;
    /** Every field sent, in the order sent; query fields first, then the body's. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** File parts of a multipart body, by field name. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final RecordedRequest raw;

    Req(RecordedRequest raw, String host, boolean decodeQuery) {
        this.raw = raw;
        this.method = raw.getMethod();
        this.host = host;
        // The target as the request line gives it: for a plain http:// request through the proxy it is the whole URL.
        String target = raw.getRequestLine().split(" ")[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        this.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            readPairs(target.substring(q + 1), decodeQuery);
        }
        byte[] body = raw.getBody().readByteArray();
        String type = raw.getHeader("Content-Type");
        if (body.length == 0) {
            return;
        }
        if (type != null && type.startsWith("multipart/")) {
            readMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            readPairs(new String(body, UTF8), true);
        } else {
            try {
                JSONObject json = new JSONObject(new String(body, UTF8));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                params.put("", new String(body, UTF8));
            }
        }
    }

    String get(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    /** Like the client's string joining: a field that was not sent reads as the text "null". */
    String orNull(String key) {
        return params.containsKey(key) ? params.get(key) : "null";
    }

    private void readPairs(String text, boolean decode) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode ? decode(key) : key, decode ? decode(value) : value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private void readMultipart(byte[] body, String boundary) {
        // Latin-1 keeps one char per byte, so offsets in the text are offsets in the bytes.
        String text = new String(body, LATIN1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) break;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(start, headersEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            if (fileName != null) {
                files.put(name, content);
                params.put(name, fileName);
            } else if (name != null) {
                params.put(name, new String(content, UTF8));
            }
            at = next + 2;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static String md5(String text) {
        return md5Bytes(text.getBytes(UTF8));
    }

    static String md5Bytes(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SDK's sorted signature: every non-empty field but sign, by key, "k=v&", then "secret=" and the secret. */
    String sortedSign(String secret) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("sign") && !entry.getValue().isEmpty()) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        return md5(text.append("secret=").append(secret).toString());
    }

    static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static MockResponse html(int code, String title, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                        + title + "</h3>" + body + "</body></html>");
    }

    /** Success: res_code "0"; the fields in top go to the top level (where the app reads them there) and data under data. */
    static MockResponse ok(JSONObject top, Object data) {
        try {
            JSONObject envelope = top == null ? new JSONObject() : new JSONObject(top.toString());
            envelope.put("res_code", "0");
            if (!envelope.has("err_msg")) envelope.put("err_msg", "成功");
            envelope.put("msg", envelope.getString("err_msg"));
            if (data != null) envelope.put("data", data);
            return json(envelope);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse refuse(String code, String message) {
        try {
            return json(new JSONObject().put("res_code", code).put("err_msg", message).put("msg", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
