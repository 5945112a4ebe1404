/*
 * Full-screen canvas that fills itself with the current drawing colour and, on any key press,
 * hands control back through app.resumeScreen().
 */
package elsarex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BlankCanvas extends Canvas {

	private ElsaRex app;

	/**
	 * 空白界面，按任意键由 app.resumeScreen() 回到应用界面。
	 */
	public BlankCanvas(ElsaRex app) {
		this.app = app;
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.fillRect(0, 0, width, height);
	}

	protected final void keyPressed(int keyCode) {
		app.resumeScreen();
	}
}
