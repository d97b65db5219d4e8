/*
 * Settings screen that shows the signed-in user's name, ID and picture from the UserInfo
 * preferences, the app version and the current print mode, and routes taps to other screens and
 * actions. onResume rebuilds all of this each time the screen returns, so changes made on the
 * printer or head screens show up. Logout first clears the stored cookie and user fields and stops
 * socketService. It then posts go=out and, on success, restarts at UserLogin as a fresh task. The
 * update check waits 500 ms behind a progress dialog, posts the version code and device details,
 * and compares the reply's xbb value with the installed version code.
 */
package com.miletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.MyConfig;
import com.miletra.Inc.ToastUtils;
import com.miletra.Inc.mAlert;
import com.miletra.Inc.socketService;

import java.net.URLEncoder;

public class Setting extends Activity {
    /**
     * Two labels indexed by PrintheckID: index 0 stands for print mode "h" and index 1 for every
     * other mode.
     */
    private String[] PrintType; //打印类型
    /**
     * Read from the SHARE_State key PrintType on each resume; it defaults to "off" when nothing is
     * stored.
     */
    private String printMode;
    private int PrintheckID;
    private TextView PrintText, bb_info_Text;
    /**
     * Created by GoGengxin(View) and dismissed by the update check on every result path, so one
     * dialog spans the delay and the request.
     */
    private ProgressDialog proDialog;
    private ImageLoader imageLoader;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is drawn under a transparent status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything below runs on each resume rather than once in onCreate, so values saved by
        // the other settings screens appear on return.
        SharedPreferences mShared = getSharedPreferences("SHARE_State", MODE_PRIVATE);
        PrintType = new String[]{"打印小票", getString(R.string.setting_print_off)};
        // The loader singleton is set up with the app config before it draws the user picture
        // below.
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        imageLoader = ImageLoader.getInstance();
        printMode = mShared.getString("PrintType", "off");
        // Logout opens the same file with MODE_PRIVATE.
        SharedPreferences userInfo = getSharedPreferences("UserInfo", MODE_MULTI_PROCESS);
        PrintText = findViewById(R.id.TextView02);
        bb_info_Text = findViewById(R.id.textView1);
        ImageView uimageView = findViewById(R.id.uImage);
        TextView uname = findViewById(R.id.unameTV);
        TextView uid = findViewById(R.id.uidTV);
        uname.setText(userInfo.getString("DPName", ""));
        // A missing UserID shows just "ID: ".
        uid.setText("ID: "+userInfo.getString("UserID", ""));
        String userImageUrl = userInfo.getString("UserImage", "");
        // The empty-string default means no picture is stored, so the loader is not called and the
        // view keeps its layout image.
        if(!userImageUrl.equals("")){
            try {
                imageLoader.displayImage(userImageUrl, uimageView, MyConfig.MyDisplayImageOptions(10));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fills setting_info with the version name; if the package lookup fails, the name is an
        // empty string.
        bb_info_Text.setText(String.format(getString(R.string.setting_info), getVersionS()));
        // Example: a stored mode of "h" gives index 0 and the first label, while "off" or any
        // other value gives index 1 and the setting_print_off label.
        if (printMode.equals("h")) {
            PrintheckID = 0;
        } else {
            PrintheckID = 1;
        }
        PrintText.setText(PrintType[PrintheckID]);
    }

    public void GoBeiAn(View source) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://beian.miit.gov.cn");
        intent.setData(content_url);
        startActivity(intent);
    }

    public void goFanhui(View source) {
        this.finish();
    }

    public void GoPrint(View v) {
        Intent intent = new Intent(this, SettingPrinter.class);
        startActivity(intent);
    }

    public void goEditPIC(View v) {
        Intent intent = new Intent(this, SettingHead.class);
        startActivity(intent);
    }

