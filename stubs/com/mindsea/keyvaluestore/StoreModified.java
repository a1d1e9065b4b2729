// Stand-in for the maker's key-value store: the changes of one committed transaction.
package com.mindsea.keyvaluestore;

import java.util.List;

public class StoreModified {
    private final List<ObjectChange> changes;

    StoreModified(List<ObjectChange> changes) {
        this.changes = changes;
    }

    public Iterable<ObjectChange> getChanges() {
        return changes;
    }
}
