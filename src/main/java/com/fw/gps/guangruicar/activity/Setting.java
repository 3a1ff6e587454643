/*
 * Shows a list of device settings and turns the user's choices into device commands. onCreate
 * builds the menu from four option flags and the device model, then asks the server for the
 * current settings. Request code 0 stores those values in cached fields, and most dialogs use them
 * to preselect their controls. Most menu items open a dialog that calls sendCommand. Request code
 * 1 then shows a progress dialog, starts a 50-second timer and polls GetResponse through
 * retryHandler. The poll results come back as request code 2. A few items open other activities,
 * and one sends an SMS from the phone itself.
 */
package com.fw.gps.guangruicar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import common.AppPreferences;
import common.ServerRequest;

import com.fw.gps.util.Application;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServerRequest.HttpCallback so every request this activity posts reports back through
 * onResponse. The request code given to each ServerRequest picks the branch that handles the
 * result.
 */
public class Setting extends Activity implements ServerRequest.HttpCallback {
    private ListView listView;
    private MenuAdapter adapter;
    
    // 菜单列表
    private List<String> menuItems;
    
    // 菜单图标
    private Map<String, Integer> iconMap;
    /**
     * Non-null while the activity is waiting for the outcome of an accepted command. The timeout
     * task tests this field, so it must be reset to null whenever the wait ends by any path.
     */
    private Dialog progressDialog;
    /**
     * The three fields from here hold the whitelist, the center phone and the upload interval as
     * last reported by GetDeviceSetInfo, or as last accepted by the server. They stay null until
     * the first response that carries the matching key.
     */
    private String phoneValue;
    private String wlValue;
    /**
     * Defaults to 60 so the interval dialog preselects its first option before the server has
     * answered. The values the dialog understands are 60, 600 and 3600.
     */
    private int uploadTimeValue = 60;
    /**
     * The four string caches start as "" rather than null, so the equals comparisons in the
     * dialogs have a receiver before any response arrives. urValue has no such default.
     */
    private String wkmdValue = "";
    private String zdValue = "";
    private String laValue = "";
    private String mcValue = "";
    private String urValue;
    
    // 防拆、震动、位移报警开关
    int removeState;
    /**
     * Like removeState above, senAlarm and moveAlarm are passed straight to Spinner.setSelection.
     * They are therefore expected to be 0 or 1, matching the two-entry spinners.
     */
    int senAlarm;
    int moveAlarm;
    private int sleepMode;
    private int powerSetting;
    
    /**
     * These four fields belong to showLocateDialog. Each call replaces them, and the OK listener
     * reads spinner and inputField from these fields when it runs, not from the call that created
     * the dialog.
     */
    private Spinner spinner;
    private EditText inputField;
    private AlertDialog.Builder dialogBuilder;
    private LinearLayout container;
    /**
     * Holds the id the server returned for the most recent accepted command. Each GetResponse poll
     * sends this id, so a newer acceptance redirects any polling still in progress.
     */
    private int commandId;
    /**
     * Written by sendCommand before the post. The success branch of onResponse reads it to decide
     * which cache to update, so it always reflects the most recent call.
     */
    private String commandType;
    /**
     * The pending fields hold what the user picked until the server answers. Only
     * pendingCenterPhone, pendingUploadInterval and pendingWhitelist are copied into caches at
     * acceptance time. The other values reach the caches only through the settings query that runs
     * after the device confirms.
     */
    private String pendingCenterPhone;
    private String pendingWhitelist;
    private int pendingUploadInterval = 60;
    private String pendingWkmdValue = "";
    private String pendingZdValue = "";
    private String pendingLaValue = "";
    private String pendingMcValue = "";
    private String pendingUrValue;
    /**
     * Counts GetResponse polls for the current command. It is set to 1 when a command is accepted
     * and raised by each unanswered poll. The request 2 branch stops after 3.
     */
    private int retryCount;
    private int pendingSleepMode;
    private int pendingPowerSetting;
    
    /**
     * Set once in onCreate. It stays 0 when no matching device entry is found. The menu contents
     * and several command variants branch on the values 23, 159, 162 and 182.
     */
    private int deviceModel = 0;
    
