package elsarex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** <p> Utilities for drawing components. </p> */
public final class Drawing {
	/**
	 * These are read once, when the class loads. Later reassignment of the MenuNavigator fonts is
	 * not seen here.
	 */
	private static Font titleFont = MenuNavigator.boldFont;
	private static Font itemFont = MenuNavigator.plainFont;
	/** Bold text (item list) single line height */
	private static int largeLineHeight = titleFont.getHeight() + 4;
	/** Plain text (menus) single line height */
	private static int lineHeight = itemFont.getHeight() + 4;
	private static int barHeight = itemFont.getHeight() + 4;

	/** Draw page title bar */
	public static void drawTitle(Graphics g, int width, int pad, String s) {
		drawTitleAligned(g, width, pad, s, Graphics.LEFT | Graphics.TOP);
	}

	/** Draw page title */
	public static void drawTitleAligned(Graphics g, int width, int pad, String s, int alignment) {
		/* Background */		
		g.setColor(0);
		// The dark line sits on row pad-1, just below the pad-1 gradient rows that the band draws
		// from y 0.
		g.drawLine(0, pad-1, width, pad-1);
		fillGradientBand(g, width, pad, 0, 0);

		g.setColor(0xFFFFFF);
		if (s != null)  g.drawString(s, 2, 2, alignment);
	}


	/** Draw an item list */
	public static void drawItemList(Graphics g, int width, int height, boolean numbered,
				String[] items, int count, int[] icons, int focus) {
		if (items == null)
			return;

		int rowHeight = largeLineHeight;

		int startY = 2;

		g.setFont(titleFont);

		/* Initialize starting coordinates */
		if (startY + (focus+1)* rowHeight + 2 > (height - barHeight)/2) {
			/* The currently selected item is after the halfway mark, if we draw
				 from the top, we might cut it off, try scrolling the list. */
			if (startY + count *rowHeight + 2 > height - barHeight) {
				/* If we have more items than the entire screen, try to center
				   the selected item. */
				startY = (height-barHeight)/2 - (focus+1)*rowHeight - 2;

				// Worked example with height 320, barHeight 20, rowHeight 24 and 20 items. Focus
				// 10 gives startY -116 and the list still reaches past the bar. Focus 19 gives
				// -332, which would leave a gap, so startY becomes 300 - 480 - 2 = -182 and the
				// last row ends just above the bar.
				if (startY + count * rowHeight + barHeight + 2 < height) {
					/* Scrolling to center would cut off the end of the list, go from bottom */
					startY = (height-barHeight) - count * rowHeight - 2;
				}
			}
		}

		int iconWidth = FileUtils.getIconWidth() + 4;

		/* Draw a scrollbar */
		int ht = (height - 4 - barHeight - 1);
		// count must be positive here, because the scrollbar math divides by it.
		int y2 = ht / count;
		// The scrollbar is drawn only when more rows exist than fit. The thumb is at least 5 px
		// tall and its offset is ht*focus/count.
		if (count > ht / rowHeight) {
			/* Draw the line and then the cursor */
			if (y2 < 5) y2 = 5;
			g.setColor(0x0090B0);
			g.fillRect(width - 2, 4, 1, ht);
			g.fillRect(width - 3, 4 + ht*focus/count, 3, y2);
		}

		int numWidth;

		for (int i=0; i < count; i++) {
			// Rows whose bottom edge is off screen are skipped entirely, so a partly visible last
			// row is not drawn.
			if (startY + (i+1)*rowHeight < 0 || startY + (i+1)*rowHeight > height)
				continue;
			numWidth = 0;

			/* Add item number if applicable */
			if (numbered)  {
				// Row numbers shown to the user are 1-based.
				String numStr = (i+1) + ".";
				numWidth = titleFont.stringWidth(numStr);
				g.setClip(0,0,width,height);
				g.setColor(0);
				g.drawString(numStr, iconWidth - FileUtils.getIconWidth(), startY + i*rowHeight + 2,
										 0);
			}

			/* Draw icon */
			g.setClip(iconWidth - FileUtils.getIconWidth() + numWidth,
								startY + i*rowHeight - 1 + 3,
								FileUtils.getIconWidth(), FileUtils.getIconWidth());
			// The icon image holds several icons side by side. The clip above is one icon-sized
			// square, and shifting the image left by icons[i] lets only that icon show through.
			g.drawImage(FileUtils.loadIcons(), iconWidth - FileUtils.getIconWidth() - icons[i]
									+ numWidth, startY + i*rowHeight - 1 + 3,
									0);
			// This clip keeps the highlight out of the icon column and the right margin.
			g.setClip(iconWidth + 1, 0, width - iconWidth - 1 - 4, height);

			if (i == focus) {
			   // The highlight spans only the text width plus 4, not the full row.
			   fillGradientBand(g, titleFont.stringWidth(items[i]) + 4, rowHeight - 1,
						iconWidth + 1 + numWidth, startY + i*rowHeight + 1);
				g.setColor(0xFFFFFF);
			}
			else  g.setColor(0);

			g.setClip(iconWidth + 1, 0, width - iconWidth - 1 - 5, height);
			g.drawString(items[i], iconWidth + 2 + numWidth, startY + i*rowHeight + 2,
									 0);
		}

		/* Reset clip */
		g.setClip(0, 0, width, height);
	}

