package quarivia;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;

public class GsmCodec {

    private Encoder encoder = null;
    private GSMDecoder decoder = null;
    private short[] pcmBuffer = null;
    private byte[] gsmBuffer = null;  // 33 bytes (264 bits)
    
    PhoneEngine logger = null;

    
    
    public GsmCodec(PhoneEngine logger) {
        this.logger = logger;
    }

    
    
    /**
     * Encodes a PCM buffer onto a gsm buffer.  Input buffer length must
     * be a multiple of 320 bytes (160 samples per gsm frame); any
     * remainder is dropped.
     *
     *@param agsmIn pcm input buffer
     *@param agsmInLength length of pcm audio
     *@param agsmOut gsm output buffer
     *@return encoded audio length
     */
    public int encode(byte[] agsmIn, int agsmInLength, byte[] agsmOut) {
        try {

            // Below 320 bytes there is not one whole 160-sample frame, so nothing is encoded and 0
            // is returned.
            if( agsmInLength < 320 ) {
                if( logger.logLevel >= 3 )
                    logger.log(3,"ERROR,invalid pcm to gsm packet length " + PhoneEngine.intToString(agsmInLength));
                return 0;
            }

            if( ( agsmInLength % 320) != 0 ) {
                if( logger.logLevel >= 3 )
                    logger.log(3,"WARNING,invalid pcm to gsm packet length " + PhoneEngine.intToString(agsmInLength));
                // A trailing partial frame is dropped. For example, 700 bytes become 640, which
                // encode to 2 frames and return 66 bytes.
                agsmInLength = (agsmInLength/320)*320;
            }

            // The encoder and scratch buffers are created on first use and reused for every later
            // call. The encoder state therefore carries over between calls on this instance.
            if( encoder == null ) {
                encoder = new Encoder();
                pcmBuffer = new short[160];
                gsmBuffer = new byte[33];
            }
            int src = 0;
            int dest = 0;

            while( src < agsmInLength ) {

                // convert pcm input to shorts
                for( int i=0 ; i<160 ; i++ ) {
                    pcmBuffer[ i ] = PcmSamples.readShort(agsmIn,src+(i*2),false);
                }

                // encode pcm data
                encoder.encode(pcmBuffer,gsmBuffer);

                // write gsm frame
                System.arraycopy(gsmBuffer,0,agsmOut,dest,33);

                // point to next frames
                src += 320;
                dest += 33;
            }
            // The result is 33 bytes per 320 input bytes, so agsmOut must hold at least that many.
            return dest;
        }
        catch(Throwable e) {
            // Any failure, including agsmOut being too short, is logged and reported as 0 encoded
            // bytes.
            logger.logException(3,"gsmencode", e);
            return 0;
        }
    }



    /**
     * Decodes gsm audio to pcm.
     * Input frames are 33 or 32 bytes long.  Each frame yields 320 bytes
     * of pcm output.
     *
     *@param agsmIn gsm input buffer
     *@param agsmInLength buffer length
     *@param agsmOut pcm output buffer
     *@return decoded audio length
     */
    public int decode(byte[] agsmIn, int agsmInLength, byte[] agsmOut) {
        int incounter = 0, outcounter = 0;
        int gsmSize = 0, stage = 0;
        try {

	    stage = 1;
	    // The 33-byte frame size is tested first. A length divisible by both, such as 1056, is
	    // decoded as 33-byte frames.
	    if( (agsmInLength % 33) == 0 )
		gsmSize = 33;
	    else if( (agsmInLength % 32) == 0 )
		gsmSize = 32;

            // Shorter input cannot hold one frame of either size.
            if( agsmInLength < 32 ) {
                if( logger.logLevel >= 5 )
                    logger.log(5,"ERROR,invalid gsm to pcm packet length " + PhoneEngine.intToString(agsmInLength));
                return 0;
            }

	    // If the length fits neither frame size, the remainder is cut to whole 33-byte frames. For
	    // example, 70 bytes become 66, which is 2 frames.
	    if( gsmSize < 32 ) { // neither 33 nor 32 byte frames: fall back to 33 byte frames
		    if( logger.logLevel >= 5 )
			    logger.log(5,"EVENT, (warn) invalid gsm to pcm packet length " + PhoneEngine.intToString(agsmInLength));

                    gsmSize = 33;
                    agsmInLength = (agsmInLength/33)*33;
	    }


            if( decoder == null ) {

		stage = 2;
                decoder = new GSMDecoder();
                if( decoder == null ) {
                    if( logger.logLevel >= 3 )
                        logger.log(3,"ERROR,failed to init gsm codec " + PhoneEngine.intToString(agsmInLength));
                    return 0;
                }
            }

	    stage = 3;
            while( incounter < agsmInLength) {

		stage = 4;
                // Each frame writes 320 pcm bytes at outcounter, so agsmOut must hold frames times
                // 320 bytes.
                decoder.decode(agsmIn,incounter,agsmOut,outcounter,false);
		outcounter += 320;

		incounter += gsmSize;
            }


        }
        catch (Throwable e) {
		// The stage and counters are logged to show how far decoding got before the failure.
		logger.logException(3,"gsmdecode " + PhoneEngine.intToString(agsmInLength) + " " + PhoneEngine.intToString(gsmSize) + " " + PhoneEngine.intToString(stage) 
				+ " " + PhoneEngine.intToString(incounter) + " " + PhoneEngine.intToString(outcounter), e);
		// Frames decoded before the failure are still reported as output.
		return outcounter;
        }
	stage = 5;
	return outcounter;
    }



}
