/*
 * Uploads an image by turning it into a bitmap, saving it as JPEG in an app-private file, and
 * sending that file through UploadUtil with the chosen endpoint and cookie. The server's JSON
 * reply becomes an AdResponse. Neither public upload method throws: any exception becomes a
 * response with code -1. Call the setters before uploading.
 */
package com.melrara.wifimaster.Ad.biz.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.melrara.wifimaster.Ad.Config;
import com.melrara.wifimaster.Ad.biz.AdFileUploadService;
import com.melrara.wifimaster.Ad.biz.AdResponse;
import com.melrara.wifimaster.Ad.utils.UploadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AdFileUploadServiceImpl implements AdFileUploadService {

	private static final String TAG = "AdFileUploadService";
	private Context context;
	private String uploadPath;
	private String cookieString;


	public AdFileUploadServiceImpl(Context context) {
		this.context = context;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public void setCookieString(String cookieString) {
		this.cookieString = cookieString;
	}

	@Override
	public AdResponse upload(String filePath) {
		AdResponse response = null;
		try {
			// Reading goes through the content resolver; if decoding yields null, saving fails and
			// the caller gets code -1.
			Uri uri = Uri.fromFile(new File(filePath));
			Bitmap bitmap = decodeUriAsBitmap(uri);
			response = uploadBitmapFile(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			response = error(e.getMessage());
		}
		return response;
	}

	@Override
	public AdResponse upload(Bitmap bitmap) {
		AdResponse r = null;
		try {
			r = uploadBitmapFile(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			r = error(e.getMessage());
		}
		return r;
	}

	private AdResponse uploadBitmapFile(Bitmap bitmap) throws JSONException {
		String uploadFilePath = saveBitmapToFile(bitmap);
		if (uploadFilePath == null) {
			throw new RuntimeException("fail to serialize bitmap");
		}
		File file = new File(uploadFilePath);
		// fall back to the default upload endpoint when none was set
		if (TextUtils.isEmpty(uploadPath)) {
			// Writes the fallback into the field, so later uploads reuse it.
			uploadPath = Config.uploadPath;
		}

		String response = UploadUtil.uploadFile(context,
				file, uploadPath, cookieString);
		if (TextUtils.isEmpty(response)) {
			throw new RuntimeException("fail to upload file");
		}
		return parseResult(response);
	}

	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	private String saveBitmapToFile(Bitmap bitmap) {
		// One fixed file name, deleted and rewritten on every upload.
		final String bitmapFileName = "upload_tmp.jpg";
		String path = null;
		if (bitmap != null) {
			File file = context.getFileStreamPath(bitmapFileName);
			if (file.exists())
				file.delete();
			try {
				FileOutputStream out = context.openFileOutput(bitmapFileName,
						Context.MODE_PRIVATE);
				// Quality 100 is the highest JPEG setting.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Returns null so uploadBitmapFile throws and the caller gets code -1.
				return path;
			}
			path = file.getAbsolutePath();
		}
		return path;
	}

	private AdResponse parseResult(String result) throws JSONException {
		if (result == null) {
			throw new RuntimeException("Ad service response is null");
		}
		AdResponse response = new AdResponse();
		JSONObject object = new JSONObject(result);
		if (object.has("success")) {
			// Maps a true success to 0 and false or non-boolean to -1. Without a "success" key,
			// code stays 0 and data stays null. A missing "result" throws JSONException, which
			// upload turns into code -1.
			response.code = object.optBoolean("success", false)?0:-1;
			response.data = object.getString("result");
		}
		return response;
	}

	private AdResponse error(String err) {
		AdResponse r = new AdResponse();
		r.code = -1;
		// Uses built-in default text when the exception carries no message.
		r.message = err == null ? "上传图片出错" : err;
		return r;
	}
}
