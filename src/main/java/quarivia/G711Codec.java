package quarivia;

/**
 * Class for encoding PCM data to G711 a-law.
 */
public class G711Codec {

    private int sampleSize = 16;
    private boolean bytesSwapped = false;


    /************************** Static functions **************************/

    // GLOBAL DEFINES FOR CODING
    private static final byte  NIBBLE_MASK = '\u000f';
    private static final byte  SHIFT_BITS = 4;

    // segment end values
    private static final short SEG_END[] = {0xFF, 0x1FF, 0x3FF, 0x7FF,
                        0xFFF, 0x1FFF, 0x3FFF, 0x7fff};



    /**
     * <p>This method returns the value divided by 2 if the sample size is 16 bits.
     * Else the value is not changed.</p>
     * @param nLen The original value
     * @return Original value divided by 2 if sample size is 16 bits. Else is returned the original value.
     */
    private int adjustLength(int nLen){
        if(sampleSize == 16)
            return nLen/2;
        else
            return nLen;
    }

    /**
     * <p>This method encode one sample according to a-law.</p>
     * @param pcm_sh one sample that we will encode now
     * @return byte represents pcm_sh to a-law
     */
    private static byte encodeSample(short pcm_sh) {
        short mask; // mask for even bit inversion
        short seg; // segment code
        byte aval; // A-Law 8-bit audio value

        // get sign mask
        if (pcm_sh >= 0) {
            mask = 0xd5; // sign (7th) bit = 1
        } else {
            mask = 0x55; // sign (7th) bit = 0
            pcm_sh = (short)(- pcm_sh - 8);
        }

        seg = 8; // put in seg first so

        // search for segment number
        for (short i = 0; i < 8; i ++) {  // seg_end is an array of
                            // 16-bit values
            if (pcm_sh <= SEG_END[i]) {   // the highest segment values
                seg = i;            // for each segment
                break;              // found it
            }
        }

        // byte values
        if (seg >= 8) {  // out of range, return the maximum value
            return (byte) ((0x7f ^ mask) & 0xFF);  // arithmetic &
        } else {
            aval = (byte) (seg << SHIFT_BITS);

            if (seg < 2) {  // now set high byte
                aval |= (pcm_sh >> 4) & NIBBLE_MASK;
            } else {
                aval |= (pcm_sh >> (seg + 3)) & NIBBLE_MASK;
            }

            return (byte) ((aval ^ mask) & 0xFF);
        }
    }


    public static void convertPcm(byte[] aPcm, int nOffset, byte[] aG711, int nG711Offset, int nSize, boolean bigEndian){
        int nG711Index=nG711Offset;

        if(bigEndian){
            for(int i=nSize;i>0;--i){
                aG711[nG711Index++]= encodeSample(toSample(aPcm[nOffset++],aPcm[nOffset++]));
            }
        }else{
            for(int i=nSize;i>0;--i){
                aG711[nG711Index++]= encodeSample(toSample(aPcm[nOffset+1],aPcm[nOffset]));
                nOffset+=2;
            }
        }
    }

    /************************** End Codec Functions **************************/


    ///////////////////////////////////////////////////////////////////////////
    //                           STATIC FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // Name:        toSample
    ///////////////////////////////////////////////////////////////////////////
    public static short toSample(byte nByte1, byte nByte2){
        return (short) ( (nByte1 << 8) | (nByte2 & 0xFF) );
    }
}
