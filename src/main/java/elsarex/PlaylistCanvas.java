/*
 * Full-screen playlist browser that lists the .pl playlists, marks the one the player uses and
 * offers a seven-entry popup menu. keyPressed sends keys either to the open menu or to the list
 * cursor, then repaints. Menu choices go to runAction, which opens, loads, names or deletes
 * playlists through app and player and then calls reload. reload rebuilds files and fileCount and,
 * when asked, finds currentIndex from player.getPlaylistPath(). Storage calls go to RecordStorage
 * when app.isRecordStoreUsed() is true, otherwise to FileUtils.
 */
package elsarex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlaylistCanvas extends Canvas {

	private int width;
	private int height;

	/**
	 * Bare file names; app.getPlaylistsPath() is prefixed before a playlist is loaded or deleted.
	 */
	private String[] files;
	private int fileCount = 0;    // 文件列表的长度
	/**
	 * Row drawn with icon 10 instead of 9.
	 */
	private int currentIndex = 0; // 当前播放的文件
	private int cursor;        // 当前文件列表中光标所在的文件

	/**
	 * Seven entries, matching actions 0 to 6 in runAction and keys 1 to 7 in keyPressed.
	 */
	private int itemCount;         // 词单右键菜单项条数
	private String[] itemLabels;   // 词单右键菜单项可显示文字，数组长度为 itemCount
	private int selectedItem = 0;  // 词单右键菜单中选中的项目
	private boolean menuOpen = false;     // 词单右键菜单是否打开的标记

	private ElsaRex app;         // 应用程序引用，用于切换界面
	private PlayerScreen player;   // 播放器界面的引用，用于切换或停止当前播放文件

	/**
	 * 词单界面
	 */
	public PlaylistCanvas(ElsaRex app, PlayerScreen player) {
		setFullScreenMode(true);
		this.app = app;
		this.player = player;

		width = getWidth();
		height = getHeight();

		// Set before the labels, because setItemLabel ignores indices at or above itemCount.
		itemCount = 7;
		itemLabels = new String[itemCount];
		setItemLabel(0, Strings.playlistMenuEdit);
		setItemLabel(1, Strings.playlistMenuLoad);
		setItemLabel(2, Strings.playlistMenuNew);
		setItemLabel(3, Strings.playlistMenuRename);
		setItemLabel(4, Strings.playlistMenuDelete);
		setItemLabel(5, Strings.playlistMenuDeleteOthers);
		setItemLabel(6, Strings.cancel);

		// Needs player already set with a non-null playlist path, since reload calls lastIndexOf
		// on it.
		reload(true, true);
	}

	/**
	 * 更新词单右键菜单的每个项目的文字
	 * @param itemIndex 菜单索引
	 * @param label 待重设的新文字
	 */
	private void setItemLabel(int itemIndex, String label) {
		if (itemIndex < itemCount) {
			// With numbers on, a label L at index 0 becomes "[1]L", the digit key that picks it.
			String prefix = app.isShowNumbers() ? "[" + (itemIndex + 1) + "]" : ""; // 带数字的前缀: "[n]"
			itemLabels[itemIndex] = prefix + label;
		}
	}

	/**
	 * 绘制词单界面
	 */
	protected final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (files != null && fileCount > 0) {
			int[] iconOffsets = new int[fileCount];
			for (int i=0; i < iconOffsets.length; i++) {
				if (i == currentIndex) {
					iconOffsets[i] = FileUtils.getIconOffset(10);
				} else {
					iconOffsets[i] = FileUtils.getIconOffset(9);
				}
			}
			Drawing.drawItemList(g, width, height, false, files, fileCount, iconOffsets, cursor);
		} else {
			g.setColor(0x000000);
			g.drawString(Strings.noPlaylists, 0, 0, 0);
		}

		/* 绘制底部栏 */
		String barLeftSoftKey = menuOpen ? Strings.menuOpenLeftSoftKey : Strings.menuSoftKey;
		String barRightSoftKey = menuOpen ? Strings.menuOpenRightSoftKey : Strings.cancel;

		String barTitle = app.formatBarTitle(selectedItem);
		Drawing.drawBottomBar(g, width, height, barLeftSoftKey, barRightSoftKey, barTitle);

		if (menuOpen) {
			// Drawn last so the popup overlays the list and the bottom bar.
			Drawing.drawPopupMenu(g, height, itemLabels, selectedItem);
		}
	}

	/**
	 * 按键事件监听
	 * @param keyCode
	 */
	protected final void keyPressed(int keyCode) {
		// Select opens the playlist under the cursor as it was before this key.
		int previousCursor = cursor; // 缓存按键处理前的光标位置

		if (menuOpen) { // 菜单项中的按键操作
			// KEY_NUM1 is '1' (49), so '3' (51) runs item 51 - 49 = 2 directly.
			if (keyCode >= Canvas.KEY_NUM1 && keyCode < Canvas.KEY_NUM1 + itemCount) {
				selectedItem = keyCode-Canvas.KEY_NUM1;
				menuOpen = false;
				runAction(selectedItem, cursor);

			} else if (keyCode == Canvas.KEY_NUM0 || keyCode == MenuNavigator.keyLeft || keyCode == MenuNavigator.keyClear || keyCode == MenuNavigator.keyRightSoft) {
				// Closes the menu without running anything.
				menuOpen = false;

			} else if (keyCode == MenuNavigator.keyUp) { // up
				selectedItem = (selectedItem - 1 + itemCount) % itemCount;

			} else if (keyCode == MenuNavigator.keyDown) { // down
				selectedItem = (selectedItem + 1 + itemCount) % itemCount;

			} else if (keyCode == MenuNavigator.keyRight || keyCode == MenuNavigator.keySelect || keyCode == MenuNavigator.keyLeftSoft) {
				menuOpen = false;
				runAction(selectedItem, cursor);
			}

		} else { // 词单文件列表中的按键操作

			if (keyCode == MenuNavigator.keyLeftSoft) { // 打开菜单
				menuOpen = true;

			} else if ((keyCode == MenuNavigator.keyUp || keyCode == Canvas.KEY_NUM2) && fileCount > 0) { // up
				// Wraps around: from the first row, up goes to the last.
				cursor = (cursor - 1 + fileCount) % fileCount;

			} else if ((keyCode == MenuNavigator.keyDown || keyCode == Canvas.KEY_NUM8) && fileCount > 0) { // down
				cursor = (cursor + 1 + fileCount) % fileCount;

			} else if ((keyCode == MenuNavigator.keyLeft || keyCode == Canvas.KEY_NUM4) && fileCount > 0) { // left
				// Jumps 10 rows up but clamps instead of wrapping: cursor 4 goes to 0.
				cursor -= 10;
				if (cursor < 0) {
					cursor = 0;
				}

			} else if ((keyCode == MenuNavigator.keyRight || keyCode == Canvas.KEY_NUM6) && fileCount > 0) { // right
				// Jumps 10 rows down, clamped: with 25 files, cursor 20 goes to 24.
				cursor += 10;
				if (cursor >= fileCount) {
					cursor = fileCount - 1;
				}

			} else if (keyCode == MenuNavigator.keyClear) { // clear key
				app.resumeScreen();

			} else if (keyCode == MenuNavigator.keySelect) { // select
				editPlaylist(previousCursor);

			} else if (keyCode == MenuNavigator.keyRightSoft) { // right soft key
				app.resumeScreen();
			}
		}

		// Repaints after every key, handled or not.
		repaint();
	}

	/**
	 * 执行词单菜单中的操作
	 * @param actionIndex 执行的操作的索引，有以下选项：<br/>
	 *   0: 编辑光标处词单
	 *   1: 将播放器切换到光标处文件
	 *   2: 新建词单
	 *   3: 以光标处文件名另存词单
	 *   4: 删除光标处文件
	 *   5: 删除默认词单以外的全部文件
	 *   6: 取消，返回上一界面
	 * @param index 执行操作的文件位置
	 */
	private void runAction(int actionIndex, int index) {
		if (actionIndex == 0) {                // 编辑光标处词单
			editPlaylist(index);
		} else if (actionIndex == 1) {         // 将播放器切换到光标处文件
			String playlistPath = app.getPlaylistsPath() + files[index];
			player.loadPlaylist(playlistPath);
			currentIndex = index;
		} else if (actionIndex == 2) {         // 新建词单
			app.showPlaylistSave(null);
		} else if (actionIndex == 3) {         // 以光标处文件名另存词单
			// Drops the last three characters, the ".pl" suffix: "rock.pl" gives "rock".
			app.showPlaylistSave(files[index].substring(0, files[index].length() - 3));// 去掉后缀
		} else if (actionIndex == 4) {         // 删除光标处文件
			String defaultPath = app.getDefaultPlaylistPath(); // 默认词单路径
			String filePath = null; // 删除文件的路径
			String nextPath = null; // 删除后需要切换到的词单

			// With no files, the default playlist is created and loaded, and nothing is deleted.
			if (fileCount <= 0) {                 // 没有文件时创建并切换到默认词单
				if (app.isRecordStoreUsed()) {
					RecordStorage.createPlaylist(defaultPath);
				} else {
					FileUtils.createFile(defaultPath);
				}

				nextPath = defaultPath;
				player.stop();
				player.loadPlaylist(nextPath);

			} else if (fileCount <= 1) {          // 只剩一个文件时切换到默认词单，并删除该文件
				filePath = app.getPlaylistsPath() + files[index]; // 删除文件路径

				// When the only playlist left is the default one, it is kept and playback just
				// stops.
				if (filePath.equals(defaultPath)) { // 剩下的就是默认词单，不删除
					player.stop();
				} else {
					// The default playlist is created and loaded before the last file is deleted,
					// so the player moves off that file first.
					if (app.isRecordStoreUsed()) {
						RecordStorage.createPlaylist(defaultPath);
					} else {
						FileUtils.createFile(defaultPath);
					}

					nextPath = defaultPath;
					player.stop();
					player.loadPlaylist(nextPath);

					if (app.isRecordStoreUsed()) {
						RecordStorage.deletePlaylist(filePath);
					} else {
						FileUtils.deleteFile(filePath);
					}
				}
			} else { // 删除光标处文件，必要时切换到下一个文件
				filePath = app.getPlaylistsPath() + files[index]; // 删除文件路径

				if (index == currentIndex) { // 如果删除的是当前播放文件，切换到下一个词单
					// Wraps to the start: deleting index 3 of 4 loads index 0.
					nextPath = app.getPlaylistsPath() + files[(index + 1) % fileCount];
					player.stop();
					player.loadPlaylist(nextPath);
				}

				if (app.isRecordStoreUsed()) {
					RecordStorage.deletePlaylist(filePath);
				} else {
					FileUtils.deleteFile(filePath);
				}
			}

			// currentIndex and the cursor are recomputed only when the deleted file was the one
			// playing.
			reload(true, index == currentIndex); // 重新加载界面

			// Keeps the cursor inside the shorter list: deleting index 4 of 5 with the cursor on 4
			// leaves 4 files, and 4 % 4 = 0 moves the cursor to the top.
			if (fileCount > 0 && index <= cursor) { // 删除的是光标之前的文件
				cursor = index % fileCount;
			}
		} else if (actionIndex == 5) {         // 删除默认词单以外的全部文件
			deleteAllFiles();
		} else if (actionIndex == 6) {         // 取消
			app.resumeScreen();
		}
	}

	/**
	 * 加载词单文件列表
	 * @param loadFiles 是否需要重新加载词单文件列表，true 则加载
	 * @param updateCursor 是否需要更新当前播放文件索引和光标位置，true 则更新
	 */
	public final void reload(boolean loadFiles, boolean updateCursor) {
		int previousCursor = cursor; // 缓存刷新前词单光标位置
		String[] temp;

		if (loadFiles) { // 重新加载词单文件列表
			fileCount = 0;
			if (app.isRecordStoreUsed()) {
				temp = RecordStorage.listPlaylists(); // 从RMS中列出词单文件
			} else {
				temp = FileUtils.listFiles(app.getPlaylistsPath());
			}
			// When filterBySuffix returns null, the list holds only "default.pl", so fileCount is
			// 1 after every load.
			if ((temp = FileUtils.filterBySuffix(temp, ".pl")) != null) {        // 以后缀名过滤一次，剔除无关文件
				files = temp;
				fileCount = files.length;
			} else {
				files = new String[1];                 // 如果词单列表为空，使用默认词单
				files[0] = "default.pl";
				fileCount = 1;
			}
		}

		if (updateCursor) { // 更新光标位置
			String currentPath = player.getPlaylistPath();              // 获取当前播放文件路径
			// Keeps only the file name: "/a/b/x.pl" gives "x.pl"; a path with no '/' is kept
			// whole.
			int index = currentPath.lastIndexOf('/');
			currentPath = currentPath.substring(index + 1);

			if (currentPath != null && files != null) {
				// If no name matches, currentIndex keeps its old value.
				for (int i=0; i < files.length; i++) {           // 寻找当前播放文件的索引
					if (currentPath.equals(files[i])) {
						currentIndex = i;
						break;
					}
				}
			}
			if (previousCursor >= 0 && previousCursor < fileCount) {
				cursor = previousCursor;
			}
		}
	}

	/**
	 * 删除默认词单以外的全部词单文件，并切换到默认词单：
	 *   彩词开启时使用 RecordStorage，否则为文件读写方式
	 */
	private void deleteAllFiles() {
		String defaultPlaylistPath = app.getDefaultPlaylistPath();
		if (app.isRecordStoreUsed()) {
			RecordStorage.createPlaylist(defaultPlaylistPath);
		} else {
			FileUtils.createFile(defaultPlaylistPath);
		}
		player.loadPlaylist(defaultPlaylistPath);

		String filePath = null;
		for (int i=0; i < fileCount; i++) {
			filePath = app.getPlaylistsPath() + files[i];

			if (!filePath.equals(defaultPlaylistPath)) {
				if (app.isRecordStoreUsed()) {
					RecordStorage.deletePlaylist(filePath);
				} else {
					FileUtils.deleteFile(filePath);
				}
			} else {
				player.stop();
			}
		}

		// Reset before reload so the cursor starts at the top of the rebuilt list.
		cursor = 0;
		reload(true, true);
	}

	/**
	 * 在编辑器中打开列表中的词单。
	 * @param index 文件索引
	 */
	private void editPlaylist(int index) {
		// Passes the bare file name, without the playlists folder.
		app.showPlaylistEditor(files[index]);
	}

	/**
	 * 获得词单文件列表的副本，没有文件时返回 null。
	 */
	public final String[] getFiles() {
		// Returns null rather than an empty array.
		if (fileCount == 0) {
			return null;
		}
		// A new array holding only the first fileCount names.
		String[] temp = new String[fileCount];
		System.arraycopy(files, 0, temp, 0, temp.length);
		return temp;
	}
}
