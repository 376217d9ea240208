package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Test helpers: registered phones on the test Kamailio, with WAV files as their sound devices. */
class Phones {

    static File dir;

    // Sets up sound devices A, B, C: microphone A plays 440 Hz, B 1000 Hz, C 700 Hz; D is silent.
    static void devices() throws Exception {
        dir = Files.createTempDirectory("snd").toFile();
        // These properties must be set before any phone starts, since phones read their devices at
        // start-up.
        System.setProperty("stubsound.devices", "A,B,C,D");
        // D has no input file, so its microphone is silent.
        System.setProperty("stubsound.D.out", new File(dir, "D-out.wav").getPath());
        int[] hz = {440, 1000, 700};
        for (int i = 0; i < 3; i++) {
            String d = "ABC".substring(i, i + 1);
            File in = new File(dir, d + "-in.wav");
            writeWav(in, tone(hz[i], 8000));
            System.setProperty("stubsound." + d + ".in", in.getPath());
            System.setProperty("stubsound." + d + ".out", new File(dir, d + "-out.wav").getPath());
        }
    }

    static short[] tone(int hz, int samples) {
        short[] s = new short[samples];
        // Amplitude 8000 out of 32767; 8000 samples are one second at 8 kHz.
        for (int i = 0; i < samples; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0));
        return s;
    }

    static void writeWav(File f, short[] samples) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header: RIFF size is 36 plus data bytes; fmt chunk of 16 bytes, PCM format 1,
        // mono, 8000 Hz, 16000 bytes/s, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes())
                .putInt(samples.length * 2);
        for (short s : samples) b.putShort(s);
        Files.write(f.toPath(), b.array());
    }

    // The samples a speaker file holds (the last n of them).
    static short[] speaker(String device, int n) throws Exception {
        byte[] d = Files.readAllBytes(new File(dir, device + "-out.wav").toPath());
        // Assumes the 44-byte header written by writeWav.
        int count = (d.length - 44) / 2;
        int from = Math.max(0, count - n);
        short[] s = new short[count - from];
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < s.length; i++) s[i] = b.getShort(44 + 2 * (from + i));
        return s;
    }

    // Goertzel power of one frequency, relative to the signal's power.
    static double power(short[] s, int hz) {
        // Goertzel coefficient; for 440 Hz, w ≈ 0.3456 and c ≈ 1.882.
        double w = 2 * Math.PI * hz / 8000.0, c = 2 * Math.cos(w), s1 = 0, s2 = 0, total = 0;
        for (short v : s) {
            double x = v / 32768.0;
            double s0 = x + c * s1 - s2;
            s2 = s1;
            s1 = s0;
            total += x * x;
        }
        double p = s1 * s1 + s2 * s2 - c * s1 * s2;
        // Normalised so a pure tone at hz gives about 1: its power N²A²/4 equals total·N/2. A
        // silent signal gives 0.
        return total == 0 ? 0 : p / (total * s.length / 2.0);
    }

    // True when the speaker of the device carries the tone (it dominates the others).
    static boolean hears(String device, int hz) throws Exception {
        short[] s = speaker(device, 4000);
        // Under 2000 samples, a quarter second, counts as not heard.
        if (s.length < 2000) return false;
        double p = power(s, hz);
        for (int other : new int[] {440, 700, 1000}) if (other != hz && power(s, other) >= p) return false;
        // The tone must beat each other test tone and carry more than half of the signal's power.
        return p > 0.5;
    }

    static PhoneFacade phone(Kamailio kam, String user, String device, String... settings) throws Exception {
        // The settings text starts with a line break, and every setting ends in CRLF.
        StringBuilder sb = new StringBuilder("\r\naudiodevicein=" + device + "\r\naudiodeviceout=" + device + "\r\n");
        for (String s : settings) sb.append(s).append("\r\n");
        QuariVia.commandline = sb.toString();
        WindowTest.home(); // each phone its own work directory
        PhoneFacade f = new PhoneFacade();
        assertTrue(f.initAndStart());
        assertTrue(f.register(user, kam.server(), "pw_" + user, false));
        SdkTest.waitUntil(() -> f.isRegistered());
        // Drains the registration events so tests see only their own.
        f.poll();
        return f;
    }

    // Waits until the poll queue of the phone brings a line containing text; returns all it read.
    static String event(PhoneFacade f, String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Up to 100 tries 50 ms apart, about 5 s; all text read is kept and returned, including
        // lines before the match.
        for (int i = 0; i < 100 && sb.indexOf(text) < 0; i++) {
            sb.append(f.poll());
            if (sb.indexOf(text) < 0) Thread.sleep(50);
        }
        assertTrue("no " + text + " in " + sb, sb.indexOf(text) >= 0);
        return sb.toString();
    }
}
