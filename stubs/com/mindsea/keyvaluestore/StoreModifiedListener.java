// Stand-in for the maker's key-value store: told of the changes of each committed transaction.
package com.mindsea.keyvaluestore;

public interface StoreModifiedListener {
    void storeModified(StoreModified changed);
}
