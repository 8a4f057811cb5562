/*
 * Runs runtime requests for the write-external-storage and read-phone-state permissions, and
 * passes the outcome to hooks that subclasses can override. checkAndRequestPermissions either
 * calls onPermissionsGranted at once or starts a system request under REQUEST_CODE_STORAGE.
 * onRequestPermissionsResult then picks the first denied permission and shows a rationale dialog
 * or a settings dialog. Coming back from the settings screen goes through onActivityResult under
 * the same code, which runs the check again. The cycle can repeat until both permissions are
 * granted or the rationale dialog's left button calls onPermissionsDenied.
 */
package com.melrolor.sdk.api.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.WindowManager;

import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.ApkUtil;
import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.Logger;

public class PermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The app details screen returns no grant result, so resultCode is ignored and the
        // permissions are checked again from scratch.
        if (requestCode == REQUEST_CODE_STORAGE) {
            requestStoragePermissions();
        }
    }

    /**
     * Used for both the runtime request and the settings screen, so onRequestPermissionsResult and
     * onActivityResult both key on this one value.
     */
    private static final int REQUEST_CODE_STORAGE = 99;

    public void requestStoragePermissions() {
        // Both permissions are always passed together, whichever one is missing.
        checkAndRequestPermissions(new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE});
    }

    //检查权限，没有则申请权限，如果全部都同意，执行onPermissionsGranted()
    protected boolean checkAndRequestPermissions(String[] perms) {
        Logger.logDebug("请求权限---------");
        // Below Android M, permissions are granted at install, so the loop is skipped and the
        // method goes straight to onPermissionsGranted and returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The target SDK picks the check: apps targeting M or later use the runtime state, and
            // older targets go through PermissionChecker, which also reports app-op denials.
            final int version = ApkUtil.getTargetSdkVersion(getApplicationContext());
            for (String perm : perms) {
                if (version >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                        // On the first missing permission the whole array is requested, not just
                        // the missing one, and the answer arrives later in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, perms, REQUEST_CODE_STORAGE);
                        return false;
                    }
                } else if (PermissionChecker.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, perms, REQUEST_CODE_STORAGE);
                    return false;
                }
            }
        }
        // Reached when every permission passed its check or the device is below M.
        onPermissionsGranted();
        return true;
    }

    //授权成功后执行的方法
    protected void onPermissionsGranted() {
        Logger.logDebug("******授权成功**********");
    }

    //授权未成功后执行的方法
    protected void onPermissionsDenied() {
        Logger.logDebug("******授权失败**********");
    }

    //需要显示权限理由时，弹出的对话框
    protected void showRationaleDialog(final String perm) {
        // Uses the same four strings as the settings dialog. Here the left button ends the flow
        // with onPermissionsDenied.
        new MessageDialog(this, new DialogContent(
                getString(CommonUtils.getStringId(this, "gz_dialog_msg_title_wxts")),
                getString(CommonUtils.getStringId(this, "gz_permissions_no_authorization_msg")),
                getString(CommonUtils.getStringId(this, "gz_permissions_ext")), getString(CommonUtils.getStringId(this, "gz_permissions_set"))),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onLeftClick(View view) {
                        onPermissionsDenied();
                    }

                    @Override
                    public void onRightClick(View view) {
                        // Asks again for the whole pair, so a grant of only the denied one does
                        // not pass for both.
                        requestStoragePermissions();
                    }
                }).show();
    }

    //不再显示权限理由时，弹出引导去设置的对话框
    protected void showSettingsDialog(final String perm) {
        new MessageDialog(this, new DialogContent(getString(CommonUtils.getStringId(this, "gz_dialog_msg_title_wxts")),
                getString(CommonUtils.getStringId(this, "gz_permissions_no_authorization_msg")),
                getString(CommonUtils.getStringId(this, "gz_permissions_ext")),
                getString(CommonUtils.getStringId(this, "gz_permissions_set"))),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onLeftClick(View view) {
                        // Declining the settings dialog falls back to the rationale dialog, so it
                        // takes a second left press to reach onPermissionsDenied.
                        showRationaleDialog(perm);
                    }

                    @Override
                    public void onRightClick(View view) {
                        try {
                            //使用intent调起应用设置的界面
                            String packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package: URI opens this app's own details page, where the user can
                            // grant permissions that can no longer be requested.
                            intent.setData(Uri.fromParts("package", packageName, null));
                            // Started for a result with the shared code, so returning lands in
                            // onActivityResult and re-runs the request.
                            startActivityForResult(intent, REQUEST_CODE_STORAGE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_STORAGE) {
            // The result arrays are empty when the request is cancelled, and then no hook runs at
            // all.
            if (grantResults.length <= 0 || permissions.length <= 0) {
                return;
            }

            // Only the first denied permission decides the dialog. For example, with storage
            // granted and phone state denied, READ_PHONE_STATE is returned.
            String needRequestPermission = findDeniedPermission(permissions, grantResults);
            if (needRequestPermission == null) {
                //用户授权成功,则调用授权成功回调
                onPermissionsGranted();
            } else {
                //是否应该显示请求权限的理由
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, needRequestPermission)) {
                    showRationaleDialog(needRequestPermission);
                } else {
                    // A false rationale right after a denial means the user chose not to be asked
                    // again, so new requests would fail silently and the user is sent to settings
                    // instead.
                    showSettingsDialog(needRequestPermission);
                }
            }
        }
    }

    /**
     * 找到未被授权的权限
     *
     * @param permissions 权限数组
     * @param grantResults 结果数组
     * @return 第一个未被授权的权限，全部授权时返回null
     */
    private String findDeniedPermission(String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays on the same index, and each granted
        // entry before the first denial is logged.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return permissions[i];
            } else {
                Logger.logDebug(permissions[i] + "授权成功");
            }
        }
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
