package com.mivetor.anchor.media;

import unnamed.AndroidLogger;
import unnamed.Logger;

public class MediaSessionManager
{
	private final String logTag = getClass().getSimpleName();
	private final Logger logger = new AndroidLogger();

	private AudioSession audioSession;
	private VideoSession videoSession;
	private boolean displayActive;

	public MediaSessionManager()
	{
		audioSession = null;
		videoSession = null;
		displayActive = false;
	}

	/**
	 * Display is stopped first so NAL reception ends before release() joins threads and destroys
	 * native buffers.
	 */
	public synchronized void stopVideo()
	{

		if ( videoSession != null )
		{
			// stop display
			stopVideoDisplay();

			// release video session
			videoSession.release();
			videoSession = null;
		}

	}

	public synchronized void stopVideoDisplay()
	{

		// Runs stopNalProcessing at most once, since the flag is cleared afterwards.
		if ( videoSession != null && displayActive )
		{
			videoSession.stopNalProcessing();
			displayActive = false;
		}

	}

	public synchronized void stopAudio()
	{

		if ( audioSession != null )
		{
			audioSession.stopEncoding();
			audioSession.stopDecoding();
			// Clearing the field makes repeated stopAudio calls no-ops.
			audioSession = null;
		}

	}

}
