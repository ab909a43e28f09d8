// Stand-in for the Firebase Realtime Database SDK's DataSnapshot, kept in memory for this build.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        String p = Tree.norm(path);
        return new DataSnapshot(Tree.key(p), Tree.at(node, p));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return node != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return children;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Tree.toJava(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Tree.toObject(node, valueType);
    }
}
