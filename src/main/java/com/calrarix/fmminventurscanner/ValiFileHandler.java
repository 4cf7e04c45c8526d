/*
 * Registers itself on the default EventBus when constructed and receives BackToMenu on the main
 * thread. handle only logs, and reload and clear have empty bodies, so no data from a
 * validation-file response is kept.
 */
package com.calrarix.fmminventurscanner;

import android.app.Activity;
import android.util.Log;

import com.calrarix.fmminventurscanner.events.fmminventur.BackToMenu;
import com.calrarix.fmminventurscanner.reshandler.InventurResHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ValiFileHandler implements InventurResHandler {

    private Activity activity;

    public ValiFileHandler(MainActivity mainActivity) {
        this.activity = mainActivity;

        EventBus.getDefault().register(this);
    }

    /**
     * Called on the main thread for each BackToMenu posted while this object is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackToMenu(BackToMenu backToMenu){
        clear();
    }

    private void clear() {
    }

    @Override
    public void handle(Activity activity, JSONObject res) {
        Log.i("Handler ValiFile", "ValiFile Handler..");
    }

    @Override
    public void reload() {

    }
}
