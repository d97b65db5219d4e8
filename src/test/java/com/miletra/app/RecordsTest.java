/*
 * Checks the order history and daily funds screens against orders that the shop data has already
 * finished. Each test signs in through Host, and shop gives direct access to the server-side
 * orders. finishOrder drives an order through the API as the stall would. pullToRefresh fires the
 * swipe listener without a gesture. The amounts follow unit price times weight: goods 1 at 3.50
 * with 2.5 weighs in at 8.75.
 */
package com.miletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.miletra.stubs.Shop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The order history and the daily funds, from the stall's finished orders. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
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

    /** A customer's order that the stall takes through to the end. */
    private void finishOrder(String goodsId, String num, String liang) {
        // paidOrder yields the order id, which the tanzhu_zhunbeihao call then moves on to
        // finished.
        Host.call(sid, "go", "tanzhu_zhunbeihao", "oid", Host.paidOrder(sid, goodsId, num, liang));
    }

    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener is private, so it is read by reflection and called directly instead of
        // simulating a swipe.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first so that the wait for isRefreshing to turn false proves the
        // reload finished, rather than passing at once.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void theOrderHistoryShowsEachOrderWithItsItemAndRefreshes() throws Exception {
        finishOrder("1", "2", "2.5");
        OrderList list = Host.launch(OrderList.class);
        RecyclerView rows = list.findViewById(R.id.listView);
        Host.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        View row = Host.row(rows, 0);
        assertEquals("A0001", Host.text(row, R.id.bianhaoTV));
        assertEquals("已完成", Host.text(row, R.id.stateTV));
        // 8.75 is 3.50 × 2.5, so the amount follows the liang argument, while numTV below shows
        // num, 2.
        assertEquals("8.75", Host.text(row, R.id.jineTV));
        assertEquals("西红柿", Host.text(row, R.id.nameTV));
        assertEquals("2斤", Host.text(row, R.id.numTV));

        // Placed directly in the shop, so only a refresh can bring it onto the screen.
        shop.orders.place("2", "5", "");
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_layout);
        pullToRefresh(swipe);
        Host.waitFor(() -> rows.getAdapter().getItemCount() == 2 && !swipe.isRefreshing());
        // The new order sits at row 0, ahead of the older one.
        assertEquals("土豆", Host.text(Host.row(rows, 0), R.id.nameTV));
    }

    @Test
    public void noOrdersShowsTheEmptyView() {
        OrderList list = Host.launch(OrderList.class);
        View empty = list.findViewById(R.id.notDataLayout);
        // With no orders at all, the empty layout is shown.
        Host.waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theDailyFundsSumTheDayAndItsCheckboxMarksItPaidBack() {
        finishOrder("1", "2", "2.5");
        finishOrder("2", "3", "3");
        ZiJinList funds = Host.launch(ZiJinList.class);
        RecyclerView rows = funds.findViewById(R.id.listView);
        Host.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        View day = Host.row(rows, 0);
        // The day's total is 8.75 from the first order plus 6.00 from goods 2 at 3 jin.
        assertEquals("14.75", Host.text(day, R.id.hejiTV));
        RecyclerView items = day.findViewById(R.id.listView);
        // Each day row nests its own list of items; row 0 is the first finished order.
        View item = Host.row(items, 0);
        assertEquals("3.50", Host.text(item, R.id.danjiaTV));
        assertEquals("西红柿", Host.text(item, R.id.nameTV));
        assertEquals("2.5斤", Host.text(item, R.id.numTV));
        assertEquals("8.75", Host.text(item, R.id.hejiTV));

        CheckBox check = day.findViewById(R.id.checkBox);
        assertTrue(!check.isChecked());
        check.performClick();
        Host.waitFor(() -> "已处理！".equals(Host.toast()));
        // The API's funds list, page 0, confirms the server now holds ck 1 for the day.
        assertEquals(1, JSON.parseArray(Host.call(sid, "go", "tanzhu_zijinList", "page", "0")).getJSONObject(0).getIntValue("ck"));
        check.performClick();
        // A second click clears the mark, which the server reports as ck 0.
        Host.waitFor(() -> JSON.parseArray(Host.call(sid, "go", "tanzhu_zijinList", "page", "0")).getJSONObject(0).getIntValue("ck") == 0);
    }
}
