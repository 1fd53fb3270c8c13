// Stand-in for firebase-firestore (not served here): adds documents under generated ids; a server timestamp becomes the time of the add.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionReference {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Object> documents;

    CollectionReference(Map<String, Object> documents) {
        this.documents = documents;
    }

    public Task<DocumentReference> add(Object data) {
        Object document = data;
        if (data instanceof Map) {
            Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) data);
            fields.replaceAll((key, value) -> value instanceof FieldValue ? new Timestamp(new Date()) : value);
            document = fields;
        }
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        synchronized (documents) {
            documents.put(id.toString(), document);
        }
        TaskCompletionSource<DocumentReference> source = new TaskCompletionSource<>();
        source.setResult(new DocumentReference(id.toString()));
        return source.getTask();
    }

    // Read access for tests: the documents added so far, by id, in the order added.
    public Map<String, Object> getDocuments() {
        synchronized (documents) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(documents));
        }
    }
}
