// Stand-in for Cloud Firestore's Query (not served): reads a collection's documents, by id or by a field's value.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    final CollectionReference source;
    private final String order;

    Query(CollectionReference source, String order) {
        this.source = source != null ? source : (CollectionReference) this;
        this.order = order;
    }

    public Query orderBy(String field) {
        return new Query(source, field);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        synchronized (source.db) {
            for (Map.Entry<String, FirebaseFirestore.Node> e : source.docs().entrySet()) {
                Map<String, Object> data = e.getValue().data;
                // a query by a field leaves out the documents without it
                if (data != null && (order == null || data.containsKey(order)))
                    documents.add(new QueryDocumentSnapshot(e.getKey(), Mapper.map(data)));
            }
        }
        if (order != null)
            documents.sort(Comparator.comparing(d -> d.get(order), Mapper::compare));
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
