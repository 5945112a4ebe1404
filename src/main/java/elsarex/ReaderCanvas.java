package elsarex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;

/**
 * The book reader: a plain text file laid out in lines, read a line or a page at a time, with
 * bookmarks per book. Its thread repeats a held key and runs the auto page turn, the idle clock
 * and the sleep timer. The clock offset of every screen is kept here too.
 */
public final class ReaderCanvas extends Canvas implements Runnable {
	private static final String STATE_STORE = "ELSAREXREADER";
	/** Ticks of the thread (100 ms) a key is held before it repeats. */
	private static final int HOLD_TICKS = 5;
	private static int timeOffset;

	private ElsaRex app;
	private MenuNavigator navigator;
	private FileStore fileStore;
	private Font font = MenuNavigator.plainFont;
	private int width, height;

	private String folder = "";
	private String fileName = "";
	private String text;
	/** The text as laid out: with lines joined when that is set. */
	private String shown = "";
	/** Where each character of shown stands in text, when lines are joined. */
	private int[] textIndex;
	private int[] lineStarts;
	private int lineCount;
	private int topLine;
	/** Offset in text of the top line, kept across layouts and starts. */
	private int topOffset;

	private Vector bookmarkNames = new Vector();
	private Vector bookmarkOffsets = new Vector();

	// settings
	private boolean joinLines, keepBreaks, bookMode;
	private int pageTurnDelay;
	private int repeatFlags;
	private int idleTime;
	private long sleepAt;
	private int mode = 1;

	private boolean menuShown, helpShown, running = true;
	private int heldKey, holdCounter;
	private long lastKeyTime = System.currentTimeMillis(), lastTurn;

