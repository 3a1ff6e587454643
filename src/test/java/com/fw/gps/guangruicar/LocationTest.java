package com.fw.gps.guangruicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.fw.gps.guangruicar.activity.DeviceMessageLocation;
import com.fw.gps.guangruicar.activity.DeviceMessageLocationG;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends ServerFixture {

    /**
     * Assumes the screen has shown a dialog by the time launch() returns, since getLatestDialog()
     * is dereferenced; the wait ends when that dialog closes after the server's answer.
     */
    private MapView baidu(int exceptionId) {
        DeviceMessageLocation screen = launch(DeviceMessageLocation.class,
                new Intent(app, DeviceMessageLocation.class).putExtra("ExceptionID", exceptionId));
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen.findViewById(R.id.bmapView);
    }

    @Test
    public void baiduPutsTheFlagAtTheWarningAndRecentres() {
        MapView mapView = baidu(1);
        // The flag view is added only after the answer is handled, so the test waits for the map's
        // single child before reading the status.
        until(() -> mapView.getChildCount() == 1);
        MapStatus status = mapView.getMap().getMapStatus();
        assertEquals(22.5431, status.target.latitude, 1e-9);
        assertEquals(114.0579, status.target.longitude, 1e-9);
        assertEquals(15f, status.zoom, 0f);
        // The flag is laid out in mapMode at the warning's latitude, the same one the map is
        // centred on.
        MapViewLayoutParams flag = (MapViewLayoutParams) mapView.getChildAt(0).getLayoutParams();
        assertEquals(22.5431, flag.position.latitude, 1e-9);
        assertEquals(MapViewLayoutParams.ELayoutMode.mapMode, flag.layoutMode);
    }

    @Test
    public void baiduKeepsTheDefaultViewForEmptyOrZeroCoordinates() {
        for (int exceptionId : new int[] {201, 202}) {
            MapView mapView = baidu(exceptionId);
            assertEquals(0, mapView.getChildCount());
            // The stub map starts at zoom 4 with no centre, so zoom 5 and latitude 35.915 are the
            // screen's own default view, kept when the coordinates are empty or zero.
            assertEquals(5f, mapView.getMap().getMapStatus().zoom, 0f);
            assertEquals(35.915, mapView.getMap().getMapStatus().target.latitude, 1e-9);
        }
    }

    @Test
    public void baiduZoomButtonsStepAndStopAtTheLimits() {
        // Starts from the default zoom of 5, and the stub clamps zoom to 3 to 21. The trace below
        // runs 5, 4, 3 (narrow disabled), 4, then 21 after 17 steps (enlarge disabled), then 20.
        MapView mapView = baidu(201);
        View activity = mapView.getRootView();
        View enlarge = activity.findViewById(R.id.enlargeBtn);
        View narrow = activity.findViewById(R.id.narrowBtn);
        narrow.performClick();
        assertEquals(4f, mapView.getMap().getMapStatus().zoom, 0f);
        assertTrue(narrow.isEnabled());
        narrow.performClick();
        assertFalse(narrow.isEnabled());
        enlarge.performClick();
        // Back at 4 after one step up, which shows that the second narrow click reached the
        // minimum of 3.
        assertEquals(4f, mapView.getMap().getMapStatus().zoom, 0f);
        assertTrue(narrow.isEnabled());
        for (int i = 0; i < 17; i++) {
            enlarge.performClick();
        }
        assertEquals(21f, mapView.getMap().getMapStatus().zoom, 0f);
        assertFalse(enlarge.isEnabled());
        narrow.performClick();
        assertTrue(enlarge.isEnabled());
        assertEquals(20f, mapView.getMap().getMapStatus().zoom, 0f);
    }

    @Test
    public void satelliteBoxSwitchesTheMapType() {
        MapView mapView = baidu(1);
        CheckBox box = mapView.getRootView().findViewById(R.id.checkBox3);
        box.performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, mapView.getMap().getMapType());
        box.performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, mapView.getMap().getMapType());

        // This screen is built directly with create() rather than through launch(), so no start or
        // resume step runs and controller() cannot find it.
        ActivityController<DeviceMessageLocationG> controller = Robolectric.buildActivity(DeviceMessageLocationG.class,
                new Intent(app, DeviceMessageLocationG.class).putExtra("ExceptionID", 1)).create();
        CheckBox googleBox = controller.get().findViewById(R.id.checkBox3);
        googleBox.performClick();
        GoogleMap map = googleMap(controller.get());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        googleBox.performClick();
        googleBox.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    private GoogleMap googleMap(DeviceMessageLocationG screen) {
        // A one-element array lets the callback lambda store the map, since a captured local must
        // be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void googleShowsTheWarningWhenReadyAndTogglesMyLocation() {
        DeviceMessageLocationG screen = launch(DeviceMessageLocationG.class,
                new Intent(app, DeviceMessageLocationG.class).putExtra("ExceptionID", 3));
        GoogleMap map = googleMap(screen);
        assertTrue(map.isMyLocationEnabled());
        assertFalse(map.getUiSettings().isMyLocationButtonEnabled());
        // The marker appears only after the warning arrives; by then the camera is on the warning
        // at zoom 21.
        until(() -> map.getMarkers().size() == 1);
        assertEquals(22.5451, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(114.0599, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(21f, map.getCameraPosition().zoom, 0f);
        controller(screen).pause();
        assertFalse(map.isMyLocationEnabled());
        controller(screen).resume();
        assertTrue(map.isMyLocationEnabled());
    }
}
