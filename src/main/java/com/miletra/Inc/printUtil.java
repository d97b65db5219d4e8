/*
 * Prints an order slip through a bound printer AIDL service, then reports the printed order back
 * to the server. The constructor starts and binds the service. The connection callback fills
 * woyouService once the bind completes, so goPrint can only print after that asynchronous step.
 * goPrint checks the stored print mode, renders the order JSON into a bitmap with GetBmpCN on a
 * pool thread, sends it with a line feed and a raw command, then calls setPrintOK with the order's
 * oid.
 */
package com.miletra.Inc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.miletra.app.R;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class printUtil {
	private final Context CTX;
	private ICallback.Stub callback;
	/**
	 * Null until onServiceConnected runs and null again after onServiceDisconnected; goPrint
	 * checks it to decide whether printing is possible at all.
	 */
	private IWoyouService woyouService;
	public printUtil(Context context) {
		this.CTX = context;
		try {
			Intent intent = new Intent();
			intent.setPackage("woyou.aidlservice.jiuiv5");
			intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
			CTX.startService(intent);
			CTX.bindService(intent, connService, Context.BIND_AUTO_CREATE);
			// One shared callback is passed to every remote call; results and exceptions are only
			// logged, and onRunResult ignores success or failure.
			callback = new ICallback.Stub() {
				@Override
				public void onRunResult(final boolean isSuccess)
						throws RemoteException {			
				}
				@Override
				public void onReturnString(final String result)
						throws RemoteException {
					Log.i("TAG","printlength:" +result+"\n");
				}
				@Override
				public void onRaiseException(int code, final String msg)
						throws RemoteException {
					Log.i("TAG", "onRaiseException: "+msg);
				}
			};
		} catch (Exception e) {
			// Any failure while starting or binding the service shows the print error toast
			// instead of crashing the caller.
			ToastUtils.showToast(CTX.getString(R.string.setting_print_testErr));
			e.printStackTrace();
		}
	}
	public ServiceConnection connService = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			woyouService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			woyouService = IWoyouService.Stub.asInterface(service);
		}
	};

	public void goPrint(JSONObject infoJson) {
		SharedPreferences sharedPreferences = CTX.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
		// A missing preference reads as "off", which disables printing below.
		final String printType = sharedPreferences.getString("PrintType", "off");
		if(woyouService==null) {
			ToastUtils.showToast(CTX.getString(R.string.setting_print_testErr));
			return;
		}
		if(printType.equals("off")) {
			ToastUtils.showToast(CTX.getString(R.string.setting_print_testErr));
			return;
		}

		// Rendering and the remote calls run on a pool thread, off the caller's thread.
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				// Only mode "h" has a layout; any other value that is not "off" leaves bmp null,
				// and the task ends without printing.
				if(printType.equals("h")) {
					bmp = GetBmpCN(infoJson);
				}
				if(bmp==null) return;
				try {
					woyouService.setAlignment(1, callback);
					woyouService.printBitmap(bmp, callback);
					woyouService.lineWrap(3, callback);
					// 切纸指令
					byte[] cmd = new byte[]{ 0x1D,(byte)'V',65,0};
					woyouService.sendRAWData(cmd, callback);
					// Reached only when every remote call above returned without RemoteException,
					// so the server hears about the order only after the commands were sent.
					setPrintOK(infoJson.getIntValue("oid"));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public Bitmap GetBmpCN(final JSONObject infoJson)  {//创建图片
		try {
			Paint paint = new Paint();
			Paint paint1 = new Paint();
			// Fixed 380 by 320 canvas; the five text rows below sit on baselines 65, 115, 165, 215
			// and 265, 50 pixels apart.
			int wigth=380,higth=320;
			Bitmap newb = Bitmap.createBitmap(wigth,higth , Bitmap.Config.ARGB_8888);

			paint1.setTextSize(34); //字体大小
			paint.setTextSize(24); //字体大小

			Canvas canvas = new Canvas(newb);               //创建画布
			Typeface font = Typeface.defaultFromStyle(Typeface.BOLD);
			paint1.setTypeface(font);
			paint1.setColor(Color.BLACK); //字体颜色

			paint.setTypeface(font);
			paint.setColor(Color.BLACK); //字体颜色


			canvas.drawColor(Color.WHITE);

			String bendian= infoJson.getString("twname");
			canvas.drawText(bendian, 5, 65, paint1);	//参数：文字，左边距，上边距，画笔
			canvas.drawText("品名：", 5, 115, paint1);
			canvas.drawText(infoJson.getString("name"), 110, 115, paint1);
			canvas.drawText("数量：", 5, 165, paint1);
			// Quantity and unit are joined with no space, e.g. liang "2" and danwei "kg" draw as
			// "2kg".
			canvas.drawText(infoJson.getString("liang")+infoJson.getString("danwei"), 110, 165, paint1);
			canvas.drawText(infoJson.getString("bianhao"), 5, 215, paint1);
			// Order time uses the smaller size-24 paint, and its value starts at x 120 rather than
			// 110.
			canvas.drawText("下单时间：", 5, 265, paint);
			canvas.drawText(infoJson.getString("addtime"), 120, 265, paint);

			// Returns a bitmap built from the full canvas; on any exception above, the method
			// returns null, which goPrint treats as nothing to print.
			return Bitmap.createBitmap(newb, 0,0, newb.getWidth(), newb.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public void setPrintOK(int oid) {
		HttpUitls httpUts=new HttpUitls();
		// For oid 57 the body is go=tanzhu_printok&oid=57.
		String postAgrs="go=tanzhu_printok&oid="+oid;
		httpUts.Post(CTX, postAgrs);
		// Success is only logged; an error string is shown to the user as a toast.
		httpUts.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
			@Override
			public void success(String jsons) {
				try {
					Log.e("printUtil","打印完成="+jsons);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void error(String error) {
				ToastUtils.showToast(error);
			}
		});
	}
}
