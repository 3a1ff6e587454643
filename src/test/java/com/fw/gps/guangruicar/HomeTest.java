package com.fw.gps.guangruicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.guangruicar.activity.*;
import com.fw.gps.guangruicar.service.Alert;
import com.fw.gps.util.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerFixture {

    private Home home() {
        return launch(Home.class, new Intent(app, Home.class));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Menu labels page by page; padding cells read as "". */
    static List<List<String>> menu(Home home) {
        ViewFlipper flipper = home.findViewById(R.id.flipper);
        List<List<String>> pages = new ArrayList<>();
        for (int p = 0; p < flipper.getChildCount(); p++) {
            TableLayout table = (TableLayout) ((ViewGroup) flipper.getChildAt(p)).getChildAt(0);
            List<String> labels = new ArrayList<>();
            for (int r = 0; r < table.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) table.getChildAt(r);
                for (int c = 0; c < row.getChildCount(); c++) {
                    ViewGroup cell = (ViewGroup) row.getChildAt(c);
                    labels.add(((TextView) cell.getChildAt(cell.getChildCount() - 1)).getText().toString());
                }
            }
            pages.add(labels);
        }
        return pages;
    }

    private TextView entry(Home home, int label) {
        ViewFlipper flipper = home.findViewById(R.id.flipper);
        List<View> found = new ArrayList<>();
        for (int p = 0; p < flipper.getChildCount(); p++) {
            ArrayList<View> views = new ArrayList<>();
            flipper.getChildAt(p).findViewsWithText(views, app.getString(label), View.FIND_VIEWS_WITH_TEXT);
            found.addAll(views);
        }
        return (TextView) found.get(0);
    }

    @Test
    public void launcherOpensHomeInTheApplicationAndEveryScreenIsRegistered() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        assertTrue(home.getApplication() instanceof Application);
        assertEquals(app.getString(R.string.msg_device_tracking), menu(home).get(0).get(0));
        for (Class<?> screen : Arrays.asList(Home.class, DeviceMessage.class, DeviceMessageLocation.class,
                DeviceMessageLocationG.class, Setting.class, DeviceTracking.class, DeviceHistory.class, DeviceZone.class,
                CommandNew.class, DeviceInfo.class, Audio.class, UserInfo.class, Navigation.class, AlarmSet.class,
                OfflineMap.class, Password.class, Login.class, SettingRecord.class)) {
            assertNotNull(pm.getActivityInfo(new ComponentName(app, screen), 0));
        }
        assertNotNull(pm.getServiceInfo(new ComponentName(app, Alert.class), 0));
    }

    @Test
    public void statusComesAtOnceAndEveryTenSeconds() throws Exception {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        View box = home.findViewById(R.id.setting_box);
        until(() -> text(home, R.id.lb_status).equals("Car A Running ACC on"));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("2026-12-16 23:00 Vibration alarm", text(home, R.id.lb_status_2));

        JSONObject device = server.device(1001);
        synchronized (server) {
            device.put("status", "1").put("warnTxt", "");
        }
        long asked = System.currentTimeMillis();
        until(() -> text(home, R.id.lb_status).equals("Car A Online "));
        assertTrue(System.currentTimeMillis() - asked > 5000);
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void errorStateLeavesTheStatusAsItIs() {
        signIn(4242, "Lost car", 159, 1, 7, 0, "");
        Home home = home();
        until(() -> server.actions().contains("GetDeviceStatus"));
        until(() -> true);
        assertEquals("Lost car", text(home, R.id.lb_status));
        assertEquals(View.GONE, home.findViewById(R.id.setting_box).getVisibility());
    }
}
