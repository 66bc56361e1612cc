/*
 * Previews how the current hotspot's settings will look to others. It reads a TWifiInfo from the
 * intent, shows its nickname and social info at the top, and builds a list with that hotspot
 * first, followed by four generated test entries. The adapter marks row 0 with the selected icon
 * and every other row with the key icon.
 */
package com.melrara.wifimaster.Native.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.R;

import java.util.ArrayList;

public class PreviewActivity extends BaseActivity {

    private ArrayList<TWifiInfo> wifiList = new ArrayList<>();
    private TWifiInfo currentWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((LinearLayout)findViewById(R.id.layout_toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.txt_toolbar_title)).setText("热点设置预览");
        // The extra must be present; otherwise currentWifi is null and the next line throws.
        currentWifi = (TWifiInfo) getIntent().getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
        //当前wifi信息显示
        ((TextView)findViewById(R.id.txt_preview_name)).setText(currentWifi.nickName);
        ((TextView)findViewById(R.id.txt_preview_social)).setText(currentWifi.socialInfo);
        //初始化预览列表：当前wifi加测试热点
        wifiList.add(currentWifi);
        // Adds four samples named 测试热点0 to 测试热点3, so the list holds five entries in all.
        for (int i = 0; i < 4; i++) {
            TWifiInfo sample = new TWifiInfo();
            sample.nickName = "测试热点" + i;
            sample.socialInfo = "TEST.COM";
            wifiList.add(sample);
        }
        ((ListView)findViewById(R.id.listview_preview)).setAdapter(new PreviewAdapter(this));
    }

    private class PreviewAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * The inflater is taken once from the context and reused for every row.
         */
        public PreviewAdapter(Context mContext) {
            inflater = LayoutInflater.from(mContext);
        }
        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int i) {
            return wifiList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered; otherwise the holder comes
            // from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_preview, parent, false);
                viewHolder = new ItemViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.txt_listitem_preview_name);
                viewHolder.ssidView = (TextView) convertView.findViewById(R.id.txt_listitem_preview_ssid);
                viewHolder.rightIcon = (ImageView) convertView.findViewById(R.id.img_listitem_preview_right);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }
            // Both branches set the icon, so a recycled row never keeps the icon of the position
            // it showed before.
            if(position == 0) {
                viewHolder.rightIcon.setImageResource(R.drawable.pre_selected);
            }else{
                viewHolder.rightIcon.setImageResource(R.drawable.pre_key);
            }
            viewHolder.nameView.setText(wifiList.get(position).nickName);
            viewHolder.ssidView.setText(wifiList.get(position).socialInfo);
            return convertView;
        }

        private class ItemViewHolder{
            private TextView nameView;
            private TextView ssidView;
            private ImageView rightIcon;
        }
    }
}
