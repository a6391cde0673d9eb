package com.zallatra.zallatra;

import android.app.Application;

import com.zallatra.zallatra.misc.HelperFactory;

/**
 * Prepares the settings and the database before any screen or service uses them.
 */
public class ZallatraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HelperFactory.init(this);
    }
}
