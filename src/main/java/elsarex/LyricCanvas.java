/*
 * Full-screen editor for one playlist, kept as parallel folder and file-name arrays whose first
 * itemCount slots are valid. setPlaylist loads the list, either copied from the player when it is
 * the player's current list or read through player.loadEntries, and the file browser then feeds
 * additions through addFile and addFiles. keyPressed moves the cursor or drives a popup menu whose
 * choice runMenuAction applies, mirroring each edit into the player only while both share a
 * playlist path. saveList writes a changed, non-current list through player.saveEntries, and every
 * exit returns to the playlists screen.
 */
package elsarex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * List of lyrics (a playlist);
 * implemented via canvas and key-handling;
 */
public final class LyricCanvas extends Canvas {
	private int width, height;
	private ElsaRex elsaRex; 
	private PlayerScreen player;
	/**
	 * Shares the player's capacity; both arrays below are sized from it.
	 */
	private static int maxItems = PlayerScreen.maxItems;
	private String[] folders = new String [maxItems];
	private String[] fileNames = new String [maxItems];
	/**
	 * Full path of the edited list, set by setPlaylist with the playlists folder prefixed.
	 */
	private String playlistPath = "";
	/**
	 * Cached copy of the player's path, refreshed by loadList and runMenuAction and compared in
	 * saveList.
	 */
	private String playerPlaylistPath = "";
	/**
	 * Set by any edit; saveList writes the list only while this is true.
	 */
	private boolean dirty = false;	
	private String[] menuItems;
	private int menuSize, selectedMenu = 0;
	private boolean menuOpen = false;
	private int cursor;
	private int itemCount = 0;	
	/**
	 * True during a save; keyPressed then ignores every key and paint shows the busy status.
	 */
	private boolean busy = false;

	public LyricCanvas(ElsaRex midlet, PlayerScreen owner) {
		setFullScreenMode (true);
		elsaRex = midlet;
		player = owner;
		width = getWidth();
		height = getHeight();
		menuSize = 8;
		menuItems = new String [menuSize];
		setMenuItem(0, Texts.editorPlay);
		setMenuItem(1, Texts.editorAddFiles);
		setMenuItem(2, Texts.editorDelete);
		setMenuItem(3, Texts.editorMoveUp);
		setMenuItem(4, Texts.editorMoveDown);
		setMenuItem(5, Texts.editorClear);
		setMenuItem(6, Texts.editorSave);
		setMenuItem(7, Texts.backLabel);
	}
	
	private void setMenuItem(int idx, String name) {
		if (idx < menuSize) {
			// With numbers on, index 0 becomes "[1]" followed by the name, matching the digit key
			// that picks it.
			menuItems[idx] = ((elsaRex.isShowNumbers()) 
				? "[" + (idx + 1) + "]" : "") + name;
		}
	}
	
	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		
		if (fileNames != null && itemCount > 0) {
			// Icon offsets are recomputed on every paint, one per list item.
			int[] icons = new int [itemCount];
			for (int i = 0; i < icons.length; i++) {
				icons[i] = FileUtils.getFileIconOffset (fileNames[i]);
			}
			Drawing.drawItemList (g, width, height, true, 
				fileNames, itemCount, icons, cursor);
		} else {
			g.setColor(0x000000);
			g.drawString (Texts.emptyListText, 0, 0, 0);
		}

		String topHint = (menuOpen) ? Texts.hintMenuOpen : Texts.hintMenuClosed;
		// The busy text wins during a save, then the menu text while the menu is open, and
		// otherwise the save label is shown.
		String status = (busy) ? Texts.statusBusy : 
			(menuOpen) ? Texts.statusMenu : Texts.editorSave;
		String title = elsaRex.formatBarTitle(selectedMenu);
		Drawing.drawBottomBar(g, width, height, topHint, status, title);

