package elsarex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class FileUtils {
	/**
	 * Built when the class loads; it stays null when the device lacks the file API, because
	 * createFileSystem then returns null.
	 */
	private static FileStore fileSystem = createFileSystem();

	private static Image icons = null;
	private static int iconWidth;

	public static FileStore createFileSystem() {
		try {
			// Looking the class up by name tests whether the optional file API exists without
			// linking against it; any failure counts as absent.
			Class.forName("javax.microedition.io.file.FileConnection");
		} catch (Exception e) {
			return null;
		}

		return new FileStore();
	}

	// 返回值，为空为出错
	public static String[] listFiles(String path) {
		String ret[] = null;
		FileConnection f = null;

		try {
			f = (FileConnection) Connector
					.open("file:///" + path);

			String type = "*";
			// True includes hidden entries, "*" matches every name, and folder entries come back
			// ending in "/", which isFile and sortFiles depend on.
			Enumeration e = f.list(type, true);

			f.close();

			Vector vec = new Vector();

			while (e.hasMoreElements()) {
				vec.addElement(e.nextElement());
			}

			ret = new String[vec.size()];
			vec.copyInto(ret);
		} catch (Exception e) {
			close(f);
		}
		return ret;
	}

	public static boolean isFile(String name) {
		// Only the trailing slash is checked; the name is never looked up on disk.
		if (name.endsWith("/")) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean createFile(String fileName) {
		FileConnection f = null;
		try {
			f = (FileConnection) Connector.open("file:///"
					+ fileName);
			f.create();
			f.close();
			return true;
		} catch (Exception e) {
			close(f);
		}
		return false;
	}

	public static boolean renameFile(String oldFileName, String newFileName) {
		FileConnection f = null;
		try {
			f = (FileConnection) Connector.open("file:///"
					+ oldFileName);
			// FileConnection.rename takes a bare name, so a trailing slash and any leading folders
			// are dropped: "music/new/" becomes "new", and the item stays in its current folder.
			if (newFileName.endsWith("/")) {
				newFileName = newFileName.substring(0, newFileName.length() - 1);
			}
			int index = newFileName.lastIndexOf('/');
			f.rename(newFileName.substring(index + 1));
			f.close();
			return true;
		} catch (Exception e) {
			close(f);
		}
		return false;
	}

	private static boolean createDirectory(String directoryName) {
		FileConnection f = null;
		try {
			f = (FileConnection) Connector.open("file:///"
					+ directoryName);
			// mkdir creates one level only, which is why createDefaultFolders makes parents first.
			f.mkdir();
			f.close();
			return true;
		} catch (Exception e) {
			close(f);
		}
		return false;
	}

	/**
	 * Closes a connection that a failed call left open; null or an already closed one is ignored.
	 */
	private static void close(FileConnection f) {
		try {
			if (f != null) {
				f.close();
			}
		} catch (Exception e) {
		}
	}

	public static boolean deleteFile(String fileName) {
		FileConnection f = null;
		try {
			f = (FileConnection) Connector.open("file:///"
					+ fileName);
			f.delete();
			f.close();
			return true;
		} catch (Exception e) {
			close(f);
		}
		return false;
	}

	public static boolean isAccessible(String path) {
		try {
			// Any exception, including one raised when no store exists, reads as not accessible.
			if (fileSystem.fileExists(path)) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public static boolean copyFile(String old, String now) {
		try {
			return fileSystem.copyFile(old, now);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean moveFile(String old, String now) {
		return fileSystem.moveFile(old, now);
	}

	public static FileInfo getFileInfo(String pathname) {
		try {
			FileConnection f = (FileConnection) Connector.open("file:///"
					+ pathname);
			if (!f.exists()) {
				f.close();
				return null;
			}

			// getPath gives the parent folder ending in "/", which updateFileInfo later joins with
			// the name to reopen the item.
			String parent = f.getPath();
			boolean isDirectory = false;
			String name;
			long size = -1;

			if (f.isDirectory()) {
				isDirectory = true;
				name = f.getName();
				// A folder reports the total size of everything under it, subfolders included; a
				// file reports its own length.
				size = f.directorySize(true);
			} else {
				isDirectory = false;
				name = f.getName();
				size = f.fileSize();
			}

			long lastModified = f.lastModified();
			boolean canRead = f.canRead();
			boolean canWrite = f.canWrite();
			boolean isHidden = f.isHidden();
			// Total and used sizes describe the file system holding the item, not the item itself.
			long totalSize = f.totalSize();
			long usedSize = f.usedSize();

			f.close();

			return new FileInfo(parent, name, isDirectory, size, lastModified,
					canRead, canWrite, isHidden, totalSize, usedSize);
		} catch (Exception e) {
		}
		return null;
	}

	public static boolean updateFileInfo(FileInfo fi, String newName,
			boolean canRead, boolean canWrite, boolean isHidden) {
		try {
			String parent = fi.getParent();
			String name = fi.getName();
			FileConnection f = (FileConnection) Connector.open("file:///"
					+ parent + name);

			// The trailing slash on a folder name is removed so it can equal a newName given
			// without one: "books/" and "books" need no rename.
			if (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			// Attributes go through the same connection before the rename: MicroEmulator's
			// connection keeps pointing at the old name after one.
			f.setReadable(canRead);
			f.setWritable(canWrite);
			f.setHidden(isHidden);
			if (!name.equals(newName)) {
				f.rename(newName);
			}
			f.close();

			return true;

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static String[] getRoots() {
		return fileSystem.getRoots();
	}

	public static int getMediaType(String name) {
		if (name == null || name.equals("")) {
			return 0;
		}

		if (name.length() < 4) {
			return 0;
		}

		// Only the last four characters decide, ignoring case: "Song.mp3" becomes ".MP3" and maps
		// to 5; shorter names map to 0.
		name = name.substring(name.length() - 4);
		name = name.toUpperCase();

		if (name.equals(".AAC")) {
			return 1;
		} else if (name.equals(".M4A")) {
			return 1;
		} else if (name.equals(".AMR")) {
			return 2;
		} else if (name.equals(".IMY")) {
			return 3;
		} else if (name.equals(".MID")) {
			return 4;
		} else if (name.equals(".MP3")) {
			return 5;
		} else if (name.equals(".WAV")) {
			return 6;
		} else if (name.equals(".WMA")) {
			return 7;
		} else if (name.equals(".MP4")) {
			return 8;
		} else if (name.equals(".3GP")) {
			return 9;
		} else if (name.equals(".LRC")) {
			return 11;
		} else if (name.equals(".TXT")) {
			return 10;
		} else if (name.equals(".ZIP")) {
			return 12;
		} else if (name.equals(".JAR")) {
			return 12;
		} else {
			return 0;
		}
	}

	public static Image loadIcons() {
		if (icons != null) {
			return icons;
		}

		try {
			icons = Image.createImage("/icons/is.png");
		} catch (Exception e) {
		}

		// If the image fails to load, the next call tries again and iconWidth stays 0, so every
		// offset is 0; a 224-pixel strip gives 16-pixel icons.
		if (icons != null) {
			// the icon strip holds 14 icons side by side
			iconWidth = icons.getWidth() / 14;
		}

		return icons;
	}

	public static int getIconOffset(int index) {
		loadIcons();
		// With 16-pixel icons, index 3 starts at x = 48.
		return index * iconWidth;
	}

	/**
	 * The pixel offset of the icon for the name's extension; the audio extensions share icon 1 and
	 * unknown names fall back to icon 0.
	 */
	public static int getFileIconOffset(String name) {
		if (name == null || name.equals("")) {
			return 0;
		}

		if (name.length() < 4) {
			return 0;
		}

		// Matched like getMediaType on the last four characters ignoring case; ".3gp" gives index
		// 2, which is offset 32 with 16-pixel icons.
		name = name.substring(name.length() - 4);
		name = name.toUpperCase();

		int index = 0;

		if (name.equals(".AAC")) {
			index = 1;
		} else if (name.equals(".M4A")) {
			index = 1;
		} else if (name.equals(".AMR")) {
			index = 1;
		} else if (name.equals(".IMY")) {
			index = 1;
		} else if (name.equals(".MID")) {
			index = 1;
		} else if (name.equals(".MP3")) {
			index = 1;
		} else if (name.equals(".WAV")) {
			index = 1;
		} else if (name.equals(".WMA")) {
			index = 1;
		} else if (name.equals(".MP4")) {
			index = 2;
		} else if (name.equals(".3GP")) {
			index = 2;
		} else if (name.equals(".LRC")) {
			index = 4;
		} else if (name.equals(".TXT")) {
			index = 3;
		} else if (name.equals(".ZIP")) {
			index = 5;
		} else if (name.equals(".JAR")) {
			index = 5;
		}

		return getIconOffset(index);
	}

	public static int getIconWidth() {
		loadIcons();
		return iconWidth;
	}

	public static void createDefaultFolders(String root) {
		// Parents come before children since each call makes one level; a folder that already
		// exists only makes its own call fail, and the rest still run.
		createDirectory(root);
		createDirectory(root + "elsarex/");
		createDirectory(root + "elsarex/playlists/");
		createDirectory(root + "elsarex/bookmarks/");
		createDirectory(root + "elsarex/lyrics/");
		createDirectory(root + "elsarex/skins/");

		// If the default playlist already exists, create fails and its content is left as it was.
		createFile(root + "elsarex/playlists/default.pl");
	}

	public static String getDefaultRoot() {
		// Requires at least one root and takes the first one listed.
		return fileSystem.getRoots()[0];
	}

	public static String getPreferredRoot() {
		String roots[] = fileSystem.getRoots();
		// With two or more roots the second is chosen, otherwise the first, or "" when none are
		// listed.
		if (roots != null && roots.length > 1) {
			return roots[1];
		} else if (roots != null && roots.length > 0) {
			return roots[0];
		} else {
			return "";
		}
	}

	public static String[] filterBySuffix(String files[], String ext) {
		String newFiles[] = null;

		if (files == null || files.length <= 0) {
			return newFiles;
		}

		// Two passes count the matches and then fill an array of exact size; null stands for both
		// no input and no matches. endsWith is case-sensitive, so ".pl" does not match "A.PL".
		int count = 0;
		for (int i = 0; i < files.length; ++i) {
			if (files[i].endsWith(ext)) {
				++count;
			}
		}

		if (count <= 0) {
			return newFiles;
		}

		newFiles = new String[count];

		int j = 0;
		for (int i = 0; i < files.length; ++i) {
			if (files[i].endsWith(ext)) {
				newFiles[j++] = files[i];
			}
		}

		return newFiles;
	}

	// 留出前start个文件或文件夹不排序
	public static void sortFiles(String files[], int start) {
		if (files == null || files.length <= 0) {
			return;
		}

		int n = files.length;
		int i = start;
		int j = files.length - 1;
		String temp;

		int last = n - 1;
		// Bubble sort where each pass carries the smallest remaining entry down to position i,
		// never reaching below index start. Folders (trailing "/") sort before files, and names
		// then compare ignoring case. From start 0, {"b.txt","A/","a.txt"} becomes
		// {"A/","b.txt","a.txt"} after the first pass and {"A/","a.txt","b.txt"} after the second.
		for (i = start + 1; i < n; i++) {
			boolean flag = true;
			for (j = last; j >= i; j--) {
				String v1 = files[j];
				String v2 = files[j - 1];
				int comRet;

				// 文件夹在文件前面
				if ((v1.endsWith("/")) && (!v2.endsWith("/"))) {
					comRet = -1;
				} else if ((!v1.endsWith("/")) && (v2.endsWith("/"))) {
					comRet = 1;
				} else {
					comRet = v1.toLowerCase().compareTo(v2.toLowerCase());
				}

				if (comRet < 0) {
					temp = files[j - 1];
					files[j - 1] = files[j];
					files[j] = temp;
					flag = false;
				}
			}
			// A pass without a swap means the rest is already ordered, so the sort stops early.
			if (flag) {
				break;
			}
		}

	}
}
