package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.image.ImageLoader;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.JsonResponseCallback;
import com.melrolor.sdk.api.network.LoginCallback;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.adapter.MenuAdapter;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.view.FloatingMenuView;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account home screen: shows the logged-in user's account, binding type and VIP state, and a grid
 * of menu items. Clicks are forwarded to the inherited listener, and nothing happens while it is
 * null.
 */
public class MainFragment extends TitleBarFragment implements AdapterView.OnItemClickListener{
    private TextView userNameView, userIdView, userTypeView;
    private GridView menuGrid;
    private MenuAdapter menuAdapter;
    private List<MenuItem> menuItems;
    private ImageView avatarView;
    private Button switchButton;
    private LinearLayout moreGameLayout,shareGameLayout;
    private ImageView vipView;
    // The account info the panel shows now; a refresh compares against it.
    private JSONObject shownInfo;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    protected View createContent() {
        View root = inflateLayout("gz_fragment_main");
        userNameView = root.findViewById(getViewId("gz_main_tv_user"));
        userIdView = root.findViewById(getViewId("gz_main_tv_usid"));
        menuGrid = root.findViewById(getViewId("gz_main_gv_menu"));
        userTypeView = root.findViewById(getViewId("gz_main_tv_type"));
        avatarView = root.findViewById(getViewId("gz_main_iv_tx"));
        vipView = root.findViewById(getViewId("gz_main_iv_vip"));
        switchButton = root.findViewById(getViewId("gz_main_btn_qh"));
        moreGameLayout = root.findViewById(getViewId("gz_main_linl_more_game"));
        shareGameLayout = root.findViewById(getViewId("gz_main_linl_share_game"));
        return root;
    }

    @Override
    protected void onViewClick(int id) {
        if (listener == null) return;
        if (id == getViewId("gz_main_tv_type")) {
            // The tag holds the login source set in refreshUserInfo. Only a non-empty source other
            // than QQ or WX opens phone binding; otherwise the label text itself is shown as an error.
            String userType = (String) userTypeView.getTag();
            if (!TextUtils.isEmpty(userType) && !userType.equals("QQ") && !userType.equals("WX")) {
                listener.showBindPhone();
            }else {
                listener.showError(userTypeView.getText().toString());
            }
        }else if(id == getViewId("gz_main_iv_vip")){
            String url = ApiService.API.getVipMsgUrl(getActivity().getApplicationContext());
            if (TextUtils.isEmpty(url)) {
                listener.showError("请退出重新登录");
            }else {
                listener.showWebPage(getString(getStringId("gz_fragment_main_vip")), url);
            }
        }else if(id == getViewId("gz_main_btn_qh")){
            listener.switchAccount();
        }else if(id == getViewId("gz_main_linl_more_game")){
            listener.showMoreGames();
        }else if(id == getViewId("gz_main_linl_share_game")){
            listener.showShare();
        }
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        setTitleRes(getStringId("gz_fragment_main_title"));
        setBackHidden(true);
    }

    @Override
    protected void initData() {
        menuGrid.setOnItemClickListener(this);
        userTypeView.setOnClickListener(this);
        vipView.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        moreGameLayout.setOnClickListener(this);
        shareGameLayout.setOnClickListener(this);
        refreshUserInfo(SdkPreferences.getInstance().getAccountUserInfo(getActivity().getApplicationContext()));
        // Deferred with post() so the grid has been laid out and getHeight() in loadMenus returns
        // a real value instead of 0.
        menuGrid.post(new Runnable() {
            @Override
            public void run() {
                loadMenus();
            }
        });
    }

