/*
 * Shows where one warning happened on a Google map. onCreate asks the map fragment for its map
 * without waiting. When the map is ready, the My Location layer is turned on and the warning
 * position is requested with GetWarnLatLng. onResponse keeps a valid position and posts to the
 * handler, which adds a flag marker and moves the camera there. Pause and resume turn the location
 * layer off and on once the map exists.
 */
package com.fw.gps.guangruicar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import common.ServerRequest;

import com.fw.gps.guangruicar.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessageLocationG extends Activity implements ServerRequest.HttpCallback {
	private int exceptionId = 0;
	private LatLng position;
	private GoogleMap googleMap;
	/**
	 * Marker added by the handler for the warning position.
	 */
	private Marker marker;

	private void loadWarnLatLng() {
		ServerRequest request = new ServerRequest(this, 0,
				true, "GetWarnLatLng");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ExceptionID", exceptionId);
		params.put("MapType", "Baidu");
		request.setCallback(this);
		// Called only from onMapReady, so googleMap is already set when the response reaches the
		// handler.
		request.get(params);
	}
	
	/**
	 * Enables the My Location layer and hides its button.
	 */
	private void enableMyLocation() {
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.setMyLocationEnabled(true);
	}

	/**
	 * Requests the map from the fragment if it has not been obtained yet,
	 * then loads the warning position.
	 */
	private void initMap() {
		// The map arrives later in onMapReady. Until then, googleMap stays null and the checks in
		// the other methods skip it.
		if (googleMap == null) {
			// Try to obtain the map from the MapFragment.
			((MapFragment) getFragmentManager()
					.findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback(){
						@Override
						public void onMapReady(GoogleMap gm) {
							// Check if we were successful in obtaining the map.
							if (gm != null) {
								googleMap = gm;
								enableMyLocation();
								// Loading starts only after the map exists, so a response cannot
								// find googleMap null.
								loadWarnLatLng();
							}
						}
					});
			
		}
	}

	@Override
	public void onResponse(String action, int state, String result) {
		if (state == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int ret = jsonObject.getInt("state");
				if (ret == 0) {
					// Empty lat or lng strings mean there is no position, and nothing is drawn.
					if(jsonObject.getString("lat").length()>0 && jsonObject.getString("lng").length()>0)
					{
					position = new LatLng(Double.parseDouble(jsonObject.getString("lat")), Double.parseDouble(jsonObject.getString("lng")));
					// A latitude or longitude of exactly 0 is treated as no position.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_device_message_location_g);

		findViewById(R.id.backBtn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		
		CheckBox checkBoxSatellite = findViewById(R.id.checkBox3);
		checkBoxSatellite
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The map may not be ready yet.
						if (googleMap == null) {
							return;
						}
						CheckBox checkBoxSatellite = findViewById(R.id.checkBox3);
						if (checkBoxSatellite.isChecked()) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
					}
				});

		// Missing extras give ExceptionID 0.
		exceptionId = getIntent().getIntExtra("ExceptionID", 0);
		initMap();
	}
	
	@Override
	protected void onPause() {
		// Before onMapReady, googleMap is null, so pausing or resuming then changes nothing.
		if (googleMap != null) {
			// Disable the current location "blue dot" while paused.
			googleMap.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override protected void onResume() {
		if (googleMap != null) {
			// Enable the current location "blue dot" for the best experience.
			googleMap.setMyLocationEnabled(true);
		}
	    super.onResume();
	  }
	
	/**
	 * Created with the activity, so its messages run on the UI thread, where map calls are made.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
						.fromResource(R.drawable.pointflag);

				// Adds the flag icon at the position stored by onResponse.
				marker = googleMap.addMarker(new MarkerOptions()
						.position(position).icon(bitmapDescriptor));

				// Moves the camera at once to center on the marker, with no animation. An
				// exception here is printed and leaves the map as it was.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 50.0f));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
