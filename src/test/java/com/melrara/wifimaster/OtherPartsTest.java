package com.melrara.wifimaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.elbebex.core.WkApplication;
import com.zennora.connect.service.MsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The parts no main-screen row opens: the sticky service, the ad console, the open SDK's API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WkApplication.class)
public class OtherPartsTest {

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("analytics")) {
            if (item.msg.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stickyServiceStartsByItsActionAndReportsTheDayAndItsStart() {
        Application app = RuntimeEnvironment.getApplication();
        MsgService.startStickyService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MsgService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(MsgService.class, intent.putExtra("source", "boot")).create().startCommand(0, 1);
        assertTrue(logged("daily"));
        assertTrue(logged("cw01_boot"));
    }
}
