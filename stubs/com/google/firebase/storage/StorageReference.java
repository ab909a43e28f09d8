// Stand-in for Firebase Storage's StorageReference (not served): a path to a file under the Storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    private File file() {
        return new File(root, path);
    }

    public StorageReference child(String pathString) {
        return new StorageReference(root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getName() {
        return file().getName();
    }

    /**
     * The bytes are written before this returns, so the task is already complete, unlike Firebase
     * Storage, where the upload runs in the background.
     */
    public UploadTask putBytes(byte[] bytes) {
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.parse(FirebaseStorage.getInstance().baseUrl() + "/" + Uri.encode(path, "/")))
                : Tasks.forException(new FileNotFoundException("Object does not exist: " + path));
    }

    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        File[] files = file().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files)
                if (f.isFile())
                    items.add(child(f.getName()));
        }
        return Tasks.forResult(new ListResult(items));
    }
}
