/*
 * Exercises the hotspot editor and the screens it launches under Robolectric, with a local
 * back-end server for each test and camera, storage and location permissions granted up front. The
 * editor is given a hotspot that cachedHotspot writes into the cache and reads back, so it has
 * been parsed by the app's own cache code. Child screens are never started automatically: a test
 * takes the intent the screen sent for a result, builds the target activity from it with open(),
 * drives it, and hands its result intent back with receiveResult. Saves and uploads are awaited
 * with waitFor and then checked through the server's recorded requests, the editor's private
 * wifiInfo field and the latest toast.
 */
package com.melrara.wifimaster.Native.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrara.wifimaster.Base.AppConstants;
import com.melrara.wifimaster.Base.WifiMasterApplication;
import com.melrara.wifimaster.Native.Activity.View.dialog.MerchantCategoryDialog;
import com.melrara.wifimaster.Native.Struct.BrandCategory;
import com.melrara.wifimaster.Native.Struct.TWifiInfo;
import com.melrara.wifimaster.Native.Struct.UserSettings;
import com.melrara.wifimaster.Native.data.api.CacheDao;
import com.melrara.wifimaster.Native.data.api.DataInterface;
import com.melrara.wifimaster.R;
import com.melrara.wifimaster.Singletons;
import com.melrara.wifimaster.TheThird.CropImage.CropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The hotspot editor opened on a hotspot of the own-hotspot cache, the screens it opens (text editor, crop, map,
 * authentication) run on the intents it sends, and saves and uploads going to the back end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditHotspotTest {

    /**
     * Application context, used for the cache DAO, the picture file and the intents.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        WifiMasterApplication.getInstance().onAppReady();
        // Granted before any screen is built, so the photo and location flows go on without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of a 20 ms real sleep followed by a main-looper drain, about 8 s in
        // all, before the final assert fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** the URL the stand-in answered for the last uploaded image */
    private static String uploadedUrl() {
        String url = null;
        // Walks every recorded request in order and keeps the last url field seen, so a later
        // upload replaces an earlier one's URL; it fails if no request carried one.
        for (BackendServer.Request request : BackendServer.requests()) {
            url = request.fields.containsKey("url") ? request.fields.get("url") : url;
        }
        assertNotNull(url);
        return url;
    }

    /** the hotspot the editor holds: what its save sends */
    private static TWifiInfo edited(EditAPInfoActivity editor) throws Exception {
        // Read by reflection because the editor keeps the hotspot in a private field; this name
        // must match that field.
        Field field = EditAPInfoActivity.class.getDeclaredField("wifiInfo");
        field.setAccessible(true);
        return (TWifiInfo) field.get(editor);
    }

    /** Robolectric's spinner reports a selection at once; Android's does so at the next layout, as the map expects */
    @Implements(AbsSpinner.class)
    public static class LayoutSpinner extends ShadowAbsSpinner {
        @RealObject
        AbsSpinner spinner;

        @Implementation
        protected void setSelection(int position) {
            // Calls the framework's own AbsSpinner.setSelection, skipping ShadowAbsSpinner's
            // version of it.
            reflector(Direct.class, spinner).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setSelection(int position);
        }
    }

    private TWifiInfo cachedHotspot() {
        // One entry keyed ap1. The name, type, region codes, address and homepage in this JSON are
        // what the first test expects to see on the editor.
        ArrayList<Pair<String, String>> aps = new ArrayList<>();
        aps.add(new Pair<>("ap1", "{\"\":\"ap1\",\"ssid\":\"Cafe\",\"name\":\"小店\",\"storeType\":\"3\","
                + "\"provinceCode\":\"440000\",\"cityCode\":\"440300\",\"areaCode\":\"440305\",\"address\":\"科技园1号\","
                + "\"latitude\":\"22.54\",\"longitude\":\"113.95\",\"homePage\":\"http://www.dianping.com/shop/1\",\"socialType\":\"5\"}"));
        // Saved through CacheDao and loaded back through DataInterface, so the hotspot comes from
        // the same path the app reads its cached hotspots from.
        new CacheDao(context).saveApList(aps);
        // get(0) relies on the single saved entry being the first one loaded.
        return DataInterface.getInstance(context).loadCachedWifiInfo().get(0);
    }

    private EditAPInfoActivity openEditor() {
        Intent intent = new Intent(context, EditAPInfoActivity.class).putExtra(AppConstants.EXTRA_WIFI_INFO, cachedHotspot());
        return Robolectric.buildActivity(EditAPInfoActivity.class, intent).setup().get();
    }

    /** starts the activity of the intent the caller sent for a result */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks the target class first, so a wrong launch fails here rather than later as a
        // missing view.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private File picture() throws Exception {
        // A blank 600×400 bitmap written as a real JPEG at quality 90, so the crop screen gets a
        // file it can decode; an earlier file of that name is overwritten.
        File file = new File(context.getCacheDir(), "shop.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** picks from the gallery through the photo popup, which answers uri: the crop screen's intent */
    private static Intent pick(Activity screen, Uri uri) {
        // The photo popup must already be open, from a click on the screen's photo row; its pick
        // button starts a chooser for a result.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The chooser is answered with uri as its data; the screen reacts by starting the crop
        // screen for a result, and that intent is returned.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** picks the picture from the gallery through the photo popup and crops it: the cropped file's path */
    private String pickAndCrop(Activity screen) throws Exception {
        File picture = picture();
        Intent crop = pick(screen, Uri.fromFile(picture));
        // The crop intent carries the picture's file path, so the file uri was resolved back to
        // that path.
        assertEquals(picture.getPath(), crop.getStringExtra("path"));
        CropActivity cropper = open(CropActivity.class, crop);
        cropper.findViewById(R.id.btn_crop_ok).performClick();
        // The crop result carries the cropped file's path under "img"; delivering it to the screen
        // is what makes the screen take the new picture.
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, cropped);
        return cropped.getStringExtra("img");
    }

    @Test
    public void theEditorShowsTheHotspotAndSavesTheEditedFields() throws Exception {
        EditAPInfoActivity editor = openEditor();
        // The title is the ssid followed by a fixed suffix, and the address joins province, city
        // and district names from the cached codes with the street address.
        assertEquals("Cafe设置", text(editor, R.id.txt_toolbar_title));
        assertEquals("小店", text(editor, R.id.txt_apinfo_name));
        assertEquals("生活服务", text(editor, R.id.txt_apinfo_type));
        assertEquals("广东省深圳市南山区科技园1号", text(editor, R.id.txt_apinfo_address));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.img_apinfo_social).getVisibility());

        // Choosing the first row of the type dialog shows the new type at once; after the save the
        // held hotspot has storeType 1.
        editor.findViewById(R.id.layout_apinfo_type).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.listview_dialog_choose_type);
        shadowOf(types).performItemClick(0);
        assertEquals("餐饮美食", text(editor, R.id.txt_apinfo_type));

        editor.findViewById(R.id.txt_toolbar_right).performClick();
        // The save reaches the server, which does not accept it: the failure toast shows and the
        // editor stays open, yet the edited fields stay in the held hotspot.
        waitFor(() -> "修改失败".equals(toast()));
        assertEquals(1, edited(editor).storeType);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aNewlySharedHotspotWithoutAHomepageOpens() {
        // A hotspot with only an ssid: setup must cope with every other field empty, and without a
        // homepage the social icon is hidden.
        TWifiInfo shared = new TWifiInfo();
        shared.ssid = "Home";
        EditAPInfoActivity editor = Robolectric.buildActivity(EditAPInfoActivity.class,
                new Intent(context, EditAPInfoActivity.class).putExtra(AppConstants.EXTRA_WIFI_INFO, shared)).setup().get();
        assertEquals("Home设置", text(editor, R.id.txt_toolbar_title));
        assertEquals(View.GONE, editor.findViewById(R.id.img_apinfo_social).getVisibility());
    }

    @Test
    public void theNameComesBackFromTheTextEditorChecked() {
        EditAPInfoActivity editor = openEditor();
        editor.findViewById(R.id.layout_apinfo_name).performClick();
        // The name is edited in EditTextActivity, opened for a result; the editor passes the
        // title, the current name and the input hint.
        Intent editName = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditTextActivity textEditor = open(EditTextActivity.class, editName);
        EditText field = textEditor.findViewById(R.id.edit_commonedit_content);
        assertEquals("热点名称", text(textEditor, R.id.txt_toolbar_title));
        assertEquals("小店", field.getText().toString());
        assertEquals("最多20个字符，不包括特殊字符", text(textEditor, R.id.txt_commonedit_inputhint));

        // A name with quotes is refused, so back does not finish; a name with spaces around it is
        // accepted and comes back trimmed.
        field.setText("小店\"1\"");
        textEditor.onBackPressed();
        assertFalse(textEditor.isFinishing());
        field.setText(" 新店名 ");
        textEditor.onBackPressed();
        assertTrue(textEditor.isFinishing());
        shadowOf(editor).receiveResult(editName, Activity.RESULT_OK, shadowOf(textEditor).getResultIntent());
        assertEquals("新店名", text(editor, R.id.txt_apinfo_name));
    }

    @Test
    public void aPickedPictureIsCroppedShownAndUploadedAsTheLogo() throws Exception {
        EditAPInfoActivity editor = openEditor();
        editor.findViewById(R.id.layout_apinfo_head).performClick();
        String cropped = pickAndCrop(editor);
        assertTrue(new File(cropped).length() > 0);
        ImageView logo = editor.findViewById(R.id.img_apinfo_head);
        // The logo is shown asynchronously, so the test waits until the image view holds a bitmap.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);

        // Saving first uploads the cropped logo; the URL the server answered becomes the hotspot's
        // logo even though the save itself then fails.
        editor.findViewById(R.id.txt_toolbar_right).performClick();
        waitFor(() -> "修改失败".equals(toast()));
        assertTrue(uploadedUrl().startsWith(AppConstants.SERVER_URL));
        assertEquals(uploadedUrl(), edited(editor).logo);
    }

    @Test
    @Config(shadows = LayoutSpinner.class)
    public void theMapReturnsARegionPickedFromTheShippedDatabase() {
        EditAPInfoActivity editor = openEditor();
        editor.findViewById(R.id.layout_apinfo_address).performClick();
        // After the idle exactly one activity was started for a result, and it is the map: the
        // second poll is null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        TencentMapActivity map = open(TencentMapActivity.class, pick);
        Spinner province = map.findViewById(R.id.spinner_province);
        Spinner city = map.findViewById(R.id.spinner_city);
        Spinner area = map.findViewById(R.id.spinner_area);
        // The map preselects the hotspot's region codes in the spinners, using the shipped region
        // database.
        assertEquals("广东省", province.getSelectedItem());
        assertEquals("深圳市", city.getSelectedItem());
        assertEquals("南山区", area.getSelectedItem());

        // Choosing the third province refills the city spinner; the 100 ms idle lets the
        // layout-time selection callbacks run in turn, so the city list is the new province's by
        // the assert.
        province.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("杭州市", "宁波市"), Arrays.asList(city.getItemAtPosition(0), city.getItemAtPosition(1)));
        // With the province changed, the first city stays selected and the second district is
        // picked, which gives the codes 330000, 330100 and 330106 checked below.
        area.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) map.findViewById(R.id.edit_map_address)).setText("文三路90号");
        map.findViewById(R.id.btn_map_save).performClick();

        Intent result = shadowOf(map).getResultIntent();
        TWifiInfo picked = (TWifiInfo) result.getSerializableExtra(AppConstants.EXTRA_WIFI_INFO);
        assertEquals("330000", picked.provinceCode);
        assertEquals("330100", picked.cityCode);
        assertEquals("330106", picked.areaCode);
        // Handing the map's result to the editor rebuilds the address from the new names and the
        // typed street.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("浙江省杭州市西湖区文三路90号", text(editor, R.id.txt_apinfo_address));
    }

    @Test
    @Config(shadows = LayoutSpinner.class)
    public void theMapLocatesAHotspotWithoutAnAddressAndBackAsksToSave() {
        TWifiInfo shared = new TWifiInfo();
        shared.ssid = "Home";
        Intent intent = new Intent(context, TencentMapActivity.class).putExtra(AppConstants.EXTRA_WIFI_INFO, shared);
        // without a position the region is picked by hand; with one the address parts stay unknown
        for (String position : new String[] {null, "22.54,113.95"}) {
            if (position != null) {
                System.setProperty("wifimaster.location", position);
            }
            try {
                TencentMapActivity map = Robolectric.buildActivity(TencentMapActivity.class, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // After the idle no dialog is showing and the address field is empty in both
                // rounds.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals("", ((EditText) map.findViewById(R.id.edit_map_address)).getText().toString());
                // Back asks about unsaved data even though nothing was typed, so leaving the map
                // with a new hotspot always needs a confirmation.
                map.onBackPressed();
                assertEquals("当前数据已经修改，还未保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            } finally {
                System.clearProperty("wifimaster.location");
            }
        }
    }

    @Test
    public void theHomepageLinkIsPickedCheckedAndPreviewed() {
        EditAPInfoActivity editor = openEditor();
        editor.findViewById(R.id.layout_apinfo_pvimg).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The homepage dialog opens filled with the cached homepage; its neutral button opens the
        // platform popup.
        assertEquals("http://www.dianping.com/shop/1", ((EditText) edit.findViewById(R.id.txt_dialog_editplatform)).getText().toString());
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow platforms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = platforms.getContentView().findViewById(R.id.popup_grid2);
        // Choosing the third platform reopens the dialog, so the latest dialog is read again.
        shadowOf(grid).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText url = edit.findViewById(R.id.txt_dialog_editplatform);
        url.setText("http://www.dianping.com/shop/2");
        // A URL of another site is refused and the dialog stays open; a URL that fits the chosen
        // platform is accepted and closes it.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(edit.isShowing());
        url.setText("http://i.meituan.com/shop/2");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(edit.isShowing());

        editor.findViewById(R.id.btn_apinfo_preview).performClick();
        Intent web = shadowOf(editor).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The preview URL joins the web host and page with ssid, store name, location and
        // homepage, each URI-encoded; logo is empty because no logo was uploaded.
        assertEquals(AppConstants.getWebHost() + "/dist/view/h5_preview.html?ssid=Cafe&store_name=" + Uri.encode("小店")
                + "&location=" + Uri.encode("广东省深圳市南山区科技园1号") + "&homepage=http%3A%2F%2Fi.meituan.com%2Fshop%2F2&logo=",
                web.getStringExtra(AppConstants.EXTRA_WEB_URL));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The preview page is opened with its toolbar hidden.
        assertEquals(View.GONE, page.findViewById(R.id.layout_toolbar).getVisibility());
    }

    @Test
    public void authenticationSubmitsTheVenueNameAndAPhoto() throws Exception {
        TWifiInfo hotspot = cachedHotspot();
        // The auth status comes from the same cache as the hotspot, as the editor would pass it.
        Intent intent = new Intent(context, WifiAuthActivity.class).putExtra(AppConstants.EXTRA_WIFI_INFO, hotspot)
                .putExtra("authStatus", DataInterface.getInstance(context).getCachedAuthStatus(hotspot.apId));
        WifiAuthActivity auth = Robolectric.buildActivity(WifiAuthActivity.class, intent).setup().get();
        assertEquals("Cafe", text(auth, R.id.txt_apauth_name));

        // Saving without a photo fails at once with a toast; the photo is required.
        auth.findViewById(R.id.btn_apauth_save).performClick();
        waitFor(() -> "未选择图片，资料提交失败".equals(toast()));

        auth.findViewById(R.id.layout_apauth_name).performClick();
        Intent editName = shadowOf(auth).getNextStartedActivityForResult().intent;
        EditTextActivity textEditor = open(EditTextActivity.class, editName);
        ((EditText) textEditor.findViewById(R.id.edit_commonedit_content)).setText("小店");
        textEditor.onBackPressed();
        assertFalse(textEditor.isFinishing());
        ((EditText) textEditor.findViewById(R.id.edit_commonedit_content)).setText("深圳小店");
        textEditor.onBackPressed();
        shadowOf(auth).receiveResult(editName, Activity.RESULT_OK, shadowOf(textEditor).getResultIntent());
        assertEquals("深圳小店", text(auth, R.id.txt_apauth_name));

        auth.findViewById(R.id.img_apauth_picker).performClick();
        pickAndCrop(auth);
        auth.findViewById(R.id.btn_apauth_save).performClick();
        // With a photo the save uploads it first, gets back a URL on the server host, and then
        // reports the submission as failed.
        waitFor(() -> "资料提交失败".equals(toast()));
        assertTrue(uploadedUrl().startsWith(AppConstants.SERVER_URL));

        UserSettings rejected = new UserSettings();
        rejected.status = UserSettings.STATUS_REJECTED;
        rejected.reason = "照片不清晰";
        // putExtra replaces authStatus in the same intent, so only the status differs from the
        // first launch.
        auth = Robolectric.buildActivity(WifiAuthActivity.class, intent.putExtra("authStatus", rejected)).setup().get();
        // A rejected status hides the form and shows the reason; the OK button brings the form
        // back.
        assertEquals(View.GONE, auth.findViewById(R.id.layout_wifi_auth).getVisibility());
        assertEquals("照片不清晰", text(auth, R.id.txt_wifiauth_doing_reason));
        auth.findViewById(R.id.btn_wifiauth_doing_ok).performClick();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.layout_wifi_auth).getVisibility());
    }

    /** the phone's media store after the picked picture was deleted: no row */
    public static class EmptyMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id", "_data"});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aDownloadPicksItsFileAndAPictureWithoutARowPicksNoPath() throws Exception {
        // The downloads provider is registered with the DocumentsContract provider interface
        // filter, so DocumentsContract treats its uris as document uris.
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        shadowOf(context.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The media authority is served by EmptyMediaStore for the second pick.
        Robolectric.setupContentProvider(EmptyMediaStore.class, "media");

        EditAPInfoActivity editor = openEditor();
        editor.findViewById(R.id.layout_apinfo_head).performClick();
        File picture = picture();
        // A downloads document whose id has the raw: prefix followed by the path: the crop intent
        // gets exactly that path.
        Uri download = DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + picture.getPath());
        assertEquals(picture.getPath(), pick(editor, download).getStringExtra("path"));

        editor.findViewById(R.id.layout_apinfo_head).performClick();
        // A media uri with no row behind it leaves the crop intent without a path.
        assertNull(pick(editor, Uri.parse("content://media/external/images/media/42")).getStringExtra("path"));
    }

    @Test
    public void thePreviewListsTheHotspotBeforeFourSamples() {
        TWifiInfo hotspot = cachedHotspot();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(context, PreviewActivity.class).putExtra(AppConstants.EXTRA_WIFI_INFO, hotspot)).setup().get();
        assertEquals("小店", text(preview, R.id.txt_preview_name));
        ListView list = preview.findViewById(R.id.listview_preview);
        // Five rows: the hotspot itself, then four sample hotspots, the last of which is checked
        // by nickname.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("测试热点3", ((TWifiInfo) list.getAdapter().getItem(4)).nickName);
    }

    @Test
    public void theCategoryDialogOffersTheCategoriesAndReportsTheChoice() throws Exception {
        // A plain Activity hosts the dialog, so nothing of the app's screens is involved.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MerchantCategoryDialog dialog = new MerchantCategoryDialog(host);
        dialog.show();
        // With nothing in CategoryCache the first show ends in the loading-failed view.
        waitFor(() -> dialog.findViewById(R.id.loadingFailed).getVisibility() == View.VISIBLE);

        BrandCategory food = new BrandCategory();
        food.setCategoryId("1");
        food.setCategoryName("美食");
        BrandCategory noodles = new BrandCategory();
        noodles.setCategoryId("11");
        noodles.setCategoryName("面馆");
        noodles.setParent(food);
        food.setChildren(Arrays.asList(noodles));
        // One category with one child is put in CategoryCache; showing again with no preselection
        // shows the two-level list.
        com.melrara.wifimaster.Base.CategoryCache.setMerchantCategories(Arrays.asList(food));
        BrandCategory[] chosen = new BrandCategory[1];
        dialog.setOnCategorySelectedListener(category -> chosen[0] = category);
        dialog.dismiss();
        dialog.showWithSelection(null, null);
        ListView second = dialog.findViewById(R.id.category2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.categoryListGroup).getVisibility());
        // Clicking the first child row reports that child to the listener and dismisses the
        // dialog.
        shadowOf(second).performItemClick(0);
        assertEquals("面馆", chosen[0].getCategoryName());
        assertFalse(dialog.isShowing());
        // Cleared so later tests start with an empty category cache.
        com.melrara.wifimaster.Base.CategoryCache.setMerchantCategories(null);
    }
}
