/*
 * Shows the reader's bookmarks as a numbered list and offers a seven-entry popup of bookmark
 * actions over it. Key handling switches on menuOpen: while the popup is closed, keys move
 * selected through the list; while it is open, they move focus through the popup or pick an entry.
 * runAction applies the chosen entry to the bookmark at selected through the ReaderCanvas, then
 * calls reload to re-read the titles and keep selected in range.
 */
package elsarex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas {
	private int width, height;
	private ElsaRex elsaRex;
	private int selected;
	private int count = 0,  focus = 0;
	private String[] items, labels;
	private ReaderCanvas reader;
	private boolean menuOpen = false;
	private int slots;

	/**
	 * With numbering on, each label gets a one-digit prefix built from the character '1' plus the
	 * index, so slot 0 reads "[1]" and slot 6 reads "[7]", matching the digit keys handled in
	 * keyPressed.
	 */
	private void setItemLabel(int itemNum, String label) {
		if (itemNum < this.slots) {
			this.labels[itemNum] = (elsaRex.isShowNumbers() ? ("[" + (char)('1' + itemNum) + "]") : "") + label;
		}
	}

	public MenuCanvas(ElsaRex elsaRex, ReaderCanvas reader)
	{
		super();

		setFullScreenMode(true);

		this.elsaRex = elsaRex;
		this.reader = reader;
		this.width = getWidth();
		this.height = getHeight();

		// slots must be set and labels allocated before the setItemLabel calls, because each call
		// checks its index against slots and writes into labels.
		this.slots = 7;  /* total number of popup menu items */
		this.labels = new String[slots];

		/* Build pop-up menu labels according to the isShowNumbers configuration setting */
		setItemLabel(0, Labels.bookmarkGoTo);
		setItemLabel(1, Labels.bookmarkEdit);
		setItemLabel(2, Labels.bookmarkRemove);
		setItemLabel(3, Labels.bookmarkClear);
		setItemLabel(4, Labels.bookmarkMoveUp);
		setItemLabel(5, Labels.bookmarkMoveDown);
		setItemLabel(6, Labels.back);

		// Runs last so items, count and selected already hold the bookmark list before the first
		// paint.
		reload();
	}

	protected final void paint(Graphics g)
	{
		/* Clear background */
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		if (items == null || count <= 0)
		{
			g.setColor(0);
			g.drawString(Labels.noBookmarks, 0, 0, 0);
		}
		else
		{
			// Every row gets the same icon offset from FileUtils.getIconOffset, so all bookmarks
			// show one icon.
			int[] icons = new int[count];
			for (int i=0; i < icons.length; i++)
				icons[i] = FileUtils.getIconOffset(13);
			
			Drawing.drawItemList(g, width, height, true, items, count, icons, selected);
		}
		
		String softL;
		if (menuOpen) softL = Labels.popupLeftLabel; else
			softL = Labels.menuLabel;
		
		String softR;
		if (menuOpen) softR = Labels.popupRightLabel; else
			softR = Labels.back;
		
		String title = elsaRex.formatBarTitle(focus);
		Drawing.drawBottomBar(g, width, height, softL, softR, title);
		if (menuOpen) Drawing.drawPopupMenu(g, height, labels, focus);
	}

	protected final void keyPressed(int keyCode)
	{
		if (menuOpen)
		{
			// KEY_NUM1 through KEY_NUM7 map straight to slot indexes; for example KEY_NUM3 gives
			// focus 2 and runs the remove action at once.
			if (keyCode >= KEY_NUM1 &&
						keyCode < KEY_NUM1 + slots)
			{
				focus = keyCode - KEY_NUM1;
				menuOpen = false;
				runAction(focus, selected);
			}
			else if (keyCode == KEY_NUM0 ||
							 keyCode == MenuNavigator.keyLeft ||
							 keyCode == MenuNavigator.keyClear ||
							 keyCode == MenuNavigator.keyRightSoft)
			{
				menuOpen = false;
			}
			else if (keyCode == MenuNavigator.keyUp)
			{
				// Adding slots before the modulo keeps the result non-negative, so up from focus 0
				// gives (0-1+7)%7 = 6 and wraps to the last entry.
				focus = (focus-1+slots)%slots;
			}
			else if (keyCode == MenuNavigator.keyDown)
			{
				focus = (focus+1+slots)%slots;
			}
			else if (keyCode == MenuNavigator.keyRight ||
						   keyCode == MenuNavigator.keySelect ||
						   keyCode == MenuNavigator.keyLeftSoft)
			{
				menuOpen = false;
				runAction(focus, selected);
			}
		}
		else
		{
			// Outside the popup, the left soft key opens the popup instead of leaving. The clear key and
			// the right soft key resume the previous screen.
			if (keyCode == MenuNavigator.keyLeftSoft)
			{
				/* Open pop-up menu */
				menuOpen = true;
			}
			else
			{
				// With no bookmarks these tests fail and fall through to the later checks, ending
				// at the repaint below.
				if (keyCode == MenuNavigator.keyUp || keyCode == KEY_NUM2 ) if (count > 0) {
					selected = (selected - 1 + count) % count;
					repaint();
					return;
				}
				if (keyCode == MenuNavigator.keyDown || keyCode == KEY_NUM8) if (count > 0) {
					selected = (selected + 1 + count) % count;
					repaint();
					return;
				}
				if (keyCode == MenuNavigator.keyLeft || keyCode == KEY_NUM4) if (count > 0) {
					// Jumps ten rows and clamps instead of wrapping; for example selected 3
					// becomes 0, and with count 20, 15 becomes 19.
					selected -= 10;
					if (selected < 0) selected = 0;
					repaint();
					return;
				}
				if (keyCode == MenuNavigator.keyRight || keyCode == KEY_NUM6) if (count > 0) {
					selected += 10;
					if (selected >= count) selected = count-1;
					repaint();
					return;
				}

				if (keyCode == MenuNavigator.keyClear)
				{
					elsaRex.resumeScreen();
				}
				else if (keyCode == MenuNavigator.keySelect)
				{
					/* selecting does nothing here */
				}
				else if (keyCode == MenuNavigator.keyRightSoft)
				{
					elsaRex.resumeScreen();
				}
			}
		}
		repaint();
	}

	private void runAction(int action, int item)
	{
		if (action == 0)
		{
			reader.goToBookmark(item);
			elsaRex.resumeScreen();
		}
		else if (action == 1)
		{
			if (count > 0)
				elsaRex.showBookmarkRename(item, items[item]);
		}
		else if (action == 2)
		{
			if (count > 0)
			{
				reader.removeBookmark(item);
				reload();
			}
		}
		else if (action == 3)
		{
			if (count > 0)
			{
				reader.clearBookmarks();
				reload();
			}
		}
		else if (action == 4)
		{
			if (count > 0)
			{
				// The value returned by the reader is added to selected, and reload then clamps
				// selected into range.
				this.selected += reader.moveBookmarkUp(item);
				reload();
			}
		}
		else if (action == 5)
		{
			if (count > 0)
			{
				this.selected += reader.moveBookmarkDown(item);
				reload();
			}
		}
		else if (action == 6)
		{
			elsaRex.resumeScreen();
		}
	}

	public final void reload()
	{
		String[] bookmarks = reader.bookmarkTitleList();

		if (bookmarks != null && bookmarks.length != 0)
		{
			count = bookmarks.length;
			this.items = bookmarks;
		}
		else
		{
			count = 0;
			this.items = null;
		}

		// When the list is empty this first sets selected to -1, and the next line raises it to 0.
		if (selected >= count) selected = count-1;
		if (selected < 0) selected = 0;
	}
}