    /**
     * Keys the map by the displayed label text, because getView looks icons up by label, not by
     * position. Some labels share the same drawable id. A later put would overwrite an earlier one
     * if two resources had identical text. This must run before the list adapter draws any row.
     */
    private void initIconMap() {
        iconMap = new HashMap<String, Integer>();
        iconMap.put(getResources().getString(2131361880), 2131099778);
        iconMap.put(getResources().getString(2131361962), 2131099841);
        iconMap.put(getResources().getString(2131362110), 2131100049);
        iconMap.put(getResources().getString(2131362076), 2131100026);
        iconMap.put(getResources().getString(2131361948), 2131099816);
        iconMap.put(getResources().getString(2131361882), 2131099782);
        iconMap.put(getResources().getString(2131362109), 2131100047);
        iconMap.put(getResources().getString(2131362054), 2131100005);
        iconMap.put(getResources().getString(2131361981), 2131099867);
        iconMap.put(getResources().getString(2131362101), 2131099930);
        iconMap.put(getResources().getString(2131362019), 2131099965);
        iconMap.put(getResources().getString(2131362020), 2131099969);
        iconMap.put(getResources().getString(2131362075), 2131100022);
        iconMap.put(getResources().getString(2131362055), 2131100007);
        iconMap.put(getResources().getString(2131361868), 2131099748);
        iconMap.put(getResources().getString(2131361861), 2131099747);
        iconMap.put(getResources().getString(2131361881), 2131099778);
        iconMap.put(getResources().getString(2131362047), 2131100026);
        iconMap.put(getResources().getString(2131361999), 2131100029);
        iconMap.put(getResources().getString(2131361998), 2131100044);
        iconMap.put(getResources().getString(2131361961), 2131099840);
        iconMap.put(getResources().getString(2131361871), 2131100048);
        iconMap.put(getResources().getString(2131361945), 2131099769);
        iconMap.put(getResources().getString(2131362074), 2131099779);
        iconMap.put(getResources().getString(2131362017), 2131099960);
        iconMap.put(getResources().getString(2131361993), 2131099896);
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Messages sent here from other threads therefore build the dialog on the UI
     * thread.
     */
    private Handler showProgressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                // Each message builds a fresh dialog and overwrites the field without dismissing
                // any dialog already stored there.
                progressDialog = createProgressDialog(Setting.this, getResources().getString(2131361896));
                progressDialog.show();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    
    /**
     * Closes the progress dialog on the main thread. The timer thread calls this handler rather
     * than touching the dialog itself.
     */
    private Handler dismissProgressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Resetting to null is what tells the timeout task that the wait has already
                    // ended.
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    
    /**
     * Each message posts one GetResponse poll for the current commandId. The reply arrives in
     * onResponse as request code 2, which decides whether to send this handler another, delayed
     * message.
     */
    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                
                ServerRequest request = new ServerRequest(Setting.this, 2, false, "GetResponse");
                
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                // The time zone from preferences is sent with every poll, alongside the command
                // id.
                params.put("TimeZones", AppPreferences.getInstance(Setting.this).getTimeZone());
                request.setCallback(Setting.this);
                request.post(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    
    /**
     * Static, so it uses only the given context. It inflates a layout and starts the loaded
     * animation on its image view before the dialog is shown, then puts the caption text in place.
     */
    public static Dialog createProgressDialog(Context context, String message) {
        Dialog d = null;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(2131296336, null);
        
        LinearLayout layout = convertView.findViewById(2131165338);
        ImageView imageView = convertView.findViewById(2131165378);
        TextView textView = convertView.findViewById(2131165588);
        
        // 加载动画
        Animation animation = AnimationUtils.loadAnimation(context, 2130771981);
        // 使用ImageView显示动画
        imageView.startAnimation(animation);
        textView.setText(message);
        
        d = new Dialog(context, 2131427677);
        
        // Not cancelable, so the back key cannot close it. Only dismissProgressHandler removes it.
        d.setCancelable(false);
        
        // The content view is the LinearLayout found inside the inflated tree, stretched to fill
        // the dialog window.
        d.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
        
        return d;
    }
    
    /**
     * Builds a two-choice spinner and a text field, then sends command LZ with the parameter
     * "index,text". For example, choosing the second entry and typing abc sends "1,abc".
     */
    private void showLocateDialog() {
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        
        // Spinner position 0 is the first string here and position 1 is the second. The position
        // itself, not the label, goes into the command.
        String[] arr = new String[] {getResources().getString(2131361983), getResources().getString(2131361982)};
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
        
        spinner = new Spinner(this);
        spinner.setAdapter(adapter);
        container.addView(spinner);
        
        inputField = new EditText(this);
        inputField.setHint(getResources().getString(2131362093));
        inputField.setFocusable(true);
        inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        container.addView(inputField);
        
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(2131361981))
                .setView(container)
                .setNegativeButton(getString(2131361878), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(2131361917),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int operation = spinner.getSelectedItemPosition();
                                
                                // Any position other than 0 or 1 becomes 0. That includes
                                // AdapterView.INVALID_POSITION (-1), returned when nothing is
                                // selected.
                                switch (operation)
                                {
                                    case 0:
                                    case 1:
                                        break;
                                    default:
                                        operation = 0;
                                        break;
                                }
                                
                                String text = inputField.getText().toString();
                                
                                // An empty entry sends nothing and opens a new, blank dialog. That
                                // call replaces the spinner and inputField fields with new views.
                                if (text.length() == 0)
                                {
                                    // 未输入内容时重新显示对话框
                                    showLocateDialog();
                                }
                                else
                                {
                                    // 发送命令
                                    sendCommand("LZ", operation + "," + text, 1);
                                }
                            }
                        });
        
