/*
 * Reads one signed 16-bit PCM sample from two bytes at an offset, in either byte order.
 */
package quarivia;

// 16-bit PCM sample access.
public class PcmSamples {

    public static short readShort(byte[] b, int offset, boolean bigEndian) {
        if (bigEndian) return (short) ((b[offset] << 8) | (b[offset + 1] & 0xff));
        return (short) ((b[offset + 1] << 8) | (b[offset] & 0xff));
    }
}
