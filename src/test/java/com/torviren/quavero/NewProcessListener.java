package com.torviren.quavero;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.lang.reflect.Field;
import java.net.URL;

/**
 * The host starts each application in a fresh process; the tests share one JVM. After each test
 * this forgets what a JVM keeps across applications: the URL stream handler factory that
 * QuaveroApplication.onCreate sets, which a JVM allows once.
 */
public class NewProcessListener extends RunListener {

    @Override
    public void testFinished(Description description) throws Exception {
        Field factory = URL.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
    }
}
