/*
 * Runs the one-time data upgrades needed when the app starts after an update from an older build
 * of itself. The constructor reads the last-run version once from the app's shared preferences,
 * and `upgrade()` compares it with each version threshold. For builds below 12063 it empties
 * cached collections in the "barcelona" key-value store inside one read-write transaction and
 * removes Janrain resources. That step blocks the calling thread and returns a deferred analytics
 * task that `upgrade()` chains into the single runnable it hands back.
 */
package com.solvalor.barcelona.upgrade;

import android.content.Context;
import android.os.SystemClock;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.mindsea.keyvaluestore.AbstractReadWriteTransactionCall;
import com.mindsea.keyvaluestore.Connection;
import com.mindsea.keyvaluestore.KeyValueStore;
import com.mindsea.keyvaluestore.ReadWriteTransaction;
import com.mindsea.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;
import com.solvalor.barcelona.PreferencesKeys;
import com.solvalor.barcelona.analytics.AnalyticsManager;
import com.solvalor.barcelona.util.Util;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;

public class BarcelonaUpgrader implements Upgrader {
    private final Context context;
    private final int lastRunVersion;


    /**
     * A stored value of 0 cannot be told apart from a missing key, because 0 is also the default
     * read here.
     */
    public static boolean hasLastRunVersion(Context context) {
        return BarcelonaApplication.getApplication().getBarcelonaSharedPreferences().getInt(PreferencesKeys.getPreferencesKeyLastRunVersion(), 0) != 0;
    }

    public BarcelonaUpgrader(Context context) {
        this.context = context;
        // Read once at construction, so later changes to the preference do not affect this
        // instance.
        lastRunVersion = BarcelonaApplication.getApplication().getBarcelonaSharedPreferences().getInt(PreferencesKeys.getPreferencesKeyLastRunVersion(), 0);
    }

    @Override
    public Optional<Runnable> upgrade() {
        List<Runnable> postUpgradeTasks = Lists.newArrayList();

        // Fresh or never-recorded installs read as 0 and also take this path, as does, for
        // example, 12050, while 12063 and above skip it.
        if (lastRunVersion < 12063) {
            final Optional<Runnable> postUpgradeTaskOptional = upgradeTo12063();
            if (postUpgradeTaskOptional.isPresent()) {
                postUpgradeTasks.add(postUpgradeTaskOptional.get());
            }
        }

        // The result is always present, even when no task was collected.
        return Optional.of(Util.chainRunnables(postUpgradeTasks));
    }

    /**
     * Wipes cached datastore collections and Janrain resources, returning a task that reports the upgrade duration.
     */
    private Optional<Runnable> upgradeTo12063() {
        Log.d("Wiping datastore for upgrade from < 12063");
        // `elapsedRealtime` is monotonic, so the measured duration is not skewed by wall-clock
        // changes during the upgrade.
        final long startTime = SystemClock.elapsedRealtime();

        // Starts as null so the `finally` block can run even when the store or connection never
        // opened; `closeQuietly` ignores null.
        Connection connection = null;
        try {
            // Each `get()` blocks until the asynchronous step finishes, so this method must not be
            // called where blocking is unacceptable.
            KeyValueStore barcelonaStore = KeyValueStore.createOrOpen(context, "barcelona").get();

            connection = barcelonaStore.createConnectionAsync(context).get();

            connection.queueReadWriteTransaction(new AbstractReadWriteTransactionCall<Boolean>() {
                @Override public Boolean callInTransaction(ReadWriteTransaction transaction) throws Exception {
                    transaction.removeAllKeysInCollection("sections");
                    transaction.removeAllKeysInCollection("app_config");
                    transaction.removeAllKeysInCollection("single_stories");
                    transaction.removeAllKeysInCollection("deeplink_single_stories");
                    transaction.removeAllKeysInCollection("collectionMetadata");

                    //noinspection ConstantConditions
                    final List<String> collectionNames = Lists.newArrayList(Iterators.filter(transaction.iterateCollections(), new Predicate<String>() {
                        // Matches per-feed list and search collections, whose names are dynamic
                        // and cannot be listed like the fixed ones above.
                        @Override public boolean apply(String collectionName) {
                            return collectionName.startsWith("feed-list-") || collectionName.startsWith("feed-search-");
                        }
                    }));

                    // Names are copied into a list first, so the removals run after the iteration
                    // over collections has finished.
                    for (String collectionName : collectionNames) {
                        transaction.removeAllKeysInCollection(collectionName);
                    }

                    Log.d("After upgrade, collections = %s", transaction.collections());

                    // The caller's `get()` discards this value and only waits for the transaction
                    // to complete.
                    return true;
                }
            }).get();
        } catch (InterruptedException e) {
            Log.exception(e , "Interrupted");
        } catch (ExecutionException e) {
            // Any of the three `get()` calls can raise this, so it also covers connection and
            // transaction failures; the upgrade then carries on.
            Log.exception(e, "Error opening KeyValueStore");
        } finally {
            IOUtils.closeQuietly(connection);
        }

        // Runs whether or not the store wipe succeeded.
        JanrainWiper.deleteJanrainResource(context);

        final long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        // For example, 1534 ms is logged as "1.534 seconds".
        Log.d("Completed upgrade to 12063 in %.3f seconds", (double)elapsedTime / 1000);

        // Analytics are deferred to a returned task rather than sent here; `elapsedTime` is
        // captured in milliseconds.
        return Optional.of(new Runnable() {
            @Override public void run() {
                AnalyticsManager.getInstance().getMindSeaInternalAnalytics().trackUpgradeDuration(12063, elapsedTime);
            }
        });
    }
}
