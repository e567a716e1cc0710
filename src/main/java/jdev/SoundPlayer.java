package jdev;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A Sound Player 
 *
 */
public final class SoundPlayer implements PlayerListener 
{
	/* Player của sound */
	Player player;

	/** Stream used by player */
	private InputStream stream;

	/** Flag indicating if player is being played */
	private boolean playing = false;

	/** Flag indicating if player is looping */
	private boolean looping;

	/** Volume control */
	private VolumeControl volume;

	/** Volume controls of all open players */
	private static Vector volumes = new Vector();

	/** Flag indicating if player ended */
	boolean ended;

	/** Contructor, from filename */
	public SoundPlayer(String name)
	{
		// Any failure, such as a missing resource or an unsupported format, is swallowed and
		// leaves player unset or unprepared.
		try
		{
			/* Built-in opening music */
			if (name.equals("open"))
			{
				// Only "open" maps to a .mid file; every other name loads "/name.bin", yet both
				// are handed to the player as MIDI.
				stream = getClass().getResourceAsStream("/open.mid");
				player = Manager.createPlayer(stream, "audio/midi");
			}

			/* an SoundEffect game */
			else
			{
				stream = getClass().getResourceAsStream("/" + name + ".bin");
				player = Manager.createPlayer(stream, "audio/midi");
			}

			/* register Listener */
			player.addPlayerListener(this);

			/* Realize */
			player.realize();
			
			/* Prefetch */
			player.prefetch();

			/* Pobtain Volume */
			volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) volumes.addElement(volume);

			/* Sound ended ? */
			ended = false;
		}

		/* Exception => ignore */
		catch (Exception e) 
		{ 
			
		}
	}// end constructor

	/** A respone for any event */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		/* one play through a sound completed ? */
		if (event == PlayerListener.END_OF_MEDIA)
		{
			/* Sound is completed */
			ended = true;

			/* count completed plays */
			loopCount++;

			/* reset le son */
			resetTime();

			/* Looping sound: play it again */
			if (looping) 
			{
				// resetTime has already cleared playing and rewound to zero, so this passes play's
				// guard and restarts from the beginning.
				play(looping);
			}
		} // end if
	
		/* there was an error */
		if (event == PlayerListener.ERROR)
		{
			// Clearing playing here lets a later play() call start the sound again after an error.
			resetTime();
		}

		return;
	}// end event

	/* Play a sound, with looping option */
	public final void play(boolean loop)
	{
		/* Sound is already played ? */
		if (playing == true) return;

		/* Flag playing */
		playing = true;

		try
		{
			/* Bat dau choi !!! */
			player.start();		
			
			/* Keep loop flag */
			looping = loop;

			/* Flag indicating if sound ended */
			ended = false;
		}

		/* Exception => ignore */
		catch (Exception e)
		{

		}
	}// end play

	/* Stop a sound */
	public final void stop()
	{
		// playing is cleared even when stop throws.
		try
		{
			/* Stop */
			player.stop();
		}

		catch (Exception e)
		{

		}

		/* playing = false */
		playing = false;
	}// end stop

	/* Close a sound */
	public final void close()
	{
		// ended is set before close so it holds even if close fails.
		try
		{
			/* Flag indicating if sound ended */
			ended = true;

			/* Close */
			volumes.removeElement(volume);
			player.close();
			
		}

		catch (Exception e)
		{

		}
	}// end close

	/**
	 * Counts END_OF_MEDIA events and is never reset.
	 */
	private int loopCount = 0;

	/**
	 * Clears playing before rewinding so the flag is reset even if setMediaTime throws.
	 */
	private void resetTime()
	{
		playing = false;

		try
		{
			/* Reset */
			player.setMediaTime(0L);
		}

		catch (Exception e)
		{

		}
	}// end reset

	/** Set volume of a sound */
	public static void setVolume(int value)
	{
		/* set volume */
		try
		{
			// Level is value times ten (8v + 2v), e.g. 5 gives 50, so 0 to 10 covers the 0 to 100
			// range.
			for (int i = 0; i < volumes.size(); i++)
				((VolumeControl) volumes.elementAt(i)).setLevel(((value << 3) + (value << 1)));
		}

		/* Exceptions => ignore */
		catch (Exception e)
		{

		}
	}// end setv

	/** Mute / Unmute all sounds */
	public static void setMute(boolean enabled)
	{
		try
		{
			/* Set mute */
			for (int i = 0; i < volumes.size(); i++)
				((VolumeControl) volumes.elementAt(i)).setMute(enabled);
		}

		/* On erros => ignore */
		catch (Exception e)
		{

		}	
	}// end setmute
}
