/*
 * Shows the visitors of one Wi-Fi access point as a paged list and merges repeated visits by the
 * same user. onCreate reads the TWifiInfo and a visitor count from the Intent, fills the header
 * views and starts loadVisitors. loadVisitors fetches a page on a background thread, then posts
 * the result to the main-thread handler. There addVisitors filters the rows into the shared
 * visitors list, and the adapter is notified of the inserted range. VisitorAdapter shows a count
 * header at position 0, one row per visitor, and a footer that changes from "loading more" to
 * "complete" after the seventh page.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.VisitorInfo;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class VisitorsActivity extends BaseActivity {

    private TWifiInfo wifiInfo;
    private int visitorCount;
    private TextView noDataText;

    private RelativeLayout timelineLayout;
    private RecyclerView visitorList;
    private VisitorAdapter adapter;
    private String lastCursor;
    /**
     * Created when the activity is constructed on the main thread, so every Runnable posted here
     * updates visitors and the adapter on the UI thread.
     */
    private Handler handler = new Handler();
    private ArrayList<VisitorInfo> visitors = new ArrayList<>();
    /**
     * Maps userId to the time of the last visit that was kept, not the last one seen, so later
     * visits are always compared with a row the list actually shows.
     */
    private HashMap<String, Long> lastVisitTimes = new HashMap<>();
    /**
     * Set while a request is in flight so that scroll events and the reload chain cannot start a
     * second request that would reuse the same previousSize.
     */
    private boolean loading = false;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private Long visitInterval = 60 * 60 * 1000L;
    /**
     * Each footer or header state needs its own view type, because RecyclerView recycles holders
     * by type and the footer swaps layouts once loading ends.
     */
    private int viewTypeItem = 1;
    private int viewTypeLoadMore = 2;
    private int viewTypeComplete = 3;
    private int viewTypeCount = 4;
    /**
     * Counts completed requests; the value 7 both stops loadVisitors and switches the footer to
     * viewTypeComplete.
     */
    private int loadedPages = 0;

    @Override
    public void onDestroy() {
        // Drops pending result Runnables so that a page finishing after the activity is gone never
        // touches its views or adapter.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsAgent.getInstance().onEvent("visitorOpen");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors);

        timelineLayout = (RelativeLayout) findViewById(R.id.layout_visitor_timeline);
        noDataText = (TextView) findViewById(R.id.txt_visitor_nodata);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView toolbarText = (TextView) findViewById(R.id.txt_toolbar_title);
        toolbarText.setText("访问列表");

        Intent intent = getIntent();
        // No null check follows, so the extra must always be present or the reads of logo,
        // nickName and ssid below throw.
        wifiInfo =(TWifiInfo) intent.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
        visitorCount = intent.getIntExtra(AppConstants.EXTRA_VISITOR_COUNT, 0);

        ImageView headImageView = (ImageView) findViewById(R.id.img_visitor_head);
        if(wifiInfo.logo != null && wifiInfo.logo.length() > 0) {
            ImageLoader.getInstance().displayImage(wifiInfo.logo, headImageView);
        }

        TextView wifiNameView = (TextView) findViewById(R.id.txt_visitor_wifiname);
        // When the nick name is empty, the view keeps whatever text the layout gives it.
        if(wifiInfo.nickName != null && wifiInfo.nickName.length() > 0) {
            wifiNameView.setText(wifiInfo.nickName);
        }

        TextView wifiSsidView = (TextView) findViewById(R.id.txt_visitor_wifissid);
        wifiSsidView.setText(wifiInfo.ssid);

        visitorList = (RecyclerView) findViewById(R.id.recyclerView_visitor);
        visitorList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VisitorAdapter(this);
        visitorList.setAdapter(adapter);

        visitorList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
                    int lastVisibleItem = lm.findLastVisibleItemPosition();
                    int itemCount = lm.getItemCount();
                    // A last visible position one less than the item count means the footer is on
                    // screen; an item count of 2 means only the header and footer exist, so there
                    // are no rows to scroll to.
                    if (lastVisibleItem + 1 == itemCount || itemCount == 2) {
                        // The next cursor is derived from lastCursor, which always holds the
                        // cursor of the most recent request that was started.
                        loadVisitors(AppUtils.getNextCursor(lastCursor,-1));
                    }
                }
            }
        });

        // The first page starts without user action; the chain in the result handler keeps
        // fetching until enough rows exist to scroll.
        loadVisitors(AppUtils.getInitialCursor());
    }

    private void loadVisitors(final String cursor) {
        // At most seven pages are requested
        if(cursor != null && !loading && loadedPages != 7) {
            loading = true;
            lastCursor = cursor;
            // Captured before the request; this holds because loading blocks other requests and
            // addVisitors only runs in the posted Runnable.
            final int previousSize = visitors.size();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    DataInterface dataInterface = DataInterface.getInstance(VisitorsActivity.this);
                    // The network call runs off the main thread; its list is handed to the UI
                    // thread through handler.post and is never touched here.
                    final ArrayList<VisitorInfo> list = dataInterface.getVisitorList(cursor, wifiInfo.apId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addVisitors(list);
                            loadedPages++;
                            // Cleared before the recursive loadVisitors call below, which would
                            // otherwise be rejected by the loading guard.
                            loading = false;
                            int currentSize = visitors.size();
                            // rows go in after the header row; the last page turns the footer into "all loaded"
                            adapter.notifyItemRangeInserted(previousSize + 1, currentSize - previousSize);
                            if(loadedPages == 7) {
                                // currentSize + 1 is the footer position, so rebinding it makes
                                // getItemViewType return viewTypeComplete for it.
                                adapter.notifyItemChanged(currentSize + 1);
                            }


                            // The empty-state text is only shown after all seven pages came back
                            // with no kept rows, never while more pages could still arrive.
                            if(visitors.size() == 0 && loadedPages == 7) {
                                visitorList.setVisibility(View.GONE);
                                timelineLayout.setVisibility(View.GONE);
                                noDataText.setVisibility(View.VISIBLE);
                            }
                            // Keep fetching while nothing was added or the list is still short
                            int itemAdded = currentSize - previousSize;
                            // Example: a page that keeps 3 rows gives currentSize 3 < 7, so the
                            // next page is fetched at once; a later page adding 10 rows stops the
                            // chain until the user scrolls to the footer.
                            if(itemAdded == 0 || currentSize < 7) {
                                loadVisitors(AppUtils.getNextCursor(lastCursor,-1));
                            }
                        }
                    });
                }
            });
        }
    }

    private void addVisitors(ArrayList<VisitorInfo> newList) {
        for (VisitorInfo visitor : newList) {
            // Visits of the same user within the interval are shown only once
            if(visitor.type == 1) {
                // A visit whose time cannot be parsed gives null and is skipped by the else
                // branch, so only timed visits of type 1 reach the list.
                Long visitTime = AppUtils.parseVisitTime(visitor.time);
                Long lastVisitTime = lastVisitTimes.get(visitor.userId);
                if(visitTime != null &&
                        !(lastVisitTime != null && Math.abs(visitTime - lastVisitTime) <= visitInterval)) {
                    lastVisitTimes.put(visitor.userId, visitTime);
                } else {
                    continue;
                }
            }
            // Rows of any type other than 1 are always added, duplicates included.
            visitors.add(visitor);
        }
    }

    private class VisitorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        public VisitorAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Count header and footer row
            return visitors.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Layout: position 0 is the header, visitors occupy 1..n and the footer sits at n+1.
            // With 3 visitors the count is 5 and the footer is at position 4.
            if(position == 0) {
                return viewTypeCount;
            }
            // The complete check must come before the plain footer check, since both match the
            // last position.
            if(position + 1 == getItemCount() && loadedPages == 7) {
                return viewTypeComplete;
            }
            if(position + 1 == getItemCount()) {
                return viewTypeLoadMore;
            }
            return viewTypeItem;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == viewTypeItem) {
                View view = inflater.inflate(R.layout.listitem_visitor, parent, false);
                return new VisitorViewHolder(view);
            }
            if(viewType == viewTypeComplete) {
                View view = inflater.inflate(R.layout.listitem_completelyload, parent, false);
                return new CompletelyLoadViewHolder(view);
            }
            if(viewType == viewTypeCount) {
                View view = inflater.inflate(R.layout.listitem_visitorcount, parent, false);
                return new VisitorCountViewHolder(view);
            }
            // Any type not matched above, which here is viewTypeLoadMore, gets the load-more
            // footer.
            View view = inflater.inflate(R.layout.listitem_loadmore, parent, false);
            return new LoadMoreViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof VisitorViewHolder) {
                VisitorViewHolder viewHolder = (VisitorViewHolder) holder;
                // Subtract 1 for the header row so that position 1 maps to visitors index 0.
                VisitorInfo visitorInfo = visitors.get(position - 1);
                String time = visitorInfo.time;
                // Expects at least 12 characters: characters 4–7 are shown as "xx/yy" and 8–11 as
                // "hh:mm"; a shorter string throws.
                viewHolder.dayView.setText(time.substring(4,6) + "/" + time.substring(6,8));
                viewHolder.timeView.setText(time.substring(8,10) + ":" + time.substring(10,12));
                String userId = visitorInfo.userId;
                String nickName = visitorInfo.nickName;
                // This one fixed userId takes its own naming branch: an empty nick name gives one
                // fixed label, and otherwise the label is followed by the last four characters of
                // the id.
                if(userId.equals("a0000000000000000000000000000001")) {
                    if(nickName.isEmpty()) {
                        viewHolder.nameView.setText("游客用户");
                    } else {
                        int idLength = userId.length();
                        viewHolder.nameView.setText("钥匙用户" + userId.substring(idLength - 4));
                    }
                } else {
                    // Nick names that are empty or longer than 20 characters are replaced by a
                    // fixed label, so row width stays bounded.
                    if(nickName.isEmpty() || nickName.length() > 20) {
                        viewHolder.nameView.setText("匿名用户");
                    } else {
                        viewHolder.nameView.setText(nickName);
                    }
                }

                String headUrl = visitorInfo.headUrl;
                if(headUrl == null || headUrl.isEmpty()) {
                    // A new random index is drawn on every bind, so the same row may show a
                    // different default head each time it is recycled.
                    Random random = new Random();
                    int index = random.nextInt();
                    viewHolder.headView.setImageResource(AppUtils.getDefaultHeadRes(index));
                } else {
                    ImageLoader.getInstance().displayImage(visitorInfo.headUrl, viewHolder.headView);
                }

                // Type 1 rows show only the source; all other types show the comment block with
                // its star rating.
                if (visitorInfo.type == 1) {
                    viewHolder.commentLayout.setVisibility(View.GONE);
                    viewHolder.descView.setText("来自" + visitorInfo.source);
                } else {
                    viewHolder.commentLayout.setVisibility(View.VISIBLE);
                    viewHolder.descView.setText("发出评论:");
                    viewHolder.commentView.setText(visitorInfo.comment);
                    viewHolder.starCountView.setText(String.valueOf(visitorInfo.starCount));
                    int starCount = visitorInfo.starCount;
                    // Each branch sets all five stars because recycled holders keep earlier
                    // images. Example: starCount 3 fails < 1, < 2 and < 3 and matches < 4, giving
                    // three yellow and two gray stars; any value of 5 or more fills all five.
                    if(starCount < 1) {
                        viewHolder.star1View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star2View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star3View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star4View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star5View.setImageResource(R.drawable.tiny_star_gray);
                    } else if(starCount < 2) {
                        viewHolder.star1View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star2View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star3View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star4View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star5View.setImageResource(R.drawable.tiny_star_gray);
                    } else if(starCount < 3) {
                        viewHolder.star1View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star2View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star3View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star4View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star5View.setImageResource(R.drawable.tiny_star_gray);
                    } else if(starCount < 4) {
                        viewHolder.star1View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star2View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star3View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star4View.setImageResource(R.drawable.tiny_star_gray);
                        viewHolder.star5View.setImageResource(R.drawable.tiny_star_gray);
                    } else if(starCount < 5) {
                        viewHolder.star1View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star2View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star3View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star4View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star5View.setImageResource(R.drawable.tiny_star_gray);
                    } else {
                        viewHolder.star1View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star2View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star3View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star4View.setImageResource(R.drawable.tiny_star_yellow);
                        viewHolder.star5View.setImageResource(R.drawable.tiny_star_yellow);
                    }
                }
            } else if(holder instanceof VisitorCountViewHolder) {
                VisitorCountViewHolder viewHolder = (VisitorCountViewHolder) holder;
                // The header shows the count passed in the Intent, not visitors.size(), so it does
                // not change as pages load or rows are merged.
                viewHolder.countView.setText("共有" + visitorCount + "人来过");
            }
        }
    }

    private class VisitorCountViewHolder extends RecyclerView.ViewHolder {
        TextView countView;

        public VisitorCountViewHolder(View view) {
            super(view);

            countView = (TextView) view.findViewById(R.id.txt_listitem_visitor_count);
        }
    }

    private class VisitorViewHolder extends RecyclerView.ViewHolder {
        TextView dayView;
        TextView timeView;
        ImageView headView;
        TextView nameView;
        TextView descView;
        RelativeLayout commentLayout;
        TextView starCountView;
        ImageView star1View;
        ImageView star2View;
        ImageView star3View;
        ImageView star4View;
        ImageView star5View;
        TextView commentView;

        public VisitorViewHolder(View view) {
            super(view);
            dayView = (TextView) view.findViewById(R.id.txt_listitem_visitor_day);
            timeView = (TextView) view.findViewById(R.id.txt_listitem_visitor_time);
            headView = (ImageView) view.findViewById(R.id.img_listitem_visitor_head);
            nameView = (TextView) view.findViewById(R.id.txt_listitem_visitor_name);
            descView = (TextView) view.findViewById(R.id.txt_listitem_visitor_description);
            commentLayout = (RelativeLayout) view.findViewById(R.id.layout_listitem_visitor_comment);
            starCountView = (TextView) view.findViewById(R.id.txt_listitem_visitor_star);
            star1View = (ImageView) view.findViewById(R.id.img_listitem_visitor_star1);
            star2View = (ImageView) view.findViewById(R.id.img_listitem_visitor_star2);
            star3View = (ImageView) view.findViewById(R.id.img_listitem_visitor_star3);
            star4View = (ImageView) view.findViewById(R.id.img_listitem_visitor_star4);
            star5View = (ImageView) view.findViewById(R.id.img_listitem_visitor_star5);
            commentView = (TextView) view.findViewById(R.id.txt_listitem_visitor_comment);
        }

    }

    /**
     * The load-more and complete footers bind no data; onBindViewHolder skips them and their
     * layouts are static.
     */
    private class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public LoadMoreViewHolder(View view) {
            super(view);
        }

    }

    private class CompletelyLoadViewHolder extends RecyclerView.ViewHolder {

        public CompletelyLoadViewHolder(View view) {
            super(view);
        }

    }
}
