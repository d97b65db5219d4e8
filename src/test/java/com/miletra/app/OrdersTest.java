/*
 * Robolectric tests of the Main dashboard and of the push services. Orders are placed, paid or
 * cancelled directly in standIn.shop.orders, or advanced by Host.call as the stall's own session.
 * The dashboard learns of a change through a manual refresh, its own polling, or a message from
 * standIn.push. Other tests act through the dashboard's buttons, confirm each dialog, and then
 * check the order's state as the server stored it. The last two tests build BackService directly,
 * without any activity.
 */
package com.miletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;



import com.miletra.Inc.BackService;
import com.miletra.Inc.IBackService;
import com.miletra.Inc.socketService;
import com.miletra.stubs.Orders;
import com.miletra.stubs.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The dashboard, handling an order, the live push and the legacy push service. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Set again by boot before every test; its shop and push hold all the server state that the
     * tests read and change.
     */
    private StandIn standIn;
    /**
     * The session that signIn created; Host.call uses it to act as the stall, alongside the app.
     */
    private String sid;
    /**
     * Set only by openMain; shown and visible read from it, so each test opens the dashboard
     * before using them.
     */
    private Main main;

    @Before
    public void signIn() {
        standIn = Host.boot();
        sid = Host.signIn();
    }

    @After
    public void end() {
        Host.end();
    }

    private String shown(int id) {
        return Host.text(main.getWindow().getDecorView(), id);
    }

    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The order's state as the shop stored it, compared with the Orders constants.
     */
    private int serverState(String oid) {
        return standIn.shop.orders.get(oid).getIntValue("state");
    }

    /** Opens the dashboard and waits for its first answer about the current order. */
    private void openMain() {
        // The refreshed toast marks the dashboard's first answer, so the assertions after openMain
        // see the loaded order.
        main = Host.launch(Main.class);
        Host.waitFor(() -> ShadowToast.showedToast("已刷新"));
    }

    /** Refreshes through the dashboard's button and waits for the answer. */
    private void refresh() {
        // Clearing the toasts makes showedToast wait for this refresh's answer rather than
        // matching the one from openMain.
        ShadowToast.reset();
        main.getNewOrder(null);
        assertEquals("正在刷新...", Host.toast());
        Host.waitFor(() -> ShadowToast.showedToast("已刷新"));
    }

    /**
     * press also idles the main looper, so the request that the confirmation starts is already
     * sent when confirm returns.
     */
    private void confirm(int button) {
        main.findViewById(button).performClick();
        Host.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theDashboardShowsTheDayAndEachOrderStateWithItsButtons() {
        openMain();
        // The rating comes from a separate answer, so it is waited for on its own.
        Host.waitFor(() -> "4.8".equals(shown(R.id.pingfenTV)));
        assertEquals("0", shown(R.id.todayTV));
        assertEquals("当前版本：1.0.4", shown(R.id.bbView));
        assertTrue(visible(R.id.notOrderLayout));
        assertTrue(!visible(R.id.newOrderLayout));

        // The order is placed after the dashboard has loaded, so it shows only after a refresh.
        String oid = standIn.shop.orders.place("1", "2", "要红一点的").getString("oid");
        refresh();
        assertTrue(visible(R.id.newOrderLayout) && visible(R.id.jiedanBTN) && visible(R.id.judanBTN) && visible(R.id.shouqinBTN));
        assertEquals("新订单需要接单", shown(R.id.orderStateTV));
        assertEquals("西红柿", shown(R.id.mallNameTV));
        assertEquals("2斤", shown(R.id.mallNumTV));
        assertEquals("当前有1个订单", shown(R.id.allNumTV));
        assertEquals("顾客备注：要红一点的", shown(R.id.beizhuTV));
        // A new order also vibrates; a recorded pattern proves that the vibrator was started.
        assertNotNull(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // The countdown pattern accepts 160 to 179 seconds, which leaves room for the time already
        // spent since the order was placed.
        Host.waitFor(() -> shown(R.id.endNumTV).matches("请在1[67]\\d秒内处理"));

        // The stall's session accepts the order behind the screen's back; only the refresh brings
        // the new state in.
        Host.call(sid, "go", "tanzhu_jiedan", "oid", oid);
        refresh();
        assertEquals("正在称重报价", shown(R.id.orderStateTV));
        assertTrue(visible(R.id.baojiaLayout) && !visible(R.id.jiedanBTN));

        Host.call(sid, "go", "tanzhu_baojia", "oid", oid, "liang", "2.5");
        refresh();
        assertEquals("等待顾客付款", shown(R.id.orderStateTV));
        assertEquals("最终数量：2.5斤", shown(R.id.liangTV));
        assertEquals("A0001", shown(R.id.bianhaoTV));
        assertTrue(!visible(R.id.baojiaLayout) && !visible(R.id.orderOKBTN));
        // waiting for payment polls the server: the countdown to the next poll runs
        Host.waitFor(() -> shown(R.id.timerNumTV).matches("[1-9]"));

        // Payment is made on the customer's side of the shop, then picked up by the refresh.
        standIn.shop.orders.pay(oid);
        refresh();
        assertEquals("顾客已付款，请准备货物", shown(R.id.orderStateTV));
        assertTrue(visible(R.id.orderOKBTN) && visible(R.id.printBTN));
    }

    @Test
    public void theDashboardUnbindsThePushServiceOnStopAlsoAfterTheServiceWentAway() {
        openMain();
        // Picks the dashboard's own connection, one declared inside Main, from among all the bound
        // ones.
        ServiceConnection connection = shadowOf(Host.app()).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getEnclosingClass() == Main.class).findFirst().get();
        // The service going away first must not stop onStop from unbinding the connection
        // afterwards.
        connection.onServiceDisconnected(new ComponentName(Host.app(), socketService.class));
        new Instrumentation().callActivityOnStop(main);
        assertFalse(shadowOf(Host.app()).getBoundServiceConnections().contains(connection));
    }

    @Test
    public void theDashboardOpensTheOtherScreens() {
        openMain();
        main.goSetting(null);
        main.goMallList(null);
        main.goZiJinList(null);
        main.goOrderList(null);
        main.findViewById(R.id.todayTV).performClick();
        // Started intents come back newest first, so the expected screens are the calls above in
        // reverse order; the today count opens OrderList too.
        for (Class<?> screen : new Class<?>[]{OrderList.class, OrderList.class, ZiJinList.class, MallList.class, Setting.class}) {
            assertEquals(screen.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void anOrderIsAcceptedQuotedPaidAndHandedOver() {
        // Placed before opening, so the dashboard's first answer already holds this order.
        String oid = standIn.shop.orders.place("1", "2", "").getString("oid");
        openMain();
        confirm(R.id.jiedanBTN);
        Host.waitFor(() -> visible(R.id.baojiaLayout));
        assertEquals(Orders.ACCEPTED, serverState(oid));

        // An empty quantity is refused with a toast before any quote is sent.
        main.findViewById(R.id.baojiaBTN).performClick();
        assertEquals("请输入数量", Host.toast());
        ((EditText) main.findViewById(R.id.liangET)).setText("2.4");
        confirm(R.id.baojiaBTN);
        Host.waitFor(() -> "等待顾客付款".equals(shown(R.id.orderStateTV)));
        // The shop keeps the amount with two decimals, so toPlainString gives "8.40" rather than
        // "8.4".
        assertEquals("8.40", standIn.shop.orders.get(oid).getBigDecimal("jine").toPlainString());

        standIn.shop.orders.pay(oid);
        // No refresh is made here: the paid state reaches the screen by itself.
        Host.waitFor(() -> visible(R.id.orderOKBTN));
        confirm(R.id.orderOKBTN);
        Host.waitFor(() -> visible(R.id.notOrderLayout));
        assertEquals(Orders.FINISHED, serverState(oid));
    }

    @Test
    public void rejectingCancelsTheOrderAndItsNoticeClosesByItsButton() {
        String oid = standIn.shop.orders.place("2", "1", "").getString("oid");
        openMain();
        confirm(R.id.judanBTN);
        Host.waitFor(() -> "接单被取消了".equals(shown(R.id.orderStateTV)));
        assertEquals(Orders.CANCELLED, serverState(oid));
        assertTrue(visible(R.id.closeBTN) && !visible(R.id.jiedanBTN));
        // The close button counts down a single digit; clicking it before the count ends still
        // closes the notice.
        Host.waitFor(() -> shown(R.id.closeBTN).matches("知道了（[0-9]）"));
        main.findViewById(R.id.closeBTN).performClick();
        Host.waitFor(() -> visible(R.id.notOrderLayout));
    }

    @Test
    public void soldOutCancelsTheOrderAndTakesTheGoodsOffSale() {
        String oid = standIn.shop.orders.place("2", "1", "").getString("oid");
        openMain();
        confirm(R.id.shouqinBTN);
        Host.waitFor(() -> "订单被取消并下架该商品！".equals(Host.toast()));
        assertEquals(Orders.CANCELLED, serverState(oid));
        // Besides cancelling, sold out sets the goods' state to 1, the state asserted for goods
        // taken off sale.
        assertEquals(1, standIn.shop.goods(Host.USERID, "2").getIntValue("state"));
    }

    @Test
    public void anOrderLeftPastItsDeadlineIsRejectedByTheApp() {
        // A two-second deadline lets the app's own timer run out and reject the order well within
        // waitFor's ten seconds.
        standIn.shop.data.put("orderDeadline", 2);
        String oid = standIn.shop.orders.place("1", "1", "").getString("oid");
        openMain();
        Host.waitFor(() -> serverState(oid) == Orders.CANCELLED);
        Host.waitFor(() -> "接单被取消了".equals(shown(R.id.orderStateTV)));
    }

    @Test
    public void pushedOrdersReachTheDashboardAndANotificationWhenItIsNotInFront() {
        // A copy-on-write list can take players created on other threads while the test thread
        // reads their states.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openMain();
        // The push connection must be open before the order is placed, or its message would not be
        // delivered.
        Host.waitFor(() -> standIn.push.connections(Host.USERID) > 0);
        String oid = standIn.shop.orders.place("1", "3", "").getString("oid");
        Host.waitFor(() -> "西红柿".equals(shown(R.id.mallNameTV)));
        assertEquals("3斤", shown(R.id.mallNumTV));
        assertTrue(visible(R.id.jiedanBTN));
        // the new-order sound's player is released once it has played
        Host.waitFor(() -> !players.isEmpty() && players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
        standIn.shop.orders.cancel(oid);
        Host.waitFor(() -> "接单被取消了".equals(shown(R.id.orderStateTV)));

        // Pausing takes the dashboard out of the front, so the next order must raise a
        // notification instead.
        new Instrumentation().callActivityOnPause(main);
        standIn.shop.orders.place("1", "1", "");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "有新订单需要确认".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void pushesArrivingInPiecesOrTogetherAreEachTaken() throws Exception {
        openMain();
        Host.waitFor(() -> standIn.push.connections(Host.USERID) > 0);
        StringBuilder held = new StringBuilder();
        // Replacing push keeps the shop's messages in held, so the test chooses how they are sent
        // over the socket.
        standIn.shop.orders.push = (userid, message) -> held.append(message);
        String first = standIn.shop.orders.place("2", "1", "").getString("oid");
        // The first 20 characters go alone, and the sleep keeps them a separate read, so the app
        // must wait for the rest of the object.
        standIn.push.send(Host.USERID, held.substring(0, 20));
        Thread.sleep(200);
        standIn.push.send(Host.USERID, held.substring(20));
        Host.waitFor(() -> "土豆".equals(shown(R.id.mallNameTV)));
        held.setLength(0);
        standIn.shop.orders.cancel(first);
        standIn.shop.orders.place("1", "2", "");
        // A cancel and a new order go in one write; both must be taken, or the screen would not
        // end on the new order awaiting acceptance.
        standIn.push.send(Host.USERID, held.toString());
        Host.waitFor(() -> "西红柿".equals(shown(R.id.mallNameTV)) && "新订单需要接单".equals(shown(R.id.orderStateTV)));
    }

    @Test
    public void theLegacyPushServiceConnectsAndSendsABoundCallersMessage() throws Exception {
        // Built alone, this service has no binding through Host; onBind hands back the binder that
        // the test calls.
        BackService service = Robolectric.buildService(BackService.class).create().get();
        IBackService bound = IBackService.Stub.asInterface(service.onBind(new Intent(Host.app(), BackService.class)));
        // sendMessage returns false until the socket has connected, so waitFor keeps trying it.
        Host.waitFor(() -> {
            try {
                return bound.sendMessage("{\"type\":\"hello\"}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Host.waitFor(() -> standIn.push.received.contains("{\"type\":\"hello\"}"));
    }

    @Test
    public void theLegacyPushServiceStopsRetryingOnceDestroyed() throws Exception {
        int port;
        // Takes a free port and closes it again, so that the service's first connect to it is
        // refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        Host.app().getSharedPreferences("APPInfo", 0).edit().putInt("ServerWSSPort", port).commit();
        ServiceController<BackService> service = Robolectric.buildService(BackService.class).create();
        // The sleep lets the first, refused connect happen; destroying before the retry must
        // cancel it.
        Thread.sleep(500); // the first connect is refused; the retry comes 3 s later
        service.destroy();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(4000);
            // A server now listening there for 4 s, longer than the 3 s retry, must see no
            // connection.
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }
}
