/*
 * Checks the start flow, the login and how the app reacts to session answers from the API. Each
 * test boots the shop through Host and ends it afterwards. The start reads the update reply that
 * ApiServer builds and stores its API and push addresses in the APPInfo preferences. Later tests
 * change shop data, system proxy settings or the session before launching a screen and then check
 * the dialog, toast or next screen.
 */
package com.miletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.miletra.stubs.StandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

/** The start and version check, the login, and the session answers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandIn standIn;

    @Before
    public void boot() {
        standIn = Host.boot();
    }

    @After
    public void end() {
        Host.end();
    }

    @Test
    public void startStoresTheAddressesAndOpensLogin() {
        Activity index = Host.launch(Host.launcherIntent());
        assertTrue(Host.awaitNext() instanceof UserLogin);
        assertTrue(index.isFinishing());
        SharedPreferences info = Host.app().getSharedPreferences("APPInfo", 0);
        // weburl in the update reply becomes ServerApiUrl.
        assertEquals(standIn.shop.baseUrl + "/app_sj_v1.php", info.getString("ServerApiUrl", ""));
        // The push address is stored as given, without a scheme or port.
        assertEquals("127.0.0.1", info.getString("ServerWSS", ""));
    }

    @Test
    public void startWithAStoredUserOpensMain() {
        Host.signIn();
        Host.launch(Host.launcherIntent());
        assertTrue(Host.awaitNext() instanceof Main);
    }

    @Test
    public void aFailedStartShowsReloadWhichRetries() {
        // Pointing the HTTP proxy at port 1 makes the start request fail, so the reload button
        // appears.
        System.setProperty("http.proxyPort", "1");
        Index index = Host.launch(Index.class);
        View reload = index.findViewById(R.id.reloadBtn);
        Host.waitFor(() -> reload.getVisibility() == View.VISIBLE);
        // Restoring the proxy to the API server's port lets the retry succeed.
        System.setProperty("http.proxyPort", String.valueOf(standIn.api.getListeningPort()));
        reload.performClick();
        assertTrue(Host.awaitNext() instanceof UserLogin);
    }

    @Test
    public void aNewerMinimumVersionShowsTheUpgradeWhoseOkOpensTheDownload() {
        standIn.shop.data.put("minVersion", 104);
        Index index = Host.launch(Index.class);
        Host.waitFor(() -> Host.dialog() != null);
        // startsWith because the dialog may add the reply's text after the upgrade notice.
        assertTrue(Host.dialog().startsWith(index.getString(R.string.alert_UPYes)));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(standIn.shop.baseUrl + "/download/app.apk", view.getDataString());
        // Index stays open behind the download instead of moving on.
        assertTrue(!index.isFinishing());
    }

    @Test
    public void loginChecksItsFieldsThenShowsTheServersTextOrOpensMain() {
        Host.storeAddresses();
        UserLogin login = Host.launch(UserLogin.class);
        EditText tel = login.findViewById(R.id.telET), pwd = login.findViewById(R.id.pwdET);
        // A ten-digit number is rejected before any request, with the phone hint.
        tel.setText("1380013800");
        pwd.setText(Host.PWD);
        login.goLogin(null);
        assertEquals(login.getString(R.string.user_reg_tel_hint), Host.toast());
        tel.setText(Host.TEL);
        // Five characters fail the password length check.
        pwd.setText("12345");
        login.goLogin(null);
        assertEquals(login.getString(R.string.user_upwd_hint), Host.toast());
        pwd.setText("1234567");
        login.goLogin(null);
        // A well-formed but wrong password reaches the server and shows its text.
        Host.waitFor(() -> "手机号码或密码错误".equals(Host.toast()));
        pwd.setText(Host.PWD);
        login.goLogin(null);
        Main main = (Main) Host.awaitNext();
        SharedPreferences user = Host.app().getSharedPreferences("UserInfo", 0);
        assertEquals(Host.USERID, user.getString("UserID", ""));
        assertEquals("阿明蔬菜摊", user.getString("DPName", ""));
        assertEquals(Host.TEL, user.getString("UserTel", ""));
        // the session cookie of the login carries the dashboard's requests
        Host.waitFor(() -> "4.8".equals(((android.widget.TextView) main.findViewById(R.id.pingfenTV)).getText().toString()));
    }

    @Test
    public void anAnswerCodeWithoutANoticeOfItsOwnEndsInTheErrorToast() throws Exception {
        // Port 0 binds any free port. Every path answers the three bytes "001", so the length in
        // the header is 3.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("001".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Host.app().getSharedPreferences("APPInfo", 0).edit()
                    .putString("ServerApiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/app_sj_v1.php").commit();
            UserLogin login = Host.launch(UserLogin.class);
            ((EditText) login.findViewById(R.id.telET)).setText(Host.TEL);
            ((EditText) login.findViewById(R.id.pwdET)).setText(Host.PWD);
            login.goLogin(null);
            Host.waitFor(() -> login.getString(R.string.error).equals(Host.toast()));
        } finally {
            // Stopped in finally, so the port is released even when the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void theHelpButtonsShowTheirNotices() {
        UserLogin login = Host.launch(UserLogin.class);
        login.goZhaoHuiPWD(null);
        assertEquals("请联系代理修改新的密码！", Host.dialog());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        login.goReg(null);
        assertEquals("请联系代理注册新账号！", Host.dialog());
    }

    @Test
    public void withoutASessionTheAppOpensLogin() {
        // Addresses are stored but nobody signs in, so the first request finds no session.
        Host.storeAddresses();
        Host.launch(OrderList.class);
        assertTrue(Host.awaitNext() instanceof UserLogin);
        assertEquals("请重新登录！", Host.toast());
    }

    @Test
    public void aLockedAccountGetsTheLockedNotice() {
        Host.signIn();
        // The lock is set after sign-in, so it applies to the session's next request.
        standIn.shop.data.getJSONArray("accounts").getJSONObject(0).put("locked", true);
        Host.launch(OrderList.class);
        Host.waitFor(() -> "抱歉，您账号被锁定。请联系管理员！".equals(Host.dialog()));
    }

    @Test
    public void aLoginOnAnotherDeviceEndsThisSessionWithANoticeThenLogin() {
        String sid = Host.signIn();
        // A second login from another imei on a new session takes over the account.
        Host.call(standIn.shop.newSession(), "go", "tanzhu_login", "tel", Host.TEL, "pwd", Host.PWD, "imei", "another-device");
        Activity list = Host.launch(OrderList.class);
        Host.waitFor(() -> list.getString(R.string.user_new_login_title).equals(Host.dialog()));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.next() instanceof UserLogin);
        // The first session now gets the answer "006" instead of the stall info.
        assertEquals("006", Host.call(sid, "go", "tanzhu_Info"));
    }
}