    /**
     * Every logout step sits in the onYes override of the mAlert built here.
     */
    public void GoLoinOut(View v) {
        new mAlert(this, getString(R.string.user_exit_tishi), true) {
            @Override
            public void onYes() {
                SharedPreferences sharedCookie = Setting.this.getSharedPreferences("APPCOOKIES", MODE_MULTI_PROCESS);
                // commit writes at once, so the blanked cookie is stored before the service is
                // stopped and the request is sent.
                sharedCookie.edit().putString("COOKIES", "").commit();
                SharedPreferences settings = Setting.this.getSharedPreferences("UserInfo", MODE_PRIVATE);
                // Only UserID, UPIC and UuserSig are blanked here. Other UserInfo keys such as
                // DPName and UserImage keep their values.
                settings.edit().putString("UserID", "").commit();
                settings.edit().putString("UPIC", "").commit();
                settings.edit().putString("UuserSig", "").commit();
                Intent ItSt = new Intent(Setting.this, socketService.class);
                Setting.this.stopService(ItSt);
                // The server call comes last, so the local logout has already happened whatever
                // the request returns.
                Setting.this.goExit();
            }
        };
    }
    private void goExit(){
        HttpUitls httpUitls = new HttpUitls();
        httpUitls.Post(this, "go=out");
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String s) {
                try {
                    Intent intent = new Intent(Setting.this, UserLogin.class);
                    // NEW_TASK with CLEAR_TOP, followed by finishAffinity, closes this task's
                    // activities, so Back from the login screen does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishAffinity();
                }catch (Exception e){
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.error));
                }
            }

            @Override
            public void error(String error) {
                // On failure only a toast appears and the screen stays open, although the local
                // credentials were already cleared above.
                ToastUtils.showToast(error);
            }
        });

    }

    public void GoGengxin(View view) {
        // The last argument makes the dialog cancelable, so the user can dismiss it before the
        // check returns.
        proDialog = ProgressDialog.show(Setting.this, null, getString(R.string.alert_loading), true, true);
        //进行检测升级
        Handler MyHandler = new Handler();
        // The 500 ms delay lets the progress dialog appear before the request starts on the main
        // thread's handler.
        MyHandler.postDelayed(new Runnable() {
            public void run() {
                GoGengxin();
            }
        }, 500);
    }

    public void goEditPWD(View v) {
        Intent intent = new Intent(this, SettingPWD.class);
        startActivity(intent);
    }

    // 进入系统网络
    public void Go_Wanglou(View v) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // SDK levels above 10 open the general system settings, and older ones open the wireless
        // settings page.
        if (currentapiVersion > 10) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup throws.
     */
    public String getVersionS() {
        String result = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            result = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the installed versionCode, or 0 if the lookup throws. The update check compares this
     * value with the server's xbb.
     */
    public int getVersion() {
        int result = 0;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            result = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //自动更新
    public void GoGengxin() {
        try {
            // Builds manufacturer||model||SDK||release. The string is URL-encoded below because
            // model names can hold spaces and other reserved characters.
            String xhstr = android.os.Build.MANUFACTURER + "||"
                    + android.os.Build.MODEL + "||" + android.os.Build.VERSION.SDK
                    + "||" + android.os.Build.VERSION.RELEASE;
            HttpUitls httpUitls = new HttpUitls();
            // The installed version code travels as the state parameter.
            httpUitls.CK_Post(this, "me=yangyang_az&state=" + getVersion() + "&xh=" + URLEncoder.encode(xhstr));
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String httpString) {
                    try {
                        if (proDialog != null) {
                            proDialog.dismiss();
                        }
                        JSONObject jsonObject = JSON.parseObject(httpString);
                        String ServerVer = jsonObject.getString("xbb");
                        final String DownApkUrl = jsonObject.getString("downurl");
                        //如果当前版本小于获取的版本就升级
                        if (getVersion() < Integer.parseInt(ServerVer)) {
                            AlertDialog.Builder dialog_UP = new AlertDialog.Builder(Setting.this);
                            dialog_UP.setMessage(R.string.alert_UPYes).setTitle(R.string.alert_SysInfo)
                                    .setPositiveButton(R.string.alert_UPGO, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The downurl from the same reply is opened with
                                            // ACTION_VIEW, so a browser or another handler does
                                            // the download.
                                            Uri uri = Uri.parse(DownApkUrl);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);// 默认浏览器
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(R.string.alert_QX, new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                    // 关闭对话框
                                }
                            }).show();
                        } else {
                            if (proDialog != null) {
                                proDialog.dismiss();
                            }
                            //无自动更新弹出此框
                            AlertDialog.Builder dialog_UP = new AlertDialog.Builder(Setting.this);
                            dialog_UP.setTitle(R.string.alert_SysInfo).setMessage(R.string.alert_UPNO)
                                    .setPositiveButton(R.string.alert_OK, null).show();
                        }
                    } catch (Exception event) {
                        // Any JSON or number parsing failure lands here, and the message is shown
                        // in a short toast.
                        if (proDialog != null) {
                            proDialog.dismiss();
                        }
                        Log.e("index", "checkstate");
                        Toast.makeText(Setting.this, "发生错误：" + event.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        event.printStackTrace();
                    }
                }

                @Override
                public void error(String e) {
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                    Toast.makeText(Setting.this, "发生错误：" + e, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // This outer catch covers failures while building or sending the request, before any
            // callback runs.
            if (proDialog != null) {
                proDialog.dismiss();
            }
            e.printStackTrace();
        }
    }
}
