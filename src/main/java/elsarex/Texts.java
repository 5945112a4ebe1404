/*
 * Holds the shared display texts of the settings form, the playlist editor and the small forms,
 * all filled in one pass by setLanguage when Labels.setLanguage calls it. Every field stays null
 * until that call, so the forms that read them must be built after it. The language list is not
 * kept twice: it is the same array Strings holds.
 */
package elsarex;

/**
 * Texts of the settings form, the playlist editor and the small forms. Labels.setLanguage fills
 * them.
 */
public final class Texts
{
	/**
	 * One static field per text. Each is reassigned on every setLanguage call, so a form built
	 * earlier keeps the old text until it is built again.
	 */
	public static String lyricsSettingsLabel, autoScrollOn, autoScrollTitle, backLabel,
			joinLinesOption, keepBlankLinesOption, pageAtATimeOption, bookTextTitle, countLabel,
			sleepTimerOff, sleepTimerTitle, idleClockTitle, emptyListText, screenOffLabel,
			backlightOn, backlightTitle, hintMenuClosed, hintMenuOpen, idleClockOff, seekStepTitle,
			invalidLineMsg, languageTitle, lineNumberTitle, linesSuffix, linesTitle, editorPlay,
			editorAddFiles, editorDelete, editorMoveUp, editorMoveDown, editorClear, editorSave,
			minutesSuffix, storagePhone, storageCard, storageTitle, pageTurnTitle, pageTurnOff,
			okLabel, numbersOn, numbersTitle, phoneEmptyMsg, phoneLabel, playOnOption,
			startAgainOption, repeatTitle, makeFoldersLabel, secondsSuffix, settingsTitle,
			askLanguageOn, askLanguageTitle, smsHint, smsSentMsg, smsTitle, statusBusy, statusMenu,
			wrapOn, wrapTitle;
	
