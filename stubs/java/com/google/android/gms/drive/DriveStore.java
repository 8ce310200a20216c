// Stand-in for Google Drive (play-services-drive, not served by Maven Central): where the
// stand-in keeps the app's Drive. Every Drive item is a real file or folder under one directory
// on this machine: the system property dallario.drive.dir, else <filesDir>/drive-standin. Each
// item's metadata (title, MIME type, custom properties, creation stamp) sits next to it in a
// hidden ".<name>.meta" properties file.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class DriveStore {
    private static final String CUSTOM = "custom.";
    private static long lastStamp;

    private DriveStore() {
    }

    static File root(GoogleApiClient client) {
        String dir = System.getProperty("dallario.drive.dir");
        Context context = client.getContext();
        File root = dir != null ? new File(dir) : new File(context.getFilesDir(), "drive-standin");
        root.mkdirs();
        return root;
    }

    static File fileOf(GoogleApiClient client, DriveId id) {
        return id.getPath().isEmpty() ? root(client) : new File(root(client), id.getPath());
    }

    /** Creates a new item (folder, or file moved from contentFile) inside the parent folder. */
    static synchronized DriveId create(GoogleApiClient client, DriveId parent, MetadataChangeSet changes,
                                       File contentFile) throws IOException {
        File dir = fileOf(client, parent);
        if (!dir.isDirectory()) {
            throw new IOException("No such Drive folder: " + parent);
        }
        String title = changes.title != null ? changes.title : "Untitled";
        String base = title.replace('/', '_');
        if (base.startsWith(".")) {
            base = "_" + base;
        }
        File target = new File(dir, base);
        for (int n = 1; target.exists(); n++) {
            target = new File(dir, base + " (" + n + ")");
        }
        if (contentFile == null) {
            if (!target.mkdir()) {
                throw new IOException("Cannot create " + target);
            }
        } else if (!contentFile.renameTo(target)) {
            throw new IOException("Cannot store " + target);
        }
        Properties p = new Properties();
        p.setProperty("title", title);
        if (changes.mimeType != null) {
            p.setProperty("mimeType", changes.mimeType);
        }
        long now = System.currentTimeMillis();
        lastStamp = Math.max(now, lastStamp + 1);
        p.setProperty("created", Long.toString(lastStamp));
        for (Map.Entry<CustomPropertyKey, String> e : changes.customProperties.entrySet()) {
            p.setProperty(CUSTOM + e.getKey().getVisibility() + "." + e.getKey().getKey(), e.getValue());
        }
        OutputStream out = new FileOutputStream(metaFile(target));
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
        String path = parent.getPath().isEmpty() ? target.getName() : parent.getPath() + "/" + target.getName();
        return new DriveId(path);
    }

    static synchronized boolean delete(GoogleApiClient client, DriveId id) {
        File f = fileOf(client, id);
        if (id.getPath().isEmpty() || !f.exists()) {
            return false;
        }
        metaFile(f).delete();
        return deleteTree(f);
    }

    /** The items directly inside a folder, newest first. */
    static synchronized List<Metadata> children(GoogleApiClient client, DriveId folder) throws IOException {
        List<Metadata> out = new ArrayList<>();
        File dir = fileOf(client, folder);
        if (!dir.isDirectory()) {
            throw new IOException("No such Drive folder: " + folder);
        }
        collect(dir, folder.getPath(), false, out);
        sortNewestFirst(out);
        return out;
    }

    /** Every item in the Drive, at any depth, newest first. */
    static synchronized List<Metadata> all(GoogleApiClient client) throws IOException {
        List<Metadata> out = new ArrayList<>();
        collect(root(client), "", true, out);
        sortNewestFirst(out);
        return out;
    }

    private static void collect(File dir, String path, boolean deep, List<Metadata> out) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            String childPath = path.isEmpty() ? f.getName() : path + "/" + f.getName();
            out.add(read(f, new DriveId(childPath)));
            if (deep && f.isDirectory()) {
                collect(f, childPath, true, out);
            }
        }
    }

    private static Metadata read(File f, DriveId id) throws IOException {
        Properties p = new Properties();
        File meta = metaFile(f);
        if (meta.isFile()) {
            InputStream in = new FileInputStream(meta);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        Metadata m = new Metadata(id, p.getProperty("title", f.getName()), f.isDirectory(), Long.parseLong(p.getProperty("created", Long.toString(f.lastModified()))));
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(CUSTOM)) {
                String rest = name.substring(CUSTOM.length());
                int dot = rest.indexOf('.');
                m.customProperties.put(new CustomPropertyKey(rest.substring(dot + 1),
                        Integer.parseInt(rest.substring(0, dot))), p.getProperty(name));
            }
        }
        return m;
    }

    private static void sortNewestFirst(List<Metadata> list) {
        Collections.sort(list, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                return Long.compare(b.created, a.created);
            }
        });
    }

    private static File metaFile(File item) {
        return new File(item.getParentFile(), "." + item.getName() + ".meta");
    }

    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        return f.delete();
    }
}
