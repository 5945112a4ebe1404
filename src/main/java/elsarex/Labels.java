/*
 * Fills static text fields with the texts of one of three languages: load reads the saved language
 * choice from a record store and passes it to setLanguage, which also switches Texts and Strings
 * to the same language. Each field is set through pick, which picks one of three literal texts by
 * the language type. Some fields are not given their own text but copy another field's value.
 * Every field is null until load or setLanguage has run, so one of them must run before any screen
 * reads a text.
 */
package elsarex;

import javax.microedition.rms.RecordStore;

/**
 * Texts of the dialogs, the file browser and the main menu, in the language picked on the start
 * screen. load and setLanguage also fill Texts and Strings.
 */
public final class Labels
{
	/**
	 * Several of these end up holding the same string as another field, such as backLabel,
	 * labelBack and back, because setLanguage copies one field into the other.
	 */
	public static String alertTitle, artistPrefix, back, backLabel, bookmarkClear, bookmarkEdit,
			bookmarkGoTo, bookmarkMoveDown, bookmarkMoveUp, bookmarkRemove, createFailedMessage,
			emptyNameMessage, errClipboardEmpty, errCopyFailed, errCopyNotFile, errDeleteFailed,
			errDeleteNotFile, errMoveFailed, errMoveNotFile, errMultipleSelection, errNoInfo,
			errNoSelection, errOperation, errSameDirectory, fileInfoTitle, fileName, filePath,
			fileSize, folderInfoTitle, folderName, folderPath, folderSize, freeSpace, hidden,
			infoFree, infoTotal, infoUsed, inputEmpty, labelSelect, labelMark, labelUnmarkAll,
			labelMenu, labelClose, labelBack, labelUnmark, menuClose, menuCopy, menuDelete,
			menuDevices, menuFile, menuInvertMarks, menuLabel, menuMarkAll, menuMove, menuOpenAll,
			menuOpenMarked, menuPaste, menuProperties, menuRefresh, menuRename, menuToggleMark,
			menuUnmarkAll, modifiedTime, nameUnchanged, newNameLabel, noBookmarks, notFoundMessage,
			ok, okLabel, oldNameLabel, playlistExistsMessage, playlistNameTitle, popupLeftLabel,
			popupRightLabel, progressTitle, renameFailed, renameFailedMessage, renameTitle, save,
			saveFailed, saved, smsCommand, enterTextTitle, languageNotice, timeOffsetTitle,
			titlePrefix, totalPrefix, unitBytes, urlOpenFailed, urlTitle, writable;
	
