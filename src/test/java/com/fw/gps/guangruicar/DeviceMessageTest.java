/*
 * Drives the warning-list screen against the fixture's server under Robolectric. Each test signs
 * in, opens the screen, and checks rows, paging, refresh, map taps, long-press deletion or error
 * toasts. Helpers keep the list view from the last opened screen, fake scrolling through the
 * list's private scroll listener, and read the server's own state under its lock so counts match
 * what the server holds.
 */
package com.fw.gps.guangruicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.guangruicar.activity.DeviceMessage;
import com.fw.gps.guangruicar.activity.DeviceMessageLocation;
import com.fw.gps.guangruicar.activity.DeviceMessageLocationG;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceMessageTest extends ServerFixture {

    private ListView list;

    private DeviceMessage open(Intent intent) {
        DeviceMessage screen = launch(DeviceMessage.class, intent);
        list = screen.findViewById(R.id.listView1);
        return screen;
    }

    /**
     * Waits for the first page, which holds 30 rows for device 1001. The login and map types
     * chosen here steer how a warning is deleted and which map screen a tap opens.
     */
    private DeviceMessage openFor1001(int loginType, int mapType) {
        signIn(1001, "Car A", 159, loginType, 7, mapType, "");
        DeviceMessage screen = open(new Intent(app, DeviceMessage.class));
        until(() -> list.getAdapter().getCount() == 30);
        return screen;
    }

    private TextView cell(int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * Counts the warnings the server still stores for the device, which shows whether a delete
     * reached it.
     */
    private int warningsOn(int deviceId) throws Exception {
        synchronized (server) {
            return server.device(deviceId).getJSONArray("warnings").length();
        }
    }

    /**
     * ListView offers no getter for its scroll listener, so reflection reaches the field. With 30
     * rows this reports rows 25 to 29 visible out of 30, followed by an idle scroll state, which
     * the tests use as reaching the end.
     */
    private void scrollToEnd() throws Exception {
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
        int count = list.getAdapter().getCount();
        listener.onScroll(list, count - 5, 5, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private long warnListCalls() {
        return server.actions().stream().filter("GetWarnList"::equals).count();
    }

    @Test
    public void firstPageShowsNameWarningAndTimeGreyWhenRead() {
        openFor1001(1, 0);
        assertEquals("Car A", cell(0, R.id.text).getText().toString());
        assertEquals("Vibration alarm", cell(0, R.id.text4).getText().toString());
        assertEquals("2026-12-16 23:00", cell(0, R.id.text3).getText().toString());
        assertEquals(Color.BLACK, cell(0, R.id.text4).getCurrentTextColor());
        assertEquals(Color.rgb(96, 96, 96), cell(2, R.id.text).getCurrentTextColor());
        assertEquals(Color.rgb(96, 96, 96), cell(2, R.id.text3).getCurrentTextColor());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnceAndStopsAtTheLast() throws Exception {
        openFor1001(1, 0);
        // Two end-of-list scrolls before the second page arrives still cost only one extra
        // GetWarnList, making 2 with the first page.
        scrollToEnd();
        scrollToEnd();
        until(() -> list.getAdapter().getCount() == 35);
        assertEquals(2, warnListCalls());
        // After the last page, a further scroll asks for nothing: the call count stays 2 and the
        // rows stay at 35.
        scrollToEnd();
        until(() -> true);
        assertEquals(2, warnListCalls());
        assertEquals(35, list.getAdapter().getCount());
    }

    @Test
    public void refreshClearsAndReloadsTheFirstPage() throws Exception {
        DeviceMessage screen = openFor1001(1, 0);
        scrollToEnd();
        until(() -> list.getAdapter().getCount() == 35);
        // Refresh drops the 35 rows and loads page one again, which is the third GetWarnList.
        screen.findViewById(R.id.btnRefresh).performClick();
        until(() -> warnListCalls() == 3 && list.getAdapter().getCount() > 0);
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("Vibration alarm", cell(0, R.id.text4).getText().toString());
        // With the server gone, refresh still empties the list before the failing request, so no
        // rows remain beside the error toast.
        server.stop();
        screen.findViewById(R.id.btnRefresh).performClick();
        until(() -> app.getString(R.string.MsgErrNetwork).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void tappingARowOpensItsLocationOnTheMapTypesScreen() {
        DeviceMessage screen = openFor1001(1, 0);
        // Map type 0 opens DeviceMessageLocation, and the extra carries the row's warning id: 2
        // for row 1.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceMessageLocation.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("ExceptionID", 0));

        // Map type 1 opens the G variant instead; row 0 carries id 1.
        screen = openFor1001(1, 1);
        list.performItemClick(null, 0, 0);
        opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceMessageLocationG.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("ExceptionID", 0));
    }

    /**
     * Calls the long-click listener directly and returns the confirmation dialog it showed.
     */
    private AlertDialog longPress(int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void longPressThenOkClearsTheWarningByUserOrDevice() throws Exception {
        // Login type 0 deletes by user. OK on row 0 drops the server's 35 warnings to 34, and the
        // next warning moves up to row 0.
        openFor1001(0, 0);
        longPress(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list.getAdapter().getCount() == 29);
        assertEquals(34, warningsOn(1001));
        assertEquals("Move alarm", cell(0, R.id.text4).getText().toString());

        // Login type 1 deletes by device; the same device loses one more, leaving 33.
        openFor1001(1, 0);
        longPress(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list.getAdapter().getCount() == 29);
        assertEquals(33, warningsOn(1001));
    }

    @Test
    public void deleteRemovesTheRowSentEvenAfterALaterLongPress() {
        DeviceMessage screen = openFor1001(1, 0);
        synchronized (server) { // the server answers the delete after the second long press
            longPress(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Cancelling a second dialog on row 5 must not change which row the pending delete
            // removes.
            longPress(5).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        until(() -> list.getAdapter().getCount() == 29);
        // Row 1 (id 2) is gone, so the ids shift down one place. Row 1 now holds id 3, and row 4
        // holds id 6, the row that was long-pressed at position 5.
        list.performItemClick(null, 1, 1);
        assertEquals(3, shadowOf(screen).getNextStartedActivity().getIntExtra("ExceptionID", 0));
        list.performItemClick(null, 4, 4);
        assertEquals(6, shadowOf(screen).getNextStartedActivity().getIntExtra("ExceptionID", 0));
    }

    @Test
    public void aTouchLongPressAsksToDeleteAndOpensNoMap() {
        DeviceMessage screen = openFor1001(1, 0);
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A real press is held past the tap and long-press timeouts, so the list's own gesture
        // handling fires the long click. The release must not also count as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void longPressThenCancelKeepsTheRow() throws Exception {
        openFor1001(1, 0);
        AlertDialog dialog = longPress(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> true);
        assertFalse(dialog.isShowing());
        assertEquals(30, list.getAdapter().getCount());
        // Cancel leaves the server's 35 warnings untouched.
        assertEquals(35, warningsOn(1001));
    }

    @Test
    public void errorStatesShowTheirToasts() {
        // Device 4242 gets an error reply on the first load, shown as the device-id toast.
        signIn(4242, "Lost car", 159, 1, 7, 0, "");
        DeviceMessage screen = open(new Intent(app, DeviceMessage.class));
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.MsgErrRequestDeviceID), ShadowToast.getTextOfLatestToast());
        // A reply with state 1, fed straight to onResponse, gives the general request-error toast
        // and adds no rows.
        screen.onResponse("GetWarnList", 0, "{\"state\":1}");
        assertEquals(app.getString(R.string.MsgErrRequest), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void deviceIdExtraOverridesTheStoredDevice() {
        signIn(1001, "Car A", 159, 1, 7, 0, "");
        // The deviceId extra makes the screen load device 1002's two warnings instead of those for
        // 1001.
        open(new Intent(app, DeviceMessage.class).putExtra("deviceId", 1002));
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Truck B", cell(0, R.id.text).getText().toString());
    }
}
