/*
 * Holds one process-wide instance, which open builds by blocking until the store "barcelona" and a
 * connection to it are ready. sharedInstance returns null until open has run. read and write each
 * queue a read-write transaction on the single connection and return its future. readOrFail wraps
 * read so that a missing value becomes a failed future instead of null.
 */
package com.solvalor.barcelona.persistence;

import android.content.Context;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.mindsea.keyvaluestore.AbstractReadWriteTransactionCall;
import com.mindsea.keyvaluestore.Connection;
import com.mindsea.keyvaluestore.KeyValueStore;
import com.mindsea.keyvaluestore.ReadWriteTransaction;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

/**
 * Owns the app's key-value store "barcelona" and one connection to it.
 */
public class DatabaseManager {
  /**
   * Set only by open, under the same class lock as sharedInstance, so a second call to open
   * replaces it.
   */
  private static DatabaseManager instance;

  private final KeyValueStore keyValueStore;
  private final Connection connection;

  private DatabaseManager(KeyValueStore keyValueStore, Connection connection) {
    this.keyValueStore = keyValueStore;
    this.connection = connection;
  }

  /** Opens the store; called once by the application when it starts. */
  public static synchronized void open(Context context) {
    try {
      // get() blocks the calling thread, and any failure becomes an IllegalStateException carrying
      // the cause.
      KeyValueStore store = KeyValueStore.createOrOpen(context, "barcelona").get();
      // The connection is created only after the store has opened, because it is made from the
      // store.
      instance = new DatabaseManager(store, store.createConnectionAsync(context).get());
    } catch (InterruptedException | ExecutionException e) {
      throw new IllegalStateException("Unable to open the key-value store", e);
    }
  }

  public static synchronized DatabaseManager sharedInstance() {
    return instance;
  }

  public KeyValueStore getKeyValueStore() {
    return keyValueStore;
  }

  /** The value stored under key, or null when there is none. */
  @SuppressWarnings("unchecked")
  public <T extends Serializable> ListenableFuture<T> read(final String collection, final String key) {
    return connection.queueReadWriteTransaction(new AbstractReadWriteTransactionCall<T>() {
      @Override
      public T callInTransaction(ReadWriteTransaction transaction) throws Exception {
        // The cast is unchecked, so a stored value of another type only throws ClassCastException
        // where the caller uses it as T.
        return (T) transaction.getObject(collection, key);
      }
    });
  }

  /** Stores value under key and gives it back once committed. */
  public <T extends Serializable> ListenableFuture<T> write(final String collection, final String key, final T value) {
    return connection.queueReadWriteTransaction(new AbstractReadWriteTransactionCall<T>() {
      @Override
      public T callInTransaction(ReadWriteTransaction transaction) throws Exception {
        transaction.setObject(collection, key, value);
        // Returns the same object that was passed in, not a value read back from the store.
        return value;
      }
    });
  }

  /** Reads the value under key, failing with IllegalStateException when none is stored. */
  public <T extends Serializable> ListenableFuture<T> readOrFail(String collection, final String key) {
    return Futures.transformAsync(this.<T>read(collection, key), new AsyncFunction<T, T>() {
      @Override
      public ListenableFuture<T> apply(T value) {
        // For example, a key that was never written makes read yield null, and this step turns
        // that into a failed future with "Nothing stored under " plus the key.
        return value != null ? Futures.immediateFuture(value)
            : Futures.<T>immediateFailedFuture(new IllegalStateException("Nothing stored under " + key));
      }
    }, MoreExecutors.directExecutor());
  }
}
