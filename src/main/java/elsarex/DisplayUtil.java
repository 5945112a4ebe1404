/*
 * Screen helpers that share no state: formatDate turns epoch milliseconds into yyyy.MM.dd by
 * counting whole days from 1970, wrapText splits text into line start offsets by a Font's
 * character widths, and drawProgressBar draws a dotted vertical track with a cursor block.
 */
package elsarex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DisplayUtil
{
	/**
	 * Subtracts whole years, then whole months, from the day count, and the remainder plus one is
	 * the day. Example: 2678400000 ms is 31 days, which stays in 1970, then uses up January,
	 * giving 1970.02.01.
	 */
	public static String formatDate(long ms)
	{
		char str[] = new char[10];
		long s = ms / 1000;
		long days = s / (24 * 3600);
		int year = 1970;
		for(; days >= (isLeapYear(year) ? 366 : 365); year++)
			days -= isLeapYear(year) ? 366 : 365;
		int month = 1;
		// Index 0 is a placeholder so arr[month] is the length of months 1 to 12.
		int arr[] = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		for(; days >= arr[month] + (month == 2 && isLeapYear(year) ? 1 : 0); month++)
			days -= arr[month] + (month == 2 && isLeapYear(year) ? 1 : 0);
		int day = (int) days + 1;
		str[0] = (char) ('0' + year / 1000 % 10);
		str[1] = (char) ('0' + year / 100 % 10);
		str[2] = (char) ('0' + year / 10 % 10);
		str[3] = (char) ('0' + year % 10);
		str[4] = '.';
		str[5] = (char) ('0' + month / 10);
		str[6] = (char) ('0' + month % 10);
		str[7] = '.';
		str[8] = (char) ('0' + day / 10);
		str[9] = (char) ('0' + day % 10);
		return new String(str);
	}
	
	
	private static boolean isLeapYear(int year)
	{
		if((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
			return true;
		return false;
	}
	
	
	/**
	 * Returns the start offset of each line, or null for null or empty text. A line breaks at '\n'
	 * or when its width reaches width, preferably right after the last space; a character as wide
	 * as the line or wider stands on a line of its own.
	 */
	public static int[] wrapText(String text, int width, Font font)
	{
		int textOffsets[] = new int[256];
		int index = 0;
		int indexLastSpace = -1;
		int lineStarts[] = null;
		if(text != null && text.length() > 0)
		{
			char chars[] = text.toCharArray();
			int len = chars.length;
			textOffsets[0] = 0;
			int pixels = 0;
			int i;
			for(i = 0; i < len; i++)
			{
				pixels += font.charWidth(chars[i]);
				if(chars[i] == ' ')
					indexLastSpace = i;
				// The i > textOffsets[index] test means a line breaks only after holding at least
				// one character.
				if((pixels >= width && i > textOffsets[index]) || chars[i] == '\n')
				{
					index++;
					if(index + 1 >= textOffsets.length)
					{
						int t[] = new int[textOffsets.length + 256];
						System.arraycopy(textOffsets, 0, t, 0, textOffsets.length);
						textOffsets = t;
					}
					if(chars[i] == '\n')
						textOffsets[index] = i + 1;
					else if(indexLastSpace == -1)
					{
						textOffsets[index] = i;
						// Stepping i back makes the loop's i++ revisit this character as the first
						// of the new line, so its width is counted there.
						i--;
					}
					else
					{
						textOffsets[index] = indexLastSpace + 1;
						// Resuming right after the last space re-measures the following words from
						// zero on the new line.
						i = indexLastSpace + 1;
						i--;
					}
					pixels = 0;
					indexLastSpace = -1;
				}
			}
			// index becomes the line count; the end offset stored at that slot lies past the
			// copied range, which holds only starts.
			index++;
			textOffsets[index] = i;
		}
		if(index > 0)
		{
			lineStarts = new int[index];
			System.arraycopy(textOffsets, 0, lineStarts, 0, index);
		}
		return lineStarts;
	}
	
	
	public static void drawProgressBar(Graphics g, int nCur, int nTotal, int nLen, int nSize, int x, int y)
	{
		int nOriColor = g.getColor();
		if(nTotal > nLen)
		{
			int nIndicator = 0xD66BD6;
			int nBar = 0x791E79;
			int nTotalLen = nLen * nSize;
			int nPositionY = y;
			// Example: nLen 10, nSize 20, nTotal 40, nCur 20 give a 200-pixel track, a cursor 100
			// pixels down, and a length of 5 raised to 15.
			int nCursorY = y + nTotalLen * nCur / nTotal;
			int nCursorLen = nTotalLen / nTotal;
			if(nCursorLen < 15)
				nCursorLen = 15;
			g.setColor(nBar);
			drawDottedLine(g, x, nPositionY, nPositionY + nTotalLen);
			// The second column is shifted one pixel right and down, so its dots fill the gaps of
			// the first.
			drawDottedLine(g, x + 1, nPositionY + 1, nPositionY + nTotalLen + 1);
			g.setColor(nIndicator);
			g.fillRect(x, nCursorY, 2, nCursorLen);
		}
		g.setColor(nOriColor);
	}
	
	
	private static void drawDottedLine(Graphics g, int x, int y1, int y2)
	{
		for(int i = y1; i < y2; i += 2)
			g.drawLine(x, i, x, i);
	}
	
}
