// Stands in for the tracking SDK's server (tracking.example): keeps every event request it gets, with its fields
// decoded from the query (and body), and gives each visitor a session cookie, as EventTracker reads it.
package com.melrolor.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

final class TrackingServer {
    final List<Map<String, String>> events = new ArrayList<>();

    synchronized MockResponse handle(Req r) {
        Map<String, String> event = new LinkedHashMap<>(r.params);
        event.put("method", r.method);
        event.put("path", r.path);
        events.add(event);
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"code\":0}");
        String cookie = r.raw.getHeader("Cookie");
        if (cookie == null || !cookie.contains("sessionid=")) {
            response.addHeader("Set-Cookie", "sessionid=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        }
        return response;
    }
}
