import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The first startApp builds the canvas and starts its thread. Later calls only
 * show the canvas again when another screen is current, and resume it.
 */
public class GMidlet extends MIDlet
{
	static GMidlet instance = null;
	static MainCanvas canvas = null;
	
	public static String appVersion = "0.0.0";
	
	public GMidlet()
	{
		try
		{
			StringTable.load("/lng");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	
		// getAppProperty returns null when the descriptor has no MIDlet-Version entry, so a
		// default is filled in below.
		appVersion = getAppProperty("MIDlet-Version");
		
		if (appVersion == null)
			appVersion = "1.0.0";
	}
	
	public final void startApp()
	{
		if (instance == null)
		{
			instance = this;
			canvas = new MainCanvas();
			
			Display.getDisplay(this).setCurrent(canvas);
			
			Thread thread = new Thread(canvas);
			thread.start();
		}
		else
		{
			// The host hides the current screen after showing the new one, so setting the canvas
			// current again would pause it right after it resumes; it is set only when not current.
			if (Display.getDisplay(this).getCurrent() != canvas)
				Display.getDisplay(this).setCurrent(canvas);
			canvas.resume();
		}
	}
	
	public final void pauseApp()
	{
		if (!canvas.paused)
		{
			canvas.pause();
		}
	}

	public final void destroyApp(boolean unconditional)
	{	
		MainCanvas.destroy();
		instance = null;
		canvas = null;
		
		notifyDestroyed();
	}
}
