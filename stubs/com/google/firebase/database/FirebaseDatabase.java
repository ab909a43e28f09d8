// Stand-in for the Firebase Realtime Database SDK's FirebaseDatabase, kept in memory for this build:
// one tree per process; value listeners are called on the main thread now and after each change.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final List<Listen> listens = new ArrayList<>();
    private Object root;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Writes tree values at absolute paths in one step, then tells the listeners whose value changed. */
    synchronized void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet())
            root = Tree.put(root, e.getKey().isEmpty() ? new String[0] : e.getKey().split("/"), 0, e.getValue());
        for (Listen l : listens) {
            Object now = Tree.at(root, l.path);
            if (!Objects.equals(now, l.last)) deliver(l, l.last = Tree.copy(now));
        }
    }

    synchronized void listen(String path, ValueEventListener listener, boolean once) {
        Listen l = new Listen(path, listener, once);
        if (!once) listens.add(l);
        deliver(l, l.last = Tree.copy(Tree.at(root, path)));
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        listens.removeIf(l -> l.path.equals(path) && l.listener == listener);
    }

    private synchronized boolean attached(Listen l) {
        return listens.contains(l);
    }

    private void deliver(Listen l, Object value) {
        DataSnapshot snapshot = new DataSnapshot(Tree.key(l.path), value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l.once || attached(l)) l.listener.onDataChange(snapshot);
        });
    }

    private static class Listen {
        final String path;
        final ValueEventListener listener;
        final boolean once;
        Object last;

        Listen(String path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }
}
