/*
 * Form for publishing a new product: the user types a name, price and description, picks a unit
 * and a size from single-choice dialogs, and sets a state with a radio group. goSave checks that
 * the fields are non-empty, then asks for confirmation before goSave_ builds a form-encoded
 * request and posts it. The unit is sent as its displayed text. The size is sent as the id of the
 * tjJsonList entry at tjIndex, so tjList labels and tjJsonList entries must stay in the same
 * order. The screen closes when the server answers with state 1.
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

public class MallAdd extends Activity {
    private TextView danweiTV;
    private TextView tijiTV;
    private EditText jiageET;
    private EditText infoET;
    private EditText nameET;
    private RadioGroup radioGroup;

    /**
     * Kept in a field so the picker's item handler can dismiss the dialog that contains it.
     */
    private AlertDialog mDialog;
    private String[] dwList = null;
    /**
     * Last chosen unit; it is preselected the next time the unit picker opens.
     */
    private int dwIndex = 0;

    /**
     * Shared index into both tjList and tjJsonList; it stays 0 until a size is chosen.
     */
    private int tjIndex = 0;
    private String[] tjList = null;
    private JSONArray tjJsonList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        dwList = new String[] {"斤", "个", "条","只","块","半斤","颗","袋","把","两","头","克"};
        tjList = new String[] {"小件", "中件", "大件","超大件"};
        // Maps each size label to the id sent to the server. The ids are not contiguous (the
        // fourth label maps to 6), so the index itself cannot be sent.
        tjJsonList = JSONArray.parseArray("[{ \"name\": \"小件\", \"id\": 1 }, { \"name\": \"中件\", \"id\": 2 }, { \"name\": \"大件\", \"id\": 3 }, { \"name\": \"超大件\", \"id\": 6 }]");

        setContentView(R.layout.mall_add);
        danweiTV = findViewById(R.id.danweiTV);
        tijiTV = findViewById(R.id.tijiTV);
        jiageET = findViewById(R.id.jiageET);
        infoET =findViewById(R.id.infoET);
        nameET =findViewById(R.id.nameET);
        radioGroup=findViewById(R.id.radioGroup);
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
     * Takes a View so it can be bound as a click handler from the layout. The checks return at the
     * first empty field, so only that field's message is shown.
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
        // Size is checked through its label text because tjIndex starts at 0 and cannot show
        // whether a size was ever picked.
        if(size.isEmpty()){
            ToastUtils.showToast("请输入商品体积");
            return;
        }
        // The mAlert subclass's onYes hook is where the actual save is started.
        new mAlert(this, "确定发布该商品吗？", true) {
            @Override
            public void onYes() {
                goSave_();
            }
        };
    }
    /**
     * Reads the fields again rather than reusing goSave's values, taking whatever they hold when
     * confirmation arrives.
     */
    private void goSave_(){
        final String name=nameET.getText().toString();
        final String jiage=jiageET.getText().toString();
        final String danwei=danweiTV.getText().toString();
        final String info=infoET.getText().toString();
        // For example, tjIndex 3 selects the entry with id 6, which becomes the size parameter.
        JSONObject json = (JSONObject)tjJsonList.get(tjIndex);
        final String size=json.getString("id");
        // radio0 sends state 0; any other checked button, or none at all, sends 1.
        final int state= (radioGroup.getCheckedRadioButtonId() == R.id.radio0)?0:1;
        final HttpUitls mHttp = new HttpUitls();
        // user input is form-encoded so '&' or '=' cannot add parameters
        final String data="go=tanzhu_mallAdd&name="+URLEncoder.encode(name)+"&jiage="+URLEncoder.encode(jiage)+"&danwei="+URLEncoder.encode(danwei)+"&size="+size+"&state="+state+"&info="+URLEncoder.encode(info);
        mHttp.Post(this,data);
        mHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void error(String err) { ToastUtils.showToast(err);}

            @Override
            public void success(String json) {
                Log.e("Mall",data+"=="+json);
                try {
                    JSONObject  reobj = JSON.parseObject(json);
                    // Only state 1 counts as success. Otherwise the server's text field is shown
                    // and the form stays open for correction.
                    if(reobj.getIntValue("state")==1){
                        ToastUtils.showToast("发布成功！");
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
    public void goFanhui(View view) {
        finish();
    }
    public void goSetDanWei() {
        mDialog = new AlertDialog.Builder(this)
                .setTitle("选择商品单位....")
                .setSingleChoiceItems(dwList, dwIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the chosen label straight into the field and remembers its
                        // position for the next opening.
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
                        // Reads the label back from tjJsonList at the same position, which relies
                        // on tjList and tjJsonList sharing one order.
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
