package elsarex;

/**
 * Language list, and the texts of the playlists screen and the lyrics settings. Labels.setLanguage
 * fills them.
 */
public final class Strings
{
	/** In language type order: 0 is the default. */
	public static String[] languageNames = { "简体中文", "繁體中文", "English" };
	/** Folder names of the optional /lang/<code>/caption.png images. */
	public static String[] languageCodes = { "zh_CN", "zh_TW", "en" };
	public static int languageCount = 3;
	
	public static String cancel, titleArtistOn, titleArtistLabel, lyricsSettingsTitle,
			menuOpenLeftSoftKey, menuOpenRightSoftKey, menuSoftKey, noPlaylists,
			playlistMenuDeleteOthers, playlistMenuRename, playlistMenuDelete, playlistMenuLoad,
			playlistMenuNew, playlistMenuEdit, select, lrdFoldersLabel, lrcFoldersLabel,
			songFolderOption;
	
	
	/**
	 * The language type at a position of the list, which is its index; out of range gives 0.
	 */
	public static int toLanguageType(int position)
	{
		return position >= 0 && position < languageCount ? position : 0;
	}
	
	
	static void setLanguage(int type)
	{
		cancel = Labels.pick(type, "取消", "取消", "Cancel");
		titleArtistOn = Labels.pick(type, "显示", "顯示", "Show");
		titleArtistLabel = Labels.pick(type, "歌名和歌手", "歌名和歌手", "Title and artist");
		lyricsSettingsTitle = Labels.pick(type, "歌词设置", "歌詞設定", "Lyrics settings");
		menuOpenLeftSoftKey = Labels.pick(type, "选择", "選擇", "Select");
		menuOpenRightSoftKey = Labels.pick(type, "关闭", "關閉", "Close");
		menuSoftKey = Labels.pick(type, "菜单", "選單", "Menu");
		noPlaylists = Labels.pick(type, "没有词单", "沒有詞單", "No playlists");
		playlistMenuDeleteOthers = Labels.pick(type, "删除默认以外的", "刪除預設以外的", "Delete all but default");
		playlistMenuRename = Labels.pick(type, "重命名", "重新命名", "Rename");
		playlistMenuDelete = Labels.pick(type, "删除", "刪除", "Delete");
		playlistMenuLoad = Labels.pick(type, "载入播放器", "載入播放器", "Load into player");
		playlistMenuNew = Labels.pick(type, "新建", "新增", "New");
		playlistMenuEdit = Labels.pick(type, "编辑", "編輯", "Edit");
		select = Labels.pick(type, "选择", "選擇", "Select");
		lrdFoldersLabel = Labels.pick(type, "歌词库(.lrd)位置", "歌詞庫(.lrd)位置", "Lyrics database (.lrd) in");
		lrcFoldersLabel = Labels.pick(type, "歌词(.lrc)位置", "歌詞(.lrc)位置", "Lyrics (.lrc) in");
		songFolderOption = Labels.pick(type, "歌曲所在文件夹", "歌曲所在資料夾", "The song's folder");
	}
}
