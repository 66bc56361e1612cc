/*
 * Shows the detail screen for one hotspot. The screen is a list: its header holds the hotspot's
 * name, SSID, logo and a three-tab timeline chart, and its rows are the hotspot's visitors. The
 * hotspot arrives as a serialized intent extra that createHeaderView reads, so onCreate must build
 * the header before any other method touches wifiInfo. Each onResume runs loadData on a background
 * thread; loadData queries visitors, stats and a fresh hotspot record, then posts back to the main
 * thread to swap the list and redraw the chart and header. Tab clicks only change statType and
 * post refreshStats, and every UI update goes through the one shared handler.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bluefay.log.Logger;
import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Activity.View.common.TimelineChart;
import com.melrara.wifimaster.Native.Struct.ApScanResult;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.VisitorInfo;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.StringUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class APAccessInfoActivity extends BaseActivity
{
	@Override
	public void onDestroy()
	{
		// Passing a null token removes every pending callback on this handler, including
		// loadData's posts and queued tab refreshes, so none of them run against views after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// 设备列表数据适配器
	private class DeviceAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public DeviceAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Reads the activity's connectedDevices field on each call, so after loadData replaces
			// that reference, notifyDataSetChanged is enough for the list to show the new
			// contents.
			return connectedDevices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return connectedDevices.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are just positions, so they are not stable across reloads that reorder or
			// replace the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DeviceViewHolder viewHolder = null;
			// Inflates and caches child views only for a fresh row; a recycled row reuses the
			// holder stored in its tag, so every field below must be set on each call.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.listitem_apaccesslist, parent, false);
				viewHolder = new DeviceViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.listitem_apaccesslist_name);
				viewHolder.hintView = (TextView) convertView.findViewById(R.id.listitem_apaccesslist_hint);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.listitem_apaccesslist_time);
				viewHolder.iconView = (ImageView) convertView.findViewById(R.id.listitem_apaccesslist_img);
				viewHolder.dividerView = (RelativeLayout) convertView.findViewById(R.id.divider_with_margin);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (DeviceViewHolder) convertView.getTag();
			}

			String nameStr = null;
			// A nickname is used only when it is non-null, 1 to 19 characters long and the userId
			// differs from the fixed id below; for example a 20-character nickname falls back.
			// Among the fallbacks, rows with that fixed userId get the second label and all others
			// get the first.
			if (connectedDevices.get(position).nickName != null
					&& 20 > connectedDevices.get(position).nickName.length()
					&& connectedDevices.get(position).nickName.length() > 0
					&& !connectedDevices.get(position).userId.equals("a0000000000000000000000000000001"))
			{
				nameStr = connectedDevices.get(position).nickName;
			} else
			{
				if (!connectedDevices.get(position).userId.equals("a0000000000000000000000000000001"))
				{
					nameStr = "匿名用户";
				} else
				{
					nameStr = "游客用户";
				}
			}
			viewHolder.nameView.setText(nameStr);
			viewHolder.hintView.setText("来自" + connectedDevices.get(position).source);
			viewHolder.timeView.setText("来了" + connectedDevices.get(position).visitDays + "天");
			// The divider is hidden only under the last row and explicitly re-shown otherwise,
			// because a recycled last-row view would otherwise keep it hidden.
			if (position == connectedDevices.size() - 1)
			{
				viewHolder.dividerView.setVisibility(View.GONE);
			} else
			{
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			}
			// The avatar is picked from the row index, not from the visitor, so it stays with the
			// position when the list changes.
			viewHolder.iconView.setImageResource(AppUtils.getDefaultHeadRes(position));
			return convertView;
		}
	}

	// ListCell View容器
	private class DeviceViewHolder
	{
		TextView nameView;
		TextView hintView;
		TextView timeView;
		ImageView iconView;
		RelativeLayout dividerView;
	}

	/**
	 * Starts as the intent extra and may be replaced by loadData with a fresh record; its mac keys
	 * both the visitor query and the match in refreshStats.
	 */
	private TWifiInfo wifiInfo;
	private View chartWidget; // 图表
	private TextView deviceTab; // 统计类型切换
	private TextView connectTab;
	private TextView homepageTab;
	/**
	 * Null until createHeaderView sets it to TYPE_DEVICE; each tab click overwrites it before
	 * posting a redraw.
	 */
	private StatType statType; // 统计类型
	private TextView nameView; // wifi名字
	private ImageView editIcon;
	private ProgressBar progressBar; // 等待菊花
	private DeviceAdapter adapter; // 列表适配器
	private TimelineChart chartView; // 图表view
	/**
	 * Created while the activity is constructed on the main thread, so every post from the
	 * background load or a click runs on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Written by loadData on the background thread and read by refreshStats; it stays null until
	 * the first load finishes.
	 */
	private ApScanResult statistics; // 数据
	/**
	 * Starts empty so the adapter reports zero rows before the first load completes.
	 */
	private ArrayList<VisitorInfo> connectedDevices = new ArrayList<VisitorInfo>();

	// tab统计类型
	private enum StatType
	{
		TYPE_DEVICE, TYPE_CONNECT, TYPE_HOMEPAGE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apaccessinfo);
		// 添加工具栏回退按钮
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_toolbar_back);
		layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		((TextView) findViewById(R.id.txt_toolbar_title)).setText("热点信息");
		// The header is built first because it reads the intent extra and creates the chart. It is
		// then added before setAdapter inside setupListView.
		setupListView((createHeaderView()));
	}

	// 创建列表headview
	private View createHeaderView()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.list_header_chart_view, null);
		// 添加图表view
		RelativeLayout chartContainerView = (RelativeLayout) view.findViewById(R.id.layout_chart_apaccess);
		chartView = new TimelineChart();
		chartWidget = chartView.createView(this, 180, Color.WHITE);
		chartContainerView.addView(chartWidget);
		// Hidden until data arrives; loadData shows it again once the queries finish.
		chartWidget.setVisibility(View.INVISIBLE);

		// 获取传递进来的WifiInfo数据
		Intent intent = getIntent();
		// Every later method dereferences this field, so the extra is expected to be present
		// whenever the activity starts.
		wifiInfo = (TWifiInfo) intent.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
		progressBar = (ProgressBar) view.findViewById(R.id.layout_chart_waiting_progressbar);
		// 初始化统计类型切换TAG
		deviceTab = (TextView) view.findViewById(R.id.txt_apaccessinfo_weekdevice);
		connectTab = (TextView) view.findViewById(R.id.txt_apaccessinfo_weekconnect);
		homepageTab = (TextView) view.findViewById(R.id.txt_apaccessinfo_weekhomepage);
		editIcon = (ImageView) view.findViewById(R.id.img_list_header_modify);
		deviceTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsAgent.getInstance().onEvent("apInfoDevClick");
				deviceTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.blue));
				connectTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
				homepageTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
				statType = StatType.TYPE_DEVICE;
				// Queues the redraw on the shared handler, so it runs after this click returns and
				// is dropped if the activity is destroyed first.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshStats();
					}

				});
			}
		});
		connectTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsAgent.getInstance().onEvent("apInfoConnClick");
				deviceTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
				connectTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.blue));
				homepageTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
				statType = StatType.TYPE_CONNECT;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshStats();
					}

				});
			}
		});
		homepageTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deviceTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
				connectTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
				homepageTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.blue));
				statType = StatType.TYPE_HOMEPAGE;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshStats();
					}

				});
			}
		});
		// Sets the initial highlight to match the default statType of TYPE_DEVICE set just below.
		deviceTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.blue));
		connectTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
		homepageTab.setTextColor(ContextCompat.getColor(APAccessInfoActivity.this, R.color.gray));
		statType = StatType.TYPE_DEVICE;

		// ap名字
		nameView = (TextView) view.findViewById(R.id.txt_apaccessinfo_name);
		// With no nickname, shows a placeholder and makes both the name and the edit icon open the
		// editor; with a nickname, the icon is hidden.
		if (wifiInfo.nickName == null || wifiInfo.nickName.length() == 0)
		{
			nameView.setText("未命名热点");
			editIcon.setVisibility(View.VISIBLE);
			View.OnClickListener editListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Passes the current hotspot under the same key this screen reads. On return,
					// onResume reloads, and getWifiInfo followed by refreshInfo shows any new
					// name.
					Intent intent = new Intent(APAccessInfoActivity.this, EditAPInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO, wifiInfo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			};
			nameView.setOnClickListener(editListener);
			editIcon.setOnClickListener(editListener);
		} else
		{
			nameView.setText(wifiInfo.nickName);
			editIcon.setVisibility(View.GONE);
		}
		// ap ssid
		((TextView) view.findViewById(R.id.txt_apaccessinfo_social)).setText(wifiInfo.ssid);
		// ap 头像
		ImageView headView = (ImageView) view.findViewById(R.id.img_apaccessinfo_head);
		// The logo is loaded only when non-empty; otherwise the layout's default image stays.
		if (wifiInfo.logo != null && wifiInfo.logo.length() > 0)
		{
			ImageLoader.getInstance().displayImage(wifiInfo.logo, headView);
		}
		return view;
	}

	// 刷新热点名字
	private void refreshInfo()
	{
		// Repeats the header's name logic after each load, so an edited nickname replaces the
		// placeholder and hides the edit icon.
		if (wifiInfo == null)
			return;

		// This notify is what lets the adapter see the list that loadData swapped in during the
		// same posted runnable.
		adapter.notifyDataSetChanged();
		if (!StringUtils.isEmpty(wifiInfo.nickName))
		{
			nameView.setText(wifiInfo.nickName);
			editIcon.setVisibility(View.GONE);
		} else
		{
			nameView.setText("未命名热点");
			editIcon.setVisibility(View.VISIBLE);
			View.OnClickListener editListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(APAccessInfoActivity.this, EditAPInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable(AppConstants.EXTRA_WIFI_INFO, wifiInfo);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			};
			nameView.setOnClickListener(editListener);
			editIcon.setOnClickListener(editListener);
		}
	}

	@Override
	public void onResume()
	{
		// Reloads on every resume, including returning from the editor, so the header and list
		// reflect edits.
		AnalyticsAgent.getInstance().onEvent("apInfoOpen");
		super.onResume();
		// Moves loadData off the main thread so the three DataInterface queries don't block the
		// UI.
		ThreadUtils.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				loadData();
			}
		});
	}

	private void loadData()
	{
		// Posted before the queries start, so the spinner shows and the chart hides while they
		// run.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				progressBar.setVisibility(View.VISIBLE);
				chartWidget.setVisibility(View.INVISIBLE);
			}
		});
		// The visitor query is keyed by mac, while the hotspot lookup uses ssid and apId.
		final ArrayList<VisitorInfo> infos = DataInterface.getInstance(getApplicationContext()).getVisitorListByMac(wifiInfo.mac);
		statistics = DataInterface.getInstance(getApplicationContext()).getTotalAccessInfoByNDayNet(7);
		TWifiInfo info = DataInterface.getInstance(getApplicationContext()).getWifiInfo(wifiInfo.ssid, wifiInfo.apId);
		// A null result keeps the previous hotspot.
		if (info != null)
			wifiInfo = info;
		// Posted only after all three queries return, so it swaps in the results, then hides the
		// spinner and redraws.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A null result keeps the previous list. The swap runs here, on the main thread,
				// before refreshInfo notifies the adapter.
				if (infos != null)
					connectedDevices = infos;
				progressBar.setVisibility(View.GONE);
				chartWidget.setVisibility(View.VISIBLE);
				// Redraws the chart with whichever tab is selected at this moment, even if it
				// changed during the load.
				refreshStats();
				refreshInfo();
			}
		});
	}

	// 刷新图表数据
	private void refreshStats()
	{
		// A tab click before the first load finishes returns here and leaves the chart untouched;
		// the post at the end of loadData redraws it later.
		if (statistics == null || statistics.apStats == null)
		{
			Logger.debug("数据还没获取");
			return;
		}
		ApScanResult ap = null;
		for (int i = 0; i < statistics.apStats.size(); i++)
		{
			// Per-hotspot stats are matched by their apId field against this AP's mac. The loop doesn't
			// break, so the last match wins.
			if (statistics.apStats.get(i).apId.equals(wifiInfo.mac))
			{
				ap = statistics.apStats.get(i);
			}
		}
		// When no entry matches, the chart keeps whatever data it last showed.
		if (ap == null)
		{
			Logger.debug("没有找到对应的数据");
			return;
		}
		// Connect tab uses connectCounts, device tab uses deviceCounts, homepage tab uses
		// commentCounts.
		if (statType == StatType.TYPE_CONNECT)
		{
			updateChart(ap.connectCounts);
		} else if (statType == StatType.TYPE_DEVICE)
		{
			updateChart(ap.deviceCounts);
		} else if (statType == StatType.TYPE_HOMEPAGE)
		{
			updateChart(ap.commentCounts);
		}
	}

	// 刷新图表数据
	private void updateChart(ArrayList<Pair<String, Integer>> data)
	{
		// Keeps only the counts and drops the string labels, preserving their order; for example
		// [("a",3),("b",5)] becomes [3,5].
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++)
		{
			// Each Integer is unboxed, widened to float and cast back to int; a null count would
			// throw a NullPointerException while unboxing.
			values.add((int) (float) data.get(i).second);
		}
		chartView.setData(values);
	}

	// 初始化列表界面
	private void setupListView(View headView)
	{
		// The header is added before setAdapter. Divider height is 0 because each row draws its
		// own divider, and overscroll is turned off.
		ListView listView = (ListView) findViewById(R.id.listview_apaccessinfo);
		adapter = new DeviceAdapter(this);
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
}
