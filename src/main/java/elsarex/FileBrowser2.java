/*
 * Shows a full-screen, keypad-driven file browser that walks folders, marks files, runs
 * clipboard-style copy, move, delete and rename, and hands chosen files to a subclass through
 * openFile or openItems. A stack of path strings drives everything: refreshItems lists the top
 * path, caching the listing per path in a static table, and the cursor for each depth is saved so
 * that going back lands on the same row. keyPressed splits into browsing and a two-level menu; it
 * calls confirmSelection, buildMenu and goUp in menu mode, and the browse, mark and file-operation
 * helpers otherwise, then always repaints. The last open folder is kept in a record store by
 * saveLastPath and read back by the constructor, and the clipboard is static, so it is shared by
 * every browser instance.
 */
package elsarex;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// base screen class

public abstract class FileBrowser2 extends Canvas {

	/**
	 * Needed to reach the Display whenever this browser switches screens, alerts or dialogs.
	 */
	private MIDlet midlet;
	
	/**
	 * Screen made current again when the browser closes, after a file is opened or through the
	 * Close menu entry.
	 */
	private Displayable parentScreen;
	private int screenWidth;
	private int screenHeight;		
	
	/**
	 * Current listing: device names at the device list, otherwise a "..." placeholder at index 0
	 * followed by the sorted folder contents; null until the first refreshItems, and paint and
	 * keyPressed do nothing while it is null.
	 */
	private String[] items = null;
		
	/**
	 * Listings keyed by full path, shared by all instances; entries are replaced with new arrays
	 * rather than edited in place, and are dropped only by the Refresh menu entry.
	 */
	private static Hashtable cache = null; // cache for files and directories
	
	/**
	 * Bottom element is the rootPath marker (depth 1, the device list); each deeper element is a
	 * full path whose folder parts end in '/', such as "E:/" then "E:/Music/".
	 */
	private Vector pathStack = new Vector();
	/**
	 * Saved cursor row per stack depth, indexed by pathStack.size(); it has 256 slots.
	 */
	private int[] cursorHistory = new int[256];	
	private int cursor = 0;
	
	/**
	 * Current menu column: 0 for the top menu, 1 for a submenu, and -1 after backing out of the
	 * top menu.
	 */
	private int level;
	/**
	 * True while the action menu is shown; keys then steer the menu instead of the file list.
	 */
	private boolean actionMode = false;
	
	/**
	 * Marker pushed as the bottom stack element; refreshItems lists the device roots when it is on
	 * top.
	 */
	private String rootPath = "_Root";
	/**
	 * Set when there is exactly one device root, in which case that root's listing stands in for
	 * the device list when going back.
	 */
	private boolean singleRoot = false;
	
	/**
	 * copyMode and moveMode are the two values clipboardMode can take; pasteItems compares against
	 * them.
	 */
	private static int copyMode = 0;
	private static int moveMode = 1;
	/**
	 * Source folder and item names waiting to be pasted, plus the mode they were taken in; static,
	 * so a copy taken in one browser can be pasted in another.
	 */
	private static String clipboardDir = null;
	private static String[] clipboardItems = null;
	private static int clipboardMode;
	
	
	/***************************************************************************************
	 Constructor()
	***************************************************************************************/	
	
