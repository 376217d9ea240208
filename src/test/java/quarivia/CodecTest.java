/*
 * Checks the audio codecs and related encoders directly, without a server: G.711 a-law and u-law
 * conversion, GSM frames, DTMF tone frequencies and the text line format of call records. The tone
 * helper builds a 440 Hz sine of amplitude 8000 at 8 kHz in either byte order, which feeds the
 * a-law and GSM checks. Engines created here only collect log lines, which the tests read to see
 * how bad input is reported.
 */
package quarivia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class CodecTest {

    /**
     * Returns 2 bytes per 16-bit sample; for a sample 0x1234, big-endian order stores 0x12 then
     * 0x34 and little-endian order 0x34 then 0x12.
     */
    static byte[] tone(int samples, boolean bigEndian) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            b[2 * i + (bigEndian ? 0 : 1)] = (byte) (s >> 8);
            b[2 * i + (bigEndian ? 1 : 0)] = (byte) s;
        }
        return b;
    }

    @Test
    public void alawRoundTripInBothByteOrders() throws Exception {
        byte[] le = tone(160, false), be = tone(160, true);
        byte[] a1 = new byte[160], a2 = new byte[160];
        // The last argument gives the input byte order, so the same tone in either order must
        // yield identical a-law bytes.
        G711Codec.convertPcm(le, 0, a1, 0, 160, false);
        G711Codec.convertPcm(be, 0, a2, 0, 160, true);
        assertArrayEquals(a1, a2);
        // decoding the a-law bytes gives little-endian pcm close to the input
        byte[] out = new byte[320];
        // The stream expands each companded byte into a 16-bit little-endian sample, so 160 a-law
        // bytes become 320 bytes; the true flag selects a-law here, as false selects u-law below.
        assertEquals(320, new CompandingInputStream(new ByteArrayInputStream(a1), true).read(out, 0, 320));
        for (int i = 0; i < 160; i++) {
            int orig = PcmSamples.readShort(be, 2 * i, true);
            int dec = PcmSamples.readShort(out, 2 * i, false);
            // Allowed error is an eighth of the sample's magnitude plus 16; an original sample of
            // 8000 may decode anywhere from 6984 to 9016.
            assertTrue("sample " + i, Math.abs(orig - dec) <= Math.abs(orig) / 8 + 16);
        }
    }

    @Test
    public void ulawDecodesSilenceAndSign() throws Exception {
        // u-law 0xFF is zero, 0x00 the most negative, 0x80 the most positive
        byte[] out = new byte[6];
        new CompandingInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xFF, 0x00, (byte) 0x80}), false).read(out, 0, 6);
        assertEquals(0, PcmSamples.readShort(out, 0, false));
        assertTrue(PcmSamples.readShort(out, 2, false) < -30000);
        assertTrue(PcmSamples.readShort(out, 4, false) > 30000);
    }

    @Test
    public void gsmFramesAndWrongLengths() {
        PhoneEngine engine = new PhoneEngine();
        engine.logLevel = 5;
        GsmCodec gsm = new GsmCodec(engine);
        byte[] pcm = tone(320, false);
        byte[] enc = new byte[66];
        // 640 bytes are 320 samples, two GSM frames of 160 samples, which encode to 66 bytes, 33
        // per frame.
        assertEquals(66, gsm.encode(pcm, 640, enc));
        byte[] dec = new byte[640];
        assertEquals(640, gsm.decode(enc, 66, dec));
        long energy = 0;
        // Only the second decoded frame (bytes 320 to 639) is measured; its mean absolute sample
        // over 160 samples must exceed 1000.
        for (int i = 320; i < 640; i += 2) energy += Math.abs(PcmSamples.readShort(dec, i, false));
        assertTrue("decoded audio carries the tone", energy / 160 > 1000);
        // shorter than one frame: nothing encoded, and the engine logs why
        engine.logLines.clear();
        // 100 bytes are short of one 320-byte PCM frame, and 20 bytes below are short of one
        // 33-byte GSM frame, so both calls return 0.
        assertEquals(0, gsm.encode(pcm, 100, enc));
        assertEquals(0, gsm.decode(enc, 20, dec));
        assertTrue(String.join("\n", engine.logLines).contains("invalid pcm to gsm packet length 100"));
    }

    @Test
    public void dtmfToneAndInvalidDigit() {
        PhoneEngine engine = new PhoneEngine();
        engine.logLevel = 3;
        DtmfTone five = new DtmfTone(engine, "5");
        assertEquals(770.0, five.getLowFrequency(), 0.1);
        assertEquals(1336.0, five.getHighFrequency(), 0.1);
        assertEquals(1920, five.generateTone(8000, 16).length);
        // An unknown digit falls back to the frequencies of POUND and logs the bad digit.
        DtmfTone bad = new DtmfTone(engine, "x");
        assertEquals(DtmfTone.POUND.getLowFrequency(), bad.getLowFrequency(), 0.1);
        assertEquals(DtmfTone.POUND.getHighFrequency(), bad.getHighFrequency(), 0.1);
        assertTrue(String.join("\n", engine.logLines).contains("invalid dtmf: x"));
    }

    @Test
    public void callRecordRoundTrip() {
        CallRecord r = new CallRecord(new PhoneEngine());
        r.displayName = "Bob";
        r.address = "sip:bob@example.test";
        r.number = "bob";
        r.note = "n";
        r.flags = 7;
        // Parsing the line that toLine writes must give a record that writes the same line again
        // and keeps its flags.
        CallRecord back = new CallRecord(r.toLine());
        assertEquals(r.toLine(), back.toLine());
        assertEquals(7, back.flags);
        // A line holding only two tab-separated fields is rejected.
        assertFalse(new CallRecord(new PhoneEngine()).parseLine("a\tb"));
    }
}
