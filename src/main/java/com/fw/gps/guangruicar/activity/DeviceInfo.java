package com.fw.gps.guangruicar.activity;

import android.app.Activity;

/** A screen outside this code: a plain activity, so that the entries that start it open. */
public class DeviceInfo extends Activity {
}
