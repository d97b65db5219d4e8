/*
 * Sends form and multipart POST requests on new background threads and hands each outcome to a
 * HttpGetListener on the main thread. Post, upload and uploadUri read the server address and
 * device id from the APPInfo preferences, attach a Cookie header built by getCookies and a JSON
 * User-Agent carrying the device id and its token, then map known response bodies to numeric
 * message codes that MyHandler turns into listener calls, login screens or alerts. CK_Post and
 * OtherPost send no cookies and skip the mapping. Cookies from responses pass through setCookies
 * into a static map shared by all instances and into the APPCOOKIES preferences. Each call
 * overwrites the shared context field, and a listener must be set before any response is handled.
 */
package com.miletra.Inc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.miletra.app.R;
import com.miletra.app.UserLogin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpUitls {

	/**
	 * Receives every outcome; MyHandler calls it without a null check, so setOnHttpGetListener
	 * must run before a request completes.
	 */
	private HttpGetListener onHttpGetListener;
	private MyHandler myHandler = new MyHandler();
	/**
	 * Overwritten by each request method; MyHandler reads whatever value is current when a message
	 * is handled, so overlapping calls with different contexts all use the last one.
	 */
	private Context context;

	public void Post(final Context ctx, final String par) {

		context = ctx;

		// Creates the WebView cookie sync singleton for this context before the worker thread
		// starts.
		CookieSyncManager.createInstance(ctx);

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL url = new URL(getServerUrl(ctx));
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// setFollowRedirects is static and changes the default for every
					// HttpURLConnection in the process, not just conn.
					HttpURLConnection.setFollowRedirects(true);
					conn.setRequestMethod("POST");

					conn.setReadTimeout(15 * 1000);

					// 请求头部信息
					String[] tokens = getDRToken(par);

					// The User-Agent is a small JSON object, e.g. {"IMEI":"--","TOKEN":"<hash>"}
					// when no DeviceId is stored.
					String userAgent = "{\"IMEI\":\"" + tokens[0]
							+ "\",\"TOKEN\":\"" + tokens[1] + "\"}";

					// The Cookie header is the merged name=value; list from getCookies, which also
					// rewrites the stored cookies.
					conn.setRequestProperty("Cookie", getCookies(context));
					conn.setRequestProperty("User-Agent", userAgent);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// The length is counted from the same UTF-8 bytes that are written, so
					// non-ASCII parameters still give a matching Content-Length.
					byte[] data = par.getBytes("UTF-8");
					conn.setRequestProperty("Content-Length",
							String.valueOf(data.length));

					conn.setDoOutput(true);
					OutputStream outStream = conn.getOutputStream();
					outStream.write(data);

					// getResponseCode sends the request and blocks until the status line arrives;
					// the 15 s read timeout bounds the wait for data.
					int code = conn.getResponseCode();

					if (code == 200) {
						// Cookies are saved only on 200; other statuses leave the stored set
						// unchanged.
						setCookies(conn.getHeaderFields().get("Set-Cookie"), context);
						String result = convertStreamToString(conn.getInputStream());

						Log.e("HttpUtils",getServerUrl(ctx) + "=>获取的数据：" + result);

						// Whole-body comparisons: not_login becomes 2, 001 becomes 3, 002 becomes
						// 4, 0021 becomes 41, 007 becomes 7, 003 becomes 5 and 006 becomes 6; any
						// other body goes out as code 1 with the body as obj.
						// convertStreamToString drops line breaks, so a body of "001\n" still
						// matches.
						if (result.equals("not_login")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);

						} else if (result.equals("001")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 3;
							myHandler.sendMessage(msg);

						} else if (result.equals("002")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 4;
							myHandler.sendMessage(msg);

						} else if (result.equals("0021")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 41;
							myHandler.sendMessage(msg);

						} else if (result.equals("007")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 7;
							myHandler.sendMessage(msg);

						} else if (result.equals("003")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 5;
							myHandler.sendMessage(msg);

						} else if (result.equals("006")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 6;
							myHandler.sendMessage(msg);

						} else {

							Message msg = myHandler.obtainMessage();
							msg.obj = result;
							msg.what = 1;
							myHandler.sendMessage(msg);

						}

					} else {
						// A non-200 status reaches the listener's error as its digits, e.g. "500".
						Message msg = myHandler.obtainMessage();
						msg.obj = code + "";
						msg.what = 0;
						myHandler.sendMessage(msg);

					}

				} catch (Exception e) {

					e.printStackTrace();
					// Any exception, such as a malformed URL or a read timeout, is reported as
					// code 0 with its message, which may be null.
					Message msg = myHandler.obtainMessage();
					msg.obj = e.getMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);

				}
			}
		}).start();

	}

	/**
	 * Returns {device id, token}: the id is DeviceId from APPInfo, or "--" when absent, and the
	 * token is MyUtils.md5 of the id followed by a fixed suffix.
	 */
	private String[] getDRToken(String par) {

		// IMEI
		SharedPreferences settings = context.getSharedPreferences("APPInfo",
				Context.MODE_MULTI_PROCESS);
		String IMEI = settings.getString("DeviceId", "--");

		String token = MyUtils.md5(IMEI + "APP_TOKEN_SALT");

		return new String[] { IMEI, token };

	}

	/**
	 * 文件上传
	 */
	public void upload(final Context ctx, final String par, final String fileurl) {

		// Sends a multipart body when fileurl is a path of at least 10 characters, otherwise the
		// same urlencoded form as Post; both branches share the header setup and the response
		// mapping below.
		context = ctx;

		CookieSyncManager.createInstance(ctx);

		new Thread(new Runnable() {
			@Override
			public void run() {

				int code;

				try {

					// The boundary must not occur inside any part's content; every part and the
					// terminator below use this same string.
					String BOUNDARY = "*****"; // 数据分隔线
					String end = "\r\n";

					URL url = new URL(getServerUrl(ctx));

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					HttpURLConnection.setFollowRedirects(true);

					conn.setRequestMethod("POST");
					conn.setRequestProperty("Cookie", getCookies(context));

					// IMEI
					String[] tokens = getDRToken(par);

					String userAgent = "{\"IMEI\":\"" + tokens[0]
							+ "\",\"TOKEN\":\"" + tokens[1] + "\"}";

					conn.setRequestProperty("User-Agent", userAgent);
					conn.setDoOutput(true);

					// A null path or one shorter than 10 characters, e.g. "a.jpg", falls back to a
					// plain form post without a file.
					if (fileurl != null && fileurl.length() >= 10) {

						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						// A 150 s read timeout gives the server time to take in a large file; the
						// form branch keeps 15 s.
						conn.setReadTimeout(150000);
						conn.setRequestProperty("Charset", "utf-8");
						conn.setRequestProperty("connection", "keep-alive");
						conn.setRequestProperty("Content-Type",
								("multipart/form-data;" + "boundary=" + BOUNDARY));

						OutputStream outStream = conn.getOutputStream();
						DataOutputStream dos = new DataOutputStream(outStream);

						StringBuffer sb = new StringBuffer();
						// The body opens with a CRLF before the first boundary, which multipart
						// parsers read as preamble.
						sb.append(end);

						// 参数
						String[] params = par.split("&");

						// Each name=value pair of par becomes its own text/plain part; values go
						// out as they appear in par, without URL-decoding.
						for (int i = 0; i < params.length; i++) {

							String[] paramscl = params[i].split("=");

							String name = paramscl[0];
							String value = "";
							// Leaves value as the text between the first and second '=': "a=b=c"
							// gives name a and value b, and "a" gives an empty value.
							for (int x = 0; x < paramscl.length; x++) {
								if (x > 0) {
									value = paramscl[1];
								}
							}

							sb.append("--" + BOUNDARY);
							sb.append(end);
							sb.append("Content-Disposition: form-data; name=\""
									+ name + "\"" + end);
							sb.append("Content-Type: text/plain; charset="
									+ "utf-8" + end);
							sb.append("Content-Transfer-Encoding: " + "8bit"
									+ end);
							sb.append(end);
							sb.append(value);
							sb.append(end);

						}

						sb.append("--" + BOUNDARY);
						sb.append(end);
						// The file part is always field img with filename temp.jpg, whatever the
						// real file is called.
						sb.append("Content-Disposition: form-data; name=\"img\"; "
								+ "filename=\"" + "temp.jpg" + "\"" + end);
						sb.append("Content-Type: application/octet-stream;"
								+ end);
						sb.append(end);

						// Part headers and parameter values are encoded with the platform default
						// charset.
						dos.write(sb.toString().getBytes());

						// 文件数据
						InputStream is = null;

						File file = new File(fileurl);
						is = new FileInputStream(file);
						// Streams the file in 1 KB chunks so it is never held whole in memory; the
						// finally closes the file even if a socket write throws.
						byte[] bytes = new byte[1024];

						int len = 0;
						long max = file.length();

						try {
							while ((len = is.read(bytes)) != -1) {
								dos.write(bytes, 0, len);
							}
						} finally {
							is.close();
						}

						// The CRLF ends the file data, then --*****-- closes the multipart body so
						// the server can find the end of the last part.
						dos.write(end.getBytes());
						byte[] endData = ("--" + BOUNDARY + "--" + end)
								.getBytes();

						dos.write(endData);
						dos.flush();

					} else {

						// 默认请求头部FORM信息
						conn.setReadTimeout(15 * 1000);
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						// The length comes from default-charset bytes, matching the bytes written
						// on the next line.
						conn.setRequestProperty("Content-Length",
								String.valueOf(par.getBytes().length));
						conn.getOutputStream().write(par.getBytes());

					}

					// Same response mapping as Post; the order of checks differs, but each body
					// matches at most one branch.
					code = conn.getResponseCode();

					if (code == 200) {

						setCookies(conn.getHeaderFields().get("Set-Cookie"), context);
						String result = convertStreamToString(conn.getInputStream());

						if (result.equals("not_login")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);

						} else if (result.equals("001")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 3;
							myHandler.sendMessage(msg);

						} else if (result.equals("002")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 4;
							myHandler.sendMessage(msg);

						} else if (result.equals("0021")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 41;
							myHandler.sendMessage(msg);

						} else if (result.equals("007")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 7;
							myHandler.sendMessage(msg);

						} else if (result.equals("006")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 6;
							myHandler.sendMessage(msg);

						} else if (result.equals("003")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 5;
							myHandler.sendMessage(msg);

						} else {

							Message msg = myHandler.obtainMessage();
							msg.obj = result;
							msg.what = 1;
							myHandler.sendMessage(msg);

						}

					} else {
						Message msg = myHandler.obtainMessage();
						msg.obj = code + "";
						msg.what = 0;
						myHandler.sendMessage(msg);

					}

				} catch (Exception e) {

					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.obj = e.getMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);

				}
			}
		}).start();

	}

	/**
	 * 文件上传(URI模式)
	 */
	public void uploadUri(final Context ctx, final String par, final Uri fileuri) {

		// Same flow as upload, but the file is read from a content Uri through the
		// ContentResolver, so Uris without a file path work too.
		context = ctx;

		CookieSyncManager.createInstance(ctx);

		new Thread(new Runnable() {

			@Override
			public void run() {

				int code;

				try {

					String BOUNDARY = "*****"; // 数据分隔线
					String end = "\r\n";

					URL url = new URL(getServerUrl(ctx));

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					HttpURLConnection.setFollowRedirects(true);

					conn.setRequestMethod("POST");
					conn.setRequestProperty("Cookie", getCookies(context));

					// IMEI
					String[] tokens = getDRToken(par);
					String userAgent = "{\"IMEI\":\"" + tokens[0]
							+ "\",\"TOKEN\":\"" + tokens[1] + "\"}";

					conn.setRequestProperty("User-Agent", userAgent);
					conn.setDoOutput(true);

					// The 10-character test applies to the Uri's path component, not to the whole
					// Uri string.
					if (fileuri != null && fileuri.getPath().length() >= 10) {

						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setReadTimeout(150000);
						conn.setRequestProperty("Charset", "utf-8");
						conn.setRequestProperty("connection", "keep-alive");
						conn.setRequestProperty("Content-Type",
								("multipart/form-data;" + "boundary=" + BOUNDARY));

						OutputStream outStream = conn.getOutputStream();
						DataOutputStream dos = new DataOutputStream(outStream);

						StringBuffer sb = new StringBuffer();
						sb.append(end);

						// 参数
						String[] params = par.split("&");

						for (int i = 0; i < params.length; i++) {

							String[] paramscl = params[i].split("=");

							String name = paramscl[0];
							String value = "";
							for (int x = 0; x < paramscl.length; x++) {
								if (x > 0) {
									value = paramscl[1];
								}
							}

							sb.append("--" + BOUNDARY);
							sb.append(end);
							sb.append("Content-Disposition: form-data; name=\""
									+ name + "\"" + end);
							sb.append("Content-Type: text/plain; charset="
									+ "utf-8" + end);
							sb.append("Content-Transfer-Encoding: " + "8bit"
									+ end);
							sb.append(end);
							sb.append(value);
							sb.append(end);

						}

						sb.append("--" + BOUNDARY);
						sb.append(end);
						sb.append("Content-Disposition: form-data; name=\"img\"; "
								+ "filename=\"" + "temp.jpg" + "\"" + end);
						// Unlike upload, this part is labelled image/jpg rather than
						// application/octet-stream.
						sb.append("Content-Type: image/jpg;" + end);
						sb.append(end);

						dos.write(sb.toString().getBytes());

						// 文件数据
						InputStream is = null;

						is = ctx.getContentResolver().openInputStream(fileuri);
						byte[] bytes = new byte[1024];

						int len = 0;

						try {
							while ((len = is.read(bytes)) != -1) {
								dos.write(bytes, 0, len);
							}
						} finally {
							is.close();
						}

						dos.write(end.getBytes());
						byte[] endData = ("--" + BOUNDARY + "--" + end)
								.getBytes();

						dos.write(endData);
						dos.flush();

					} else {

						// 默认请求头部FORM信息
						conn.setReadTimeout(15 * 1000);
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						conn.setRequestProperty("Content-Length",
								String.valueOf(par.getBytes().length));
						conn.getOutputStream().write(par.getBytes());

					}

					code = conn.getResponseCode();

					if (code == 200) {

						setCookies(conn.getHeaderFields().get("Set-Cookie"), context);
						String result = convertStreamToString(conn
								.getInputStream());

						if (result.equals("not_login")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);

						} else if (result.equals("001")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 3;
							myHandler.sendMessage(msg);

						} else if (result.equals("002")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 4;
							myHandler.sendMessage(msg);

						} else if (result.equals("0021")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 41;
							myHandler.sendMessage(msg);

						} else if (result.equals("003")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 5;
							myHandler.sendMessage(msg);

						} else if (result.equals("006")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 6;
							myHandler.sendMessage(msg);

						} else if (result.equals("007")) {

							Message msg = myHandler.obtainMessage();
							msg.what = 7;
							myHandler.sendMessage(msg);

						} else {

							Message msg = myHandler.obtainMessage();
							msg.obj = result;
							msg.what = 1;
							myHandler.sendMessage(msg);

						}

					} else {
						Message msg = myHandler.obtainMessage();
						msg.obj = code + "";
						msg.what = 0;
						myHandler.sendMessage(msg);

					}

				} catch (Exception e) {

					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.obj = e.getMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);

				}
			}
		}).start();

	}

	/**
	 * Reads the cookies that WebView's CookieManager holds under the literal key "cookie", passed
	 * where a URL is expected, and returns "" when none are stored; setCookie2 writes under the
	 * same key.
	 */
	protected String getCookie2() {
		final String cookie = "cookie";
		final CookieManager cookieManager = CookieManager.getInstance();
		final String cookieString = cookieManager.getCookie(cookie);
		if (cookieString != null) {
			return cookieString;
		}
		return "";
	}

	/**
	 * Stores every Set-Cookie value from a header map via setCookie2; a null map or a missing
	 * Set-Cookie entry does nothing.
	 */
	protected void setCookies2(Map<String, List<String>> cookies) {
		if (cookies == null)
			return;

		final List<String> values = cookies.get("Set-Cookie");
		if (values == null)
			return;

		for (String string : values) {
			setCookie2(string);
		}

	}

	protected void setCookie2(String cookie) {
		final String url = "cookie";
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url, cookie);
	}

	/**
	 * Read again on each request, so a changed ServerApiUrl takes effect on the next call.
	 */
	public static String getServerUrl(Context ctx) {

		// 取服务器地址信息
		SharedPreferences settings = ctx.getSharedPreferences("APPInfo",
				Context.MODE_MULTI_PROCESS);
		return settings.getString("ServerApiUrl",
				"https://api.example/app_sj_v1.php");
	}

	/**
	 * Joins the lines with no separator, so "ok\r\nyes" returns "okyes"; the reader uses the
	 * default charset. The stream is closed in every case, and an IOException raised while reading
	 * is printed and rethrown.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();

	}

	// On the main looper, so a request can also be made from a pool thread (printUtil.setPrintOK).
	class MyHandler extends Handler {

		MyHandler() {
			super(Looper.getMainLooper());
		}

		/**
		 * Dispatches on msg.what: 0 and 1 pass obj to error and success, 2 opens UserLogin and
		 * reports a re-login error, 3, 4 and 41 share one error string, 5 and 6 build an mAlert
		 * before reporting, and 7 reports "permissions". Each message carries one code, so only
		 * one branch runs.
		 */
		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;

			if (what == 0) {
				String obj = (String) msg.obj;
				onHttpGetListener.error(obj);
			}

			if (what == 1) {
				String obj = (String) msg.obj;
				onHttpGetListener.success(obj);
			}

			if (what == 2) {

				Intent i = new Intent(context, UserLogin.class);
				// NEW_TASK is needed because context may be an Application or Service context
				// rather than an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

				onHttpGetListener.error("请重新登录！");
			}

			if (what == 3 || what == 4 || what == 41) {
				onHttpGetListener.error(context.getString(R.string.error));
			}

			if (what == 5) {

				new mAlert(context, "抱歉，您账号被锁定。请联系管理员！", false) {
				};

				onHttpGetListener.error("用户锁定！");

			}

			if (what == 6) {

				// Only this alert leads to the login screen, and only through onYes; the listener
				// error is reported without waiting for onYes.
				new mAlert(context, context.getString(R.string.user_new_login_title), false) {
					@Override
					public void onYes() {

						Intent i = new Intent(context, UserLogin.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);

					}
				};

				onHttpGetListener.error(context.getString(R.string.user_new_login_title));

			}

			if (what == 7) {
				onHttpGetListener.error("permissions");
			}

		}

	}

	/**
	 * Replaces any earlier listener; requests still in flight deliver to whichever listener is set
	 * when their message is handled.
	 */
	public void setOnHttpGetListener(HttpGetListener onHttpGetListener) {
		this.onHttpGetListener = onHttpGetListener;
	}

	public interface HttpGetListener {

		void success(String result);

		void error(String message);

	}

	/**
	 * Posts par to a fixed endpoint with a fixed User-Agent and no Cookie header; every 200 body
	 * goes to success unmapped, and response cookies are not saved.
	 */
	public void CK_Post(Context ctx, final String par) {

		context = ctx;

		CookieSyncManager.createInstance(ctx);

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL url = new URL("http://url.example/url.php");
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					HttpURLConnection.setFollowRedirects(true);
					conn.setRequestMethod("POST");
					// A 5 s read timeout, shorter than the other requests use.
					conn.setReadTimeout(5 * 1000);
					conn.setRequestProperty("User-Agent", "YangYang_APP_");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// getBytes uses the default charset here, unlike Post's explicit UTF-8.
					byte[] data = par.getBytes();
					conn.setRequestProperty("Content-Length",
							String.valueOf(data.length));
					conn.setDoOutput(true);
					OutputStream outStream = conn.getOutputStream();
					outStream.write(data);
					int code = conn.getResponseCode();

					if (code == 200) {

						String result = convertStreamToString(conn
								.getInputStream());
						Message msg = myHandler.obtainMessage();
						msg.obj = result;
						msg.what = 1;
						myHandler.sendMessage(msg);

					} else {
						Message msg = myHandler.obtainMessage();
						msg.obj = code + "";
						msg.what = 0;
						myHandler.sendMessage(msg);

					}

				} catch (Exception e) {

					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.obj = e.getMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);

				}
			}
		}).start();

	}

	/**
	 * Like CK_Post but to a caller-supplied URL with a 15 s timeout; a malformed url reaches error
	 * as code 0.
	 */
	public void OtherPost(Context ctx, final String url, final String par) {

		context = ctx;

		CookieSyncManager.createInstance(ctx);

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL url2 = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) url2
							.openConnection();
					HttpURLConnection.setFollowRedirects(true);
					conn.setRequestMethod("POST");
					conn.setReadTimeout(15 * 1000);
					conn.setRequestProperty("User-Agent", "YangYang_APP_");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					byte[] data = par.getBytes();
					conn.setRequestProperty("Content-Length",
							String.valueOf(data.length));
					conn.setDoOutput(true);
					OutputStream outStream = conn.getOutputStream();
					outStream.write(data);
					int code = conn.getResponseCode();

					if (code == 200) {

						String result = convertStreamToString(conn
								.getInputStream());
						Message msg = myHandler.obtainMessage();
						msg.obj = result;
						msg.what = 1;
						myHandler.sendMessage(msg);

					} else {
						Message msg = myHandler.obtainMessage();
						msg.obj = code + "";
						msg.what = 0;
						myHandler.sendMessage(msg);

					}

				} catch (Exception e) {

					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.obj = e.getMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);

				}
			}
		}).start();

	}

	/**
	 * Static, so every instance and thread shares one cookie jar keyed by cookie name; a later
	 * value for a name replaces the earlier one.
	 */
	private static Map<String, String> CookieContiner = new ConcurrentHashMap<String, String>();

	/**
	 * Keeps only the name=value part of each Set-Cookie line: for "sid=abc123; Path=/" the map
	 * gets sid with abc123 and the saved string becomes "sid=abc123``", one ``-terminated entry
	 * per header. Preferences are written only for a non-empty list and hold only this response's
	 * cookies, while the map keeps earlier ones.
	 */
	public static void setCookies(List<String> cookies,
			Context context) {

		// 将服务器返回的cookie保存到SharedPreferences
		SharedPreferences cookiePrefs = context.getSharedPreferences(
				"APPCOOKIES", Context.MODE_PRIVATE);

		if (cookies != null) {

			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < cookies.size(); i++) {
				String cookie = cookies.get(i).split(";")[0]; // name=value; its attributes (path, expires) are no cookies
				stringBuffer.append(cookie).append("``");
				String[] strsp = cookie.split(";");

				for (int x = 0; x < strsp.length; x++) {
					// Limit 2 keeps '=' inside values, so "t=a=b" yields value "a=b".
					String[] cjz = strsp[x].split("=", 2);
					String _name = cjz[0].trim();
					String _value = "";
					if (cjz.length > 1) {
						_value = cjz[1].trim();
					}
					CookieContiner.put(_name, _value);
				}

			}
			if (cookies.size() != 0) {
				cookiePrefs.edit().putString("COOKIES", stringBuffer.toString())
						.commit();
			}
		}

	}

	/**
	 * Merges the stored cookies into the shared map, then returns every map entry as name=value;
	 * and saves that string back, so after the first call the stored form is "a=1;b=2;" with no ``
	 * separators and is read as one entry split on ';'.
	 */
	public String getCookies(Context context) {

		SharedPreferences cookiePrefs = context.getSharedPreferences(
				"APPCOOKIES", Context.MODE_PRIVATE);
		String _COOKIES = cookiePrefs.getString("COOKIES", "");
		String[] _COOKIES_LIST = _COOKIES.split("\\``");
		for (int i = 0; i < _COOKIES_LIST.length; i++) {

			String[] sp = _COOKIES_LIST[i].split(";");

			// Entries of 10 characters or fewer are skipped, so a stored "sid=abc123" (10
			// characters) is not loaded here, though setCookies may already have put it in the
			// map.
			if (_COOKIES_LIST[i].length() > 10) {

				for (int x = 0; x < sp.length; x++) {
					String[] cjz = sp[x].split("=", 2);
					String _name = cjz[0].trim();
					String _value = "";
					if (cjz.length > 1) {
						_value = cjz[1].trim();
					}
					CookieContiner.put(_name, _value);
				}

			}

		}

		StringBuffer stringBuffer = new StringBuffer();

		// ConcurrentHashMap iterates in no set order, so the cookie order in the header can vary
		// between calls.
		Iterator it = CookieContiner.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();

			stringBuffer.append(key).append("=")
					.append(value).append(";");
		}

		// Persists the merged jar before the request is sent, so it is saved even when the request
		// later fails.
		cookiePrefs.edit().putString("COOKIES", stringBuffer.toString())
				.commit();

		return stringBuffer.toString();

	}


}
