package elsarex;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Key codes, fonts and colours of every screen, and the main menu of the player and the reader.
 * While the menu is open the screen beneath hands it its keys and paints it; it tells that screen
 * through app.showMenu when it opens and closes.
 */
public final class MenuNavigator {
	// Default key codes of MicroEmulator's phone; manifest or JAD properties replace them.
	public static int keyUp = -1;
	public static int keyDown = -2;
	public static int keyLeft = -3;
	public static int keyRight = -4;
	public static int keySelect = -5;
	/** The left soft key: opens the menus and runs the chosen entry. */
	public static int keyLeftSoft = -6;
	/** The right soft key. */
	public static int keyRightSoft = -7;
	/** The clear key. */
	public static int keyClear = -8;
	/** Address of the download page; the Download-URL property replaces it. */
	public static String downloadUrl = "http://down2.ucweb.com/download.asp?f=PARTNER_ID&url=&title=";

	public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Base colour of the gradients, {r, g, b}; each at most 192 (see Drawing.fillGradientRect). */
	public static int[] gradientColors = { 0x20, 0x50, 0xA0 };

	private static final String[] KEY_PROPERTIES = { "Key-Up", "Key-Down", "Key-Left", "Key-Right",
			"Key-Select", "Key-Back", "Key-SoftLeft", "Key-SoftRight" };

	// Entry ids, in the order of the menus below
	private static final int PLAYLISTS = 0, ADD_FILES = 1, SEND_LYRIC = 2, RELOAD_LYRICS = 3,
			READER = 4, OPEN_BOOK = 5, GO_TO_LINE = 6, SEARCH = 7, ADD_BOOKMARK = 8, BOOKMARKS = 9,
			PLAYER = 10, HELP = 11, SETTINGS = 12, CLOCK_OFFSET = 13, OPEN_URL = 14,
			DOWNLOAD_PAGE = 15, EXIT = 16, MORE = 17;
	private static final int[][] PLAYER_MENU = {
			{ PLAYLISTS, ADD_FILES, SEND_LYRIC, RELOAD_LYRICS, READER, MORE, EXIT },
			{ SETTINGS, CLOCK_OFFSET, OPEN_URL, DOWNLOAD_PAGE } };
	private static final int[][] READER_MENU = {
			{ OPEN_BOOK, GO_TO_LINE, SEARCH, ADD_BOOKMARK, BOOKMARKS, PLAYER, MORE, EXIT },
			{ HELP, SETTINGS, CLOCK_OFFSET, OPEN_URL, DOWNLOAD_PAGE } };

	private ElsaRex app;
	private PlayerScreen player;
	private ReaderCanvas reader;
	private Displayable displayable;

	private int level;
	private int[] menuSelection = new int[2];

	public MenuNavigator(ElsaRex app) {
		this.app = app;
		// The language picked on the start screen holds for every screen built from here on.
		Labels.setLanguage(Strings.toLanguageType(app.getLanguageType()));
	}

	/**
	 * Reads the key codes and the download address from the manifest or JAD, where set.
	 */
	public static void loadUserKeys(MIDlet app) {
		int[] keys = { keyUp, keyDown, keyLeft, keyRight, keySelect, keyLeftSoft, keyRightSoft, keyClear };
		for (int i = 0; i < keys.length; i++) {
			String value = app.getAppProperty(KEY_PROPERTIES[i]);
			try {
				if (value != null) {
					keys[i] = Integer.parseInt(value.trim());
				}
			} catch (NumberFormatException e) {
			}
		}
		keyUp = keys[0];
		keyDown = keys[1];
		keyLeft = keys[2];
		keyRight = keys[3];
		keySelect = keys[4];
		keyLeftSoft = keys[5];
		keyRightSoft = keys[6];
		keyClear = keys[7];
		String address = app.getAppProperty("Download-URL");
		if (address != null && address.length() > 0) {
			downloadUrl = address;
		}
	}

	public final void setScreens(PlayerScreen player, ReaderCanvas reader) {
		this.player = player;
		this.reader = reader;
	}

	public final void clearScreens() {
		player = null;
		reader = null;
	}

	/**
	 * The player's menu shows for the player screen, the reader's for any other (null included).
	 */
	public final void setDisplayable(Displayable d) {
		displayable = d;
	}

	private int[][] menu() {
		return (displayable != null && displayable == player) ? PLAYER_MENU : READER_MENU;
	}

