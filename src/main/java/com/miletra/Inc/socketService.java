/*
 * Keeps a TCP connection to a push server for a logged-in user, relays order events to the app as
 * broadcasts, and alerts with sound, vibration and notifications. onCreate loads the server
 * address and user id from preferences. If a user is stored, it starts a reconnect thread and a
 * heartbeat thread and goes foreground. Each connect starts a listener thread that feeds complete
 * messages to setData and sends a login frame. The threads share isRunning, isConnected and the
 * socket streams, and the heartbeat also replays the new-order sound while the app is in the
 * background.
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
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.miletra.app.Main;
import com.miletra.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class socketService extends Service {
	/**
	 * Counts background replays since the last new order; it is static and reset in onCreate and
	 * when a new order arrives while the app is not in front.
	 */
	private static int playNum=0;//记录重播次数
	private static final String TAG = "socketService";
	private static String SERVER_ADDRESS = "push.service.example";
	private static int SERVER_PORT = 36633;
	/**
	 * Also the period of the replay check, so a pending order is replayed at most once per
	 * interval.
	 */
	private static final int HEARTBEAT_INTERVAL = 20000; // 心跳间隔时间（毫秒）
	private static final int RECONNECT_DELAY = 5000; // 重连间隔时间（毫秒）
	private static final int READ_TIMEOUT = 10000; // 10秒读取超时
	private static final String CHANNEL_ID = "ServiceChannel";

	
	private LocalBroadcastManager mLocalBroadcastManager;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Shared by both threads: stopThread on either one clears it, which ends both loops.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Set true after a connect. Set false by the listener on end of stream or a read error, by a
	 * failed send, or by stopSocketConnection. SocketThread reconnects whenever it sees false.
	 */
	private boolean isConnected = false;
	private HeartbeatThread heartbeatThread;
	private SocketThread socketThread;
	private String UserID;
	private final IBinder binder = new LocalBinder();
	/**
	 * Arms the replay in HeartbeatThread; set when a new order arrives while the app is not in
	 * front, and cleared by other order events or by sendDataToService.
	 */
	private boolean newOrder =false;//是否有新订单
	@Override
	 public void onCreate() {
		super.onCreate();
		playNum=0;
		Log.e(TAG,"触发了开启服务");
		SharedPreferences sharedPreferences = getSharedPreferences("APPInfo", MODE_PRIVATE);
		// Preference values replace the defaults before any thread reads them, since the threads
		// start later in this method.
		SERVER_ADDRESS = sharedPreferences.getString("ServerWSS","push.service.example");
		SERVER_PORT = sharedPreferences.getInt("ServerWSSPort",36633);
		//1.获取用户信息
		SharedPreferences share = getSharedPreferences("UserInfo",MODE_PRIVATE);
		UserID=share.getString("UserID","");
		//2.判断有没登录
		if(UserID.length()<5) {
			ToastUtils.showToast(this.getString(R.string.mtkerr));
			Intent serviceIntent = new Intent(this, socketService.class);
			stopService(serviceIntent);
		}
		else {
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
			Log.e(TAG, "-- 启动服务器--"+UserID);
			socketThread =new SocketThread();
			socketThread.start();
			heartbeatThread =new HeartbeatThread();
			heartbeatThread.start();
			showForeground();
		}
	}
	private void showForeground(){
	       // 创建前台服务需要的Notification
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            // Channels exist only from Android O on; older versions build the notification
	            // without one.
	            NotificationChannel serviceChannel = new NotificationChannel(
	                    CHANNEL_ID,
	                    "Foreground Service Channel",
	                    NotificationManager.IMPORTANCE_DEFAULT
	            );
	            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	            manager.createNotificationChannel(serviceChannel);
	        }
			NotificationCompat.Builder  builder=new NotificationCompat.Builder(this,CHANNEL_ID)
			.setContentTitle("接单服务运行中....").setContentText("服务运行中，如关闭无法通知到新订单").setSmallIcon(R.drawable.ic_launcher).setPriority(NotificationCompat.PRIORITY_DEFAULT);
			// The foreground notification uses the fixed id 1.
			Notification notification =builder.build();
	        // 启动前台服务
	        startForeground(1, notification);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG,"触发了StartCommand服务");
		// Asks the system to recreate the service and redeliver the last intent if it is killed;
		// onCreate then runs again and reopens the threads and the connection.
		return START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy() {
		Log.e(TAG, "--关闭服务器");
		// Passing false keeps the notification shown; it is removed below only when the user has
		// logged out.
		stopForeground(false);
		//1.获取用户信息
		SharedPreferences share = getSharedPreferences("UserInfo",MODE_PRIVATE);
		// Re-reads the id so that a logout since onCreate is seen here.
		UserID=share.getString("UserID","");
		//服务重建时会再开线程和连接，所以这里总是关掉
		if(socketThread!=null) {
			socketThread.stopThread();
		}
		if(heartbeatThread!=null) {
			heartbeatThread.stopThread();
		}
		stopSocketConnection();
		//2.判断有没登录，没登录就去掉前台通知
		if(UserID.length()<5) {
			newOrder =false;
			Log.e(TAG,"--关闭服务器，用户也退出了，所以去掉前台通知");
			stopForeground(true);
		}
		super.onDestroy();
	}

	// 定义本地绑定器，用于Activity与Service通信
    public class LocalBinder extends Binder {
        public socketService getService() {
            return socketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
		Log.e(TAG,"触发了绑定服务");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
		Log.e(TAG,"触发了解除绑定服务");
        return super.onUnbind(intent);
    }

    // 提供方法供Activity发送数据到Service
    public void sendDataToService(String data) {
		Log.e(TAG,"前台来的信息: "+data);
		// Any message from the front end stops the new-order replay; the data itself is only
		// logged.
		newOrder=false;

	}
	 private class SocketThread extends Thread {
	        @Override
	        public void run() {
	            // Checks every RECONNECT_DELAY; while connected the loop only sleeps, and an
	            // interrupt from stopThread ends it at the next check.
	            while (!isInterrupted() && isRunning) {
	                if (!isConnected) {
	                    connectToServer();
	                }
	                try {
	                    Thread.sleep(RECONNECT_DELAY);
	                } catch (InterruptedException e) {
	                    Thread.currentThread().interrupt();
	                }
	            }
	        }

	        private void connectToServer() {
	            try {
	                // Closes any socket left from the previous connection before opening the new
	                // one.
	                stopSocketConnection();//先关掉上一个连接
	                socket = new Socket(SERVER_ADDRESS, SERVER_PORT);
	                inputStream = socket.getInputStream();
	                outputStream = socket.getOutputStream();
	                isConnected = true;
	                Log.d(TAG, "与服务器连接成功");
					// 启动监听线程
					new Thread(new Runnable() {
						@Override
						public void run() {
							listenForData();
						}
					}).start();
					//发送登录指令
					userLogin();
	            } catch (IOException e) {
	                Log.e(TAG, "Error connecting to server", e);
	                isConnected = false;
	            }
	        }

    private void listenForData() {
        byte[] buffer = new byte[1024];
        // Bytes gather here across reads, so a message split over several reads reaches setData
        // only as a whole message returned by MyUtils.takeMessages.
        ByteArrayOutputStream pending = new ByteArrayOutputStream();//还没收全的消息
        while (isConnected && socket != null && socket.isConnected()) {
            try {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead > 0) {
                    // Decoded with the platform charset only for logging; parsing uses the raw
                    // bytes in pending.
                    String message = new String(buffer, 0, bytesRead);
                    Log.d(TAG, "收到服务器信息: " + message);
					pending.write(buffer, 0, bytesRead);
					for (String whole : MyUtils.takeMessages(pending)) setData(whole);//每条收全的消息
                } else {
                    Log.w(TAG, "服务器关闭连接或没有数据返回");
                    // A read result of -1 means the server closed the stream; clearing the flag
                    // ends this loop and lets SocketThread reconnect.
                    isConnected = false;
                }
            }  catch (IOException e) {
                if (e instanceof SocketException) {
                    Log.e(TAG, "Socket connection lost", e);
                } else {
                    Log.e(TAG, "Error receiving data", e);
                }
                isConnected = false;
                break;
            }
        }
    }

	        /**
	         * Clears the shared isRunning, so it also stops the loop in HeartbeatThread.
	         */
	        public void stopThread() {
	            isRunning = false;
	            interrupt();
	        }
	    }

	    private class HeartbeatThread extends Thread {
	        @Override
	        public void run() {
			
	            while (!isInterrupted() && isRunning) {
	                try {
	                    // Heartbeats go out only while connected, but the replay check below runs
	                    // on every tick regardless.
	                    if (isConnected && socket != null && socket.isConnected()) {
	                        sendHeartbeat();
	                    }
						//还要判断前台是否存活。是否可以重复播放
						Log.e(TAG, "心跳和重复播放音频定时器。前台=" + Main.AppState+"，是否可以播报="+isRePlay());
						// Replays only while the app is not in front and isRePlay allows it. Each
						// replay raises playNum: after a background order sets playNum to 0, the
						// sound repeats on three ticks and stops once playNum reaches 3.
						if(!Main.AppState && isRePlay()) {
							AppUtils.MyPlay(socketService.this,"neworder.mp3");
							AppUtils.MyVibrator(socketService.this,3);
							playNum++;
						}
	                    Thread.sleep(HEARTBEAT_INTERVAL);
	                } catch (InterruptedException e) {
	                    Thread.currentThread().interrupt();
	                }
	            }
	        }

	        private void sendHeartbeat() {
	            try {
					// 创建一个JSON对象
					JSONObject json = new JSONObject();
					// 添加键值对
					json.put("type", "ping");
					// The ping goes through sendMessage, so it is dropped silently when not
					// connected, and a write failure marks the connection as lost.
					sendMessage(json.toJSONString());
	            } catch (Exception e) {
	                Log.e(TAG, "Error sending heartbeat", e);
	            }
	        }
	        public void stopThread() {
	            isRunning = false;
	            interrupt();
	        }
	    }

		public void userLogin() {
			// 创建一个JSON对象
			JSONObject json = new JSONObject();
			// 添加键值对
			json.put("type", "login");
			json.put("userid",UserID);
			sendMessage(json.toJSONString());
		}
	    public void sendMessage(final String message) {
			
	        if (isConnected && outputStream != null) {
	            try {
			        // Every outgoing frame is the fixed prefix x1 followed by the JSON text, e.g.
			        // x1{"type":"ping"}.
			        String mailNUM="x1";
			        String mailStr=mailNUM+message;	
	                // Bytes are encoded with the platform default charset.
	                outputStream.write(mailStr.getBytes());
	                outputStream.flush();
	            } catch (IOException e) {
	                Log.e(TAG, "Failed to send message", e);
	                isConnected = false;
	            }
	        }
	    }
		
		private void setData(final String message) {
			try {
				// A message that is not JSON or lacks type throws here or below and is only
				// printed, so one bad message does not end the listener.
				JSONObject messages=JSONObject.parseObject(message);
				String type=messages.getString("type");
				if(!type.equals("ping")) Log.i(TAG,"socket收到消息3---"+message);
				// Each known type is rebroadcast with this app's package set, so only this app
				// receives it; other types are ignored.
				if(type.equals("newOrder")) {
							Intent intent = new Intent();
							intent.setAction("socketServiceNewOrder");
							intent.setPackage(getPackageName());
							intent.putExtra("name",messages.getString("name"));
							intent.putExtra("num",messages.getString("num"));
							intent.putExtra("danwei",messages.getString("danwei"));
							intent.putExtra("oid",messages.getString("oid"));
							intent.putExtra("allnum",messages.getString("allnum"));
							intent.putExtra("beizhu",messages.getString("beizhu"));
							sendBroadcast(intent);
							// Cleared first, then armed again only when the app is in the
							// background, where a notification is also shown and playNum restarts
							// at 0.
							newOrder=false;
						if(!Main.AppState) {//当前前台不再活跃
							showNotification(this,"有新订单需要确认","顾客下单了，请及时确认！");
							newOrder=true;//触发重播功能
							playNum=0;
						}
						// Sound and vibration play once for every new order, whether or not the
						// app is in front.
						AppUtils.MyPlay(this,"neworder.mp3");
						AppUtils.MyVibrator(this,3);
				}
				else if(type.equals("orderQX")) {//有订单取消了
						Intent intent = new Intent();
						intent.setAction("socketServiceOrderQX");
						intent.setPackage(getPackageName());
						intent.putExtra("oid",messages.getString("oid"));
						sendBroadcast(intent);
						newOrder=false;
						if(!Main.AppState) {//当前前台不再活跃
							showNotification(this,"订单被取消了","订单已被取消了！");
						}
				}
				else if(type.equals("orderPayOK")) {//顾客已付款
						Intent intent = new Intent();
						intent.setAction("socketServiceorderPayOK");
						intent.setPackage(getPackageName());
						intent.putExtra("oid",messages.getString("oid"));
						sendBroadcast(intent);
						newOrder=false;
						if(!Main.AppState) {//当前前台不再活跃
							showNotification(this,"顾客已付款","顾客已付款，请及时准备货物！");
						}
				}
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		 /**
		  * Skips an absent or already closed socket, and clears the flag in every case, including
		  * when close throws.
		  */
		 private void stopSocketConnection() {
		        if (socket != null && !socket.isClosed()) {
		            try {
		                socket.close();
		            } catch (IOException e) {
		                Log.e(TAG, "Error closing socket", e);
		            }
		        }
		        isConnected = false;
		    }
			public void showNotification(Context context,String title, String body) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder notification = getNotification(context,title,body);
				Notification notificationBuild = notification.build();
				long timeStamp = System.currentTimeMillis();
				// The id is the time in whole seconds, so a second notification within the same
				// second replaces the first.
				notificationManager.notify((int) (timeStamp / 1000), notificationBuild);
			}
			public static NotificationCompat.Builder getNotification(Context ct,String title, String content) {
				NotificationCompat.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// 创建Notification Channel
					NotificationChannel channel = new NotificationChannel("default", content, NotificationManager.IMPORTANCE_MAX);
					channel.setDescription(ct.getString(R.string.app_name));
					channel.setShowBadge(true);
					NotificationManager notificationManager = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.createNotificationChannel(channel);
					// 创建Notification Builder
					builder = new NotificationCompat.Builder(ct, "default");
				} else {
					builder = new NotificationCompat.Builder(ct);
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
				}
				//设置屏幕解锁后弹窗
				Intent notificationIntent = new Intent(ct, Main.class);
				builder.setVisibility( NotificationCompat.VISIBILITY_PUBLIC);
				// Opens Main when tapped and also as a full-screen intent; request code 1 with
				// FLAG_UPDATE_CURRENT reuses one pending intent.
				builder.setFullScreenIntent(PendingIntent.getActivity(ct, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
	
				builder.setAutoCancel(true);// 设置可以取消
				builder.setContentTitle(title);
				builder.setContentText(content);
				builder.setSmallIcon(R.drawable.ic_launcher);
				return builder;
			}

			//判断是否可重播
			private boolean isRePlay() {
				// True for playNum 0, 1 or 2 while an order is pending; at 3, or once newOrder is
				// cleared, replays stop.
				if(playNum<3 && newOrder==true) {
					return true;
				}
				else {
					return false;
				}
			}

	}
