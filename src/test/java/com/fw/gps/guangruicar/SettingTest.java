package com.fw.gps.guangruicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import common.AppPreferences;

import com.fw.gps.guangruicar.activity.Setting;
import com.fw.gps.guangruicar.activity.SettingRecord;
import com.fw.gps.util.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends ServerFixture {
    /**
     * Set by each open() call, so the helpers act on the screen opened last.
     */
    private Setting screen;
    private ListView list;

    private Setting open(int deviceId, int model, String options) {
        signIn(deviceId, "Car", model, 1, 7, 0, options);
        screen = launch(Setting.class, new Intent(app, Setting.class));
        list = screen.findViewById(0x7f0700d5);
        // A dialog must have been shown by now, as getLatestDialog() is dereferenced; the wait
        // ends when the loading dialog closes.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so the labels follow
            // adapter positions.
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(0x7f07017d)).getText().toString());
        }
        return labels;
    }

    /** Taps the menu row with this label and returns the dialog it opens. */
    private AlertDialog tap(int label) {
        // The row's position is its label's index in labels(), and a label not on the menu gives
        // -1. The item view passed is null and the id is 0.
        list.performItemClick(null, labels().indexOf(app.getString(label)), 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Walks the dialog's view tree depth first, so the found views come in layout order; type()
     * relies on that order to fill fields by index.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // Spinners are not entered, so the item views a Spinner holds are never collected.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void choose(AlertDialog dialog, int position) {
        views(dialog, Spinner.class).get(0).setSelection(position);
        // Runs the main queue once so that anything the selection posted is handled before OK is
        // pressed.
        until(() -> true);
    }

    private static void type(AlertDialog dialog, String... texts) {
        // Fields beyond the given texts keep their text; more texts than fields throws
        // IndexOutOfBoundsException.
        List<EditText> fields = views(dialog, EditText.class);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
    }

    /** Presses OK; the dialog's button runs its listener from the main queue. */
    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
    }

    /** Presses OK and waits until the device has answered the command; returns "TYPE param". */
    private String send(AlertDialog dialog) throws Exception {
        int before = server.commands().size();
        ok(dialog);
        // All three must hold at once: exactly one new logged command, the latest toast equal to
        // this string, and the latest dialog closed.
        until(() -> server.commands().size() == before + 1 && ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(app.getString(0x7f0a0066)) && progressClosed());
        // Clearing the toast keeps the next send() from matching this one straight away.
        ShadowToast.reset();
        JSONObject command = server.commands().get(before);
        return command.getString("type") + " " + command.getString("param");
    }

    private boolean progressClosed() {
        // Looks only at the dialog shown last; if no dialog has been shown, this throws.
        Dialog latest = ShadowDialog.getLatestDialog();
        return !latest.isShowing();
    }

    /** Runs the action once the silent device has been polled: the app then waits 5 s before the next poll. */
    private void afterFirstPoll(Runnable action) {
        // Runs on its own thread because the test thread is busy driving the looper in until().
        // The loop never ends if no poll is logged.
        new Thread(() -> {
            while (count("GetResponse") == 0) {
                Thread.yield();
            }
            action.run();
        }).start();
    }

    private long count(String action) {
        return server.actions().stream().filter(action::equals).count();
    }

    @Test
    public void menuFollowsTheOptionsAndTheModelWithAnIconEachRow() throws Exception {
        // Model 159 with 1-0-1-1 gives twelve rows. With 1-1-1-1,
        // eachDialogSendsItsCommandForModel159AndTheOptions also taps 0x7f0a00e4, so the second
        // digit governs that row.
        open(1001, 159, "1-0-1-1");
        assertEquals(strings(0x7f0a00e3, 0x7f0a011b, 0x7f0a0107, 0x7f0a013e, 0x7f0a0058, 0x7f0a013d, 0x7f0a0135,
                0x7f0a00bd, 0x7f0a0106, 0x7f0a004c, 0x7f0a0045, 0x7f0a011c), labels());
        ImageView icon = list.getAdapter().getView(3, null, list).findViewById(0x7f0700c6);
        assertEquals(0x7f060191, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Model 23 with two option digits keeps one row, and model 162 with no options gets five
        // rows.
        open(1001, 23, "1-1");
        assertEquals(strings(0x7f0a0135), labels());
        open(1001, 162, "");
        assertEquals(strings(0x7f0a0059, 0x7f0a013e, 0x7f0a00ff, 0x7f0a00cf, 0x7f0a00ce), labels());

        // Adds device 1002 with model 182 to the app's device list, while the sign-in below stores
        // model 0 and login type 0.
        Application.getDeviceList().put(new JSONObject().put("id", 1002).put("model", 182));
        signIn(1002, "Truck B", 0, 0, 7, 0, "0-1-0-0");
        screen = launch(Setting.class, new Intent(app, Setting.class));
        list = screen.findViewById(0x7f0700d5);
        assertEquals(strings(0x7f0a00e4, 0x7f0a013e, 0x7f0a004c, 0x7f0a00a9, 0x7f0a004f, 0x7f0a0099, 0x7f0a011a,
                0x7f0a0135, 0x7f0a00e1), labels());
        for (int i = 0; i < labels().size(); i++) {
            assertTrue(((ImageView) list.getAdapter().getView(i, null, list).findViewById(0x7f0700c6)).getDrawable() != null);
        }
    }

    @Test
    public void settingsFromTheServerPreselectTheDialogs() {
        open(1001, 159, "");
        assertEquals(1, views(tap(0x7f0a013e), Spinner.class).get(0).getSelectedItemPosition());
        assertEquals("13800000001", views(tap(0x7f0a0058), EditText.class).get(0).getText().toString());
        List<EditText> whiteList = views(tap(0x7f0a013d), EditText.class);
        assertEquals("13800000012", whiteList.get(1).getText().toString());
        assertEquals("", whiteList.get(2).getText().toString());
        assertEquals(0, views(tap(0x7f0a0106), Spinner.class).get(0).getSelectedItemPosition());
        assertEquals(1, views(tap(0x7f0a004c), Spinner.class).get(0).getSelectedItemPosition());
        assertEquals(1, views(tap(0x7f0a0045), Spinner.class).get(0).getSelectedItemPosition());

        open(1002, 182, "");
        assertEquals(2, views(tap(0x7f0a013e), Spinner.class).get(0).getSelectedItemPosition());
        assertEquals(1, views(tap(0x7f0a004c), Spinner.class).get(0).getSelectedItemPosition());
        assertEquals(1, views(tap(0x7f0a00a9), Spinner.class).get(0).getSelectedItemPosition());
        assertEquals(3, views(tap(0x7f0a004f), Spinner.class).get(0).getSelectedItemPosition());
        assertEquals("13900000002", views(tap(0x7f0a011a), EditText.class).get(0).getText().toString());
    }

    @Test
    public void answeredCommandReloadsTheSettings() throws Exception {
        // Device 1002 starts with the work-mode spinner at 2. After WKMD 0 is answered the
        // settings are fetched a second time, and the reopened dialog preselects 0.
        open(1002, 182, "");
        AlertDialog workMode = tap(0x7f0a013e);
        choose(workMode, 0);
        assertEquals("WKMD 0", send(workMode));
        until(() -> count("GetDeviceSetInfo") == 2);
        // One more pass lets the reloaded settings be applied before the dialog is reopened.
        until(() -> true);
        assertEquals(0, views(tap(0x7f0a013e), Spinner.class).get(0).getSelectedItemPosition());
    }

    @Test
    public void eachDialogSendsItsCommandForModel159AndTheOptions() throws Exception {
        open(1001, 159, "1-1-1-1");
        assertEquals("DY ", send(tap(0x7f0a00e3)));
        assertEquals("HFY ", send(tap(0x7f0a00e4)));
        assertEquals("SF ", send(tap(0x7f0a011b)));
        assertEquals("CF ", send(tap(0x7f0a0107)));
        AlertDialog dialog = tap(0x7f0a013e);
        choose(dialog, 2);
        // Work-mode position 2 sends 3600, so the position picks a fixed value rather than being
        // sent as is.
        assertEquals("UPLOAD 3600", send(dialog));
        dialog = tap(0x7f0a0058);
        type(dialog, "13811112222");
        assertEquals("CENTER 13811112222", send(dialog));
        dialog = tap(0x7f0a013d);
        type(dialog, "1", "", "3", "", "");
        // All five fields are joined with commas, empty ones kept, so 1, empty, 3, empty, empty
        // gives 1,,3,,.
        assertEquals("WHITELIST1 1,,3,,", send(dialog));
        dialog = tap(0x7f0a0135);
        type(dialog, "13900001111");
        assertEquals("MONITOR 13900001111", send(dialog));
        dialog = tap(0x7f0a00bd);
        choose(dialog, 1);
        type(dialog, "abc");
        assertEquals("LZ 1,abc", send(dialog));
        dialog = tap(0x7f0a0106);
        choose(dialog, 1);
        assertEquals("REMOVE 1", send(dialog));
        dialog = tap(0x7f0a004c);
        choose(dialog, 0);
        assertEquals("SENALM 0", send(dialog));
        dialog = tap(0x7f0a0045);
        choose(dialog, 0);
        assertEquals("MOVEALM 0", send(dialog));
    }

    @Test
    public void eachDialogSendsItsCommandForModels162And182And23() throws Exception {
        open(1001, 162, "");
        AlertDialog dialog = tap(0x7f0a0059);
        type(dialog, " 137 ");
        assertEquals("YSJCENTER 137", send(dialog));
        dialog = tap(0x7f0a013e);
        choose(dialog, 2);
        assertEquals("YSJSLEEP 2", send(dialog));
        dialog = tap(0x7f0a00ff);
        choose(dialog, 1);
        type(dialog, "7");
        // Position 1 with 7 gives 107, while position 0 with 24 gives 24 in the power-saving test.
        assertEquals("YSJPOWER 107", send(dialog));
        assertEquals("YSJLISTENON ", send(tap(0x7f0a00cf)));
        assertEquals("YSJLISTENOFF ", send(tap(0x7f0a00ce)));

        open(1001, 182, "");
        dialog = tap(0x7f0a004c);
        choose(dialog, 0);
        // The same label sends different commands by model: this row sends SENALM for 159 and ZD
        // here. The monitor row sends MONITOR, JT or TR08Monitor for 159, 182 and 23.
        assertEquals("ZD 0", send(dialog));
        dialog = tap(0x7f0a00a9);
        choose(dialog, 1);
        assertEquals("LA 1", send(dialog));
        dialog = tap(0x7f0a004f);
        choose(dialog, 2);
        assertEquals("MC 2", send(dialog));
        dialog = tap(0x7f0a011a);
        type(dialog, "555");
        assertEquals("UR 555", send(dialog));
        assertEquals("RESET ", send(tap(0x7f0a0099)));
        dialog = tap(0x7f0a0135);
        type(dialog, "138");
        assertEquals("JT 138", send(dialog));

        open(1001, 23, "");
        dialog = tap(0x7f0a0135);
        type(dialog, "139");
        assertEquals("TR08Monitor 139", send(dialog));
    }

    @Test
    public void locateWithEmptyTextOpensANewDialogAndSendsNothing() {
        open(1001, 159, "");
        AlertDialog dialog = tap(0x7f0a00bd);
        ok(dialog);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertTrue(server.commands().isEmpty());
    }

    @Test
    public void powerSavingRejectsEmptyAndOutOfRangeValuesAndStaysOpen() throws Exception {
        open(1001, 162, "");
        AlertDialog dialog = tap(0x7f0a00ff);
        choose(dialog, 0);
        // At position 0, both an empty value and 25 give the range toast and leave the dialog
        // attached, while 24 is accepted below.
        for (String value : Arrays.asList("", "25")) {
            ShadowToast.reset();
            type(dialog, value);
            ok(dialog);
            assertEquals(app.getString(0x7f0a0102), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        }
        // At position 1 the value 1 also leaves the dialog open and sends nothing; no toast is
        // checked for it.
        choose(dialog, 1);
        type(dialog, "1");
        ok(dialog);
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(server.commands().isEmpty());
        choose(dialog, 0);
        type(dialog, "24");
        assertEquals("YSJPOWER 24", send(dialog));
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void monitorWithEmptyNumberIsStoredAndNothingSent() {
        // The stored monitor number fills the dialog's field when it opens, and OK with an empty
        // field stores the empty string.
        AppPreferences.getInstance(app).setMonitorPhone("555");
        open(1001, 159, "");
        AlertDialog dialog = tap(0x7f0a0135);
        assertEquals("555", views(dialog, EditText.class).get(0).getText().toString());
        type(dialog, "");
        ok(dialog);
        assertEquals("", AppPreferences.getInstance(app).getMonitorPhone());
        assertTrue(server.commands().isEmpty());
    }

    @Test
    public void rejectedCommandsShowTheirToastsWithoutWaiting() {
        // Device 4242 gets its first toast from the server's reply. The loop then feeds codes -2
        // to -5 straight into onResponse, with code c giving toasts[c - 2].
        open(4242, 159, "1-0-0-0");
        ok(tap(0x7f0a00e3));
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(0x7f0a0097), ShadowToast.getTextOfLatestToast());
        int[] toasts = {0x7f0a0098, 0x7f0a0062, 0x7f0a0060, 0x7f0a0064};
        for (int code = 2; code <= 5; code++) {
            screen.onResponse("SendCommandByAPP", 1, "-" + code);
            assertEquals(app.getString(toasts[code - 2]), ShadowToast.getTextOfLatestToast());
        }
        until(() -> true);
        assertEquals(0, count("GetResponse"));
    }

    @Test
    public void silentDeviceGivesTheNoAnswerToastAfterThreePolls() {
        // Device 1003 never answers, so the screen polls three times before the no-answer toast;
        // until() moves the looper clock 20 ms per pass to reach each poll.
        open(1003, 162, "");
        ok(tap(0x7f0a00cf));
        until(() -> app.getString(0x7f0a0067).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, count("GetResponse"));
        until(() -> progressClosed());
    }

    @Test
    public void anUnansweredPollLeavesTheScreenFreeAndPollsAgainFiveSecondsLater() {
        open(1003, 162, "");
        long start = System.currentTimeMillis();
        // A poll answer with state 0 and no response must return within a second of real time. It
        // also schedules the next poll, which 4.9 s of looper time does not yet reach.
        screen.onResponse("GetResponse", 2, "{\"state\":0,\"isResponse\":0}");
        assertTrue(System.currentTimeMillis() - start < 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(0, count("GetResponse"));
        until(() -> count("GetResponse") == 1);
    }

    @Test
    public void lostDeviceAndOtherStatesCloseTheDialogWithTheirToasts() {
        open(1003, 162, "");
        // Removing the device right after the first poll makes the second poll's answer give the
        // lost-device toast, so exactly two polls are logged.
        afterFirstPoll(() -> server.removeDevice(1003));
        ok(tap(0x7f0a00cf));
        until(() -> app.getString(0x7f0a00d9).equals(ShadowToast.getTextOfLatestToast()));
        until(() -> progressClosed());
        assertEquals(2, count("GetResponse"));
        screen.onResponse("GetResponse", 2, "{\"state\":1}");
        assertEquals(app.getString(0x7f0a00ac), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerClosesTheDialogWhenNoPollAnswers() throws Exception {
        open(1003, 162, "");
        ok(tap(0x7f0a00cf));
        until(() -> count("GetResponse") == 1);
        Thread.sleep(500); // the first poll is answered before the server stops
        server.stop();
        // With the server stopped, the next poll fails with the network error while the progress
        // dialog stays up; the timer later closes it with the no-answer toast.
        until(() -> app.getString(R.string.MsgErrNetwork).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        until(() -> progressClosed());
        assertEquals(app.getString(0x7f0a0067), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerOffAnswersWithAToastOnly() {
        open(1001, 159, "");
        ok(tap(0x7f0a011c));
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(0x7f0a0065), ShadowToast.getTextOfLatestToast());
        until(() -> true);
        assertEquals(0, count("GetResponse"));
    }

    @Test
    public void smsLocateTextsTheStoredNumberAndIgnoresABlankOne() {
        open(1002, 182, "");
        AlertDialog dialog = tap(0x7f0a00e1);
        type(dialog, "  ");
        ok(dialog);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        dialog = tap(0x7f0a00e1);
        type(dialog, " 13800138000 ");
        ok(dialog);
        // The number is trimmed before sending, the message text is fixed, and the trimmed number
        // is stored as the SMS phone.
        assertEquals("13800138000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("LMT,0#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("13800138000", AppPreferences.getInstance(app).getSmsPhone());
        assertEquals(app.getString(0x7f0a0066), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordOpensSettingRecordAndBackCloses() {
        open(1001, 159, "");
        screen.findViewById(0x7f07005c).performClick();
        assertEquals(SettingRecord.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(0x7f070055).performClick();
        assertTrue(screen.isFinishing());
    }
}
