// Stand-in for Cloud Firestore's WriteBatch (not served): writes kept until commit(), then applied together.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<Runnable> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference document, Object data) {
        Map<String, Object> fields = Mapper.map(data);
        writes.add(() -> document.store(fields, false));
        return this;
    }

    public WriteBatch set(DocumentReference document, Object data, SetOptions options) {
        Map<String, Object> fields = Mapper.map(data);
        writes.add(() -> document.store(fields, true));
        return this;
    }

    /**
     * A batch can be committed again and reapplies its writes here, unlike Firestore, which throws
     * once a batch has been committed.
     */
    public Task<Void> commit() {
        synchronized (db) {
            for (Runnable write : writes)
                write.run();
        }
        return Tasks.forResult(null);
    }
}
