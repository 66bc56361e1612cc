/*
 * Shows a popup offering personal Wi-Fi, business Wi-Fi and cancel over a dimmed activity window.
 * One shared click handler dismisses the popup for every button. It passes the clicked view to the
 * caller's listener only for the two choices. Dimming is applied at construction and on each show,
 * and restored on dismiss.
 */
package com.melrara.wifimaster.Native.Activity.View.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melrara.wifimaster.R;

public class SelectWifiTypePopup extends PopupWindow {

	private Button personalWifiButton;
	private Button businessWifiButton;
	private Button cancelButton;
	private View contentView;
	private Activity activity;

	public SelectWifiTypePopup(Activity context, final View.OnClickListener listener){
		super(context);
		
		this.activity = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popup_select_wifi_type, null);
		
		personalWifiButton = (Button) contentView.findViewById(R.id.btn_personal_wifi);
		businessWifiButton = (Button) contentView.findViewById(R.id.btn_business_wifi);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes before the callback, so the listener runs with the popup already
				// closing. Cancel is filtered out by identity, and a null listener is allowed.
				dismiss();
				if (v != cancelButton && listener != null) {
					listener.onClick(v);
				}
			}
		};
		personalWifiButton.setOnClickListener(clickListener);
		businessWifiButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		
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
		
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Restores full window opacity whenever the popup closes, whether by a button or
				// an outside touch.
				setWindowAlpha(1.0f);
			}
		});
	}
	
	private void setWindowAlpha(float alpha){
		
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha; //0.0-1.0
		activity.getWindow().setAttributes(lp);
		
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff,
			int gravity) {
		// The show overrides dim the window again, so a popup shown a second time after dismissal
		// is dimmed once more.
		setWindowAlpha(0.3f);
		super.showAsDropDown(anchor, xoff, yoff, gravity);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x,
			int y) {
		setWindowAlpha(0.3f);
		super.showAtLocation(parent, gravity, x, y);
	}

}