        dialogBuilder.create();
        dialogBuilder.show();
    }
    
    /**
     * Posts GetDeviceSetInfo with request code 0 for the stored device id. onResponse then fills
     * the cached setting fields. It is called at the end of onCreate and again after a device
     * confirms a command.
     */
    private void queryDeviceSetInfo() {
        ServerRequest request = new ServerRequest(this, 0,
                (String) getResources().getText(2131361987), "GetDeviceSetInfo");
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppPreferences.getInstance(this).getDeviceId());
        request.setCallback(this);
        request.post(params);
    }
    
    /**
     * Stores the command type, then posts SendCommandByAPP for the stored device id. SN is always
     * empty and Model always 0. requestCode chooses the outcome: 1 starts the progress dialog and
     * polling, while 10 only shows a toast.
     */
    private void sendCommand(String commandType, String param, int requestCode) {
        this.commandType = commandType;
        
        ServerRequest request = new ServerRequest(this, requestCode, true, "SendCommandByAPP");
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppPreferences.getInstance(this).getDeviceId());
        params.put("CommandType", commandType);
        params.put("Model", 0);
        // The parameter travels under the key spelled exactly "Paramter". An empty string is sent
        // for commands that take no value.
        params.put("Paramter", param);
        
        request.setCallback(this);
        request.post(params);
    }
    
    /**
     * Picks the dialog by comparing the label at the clicked position with resource strings, in
     * the order written. The first equal label wins. Items without a matching branch do nothing.
     * Dialogs with an empty layout act only as confirmations before a parameterless command.
     */
    private void showSettingDialog(final int position) {
        
        // This branch, and the three after it, belong to the items enabled by the option flags in
        // onCreate. Each sends a command with an empty parameter. An empty LinearLayout is set as
        // the view, so only the title and the buttons show.
        if (menuItems.get(position).equals(getResources().getString(2131362019))) {
            LinearLayout layout2 = new LinearLayout(this);
            
            layout2.setOrientation(LinearLayout.VERTICAL);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout2)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendCommand("DY", "", 1);
                                }
                            });
            
            builder.create();
            builder.show();
            
        } 
        else if (menuItems.get(position).equals(getResources().getString(2131362020))) {
            LinearLayout layout2 = new LinearLayout(this);
            
            layout2.setOrientation(LinearLayout.VERTICAL);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout2)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendCommand("HFY", "", 1);
                                }
                            });
            
            builder.create();
            builder.show();
            
        } 
        else if (menuItems.get(position).equals(getResources().getString(2131362075))) {
            LinearLayout layout2 = new LinearLayout(this);
            
            layout2.setOrientation(LinearLayout.VERTICAL);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout2)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendCommand("SF", "", 1);
                                }
                            });
            
            builder.create();
            builder.show();
            
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362055))) {
            LinearLayout layout2 = new LinearLayout(this);
            
            layout2.setOrientation(LinearLayout.VERTICAL);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout2)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 下发命令
                                    sendCommand("CF", "", 1);
                                }
                            });
            
            builder.create();
            builder.show();
            
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362110))) {
            // One menu label leads to three different dialogs. Model 182 edits WKMD, model 162
            // edits the sleep mode, and every other model edits the upload interval.
            if (deviceModel == 182)
            {
                LinearLayout layout = new LinearLayout(this);
                
                layout.setOrientation(LinearLayout.VERTICAL);
                
                String[] arr = new String[] {getResources().getString(2131362039), getResources().getString(2131362078), getResources().getString(2131362023)};
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
                
                final Spinner spinner = new Spinner(this);
                spinner.setAdapter(adapter);
                
                // Preselects from the cached text. "1" gives position 1 and "2" gives position 2.
                // Anything else, including the initial "" before the server answers, gives
                // position 0.
                if (wkmdValue.equals("1"))
                {
                    spinner.setSelection(1);
                }
                else if (wkmdValue.equals("2"))
                {
                    spinner.setSelection(2);
                }
                else
                {
                    spinner.setSelection(0);
                }
                
                layout.addView(spinner);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(menuItems.get(position))
                        .setView(layout)
                        .setNegativeButton(getString(2131361878),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(2131361917),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Positions 0 to 2 become "0" to "2". Any other position
                                        // leaves pendingWkmdValue as set by an earlier choice, and
                                        // that older value is sent.
                                        int wkmd = spinner.getSelectedItemPosition();
                                        
                                        switch (wkmd)
                                        {
                                            case 0:
                                                pendingWkmdValue = "0";
                                                break;
                                            case 1:
                                                pendingWkmdValue = "1";
                                                break;
                                            case 2:
                                                pendingWkmdValue = "2";
                                                break;
                                            default:
                                                break;
                                        }
                                        
                                        sendCommand("WKMD", pendingWkmdValue, 1);
                                    }
                                });
                
                builder.create();
                builder.show();
            }
            else if (deviceModel == 162)
            {
                LinearLayout layout = new LinearLayout(this);
                
                layout.setOrientation(LinearLayout.VERTICAL);
                
                String[] arr = new String[] {getResources().getString(2131362111),
                        getResources().getString(2131362112),
                        getResources().getString(2131362113)};
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
                
                final Spinner spinner = new Spinner(this);
                spinner.setAdapter(adapter);
                
                // A sleepMode of 0, 1 or 2 preselects the matching entry. Any other value leaves
                // the spinner on its default first entry.
                switch (sleepMode)
                {
                    case 0:
                        spinner.setSelection(0);
                        break;
                    case 1:
                        spinner.setSelection(1);
                        break;
                    case 2:
                        spinner.setSelection(2);
                        break;
                    default:
                        
                        break;
                }
                
                layout.addView(spinner);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(menuItems.get(position))
                        .setView(layout)
                        .setNegativeButton(getString(2131361878),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(2131361917),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The spinner position itself is the sleep-mode value
                                        // sent. For example, position 2 sends "2".
                                        pendingSleepMode = spinner.getSelectedItemPosition();
                                        
                                        sendCommand("YSJSLEEP", String.valueOf(pendingSleepMode), 1);
                                    }
                                });
                
                builder.create();
                builder.show();
            }
            else
            {
                // Default interval dialog. Its three entries stand for 60, 600 and 3600 seconds,
                // in that order.
                LinearLayout layout = new LinearLayout(this);
                
                layout.setOrientation(LinearLayout.VERTICAL);
                
                String[] arr = new String[] {getResources().getString(2131361967), getResources().getString(2131361968), getResources().getString(2131361966)};
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
                
                final Spinner spinner = new Spinner(this);
                spinner.setAdapter(adapter);
                
                // Preselects by the cached seconds. For example, 600 selects position 1. A value
                // outside 60, 600 and 3600 leaves the first entry selected.
                if (uploadTimeValue == 60)
                {
                    spinner.setSelection(0);
                }
                else if (uploadTimeValue == 600)
                {
                    spinner.setSelection(1);
                }
                else if (uploadTimeValue == 3600)
                {
                    spinner.setSelection(2);
                }
                
                layout.addView(spinner);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(menuItems.get(position))
                        .setView(layout)
                        .setNegativeButton(getString(2131361878),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(2131361917),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 上传间隔
                                        pendingUploadInterval = spinner.getSelectedItemPosition();
                                        
                                        // The field briefly holds the position and is then
                                        // replaced by seconds. For example, position 2 becomes
                                        // 3600 and sends "3600". A position outside 0 to 2 would
                                        // be sent unchanged.
                                        switch (pendingUploadInterval)
                                        {
                                            case 0:
                                                pendingUploadInterval = 60;
                                                break;
                                            case 1:
                                                pendingUploadInterval = 600;
                                                break;
                                            case 2:
                                                pendingUploadInterval = 3600;
                                                break;
                                            default:
                                                break;
                                        }
                                        
                                        // If the server accepts, onResponse copies
                                        // pendingUploadInterval into uploadTimeValue, so reopening
                                        // the dialog preselects the new value.
                                        sendCommand("UPLOAD", String.valueOf(pendingUploadInterval), 1);
                                    }
                                });
                
                builder.create();
                builder.show();
            }
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361880))) {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            // The field is prefilled with the cached center phone, which is null until
            // GetDeviceSetInfo has supplied centerPhone.
            final EditText phoneEt = new EditText(this);
            phoneEt.setHint(getResources().getString(2131361880));
            phoneEt.setFocusable(true);
            phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneEt.setText(phoneValue);
            
            layout.addView(phoneEt);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 中心号码
                                    pendingCenterPhone = phoneEt.getText().toString();
                                    
                                    // The text is sent untrimmed. On acceptance onResponse stores
                                    // it in phoneValue, because commandType is then CENTER.
                                    sendCommand("CENTER", pendingCenterPhone, 1);
                                }
                            });
            
            builder.create();
            builder.show();
            
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362109))) {
            // Splits the cached whitelist only when it is longer than 4 characters, and fills up
            // to five fields from the parts. Java's split drops trailing empty strings. So
            // "111,222,,," gives two parts, and only the first two fields are filled.
            String[] temp = null;
            
            if (wlValue != null && wlValue.length() > 4) {
                temp = wlValue.split(",");
            }
            
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText setEt1 = new EditText(this);
            setEt1.setHint(getResources().getString(2131362030) + "1");
            setEt1.setFocusable(true);
            setEt1.setInputType(InputType.TYPE_CLASS_PHONE);
            
            // Each field is filled only when enough parts exist, which keeps the index within the
            // array.
            if (temp != null && temp.length >= 1) {
                setEt1.setText(temp[0]);
            }

            layout.addView(setEt1);

            final EditText setEt2 = new EditText(this);
            setEt2.setHint(getResources().getString(2131362030) + "2");
            setEt2.setFocusable(true);
            setEt2.setInputType(InputType.TYPE_CLASS_PHONE);
            
            if (temp != null && temp.length >= 2) {
                setEt2.setText(temp[1]);
            }
            
            layout.addView(setEt2);
            
            final EditText setEt3 = new EditText(this);
            setEt3.setHint(getResources().getString(2131362030) + "3");
            setEt3.setFocusable(true);
            setEt3.setInputType(InputType.TYPE_CLASS_PHONE);
            
            if (temp != null && temp.length >= 3) {
                setEt3.setText(temp[2]);
            }
            
            layout.addView(setEt3);
            
            final EditText setEt4 = new EditText(this);
            setEt4.setHint(getResources().getString(2131362030) + "4");
            setEt4.setFocusable(true);
            setEt4.setInputType(InputType.TYPE_CLASS_PHONE);
            
            if (temp != null && temp.length >= 4) {
                setEt4.setText(temp[3]);
            }
            
            layout.addView(setEt4);
            
            final EditText setEt5 = new EditText(this);
            setEt5.setHint(getResources().getString(2131362030) + "5");
            setEt5.setFocusable(true);
            setEt5.setInputType(InputType.TYPE_CLASS_PHONE);
            
            if (temp != null && temp.length >= 5) {
                setEt5.setText(temp[4]);
            }
            
            layout.addView(setEt5);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(menuItems.get(position))
                    .setView(layout)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // All five fields are joined with four commas, whether empty
                                    // or not. For example, entering only 123 in the first field
                                    // sends "123,,,,".
                                    pendingWhitelist = setEt1.getText().toString() + ","
                                            + setEt2.getText().toString() + ","
                                            + setEt3.getText().toString() + ","
                                            + setEt4.getText().toString() + ","
                                            + setEt5.getText().toString();
                                    
                                    sendCommand("WHITELIST1", pendingWhitelist, 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362101)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            final EditText phoneEt = new EditText(this);
            phoneEt.setHint(getResources().getString(2131361997));
            phoneEt.setFocusable(true);
            phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
            // Prefilled from the phone stored in preferences, not from any value the server
            // returned.
            phoneEt.setText(AppPreferences.getInstance(this).getMonitorPhone());
            
            layout.addView(phoneEt);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String phone = phoneEt.getText().toString();
                                    
                                    // The entry is stored in preferences before the emptiness
                                    // check, so an empty entry clears the stored phone without
                                    // sending any command.
                                    AppPreferences.getInstance(Setting.this).setMonitorPhone(phoneEt.getText().toString());
                                    
                                    if (phone.length() > 0) {
                                        // The command type follows the model. Model 23 uses
                                        // TR08Monitor and model 182 uses JT. All other models use
                                        // MONITOR. The parameter is the untrimmed text in each
                                        // case.
                                        if (deviceModel == 23)
                                        {
                                            sendCommand("TR08Monitor", phoneEt.getText().toString(), 1);
                                        }
                                        else if (deviceModel == 182)
                                        {
                                            sendCommand("JT", phoneEt.getText().toString(), 1);
                                        }
                                        else
                                        {
                                            sendCommand("MONITOR", phoneEt.getText().toString(), 1);
                                        }
                                    }
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362054)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            String[] arr = new String[] {getResources().getString(2131361887), getResources().getString(2131362026)};
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
            
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            // removeState is used directly as the spinner position, and the chosen position is
            // sent back as "0" or "1".
            spinner.setSelection(removeState);
            
            layout.addView(spinner);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int removeStateInput = spinner.getSelectedItemPosition();
                                    sendCommand("REMOVE", String.valueOf(removeStateInput), 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361868)))
        {
            // Model 182 reads and sends the string value ZD. Other models use the integer senAlarm
            // and the command SENALM, with the same two-entry spinner.
            if (deviceModel == 182)
            {
                LinearLayout layout = new LinearLayout(this);
                
                layout.setOrientation(LinearLayout.VERTICAL);
                
                String[] arr = new String[] {getResources().getString(2131361887), getResources().getString(2131362026)};
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
                
                final Spinner spinner = new Spinner(this);
                spinner.setAdapter(adapter);
                
                // Only the cached text "1" selects the second entry. Everything else, including
                // "", selects the first.
                if (zdValue.equals("1"))
                {
                    spinner.setSelection(1);
                }
                else
                {
                    spinner.setSelection(0);
                }
                
                layout.addView(spinner);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(menuItems.get(position))
                        .setView(layout)
                        .setNegativeButton(getString(2131361878),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(2131361917),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int zd = spinner.getSelectedItemPosition();
                                        pendingZdValue = String.valueOf(zd);
                                        // zdValue is not changed here. The new value arrives
                                        // through the settings query after the device confirms the
                                        // command.
                                        sendCommand("ZD", pendingZdValue, 1);
                                    }
                                });
                
                builder.create();
                builder.show();
            }
            else
            {
                LinearLayout layout = new LinearLayout(this);
                
                layout.setOrientation(LinearLayout.VERTICAL);
                
                String[] arr = new String[] {getResources().getString(2131361887), getResources().getString(2131362026)};
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
                
                final Spinner spinner = new Spinner(this);
                spinner.setAdapter(adapter);
                spinner.setSelection(senAlarm);
                
                layout.addView(spinner);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                builder.setTitle(menuItems.get(position))
                        .setView(layout)
                        .setNegativeButton(getString(2131361878),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(getString(2131361917),
                                new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int senalmInput = spinner.getSelectedItemPosition();
                                        sendCommand("SENALM", String.valueOf(senalmInput), 1);
                                    }
                                });
                
                builder.create();
                builder.show();
            }
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361861)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            String[] arr = new String[] {getResources().getString(2131361887), getResources().getString(2131362026)};
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
            
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            // moveAlarm gives the initial position, and the chosen position is sent as MOVEALM.
            spinner.setSelection(moveAlarm);
            
            layout.addView(spinner);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int moveAlarmInput = spinner.getSelectedItemPosition();
                                    sendCommand("MOVEALM", String.valueOf(moveAlarmInput), 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362076)))
        {
            LinearLayout layout2 = new LinearLayout(this);
            
            layout2.setOrientation(LinearLayout.VERTICAL);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout2)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Request code 10 means the outcome is a single toast in
                                    // onResponse. No progress dialog, timer or polling follows.
                                    sendCommand("POWEROFF", "", 10);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361981))) {
            // The locate item has its own builder method, which can reopen itself when the entry
            // is empty.
            showLocateDialog();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361948))) {
            // These items open other activities instead of sending a command from this screen.
            Intent intent = new Intent();
            intent.setClass(this, DeviceInfo.class);
            startActivity(intent);
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361882))) {
            Intent intent = new Intent();
            intent.setClass(this, Password.class);
            startActivity(intent);
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361881)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            final EditText phoneEt = new EditText(this);
            phoneEt.setHint(getResources().getString(2131362030));
            phoneEt.setFocusable(true);
            phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneEt.setText(phoneValue);
            
            layout.addView(phoneEt);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
            .setView(layout)
            .setNegativeButton(getString(2131361878),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            .setPositiveButton(getString(2131361917),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The text is trimmed and sent as YSJCENTER. onResponse updates
                            // phoneValue only for CENTER, so the cache follows this change only
                            // through the later settings query.
                            pendingCenterPhone = phoneEt.getText().toString().trim();
                            
                            sendCommand("YSJCENTER", pendingCenterPhone, 1);
                        }
                    });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362047)))
        {
            // Power dialog with two modes. Mode 0 takes a value from 1 to 24 and sends it as is.
            // Mode 1 takes 2 to 7 and sends it plus 100. Invalid input keeps the dialog open
            // through the mShowing field.
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            String[] arr = new String[] {getResources().getString(2131362051), getResources().getString(2131362048)};
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
                      
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            
            layout.addView(spinner);
            
            final EditText powerEt = new EditText(this);
            
            powerEt.setFocusable(true);
            powerEt.setInputType(InputType.TYPE_CLASS_NUMBER);
            powerEt.setText(phoneValue);
            
            layout.addView(powerEt);
            
            // A stored value above 100 means mode 1. The field then shows the value minus 100, so
            // 105 selects the second entry and shows 5. Other values show as they are under mode
            // 0.
            if(powerSetting > 100)
            {
                spinner.setSelection(1);
                powerEt.setHint(getResources().getString(2131362049));
                powerEt.setText(String.valueOf(powerSetting - 100));
            }
            else
            {
                powerEt.setText(String.valueOf(powerSetting));
                powerEt.setHint(getResources().getString(2131362052));
            }
            
            // Switching modes swaps the hint to the matching range text and clears the field, so a
            // number typed for one mode is not checked against the other.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
                {
                    if(position == 1)
                    {
                        powerEt.setHint(2131362049);
                    }
                    else
                    {
                        powerEt.setHint(2131362052);
                    }
                    
                    powerEt.setText("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0)
                {
                }
            });
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
            .setView(layout)
            .setNegativeButton(getString(2131361878),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 通过反射的 mShowing 标志控制对话框点击后是否关闭
                            try
                            {
                                // dialog.getClass() is the AlertDialog class, so getSuperclass()
                                // reaches Dialog, where mShowing is declared. It is set back to
                                // true before dismiss in case an invalid OK press left it false,
                                // which would otherwise keep dismiss from closing the dialog.
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                
                                field.set(dialog, true);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            
                            dialog.dismiss();
                        }
                    })
            .setPositiveButton(getString(2131361917),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // mShowing is set true first. Each invalid branch below sets it to
                                // false before returning, so the automatic close that follows a
                                // button click skips the dialog and leaves it open for correction.
                                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialog, true);
                                
                                // An empty or blank entry shows the range toast and leaves the
                                // dialog open.
                                if(powerEt.getText().toString().trim().length() == 0)
                                {
                                    Toast.makeText(Setting.this, 2131362050, 3000).show();
                                    field.set(dialog, false);
    
                                    return;
                                }
                                
                                // The trimmed text is parsed as an int. Text that does not fit an
                                // int gets the same toast as an out-of-range value, and the dialog
                                // stays open.
                                try
                                {
                                    pendingPowerSetting = Integer.parseInt(powerEt.getText().toString().trim());
                                }
                                catch(NumberFormatException e)
                                {
                                    Toast.makeText(Setting.this, 2131362050, 3000).show();
                                    field.set(dialog, false);
    
                                    return;
                                }
                                
                                // In mode 0 the number is checked against 1 to 24 as entered. For
                                // example, 0 or 25 is rejected, and 24 is sent as "24".
                                if(spinner.getSelectedItemPosition() == 0)
                                {
                                    if(pendingPowerSetting < 1 || pendingPowerSetting > 24)
                                    {
                                        Toast.makeText(Setting.this, 2131362050, 3000).show();
                                        field.set(dialog, false);
    
                                        return;
                                    }
                                }
                                else
                                {
                                    // In mode 1 the stored form is built before checking. Typing 5
                                    // gives 105 and sends "105". Typing 8 gives 108, which is
                                    // outside 102 to 107 and is rejected.
                                    pendingPowerSetting += 100;
                                    
                                    if(pendingPowerSetting < 102 || pendingPowerSetting > 107)
                                    {
                                        Toast.makeText(Setting.this, 2131362050, 3000).show();
                                        field.set(dialog, false);
    
                                        return;
                                    }
                                }
                                
                                // Reached only with a valid value. mShowing is still true, so the
                                // dialog closes after the click as usual.
                                sendCommand("YSJPOWER", String.valueOf(pendingPowerSetting), 1);
                            }
                            catch(Exception e)
                            {
                                // If the field lookup or access throws, nothing after it in the
                                // try block runs, so no command is sent.
                                e.printStackTrace();
                            }
                        }
                    });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361999)))
        {
            // The listen-on and listen-off items are confirmation dialogs that share one message
            // resource and send a command with an empty parameter.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setMessage(2131362087)
                    .setNegativeButton(getString(2131361878),  new DialogInterface.OnClickListener() {
                             
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendCommand("YSJLISTENON", "", 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361998)))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setMessage(2131362087)
                    .setNegativeButton(getString(2131361878),  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendCommand("YSJLISTENOFF", "", 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361961)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            String[] arr = new String[] {getResources().getString(2131361887), getResources().getString(2131362026)};
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
            
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            
            // Only the cached "1" preselects the second entry. The chosen position is sent as LA.
            if (laValue.equals("1"))
            {
                spinner.setSelection(1);
            }
            else
            {
                spinner.setSelection(0);
            }
            
            layout.addView(spinner);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int la = spinner.getSelectedItemPosition();
                                    pendingLaValue = String.valueOf(la);
                                    sendCommand("LA", pendingLaValue, 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361871)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            // Four entries. The cached MC text "1" to "3" selects the matching entry, and anything
            // else selects the first. The chosen position is sent as "0" to "3".
            String[] arr = new String[] {getResources().getString(2131362025), getResources().getString(2131362079), getResources().getString(2131362031), getResources().getString(2131362032)};
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
            
            final Spinner spinner = new Spinner(this);
            spinner.setAdapter(adapter);
            
            if (mcValue.equals("1"))
            {
                spinner.setSelection(1);
            }
            else if (mcValue.equals("2"))
            {
                spinner.setSelection(2);
            }
            else if (mcValue.equals("3"))
            {
                spinner.setSelection(3);
            }
            else
            {
                spinner.setSelection(0);
            }
            
            layout.addView(spinner);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
                    .setView(layout)
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int mc = spinner.getSelectedItemPosition();
                                    pendingMcValue = String.valueOf(mc);
                                    sendCommand("MC", pendingMcValue, 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361945)))
        {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            // Confirmation without a custom view. OK sends RESET with an empty parameter.
            builder.setTitle(menuItems.get(position))
                    .setNegativeButton(getString(2131361878),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(2131361917),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendCommand("RESET", "", 1);
                                }
                            });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362074)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            final EditText urEt = new EditText(this);
            urEt.setHint(getResources().getString(2131362030));
            urEt.setFocusable(true);
            urEt.setInputType(InputType.TYPE_CLASS_PHONE);
            // Prefilled with the cached UR value, which stays null until a settings response
            // contains the UR key. The entry is sent untrimmed.
            urEt.setText(urValue);
            
            layout.addView(urEt);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
            .setView(layout)
            .setNegativeButton(getString(2131361878),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            .setPositiveButton(getString(2131361917),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pendingUrValue = urEt.getText().toString();
                            
                            sendCommand("UR", pendingUrValue, 1);
                        }
                    });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131362017)))
        {
            LinearLayout layout = new LinearLayout(this);
            
            layout.setOrientation(LinearLayout.VERTICAL);
            
            final EditText smsEt = new EditText(this);
            smsEt.setHint(getResources().getString(2131362030));
            smsEt.setFocusable(true);
            smsEt.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Prefilled from the SMS number stored in preferences. The input type allows digits
            // only.
            smsEt.setText(AppPreferences.getInstance(this).getSmsPhone());
            
            layout.addView(smsEt);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(menuItems.get(position))
            .setView(layout)
            .setNegativeButton(getString(2131361878),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            .setPositiveButton(getString(2131361917),
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String number = smsEt.getText().toString().trim();
                            
                            // An empty number sends nothing, saves nothing, and lets the dialog
                            // close.
                            if (TextUtils.isEmpty(number)) {
                                return;
                            }
                            
                            // The number is saved, and a fixed text is sent by SMS from this
                            // phone, bypassing the server. With null sent and delivery intents, no
                            // status comes back, so the toast below follows the call without
                            // waiting for any report.
                            AppPreferences.getInstance(Setting.this).setSmsPhone(number);
                            // 直接通过短信向该号码发送指令
                            SmsManager.getDefault().sendTextMessage(number, null, "LMT,0#", null, null);
                            Toast.makeText(Setting.this, 2131361894, Toast.LENGTH_LONG).show();
                        }
                    });
            
            builder.create();
            builder.show();
        }
        else if (menuItems.get(position).equals(getResources().getString(2131361993))) {
            Intent intent = new Intent();
            intent.setClass(this, Audio.class);
            startActivity(intent);
        }
    }
    
    @Override
    public void onResponse(String url, int request, String result) {
        // Request codes: 0 is the settings query, 1 is a polled command send, 10 is a command send
        // answered by toast only, and 2 is a GetResponse poll.
        if (request == 0) {
            // 服务器返回的数据
            try {
                // The settings are applied only when state is 0. Each key is optional, and an
                // absent key leaves its cached field unchanged.
                JSONObject jo = new JSONObject(result);
                
                int state = jo.getInt("state");
                
                if (state == 0) {
                    if (jo.has("bmd")) {
                        wlValue = jo.getString("bmd");
                    }
                    
                    if (jo.has("centerPhone")) {
                        phoneValue = jo.getString("centerPhone");
                    }
                    
                    if (jo.has("uploadTime")) {
                        // uploadTime, movealm, remove and senalm arrive as strings and are parsed
                        // to ints for the spinner logic.
                        uploadTimeValue = Integer.parseInt(jo.getString("uploadTime"));
                    }
                    
                    if (jo.has("movealm")) {
                        moveAlarm = Integer.parseInt(jo.getString("movealm"));
                    }
                    
                    if (jo.has("remove")) {
                        removeState = Integer.parseInt(jo.getString("remove"));
                    }
                    
                    if (jo.has("senalm")) {
                        senAlarm = Integer.parseInt(jo.getString("senalm"));
                    }
                    
                    if (jo.has("WKMD"))
                    {
                        wkmdValue = jo.getString("WKMD");
                    }
                    if(jo.has("ZD"))
                    {
                        zdValue = jo.getString("ZD");
                    }
                    if(jo.has("LA"))
                    {
                        laValue = jo.getString("LA");
                    }
                    if(jo.has("MC"))
                    {
                        mcValue = jo.getString("MC");
                    }
                    if(jo.has("UR"))
                    {
                        urValue = jo.getString("UR");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (request == 1) {
            // The send result is either one of the strings -1 to -5, each shown with its own
            // toast, or the command id as text.
            if (result.equals("-1")) {
                Toast.makeText(this, 2131361943, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, 2131361944, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, 2131361890, 3000).show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, 2131361888, 3000).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, 2131361892, 3000).show();
            } else {
                // 发送成功
                
                // 更新本地缓存的设置值
                if (commandType.equals("CENTER")) {
                    // Only these three command types update a cache at acceptance time. The others
                    // wait for the settings query that follows the device's confirmation.
                    phoneValue = pendingCenterPhone;
                } else if (commandType.equals("UPLOAD")) {
                    uploadTimeValue = pendingUploadInterval;
                } else if (commandType.equals("WHITELIST1")) {
                    wlValue = pendingWhitelist;
                }
                
                // The progress dialog is built through its handler, so it is shown on the main
                // thread.
                showProgressHandler.sendEmptyMessage(0);
                
                // Any earlier timeout is cancelled first, so only one 50-second timeout is pending
                // at a time.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                
                timer = new Timer();
                // The timeout fires 50000 ms after acceptance. It acts only if no poll outcome has
                // already dismissed the progress dialog.
                timer.schedule(new TimerTask() {
                    
                    @Override
                    public void run() {
                        // A non-null progressDialog means no poll result has closed it yet. The
                        // toast and dismiss are then sent as the timeout outcome. The toast is
                        // shown and the dialog closed on the main thread rather than on this one.
                        if (progressDialog != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Setting.this, 2131361895, 3000).show();
                                }
                            });
                            dismissProgressHandler.sendEmptyMessage(0);
                        }
                        
                        // Clearing the field lets the next accepted command see that no timeout is
                        // pending. The timer thread then returns from this task.
                        timer = null;
                    }
                }, 50000);
                
                // Polling starts at count 1. Together with the check against 3 in the request 2
                // branch, this gives at most three GetResponse polls, spaced by 5000 ms delays.
                retryCount = 1;
                // The result text is the command id. For example, "1234" makes commandId 1234, and
                // the first poll is sent at once through retryHandler.
                commandId = Integer.parseInt(result);
                retryHandler.sendEmptyMessage(0);
            }
        }
        else if (request == 10)
        {
            // Same error strings as request 1. Any other result counts as success and shows a
            // toast, with no progress dialog or polling.
            if (result.equals("-1"))
            {
                Toast.makeText(this, 2131361943, 3000).show();
            }
            else if (result.equals("-2"))
            {
                Toast.makeText(this, 2131361944, 3000).show();
            }
            else if (result.equals("-3"))
            {
                Toast.makeText(this, 2131361890, 3000).show();
            }
            else if (result.equals("-4"))
            {
                Toast.makeText(this, 2131361888, 3000).show();
            }
            else if (result.equals("-5"))
            {
                Toast.makeText(this, 2131361892, 3000).show();
            }
            else
            {
                Toast.makeText(this, 2131361893, 3000).show();
            }
        }
        else if (request == 2)
        {
            //代码里等5s轮询2次 成功则退出，不成功显示失败
            try {
                // state 0 means the poll itself succeeded. isResponse then tells whether the
                // device has answered the command yet.
                JSONObject jo = new JSONObject(result);
                int state = jo.getInt("state");
                
                if (state == 0)
                {
                    int isResponse = jo.getInt("isResponse");
                    
                    if (isResponse == 0)
                    {
                        // A not-yet answer while retryCount is 1 or 2 schedules another poll.
                        // Traced: 1 becomes 2 and a poll is queued, 2 becomes 3 and a poll is
                        // queued, and at 3 the timeout toast is shown.
                        if (retryCount < 3)
                        {
                            retryCount++;
                            
                            // The next poll is queued 5000 ms ahead, so the thread that delivered
                            // this callback is not held while the device is waited for.
                            retryHandler.sendEmptyMessageDelayed(0, 5000);
                        }
                        else
                        {
                            // Polling has run out, so the failure toast is shown, the timer is
                            // cancelled and the progress dialog is closed.
                            Toast.makeText(Setting.this, 2131361895, 3000).show();
                            
                            if(timer != null)
                            {
                                timer.cancel();
                                timer.purge();
                            }
                            
                            dismissProgressHandler.sendEmptyMessage(0);
                        }
                    }
                    else
                    {
                        // The device answered, so the wait ends with a success toast. The timer is
                        // cancelled so its task cannot show a second toast.
                        Toast.makeText(Setting.this, 2131361894, 3000).show();
                        
                        if(timer != null)
                        {
                            timer.cancel();
                            timer.purge();
                        }
                        
                        dismissProgressHandler.sendEmptyMessage(0);
                        
                        // Fetches the settings again, so the caches pick up values that onResponse
                        // did not copy at acceptance.
                        queryDeviceSetInfo();
                    }
                }
                else if (state == 2002)
                {
                    // state 2002 gets its own toast. Any other state gets a general failure toast.
                    // Both paths end the wait the same way.
                    if(timer != null)
                    {
                        timer.cancel();
                        timer.purge();
                    }
                    
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(Setting.this, 2131362009, 3000).show();
                }
                else
                {
                    if(timer != null)
                    {
                        timer.cancel();
                        timer.purge();
                    }
                    
                    dismissProgressHandler.sendEmptyMessage(0);
                    
                    Toast.makeText(Setting.this, 2131361964, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.setContentView(2131296342);
        
        // For login type 0, the model comes from the Application device list entry whose id equals
        // the stored device id. Otherwise it comes from preferences. An entry that fails to parse
        // is skipped and the search goes on.
        if (AppPreferences.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceList().length(); i++) {
                try {
                    JSONObject json = Application.getDeviceList().getJSONObject(i);
                    
                    // The search stops at the first entry with a matching id. If none matches,
                    // deviceModel stays 0.
                    if (AppPreferences.getInstance(this).getDeviceId() == json.getInt("id")) {
                        deviceModel = json.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            deviceModel = AppPreferences.getInstance(this).getDeviceModel();
        }
        
        // One header view closes this screen. The other opens SettingRecord.
        findViewById(2131165269).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        findViewById(2131165276).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Setting.this, SettingRecord.class);
                startActivity(intent);
            }
        });
        
        // 根据标志位决定是否显示前四个菜单项
        menuItems = new LinkedList<String>();
        // Support options are "-"-separated flags. Each of the first four parts equal to 1 adds
        // one item, in a fixed order. For example, "1-0-1-1" adds the first, third and fourth
        // items. A string with fewer than four parts adds none of them.
        if (AppPreferences.getInstance(this).getSupportOptions().length() > 0) {
            String[] temp = AppPreferences.getInstance(this).getSupportOptions().split("-");
            if (temp.length >= 4) {
                if (Integer.parseInt(temp[0]) == 1) {
                    menuItems.add(getResources().getString(2131362019));
                }
                if (Integer.parseInt(temp[1]) == 1) {
                    menuItems.add(getResources().getString(2131362020));
                }
                if (Integer.parseInt(temp[2]) == 1) {
                    menuItems.add(getResources().getString(2131362075));
                }
                if (Integer.parseInt(temp[3]) == 1) {
                    menuItems.add(getResources().getString(2131362055));
                }
            }
        }
        
        //不同的model下显示不同的菜单
        if (deviceModel == 159) 
        {
            // The menu then gets a fixed list for models 159, 23, 162 and 182. Any other model
            // shows only the flag-driven items.
            menuItems.add(getResources().getString(2131362110));
            menuItems.add(getResources().getString(2131361880));
            menuItems.add(getResources().getString(2131362109));
            menuItems.add(getResources().getString(2131362101));
            menuItems.add(getResources().getString(2131361981));
            menuItems.add(getResources().getString(2131362054));
            menuItems.add(getResources().getString(2131361868));
            menuItems.add(getResources().getString(2131361861));
            menuItems.add(getResources().getString(2131362076));
        }
        else if (deviceModel == 23)
        {
            menuItems.add(getResources().getString(2131362101));
        }
        else if (deviceModel == 162) 
        {
            menuItems.add(getResources().getString(2131361881));
            menuItems.add(getResources().getString(2131362110));
            menuItems.add(getResources().getString(2131362047));
            menuItems.add(getResources().getString(2131361999));
            menuItems.add(getResources().getString(2131361998));
        }
        else if (deviceModel == 182)
        {
            menuItems.add(getResources().getString(2131362110));
            menuItems.add(getResources().getString(2131361868));
            menuItems.add(getResources().getString(2131361961));
            menuItems.add(getResources().getString(2131361871));
            menuItems.add(getResources().getString(2131361945));
            menuItems.add(getResources().getString(2131362074));
            menuItems.add(getResources().getString(2131362101));
            menuItems.add(getResources().getString(2131362017));
        }
        
        // The icon map must exist before the adapter draws rows, because getView reads it for
        // every row.
        initIconMap();
        
        listView = findViewById(2131165397);
        
        // 设置adapter
        adapter = new MenuAdapter(this);
        
        // The adapter reads menuItems directly, so the list must be complete before this point.
        listView.setAdapter(adapter);
        // A cache color hint of 0 is transparent, so no solid color is drawn behind the list while
        // it scrolls.
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes menuItems directly, and showSettingDialog matches
                // the label at that index.
                showSettingDialog(position);
            }
        });
        
        // 获取设备当前的设置信息
        queryDeviceSetInfo();
    }
    
    /**
     * Draws one row per menu label, with the icon looked up by label text. Inflated rows are
     * reused through convertView, so only new rows inflate the layout.
     */
    private class MenuAdapter extends BaseAdapter {
        private Context ctx;
        
        public MenuAdapter(Context context) {
            this.ctx = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = null;
            
            // The inflated layout is cast to RelativeLayout, both when it is new and when it is
            // reused.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                view = (RelativeLayout) inflater.inflate(2131296343, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }
            
            // icon
            ImageView imageView = view.findViewById(2131165382);
            // Prints each row's label and icon id to standard output.
            System.out.println(menuItems.get(position) +"     "+ iconMap.get(menuItems.get(position)));
            // The icon id comes from iconMap under the exact label text shown in the row.
            imageView.setImageResource(iconMap.get(menuItems.get(position)));
            
            // text
            TextView textView = view.findViewById(2131165565);
            textView.setText(menuItems.get(position));
            
            return view;
        }
        
        @Override
        public int getCount() {
            return menuItems.size();
        }
        
        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an Integer, not the label. Callers that need the label
            // read menuItems.
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
    
    /**
     * Holds the pending 50-second timeout, or null. It is written on the main thread when a
     * command is accepted, and the timer thread sets it to null after its task runs. Poll outcomes
     * cancel it but leave the field set.
     */
    Timer timer;

}