    /**
     * 加载菜单
     */
    private void loadMenus() {
        // Menus come from the stored account info. If they are missing, unreadable or empty, the
        // built-in defaults are used, so the grid is never left empty.
        JSONArray jsonArray = null;
        JSONObject userInfo = SdkPreferences.getInstance().getAccountUserInfo(getActivity().getApplicationContext());
        if (userInfo != null && !userInfo.isNull("menus")) {
            try {
                jsonArray = userInfo.getJSONArray("menus");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonArray == null || jsonArray.length() <= 0) {
            jsonArray = defaultMenus();
        }
        JSONObject jsonObject = null;
        menuItems = new ArrayList<>();
        // Any entry lacking title, num or action throws and is skipped alone, so one bad entry
        // does not drop the rest.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                MenuItem item = new MenuItem();
                item.setTitle(jsonObject.getString("title"));
                item.setBadgeCount(jsonObject.getInt("num"));
                item.setFlag(jsonObject.getInt("action"));
                if (!jsonObject.isNull("icon")) {
                    item.setIconRes(getDrawableId(jsonObject.getString("icon")));
                }
                if (!jsonObject.isNull("icon_url")) {
                    item.setImageUrl(jsonObject.getString("icon_url"));
                }
                if (!jsonObject.isNull("web_url")) {
                    item.setExtra(jsonObject.getString("web_url"));
                }
                menuItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each cell is given half the grid height, so two rows fill the grid; for example, a 400
        // px grid gives 200 px cells.
        menuAdapter = new MenuAdapter(menuItems, getActivity(), menuGrid.getHeight() / 2);
        menuGrid.setAdapter(menuAdapter);
        menuGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        menuAdapter.notifyDataSetChanged();
    }

    public void setMessageCount(int count) {
        // The static count is stored even before the adapter exists, so defaultMenus can pick it
        // up later. The update assumes the item at position 0 is the message entry, which holds
        // for the defaults.
        FloatingMenuView.sMessageCount = count;
        if (menuAdapter != null) {
            MenuItem item = (MenuItem) menuAdapter.getItem(0);
            item.setBadgeCount(count);
            menuAdapter.notifyDataSetChanged();
        }
        Logger.logDebug("设置消息角标---" + FloatingMenuView.sMessageCount);
    }

    public void setServiceCount(int count) {
        // Same as setMessageCount, but for position 1, which is the service entry in the defaults.
        FloatingMenuView.sServiceCount = count;
        if (menuAdapter != null) {
            MenuItem item = (MenuItem) menuAdapter.getItem(1);
            item.setBadgeCount(count);
            menuAdapter.notifyDataSetChanged();
        }
        Logger.logDebug("设置客服角标---" + FloatingMenuView.sServiceCount);
    }

    /**
     * Static class with a weak reference, so a pending request does not keep a closed fragment
     * alive. Results arriving after the fragment is gone are dropped.
     */
    private static class UnreadCallback extends JsonResponseCallback<JSONObject> {
        private WeakReference<MainFragment> fragmentRef;

        UnreadCallback(MainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected JSONObject parseData(JSONObject result) {
            return result;
        }

        @Override
        protected void onSuccess(JSONObject data) {
            updateUnreadCount(data);
        }

        @Override
        protected void onJsonResult(JSONObject result) {
        }

        @Override
        protected void onError(String errorMessage) {
        }

        @Override
        protected void onFinish() {
        }

        protected void updateUnreadCount(JSONObject result) {
            if (fragmentRef == null || fragmentRef.get() == null) return;
            MainFragment fragment = fragmentRef.get();
            // Only data.num is read, and it goes to the message badge. Other fields and parse
            // errors are ignored.
            if (!result.isNull("data")) {
                try {
                    JSONObject data = result.getJSONObject("data");
                    if (data != null && !data.isNull("num")) {
                        fragment.setMessageCount(data.getInt("num"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 刷新用户信息
     */
    private void refreshUserInfo(JSONObject data) {
        // Returns early when called before the views exist or after the fragment is detached, for
        // example from a late network callback.
        if (getActivity() == null || userTypeView == null) return;
        String type = "";

        // With no stored user, or later with no default login, nothing is shown and the listener's
        // switchAccount is called instead.
        Users users =  SdkPreferences.getInstance().getUser(getActivity().getApplicationContext());
        if (users == null) {
            if (listener != null) {
                listener.switchAccount();
            }
        }else {

            UserLogin userLogin = SdkPreferences.getInstance().getDefaultUserLogin(getActivity().getApplicationContext());
            if (userLogin != null ) {


                if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("QQ")) {
                    type = "绑定QQ:<u><font color='#ff8338'>" + userLogin.getNickname() + "</font></u>";
                    userNameView.setVisibility(View.GONE);
                    userIdView.setText("ID:" + users.getUserId());

                    if (!CommonUtils.isNullOrEmpty(userLogin.getHeadimgurl())) {
                        // The head image URL is only checked for presence; the image actually
                        // loaded comes from users.getHeadimgurl().
                        ImageLoader.DISK.loadCircularInto(avatarView, users.getHeadimgurl(), 0, true);
                    }
                } else if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("WX")) {
                    type = "绑定微信:<u><font color='#ff8338'>" + userLogin.getNickname() + "</font></u>";
                    userNameView.setVisibility(View.GONE);
                    userIdView.setText("ID:" + users.getUserId());


                    if (!CommonUtils.isNullOrEmpty(userLogin.getHeadimgurl())) {
                        ImageLoader.DISK.loadCircularInto(avatarView, users.getHeadimgurl(), 0, true);
                    }
                } else if (!TextUtils.isEmpty(userLogin.getSource()) && userLogin.getSource().equals("SJ")) {
                    String userName = userLogin.getUserName();
                    // Names longer than 10 characters are masked by keeping the first 3 characters
                    // and everything from index 7 on. For example, "13812345678" becomes
                    // "138****5678".
                    if (userName.length() > 10) {
                        String str = userName.substring(0, 3)
                                + "****" + userName.substring(7, userName.length());
                        userNameView.setText("账号:" + str);
                    }else {
                        userNameView.setText("账号:"+userName);
                    }
                    userNameView.setVisibility(View.VISIBLE);
                    userIdView.setText("ID:" + users.getUserId());

                    type = "绑定手机:<u><font color='#ff8338'>未绑定</font></u>";
                } else {
                    String userName = userLogin.getUserName();
                    if (CommonUtils.isPhoneNumber(userName)) {
                        // Only phone-number-shaped names are masked. The substrings assume at
                        // least 7 characters.
                        userName = userName.substring(0, 3)
                                + "****" + userName.substring(7, userName.length());
                    }
                    userNameView.setText("账号:" + userName);
                    userNameView.setVisibility(View.VISIBLE);
                    userIdView.setText("ID:" + users.getUserId());

                    type = "绑定手机:<u><font color='#ff8338'>未绑定</font></u>";
                }
                userTypeView.setTag(userLogin.getSource());
                // The flags overload of Html.fromHtml only exists from API 24; older versions use
                // the deprecated single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    userTypeView.setText(Html.fromHtml(type, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    userTypeView.setText(Html.fromHtml(type));
                }
            }else {
                if (listener != null) {
                    listener.switchAccount();
                }
            }

            if (data != null) {
                shownInfo = data;
                try {
                    // is_vip "1" shows the yes icon and "0" shows the no icon. Any other or
                    // missing value hides the view but keeps its layout space.
                    if ((!data.isNull("is_vip")) && data.getString("is_vip").equals("1")) {
                        vipView.setImageResource(getDrawableId("gz_ic_main_vip_yes"));
                        vipView.setVisibility(View.VISIBLE);
                    } else if ((!data.isNull("is_vip")) && data.getString("is_vip").equals("0")) {
                        vipView.setImageResource(getDrawableId("gz_ic_main_vip_no"));
                        vipView.setVisibility(View.VISIBLE);
                    } else {
                        vipView.setImageResource(getDrawableId("gz_ic_main_vip_no"));
                        vipView.setVisibility(View.INVISIBLE);
                    }
                    // A non-empty openid replaces the binding label set above with the openid
                    // value.
                    if ((!data.isNull("openid")) && !TextUtils.isEmpty(data.getString("openid"))) {
                        type = "绑定手机:<u><font color='#ff8338'>" + data.getString("openid") + "</font></u>";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            userTypeView.setText(Html.fromHtml(type, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            userTypeView.setText(Html.fromHtml(type));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            MenuItem item = (MenuItem) menuAdapter.getItem(position);
            listener.openMenuItem(item);
        }

    }

    /**
     * 默认菜单
     */
    private JSONArray defaultMenus() {
        JSONArray array = new JSONArray();
        try {
            JSONObject message = new JSONObject();
            message.put("title", "消息");
            message.put("icon", "gz_ic_menu_xiaoxi");
            // JSONObject.put with null removes the key, so isNull is true for these fields in
            // loadMenus.
            message.put("icon_url", null);
            message.put("num", FloatingMenuView.sMessageCount);
            message.put("action", 0);
            message.put("web_url", null);
            array.put(message);

            JSONObject service = new JSONObject();
            service.put("title", "客服");
            service.put("icon", "gz_ic_menu_kefu");
            service.put("icon_url", null);
            service.put("num", FloatingMenuView.sServiceCount);
            service.put("action", 1);
            service.put("web_url", null);
            array.put(service);

            JSONObject officialAccount = new JSONObject();
            officialAccount.put("title", "公众号");
            officialAccount.put("icon", "gz_ic_menu_wx");
            officialAccount.put("icon_url", null);
            officialAccount.put("num", 0);
            officialAccount.put("action", 2);
            officialAccount.put("web_url", null);
            array.put(officialAccount);

            JSONObject gift = new JSONObject();
            gift.put("title", "礼包");
            gift.put("icon", "gz_ic_menu_libao");
            gift.put("icon_url", null);
            gift.put("num", 0);
            gift.put("action", 3);
            gift.put("web_url", ApiService.API.buildUrl("/app/gift/lists"));
            array.put(gift);

            JSONObject certification = new JSONObject();
            certification.put("title", "实名认证");
            certification.put("icon", "gz_ic_menu_shiming");
            certification.put("icon_url", null);
            certification.put("num", 0);
            certification.put("action", 4);
            certification.put("web_url", null);
            array.put(certification);

            JSONObject more = new JSONObject();
            more.put("title", "设置");
            more.put("icon", "gz_ic_menu_gengduo");
            more.put("icon_url", null);
            more.put("num", 0);
            more.put("action", 5);
            more.put("web_url", null);
            array.put(more);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Login refresh callback that holds the fragment weakly. It updates the UI only when the
     * response differs from the account info the panel shows.
     */
    public static class MenuRefreshListener implements LoginCallback {
        private WeakReference<MainFragment> fragmentRef = null;

        public MenuRefreshListener(MainFragment fragment) {
            fragmentRef = new WeakReference<MainFragment>(fragment);
        }

        @Override
        public void onSuccess(int status, String response) {
            if (fragmentRef == null || fragmentRef.get() == null) return;
            MainFragment fragment = fragmentRef.get();
            try {
                if (fragment.getActivity() != null) {
                    // loadUserInfo has stored the response already, so it is compared with what the
                    // panel shows.
                    JSONObject data = fragment.shownInfo;
                    // The comparison is on the whole JSON text. If the shown info equals the
                    // response, the UI refresh is skipped, but unread counts are still requested
                    // below.
                    if (data == null || !data.toString().equals(response)) {
                        JSONObject json = new JSONObject(response);
                        fragment.refreshUserInfo(json);
                        // 菜单发生变化时才去刷新
                        if (data != null && !data.isNull("menus") && !json.isNull("menus")
                                && !data.getJSONArray("menus").toString().equals(json.getJSONArray("menus").toString())) {
                            fragment.loadMenus();
                        }
                    }
                    ApiService.API.getPopMsg(fragment.getActivity().getApplicationContext(), new UnreadCallback(fragment));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
        }
    }
}
