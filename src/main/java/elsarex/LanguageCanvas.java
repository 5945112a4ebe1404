/*
 * Shows the startup language picker over a logo, then records the choice and the player's flags in
 * a record store. The constructor loads the logo or draws a fallback, starts the background
 * thread, then calls loadLanguage. loadLanguage decides whether the list is shown (langType -1) or
 * a stored language is applied. keyPressed moves the highlight or commits a language and advances
 * stage. saveLanguage writes the flags back and stops the thread loop. Once activate() has been
 * called, paint covers the screen with a clock view and keys return to the app screen.
 */
package elsarex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Startup language picker. Its background thread redraws a clock strip and keeps turning the
 * backlight on while backlightKept is set.
 */
public final class LanguageCanvas extends Canvas implements Runnable {

	private Image logoImage;        // Logo 图片
	private Image[] captionImages;       // 所有语言的标题图片
	private int screenWidth;        // 屏幕宽度
	private int screenHeight;       // 屏幕高度

	/**
	 * -1 means the list is shown and waits for a choice; -2 stays only if loadLanguage fails
	 * before assigning it.
	 */
	private int langType = -2;      // 语言类型
	private int selectedLang = 0;	// 被选中语言类型
	/**
	 * keyPressed moves 1 to 2 (calling app.initStorage) and 2 to 3; at any other stage, with the
	 * list hidden, keys are dropped without a repaint.
	 */
	private int stage = 0;          // 当前初始化阶段
	private boolean running = false; // 后台线程运行标记
	private Thread thread = new Thread(this);
	/**
	 * Cleared by releaseResources; after that paint skips the logo and captions, and keyPressed
	 * only resumes or repaints.
	 */
	private boolean visible = true;
	/**
	 * Set by activate: phases 0 and 2 draw black on white, other phases white on black, and only
	 * phase 2 and above draw the time.
	 */
	private int phase;	//状态
	private boolean active = false;
	private long lastRepaint;
	private long currentTime;
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Milliseconds between loop passes; also added to backlightTicks, so that counter is in
	 * milliseconds too.
	 */
	private long frameDelay = 330;
	/**
	 * Static, so setBacklightKept reaches the loop of every instance's thread.
	 */
	private static boolean backlightKept = false;
	private int backlightTicks = 0;

	private ElsaRex app;
	/**
	 * Captions are laid over the band from centerY - radius to centerY + radius, that is 145 to
	 * 199, a height of 54 pixels.
	 */
	private int centerX = 158;
	private int centerY = 172;
	private int radius = 27;

	/**
	 * 语言选择界面
	 */
	public LanguageCanvas(ElsaRex app) {
				
		setFullScreenMode(true); 
		this.app = app;
		screenWidth = getWidth();
		screenHeight = getHeight();

		try {
			logoImage = Image.createImage("/icons/logo.png");
		} catch (Exception ex) {
			// The fallback logo is as large as the screen, so it also serves as the whole
			// background.
			logoImage = Image.createImage(getWidth(), getHeight());
			Graphics temp = logoImage.getGraphics();
			// A dark logo, so that the white language captions drawn over it can be seen.
			temp.setColor(0x000000);
			temp.fillRect(0, 0, getWidth(), getHeight());
			temp.setColor(0xFFFFFF);
			String title = "趴趴歌词秀";
			temp.drawString(title, (getWidth() - temp.getFont().stringWidth(title))/2, 20, 0);
			title = "ElsaRex PLayer";
			temp.drawString(title, (getWidth() - temp.getFont().stringWidth(title))/2, 50, 0);
		}
		// Set before start so the loop in run does not end on its first check.
		running = true;
		thread.start();
		loadLanguage();
		lastRepaint = currentTime = System.currentTimeMillis();
	}

