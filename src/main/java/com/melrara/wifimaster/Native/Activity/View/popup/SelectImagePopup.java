/*
 * Shows a popup with take-photo, pick-photo and cancel buttons over a dimmed activity window, and
 * forwards the two photo buttons to the caller's click listener. When the host is a
 * FragmentActivity, each photo click first requests camera permission through PermissionHelper and
 * is forwarded only if it is granted. Dimming is applied in the constructor and on each show. An
 * internal dismiss listener restores the dimming and then calls any listener set from outside.
 */
package com.melrara.wifimaster.Native.Activity.View.popup;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.melrara.wifimaster.R;
import com.melrara.wifimaster.util.PermissionHelper;

public class SelectImagePopup extends PopupWindow {

	private Button pickPhotoButton;
	private Button takePhotoButton;
	private Button cancelButton;
	private View contentView;
	private Activity activity;

	private PermissionHelper permissionHelper;

	private OnDismissListener dismissListener;

	public SelectImagePopup(Activity context, final View.OnClickListener listener){
		super(context);
		
		this.activity = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popup_selectimg, null);
		
		takePhotoButton = (Button) contentView.findViewById(R.id.btn_take_photo);
		pickPhotoButton = (Button) contentView.findViewById(R.id.btn_pick_photo);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
			}
		});

		// Without a FragmentActivity there is no PermissionHelper, so the buttons call the
		// listener directly with no permission request.
		if (context instanceof FragmentActivity) {
			permissionHelper = new PermissionHelper((FragmentActivity)context);
			// 两个按钮都需先获得相机权限
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The clicked view is captured so the caller can tell which button was pressed
					// once the permission result arrives.
					permissionHelper.requestPermissionsWithCallback(new PermissionHelper.PermissionCallback() {
						@Override
						public void onResult(boolean granted) {
							if (granted) {
								listener.onClick(view);
							}
						}
					}, new String[] {Manifest.permission.CAMERA});
				}
			};
			pickPhotoButton.setOnClickListener(clickListener);
			takePhotoButton.setOnClickListener(clickListener);

		} else {
			pickPhotoButton.setOnClickListener(listener);
			takePhotoButton.setOnClickListener(listener);
		}
		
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
		
		// Dims the host window at construction, not only when the popup is shown.
		setWindowAlpha(0.3f);
		
		//contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		contentView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// Releasing a touch above the top of pop_layout, inside the content view but
				// outside the panel, dismisses the popup. Returning true consumes every touch on
				// the content view.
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
		
		// This goes through super because this class overrides setOnDismissListener to only store
		// the outer listener. The alpha is restored first, then the outer listener runs.
		super.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				setWindowAlpha(1.0f);
				if (dismissListener!=null) {
					dismissListener.onDismiss();
				}
			}
		});
	}
	
	private void setWindowAlpha(float alpha){
		
		// The alpha applies to the whole activity window: 0.3 while the popup is shown and 1.0
		// after it closes.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha; //0.0-1.0
		activity.getWindow().setAttributes(lp);
		
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff,
			int gravity) {
		setWindowAlpha(0.3f);
		super.showAsDropDown(anchor, xoff, yoff, gravity);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x,
			int y) {
		setWindowAlpha(0.3f);
		super.showAtLocation(parent, gravity, x, y);
	}

	// 内部已注册dismiss监听，外部监听在其中回调
	@Override
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.dismissListener = onDismissListener;
	}
}
