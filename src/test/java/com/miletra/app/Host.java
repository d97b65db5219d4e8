package com.miletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.MyUtils;
import com.miletra.stubs.PrinterStandIn;
import com.miletra.stubs.Shop;
import com.miletra.stubs.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part of running the app under Robolectric, done as the device would do it: an activity
 * that the app starts is created and shown, a service that it starts is created and its binder
 * handed to the app's bindService.
 */
public final class Host {

    /** the stall account that signIn uses, from stubs/shop.json */
    public static final String TEL = "13800138000", PWD = "123456", USERID = "100001";
    private static StandIn standIn;
    /** the stall's printer, bound for the app's printer intent */
    public static PrinterStandIn printer;
    /** ends what the last test left running: its activities' timers, its services' sockets */
    private static final List<Runnable> teardown = new ArrayList<>();

    private Host() {
    }

    /** Starts the stand-ins once, or starts their data over; the app then reaches them. */
    public static StandIn boot() {
        end();
        try {
            if (standIn == null) {
                standIn = StandIn.start(Paths.get("stubs"), 0, 36633);
            } else {
                standIn.reset();
            }
            System.setProperty("http.proxyPort", String.valueOf(standIn.api.getListeningPort()));
            printer = new PrinterStandIn(new File("target/printer"));
            plugPrinter(printer);
            // the app's alert sounds, short tones, play through Robolectric's media player
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends what the test left running, then waits for the requests that its screens still have on
     * the way, so that no answer of theirs reaches the next test's main looper as it is set up.
     */
    public static void end() {
        for (Runnable end : teardown) {
            try {
                end.run();
            } catch (RuntimeException e) {
                // already gone with the test
            }
        }
        teardown.clear();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(HttpUitls.class.getName())) {
                    try {
                        thread.getKey().join(20_000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    break;
                }
            }
        }
    }

    /** Binds the printer service's intent to the given printer, or to none (null), as the device would. */
    public static void plugPrinter(PrinterStandIn device) {
        Intent intent = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), device);
    }

    /**
     * Leaves the app as after its start and a login on the account above: the addresses that Index
     * stores, the session cookie and the user. Returns the session id.
     */
    public static String signIn() {
        Shop shop = standIn.shop;
        String sid = shop.newSession();
        Map<String, String> login = new HashMap<>();
        login.put("go", "tanzhu_login");
        login.put("tel", TEL);
        login.put("pwd", PWD);
        login.put("imei", MyUtils.getMeUUID(app()));
        shop.answer(sid, login, null);
        storeAddresses();
        app().getSharedPreferences("APPCOOKIES", 0).edit().putString("COOKIES", "PHPSESSID=" + sid).commit();
        app().getSharedPreferences("UserInfo", 0).edit().putString("UserID", USERID).putString("DPName", "阿明蔬菜摊")
                .putString("UserTel", TEL).commit();
        return sid;
    }

    /** Stores the addresses of the web API and the push server, as Index does from the update reply. */
    public static void storeAddresses() {
        app().getSharedPreferences("APPInfo", 0).edit().putString("ServerApiUrl", standIn.shop.baseUrl + "/app_sj_v1.php")
                .putString("ServerWSS", "127.0.0.1").commit();
    }

    /** The text of the latest toast. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the dialog on screen, or null when none is showing. */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button of the dialog on screen and runs what it started. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity, then launches it. */
    public static Activity awaitNext() {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next();
    }

    /** The view of a list's row, once the list is laid out. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A text view's text. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A customer's order that the stall accepts and quotes, and the customer pays; returns its oid. */
    public static String paidOrder(String sid, String goodsId, String num, String liang) {
        String oid = standIn.shop.orders.place(goodsId, num, "").getString("oid");
        call(sid, "go", "tanzhu_jiedan", "oid", oid);
        call(sid, "go", "tanzhu_baojia", "oid", oid, "liang", liang);
        standIn.shop.orders.pay(oid);
        return oid;
    }

    /** One request of the stall's session sid to the web stand-in, as name and value pairs. */
    public static String call(String sid, String... pairs) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            p.put(pairs[i], pairs[i + 1]);
        }
        return standIn.shop.answer(sid, p, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent of the manifest, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Creates the intent's activity, serves the services that its onCreate started, then shows it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
            teardown.add(() -> controller.pause().stop().destroy());
            serveServices();
            return controller.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    /** Launches the activity that the app started last, or returns null when it started none. */
    public static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    /** Creates each service of this app that was started, and binds its binder for its intent. */
    @SuppressWarnings("unchecked")
    public static void serveServices() {
        ShadowApplication shadow = shadowOf(app());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                teardown.add(controller::destroy);
                Service service = controller.get();
                IBinder binder = service.onBind(intent);
                shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
