/*
 * Edits an existing product identified by the "id" intent extra; without a non-empty id the
 * activity finishes at once. getInfo fetches the stored record and fills the form. It maps the
 * server's size id back to an index in tjJsonList, so a later save resends the same size unless
 * the user changes it. Saving follows the same path as the add form: non-empty checks, a
 * confirmation, then goSave_ posts the fields together with thisID. The size labels in tjList and
 * the entries in tjJsonList must stay in the same order, because one shared index addresses both.
 */
package com.miletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.ToastUtils;
import com.miletra.Inc.mAlert;

import java.net.URLEncoder;

public class MallEdit extends Activity {
    private TextView danweiTV;
    private TextView tijiTV;
    private EditText jiageET;
    private EditText infoET;
    private EditText nameET;
    private RadioGroup radioGroup;

    private AlertDialog mDialog;

    /**
     * Set once in onCreate and sent with both the record fetch and the save.
     */
    private String thisID;

    private String[] dwList = null;
    private int dwIndex = 0;

    private int tjIndex = 0;
    private String[] tjList = null;
    private JSONArray tjJsonList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A missing extras bundle, a missing id or an empty id all finish the activity before any
        // layout is set, so no view fields are touched.
        if(getIntent().getExtras() == null || getIntent().getExtras().getString("id") == null || getIntent().getExtras().getString("id").equals("")){
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
            return;
        }else{
            thisID = getIntent().getExtras().getString("id");
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        dwList = new String[] {"斤", "个", "条","只","块","半斤","颗","袋","把","两","头","克"};
        tjList = new String[] {"小件", "中件", "大件","超大件"};
        tjJsonList = JSONArray.parseArray("[{ \"name\": \"小件\", \"id\": 1 }, { \"name\": \"中件\", \"id\": 2 }, { \"name\": \"大件\", \"id\": 3 }, { \"name\": \"超大件\", \"id\": 6 }]");

        setContentView(R.layout.mall_edit);
        danweiTV = findViewById(R.id.danweiTV);
        tijiTV = findViewById(R.id.tijiTV);
        jiageET = findViewById(R.id.jiageET);
        infoET =findViewById(R.id.infoET);
        nameET =findViewById(R.id.nameET);
        radioGroup=findViewById(R.id.radioGroup);
        // Starts the record fetch; its callback fills the views created just above, and later
        // overwrites anything typed before it arrives.
        getInfo();
        danweiTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSetDanWei();
            }
        });
        tijiTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSetTiJi();
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Bound as a click handler from the layout. It stops at the first empty field, with that
     * field's message, before asking for confirmation.
     */
    public void goSave(View view) {
        final String name=nameET.getText().toString();
        final String jiage=jiageET.getText().toString();
        String danwei=danweiTV.getText().toString();
        String size=tijiTV.getText().toString();
        if(name.isEmpty()){
            ToastUtils.showToast("请输入商品名称");
            return;
        }
        if(jiage.isEmpty()){
            ToastUtils.showToast("请输入商品价格");
            return;
        }
        if(danwei.isEmpty()){
            ToastUtils.showToast("请输入商品单位");
            return;
        }
        if(size.isEmpty()){
            ToastUtils.showToast("请输入商品体积");
            return;
        }
        // The mAlert subclass's onYes hook is where the update request is started.
        new mAlert(this, "确定修改该商品吗？", true) {
            @Override
            public void onYes() {
                goSave_();
            }
        };
    }
    /**
     * Reads the fields again at confirmation time, so edits made while the dialog was open are
     * included.
     */
    private void goSave_(){
        final String name=nameET.getText().toString();
        final String jiage=jiageET.getText().toString();
        final String danwei=danweiTV.getText().toString();
        final String info=infoET.getText().toString();
        // tjIndex comes either from the match found in getInfo or from the size picker. For
        // example, stored size 3 gives index 2 and sends id 3 again.
        JSONObject json = (JSONObject)tjJsonList.get(tjIndex);
        final String size=json.getString("id");
        // radio0 sends 0 and anything else sends 1, matching how getInfo checks radio1 for a
        // stored state of 1.
        final int state= (radioGroup.getCheckedRadioButtonId() == R.id.radio0)?0:1;
        final HttpUitls mHttp = new HttpUitls();
        // user input is form-encoded so '&' or '=' cannot add parameters
        final String data="go=tanzhu_mallEdit&id="+thisID+"&name="+URLEncoder.encode(name)+"&jiage="+URLEncoder.encode(jiage)+"&danwei="+URLEncoder.encode(danwei)+"&size="+size+"&state="+state+"&info="+URLEncoder.encode(info);
        mHttp.Post(this,data);
        mHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void error(String err) { ToastUtils.showToast(err);}

            @Override
            public void success(String json) {
                Log.e("Mall",data+"=="+json);
                try {
                    JSONObject  reobj = JSON.parseObject(json);
                    // Only state 1 closes the screen; any other state shows the server's text and
                    // keeps the edits in place.
                    if(reobj.getIntValue("state")==1){
                        ToastUtils.showToast("修改成功！");
                        finish();
                    }else{
                        ToastUtils.showToast(reobj.getString("text"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.error));
                }
            }
        });
    }

    private void getInfo(){
        HttpUitls mHttp = new HttpUitls();
        mHttp.Post(MallEdit.this,"go=tanzhu_mallInfo&id="+thisID);
        mHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                try {
                    JSONObject reobj = JSON.parseObject(json);
                    // Expects the record under a "mall" object; if it is absent, the next line
                    // throws and the generic error is shown.
                    JSONObject mall=reobj.getJSONObject("mall");
                    jiageET.setText(mall.getString("jiage"));
                    infoET.setText(mall.getString("info"));
                    nameET.setText(mall.getString("name"));
                    if(mall.getIntValue("state") == 1){
                        radioGroup.check(R.id.radio1);
                    }else{
                        radioGroup.check(R.id.radio0);
                    }
                    // The unit text is set directly, and dwIndex is left as it was, so the unit
                    // picker opens with its first entry preselected.
                    danweiTV.setText(mall.getString("danwei"));
                    // Looks for the entry whose id equals the stored size: size 6 selects index 3.
                    // If nothing matches, tijiTV is not changed and tjIndex stays 0, so a save
                    // sends id 1 unless a size is picked.
                    for(int i=0;i<tjJsonList.size();i++){
                        JSONObject tj = (JSONObject)tjJsonList.get(i);
                        if(tj.getIntValue("id") == mall.getIntValue("size")){
                            tijiTV.setText(tj.getString("name"));
                            tjIndex = i;
                        }
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.error));
                }
            }
            @Override
            public void error(String err) {
                ToastUtils.showToast(err);
            }
        });


    }
    public void goFanhui(View view) {
        finish();
    }
    public void goSetDanWei() {
        mDialog = new AlertDialog.Builder(this)
                .setTitle("选择商品单位....")
                .setSingleChoiceItems(dwList, dwIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the chosen unit label as shown; that text is what goSave_ sends.
                        danweiTV.setText(dwList[which]);
                        dwIndex = which;
                        mDialog.dismiss();
                    }
                })
                .show();

    }
    public void goSetTiJi() {
        mDialog = new AlertDialog.Builder(this)
                .setTitle("选择商品体积....")
                .setSingleChoiceItems(tjList, tjIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is taken from tjJsonList at the picked position, so tjList and
                        // tjJsonList must keep one order.
                        JSONObject json = (JSONObject)tjJsonList.get(which);
                        String tj = json.getString("name");
                        tijiTV.setText(tj);
                        tjIndex = which;
                        mDialog.dismiss();
                    }
                })
                .show();
    }


}
