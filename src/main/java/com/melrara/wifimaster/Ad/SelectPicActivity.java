/*
 * Lets the caller take a photo with the camera or choose one from the gallery, chosen by the
 * selectType extra, and sends back one image file path. Camera shots land in tempFile on external
 * storage. Each chosen image is then either sent to the system crop activity, which writes
 * tempImg, or decoded and rescaled into a private copy through decodeUriAsBitmap and
 * SaveBitmapToFile. onCreate sets cropFlag, the crop size and the aspect values before any picker
 * starts, and onActivityResult reads them. On success the reply has result code 1 with uriPath and
 * callback extras; returnCancel replies with code 2 and only the callback.
 */
package com.melrara.wifimaster.Ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class SelectPicActivity extends Activity implements OnClickListener {

	private static Context mContext = null;
	private static final String TAG = "SelectPicActivity";
	private Intent intent;
	private String picPath;
	private Uri photoUri;
	/**
	 * Both files are built while the instance is constructed, before onCreate runs; the name
	 * carries the time to the second, so a new instance gets a new camera file. If createFilePath
	 * returns null, the File uses the child name alone.
	 */
	private File tempFile = new File(createFilePath(), getPhotoFileName());
	/**
	 * Destination the crop activity writes to; the request 200 branch returns this path. It has
	 * the same name as SaveBitmapToFile's output but lives in another directory.
	 */
	private File tempImg = new File(createFilePath(), "upload_tmp.jpg");

	private String mCallback;
	/**
	 * Requested output size in pixels for the cropper, and the exact target of zoomImg when
	 * cropFlag is 2; onCreate overwrites it from the widthCrop and heightCrop extras.
	 */
	private int mWidthCrop = 120;
	private int mHeightCrop = 80;
	private int mAspectX = 3;
	private int mAspectY = 2;
	/**
	 * 0 shrinks with zoomImgScale, 1 sends the image to the cropper, 2 resizes to exactly
	 * mWidthCrop by mHeightCrop; only request codes 3 and 4 read it, while codes 1 and 2 always
	 * crop.
	 */
	private int cropFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate invoke");

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mContext = this;

		// A non-null bundle means the activity was recreated; it then replies with a cancel
		// instead of opening a second picker.
		if (savedInstanceState == null) {
			Intent intent = this.getIntent();
			int selectType = intent.getIntExtra("selectType", 2);
			mCallback = intent.getStringExtra("callback");
			cropFlag = intent.getIntExtra("cropFlag", 0);
			mWidthCrop = intent.getIntExtra("widthCrop", 120);
			mHeightCrop = intent.getIntExtra("heightCrop", 80);
			Log.e(TAG, "selectType：" + selectType);

			// Must run after the size extras are read, since the aspect ratio is derived from
			// them.
			initAspect(mWidthCrop, mHeightCrop);
			Log.e(TAG, "mAspectX:" + mAspectX + " mAspectY:" + mAspectY);
			// 调用系统相册或拍照功能
			// 获取功能列表中，拍照或者本地相册功能类型
			switch (selectType) {
			// The select type is reused as the request code, so onActivityResult tells the four
			// flows apart by the same numbers 1 to 4.
			case 1:
				// 获取拍照类型
				takePhoto();
				break;
			case 2:
				// 获取本地相册类型
				pickPhoto();
				break;
			case 3:
				// 获取默认拍照类型
				customTakePhoto();
				break;
			case 4:
				// 获取默认相册类型
				customPickPhoto();
				break;
			default:
				// 默认为相册
				pickPhoto();
				break;
			}
		} else {
			Log.e(TAG, "savedInstanceState is not null");
			returnCancel();
			finish();
		}
	}

	// 拍照
	private void takePhoto() {
		// 执行拍照前，应该先判断SD卡是否存在
		String SDState = Environment.getExternalStorageState();
		if (SDState.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			/* 其中Environment.getExternalStorageDirectory()目录用于存储图片 */
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(getApplicationContext(), "内存卡不存在", Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 从相册中取图片
	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 2);
	}

	// 默认拍照
	private void customTakePhoto() {
		// 执行拍照前，应该先判断SD卡是否存在
		String SDState = Environment.getExternalStorageState();
		if (SDState.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			/* 其中Environment.getExternalStorageDirectory()目录用于存储图片 */
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
			startActivityForResult(intent, 3);
		} else {
			Toast.makeText(getApplicationContext(), "内存卡不存在", Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 默认从相册中取图片
	private void customPickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, 4);
	}

	@Override
	protected void onStart() {
		Log.e(TAG, "onStart invoke");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.e(TAG, "onResume invoke");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "onPause invoke");
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG, "onConfigurationChanged invoke");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop invoke");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy invoke");
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity ends it; the caller then gets the last result set,
		// or RESULT_CANCELED if none was set.
		this.finish();
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.e(TAG, TAG + " onActivityResult requestCode:" + requestCode
				+ " resultCode:" + resultCode);
		switch (requestCode) {
		case 1:
			if (resultCode != Activity.RESULT_OK || tempFile == null) {
				returnCancel();
				finish();
				break;
			}
			// tempFile's name always ends in .jpg, so this flow goes on to the cropper, and the
			// request 200 branch supplies the final path.
			picPath = tempFile.toString();
			if (picPath != null
					&& (picPath.endsWith(".png") || picPath.endsWith(".PNG")
							|| picPath.endsWith(".jpg") || picPath
								.endsWith(".JPG"))) {
				startPhotoZoom(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(getApplicationContext(), "选择图片文件不正确",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 2: // 调用相册时
			if (resultCode == Activity.RESULT_OK) {
				// The gallery's content Uri goes straight to the cropper without being resolved to
				// a file path.
				startPhotoZoom(data.getData());
			} else {
				returnCancel();
				finish();
			}
			break;
		case 3: // 调用默认拍照
			if (resultCode == Activity.RESULT_OK) {
				if (tempFile == null) {
					returnCancel();
					finish();
				}
				picPath = tempFile.toString();
				if (picPath != null
						&& (picPath.endsWith(".png") || picPath.endsWith(".PNG")
								|| picPath.endsWith(".jpg") || picPath
									.endsWith(".JPG"))) {
					Uri uri = Uri.fromFile(tempFile);
					Log.e(TAG, "tempFile: " + tempFile);
					if (cropFlag == 1) { // 拍照后剪切
						startPhotoZoom(uri);
						return;
					}

					// uriPath starts as the raw camera file, so that file is returned when
					// cropFlag is neither 0 nor 2, or when shrinking fails.
					String uriPath = picPath;
					if (cropFlag == 0) { // 拍照后不剪切，缩小
						uriPath = zoomImgScale(uri);
						if (uriPath == null) {
							uriPath = picPath;
						}
					}
					if (cropFlag == 2) { // 拍照后不剪切，直接缩放到规定大小
						// Unlike the cropFlag 0 branch, a null from zoomImg is passed back as it
						// is.
						uriPath = zoomImg(uri, mWidthCrop, mHeightCrop);
					}
					Log.e(TAG, "uriPath: " + uriPath);
					Intent _data = new Intent();
					// Code 1 is this activity's own success code, not RESULT_OK; the caller reads
					// uriPath for the file and callback to match the request.
					_data.setDataAndType(uri, "image/*");
					_data.putExtra("uriPath", uriPath);
					_data.putExtra("callback", mCallback);
					setResult(1, _data);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "选择图片文件不正确",
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				returnCancel();
				finish();
			}
			break;
		case 4: // 调用相册时
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				Log.e(TAG, "cropFlag: " + cropFlag);
				if (cropFlag == 1) { // 剪切
					startPhotoZoom(uri);
				} else {
					// A gallery result is a content Uri, so the file path is looked up in
					// MediaStore before rescaling; if no path is found, the reply is a cancel.
					String uriPath = getPicturePath(uri);
					if (uriPath != null) {
						if (cropFlag == 0) {
							uriPath = zoomImgScale(Uri.fromFile(new File(
									uriPath)));
						}

						if (cropFlag == 2) { // 直接缩放到规定大小
							uriPath = zoomImg(Uri.fromFile(new File(uriPath)),
									mWidthCrop, mHeightCrop);
						}
						// The incoming gallery intent is reused, so its data Uri still names the
						// original picture while uriPath names the rescaled copy.
						data.putExtra("uriPath", uriPath);
						data.putExtra("callback", mCallback);
						setResult(1, data);
					} else {
						returnCancel();
					}
					finish();
				}
			} else {
				returnCancel();
				finish();
			}
			break;
		case 200: // 调用剪切功能时
			if (resultCode == Activity.RESULT_OK) {
				Log.e(TAG, "resultCode1::" + resultCode);
				// The cropper writes to tempImg because EXTRA_OUTPUT is set and return-data is
				// false, so the path comes from tempImg rather than from data, which may be null.
				data = data == null ? new Intent() : data;
				data.putExtra("uriPath", tempImg.toString());
				data.putExtra("callback", mCallback);
				setResult(1, data);
				finish();
			} else {
				Log.e(TAG, "resultCode2::" + resultCode);
				returnCancel();
				finish();
			}
			break;
		}
	}

	/**
	 * Result code 2 means cancel; the callback extra still goes back so the caller knows which
	 * request ended.
	 */
	private void returnCancel() {
		Intent _data = new Intent();
		_data.putExtra("callback", mCallback);
		setResult(2, _data);
	}

	/**
	 * Reads the DATA column of the first row; a null cursor or an empty result throws inside the
	 * try, so the method returns null.
	 */
	private String getPicturePath(Uri uri) {
		String uriPath = null;
		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, filePathColumn,
					null, null, null);
			cursor.moveToFirst();
			uriPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
			cursor.close();
			Log.e(TAG, "uriPath: " + uriPath);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "uriPath Exception: " + e.getMessage());
		}

		return uriPath;
	}

	/**
	 * Scales each axis on its own, so the output is exactly newWidth by newHeight and may be
	 * stretched: 1200x800 to 120x80 gives 0.1 on both axes, but 1000x1000 to 120x80 gives 0.12 and
	 * 0.08.
	 */
	public String zoomImg(Uri uri, int newWidth, int newHeight) {

		Bitmap bitMap = decodeUriAsBitmap(uri);
		if (bitMap == null) {
			return null;
		}
		int width = bitMap.getWidth();
		int height = bitMap.getHeight();
		int size = bitMap.getByteCount();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Log.e(TAG, "zoomImg size:" + size + " width:" + width + " height:"
				+ height + " newWidth:" + newWidth + " newHeight:" + newHeight);

		// create a matrix object
		Matrix matrix = new Matrix();
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitMap, 0, 0, width, height,
				matrix, true);
		String tempPath = SaveBitmapToFile(resizedBitmap);
		return tempPath;
	}

	public String zoomImgScale(Uri uri) {
		Bitmap bitMap = decodeUriAsBitmap(uri);
		if (bitMap == null) {
			return null;
		}
		int width = bitMap.getWidth();
		int height = bitMap.getHeight();
		int size = bitMap.getByteCount();

		float scaleWidth = 1.0f;
		float scaleHeight = 1.0f;
		float scale = 1f;
		// The short side is divided by 270 with integer division before the float assignment: a
		// 4000x3000 shot gives 11, so it is shrunk by min(0.24, 0.18) = 0.18 to 720x540, while a
		// short side under 540 gives 0 or 1 and the factor stays 1.
		if (width > height) {
			scale = height / 270; // 根据要配置的图片宽度做个缩放比例要求
			if (scale >= 2) { // 缩放比大于2才考虑图片进行压缩

				// Both axes take one factor, so a resized image keeps its ratio and fits within
				// 960x540 (540x960 for portrait).
				scaleWidth = scaleHeight = Math.min(((float) 960) / width, ((float) 540) / height);
			}
		} else {
			// Square images also take this branch: 1080x1080 gives 4 and a factor of min(0.5,
			// 0.89) = 0.5, giving 540x540.
			scale = width / 270;
			if (scale >= 2) { // 缩放比大于2才考虑图片进行压缩

				scaleWidth = scaleHeight = Math.min(((float) 540) / width, ((float) 960) / height);
			}

		}

		Log.e(TAG, "zoomImg size:" + size + " width:" + width + " height:"
				+ height + " scale:" + scale);

		// create a matrix object
		Matrix matrix = new Matrix();
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);

		// With a factor of 1 the image is still re-encoded and written, so on success the path
		// names the private copy and not the input file.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitMap, 0, 0, width, height,
				matrix, true);
		String tempPath = SaveBitmapToFile(resizedBitmap);
		return tempPath;
	}

	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		// The stream is closed by try-with-resources; data that cannot be decoded makes
		// decodeStream return null, which callers treat as failure.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * Writes JPEG at quality 100 into the app's private files directory, so each call overwrites
	 * the previous result; returns the absolute path, or null for a null bitmap or a failed write.
	 */
	public String SaveBitmapToFile(Bitmap bitmap) {

		String fileName = "upload_tmp.jpg";
		String tempPath = null;
		if (bitmap != null) {
			// getFileStreamPath and openFileOutput resolve the same private file, so the path
			// returned matches the file written.
			File myCaptureFile = getFileStreamPath(fileName);
			if (myCaptureFile.exists()) {
				myCaptureFile.delete();
			}
			FileOutputStream out;
			try {
				out = openFileOutput(fileName, MODE_PRIVATE);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				return tempPath;
			}
			tempPath = myCaptureFile.getAbsolutePath();
		} else {
			tempPath = null;
		}
		return tempPath;

	}

	// 剪切图片
	private void startPhotoZoom(Uri uri) {
		// If no app handles the crop action, startActivityForResult throws and the request ends as
		// a cancel.
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 设置裁剪
			intent.putExtra("crop", "true");
			// aspectX , aspectY :截图框的宽和高比例
			intent.putExtra("aspectX", mAspectX);
			intent.putExtra("aspectY", mAspectY);

			// outputX , outputY ：裁剪图片宽高 输出格式
			intent.putExtra("outputX", mWidthCrop);
			intent.putExtra("outputY", mHeightCrop);

			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// The cropper returns no bitmap in the intent; it writes to the EXTRA_OUTPUT file
			// instead.
			intent.putExtra("return-data", false);

			// Deleting the old crop file stops an earlier result from sitting at that path before
			// the new crop writes there.
			if (tempImg.exists()) { // 判断，如果存在剪切文件，先删除
				tempImg.delete();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImg));
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, 200);
		} catch (Exception ae) {
			Log.e(TAG, "Exception3：" + ae.getMessage());
			ae.printStackTrace();
			returnCancel();
			finish();
		}
	}

	/**
	 * Makes a temp directory under the external storage root (the result of mkdir is not checked)
	 * and returns its path, or null if an exception is thrown.
	 */
	public String createFilePath() {
		String datapath;
		try {
			File rootFile = new File(Environment.getExternalStorageDirectory(),
					"/temp");
			if (!rootFile.exists()) {
				Log.e(TAG, "rootFile is not exist");
				rootFile.mkdir();
			}
			datapath = rootFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return datapath;

	}

	/** 使用系统当前日期加以调整作为照片的名称 */
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quotes keep IMG as literal text; names only change once a second, so two calls in
		// the same second give the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	public void initAspect(int width, int height) {
		// A zero height would divide by zero below, so it falls back to 3:2, as the default 120x80
		// does. Otherwise 200x100 gives aspectX round(20.0) = 20 with aspectY 10, and 100x300
		// gives round(3.33) = 3, or 3:10.
		if (height == 0 || (width == 120 && height == 80)) {
			mAspectX = 3;
			mAspectY = 2;
			return;
		}
		
		float f = (float)width / (float)height;  
		Log.e(TAG, "rate:" + f);
		mAspectX = (new BigDecimal(10 * f).setScale(0, BigDecimal.ROUND_HALF_UP)).intValue();  
		mAspectY = 10;
	}

}
