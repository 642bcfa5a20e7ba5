/*
 * Checks that starting the application, which Robolectric does before the test body runs, marks
 * version 70 as seen through VersionChecker while 71 stays unseen.
 */
package com.torviren.quavero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torviren.quavero.util.VersionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuaveroApplicationTest {

    @Test
    public void startRecordsTheInstalledVersion() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(VersionChecker.isVersionSeen(app, 70));
        assertFalse(VersionChecker.isVersionSeen(app, 71));
    }
}
