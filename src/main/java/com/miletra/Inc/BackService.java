/*
 * Keeps a long-lived TCP socket open to a configured server, writes newline-terminated text on it,
 * and turns incoming messages into broadcasts, notifications, sounds and vibration. onCreate reads
 * the host, port and user ID from preferences. It then either sends the user to the login screen
 * or starts InitSocketThread, whose initSocket connects, starts a ReadThread and schedules
 * heartBeatRunnable on the heartbeat thread. The heartbeat writes an empty line when nothing was
 * sent for ten seconds, and a failed write tears down the reader and socket and starts a new
 * connect attempt. ReadThread passes complete messages to login handling or setData, and bound
 * clients send through the same sendMsg.
 */
package com.miletra.Inc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.miletra.app.R;
import com.miletra.app.UserLogin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.UnknownHostException;

public class BackService extends Service {
    private static final String TAG = "BackService";

    public static String HOST;
    public static int PORT;

    /**
     * Set only in onDestroy and read by the reconnect path on another thread, hence volatile; once
     * true, a failed connect schedules no new attempt.
     */
    private volatile boolean isCLose = false;
    /**
     * Set true by ReadThread on LoginOK and cleared on heartbeat failure, on a login request from
     * the server and on destroy; the heartbeat calls Login while it is false.
     */
    private boolean isLogin = false;  //是否登录
    /**
     * Result of the latest heartbeat write; Login sends only while it is true.
     */
    private boolean isSuccess = false;
    private int ErrNum = 0;

