/*
 * Packs files into a flat zip archive, unpacks an archive into a directory and deletes file trees,
 * using java.util.zip streams and plain File calls. The three methods share no state and can be
 * called in any order.
 */
package app.codec;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory; a
     * failure is logged and the rest of the tree is still attempted.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error; the directory delete below then fails and is
            // logged.
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        if (!file.delete()) {
            Log.e("d", "Failed to delete '" + file.getAbsolutePath() + "'");
        }
    }

    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        final ZipInputStream stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            int count;
            final byte[] buffer = new byte[8192];
            // The canonical form resolves .. segments and links, so the containment test below
            // compares real locations.
            final String canonicalTarget = targetDirectory.getCanonicalPath();

            while ((entry = stream.getNextEntry()) != null) {
                final File file = new File(targetDirectory, entry.getName());

                // Reject entries that would be written outside of the target directory
                final String canonicalPath = file.getCanonicalPath();
                // Appending the separator stops a sibling such as out2 from passing as inside out;
                // an entry that resolves to the target itself is allowed.
                if (!canonicalPath.equals(canonicalTarget) && !canonicalPath.startsWith(canonicalTarget + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }

                // Directory entries create themselves and file entries create their parent, since
                // an archive need not list a directory before its files.
                final File parentDir = entry.isDirectory() ? file : file.getParentFile();

                if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + parentDir.getAbsolutePath());
                }

                if (entry.isDirectory()) {
                    continue;
                }

                // An existing file at this path is overwritten.
                final FileOutputStream fos = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, so this copies exactly one
                    // entry.
                    while ((count = stream.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                } finally {
                    fos.close();
                }
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Entries are named by base name only, so two files with the same name from different
     * directories make putNextEntry throw a ZipException for the duplicate.
     */
    public static void zip(File[] files, File zipFile) throws IOException {
        if (files.length <= 0) {
            throw new IllegalArgumentException("Need list of at least 1 file");
        }

        Log.i("d", "Creating zip of " + files.length + " files");

        final ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        byte buffer[] = new byte[1024];
        FileInputStream stream;
        BufferedInputStream bis;
        try {
            for (File file : files) {
                Log.v("d", "Adding: " + file);
                stream = new FileInputStream(file);
                bis = new BufferedInputStream(stream, 1024);
                try {
                    // The entry name is the file name without its directory
                    zipStream.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1)));
                    int count;
                    while ((count = bis.read(buffer, 0, 1024)) != -1) {
                        zipStream.write(buffer, 0, count);
                    }
                } finally {
                    bis.close();
                }
            }
        } finally {
            zipStream.close();
        }
    }
}