	public FileBrowser2(MIDlet midlet, Displayable parentScreen, boolean extendedMenu, boolean zipEnabled, String storeName) {
	
		// initialize variables
		this.midlet = midlet;
		this.parentScreen = parentScreen;
		this.extendedMenu = extendedMenu;
		this.zipEnabled = zipEnabled;
		this.storeName = storeName;
		
		// Full-screen mode is switched on before reading the size, so the stored width and height
		// cover the whole display.
		this.setFullScreenMode(true);
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		
		this.level = 0;
		this.buildMenu();		
		
		// Builds the tags "[1]" to "[60]", one per possible menu row, that setMenuEntry prefixes
		// to labels.
		for (int i = 0; i < 60; i++) {
			indexTags[i] = new StringBuffer("[").append(i + 1).append("]").toString();
		}
		
		// The root marker must be on the stack before loadPathHistory pushes saved folders above
		// it.
		this.pathStack.addElement(rootPath);
		this.singleRoot = FileUtils.getRoots().length == 1;
		if (this.singleRoot) {
			System.out.println("No more than one drivers.");
		}
		
		// Pushes the saved folder chain (or the sole root) onto the stack, so the first listing
		// shows that folder rather than the device list.
		this.loadPathHistory(this.storeName);
		this.refreshItems();
		
	}

	
	/***************************************************************************************
	 PUBLIC Methods
	***************************************************************************************/
	
	
	/**
	* Set directory of lastviewed file, for next startup path
	**/
	public final void saveLastPath() {
		RecordStore store = null;
		String path;
		
		byte[] record;
		char[] buf;
		
		// The top of the stack is saved; at the device list this is the root marker, which holds
		// no '/' and so restores nothing on the next start.
		path = (String) pathStack.lastElement();
		
		try {
			// Passing true creates the store on first use.
			store = RecordStore.openRecordStore(storeName, true);
			
			if (path != null && path.length() > 0) {
			
				// each char is stored as two bytes, low byte first
				buf = path.toCharArray();
				// Two bytes per char, low byte first: "E:/" becomes 0x45 0x00 0x3A 0x00 0x2F 0x00.
				record = new byte[buf.length << 1];
				for (int i = 0; i < buf.length; i++) {
					record[i * 2] = (byte) buf[i];
					record[i * 2 + 1] = (byte) (buf[i] >>> 8);
				}
				
				// Only record 1 is used; it is added once and overwritten on later saves.
				if (store.getNumRecords() < 1) {
					store.addRecord(record, 0, record.length);
				} else {
					store.setRecord(1, record, 0, record.length);
				}
			}
		} catch (Exception e) {
		} finally {
		
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) { }
		
		}

	}
	
	
	/**
	* Set default directory to the last viewed, 
	* when startup this application
	**/
	private void loadPathHistory(String storeName) {
		RecordStore store = null;
		String[] path = null;
	
		try {
			char[] buf;		
			byte[] data;
			store = RecordStore.openRecordStore(storeName, true);
			
			// Decodes record 1 back into chars and counts '/' to size the array of path prefixes.
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);				
								
				if (data != null) {
					int levels = 0, pos = 0;
					
					buf = new char[data.length / 2];
					for (int i = 0; i < buf.length; i++) {
						// Rebuilds each char from its two bytes; the & 0xFF keeps sign extension
						// from corrupting chars with values above 127.
						buf[i] = (char) ((data[i * 2] & 0xFF) + ((data[i * 2 + 1] & 0xFF) << 8));
						if (buf[i] == '/') {
							levels++;
						}
					}				
					if (levels > 0) {
						path = new String[levels];
						// Each '/' closes one prefix, so "E:/Music/Rock/" gives "E:/", "E:/Music/"
						// and "E:/Music/Rock/", matching how the stack grows when folders are
						// opened one by one.
						for (int i = 0; i < buf.length; i++) {
							if (buf[i] == '/') {
								path[pos++] = String.valueOf(buf, 0, i + 1);
							}
						}
					}
					
				}
				
			}
			
		} catch (Exception e) {
			// Any failure while reading drops the saved path and falls back to the roots below.
			path = null;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				path = null;
			}
		}
		
		// Saved prefixes go above the root marker in order, so back navigation climbs through each
		// parent folder.
		if (path != null) {
			for (int i = 0; i < path.length; i++) {
				pathStack.addElement(path[i]);
			}
		} else {
			// With no saved path, a device that has only one root opens straight into that root
			// instead of the device list.
			path = FileUtils.getRoots();
			if (path != null && path.length == 1) {
				pathStack.addElement(path[0]);
			}
		}
	}
	
	/***************************************************************************************
	 paint()
	***************************************************************************************/
	
	protected void paint(Graphics g) {
		if (items == null) { // NPE : items not ready
			return;
		}
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// Picks one icon per row: device rows at the device list, the parent row at index 0,
		// marked rows, files by their own type and folders otherwise.
		if (items != null && items.length > 0) {
			int[] icons = new int[items.length];
			for (int i = 0; i < icons.length; i++) {
				if (pathStack.size() <= 1) { // device list
					icons[i] = FileUtils.getIconOffset(6);
				} else if (i == 0) { // '..' entry
					icons[i] = FileUtils.getIconOffset(8);
				} else if (selected[i]) {
					icons[i] = FileUtils.getIconOffset(12);
				} else if (FileUtils.isFile(items[i])) {
					icons[i] = FileUtils.getFileIconOffset(items[i]);
				} else {
					icons[i] = FileUtils.getIconOffset(7);
				}
			}
			Drawing.drawItemList(g, screenWidth, screenHeight, false, items, items.length, icons, cursor);
		}
		// The bottom bar's labels change with the state: in menu mode they offer Select and Close
		// and show the highlighted menu number (1-based); otherwise the right key reads Unmark All
		// while anything is marked, and the centre label offers Mark or Unmark only while marks
		// exist and the cursor is on a markable file.
		Drawing.drawBottomBar(g, screenWidth, screenHeight, 
			(actionMode) ? Labels.labelSelect : Labels.labelMenu,
			(actionMode) ? Labels.labelClose : (hasSelection()) ? Labels.labelUnmarkAll : Labels.labelBack,
			(actionMode) ? "[" + (menuSelection[level] + 1) + "]" : (hasSelection() && isMarkable(cursor)) ? 
				(selected[cursor]) ? Labels.labelUnmark : Labels.labelMark : Labels.labelSelect);
		// The menu columns are drawn last so they cover the list.
		if (actionMode) {
			Drawing.drawMenuColumns(g, screenWidth, screenHeight, level, menuLabels, menuHasSubmenu, menuSelection, menuSizes);
		}
	}
	

	/***************************************************************************************
	 keyPressed()
	***************************************************************************************/
	
	protected void keyPressed(int keyCode) {
		if (items == null) { // NPE : items not ready
			return;
		}
		
		// handle menu navigating
		if (actionMode) {
			int count = menuSizes[level];
			// Number keys pick an entry directly: with 7 entries, keys 1 to 7 are accepted and key
			// 3 selects index 2 and confirms it at once.
			if (keyCode >= KEY_NUM1 && keyCode < KEY_NUM1 + count) { // number key
				menuSelection[level] = keyCode - KEY_NUM1;
				actionMode = confirmSelection();
			} else if (keyCode == KEY_NUM0) { // zero key => back
				// goUp returns false once the top menu is left, which closes the menu.
				actionMode = goUp();
			} else if (keyCode == MenuNavigator.keyClear || keyCode == MenuNavigator.keyRightSoft) { // cancel
				actionMode = false;
			} else if (keyCode == MenuNavigator.keyLeft) { // back
				actionMode = goUp();
			} else if (keyCode == MenuNavigator.keyRight) { // ok
				actionMode = confirmSelection();
			} else if (keyCode == MenuNavigator.keyUp) {
				// Adding count before the modulo keeps the result non-negative: with 7 entries, up
				// from 0 gives (0 - 1 + 7) % 7 = 6.
				menuSelection[level] = (menuSelection[level] - 1 + count) % count;
			} else if (keyCode == MenuNavigator.keyDown) {
				menuSelection[level] = (menuSelection[level] + 1 + count) % count;
			} else if (keyCode == MenuNavigator.keySelect || keyCode == MenuNavigator.keyLeftSoft) { // ok
				actionMode = confirmSelection();
			}
		} else {
		
			// handle main menu navigating
			int count = items.length;
			if (keyCode == MenuNavigator.keyLeftSoft) { // open main menu
				actionMode = true;
				this.level = 0;
				// The top menu is rebuilt on each opening so that it matches the current
				// extendedMenu setting and numbering.
				this.buildMenu();
			} else if (keyCode == MenuNavigator.keyUp || keyCode == KEY_NUM2) { // navigate upward
				// Up wraps from the first row to the last, down from the last row to the first.
				cursor = (--cursor + count) % count;
			} else if (keyCode == MenuNavigator.keyDown || keyCode == KEY_NUM8) { // navigate downward
				cursor = (++cursor + items.length) % items.length;
			} else if (keyCode == MenuNavigator.keyLeft || keyCode == KEY_NUM4) { // upward, 10 entries
				// Left and right jump ten rows and stop at the ends instead of wrapping.
				cursor -= 10;
				if (cursor < 0) {
					cursor = 0;
				}
			} else if (keyCode == MenuNavigator.keyRight || keyCode == KEY_NUM6) { // downward, 10 entries
				cursor += 10;
				if (cursor >= count) {
					cursor = count - 1;
				}
			} else if (keyCode == MenuNavigator.keyClear) { // back
				goBack();
			} else if (keyCode == MenuNavigator.keySelect) { // toggle mark, open directory or file
				// While any mark exists, Select on a file toggles its mark instead of opening it.
				if (hasSelection() && isMarkable(cursor)) { // toggle mark of current file
					toggleItem(cursor);
				} else if (cursor == 0 && pathStack.size() > 1) { // '..' : parent
					popPath();
				} else {
					// At the device list the prefix is empty, so the pushed path is just the
					// root's own name.
					String path = (pathStack.size() > 1) ? (String) pathStack.lastElement() : "";
					if (!FileUtils.isFile(items[cursor])) { // not a file => dir, open it
						// The current row is saved for this depth before pushing, and the new
						// depth's slot is reset, so refreshItems starts the new folder on row 0
						// while popPath later restores this row.
						cursorHistory[pathStack.size()] = cursor;
						pathStack.addElement(path + items[cursor]);
						cursorHistory[pathStack.size()] = 0; // a folder just entered starts on its first row
						refreshItems(); // re-list files/directories
						
					} else if (zipEnabled && FileUtils.getMediaType(items[cursor]) == 12) { // zip archive: push its path
						cursorHistory[pathStack.size()] = cursor;
						pathStack.addElement(path + items[cursor]);
						System.out.println("Open ZIP === " + path + items[cursor]);
						cursorHistory[pathStack.size()] = 0;
						refreshItems(); // list what the pushed path holds
						
					} else { // a file player should be invoked
						// openFile gets the folder without its trailing '/', as a separate
						// argument from the file name.
						if (path.charAt(path.length() - 1) == '/') { // omit tail slash
							path = path.substring(0, path.length() - 1);
						}
						openFile(path, items[cursor]);
						// After a file is handed to openFile, the browser always returns to the
						// parent screen.
						returnToParent(); // activate parent screen anyway
					}
					cursor = 0;
				}
			} else if (keyCode == MenuNavigator.keyRightSoft) { // clear marks or go back
				// With marks present, the right soft key clears them instead of going back.
				if (hasSelection()) {
					unmarkAll();
				} else {
					goBack();
				}
			}
		}
		repaint();
	}
	

	/***************************************************************************************
	 confirmSelection()
	***************************************************************************************/
	
	private boolean confirmSelection() {
		// Entering a submenu moves one column right with its first entry highlighted, and true
		// keeps the menu open.
		if (menuHasSubmenu[level][menuSelection[level]]) { // submenu entry
			level++;
			menuSelection[level] = 0;
			buildMenu();
			return true;
		} else { // do real selection
		 // Any action below returns false, which closes the menu, even when it fails with a
		 // runtime error that is shown as an alert.
		 try {
			// file operations
			if ((extendedMenu && menuSelection[0] == 0) || (!extendedMenu && menuSelection[0] == 0)) { // file ops
				switch (menuSelection[1]) {			
				case 0: // copy
					// An action needs either marked files or a real row under the cursor inside a
					// folder; row 0 there is the parent placeholder.
					if ((pathStack.size() > 1 && cursor != 0) || countSelected() != 0) { // selected any or one item
						// Several marks copy all the marked names; otherwise singleItem gives the
						// one marked file or the row under the cursor.
						if (countSelected() > 1) {
							clipboardDir = (String) pathStack.lastElement();
							clipboardItems = selectedNames();
							clipboardMode = copyMode;
						} else { // single item
							String dir = (String) pathStack.lastElement();
							String item = singleItem();
							if (FileUtils.isFile(dir + item)) { // only handle file for now
								clipboardDir = dir;
								clipboardItems = new String[] { item };
								clipboardMode = copyMode;
							} else {
								showError(Labels.errCopyNotFile, this);
							}
						}
					} else {
						showError(Labels.errNoSelection, this);
					}
					break;
				case 1: // move
					if ((pathStack.size() > 1 && cursor != 0) || countSelected() != 0) { // selected any or one item
						if (countSelected() > 1) {
							clipboardDir = (String) pathStack.lastElement();
							clipboardItems = selectedNames();
							clipboardMode = moveMode;
						} else {
							String dir = (String) pathStack.lastElement();
							String item = singleItem();
							if (FileUtils.isFile(dir + item)) { // only handle file for now
								clipboardDir = dir;
								clipboardItems = new String[] { item };
								clipboardMode = moveMode;
							} else {
								showError(Labels.errMoveNotFile, this);
							}
						}
					} else {
						showError(Labels.errNoSelection, this);
					}
					break;
				case 2: // paste
					// pasteItems and deleteItems run their own checks and show their own errors.
					pasteItems();
					break;
				case 3: // delete
					deleteItems();
					break;
				case 4: // rename
					if ((pathStack.size() > 1 && cursor != 0) || countSelected() != 0) {
						if (countSelected() > 1) {
							showError(Labels.errMultipleSelection, this);
						} else { // single item
							String dir = (String) pathStack.lastElement();
							String item = singleItem();
							// Folder entries end in '/', so the slash is removed before the name
							// goes into the edit box and isDir tells RenameBox what it is
							// renaming.
							boolean isDir = !FileUtils.isFile(dir + item);
							if (isDir) { // remove tail slash for Edit textbox
								item = item.substring(0, item.length() - 1);
							}
							RenameBox screen = new RenameBox(this, midlet, this, dir, item, isDir);
							Display.getDisplay(midlet).setCurrent(screen);
						}
					} else {
						showError(Labels.errNoSelection, this);
					}
					break;
				case 5: // properties
					// The parent placeholder alone has no properties to show.
					if (pathStack.size() > 1 && cursor == 0 && countSelected() == 0) { // only '..' under cursor
						showError(Labels.errNoSelection, this);
					} else {
						if (countSelected() > 1) {
							showError(Labels.errMultipleSelection, this);
						} else {
							String dir = (String) pathStack.lastElement();
							String item = singleItem();
							// At the device list the stack holds the root marker, not a folder.
							FileInfo fi = FileUtils.getFileInfo(pathStack.size() > 1 ? dir + item : item);
							if (fi == null) { // file not found
								showError(Labels.errNoInfo, this);
							} else {
								// A device root gets a space summary in an alert that stays until
								// dismissed; any other entry opens a details form.
								if (pathStack.size() == 1) { // device list : show space info
									long total = fi.getTotalSize();
									long avail = fi.getFreeSize();
									long used = total - avail;
									String info = new StringBuffer(Labels.infoTotal).append(formatSize(total)).append("\n").toString();
									info = new StringBuffer(info).append(Labels.infoFree).append(formatSize(avail)).append("\n").toString();
									info = new StringBuffer(info).append(Labels.infoUsed).append(formatSize(used)).toString();
									showTimedInfo(info, this, Alert.FOREVER);
								} else { // plain file - must be
									FileInfoForm screen = new FileInfoForm(this, midlet, this, fi);
									Display.getDisplay(midlet).setCurrent(screen);
								}
							}
						}
					}
					break;
				case 6: // refresh
					// Dropping the cached listing makes refreshItems read the folder from storage
					// again.
					getCache().remove((String) pathStack.lastElement());
					refreshItems();
					break;
				}
			// mark operations
			} else if (extendedMenu && menuSelection[0] == 1) {
				switch (menuSelection[1]) {
				case 0: // toggle current
					// Mark actions go through toggleItem, so folders, the parent row and device
					// rows never end up marked.
					toggleItem(cursor);
					break;
				case 1:
					markAll();
					break;
				case 2:
					unmarkAll();
					break;
				case 3:
					toggleAll();
					break;
				}
			// mark all and open
			} else if (extendedMenu && menuSelection[0] == 2) {
				// Open All marks every file and then opens them together, which leaves the
				// browser.
				markAll();
				openSelection();
			// open marked
			} else if (extendedMenu && menuSelection[0] == 3) {
				openSelection();
			// devices
			} else if ((extendedMenu && menuSelection[0] == 4) || (!extendedMenu && menuSelection[0] == 1)) {			
				// The stack is cut back to the top level: the device list, or with a single root,
				// that root's listing; cursorHistory keeps the row saved for that depth.
				if (singleRoot && pathStack.size() > 1) {
					// With a single root, depth 2 is that root's listing, because the device list
					// is skipped; from the device list itself there is no depth 2 to keep.
					pathStack.setSize(2); // first level is same directory in single root enabled;
				} else {
					pathStack.setSize(1); // keep top level
				}
				refreshItems();
			// close browser
			} else if ((extendedMenu && menuSelection[0] == 5) || (!extendedMenu && menuSelection[0] == 2)) {
				returnToParent();
			}
		 } catch (RuntimeException e) {
			showError(Labels.errOperation, this);
			e.printStackTrace();
		 }
		}
		return false;
	}
	
	
	/***************************************************************************************
	 goUp()
	***************************************************************************************/
	
	private boolean goUp() {
		// Backing out of column 0 leaves level at -1 and closes the menu; the next menu opening
		// resets it to 0.
		this.level--;
		if (this.level < 0) {
			this.level = -1;
			return false;
		}
		return true;
	}
	

	/***************************************************************************************
	 buildMenu()
	***************************************************************************************/
	
	private void buildMenu() {
		int count = 0;
		switch (this.level) {
		// Column 0 is the top menu; only File and, in the extended layout, Mark open submenus.
		case 0:
			this.setMenuEntry(count++, true, Labels.menuFile);
			if (this.extendedMenu) {
				this.setMenuEntry(count++, true, Labels.labelMark);
				this.setMenuEntry(count++, false, Labels.menuOpenAll);
				this.setMenuEntry(count++, false, Labels.menuOpenMarked);
			};
			this.setMenuEntry(count++, false, Labels.menuDevices);
			this.setMenuEntry(count++, false, Labels.menuClose);
			break;
		case 1:
			// Column 1 is filled according to the top-menu entry just confirmed.
			if ((extendedMenu && menuSelection[0] == 0) || !extendedMenu && menuSelection[0] == 0) { // file ops
				this.setMenuEntry(count++, false, Labels.menuCopy);
				this.setMenuEntry(count++, false, Labels.menuMove);
				this.setMenuEntry(count++, false, Labels.menuPaste);
				this.setMenuEntry(count++, false, Labels.menuDelete);
				this.setMenuEntry(count++, false, Labels.menuRename);
				this.setMenuEntry(count++, false, Labels.menuProperties);
				this.setMenuEntry(count++, false, Labels.menuRefresh);
				break;
			} else if (extendedMenu && menuSelection[0] == 1) { // mark operations
				this.setMenuEntry(count++, false, Labels.menuToggleMark);
				this.setMenuEntry(count++, false, Labels.menuMarkAll);
				this.setMenuEntry(count++, false, Labels.menuUnmarkAll);
				this.setMenuEntry(count++, false, Labels.menuInvertMarks);
			}
		}
		// The size limits drawing and number-key selection to this build's entries, since rows
		// from earlier builds stay in the label arrays.
		this.menuSizes[this.level] = count;
	}
	
	
	/***************************************************************************************
	 openSelection()
	***************************************************************************************/
	
	private void openSelection() {
		// Nothing is opened unless files are marked inside a folder.
		if (hasSelection() && pathStack.size() > 1) { // in host/device should do nothing
			String path = (String) pathStack.lastElement();
			if (path.charAt(path.length() - 1) == '/') { // omit tail slash
				path = path.substring(0, path.length() - 1);
			}
			// The array is sized for the whole listing, so only its first count names are valid,
			// which is why count is passed along.
			String[] names = new String[items.length];
			int count = 0;
			for (int i = 0; i < items.length; i++) {
				if (selected[i]) {
					names[count++] = items[i];
				}
			}
			// The folder is handed over without its trailing '/', matching openFile.
			openItems(path, names, count);
			returnToParent();
		}
	}
	