	/** Draw a panel with the given coordinates */
	private static void drawPanel(Graphics g, int x, int y, int width, int height) {
		// A light offset outline acts as a shadow, then comes a dark border, then a light fill.
		g.setColor(0xB0B0B0);
		g.drawRect(x + 2, y - 1, width - 1, height);
		g.setColor(0x505050);
		g.drawRect(x, y, width, height + 1);
		g.setColor(0xF3F3F3);
		g.fillRect(x + 1, y + 1, width - 1, height);
	}

	/** Draw a menu browser view */
	public static void drawMenuColumns(Graphics g, int width, int height, int lastColumn,
				String[][] groups, boolean[][] hasSubmenu, int[] focused, int[] counts ) {
		/* Check it */
		if (g == null || lastColumn +1 <= 0 || groups == null || focused == null ||
					hasSubmenu == null)  {
			return;
		}

		/* Pre-measure all */
		int x = 0;
		int y;
		int rowHeight = lineHeight;

		int triSize, leftPad, itemWidth;
		// (h << 1) / 4 is half the text height. leftPad rounds it up to an even value, for example
		// 7 becomes 8.
		triSize = (itemFont.getHeight() << 1) / 4; /* Half of the text height */
		leftPad = triSize + (triSize & 0x1);
		// lastColumn is the index of the last column, so there are lastColumn + 1 columns, and
		// counts[j] holds the item count of column j.
		int[] columnWidths = new int[lastColumn +1];

		/* Lowest point for menu, less padding so that the bar fits */
		y = height - (counts[0]* rowHeight) - 2 - barHeight;

		g.setFont(itemFont);

		// Measure
		for (int j=0; j < lastColumn +1; j++) {
			for (int i=0; i < counts[j]; i++) {
				itemWidth = itemFont.stringWidth(groups[j][i]) + (hasSubmenu[j][i] ? 1 : 0)*leftPad;

				/* Set the maximum width of the current group */
				if ((itemWidth + 10) > columnWidths[j])  columnWidths[j] = itemWidth + 10;
			}
		}

		/* Clip whole screen */
		g.setClip(0, 0, width, height);

		/* Draw each menu item box */
		for (int j=0; j < lastColumn +1; j++) {
			/* Draw the panel box */
			drawPanel(g, x, y, columnWidths[j], counts[j] * rowHeight);

			/* Draw the current cursor */
			fillGradientRect(g, x, y + focused[j] *rowHeight + 1, columnWidths[j], rowHeight);

			/* Draw all the items, with a triangle after the marked ones */
			for (int i=0; i < counts[j]; i++) {
				if (i == focused[j])
					   g.setColor(0xFFFFFF);
				else
					   g.setColor(0);
				g.drawString(groups[j][i], x +5, y + i*rowHeight+4-1,
							0);

				if (hasSubmenu[j][i]) {
					g.fillTriangle(x +columnWidths[j] - leftPad, y + i*rowHeight + (rowHeight - leftPad)/2,
								   x +columnWidths[j] - leftPad, y + i*rowHeight + (rowHeight - leftPad)/2 + leftPad,
								   x +columnWidths[j] - leftPad + leftPad/2,
											y + i*rowHeight + (rowHeight - leftPad)/2 + leftPad/2);
				}
			}

			// x advances by a fixed step rather than the column width, so wider columns are
			// overlapped by the next one, which is drawn on top.
			x += itemFont.charWidth('_') * 5 + 5;  /* 5 underscores + 5 */

			/* Move below the cursor position of each item */
			if (j +1 < lastColumn +1)  {
				// This lines up the middle of the next column near the focused row of the current
				// one.
				y += (focused[j] - counts[j +1]/2 + 1)*rowHeight + 3;

				/* Clip to the bottom */
				if (y + counts[j +1]* rowHeight + 2 > height)
					   y = height - (counts[j +1]* rowHeight) - 2;

				/* Clip to the top without overlapping */
				if (y < 2*(j +1))  y = 2*(j +1);

				/* Scroll up if the current item is lower than the middle of the screen */
				if (y + (focused[j +1] + 1)* rowHeight + 2 > (height)/2) {
					/* Only if the column doesn't fit below */
					if (y + counts[j +1]* rowHeight + 2 > height) {
						/* Center near the cursor */
						y = height/2 - (focused[j +1]+1)*rowHeight - 2;
						/* Clip from the bottom, even on overlap */
						if (y + counts[j +1] * rowHeight + 2 < height)
							y = height - (counts[j +1]* rowHeight) - 2;
					}
				}
			}
		}

		/* Reset clip */
		g.setClip(0, 0, width, height);
	}

