package com.dalraria;

import android.app.Activity;
import android.content.Intent;

import com.dalraria.service.RttService;

/**
 * Leaving the app from the main screen.
 */
public class VpnServiceHelper {

    /**
     * Stops the VPN service and closes the screens of the app. The process stays, so a
     * disconnect request already sent still reaches the server.
     */
    public static void exit() {
        CustomApplication app = CustomApplication.getInstance();
        app.stopService(new Intent(app, RttService.class));
        Activity activity = app.currentActivity;
        if (activity != null) {
            // Closes this activity and those below it in its task. With no activity in front, no
            // screen is closed.
            activity.finishAffinity();
        }
    }
}
