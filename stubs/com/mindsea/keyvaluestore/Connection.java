// Stand-in for the maker's key-value store: a connection that queues transactions on its store.
package com.mindsea.keyvaluestore;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Closeable;

public class Connection implements Closeable {
    private final KeyValueStore store;

    Connection(KeyValueStore store) {
        this.store = store;
    }

    public <T> ListenableFuture<T> queueReadWriteTransaction(AbstractReadWriteTransactionCall<T> call) {
        return store.runInTransaction(call);
    }

    @Override
    public void close() {
        // The database belongs to the store, which stays open for other connections.
    }
}
