/*
 * Home screen for the selected tracking device. It builds a grid of feature buttons, polls the
 * server for the device's status every ten seconds, and shows that status plus any warning text.
 * onCreate inflates two detached menu pages, attaches the first to the ViewFlipper, starts the
 * Alert service and asks for location permission. Each onResume rebuilds the grid through refresh,
 * but only if the stored device id has changed, then starts a thread that posts to refreshHandler.
 * The handler sends a GetDeviceStatus request whose reply this activity receives in onResponse,
 * and onPause interrupts that thread. Horizontal flings switch between the menu pages.
 */
package com.fw.gps.guangruicar.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import model.HomeMenuItem;

import common.AppPreferences;
import common.ServerRequest;

import com.fw.gps.guangruicar.R;
import com.fw.gps.guangruicar.service.Alert;
import com.fw.gps.util.Application;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class Home extends Activity implements ServerRequest.HttpCallback, GestureDetector.OnGestureListener {
    /**
     * Polling thread. A new one is created in every onResume and interrupted in onPause; it stays
     * null until the first resume.
     */
    private Thread refreshThread = null;
    /**
     * Device id the grid was last built for. It starts at 0, so if the stored id is also 0,
     * refresh builds no menu at all.
     */
    private int lastDeviceId;
    /**
     * Model code found by refresh. The settings click listener reads it when tapped, so it uses
     * the value from the latest rebuild.
     */
    private int deviceModel;
    /**
     * Created in onCreate, then cleared and refilled by each rebuild; its order is the order of
     * cells in the grid.
     */
    private List<HomeMenuItem> menuItems = null;
    TextView lb_status, lb_warnContent;
    LinearLayout warningBox, firstPage, secondPage;
    private ViewFlipper viewFlipper;
    private GestureDetector gestureDetector;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare the returned code
     * with it.
     */
    private int permissionRequestCode = 1;


    /**
     * Rebuilds the device label and the whole menu only when the stored device id differs from
     * lastDeviceId. Resuming with the same device keeps the existing grid and label until
     * onResponse updates the label.
     */
    private void refresh() {
        if (lastDeviceId != AppPreferences.getInstance(this).getDeviceId()) {
            lastDeviceId = AppPreferences.getInstance(this).getDeviceId();
            lb_status.setText(AppPreferences.getInstance(this).getDeviceName());

            // get device model
            if (AppPreferences.getInstance(this).getLoginType() == 0) {
                for (int i = 0; i < Application.getDeviceList().length(); i++) {
                    try {
                        JSONObject p = Application.getDeviceList().getJSONObject(i);
                        if (AppPreferences.getInstance(this).getDeviceId() == p.getInt("id")) {
                            deviceModel = p.getInt("model");
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                deviceModel = AppPreferences.getInstance(this).getDeviceModel();
            }

            // dynamic load menu
            menuItems.clear();

            // Device tracking
            addMenuItem(R.drawable.ico_car, R.string.msg_device_tracking, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceTracking.class);
                    startActivity(intent);
                }
            });

            // Device report
            addMenuItem(R.drawable.ico_report, R.string.msg_device_report, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceHistory.class);
                    startActivity(intent);
                }
            });

            // Geofence configuration
            addMenuItem(R.drawable.ico_fence, R.string.msg_geofence_configuration, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceZone.class);
                    startActivity(intent);
                }
            });

            // Setting, with option support
            boolean optionAvailable = false;
            // The support options string is split on "-", and any of the first four fields equal
            // to 1 enables settings. For example, "0-0-1-0" gives true, and a string with fewer
            // than four fields is ignored. A non-numeric field throws NumberFormatException out of
            // refresh.
            if (AppPreferences.getInstance(this).getSupportOptions().length() > 0) {
                String[] supportoption = AppPreferences.getInstance(this).getSupportOptions().split("-");
                if (supportoption.length >= 4) {
                    if (Integer.parseInt(supportoption[0]) == 1) optionAvailable = true;
                    if (Integer.parseInt(supportoption[1]) == 1) optionAvailable = true;
                    if (Integer.parseInt(supportoption[2]) == 1) optionAvailable = true;
                    if (Integer.parseInt(supportoption[3]) == 1) optionAvailable = true;
                }
            }

            // Settings appears when any option flag is set, or for the listed model codes even
            // without flags.
            if (optionAvailable ||
                    (deviceModel == 76 || deviceModel == 155 ||
                            deviceModel == 159 || deviceModel == 23 ||
                            deviceModel == 162 || deviceModel == 182)) {
                addMenuItem(R.drawable.ico_setting, R.string.msg_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // Models 76 and 155 open CommandNew; every other model that reached this
                        // item opens Setting.
                        if (deviceModel == 76 || deviceModel == 155)
                            intent.setClass(Home.this, CommandNew.class);
                        else
                            intent.setClass(Home.this, Setting.class);
                        startActivity(intent);
                    }
                });
            }

            // Device info
            addMenuItem(R.drawable.ico_device_info, R.string.msg_device_info, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceInfo.class);
                    startActivity(intent);
                }
            });

            // Message
            addMenuItem(R.drawable.ico_message, R.string.msg_messages, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, DeviceMessage.class);
                    startActivity(intent);
                }
            });

            // listen live
            if (deviceModel == 182 || deviceModel == 76 || deviceModel == 155) {
                addMenuItem(R.drawable.ico_audio_menu, R.string.msg_liveaudio, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, Audio.class);
                        startActivity(intent);
                    }
                });
            }

            // User info
            if (AppPreferences.getInstance(this).getUserId() != 0) {
                addMenuItem(R.drawable.ico_user, R.string.msg_user_info, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, UserInfo.class);
                        startActivity(intent);
                    }
                });
            }

            // Navigation
            if (AppPreferences.getInstance(this).getMapType() != 1) {
                addMenuItem(R.drawable.ico_distance_menu, R.string.msg_navigation, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, Navigation.class);
                        startActivity(intent);
                    }
                });
            }

            // Alarm setting
            addMenuItem(R.drawable.ico_alarm_menu, R.string.msg_cmdalarm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, AlarmSet.class);
                    startActivity(intent);
                }
            });

            // Map download for offline mode
            if (AppPreferences.getInstance(this).getMapType() != 1) {
                addMenuItem(R.drawable.ico_map_download_menu, R.string.msg_map_download, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(Home.this, OfflineMap.class);
                        startActivity(intent);
                    }
                });
            }

            // Change password
            addMenuItem(R.drawable.ico_fence, R.string.msg_change_password, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(Home.this, Password.class);
                    startActivity(intent);
                }
            });

            // Logout asks for confirmation first. Yes stops the Alert service, opens Login and
            // finishes this activity, which also runs onDestroy.
            addMenuItem(R.drawable.ico_exit, R.string.menu_logout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Home.this);
                    dialog.setMessage(R.string.menu_logout_confirm);
                    dialog.setTitle(R.string.app_name);
                    dialog.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(Home.this, Alert.class);
                                    stopService(intent);
                                    Intent i = new Intent();
                                    i.setClass(Home.this, Login.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                    dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });

            // pad the menu to full rows of three
            while (menuItems.size() % 3 != 0) {
                menuItems.add(new HomeMenuItem());
            }

            TableRow row = null;
            // Both tables and the flipper are cleared before rebuilding, so views from the
            // previous device never remain.
            TableLayout menuTable = firstPage.findViewById(R.id.table_view);
            menuTable.removeAllViews();
            viewFlipper.removeAllViews();
            viewFlipper.addView(firstPage);

            // Each page holds three rows of three, so the second page is attached only when there
            // are more than 9 cells.
            if(menuItems.size()>9){
                viewFlipper.addView(secondPage);
            }

            for (int x = 0; x < menuItems.size(); x++) {
                // Cell index 9 starts the second page: later rows go into its table, which is
                // cleared first.
                if (x == 9) {
                    menuTable = secondPage.findViewById(R.id.table_view_2);
                    menuTable.removeAllViews();
                }

                // A new row starts every third cell; at x = 0 this runs first, so row is never
                // null when cells are added.
                if (x % 3 == 0) {
                    row = new TableRow(this);
                    TableLayout.LayoutParams layoutLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    layoutLayoutParams.weight = 1;
                    // Rows get a 10dp top gap except the first row on each page. For example, x =
                    // 3 gets the gap, x = 9 does not (first row of page two), and x = 12 does.
                    if (x / 3 > 0 && x != 9) {
                        layoutLayoutParams.setMargins(0, dpToPx(this, 10), 0, 0);
                    }
                    row.setLayoutParams(layoutLayoutParams);
                    menuTable.addView(row);
                }

                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                rowLayoutParams.weight = 1;
                layout.setLayoutParams(rowLayoutParams);

                LinearLayout.LayoutParams buttonLayoutParams;
                // A real item gets a 60dp icon button and a 100x20dp label, both bound to the same
                // listener, so tapping either one opens the feature.
                if (menuItems.get(x).text != 0) {
                    Button button = new Button(this);
                    buttonLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 60), dpToPx(this, 60));
                    buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    button.setLayoutParams(buttonLayoutParams);
                    button.setBackgroundResource(menuItems.get(x).icon);
                    if (menuItems.get(x).listener != null) {
                        button.setOnClickListener(menuItems.get(x).listener);
                    }
                    layout.addView(button);

                    TextView textView = new TextView(this);
                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 100), dpToPx(this, 20));
                    textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    textLayoutParams.setMargins(0, dpToPx(this, 5), 0, 0);
                    textView.setLayoutParams(textLayoutParams);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(12);
                    textView.setText(menuItems.get(x).text);
                    if (menuItems.get(x).listener != null) {
                        textView.setOnClickListener(menuItems.get(x).listener);
                    }
                    layout.addView(textView);
                } else {
                    TextView textView = new TextView(this);
                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 100), dpToPx(this, 20));
                    textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    textLayoutParams.setMargins(0, dpToPx(this, -5), 0, 0);
                    textView.setLayoutParams(textLayoutParams);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    layout.addView(textView);
                }

                row.addView(layout);
            }
        }
    }

    /**
     * Appends in call order, which becomes the grid order left to right, then top to bottom.
     */
    private void addMenuItem(int icon, int text, View.OnClickListener listener) {
        HomeMenuItem item = new HomeMenuItem();
        item.icon = icon;
        item.text = text;
        item.listener = listener;
        menuItems.add(item);
    }

    /**
     * Multiplies by the screen density and adds 0.5 before the truncating cast, rounding positive
     * results to nearest. At density 1.5, 5dp gives 7.5 + 0.5 = 8px, and -5dp gives -7.5 + 0.5 =
     * -7px.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * Created on the activity's thread, so handleMessage runs there even though the polling thread
     * sends the messages. It posts the device id, time zone, warning filter and UI language as
     * GetDeviceStatus. This activity is the callback, so the reply arrives in onResponse; any
     * exception while building or posting is only logged.
     */
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                ServerRequest http = new ServerRequest(Home.this, 0, null, "GetDeviceStatus");

                HashMap<String, Object> properties = new HashMap<>();
                properties.put("DeviceID", AppPreferences.getInstance(Home.this).getDeviceId());
                properties.put("TimeZones", AppPreferences.getInstance(Home.this).getTimeZone());
                properties.put("FilterWarn", AppPreferences.getInstance(Home.this).getFilterWarn());
                properties.put("Language", getResources().getConfiguration().locale.getLanguage());

                http.setCallback(Home.this);
                http.post(properties);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void requestLocationPermission() {
        // Runtime permissions exist only from API 23, so older versions return at once.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        //check whether the application is authorized or not.
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Nothing is requested when both fine and coarse location are already granted;
            // otherwise both are asked for in one prompt.
            return;
        }

        // request permission
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 &&
                grantResults[0] == PackageManager.PERMISSION_DENIED) {
        }

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        // The start x minus the end x must exceed 100 pixels. A leftward swipe shows the next page
        // and a rightward swipe the previous one, with matching animations. When only the first
        // page is attached, either direction stays on it.
        if (e1.getX() - e2.getX() > 100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.left_out));
            viewFlipper.showNext();
            return true;

        } else if (e1.getX() - e2.getX() < -100) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.right_out));
            viewFlipper.showPrevious();
            return true;
        }

        // Any smaller horizontal movement, whatever the vertical speed, is not treated as a fling.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK: //exit
                // A repeat count of 0 limits this to the first key-down, so holding back does not
                // stack exit dialogs.
                if (event.getRepeatCount() == 0) {
                    showExitDialog();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;

        }
        // Every key is reported as handled, so back never falls through to the default behavior of
        // finishing the activity.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumed arrive here and go to the detector, which calls
        // onFling for swipes.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_home);

        gestureDetector = new GestureDetector(this);
        viewFlipper = findViewById(R.id.flipper);

        LayoutInflater inflater = getLayoutInflater();
        // Both pages are inflated without a parent so that refresh can detach and reattach them;
        // the first page is attached now so the flipper is not empty before the first rebuild.
        firstPage = (LinearLayout) inflater.inflate(R.layout.viewflipper_content, null);
        secondPage = (LinearLayout) inflater.inflate(R.layout.viewflipper_content_2, null);
        menuItems = new LinkedList<>();

        viewFlipper.addView(firstPage);

        /** Device status **/
        lb_status = findViewById(R.id.lb_status);

        /** Warning message **/
        warningBox = findViewById(R.id.setting_box);
        // Hidden until onResponse receives non-empty warning text.
        warningBox.setVisibility(LinearLayout.GONE);
        lb_warnContent = findViewById(R.id.lb_status_2);

        // check view message
        findViewById(R.id.setting_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(Home.this, DeviceMessage.class);
                startActivity(intent);
            }
        });

        // start the alert service
        Intent intent = new Intent();
        intent.setClass(this, Alert.class);
        // From Android O, a service started while the app may be in the background must be started
        // as a foreground service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // request grant permission
        requestLocationPermission();
    }

    protected void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.menu_shutdown_confirm);
        dialog.setTitle(R.string.app_name);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the Alert service before killing the process, so the service is asked to
                // stop before the app exits.
                dialog.dismiss();

                Intent intent = new Intent();
                intent.setClass(Home.this, Alert.class);
                stopService(intent);

                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        });

        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.create().show();
    }

    /**
     * Leaving this screen for good, including through logout, also stops the Alert service.
     */
    protected void onDestroy() {
        super.onDestroy();

        Intent intent = new Intent();
        intent.setClass(this, Alert.class);
        stopService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The interrupt makes the thread's sleep throw and end its loop. If it arrives between
        // sleeps, the set flag makes the next sleep throw at once.
        if (refreshThread != null)
            refreshThread.interrupt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the thread starts, so the label and grid match the current device before the
        // first status reply.
        refresh();
        refreshThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // The message is sent before sleeping, so the first status request goes
                        // out immediately; nothing is sent while no device is selected (id not
                        // above 0), but the loop keeps checking every ten seconds.
                        if (AppPreferences.getInstance(Home.this).getDeviceId() > 0)
                            refreshHandler.sendEmptyMessage(0);
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        );
        refreshThread.start();
    }

    @Override
    public void onResponse(String name, int code, String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);

            // The label and warning box are updated only when state is 0; any other state leaves
            // them as they were.
            if (jsonObj.getInt("state") == 0) {
                String statusVi = "", acc = "";
                // Status is either a plain number or a number, a dash and extra text. For example,
                // "3-1" gives code 3 and an extra text of "1", shown as the running text plus "
                // 1".
                int s = jsonObj.getString("status").indexOf("-");

                if (s >= 0) {
                    String[] parts = jsonObj.getString("status").split("-");
                    s = Integer.parseInt(parts[0]);
                    acc = parts.length > 1 ? parts[1] : "";
                } else {
                    s = jsonObj.getInt("status");
                }
                switch (s) {
                    case 0:
                        statusVi = getResources().getString(R.string.control_offline) + " " + acc;
                        break;
                    case 1:
                        statusVi = getResources().getString(R.string.control_online) + " " + acc;
                        break;
                    case 2:
                        statusVi = getResources().getString(R.string.msg_stop) + " " + acc;
                        break;
                    case 3:
                        statusVi = getResources().getString(R.string.msg_running) + " " + acc;
                        break;
                    case 4:
                        statusVi = getResources().getString(R.string.msg_stopped) + " " + acc;
                        break;
                    // An unknown code leaves the status text empty, so the label shows the device
                    // name followed by a space.
                    default:
                        break;
                }
                lb_status.setText(AppPreferences.getInstance(Home.this).getDeviceName() + " " + statusVi);

                //warning message
                if (jsonObj.getString("warnTxt") != null && jsonObj.getString("warnTxt").length() > 0) {
                    warningBox.setVisibility(LinearLayout.VISIBLE);
                    lb_warnContent.setText(jsonObj.getString("warnTime") + " " + jsonObj.getString("warnTxt"));
                } else {
                    warningBox.setVisibility(LinearLayout.GONE);
                }
            }

        } catch (JSONException e) {
            // A missing key or non-JSON reply throws JSONException, which is logged here and
            // leaves the screen unchanged.
            e.printStackTrace();
        }
    }
}
