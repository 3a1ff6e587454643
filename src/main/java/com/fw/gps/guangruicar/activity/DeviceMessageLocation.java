/*
 * Shows where one warning happened on a Baidu map. onCreate sets up the map, its zoom buttons and
 * the satellite switch, then requests the warning's latitude and longitude with GetWarnLatLng.
 * onResponse keeps a valid position and posts a message to the handler. The handler draws a flag
 * image at that spot and zooms the map onto it. The map view is told of each pause, resume and
 * destroy.
 */
package com.fw.gps.guangruicar.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import common.ServerRequest;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.guangruicar.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessageLocation extends Activity implements ServerRequest.HttpCallback {

	private int exceptionId = 0;
	private MapView mapView = null;
	private BaiduMap baiduMap;
	/**
	 * Written in onResponse and read by the handler, which runs only after a valid position has
	 * been stored here.
	 */
	private LatLng position;
	/**
	 * Flag image placed on the map by the handler, one for each message it handles.
	 */
	private ImageView markerView;

	private void loadWarnLatLng() {
		ServerRequest request = new ServerRequest(this, 0, true,
				"GetWarnLatLng");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ExceptionID", exceptionId);
		params.put("MapType", "Baidu");
		request.setCallback(this);
		// The ExceptionID comes from the intent extra read in onCreate, with 0 when the extra is
		// missing.
		request.get(params);
	}

	@Override
	public void onResponse(String action, int state, String result) {
		if (state == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int ret = jsonObject.getInt("state");
				if (ret == 0) {
					// An empty lat or lng string means there is no position, so the map stays on
					// its starting view.
					if(jsonObject.getString("lat").length()>0 && jsonObject.getString("lng").length()>0)
					{
					position = new LatLng(Double.parseDouble(jsonObject.getString("lat")), Double.parseDouble(jsonObject.getString("lng")));
					// A latitude or longitude of exactly 0 counts as no position, and no marker is
					// drawn.
					if(position.latitude!=0&&position.longitude!=0)
					    handler.sendEmptyMessage(0);
					    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_device_message_location);

		findViewById(R.id.backBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		mapView = findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);

		MapStatus.Builder builder = new MapStatus.Builder();
		// Fixed starting center at zoom 5, shown until a warning position arrives.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		findViewById(R.id.enlargeBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Zooms in by one level, disables this button once the maximum level is
						// reached, and enables the zoom-out button again. The zoom-out button
						// below mirrors this at the minimum level.
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom + 1));
						if (baiduMap.getMapStatus().zoom >= baiduMap
								.getMaxZoomLevel()) {
							findViewById(R.id.enlargeBtn).setEnabled(false);
						}
						findViewById(R.id.narrowBtn).setEnabled(true);
					}
				});

		findViewById(R.id.narrowBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						baiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(baiduMap.getMapStatus().zoom - 1));
						if (baiduMap.getMapStatus().zoom <= baiduMap
								.getMinZoomLevel()) {
							findViewById(R.id.narrowBtn).setEnabled(false);
						}
						findViewById(R.id.enlargeBtn).setEnabled(true);
					}
				});

		CheckBox checkBoxSatellite = findViewById(R.id.checkBox3);
		checkBoxSatellite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The switch is read again by id, and ticked chooses satellite tiles while
						// unticked chooses the normal map.
						CheckBox checkBoxSatellite = findViewById(R.id.checkBox3);
						if (checkBoxSatellite.isChecked()) {
							baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
						} else {
							baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						}
					}
				});
		
		exceptionId = getIntent().getIntExtra("ExceptionID", 0);
		loadWarnLatLng();
	}

	@Override
	protected void onDestroy() {
		// MapView needs the activity's destroy, pause and resume calls forwarded to it, which
		// these three overrides do.
		mapView.clearAnimation();
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	
	/**
	 * Created on the thread that builds the activity, so marker and camera changes posted from
	 * onResponse run on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				MapViewLayoutParams lp;
				MapViewLayoutParams.Builder lb = new MapViewLayoutParams.Builder();
				lb.position(position);
				lb.align(4, 16);
				// Map mode ties the flag image to the geographic position, so it moves with the
				// map when panned or zoomed.
				lb.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				lp = lb.build();

				Drawable drawable = getResources().getDrawable(
						R.drawable.pointflag);
				markerView = new ImageView(DeviceMessageLocation.this);
				markerView.setImageDrawable(drawable);
				// The flag is added at the position from onResponse, and its layout is then
				// applied again with the same parameters.
				mapView.addView(markerView, lp);
				mapView.updateViewLayout(markerView, lp);
				
				MapStatus.Builder builder = new MapStatus.Builder();
				// Centers on the warning at zoom 15. Any exception in drawing is printed, and the
				// screen stays as it was.
				builder.target(position).zoom(15.0f);
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
						.build()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
