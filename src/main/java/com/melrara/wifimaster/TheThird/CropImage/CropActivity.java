package com.melrara.wifimaster.TheThird.CropImage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrara.wifimaster.Base.BaseActivity;
import com.melrara.wifimaster.R;

/**
 * Crops the picture at the extra "path" to the square the screen shows (its middle), and returns the cropped
 * file's path in the extra "img".
 */
public class CropActivity extends BaseActivity {

    /** the side of the cropped picture */
    private static final int OUTPUT_SIDE = 400;

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        bitmap = CropImageUtils.decode(getIntent().getStringExtra("path"), OUTPUT_SIDE * 2);
        if (bitmap == null) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.img_crop_preview)).setImageBitmap(bitmap);

        findViewById(R.id.btn_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_crop_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String img = crop();
                if (img == null) {
                    Toast.makeText(CropActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("img", img));
                finish();
            }
        });
    }

    /** the middle square of the picture, scaled down to OUTPUT_SIDE, saved as a new file */
    private String crop() {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        if (side > OUTPUT_SIDE) {
            square = Bitmap.createScaledBitmap(square, OUTPUT_SIDE, OUTPUT_SIDE, true);
        }
        return CropImageUtils.save(square, 90, "crop_");
    }
}
