/*
 * Loads timed lyric files into up to MAX_LYRICS numbered slots and serves the active slot's lines
 * to a player display. A single file is decoded to chars, and parseLines and parseLine split it
 * into millisecond timestamps and packed text ranges. extractText then copies only the referenced
 * text into a compact per-slot array and rebases the ranges onto it. A bulk LRD file fills many
 * slots in one pass while drawProgress paints a progress box. sortOrder and segmentSizes are
 * single shared arrays, not per slot, so they describe only the slot most recently sorted or
 * segmented. update advances lineIndex with playback time, and getLines, getScrollLines and the
 * segment getters read that state.
 */
package elsarex;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LyricStore {
  /**
   * Slot capacity for every per-lyric array; both loaders stop adding once it is reached.
   */
  public static final int MAX_LYRICS = 34 * 20;
  
  private ElsaRex app;
  private FileStore fileStore;
  private Font font;
  /**
   * Per slot, indexed by file-order line: time in ms with the file's offset added. countLyricLines
   * sizes each array, so it can be longer than lineCounts for that slot.
   */
  private long[][] timestamps;
  
  // Text ranges are packed as start + (end << 16)
  private int[][] lineRanges;
  /**
   * Packed like lineRanges; before extractText it indexes the decoded file chars, after it indexes
   * texts. A value of 0 means no title.
   */
  private int[] titleRange;
  private int[] artistRange;
  /**
   * Line indices of the current lyric in ascending time order; rebuilt by sortByTime for each
   * lyric.
   */
  private int[] sortOrder;
  
  /**
   * Per file-order line of the lyric last passed to computeSegments: four cumulative wrap offsets,
   * one byte each.
   */
  private int[] segmentSizes;
  private int wrapWidth;
  /**
   * Slot index of the active lyric, read by nearly every public method.
   */
  private int current;
  
  /**
   * Lookup key of each slot, matched case-insensitively by loadLyric.
   */
  private String[] keys;
  
  /**
   * Key of the lyric that displayLines was built for; getLines rebuilds when it differs.
   */
  private String lastKey;
  private String[] displayLines;
  
  /**
   * Parallel to displayLines; header rows carry negative times and wrapped rows share their line's
   * time.
   */
  private long[] displayTimes;
  private int displayCount;
  private char[][] texts;
  private int[] lineCounts;
  /**
   * Number of slots in use; lookups scan only slots below it.
   */
  private int lyricCount;
  /**
   * Last position and length passed to update, used by getScrollLines.
   */
  private long playTime;
  private long totalTime;
  /**
   * Position in sortOrder, not a file-order line index.
   */
  private int lineIndex;
  /**
   * Value of the last [offset:] tag, added to every timestamp parsed after it in the same file.
   */
  private int offset;
  /**
   * Cached texts of the previous, current and next lines, with three spaces where no line exists.
   */
  private String prevText;
  private String curText;
  private String nextText;
  
  /**
   * Only the slot-indexed outer arrays are allocated here; each slot's timestamp and range arrays
   * come from countLyricLines.
   */
  public LyricStore(ElsaRex app, FileStore fileStore, Font font, int wrapWidth) {
    this.app = app;
    this.fileStore = fileStore;
    this.font = font;
    this.wrapWidth = wrapWidth;
    keys = new String[MAX_LYRICS];
    timestamps = new long[MAX_LYRICS][];
    lineRanges = new int[MAX_LYRICS][];
    texts = new char[MAX_LYRICS][];
    lineCounts = new int[MAX_LYRICS];
    titleRange = new int[MAX_LYRICS];
    artistRange = new int[MAX_LYRICS];
    segmentSizes = null;
    lastKey = null;
    displayLines = null;
    displayTimes = null;
    offset = 0;
  }
  
  /**
   * Loads one text lyric file into slot index and returns its timed-line count. It returns 0 when
   * decoding or parsing yields no lines, -1 when the file can't be opened or is empty, -3 for
   * three bytes or fewer, and -4 for a leading 0xFF not followed by 0xFE. keys[index] is set even
   * when loading fails.
   */
  private int openLyric(String folder, String key, int index) {
    String fullPath = folder + key;
    int len = 0;
    byte[] data = null;
    char[] chars = null;
    int count = 0;
    keys[index] = key;
    try {
      len = (int)fileStore.open(fullPath, Connector.READ, true);
    } catch (Exception ex1) {
      return -1;
    } 
    if (len <= 0) {
      try { fileStore.close(); } catch (Exception ex1) {}
      return -1; 
    }
    // The 32768-byte cap keeps every char position below 65536, the most one 16-bit half of a
    // packed range can hold.
    if (len > 32768) len = 32768; 
    try {
      data = new byte[len];
    } catch (OutOfMemoryError ex1) {
      // On low memory only the first 10240 bytes are read and the rest of the file is ignored.
      len = 10240;
      data = new byte[len];
    } 
    try {
      len = fileStore.read(fullPath, data, 0, len);
      fileStore.close();
      if (len <= 3) return -3; 
      // These signed bytes are the UTF-8 byte-order mark EF BB BF.
      if (data[0] == -17 && data[1] == -69 && data[2] == -65) {
        String s = new String(data, 0, len, "UTF-8");
        chars = s.toCharArray();
      } else if (data[0] == -1 && data[1] == -2) {
        chars = Gb2312Decoder.bytesToChars(data, 0, len);
      } else {
        if (data[0] == -1)
          return -4; 
        chars = Gb2312Decoder.decodeGb2312(data, 0, len).toCharArray();
      } 
      System.out.println(fullPath + " Open ok.");
      if (chars != null) {
        // The byte count len is passed as the end, and the parse loops also stop at chars.length,
        // so a decoding that yields fewer chars than bytes ends at the array.
        int lines = countLyricLines(index, chars, 0, len);
        count = parseLines(index, lines, chars, 0, len);
      } 
    } catch (Exception ex) {
      ex.printStackTrace();
      try { fileStore.close(); } catch (Exception ex1) {}
    } 
    // An exception after decoding leaves count at 0, so the slot gets no text.
    if (chars == null || count <= 0) return 0; 
    texts[index] = extractText(index, chars, count);
    return count;
  }
  
  /**
   * Counts '[' ... ']' pairs as an upper bound on timestamp slots; metadata tags are counted too.
   * For example, "[ti:X]\n[00:01.00][00:05.00]Hi" gives 3. The slot arrays are reused when large
   * enough, then zeroed so unfilled ranges read as empty text.
   */
  private int countLyricLines(int index, char[] chars, int start, int end) {
    int count = 0;
    // A '[' in the last position is not counted.
    for (int i = 0; i + 1 < end && i < chars.length; i++) {
      if (chars[i] == '[') {
        for (; i < end && i < chars.length; i++) {
          if (chars[i] == ']') {
            count++;
            break;
          } 
        } 
      }
    } 
    if (count > 100) {
      System.out.println(count);
    }
    if (timestamps[index] == null || timestamps[index].length < count) {
      timestamps[index] = new long[count];
    }
    if (lineRanges[index] == null || lineRanges[index].length < count) {
      lineRanges[index] = new int[count];
    }
    for (int i = 0; i < count; i++) {
      timestamps[index][i] = 0L;
      lineRanges[index][i] = 0;
    } 
    titleRange[index] = 0;
    artistRange[index] = 0;
    return count;
  }
  
  /**
   * Splits at '\n' and parses each line. The running count is passed as timeCount, so each line
   * fills slots after those already used. The offset reset keeps a previous file's [offset:] tag
   * from carrying over.
   */
  private int parseLines(int index, int totalLines, char[] chars, int start, int end) {
    int count = 0;
    offset = 0;
    int i = 0;
    for (; i < end && i < chars.length; i++) {
      if (chars[i] == '\n') {
        count += parseLine(index, totalLines, count, chars, start, i);
        start = i + 1;
      } 
    } 
    // Parses the text after the last newline, or the whole text when there is none.
    count += parseLine(index, totalLines, count, chars, start, i);
    return count;
  }
  
  /**
   * Parses one line as leading tags followed by text. Each timestamp tag takes the next slot at
   * timeCount + slot, and the rest of the line becomes the text of all those slots. Metadata tags
   * take no slot. For example, "[00:12.00][01:30.00]La" fills two slots, with 12000 and 90000,
   * both pointing at "La".
   */
  private int parseLine(int index, int totalLines, int timeCount, char[] chars, int start, int end) {
    int slot = 0;
    int i = start;
    int close = 0;
    if (end <= start) return 0;
    
    // Anything before the first '[' is skipped, and a line without '[' yields 0 slots.
    for (; i < end && chars[i] != '['; i++);
    
    while (i < end) {
      if (chars[i] == '[') {
        i++;
        // Each range ends at the index of ']', which serves as the exclusive end.
        if (i + 3 < end && chars[i] == 't' && chars[i + 1] == 'i' && chars[i + 2] == ':') {
          i += 3;
          for (close = i; close + 1 < end && chars[close] != ']'; close++);
          titleRange[index] = i + (close << 16);
          i = close + 1;
        } 
        // Unlike the two-letter form, "title:" and "artist:" are matched in any case.
        if (i + 6 < end && chars[i] == 't' && String.valueOf(chars, i, 6).toLowerCase().equals("title:")) {
          i += 6;
          for (close = i; close + 1 < end && chars[close] != ']'; close++);
          titleRange[index] = i + (close << 16);
          i = close + 1;
        } 
        if (i + 3 < end && chars[i] == 'a' && chars[i + 1] == 'r' && chars[i + 2] == ':') {
          i += 3;
          for (close = i; close + 1 < end && chars[close] != ']'; close++);
          artistRange[index] = i + (close << 16);
          i = close + 1;
        } 
        if (i + 7 < end && chars[i] == 'a' && String.valueOf(chars, i, 7).toLowerCase().equals("artist:")) {
          i += 7;
          for (close = i; close + 1 < end && chars[close] != ']'; close++);
          artistRange[index] = i + (close << 16);
          i = close + 1;
        } 
        if (i + 7 < end && chars[i] == 'o' && String.valueOf(chars, i, 7).toLowerCase().equals("offset:")) {
          i += 7;
          int value = 0;
          int sign = 1;
          if (chars[i] == '-') {
            sign = -1;
            i++;
          } 
          for (close = i; close + 1 < end && chars[close] != ']'; close++) {
            value *= 10;
            // Digits accumulate in decimal; a leading '-' set sign above.
            value += (chars[close] - 48) % 10;
          } 
          offset = sign * value;
          i = close + 1;
        } 
        // A timestamp must start with a digit and have more than five chars left on the line.
        if (i + 5 < end && chars[i] >= '0' && chars[i] <= '9') {
          int min = 0;
          int sec = 0;
          int off = 0;
          int colon = -1;
          int dot = -1;
          // colon and dot keep the last ':' and '.' before ']'.
          for (close = i; close < end; close++) {
            if (chars[close] == ':') colon = close; 
            if (chars[close] == '.') dot = close; 
            if (chars[close] == ']') break; 
          } 
          // Without ':' every char up to ']' is read as minutes, and without '.' there are no
          // fraction digits.
          if (colon == -1) colon = close; 
          if (dot == -1) dot = close; 
          if (close != i) {
            int k = i;
            for (; k < colon; k++) min = min * 10 + chars[k] - 48; 
            for (k = colon + 1; k < dot; k++) sec = sec * 10 + chars[k] - 48; 
            // Up to three fraction digits are weighted 100, 10 and 1: "5" and "50" both give 500,
            // "05" gives 50, and any later digits are ignored.
            if (close - (dot + 1) >= 1) off += (chars[dot + 1] - 48) * 100; 
            if (close - (dot + 1) >= 2) off += (chars[dot + 2] - 48) * 10; 
            if (close - (dot + 1) >= 3) off += chars[dot + 3] - 48; 
          } 
          // Time in ms plus the file's offset value: [01:02.5] gives 60000 + 2000 + 500 = 62500.
          // Only timestamps parsed after the offset tag get it.
          // Keeps timeCount + slot inside the arrays sized by countLyricLines; surplus tags
          // overwrite the last slot.
          if (timeCount + slot >= totalLines) slot = totalLines - timeCount - 1; 
          timestamps[index][timeCount + slot] = (min * 60 * 1000 + sec * 1000 + off + offset);
          // i is left on ']' so the i++ below steps past it.
          i = close;
          slot++;
        } 
        i++;
        continue;
      } 
      // The first char that does not start a tag begins the text, which runs to the end of the
      // line.
      int k = 0;
      int j = end - 1;
      for (; k < slot; k++) {
        j = end - 1;
        // Trailing CRs from CRLF line endings are dropped; a text made only of CRs becomes empty.
        for (; j >= i; j--) {
          if (chars[j] != '\r') {
            j++;
            break;
          } 
        } 
        if (j < i) j = i; 
        // Each slot of this line gets the same range, so equal ranges sit next to each other;
        // extractText relies on this to copy the text once.
        lineRanges[index][timeCount + k] = i + (j << 16);
      } 
      return slot;
    } 
    // The line ended inside its tags, so its slots keep times but their ranges stay zero, meaning
    // empty text.
    return slot;
  }
  
  /**
   * from is a bit mask tried in order until one source yields lines: 0x1 folder/key, 0x2 the
   * app's lyrics path, 0x4 its alternate path. A key is first matched case-insensitively against
   * loaded slots. Returns the number of timed lines, 0 if none.
   */
  public final int loadLyric(String folder, String key, int from) {
    int count = 0;
    int pos = -1;
    if (folder == null || folder.length() <= 0 || key == null || key.length() <= 0)
      return 0; 
    String lowerKey = key.toLowerCase();
    // Only slots below lyricCount are searched.
    for (int i = 0; i < lyricCount; i++) {
      if (keys[i] != null && lowerKey.equals(keys[i].toLowerCase())) {
        pos = i;
        break;
      } 
    } 
    if (pos != -1) {
      current = pos;
      count = lineCounts[current];
      System.out.println(key + " was found lyric at " + pos + ", total lines = " + count);
    } else if (lyricCount < MAX_LYRICS) {
      // Only the folder source gets a '/' added; the app's paths are joined to key as they are.
      String path = folder + '/';
      if ((from & 0x1) != 0) {
        count = openLyric(path, key, lyricCount);
      }
      if (count <= 0 && (from & 0x2) != 0) {
        count = openLyric(app.getLyricsPath(), key, lyricCount);
      }
      if (count <= 0 && (from & 0x4) != 0) {
        count = openLyric(app.getAltLyricsPath(), key, lyricCount);
      }
      if (count < 0) count = 0; 
      System.out.println(key + " was added, total lines === " + count + "," + lyricCount);
      // Both branches use up a slot, so a failed key is remembered: a later call finds it and
      // returns its 0 count without trying the files again.
      if (count > 0) {
        current = lyricCount;
        lineCounts[lyricCount] = count;
        lyricCount++;
      } else {
        current = lyricCount;
        lineCounts[lyricCount] = 0;
        lyricCount++;
      } 
    } 
    // Sorting and segmenting run even for a slot found above, because sortOrder and segmentSizes
    // still hold the previous lyric's data.
    if (count > 0) {
      sortByTime(current, count);
      computeSegments(current);
      lineIndex = 0;
      updateNeighbors();
    } else {
      System.out.println("No lyric found or loaded as ... " + key);
    } 
    System.gc();
    return count;
  }

  
  /**
   * Reads a bulk LRD file into slots starting at lyricCount. Here 0x1 is folder and 0x2 the app's
   * alternate path, joined to key with no separator. lyricCount grows by the number of records
   * kept; negative error codes leave it unchanged.
   */
  public final int loadWithProgress(Canvas canvas, Graphics g, int height, int width, String folder, String key, int from) {
    int count = 0;
    if (from == 0 || folder == null || folder.length() <= 0 || key == null || key.length() <= 0)
      return 0; 
    if ((from & 0x1) != 0) {
      count = loadLrdWithProgress(canvas, g, height, width, folder, key, lyricCount);
    }
    if (count <= 0 && (from & 0x2) != 0) {
      count = loadLrdWithProgress(canvas, g, height, width, app.getAltLyricsPath(), key, lyricCount);
    }
    if (count > 0) lyricCount += count; 
    System.gc();
    return count;
  }
  
  /**
   * Header of 132 bytes: a big-endian record total at bytes 16-17, 24 UTF-16LE title chars at 32,
   * 16 artist chars at 80, and the first record's size in the last four bytes. Each record holds a
   * big-endian key byte length, the key, the lyric text (both UTF-16LE) and the next record's
   * size. Returns records kept, -1 or -3.
   */
  private int loadLrdWithProgress(Canvas canvas, Graphics g, int height, int width, String dir, String file, int startIndex) {
    int idx = startIndex;
    int count = 0;
    byte[] buf = null;
    char[] keyChars = null;
    int totalLines = 0;
    String fullPath = dir + file;
    int len = 0;
    try {
      len = (int)fileStore.open(fullPath, Connector.READ, true);
    } catch (Exception ex) {
      return -1;
    } 
    System.out.println("LRD LEN = " + len);
    if (len <= 132) {
      try { fileStore.close(); } catch (Exception ex) {}
      return -3; 
    }
    int fileLen = len;
    int off = 0;
    String[] titleWrapped = null;
    String[] artistWrapped = null;
    try {
      int need = 132;
      buf = new byte[need];
      len = fileStore.read(fullPath, buf, 0, need);
      if (len < need) {
        fileStore.close();
        return -3; 
      }
      off = need;
      // The total is used only for the progress text and bar.
      totalLines = ((buf[16] & 0xFF) << 8) + (buf[17] & 0xFF);
      keyChars = new char[24];
      int k = 0;
      for (; k < 24; k++)
        keyChars[k] = (char)((buf[32 + (k << 1)] & 0xFF) + ((buf[32 + (k << 1) + 1] & 0xFF) << 8)); 
      titleWrapped = wrapLyricLines(Labels.titlePrefix, keyChars, width - 30, g.getFont());
      keyChars = new char[16];
      k = 0;
      for (; k < 16; k++)
        keyChars[k] = (char)((buf[80 + (k << 1)] & 0xFF) + ((buf[80 + (k << 1) + 1] & 0xFF) << 8)); 
      artistWrapped = wrapLyricLines(Labels.artistPrefix, keyChars, width - 30, g.getFont());
    } catch (Exception ex) {
      try { fileStore.close(); } catch (Exception ex1) {}
      return -1;
    } 
    keyChars = new char[1];
    int i = 0;
    try {
      while (idx < MAX_LYRICS) {
        drawProgress(canvas, g, height, width, i++, totalLines, file, titleWrapped, artistWrapped);
        // Each record ends with the size of the next record
        int next = ((buf[off - 4] & 0xFF) << 24) + ((buf[off - 3] & 0xFF) << 16) + ((buf[off - 2] & 0xFF) << 8) + (buf[off - 1] & 0xFF);
        // A size of 4 or less, or one past the file length, ends the chain.
        if (next <= 4 || next > fileLen) break; 
        off = next;
        // buf only grows, so it can be longer than the current record.
        if (buf.length < next) buf = new byte[next]; 
        len = fileStore.read(fullPath, buf, 0, next);
        if (len <= 4) break; 
        int k = off - 1;
        // Zeroes the trailer bytes a short read did not reach, so stale bytes from an earlier,
        // longer record are not read as the next size.
        for (; k >= len && k + 4 > off - 1; k--) buf[k] = 0; 
        int keylen = ((buf[0] & 0xFF) << 8) + (buf[1] & 0xFF);
        if (keyChars.length < keylen / 2) keyChars = new char[keylen / 2]; 
        k = 0;
        for (; k < keylen && k + 3 < len; k += 2)
          keyChars[k / 2] = (char)((buf[k + 2] & 0xFF) + ((buf[k + 2 + 1] & 0xFF) << 8)); 
        if (keylen > 0) {
          keys[idx] = String.valueOf(keyChars, 0, keylen / 2);
        } else {
          keys[idx] = "";
        } 
        // Duplicates are checked only against records loaded in this call, not against earlier
        // slots.
        int dup = -1;
        k = startIndex;
        for (; k < idx; k++) {
          if (keys[idx].equals(keys[k])) { dup = k; break; } 
        } 
        // A duplicate does not advance idx, so the next record overwrites its key.
        if (dup != -1) {
          if (len + 4 < off) break; 
          continue;
        } 
        int lcount = 0;
        char[] lyricChars = null;
        // The text ends where the next record's size begins, or where a short read ended.
        int textEnd = (len < off) ? len : off - 4;
        if (textEnd > keylen + 2) {
          // Example: keylen 10 and textEnd 50 give (50 - 10 - 2) / 2 = 19 chars.
          int totalLen = (textEnd - keylen - 2) / 2;
          lyricChars = new char[totalLen];
          int pos = 0;
          for (; pos + 1 < textEnd - keylen - 2; pos += 2)
            lyricChars[pos / 2] = (char)((buf[keylen + 2 + pos] & 0xFF) + ((buf[keylen + 2 + pos + 1] & 0xFF) << 8)); 
          int lines = countLyricLines(idx, lyricChars, 0, totalLen);
          lcount = parseLines(idx, lines, lyricChars, 0, totalLen);
        } 
        // A record with no timed lines also leaves idx unchanged, so its slot is reused.
        if (lyricChars != null && lcount > 0) {
          lineCounts[idx] = lcount;
          texts[idx] = extractText(idx, lyricChars, lcount);
          System.gc();
          idx++;
          count++;
          // A read that stopped before the trailer started ends the loop after this record.
          if (len + 4 < off) break; 
          continue;
        } 
        if (len + 4 < off) break; 
      } 
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
    try {
      fileStore.close();
    } catch (Exception ex) {}
    System.out.println(count + " lyrics are added to lyricdatabse...");
    System.gc();
    return count;
  }
  
  /**
   * Copies the title, the artist and each distinct line text into one array and rewrites the
   * ranges to point into it. The first pass sums the lengths, and the second copies and rebases
   * them. An absent range (0) becomes an empty range at the current length, so getTitle and
   * getArtist still return null.
   */
  private char[] extractText(int idx, char[] chars, int lines) {
    char[] buf = null;
    int len = 0;
    if (chars == null || chars.length <= 0) return buf;
    
    int seg = 0;
    len += (titleRange[idx] >>> 16 & 0xFFFF) - (titleRange[idx] & 0xFFFF);
    len += (artistRange[idx] >>> 16 & 0xFFFF) - (artistRange[idx] & 0xFFFF);
    int i = 0;
    // Stepping by seg skips the following slots that share this range, so each text is counted
    // once.
    for (; i < lines; i += seg, i++) {
      seg = 0;
      for (int j = i + 1; j < lines && lineRanges[idx][j] == lineRanges[idx][i]; j++) seg++; 
      len += (lineRanges[idx][i] >>> 16 & 0xFFFF) - (lineRanges[idx][i] & 0xFFFF);
    } 
    if (len <= 0) return buf;
    
    buf = new char[len];
    len = 0;
    int b = titleRange[idx] & 0xFFFF;
    int e = titleRange[idx] >>> 16 & 0xFFFF;
    int j;
    for (j = b; j < e; j++) buf[len++] = chars[j]; 
    // The new end is len and the new start is len - (e - b); for example, a title at 4..9 copied
    // first becomes 0..5.
    titleRange[idx] = (len << 16) + (len - e + b);
    b = artistRange[idx] & 0xFFFF;
    e = artistRange[idx] >>> 16 & 0xFFFF;
    for (j = b; j < e; j++) buf[len++] = chars[j]; 
    artistRange[idx] = (len << 16) + (len - e + b);
    seg = 0;
    i = 0;
    for (; i < lines; i += seg, i++) {
      seg = 0;
      for (j = i + 1; j < lines && lineRanges[idx][j] == lineRanges[idx][i]; j++) seg++; 
      j = lineRanges[idx][i] & 0xFFFF;
      int k = lineRanges[idx][i] >>> 16 & 0xFFFF;
      int l;
      for (l = j; l < k; l++) buf[len++] = chars[l]; 
      // Every slot in the group gets the rebased range.
      for (l = 0; l < seg + 1; l++) lineRanges[idx][i + l] = (len << 16) + (len - k + j); 
    } 
    return buf;
  }
  
  /**
   * Bubble sort of an index permutation, with an early exit once a pass makes no swaps. The strict
   * > keeps file order for equal times. timestamps itself is left unchanged.
   */
  private void sortByTime(int idx, int count) {
    if (sortOrder == null || sortOrder.length < count) sortOrder = new int[count]; 
    int i = 0;
    for (; i < count; i++) sortOrder[i] = i; 
    boolean again = true;
    i = count - 1;
    for (; again && i > 0; i--) {
      again = false;
      for (int j = 0; j < i; j++) {
        boolean swapCondition = false;
        if (timestamps[idx][sortOrder[j]] > timestamps[idx][sortOrder[j + 1]]) swapCondition = true; 
        if (swapCondition) {
          int temp = sortOrder[j];
          sortOrder[j] = sortOrder[j + 1];
          sortOrder[j + 1] = temp;
          again = true;
        } 
      } 
    } 
  }
  
  /**
   * Rows are label, filename, title lines, artist lines, total and the progress bar. The bar spans
   * 4/5 of width - 24 and fills in proportion to done / total.
   */
  private static void drawProgress(Canvas canvas, Graphics g, int height, int width, int done, int total, String filename, String[] titleLines, String[] artistLines) {
    int lineHeight = g.getFont().getHeight() + 3;
    int rows = 1 + 1 + ((titleLines != null) ? titleLines.length : 0) + ((artistLines != null) ? artistLines.length : 0) + 2;
    int y = (height - lineHeight * rows - 8) / 2;
    g.setColor(0xFFFFFF);
    g.fillRect(12, y, width - 24, lineHeight * rows + 8);
    g.setColor(0x999999);
    g.drawRect(12, y, width - 24, lineHeight * rows + 8);
    g.setColor(0);
    y += 6;
    g.drawString(Labels.progressTitle, width / 2, y, Graphics.HCENTER | Graphics.TOP);
    y += lineHeight;
    g.drawString(filename, width / 2, y, Graphics.HCENTER | Graphics.TOP);
    y += lineHeight;
    if (titleLines != null && titleLines.length > 0) {
      int i = 0;
      for (; i < titleLines.length; i++) {
        g.drawString(titleLines[i], width / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
      } 
    } 
    if (artistLines != null && artistLines.length > 0) {
      int i = 0;
      for (; i < artistLines.length; i++) {
        g.drawString(artistLines[i], width / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight;
      } 
    } 
    g.drawString(Labels.totalPrefix + total, width / 2, y, Graphics.HCENTER | Graphics.TOP);
    y += lineHeight;
    g.setColor(0);
    // Example for width 240: (216 << 1) / 5 = 86, so the outline starts at x 33 and is 174 wide.
    // done 5 of total 10 gives a fill of 864 * 5 / 50 + 1 = 87.
    g.drawRect(width / 2 - (width - 24 << 1) / 5 - 1, y + 2, (width - 24 << 2) / 5 + 2, 7);
    g.fillRect(width / 2 - (width - 24 << 1) / 5, y + 3, (width - 24 << 2) * done / (total * 5) + 1, 6);
    // serviceRepaints waits for the pending repaint, so each step of the box shows while the load
    // loop is still running.
    canvas.repaint();
    canvas.serviceRepaints();
  }
  
  /**
   * Fills breaks with cumulative end offsets, relative to start, for breaks.length pieces. Each
   * piece adds char widths until they pass width, then breaks after the last space in that piece,
   * if there is one and text remains. For example, with width 30, 6-pixel chars and "ab cdef", the
   * breaks are 3 ("ab ") then 7. Text left after the last piece is dropped, and remaining breaks
   * repeat end - start.
   */
  private static void wrapText(char[] chars, int[] breaks, int start, int end, int width, Font font) {
    int j = 0;
    for (int i = 0; i < breaks.length; i++) {
      int lim = 0;
      int splitPos = 0;
      while (j < end - start) {
        lim += font.charWidth(chars[j + start]);
        if (chars[j + start] == ' ') splitPos = j; 
        if (lim > width)
          break; 
        j++;
      } 
      // splitPos 0 also means a space at the piece's first position is ignored.
      if (splitPos != 0 && j != end - start) j = splitPos + 1; 
      breaks[i] = j;
    } 
  }
  
  /**
   * Joins prefix and text, dropping NUL, CR and LF, then wraps into at most 16 lines and drops a
   * trailing space at each break. Returns null when nothing is left.
   */
  private static String[] wrapLyricLines(String prefix, char[] text, int width, Font font) {
    String[] lines = new String[16];
    char[] chars = new char[((prefix != null) ? prefix.length() : 0) + text.length];
    int count = 0;
    int[] breaks = new int[16];
    int i = 0;
    for (; prefix != null && i < prefix.length(); i++) {
      char c;
      if ((c = prefix.charAt(i)) == '\000' || c == '\n' || c == '\r')
        continue; 
      chars[count++] = prefix.charAt(i);
    } 
    i = 0;
    for (; i < text.length; i++) {
      char c;
      if ((c = text[i]) == '\000' || c == '\n' || c == '\r')
        continue; 
      chars[count++] = text[i];
    } 
    wrapText(chars, breaks, 0, count, width, font);
    int total = 0;
    if (count > 0) {
      int seg = breaks[0];
      // The first line is always kept, even when empty; later pieces are kept only when non-empty.
      if (breaks[0] > 0 && chars[breaks[0] - 1] == ' ') seg--; 
      total++;
      lines[0] = String.valueOf(chars, 0, seg);
      for (int piece = 1; piece < breaks.length; piece++) {
        int pieceLength = breaks[piece] - breaks[piece - 1];
        if (pieceLength > 0 && chars[breaks[piece] - 1] == ' ') pieceLength--; 
        if (pieceLength > 0) lines[total++] = String.valueOf(chars, breaks[piece - 1], pieceLength); 
      } 
    } 
    String[] result = null;
    if (total > 0) {
      result = new String[total];
      int k = 0;
      for (; k < total; k++)
        result[k] = lines[k]; 
    } 
    return result;
  }
  
  /**
   * Rewraps the current lyric, as needed after setWrapWidth or setFont.
   */
  public final void refresh() {
    computeSegments(current);
  }
  
  /**
   * Wraps each line of slot idx into four pieces at wrapWidth and packs the cumulative offsets a
   * byte each, low byte first. For example, offsets {10, 18, 18, 18} give 10 + (18 << 8) + (18 <<
   * 16) + (18 << 24).
   */
  private void computeSegments(int idx) {
    int lines = lineCounts[idx];
    int[] segs = new int[4];
    if (segmentSizes == null || segmentSizes.length < lines) segmentSizes = new int[lines]; 
    for (int i = 0; i < lines; i++) {
      wrapText(texts[idx], segs, lineRanges[idx][i] & 0xFFFF, lineRanges[idx][i] >>> 16 & 0xFFFF, wrapWidth, font);
      segmentSizes[i] = (segs[3] << 24) + (segs[2] << 16) + (segs[1] << 8) + segs[0];
    } 
  }
  
  /**
   * Returns the display rows around the center of a height-pixel view. The current line's rows
   * slide up from the center as pos moves toward the next time. positions receives the y of the
   * first returned row, the index of the current rows in the result and the index of the next
   * rows.
   */
  public final String[] getLines(long pos, int[] positions, int width, int height) {
    int lineHeight = font.getHeight() + 2;
    int total = 0;
    int endAt = 0;
    int topPos = 0;
    int bottomPos = 0;
    int cursor = 0;
    if (displayLines == null || displayTimes == null || lastKey == null || !lastKey.equals(keys[current])) {
      buildDisplay(width);
    }
    // Past the closing blank the view stays as it is when that blank is reached.
    for (; endAt < displayCount - 1 && displayTimes[endAt] <= pos; endAt++);
    if (pos > displayTimes[endAt]) pos = displayTimes[endAt]; 
    // Move back to the first display line sharing the current timestamp
    if (endAt > 0) {
      int first;
      for (first = endAt - 1; first >= 0 && displayTimes[first] == displayTimes[endAt - 1]; first--);
      cursor = first + 1;
    } 
    
    // For pos >= 0, endAt is at least 1, because displayTimes[0] is always a negative header time.
    total = endAt - cursor;
    // Example: height 200, lineHeight 20, two rows at 10000, next line at 14000, pos 12000. topPos
    // = 100 - 2000*2*20/4000 = 80 and bottomPos = 120. That gives 5 rows above and 5 below, 12 in
    // all.
    topPos = height / 2 - (int)((pos - displayTimes[cursor]) * total * lineHeight / (displayTimes[endAt] - displayTimes[cursor]));
    bottomPos = height / 2 + (int)((displayTimes[endAt] - pos) * total * lineHeight / (displayTimes[endAt] - displayTimes[cursor]));
    int skipBefore = topPos / lineHeight + 1;
    int skipAfter = (height - bottomPos) / lineHeight + 1;
    int visibleTotal = skipBefore + total + skipAfter;
    String[] visible = new String[visibleTotal];
    int row = 0;
    // Rows are taken from absCursor, clamped at 0, and the result is padded with empty strings
    // past displayCount.
    int absCursor = cursor - skipBefore;
    if (absCursor < 0) absCursor = 0; 
    positions[2] = endAt - absCursor;
    positions[1] = cursor - absCursor;
    positions[0] = topPos - (cursor - absCursor) * lineHeight;
    while (row < visibleTotal && absCursor < displayCount)
      visible[row++] = displayLines[absCursor++]; 
    while (row < visibleTotal) visible[row++] = "";
    
    return visible;
  }
  
  /**
   * Builds the vertical display rows for the current lyric. The header holds either the key (time
   * -4) or the title (-3) and artist (-2), followed by a blank row at -1. Then each line in time
   * order is wrapped into up to four rows sharing its time, and a closing blank row ends the list.
   */
  public final void buildDisplay(int width) {
    int lyric = current;
    if (lineCounts[lyric] <= 0) return; 
    int maxSize = (lineCounts[lyric] << 2) + 3;
    if (displayLines == null || displayLines.length < maxSize) displayLines = new String[maxSize]; 
    if (displayTimes == null || displayTimes.length < maxSize) displayTimes = new long[maxSize]; 
    int displayIndex = 0;
    lastKey = keys[lyric];
    int metaStart = titleRange[lyric] & 0xFFFF;
    int metaEnd = titleRange[lyric] >>> 16 & 0xFFFF;
    int artistStart = artistRange[lyric] & 0xFFFF;
    int artistEnd = artistRange[lyric] >>> 16 & 0xFFFF;
    // The key is shown only when neither a title nor an artist exists.
    if ((metaStart < 0 || metaEnd <= metaStart) && (artistStart < 0 || artistEnd <= artistStart)) {
      displayLines[displayIndex] = keys[lyric];
      displayTimes[displayIndex] = -4L;
      displayIndex++;
    } 
    if (metaStart >= 0 && metaEnd > metaStart) {
      displayLines[displayIndex] = String.valueOf(texts[lyric], metaStart, metaEnd - metaStart);
      displayTimes[displayIndex] = -3L;
      displayIndex++;
    } 
    if (artistStart >= 0 && artistEnd > artistStart) {
      displayLines[displayIndex] = String.valueOf(texts[lyric], artistStart, artistEnd - artistStart);
      displayTimes[displayIndex] = -2L;
      displayIndex++;
    } 
    displayLines[displayIndex] = "";
    displayTimes[displayIndex] = -1L;
    displayIndex++;
    int i = 0;
    for (; i < lineCounts[lyric]; i++) {
      int j = lineRanges[lyric][sortOrder[i]] & 0xFFFF;
      int k = lineRanges[lyric][sortOrder[i]] >>> 16 & 0xFFFF;
      int[] segs = new int[4];
      wrapText(texts[lyric], segs, j, k, width, font);
      // The first piece is always emitted, even when empty, so every lyric line has a row carrying
      // its timestamp.
      int seg = segs[0];
      if (segs[0] > 0 && texts[lyric][j + segs[0] - 1] == ' ') seg--; 
      displayLines[displayIndex] = (j >= 0 && seg > 0) ? String.valueOf(texts[lyric], j, seg) : "";
      displayTimes[displayIndex] = timestamps[lyric][sortOrder[i]];
      displayIndex++;
      int piece = 1;
      for (; piece < segs.length; piece++) {
        seg = segs[piece] - segs[piece - 1];
        // Later pieces are emitted only when they are more than a trailing space.
        if (seg > 0 && texts[lyric][j + segs[piece] - 1] == ' ') seg--; 
        if (j + segs[piece] >= 0 && seg > 0) {
          displayLines[displayIndex] = String.valueOf(texts[lyric], j + segs[piece - 1], segs[piece] - segs[piece - 1]);
          displayTimes[displayIndex] = timestamps[lyric][sortOrder[i]];
          displayIndex++;
        } 
      } 
    } 
    displayLines[displayIndex] = "";
    // The closing blank sits 12000 ms after the last line, which gives getLines a final interval
    // for scrolling the last line.
    displayTimes[displayIndex] = timestamps[lyric][sortOrder[lineCounts[lyric] - 1]] + 12000L;
    displayIndex++;
    if (displayIndex > 0) {
      displayCount = displayIndex;
    } else {
      displayCount = 0;
    } 
  }
  
  public final void setWrapWidth(int width) {
    wrapWidth = width;
  }
  
  /**
   * lineIndex moves forward only, by at most one line per call, apart from the reset at pos 0; a
   * jump several lines ahead takes several calls.
   */
  public final void update(long pos, long len) {
    if (lineCounts[current] <= 0) return; 
    if (sortOrder == null) return; 
    if (timestamps[current] == null) return; 
    if (pos < 0L) return; 
    if (pos == 0L) {
      lineIndex = 0;
    }
    if (lineIndex + 1 < lineCounts[current] && pos >= timestamps[current][sortOrder[lineIndex + 1]]) {
      lineIndex++;
      updateNeighbors();
    } 
    playTime = pos;
    totalTime = len;
  }
  
  /**
   * Refreshes the three cached texts from sortOrder, using three spaces where no line exists.
   */
  private void updateNeighbors() {
    if (lineIndex > 0) {
      prevText = getLineText(current, sortOrder[lineIndex - 1]);
    } else {
      prevText = "   ";
    } 
    if (hasCurrent()) {
      curText = getLineText(current, sortOrder[lineIndex]);
    } else {
      curText = "   ";
    } 
    if (hasNext()) {
      nextText = getLineText(current, sortOrder[lineIndex + 1]);
    } else {
      nextText = "   ";
    } 
  }
  
  private boolean hasCurrent() {
    return (lineIndex >= 0 && lineIndex < lineCounts[current]);
  }
  
  public final boolean hasNext() {
    return (lineIndex + 1 < lineCounts[current]);
  }
  
  public final void setFont(Font newFont) {
    font = newFont;
  }
  
  /**
   * Clamps into 0..lineCounts - 1, which gives -1 for a lyric with no lines. The cached neighbor
   * texts are not refreshed.
   */
  public final void setLineIndex(int index) {
    lineIndex = index;
    if (lineIndex < 0) {
      lineIndex = 0;
    } else if (lineIndex >= lineCounts[current]) {
      lineIndex = lineCounts[current] - 1;
    } 
  }
  
  public final int getLineIndex() {
    return lineIndex;
  }
  
  /**
   * Valid after extractText, when the range indexes texts; returns null for an empty range.
   */
  public final String getTitle() {
    int idx = current;
    int t1 = titleRange[idx] & 0xFFFF;
    int t2 = titleRange[idx] >>> 16;
    if (t1 >= 0 && t2 - t1 > 0)
      return String.valueOf(texts[idx], t1, t2 - t1); 
    return null;
  }
  
  public final String getArtist() {
    int idx = current;
    int a1 = artistRange[idx] & 0xFFFF;
    int a2 = artistRange[idx] >>> 16;
    if (a1 >= 0 && a2 - a1 > 0)
      return String.valueOf(texts[idx], a1, a2 - a1); 
    return null;
  }
  
  public final String[] getCurrentSegments() {
    if (hasCurrent()) {
      int idx = sortOrder[lineIndex];
      return getSegments(current, idx);
    } 
    return new String[] { "", "", "", "" };
  }

  public final String[] getNextSegments() {
    if (hasNext()) {
      int idx = sortOrder[lineIndex + 1];
      return getSegments(current, idx);
    } 
    return new String[] { "", "", "", "" };
  }
  
  /**
   * line is a file-order line index; requires computeSegments for lyric.
   */
  private String[] getSegments(int lyric, int line) {
    int j = lineRanges[lyric][line] & 0xFFFF;
    int[] parts = new int[4];
    parts[0] = segmentSizes[line] & 0xFF;
    parts[1] = segmentSizes[line] >>> 8 & 0xFF;
    parts[2] = segmentSizes[line] >>> 16 & 0xFF;
    parts[3] = segmentSizes[line] >>> 24;
    // Each piece runs between consecutive offsets and keeps any trailing space; empty pieces
    // become empty strings.
    return new String[] { (j >= 0 && parts[0] > 0) ? String.valueOf(texts[lyric], j, parts[0]) : "", (j + parts[0] >= 0 && parts[1] - parts[0] > 0) ? String.valueOf(texts[lyric], j + parts[0], parts[1] - parts[0]) : "", (j + parts[1] >= 0 && parts[2] - parts[1] > 0) ? String.valueOf(texts[lyric], j + parts[1], parts[2] - parts[1]) : "", (j + parts[2] >= 0 && parts[3] - parts[2] > 0) ? String.valueOf(texts[lyric], j + parts[2], parts[3] - parts[2]) : "" };
  }
  
  /**
   * Returns the whole unwrapped text of a file-order line.
   */
  private String getLineText(int lyric, int line) {
    int j = lineRanges[lyric][line] & 0xFFFF;
    int k = lineRanges[lyric][line] >>> 16;
    if (j >= 0 && k - j >= 0)
      return String.valueOf(texts[lyric], j, k - j); 
    return "";
  }
  
  /**
   * Starts with nextText and appends the following lines in time order until the summed width
   * passes remWidth. The line that crosses it is kept, so the result can be wider. Empty lines
   * count as three spaces.
   */
  private String fillRemaining(Font font, int remWidth) {
    String out = nextText;
    int filled = 0;
    if (out == null) {
      out = null;
    } else {
      if (out.equals("")) out = "   ";
      
      filled += font.stringWidth(out);
      if (filled <= remWidth) {
        StringBuffer sb = new StringBuffer(out);
        for (int i = lineIndex + 2; i < lineCounts[current]; i++) {
          String text = getLineText(current, sortOrder[i]);
          if (text.equals("")) text = "   ";
          
          filled += font.stringWidth(text);
          sb.append(text);
          if (filled > remWidth) break;
        } 
        out = sb.toString();
      } 
    } 
    return out;
  }
  
  /**
   * Lays out a horizontal scroll. The current line plus lineWidth moves left from the center in
   * proportion to elapsed / interval, with earlier text before it and later text after. Example:
   * width 240, strWidth 200, 1000 of 4000 ms elapsed gives drawStart 70 and drawEnd 270, so
   * lines[2] is empty.
   */
  public final String[] getScrollLines(Font font, int width, int lineWidth, int[] positions) {
    String[] lines = new String[] { "", "", "" };
    int drawStart = 0;
    int drawEnd = width;
    try {
      long elapsed = (timestamps != null && timestamps[current] != null && sortOrder != null) ? (playTime - timestamps[current][sortOrder[lineIndex]]) : 0L;
      if (elapsed < 0L) elapsed = 0L;
      
      // The last line runs until totalTime.
      long interval = (timestamps != null && timestamps[current] != null && sortOrder != null) ? (hasNext() ? (timestamps[current][sortOrder[lineIndex + 1]] - timestamps[current][sortOrder[lineIndex]]) : (totalTime - timestamps[current][sortOrder[lineIndex]])) : -1L;
      if (interval < 0L) interval = -1L;
      
      int strWidth = lineWidth;
      if (curText != null) strWidth += font.stringWidth(curText);

      
      // A non-positive interval leaves the current line spanning the whole width, with no
      // neighbors.
      if (elapsed >= 0L && interval > 0L) {
        drawStart = width / 2 - (int)(strWidth * elapsed / interval);
        drawEnd = drawStart + strWidth;
      } 
      String left = (drawStart > 0) ? fillLeft(font, drawStart) : "";
      lines[0] = left;
      lines[1] = curText;
      if (drawEnd < width) {
        String right = fillRemaining(font, width - drawEnd);
        lines[2] = right;
      } else {
        lines[2] = "";
      } 
    } catch (RuntimeException ex) {
      ex.printStackTrace();
    } 
    if (positions != null && positions.length >= 2) {
      positions[0] = drawStart;
      positions[1] = drawEnd;
    } 
    return lines;
  }
  
  /**
   * Mirror of fillRemaining: it prepends earlier lines, from lineIndex - 2 downward, until
   * leftWidth is passed.
   */
  private String fillLeft(Font font, int leftWidth) {
    String out = prevText;
    if (out == null) return null; 
    if (out.equals("")) out = "   "; 
    int filled = 0;
    filled += font.stringWidth(out);
    if (filled <= leftWidth) {
      StringBuffer sb = new StringBuffer(out);
      for (int i = lineIndex - 2; i >= 0; i--) {
        String text = getLineText(current, sortOrder[i]);
        if (text.equals("")) text = "   "; 
        filled += font.stringWidth(text);
        sb.insert(0, text);
        if (filled > leftWidth) break; 
      } 
      out = sb.toString();
    } 
    return out;
  }
}
