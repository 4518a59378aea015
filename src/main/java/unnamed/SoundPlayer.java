/*
 * Plays either a single tone or a media clip held in a byte buffer, through the MIDP media API.
 * The tone constructor maps a frequency in Hz to a MIDI note through a lookup table, and play()
 * sends that note to Manager.playTone. The buffer constructor builds a realized Player from the
 * bytes. For clips, play() first stops and deallocates the static currentPlayer if it belongs to
 * another instance, then starts this one. playerUpdate replays the clip at end of media to do the
 * looping itself, then hands events to onPlayerEvent, which keeps playState up to date.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener, SoundListener
{
	/**
	 * Shared by all instances, it holds the player last started by play(), so starting a clip
	 * stops the one playing before it.
	 */
	public static Player currentPlayer;

	private Player player;

	private byte[] mediaData = null;

	private int playState = 3; // 0 started, 1 stopped, 3 closed

	/**
	 * -1 means loop without end (set when play gets 0); otherwise it is the number of plays still
	 * to run, including the current one.
	 */
	private int loopCount = 1;

	private SoundListener listener = this;

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Looping is done here because the player's own loop count is always set to 1. For
		// example, play(3) ends and calls play(2), which ends and calls play(1); that one ends and
		// falls through, so the clip plays three times.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			try
			{
				player.stop();
				if (loopCount == -1)
				{
					play(0);
					return;
				}
				else if (loopCount > 1)
				{
					play(--loopCount);
					return;
				}
			}
			catch (final MediaException me)
			{
			}
		}

		if (listener != null)
		{
			onPlayerEvent(player, event, eventData);
		}
	}

	// table to convert a frequency in Hz into a MIDI note number
	private final int[][] noteTable = { { 28, 21 }, { 31, 23 }, { 33, 24 }, { 37, 26 }, { 41, 28 },
			{ 44, 29 }, { 49, 31 },
			{ 55, 33 }, { 62, 35 }, { 65, 36 }, { 73, 38 }, { 82, 40 }, { 87, 41 }, { 98, 43 }, { 110, 45 },
			{ 123, 47 },
			{ 131, 48 }, { 147, 50 }, { 165, 52 }, { 175, 53 }, { 196, 55 }, { 220, 57 }, { 247, 59 },
			{ 262, 60 }, { 294, 62 },
			{ 330, 64 }, { 349, 65 }, { 392, 67 }, { 440, 69 }, { 494, 71 }, { 523, 72 }, { 587, 74 },
			{ 659, 76 }, { 698, 77 },
			{ 784, 79 }, { 880, 81 }, { 988, 83 }, { 1047, 84 }, { 1175, 86 }, { 1319, 88 }, { 1397, 89 },
			{ 1568, 91 }, { 1760, 93 },
			{ 1976, 95 }, { 2093, 96 }, { 2349, 98 }, { 2637, 100 }, { 2793, 101 }, { 3136, 103 }, { 3520, 105 },
			{ 3951, 107 }, { 4186, 108 } };

	// note to play and its duration, if set, otherwise sound is needed
	private int toneNote = 0;

	private int toneDuration;

	// create tone ctor
	public SoundPlayer(final int hz, final long duration)
	{
		// map frequency to note number
		boolean search = true;
		// Frequencies of 28 Hz or less map to note 21, and 4186 Hz or more map to note 108.
		if (hz <= noteTable[0][0])
		{
			toneNote = noteTable[0][1];
			search = false;
		}
		else if (hz >= noteTable[noteTable.length - 1][0])
		{
			toneNote = noteTable[noteTable.length - 1][1];
			search = false;
		}
		if (search)
		{
			// The loop picks the lower neighbour, not the nearest. For example, 450 Hz lies
			// between 440 and 494, so it gives note 69.
			for (int i = 0; i < noteTable.length - 1; i++)
			{
				if (noteTable[i][0] == hz)
				{
					toneNote = noteTable[i][1];
				}
				else if (noteTable[i][0] < hz && noteTable[i + 1][0] > hz)
				{
					toneNote = noteTable[i][1];
				}
			}
		}

		toneDuration = (int) duration;
	}

	// create media player ctor
	public SoundPlayer(final byte[] buffer, final int length)
	{
		setMedia(buffer, length);
	}

	private void createPlayer()
	{
		try
		{
			// The MIME type is detected from the bytes themselves.
			final String type = AudioSupport.detectAudioMime(mediaData);
			final ByteArrayInputStream is = new ByteArrayInputStream(mediaData);
			player = Manager.createPlayer(is, type);
			player.addPlayerListener(this);
			player.realize();
			// The loop count stays at 1 because playerUpdate handles repeats.
			player.setLoopCount(1);
			is.close();
		}
		catch (final Exception e)
		{
			// On failure the player stays null, and play() tries to create it again.
			System.out.println(e.toString());
		}
	}

	public final void setMedia(final byte[] buffer, final int length)
			throws IllegalArgumentException {
		mediaData = buffer;
		createPlayer();
		playState = 1;
	}

	public final synchronized void stopMedia()
  {
		try
		{
			// A nonzero toneNote marks a tone instance, which has no Player to stop.
			if (toneNote == 0 && player != null && player.getState() != Player.CLOSED)
			{
				player.stop();
				playState = 1;
			}
		}
		catch (final MediaException e)
		{
			System.out.println(e.toString());
		}
		catch (final Exception e)
		{
			System.out.println(e.toString());
		}
	}

	/**
	 * Maps events to playState codes: started gives 0, stopped or end of media gives 1, and closed
	 * gives 3.
	 */
	public final void onPlayerEvent(final Player player, final String event, final Object data)
	{
		if (event == PlayerListener.STARTED)
		{
			playState = 0;
		}
		else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA)
		{
			playState = 1;
		}
		else if (event == PlayerListener.CLOSED)
		{
			playState = 3;
		}
	}

	public final synchronized void play(final int count) throws IllegalArgumentException {
		try
		{
			if (toneNote != 0)
			{
				// For tones the count argument is ignored, and the volume is fixed at 100.
				Manager.playTone(toneNote, toneDuration, 100);
			}
			else
			{
				if (player == null)
				{
					createPlayer();
				}

				if (currentPlayer != null)
				{
					if (currentPlayer != player)
					{
						if (currentPlayer.getState() != Player.CLOSED)
						{
							currentPlayer.stop();
							currentPlayer.deallocate();
						}
						player.prefetch();
					}
				}

				player.addPlayerListener(this);
				loopCount = count == 0 ? -1 : count;
				try
				{
					player.setLoopCount(1);
					player.start();
				}
				catch (final MediaException me1)
				{
					System.out.println("-me1");
					player.deallocate();
					player.setLoopCount(1);
					player.start();
				}
				currentPlayer = player;
			}
		}
		catch (final MediaException me)
		{
			System.out.println(me.toString());
		}
		catch (final Exception e)
		{
			System.out.println(e.toString());
		}
	}

	public final synchronized void stopAll()
	{
		stopMedia();
		if (toneNote == 0 && player != null)
		{
			// This passes a STOPPED event through playerUpdate, which skips the looping branch and
			// calls onPlayerEvent.
			playerUpdate(player, PlayerListener.STOPPED, null);
		}
	}
}
