/*
 * Stores playlists and bookmarks as MIDP record stores. Each item gets its own store, named by a
 * prefix plus the item's bare name, and its data is kept as that store's single record. The public
 * helpers reduce a path to that name and pass it to generic store routines. Each routine that
 * opens a store closes it again in a finally block, and failures come back as false or null.
 * encodeString and decodeString convert a string to a length-prefixed byte layout and back.
 */
package elsarex;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {
    /**
     * The prefixes keep playlist and bookmark stores apart within the one store namespace, and
     * listPlaylists selects stores by the playlist prefix.
     */
    private static String playlistPrefix = "RS_PL_";
    private static String bookmarkPrefix = "RS_BM_";

    private static String getBaseName(String fileName)
    {
        // Keeps the text after the last slash, so "e/lists/rock.pl" gives "rock.pl", and
        // same-named playlists from two folders share one store.
        int index = fileName.lastIndexOf('/');
        if (index >= 0)
        {
            fileName = fileName.substring(index + 1);
        }

        return fileName;
    }

    private static String getBookName(String bookmark)
    {
        // The text up to the last "@" is dropped first and then any folders, so "12@e/books/a.txt"
        // gives "a.txt".
        int atIndex = bookmark.lastIndexOf('@');

        if (atIndex >= 0)
        {
            bookmark = bookmark.substring(atIndex + 1);
        }

        int index = bookmark.lastIndexOf('/');
        if (index >= 0)
        {
            bookmark = bookmark.substring(index + 1);
        }

        return bookmark;
    }

    public static boolean savePlaylist(String playlistName, byte buffer[], int start, int length)
    {
        return writeRecord(playlistPrefix + getBaseName(playlistName), buffer, start, length);
    }

    public static boolean saveBookmark(String bookmarkName, byte buffer[], int start, int length)
    {
        return writeRecord(bookmarkPrefix + getBookName(bookmarkName), buffer, start, length);
    }

    public static boolean writeRecord(String storageName, byte buffer[], int start, int length)
    {
        RecordStore rs = null;
        boolean success = false;

        if (buffer == null || storageName == null)
        {
            return false;
        }

        if (start < 0)
        {
            return false;
        }

        // Length is cut to what the buffer holds past start: a 10-byte buffer with start 4 and
        // length 20 writes 6 bytes.
        if (length > buffer.length - start)
        {
            length = buffer.length - start;
        }

        try
        {
            rs = RecordStore.openRecordStore(storageName, true);

            if (rs != null)
            {
                int numRecords = rs.getNumRecords();
                int sizeAvailable = rs.getSizeAvailable();

                // The write happens only when the store reports more free space than the payload
                // needs; otherwise false comes back without an exception.
                if (sizeAvailable > length)
                {
                    // The first record added to a new store gets ID 1, and later saves overwrite
                    // record 1, which is the record readRecord reads back.
                    if (numRecords < 1)
                    {
                        rs.addRecord(buffer, start, length);
                    }
                    else
                    {
                        rs.setRecord(1, buffer, start, length);
                    }

                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return success;
    }

    public static byte[] loadPlaylist(String playlistName)
    {
        return readRecord(playlistPrefix + getBaseName(playlistName));
    }

    public static byte[] loadBookmark(String bookmarkName)
    {
        return readRecord(bookmarkPrefix + getBookName(bookmarkName));
    }

    public static byte[] readRecord(String storageName)
    {
        RecordStore rs = null;
        byte res[] = null;

        try
        {
            // Because create is on, reading a name that was never saved leaves an empty store
            // behind and returns null.
            rs = RecordStore.openRecordStore(storageName, true);

            if (rs != null)
            {
                int numRecords = rs.getNumRecords();
                if (numRecords >= 1)
                {
                    res = rs.getRecord(1);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return res;
    }

    public static String[] listPlaylists()
    {
        String prefix = RecordStorage.playlistPrefix;

        String res[] = null;
        // listRecordStores returns null when no stores exist.
        String rsList[] = RecordStore.listRecordStores();
        String newList[] = null;
        int index = 0;

        if (rsList != null && rsList.length > 0)
        {
            // The array is sized for every store and then trimmed to the matches, with the prefix
            // removed; null means there are no playlists.
            newList = new String[rsList.length];

            for (int i = 0; i < rsList.length; ++i)
            {
                if (rsList[i].startsWith(prefix))
                {
                    newList[index] = rsList[i].substring(prefix.length());
                    index = index + 1;
                }
            }
        }

        if (index > 0 && newList != null)
        {
            res = new String[index];
            System.arraycopy(newList, 0, res, 0, index);
        }

        return res;
    }

    public static boolean deletePlaylist(String fileName)
    {
        return deleteRecordStore(playlistPrefix + getBaseName(fileName));
    }

    public static boolean deleteBookmark(String fileName)
    {
        return deleteRecordStore(bookmarkPrefix + getBookName(fileName));
    }

    private static boolean deleteRecordStore(String storageName)
    {
        boolean success = false;

        try
        {
            // This fails, and prints the trace, when the store is missing or is still open.
            RecordStore.deleteRecordStore(storageName);
            success = true;
        }
        catch (RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        return success;
    }

    public static boolean renamePlaylist(String oldName, String newName)
    {
        oldName = playlistPrefix + getBaseName(oldName);
        newName = playlistPrefix + getBaseName(newName);
        boolean success = true;

        // When the names are equal after folders are stripped, nothing happens and the result is
        // true.
        if (!oldName.equals(newName))
        {
            // The new store is created first, so a playlist with no record still exists under the
            // new name. In that case success stays true and the old store is removed.
            createRecordStore(newName);

            byte[] buffer = readRecord(oldName);
            if (buffer != null)
            {
                success = writeRecord(newName, buffer, 0, buffer.length);
            }

            // The old store goes only once its data stands under the new name.
            if (success)
            {
                deleteRecordStore(oldName);
            }
        }

        return success;
    }

    public static boolean createPlaylist(String fileName)
    {
        return createRecordStore(playlistPrefix +  getBaseName(fileName));
    }

    private static boolean createRecordStore(String storageName)
    {
        boolean success = false;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore(storageName, true);
            success = true;
        }
        catch (RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return success;
    }

    public static boolean hasPlaylist(String fileName)
    {
        return recordStoreExists(playlistPrefix +  getBaseName(fileName));
    }

    private static boolean recordStoreExists(String storageName)
    {
        boolean exists = false;
        RecordStore rs = null;

        try
        {
            // Create is off here, so a missing store throws RecordStoreNotFoundException, which is
            // printed and leaves exists false.
            rs = RecordStore.openRecordStore(storageName, false);
            if (rs != null)
            {
                exists = true;
            }
            else
            {
                exists = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        return exists;
    }

    public static byte[] encodeString(String value)
    {
        byte buffer[] = null;
        char chars[] = value.toCharArray();

        int length = chars.length;

        // The layout is two length bytes, hundreds and remainder, followed by each char as its low
        // byte then its high byte. For example, 250 chars give length bytes 2 and 50, and "A"
        // encodes as {0, 1, 0x41, 0}.
        buffer = new byte[2 + length * 2];
        buffer[0] = (byte) (length / 100);
        buffer[1] = (byte) (length % 100);

        for (int i = 0; i < length; i++)
        {
            buffer[2 + i * 2 + 1] = (byte) (chars[i] >>> 8);
            buffer[2 + i * 2] = (byte) (chars[i] % 256);
        }

        return buffer;
    }

    public static String decodeString(byte buffer[], int start)
    {
        // Reverses encodeString from offset start: the length is the first byte times 100 plus the
        // second, and each char joins its two bytes low first as unsigned values, so {0, 1, 0x41,
        // 0} decodes to "A".
        int length = buffer[start] * 100 + buffer[start + 1];
        char chars[] = new char[length];

        for (int i = 0; i < length; ++i)
        {
            chars[i] = (char) ((buffer[start + 2 + i * 2] & 0xFF)
                + ((buffer[start + 2 + i * 2 + 1] & 0xFF) << 8));
        }

        return String.valueOf(chars, 0, length);
    }
}
