/*
 * Shared state for a media source: whether it is loaded, allowed to load, at end of stream, and
 * its start time and duration. Load and Unload set the loaded and end-of-stream flags. Seek
 * records the time and passes the actual repositioning to the subclass's MediaSeek.
 */
package com.milanor.vidsitlib.highencoder;

public abstract class MediaGrabber {
	

	public	static final	int	VIDEO_ID = 2;
	public	static final	int	AUDIO_ID = 1;	
	
	
	public	static final	int	VIDEO_DATA_ID = 2;
	public	static final	int	AUDIO_DATA_ID = 1;	
	public	static final	int	VIDEO_AUDIO_ID = 0;
	
	public	static int [] g_nMediaIndexArray = new int[100];
	
	public		static final	int WAIT_FAILED = -1;
	public		static final	int WAIT_OBJECT_0 = 0;
	public		static final	int WAIT_ABANDONED = 128;
	public		static final	int WAIT_TIMEOUT = 258;	
	
	public	static final int	m_nRangeTime = 500;
	public	AM_MEDIA_TYPE		m_mediaType;
	public int				m_nMediaIndex = -1;	
	
	public Object		m_csListFrame = new Object();

	public	long	m_nDuration = 0;
	public	long	m_nStartTime;	
	public	long	m_nCurrentTime = 0;
	public	boolean	m_bEOS = true;	
	public	boolean	m_bCanLoad = true;
	public	boolean	m_bPlaying = false;
	
	protected	boolean	m_bLoaded = false;
	
	public int Unload() 
	{
		m_bEOS = true;
		m_bLoaded = false;
		
		return 0;		
	}	
	public int Load(String lpszFileName, long nStartTime) 
	{
		
		int nResult = 0;
		
		// AudioGrabber clears m_bCanLoad for unrecognized files, so Load then returns -1.
		if (!m_bCanLoad)
			return -1;
		
		m_nStartTime = nStartTime;
		m_bEOS = false;
		
		m_bLoaded = true;
		
		return nResult;
	}	
	
	
	public abstract int MediaSeek(long nSeekTime);
	
	public int StartGrabber() 
	{
		m_bEOS = false;
		
		return 0;		
	}	
	public int StopGrabber() 
	{
		m_bEOS = true;
		
		return 0;		
	}		
	
	/**
	 * m_nCurrentTime and m_bEOS are updated before MediaSeek runs, so they keep the new values
	 * even when it fails. Returns -1 on failure, otherwise the requested time.
	 */
	public long Seek(long nSeekTime) {	

		m_nCurrentTime = nSeekTime;
		m_bEOS = false;
		

		int nRet = MediaSeek(nSeekTime);
		
		if (nRet < 0)
		{
			return -1;
		}		
		
		return nSeekTime;			
	}		
	
	/**
	 * Compares against the duration alone, not start plus duration. With duration 5000 and start
	 * 0, time 5000 is playable and 5001 is not, and any duration below 1 makes every time
	 * unplayable.
	 */
	public boolean IsPlayable(long nTime)
	{
		 
		return !(m_nDuration < 1 || nTime < m_nStartTime || nTime > GetDuration());
	}
		
	public long GetDuration()
	{
		return m_nDuration;
	}	 
	public boolean GetCanLoad()
	{
		return m_bCanLoad;
	}
}
