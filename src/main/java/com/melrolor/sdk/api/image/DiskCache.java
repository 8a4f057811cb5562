/*
 * Keeps a size-bounded directory of cached entries, each stored as a fixed number of value files.
 * open checks a version marker and wipes the directory when it differs. edit hands out an Editor
 * that writes temporary files, and commit renames them into place; get opens every value file of a
 * key into a Snapshot. Eviction runs after each successful commit, on flush and on close. It
 * treats file modification times as the recency order, which get refreshes. The editing set,
 * guarded by the cache lock, allows one open edit per key.
 */
package com.melrolor.sdk.api.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Disk cache of the image loader: each entry is valueCount files named key.index in one directory.
 * An entry is written to .tmp files and shows only after commit; the least recently used files are
 * deleted while the directory holds more than maxSize bytes. A new app version empties the cache.
 */
public final class DiskCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * Keys with an Editor not yet committed or aborted; completeEdit always removes the key.
     */
    private final HashSet<String> editing = new HashSet<>();
    private boolean closed;

    private DiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        // The marker combines appVersion and valueCount, e.g. 3 and 2 give "3,2"; changing either
        // wipes the cache.
        String version = appVersion + "," + valueCount;
        File versionFile = new File(directory, "version");
        // One byte larger than the marker, so a longer stored marker reads more bytes and counts
        // as different: "3,20" reads 4 bytes against an expected 3.
        byte[] old = new byte[version.length() + 1];
        // -1 stands for no version file; the first test below is then true, so new String is never
        // built with a negative length.
        int read = -1;
        if (versionFile.exists()) {
            FileInputStream in = new FileInputStream(versionFile);
            try {
                read = in.read(old);
            } finally {
                in.close();
            }
        }
        if (read != version.length() || !version.equals(new String(old, 0, read))) {
            File[] files = directory.listFiles();
            if (files != null) {
                // This also deletes the old version file, which is rewritten just below.
                for (File file : files) file.delete();
            }
            FileOutputStream out = new FileOutputStream(versionFile);
            try {
                out.write(version.getBytes());
            } finally {
                out.close();
            }
        }
        return new DiskCache(directory, valueCount, maxSize);
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Returns null while another edit of the same key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        // add returns false for a key already being edited.
        if (!editing.add(key)) return null;
        return new Editor(key);
    }

    /**
     * Returns null when the entry is not (completely) in the cache.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        InputStream[] streams = new InputStream[valueCount];
        for (int i = 0; i < valueCount; i++) {
            File file = new File(directory, key + "." + i);
            // A missing value file means the entry is incomplete; the streams opened so far are
            // closed before returning null.
            if (!file.exists()) {
                for (int j = 0; j < i; j++) streams[j].close();
                return null;
            }
            // Touching each file read moves it to the newest end of the eviction order.
            file.setLastModified(System.currentTimeMillis());
            streams[i] = new FileInputStream(file);
        }
        return new Snapshot(streams);
    }

    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
    }

    public synchronized void close() throws IOException {
        // A second close does nothing.
        if (closed) return;
        trimToSize();
        // Set only after trimming; Snapshots still open are not closed here.
        closed = true;
    }

    private void checkNotClosed() throws IOException {
        if (closed) throw new IOException("cache is closed");
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) return;
        long size = 0;
        // The total includes the version file and .tmp files, although those are never deleted
        // here.
        for (File file : files) size += file.length();
        // Oldest modification time first, so the least recently used files are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // Eviction is per file, so an entry may lose only some of its values; get then returns
            // null for that key.
            if (size <= maxSize) break;
            String name = file.getName();
            if (name.equals("version") || name.endsWith(".tmp")) continue;
            size -= file.length();
            file.delete();
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        try {
            for (int i = 0; i < valueCount; i++) {
                // On success every value index needs a .tmp file; the first missing or unrenamable
                // one throws, leaving the values renamed before it in place.
                File tmp = new File(directory, editor.key + "." + i + ".tmp");
                if (!success) {
                    tmp.delete();
                } else if (!tmp.exists() || !tmp.renameTo(new File(directory, editor.key + "." + i))) {
                    throw new IOException("missing value " + i + " of " + editor.key);
                }
            }
        } finally {
            // The key is freed even when the commit throws, so a later edit of it can start.
            editing.remove(editor.key);
        }
        // Only a successful commit trims, since an abort adds no data.
        if (success) trimToSize();
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newStream(int index) throws IOException {
            // Writes to the .tmp name, which get never opens; the value becomes visible only after
            // commit renames it, and the caller owns and closes the stream.
            return new FileOutputStream(new File(directory, key + "." + index + ".tmp"));
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    public static final class Snapshot {
        private final InputStream[] streams;

        private Snapshot(InputStream[] streams) {
            this.streams = streams;
        }

        /**
         * A FileInputStream, so the loader can decode from its file descriptor.
         */
        public InputStream getStream(int index) {
            // index runs from 0 to valueCount - 1.
            return streams[index];
        }

        public void close() throws IOException {
            // Closes every value stream; whoever received the Snapshot from get is responsible for
            // calling this.
            for (InputStream stream : streams) stream.close();
        }
    }
}
