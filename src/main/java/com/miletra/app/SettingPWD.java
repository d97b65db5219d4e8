/*
 * Change-password form that checks the three fields locally, then posts the old and new passwords
 * with go=tanzhu_pwd. The server's reply is shown as a toast. Nothing is stored on the device, and
 * the fields keep their text after a reply.
 */
package com.miletra.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.ToastUtils;

import java.net.URLEncoder;

public class SettingPWD extends Activity {
    /**
     * These are the old password field and the new password entered twice.
     */
    private EditText npwdET, ypwdET, n2pwdET;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.setting_pwd);
        ypwdET = findViewById(R.id.ypwdET);
        npwdET = findViewById(R.id.npwdET);
        n2pwdET = findViewById(R.id.n2pwdET);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rules are checked in order and only the first failure is reported. Example: an old password
     * of "12345" shows the first message even when the two new entries differ.
     */
    public void goSavePWD(View v) {
        String ypwd = ypwdET.getText().toString();
        String npwd = npwdET.getText().toString();
        String n2pwd = n2pwdET.getText().toString();
        if (ypwd.length() < 6) {
            ToastUtils.showToast("请输入6位以上的原始密码");
        } else if (npwd.length() < 6) {
            ToastUtils.showToast("新密码不得少于6个字符");
        } else if (!npwd.equals(n2pwd)) {
            ToastUtils.showToast("两次输入的新密码不一致");
        } else {
            HttpUitls httpUitls = new HttpUitls();
            // Both are URL-encoded, as UserLogin sends pwd, so + & = or % reach the server as typed.
            // The server reply alone decides success.
            String data = "go=tanzhu_pwd&ypwd=" + URLEncoder.encode(ypwd) + "&npwd=" + URLEncoder.encode(npwd);
            // Only the old and new passwords are sent; the confirmation entry is used just for the
            // local check.
            httpUitls.Post(this, data);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String s) {
                    Log.e("PWD", "==" + s);
                    try {
                        JSONObject obj = JSON.parseObject(s);
                        int stat = obj.getIntValue("state");
                        // State 1 means success. Otherwise the server's "text" is shown, and for a
                        // reply that is no JSON the error toast.
                        if (stat == 1) {
                            ToastUtils.showToast("密码修改成功！");
                        } else {
                            ToastUtils.showToast(obj.getString("text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(getString(R.string.error));
                    }
                }

                @Override
                public void error(String s) {
                    // Network errors show their message, and the form stays as typed so the user
                    // can retry.
                    ToastUtils.showToast(s);
                }
            });
        }
    }

    public void goFanhui(View v) {
        this.finish();
    }
}