	/**
	 * Clears running, which ends the background loop after its current sleep. It then writes a
	 * 32-byte record: byte 0 holds the language type and byte 1 the stage. Bytes 2 to 5 hold flags
	 * stored inverted (0 for true, 1 for false), which is how loadLanguage reads them back.
	 */
	public final void saveLanguage() {
		running = false;
		RecordStore rs = null;
		byte[] prefData = new byte[32];
		langType = app.getLanguageType();
		try {
			rs = RecordStore.openRecordStore("LYRICLANGV088", true);
			int length = rs.getNumRecords();
			prefData[0] = (byte)langType;
			prefData[1] = (byte)stage;
			prefData[2] = (byte) (app.isLanguageAsked()? 0 : 1);
			prefData[3] = (byte) (app.isRepeatMode() ? 0 : 1);
			
			prefData[4] = (byte) (app.isBacklightKept() ? 0 : 1);
			prefData[5] = (byte) (app.isShowNumbers() ? 0 : 1);
			// The first save adds a record; later saves overwrite record 1, the one loadLanguage
			// reads.
			if(length <= 0)
				rs.addRecord(prefData, 0, prefData.length);
			else
				rs.setRecord(1, prefData, 0, prefData.length);
		} catch (Exception ex) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) { }
		}
	}

	/**
	 * 语言界面的按键监听：选择语言，或推进初始化阶段。
	 * @param keyCode 键码
	 */
	protected final void keyPressed(int keyCode) {
		if (visible) {
			if (langType == -1) {

				if (keyCode == MenuNavigator.keyUp || keyCode == MenuNavigator.keyLeft) { // up or left
					// Adding languageCount before the modulo keeps the index non-negative: with 3
					// languages, 0 - 1 + 3 = 2 wraps to the last entry.
					selectedLang = (selectedLang - 1 + Strings.languageCount) % Strings.languageCount;
				}

				if (keyCode == MenuNavigator.keyDown || keyCode == MenuNavigator.keyRight) { // down or right
					selectedLang = (selectedLang + 1 + Strings.languageCount) % Strings.languageCount;
				}

				// Select or either soft key commits the highlight through Strings.toLanguageType;
				// langType then leaves -1, so the next paint shows only the chosen caption.
				if (keyCode == MenuNavigator.keySelect || keyCode == MenuNavigator.keyLeftSoft || keyCode == MenuNavigator.keyRightSoft) {
					langType = selectedLang;
					langType = Strings.toLanguageType(langType);
					app.setLanguageType(langType);
				}

			} else if (stage == 1) {
				stage = 2; // 进入阶段2
				app.initStorage();
			} else if (stage != 2) {
				return;
			} else {
				stage = 3; // 进入阶段3
				app.setLanguageType(langType);
			}
		}
		// After any handled key, an activated canvas returns to the app screen; otherwise it just
		// redraws.
		if (active) {
			app.resumeScreen();
		} else {
			repaint();
		}
	}

	/**
	 * 绘制语言选择界面。
	 */
	protected final void paint(Graphics g) {
		if (visible) {
			g.setClip(0, 0, screenWidth, screenHeight);

    		if (logoImage != null) {
    			g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 0, 0);
			} else {
    			g.fillRect(0, 0, screenWidth, screenHeight);
    		}
    		if (this.langType == -1) {
    			String []buttonCaptionCode=Strings.languageCodes;
    			String []buttonCaption=Strings.languageNames;
    			int buttonCount=Strings.languageCount;

    			int captionTop = centerY - radius;
    			// Equals 2 × radius, 54 pixels with the fixed values.
    			int captionHeight = (centerY + radius) - captionTop;

    			if (buttonCount > 0) {
    				// 创建按钮图标数组
    				if(captionImages==null) {
	    				captionImages=new Image[buttonCount];
	    				for(int i=0;i<buttonCount;i++) {
	    					try{
	    						captionImages[i]=Image.createImage("/lang/"+buttonCaptionCode[i]+"/caption.png");
	    					} catch(IOException e){
	    						// 找不到图标文件
	    						captionImages[i]=null;
	    						e.printStackTrace();
	    					}
	    				}
    				}
    				
    				// 绘制按钮
    				Font f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    				g.setColor(0xFFFFFF); // 白色文字
    				g.setFont(f);
    				// Each language gets an equal slice of the band: with 3 languages, 54 / 3 =
    				// 18, so row i starts at 145 + 18·i and its caption is centred within those 18
    				// pixels.
    				int proportion=captionHeight/buttonCount;
    				for(int i=0,x,y;i<buttonCount;i++) {
    					// 如果有对应的图标，那么绘制它；否则显示文字
    					if(captionImages[i]!=null) {
    						x=centerX-captionImages[i].getWidth()/2;
    						y=captionTop+i*proportion+(proportion-captionImages[i].getHeight())/2;
    						g.drawImage(captionImages[i],x,y,Graphics.TOP|Graphics.LEFT);
    					} else {
    						x=centerX-f.stringWidth(buttonCaption[i])/2;
    						y=captionTop+i*proportion+(proportion-f.getHeight())/2;
        					g.drawString(buttonCaption[i],x,y,Graphics.TOP|Graphics.LEFT);
    					}
    					if(i==selectedLang) {
    						// The dot has diameter radius / 3 = 9 and sits 2·radius/3 = 18 pixels
    						// left of the caption. Its top is radius/6 = 4 above the row's middle,
    						// so the dot is roughly centred on that middle.
    						int cursorBottom = captionTop + i * proportion + proportion / 2 - radius / 6;
    						int cursorSize = radius / 3;
    						g.fillArc(x-(radius << 1) / 3, cursorBottom, cursorSize, cursorSize, 0, 360);
    					}
    				}
    			}
    		} else {
    			String []buttonCaption=Strings.languageNames;
    			int buttonCount=Strings.languageCount;

				Font f=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
				g.setColor(0xFFFFFF); // 白色文字
				g.setFont(f);
				// Bounds check before indexing the names and the cached images.
				if(selectedLang < buttonCount) {
					if (captionImages!=null && captionImages[selectedLang]!=null) {
						g.drawImage(captionImages[selectedLang],centerX,centerY-captionImages[selectedLang].getHeight()/2,Graphics.HCENTER|Graphics.TOP);
					} else {
						g.drawString(buttonCaption[selectedLang],centerX,centerY-f.getHeight()/2,Graphics.HCENTER|Graphics.TOP);
					}
				}
    		}
		}

		// The clock view fills the whole canvas and hides whatever was drawn above.
		if (active) {	//把时间绘制在canvas内
			if (phase == 0 || phase == 2) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
			if (phase == 0 || phase == 2) {
				g.setColor(0x0);
			} else {
				g.setColor(0xffffff);
			}
			if (phase >= 2) {
				g.setFont(font);
				// Drawn vertically centred, which is the same strip that run repaints.
				g.drawString(ReaderCanvas.currentTimeText(), screenWidth/2, (screenHeight - g.getFont().getHeight())/2, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * 加载 RMS 记录的语言设置。
	 */
	private void loadLanguage() {
		RecordStore rs = null;
		byte[] prefData = new byte[32];
		try {
			rs = RecordStore.openRecordStore("LYRICLANGV088", true);
			int length = rs.getNumRecords();
			// With no stored record every byte is 0, which the inverted flags read as true, and
			// language index 0 is selected.
			if(length <= 0) {
				for(int i = 0; i < prefData.length; i++) {
					prefData[i]=0;
				}
			} else {
				prefData = rs.getRecord(1);
			}
			app.setLanguageAsked((prefData[2] & 0xFF) == 0);
			app.setRepeatMode((prefData[3] & 0xFF) == 0); // 设为循环模式
			app.setBacklightKept((prefData[4] & 0xFF) == 0);
			app.setShowNumbers((prefData[5] & 0xFF) == 0);
			// Masking gives 0..255; an index at or past languageCount falls back to the first
			// language.
			selectedLang = (prefData[0] & 0xFF);
			if (selectedLang < 0 || selectedLang >= Strings.languageCount) {
				selectedLang = 0;
			}
			if (app.isLanguageAsked()) {
				langType = -1;
			} else {
				langType = (prefData[0] & 0xFF);
				langType = Strings.toLanguageType(langType);
				stage = (prefData[1] & 0xFF);
				stage = 3;
				if (stage < 3) {
					stage = 1;
				} else {
					app.setLanguageType(langType);
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (rs != null) { rs.closeRecordStore(); }
			} catch (Exception ex) { }
		}

		this.repaint();
		System.out.println("langType = " + langType);
	}

	/**
	 * 释放语言界面的图片资源。
	 */
	public final void releaseResources(){
		// Only drops images and hides the picker; the thread keeps looping until saveLanguage
		// clears running.
		logoImage = null;
		captionImages = null;
		visible = false;
	}

	public final void run() {
		while(running) {
			// 定时刷新时间显示区域
			if ((!visible || langType == -1 || stage != 3) && active && (phase >= 2) && this.isShown()) {
				currentTime = System.currentTimeMillis();
				// About every 9.8 s, checked every 330 ms, only the strip font.getHeight() tall in
				// the screen's vertical centre is repainted.
				if (currentTime - lastRepaint > 9800) {
					this.repaint(0, (screenHeight - font.getHeight())/2, screenWidth, font.getHeight());
					lastRepaint = currentTime;
				}
			}
			if (backlightKept) {
				// 330 ms is added per pass, so lightOn fires on the 30th pass (30 × 330 = 9900 >
				// 9800), about every 9.9 s.
				backlightTicks += frameDelay;
				if (backlightTicks > 9800) {
					LightControl.lightOn();
					backlightTicks = 0;
				}
			}
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException ex) {
			}
		}
	}
	
	public static void setBacklightKept(boolean flag) {
		backlightKept = flag;
	}
	
	/**
	 * From this call on, paint draws the clock view and any handled key returns to the app screen.
	 */
	public final void activate(int iPhase) {	//显示时间用
		active = true;
		phase = iPhase;
	}
}
