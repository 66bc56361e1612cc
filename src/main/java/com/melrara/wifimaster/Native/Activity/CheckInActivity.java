/*
 * Shows the signed-in user's check-in state, points, level and experience, and lists pending
 * awards that can be claimed. onCreate fills the views from the profile AccountManager holds.
 * loadAwards then fetches bonuses and a fresh profile on a background thread and posts the results
 * to the main thread through the shared handler. The check-in button and each award row's claim
 * button follow the same pattern: a network call in the background, then a handler post that shows
 * a toast and refreshes views, and after a successful claim also reloads the award list. The
 * awards field is the adapter's only data source and each reload replaces it.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbebex.analytics.AnalyticsAgent;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.account.AccountManager;
import com.melrara.wifimaster.Native.Struct.AwardInfo;
import com.melrara.wifimaster.Native.Struct.UserProfile;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.AppUtils;
import com.melrara.wifimaster.util.ThreadUtils;

import java.util.ArrayList;

public class CheckInActivity extends BaseActivity {

    /**
     * Created with the activity on the main thread, so every runnable posted from background work
     * runs on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler();
    private Button checkInButton;
    private TextView pointText;
    private TextView awardCountText;
    private TextView levelText;
    private TextView lastExpText;
    private TextView curLevelExpText;
    private TextView levelExpText;
    private TextView noAwardText;
    private RelativeLayout expLayout;
    private UserProfile userProfile;
    private ListView awardListView;
    /**
     * Backs AwardAdapter; it starts empty, so the list shows no rows until the first loadAwards
     * result arrives.
     */
    private ArrayList<AwardInfo> awards = new ArrayList<>();
    private AwardAdapter awardAdapter;

    @Override
    public void onDestroy() {
        // Drops every pending post, so results that arrive after the screen closes never touch its
        // destroyed views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsAgent.getInstance().onEvent("rankPageOpen");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_in);

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.layout_toolbar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.txt_toolbar_title);
        title.setText("签到");

        TextView ruleBtn = (TextView) findViewById(R.id.txt_checkin_rules);
        ruleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().onEvent("rankPrivClick");
                Intent intent = new Intent(CheckInActivity.this, AwardRulesActivity.class);
                startActivity(intent);
            }
        });

        ImageView img_check = (ImageView) findViewById(R.id.img_checkin_rules);
        img_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().onEvent("rankPrivClick");
                Intent intent = new Intent(CheckInActivity.this, AwardRulesActivity.class);
                startActivity(intent);
            }
        });

        TextView myAwardBtn = (TextView) findViewById(R.id.txt_checkin_myaward);
        myAwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CheckInActivity.this, MyAwardActivity.class));
            }
        });

        checkInButton = (Button) findViewById(R.id.btn_checkin_check);
        userProfile = AccountManager.getInstance().getUserInfo();
        // The initial button state comes from the cached profile; a check-in result later sets it
        // directly without re-reading the profile.
        boolean checkedIn = userProfile.checkedIn;
        updateCheckInButton(checkedIn);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsAgent.getInstance().onEvent("rankSignClick");
                // checkIn runs off the main thread and its result goes to updateCheckInButton, so
                // success locks the button as checked in and failure leaves it enabled for another
                // try.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final boolean success = AccountManager.getInstance().checkIn(CheckInActivity.this);
                        if (success) {
                            AnalyticsAgent.getInstance().onEvent("rankSignSuccess");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // tip is true, so the toast hides the number and shows only
                                    // this message.
                                    showAwardToast(0, "签到成功", true);
                                    updateCheckInButton(success);
                                }
                            });
                        }
                        else {
                            AnalyticsAgent.getInstance().onEvent("rankSignFailed");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showAwardToast(0, "签到失败", true);
                                    updateCheckInButton(success);
                                }
                            });
                        }
                    }
                });
            }
        });

        pointText = (TextView) findViewById(R.id.txt_checkin_point);
        // These values come from the cached profile and are shown until loadAwards refreshes the
        // points and the award count, which starts at "0".
        pointText.setText("" + userProfile.point);
        awardCountText = (TextView) findViewById(R.id.txt_checkin_award);
        awardCountText.setText("0");
        levelText = (TextView) findViewById(R.id.txt_checkin_level);
        levelText.setText("" + userProfile.level);
        lastExpText = (TextView) findViewById(R.id.txt_checkin_lastexp);
        lastExpText.setText("昨日经验 +" + userProfile.expTotal);
        curLevelExpText = (TextView) findViewById(R.id.txt_checkin_curlvexp);
        curLevelExpText.setText("" + userProfile.curLevelExp);
        levelExpText = (TextView) findViewById(R.id.txt_checkin_lvexp);
        levelExpText.setText("/" + userProfile.nextLevelExp);
        expLayout = (RelativeLayout) findViewById(R.id.layout_checkin_exp);
        // The progress bar's width in dip equals the percentage of the level reached, e.g.
        // curLevelExp 30 of nextLevelExp 120 gives 30 * 1.0 / 120 * 100 = 25 dip. The guard skips
        // resizing when nextLevelExp is 0, leaving the bar at its layout width.
        if (userProfile.nextLevelExp != 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dip2px(this, (int) (userProfile.curLevelExp * 1.0 / userProfile.nextLevelExp * 100)), RelativeLayout.LayoutParams.MATCH_PARENT);
            expLayout.setLayoutParams(params);
        }

        noAwardText = (TextView) findViewById(R.id.txt_checkin_noaward);
        awardListView = (ListView) findViewById(R.id.listview_checkin);

        // The adapter reads the activity's awards field on every call, so it sees whatever list
        // loadAwards swaps in.
        awardAdapter = new AwardAdapter();
        awardListView.setAdapter(awardAdapter);

        loadAwards();
    }

    /**
     * Inflates the custom toast layout and shows it at the bottom, 48 dip up. When tip is true the
     * number view is hidden and only unit shows, so callers pass the whole message as unit.
     * Otherwise it reads as "+number unit", e.g. number 5 with "元" shows "+5" beside "元".
     */
    private void showAwardToast(int number, String unit, boolean tip) {

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.award_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.toast_number);
        TextView unitText = (TextView) layout.findViewById(R.id.toast_unit);
        if (tip) {
            text.setVisibility(View.GONE);
            text.setText(String.valueOf(number));
        } else {
            text.setVisibility(View.VISIBLE);
            text.setText(String.valueOf(number));
        }
        // Overwrites the text set in either branch above, so the number always carries a plus
        // sign.
        text.setText("+" + String.valueOf(number));
        unitText.setText(unit);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, AppUtils.dip2px(CheckInActivity.this, 48.0F));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * In the background, fetches pending bonuses and then asks AccountManager to fetch user info.
     * Only after both calls return does it post to the main thread, which re-reads the cached
     * profile for the point count. It is also called after each successful claim, to refresh the
     * list and counts.
     */
    private void loadAwards() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The list is handed to the adapter's awards field on the main thread, just before
                // notifyDataSetChanged runs below.
                final ArrayList<AwardInfo> bonuses = AccountManager.getInstance().getPendingBonuses(CheckInActivity.this);
                AccountManager.getInstance().fetchUserInfo(getApplicationContext());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        awards = bonuses;
                        userProfile = AccountManager.getInstance().getUserInfo();
                        pointText.setText("" + userProfile.point);
                        awardCountText.setText(String.valueOf(awards.size()));
                        awardAdapter.notifyDataSetChanged();

                        // An empty list swaps the ListView for the "no award" text; one or more
                        // awards show the list instead.
                        if (awards.size() == 0) {
                            awardListView.setVisibility(View.GONE);
                            noAwardText.setVisibility(View.VISIBLE);
                        }  else {
                            noAwardText.setVisibility(View.GONE);
                            awardListView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Dims and disables the row's button first, so repeated taps cannot start a second claim while
     * one is running. The award type picks the AccountManager claim call, and each call gets the
     * award id as a string. When the result is posted back, success shows the amount and reloads
     * the list, and failure shows an error toast. In both cases the button is restored.
     */
    public void pickAward(final AwardInfo award, final ViewHolder holder) {
        holder.actionButton.setAlpha((float)0.5);
        holder.actionButton.setEnabled(false);

        if (award.type == AwardInfo.TYPE_CASH) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final boolean success = AccountManager.getInstance().claimCashAward(CheckInActivity.this, "" + award.id);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                AnalyticsAgent.getInstance().onEvent("rankPickSuccess");
                                // Cash awards show their amount with the yuan unit; the point
                                // branches below use the points unit.
                                showAwardToast(award.amount, "元", false);
                                loadAwards();
                            } else {
                                AnalyticsAgent.getInstance().onEvent("rankPickFailed");
                                showAwardToast(0, "领取奖励失败", true);

                            }
                            // Restored on success too; loadAwards has only been started, and its
                            // new rows arrive later through the adapter.
                            holder.actionButton.setAlpha((float)1.0);
                            holder.actionButton.setEnabled(true);
                        }
                    });
                }
            });
        }
        else if (award.type == AwardInfo.TYPE_POINTS) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final boolean success = AccountManager.getInstance().claimPointAward(CheckInActivity.this, "" + award.id);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                AnalyticsAgent.getInstance().onEvent("rankPickSuccess");
                                showAwardToast(award.amount, "积点", false);
                                loadAwards();
                            } else {
                                AnalyticsAgent.getInstance().onEvent("rankPickFailed");
                                showAwardToast(0, "领取奖励失败", true);
                            }
                            holder.actionButton.setAlpha((float)1.0);
                            holder.actionButton.setEnabled(true);
                        }
                    });
                }
            });
        }
        else if (award.type == AwardInfo.TYPE_DAY_POINTS) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Same flow as the points branch, differing only in the claim call.
                    final boolean success = AccountManager.getInstance().claimDayPointAward(CheckInActivity.this, "" + award.id);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                AnalyticsAgent.getInstance().onEvent("rankPickSuccess");
                                showAwardToast(award.amount, "积点", false);
                                loadAwards();
                            } else {
                                AnalyticsAgent.getInstance().onEvent("rankPickFailed");
                                showAwardToast(0, "领取奖励失败", true);
                            }

                            holder.actionButton.setAlpha((float)1.0);
                            holder.actionButton.setEnabled(true);
                        }
                    });
                }
            });
        }

    }
    /**
     * When checkedIn is true, shows the button in a gray, disabled "checked in" style; otherwise
     * restores the orange, clickable check-in style.
     */
    private void updateCheckInButton(boolean checkedIn) {
        if (checkedIn) {
            checkInButton.setText("已签到");
            checkInButton.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
            checkInButton.setBackgroundResource(R.drawable.gray_roundborder_backgroud);
            checkInButton.setEnabled(false);
        }
        else {
            checkInButton.setText("签到");
            checkInButton.setTextColor(ContextCompat.getColor(this, R.color.text_orange));
            checkInButton.setBackgroundResource(R.drawable.orange_roundborder_backgroud);
            checkInButton.setEnabled(true);
        }
    }


    /**
     * Reads the activity's awards field directly, so replacing that field and calling
     * notifyDataSetChanged is enough to show a new list. Item ids are simply positions.
     */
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
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            final ViewHolder holder;
            // Each new row view gets one click listener, which reads the award from the button's
            // tag. The bind below resets that tag every time, so a recycled row always claims the
            // award it currently shows.
            if (view == null) {
                // Inflated against the parent but not attached, as ListView rows must be.
                view = LayoutInflater.from(CheckInActivity.this).inflate(R.layout.listitem_myaward, viewGroup, false);

                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.listitem_myaward_txtname);
                holder.contentText = (TextView) view.findViewById(R.id.listitem_myaward_txtcontent);
                holder.icon = (ImageView) view.findViewById(R.id.listitem_myaward_img);

                holder.actionButton = (Button) view.findViewById(R.id.listitem_myaward_btngo);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsAgent.getInstance().onEvent("rankPickClick");
                        AwardInfo award = (AwardInfo) v.getTag();
                        // The holder belongs to this row view, so pickAward dims and restores the
                        // button that was tapped.
                        pickAward(award, holder);
                    }
                });

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            AwardInfo award = awards.get(i);
            // Every row uses the same icon whatever the award type.
            holder.icon.setImageResource(R.drawable.previledge_cash1);
            holder.nameText.setText(award.title);
            holder.contentText.setText(award.description);
            holder.actionButton.setTag(award);

            // The button label follows the status, but the click listener stays active for every
            // status, and pickAward chooses its action by type only.
            if (award.status == AwardInfo.STATUS_CLAIMABLE)
                holder.actionButton.setText("点击领取");
            if (award.status == AwardInfo.STATUS_CLAIMED)
                holder.actionButton.setText("已领取");
            if (award.status == AwardInfo.STATUS_EXPIRED)
                holder.actionButton.setText("已过期");

            return view;
        }
    }

    /**
     * Caches a row's child views, so getView on a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView nameText;
        TextView contentText;
        ImageView icon;
        Button actionButton;
    }
}