		if (menuOpen) {
			Drawing.drawPopupMenu(g, height, menuItems, selectedMenu);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (busy) {
			return;
		}
		if (menuOpen) {
			// The digit both selects and runs the entry, always on the item under the cursor.
			if (keyCode >= '1' && keyCode < '1' + menuSize) { // Digits: 1-8
				selectedMenu = keyCode - '1';
				menuOpen = false;
				runMenuAction (cursor);
			} else if (keyCode == '0' || keyCode == MenuNavigator.keyLeft 
					|| keyCode == MenuNavigator.keyClear
					|| keyCode == MenuNavigator.keyRightSoft ) { // '0', left, clear key, right soft key
				menuOpen = false;
			} else if (keyCode == MenuNavigator.keyUp) {
				// Adding menuSize before the modulo keeps the result non-negative: from 0, up
				// gives (0 - 1 + 8) % 8 = 7.
				selectedMenu = (selectedMenu - 1 + menuSize) % menuSize;
			} else if (keyCode == MenuNavigator.keyDown) {
				selectedMenu = (selectedMenu + 1 + menuSize) % menuSize;
			}
			else if (keyCode == MenuNavigator.keyRight || // Same as OK
					keyCode == MenuNavigator.keySelect ||
					keyCode == MenuNavigator.keyLeftSoft  )
			{
				menuOpen = false;
				runMenuAction (cursor);
			}
		} else if (keyCode == MenuNavigator.keyLeftSoft) {
			menuOpen = true;
		} else {
			// With an empty list these cursor checks fall through, so the key reaches the clear
			// and soft-key checks below and the final repaint.
			if (keyCode == MenuNavigator.keyUp || keyCode == '2') {
				if (itemCount > 0) {
					cursor = (cursor - 1 + itemCount) % itemCount;
					repaint();
					return;
				}
			}
			if (keyCode == MenuNavigator.keyDown || keyCode == '8') {
				if (itemCount > 0) {
					cursor = (cursor + 1 + itemCount) % itemCount;
					repaint();
					return;
				}
			}
			if (keyCode == MenuNavigator.keyLeft || keyCode == '4') {
				if (itemCount > 0) {
					// Jumps ten items, clamped to the ends: with 25 items, cursor 20 plus 10 gives
					// 30, clamped to 24.
					cursor -= 10;
					if (cursor < 0) {
						cursor = 0;
					}
					repaint();
					return;
				}
			}
			if (keyCode == MenuNavigator.keyRight || keyCode == '6') {
				if (itemCount > 0) {
					cursor += 10;
					if (cursor >= itemCount) {
						cursor = itemCount - 1;
					}
					repaint();
					return;
				}
			}
			if (keyCode == MenuNavigator.keyClear) {
				exitScreen();
			} else if (keyCode == MenuNavigator.keySelect) {
			} else if (keyCode == MenuNavigator.keyRightSoft) {
				saveList();
			}
		}
		repaint();
	}

	/**
	 * Applies the selected entry to item i. The player's path is re-read first, so edits reach the
	 * player only if the edited list is its current one at this moment.
	 */
	private void runMenuAction(int i) {
		playerPlaylistPath = player.getPlaylistPath();
		if (selectedMenu == 0) {
			if (playlistPath.equals(playerPlaylistPath) == true) {
				player.playAt(i);
			}
		} else if (selectedMenu == 1) {
			elsaRex.showSongBrowser(this);
			dirty = true;
		} else if (selectedMenu == 2 && itemCount > 0) { // deleteItem()
			if (playlistPath.equals(playerPlaylistPath)) {
				player.removeAt(i);
			}
			// Shifts later entries down one slot and blanks the freed last slot; with three items,
			// deleting index 0 moves items 1 and 2 to slots 0 and 1.
			for (int k = i; k < (itemCount - 1); k++) {
				folders[k] = folders[k + 1];
				fileNames[k] = fileNames[k + 1];
			}
			folders[itemCount - 1] = "";
			fileNames[itemCount - 1] = "";
			itemCount--;
			// Keeps the cursor in range; once the list is empty, min gives -1 and max brings it
			// back to 0.
			cursor = Math.max(0, Math.min(cursor, itemCount - 1));
			dirty = true;
		} else if (selectedMenu == 3) { // moveItemUp()
			if (i > 0) {
				if (playlistPath.equals(playerPlaylistPath)) {
					player.moveUp(i);
				}
				String folder = folders[i - 1];
				String name = fileNames[i - 1]; 
				folders[i - 1] = folders[i];
				fileNames[i - 1] = fileNames[i];
				folders[i] = folder;
				fileNames[i] = name;
				dirty = true;
			}
		} else if (selectedMenu == 4) { // moveItemDown()
			if (i < itemCount - 1) {
				if (playlistPath.equals(playerPlaylistPath)) {
					player.moveDown(i);
				}
				String folder = folders[i + 1];
				String name = fileNames[i + 1];
				folders[i + 1] = folders[i];
				fileNames[i + 1] = fileNames[i];
				folders[i] = folder;
				fileNames[i] = name;
				dirty = true;
			}
		} else if (selectedMenu == 5) {
			if (playlistPath.equals(playerPlaylistPath)) {
				player.clearAll();
			}
			// Only the count is reset; the array slots keep their old strings until overwritten.
			itemCount = 0;
			dirty = true;
		} else if (selectedMenu == 6) {
			saveList();
		} else if (selectedMenu == 7) {
			exitScreen();
		}
	}

