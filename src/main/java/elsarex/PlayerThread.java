/*
 * Polls every 330 ms while running is true, which the caller must set before start: once a
 * language is chosen it initializes the canvas if needed, starts the initial screen each pass, and
 * on the second pass stops and disposes the splash.
 */
package elsarex;

final class PlayerThread extends Thread
{
	private ElsaRex owner;
	public boolean running;
	
	
	private PlayerThread(ElsaRex elsaRex, byte b)
	{
		owner = elsaRex;
	}
	
	
	public final void run()
	{
		int n = 0;
		while(running)
		{
			try
			{
				if(ElsaRex.isLanguageChosen(owner) && !ElsaRex.isCanvasReady(owner))
					ElsaRex.initCanvas(owner);
				if(ElsaRex.isLanguageChosen(owner) && ElsaRex.isCanvasReady(owner))
				{
					ElsaRex.startInitialScreen(owner);
					if(n >= 1)
					{
						running = false;
						ElsaRex.disposeSplash(owner);
					}
					n++;
				}
				sleep(330);
			}
			catch(InterruptedException _ex)
			{
			}
		}
	}
	
	
	
	PlayerThread(ElsaRex elsaRex)
	{
		this(elsaRex, (byte) 0);
	}
}
