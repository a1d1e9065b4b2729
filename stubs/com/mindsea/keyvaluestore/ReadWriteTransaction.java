// Stand-in for the maker's key-value store: reads and writes inside one SQLite transaction,
// recording each change for the modification listeners.
package com.mindsea.keyvaluestore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ReadWriteTransaction {
    private final SQLiteDatabase database;
    private final List<ObjectChange> changes = new ArrayList<>();

    ReadWriteTransaction(SQLiteDatabase database) {
        this.database = database;
    }

    List<ObjectChange> getChanges() {
        return changes;
    }

    /** The value stored under key in collection, or null when there is none. */
    public Serializable getObject(String collection, String key) throws IOException, ClassNotFoundException {
        try (Cursor cursor = database.rawQuery("SELECT value FROM entries WHERE collection = ? AND key = ?",
                new String[] {collection, key})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                return (Serializable) in.readObject();
            }
        }
    }

    public void setObject(String collection, String key, Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        ContentValues values = new ContentValues();
        values.put("collection", collection);
        values.put("key", key);
        values.put("value", bytes.toByteArray());
        database.insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        changes.add(new ObjectChange(collection, key));
    }

    public void removeAllKeysInCollection(String collection) {
        List<String> keys = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT key FROM entries WHERE collection = ?", new String[] {collection})) {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        }
        database.delete("entries", "collection = ?", new String[] {collection});
        for (String key : keys) {
            changes.add(new ObjectChange(collection, key));
        }
    }

    public Set<String> collections() {
        Set<String> names = new TreeSet<>();
        try (Cursor cursor = database.rawQuery("SELECT DISTINCT collection FROM entries", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    public Iterator<String> iterateCollections() {
        return collections().iterator();
    }
}