	/** Opens the menu at its first column. */
	public final void open() {
		level = 0;
		menuSelection[0] = 0;
		app.showMenu(true);
	}

	private void close() {
		app.showMenu(false);
	}

	/**
	 * Keys of the open menu: digits pick, up/down move, right, select and keyLeftSoft enter or run,
	 * left and 0 go back a column, the right soft key and the clear key close.
	 */
	public final void keyPressed(int keyCode) {
		int count = menu()[level].length;
		if (keyCode >= '1' && keyCode < '1' + count) {
			menuSelection[level] = keyCode - '1';
			confirm();
		} else if (keyCode == '0' || keyCode == keyLeft) {
			if (--level < 0) {
				close();
			}
		} else if (keyCode == keyRightSoft || keyCode == keyClear) {
			close();
		} else if (keyCode == keyUp) {
			menuSelection[level] = (menuSelection[level] - 1 + count) % count;
		} else if (keyCode == keyDown) {
			menuSelection[level] = (menuSelection[level] + 1) % count;
		} else if (keyCode == keyRight || keyCode == keySelect || keyCode == keyLeftSoft) {
			confirm();
		}
	}

	private void confirm() {
		int entry = menu()[level][menuSelection[level]];
		if (entry == MORE) {
			level = 1;
			menuSelection[1] = 0;
			return;
		}
		close();
		switch (entry) {
		case PLAYLISTS: app.showPlaylists(true, true); break;
		case ADD_FILES: app.showSongBrowser(player); break;
		case SEND_LYRIC: app.showSmsText(player.getLyricLine()); break;
		case RELOAD_LYRICS: case HELP: app.refreshLyrics(); break;
		case READER: app.showHome(); break;
		case OPEN_BOOK: app.showBookBrowser(); break;
		case GO_TO_LINE: app.showLineNumberForm(); break;
		case SEARCH: app.showBookSearch(reader.getTopLine()); break;
		case ADD_BOOKMARK: reader.addBookmark(); break;
		case BOOKMARKS: app.showBookmarks(); break;
		case PLAYER: app.showPlayerScreen(); break;
		case SETTINGS: app.showSettings(); break;
		case CLOCK_OFFSET: app.showOffsetList(); break;
		case OPEN_URL: app.showUrlBox(); break;
		case DOWNLOAD_PAGE: app.openDownloadPage(); break;
		case EXIT: ElsaRex.quitApp(); break;
		}
	}

	private static String label(int entry) {
		switch (entry) {
		case PLAYLISTS: return Labels.navPlaylists;
		case ADD_FILES: return Labels.navAddFiles;
		case SEND_LYRIC: return Labels.navSendLyric;
		case RELOAD_LYRICS: return Labels.navReloadLyrics;
		case READER: return Labels.navReader;
		case OPEN_BOOK: return Labels.navOpenBook;
		case GO_TO_LINE: return Labels.navGoToLine;
		case SEARCH: return Labels.navSearch;
		case ADD_BOOKMARK: return Labels.navAddBookmark;
		case BOOKMARKS: return Labels.navBookmarks;
		case PLAYER: return Labels.navPlayer;
		case HELP: return Labels.navHelp;
		case SETTINGS: return Labels.navSettings;
		case CLOCK_OFFSET: return Labels.navClockOffset;
		case OPEN_URL: return Labels.navOpenUrl;
		case DOWNLOAD_PAGE: return Labels.navDownloadPage;
		case EXIT: return Labels.navExit;
		default: return Labels.navMore;
		}
	}

	/** Draws the open columns over the screen, like FileBrowser2's menu. */
	public final void paint(Graphics g, int width, int height) {
		int[][] menu = menu();
		String[][] labels = new String[2][];
		boolean[][] more = new boolean[2][];
		int[] counts = new int[2];
		for (int j = 0; j < 2; j++) {
			counts[j] = menu[j].length;
			labels[j] = new String[counts[j]];
			more[j] = new boolean[counts[j]];
			for (int i = 0; i < counts[j]; i++) {
				String tag = app.isShowNumbers() ? "[" + (i + 1) + "]" : "";
				labels[j][i] = tag + label(menu[j][i]);
				more[j][i] = menu[j][i] == MORE;
			}
		}
		Drawing.drawMenuColumns(g, width, height, level, labels, more, menuSelection, counts);
	}
}