	/**
	 * Both names point at Strings' own array and count, so a change made through either class is
	 * seen by the other.
	 */
	public static String[] languageNames = Strings.languageNames;
	public static int languageCount = Strings.languageCount;
	
	
	/**
	 * type picks one of the three texts given in each call, in the order of Strings.languageNames:
	 * simplified Chinese, traditional Chinese, English. Calling it again with another type
	 * replaces every field.
	 */
	static void setLanguage(int type)
	{
		lyricsSettingsLabel = Labels.pick(type, "歌词设置", "歌詞設定", "Lyrics settings");
		autoScrollOn = Labels.pick(type, "滚动", "捲動", "Scroll");
		autoScrollTitle = Labels.pick(type, "歌词滚动", "歌詞捲動", "Lyrics scrolling");
		backLabel = Labels.pick(type, "返回", "返回", "Back");
		joinLinesOption = Labels.pick(type, "合并断行", "合併斷行", "Join lines");
		keepBlankLinesOption = Labels.pick(type, "保留空行", "保留空行", "Keep blank lines");
		pageAtATimeOption = Labels.pick(type, "整页翻动", "整頁翻動", "Turn a page at a time");
		bookTextTitle = Labels.pick(type, "阅读", "閱讀", "Book text");
		countLabel = Labels.pick(type, "字数", "字數", "Characters");
		sleepTimerOff = Labels.pick(type, "关", "關", "Off");
		sleepTimerTitle = Labels.pick(type, "睡眠定时", "睡眠定時", "Sleep timer");
		idleClockTitle = Labels.pick(type, "空闲后显示时钟", "閒置後顯示時鐘", "Clock after idle");
		emptyListText = Labels.pick(type, "词单是空的", "詞單是空的", "The playlist is empty");
		screenOffLabel = Labels.pick(type, "关闭屏幕", "關閉螢幕", "Screen off");
		backlightOn = Labels.pick(type, "开", "開", "On");
		backlightTitle = Labels.pick(type, "背光常亮", "背光常亮", "Keep the backlight on");
		hintMenuClosed = Labels.pick(type, "菜单", "選單", "Menu");
		hintMenuOpen = Labels.pick(type, "选择", "選擇", "Select");
		// Takes the word already picked for sleepTimerOff, so this line has to stay after that
		// assignment; moved above it, the field would get the previous language's word, or null on
		// the first call.
		idleClockOff = sleepTimerOff;
		seekStepTitle = Labels.pick(type, "快进快退", "快轉倒轉", "Seek step");
		invalidLineMsg = Labels.pick(type, "请输入行号", "請輸入行號", "Enter a line number");
		languageTitle = Labels.pick(type, "语言(下次启动生效)", "語言(下次啟動生效)", "Language (next start)");
		lineNumberTitle = Labels.pick(type, "跳到行", "跳到行", "Go to line");
		// The leading space lets the suffix be appended straight after a number, as in "5 lines".
		linesSuffix = Labels.pick(type, " 行", " 行", " lines");
		linesTitle = Labels.pick(type, "歌词行数", "歌詞行數", "Lyric lines shown");
		editorPlay = Labels.pick(type, "播放", "播放", "Play");
		editorAddFiles = Labels.pick(type, "添加歌曲", "新增歌曲", "Add files");
		editorDelete = Labels.pick(type, "删除", "刪除", "Delete");
		editorMoveUp = Labels.pick(type, "上移", "上移", "Move up");
		editorMoveDown = Labels.pick(type, "下移", "下移", "Move down");
		editorClear = Labels.pick(type, "清空", "清空", "Clear");
		editorSave = Labels.pick(type, "保存", "儲存", "Save");
		minutesSuffix = Labels.pick(type, " 分钟", " 分鐘", " min");
		storagePhone = Labels.pick(type, "手机存储", "手機儲存", "Phone memory");
		storageCard = Labels.pick(type, "存储卡文件", "記憶卡檔案", "Files on the memory card");
		storageTitle = Labels.pick(type, "词单和书签保存在", "詞單和書籤儲存於", "Keep playlists and bookmarks in");
		pageTurnTitle = Labels.pick(type, "自动翻页", "自動翻頁", "Auto page turn");
		// Reuses sleepTimerOff in the same way and depends on the same order.
		pageTurnOff = sleepTimerOff;
		okLabel = Labels.pick(type, "确定", "確定", "OK");
		numbersOn = Labels.pick(type, "编号", "編號", "Numbers");
		numbersTitle = Labels.pick(type, "菜单编号", "選單編號", "Numbered menu entries");
		phoneEmptyMsg = Labels.pick(type, "请输入号码", "請輸入號碼", "Enter a phone number");
		phoneLabel = Labels.pick(type, "号码", "號碼", "Phone number");
		playOnOption = Labels.pick(type, "播放下一首", "播放下一首", "Play on to the next song");
		startAgainOption = Labels.pick(type, "到结尾后从头开始", "到結尾後從頭開始", "Start again at the end");
		repeatTitle = Labels.pick(type, "播放顺序", "播放順序", "Play order");
		makeFoldersLabel = Labels.pick(type, "建立文件夹", "建立資料夾", "Make folders");
		secondsSuffix = Labels.pick(type, " 秒", " 秒", " s");
		settingsTitle = Labels.pick(type, "设置", "設定", "Settings");
		askLanguageOn = Labels.pick(type, "询问", "詢問", "Ask");
		askLanguageTitle = Labels.pick(type, "启动时选择语言", "啟動時選擇語言", "Ask for the language at start");
		smsHint = Labels.pick(type, "以上文字将以短信发送", "以上文字將以簡訊傳送", "The text is sent as an SMS");
		smsSentMsg = Labels.pick(type, "短信已发送", "簡訊已傳送", "The SMS was sent");
		smsTitle = Labels.pick(type, "发送短信", "傳送簡訊", "Send SMS");
		statusBusy = Labels.pick(type, "正在保存", "正在儲存", "Saving");
		// The status line reuses the word for closing the menu rather than a text of its own.
		statusMenu = Labels.pick(type, "关闭", "關閉", "Close");
		wrapOn = Labels.pick(type, "换行", "換行", "Wrap");
		wrapTitle = Labels.pick(type, "长歌词换行", "長歌詞換行", "Wrap long lyric lines");
	}
}
