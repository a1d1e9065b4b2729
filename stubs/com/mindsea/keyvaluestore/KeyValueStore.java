// Stand-in for the maker's key-value store: collections of keys to Serializable values in one
// SQLite database per store name, worked on by one background thread.
package com.mindsea.keyvaluestore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class KeyValueStore {
    private static final Map<String, KeyValueStore> OPEN_STORES = new HashMap<>();

    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "KeyValueStore");
                thread.setDaemon(true);
                return thread;
            }));
    private final List<StoreModifiedListener> listeners = new CopyOnWriteArrayList<>();
    private SQLiteDatabase database;

    private KeyValueStore() {}

    /** Opens the store of that name, creating it on first use; one instance per name. */
    public static synchronized ListenableFuture<KeyValueStore> createOrOpen(final Context context, final String name) {
        final String path = context.getDatabasePath(name).getPath();
        KeyValueStore existing = OPEN_STORES.get(path);
        if (existing == null) {
            existing = new KeyValueStore();
            OPEN_STORES.put(path, existing);
        }
        final KeyValueStore store = existing;
        return store.executor.submit(new Callable<KeyValueStore>() {
            @Override public KeyValueStore call() {
                if (store.database == null || !store.database.isOpen()) {
                    context.getDatabasePath(name).getParentFile().mkdirs();
                    store.database = SQLiteDatabase.openOrCreateDatabase(path, null);
                    store.database.execSQL("CREATE TABLE IF NOT EXISTS entries (collection TEXT NOT NULL, "
                            + "key TEXT NOT NULL, value BLOB NOT NULL, PRIMARY KEY (collection, key))");
                }
                return store;
            }
        });
    }

    public ListenableFuture<Connection> createConnectionAsync(Context context) {
        return executor.submit(new Callable<Connection>() {
            @Override public Connection call() {
                return new Connection(KeyValueStore.this);
            }
        });
    }

    public void addModificationListener(StoreModifiedListener listener) {
        listeners.add(listener);
    }

    public void removeModificationListener(StoreModifiedListener listener) {
        listeners.remove(listener);
    }

    <T> ListenableFuture<T> runInTransaction(final AbstractReadWriteTransactionCall<T> call) {
        return executor.submit(new Callable<T>() {
            @Override public T call() throws Exception {
                ReadWriteTransaction transaction = new ReadWriteTransaction(database);
                T result;
                database.beginTransaction();
                try {
                    result = call.callInTransaction(transaction);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                if (!transaction.getChanges().isEmpty()) {
                    StoreModified modified = new StoreModified(transaction.getChanges());
                    for (StoreModifiedListener listener : listeners) {
                        listener.storeModified(modified);
                    }
                }
                return result;
            }
        });
    }
}
