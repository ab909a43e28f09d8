// Stand-in for Cloud Firestore's CollectionReference (not served): a collection of the in-memory store.
package com.google.firebase.firestore;

import java.util.Random;
import java.util.TreeMap;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();
    final FirebaseFirestore db;
    private final DocumentReference parent;
    private final String id;

    CollectionReference(FirebaseFirestore db, DocumentReference parent, String id) {
        super(null, null);
        this.db = db;
        this.parent = parent;
        this.id = id;
    }

    // Its documents by id; callers hold the store's lock.
    TreeMap<String, FirebaseFirestore.Node> docs() {
        return (parent == null ? db.root : parent.node()).collections.computeIfAbsent(id, k -> new TreeMap<>());
    }

    public DocumentReference document() {
        StringBuilder newId = new StringBuilder();
        for (int i = 0; i < 20; i++)
            newId.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(newId.toString());
    }

    /**
     * A path with slashes is kept as one document id here, unlike Firestore, which reads it as a
     * nested path.
     */
    public DocumentReference document(String documentId) {
        return new DocumentReference(this, documentId);
    }
}
