package com.fw.gps.util;

import org.json.JSONArray;

/** The app's Application class; it keeps the signed-in account's devices, each {id, model}. */
public class Application extends android.app.Application {
    private static JSONArray deviceList = new JSONArray();

    @Override
    public void onCreate() {
        super.onCreate();
        deviceList = new JSONArray();
    }

    public static JSONArray getDeviceList() {
        return deviceList;
    }
}