	public ReaderCanvas(ElsaRex app, MenuNavigator navigator) {
		setFullScreenMode(true);
		this.app = app;
		this.navigator = navigator;
		width = getWidth();
		height = getHeight();
		byte[] data = RecordStorage.readRecord(STATE_STORE);
		try {
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				folder = in.readUTF();
				fileName = in.readUTF();
				topOffset = in.readInt();
				joinLines = in.readBoolean();
				keepBreaks = in.readBoolean();
				bookMode = in.readBoolean();
				pageTurnDelay = in.readInt();
				repeatFlags = in.readInt();
				idleTime = in.readInt();
				timeOffset = in.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	/** Keeps the book, the place and the settings, and stops the thread. */
	public final void saveState() {
		running = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(folder);
			out.writeUTF(fileName);
			out.writeInt(topOffset);
			out.writeBoolean(joinLines);
			out.writeBoolean(keepBreaks);
			out.writeBoolean(bookMode);
			out.writeInt(pageTurnDelay);
			out.writeInt(repeatFlags);
			out.writeInt(idleTime);
			out.writeInt(timeOffset);
			out.flush();
			byte[] data = bytes.toByteArray();
			RecordStorage.writeRecord(STATE_STORE, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Books are read through the player's FileStore; the last book opens again at its place. */
	public final void setFileStore(FileStore store) {
		fileStore = store;
		if (fileName.length() > 0) {
			int offset = topOffset;
			openFile(folder, fileName);
			gotoOffset(offset);
		}
	}

	// the book

	public final String getFolder() {
		return folder;
	}

	public final String getFileName() {
		return fileName;
	}

	/**
	 * Reads folder/name whole, decodes it (UTF-8 with its byte order mark, UTF-16 little endian
	 * after FF FE, else GB2312) and shows it from the top.
	 */
	public final void openFile(String folder, String name) {
		this.folder = folder;
		fileName = name;
		text = decode(fileStore.readFile(folder + "/" + name));
		layout();
		gotoLine(0);
	}

	static String decode(byte[] data) {
		if (data == null || data.length == 0) {
			return "";
		}
		int len = data.length;
		String s;
		if (len >= 3 && data[0] == -17 && data[1] == -69 && data[2] == -65) {
			try {
				s = new String(data, 3, len - 3, "UTF-8");
			} catch (Exception e) {
				s = "";
			}
		} else if (len >= 2 && data[0] == -1 && data[1] == -2) {
			char[] chars = Gb2312Decoder.bytesToChars(data, 0, len);
			s = new String(chars, 1, chars.length - 1);
		} else {
			s = Gb2312Decoder.decodeGb2312(data, 0, len);
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '\r') {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Joining runs the lines of a paragraph together; keeping breaks, a blank line still starts a
	 * new one.
	 */
	static String joinLines(String s, boolean keepBreaks, int[] index) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\n') {
				index[sb.length()] = i;
				sb.append(c);
			} else if (keepBreaks && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
				index[sb.length()] = i;
				sb.append('\n');
				while (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
					i++;
				}
			}
		}
		return sb.toString();
	}

	private void layout() {
		textIndex = null;
		shown = text == null ? "" : text;
		if (joinLines && text != null) {
			textIndex = new int[text.length()];
			shown = joinLines(text, keepBreaks, textIndex);
		}
		lineStarts = DisplayUtil.wrapText(shown, width - 6, font);
		lineCount = lineStarts == null ? 0 : lineStarts.length;
	}

	private String lineText(int line) {
		int end = line + 1 < lineCount ? lineStarts[line + 1] : shown.length();
		if (end > lineStarts[line] && shown.charAt(end - 1) == '\n') {
			end--;
		}
		return shown.substring(lineStarts[line], end);
	}

	private int linesPerPage() {
		return (height - 2 * (font.getHeight() + 4)) / (font.getHeight() + 2);
	}

	/** Puts line (from 0) on top, kept in range. */
	public final void gotoLine(int line) {
		topLine = Math.max(0, Math.min(line, lineCount - 1));
		topOffset = lineCount > 0 ? textOffset(lineStarts[topLine]) : 0;
		repaint();
	}

	/** Puts the line that holds offset (in text) on top. */
	private void gotoOffset(int offset) {
		int line = 0;
		while (line + 1 < lineCount && textOffset(lineStarts[line + 1]) <= offset) {
			line++;
		}
		gotoLine(line);
	}

	private int textOffset(int shownOffset) {
		return textIndex != null && shownOffset < shown.length() ? textIndex[shownOffset] : shownOffset;
	}

	public final int getTopLine() {
		return topLine;
	}

	/**
	 * Looks for text from line row + 1 on, showing the progress in box's title. A hit puts its
	 * line on top.
	 */
	public final boolean searchText(Screen box, String query, int row) {
		for (int line = row + 1; line < lineCount; line++) {
			if (line % 500 == 0) {
				box.setTitle(line * 100 / lineCount + "%");
			}
			if (lineText(line).indexOf(query) >= 0) {
				gotoLine(line);
				return true;
			}
		}
		return false;
	}

	// bookmarks: name and character offset, kept per book

	private String bookmarkFile() {
		return app.getBookmarksPath() + fileName + ".bm";
	}

	private void loadBookmarks() {
		bookmarkNames.removeAllElements();
		bookmarkOffsets.removeAllElements();
		if (fileName.length() == 0) {
			return;
		}
		byte[] data = app.isRecordStoreUsed() ? RecordStorage.loadBookmark(topOffset + "@" + folder + "/" + fileName)
				: fileStore.readFile(bookmarkFile());
		String[] names = new String[data == null ? 0 : data.length / 4];
		String[] offsets = new String[names.length];
		int count = PlayerScreen.decodePairs(data, names, offsets);
		for (int i = 0; i < count; i++) {
			bookmarkNames.addElement(names[i]);
			bookmarkOffsets.addElement(offsets[i]);
		}
	}

	private void saveBookmarks() {
		String[] names = new String[bookmarkNames.size()];
		String[] offsets = new String[names.length];
		bookmarkNames.copyInto(names);
		bookmarkOffsets.copyInto(offsets);
		byte[] data = PlayerScreen.encodePairs(names, offsets, names.length);
		if (app.isRecordStoreUsed()) {
			RecordStorage.saveBookmark(topOffset + "@" + folder + "/" + fileName, data, 0, data.length);
		} else {
			fileStore.writeFile(bookmarkFile(), data, 0, data.length);
		}
	}

	/** Adds a bookmark at the top line, named by the start of that line. */
	public final void addBookmark() {
		if (lineCount == 0) {
			return;
		}
		loadBookmarks();
		String name = lineText(topLine).trim();
		bookmarkNames.addElement(name.length() > 60 ? name.substring(0, 60) : name);
		bookmarkOffsets.addElement(String.valueOf(topOffset));
		saveBookmarks();
	}

	public final String[] bookmarkTitleList() {
		loadBookmarks();
		String[] titles = new String[bookmarkNames.size()];
		bookmarkNames.copyInto(titles);
		return titles;
	}

	public final void goToBookmark(int index) {
		loadBookmarks();
		if (index >= 0 && index < bookmarkOffsets.size()) {
			gotoOffset(Integer.parseInt((String) bookmarkOffsets.elementAt(index)));
		}
	}

	public final void renameBookmark(int index, String name) {
		loadBookmarks();
		if (index >= 0 && index < bookmarkNames.size()) {
			bookmarkNames.setElementAt(name, index);
			saveBookmarks();
		}
	}

	public final void removeBookmark(int index) {
		loadBookmarks();
		if (index >= 0 && index < bookmarkNames.size()) {
			bookmarkNames.removeElementAt(index);
			bookmarkOffsets.removeElementAt(index);
			saveBookmarks();
		}
	}

	public final void clearBookmarks() {
		if (app.isRecordStoreUsed()) {
			RecordStorage.deleteBookmark(folder + "/" + fileName);
		} else {
			FileUtils.deleteFile(bookmarkFile());
		}
	}

	/** Returns -1 when the bookmark moved up, else 0. */
	public final int moveBookmarkUp(int index) {
		return swapBookmarks(index - 1, index) ? -1 : 0;
	}

	/** Returns 1 when the bookmark moved down, else 0. */
	public final int moveBookmarkDown(int index) {
		return swapBookmarks(index, index + 1) ? 1 : 0;
	}

	private boolean swapBookmarks(int a, int b) {
		loadBookmarks();
		if (a < 0 || b >= bookmarkNames.size()) {
			return false;
		}
		Object name = bookmarkNames.elementAt(a);
		Object offset = bookmarkOffsets.elementAt(a);
		bookmarkNames.setElementAt(bookmarkNames.elementAt(b), a);
		bookmarkOffsets.setElementAt(bookmarkOffsets.elementAt(b), a);
		bookmarkNames.setElementAt(name, b);
		bookmarkOffsets.setElementAt(offset, b);
		saveBookmarks();
		return true;
	}

	// settings

	/** A change lays the open book out again, keeping its place. */
	public final void setOptions(boolean join, boolean keep) {
		if (join != joinLines || keep != keepBreaks) {
			joinLines = join;
			keepBreaks = keep;
			int offset = topOffset;
			layout();
			gotoOffset(offset);
		}
	}

	public final boolean isJoinLines() {
		return joinLines;
	}

	public final boolean isKeepBreaks() {
		return keepBreaks;
	}

	/** Up and down turn a page instead of a line. */
	public final void setBookMode(boolean flag) {
		bookMode = flag;
	}

	public final boolean isBookMode() {
		return bookMode;
	}

	/** Auto page turn every ms milliseconds; 0 off. */
	public final void setPageTurnDelay(int ms) {
		pageTurnDelay = ms;
	}

	public final int getPageTurnDelay() {
		return pageTurnDelay;
	}

	/** Bit 1: at the end of the book the auto page turn starts again at the top. */
	public final void setRepeatFlags(int flags) {
		repeatFlags = flags;
	}

	/** Idle seconds before the clock screen; 0 never. */
	public final void setIdleTime(int seconds) {
		idleTime = seconds;
	}

	/** Sleep timer: that many seconds from now the screen is turned off; 0 off. */
	public final void setSleepTime(int seconds) {
		sleepAt = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
	}

	/** 0 shows the book Defaults names, when it is ready; 1 the reader's own. */
	public final void setMode(int m) {
		mode = m;
		if (mode == 0 && Defaults.isReady()) {
			int slash = Defaults.getPath().lastIndexOf('/');
			openFile(Defaults.getPath().substring(0, slash), Defaults.getPath().substring(slash + 1));
		}
		repaint();
	}

	public final int getMode() {
		return mode;
	}

	public final void showMenu(boolean flag) {
		menuShown = flag;
		repaint();
	}

	/** Shows the keys over the page until a key is pressed. */
	public final void showHelp() {
		helpShown = true;
		repaint();
	}

	// the clock

	public static int getTimeOffset() {
		return timeOffset;
	}

	/** Hours, -12 to +12, added to the phone's clock. */
	public static void setTimeOffset(int hours) {
		timeOffset = hours;
	}

	public static String currentTimeText() {
		return formatClock(timeOffset);
	}

	/** "HH:MM" now plus hours. */
	public static String formatClock(int hours) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis() + hours * 3600000L));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute;
	}

