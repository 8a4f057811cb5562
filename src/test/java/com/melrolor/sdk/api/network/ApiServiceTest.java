/*
 * Tests SdkPreferences and ApiService under Robolectric. Stored users and saved logins must not
 * appear as plain text in their SharedPreferences files, yet must read back intact. Request
 * signatures must come out as the expected MD5 strings. JsonResponseCallback must send a response
 * envelope to the right hooks on the right threads. Login requests are caught by Capture, which
 * keeps the built Request whatever the network does, so the sent body can be parsed and checked.
 */
package com.melrolor.sdk.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SdkPreferences prefs = SdkPreferences.getInstance();

    @Test
    public void storedUserAndSavedLoginsReadBackEncrypted() {
        Users user = new Users();
        user.setUserId("u42");
        user.setNickname("nick");
        user.setRegister(true);
        user.setVerifytime("t1");
        prefs.setUser(context, user);
        // The default "u42" makes the assert fail if the key is missing, so it proves both that
        // the value is stored and that the raw id is not in it.
        assertFalse(context.getSharedPreferences("gzyx_user.pref", Context.MODE_PRIVATE).getString("user", "u42").contains("u42"));
        Users back = prefs.getUser(context);
        assertEquals("u42", back.getUserId());
        assertEquals("nick", back.getNickname());
        assertTrue(back.isRegister());
        assertEquals("t1", back.getVerifytime());

        UserLogin account = new UserLogin();
        account.setUserName("alice");
        account.setUserPassword("pw");
        account.setSource("KD");
        account.setExtra("2024-01-01 10:00:00");
        prefs.setUserLogin(context, account);
        UserLogin qq = new UserLogin();
        qq.setOpenid("o1");
        qq.setSource("QQ");
        qq.setSex("1");
        qq.setExtra("2024-01-02 10:00:00");
        prefs.setUserLogin(context, qq);
        // Checks every value in the login file at once through the map's toString, so the account
        // name must not appear in any entry.
        assertFalse(context.getSharedPreferences("gzyx_user_login.pref", Context.MODE_PRIVATE).getAll().toString().contains("alice"));

        List<UserLogin> logins = prefs.getUserLoginList(context);
        assertEquals(2, logins.size());
        // newest first; the last saved one is the default
        assertEquals("o1", logins.get(0).getOpenid());
        assertEquals("1", logins.get(0).getSex());
        // Only the most recently saved login has keepLogin set; the older one at index 1 comes
        // back with its password but without that flag.
        assertTrue(logins.get(0).isKeepLogin());
        assertEquals("alice", logins.get(1).getUserName());
        assertEquals("pw", logins.get(1).getUserPassword());
        assertFalse(logins.get(1).isKeepLogin());
        assertEquals("o1", prefs.getDefaultUserLogin(context).getOpenid());
    }

    @Test
    public void requestsAreSigned() throws Exception {
        prefs.saveString(context, "gzyx_sign", "S3cret");
        prefs.saveString(context, "game_id", "g1");
        prefs.saveString(context, "channel_id", "c1");
        // sorted keys, empty values left out, secret last
        JSONObject params = new JSONObject().put("b", "2").put("a", 1).put("e", "").put("B", "x");
        // As the expected string shows, keys are ordered by char value, so the capital B comes
        // before a and b; e is dropped for its empty value.
        assertEquals(CommonUtils.md5("B=x&a=1&b=2&secret=S3cret"), ApiService.API.sign(context, params));

        UserLogin login = new UserLogin();
        login.setUserName("alice");
        login.setUserPassword("pw");
        login.setSource("KD");
        login.setIsLogin("1");
        Capture capture = new Capture();
        ApiService.API.loginByAccount(context, login, capture);
        // body() blocks until ApiService has handed the call to Capture, then parses the JSON that
        // was sent.
        JSONObject sent = capture.body();
        // a login signs without its source, which Java writes as "null"
        assertEquals(CommonUtils.md5("alice" + "g1" + "c1" + "null" + "S3cret"), sent.getString("sign"));
        // The stored secret only feeds the sign: it is kept out of the body, the source is not
        // sent, and is_login goes out as set.
        assertFalse(sent.has("source"));
        assertFalse(sent.has("gzyx_sign"));
        assertEquals("1", sent.getString("is_login"));

        // a QQ or WeChat login signs with the secret but does not send it
        UserLogin qq = new UserLogin();
        qq.setOpenid("o1");
        qq.setSource("QQ");
        capture = new Capture();
        ApiService.API.loginByAuth(context, qq, capture);
        sent = capture.body();
        // Here the source takes part in the sign: QQ sits between the channel id and the secret in
        // the hashed string.
        assertEquals(CommonUtils.md5("o1" + "g1" + "c1" + "QQ" + "S3cret"), sent.getString("sign"));
        assertFalse(sent.has("gzyx_sign"));
    }

    @Test
    public void envelopeIsRouted() throws Exception {
        // Success: parseData runs on the worker thread that delivered the response, onSuccess is
        // posted to the main thread, and onFinish comes last.
        assertEquals(Arrays.asList("parse off main", "success d on main", "finish"),
                route("{\"res_code\":\"0\",\"data\":\"d\"}"));
        // A res_code of 10 goes to onJsonResult with the whole envelope; neither parseData nor
        // onSuccess is reached.
        assertEquals(Arrays.asList("refused wrong password", "finish"),
                route("{\"res_code\":\"10\",\"err_msg\":\"wrong password\"}"));
        // A body that is not JSON reaches onError; in all three cases onFinish still comes last.
        assertEquals(Arrays.asList("error", "finish"), route("<html>502</html>"));
    }

    /**
     * Feeds one 200 response with the given body to a JsonResponseCallback that logs each hook it
     * reaches, in order, and notes the thread where parsing and success ran.
     */
    private List<String> route(String body) throws Exception {
        final List<String> calls = new ArrayList<>();
        final JsonResponseCallback<String> callback = new JsonResponseCallback<String>() {
            @Override
            protected String parseData(JSONObject json) {
                calls.add("parse " + (isMain() ? "on main" : "off main"));
                return json.optString("data");
            }

            @Override
            protected void onSuccess(String data) {
                calls.add("success " + data + (isMain() ? " on main" : " off main"));
            }

            @Override
            protected void onJsonResult(JSONObject json) {
                calls.add("refused " + json.optString("err_msg"));
            }

            @Override
            protected void onError(String msg) {
                calls.add("error");
            }

            @Override
            protected void onFinish() {
                calls.add("finish");
            }
        };
        final Response response = new Response.Builder()
                .request(new Request.Builder().url("https://app.gamesdk.example/x").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The Call is passed as null, so only the Response drives the routing.
                callback.onResponse(null, response);
            }
        });
        worker.start();
        // join makes sure the worker's own calls are logged before idle() runs whatever it posted
        // to the main looper.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Keeps the request that ApiService built, whether or not it reached a server.
     */
    private static class Capture extends JsonResponseCallback<Object> {
        /**
         * A count of one: each Capture watches a single request, which is why a new Capture is
         * made for every call.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Request request;

        JSONObject body() throws Exception {
            // Fails the test if neither callback fired within 30 s; after that, request is set,
            // because each callback counts the latch down only after assigning it.
            assertTrue(done.await(30, TimeUnit.SECONDS));
            Buffer buffer = new Buffer();
            // The request body is written into an Okio Buffer so that it can be read back as UTF-8
            // JSON.
            request.body().writeTo(buffer);
            return new JSONObject(buffer.readUtf8());
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Neither override calls the base class, so the envelope routing never runs here and
            // the empty hooks below only satisfy the abstract methods.
            request = call.request();
            done.countDown();
        }

        @Override
        public void onResponse(Call call, Response response) {
            request = call.request();
            done.countDown();
        }

        @Override
        protected Object parseData(JSONObject json) {
            return json;
        }

        @Override
        protected void onSuccess(Object data) {
        }

        @Override
        protected void onJsonResult(JSONObject json) {
        }

        @Override
        protected void onError(String msg) {
        }

        @Override
        protected void onFinish() {
        }
    }
}
