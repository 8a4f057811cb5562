// Stands in for the SDK's own server: the app, login, pay, h5api, ad and kefu hosts under gamesdk.example and the two
// AppCatch/add log hosts (app.sdk-host.example, api.example). Accounts, SMS codes, user keys, phones, real names,
// messages, notices, FAQ, share data, the game list, versions, orders, game records, ad reports, uploads and logs
// are kept in memory; each request's signature is checked with the game's secret from the app's gz_config.properties.
package com.melrolor.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

final class SdkServer {
    /** The fixed key the client signs the customer-service connect with (ApiService.connectCustomerService). */
    private static final String KEFU_KEY = "KEFU_SECRET_PLACEHOLDER";
    private static final String APP = "https://app.gamesdk.example";

    static final class Account {
        final int id;
        String name;
        String password;
        String phone = "";
        final String source;
        String openid = "";
        String unionid = "";
        String nickname = "";
        String headimgurl = "";
        String idName = "";
        String idCard = "";
        String userKey;
        boolean phoneVerified;
        String serverId;

        Account(int id, String name, String password, String source) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.source = source;
        }
    }

    static final class Order {
        final String id;
        final Map<String, String> params;
        boolean paid;

        Order(String id, Map<String, String> params) {
            this.id = id;
            this.params = params;
        }
    }

    final String gameId;
    final String channelId;
    private final String secret;
    private final SecureRandom random = new SecureRandom();
    private final PushSocket socket;
    private final FileHost files;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> userKeys = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> unusedSmsCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> notices = new ArrayList<>();
    private final Map<Integer, Set<Integer>> readMessages = new HashMap<>();
    private final Map<Integer, Set<Integer>> readNotices = new HashMap<>();
    private final List<JSONObject> faq = new ArrayList<>();
    private final List<JSONObject> games = new ArrayList<>();
    final JSONObject initData;
    JSONObject latestVersion;
    boolean askRealName;
    boolean forceRealName;
    final List<Map<String, String>> uploadedLogs = new ArrayList<>();
    final Map<String, Integer> kefuConnections = new HashMap<>();
    private int nextId = 100001;

    SdkServer(String gameId, String channelId, String secret, PushSocket socket, FileHost files) {
        this.gameId = gameId;
        this.channelId = channelId;
        this.secret = secret;
        this.socket = socket;
        this.files = files;
        try {
            initData = new JSONObject()
                    .put("app_setting", new JSONObject().put("qq_appid", "1101000001").put("wx_appid", "wx5a1d0c3e7b9f2468")
                            .put("wx_appsecret", hex(16)))
                    .put("all_setting", new JSONObject().put("k_gzyx_game_updata_log_user_id", ""));
            addMessage("欢迎来到游戏", "新手礼包已发放，请在礼包中心领取。", "<p>新手礼包已发放，请在<b>礼包中心</b>领取。</p>");
            addMessage("维护公告", "服务器将于周四凌晨维护两小时。", "<p>服务器将于周四凌晨维护两小时，届时无法登录。</p>");
            faq.add(new JSONObject().put("id", "1").put("question", "忘记密码怎么办？")
                    .put("answer", "在登录页点击“忘记密码”，用绑定的手机号接收验证码后设置新密码。"));
            faq.add(new JSONObject().put("id", "2").put("question", "充值未到账怎么办？")
                    .put("answer", "请耐心等待几分钟；若仍未到账，请联系在线客服并提供订单号。"));
            faq.add(new JSONObject().put("id", "3").put("question", "如何绑定手机？")
                    .put("answer", "在用户中心点击绑定手机，输入手机号与验证码即可。"));
            addGame("星海征途", "com.example.game.starsea", 3, "1.2.0", "角色扮演", "扬帆星海，征服宇宙");
            addGame("三国跑跑", "com.example.game.runner", 7, "2.0.1", "休闲跑酷", "一路狂奔，收集粮草");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what tests set up ----

    synchronized int addAccount(String name, String password, String phone) {
        Account a = new Account(nextId++, name, password, phone != null && phone.equals(name) ? "SJ" : "KD");
        a.phone = phone == null ? "" : phone;
        accounts.add(a);
        return a.id;
    }

    synchronized int addMessage(String title, String desc, String content) throws JSONException {
        int id = messages.size() + 1;
        messages.add(new JSONObject().put("id", id).put("title", title).put("desc", desc).put("type", "1")
                .put("content", content).put("create_time", now()));
        // Bound push sockets hear the new unread count of their user.
        for (Map.Entry<String, Integer> c : kefuConnections.entrySet()) {
            socket.send(c.getKey(), new JSONObject().put("msgtype", "message").put("number", unread(c.getValue())).toString());
        }
        return id;
    }

    synchronized int addNotice(String title, String message, String webUrl) throws JSONException {
        int id = notices.size() + 1;
        JSONObject notice = new JSONObject().put("id", String.valueOf(id)).put("title", title).put("message", message)
                .put("open_way", webUrl == null ? 1 : 2);
        if (webUrl != null) notice.put("web_url", webUrl);
        notices.add(notice);
        return id;
    }

    synchronized void addGame(String name, String pkg, int versionCode, String versionName, String type, String subtitle)
            throws JSONException {
        byte[] apk = FileHost.apk(pkg, versionCode, versionName);
        String file = "/games/" + pkg + "-" + versionName + ".apk";
        files.put("dl.gamesdk.example" + file, apk);
        games.add(new JSONObject().put("icon", "https://img.gamesdk.example/icon/" + pkg + ".png").put("name", name)
                .put("subtitle", subtitle).put("game_type", type).put("size", String.format("%.3f", apk.length / 1048576.0))
                .put("download_url", "https://dl.gamesdk.example" + file).put("game_package", pkg)
                .put("game_version", versionName).put("file_md5", Req.md5Bytes(apk)));
    }

    synchronized void offerUpdate(String pkg, int versionCode, String versionName, boolean force, String content)
            throws JSONException {
        String file = "/update/" + pkg + "-" + versionName + ".apk";
        files.put("dl.gamesdk.example" + file, FileHost.apk(pkg, versionCode, versionName));
        latestVersion = new JSONObject().put("version", versionName).put("force_update", force ? 1 : 0)
                .put("download_url", "https://dl.gamesdk.example" + file).put("update_content", content);
    }

    synchronized boolean setOrderPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            // The cashier page may never have been loaded (no web engine in tests): the order is known from now on.
            order = new Order(orderId, new HashMap<String, String>());
            orders.put(orderId, order);
        }
        boolean was = order.paid;
        order.paid = true;
        return !was;
    }

    synchronized Account account(String nameOrPhone) {
        if (nameOrPhone.isEmpty()) return null;
        for (Account a : accounts) {
            if (nameOrPhone.equals(a.name) || nameOrPhone.equals(a.phone)) return a;
        }
        return null;
    }

    // ---- the endpoints ----

    synchronized MockResponse handle(String route, Req r) throws JSONException {
        switch (route) {
            case "/app/InstallData/userInstall":
                if (!signed(r, r.get("game_id") + r.get("channel_id") + r.get("device_id") + secret)) return badSign();
                return Req.ok(new JSONObject().put("channel_id", r.get("channel_id")), new JSONObject().put("channel_id", r.get("channel_id")));
            case "/app/Version/lastest":
                if (latestVersion == null || compareVersions(latestVersion.getString("version"), r.get("app_version")) <= 0) {
                    return Req.refuse("1", "已是最新版本");
                }
                return Req.ok(latestVersion, latestVersion);
            case "/app/AppInit/dynamicInitData":
                return Req.ok(null, initData);
            case "/ad/appClick/click":
            case "/ad/promotion/convert_log":
            case "/app/GameClientData/record":
            case "/h5api/Player/iosSdkCreateRole":
                return record(route, r);
            case "/login/AuthLogin/login":
                return authLogin(r);
            case "/login/AccountLogin/login":
                return accountLogin(r);
            case "/login/Sms/smsSend":
                if (!signed(r, r.get("user_name") + r.get("timestamp") + r.get("game_id") + secret)) return badSign();
                if (!r.get("user_name").matches("1\\d{10}")) return Req.refuse("1", "手机号格式不正确");
                issueCode(r.get("user_name"));
                return Req.ok(null, null);
            case "/login/Account/changePassword":
                return resetPassword(r);
            case "/app/AuthIdCard/auth":
                return realName(r);
            case "/app/Share/shareContent": {
                JSONObject share = new JSONObject().put("title", "一起来玩星海征途").put("text", "我在玩一款好游戏，快来一起玩吧！")
                        .put("title_url", APP + "/Share/download?game_id=" + r.get("game_id"))
                        .put("share_image_url", "https://img.gamesdk.example/share/icon.png")
                        .put("share_qrcode", "https://img.gamesdk.example/share/qrcode.png");
                return Req.ok(share, share);
            }
            case "/app/payOrder/getOrderStateById": {
                if (!signed(r, r.get("order_id") + r.get("user_id") + r.get("timestamp") + secret)) return badSign();
                Order order = orders.get(r.get("order_id"));
                String owner = order == null ? null : order.params.get("user_id");
                if (order == null || (owner != null && !owner.equals(r.get("user_id")))) return Req.refuse("1", "订单不存在");
                return Req.ok(null, new JSONObject().put("order_id", order.id).put("status", order.paid ? "1" : "0"));
            }
            case "/app/game/gameDownload": {
                if (!r.get("sign").equals(r.sortedSign(secret))) return badSign();
                int page = Integer.parseInt(r.get("page").isEmpty() ? "1" : r.get("page"));
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * 10; i >= 0 && i < Math.min(games.size(), page * 10); i++) list.put(games.get(i));
                return Req.ok(null, list);
            }
            case "/login/account/getUserInfo":
                return userInfo(r);
            case "/login/account/sendPhoneVerifyCode":
            case "/login/account/setPhoneNumber":
            case "/login/account/verifyUserPhone":
            case "/login/account/changePasswordWithOld":
            case "/login/account/addFeedback":
                return withUserKey(route, r);
            case "/app/fqa/service":
                return faqList(r);
            case "/app/upload/image":
                return uploadImage(r);
            case "/login/message/getPopMsg":
            case "/login/message/readPopMsg":
            case "/login/message/getUserMsg":
            case "/login/message/readUserMsg":
                return messages(route, r);
            case "/kefu/index.php/Sdk/Client/sdkconnect": {
                if (!signed(r, r.get("user_id") + r.get("cid") + r.get("timestamp") + KEFU_KEY)) return badSign();
                Account a = byId(r.get("user_id"));
                if (a == null || !socket.has(r.get("cid"))) return Req.refuse("1", "连接不存在");
                kefuConnections.put(r.get("cid"), a.id);
                return Req.ok(null, null);
            }
            case "app.sdk-host.example/AppCatch/add":
            case "api.example/AppCatch/add":
            case "/app/AppCatch/add": {
                if (!signed(r, r.get("user_id") + r.get("game_id") + r.get("channel_id") + r.get("timestamp") + secret)) return badSign();
                if (r.get("content").isEmpty()) return Req.refuse("1", "日志内容为空");
                uploadedLogs.add(new LinkedHashMap<>(r.params));
                return Req.ok(null, null);
            }
            default:
                return page(route, r);
        }
    }

    private MockResponse record(String route, Req r) throws JSONException {
        // The request itself is kept by StandInServer; role and game records also tell the account its game server.
        Account a = byId(r.get("user_id"));
        if (a != null && !r.get("server_id").isEmpty()) a.serverId = r.get("server_id");
        return Req.ok(null, new JSONObject(r.params));
    }

    private MockResponse authLogin(Req r) throws JSONException {
        String source = r.get("source");
        if (!signed(r, r.get("openid") + r.get("game_id") + r.get("channel_id") + source + secret)) return badSign();
        if (r.get("openid").isEmpty() || !(source.equals("QQ") || source.equals("WX"))) return Req.refuse("1", "授权信息不完整");
        Account found = null;
        for (Account a : accounts) {
            if (a.source.equals(source) && (a.openid.equals(r.get("openid"))
                    || (!a.unionid.isEmpty() && a.unionid.equals(r.get("unionid"))))) found = a;
        }
        boolean created = found == null;
        if (created) {
            found = new Account(nextId++, "", "", source);
            found.openid = r.get("openid");
            accounts.add(found);
        }
        if (!r.get("unionid").isEmpty()) found.unionid = r.get("unionid");
        if (!r.get("nickname").isEmpty()) found.nickname = r.get("nickname");
        if (!r.get("headimgurl").isEmpty()) found.headimgurl = r.get("headimgurl");
        return loggedIn(found, created);
    }

    private MockResponse accountLogin(Req r) throws JSONException {
        // A login sends no source; the client signs the missing value as the text "null".
        if (!signed(r, r.get("user_name") + r.get("game_id") + r.get("channel_id") + r.orNull("source") + secret)) {
            return badSign();
        }
        String name = r.get("user_name");
        String password = r.get("user_password");
        if ("1".equals(r.get("is_login"))) {
            // A saved account's login screen fills in the md5 of its password (the saved record's user id).
            Account a = account(name);
            if (a == null || a.password.isEmpty() || !(a.password.equals(password) || Req.md5(a.password).equals(password))) {
                return Req.refuse("1", "账号或密码错误");
            }
            return loggedIn(a, false);
        }
        if (name.isEmpty() || password.length() < 6) return Req.refuse("1", "账号或密码格式不正确");
        if (account(name) != null) return Req.refuse("1", "该账号已被注册");
        Account a;
        if ("SJ".equals(r.get("source"))) {
            if (!name.matches("1\\d{10}")) return Req.refuse("1", "手机号格式不正确");
            if (!unusedSmsCodes.containsKey(name)) return Req.refuse("10", "请先获取验证码");
            if (!useCode(name, r.get("verify_code"))) return Req.refuse("1", "验证码错误");
            a = new Account(nextId++, name, password, "SJ");
            a.phone = name;
        } else {
            if (!name.matches("[A-Za-z0-9_]{4,20}")) return Req.refuse("1", "账号需为4-20位字母或数字");
            a = new Account(nextId++, name, password, "KD");
        }
        accounts.add(a);
        return loggedIn(a, true);
    }

    private MockResponse resetPassword(Req r) throws JSONException {
        if (!signed(r, r.get("user_name") + r.get("verify_code") + secret)) return badSign();
        Account a = account(r.get("user_name"));
        if (a == null || a.phone.isEmpty()) return Req.refuse("1", "该手机号未绑定账号");
        if (r.get("new_user_password").length() < 6) return Req.refuse("1", "密码长度不能少于6位");
        if (!useCode(a.phone, r.get("verify_code"))) return Req.refuse("1", "验证码错误");
        a.password = r.get("new_user_password");
        return loggedIn(a, false);
    }

    /** The login answer: the user's fields at the top level, where the client reads them, and again under data. */
    private MockResponse loggedIn(Account a, boolean registered) throws JSONException {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String uid = String.valueOf(a.id);
        JSONObject user = new JSONObject().put("user_id", uid).put("source", a.source).put("is_register", registered)
                .put("game_url", "https://h5api.gamesdk.example/Game/play?game_id=" + gameId + "&user_id=" + uid
                        + "&timestamp=" + time + "&sign=" + Req.md5(uid + gameId + time + secret))
                .put("timestamp", time).put("sign", Req.md5(uid + time + secret))
                .put("verifytime", time).put("verifysign", Req.md5(uid + realNameStatus(a) + time + secret))
                .put("idcard_status", realNameStatus(a)).put("idcard_force_verify", forceRealName ? "1" : "0")
                .put("reg_id", uid);
        // An account without a nickname of its own is greeted by its account name.
        user.put("nickname", a.nickname.isEmpty() ? a.name : a.nickname);
        if (!a.headimgurl.isEmpty()) user.put("headimgurl", a.headimgurl);
        if (!a.unionid.isEmpty()) user.put("unionid", a.unionid);
        return Req.ok(user, user);
    }

    private String realNameStatus(Account a) {
        return !a.idCard.isEmpty() ? "3" : askRealName ? "1" : "0";
    }

    private MockResponse realName(Req r) throws JSONException {
        if (!signed(r, r.get("name") + r.get("id_card") + secret)) return badSign();
        Account a = byId(r.get("user_id"));
        if (a == null) return Req.refuse("1", "用户不存在");
        if (!a.idCard.isEmpty()) return Req.refuse("1", "该账号已实名认证");
        if (r.get("name").trim().length() < 2 || !validIdCard(r.get("id_card"))) return Req.refuse("1", "姓名或身份证号码不正确");
        a.idName = r.get("name").trim();
        a.idCard = r.get("id_card").toUpperCase();
        return Req.ok(new JSONObject().put("err_msg", "实名认证成功"), null);
    }

    /** Mainland ID number: 17 digits and the ISO 7064 check character. */
    static boolean validIdCard(String id) {
        if (id == null || !id.matches("\\d{17}[0-9Xx]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private MockResponse userInfo(Req r) throws JSONException {
        String name = r.get("user_name");
        if (!signed(r, name + r.get("game_id") + r.get("timestamp") + secret)) return badSign();
        Account a = null;
        for (Account x : accounts) {
            if (!name.isEmpty() && (name.equals(x.name) || name.equals(x.phone) || name.equals(x.unionid) || name.equals(x.openid))) {
                a = x;
            }
        }
        if (a == null) return Req.refuse("1", "用户不存在");
        if (a.userKey == null) {
            a.userKey = hex(16);
            userKeys.put(a.userKey, a);
        }
        boolean vip = false;
        for (Order o : orders.values()) vip |= o.paid && String.valueOf(a.id).equals(o.params.get("user_id"));
        JSONObject data = new JSONObject().put("user_id", String.valueOf(a.id)).put("user_name", a.name)
                .put("user_key", a.userKey).put("is_vip", vip ? "1" : "0").put("openid", a.phone)
                .put("idcard_status", realNameStatus(a)).put("id_name", a.idName)
                .put("id_card", a.idCard.isEmpty() ? "" : a.idCard.substring(0, 4) + "**********" + a.idCard.substring(14))
                .put("menus", new JSONArray()
                        .put(menu("消息", "gz_ic_menu_xiaoxi", unread(a.id), 0, null))
                        .put(menu("客服", "gz_ic_menu_kefu", 0, 1, null))
                        .put(menu("公众号", "gz_ic_menu_wx", 0, 2, null))
                        .put(menu("礼包", "gz_ic_menu_libao", 0, 3, APP + "/gift/lists"))
                        .put(menu("实名认证", "gz_ic_menu_shiming", 0, 4, null))
                        .put(menu("设置", "gz_ic_menu_gengduo", 0, 5, null)));
        if (a.serverId != null) data.put("server_id", a.serverId);
        return Req.ok(null, data);
    }

    private static JSONObject menu(String title, String icon, int num, int action, String url) throws JSONException {
        JSONObject m = new JSONObject().put("title", title).put("icon", icon).put("num", num).put("action", action);
        if (url != null) m.put("web_url", url);
        return m;
    }

    private MockResponse withUserKey(String route, Req r) throws JSONException {
        Account a = userKeys.get(r.get("user_key"));
        if (a == null) return Req.refuse("1", "user_key无效");
        String phone = r.get("phone_number");
        switch (route) {
            case "/login/account/sendPhoneVerifyCode":
                if (phone.isEmpty()) {
                    if (a.phone.isEmpty()) return Req.refuse("1", "未绑定手机");
                    issueCode(a.phone);
                } else {
                    if (!phone.matches("1\\d{10}")) return Req.refuse("1", "手机号格式不正确");
                    Account other = account(phone);
                    if (other != null && other != a) return Req.refuse("1", "该手机号已被绑定");
                    issueCode(phone);
                }
                return Req.ok(null, null);
            case "/login/account/verifyUserPhone":
                if (a.phone.isEmpty()) return Req.refuse("1", "未绑定手机");
                if (!useCode(a.phone, r.get("verify_code"))) return Req.refuse("1", "验证码错误");
                a.phoneVerified = true;
                return Req.ok(null, null);
            case "/login/account/setPhoneNumber":
                if (!a.phone.isEmpty() && !a.phoneVerified) return Req.refuse("1", "请先验证原手机号");
                if (!useCode(phone, r.get("verify_code"))) return Req.refuse("1", "验证码错误");
                Account other = account(phone);
                if (other != null && other != a) return Req.refuse("1", "该手机号已被绑定");
                a.phone = phone;
                a.phoneVerified = false;
                return Req.ok(null, null);
            case "/login/account/changePasswordWithOld":
                if (a.password.isEmpty() || !a.password.equals(r.get("password_old"))) return Req.refuse("1", "原密码错误");
                if (r.get("password").length() < 6) return Req.refuse("1", "密码长度不能少于6位");
                if (!r.get("password").equals(r.get("password_sure"))) return Req.refuse("1", "两次输入的密码不一致");
                a.password = r.get("password");
                return Req.ok(null, null);
            default: // addFeedback
                if (!r.get("sign").equals(r.sortedSign(secret))) return badSign();
                if (r.get("msg").trim().isEmpty()) return Req.refuse("1", "反馈内容不能为空");
                return Req.ok(null, null);
        }
    }

    private MockResponse faqList(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject q : faq) list.put(new JSONObject().put("id", q.getString("id")).put("question", q.getString("question")));
        JSONObject data = new JSONObject()
                .put("qqquns", new JSONArray()
                        .put(new JSONObject().put("name", "玩家一群：").put("qq", "100200301").put("url", ""))
                        .put(new JSONObject().put("name", "玩家二群：").put("qq", "100200302")
                                .put("url", APP + "/Kefu/qqgroup?qq=100200302")))
                .put("chat_url", "https://kefu.gamesdk.example/index.php/Sdk/Client/chat")
                .put("fqa", list);
        return Req.ok(null, data);
    }

    private MockResponse uploadImage(Req r) throws JSONException {
        if (!signed(r, r.get("user_id") + r.get("game_id") + r.get("channel_id") + r.get("timestamp") + secret)) return badSign();
        byte[] file = r.files.get("file");
        if (byId(r.get("user_id")) == null || file == null || file.length == 0) return Req.refuse("1", "上传失败");
        String path = "/upload/" + r.get("user_id") + "-" + hex(6) + ".jpg";
        files.put("img.gamesdk.example" + path, file);
        return Req.ok(null, new JSONObject().put("url", "https://img.gamesdk.example" + path));
    }

    private MockResponse messages(String route, Req r) throws JSONException {
        if (!r.get("sign").equals(r.sortedSign(secret))) return badSign();
        Account a = byId(r.get("user_id"));
        if (a == null) return Req.refuse("1", "用户不存在");
        Set<Integer> readMsg = read(readMessages, a.id);
        Set<Integer> readPop = read(readNotices, a.id);
        switch (route) {
            case "/login/message/getPopMsg": {
                JSONArray pop = new JSONArray();
                for (JSONObject n : notices) if (!readPop.contains(Integer.parseInt(n.getString("id")))) pop.put(n);
                return Req.ok(null, new JSONObject().put("num", unread(a.id)).put("pop", pop));
            }
            case "/login/message/readPopMsg":
                readPop.add(Integer.parseInt(r.get("msg_id")));
                return Req.ok(null, null);
            case "/login/message/getUserMsg": {
                JSONArray list = new JSONArray();
                for (JSONObject m : messages) {
                    list.put(new JSONObject(m.toString()).put("read_status", readMsg.contains(m.getInt("id")) ? 1 : 0));
                }
                return Req.ok(null, list);
            }
            default: // readUserMsg
                readMsg.add(Integer.parseInt(r.get("msg_id")));
                return Req.ok(null, new JSONObject().put("num", unread(a.id)));
        }
    }

    /** Web pages the SDK opens in its web view; those the client signs are checked first. */
    private MockResponse page(String route, Req r) throws JSONException {
        boolean sorted = route.equals("/login/Message/msgVip") || route.equals("/login/authLogin/qqWebLogin")
                || route.equals("/login/authLogin/wxWebLogin") || route.equals("/app/gift/lists");
        if (sorted && !r.get("sign").equals(r.sortedSign(secret))) return Req.html(403, "签名错误", "");
        if (route.startsWith("/app/fqa/detail/id/")) {
            for (JSONObject q : faq) {
                if (route.endsWith("/" + q.getString("id"))) return Req.html(200, q.getString("question"), "<p>" + q.getString("answer") + "</p>");
            }
            return Req.html(404, "问题不存在", "");
        }
        switch (route) {
            case "/login/Message/msgVip":
                return Req.html(200, "VIP专属", "<p>用户 " + r.get("user_id") + " 的VIP服务</p>");
            case "/app/gift/lists":
                return Req.html(200, "礼包中心", "<ul><li>新手礼包</li><li>每日礼包</li></ul>");
            case "/login/authLogin/qqWebLogin":
                return Req.html(200, "QQ登录", "<p>请使用QQ扫码或授权登录</p>");
            case "/login/authLogin/wxWebLogin":
                return Req.html(200, "微信登录", "<p>请使用微信扫一扫登录</p>");
            case "/app/Kefu/index":
            case "/kefu/index.php/Sdk/Client/chat":
                return Req.html(200, "在线客服", "<p>您好，请问有什么可以帮您？</p>");
            case "/app/Kefu/qqgroup":
                return Req.html(200, "加入QQ群", "<p>" + r.get("qq") + "</p>");
            case "/app/Share/download":
                return Req.html(200, "游戏下载", "<p>扫码下载游戏</p>");
            case "/h5api/Game/play": {
                String uid = r.get("user_id");
                if (!r.get("sign").equals(Req.md5(uid + r.get("game_id") + r.get("timestamp") + secret))) {
                    return Req.html(403, "签名错误", "");
                }
                return Req.html(200, "游戏", "<p id=\"player\">" + uid + "</p>");
            }
            case "/pay/SdkPay/newPay": {
                // The cashier: the game's pay fields and the device fields come in the query; the order is kept.
                if (r.get("total_fee").isEmpty()) return Req.html(400, "订单参数错误", "");
                String id = r.get("order_id").isEmpty() ? "SO" + System.currentTimeMillis() + hex(2) : r.get("order_id");
                if (!orders.containsKey(id)) orders.put(id, new Order(id, new LinkedHashMap<>(r.params)));
                return Req.html(200, "收银台", "<p id=\"order_id\">" + id + "</p><p>金额：" + r.get("total_fee") + "分</p>");
            }
            default:
                return new MockResponse().setResponseCode(404).setBody("not found");
        }
    }

    // ---- helpers ----

    private boolean signed(Req r, String text) {
        return Req.md5(text).equals(r.get("sign"));
    }

    private static MockResponse badSign() {
        return Req.refuse("1003", "签名错误");
    }

    private Account byId(String id) {
        for (Account a : accounts) if (String.valueOf(a.id).equals(id)) return a;
        return null;
    }

    private void issueCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        unusedSmsCodes.put(phone, code);
    }

    /** An issued code is good once. */
    private boolean useCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(unusedSmsCodes.get(phone))) return false;
        unusedSmsCodes.remove(phone);
        return true;
    }

    synchronized int unread(int userId) throws JSONException {
        int n = 0;
        for (JSONObject m : messages) if (!read(readMessages, userId).contains(m.getInt("id"))) n++;
        return n;
    }

    private static Set<Integer> read(Map<Integer, Set<Integer>> marks, int userId) {
        Set<Integer> set = marks.get(userId);
        if (set == null) marks.put(userId, set = new HashSet<>());
        return set;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