	// keys

	public final void clearLastKey() {
		heldKey = 0;
	}

	public final void resetHoldCounter() {
		holdCounter = 0;
		lastKeyTime = System.currentTimeMillis();
	}

	protected final void keyPressed(int keyCode) {
		lastKeyTime = System.currentTimeMillis();
		heldKey = 0;
		if (helpShown) {
			helpShown = false;
		} else if (menuShown) {
			navigator.keyPressed(keyCode);
		} else if (keyCode == MenuNavigator.keyLeftSoft) {
			navigator.open();
		} else if (move(keyCode)) {
			heldKey = keyCode;
			holdCounter = 0;
		}
		repaint();
	}

	protected final void keyReleased(int keyCode) {
		heldKey = 0;
	}

	private boolean move(int keyCode) {
		int page = Math.max(1, linesPerPage());
		if (keyCode == MenuNavigator.keyDown) {
			gotoLine(topLine + (bookMode ? page : 1));
		} else if (keyCode == MenuNavigator.keyUp) {
			gotoLine(topLine - (bookMode ? page : 1));
		} else if (keyCode == MenuNavigator.keyRight) {
			gotoLine(topLine + page);
		} else if (keyCode == MenuNavigator.keyLeft) {
			gotoLine(topLine - page);
		} else {
			return false;
		}
		return true;
	}

