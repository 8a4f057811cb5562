/*
 * Builds the account-login screen. createContent inflates the layout by resource name and routes
 * each clickable view to onViewClick. initData then fills the fields from the saved login list and
 * builds a dropdown of those accounts under the user field. Each tap is reported through
 * ApiService.API.reportAdClick before it is passed to the host listener. The login branch checks
 * the input, fills a UserLogin and sends it through ApiService.API.loginByAccount with a
 * LoginRequestCallback. Picking a dropdown entry either starts a QQ or WX login for that entry or
 * copies its name and stored hash into the fields.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiService;
import com.melrolor.sdk.api.network.SdkPreferences;
import com.melrolor.sdk.api.ui.adapter.EditAccountAdapter;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The fragment is its own item-click and dismiss listener for accountPopup, so onItemClick and
 * onDismiss can only fire once initData has built that popup.
 */
public class LoginFragment extends LogoTitleFragment implements
		AdapterView.OnItemClickListener,
		PopupWindow.OnDismissListener {
	private EditText userEdit, pwdEdit;
	private TextView retrievePwdView, registerView;
	private Button loginButton;
	private ImageView qqButton, wxButton;
	private ImageView accountArrow;
	/**
	 * Stays null when initData finds no saved accounts; the arrow that opens it is hidden in that
	 * case, because the popup branch of onViewClick reads it without a null check.
	 */
	private ListPopupWindow accountPopup;
	private EditAccountAdapter accountAdapter;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	protected View createContent() {
		View view = inflateLayout("gz_fragment_login");
		userEdit = view.findViewById(getViewId("gz_login_et_user"));
		pwdEdit = view.findViewById(getViewId("gz_login_et_pwd"));
		retrievePwdView = view.findViewById(getViewId("gz_login_tv_zhaohui"));
		registerView = view.findViewById(getViewId("gz_login_tv_register"));
		loginButton = view.findViewById(getViewId("gz_login_btn_login"));
		qqButton = view.findViewById(getViewId("gz_login_iv_qq"));
		wxButton = view.findViewById(getViewId("gz_login_iv_wx"));
		accountArrow = view.findViewById(getViewId("gz_login_iv_popwindow"));
		retrievePwdView.setOnClickListener(this);
		registerView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		wxButton.setOnClickListener(this);
		accountArrow.setOnClickListener(this);

		// A status of -1 hides the QQ button and any other value shows it; the WX button below
		// follows the same rule.
		int idQQ = SdkPreferences.getInstance().getQqAppIdStatus(getActivity().getApplicationContext());
		if (idQQ == -1) {
			qqButton.setVisibility(View.GONE);
		} else {
			qqButton.setVisibility(View.VISIBLE);
		}
		int idWX = SdkPreferences.getInstance().getWxAppIdStatus(getActivity().getApplicationContext());
		if (idWX == -1) {
			wxButton.setVisibility(View.GONE);
		} else {
			wxButton.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	protected void onViewClick(int vid) {
		// Every branch needs the host listener, so with no listener attached a tap does nothing,
		// not even the click report.
		if (listener != null) {
			if (vid == getViewId("gz_login_tv_zhaohui")) {
				ApiService.API.reportAdClick(getActivity().getApplicationContext(),
						"login_btn_forget", "0");
				listener.showResetPassword();
			} else if (vid == getViewId("gz_login_btn_login")) {
				ApiService.API.reportAdClick(getActivity().getApplicationContext(),
						"login_btn_login", "0");
				String account = userEdit.getText().toString().trim();
				String password = pwdEdit.getText().toString().trim();
				// The account is checked before the password, so with both fields blank only the
				// user hint appears; either failure is reported with "-1" instead of "0". Because
				// of trim(), input made only of spaces counts as empty.
				if (TextUtils.isEmpty(account)) {
					ApiService.API.reportAdClick(getActivity().getApplicationContext(),
							"login_btn_login", "-1");
					listener.showError(getString(getStringId("gz_login_hint_user")));
				} else if (TextUtils.isEmpty(password)) {
					ApiService.API.reportAdClick(getActivity().getApplicationContext(),
							"login_btn_login", "-1");
					listener.showError(getString(getStringId("gz_login_hint_pwd")));
				} else {
					final UserLogin user = new UserLogin();
					user.setUserName(account);
					user.setUserPassword(password);
					// The UserLogin carries both the plain password and its MD5 hash, and the same
					// object is handed to the callback.
					user.setMd5Password(CommonUtils.md5(password));
					user.setIsLogin("1");
					user.setSource("KD");
					ApiService.API.loginByAccount(
							getActivity().getApplicationContext(),
							user, new LoginRequestCallback(this, user));
				}
			} else if (vid == getViewId("gz_login_tv_register")) {
				ApiService.API.reportAdClick(getActivity().getApplicationContext(),
						"login_btn_register", "0");
				listener.showRegister();
			} else if (vid == getViewId("gz_login_iv_qq")) {
				ApiService.API.reportAdClick(getActivity().getApplicationContext(),
						"login_btn_qq", "0");
				listener.loginQq(null);
			} else if (vid == getViewId("gz_login_iv_wx")) {
				ApiService.API.reportAdClick(getActivity().getApplicationContext(),
						"login_btn_wx", "0");
				listener.loginWx(null);
			} else if (vid == getViewId("gz_login_iv_popwindow")) {
				// Toggles the dropdown and flips the arrow icon (up while open, down when closed).
				// The scroll bar is turned off only after show(), since the list view exists only
				// once the popup is showing.
				if (accountPopup.isShowing()) {
					accountPopup.dismiss();
					accountArrow.setImageResource(getDrawableId("gz_ic_list_bottom"));
				} else {
					accountPopup.show();
					ListView listView = accountPopup.getListView();
					if (listView != null) {
						listView.setVerticalScrollBarEnabled(false);
					}
					accountArrow.setImageResource(getDrawableId("gz_ic_list_top"));
				}
			}
		}
	}

	/**
	 * Walks the saved list in order and uses the first entry whose source is non-empty and is
	 * neither QQ nor WX, then stops. For example, [QQ entry, account "a"] fills in "a". A blank
	 * name or hash leaves that field as it was.
	 */
	private void fillLastAccount(ArrayList<UserLogin> unames) {
		//填充最后一次保存的用户
		for (UserLogin s : unames) {
			if (TextUtils.isEmpty(s.getSource()) || s.getSource().equals("QQ") || s.getSource().equals("WX")) {
				continue;
			}
			if (!TextUtils.isEmpty(s.getUserName())) {
				userEdit.setText(s.getUserName());
			}
			// The password field receives the stored MD5 value, not plain text.
			if (!TextUtils.isEmpty(s.getMd5Password())) {
				pwdEdit.setText(s.getMd5Password());
			}
			break;
		}
	}

	@Override
	protected void initData() {
		ArrayList<UserLogin> unames = SdkPreferences.getInstance().getUserLoginList(getActivity().getApplicationContext());
		// With 11 or more saved accounts the register link is hidden; with 10 or fewer it stays.
		if (unames.size() > 0) {
			fillLastAccount(unames);
			if (unames.size() > 10) {
				registerView.setVisibility(View.GONE);
			}
			accountArrow.setVisibility(View.VISIBLE);
			accountAdapter = new EditAccountAdapter(unames, getActivity());
			// The popup style is looked up by name, and the 2 dp vertical offset is converted to
			// pixels for the screen density.
			accountPopup = new ListPopupWindow(getActivity(), null, CommonUtils.getStyleId(getActivity(), "gz_style_list_popstyle"));
			accountPopup.setWidth(ListPopupWindow.WRAP_CONTENT);
			accountPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
			accountPopup.setAdapter(accountAdapter);
			accountPopup.setModal(true);
			accountPopup.setAnchorView(userEdit);
			accountPopup.setVerticalOffset(DeviceInfo.dpToPx(this.getResources(), 2.0F));
			accountPopup.setListSelector(getResources().getDrawable(getDrawableId("gz_de_list_item_pop")));
			accountPopup.setBackgroundDrawable(getResources().getDrawable(getDrawableId("gz_bg_radius_white")));
			accountPopup.setOnItemClickListener(this);
			accountPopup.setOnDismissListener(this);
		} else {
			accountArrow.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissing first lets onDismiss reset the arrow. QQ and WX entries go to the social
		// login with the saved entry and return before the fields change. Other entries copy the
		// name and clear the password when no hash is stored, unlike fillLastAccount, which leaves
		// it.
		accountPopup.dismiss();
		UserLogin username = (UserLogin) accountAdapter.getItem(position);
		if(!CommonUtils.isNullOrEmpty(username.getSource())){
			if(username.getSource().equals("QQ")){
				listener.loginQq(username);
				return;
			}
		}
		if(!CommonUtils.isNullOrEmpty(username.getSource())){
			if(username.getSource().equals("WX")){
				listener.loginWx(username);
				return;
			}
		}

		userEdit.setText(username.getUserName());
		if (!TextUtils.isEmpty(username.getMd5Password())) {
			pwdEdit.setText(username.getMd5Password());
		} else {
			pwdEdit.setText("");
		}
	}

	@Override
	public void onDismiss() {
		accountArrow.setImageResource(getDrawableId("gz_ic_list_bottom"));
	}

	/**
	 * Static, and holds the fragment only through a weak reference, so a pending request does not
	 * keep a closed fragment alive. The listener and user go to LoginCallback, and every override
	 * except onFinish only delegates.
	 */
	private static class LoginRequestCallback extends LoginCallback {
		private WeakReference<LoginFragment> fragmentRef;

		LoginRequestCallback(LoginFragment fragment, UserLogin user) {
			// The listener is captured here, so a listener attached to the fragment later is not
			// seen by this request.
			super(fragment.listener, user);
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected void onLoginSuccess(Users user) {
			super.onLoginSuccess(user);
		}

		@Override
		protected void onJsonResult(JSONObject json) {
			super.onJsonResult(json);
		}

		@Override
		protected void onError(String msg) {
			super.onError(msg);
		}

		@Override
		protected void onFinish() {
			super.onFinish();
			// Reports the finished login with a null status only while the fragment is still
			// reachable and attached. It then drops the reference, so a repeated onFinish reports
			// nothing.
			if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
				LoginFragment fragment = fragmentRef.get();
				ApiService.API.reportAdClick(fragment.getActivity().getApplicationContext(),
						"login_btn_login", null);
				fragmentRef = null;
			}
		}
	}
}
