// Stand-in for the maker's key-value store: one key of one collection that a transaction changed.
package com.mindsea.keyvaluestore;

public class ObjectChange {
    private final String collection;
    private final String key;

    ObjectChange(String collection, String key) {
        this.collection = collection;
        this.key = key;
    }

    public String getCollection() {
        return collection;
    }

    public String getKey() {
        return key;
    }
}
