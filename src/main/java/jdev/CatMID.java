package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* The MIDlet main class of the game.
*
*/
public class CatMID extends MIDlet 
{
	/* MIDlet instance */
	static CatMID instance;
	
	/** Main Canvas */
	private MainCanvas canvas;

	/* Constructor */
	public CatMID()
	{
		// Kept static so quit() can reach the running MIDlet without a reference.
		instance = this;
	}
	
	/**
	* Called when MIDlet is started or resumed. The canvas, whose loader thread reads resources at
	* once, is made here, where the host already runs the MIDlet.
	*/
	public void startApp() 
	{
		/* Creates canvas */
		if (canvas == null) {
			canvas = new MainCanvas();

			/* Sets current canvas */
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	/**
	* Called when MIDlet is paused.
	*/
	public void pauseApp() 
	{

	}

	/**
	* Called to signal the MIDlet to terminate.
	*
	* @param unconditional if true, releases MIDlet's resources
	*/
	public void destroyApp(boolean unconditional) 
	{

	}

	/**
	* Ends the application (exits from game)
	*/
	public static void quit(){
	    // Call quit at most once, because the last step clears instance and a second call would
	    // dereference null.
	    instance.destroyApp(true);
	    instance.notifyDestroyed();
	    instance = null;
	}

}
