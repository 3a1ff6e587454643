/*
 * Drives a manual run rather than checking anything. It looks up the chosen device in the server's
 * data and signs it in with those values. It then resolves the launcher activity through the
 * package manager and launches it as Home. Once the status has loaded, it prints the status, the
 * warning and each menu page given by HomeTest.menu.
 */
package com.fw.gps.guangruicar;

import android.content.Intent;
import android.widget.TextView;

import com.fw.gps.guangruicar.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): the stand-in server on stubs/server/devices.json, a signed-in device
 * (START_DEVICE, default 1001) as the sign-in would store it, then the launcher activity; prints
 * what Home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerFixture {
    @Test
    public void start() throws Exception {
        int deviceId = Integer.parseInt(System.getProperty("START_DEVICE", "1001"));
        org.json.JSONObject device = server.device(deviceId);
        signIn(deviceId, device.getString("name"), device.getInt("model"), 1, device.getInt("userId"), 0, "");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Home> screen = (Class<Home>) Class.forName(launcher.getComponent().getClassName());
        Home home = launch(screen, launcher);
        TextView status = home.findViewById(R.id.lb_status);
        // Waits for both a logged GetDeviceStatus request and a status label that no longer shows
        // the device name.
        until(() -> server.actions().contains("GetDeviceStatus") && !status.getText().toString().equals(device.optString("name")));
        System.out.println("== " + app.getString(R.string.app_name) + ": Home");
        System.out.println("Status:  " + status.getText());
        System.out.println("Warning: " + ((TextView) home.findViewById(R.id.lb_status_2)).getText());
        int page = 1;
        for (java.util.List<String> labels : HomeTest.menu(home)) {
            System.out.println("Menu page " + page++ + ": " + String.join(" | ", labels));
        }
    }
}
