/*
 * Shows the user's messages with paging. The first load shows up to 20 cached messages right away
 * and then always pulls the first page from the server, which replaces them. Reaching the end of
 * the list loads the next 20 after the last shown id, taken from the cache when it has any and
 * otherwise from the server. Tapping an unread message marks it read locally at once and on the
 * server in the background. The scroll callbacks and the loaders coordinate through loadedCount,
 * lastVisibleIndex and fetching.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Struct.MessageInfo;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;

import java.util.ArrayList;

public class MsgListActivity extends BaseActivity implements AbsListView.OnScrollListener {

	private ListView listView;
	private View emptyView;
	private final String logTag = MsgListActivity.class.getSimpleName();
	private ArrayList<MessageInfo> messages = new ArrayList<>();
	private MessageAdapter adapter;
	/**
	 * Page size, passed to the data layer as a string.
	 */
	private final int pageSize = 20;
	/**
	 * List size after the last load that added rows; reaching this row when scrolling stops
	 * triggers the next page.
	 */
	private int loadedCount;
	/**
	 * One past the last visible row, updated on every onScroll.
	 */
	private int lastVisibleIndex;
	/** Set while a server page is on its way; cleared once it is in the list, or when it failed. */
	private volatile boolean fetching;
	private Handler uiHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_list);

		// set back listener
		LinearLayout backButton = (LinearLayout) findViewById(R.id.layout_toolbar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// set title
		TextView titleView = (TextView) findViewById(R.id.txt_toolbar_title);
		titleView.setText("消息列表");

		listView = (ListView) findViewById(R.id.listview_msglist_list);
		listView.setOnScrollListener(this);
		emptyView = findViewById(R.id.empty_view);
		// The empty view is shown whenever the adapter has no rows.
		listView.setEmptyView(emptyView);

		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into messages, since the list has no header rows.
				MessageInfo message = messages.get(position);

				// Tapping a message that is already read does nothing.
				if (!message.read) {
					final String msgId = message.id;
					ThreadUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							DataInterface dataInterface = DataInterface.getInstance(MsgListActivity.this);
							boolean marked = dataInterface.markMsgReaded(msgId);
							if (marked) {
								AnalyticsAgent.getInstance().onEvent("messageReadedSuccess");
							} else {
								AnalyticsAgent.getInstance().onEvent("messageReadedFailed");
							}
							// The user info is fetched again after the server call, whatever its
							// result.
							AccountManager.getInstance().fetchUserInfo(MsgListActivity.this);
						}
					});
					// Marked read locally before the server answers, and the list is redrawn so
					// the title color and the red dot update.
					message.read = true;
					adapter.notifyDataSetChanged();
				}

			}
		});

		loadMessages();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page loads only when scrolling stops with the last loaded row visible. For
		// example, rows 10–19 visible gives lastVisibleIndex 20, which equals a loadedCount of 20.
		// While a server page is on its way the end is not reloaded, or the page would come twice.
		if (!fetching && lastVisibleIndex == loadedCount && scrollState == SCROLL_STATE_IDLE) {
			loadMessages();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, first row 0 with 10 rows visible gives 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings back an existing parent and removes the activities above it;
		// super.onBackPressed then finishes this one.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(upIntent);
		super.onBackPressed();
	}


	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsAgent.getInstance().onEvent("messagePageOpen");
	}

	/** 消息adapter */
	private class MessageAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageViewHolder holder = null;
			// Row views are looked up once when the row is inflated and kept in the tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_msglist, null);
				holder = new MessageViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.listitem_msglist_name);
				holder.hintView = (TextView)convertView.findViewById(R.id.listitem_msglist_hint);
				holder.iconView = (ImageView)convertView.findViewById(R.id.listitem_msglist_img);
				holder.descView = (TextView)convertView.findViewById(R.id.listitem_msglist_desc);
				holder.redPointView = (TextView) convertView.findViewById(R.id.listitem_msglist_redpoint);
				convertView.setTag(holder);
			} else {
				holder = (MessageViewHolder)convertView.getTag();
			}

			MessageInfo message = messages.get(position);
			if (message.read) {
				holder.titleView.setTextColor(ContextCompat.getColor(MsgListActivity.this, R.color.primary_font));
				holder.redPointView.setVisibility(View.GONE);
			} else {
				holder.titleView.setTextColor(ContextCompat.getColor(MsgListActivity.this, R.color.blue));
				holder.redPointView.setVisibility(View.VISIBLE);
			}

			// The message time is held as a numeric string and parsed to a long before it is
			// formatted.
			holder.hintView.setText(AppUtils.formatTime(Long.parseLong(message.time)));
			holder.descView.setText(message.content);
			// For any other type, no icon is set here.
			switch (message.type) {// 分类型 处理
				case 0:
					holder.iconView.setImageResource(R.drawable.message);
					break;
				case 1:
					holder.iconView.setImageResource(R.drawable.comment);
					break;
				case 2:
					holder.iconView.setImageResource(R.drawable.acc_question);
					break;
			}

			return convertView;
		}

	}

	private class MessageViewHolder {
		public TextView titleView;
		public TextView hintView;
		public ImageView iconView;
		public TextView descView;
		public TextView redPointView;
	}

	private void loadMessages() {
		// Continuing: the last shown message id is the cursor. The cache is tried first, and the
		// server is asked only when the cache returns nothing after that id.
		if (messages.size() > 0) {
			DataInterface dataInterface = DataInterface.getInstance(getApplicationContext());
			ArrayList<MessageInfo> list = dataInterface.getCachedMsg(messages.get(messages.size() - 1).id, String.valueOf(pageSize));

			if (list.size() > 0) {
				messages.addAll(list);
				adapter.notifyDataSetChanged();
				// Raising loadedCount to the new size lets the next stop at the end load again.
				loadedCount = messages.size();
			} else {
				fetchMessages(messages.get(messages.size() - 1).id, String.valueOf(pageSize));
			}
		} else {
			DataInterface dataInterface = DataInterface.getInstance(getApplicationContext());
			// First load: cached rows show at once, but the server fetch below runs anyway, and
			// its result replaces them.
			ArrayList<MessageInfo> list = dataInterface.getCachedMsg(null, String.valueOf(pageSize));

			if (list.size() > 0) {
				messages.addAll(list);
				adapter.notifyDataSetChanged();
				loadedCount = messages.size();
			}
			fetchMessages(null, String.valueOf(pageSize));
		}
	}

	private void fetchMessages(final String fromMsgId, final String count) {
		// Set on the main thread before the worker starts, so a scroll stop during the request
		// cannot start a second one.
		fetching = true;
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				DataInterface dataInterface = DataInterface.getInstance(getApplicationContext());
				final ArrayList<MessageInfo> fetchedMessages = dataInterface.pullMsg(fromMsgId, count);
				// A null result means the pull failed: the list is left as it was and the flag is
				// cleared, so the next stop at the end retries.
				if (fetchedMessages != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// A null cursor means the first page, which replaces the cached rows;
							// later pages are appended.
							if (fromMsgId == null) {
								messages.clear();
							}
							messages.addAll(fetchedMessages);
							loadedCount = messages.size();
							adapter.notifyDataSetChanged();
							// Cleared only after the new rows are in the list, on the main thread.
							fetching = false;
						}
					});
				} else {
					fetching = false;
				}
			}
		});
	}
}