	/** Draw a popup menu with the given selection above the bottom bar */
	public static void drawPopupMenu(Graphics g, int height, String[] items, int focus) {
		if (items == null) return;
		if (items.length <= 0)  return;

		int rowHeight = lineHeight;

		/* Lowest point for menu, less padding so that the bar fits */
		int y = height - (items.length* rowHeight) - 2 - barHeight;
		int x = 0;

		int itemWidth, maxWidth;
		maxWidth = 0;

		g.setFont(itemFont);

		// Measure
		for (int i=0; i < items.length; i++) {
			if (items[i] != null) {
				/* Measure including padding for the focus/selection box */
				itemWidth = itemFont.stringWidth(items[i]) + 12;
			} else {
				// A null label still reserves the 12 px of padding.
				itemWidth = 12;
			}

			/* Set the maximum width of the current group */
			if (itemWidth > maxWidth)  maxWidth = itemWidth;
		}

		/* Draw the panel box */
		drawPanel(g, x, y, maxWidth, items.length * rowHeight);

		/* Draw the current cursor */
		fillGradientRect(g, x, y + focus *rowHeight + 1, maxWidth, rowHeight);

		/* Draw items */
		for (int i=0; i < items.length; i++) {
			if (i == focus)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0);
			
			g.drawString(items[i], x +6, y + i*rowHeight+3,
						0);
		}
	}

	/** Draw a gradient rectangle for the focused entry of menu columns and popup menus */
	private static void fillGradientRect(Graphics g, int x, int y, int width, int height) {
		int[] colors = MenuNavigator.gradientColors;
		for (int i=0; i < height; i++) {
			// Each channel rises by 0..63 down the rect, for example +32 halfway down a 20-px
			// rect. MIDP's setColor rejects channels above 255, so base colors must stay at or
			// below 192.
			int increase = (i * 64) / height;
			g.setColor(colors[0] + increase, colors[1] + increase, colors[2] + increase);
			g.drawLine(x + 1, y + i, x + width - 1, y + i);
		}
	}

	/** Draw a gradient band of height-1 lines starting at x, y
	- Title bar
	- Bottom bar
	- Focused item in item lists
	*/
	private static void fillGradientBand(Graphics g, int width, int height, int x, int y) {
		int[] colors = MenuNavigator.gradientColors;
		// Only height-1 lines are drawn. A height of 0 or 1 draws nothing, so the division below
		// is never by zero.
		for (int i=0; i < height-1; i++) {
			int increase = (i * 64) / (height - 1);
			g.setColor(colors[0] + increase, colors[1] + increase, colors[2] + increase);
			g.drawLine(x, y + i, x + width, y + i);
		}
	}

	/** Draw the bottom bar with soft key labels */
	public static void drawBottomBar(Graphics g, int width, int height,
				String left, String right, String center) {
		int baseY = height - barHeight;

		g.setFont(itemFont);

		/* Background */
		g.setColor(0);
		g.drawLine(0, baseY, width, baseY);
		// The band starts one pixel below the separator line.
		fillGradientBand(g, width, barHeight, 0, baseY +1);

		g.setColor(0xFFFFFF);
		if (left != null)  g.drawString(left, 2, baseY +2, Graphics.LEFT | Graphics.TOP);
		if (right != null)  g.drawString(right, width -2, baseY +2, Graphics.RIGHT | Graphics.TOP);
		if (center != null)
			g.drawString(center, width /2, baseY +2, Graphics.HCENTER | Graphics.TOP);

		return;
	}

	/**
	 * Draws a popup window with a prompt (possibly scrolling text),
	 * titles of buttons and focus of button.
	 * @param x, y The top-left corner of the window
	 */
	public static void drawPromptDialog(Graphics g, int x, int y, int width, int height,
				String prompt, int scrollPos, String[] buttons, int focus) {
		/* Height of the button area */
		Font font = g.getFont();
		int buttonAreaHeight = font.getHeight() + 4;

		/* Background border, drop shadow */
		drawPanel(g, x - 4, y - 4, width + 8, height + 8);

		g.setColor(0);

		/* Draw the prompt */
		int numLines;
		int lineY, lineX, lineWidth, lineHeight;
		int[] lines;

		lineY = y;
		lineX = x + width/2;
		lineWidth = width;
		lineHeight = g.getFont().getHeight();

		lines = DisplayUtil.wrapText(prompt, lineWidth, g.getFont());

		/* The prompt area ends where the button area begins */
		numLines = (height - buttonAreaHeight + 1)/(lineHeight);

		int anchor = Graphics.HCENTER | Graphics.TOP;

		if (prompt == null || prompt.length() <= 0)
			   numLines = 0;
		else if (lines == null || lines.length <= 0)
			   numLines = 0;
		else {
			/* Scrolling indicator label */
			int numScroll = lines.length;

			/* Clean up */
			if (scrollPos < 0)  scrollPos = 0;
			if (scrollPos > numScroll) scrollPos = numScroll;

			// A value of -1 means show every line from scrollPos onward.
			int numView = (numLines == -1) ? (numScroll - scrollPos) : numLines;
			DisplayUtil.drawProgressBar(g, scrollPos, numScroll, numView,
								g.getFont().getHeight(), lineX + lineWidth - 3, lineY);

			for (int i=scrollPos; i < numScroll && i < scrollPos + numView; i++) {
				int index0, index1;

				// lines holds start offsets, so the last line runs to the end of the prompt.
				if (i == numScroll - 1) {
					index0 = lines[i];
					index1 = prompt.length();
				} else {
					index0 = lines[i];
					index1 = lines[i +1];
				}

				/* Don't display newline characters */
				if (index1 - 1 >= index0 && prompt.charAt(index1 - 1) == '\n')
					index1--;

				g.drawString(prompt.substring(index0, index1), lineX, lineY, anchor);
				lineY += lineHeight;
			}
		}

		/* Draw the buttons below the prompt area */
		y = y + height - buttonAreaHeight + 2;

		if (buttons == null || buttons.length <= 0) {
			return;
		}

		lineHeight = g.getFont().getHeight();

		/* Draw the button area from y to y + lineHeight + 2, 2 is the padding */
		g.setColor(0);
		g.setClip(x, y, width, lineHeight+2);

		/* Line before the button area */
		g.drawLine(x, y, x + width, y);
		y += 2;

		// With a single button, focus is expected to be 0.
		if (buttons.length == 1) {
			/* Singular button, because no arrows are needed */
			g.drawString(buttons[focus], x + width/2, y, Graphics.HCENTER | Graphics.TOP);

			return;
		}

		if (buttons.length < 2 || focus >= buttons.length) {
			return;
		}

		/* Gap between the two buttons */
		int padding = 36;

		/* Two buttons, visible at once */
		String first,
				last;

		int firstWidth, lastWidth;
		int firstX, lastX, arrowX;

		// Two buttons are visible at a time: the focused one and the next, or the last two when
		// focus is on the final button. With 3 buttons and focus 2, buttons 1 and 2 are shown and
		// the dot marks the second.
		if (focus < buttons.length - 1) {
			/* The focused button and its successor */
			first = buttons[focus];
			last = buttons[focus + 1];
		} else {
			/* The selection is at the end, show its predecessor too */
			first = buttons[focus - 1];
			last = buttons[focus];
		}

		/* Visually center the pair */
		firstWidth = g.getFont().stringWidth(first);
		lastWidth = g.getFont().stringWidth(last);
		firstX = x + width/2 - (firstWidth + lastWidth + padding)/2;
		lastX = firstX + firstWidth + padding;

		/* Where to draw the focus mark */
		if (focus < buttons.length - 1) {
			arrowX = firstX - 12;
		} else {
			arrowX = lastX - 12;
		}

		/* Draw the two */
		g.drawString(first, firstX, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(last, lastX, y, Graphics.LEFT | Graphics.TOP);

		/* Focus circle on the selection */
		g.fillArc(arrowX, y + lineHeight/2 - 3, 7, 7, 0, 360);
	}
}
