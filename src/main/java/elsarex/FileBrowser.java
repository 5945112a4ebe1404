package elsarex;

import javax.microedition.lcdui.Displayable;

/*
 * File browser that forwards chosen files to the player
 * and to the playlist canvas.
 */
public final class FileBrowser extends FileBrowser2 {
	private ElsaRex elsaRex; 
	private static boolean extendedMenu = true;
	private static boolean unusedFlag = false;
	
	public FileBrowser(ElsaRex midlet, 
		Displayable parent) {
		super(midlet, parent, extendedMenu, false, "PLAYFL");
		elsaRex = midlet;
	}
	
	protected final void openItems (
		String path, String[] files, int count) {
		System.out.println ("File Path === " + path);
		// The player gets the files only when editsPlayerList() allows it. The canvas gets them
		// only when this browser was opened from it, so both may receive them.
		if (editsPlayerList() == true)
		{
			elsaRex.playerScreen.addFiles (path, files, count);
		}
		// The player is updated first because the canvas reloads from the player when both show
		// the same list.
		if (getParentScreen() == elsaRex.playlistEditor)
		{
			elsaRex.playlistEditor.addFiles (path, files, count);
		}
	}
	
	protected final void openFile (
		String path, String fileName) {
		System.out.println ("File Name === " + path 
			+ "/" + fileName);
		if (editsPlayerList() == true)
		{
			elsaRex.playerScreen.addFile (path, fileName);
		}
		if (getParentScreen() == elsaRex.playlistEditor)
		{
			elsaRex.playlistEditor.addFile (path, fileName);
		}
	}
	
	/**
	 * Returns true when there is no playlist canvas, or when the canvas shows the same path as the
	 * player's current list. Otherwise it returns false.
	 */
	private boolean editsPlayerList() {
		boolean result;
		// The player's list is only updated when there is no
		// playlist canvas or the canvas shows the player's
		// current list.
		result = true;
		if (elsaRex.playlistEditor == null) return result;
		if (elsaRex.playlistEditor != null)
		{
			if (elsaRex.playlistEditor.getPlaylistPath().equals (
				elsaRex.playerScreen.getPlaylistPath()) == false)
			{
				result = false;
			}
		}
		return result;
	}
}
