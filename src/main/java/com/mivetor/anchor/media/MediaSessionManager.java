package com.mivetor.anchor.media;

import android.view.Surface;

import com.mivetor.anchor.network.RtpTransport;

import unnamed.AndroidLogger;
import unnamed.AudioFrameListener;
import unnamed.CallSession;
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
	 * RTP payload types of the call's audio and video.
	 */
	private static final int AUDIO_PAYLOAD_TYPE = 96;
	private static final int VIDEO_PAYLOAD_TYPE = 97;

	/**
	 * Starts the call's audio on the path ICE chose for it. Does nothing while audio runs or
	 * without a usable path.
	 */
	public synchronized void startAudio(CallSession endpoints, AudioFrameListener frameListener)
	{
		if ( audioSession != null || endpoints == null || !endpoints.isUsable() )
			return;

		audioSession = new AudioSession();
		audioSession.start(new RtpTransport(endpoints, RtpTransport.MediaType.AUDIO, AUDIO_PAYLOAD_TYPE, audioSession.getNetworkClient()), frameListener);
		logger.info(logTag, "Audio started");
	}

	/**
	 * Starts receiving the call's video on the path ICE chose for it, drawn on surface. Does
	 * nothing while video runs or without a usable path.
	 */
	public synchronized void startVideo(CallSession endpoints, Surface surface)
	{
		if ( videoSession != null || endpoints == null || !endpoints.isUsable() )
			return;

		videoSession = new VideoSession();
		videoSession.start(new RtpTransport(endpoints, RtpTransport.MediaType.VIDEO, VIDEO_PAYLOAD_TYPE, videoSession.networkClient), surface);
		logger.info(logTag, "Video started");
	}

	/**
	 * Starts sending our video; stopVideoDisplay stops it again.
	 */
	public synchronized void startVideoDisplay()
	{

		if ( videoSession != null && !displayActive )
		{
			videoSession.startNalProcessing();
			displayActive = true;
		}

	}

	/**
	 * Our camera's next encoded frame, sent while startVideoDisplay is in force.
	 */
	public void queueVideoFrame(byte[] frame)
	{
		synchronized (this)
		{
			if ( videoSession != null && displayActive )
				videoSession.queueEncodedFrame(frame);
		}
	}

	/**
	 * When the last remote video frame was drawn; 0 when none was.
	 */
	public long getLastVideoFrameMillis()
	{
		VideoSession session = videoSession;
		return (session == null) ? 0 : session.getLastFrameMillis();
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
