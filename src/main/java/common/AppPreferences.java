package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values: the signed-in account and device, written at sign-in, and the phone
 * numbers that the settings screen remembers.
 */
public class AppPreferences {
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public int getDeviceId() {
        return prefs.getInt("deviceId", 0);
    }

    public String getDeviceName() {
        return prefs.getString("deviceName", "");
    }

    public int getDeviceModel() {
        return prefs.getInt("deviceModel", 0);
    }

    /** 0 for an account that signs in with its user id, otherwise a single device's sign-in. */
    public int getLoginType() {
        return prefs.getInt("loginType", 0);
    }

    public int getUserId() {
        return prefs.getInt("userId", 0);
    }

    /** 1 for Google Maps, anything else for Baidu. */
    public int getMapType() {
        return prefs.getInt("mapType", 0);
    }

    /** Dash-separated flags such as "1-0-1-1". */
    public String getSupportOptions() {
        return prefs.getString("supportOptions", "");
    }

    public String getTimeZone() {
        return prefs.getString("timeZone", "8");
    }

    public String getFilterWarn() {
        return prefs.getString("filterWarn", "");
    }

    public String getMonitorPhone() {
        return prefs.getString("monitorPhone", "");
    }

    public void setMonitorPhone(String phone) {
        prefs.edit().putString("monitorPhone", phone).apply();
    }

    public String getSmsPhone() {
        return prefs.getString("smsPhone", "");
    }

    public void setSmsPhone(String phone) {
        prefs.edit().putString("smsPhone", phone).apply();
    }
}
