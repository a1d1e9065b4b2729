/*
 * Sets up process-wide state when the app starts. It keeps a static reference to itself, opens the
 * database, runs the upgraders, initializes analytics and then starts the user manager, in that
 * order. The upgrade step can return a task, which runs only after analytics has been initialized.
 * Every start then records the current version code in the app's shared preferences, so the next
 * start finds a last-run version. It also provides a main-thread executor for asynchronous
 * callbacks.
 */
package com.solvalor.barcelona;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.persistence.DatabaseManager;
import com.solvalor.barcelona.upgrade.BarcelonaUpgrader;
import com.solvalor.barcelona.upgrade.PintaUpgrader;
import com.solvalor.barcelona.upgrade.SunUpgrader;
import com.solvalor.barcelona.upgrade.Upgrader;
import com.solvalor.barcelona.user.UserManager;

import java.util.concurrent.Executor;

public class BarcelonaApplication extends Application {
    /**
     * Assigned in onCreate. Until then getApplication() returns null.
     */
    private static BarcelonaApplication application;

    /**
     * Every runnable is posted to the main looper's queue, so callbacks handed this executor run
     * later on the UI thread. They never run inline on the calling thread, even when that thread
     * is the main thread.
     */
    private final Executor mainThreadExecutor = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    };

    public static BarcelonaApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other step, so code run by the steps below can already reach the
        // application through getApplication().
        application = this;
        DatabaseManager.open(this);

        Optional<Runnable> postUpgradeTask = runUpgraders();
        AnalyticsManager.getInstance().initialize(this);
        // The task returned by BarcelonaUpgrader runs only after analytics is initialized. When
        // the upgrader returns absent, nothing extra runs.
        if (postUpgradeTask.isPresent()) {
            postUpgradeTask.get().run();
        }
        UserManager.start(this);
    }

    /**
     * A first run of this app may follow an older app that it replaces; that one is upgraded first.
     */
    private Optional<Runnable> runUpgraders() {
        // A predecessor app is looked for only when BarcelonaUpgrader reports no last-run version.
        // Pinta is checked before Sun, so if both could upgrade, only Pinta's upgrader runs.
        if (!BarcelonaUpgrader.hasLastRunVersion(this)) {
            Optional<Upgrader> previousApp = PintaUpgrader.canUpgrade(this)
                    ? Optional.<Upgrader>of(new PintaUpgrader(this))
                    : SunUpgrader.canUpgrade(this) ? Optional.<Upgrader>of(new SunUpgrader(this)) : Optional.<Upgrader>absent();
            if (previousApp.isPresent()) {
                previousApp.get().upgrade();
            }
        }
        // BarcelonaUpgrader runs on every start, after any predecessor upgrade. The version is
        // recorded only after it returns, so if upgrade() throws, nothing is written.
        Optional<Runnable> postUpgradeTask = new BarcelonaUpgrader(this).upgrade();
        // apply() writes to disk asynchronously, but the in-memory preferences change at once.
        getBarcelonaSharedPreferences().edit()
                .putInt(PreferencesKeys.getPreferencesKeyLastRunVersion(), getVersionCode()).apply();
        return postUpgradeTask;
    }

    private int getVersionCode() {
        try {
            // A failure to read this app's own package info becomes an unchecked
            // IllegalStateException, which would abort onCreate.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public SharedPreferences getBarcelonaSharedPreferences() {
        return getSharedPreferences("barcelona", Context.MODE_PRIVATE);
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    public boolean isDebugBuild() {
        // Non-zero only when the installed app carries the debuggable flag.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
