import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared services of the game: resource streams from the root of the jar, the cache of loaded images, frame timing, sleeps, random numbers, the application properties and the music.
 */
public final class ResourceLoader
{
	/**
	 * The timer started at the beginning of each frame.
	 */
	private static FrameTimer timer = new FrameTimer();

	/**
	 * The length in milliseconds of the last frame waited out by [#waitFrame(int)].
	 */
	private static int lastFrameTime;

	/**
	 * The generator of random numbers.
	 */
	private static Random random = new Random();

	/**
	 * The flag indicating that music may be played.
	 */
	static boolean soundEnabled = true;

	/**
	 * The player of the current music, or null if none.
	 */
	static Player music;

	/**
	 * Prepare the timer and the random numbers for a new run.
	 */
	public static final void init()
	{
		random.setSeed(System.currentTimeMillis());
		timer.start();
	}

	/**
	 * Open a resource placed at the root of the jar.
	 * @param name The name of the resource.
	 * @return A stream over the resource, or null if there is no such resource.
	 */
	public static final DataInputStream open(String name)
	{
		InputStream input = AppLink.class.getResourceAsStream("/" + name);

		return (input == null) ? null : new DataInputStream(input);
	}

	/**
	 * Start measuring a new frame.
	 */
	public static final void startTimer()
	{
		timer.start();
	}

	/**
	 * Sleep out the rest of the frame started by [#startTimer()].
	 * @param frameMillis The length of the whole frame in milliseconds.
	 */
	public static final void waitFrame(int frameMillis)
	{
		timer.waitRemaining(frameMillis);
		lastFrameTime = timer.elapsedMillis();
	}

	/**
	 * Get the length of the last frame waited out.
	 * @return The milliseconds the last frame lasted.
	 */
	public static final int frameTime()
	{
		return lastFrameTime;
	}

	/**
	 * Get the time passed since the timer was started.
	 * @return The elapsed milliseconds.
	 */
	public static final int elapsedMillis()
	{
		return timer.elapsedMillis();
	}

	/**
	 * Pause the calling thread.
	 * @param millis The time to sleep in milliseconds.
	 */
	public static final void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Get a random number in a range.
	 * @param min The lowest possible value.
	 * @param max The highest possible value.
	 * @return A random number between min and max, both included.
	 */
	public static final int random(int min, int max)
	{
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Allow or forbid the music.
	 * @param enabled <CODE>true</CODE> to let [#playMusic(String, boolean)] play.
	 */
	public static final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}

	/**
	 * Play a MIDI file in place of the current music, if the sound is enabled. A missing or unplayable file leaves the game silent.
	 * @param name The name of the MIDI resource.
	 * @param loop <CODE>true</CODE> to repeat the music until it is stopped.
	 */
	public static final void playMusic(String name, boolean loop)
	{
		stopMusic();

		if (!soundEnabled)
		{
			return;
		}

		try
		{
			music = Manager.createPlayer(open(name), "audio/midi");
			music.setLoopCount(loop ? -1 : 1);
			music.start();
		}
		catch (Exception e)
		{
			System.out.println("Music " + name + ": " + e);
			music = null;
		}
	}

	/**
	 * Stop and release the current music.
	 */
	public static final void stopMusic()
	{
		if (music != null)
		{
			try
			{
				music.close();
			}
			catch (Exception e)
			{
			}

			music = null;
		}
	}

	/**
	 * Get an attribute of the application descriptor.
	 * @param name The name of the attribute.
	 * @return The value of the attribute, or null if it is not defined.
	 */
	public static final String getAppProperty(String name)
	{
		return AppLink.instance.getAppProperty(name);
	}

	/**
	 * Get the profiles the device supports.
	 * @return The value of the microedition.profiles system property, such as "MIDP-2.0".
	 */
	public static final String getProfiles()
	{
		return System.getProperty("microedition.profiles");
	}

	/**
	 * Check if the device can send text messages.
	 * @return <CODE>true</CODE> if the Wireless Messaging API is present.
	 */
	public static final boolean supportsMessaging()
	{
		try
		{
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * The images loaded by [#loadImage(String)], shared by name and counted by reference.
	 */
	private static String[] names;
	private static IbsImage[] images;
	private static int[] refCounts;

	public static final IbsImage loadImage(final String name) throws Exception {
		for (int i = 0; i < 50; ++i) {
			if (names[i] != null && names[i].equals(name)) {
				++refCounts[i];
				return images[i];
			}
		}
		int freeSlot = -1;
		for (int j = 0; j < 50; ++j) {
			if (names[j] == null) {
				freeSlot = j;
				break;
			}
		}
		if (freeSlot == -1) {
			System.out.println("IMPOSIBLE CARGAR IMAGEN. LIBRERÍA LLENA!!!!!!");
			return null;
		}
		images[freeSlot] = new IbsImage(name);
		names[freeSlot] = name;
		++refCounts[freeSlot];
		return images[freeSlot];
	}

	public static final void releaseImage(final IbsImage image) {
		for (int i = 0; i < 50; ++i) {
			if (images[i] == image && --refCounts[i] == 0) {
				images[i] = null;
				names[i] = null;
			}
		}
	}

	public static final void clearImages() {
		for (int i = 0; i < 50; ++i) {
			images[i] = null;
			names[i] = null;
			refCounts[i] = 0;
		}
	}

	static {
		names = new String[50];
		images = new IbsImage[50];
		refCounts = new int[50];
	}
}
