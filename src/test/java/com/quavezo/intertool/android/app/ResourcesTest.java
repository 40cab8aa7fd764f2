package com.quavezo.intertool.android.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;

import org.dalvovex.hce.CalypsoHceService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's theme, strings and HCE service xml resolve by the ids that R.java gives them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void manifestResourcesResolveByRJavaIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        assertEquals(R.style.Theme_IntertoolAgent_Fullscreen,
                pm.getActivityInfo(new ComponentName(app, MainActivity.class), 0).theme);
        assertEquals("Intertool", app.getString(R.string.app_name));

        ServiceInfo service = pm.getServiceInfo(new ComponentName(app, CalypsoHceService.class),
                PackageManager.GET_META_DATA);
        assertEquals(R.xml.apduservice, service.metaData.getInt("android.nfc.cardemulation.host_apdu_service"));
        XmlResourceParser xml = app.getResources().getXml(R.xml.apduservice);
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals("host-apdu-service", xml.getName());
        assertEquals(app.getString(R.string.hce_service_desc), app.getString(xml.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "description", 0)));
    }
}
