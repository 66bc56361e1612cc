/*
 * Hosts a three-step POI flow in one fragment container. onCreate reads the ApRecord from the
 * "data" extra and shows the editor, and the fragments call showSample or showSubmitResult to swap
 * the container's content. Only the sample step is pushed onto the back stack.
 */
package com.melrara.wifimaster.Native.Activity;

import android.os.Bundle;

import com.melrara.wifimaster.Base.BaseCompatActivity;
import com.melrara.wifimaster.Native.Activity.View.POIPage.PoiEditorFragment;
import com.melrara.wifimaster.Native.Activity.View.POIPage.PoiSampleFragment;
import com.melrara.wifimaster.Native.Activity.View.POIPage.PoiSubmitResultFragment;
import com.melrara.wifimaster.Native.Struct.ApRecord;
import com.melrara.wifimaster.R;

/**
 *
 * Uses：POI编辑器，包含填写页 +  示例页 + 结果页
 *
 */
public class POIEditorActivity extends BaseCompatActivity {

    /**
     * The same object is handed to both the editor and the result fragment.
     */
    private ApRecord poiData;//编辑的POI信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_editor);
        poiData = (ApRecord) getIntent().getSerializableExtra("data");
        showEditor();
    }

    public void showEditor() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder,PoiEditorFragment.newInstance(poiData)).commit();
    }

    public void showSample() {
        // Added to the back stack so pressing Back pops the sample and brings the editor back.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder,PoiSampleFragment.newInstance()).addToBackStack(null).commit();
    }

    public void showSubmitResult() {
        // Unlike showSample, this replacement is not added to the back stack, so Back does not
        // undo it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder,PoiSubmitResultFragment.newInstance(poiData)).commit();
    }
}
