/*
 * Checks that the manifest's launcher is Index and that each screen opens with a view from its own
 * layout. A stored UserID lets the screens launch as a signed-in user would. Each pair in the
 * table gives an activity and an id that must be found after launch. MallEdit needs an "id" extra,
 * so it is launched on its own.
 */
package com.miletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void end() {
        Host.end();
    }


    @Test
    public void theLauncherIsIndexAndEveryScreenOpensWithItsLayout() {
        assertEquals(Index.class.getName(), Host.launcherIntent().getComponent().getClassName());
        // Without a UserID, screens that need a user could open some other screen instead of their
        // own layout.
        Host.app().getSharedPreferences("UserInfo", 0).edit().putString("UserID", "100001").commit();
        Object[][] screens = {
                {Index.class, R.id.loadTV}, {UserLogin.class, R.id.telET}, {Main.class, R.id.newOrderLayout},
                {MallList.class, R.id.swipe_refresh_layout}, {MallAdd.class, R.id.radioGroup},
                {OrderList.class, R.id.swipe_refresh_layout}, {ZiJinList.class, R.id.swipe_refresh_layout},
                {Setting.class, R.id.uidTV}, {SettingHead.class, R.id.videoView}, {SettingPWD.class, R.id.n2pwdET},
                {SettingPrinter.class, R.id.TextView02}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Host.launch((Class<? extends Activity>) screen[0]);
            // The class name is the message, so a failure names the screen whose view is missing.
            assertNotNull(activity.getLocalClassName(), activity.findViewById((Integer) screen[1]));
        }
        Activity edit = Host.launch(new Intent(Host.app(), MallEdit.class).putExtra("id", "1"));
        assertNotNull(edit.findViewById(R.id.tijiTV));
    }
}
