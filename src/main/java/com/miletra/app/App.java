package com.miletra.app;

import android.app.Application;

import com.miletra.Inc.ToastUtils;

/**
 * The application: hands its context to ToastUtils, so toasts can be shown from anywhere.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);
    }
}
