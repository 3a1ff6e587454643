/*
 * Tests the home screen against the fixture's server. It covers the launcher entry, manifest
 * registration, the polled status line and warning box, the paged menu chosen per device, its
 * entries and fling paging, the logout and exit dialogs, the foreground alert service and the
 * location-permission request. Helpers read menu labels page by page from the ViewFlipper's
 * tables, find an entry by its label on any page, skip permission intents among started
 * activities, and synthesize a horizontal fling.
 */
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
        // Each flipper page wraps one TableLayout. Cells are read row by row, left to right, and
        // each cell's last child holds its label.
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

    /**
     * Searches every page, because an entry's page depends on how long the menu is; the first
     * match wins.
     */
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
        // The launcher intent must name Home, so the app opens there.
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        assertTrue(home.getApplication() instanceof Application);
        assertEquals(app.getString(R.string.msg_device_tracking), menu(home).get(0).get(0));
        // Each screen Home can reach, plus Home itself, must be declared, or starting it would
        // fail with ActivityNotFoundException.
        for (Class<?> screen : Arrays.asList(Home.class, DeviceMessage.class, DeviceMessageLocation.class,
                DeviceMessageLocationG.class, Setting.class, DeviceTracking.class, DeviceHistory.class, DeviceZone.class,
                CommandNew.class, DeviceInfo.class, Audio.class, UserInfo.class, Navigation.class, AlarmSet.class,
                OfflineMap.class, Password.class, Login.class, SettingRecord.class)) {
            assertNotNull(pm.getActivityInfo(new ComponentName(app, screen), 0));
        }
        // The Alert service must be declared too, since Home starts it.
        assertNotNull(pm.getServiceInfo(new ComponentName(app, Alert.class), 0));
    }

    @Test
    public void statusComesAtOnceAndEveryTenSeconds() throws Exception {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        View box = home.findViewById(R.id.setting_box);
        // The first status request is made at once, giving the running text and a warning line
        // with time and text.
        until(() -> text(home, R.id.lb_status).equals("Car A Running ACC on"));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("2026-12-16 23:00 Vibration alarm", text(home, R.id.lb_status_2));

        // Status "1" with empty warning text should read as Online and hide the warning box.
        JSONObject device = server.device(1001);
        synchronized (server) {
            device.put("status", "1").put("warnTxt", "");
        }
        long asked = System.currentTimeMillis();
        until(() -> text(home, R.id.lb_status).equals("Car A Online "));
        // The new text arrives only after more than 5 seconds, so it comes from a later poll, not
        // from the first request.
        assertTrue(System.currentTimeMillis() - asked > 5000);
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void errorStateLeavesTheStatusAsItIs() {
        signIn(4242, "Lost car", 159, 1, 7, 0, "");
        Home home = home();
        // After GetDeviceStatus for device 4242 has gone out, the line still shows only the device
        // name and the warning box stays hidden.
        until(() -> server.actions().contains("GetDeviceStatus"));
        until(() -> true);
        assertEquals("Lost car", text(home, R.id.lb_status));
        assertEquals(View.GONE, home.findViewById(R.id.setting_box).getVisibility());
    }

    @Test
    public void menuFollowsTheModelOptionsUserAndMapType() throws Exception {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        // Model 159 with login type 1, map type 0 and no options gives nine entries on page one
        // and three on page two, twelve in all.
        List<List<String>> pages = menu(home());
        assertEquals(strings(R.string.msg_device_tracking, R.string.msg_device_report, R.string.msg_geofence_configuration,
                R.string.msg_settings, R.string.msg_device_info, R.string.msg_messages, R.string.msg_user_info,
                R.string.msg_navigation, R.string.msg_cmdalarm), pages.get(0));
        assertEquals(strings(R.string.msg_map_download, R.string.msg_change_password, R.string.menu_logout), pages.get(1));

        // Device 1002 enters the account's list with model 182, while the sign-in stores model 0,
        // login type 0, map type 1 and options "1-1". The menu then gains live audio, loses map
        // download, user info and navigation, and fills the last two cells of page two with
        // padding.
        Application.getDeviceList().put(new JSONObject().put("id", 1002).put("model", 182));
        signIn(1002, "Truck B", 0, 0, 0, 1, "1-1");
        pages = menu(home());
        assertEquals(2, pages.size());
        assertEquals(strings(R.string.msg_device_tracking, R.string.msg_device_report, R.string.msg_geofence_configuration,
                R.string.msg_settings, R.string.msg_device_info, R.string.msg_messages, R.string.msg_liveaudio,
                R.string.msg_cmdalarm, R.string.msg_change_password, R.string.menu_logout, 0, 0), 
                concat(pages));

        // Model 5 with options "0-0-1-0" fits on one page of nine, with no live audio, user info,
        // navigation or map download.
        signIn(1004, "Bike D", 5, 1, 0, 1, "0-0-1-0");
        pages = menu(home());
        assertEquals(strings(R.string.msg_device_tracking, R.string.msg_device_report, R.string.msg_geofence_configuration,
                R.string.msg_settings, R.string.msg_device_info, R.string.msg_messages, R.string.msg_cmdalarm,
                R.string.msg_change_password, R.string.menu_logout), pages.get(0));
        assertEquals(1, pages.size());

        // Only the third option flag changed, from 1 to 0, and the settings entry is gone.
        signIn(1004, "Bike D", 5, 1, 0, 1, "0-0-0-0");
        assertFalse(menu(home()).get(0).contains(app.getString(R.string.msg_settings)));
    }

    private static List<String> concat(List<List<String>> pages) {
        List<String> all = new ArrayList<>();
        pages.forEach(all::addAll);
        return all;
    }

    @Test
    public void eachEntryOpensItsScreen() {
        signIn(1002, "Truck B", 182, 1, 7, 0, "");
        Home home = home();
        // Entries and screens pair by index. With model 182 the menu includes live audio, so all
        // twelve entries can be clicked.
        int[] entries = {R.string.msg_device_tracking, R.string.msg_device_report, R.string.msg_geofence_configuration,
                R.string.msg_settings, R.string.msg_device_info, R.string.msg_messages, R.string.msg_liveaudio,
                R.string.msg_user_info, R.string.msg_navigation, R.string.msg_cmdalarm, R.string.msg_map_download,
                R.string.msg_change_password};
        List<Class<?>> screens = Arrays.asList(DeviceTracking.class, DeviceHistory.class, DeviceZone.class, Setting.class,
                DeviceInfo.class, DeviceMessage.class, Audio.class, UserInfo.class, Navigation.class, AlarmSet.class,
                OfflineMap.class, Password.class);
        for (int i = 0; i < entries.length; i++) {
            entry(home, entries[i]).performClick();
            assertEquals(screens.get(i).getName(), nextScreen(home));
        }
        // For model 76 the settings entry opens CommandNew instead of Setting.
        signIn(1005, "Old tracker", 76, 1, 7, 0, "");
        home = home();
        entry(home, R.string.msg_settings).performClick();
        assertEquals(CommandNew.class.getName(), nextScreen(home));
    }

    /** The next screen that Home started, past the permission request. */
    private static String nextScreen(Home home) {
        // Intents without a component are skipped until a named screen or null appears; null means
        // no screen was started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(home).getNextStartedActivity();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static boolean fling(Home home, float fromX, float toX) {
        // Down, move and up happen at one height within 20 ms, so only the horizontal distance
        // varies between calls. The result is whatever Home's touch handling returns for the up
        // event.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0);
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0);
        MotionEvent up = MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 300, 0);
        home.onTouchEvent(down);
        home.onTouchEvent(move);
        return home.onTouchEvent(up);
    }

    @Test
    public void swipeOfOver100PxFlipsTheMenuPages() {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        ViewFlipper flipper = home.findViewById(R.id.flipper);
        // An 80 px move is too short to flip and is not consumed. A 300 px move left shows page 1,
        // and 300 px right returns to page 0.
        assertFalse(fling(home, 300, 220));
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(fling(home, 400, 100));
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(fling(home, 100, 400));
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void warningBoxOpensTheMessageList() {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        home.findViewById(R.id.setting_box).performClick();
        assertEquals(DeviceMessage.class.getName(), nextScreen(home));
    }

    @Test
    public void logoutAsksThenStopsTheServiceAndOpensLogin() {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        entry(home, R.string.menu_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No closes the dialog and leaves Home open, with nothing started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> !dialog.isShowing());
        assertFalse(home.isFinishing());
        assertNull(nextScreen(home));

        entry(home, R.string.menu_logout).performClick();
        // Yes finishes Home, stops the Alert service and opens Login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> home.isFinishing());
        assertEquals(Alert.class.getName(), shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Login.class.getName(), nextScreen(home));
    }

    @Test
    public void backAsksBeforeExitingAndNoKeepsTheApp() {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        // Back is consumed and answered with the shutdown confirmation instead of leaving.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.menu_shutdown_confirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> !dialog.isShowing());
        assertFalse(home.isFinishing());
        assertNull(shadowOf((android.app.Application) app).getNextStoppedService());
    }

    @Test
    public void alertServiceRunsInTheForegroundWhileHomeIsUp() {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        Home home = home();
        // Home starts Alert when it opens, and running the service with that intent shows its
        // foreground notification.
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(Alert.class.getName(), started.getComponent().getClassName());
        Alert alert = Robolectric.buildService(Alert.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(alert).getLastForegroundNotification());
        // Tearing Home down stops the service again.
        controller(home).pause().stop().destroy();
        assertEquals(Alert.class.getName(), shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationPermissionIsAskedForOnlyWhenMissing() {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        ShadowActivity.PermissionsRequest request = shadowOf(home()).getLastRequestedPermission();
        // Fine and coarse location are requested together, with request code 1.
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        // Once both permissions are granted, a fresh Home asks for nothing.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(shadowOf(home()).getLastRequestedPermission());
    }
}
