/*
 * Callbacks that report results for login, account switching, data submission, payment, role
 * creation and exit, each with a status code.
 */
package com.melrolor.sdk.api.callback;

import com.melrolor.sdk.api.bean.Users;

public interface GameCallback {
	public void loginNotify(int status, Users user);
	public void switchAccountNotify(int status);
	public void submitDataNotify(int status, String msg);
	public void payNotify(int status, String msg);
	public void createRoleNotify(int status, String msg);
	public void exitGame(int status);
}
