package mobi.dallario.utility;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Path helpers for the Drive backup. Local folders map to Drive paths like
 * "miBkup/<name>'s <model>/WhatsApp/Media"; each Drive folder is tagged with its path up to that
 * level, "/" replaced by "-" (e.g. "miBkup-<name>'s <model>-WhatsApp"), and titled with the last
 * part of it.
 */
public class BackupHelper {

    /** Adds the absolute path of every folder below root (root itself not included), parents first. */
    public static void getSubDirectories(File root, ArrayList<String> out) {
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                out.add(child.getAbsolutePath());
                getSubDirectories(child, out);
            }
        }
    }

    /** Drops hidden folders (any part starting with ".", e.g. DCIM/.thumbnails) and what lies below them. */
    public static ArrayList<String> filterDirectory(ArrayList<String> paths) {
        ArrayList<String> kept = new ArrayList<>();
        for (String path : paths) {
            if (!path.contains("/.")) {
                kept.add(path);
            }
        }
        return kept;
    }

    /**
     * The folder of a file (or the folder itself) from the named top folder on, e.g.
     * ".../WhatsApp/Media/WhatsApp Images/a.jpg" and ".../WhatsApp/Media/WhatsApp Images" with
     * "WhatsApp" both give "WhatsApp/Media/WhatsApp Images".
     */
    public static String getFileWorkingDirectory(String path, String folder) {
        File file = new File(path);
        String dir = file.isFile() ? file.getParent() : file.getAbsolutePath();
        int index = dir.indexOf("/" + folder);
        return index < 0 ? dir : dir.substring(index + 1);
    }

    /** The tag of every level of a Drive path: "a/b/c" gives {"a", "a-b", "a-b-c"}. */
    public static String[] getMetaDataValue(String serverPath) {
        String[] parts = serverPath.split("/");
        String[] tags = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            tags[i] = i == 0 ? parts[0] : tags[i - 1] + "-" + parts[i];
        }
        return tags;
    }

    /** The last part of a tag or path: "a-b-c" and "a/b/c" give "c". */
    public static String getNameFromPath(String path) {
        return path.substring(Math.max(path.lastIndexOf('-'), path.lastIndexOf('/')) + 1);
    }

    /** Oldest first (then by name), so the newest file is uploaded last. */
    public static File[] sortFileByDate(File[] files) {
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byDate = Long.compare(a.lastModified(), b.lastModified());
                return byDate != 0 ? byDate : a.getName().compareTo(b.getName());
            }
        });
        return files;
    }

    public static boolean externalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
