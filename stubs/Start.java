/*
 * Launches the launcher activity in Robolectric; start() also echoes logs to stdout.
 */
package com.telvitro.client;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric as a device's launcher does: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        launch();
    }

    /** Creates, starts and resumes MuNativeActivity through the manifest's launcher intent. */
    static MuNativeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MuNativeActivity.class, launch).setup().get();
    }
}
