/*
 * Checks that writes through the shared DatabaseManager reach a store modification listener in
 * commit order. It also checks that clearing one collection through a second, directly opened
 * connection to the same "barcelona" store removes only that collection's keys, and that the
 * listener hears of each removed key. The listener is registered before any write, so the recorded
 * list starts with this test's own changes.
 */
package com.solvalor.barcelona.persistence;

import static com.solvalor.barcelona.TestApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mindsea.keyvaluestore.AbstractReadWriteTransactionCall;
import com.mindsea.keyvaluestore.Connection;
import com.mindsea.keyvaluestore.KeyValueStore;
import com.mindsea.keyvaluestore.ObjectChange;
import com.mindsea.keyvaluestore.ReadWriteTransaction;
import com.mindsea.keyvaluestore.StoreModified;
import com.mindsea.keyvaluestore.StoreModifiedListener;
import com.solvalor.barcelona.BarcelonaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void committedChangesReachListenersAndCollectionsAreWipedAlone() throws Exception {
        DatabaseManager db = DatabaseManager.sharedInstance();
        // Final so the anonymous listener can append to it; each entry has the form
        // "collection/key".
        final List<String> changes = new ArrayList<>();
        db.getKeyValueStore().addModificationListener(new StoreModifiedListener() {
            @Override
            public void storeModified(StoreModified changed) {
                for (ObjectChange change : changed.getChanges()) {
                    // The app start's UserManager stores the fetched AppConfig meanwhile.
                    if (!change.getCollection().equals("app_config")) {
                        changes.add(change.getCollection() + "/" + change.getKey());
                    }
                }
            }
        });
        // Each write is awaited, so by the assertion both commits have been delivered in order,
        // giving [sections/a, stories/b].
        await(db.write("sections", "a", "1"));
        await(db.write("stories", "b", "2"));
        assertEquals("[sections/a, stories/b]", changes.toString());

        KeyValueStore store = KeyValueStore.createOrOpen(BarcelonaApplication.getApplication(), "barcelona").get();
        // The removal goes through this separate connection rather than through DatabaseManager,
        // so the later assertions show that a change made on another connection still reaches
        // DatabaseManager's reads and its listener.
        Connection connection = store.createConnectionAsync(BarcelonaApplication.getApplication()).get();
        await(connection.queueReadWriteTransaction(new AbstractReadWriteTransactionCall<Void>() {
            @Override
            public Void callInTransaction(ReadWriteTransaction transaction) {
                transaction.removeAllKeysInCollection("sections");
                return null;
            }
        }));
        assertNull(await(db.read("sections", "a")));
        assertEquals("2", await(db.read("stories", "b")));
        // Index 2 is the first entry after the two writes, and it comes from removing the
        // collection, which reports its one key.
        assertEquals("sections/a", changes.get(2));
    }
}
