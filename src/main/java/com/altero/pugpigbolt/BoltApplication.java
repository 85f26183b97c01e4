package com.altero.pugpigbolt;

import android.app.Application;

/**
 * The manifest's Application: starts App when Android creates the process. App itself can't be the
 * Application, as its static getTheme() would clash with Context.getTheme().
 */
public class BoltApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        App.start(this);
    }
}
