/*
 * Drives the merchant's order screen: it shows the one order being worked on, lets the merchant
 * act on it through confirmation dialogs, and sends each action to the server through HttpUitls.
 * Order data arrives three ways: as broadcasts from socketService, as the JSON from getNewOrder,
 * and through a polling timer that calls getNewOrder while getTimerState is true. Two Timer
 * threads post numbered messages to a Handler on the main thread. One counts down the seconds left
 * to handle an order, or to dismiss a cancelled one. The other counts down the next refresh.
 * newOrderID, timerType, timerEndTime, getTimerState and getTimerNum are shared across the
 * callbacks and decide which branch each event takes.
 */
package com.miletra.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miletra.Inc.AppUtils;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.MyUtils;
import com.miletra.Inc.ToastUtils;
import com.miletra.Inc.mAlert;
import com.miletra.Inc.printUtil;
import com.miletra.Inc.socketService;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {
    private TextView mallNumTV,mallNameTV,orderStateTV,allNumTV,endNumTV;
    private Button closeBTN,jiedanBTN,judanBTN,shouqinBTN,baojiaBTN,quxiaoBTN,orderOKBTN,printBTN;
    private LinearLayout newOrderLayout,notOrderLayout,baojiaLayout,bianhaoLayout;
    private EditText liangET;
    private TextView bb_info_Text,todayTV,yingyeTV,pingfenTV,bianhaoTV,timerNumTV,liangTV,beizhuTV;
    private printUtil print;
    /**
     * Public and static, so other code can read it. It is true from onCreate and onResume until
     * onPause or onDestroy set it false.
     */
    public static boolean AppState;
    /**
     * timer runs the one-second order countdown; getTimer runs the two-second refresh polling.
     * Each is replaced, never shared, when it is restarted.
     */
    private Timer timer,getTimer;
    /**
     * Either "newOrder" or "closeBtn". It decides whether a countdown tick updates endNumTV or the
     * close button, and whether expiry rejects the order or dismisses the panel.
     */
    private String timerType="newOrder";
    /**
     * Gates the polling task: while false, each tick returns at once, so getTimerNum stops
     * counting and no automatic refresh happens.
     */
    private boolean getTimerState;
    /**
     * Seconds left on the order countdown. The timer thread decrements it and the handler reads it
     * to display and to trigger the reminders.
     */
    private int timerEndTime=180;
    /**
     * Set by the print button so that the next state-3 response prints even when the server's
     * isprint is not 0. It is cleared after any state-3 response is handled.
     */
    private boolean userPrint=false;
    private socketService myService;
    private boolean isBound = false;
    /**
     * Polling ticks left before a refresh. At 2 s per tick, 10 ticks give a refresh about every 20
     * s while polling is enabled.
     */
    private int getTimerNum=10;
    /**
     * Id of the order on screen; an empty string means none. It is placed in every order request,
     * and pushed new orders are ignored while it is non-empty.
     */
    private String newOrderID;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be socketService's LocalBinder, or this cast throws; getService then
            // gives direct access to the running service.
            socketService.LocalBinder binder = (socketService.LocalBinder) service;
            myService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // myService keeps its old reference here; only isBound guards its use.
            isBound = false;
        }
    };
    /**
     * Registered for four actions, but only three have branches; "ServerNewStateData" arrives here
     * and does nothing.
     */
    private final BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            Log.e("main", "广播=" + strAction);
            if (strAction.equals("socketServiceNewOrder")) {
                // A pushed new order carries its fields as string extras and is shown without a
                // server round trip.
                setOrderInfo(intent.getStringExtra("name"),intent.getStringExtra("num"),
                        intent.getStringExtra("danwei"),intent.getStringExtra("oid"),intent.getStringExtra("allnum"),
                        intent.getStringExtra("beizhu"));
            }else if (strAction.equals("socketServiceOrderQX")){
                // A pushed cancellation only changes the screen when its oid equals newOrderID.
                setOrderInfoNOT(intent.getStringExtra("oid"));
            }else if (strAction.equals("socketServiceorderPayOK")){
                // A payment push triggers a full refetch, which reaches the state-3 branch of
                // setOrderInfo(JSONObject) and may print.
                getNewOrder();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppState=true;
        userPrint=false;
        // Lays content out behind the status bar, which is made transparent on the next line.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.main);
        bb_info_Text =findViewById(R.id.bbView);
        todayTV=findViewById(R.id.todayTV);
        yingyeTV=findViewById(R.id.yingyeTV);
        pingfenTV=findViewById(R.id.pingfenTV);
        mallNumTV=findViewById(R.id.mallNumTV);
        mallNameTV=findViewById(R.id.mallNameTV);
        orderStateTV=findViewById(R.id.orderStateTV);
        allNumTV=findViewById(R.id.allNumTV);
        endNumTV=findViewById(R.id.endNumTV);
        bianhaoTV=findViewById(R.id.bianhaoTV);
        beizhuTV=findViewById(R.id.beizhuTV);
        liangTV=findViewById(R.id.liangTV);
        timerNumTV=findViewById(R.id.timerNumTV);
        liangET=findViewById(R.id.liangET);
        jiedanBTN=findViewById(R.id.jiedanBTN);
        judanBTN=findViewById(R.id.judanBTN);
        shouqinBTN=findViewById(R.id.shouqinBTN);
        closeBTN=findViewById(R.id.closeBTN);
        quxiaoBTN=findViewById(R.id.quxiaoBTN);
        baojiaBTN=findViewById(R.id.baojiaBTN);
        orderOKBTN=findViewById(R.id.orderOKBTN);
        printBTN=findViewById(R.id.printBTN);
        notOrderLayout=findViewById(R.id.notOrderLayout);
        newOrderLayout=findViewById(R.id.newOrderLayout);
        baojiaLayout=findViewById(R.id.baojiaLayout);
        bianhaoLayout=findViewById(R.id.bianhaoLayout);
        bb_info_Text.setText(String.format(getString(R.string.setting_info), getVersionS()));
        timerNumTV.setText("");
        // The close, ready and print buttons stay hidden until an order reaches a state that shows
        // them.
        closeBTN.setVisibility(View.GONE);
        orderOKBTN.setVisibility(View.GONE);
        printBTN.setVisibility(View.GONE);
        // Polling starts here but stays idle until getNewOrder or setOrderInfo(JSONObject) sets
        // getTimerState to true.
        getTimerNum=10;
        getTimerState=false;
        getTimerStatr();
        printBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the state-3 branch to print on the refresh that follows, regardless of
                // isprint.
                userPrint=true;
                getNewOrder();
            }
        });
        closeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goZhiDaoLe();
            }
        });
        jiedanBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accept request runs only from the dialog's onYes.
                new mAlert(Main.this, "确定接单吗？", true) {
                    @Override
                    public void onYes() {
                        // The service is notified only when bound; the accept request is sent
                        // either way.
                        if (isBound) {
                            String message = "Some data";
                            myService.sendDataToService(message);
                        }
                        goJiedan();
                    }
                };
            }
        });
        orderOKBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new mAlert(Main.this, "确定顾客购买的货物都准备好了吗？", true) {
                    @Override
                    public void onYes() {
                        goOrderOK();
                    }
                };
            }
        });
        judanBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new mAlert(Main.this, "确定拒单吗？", true) {
                    @Override
                    public void onYes() {
                        if (isBound) {
                            String message = "Some data";
                            myService.sendDataToService(message);
                        }
                        goJudan();
                    }
                };
            }
        });
        quxiaoBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new mAlert(Main.this, "确定取消该订单吗？", true) {
                    @Override
                    public void onYes() {
                        if (isBound) {
                            String message = "Some data";
                            myService.sendDataToService(message);
                        }
                        // Cancelling uses the same server call as rejecting.
                        goJudan();
                    }
                };
            }
        });
        baojiaBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    String liangs=liangET.getText().toString();
                    // An empty field shows a toast and stops before any dialog opens.
                    if (liangs.isEmpty()){
                        ToastUtils.showToast("请输入数量");
                        return;
                    }
                    // Text that is not a number makes parseDouble throw; the catch below absorbs
                    // it, so no dialog appears. For example, "2.5" gives 2.5.
                    final double liang= Double.parseDouble(liangs);
                    // liang is final so the dialog's onYes can capture it.
                    new mAlert(Main.this, "确认后顾客将付款，不可撤回。确定数量正确吗？", true) {
                        @Override
                        public void onYes() {
                            goBaoJia(liang);
                        }
                    };
                }catch(Exception e){

                }
            }
        });
        shouqinBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new mAlert(Main.this, "确定已售完吗？请注意：确定后该商品暂时下架，顾客无法选购", true) {
                    @Override
                    public void onYes() {
                        if (isBound) {
                            String message = "Some data";
                            myService.sendDataToService(message);
                        }
                        goShouQing();
                    }
                };
            }
        });
        todayTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startActivity(new Intent(Main.this,OrderList.class));
            }
        });
        try{
            // If construction fails, print stays null. goPrint then catches the resulting
            // exception, and onDestroy skips unbinding.
            print=new printUtil(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Set before the receiver is registered, because setOrderInfo calls isEmpty on it.
        newOrderID="";
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("socketServiceNewOrder");
        iFilter.addAction("socketServiceOrderQX");
        iFilter.addAction("ServerNewStateData");
        iFilter.addAction("socketServiceorderPayOK");
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRefreshBroadcastReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);//注册
        } else {
            registerReceiver(mRefreshBroadcastReceiver, iFilter);//注册
        }
        // Starting the service keeps it running apart from the binding made in onStart and dropped
        // in onStop.
        startService(new Intent(this, socketService.class));
        newOrderLayout.setVisibility(View.GONE);
        notOrderLayout.setVisibility(View.VISIBLE);
        // The first fetch decides whether the screen shows an order or the empty state.
        getNewOrder();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // 绑定 Service
        Intent intent = new Intent(this, socketService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; serviceConnection sets
        // isBound once the binder arrives.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // 解绑 Service（连接还没到或服务已断开时也要解绑）
        unbindService(serviceConnection);
        isBound = false;
    }
    @Override
    protected void onResume(){
        Log.d("MAin", "APP前台已恢复");
        AppState=true;
        NotificationManager notifManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification of this app once the screen is in the foreground.
        notifManager.cancelAll();
        super.onResume();
        // The daily figures are refetched on every resume.
        getInfo();
    }
    @Override
    protected void onPause(){
        super.onPause();
        AppState=false;
        Log.d("MAin", "APP前台被暂停");
    }
    public void onDestroy(){
        AppState=false;
        // The polling timer is cancelled outside the try, so it stops even if a later step throws.
        if (getTimer != null) {
            getTimer.cancel();
            getTimer = null;
        }
        Log.d("MAin", "APP前台被消耗");
        try{
            // The countdown cancel, receiver unregister and printer unbind share one try: an
            // exception from one step skips the steps after it.
            if (timer != null) {
                timer.cancel();
            }
            unregisterReceiver(mRefreshBroadcastReceiver);
            if (print!=null){
                unbindService(print.connService);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
   /**
    * Handles a pushed order. The order count is always updated, but the fields are filled only
    * when no order is on screen. Polling is then turned off and a fresh 180-second decision
    * countdown starts.
    */
   private void setOrderInfo(String name,String num,String danwei,String oid,String allnum,String beizhu){
       allNumTV.setText(String.format("当前有%s个订单",allnum));
       endNumTV.setText("");
       // Keeps the order already shown. The push is dropped, not queued; a later getNewOrder can
       // still bring it.
       if (!newOrderID.isEmpty())return;
       newOrderID=oid;
        if (beizhu.isEmpty()){
            beizhuTV.setVisibility(View.GONE);
        }else{
            beizhuTV.setText(beizhu);
            beizhuTV.setVisibility(View.VISIBLE);
        }
        printBTN.setVisibility(View.GONE);
        orderOKBTN.setVisibility(View.GONE);
        bianhaoLayout.setVisibility(View.GONE);
        notOrderLayout.setVisibility(View.GONE);
        newOrderLayout.setVisibility(View.VISIBLE);
        baojiaLayout.setVisibility(View.GONE);
        closeBTN.setVisibility(View.GONE);
        shouqinBTN.setVisibility(View.VISIBLE);
        judanBTN.setVisibility(View.VISIBLE);
        jiedanBTN.setVisibility(View.VISIBLE);
        mallNumTV.setText(String.format("%s%s",num,danwei));
        mallNameTV.setText(name);
        orderStateTV.setText("新订单需要接单");
        timerEndTime=180;
        timerType="newOrder";
        getTimerState=false;
        timerStatr();
   }
   /**
    * Applies the server's full order state. The countdown is cancelled first, so only state 0
    * restarts it. A parse or missing-field exception is caught, which can leave the screen partly
    * updated.
    */
   private void setOrderInfo(JSONObject json){
       try{
           //state=订单状态：0新订单需要接单，1正在称重报价，2等待顾客付款，3顾客已付款
           Log.i("MainNewOrder",json.toJSONString());
           allNumTV.setText(String.format("当前有%s个订单",json.getString("allnum")));
           endNumTV.setText("");
           if (timer!=null){
               timer.cancel();
               timer=null;
           }
           newOrderID=json.getString("oid");
           notOrderLayout.setVisibility(View.GONE);
           baojiaLayout.setVisibility(View.GONE);
           newOrderLayout.setVisibility(View.VISIBLE);
           closeBTN.setVisibility(View.GONE);
           orderOKBTN.setVisibility(View.GONE);
           printBTN.setVisibility(View.GONE);
           if (json.getString("beizhu").isEmpty()){
               beizhuTV.setVisibility(View.GONE);
           }else{
               beizhuTV.setText(String.format("顾客备注：%s",json.getString("beizhu")));
               beizhuTV.setVisibility(View.VISIBLE);
           }
           if (json.getString("bianhao").isEmpty()){
               bianhaoLayout.setVisibility(View.GONE);
           }else{
               bianhaoTV.setText(json.getString("bianhao"));
               bianhaoLayout.setVisibility(View.VISIBLE);
           }
           // Polling defaults to on and each state branch overrides it: states 0, 1 and 3 turn it
           // off, and state 2 leaves it on to watch for payment. Any other state value keeps it on
           // with no action buttons shown.
           getTimerState=true;
           shouqinBTN.setVisibility(View.GONE);
           judanBTN.setVisibility(View.GONE);
           jiedanBTN.setVisibility(View.GONE);
           mallNumTV.setText(String.format("%s%s",json.getString("num"),json.getString("danwei")));
           mallNameTV.setText(json.getString("name"));
           if (json.getIntValue("state")==0){
               shouqinBTN.setVisibility(View.VISIBLE);
               judanBTN.setVisibility(View.VISIBLE);
               jiedanBTN.setVisibility(View.VISIBLE);
               orderStateTV.setText("新订单需要接单");
               // Here the countdown length comes from the server's endtime, not the fixed 180 used
               // for pushed orders.
               timerEndTime=json.getIntValue("endtime");
               AppUtils.MyPlay(this,"neworder.mp3");
               AppUtils.MyVibrator(this,3);
               timerType="newOrder";
               getTimerState=false;
               timerStatr();
           }else if (json.getIntValue("state")==1){
               orderStateTV.setText("正在称重报价");
               // Shows the quantity entry that baojiaBTN reads.
               baojiaLayout.setVisibility(View.VISIBLE);
               getTimerState=false;
           }else if (json.getIntValue("state")==2){
               orderStateTV.setText("等待顾客付款");
               bianhaoLayout.setVisibility(View.VISIBLE);
               liangTV.setText(String.format("最终数量：%s%s",json.getString("liang"),json.getString("danwei")));
               getTimerState=true;
           }else if (json.getIntValue("state")==3){
               bianhaoLayout.setVisibility(View.VISIBLE);
               orderOKBTN.setVisibility(View.VISIBLE);
               printBTN.setVisibility(View.VISIBLE);
               liangTV.setText(String.format("最终数量：%s%s",json.getString("liang"),json.getString("danwei")));
               orderStateTV.setText("顾客已付款，请准备货物");
               getTimerState=false;
               // Prints when isprint is 0 or the merchant tapped print. Otherwise a state-3
               // refresh only redraws the screen.
               if (userPrint||json.getIntValue("isprint")==0) {
                   goPrint(json);
               }
               userPrint=false;
           }
       }catch (Exception e){
           e.printStackTrace();
       }
   }

   /**
    * Printer failures, including a null print, are caught here so they do not abort setOrderInfo.
    */
   private void goPrint(JSONObject json){
        try {
            print.goPrint(json);
        }catch (Exception e){
            e.printStackTrace();
        }
   }
    /**
     * Ends the current order on screen if oid matches. newOrderID is cleared so the next pushed
     * order is accepted. The action buttons are hidden, and a 10-second "closeBtn" countdown
     * dismisses the panel unless the merchant taps close first.
     */
    private void setOrderInfoNOT(String oid){
        if (newOrderID.equals(oid)) {
            newOrderID="";
            closeBTN.setVisibility(View.VISIBLE);
            shouqinBTN.setVisibility(View.GONE);
            judanBTN.setVisibility(View.GONE);
            jiedanBTN.setVisibility(View.GONE);
            orderStateTV.setText("接单被取消了");
            // The decision countdown must stop before the close countdown starts, or both would
            // drive the same handler branches.
            if (timer!=null){
                timer.cancel();
                timer=null;
            }
            timerEndTime=10;
            timerType="closeBtn";
            timerStatr();
        }
    }
    /**
     * Returns to the no-order view and refetches, which turns polling back on when the server
     * reports no order.
     */
    private void goZhiDaoLe(){
        newOrderLayout.setVisibility(View.GONE);
        notOrderLayout.setVisibility(View.VISIBLE);
        mallNumTV.setText("");
        mallNameTV.setText("");
        orderStateTV.setText("");
        getNewOrder();
    }
    /**
     * Replaces any running countdown with a new one that ticks once a second after a one-second
     * delay. Each tick sends 1 while time remains and 2 at zero, then stops itself. Example: from
     * 3, ticks send 1 with 2 left, 1 with 1 left, then 2.
     */
    private void timerStatr(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {//每秒执行一次
                               timerEndTime--;
                               Log.e("MainTimer","倒计时："+timerEndTime);
                               // timerEndTime is reset to 180 before message 2 is sent, so expiry
                               // handling never sees zero.
                               if (0>=timerEndTime){
                                   timerEndTime=180;
                                   handler.sendEmptyMessage(2);
                                   cancel();//只停这个倒计时，timer字段可能已被主线程换成新的
                               }else{
                                   handler.sendEmptyMessage(1);
                               }
                           }
                       }
                ,1000, 1000);
    }
    /**
     * Replaces the polling timer with one that ticks every 2 s after 1 s. Each enabled tick lowers
     * getTimerNum and sends 10 to show it. When it reaches 0, it resets to 10 and sends 20 to
     * refresh. From 10, the display runs 9 down to 1 before the refresh.
     */
    private void getTimerStatr(){
        if (getTimer != null) {
            getTimer.cancel();
            getTimer = null;
        }
        getTimer = new Timer();
        getTimer.schedule(new TimerTask() {
                   @Override
                   public void run() {//每2秒执行一次
                       if (!getTimerState) return;
                       getTimerNum--;
                       if (0>=getTimerNum){
                           getTimerNum=10;
                           handler.sendEmptyMessage(20);
                       }else{
                           handler.sendEmptyMessage(10);
                       }
                   }
               }
                ,1000, 2000);
    }
    /**
     * Created on the thread that builds the activity, the main thread, so timer-thread messages
     * update views there. Codes 1 and 2 are countdown tick and expiry; 10 and 20 are polling tick
     * and refresh.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what==1) {
                if (timerType.equals("newOrder")){
                    // The remaining seconds are shown only while the order panel is visible.
                    if (newOrderLayout.getVisibility() ==View.VISIBLE) {
                        endNumTV.setText(String.format("请在%s秒内处理", timerEndTime));
                        //剩余150 120 90 60 30秒时提醒
                        if (timerEndTime==150||timerEndTime==120||timerEndTime==90||timerEndTime==60||timerEndTime==30){
                            AppUtils.MyPlay(Main.this,"neworder.mp3");
                            AppUtils.MyVibrator(Main.this,3);
                        }
                    }
                }else if (timerType.equals("closeBtn")){
                    // The close button shows the seconds left before it closes on its own.
                    closeBTN.setText(String.format("知道了（%s）", timerEndTime));
                }
            }
            if (msg.what==2) {
                // When time runs out on an undecided order, the order is rejected through goJudan;
                // in close mode the panel is dismissed.
                if (timerType.equals("newOrder")) {
                    endNumTV.setText("");
                    goJudan();
                }else if (timerType.equals("closeBtn")){
                    goZhiDaoLe();
                }
            }
            if (msg.what==10) {
                timerNumTV.setText(String.format("%s", getTimerNum));
            }
            if (msg.what==20) {
                getNewOrder();
            }
            super.handleMessage(msg);
        }
    };
    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Only a touch-down checks whether to hide the soft keyboard; MyUtils.isShouldHideKeyboard
        // decides for the focused view and this touch.
        if(me.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if(MyUtils.isShouldHideKeyboard(v, me)){
                ((InputMethodManager)Main.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The touch is always passed on, whether or not the keyboard was hidden.
        return super.dispatchTouchEvent(me);
    }
    /**
     * These navigation methods take a View so they fit the onClick handler signature.
     */
    public void goSetting(View v){
        startActivity(new Intent(this, Setting.class));
    }
    public void goMallList(View v){
        startActivity(new Intent(this, MallList.class));
    }
    public void goZiJinList(View v){
        startActivity(new Intent(this, ZiJinList.class));
    }
    public void goOrderList(View v){
        startActivity(new Intent(this, OrderList.class));
    }
    /**
     * Manual refresh shows a toast first, then runs the same fetch as polling.
     */
    public void getNewOrder(View v){
        ToastUtils.showToast("正在刷新...");
        getNewOrder();
    }
    //获取我的订单状态
    private void getNewOrder(){
        // Asks the server for the current order. A negative state means there is none: the
        // countdown stops, the empty view shows, newOrderID is cleared and polling turns on. Any
        // other state goes to setOrderInfo(JSONObject).
        HttpUitls myHttp = new HttpUitls();
        myHttp.Post(Main.this, "go=tanzhu_newOrder");
        myHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String data) {
                try{
                    ToastUtils.showToast("已刷新");
                    JSONObject json= JSON.parseObject(data);
                    if (json.getIntValue("state")<0){
                        if (timer!=null){
                            timer.cancel();
                            timer=null;
                        }
                        newOrderLayout.setVisibility(View.GONE);
                        notOrderLayout.setVisibility(View.VISIBLE);
                        mallNumTV.setText("");
                        mallNameTV.setText("");
                        orderStateTV.setText("");
                        newOrderID="";
                        getTimerState=true;
                    }else{
                        setOrderInfo(json);
                    }
                }catch (Exception e){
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
    private void getInfo(){
        // Manufacturer, model, SDK level and release are joined with "||" and URL-encoded before
        // being sent with the app version.
        String xh_type=Build.MANUFACTURER+"||"+Build.MODEL+"||"+Build.VERSION.SDK+"||"+Build.VERSION.RELEASE;
        HttpUitls myHttp = new HttpUitls();
        myHttp.Post(Main.this, "go=tanzhu_Info&ver="+ MyUtils.getVersion(this)+"&xh="+URLEncoder.encode(xh_type));
        myHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String data) {
                try{
                    JSONObject json= JSON.parseObject(data);
                    // The three figures are shown as the server returns them, with no formatting.
                    todayTV.setText(json.getString("order"));
                    pingfenTV.setText(json.getString("star"));
                    yingyeTV.setText(json.getString("jine"));
                }catch (Exception e){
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
    /**
     * Sends the weighed quantity for newOrderID. liang is turned to text by concatenation, so 2.5
     * is sent as "2.5" and 3 as "3.0".
     */
    private void goBaoJia(double liang) {
        HttpUitls myHttp = new HttpUitls();
        myHttp.Post(Main.this, "go=tanzhu_baojia&oid="+newOrderID+"&liang="+liang);
        myHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String data) {
                try{
                    JSONObject json= JSON.parseObject(data);
                    int state=json.getIntValue("state");
                    // The input is cleared and the order refetched on any parsed reply; only the
                    // toast depends on state.
                    liangET.setText("");
                    getNewOrder();
                    if (state==1){
                        ToastUtils.showToast("请等待顾客付款！");
                    }else{
                        ToastUtils.showToast(json.getString("text"));
                    }
                }catch (Exception e){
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
    /**
     * newOrderID is cleared in the reply handler before the refetch, so a push arriving after the
     * reply is accepted.
     */
    private void goOrderOK() {//商家确定该订单商品已经准备好
        HttpUitls myHttp = new HttpUitls();
        myHttp.Post(Main.this, "go=tanzhu_zhunbeihao&oid="+newOrderID);
        myHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String data) {
                try{
                    JSONObject json= JSON.parseObject(data);
                    int state=json.getIntValue("state");
                    newOrderID="";
                    getNewOrder();
                    if (state==1){
                        ToastUtils.showToast("处理成功！");
                    }else{
                        ToastUtils.showToast(json.getString("text"));
                    }
                }catch (Exception e){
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
    /**
     * Rejects newOrderID. On any parsed reply, setOrderInfoNOT is called with newOrderID itself,
     * which always matches. So the close countdown starts even when the server refuses, and then
     * shows its text.
     */
    private void goJudan() {//商家拒绝接单,该单取消
        HttpUitls myHttp = new HttpUitls();
        myHttp.Post(Main.this, "go=tanzhu_judan&oid="+newOrderID);
        myHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String data) {
                try{
                    JSONObject json= JSON.parseObject(data);
                    int state=json.getIntValue("state");
                    setOrderInfoNOT(newOrderID);
                    if (state==1){
                        ToastUtils.showToast("订单已被取消！");
                    }else{
                        ToastUtils.showToast(json.getString("text"));
                    }
                }catch (Exception e){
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
    /**
     * The refetch after accepting moves the screen to the server's next state, such as the quoting
     * view of state 1.
     */
    private void goJiedan() {//商家接单
        HttpUitls myHttp = new HttpUitls();
        myHttp.Post(Main.this, "go=tanzhu_jiedan&oid="+newOrderID);
        myHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String data) {
                try{
                    JSONObject json= JSON.parseObject(data);
                    int state=json.getIntValue("state");
                    getNewOrder();
                    if (state==1){
                        ToastUtils.showToast("接单成功，请立即称重报价！");
                    }else{
                        ToastUtils.showToast(json.getString("text"));
                    }
                }catch (Exception e){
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
    /**
     * Like goJudan it ends the order on screen through setOrderInfoNOT whatever state the server
     * returns.
     */
    private void goShouQing() {//该单被取消,并且下架该商品
        HttpUitls myHttp = new HttpUitls();
        myHttp.Post(Main.this, "go=tanzhu_shouwan&oid="+newOrderID);
        myHttp.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String data) {
                try{
                    JSONObject json= JSON.parseObject(data);
                    int state=json.getIntValue("state");
                    setOrderInfoNOT(newOrderID);
                    if (state==1){
                        ToastUtils.showToast("订单被取消并下架该商品！");
                    }else{
                        ToastUtils.showToast(json.getString("text"));
                    }
                }catch (Exception e){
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
    /**
     * Returns the versionName from the package manager, or an empty string if the lookup throws.
     */
    public String getVersionS() {
        String version = "";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
