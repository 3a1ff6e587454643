/*
 * Shows a device's warning messages in a paged list, fetched 30 rows at a time with the
 * GetWarnList request. Each response is appended to warnList and the list view is notified. The
 * scroll listener asks for the next page when the last row is visible and no load is running.
 * Tapping a row opens a map of that warning, and a long press confirms and sends a
 * ClearExceptionMessageByID request. onResponse tells the two answers apart by state: 0 is a list
 * page and 2 is a finished delete.
 */
package com.fw.gps.guangruicar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import model.WarnMessage;

import common.AppPreferences;
import common.ServerRequest;

import com.fw.gps.guangruicar.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements ServerRequest.HttpCallback {
	/**
	 * Rows the adapter shows, kept in server order. Each page is appended to the end, and only the
	 * refresh button or a finished delete removes rows.
	 */
	private List<WarnMessage> warnList;
	private int deviceId;
	/**
	 * Page sent by loadWarnList, starting at 1. The scroll listener raises it by one and refresh
	 * puts it back to 1.
	 */
	private int pageNo = 1;
	/**
	 * Number of 30-row pages the server reports. It stays 0 until the first successful response,
	 * so scrolling fetches no further page before then.
	 */
	private int pageCount;
	private WarnAdapter adapter;
	/**
	 * Index one past the last visible row, written by onScroll and compared with the row count
	 * when scrolling stops.
	 */
	private int lastVisibleIndex;
	private ListView listView;
	/**
	 * Row picked by the last long press. Its OK button sends the delete request for this index.
	 */
	private int selectedPosition = -1;
	/**
	 * Warning sent in the last delete request. The state 2 response removes this warning, wherever
	 * a refresh or a later long press has left it.
	 */
	private WarnMessage deletingWarn;
	/**
	 * Set while a list request is out and cleared by any response, so an idle scroll does not send
	 * a second page request during that time.
	 */
	private boolean loading = false;
	
	/**
	 * Builds rows straight from warnList, so warnList must be changed and notifyDataSetChanged
	 * called for the list view to see it.
	 */
	private class WarnAdapter extends BaseAdapter{
		private Context context;
		
		public WarnAdapter(Context context){
			this.context = context;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// A recycled row is reused as it is, and every text and color is set again below so no
			// values carry over from its last warning.
			if(convertView == null)
				layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listitem_warn, parent, false);
			else
				layout = (RelativeLayout) convertView;
			
			TextView textName = layout.findViewById(R.id.text);
			textName.setText(warnList.get(position).name);
			// Read warnings are grey (96, 96, 96) and unread ones black. The same rule is applied
			// to all three text views.
			if( warnList.get(position).read){
				textName.setTextColor(Color.rgb(96, 96, 96));
			}else{
				textName.setTextColor(Color.rgb(0, 0, 0));
			}
			
			TextView textWarn = layout.findViewById(R.id.text4);
			textWarn.setText(warnList.get(position).warn);
			if( warnList.get(position).read){
				textWarn.setTextColor(Color.rgb(96, 96, 96));
			}else{
				textWarn.setTextColor(Color.rgb(0, 0, 0));
			}
			
			TextView textTime = layout.findViewById(R.id.text3);
			textTime.setText(warnList.get(position).createDate);
			if( warnList.get(position).read){
				textTime.setTextColor(Color.rgb(96, 96, 96));
			}else{
				textTime.setTextColor(Color.rgb(0, 0, 0));
			}
			
			return layout;
		}

		public int getCount() {
			return warnList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
	}
	
	private void loadWarnList()
	{
		// Set before posting, so the scroll listener waits for this page.
		loading = true;
		ServerRequest request = new ServerRequest(this, 0,
				true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", deviceId);
		params.put("PageNo", pageNo);
		// The page size of 30 has to match the 30 used to derive pageCount in onResponse.
		params.put("PageCount", 30);
		params.put("TypeID", 1);
		params.put("TimeZones",
				AppPreferences.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		request.setCallback(this);
		// onResponse parses the body only when state is 0, which is the value this request is
		// built with.
		request.post(params);
	}
	
	@Override
	public void onResponse(String action, int state, String result) {
		loading = false;
		if (state == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int ret = jsonObject.getInt("state");
				if (ret == 0) {
					JSONArray array = jsonObject.getJSONArray("arr");
					int totalCount = jsonObject.getInt("resSize");
					// Rounds up to whole pages: resSize 61 gives (61 + 29) / 30 = 3, resSize 60
					// gives 2, and 0 gives 0.
					pageCount = (totalCount + 29) / 30;
					// New rows go after the existing ones, so each page extends the list.
					for (int i = 0, c = array.length(); i < c; ++i) {
						JSONObject item = array.getJSONObject(i);
						WarnMessage warn = new WarnMessage();
						warn.id = item.getInt("id");
						warn.createDate = item.getString("createDate");
						warn.deviceDate = item.getString("deviceDate");
						warn.name = item.getString("name");
						warn.warn = item.getString("warn");
						warn.read = item.getBoolean("read");
						warnList.add(warn);
					}
					adapter.notifyDataSetChanged();
				} else if (ret == 2002) {// 设备ID错误
					Toast.makeText(this, R.string.MsgErrRequestDeviceID,
							3000).show();
				} else {// 其它错误
					Toast.makeText(this, R.string.MsgErrRequest, 3000).show();
				}
			} catch (JSONException e) {
				// If one item is malformed, the loop stops. Rows already appended stay in
				// warnList, but notifyDataSetChanged is not called for them.
				e.printStackTrace();
			}
		} else if (state == 2) {
			// State 2 is the tag given to the delete request, so this branch drops the
			// deleted warning once ClearExceptionMessageByID answers.
			warnList.remove(deletingWarn);
			deletingWarn = null;
			selectedPosition = -1;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.activity_device_message);
		
		warnList = new LinkedList<WarnMessage>();
		// The device saved in preferences is the default. A nonzero deviceId extra in the intent
		// overrides it.
		deviceId = AppPreferences.getInstance(this).getDeviceId();
		if(getIntent().getIntExtra("deviceId", 0)!=0)
			deviceId = getIntent().getIntExtra("deviceId", 0);
		listView = findViewById(R.id.listView1);
		adapter = new WarnAdapter(this);
		
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		listView.setAdapter(adapter);
		// A cache color hint of 0 is fully transparent.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);//开启过滤
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Example: with 30 rows loaded and rows 22 to 29 on screen, lastVisibleIndex
					// is 22 + 8 = 30, which equals getCount. Page 2 is then requested if pageCount
					// is at least 2 and nothing is loading.
					if(lastVisibleIndex == adapter.getCount() && pageNo < pageCount && !loading) {
						pageNo++;
						loadWarnList();
					}
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});
		
		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The list is cleared first because responses append to it, and the list view is
				// told at once. pageNo restarts so paging begins again from the top.
				warnList.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadWarnList();
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Map type 1 opens DeviceMessageLocationG and any other value opens
				// DeviceMessageLocation. Both read the same ExceptionID extra.
				int mapProvide = AppPreferences.getInstance(DeviceMessage.this).getMapType();
				if(mapProvide == 1)
				{
					intent.setClass(DeviceMessage.this, DeviceMessageLocationG.class);
				}
				else
				{
					intent.setClass(DeviceMessage.this, DeviceMessageLocation.class);
				}
				intent.putExtra("ExceptionID", warnList.get(position).id);
				startActivity(intent);
			}
			
		});
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				selectedPosition = position;
				AlertDialog alertDialog = new AlertDialog.Builder(DeviceMessage.this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.ClearWarnList)
				.setOnCancelListener(new OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).create();
				alertDialog.setButton(getResources().getString(R.string.btnSure),
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						ServerRequest request = new ServerRequest(DeviceMessage.this,
								2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();
						// Login type 0 sends the user id, and any other login type sends the
						// device id. TypeID carries the login type itself.
						if(AppPreferences.getInstance(DeviceMessage.this).getLoginType()==0)
						params.put("ID", AppPreferences.getInstance(DeviceMessage.this).getUserId());
						else
						params.put("ID", deviceId);
						params.put("TypeID",  AppPreferences.getInstance(DeviceMessage.this).getLoginType());
						// The warning is captured at the moment OK is pressed. The state 2 branch
						// of onResponse then removes this object, not a row index.
						deletingWarn = warnList.get(selectedPosition);
						params.put("ExceptionID", deletingWarn.id);
						request.setCallback(DeviceMessage.this);
						request.post(params);
						dialog.dismiss();
					}
				});
				alertDialog.setButton2(getResources().getString(R.string.btnCancel),
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
				// Returning true consumes the long press, so lifting the finger opens no map.
				return true;
			}
		});

		// The first page loads when the screen opens. Later pages come only from scrolling or
		// refresh.
		loadWarnList();
	}

}
