package com.quavezo.intertool.android.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void rJavaIdsResolve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Intertool", app.getString(R.string.app_name));
        XmlResourceParser xml = app.getResources().getXml(R.xml.apduservice);
        int event;
        while ((event = xml.next()) != XmlResourceParser.START_TAG) { }
        assertEquals("host-apdu-service", xml.getName());
        app.setTheme(R.style.Theme_IntertoolAgent_Fullscreen);
    }
}