/// METHODS IMPLEMENTED BY SUBCLASSES
	
	/***************************************************************************************
	 openFile()
	***************************************************************************************/
	
	protected abstract void openFile(String dir, String file);
	
	
	/***************************************************************************************
	 openItems()
	***************************************************************************************/
	
	protected abstract void openItems(String dir, String[] items, int count);
	
/// END OF METHODS IMPLEMENTED BY SUBCLASSES

	
	/***************************************************************************************
	 goBack()
	***************************************************************************************/
	
	private void goBack() {
		// At the device list, or at the sole root's listing when the device list is skipped, going
		// back leaves the browser.
		if (pathStack.size() == 1 || (pathStack.size() == 2 && singleRoot)) {
			returnToParent(); // return to ancestor
		} else {
			popPath();
		}
	}
	
	
	/***************************************************************************************
	 getCache()
	***************************************************************************************/
	
	private static Hashtable getCache() {
		// Created lazily on first use and then shared by all instances.
		if (cache == null) {
			cache = new Hashtable();
		}
		return cache;
	}
	
	
	/***************************************************************************************
	 refreshItems()
	***************************************************************************************/
	
	private void refreshItems() {
		String path = (String) pathStack.lastElement();
		String[] files = null;
		// A cached listing is reused as is, so listings changed outside this browser only appear
		// after a Refresh.
		if (getCache().containsKey(path)) {
			items = (String[]) getCache().get(path);
		} else {
			// The root marker lists the device roots, with no parent placeholder.
			if (path.equals(rootPath)) {
				items = FileUtils.getRoots();
			} else {
				files = FileUtils.listFiles(path);
				// An empty or unreadable folder still gets one row, the parent placeholder, so the
				// user can go back.
				if (files == null || files.length == 0) {
					items = new String[1];
				} else {
					FileUtils.sortFiles(files, 0);
					items = new String[files.length + 1];
					// Sorted names move up by one so index 0 stays free for the placeholder.
					System.arraycopy(files, 0, items, 1, files.length);
				}
				items[0] = "...";
			}
			getCache().put(path, items);
		}
		// A fresh array clears every mark whenever the listing is rebuilt or the folder changes.
		if (items != null && items.length > 0) {
			selected = new boolean[items.length];
		}
	
		// Restores the cursor saved when this depth was left. A folder just entered gives 0.
		cursor = cursorHistory[pathStack.size()];
		
		repaint();
	}
	
	
	/***************************************************************************************
	 popPath()
	***************************************************************************************/
	
	private void popPath() {
		// Dropping the top path returns to the parent, and refreshItems then restores the row
		// saved when that folder was left.
		pathStack.setSize(pathStack.size() - 1);
		refreshItems(); // re-list files/directories
	}
	
	
	/***************************************************************************************
	 returnToParent()
	***************************************************************************************/
	
	private void returnToParent() {
		// Marks are cleared so that the browser shows none when it is next displayed.
		Display.getDisplay(midlet).setCurrent(parentScreen);
		unmarkAll();
	}
	
	
	/***************************************************************************************
	 markAll()
	***************************************************************************************/
	
	private void markAll() {
		// Presetting false means the toggle marks every markable entry and leaves the others
		// false.
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
			toggleItem(i);
		}
	}
	
	
	/***************************************************************************************
	 unmarkAll()
	***************************************************************************************/
	
	private void unmarkAll() {
		// Presetting true means the toggle clears markable entries, and toggleItem forces the
		// others to false.
		for (int i = 0; i < selected.length; i++) {
			selected[i] = true;
			toggleItem(i);
		}
	}
	
	
	/***************************************************************************************
	 toggleItem()
	***************************************************************************************/
	
	private void toggleItem(int i) {
		// Entries that can't be marked are always forced to false, so stray marks can't survive on
		// folders or the parent row.
		if (isMarkable(i)) {
			selected[i] = !selected[i];
		} else {
			selected[i] = false;
		}
	}
	
	
	/***************************************************************************************
	 toggleAll()
	***************************************************************************************/
	
	private void toggleAll() {
		// Inverts marks on files only; folders and the parent row stay unmarked.
		for (int i = 0; i < selected.length; i++) {
			toggleItem(i);
		}				
	}
	
	
	
	/***************************************************************************************
	 singleItem()
	***************************************************************************************/
	
	private String singleItem() {
		// The one marked file when exactly one is marked, else the entry under the cursor.
		return (countSelected() == 1) ? selectedNames()[0] : items[cursor];
	}
	
	
	/***************************************************************************************
	 selectedNames()
	***************************************************************************************/
	
	private String[] selectedNames() {
		// Names come in listing order, and the array is exactly as long as the mark count.
		int count = countSelected();
		String[] names = null;
		int pos = 0;
		if (count >= 0) {
			names = new String[count];
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					names[pos] = items[i];
					pos++;
				}
			}
		}
		return names;
	}
	
	
	/***************************************************************************************
	 selectedIndices()
	***************************************************************************************/
	
	private int[] selectedIndices() {
		// Indices come in ascending order, pointing into the current items array.
		int count = countSelected();
		int[] indices = null;
		if (count >= 0) {
			indices = new int[count];
			int pos = 0;
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					indices[pos] = i;
					pos++;
				}
			}
		}
		return indices;
	}
	
	
	/***************************************************************************************
	 indexOfItem()
	***************************************************************************************/
	
	private static int indexOfItem(String[] items, String item) {
		// Returns -1 for a null or empty array as well as for a missing name, so callers can pass
		// a path that isn't cached.
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				if (item.equals(items[i])) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}
	
	
	/***************************************************************************************
	 countSelected()
	***************************************************************************************/
	
	private int countSelected() {
		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				count++;
			}
		}
		return count;
	}
	
	
	/***************************************************************************************
	 hasSelection()
	***************************************************************************************/
	
	private boolean hasSelection() {
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				return true;
			}
		}
		return false;
	}
	
	
	/***************************************************************************************
	 isMarkable()
	***************************************************************************************/
	
	private boolean isMarkable(int i) {
		// Only files inside a folder can be marked; device rows and the parent row at index 0
		// can't.
		if (pathStack.size() > 1
			&& i > 0 && FileUtils.isFile(items[i])) {
			return true;
		}
		return false;
	}
	
	
	/***************************************************************************************
	 setMenuEntry()
	***************************************************************************************/
	
	private void setMenuEntry(int i, boolean hasSubmenu, String value) {
		// Writes are limited to the 60 slots of each menu column.
		if (i < 60) {
			menuHasSubmenu[level][i] = hasSubmenu;
			menuUsed[level][i] = true;
			
			// number tag added to item label as index hint
			menuLabels[level][i] = numbered ? new StringBuffer()
					.append(indexTags[i]).append(value).toString(): value;
		}
	}

	
	/***************************************************************************************
	 setParentScreen()
	***************************************************************************************/
	
	public final void setParentScreen(Displayable parentScreen) {
		this.parentScreen = parentScreen;
	}
	
	
	/***************************************************************************************
	 getParentScreen()
	***************************************************************************************/
	
	public final Displayable getParentScreen() {
		return this.parentScreen;
	}
	
	
	/***************************************************************************************
	 showTimedInfo()
	***************************************************************************************/
	
	private void showTimedInfo(String msg, Displayable returnScreen, int timeout) {
		// After the timeout, or after dismissal when the timeout is FOREVER, the display goes to
		// returnScreen.
		Alert alert = new Alert("", msg, null, AlertType.INFO); // info
		alert.setTimeout(timeout);
		Display.getDisplay(midlet).setCurrent(alert, returnScreen);
	}
	
	
	/***************************************************************************************
	 showError()
	***************************************************************************************/
	
	private void showError(String msg, Displayable returnScreen) {
		// Errors disappear after 3000 ms and then return to returnScreen.
		Alert alert = new Alert("", msg, null, AlertType.ERROR); // brief error
		alert.setTimeout(3000);
		Display.getDisplay(midlet).setCurrent(alert, returnScreen);
	}
	
	
	
	/***************************************************************************************
	 Static accessors for FileInfoForm and RenameBox
	***************************************************************************************/
	
	static String formatSizeFrom(FileBrowser2 owner, long size) {
		return formatSize(size);
	}
	
	static void addCachedItemFrom(FileBrowser2 owner, String path, String name) {
		owner.addCachedItem(path, name);
	}
	
	static void removeCachedItemFrom(FileBrowser2 owner, String path, String name) {
		owner.removeCachedItem(path, name);
	}
	
	static void refreshItemsFrom(FileBrowser2 owner) {
		owner.refreshItems();
	}
	
	static void showTimedInfoFrom(FileBrowser2 owner, String msg, Displayable returnScreen) {
		owner.showTimedInfo(msg, returnScreen, 3000);
	}
	
	static void showErrorFrom(FileBrowser2 owner, String msg, Displayable returnScreen) {
		owner.showError(msg, returnScreen);
	}
	
	
	/***************************************************************************************
	 pasteItems()
	***************************************************************************************/
	
	private void pasteItems() {
		// A null clipboard means nothing was copied or moved yet, or the last move completed.
		if (clipboardItems == null) {
			showError(Labels.errClipboardEmpty, this);
			return;
		}
		
		boolean res;
		String newpath = (String) pathStack.lastElement();
		String oldpath = clipboardDir;
		
		// Pasting into the source folder is refused, since each item would be copied or moved onto
		// itself.
		if (newpath.equals(oldpath)) {
			showError(Labels.errSameDirectory, this);
			return;
		}
		
		System.out.println("oldpath = " + oldpath);
		System.out.println("newpath = " + newpath);
		
		String item, info;
		boolean success;
		if (clipboardMode == copyMode) {
			success = true;
			info = Labels.errCopyFailed;
			for (int i = 0; i < clipboardItems.length; i++) {
				item = clipboardItems[i];
				System.out.println(item);
				// Paths join directly because stacked folder paths end in '/'.
				res = FileUtils.copyFile(oldpath + item, newpath + item); // one by one
				if (res) {
					// Each success is added to the destination's cached listing, if cached, so the
					// refresh below shows it without re-reading storage.
					addCachedItem(newpath, item);
				} else {
					success = false;
					// Each failed name is appended on its own line under the failure message.
					info += ("\n" + item);
				}
			}
			if (!success) {
				showError(info, this);
			}
		} else if (clipboardMode == moveMode) {
			success = true;
			info = Labels.errMoveFailed;
			for (int i = 0; i < clipboardItems.length; i++) {
				item = clipboardItems[i];
				System.out.println(item);
				res = FileUtils.moveFile(oldpath + item, newpath + item); // one by one
				if (res) {
					addCachedItem(newpath, item);
					// A moved item is also removed from the source listing's cache.
					removeCachedItem(oldpath, item);
				} else {
					success = false;
					info += ("\n" + item);
				}
			}
			if (!success) {
				showError(info, this);
			} else {
				// The clipboard is cleared only when every move succeeded; after any failure the
				// names stay for another paste, while a copy clipboard is kept for repeated
				// pastes.
				clipboardItems = null;
			}
		}
		refreshItems();
	}
	
	
	/***************************************************************************************
	 deleteItems()
	***************************************************************************************/
	
	private void deleteItems() {
		if ((pathStack.size() > 1 && cursor != 0) || countSelected() != 0) { // selected any or one item
			if (countSelected() > 1) {
				String dir = (String) pathStack.lastElement();
				// Indices are taken before deleting; removeCachedItem stores new arrays instead of
				// editing items, so the indices stay valid for the whole loop.
				int[] idxs = selectedIndices();
				String item;
				boolean success;
				boolean res;
				success = true;
				String info = Labels.errDeleteFailed;
				
				for (int i = 0; i < idxs.length; i++) {
					item = items[idxs[i]];
					res = FileUtils.deleteFile(dir + item); // one by one
					if (res) {
						removeCachedItem(dir, item);
					} else {
						success = false;
						info += ("\n" + item);
					}
				}
				
				if (!success) {
					showError(info, this);
				}
				// Refreshing once after the loop shows the updated listing and clears the marks.
				refreshItems();
			} else { // single item
				String dir = (String) pathStack.lastElement();
				String item = singleItem();
				// A single target must be a file; folders are refused with their own message.
				if (FileUtils.isFile(dir + item)) { // only handle file for now
					boolean res = FileUtils.deleteFile(dir + item);
					if (res) {
						removeCachedItem(dir, item);
						refreshItems();
					} else {
						showError(Labels.errDeleteFailed + "\n" + item, this);
					}
				} else {
					showError(Labels.errDeleteNotFile, this);
				}
			}
		} else {
			showError(Labels.errNoSelection, this);
		}
	}
	
	
	/***************************************************************************************
	 formatSize()
	***************************************************************************************/
	
	private static String formatSize(long size) {
		// Above 1024*1024 bytes the size is shown in MB, above 1024 in KB, otherwise in bytes:
		// 1536 gives "1.5 KB", 1024 gives "1024" plus the bytes unit.
		String value = size > 1024 * 1024 ? String.valueOf(size / 1024.0 / 1024.0)
				: size > 1024 ? String.valueOf(size / 1024.0) : String.valueOf(size);
		
		// keep at most two digits after the decimal point
		int index = value.lastIndexOf('.');
		if (index != -1) {
			// Digits are cut rather than rounded: 3500000 bytes is 3.3378... MB and becomes "3.33
			// MB".
			value = value.substring(0, Math.min(index + 3, value.length()));
		}
		String unit = (size > 1024 * 1024) ? " MB" : (size > 1024) ? " KB" : Labels.unitBytes;
		value = new StringBuffer(value).append(unit).toString();
		return value;
	}
	
	
	/***************************************************************************************
	 addCachedItem()
	***************************************************************************************/
	
	private void addCachedItem(String path, String name) {
		String[] buf, items = (String[]) getCache().get(path);
		// A name is added only to a path that is already cached and only if absent; uncached
		// folders are left alone and get listed fresh when next opened.
		if (items != null && (items.length > 0 && indexOfItem(items, name) < 0 || items.length == 0)) {
			// The listing is copied into a one-longer array and sorted again, and the new array
			// replaces the cached one.
			buf = new String[items.length + 1];
			System.arraycopy(items, 0, buf, 0, items.length);
			buf[items.length] = name;
			FileUtils.sortFiles(buf, 1);
			getCache().put(path, buf);
		}
	}
	

	/***************************************************************************************
	 removeCachedItem()
	***************************************************************************************/
	
	private void removeCachedItem(String path, String name) {
		String[] buf, items = (String[]) getCache().get(path);
		// When the path isn't cached, indexOfItem gives -1 and nothing changes.
		int pos = indexOfItem(items, name);
		if (pos >= 0) {
			// The listing is copied without the removed name: removing "b" from "...", "a", "b",
			// "c" gives "...", "a", "c".
			buf = new String[items.length - 1];
			for (int i = 0; i < pos; i++) {
				buf[i] = items[i];
			}
			for (int i = pos; i < buf.length; i++) {
				buf[i] = items[i + 1];
			}
			getCache().put(path, buf);
		}
	}
	

	/**
	* Toggle numbers on menu.
	**/
	public final void setNumbered(boolean flag) {
		// Takes effect on labels the next time buildMenu runs, which happens whenever the menu is
		// opened.
		numbered = flag;
	}
	
	/***************************************************************************************
	 FIELDS
	***************************************************************************************/
	
	private boolean extendedMenu;
	private boolean zipEnabled;
	private String storeName;

	/**
	 * Mark flags parallel to items, reallocated at each refreshItems.
	 */
	private boolean[] selected;
	
	/**
	 * Two menu columns: the top menu and one submenu.
	 */
	private int levels = 2;
	private int[] menuSizes = new int[levels];
	
	/**
	 * Per-column label, submenu flag and used flag for up to 60 entries; menuSelection keeps each
	 * column's highlighted index, and confirmSelection reads column 0's value to know which
	 * submenu is open.
	 */
	private String[][] menuLabels = new String[levels][60];
	private int[] menuSelection = new int[levels];
	private boolean[][] menuHasSubmenu = new boolean[levels][60];
	private boolean[][] menuUsed = new boolean[levels][60];
	
	private String[] indexTags = new String[60]; // number tags for menu labels
	/**
	 * Numbering is on by default; setNumbered changes it.
	 */
	private boolean numbered = true;
	
}
