/*
 * Sends and receives broadcasts inside this app, each Action travelling as an intent whose action
 * string is the enum name, such as "AppIsReady". register builds a receiver whose filter holds
 * exactly its handlers' actions, send limits delivery to this package, and unregister must be
 * called on the receiver that register returned.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Map;

/**
 * Broadcasts inside the app: a registered receiver runs the handler of each action it was given.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

    public enum Action { AppIsReady }

    private Context context;
    /**
     * The map given to register; it sets the filter and also picks the handler for each intent.
     */
    private Map<Action, IRunnableWith<Bundle>> handlers;

    public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> handlers) {
        AppBroadcastReceiver receiver = new AppBroadcastReceiver();
        receiver.context = context;
        receiver.handlers = handlers;
        IntentFilter filter = new IntentFilter();
        handlers.keySet().forEach(action -> filter.addAction(action.name()));
        // Not exported, so broadcasts sent by other apps don't reach it.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    public static void send(Context context, Action action) {
        context.sendBroadcast(new Intent(action.name()).setPackage(context.getPackageName()));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter admits only the map's actions, so valueOf and get find an entry; extras are
        // null for intents from send, which adds none.
        handlers.get(Action.valueOf(intent.getAction())).run(intent.getExtras());
    }
}
