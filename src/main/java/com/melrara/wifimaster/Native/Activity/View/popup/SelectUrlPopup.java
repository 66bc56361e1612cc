/*
 * Shows a popup with two grids of labelled icons over a dimmed activity window, each item built
 * from a Pair of a label and an int array. Both grids report clicks to the same
 * OnItemClickListener. The adapter's item id carries the first number of the array, so the
 * listener can tell items apart without knowing which grid was tapped. Dimming is applied in the
 * constructor and restored by the dismiss listener.
 */
package com.melrara.wifimaster.Native.Activity.View.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melrara.wifimaster.R;

import java.util.ArrayList;

public class SelectUrlPopup extends PopupWindow {

	private GridView grid1;
	private GridView grid2;
	private Button cancelButton;

	private View contentView;
	private Activity activity;

	/**
	 * Each Pair's array must have at least two entries: index 0 is read as the item id and index 1
	 * as the icon resource. Neither list may be null, since getCount reads its size.
	 */
	public SelectUrlPopup(Activity context, AdapterView.OnItemClickListener itemClickListener, ArrayList<Pair<String,int[]>> items1, ArrayList<Pair<String,int[]>> items2){
		super(context);
		
		this.activity = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popup_selecturl, null);
		
		grid1 = (GridView) contentView.findViewById(R.id.popup_grid1);
		grid2 = (GridView) contentView.findViewById(R.id.popup_grid2);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		grid1.setAdapter(new GridAdapter(context, items1));
		grid2.setAdapter(new GridAdapter(context, items2));
		
		// Positions are local to each grid, so the id argument is what distinguishes items across
		// both grids, as long as the callers give distinct ids.
		grid1.setOnItemClickListener(itemClickListener);
		grid2.setOnItemClickListener(itemClickListener);
		
		//设置弹出窗体的View
		setContentView(contentView);
		//设置弹出窗体的宽
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置弹出窗体可获取焦点
		setFocusable(true);
		
		//设置弹出窗体动画效果
		setAnimationStyle(R.style.PopupAnimation);
		//实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0x00000000);
		//设置弹出窗体的背景
		setBackgroundDrawable(dw);
		
		setWindowAlpha(0.3f);
		
		//contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		contentView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Releasing a touch above the top of pop_layout, inside the content view but
				// outside the panel, dismisses the popup. Every touch is consumed.
				int height = contentView.findViewById(R.id.pop_layout).getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}				
				return true;
			}
		});	
		
		// This is set through the plain PopupWindow method, so a later setOnDismissListener call
		// from outside replaces it and the window alpha is then not restored.
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				setWindowAlpha(1.0f);
			}
		});
	}
	
	private void setWindowAlpha(float alpha){
		
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha; //0.0-1.0
		activity.getWindow().setAttributes(lp);
		
	}
	
	
	private class GridAdapter extends BaseAdapter{

		private ArrayList<Pair<String,int[]>> items;
		private Context context;
		
		public GridAdapter(Context context,ArrayList<Pair<String, int[]>> items) {
			this.items = items;
			this.context = context;
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the position itself rather than the Pair; callers that need the data use the
		 * item id.
		 */
		public Object getItem(int position) {
			return position;
		}

		// second holds {id, iconResId}
		public long getItemId(int position) {
			return items.get(position).second[0];
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			GridItemHolder holder = null;
			
			if(convertView == null){
				// Inflated against the parent without attaching, so the grid's layout params
				// apply. The holder is kept in the tag so recycled views can reuse it.
				convertView = LayoutInflater.from(context).inflate(R.layout.popup_grid_item, parent, false);
				holder = new GridItemHolder();
				holder.label = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			}else{
				holder = (GridItemHolder) convertView.getTag();
			}
			
			int[] rid = items.get(position).second;
			holder.icon.setImageResource(rid[1]);
			holder.label.setText(items.get(position).first);
			
			return convertView;
		}
		
	}
	
	private class GridItemHolder{
		public ImageView icon;
		public TextView label;
	}
}