	// MenuNavigator's entries, and the texts of the player and the reader
	public static String navPlaylists, navAddFiles, navSendLyric, navReloadLyrics, navReader,
			navOpenBook, navGoToLine, navSearch, navAddBookmark, navBookmarks, navHelp, navPlayer,
			navMore, navSettings, navClockOffset, navOpenUrl, navDownloadPage, navExit, noLyrics,
			playFailed, readerHelp;
	
	
	/**
	 * Fills the texts in the language LanguageCanvas saved, or in the first one when none is saved.
	 */
	public static void load()
	{
		// Stays 0, simplified Chinese, when nothing is saved or reading the record fails.
		int type = 0;
		RecordStore rs = null;
		try
		{
			// Passing true creates the store when it is missing, so a first start finds zero
			// records and keeps type 0 instead of failing.
			rs = RecordStore.openRecordStore("LYRICLANGV088", true);
			// Only the first byte of record 1 is read; masking with 0xFF turns a signed byte such
			// as -1 into 255 before Strings.toLanguageType maps it.
			if(rs.getNumRecords() > 0)
				type = Strings.toLanguageType(rs.getRecord(1)[0] & 0xFF);
		}
		catch(Exception e)
		{
		}
		finally
		{
			// The store is closed whether or not the read succeeded, and an error while closing is
			// ignored.
			try
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception e)
			{
			}
		}
		// Runs even after a failed read, so the fields are always filled, in the default language
		// at worst.
		setLanguage(type);
	}
	
	
	/**
	 * Type 1 picks zhTW and type 2 picks en; any other value, including a negative one or 3, falls
	 * back to zhCN, so pick(5, ...) returns the simplified Chinese text.
	 */
	static String pick(int type, String zhCN, String zhTW, String en)
	{
		return type == 1 ? zhTW : type == 2 ? en : zhCN;
	}
	
	
	/**
	 * Fills Labels, Texts and Strings in language type: 0 简体中文, 1 繁體中文, 2 English.
	 */
	public static void setLanguage(int type)
	{
		// Texts and Strings are switched with the same type, so all three classes show one
		// language.
		Texts.setLanguage(type);
		Strings.setLanguage(type);
		// The alert title is the same in every language.
		alertTitle = "ElsaRex";
		artistPrefix = pick(type, "歌手: ", "歌手: ", "Artist: ");
		back = pick(type, "返回", "返回", "Back");
		// Copies the value back holds at this point, so each alias must stay below the line that
		// sets its source; otherwise it would keep the previous language's text, or null on the
		// first call.
		backLabel = back;
		bookmarkClear = pick(type, "清空", "清空", "Clear all");
		bookmarkEdit = pick(type, "重命名", "重新命名", "Rename");
		bookmarkGoTo = pick(type, "转到", "轉到", "Go to");
		bookmarkMoveDown = pick(type, "下移", "下移", "Move down");
		bookmarkMoveUp = pick(type, "上移", "上移", "Move up");
		bookmarkRemove = pick(type, "删除", "刪除", "Delete");
		createFailedMessage = pick(type, "无法新建词单", "無法新增詞單", "Could not create the playlist");
		emptyNameMessage = pick(type, "请输入词单名称", "請輸入詞單名稱", "Enter a name for the playlist");
		errClipboardEmpty = pick(type, "没有可粘贴的文件", "沒有可貼上的檔案", "Nothing to paste");
		errCopyFailed = pick(type, "复制失败:", "複製失敗:", "Could not copy:");
		errCopyNotFile = pick(type, "只能复制文件", "只能複製檔案", "Only files can be copied");
		errDeleteFailed = pick(type, "删除失败:", "刪除失敗:", "Could not delete:");
		errDeleteNotFile = pick(type, "只能删除文件", "只能刪除檔案", "Only files can be deleted");
		errMoveFailed = pick(type, "移动失败:", "移動失敗:", "Could not move:");
		errMoveNotFile = pick(type, "只能移动文件", "只能移動檔案", "Only files can be moved");
		errMultipleSelection = pick(type, "只能选择一项", "只能選擇一項", "Mark one entry only");
		errNoInfo = pick(type, "无法读取属性", "無法讀取屬性", "Cannot read its properties");
		errNoSelection = pick(type, "没有选择文件", "沒有選擇檔案", "Nothing is selected");
		errOperation = pick(type, "操作失败", "操作失敗", "The operation failed");
		errSameDirectory = pick(type, "不能粘贴到同一文件夹", "不能貼上到同一資料夾", "Cannot paste into the same folder");
		fileInfoTitle = pick(type, "文件属性", "檔案屬性", "File properties");
		fileName = pick(type, "文件名", "檔名", "Name");
		filePath = pick(type, "位置", "位置", "Folder");
		fileSize = pick(type, "大小", "大小", "Size");
		folderInfoTitle = pick(type, "文件夹属性", "資料夾屬性", "Folder properties");
		folderName = pick(type, "文件夹名", "資料夾名稱", "Name");
		// Folder and file properties share their position and size labels.
		folderPath = filePath;
		folderSize = fileSize;
		freeSpace = pick(type, "可用空间", "可用空間", "Free space");
		hidden = pick(type, "隐藏", "隱藏", "Hidden");
		infoFree = pick(type, "可用: ", "可用: ", "Free: ");
		infoTotal = pick(type, "总共: ", "總共: ", "Total: ");
		infoUsed = pick(type, "已用: ", "已用: ", "Used: ");
		inputEmpty = pick(type, "请输入网址", "請輸入網址", "Enter an address");
		// Bottom bar of the file browser: each text names what its key does there.
		labelSelect = pick(type, "选择", "選擇", "Select");
		labelMark = pick(type, "标记", "標記", "Mark");
		labelUnmarkAll = pick(type, "清除标记", "清除標記", "Unmark all");
		labelMenu = pick(type, "菜单", "選單", "Menu");
		labelClose = pick(type, "关闭", "關閉", "Close");
		// The bottom bar's back key uses the same text as back.
		labelBack = back;
		labelUnmark = pick(type, "取消标记", "取消標記", "Unmark");
		menuClose = pick(type, "关闭浏览器", "關閉瀏覽器", "Close browser");
		menuCopy = pick(type, "复制", "複製", "Copy");
		// Delete in the browser menu uses the bookmark list's delete text, and rename below reuses
		// the bookmark rename text.
		menuDelete = bookmarkRemove;
		menuDevices = pick(type, "设备", "裝置", "Devices");
		menuFile = pick(type, "文件", "檔案", "File");
		menuInvertMarks = pick(type, "反向标记", "反向標記", "Invert marks");
		// menuLabel and labelMenu hold the same text; the player's bottom bar draws menuLabel.
		menuLabel = labelMenu;
		menuMarkAll = pick(type, "全部标记", "全部標記", "Mark all");
		menuMove = pick(type, "移动", "移動", "Move");
		menuOpenAll = pick(type, "全部打开", "全部開啟", "Open all");
		menuOpenMarked = pick(type, "打开标记的", "開啟標記的", "Open marked");
		menuPaste = pick(type, "粘贴", "貼上", "Paste");
		menuProperties = pick(type, "属性", "屬性", "Properties");
		menuRefresh = pick(type, "刷新", "重新整理", "Refresh");
		menuRename = bookmarkEdit;
		menuToggleMark = pick(type, "标记/取消", "標記/取消", "Mark/unmark");
		menuUnmarkAll = pick(type, "全部取消标记", "全部取消標記", "Unmark all");
		modifiedTime = pick(type, "修改时间", "修改時間", "Modified");
		nameUnchanged = pick(type, "名称没有改变", "名稱沒有改變", "The name is unchanged");
		newNameLabel = pick(type, "新名称: ", "新名稱: ", "New name: ");
		noBookmarks = pick(type, "没有书签", "沒有書籤", "No bookmarks");
		notFoundMessage = pick(type, "没有找到", "找不到", "Not found");
		ok = pick(type, "确定", "確定", "OK");
		// okLabel copies ok, which is set on the line above it.
		okLabel = ok;
		oldNameLabel = pick(type, "原名称: ", "原名稱: ", "Old name: ");
		playlistExistsMessage = pick(type, "词单已存在", "詞單已存在", "That playlist exists already");
		playlistNameTitle = pick(type, "词单名称", "詞單名稱", "Playlist name");
		// The popup's soft keys use the select and close texts of the browser's bottom bar.
		popupLeftLabel = labelSelect;
		popupRightLabel = labelClose;
		progressTitle = pick(type, "正在载入歌词库", "正在載入歌詞庫", "Loading the lyrics database");
		renameFailed = pick(type, "重命名失败", "重新命名失敗", "Could not rename");
		// renameFailedMessage and renameFailed hold the same text; renameTitle below reuses the
		// rename text.
		renameFailedMessage = renameFailed;
		renameTitle = bookmarkEdit;
		save = pick(type, "保存", "儲存", "Save");
		saveFailed = pick(type, "保存失败", "儲存失敗", "Could not save");
		saved = pick(type, "已保存", "已儲存", "Saved");
		smsCommand = pick(type, "短信", "簡訊", "SMS");
		enterTextTitle = pick(type, "输入文字", "輸入文字", "Enter text");
		languageNotice = pick(type, "语言将在下次启动时生效", "語言將在下次啟動時生效", "The language changes at the next start");
		timeOffsetTitle = pick(type, "时差", "時差", "Clock offset");
		titlePrefix = pick(type, "歌名: ", "歌名: ", "Title: ");
		totalPrefix = pick(type, "总数: ", "總數: ", "Total: ");
		// Starts with a space in every language, so it can be appended straight after a number, as
		// in "1024 bytes".
		unitBytes = pick(type, " 字节", " 位元組", " bytes");
		urlOpenFailed = pick(type, "无法打开网址", "無法開啟網址", "Cannot open the address");
		urlTitle = pick(type, "网址", "網址", "Address");
		writable = pick(type, "可写", "可寫", "Writable");
		
		// The nav texts are the labels MenuNavigator draws for its menu entries.
		navPlaylists = pick(type, "词单", "詞單", "Playlists");
		navAddFiles = pick(type, "添加歌曲", "新增歌曲", "Add files");
		navSendLyric = pick(type, "发送歌词", "傳送歌詞", "Send lyric");
		navReloadLyrics = pick(type, "重新载入歌词", "重新載入歌詞", "Reload lyrics");
		navReader = pick(type, "阅读器", "閱讀器", "Reader");
		navOpenBook = pick(type, "打开书", "開啟書", "Open book");
		navGoToLine = pick(type, "跳到行", "跳到行", "Go to line");
		navSearch = pick(type, "查找", "尋找", "Search");
		navAddBookmark = pick(type, "添加书签", "新增書籤", "Add bookmark");
		navBookmarks = pick(type, "书签", "書籤", "Bookmarks");
		navHelp = pick(type, "帮助", "說明", "Help");
		navPlayer = pick(type, "播放器", "播放器", "Player");
		navMore = pick(type, "更多", "更多", "More");
		navSettings = pick(type, "设置", "設定", "Settings");
		// The clock offset menu entry and the dialog title show the same text.
		navClockOffset = timeOffsetTitle;
		navOpenUrl = pick(type, "打开网址", "開啟網址", "Open URL");
		navDownloadPage = pick(type, "下载页", "下載頁", "Download page");
		navExit = pick(type, "退出", "結束", "Exit");
		noLyrics = pick(type, "没有歌词", "沒有歌詞", "No lyrics");
		playFailed = pick(type, "无法播放", "無法播放", "Cannot play");
		// Each key's help sits on its own line, separated by \n, in all three languages.
		readerHelp = pick(type,
				"上/下: 翻页或移动一行\n左/右: 翻页\n按住: 连续\n左软键: 菜单\n按任意键关闭",
				"上/下: 翻頁或移動一行\n左/右: 翻頁\n按住: 連續\n左軟鍵: 選單\n按任意鍵關閉",
				"Up/down: a page or a line\nLeft/right: a page\nHold: repeat\nLeft soft key: menu\nAny key closes this");
	}
}
