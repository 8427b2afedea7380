/*
 * Output file settings that pair an audio format and bitrate with a video header and key-frame
 * value; both inner parts are created with the outer object.
 */
package com.milanor.vidsitlib.highencoder;

public class MovieWriterParam {
		
	public String strFileName;
	public String strFileFormat;	
	public long nFileFormat;
	public AudioParamStruct AudioParam = new AudioParamStruct();
	public VideoParamStruct VideoParam = new VideoParamStruct();
	

	public class AudioParamStruct {

		public WAVEFORMATEX wfx;
		public int bitrate;		
	}
	
	public class VideoParamStruct {
		
		public VIDEOINFOHEADER vih ;
		public int keyframe;		
	}	
	
}
