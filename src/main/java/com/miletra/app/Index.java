/*
 * Startup screen that reports the device and the installed version code to the server, stores the
 * returned API and websocket addresses in shared preferences, and then routes the user onward.
 * SetState sends the request, and its success callback does one of two things. When the server's
 * required version is higher than getVersion(), it asks mHandler to offer an upgrade. Otherwise it
 * opens Main or UserLogin, depending on whether a saved user ID longer than four characters
 * exists. A failed request reveals a retry button that hides itself and calls SetState again.
 * DownApkUrl and DownText are filled by the callback and read later by the handler.
 */
package com.miletra.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.mAlert;

import java.net.URLEncoder;

public class Index extends Activity {
    private String DownApkUrl;//升级下载地址
    private String DownText;//升级说明
    private TextView loadTV;
    private Button reloadBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the status bar, which is made transparent on the next line,
        // so the screen runs edge to edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);


        setContentView(R.layout.index);
        loadTV = findViewById(R.id.loadTV);
        reloadBtn = findViewById(R.id.reloadBtn);
        // The retry button stays hidden until the error callback shows it.
        reloadBtn.setVisibility(View.GONE);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadBtn.setVisibility(View.GONE);
                loadTV.setText("系统正在初始化....");
                SetState();
            }
        });
        SetState();
    }

    private void SetState() {
        try {
            // Joins manufacturer, model, SDK level and release with "||"; it is URL-encoded below
            // because model names can contain spaces.
            String xh = Build.MANUFACTURER + "||" + Build.MODEL + "||" + Build.VERSION.SDK + "||" + Build.VERSION.RELEASE;
            HttpUitls mHttp = new HttpUitls();
            mHttp.CK_Post(this,"me=yangyang_az&state="+getVersion()+"&xh="+ URLEncoder.encode(xh));

            mHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void error(String err) {
                    Toast.makeText(Index.this, err, Toast.LENGTH_SHORT).show();
                    loadTV.setText("初始化失败,请检查网络是否正常");
                    reloadBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void success(String json) {
                    try {
                        reloadBtn.setVisibility(View.GONE);
                        JSONObject irs = JSON.parseObject(json);
                        SharedPreferences prefs = getSharedPreferences("APPInfo", MODE_MULTI_PROCESS);
                        prefs.edit().putString("ServerApiUrl", irs.getString("weburl")).commit();
                        prefs.edit().putString("ServerWSS", irs.getString("wssurl")).commit();
                        String xbb = irs.getString("xbb");
                        DownApkUrl = irs.getString("downurl");
                        DownText = irs.getString("text");
                        // xbb is the server's version code: an installed 103 against xbb "104"
                        // posts message 2 and leaves this activity open. A non-numeric xbb throws
                        // into the catch, which routes onward as if no upgrade were needed.
                        if(getVersion()<Integer.parseInt(xbb)){
                            mHandler.sendEmptyMessage(2);
                        }else {
                            // A stored UserID longer than four characters counts as logged in; a
                            // missing one defaults to "" and leads to the login screen.
                            if(getSharedPreferences("UserInfo",Activity.MODE_PRIVATE).getString("UserID","").length() > 4) {
                                Intent intent = new Intent(Index.this, Main.class);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(Index.this, UserLogin.class);
                                startActivity(intent);
                            }
                            finish();
                        }
                    } catch (Exception e) {
                        // Any failure while handling the response still routes the user on with
                        // the same login check, then shows the exception message.
                        if(getSharedPreferences("UserInfo",Activity.MODE_PRIVATE).getString("UserID","").length() > 4) {
                            Intent intent = new Intent(Index.this, Main.class);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(Index.this, UserLogin.class);
                            startActivity(intent);
                        }
                        finish();
                        Log.e("index","checkstate");
                        Toast.makeText(Index.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // If building or sending the request throws, the user goes straight to Main without
            // the login check.
            Intent intent = new Intent(Index.this, Main.class);
            startActivity(intent);
            finish();
            Toast.makeText(Index.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when package info cannot be read, so any positive server version then compares as
     * newer.
     */
    public int getVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Only message 2, posted from the success callback, is handled; it shows the upgrade prompt.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {//升级操作
                // Release notes of five characters or fewer are dropped; longer ones are placed on
                // a new line below the upgrade text.
                String down_note = (DownText == null || DownText.length() <= 5) ? "" : "\n\r" + DownText;
                mAlert mlog = new mAlert(Index.this, Index.this.getString(R.string.alert_UPYes) + "\n" + down_note, false) {
                    @Override
                    public void onYes() {
                        // ACTION_VIEW hands the download address to whichever installed app can
                        // open it.
                        Uri uri = Uri.parse(DownApkUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                };
            }

        }
    };

}