    /**
     * Started in the instance initializer so its looper exists before mHandler is built; field
     * initializers and initializer blocks run in declaration order.
     */
    private final HandlerThread heartBeatThread = new HandlerThread("heartbeat");
    { heartBeatThread.start(); }
    private Handler mHandler = new Handler(heartBeatThread.getLooper());//心跳在自己的线程里写socket，不在主线程
    private static final long HEART_BEAT_RATE = 10 * 1000;//每隔10秒进行一次对长连接的心跳检测
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // sendTime is refreshed by every successful sendMsg, so a heartbeat goes out only
            // after ten quiet seconds; a message sent 4 s before this run means this round sends
            // nothing.
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) { //向服务器发送心跳，成功后才能登录
                isSuccess = sendMsg("");// 发送一个空消息出去
                if (!isSuccess) {
                    isLogin = false;
                    // Drops queued heartbeats, stops the reader and closes the socket before
                    // reconnecting; initSocket posts the heartbeat again once the new socket is
                    // up, so this run returns without rescheduling.
                    mHandler.removeCallbacks(heartBeatRunnable);
                    mReadThread.release();
                    releaseLastSocket(mSocket);
                    new InitSocketThread().start();
                    return;//重连成功后再发送心跳
                } else {
                    // A live connection without a confirmed login sends a login request on every
                    // heartbeat until LoginOK arrives.
                    if (!isLogin) Login();
                }
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };
    /**
     * Time of the last successful write in milliseconds; starting at 0 makes the first heartbeat
     * always send.
     */
    private long sendTime = 0L;

    private LocalBroadcastManager mLocalBroadcastManager;
    private WeakReference<Socket> mSocket;
    private ReadThread mReadThread;
    private Context context;

    private String SMSTYPE;

    private String UserID;

    /**
     * Binder returned from onBind; callers write through the same socket as the heartbeat, so
     * their writes also reset the heartbeat timer.
     */
    private IBackService.Stub iBackService = new IBackService.Stub() {
        @Override
        public boolean sendMessage(String message) throws RemoteException
        {
            return sendMsg(message);
        }
    };

    public BackService()
    {

    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        context = getApplicationContext();//得到全局的Context
        super.onStart(intent, startId);
        android.util.Log.e(TAG, "服务器启动onStart");
    }

    private void restartApplication()
    {
        // 需要启动的Activity
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onDestroy()
    {
        android.util.Log.e(TAG, "--关闭服务器");
        // isCLose is set before the socket is closed, so a connect attempt that fails afterwards
        // does not start another one.
        isLogin = false;
        isCLose = true;
        if (heartBeatRunnable != null && mHandler != null) mHandler.removeCallbacks(heartBeatRunnable);
        heartBeatThread.quit();
        if (mReadThread != null) mReadThread.release();
        if (mSocket != null) releaseLastSocket(mSocket);
        super.onDestroy();
    }

    public void showNotification(Context context, String title, String text)
    {
        NotificationManager nManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        Notification notification = getNotification(context, title, text).build();
        android.util.Log.e(TAG, "--通知显示了");
        // The current time in seconds is the notification ID, so notifications from different
        // seconds stack while two in the same second replace each other.
        nManager.notify((int) (System.currentTimeMillis() / 1000), notification);
    }

    /**
     * From Android 8.0 the builder needs a channel, so the "default" channel is created (or
     * updated) with the content text as its visible name; older versions set the priority on the
     * builder instead. The full-screen intent wraps an empty Intent.
     */
    public static NotificationCompat.Builder getNotification(Context ctx, String title, String content)
    {
        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", content, NotificationManager.IMPORTANCE_MAX); // Android8.0以后需要这这么写
            channel.setDescription(ctx.getString(R.string.app_name)); // 设置描述
            channel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel); // 创建通知渠道
            builder = new NotificationCompat.Builder(ctx, "default");
        } else {
            builder = new NotificationCompat.Builder(ctx);
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setFullScreenIntent(PendingIntent.getActivity(ctx, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT), true);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.ic_launcher);
        return builder;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return iBackService;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e(TAG, "服务器启动onCreate");
        context = getApplicationContext();//得到全局的Context
        // Server address, port and alert mode come from APPInfo with built-in defaults; HOST and
        // PORT are static, so every instance shares them.
        SharedPreferences sp = getSharedPreferences("APPInfo", MODE_PRIVATE);
        HOST = sp.getString("ServerWSS", "www.server.example");
        PORT = sp.getInt("ServerWSSPort", 36633);
        SMSTYPE = sp.getString("NEWSMSTS", "zs");

        sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        UserID = sp.getString("UserID", "");
        // A user ID shorter than five characters counts as not logged in: the login screen opens
        // in a new task, which starting an activity from a non-activity context requires, and the
        // service stops itself without connecting.
        if (UserID.length() < 5) {
            ToastUtils.showToast(getString(R.string.mtkerr));
            Intent LoginIntent = new Intent(context, UserLogin.class);//要启动的Activity
            LoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(LoginIntent);
            Intent i = new Intent(context, BackService.class);
            stopService(i);
        } else {
            // Connecting runs on a separate thread because the Socket constructor blocks on
            // network I/O.
            new InitSocketThread().start();
            //启用：onCreate
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            android.util.Log.e(TAG, "-- 启动服务器" + "--" + UserID);
            showNotification(context, "系统提示", "通知服务已启动");
        }
    }

    /**
     * 发送消息
     *
     * @param msg
     * @return
     */
    public boolean sendMsg(String msg)
    {
        // Returns false when no socket has been created yet or the weak reference was cleared.
        if (null == mSocket || null == mSocket.get()) {
            return false;
        }
        Socket soc = mSocket.get();
        try {
            if (!soc.isClosed() && !soc.isOutputShutdown()) {
                OutputStream os = soc.getOutputStream();
                // Every message ends with CRLF, so the empty heartbeat message is the terminator
                // alone; getBytes uses the platform default charset.
                String message = msg + "\r\n";
                os.write(message.getBytes());
                os.flush();
                sendTime = System.currentTimeMillis();//每次发送成功数据，刷新当前时间数据
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Count of consecutive failed connects; it drives the backoff in initSocket and is reset on
     * success.
     */
    private int StarNum = 0;

    /**
     * 初始化Socket
     */
    private void initSocket()
    {   //初始化Socket
        android.util.Log.e(TAG, "initSocket()---" + StarNum);
        try {
            // Runs on an InitSocketThread; on success the new socket gets its own reader and the
            // first heartbeat runs ten seconds later.
            Socket so = new Socket(HOST, PORT);
            mSocket = new WeakReference<>(so);
            mReadThread = new ReadThread(so);
            mReadThread.start();
            //初始化成功后，就准备发送心跳包
            mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
            StarNum = 0;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            try {
                // The wait grows with the failure count: failures 1–9 wait 3 s, 10–30 wait 10 s,
                // 31–60 wait 30 s and later ones 60 s, so the 12th failure sleeps 10 s. The retry
                // is a new thread, and this one ends after starting it.
                StarNum++;
                if (StarNum < 10) Thread.sleep(3000);
                else if (StarNum >= 10 && StarNum <= 30) Thread.sleep(10000);
                else if (StarNum > 30 && StarNum <= 60) Thread.sleep(30000);
                else if (StarNum > 60) Thread.sleep(60000);
                if (!isCLose) new InitSocketThread().start();//服务关闭后不再重连
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * 释放资源
     * @param mSoc
     */
    private void releaseLastSocket(WeakReference<Socket> mSoc)
    {
        // Accepts a null reference, a cleared reference and an already closed socket without
        // error.
        if (null != mSoc) {
            try {
                Socket sk = mSoc.get();
                if (null != sk && !sk.isClosed()) {
                    sk.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析消息
     *
     * @param msg
     */
    private void setData(String msg)
    {
        try {
            // Expects a JSON object with a type field; a parse failure or a missing type throws
            // into the catch below, and the message is dropped.
            JSONObject jo = JSONObject.parseObject(msg);
            String DataType = jo.getString("type");
            if (!DataType.equals("ping"))
                Log.i(TAG, "websocket收到消息3---" + msg);
            // The alert mode is reread for every message: sy plays a sound, zd vibrates, zs does
            // both, and any other value shows only the notification.
            SharedPreferences sp = getSharedPreferences("SHARE_State", MODE_PRIVATE);
            String smsType = sp.getString("NEWSMSTS", "zs");
            // Order changes send a NewCZState broadcast through the application context without
            // notifying the user.
            if (DataType.equals("newOrder") || DataType.equals("orderPayOK") || DataType.equals("OrderQuXiao") || DataType.equals("canzhuoGengHuan") || DataType.equals("orderHeBing")) {
                Intent intent = new Intent();
                intent.setAction("NewCZState");
                context.sendBroadcast(intent);
            } else if (DataType.equals("newQueRen")) {
                Intent intent = new Intent();
                intent.setAction("NewQueRen");
                context.sendBroadcast(intent);
                // czname fills the notification text; if the field is missing the concatenation
                // shows null.
                showNotification(context, "有新订单需要确认", jo.getString("czname") + "的顾客下单了，请及时确认！");
                if (smsType.equals("sy") || smsType.equals("zs")) MyPlay("new_order.mp3");
                if (smsType.equals("zd") || smsType.equals("zs")) MyVibrator(3);
            } else if (DataType.equals("callWaiter")) {
                showNotification(context, "顾客呼叫", jo.getString("czname") + "的顾客呼叫服务员！");
                if (smsType.equals("sy") || smsType.equals("zs")) MyPlay("call.mp3");
                if (smsType.equals("zd") || smsType.equals("zs")) MyVibrator(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录函数
     *
     * @return
     */
    public boolean Login()
    {
        // Sends only after a successful heartbeat on a live socket; the call goes through the
        // binder stub, which runs sendMsg directly in this process.
        if (isSuccess && null != mSocket && null != mSocket.get()) {
            try {
                return iBackService.sendMessage("JSonUtil.getJSonLoginStr(MTK, Mid,Yid)");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 读取数据
     */
    class ReadThread extends Thread {

        private WeakReference<Socket> mWeakSocket;
        /**
         * Cleared by release so the loop ends; release also closes the socket, which makes a
         * blocked read throw instead of waiting.
         */
        private boolean isStart = true;

        public ReadThread(Socket socket)
        {
            mWeakSocket = new WeakReference<>(socket);
        }

        public void release()
        {
            isStart = false;
            releaseLastSocket(mWeakSocket);
        }

        @Override
        public void run()
        {
            super.run();
            Socket socket = mWeakSocket.get();
            if (null != socket) {
                try {
                    InputStream is = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    // Kept across reads so that a message arriving in pieces waits here for its
                    // remaining bytes.
                    ByteArrayOutputStream pending = new ByteArrayOutputStream();//还没收全的消息
                    while (!socket.isClosed() && !socket.isInputShutdown() && isStart) {
                        // -1 means the server closed the stream; the thread then ends without
                        // starting a reconnect itself.
                        if ((length = is.read(buffer)) != -1) {
                            pending.write(buffer, 0, length);
                            for (String message : MyUtils.takeMessages(pending)) {//每条收全的消息
                                Log.e(TAG, message);
                                boolean jso = false;
                                // Any message with an opening brace is handled as JSON, but only
                                // after the fixed replies ok, LoginOK and login have been checked.
                                int kh = message.lastIndexOf("{");
                                if (kh >= 0) jso = true;
                                if (message.equals("ok")) {
                                } else if (message.equals("LoginOK")) { //成功
                                    isLogin = true;
                                } else if (message.equals("login")) {
                                    isLogin = false;
                                    Login();
                                } else if (jso) { //json字符串
                                    Log.e(TAG, message);
                                    ErrNum = 0;
                                    setData(message);
                                } else {
                                    Log.e(TAG, message);
                                }
                            }
                        } else {
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化Socket线程
     */
    class InitSocketThread extends Thread {
        @Override
        public void run()
        {
            super.run();
            // Every connect attempt, retries included, runs on its own new thread.
            initSocket();
        }
    }

    //自定义震动，传入震动的次数
    private void MyVibrator(int ncs)
    {
        //得到震动
        int i = 0;
        // Runs ncs rounds of ncs pulses, so the count is squared. With ncs 3 there are 9 pulses of
        // 100 ms, each followed by 300 ms, and 500 ms after each round, about 4.2 s of sleeping;
        // the calling reader thread reads nothing meanwhile.
        Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        while (i < ncs) {
            int ii = 0;
            try {
                while (ii < ncs) {
                    try {
                        v.vibrate(100);
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ii++;
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    private void MyPlay(String sName)
    {
        try {
            // Sound files are opened from assets through a file descriptor, which needs them
            // stored uncompressed.
            AssetFileDescriptor afd = getAssets().openFd(sName);//播放的在assets文件夹下
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Each call builds its own player and keeps no reference, so sounds can overlap and
            // each player frees itself when done.
            player.setOnCompletionListener(MediaPlayer::release);//播放完释放播放器
            player.prepare();
            player.start();
            if (!player.isPlaying()) {//未在播放时关闭播放器并释放资源
                player.stop();
                player.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
