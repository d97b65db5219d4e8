/*
 * Signs a user in with phone number and password against the app's HTTP backend. On creation it
 * blanks the stored UserID, DianPuID and UTK in the "UserInfo" preferences and stops BackService
 * and socketService. goLogin checks the device id and input lengths, builds a form-encoded body
 * with device details and posts it through HttpUitls. On state "1" it saves the returned user data
 * and opens Main. dispatchTouchEvent hides the soft keyboard on taps that MyUtils flags.
 */
package com.miletra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miletra.Inc.BackService;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.MyUtils;
import com.miletra.Inc.ToastUtils;
import com.miletra.Inc.mAlert;
import com.miletra.Inc.socketService;

import java.net.URLEncoder;

public class UserLogin extends Activity {
   private EditText telEdit;
   private EditText pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.user_login);

        telEdit = findViewById(R.id.telET);
        pwdEdit = findViewById(R.id.pwdET);

		// Each field is cleared with its own synchronous commit(), so all three are empty on disk
		// before the services are stopped.
		SharedPreferences userInfo = getSharedPreferences("UserInfo",  Context.MODE_MULTI_PROCESS);
			userInfo.edit().putString("UserID", "").commit();
			userInfo.edit().putString("DianPuID", "").commit();
			userInfo.edit().putString("UTK", "").commit();

			
			// stopService does nothing and returns false when the service isn't running, so this
			// also works on a first launch.
			Intent intentR = new Intent(UserLogin.this, BackService.class);
			stopService(intentR);
			
			Intent intentR2 = new Intent(UserLogin.this, socketService.class);
			stopService(intentR2);
   }

   @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
 
    /**
     * Both help buttons only show a fixed message through mAlert; no request is sent.
     */
    public void goZhaoHuiPWD(View view){
		new mAlert(UserLogin.this, "请联系代理修改新的密码！", false){
			
		};
    }
    public void goReg(View view){
		new mAlert(UserLogin.this, "请联系代理注册新账号！", false){
			
		};
    }
    
    public void goLogin(View view){

		// Login stops here when no device id can be read, because the id is part of the posted
		// body.
		String imei = MyUtils.getMeUUID(UserLogin.this);
		if (imei==null || imei.equals("")){
			ToastUtils.showToast(getString(R.string.quanxian_not_imei));
			return;
		}
		
		// Joined with "||", for example manufacturer X, model Y, SDK 29 and release 10 give
		// "X||Y||29||10". If reading these throws, telmodel stays empty and login still proceeds.
		String telmodel = "";
		try {
			String manufacturer = android.os.Build.MANUFACTURER;//手机厂商
			String model = android.os.Build.MODEL;//手机型号
			String SDK = android.os.Build.VERSION.SDK;//SDK版本
			String SYS = android.os.Build.VERSION.RELEASE;//系统版本
			telmodel = manufacturer+"||"+model+"||"+SDK+"||"+SYS;
		}catch (Exception e){
			e.printStackTrace();
		}
			
        final String tel = telEdit.getText().toString();
        String pwd = pwdEdit.getText().toString();
        // Only lengths are checked: at least 11 characters for the number and 6 for the password.
        // A 10-digit number is rejected, while any 11 characters pass.
        if (tel.length()<11){
            Toast.makeText(this,getString(R.string.user_reg_tel_hint), Toast.LENGTH_LONG).show();
            return;
        }
        if (pwd.length()<6){
            Toast.makeText(this,getString(R.string.user_upwd_hint), Toast.LENGTH_LONG).show();
            return;
        }
        // Each value is URL-encoded so an & or = typed in the password cannot split the form body.
        String PostData = "go=tanzhu_login&tel="+URLEncoder.encode(tel)+"&pwd="+URLEncoder.encode(pwd)+"&telmodel="+ URLEncoder.encode(telmodel)+"&imei="+URLEncoder.encode(imei);
        HttpUitls mHttpUitls = new HttpUitls();
        mHttpUitls.Post(UserLogin.this,PostData);
        mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener(){
            @Override
            public void success(String json) {
                try{
					JSONObject outj = JSON.parseObject(json);
					Log.e("post",json+"=="+outj);
					String state = outj.getString("state");
					// Any state other than "1" shows the server's text. A reply with no state
					// makes equals throw, and that lands in the catch and shows the network error
					// toast.
					if (state.equals("1")){
						Toast.makeText(UserLogin.this,getString(R.string.user_login_ok), Toast.LENGTH_SHORT).show();
						// UserTel is taken from the typed number, not from the response.
						SharedPreferences userInfo = getSharedPreferences("UserInfo",  Context.MODE_PRIVATE);
						userInfo.edit().putString("UserID", outj.getString("userid")).commit();
						userInfo.edit().putString("DPName", outj.getString("dname")).commit();
				
						userInfo.edit().putString("UserTel", tel).commit();
						
						
						startActivity(new Intent(UserLogin.this,Main.class));
						// finish() takes the login screen off the back stack, so Back from Main
						// does not return here.
						UserLogin.this.finish();
					}else{
						String text = outj.getString("text");
						Toast.makeText(UserLogin.this,text, Toast.LENGTH_SHORT).show();
					}
                }catch (Exception e){
                    Toast.makeText(UserLogin.this,getString(R.string.toast_networkErr), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void error(String err) {
                Toast.makeText(UserLogin.this,err, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    
    
    public void goFanhui(View view){
        finish();
    }
    
    /**
     * Runs for each touch before the views see it. On ACTION_DOWN the keyboard is hidden when
     * MyUtils.isShouldHideKeyboard returns true for the focused view and the event. The event
     * still goes on to super, so the tapped view reacts as usual.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件输入法的时候）
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (MyUtils.isShouldHideKeyboard(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
}
