// Stand-in for the Firebase Realtime Database SDK's DatabaseReference (with the Query members called),
// kept in memory for this build.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushes;
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, Tree.norm(path + "/" + pathString));
    }

    /** A child with a new key: 8 characters of time, then a counter, so keys sort in push order. */
    public DatabaseReference push() {
        long n;
        synchronized (DatabaseReference.class) {
            n = pushes++;
        }
        return child(encode(System.currentTimeMillis(), 8) + encode(n, 12));
    }

    private static String encode(long value, int length) {
        char[] c = new char[length];
        for (int i = length - 1; i >= 0; i--, value >>>= 6) c[i] = PUSH_CHARS.charAt((int) (value & 63));
        return new String(c);
    }

    public String getKey() {
        return Tree.key(path);
    }

    /**
     * Keys are not checked in this stub, whereas the library throws on keys containing '.', '#',
     * '$', '[' or ']'.
     */
    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, Tree.toTree(value)));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            values.put(Tree.norm(path + "/" + e.getKey()), Tree.toTree(e.getValue()));
        db.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    public void keepSynced(boolean keepSynced) {
        // the whole tree is always held in memory
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(path, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }
}
