import javax.microedition.midlet.MIDlet;

/**
 * Main midlet class of the game. It shows the GameCanvas and runs the game in a separate thread.
 */
public class AppLink extends MIDlet implements Runnable
{
	/**
	 * Object representing the application.
	 */
	public static AppLink instance;

	/**
	 * Indicates if the thread for the Java mechanisms is running.
	 */
	private boolean running;

	// //////////////////
	// INITIALIZATION //
	// //////////////////

	/**
	 * Registers this object as the application instance.
	 */
	public AppLink()
	{
		instance = this;
	}

	/**
	 * Show the GameCanvas and create the thread that runs the Java mechanisms.
	 */
	public final void startApp()
	{
		try
		{
			GameCanvas.show();

			if (!running)
			{
				(new Thread(this)).start();
			}
		}
		catch (Exception e)
		{
			notifyDestroyed();
		}
	}

	// ////////////////////
	// APPLICATION STATE //
	// ////////////////////

	/**
	 * Pause the application.
	 */
	public final void pauseApp()
	{
	}

	/**
	 * Destroy the application.
	 */
	public final void destroyApp(boolean unconditional)
	{
	}

	// //////////////
	// MANAGEMENT //
	// //////////////

	/**
	 * Method called when the application starts. In this case it calls the game to start up the game execution.
	 */
	public final void run()
	{
		running = true;

		try
		{
			(new GameScreen()).execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		notifyDestroyed();
	}
}