	private void loadList(String path) {
		// If the list is the player's current one, copy it from
		// the player; otherwise load it from the store.
		itemCount = 0;
		cursor = 0;
		playerPlaylistPath = player.getPlaylistPath();
		if (path.equals(playerPlaylistPath) == true) {
			int count = player.getItemCount(); 
			if (count > 0) {
				String[] playerFolders = player.getFolders();
				String[] playerFileNames = player.getFileNames();
				int playerCursor = player.getCursor();
				
				for (int i = 0; i < count; i++) {
					folders[i] = playerFolders[i];
					fileNames[i] = playerFileNames[i];
					incrementCount();
				}			
				// The player's cursor is kept only if it lies inside the copied range; otherwise
				// the cursor stays at 0.
				if (playerCursor > 0 && playerCursor < count) {
					cursor = playerCursor;
				}
			}
		} 
		else {
			// loadEntries fills the arrays directly and returns how many entries it read; the loop
			// only raises itemCount to that number.
			int count = player.loadEntries(folders, fileNames, path);
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					incrementCount();
				}
			}			
		}
	}
	
	public final void addFiles(String path, String[] files, 
		int count) {
		// When the edited list is the player's list, the file browser has already added the files
		// to the player, so reloading from the player picks them up without adding them twice.
		if (playlistPath.equals(player.getPlaylistPath()) == true) {
			loadList (playlistPath);
		}
		else {
			// A count larger than the array adds nothing at all.
			if ((files != null) && (count <= files.length)) {				
				for (int i = 0; i < count; i++) {
					addEntry(path, files[i]);
				}
			}
		}
		dirty = true;
	}

	public final void addFile(final String path, final String name) {
		if (playlistPath.equals(player.getPlaylistPath()) == true) {
			loadList (playlistPath);
		} else {
			addEntry(path, name);
		}
		dirty = true;
	}

	private void addEntry (String path, String name) {
		int mediaType = FileUtils.getMediaType(name);
		// Entries beyond capacity or with a media type outside 1 to 9 are dropped, though dirty is
		// still set.
		if (itemCount < maxItems && 
			mediaType >= 1  && 
			mediaType <= 9) 
		{
			folders[itemCount] = path;
			fileNames[itemCount] = name;
			incrementCount();
		}
		dirty = true;
	}

	private void saveList() {
		// Only a changed list that differs from the player's current one is written; otherwise the
		// screen just closes.
		if (playlistPath.equals(playerPlaylistPath) == false && dirty) {
			busy = true;
			menuOpen = false;
			// serviceRepaints forces the busy status onto the screen before the blocking save
			// starts.
			repaint();
			serviceRepaints();
			player.saveEntries(folders, fileNames, itemCount, playlistPath);
			// After saving, playlistPath takes the player's path, so later edits are made in the
			// player too.
			playlistPath = playerPlaylistPath;
			exitScreen();
			dirty = false;
			busy = false;
		} else {
			exitScreen();
		}
	} 

	private void exitScreen() {
		elsaRex.showPlaylists(false, false);
	}

	private void incrementCount() {
		itemCount++;
	}

	public final String getPlaylistPath() {
		return playlistPath;
	}

	public final void setPlaylist(String path) {
		if (path != null) {
			if (path.equals("") == false) {
				// A null or empty name changes nothing; otherwise the relative name gets the
				// playlists folder as prefix and the list is loaded at once.
				this.playlistPath = elsaRex.getPlaylistsPath() + path;
				loadList(playlistPath);
			}
		}
	}
}
