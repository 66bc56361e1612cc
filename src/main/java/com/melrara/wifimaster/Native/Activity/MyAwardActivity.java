/*
 * Shows the user's pending bonuses as a list. onCreate wires the back button and title, attaches
 * the adapter and starts loadAwards. loadAwards fetches the bonuses from AccountManager off the
 * main thread and posts the result back through the shared handler. That post swaps the awards
 * field and notifies the adapter, which reads awards on every call. Each row's button carries its
 * AwardInfo as a tag and opens WebActivity with that award's url.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Struct.AwardInfo;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.ThreadUtils;

import java.util.ArrayList;

/**
 *
 * Uses："我的奖励"页面
 *
 */

public class MyAwardActivity extends BaseActivity {
    private ListView listView;
    private AwardAdapter adapter;
    private Handler handler = new Handler();
    /**
     * Starts empty, so getCount returns 0 and the list shows no rows until the background fetch
     * delivers its result.
     */
    private ArrayList<AwardInfo> awards = new ArrayList<>();

    @Override
    public void onDestroy() {
        // Drops every runnable still queued on this handler, including a result post that has not
        // run yet; a post made later by the background thread is not covered by this call.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_award);
        ((LinearLayout) findViewById(R.id.layout_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_toolbar_title)).setText("我的奖励");
        listView = (ListView) findViewById(R.id.listview_myaward);
        adapter = new AwardAdapter();
        // The adapter is attached before loading starts, so the list is bound to the empty list
        // first and refreshes once the fetch lands.
        listView.setAdapter(adapter);
        loadAwards();
    }

    private void loadAwards() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole list rather than filling the old one, on the main thread just
                // before the adapter is notified.
                final ArrayList<AwardInfo> bonuses = AccountManager.getInstance().getPendingBonuses(MyAwardActivity.this);
                // The handler was created on the main thread during field initialisation, so this
                // runnable, and with it the swap of awards, runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        awards = bonuses;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private class AwardAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return awards.size();
        }

        @Override
        public Object getItem(int i) {
            return awards.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable once a reload replaces the
            // list.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            AwardViewHolder holder;
            // A holder is built only for a freshly inflated row; recycled rows reuse the holder
            // stored in their tag.
            if (view == null) {
                view = LayoutInflater.from(MyAwardActivity.this).inflate(R.layout.listitem_myaward, viewGroup, false);
                holder = new AwardViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.listitem_myaward_txtname);
                holder.contentView = (TextView) view.findViewById(R.id.listitem_myaward_txtcontent);
                holder.iconView = (ImageView) view.findViewById(R.id.listitem_myaward_img);
                holder.goButton = (Button) view.findViewById(R.id.listitem_myaward_btngo);
                // The listener is attached once per inflated row and reads the AwardInfo from the
                // button's tag at click time, so a recycled row opens whichever award was bound to
                // it last.
                holder.goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AwardInfo info = (AwardInfo) view.getTag();
                        Intent intent = new Intent(MyAwardActivity.this,WebActivity.class);
                        intent.putExtra(AppConstants.EXTRA_WEB_TITLE,"我的奖励");
                        intent.putExtra(AppConstants.EXTRA_WEB_URL,info.url);
                        startActivity(intent);
                    }
                });
                view.setTag(holder);
            } else {
                holder = (AwardViewHolder) view.getTag();
            }
            AwardInfo info = awards.get(i);
            //奖励信息
            holder.iconView.setImageResource(R.drawable.previledge_cash1);
            holder.nameView.setText(info.title);
            holder.contentView.setText(info.description);
            // Re-tagged on every bind so the click listener above sees the current row's award.
            holder.goButton.setTag(info);
            return view;
        }
    }

    private class AwardViewHolder {
        TextView nameView;
        TextView contentView;
        ImageView iconView;
        Button goButton;
    }
}
