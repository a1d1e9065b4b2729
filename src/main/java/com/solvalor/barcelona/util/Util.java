package com.solvalor.barcelona.util;

import com.google.common.base.Preconditions;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.propertyManager.StringRef;

import java.util.List;
import java.util.Map;

public class Util {
    /** One task that runs the given ones in order. */
    public static Runnable chainRunnables(final List<Runnable> runnables) {
        return new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : runnables) {
                    runnable.run();
                }
            }
        };
    }

    public static <K, V> V mapGetOrThrow(Map<K, V> map, K key) {
        return Preconditions.checkNotNull(map.get(key), "Missing key %s", key);
    }

    public static boolean paperIsBroadsheet() {
        return "broadsheet".equals(StringRef.PAPER_TYPE.get());
    }

    public static boolean paperIsPost() {
        return "post".equals(StringRef.PAPER_TYPE.get());
    }

    public static boolean paperIsTabloid() {
        return "tabloid".equals(StringRef.PAPER_TYPE.get());
    }

    public static String getAppVersion() {
        BarcelonaApplication application = BarcelonaApplication.getApplication();
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
