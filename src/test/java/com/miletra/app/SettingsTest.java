/*
 * Checks the settings screen, the stall album upload and the password change against the shop data
 * behind the API. Each test signs in first. nextStarted reads the activity that the app has just
 * asked to start. Server state is checked through shop or through Host.call on a session, and
 * dialogs are answered with Host.press.
 */
package com.miletra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.miletra.Inc.socketService;
import com.miletra.stubs.GalleryStandIn;
import com.miletra.stubs.Shop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, the stall album and the password change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Shop shop;
    private String sid;

    @Before
    public void signIn() {
        shop = Host.boot().shop;
        sid = Host.signIn();
    }

    @After
    public void end() {
        Host.end();
    }

    private static String nextStarted() {
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        // Explicit intents give their class name. Implicit ones give the action, a space and the
        // data, for example Settings.ACTION_SETTINGS with no data becomes that action followed by
        // " null".
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void settingsShowTheStallAndOpenEachScreen() {
        Setting setting = Host.launch(Setting.class);
        View screen = setting.getWindow().getDecorView();
        assertEquals("阿明蔬菜摊", Host.text(screen, R.id.unameTV));
        assertEquals("ID: " + Host.USERID, Host.text(screen, R.id.uidTV));
        // With no print mode stored, the print row shows the off label.
        assertEquals(setting.getString(R.string.setting_print_off), Host.text(screen, R.id.TextView02));
        assertEquals("当前版本：1.0.4", Host.text(screen, R.id.textView1));
        setting.GoPrint(null);
        assertEquals(SettingPrinter.class.getName(), nextStarted());
        setting.goEditPIC(null);
        assertEquals(SettingHead.class.getName(), nextStarted());
        setting.goEditPWD(null);
        assertEquals(SettingPWD.class.getName(), nextStarted());
        setting.Go_Wanglou(null);
        assertEquals(Settings.ACTION_SETTINGS + " null", nextStarted());
        setting.GoBeiAn(null);
        // The ICP filing link opens as a plain VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " https://beian.miit.gov.cn", nextStarted());
    }

    @Test
    public void theUpdateCheckSaysUpToDateOrOffersTheUpgrade() {
        Setting setting = Host.launch(Setting.class);
        setting.GoGengxin(null);
        // With the default minimum version, the check answers up to date.
        Host.waitFor(() -> setting.getString(R.string.alert_UPNO).equals(Host.dialog()));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // Raising minVersion to 104 makes the update reply ask for the upgrade, whose OK opens the
        // download address.
        shop.data.put("minVersion", 104);
        setting.GoGengxin(null);
        Host.waitFor(() -> setting.getString(R.string.alert_UPYes).equals(Host.dialog()));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW + " " + shop.baseUrl + "/download/app.apk", nextStarted());
    }

    @Test
    public void logoutClearsTheSessionStopsThePushServiceAndOpensLogin() {
        Main main = Host.launch(Main.class);
        // Waiting for the rating makes sure Main has loaded its data before settings are opened
        // from it.
        Host.waitFor(() -> "4.8".equals(Host.text(main.getWindow().getDecorView(), R.id.pingfenTV)));
        main.goSetting(null);
        Setting setting = (Setting) Host.next();
        setting.GoLoinOut(null);
        assertEquals(setting.getString(R.string.user_exit_tishi), Host.dialog());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // Logout leaves UserID empty rather than removing it, hence "" and not the default "x".
        assertEquals("", Host.app().getSharedPreferences("UserInfo", 0).getString("UserID", "x"));
        assertEquals(socketService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(Host.awaitNext() instanceof UserLogin);
        // The old session no longer counts as signed in on the server.
        assertEquals("not_login", Host.call(sid, "go", "tanzhu_Info"));
    }

    @Test
    public void theAlbumShowsAndAPickedImageIsUploadedAfterConfirming() throws Exception {
        SettingHead head = Host.launch(SettingHead.class);
        ImageView image = head.findViewById(R.id.imageView);
        // The album is loaded from the server's album address until an image is drawn.
        Host.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.GONE, head.findViewById(R.id.videoView).getVisibility());
        head.goSave(null);
        // Saving before anything is picked only gives this toast.
        assertEquals("请上传图片或视频", Host.toast());

        // Registers the gallery provider under the "media" authority so that the picked Uri can be
        // read.
        Robolectric.setupContentProvider(GalleryStandIn.class, "media");
        // Any bytes do here; they are only compared byte for byte with what the shop stores.
        byte[] picture = shop.baseUrl.getBytes();
        Uri picked = GalleryStandIn.put("stall.jpg", "image/jpeg", picture);
        head.findViewById(R.id.uploadBtn).performClick();
        Intent pick = shadowOf(head).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a gallery that offers videos takes the pick too
        ComponentName videos = new ComponentName("com.example.videos", "com.example.videos.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(head.getPackageManager()).addActivityIfNotPresent(videos);
        shadowOf(head.getPackageManager()).addIntentFilterForActivity(videos, filter);
        assertEquals(videos.getClassName(), head.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        // Hands the picked Uri back as a successful pick result.
        shadowOf(head).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        head.goSave(null);
        // The upload starts only after the confirmation dialog is accepted.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> "上传成功！".equals(Host.toast()));
        // shop.album returns the type first and the bytes second.
        assertArrayEquals(picture, (byte[]) shop.album(Host.USERID)[1]);
        assertEquals("image", shop.album(Host.USERID)[0]);
    }

    @Test
    public void aPasswordChangeChecksItsFieldsAndAPasswordWithSymbolsThenLogsIn() {
        SettingPWD pwd = Host.launch(SettingPWD.class);
        EditText old = pwd.findViewById(R.id.ypwdET), fresh = pwd.findViewById(R.id.npwdET), again = pwd.findViewById(R.id.n2pwdET);
        old.setText("12345");
        pwd.goSavePWD(null);
        // The original password is checked for at least six characters before anything is sent.
        assertEquals("请输入6位以上的原始密码", Host.toast());
        old.setText("654321");
        fresh.setText("a+b&c");
        pwd.goSavePWD(null);
        // "a+b&c" is five characters, one short of the minimum.
        assertEquals("新密码不得少于6个字符", Host.toast());
        fresh.setText("a+b&c=1%");
        again.setText("a+b&c=1");
        pwd.goSavePWD(null);
        assertEquals("两次输入的新密码不一致", Host.toast());
        again.setText("a+b&c=1%");
        pwd.goSavePWD(null);
        // Only the server can reject a wrong original password, so this toast arrives
        // asynchronously.
        Host.waitFor(() -> "原密码不正确".equals(Host.toast()));
        old.setText(Host.PWD);
        pwd.goSavePWD(null);
        Host.waitFor(() -> "密码修改成功！".equals(Host.toast()));
        // A fresh login with the new password proves that +, &, = and % reached the server intact.
        String login = Host.call(shop.newSession(), "go", "tanzhu_login", "tel", Host.TEL, "pwd", "a+b&c=1%", "imei", "x");
        assertTrue(login, login.contains("\"state\":\"1\""));
    }
}
