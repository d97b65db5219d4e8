/*
 * Lets the user choose whether receipts are printed and send a test print to a printer service
 * reached over AIDL. init() reads the saved "PrintType" value from the "SHARE_State" preferences
 * and shows the matching label. It then starts and binds the service in package
 * woyou.aidlservice.jiuiv5, and connService stores or clears the IWoyouService proxy that goPrint
 * needs. goPrint draws a small bitmap on a pool thread and sends alignment, bitmap and line-feed
 * calls through the proxy, with results going to the shared callback. goSetPrint writes the choice
 * back to the same preference key.
 */
package com.miletra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miletra.Inc.ThreadPoolManager;
import com.miletra.Inc.ToastUtils;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SettingPrinter extends Activity {

	private AlertDialog PrintDialog;
	private String[] PrintType;
	private TextView PrintText;
	/**
	 * Index into PrintType of the current choice: 0 stands for the stored value "h", 1 for
	 * anything else, including the default "off".
	 */
	private int PrintheckID;
	private String printMode;
	/**
	 * Null until onServiceConnected runs and again after the service disconnects, which is why
	 * goPrint checks it before use.
	 */
	private IWoyouService woyouService;
	private ICallback.Stub callback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		Window window = getWindow();
		window.setStatusBarColor(Color.TRANSPARENT);

		SharedPreferences sharedPreferences = getSharedPreferences("SHARE_State",
				Context.MODE_PRIVATE);
		// The order is fixed: index 0 pairs with the stored value "h" and index 1 with "off", both
		// in init() and in goSetPrint.
		PrintType = new String[]{"打印小票", getString(R.string.setting_print_off)};
		init();
	}
	
	protected void init() {
		SharedPreferences sharedPreferences = getSharedPreferences("SHARE_State",
				Context.MODE_PRIVATE);
		boolean isZongJi = sharedPreferences.getBoolean("isZongJi", false);
		printMode = sharedPreferences.getString("PrintType", "off");
		setContentView(R.layout.setprint);
		PrintText = findViewById(R.id.TextView02);
		// Any stored value other than "h" selects index 1, so a missing or unknown value is shown
		// as the second label.
		if (printMode.equals("h")) {
			PrintheckID = 0;
		} else {
			PrintheckID = 1;
		}
		PrintText.setText(PrintType[PrintheckID]);
		// The remote service calls these methods on a binder thread, not the UI thread.
		callback = new ICallback.Stub() {

			@Override
			public void onRunResult(final boolean isSuccess) throws RemoteException {

			}

			@Override
			public void onReturnString(final String result) throws RemoteException {
				Log.i("TAG", "printlength:" + result + "\n");
			}

			@Override
			public void onRaiseException(int code, final String msg) throws RemoteException {
				Log.i("TAG", "onRaiseException: "+msg );
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});
			}
		};
		try {
			Intent intent = new Intent();
			intent.setPackage("woyou.aidlservice.jiuiv5");
			intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
			startService(intent);
			// bindService returns at once and the proxy only arrives later in connService, so a
			// tap on the test button right after the screen opens can still find woyouService null
			// and show the error toast.
			bindService(intent, connService, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			ToastUtils.showToast(getString(R.string.setting_print_testErr));
			e.printStackTrace();
		}
	}

	/**
	 * Paints the test text in black at 44px on a 360x150 white ARGB_8888 canvas, with x=90 and
	 * baseline y=45. It returns a copy of that bitmap, or null if creating or drawing throws, in
	 * which case goPrint prints nothing.
	 */
	private Bitmap GetBmpWH() {
		try {
			int allHeight = 150;
			int allWidth = 360;
			Bitmap bitmap = Bitmap.createBitmap((allWidth), (allHeight), Bitmap.Config.ARGB_8888);
			Canvas cas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setTextSize(44.0F);
			paint.setColor(Color.BLACK);
			cas.drawColor(Color.WHITE);
			
			Paint paintUU = new Paint();
			paintUU.setTextSize(22.0F);
			paintUU.setTextAlign(Paint.Align.RIGHT);
			paintUU.setColor(Color.BLACK);
			cas.drawColor(Color.WHITE);
			
			Paint pp = new Paint();
			pp.setTextSize(22.0F);
			pp.setColor(Color.BLACK);
			cas.drawColor(Color.WHITE);
			cas.drawText("打印测试", 90, 45, paint);
						
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void goFanhui(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The service was started as well, so it keeps running after this unbind.
		try {
			unbindService(connService);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public void goPrint(View v) {
		if (woyouService == null) {
			ToastUtils.showToast(getString(R.string.setting_print_testErr));
			return;
		}
		// Drawing and the synchronous binder calls run on the pool thread so they cannot hold up
		// the UI thread.
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			private Bitmap mBitmap1;
			@Override
			public void run() {		
				Bitmap btm = GetBmpWH();
				if (btm==null){
					return;
				}
				try {
					// Alignment is set before the bitmap so it applies to the image. lineWrap(3)
					// then feeds three lines after it.
					woyouService.setAlignment(1, callback);
					woyouService.printBitmap(btm, callback);
					if (mBitmap1 != null) woyouService.printBitmap(mBitmap1, callback);
					woyouService.lineWrap(3, null);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each choice is written with commit(), so init() reads the new value the next time the screen
	 * opens.
	 */
	public void goSetPrint(View v) {
		PrintDialog = new AlertDialog.Builder(SettingPrinter.this)
				.setTitle(getString(R.string.sv_setting_print_title))
				.setSingleChoiceItems(PrintType, PrintheckID,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PrintText.setText(PrintType[which]);
								PrintheckID = which;
								SharedPreferences sharedPreferences = getSharedPreferences(
										"SHARE_State", Context.MODE_PRIVATE);
								if (which==0){
									sharedPreferences.edit().putString("PrintType", "h").commit();
								}else {
									sharedPreferences.edit().putString("PrintType", "off").commit();
								}
								Log.e("printset",  "---"+ which);
								PrintDialog.dismiss();
							}

						}).show();
	}

	private ServiceConnection connService = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			woyouService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			woyouService = IWoyouService.Stub.asInterface(service);
		}
	};
}
