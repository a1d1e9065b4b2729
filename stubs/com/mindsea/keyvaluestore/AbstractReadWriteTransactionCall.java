// Stand-in for the maker's key-value store: work done inside one read-write transaction.
package com.mindsea.keyvaluestore;

public abstract class AbstractReadWriteTransactionCall<T> {
    public abstract T callInTransaction(ReadWriteTransaction transaction) throws Exception;
}
