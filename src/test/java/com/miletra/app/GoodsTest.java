/*
 * Robolectric tests of the goods list, the add form and the edit form, each run against the shop
 * data that Host.boot sets up and that Host.signIn logs into. Each test drives a screen, then
 * waits on the main looper for the app's web requests to come back. It checks views, toasts and
 * dialogs, and then reads shop.goods to see what the server side stored.
 */
package com.miletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.miletra.stubs.Shop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The goods list, adding goods and editing them. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
    private Shop shop;

    /**
     * boot() first ends what the last test left running and starts the shop data over, so each
     * test sees the same goods; signIn must come after it because it uses the standIn that boot
     * set.
     */
    @Before
    public void signIn() {
        shop = Host.boot().shop;
        Host.signIn();
    }

    /**
     * Tears down this test's activities and services and joins any thread still inside HttpUitls,
     * so a late answer cannot land in the next test.
     */
    @After
    public void end() {
        Host.end();
    }

    @Test
    public void theListMarksGoodsOnSaleDeletesAfterConfirmingAndOpensTheForms() {
        MallList list = Host.launch(MallList.class);
        RecyclerView rows = list.findViewById(R.id.listView);
        // The rows arrive by a web request, so waitFor runs the main looper until all three goods
        // are in; row() then lays the list out so that view holders exist.
        Host.waitFor(() -> rows.getAdapter().getItemCount() == 3);
        View first = Host.row(rows, 0), third = Host.row(rows, 2);
        assertEquals("西红柿", Host.text(first, R.id.nameTV));
        assertEquals(View.VISIBLE, first.findViewById(R.id.stateOnTV).getVisibility());
        assertEquals(View.VISIBLE, third.findViewById(R.id.stateOffTV).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.stateOnTV).getVisibility());

        // The edit button starts MallEdit with the row's goods id as the "id" extra.
        first.findViewById(R.id.editBtn).performClick();
        Intent edit = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MallEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("id"));
        list.goAdd(null);
        assertEquals(MallAdd.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // Delete asks first; only the positive button sends the request, after which the count
        // falls from 3 to 2 and the shop no longer has goods "1".
        first.findViewById(R.id.delBtn).performClick();
        assertEquals("确定删除该商品吗？", Host.dialog());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("删除成功！", Host.toast());
        assertNull(shop.goods(Host.USERID, "1"));
    }

    @Test
    public void noGoodsShowsTheEmptyView() {
        // Emptying the goods before launch makes the list request return nothing, which shows the
        // empty layout and a toast.
        shop.data.getJSONArray("goods").clear();
        MallList list = Host.launch(MallList.class);
        View empty = list.findViewById(R.id.notDataLayout);
        Host.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.not_data), Host.toast());
    }

    @Test
    public void addingChecksEachFieldThenPublishesOrShowsTheServersText() {
        MallAdd add = Host.launch(MallAdd.class);
        EditText name = add.findViewById(R.id.nameET), price = add.findViewById(R.id.jiageET);
        // goSave checks the fields in a fixed order (name, price, unit, volume) and toasts only
        // the first one missing, so filling them in one at a time steps through each message.
        add.goSave(null);
        assertEquals("请输入商品名称", Host.toast());
        name.setText("青椒");
        add.goSave(null);
        assertEquals("请输入商品价格", Host.toast());
        price.setText("0");
        add.goSave(null);
        assertEquals("请输入商品单位", Host.toast());
        add.findViewById(R.id.danweiTV).performClick();
        // Picks the second unit in the picker; the stored danwei is checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        add.goSave(null);
        assertEquals("请输入商品体积", Host.toast());
        add.findViewById(R.id.tijiTV).performClick();
        // Picks the fourth volume; the stored size it leads to is checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("超大件", Host.text(add.getWindow().getDecorView(), R.id.tijiTV));
        ((RadioGroup) add.findViewById(R.id.radioGroup)).check(R.id.radio1);
        ((EditText) add.findViewById(R.id.infoET)).setText("A&B=1");

        // A price of "0" passes the form's own checks and the confirm dialog, but the server
        // refuses it: its text comes back as the toast and the screen stays open.
        add.goSave(null);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> "商品价格不正确".equals(Host.toast()));
        assertTrue(!add.isFinishing());
        price.setText("4.5");
        add.goSave(null);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // With a valid price the publish succeeds and the screen finishes itself.
        Host.waitFor(add::isFinishing);
        assertEquals("发布成功！", Host.toast());
        // The new goods gets id "4", after the seeded goods.
        JSONObject added = shop.goods(Host.USERID, "4");
        assertEquals("青椒", added.getString("name"));
        assertEquals("个", added.getString("danwei"));
        assertEquals(6, added.getIntValue("size"));
        assertEquals(1, added.getIntValue("state"));
        // info holds & and =, and it comes back unchanged, so the value reached the server intact
        // and was not split into extra parameters.
        assertEquals("A&B=1", added.getString("info"));
    }

    @Test
    public void editLoadsTheGoodsAndSavesTheChange() {
        // MallEdit reads the "id" extra and loads that goods by a request, so the name shows only
        // after the looper has run.
        MallEdit edit = Host.launch(new Intent(Host.app(), MallEdit.class).putExtra("id", "3"));
        EditText name = edit.findViewById(R.id.nameET);
        Host.waitFor(() -> name.getText().toString().equals("南瓜"));
        assertEquals("大件", Host.text(edit.getWindow().getDecorView(), R.id.tijiTV));
        assertEquals("个", Host.text(edit.getWindow().getDecorView(), R.id.danweiTV));
        // state 1 checks radio1, in the same way that radio1 stored state 1 when adding.
        assertEquals(R.id.radio1, ((RadioGroup) edit.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        name.setText("老南瓜");
        ((RadioGroup) edit.findViewById(R.id.radioGroup)).check(R.id.radio0);
        edit.goSave(null);
        assertEquals("确定修改该商品吗？", Host.dialog());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(edit::isFinishing);
        assertEquals("修改成功！", Host.toast());
        assertEquals("老南瓜", shop.goods(Host.USERID, "3").getString("name"));
        // The volume was left alone, so size keeps its loaded value of 3 while name and state
        // change.
        assertEquals(3, shop.goods(Host.USERID, "3").getIntValue("size"));
        assertEquals(0, shop.goods(Host.USERID, "3").getIntValue("state"));
    }

    @Test
    public void editWithoutAnIdClosesWithTheDataError() {
        // Without an "id" extra the screen finishes in onCreate with the data error toast; launch
        // still returns the activity.
        MallEdit edit = Host.launch(MallEdit.class);
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.data_err), Host.toast());
    }
}
