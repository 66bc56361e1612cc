package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbebex.scan.ui.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The merchant page, the five authentication steps and the coupon scan. */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        BackendServer.start();
        WifiMasterApplication.getInstance().onAppReady();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        System.clearProperty("wifimaster.camera");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Map<String, String> lastTo(String url) {
        String path = Uri.parse(url).getPath();
        for (int i = BackendServer.requests().size() - 1; i >= 0; i--) {
            if (BackendServer.requests().get(i).path.equals(path)) {
                return BackendServer.requests().get(i).fields;
            }
        }
        return null;
    }

    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScannedCouponCodeIsSentToTheServer() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("COUPON-42", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "coupon.png");
        ImageIO.write(image, "png", picture);
        System.setProperty("wifimaster.camera", picture.getPath());

        ScanCouponActivity coupon = Robolectric.buildActivity(ScanCouponActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(coupon).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(),
                coupon.getPackageManager().resolveActivity(scan, 0).activityInfo.name);

        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).setup();
        ViewGroup preview = capture.get().findViewById(R.id.preview_view_layout);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitFor(() -> capture.get().isFinishing());
        Intent result = shadowOf(capture.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        assertEquals("COUPON-42", result.getStringExtra("QR_CODE"));

        int asked = BackendServer.requests().size();
        shadowOf(coupon).receiveResult(scan, Activity.RESULT_OK, result);
        waitFor(coupon::isFinishing);
        assertEquals(Uri.parse(AppConstants.SHOP_API_URL).getPath(), BackendServer.requests().get(asked).path);
        assertEquals("无法识别的请求", toast());
    }
}
