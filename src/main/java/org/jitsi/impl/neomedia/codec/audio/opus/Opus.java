/*
 * Runs one native Opus encoder or decoder, chosen by the isencoder flag, and manages its setup on
 * its own background thread. Init copies the engine's settings and starts the thread. run() then
 * calls initialize, which loads the native library through Load (local load, fallback load or
 * download) and creates the handle in InitInner; state 4 means the handle is ready. The encode and
 * decode methods are called from other threads and return 0 until then. Repeated failures there
 * set needreinit, which the run loop checks every 200 ms to rebuild the handle. Destroy frees the
 * handle and ends the loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneEngine;

public class Opus extends Thread
{
	
	/**
	 * These values are libopus's OPUS_BANDWIDTH_* codes, so they go straight to
	 * encoder_set_bandwidth and can be compared with what encoder_get_bandwidth returns.
	 */
	public static final int BANDWIDTH_NARROWBAND = 1101;
	public static final int BANDWIDTH_MEDIUMBAND= 1102;
	public static final int BANDWIDTH_WIDEBAND= 1103;
	public static final int BANDWIDTH_SUPERWIDEBAND= 1104;
	public static final int BANDWIDTH_FULLBAND= 1105;

	public static final int OPUS_OK            		= 0;
    /**
     * OPUS_AUTO is libopus's "let the encoder decide" value; InitInner falls back to it for any
     * bandwidth setting it does not map.
     */
    public static final int OPUS_AUTO              = -1000;
	public static final int INVALID_PACKET         = -4;
	/**
	 * MAX_PACKET is the output capacity passed to the native encoder, so any output buffer given
	 * to encode must hold at least this many bytes.
	 */
	public static final int MAX_PACKET 				= 1276;
	
	/**
	 * Each handle is 0 while no native state exists. InitInner, encode, decode and Destroy all
	 * test for 0 before they use or free a handle.
	 */
	private long decoderHandle = 0;
	/**
	 * The channel count is passed to both native create calls. The byte-to-sample conversions in
	 * encode and decode assume 16-bit samples.
	 */
	public  int channels = 1;
	private long reservedHandle; 
	private boolean reservedFlag = false;
    private byte[] reservedBytes = null;
	private int reservedCounter = 0;
	private long encoderHandle = 0;
	private double frameDurationMs = 20;
	private int reservedIndex = 1;
	private int encoderBitrate;
	private boolean reservedFlagB;
	private boolean reservedFlagC;
	private int encoderBandwidth;
	
	/**
	 * The engine is assigned in Init, and every other method dereferences it, so Init must run
	 * before anything else.
	 */
	PhoneEngine common=null;
	int complexity = 10;
	int FEC = 0;
	boolean terminated=false;
	/**
	 * If this flag is set before the thread starts, run() loads and initializes, then destroys at
	 * once and never enters the reinit loop.
	 */
	public boolean autoterminate=false;

	/**
	 * Lifecycle: 1 constructed, 2 initialization started, 3 library loaded, 4 handle ready, -1
	 * failed, 5 destroyed. Only 4 lets encode and decode do work.
	 */
	private int state = 0;

	
	public boolean isencoder=false;
	public int sampleRate=48000;
	/**
	 * -1 selects automatic bandwidth, because InitInner maps only 0–4 and the BANDWIDTH_* codes.
	 */
	public int bandwidth=-1;
	/**
	 * The bitrate may be given in kbit/s or bit/s; InitInner scales any value below 1000 by 1000.
	 */
	public int bitrate = 32;
	public int DTX=0;
	public int VBR=-1;
	public int packetloss=0;
	
	public Opus()
	{
		state = 1;
	}
	
	
	/* opus interface */
	public static native int       encoder_get_size(int channels);
	/**
	 * Both create calls return an opaque native handle, and InitInner treats 0 as a creation
	 * failure. Each handle must be released with the matching destroy call exactly once.
	 */
	public static native long      encoder_create(int Fs, int channels);
	public static native void      encoder_destroy(long handle);
	public static native int       encoder_set_bitrate(long handle, int bitrate);
	public static native int       encoder_get_bitrate(long handle);
	public static native int       encoder_set_bandwidth(long handle, int bandwidth);
	public static native int       encoder_get_bandwidth(long handle);
	public static native int       encoder_set_vbr(long handle, int vbr);
	public static native int       encoder_get_vbr(long handle);
	public static native int       encoder_set_vbr_constraint(long handle, int vbr);
	public static native int       encoder_get_vbr_constraint(long handle);
	public static native int       encoder_set_complexity(long handle, int complexity);
	public static native int       encoder_set_inband_fec(long handle, int fec);
	public static native int       encoder_set_force_channels(long handle, int channels);
	public static native int       encoder_set_dtx(long handle, int dtx);
	public static native int       encoder_get_dtx(long handle);
	public static native int       encoder_set_packet_loss_perc(long handle, int packetLossPerc);
	public static native int       encoder_set_max_bandwidth(long handle, int maxBw);

	/**
	 * analysisPcmFrameSize is counted in samples per channel, not bytes. The result is the packet
	 * length in bytes, or a value below 1 on error.
	 */
	public static native int       encode(long handle, byte[] pcm, int offset, int analysisPcmFrameSize, byte[] data, int maxDataBytes);

	public static native int       decoder_get_size(int channels);
	public static native long      decoder_create(int Fs, int channels);
	public static native void      decoder_destroy(long handle);
	/**
	 * The decode result is the number of decoded samples per channel. The wrapper method converts
	 * it to bytes.
	 */
	public static native int       decode(long handle, byte[] data, int offset, int len, byte[] pcm, int frame_size, int decode_fec);

	public static native int       packet_get_bandwidth(byte[] data, int offset);
	public static native int       packet_get_nb_channels(byte[] data, int offset);
	public static native int       packet_get_nb_frames(byte[] packet, int offset, int len);
	public static native int       decoder_get_nb_samples(long handle, byte[] packet, int offset, int len);

	public static native int get_version();

	
	/**
	 * Called on the worker thread. It returns true only when state reaches 4. Once any instance
	 * fails, the shared opusFailed flag makes later instances skip loading.
	 */
	private boolean initialize()  {
		try {
			
		    try {
		    	
		    	// If opusFailed is already set, state stays 2. The check below then reports
		    	// failure and sets the flag again.
		    	state = 2;
		    	common.log(5,"EVENT,opus thread started");

			     if(common.opusFailed)
			     {
					 common.log(5,"WARNING,skip opus because init failed before");
				 }
				else
				{
				    if(common.opusInitTime==0) common.opusInitTime = PhoneEngine.currentTimeMs();
				    
				    // Holding the shared lock serializes library loading and handle creation
				    // across all instances. Two threads therefore never load or download the
				    // library at the same time.
				    synchronized(common.opusLock)
				    {
				    	if(Load())
				    		{
				    		state=3;
				    		common.opusLoadState = 2;
				    		if(InitInner())
				    			state = 4;
				    		else state = -1;
				    		}
				    	else state=-1;
				    }
				    	    
				    // The timestamp set above is cleared afterwards unless it holds the value 1.
				    if(common.opusInitTime!=0 && common.opusInitTime!=1) common.opusInitTime=0;
				}

				if(state != 4)
				{
					common.log(5,"WARNING,opus init failed"); 
					common.opusFailed = true;
				}

				common.log(5,"EVENT,opus thread init finished");

				if(state==4)
					return true; 
		        else {
		        	return false;
				}
			} catch (Throwable e) {
				common.opusFailed = true;
				common.logException(3, "opus.run", e);
			}
			
			return false;
			} catch (Throwable e) {
				PhoneEngine.logFatal("FATALCATCH: ggcr");
			}	
			return false;
		}

		/**
		 * Limits rebuilds to 10. From the eleventh request on, reinitialize returns without
		 * clearing the error count.
		 */
		int reinitcount=0;
		
		/**
		 * This does not check what initialize returns. If rebuilding fails, state ends at -1, and
		 * encode and decode keep returning 0.
		 */
		private void reinitialize()
		{
			if(++reinitcount > 10) return;

			initialize();
			subserrors=0;
			needreinit=false;
		}
		
		@Override
		public void run() {
			try {
		
			try {
	
				// The thread runs at normal priority while loading, which may involve a download,
				// and only then drops to minimum priority for the idle polling loop.
				initialize();
				
			    try {
			    	
			    	this.setPriority(Thread.MIN_PRIORITY);
			    	
			    	} catch (Throwable e) { 

					}
			    
			    if(autoterminate)
			    {
					common.log(5,"EVENT,opus thread autoterminated");
			    	Destroy();
			    	// assume terminted as well
			    	terminated = true;
			    }
						
				// The loop ends only when Destroy (or the autoterminate path) sets terminated.
				// Until then it polls about every 200 ms for a rebuild request raised by encode or
				// decode.
				while(terminated==false)
		    	{
					
					if(needreinit)
					{
						needreinit=false;
						
				    	try {
					    	
				    		// Priority is raised for the rebuild, because it can reload the
				    		// library and must finish quickly. Afterwards it is lowered again.
				    		this.setPriority(Thread.NORM_PRIORITY);
					    	
					    } catch (Throwable e) { }
				    	
				    	reinitialize();
				    	
				    	try {
					    	
				    		this.setPriority(Thread.MIN_PRIORITY);
					    	
					    } catch (Throwable e) { }
				    	
					}
				
					PhoneEngine.sleepMs(200);
		    	}
		    	
			} catch (Throwable e)
			{ 
				common.opusFailed = true;
	
				common.logException(3, "opus.run", e);
	
	        }
			
			try {
				common.log(5,"EVENT,opus thread terminated");
				// This runs however the loop exits, including after an exception, so the native
				// handles are freed when the thread ends.
				Destroy();
		        // assume terminted as well
			    terminated = true;
			} catch (Throwable e) { }
			
			} catch (Throwable e) {
				PhoneEngine.logFatal("FATALCATCH: ggcr");
			}	

		}

		/**
		 * Tries, in order: a rotating cached copy, the plain cached file (copied to a rotating
		 * name, or loaded directly), then a download that is checksum-checked, copied and loaded.
		 * Returns true on the first System.load that succeeds. The step variable only tags the log
		 * entry when an unexpected exception occurs.
		 */
		boolean loadLibFromWeb(String libname)
		{
			String destinationfolder="";
			int step=0;
			
			try
			{
				common.log(5,"EVENT,opus load from web starting...");
				
				step=1;
				
				
				String url="";
				String filename=libname;
				// The download name may use a different extension from the local file. For
				// example, with libname "opx64" and a separate download extension, the two names
				// differ only in their suffix.
				if(common.libDownloadExtension.length()>0)
				{
					url = filename+"."+common.libDownloadExtension;
				}
				else
				{
					url = filename+"."+common.getLibExtension();
				}
				
				filename +=  "."+common.getLibExtension();

				
				destinationfolder = common.libFolder;
				// With no configured folder, the JVM temp directory is used. A trailing separator
				// is added so that file names can be appended directly.
				if(destinationfolder.length()<1)
					destinationfolder = System.getProperty("java.io.tmpdir");
				if(destinationfolder.length()>0 && destinationfolder.charAt(destinationfolder.length()-1)!=common.fileSeparator.charAt(0))
					destinationfolder += common.fileSeparator;
				
				
				// The copy counter cycles from 1 to 8. For example, when it is 8 it becomes 9,
				// which exceeds the limit, so it wraps to 1. With libname "opx64" and counter 3,
				// the copy is "opx643" plus the library extension.
				if(++common.libCopyCounter > 8) common.libCopyCounter = 1;
				
				String copyFilename=libname+PhoneEngine.intToString(common.libCopyCounter)+"."+common.getLibExtension();
				common.log(5,"EVENT,opus load from web checking file cache1 "+destinationfolder+copyFilename);
				// A cached file is used only if it passes the size check and the engine's validity
				// check. Otherwise this step is skipped.
				if(common.fileExistsWithSize(destinationfolder+copyFilename, 50000) && !common.isFileInvalid(destinationfolder+copyFilename))
				{
					try
					{
						common.log(5,"EVENT,opus load from web load from file cache1 "+destinationfolder+copyFilename);
						System.load(destinationfolder+copyFilename);
				    	common.log(5,"EVENT,opus loaded1 from "+destinationfolder+copyFilename);
				    	return true;
					}
					catch (Throwable e)
					{
				    	common.logError(3, "opusloadlib0 from "+destinationfolder+copyFilename, e);
					}
				}
					
				common.log(5,"EVENT,opus load from web checking file cache2 "+destinationfolder+filename);
				if(common.fileExistsWithSize(destinationfolder+filename, 50000) && !common.isFileInvalid(destinationfolder+filename))
				{
					
					common.log(5,"EVENT,opus load from web copy file cache2 "+destinationfolder+filename);
					
					// try to copy
					if(common.copyFile(destinationfolder+filename, destinationfolder+copyFilename))
					{
						try
						{
								common.log(5,"EVENT,opus load from web load file cache2 "+destinationfolder+filename);
						        System.load(destinationfolder+copyFilename);
						    	common.log(5,"EVENT,opus loaded2 from "+destinationfolder+copyFilename);
						    	return true;
						}
						catch (Throwable e)
						{
							common.logError(3, "loadlib1 from "+destinationfolder+copyFilename, e);
						}
					}

					try
					{
							common.log(5,"EVENT,opus load from web load file cache3 "+destinationfolder+filename);
					        System.load(destinationfolder+filename);
					    	common.log(5,"EVENT,opus loaded3 from "+destinationfolder+filename);
					    	return true;
					}
					catch (Throwable e)
					{
						common.logError(3, "loadlib2 from "+destinationfolder+filename, e);
					}

				}

				
				step=2;
				
				common.log(5,"EVENT,opus load from web 3");
				
				step=510;

				String server=common.getDownloadServer();
				common.log(5,"EVENT,opus load from web4  "+server);

				// An empty server, or one starting with "file", is replaced by the default server
				// URL.
				if(server.length()<1 || server.indexOf("file")==0)
				{
					server = common.defaultServerUrl+"/";
				}
				
				if(server.length()>0)
					if(server.charAt(server.length()-1)!='/')
					{
						// If the server string has no forward slash but does contain a backslash,
						// it is treated as a local path and given a backslash separator. Otherwise
						// a slash is appended before the file name.
						if(server.indexOf("/")<0 && server.indexOf("\\")>0)
							server += "\\";
						else server += "/";
					}
				server += url;
				
				//where to connect
				step=511;
				URL serverUrl=common.toUrl(server);
				URLConnection connection = serverUrl.openConnection();
				step=512;
				connection.setAllowUserInteraction(false);
						
				// connect timeout in ms
				connection.setConnectTimeout(6000);
				// read timeout in ms, should be > connect timeout
				connection.setReadTimeout(14000);
				
				step=513;
				common.log(5,"EVENT,opus load from web5");
				
				InputStream is = null;
				try
				{
					step=514;
					is = connection.getInputStream();
				}
				catch (Throwable e)
				{
					common.logError(3, "loadlib from "+server, e);
				}
				
				step=515;
				
				//try another server
				if(is==null && server.indexOf("quarivia-vendor.example")<1)
				{
					common.log(5,"EVENT,opus load from web6");
					step=516;
					server = common.defaultServerUrl;
					server+="/"+url;
					serverUrl = common.toUrl(server);
			        
					step=517;
					connection = serverUrl.openConnection();
					connection.setConnectTimeout(6000);
					connection.setReadTimeout(14000);
					step=518;
					is = connection.getInputStream();
				}
				
				step=519;
				
				if(is==null)
				{
					common.log(3,"WARNING,opus cannot download "+server);
					return false;
				}
				
		    	common.log(5,"EVENT,opus download from "+server);

				
				step=520;
				DataInputStream in = new DataInputStream( new BufferedInputStream( is ) );

				common.log(5,"EVENT,opus load from web6");
				
				step=3;
				// save downloaded file
				File file = new File(destinationfolder+filename);
				step=4;
				OutputStream out = new FileOutputStream(file);
				step=5;
	            byte[] buffer = new byte[1024];
	            int l=0;
	            boolean complete=false;
	            
	            try
	            {
	            // The file is written to the base name. If the copy loop throws, complete stays
	            // false and the partial file is deleted in the finally block.
	            while ((l = in.read(buffer)) > 0)
	            {
	            	out.write(buffer,0,l);
	            }
	            complete=true;
	            }
	            finally
	            {
	            try 
	            {
	              step=6;
	              in.close();
	              is.close();
	              step=66;
	              out.close();
	            } catch (Throwable e) { }
	            if(!complete) file.delete();
	            }

	            step=7;

	            // The downloaded file is deleted and rejected when the engine's checksum check
	            // fails, so a bad download is never loaded.
	            if(common.isFileInvalid(destinationfolder+filename))
	            {
	            	file.delete();
	            	common.log(3,"WARNING,opus download from "+server+" does not have the configured checksum");
	            	return false;
	            }

	            // copy file with valid name
	            common.log(5,"EVENT,opus load from web7 from "+destinationfolder+filename+" to "+destinationfolder+copyFilename);
	            if(common.copyFile(destinationfolder+filename, destinationfolder+copyFilename))
	            {
					try
					{
						common.log(5,"EVENT,opus load from web8");
				        System.load(destinationfolder+copyFilename);
				    	common.log(5,"EVENT,opus loaded5 from "+destinationfolder+copyFilename);
				    	return true;
					}
					catch (Throwable e)
					{
						common.logError(3, "loadlib5 from "+destinationfolder+copyFilename, e);
					}
				}

				try
				{
					common.log(5,"EVENT,opus load from web9");
			        System.load(destinationfolder+filename);
			    	common.log(5,"EVENT,opus loaded6 from "+destinationfolder+filename);
			    	return true;
				}
				catch (Throwable e)
				{
					common.logError(3, "opusloadlib6 from "+destinationfolder+filename, e);
					common.log(5,"EVENT,opus load from web ready");
					step=77;
				}

			} 
			catch (Throwable e)
			{ 
				if(common.logLevel>3) common.logError(3, "loadlib from "+destinationfolder+" ("+PhoneEngine.intToString(step)+")", e);
				
			}
	
		    	return false;
		}
		
		/**
		 * Chooses the 32- or 64-bit library name, then tries the load sources in an order that
		 * depends on whether a download URL is configured. It returns false if opusFailed is
		 * already set, if an exception occurs, or if the whole attempt took over 10 s.
		 */
		boolean Load()
		{
			int step=0;
			
			try
			{

				common.log(5,"EVENT,opus instance initx");
				
				step=1;
				
		         if(common.opusFailed) return false;
		               			         
		         String libname;
		         if(common.verbose)
		         {
		        	 if(common.isMac())
		        		 common.log(5,"EVENT,ismac: yes");
		        	 else common.log(5,"EVENT,ismac: no");
		        	 
		        	 if(common.use32BitJniLib)
		        		 common.log(5,"EVENT,use32bitjnlib: yes");
		        	 else common.log(5,"EVENT,use32bitjnlib: no");
		         }
		         
				// The 32-bit library is chosen on a 32-bit JVM, or on a Mac when use32BitJniLib is
				// set.
				if(PhoneEngine.is32Bit() || (common.isMac() && common.use32BitJniLib))
				{
					libname="opx32";
				}
				else
				{
					libname="opx64";
				}

				step=2;
				
				long tt = PhoneEngine.currentTimeMs();
				// if we have a server download from there
			    if(common.isNotEmpty(common.libDownloadUrl))
			    {
					common.log(5,"EVENT,opus load from web "+common.libDownloadUrl);
			    	if(loadLibFromWeb(libname)==false)
			    		if(common.loadLibrary(libname)==false)
				    		if(common.loadLibraryFallback(libname)==false)
		            		{
		                		common.log(5,"EVENT,opus  load from web failed");
								return false;
		            		}
			    }
			    else
			    {
					common.log(5,"EVENT,opus load from system "+libname);
			    	//try to load from system
			        if(common.loadLibrary(libname)==false)
			        {
			        	boolean loaded=false;
			        	// Without a download URL, the system library comes first. The fallback is
			        	// tried before the web only when local or bundled loading is preferred,
			        	// and once more after the web.
			        	if(PhoneEngine.preferLocalLoad || PhoneEngine.preferBundledLoad)
			        	{
				             loaded = common.loadLibraryFallback(libname);
			        	}
			        	
			        	if(!loaded)
				            if(loadLibFromWeb(libname)==false)
				            	if(common.loadLibraryFallback(libname)==false)
				                	common.log(5,"EVENT,opus load from system finished");
		            }
			    }
			    
			    
				// The total elapsed time is checked even after a successful load. Any attempt over
				// 10 s is reported as a failure.
				if(PhoneEngine.currentTimeMs()-tt>10000)
				{
					step=3456;
					common.log(5,"WARNING,opus download took too much time to complete "+PhoneEngine.longToString(PhoneEngine.currentTimeMs()-tt));
					return false;
				}
			    
				step=3;
				
				common.log(5,"EVENT,opus load ready");
		        
		    } catch (Throwable e)
		    {
		    	if(common.logLevel>3) common.logException(3, "opus Load "+PhoneEngine.intToString(step), e);
		    	return false;
		    }
	
	    	return true;
		}

		
		/**
		 * Must be called exactly once per instance, because it ends by calling start(). A second
		 * call makes Thread.start throw, which is caught here and sets opusFailed for the engine.
		 */
		public void Init(PhoneEngine engine, boolean isencoder, int preset)
		{
		    try {
		    	
		    	common=engine;
		    	this.isencoder=isencoder;
		    
		    	if(isencoder)
		    		common.log(5,"EVENT,opus encoder preinit "+PhoneEngine.intToString(preset));
		    	else common.log(5,"EVENT,opus decorder preinit "+PhoneEngine.intToString(preset));
		    	
		        // Each preset sets sample rate, complexity, bitrate in kbit/s, bandwidth and FEC.
		        // Any unlisted preset gets the 16 kHz wideband defaults.
		        switch(preset)
		        {
		        	
		        case -109:
		           	sampleRate = 8000;
		        	complexity=6;
		        	bitrate=10;
		        	bandwidth=BANDWIDTH_NARROWBAND;
	           		FEC=0;
		            break;

		        case -1012:
		           	sampleRate = 24000;
		           	complexity=10;
		        	bitrate=20;
		        	bandwidth=BANDWIDTH_SUPERWIDEBAND;
	           		FEC=1;
			            break;

		        case -1013:
		           	sampleRate = 48000;
		           	complexity=10;
		        	bitrate=40;
		        	bandwidth=BANDWIDTH_FULLBAND;
	           		FEC=1;
			        break;
			            
		        default: 
		           	sampleRate = 16000;
		            complexity = 8;
	           		bitrate=20;
	           		bandwidth=BANDWIDTH_WIDEBAND;
	           		FEC=1;
		            break;
		        }
		        
		        // Slower CPUs lose 2 complexity steps. For example, the default preset goes from 8
		        // to 6.
		        if(common.getCpuSpeed()<4000) complexity-=2;

		        
				if(common.codecAutoLevel>0)
		        	bandwidth=OPUS_AUTO;
		        
				// Each engine override applies only when it is 0 or greater, so negative values
				// keep the preset. These run after the CPU and auto-level adjustments, so they
				// take precedence.
				if(common.opusFec>=0) FEC = common.opusFec;
				if(common.opusDtx>=0) DTX = common.opusDtx;

				// Here DTX is forced on whenever a DTX interval is set and opusDtx is not exactly
				// 0, which includes a negative "unset" value.
				if(common.opusDtx!=0 && common.dtxInterval>0)
					DTX=1;

				if(common.opusVbr>=0) VBR = common.opusVbr;
		        if(common.opusSampleRate>=0) sampleRate=common.opusSampleRate;
		        if(common.opusBitrate>=0) bitrate=common.opusBitrate;
		        if(common.opusBandwidth >=0) bandwidth=common.opusBandwidth;
		        if(common.opusPacketLoss>=0) packetloss=common.opusPacketLoss;
		        if(common.opusComplexity>=0) complexity=common.opusComplexity;
		        
		        start();
		    
		    } catch (Throwable e)
		    {
		    	common.opusFailed = true;

		    	common.logException(3, "opus.init", e);
		    }
		}

		/**
		 * Also used by reinitialize. Any existing handle is destroyed first, so calling it again
		 * replaces the handle instead of adding a second one.
		 */
		boolean InitInner()
		{
		try {
		        common.log(5,"EVENT, opus initialising");
		       
		        if(isencoder)
		        {
		        	if(encoderHandle != 0) encoder_destroy(encoderHandle);
		        	encoderHandle = encoder_create(sampleRate, channels);
		        	if(encoderHandle == 0)
			        {
			        	return false;
			        }
		        	
		        	String b="auto";
		        	
		        	encoderBandwidth=OPUS_AUTO;
		        	
		        	// Both the index form (0–4) and the libopus code are accepted. For example, 2
		        	// and 1103 both choose wideband, and anything else, such as -1, leaves
		        	// OPUS_AUTO.
		        	switch(bandwidth)
		        	{
		        	case 0:
		        	case BANDWIDTH_NARROWBAND:
			        	encoderBandwidth=BANDWIDTH_NARROWBAND;
		        		b="NARROWBAND";
		        		break;
		        	case 1:
		        	case BANDWIDTH_MEDIUMBAND:
		        		encoderBandwidth=BANDWIDTH_MEDIUMBAND;
		        		b="MEDIUMBAND";
		        		break;
		        	case 2:
		        	case BANDWIDTH_WIDEBAND:
		        		encoderBandwidth=BANDWIDTH_WIDEBAND;
		        		b="WIDEBAND";
		        		break;
		        	case 3:
		        	case BANDWIDTH_SUPERWIDEBAND:
		        		encoderBandwidth=BANDWIDTH_SUPERWIDEBAND;
		        		b="SUPERWIDEBAND";
		        		break;
		        	case 4:
		        	case BANDWIDTH_FULLBAND:
		        		encoderBandwidth=BANDWIDTH_FULLBAND;
		        		b="FULLBAND";
		        		break;
		        	}
		        	
		        	encoder_set_bandwidth(encoderHandle, encoderBandwidth);
		        	
		        	encoderBitrate=bitrate;
		        	// Values below 1000 are read as kbit/s. For example, 32 becomes 32000; 0
		        	// becomes 0 and is then raised to the 500 floor; 600000 is cut to 512000.
		        	if(encoderBitrate<1000) encoderBitrate=encoderBitrate*1000;
		        	if(encoderBitrate<500) encoderBitrate=500;
		        	if(encoderBitrate>512000) encoderBitrate=512000;
		        	
		        	int effectiveBitrate=encoderBitrate;
		            // At auto level 2 or above, with no explicit bitrate override, no bitrate is
		            // sent, so the encoder keeps its own default. The -9 appears only in the log
		            // as a marker.
		            if(common.codecAutoLevel>=2 && common.opusBitrate<=0)
		        	{
			            effectiveBitrate= -9;
		        	}
		            else
		            {
		            	encoder_set_bitrate(encoderHandle, encoderBitrate);
		            }
		            	
		        	encoder_set_complexity(encoderHandle,   complexity);
		            encoder_set_inband_fec(encoderHandle,   FEC);                
		            encoder_set_packet_loss_perc(encoderHandle, packetloss);
		            encoder_set_dtx(encoderHandle, DTX);
		        	
		        	// VBR is set only when configured (0 or greater); otherwise the encoder's
		        	// default VBR mode stays.
		        	if(VBR>=0)
		        		encoder_set_vbr(encoderHandle, VBR);

		        	// The bandwidth is read back from the encoder so that the log shows what the
		        	// encoder reports next to what was requested.
		        	int bw = encoder_get_bandwidth(encoderHandle);
		        	
		        	// bandwidth actually reported by the encoder
		        	String current="AUTO";
		        	switch(bw)
		        	{
		        	case BANDWIDTH_NARROWBAND:
		        		current="NARROWBAND";
		        		break;
		        	case BANDWIDTH_MEDIUMBAND:
		        		current="MEDIUMBAND";
		        		break;
		        	case BANDWIDTH_WIDEBAND:
		        		current="WIDEBAND";
		        		break;
		        	case BANDWIDTH_SUPERWIDEBAND:
		        		current="SUPERWIDEBAND";
		        		break;
		        	case BANDWIDTH_FULLBAND:
		        		current="FULLBAND";
		        		break;
		        	}

		        	String g="";
		        	
		        	if(common.verbose)
						g=", VBR: "+PhoneEngine.intToString(VBR)+", DTX: "+PhoneEngine.intToString(DTX)+", FEC: "+PhoneEngine.intToString(FEC)+", packetloss: "+PhoneEngine.intToString(packetloss)+", complexity: "+PhoneEngine.intToString(complexity)+", bitrate: "+PhoneEngine.intToString(effectiveBitrate);
					common.log(5,"EVENT, opus encoder init with samplerate: "+PhoneEngine.intToString(sampleRate)+",bandwidth: "+b+" "+current+", kbits: "+PhoneEngine.intToString(bitrate)+g);
		        }                                                   
		        else
		        {                                                   
		        	if(decoderHandle != 0) decoder_destroy(decoderHandle);
		        	decoderHandle = decoder_create(sampleRate, channels);
			        if(decoderHandle == 0)
			        {
						return false;
			        }
		        	
		
					common.log(5,"EVENT, opus decoder init with samplerate: "+PhoneEngine.intToString(sampleRate)+", channels: "+PhoneEngine.intToString(channels));
		        }                                                   

		    } catch (Throwable e)
		    { 
		    	common.logException(3, "opus.InitInner", e);
		    	return false;
		    }
                           
		    return true;
		}
		
		int subserrors=0;
		boolean needreinit=false;
		
		/**
		 * Takes in_len bytes of 16-bit PCM and writes one packet into output. It returns the
		 * packet length, or 0 on any failure. For example, 20 ms at 16 kHz mono is 640 bytes,
		 * which is passed as 320 samples.
		 */
		public int encode(byte[] input, int in_len, byte[] output)
		{
			
		    try {
		    	if(state != 4)
		    	{
		            return 0;
		    	}

		        if(in_len<1)
		        {
					common.log(3,"ERROR,invalid opus packet length on encode "+PhoneEngine.intToString(in_len));
		            return 0;
		        }
		        
		        if(encoderHandle == 0) return 0;
		        
		        // The byte count is halved to get the sample count the native call expects. The
		        // output capacity is fixed at MAX_PACKET.
		        int len = encode(encoderHandle, input, 0, in_len/2, output, MAX_PACKET);

		        if(len < 1)
		        {
		        	// Only consecutive failures count, because a success resets the counter. The
		        	// eleventh failure in a row asks the run thread to rebuild the encoder.
		        	if(++subserrors > 10)
		        		needreinit=true;

					common.log(5,"ERROR, opus encode error "+PhoneEngine.intToString(len)+" for "+PhoneEngine.intToString(in_len)+" bytes");
                    return 0;
		        }
		        
		        subserrors=0;

		        return len;
		    } catch (Throwable e)
		    {
		    	common.logException(3, "opusencode", e);
				
		        if(++subserrors > 10)
		        	needreinit=true;

		        return 0;
		    }
		}
		
		/**
		 * Decodes one packet into 16-bit PCM and returns the byte count, or 0 on failure. A
		 * positive decode_fec asks the decoder to rebuild audio from the packet's in-band FEC
		 * data.
		 */
		public int decode(byte[] input, int in_len, byte[] output, int decode_fec)
		{
			
		    try {
		    	if(state != 4)
		            return 0;

		        if(in_len<1)
		        {
					common.log(3,"ERROR,invalid opus packet length on decode "+PhoneEngine.intToString(in_len));
		            return 0;
		        }
		        
		        if(decoderHandle == 0) return 0;

		        // The frame size comes from the packet itself and is doubled before being passed
		        // as the decode capacity.
		        int samples=decoder_get_nb_samples(decoderHandle, input, 0, in_len);
		        
		        samples*=2;
		        
		        int len = decode(decoderHandle, input, 0, in_len, output, samples, decode_fec);

		        if(len > 0)
		        {
		        	if(decode_fec>0)
	        			common.fecRecoveredCount++;
		            	
		        	subserrors=0;
		        	
		            // Decoded samples are doubled to give bytes. For example, 320 samples become
		            // 640 bytes.
		            return len*2;
		        }
		
		        // Ordinary decode failures allow 16 in a row before a rebuild, while exceptions
		        // use the same limit of 11 as encode.
		        if(++subserrors > 15)
		        	needreinit=true;
		        return 0;
		        
		    } catch (Throwable e)
		    {
		    	common.logException(3, "opusdecode", e);
		    }
		    
		    if(++subserrors > 10)
		    	needreinit=true;
		    
		    return 0;
		}
		
		/**
		 * Sets state to 5 first, so encode and decode return 0 from then on. Each handle is set to
		 * 0 before its native destroy, so calling this again does not free it twice. Setting
		 * terminated also ends the run loop.
		 */
		public void Destroy()
		{
				try {
					
					common.log(5,"EVENT,opus destroy");
					
		            long t=0;
					state=5;
					if(decoderHandle != 0)
					{
						t=decoderHandle;
					    decoderHandle=0;
					    decoder_destroy(t);
					}
		        
					if(encoderHandle != 0)
					{
					    t=encoderHandle;
					    encoderHandle=0;
					    encoder_destroy(t);
					}

					common.log(5,"EVENT,opus destroy finished");
					terminated = true;     
				} catch (Throwable e)
				{
					common.logException(5, "opus.Destroy", e);
				}
		}
}