	public final void run() {
		while (running) {
			long now = System.currentTimeMillis();
			if (sleepAt > 0 && now >= sleepAt) {
				sleepAt = 0;
				app.showBlankScreen();
			}
			if (isShown() && !menuShown && !helpShown) {
				if (heldKey != 0 && ++holdCounter > HOLD_TICKS) {
					move(heldKey);
				}
				if (heldKey != 0) {
					lastKeyTime = now;
				}
				if (pageTurnDelay > 0 && now - lastTurn >= pageTurnDelay) {
					lastTurn = now;
					if (topLine + linesPerPage() < lineCount) {
						gotoLine(topLine + linesPerPage());
					} else if ((repeatFlags & 2) != 0) {
						gotoLine(0);
					}
				}
				if (idleTime > 0 && now - lastKeyTime > idleTime * 1000L) {
					lastKeyTime = now;
					app.showClock(3);
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		int bar = font.getHeight() + 4;
		int lineHeight = font.getHeight() + 2;
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		Drawing.drawTitle(g, width, bar, fileName);
		g.setFont(font);
		g.setColor(0);
		int page = linesPerPage();
		for (int i = 0; i < page && topLine + i < lineCount; i++) {
			g.drawString(lineText(topLine + i), 2, bar + 1 + i * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
		DisplayUtil.drawProgressBar(g, topLine, lineCount, page, lineHeight, width - 3, bar + 1);
		Drawing.drawBottomBar(g, width, height, Labels.menuLabel, null, app.formatBarTitle(topLine));
		if (helpShown) {
			g.setFont(font);
			Drawing.drawPromptDialog(g, 12, 30, width - 24, height - 60, Labels.readerHelp, 0, null, 0);
		}
		if (menuShown) {
			navigator.paint(g, width, height);
		}
	}
}
