package com.miletra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

/**
 * Android's part of running the app under Robolectric, done as the device would do it: an activity
 * that the app starts is created and shown, a service that it starts is created and its binder
 * handed to the app's bindService.
 */
public final class Host {

    private Host() {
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
                Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
                IBinder binder = service.onBind(intent);
                shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
