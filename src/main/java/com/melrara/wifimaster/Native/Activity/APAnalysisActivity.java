/*
 * Shows a weekly analysis screen: a list whose header is a three-tab timeline chart of overall
 * totals, and whose rows are top hotspots tagged by rank. onCreate builds the header, attaches the
 * adapter and starts loadData once on a background thread; onResume only logs an event, so data is
 * fetched only when the activity is created. loadData queries the totals and the best-AP list,
 * then posts to the main thread to swap bestAps, notify the adapter and call refreshChart. Tab
 * clicks set statType and post refreshChart, which charts one of three series straight from the
 * totals.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Context;
import android.graphics.Color;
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
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Activity.View.common.TimelineChart;
import com.melrara.wifimaster.Native.Struct.ApScanResult;
import com.melrara.wifimaster.Native.Struct.TBestAp;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.ThreadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class APAnalysisActivity extends BaseActivity
{
	// 最热WifiAdapter
	private class BestApAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public BestApAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Reads the activity's bestAps field on each call, so replacing that reference in
			// loadData and notifying is enough to show new rows.
			return bestAps.size();
		}

		@Override
		public Object getItem(int position)
		{
			return bestAps.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			BestApViewHolder viewHolder = null;
			// A fresh row inflates and caches its child views; a recycled row reuses its holder,
			// so every field below is set again on each call.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.listitem_bestwifi, parent, false);
				viewHolder = new BestApViewHolder();
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_griditem_bestwifi);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.txt_griditem_bestwifi_name);
				viewHolder.ssidView = (TextView) convertView.findViewById(R.id.txt_griditem_bestwifi_ssid);
				viewHolder.markView = (TextView) convertView.findViewById(R.id.txt_griditem_bestwifi_mark);
				viewHolder.logoView = (ImageView) convertView.findViewById(R.id.txt_griditem_bestwifi_logo);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (BestApViewHolder) convertView.getTag();
			}

			TBestAp info = bestAps.get(position);
			// Without a logo or name a recycled row goes back to the layout's picture and blank name.
			if (info.logo != null && info.logo.length() > 0)
				ImageLoader.getInstance().displayImage(info.logo, viewHolder.imageView);
			else
				viewHolder.imageView.setImageResource(R.drawable.default_head_2);
			if (info.nickName != null && info.nickName.length() > 0)
				viewHolder.nameView.setText(info.nickName);
			else
				viewHolder.nameView.setText("");
			viewHolder.ssidView.setText(info.ssid);
			// 0表示评分第一
			if (info.rank == 0)
			{
				viewHolder.logoView.setImageResource(R.drawable.most_score);
				viewHolder.markView.setText("评分" + String.valueOf(info.score + "分"));
				viewHolder.markView.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.mark_orange));
			} else if (info.rank == 1) // 评论第一
			{
				viewHolder.logoView.setImageResource(R.drawable.most_comment);
				// DecimalFormat("0") rounds to a whole number with half-even rounding before
				// parseInt. For example 12.6 shows as 13, 12.5 as 12 and 13.5 as 14.
				viewHolder.markView.setText("本周收到"
						+ String.valueOf((Integer.parseInt(new DecimalFormat("0").format(info.score))) + "条评论"));
				viewHolder.markView.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.mark_green));
			} else if (info.rank == 2) // 最多客流
			{
				viewHolder.logoView.setImageResource(R.drawable.most_pepole);
				viewHolder.markView.setText("本周有"
						+ String.valueOf((Integer.parseInt(new DecimalFormat("0").format(info.score))) + "人来过"));
				viewHolder.markView.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.mark_blue));
			}
			return convertView;
		}
	}

	// ListItem View容器
	private class BestApViewHolder
	{
		ImageView logoView;
		ImageView imageView;
		TextView markView;
		TextView nameView;
		TextView ssidView;
	}

	// 图表统计类型
	private enum StatType
	{
		TYPE_DEVICE, TYPE_CONNECT, TYPE_HOMEPAGE
	}

	private ListView listView;
	private TextView deviceTab;
	private TextView connectTab;
	private TextView homepageTab;
	private View chartWidget;
	private TimelineChart chartView;
	/**
	 * Defaults to the device series, matching the blue highlight set at the end of
	 * createHeaderView.
	 */
	private StatType statType = StatType.TYPE_DEVICE;
	private BestApAdapter adapter;
	/**
	 * Empty until loadData replaces it, so the list shows no rows before the first load.
	 */
	private ArrayList<TBestAp> bestAps = new ArrayList<TBestAp>();
	private ProgressBar progressBar;
	/**
	 * Written by loadData on the background thread and read by refreshChart on the main thread; it
	 * stays null until the load ends.
	 */
	private ApScanResult statistics;
	/**
	 * Created while the activity is constructed on the main thread, so all posts from the
	 * background load or clicks run there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only logs an analytics event; the data is not refetched when the screen resumes.
		AnalyticsAgent.getInstance().onEvent("apStatisticsOpen");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apanalysis);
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
		((TextView) findViewById(R.id.txt_toolbar_title)).setText("热点统计");
		listView = (ListView) findViewById(R.id.listview_analysis);
		// The header is added before setAdapter below, with zero divider height because each row
		// supplies its own spacing.
		listView.addHeaderView(createHeaderView());
		listView.setDividerHeight(0);
		adapter = new BestApAdapter(this);
		listView.setAdapter(adapter);
		// Runs the queries off the main thread; loadData itself posts every view change back
		// through the handler.
		ThreadUtils.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				loadData();
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// Passing a null token clears every pending post, so no queued refresh touches views after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// list header 组件
	private View createHeaderView()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.list_header_chart_view2, null);
		// 添加图表view
		RelativeLayout chartContainerView = (RelativeLayout) view.findViewById(R.id.layout_chart_analysis);
		progressBar = (ProgressBar) view.findViewById(R.id.layout_chart_waiting_progressbar);

		chartView = new TimelineChart();
		// Visible right away; loadData's first post hides it until the data is in.
		chartWidget = chartView.createView(this, 180, Color.WHITE);
		chartContainerView.addView(chartWidget);
		// 初始化统计类型切换TAG
		deviceTab = (TextView) view.findViewById(R.id.txt_analysis_weekdevice);
		connectTab = (TextView) view.findViewById(R.id.txt_analysis_weekconnect);
		homepageTab = (TextView) view.findViewById(R.id.txt_analysis_weekhomepage);

		deviceTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsAgent.getInstance().onEvent("apStatisticsDevClick");
				deviceTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.blue));
				connectTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
				homepageTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
				statType = StatType.TYPE_DEVICE;
				// Queues the redraw on the shared handler, so it runs after this click returns and
				// is dropped if the activity is destroyed first.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshChart();
					}

				});
			}
		});
		connectTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsAgent.getInstance().onEvent("apStatisticsConnClick");
				deviceTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
				connectTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.blue));
				homepageTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
				statType = StatType.TYPE_CONNECT;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshChart();
					}

				});
			}
		});
		homepageTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deviceTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
				connectTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
				homepageTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.blue));
				statType = StatType.TYPE_HOMEPAGE;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						refreshChart();
					}

				});
			}
		});
		// Initial highlight for the default TYPE_DEVICE series.
		deviceTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.blue));
		connectTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
		homepageTab.setTextColor(ContextCompat.getColor(APAnalysisActivity.this, R.color.gray));
		return view;
	}

	// 读取数据
	private void loadData()
	{
		// Posted before the queries so the spinner shows while they run.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				chartWidget.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		statistics = DataInterface.getInstance(getApplicationContext()).getTotalAccessInfoByNDay(7);
		final ArrayList<TBestAp> best = DataInterface.getInstance(this).getBestAps();
		// Posted only after both queries return; it swaps the list and notifies first, then shows
		// the chart and redraws it.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				bestAps = best;
				adapter.notifyDataSetChanged();
				chartWidget.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				refreshChart();
			}
		});
	}

	// 刷新图表
	private void refreshChart()
	{
		// A tab clicked before the load ends returns here; the final post in loadData redraws with
		// whichever tab is selected by then.
		if (statistics == null)
		{
			Logger.debug("数据还没获取");
			return;
		}
		// Charts from the overall totals rather than from a per-hotspot entry: the connect tab
		// uses connectCounts, the device tab deviceCounts and the homepage tab commentCounts.
		if (statType == StatType.TYPE_CONNECT)
			updateChart(statistics.connectCounts);
		else if (statType == StatType.TYPE_DEVICE)
			updateChart(statistics.deviceCounts);
		else if (statType == StatType.TYPE_HOMEPAGE)
			updateChart(statistics.commentCounts);
	}

	// 更新图表显示
	private void updateChart(ArrayList<Pair<String, Integer>> data)
	{
		// Keeps only the counts in order and drops the labels; for example [("a",2),("b",7)]
		// becomes [2,7].
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++)
		{
			// Each Integer is unboxed, widened to float and cast back to int; a null count throws
			// a NullPointerException.
			values.add((int) (float) data.get(i).second);
		}
		chartView.setData(values);
	}
}
