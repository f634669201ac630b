/*
 * A Java wrapper over a native key-value store reached through JNI. open creates a native instance
 * and stores its handle in dbHandle, and each read, write and delete passes that handle to a
 * private native method. Keys and values are byte arrays, and the String overloads convert with
 * the platform default charset. Iteration uses LevelDBIterator, which holds its own native
 * iterator handle and calls back through the static helpers on its owning instance; getKeys and
 * getKeyStrings walk one to collect keys.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LevelDB implements AutoCloseable {

    static { System.loadLibrary("leveldb_jni"); }

    /**
     * Native instance handle, set by open and reset to 0 by close; each data method passes it
     * unchanged.
     */
    public long dbHandle;

    /**
     * These static helpers let LevelDBIterator reach the private native iterator methods of the
     * database that created it.
     */
    public static void destroyIterator(LevelDB levelDB, long iteratorHandle) {
        levelDB.nativeDestroyIterator(iteratorHandle);
    }

    public static boolean iteratorHasNext(LevelDB levelDB, long iteratorHandle) {
        return levelDB.nativeIteratorHasNext(iteratorHandle);
    }

    public static Map.Entry iteratorNext(LevelDB levelDB, long iteratorHandle) {
        return levelDB.nativeIteratorNext(iteratorHandle);
    }

    /**
     * The handle from nativeCreateInstance is stored without a check, so a zero result gives an
     * object whose dbHandle is 0.
     */
    public static LevelDB open(final String dbPath, Options options) {
        LevelDB levelDB = new LevelDB();
        levelDB.dbHandle = levelDB.nativeCreateInstance(dbPath, options);
        return levelDB;
    }

    private native void nativeClose(long dbHandle);

    private native long nativeCreateInstance(String databasePath, Options options);

    private native void nativeDelete(long dbHandle, byte[] key);

    private native void nativeDestroyInstance(long dbHandle);

    private native void nativeDestroyIterator(long iteratorHandle);

    private native byte[] nativeGet(long dbHandle, byte[] key);

    private native boolean nativeIteratorHasNext(long iteratorHandle);

    private native Map.Entry<byte[], byte[]> nativeIteratorNext(long iteratorHandle);

    private native long nativeNewIterator(long dbHandle);

    private native void nativePut(long dbHandle, byte[] key, byte[] val);

    @Override
    public final void close() {
        nativeClose(dbHandle);
        // Zeroing after the native close means later calls, including finalize, pass 0 instead of
        // the closed handle.
        dbHandle = 0;
    }

    @Override
    public final void finalize() {
        // Runs at garbage collection with whatever handle remains, which is 0 once close has run.
        nativeDestroyInstance(dbHandle);
    }

    public final void delete(String key) {
        // getBytes uses the platform default charset, the same one getString and getKeyStrings
        // decode with.
        nativeDelete(dbHandle, key.getBytes());
    }

    public final void delete(byte[] key) {
        nativeDelete(dbHandle, key);
    }

    public final String getString(String key) {
        byte[] data = nativeGet(dbHandle, key.getBytes());
        // A null from nativeGet is passed back as null rather than decoded.
        return (data != null) ? new String(data) : null;
    }

    public final byte[] get(byte[] key) {
        return nativeGet(dbHandle, key);
    }

    /**
     * Walks a fresh iterator to its end and adds each entry's byte[] key in iteration order;
     * synchronized on this instance.
     */
    public final synchronized ArrayList getKeys() {
        ArrayList keys = new ArrayList();
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            keys.add(((Map.Entry) iterator.next()).getKey());
        }
        return keys;
    }

    public final synchronized ArrayList getKeyStrings() {
        ArrayList keys = new ArrayList();
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            byte[] key = (byte[]) ((Map.Entry) iterator.next()).getKey();
            keys.add(new String(key));
        }
        return keys;
    }

    public final Iterator iterator() {
        long iteratorHandle = nativeNewIterator(dbHandle);
        // A zero native handle means no iterator, and null is returned instead of an empty
        // iterator.
        return (0 != iteratorHandle) ? new LevelDBIterator(iteratorHandle) : null;
    }

    public final void put(String key, String value) {
        nativePut(dbHandle, key.getBytes(), value.getBytes());
    }

    public enum CompressionType {
        NoCompression,
        SnappyCompression,
    }

    /**
     * Values handed to nativeCreateInstance; only create_if_missing is chosen by the caller.
     */
    public static class Options {
        final boolean create_if_missing;
        final boolean error_if_exists;
        final boolean paranoid_checks;
        final long write_buffer_size;
        final int max_open_files;
        final long block_size;
        final int block_restart_interval;
        final long max_file_size;
        final int compression;

        public Options(boolean create_if_missing) {
            this.create_if_missing = create_if_missing;
            this.error_if_exists = false;
            this.paranoid_checks = false;
            // 4 * 1024 * 1024 is 4194304 bytes; block_size below is 4096 and max_file_size
            // 2097152.
            this.write_buffer_size = 4 * 1024 * 1024;
            this.max_open_files = 1000;
            this.block_size = 4 * 1024;
            this.block_restart_interval = 16;
            this.max_file_size = 2 * 1024 * 1024;
            this.compression = 1;
        }
    }

    public static class OptionsBuilder {
    }

    public enum Status {
        Ok,
        NotFound,
        Corruption,
        NotSupported,
        InvalidArgument,
        IOError,
    }

    /**
     * An inner class, so LevelDB.this ties each iterator to the database whose native methods it
     * calls; remove is not overridden and keeps Iterator's default.
     */
    public class LevelDBIterator implements Iterator {
        public final long nativeIterator;

        public LevelDBIterator(long iteratorHandle) {
            this.nativeIterator = iteratorHandle;
        }

        @Override
        public final void finalize() {
            // The native iterator is released only when this object is garbage collected.
            destroyIterator(LevelDB.this, this.nativeIterator);
        }

        @Override
        public final boolean hasNext() {
            return iteratorHasNext(LevelDB.this, this.nativeIterator);
        }

        @Override
        public final Object next() {
            // Returns the entry from nativeIteratorNext, whose key and value are byte arrays.
            return iteratorNext(LevelDB.this, this.nativeIterator);
        }
    }
}
