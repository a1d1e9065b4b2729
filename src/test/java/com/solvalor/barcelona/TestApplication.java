package com.solvalor.barcelona;

import com.mparticle.MParticle;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.requests.APIManager;
import com.solvalor.barcelona.user.UserManager;
import com.solvalor.stubserver.ContentServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The application under test: Robolectric keeps static state between tests, so the singletons
 * that the app starts once are made new before each start, and the API points at the stand-in
 * content server on this machine. The start's AppConfig fetch is let finish after each test, so
 * that it stores into this test's store and not into the next test's.
 */
public class TestApplication extends BarcelonaApplication implements TestLifecycleApplication {
    /**
     * Static, so one server serves every test in the JVM. It starts on the first onCreate and is
     * not stopped here.
     */
    public static ContentServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = ContentServer.start(new File("stubs/content"), 0);
            }
            // Set on every start because tests point this property at other addresses, such as
            // deadServerUrl().
            System.setProperty(APIManager.BASE_URL_PROPERTY, baseUrl());
            // The constructor is private, so reflection gives each test a new AnalyticsManager.
            Constructor<AnalyticsManager> constructor = AnalyticsManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            setStatic(AnalyticsManager.class, "instance", constructor.newInstance());
            // Cleared so that no MParticle instance from an earlier test carries over.
            setStatic(MParticle.class, "instance", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            // Waits until the user status leaves PREPARING. Fails with "timed out" after about 10
            // s (400 × 25 ms).
            waitUntil(() -> UserManager.Companion.getSharedInstance().getStatus() != UserManager.Status.PREPARING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected String baseUrl() {
        return server.getBaseUrl();
    }

    /** The URL of a server that is down: nothing listens on its port any more. */
    public static String deadServerUrl() throws java.io.IOException {
        // Only the port is kept: the server stops before this returns, so nothing listens on it.
        ContentServer dead = ContentServer.start(new File("stubs/content"), 0);
        dead.stop();
        return dead.getBaseUrl();
    }

    /** An app that starts while the content server is down. */
    public static class Offline extends TestApplication {
        @Override
        protected String baseUrl() {
            try {
                return deadServerUrl();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the future is done, as the app's own looper would. */
    public static <T> T await(java.util.concurrent.Future<T> future) throws Exception {
        // Up to 200 rounds of 25 ms, about 5 s. After that, get waits one more second and throws
        // TimeoutException if the future is still not done.
        for (int i = 0; i < 200 && !future.isDone(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return future.get(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    public static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The condition is checked once more so the assertion reflects the state after the last
        // round.
        org.junit.Assert.assertTrue("timed out", condition.call());
    }

    /** Lets background work and the main looper run for a while. */
    public static void settle() throws InterruptedException {
        // Always 20 rounds of 25 ms, about 0.5 s.
        for (int i = 0; i < 20; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The messages logged under tag, in order. */
    public static java.util.List<String> logs(String tag) {
        java.util.List<String> messages = new java.util.ArrayList<>();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target means this works only for static fields.
        field.set(null, value);
    }
}
