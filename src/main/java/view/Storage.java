/*
 * Three RMS record stores, each record a writeUTF key followed by raw data with no length, so the
 * data runs to the end of the record. Every lookup walks ids from 1 up to getNextRecordID and
 * skips deleted ids, so cost grows with every record ever added. Each public method opens the
 * store, works and closes it in a finally block, and all are synchronized on the one Storage.
 * Directory records are keyed by path, a backslash and the entry, with the entry as data. The
 * licence store holds the licence key, the product key and the trial download count as decimal
 * text.
 */
package view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record stores: folder listings, saved files, and the licence with the trial's download
 * count. Each record holds a key and its data.
 */
public class Storage {
    /** Downloads allowed while no licence is saved. */
    public static final int FREE_DOWNLOADS = 5;
    public String directoryStoreName = "directories";
    public String fileStoreName = "files";
    private String licenceStoreName = "licence";
    private static final String LICENCE_KEY = "licenceKey";
    private static final String PRODUCT_KEY = "productKey";
    private static final String DOWNLOADS_KEY = "downloads";

    /** Deletes the record with that key, if there is one. */
    public synchronized void removeEntry(String key, String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int id = findRecord(store, key);
            // findRecord returns 0 for no match; RMS ids start at 1, so 0 is never a real record.
            if (id > 0)
                store.deleteRecord(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(store);
        }
    }

    /** Stores the entries of path's listing that are not stored yet, one a record. */
    public synchronized void saveDirectory(String path, String[] list) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(directoryStoreName, true);
            for (int i = 0; i < list.length; i++) {
                // Example: path "" and entry "di*docs" give key "\di*docs"; path "docs\" gives
                // "docs\\di*docs".
                String key = path + "\\" + list[i];
                // Entries already stored are skipped, so saving the same listing twice adds
                // nothing; entries no longer in the listing are not removed here.
                if (findRecord(store, key) == 0)
                    addRecord(store, key, list[i].getBytes());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(store);
        }
    }

    /** The entries stored under path, or null when there are none. */
    public synchronized String[] findDirectory(String path) {
        Vector entries = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(directoryStoreName, true);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                byte[] record = getRecord(store, id);
                if (record != null) {
                    String entry = new String(data(record));
                    // The full key must equal path, backslash and this record's own data, so
                    // records stored under other paths, deeper ones included, never match.
                    if (key(record).equals(path + "\\" + entry))
                        entries.addElement(entry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(store);
        }
        // Null rather than an empty array; callers have to check for it.
        if (entries.size() == 0)
            return null;
        String[] result = new String[entries.size()];
        entries.copyInto(result);
        return result;
    }

    /** False when the store is full. */
    public synchronized boolean saveFile(String name, byte[] data) {
        return save(fileStoreName, name, data);
    }

    public synchronized boolean hasFile(String name) {
        // The whole file is read just to see whether it is there.
        return loadFile(name) != null;
    }

    public synchronized byte[] loadFile(String name) {
        return load(fileStoreName, name);
    }

    /**
     * Names come in record id order; an empty store gives an empty array, unlike findDirectory's
     * null.
     */
    public synchronized String[] listFileNames() {
        Vector names = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(fileStoreName, true);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                byte[] record = getRecord(store, id);
                if (record != null)
                    names.addElement(key(record));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(store);
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public synchronized void saveLicence(String licenceKey, String productKey) {
        // hasLicence looks only at the licence key, so the product key plays no part in it.
        save(licenceStoreName, LICENCE_KEY, licenceKey.getBytes());
        save(licenceStoreName, PRODUCT_KEY, productKey.getBytes());
    }

    public synchronized boolean hasLicence() {
        return load(licenceStoreName, LICENCE_KEY) != null;
    }

    public synchronized void incrementDownloadCount() {
        // Read and write run under one lock, so two calls cannot both read the same count.
        save(licenceStoreName, DOWNLOADS_KEY, Integer.toString(downloadCount() + 1).getBytes());
    }

    /** Above 0 while a licence is saved or free downloads are left (then how many), else 0. */
    public synchronized int checkLicence() {
        // A licence gives 1, the same value as one free download left. Without one, 3 downloads
        // counted give 5 - 3 = 2, and 7 give max(-2, 0) = 0.
        if (hasLicence())
            return 1;
        return Math.max(FREE_DOWNLOADS - downloadCount(), 0);
    }

    private int downloadCount() {
        byte[] count = load(licenceStoreName, DOWNLOADS_KEY);
        // No record yet counts as 0 downloads.
        return count == null ? 0 : Integer.parseInt(new String(count));
    }

    /** Replaces the record with that key; false when the store is full or fails. */
    private boolean save(String storeName, String key, byte[] data) {
        // Removing first keeps at most one record per key; removeEntry opens and closes the store
        // itself, before this method opens it again.
        removeEntry(key, storeName);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            addRecord(store, key, data);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            close(store);
        }
    }

    private byte[] load(String storeName, String key) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int id = findRecord(store, key);
            return id > 0 ? data(store.getRecord(id)) : null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            close(store);
        }
    }

    /** The id of the record with that key, or 0. */
    private int findRecord(RecordStore store, String key) throws RecordStoreException, IOException {
        // getNextRecordID is one past the highest id ever issued, so the gaps left by deleted
        // records are walked too.
        for (int id = 1; id < store.getNextRecordID(); id++) {
            byte[] record = getRecord(store, id);
            if (record != null && key(record).equals(key))
                return id;
        }
        return 0;
    }

    /** The record, or null where it was deleted. */
    private byte[] getRecord(RecordStore store, int id) throws RecordStoreException {
        // A deleted id throws InvalidRecordIDException; null lets the scans step over it.
        try {
            return store.getRecord(id);
        } catch (InvalidRecordIDException ex) {
            return null;
        }
    }

    private void addRecord(RecordStore store, String key, byte[] data) throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // writeUTF puts a two-byte length before the key, which key and data rely on to split the
        // record.
        output.writeUTF(key);
        output.write(data);
        byte[] record = bytes.toByteArray();
        store.addRecord(record, 0, record.length);
    }

    private static void close(RecordStore store) {
        try {
            // store is still null when openRecordStore threw.
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private static String key(byte[] record) throws IOException {
        // readUTF reads only the length-prefixed key and ignores the data after it.
        return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
    }

    private static byte[] data(byte[] record) {
        // Skips the two length bytes and the key: key "abc" is stored as 0, 3, 'a', 'b', 'c', so
        // start = 2 + 3 = 5 and the data runs from index 5 to the end.
        int start = 2 + (((record[0] & 0xff) << 8) | (record[1] & 0xff));
        byte[] data = new byte[record.length - start];
        System.arraycopy(record, start, data, 0, data.length);
        return data;
    }
}
