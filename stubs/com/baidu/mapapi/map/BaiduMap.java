// Stand-in for the Baidu map SDK's BaiduMap: keeps the map status (zoom clamped to the map's
// levels) and the map type.
package com.baidu.mapapi.map;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private MapStatus status = new MapStatus(null, 4f);
    private int mapType = MAP_TYPE_NORMAL;

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), update.zoom));
        status = new MapStatus(update.target != null ? update.target : status.target, zoom);
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public float getMinZoomLevel() {
        return 3f;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }
}
