/*
 * Audio tests with two phones, alice and bob, registered on a local server. They cover device
 * lists and selection, volume changes measured by the RMS of what a named test speaker plays, and
 * codec choice when licensed codecs are offered. They also run direct RTP sessions with GSM and
 * Opus. Two further tests drive Opus objects against different library folders to check a failed
 * load, an encode/decode round trip, and acceptance of a downloaded library by its SHA-256. The
 * phones are created once for the class and stopped at the end.
 */
package quarivia;

import static org.junit.Assert.*;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AudioTest {

    static Kamailio kam;
    static PhoneFacade a, b;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
        Phones.devices();
        // alice offers GSM, opus and PCMU in that order, with both codec class settings at 2.
        a = Phones.phone(kam, "alice", "A", "codecbasic=2", "codechd=2", "codec=GSM,opus,PCMU");
        b = Phones.phone(kam, "bob", "B");
    }

    @AfterClass
    public static void down() throws Exception {
        a.stop(true);
        b.stop(true);
        kam.stop();
    }

    /**
     * Root mean square of the samples; max(1, length) gives 0 for an empty array instead of 0/0.
     */
    static double rms(short[] s) {
        double sum = 0;
        for (short v : s) sum += (double) v * v;
        return Math.sqrt(sum / Math.max(1, s.length));
    }

    @Test
    public void devicesVolumeAndLicensedCodecsFallBack() throws Exception {
        String mics = a.getAudioDeviceList(0);
        // Each device name must appear followed by CRLF, so A, B and C are matched as whole list
        // entries.
        assertTrue(mics, mics.contains("A\r\n") && mics.contains("B\r\n") && mics.contains("C\r\n"));
        assertFalse(a.setAudioDevice(1, "No Such Card"));
        assertTrue(b.setAudioDeviceEx(1, "C", 0));
        assertEquals("C", b.getAudioDevice(1));
        // setVolume with 101 and setVolumeIn with -1 must both return false.
        assertFalse(b.setVolume(-1, 101));
        assertFalse(b.setVolumeIn(-1));

        assertTrue(a.call(-1, "bob"));
        Phones.event(b, "STATUS,1,8");
        assertTrue(b.accept(-1));
        Phones.event(a, "STATUS,1,9");
        Thread.sleep(2000);
        // GSM and Opus are left out unlicensed (SettingsApplier caps their classes): PCMU is used
        assertTrue(a.getRtpStat(1).contains("codec:PCMU"));
        assertTrue(Phones.hears("C", 440)); // bob's chosen speaker
        // Baseline level of bob's speaker C over 4000 samples, used for comparison after each
        // volume change.
        double loud = rms(Phones.speaker("C", 4000));

        assertTrue(b.setVolumeOut(10));
        assertEquals(10, b.getVolume(-1));
        Thread.sleep(1500);
        double soft = rms(Phones.speaker("C", 4000));
        // Volume 10 must bring the level below a third of the baseline; the message shows both
        // values.
        assertTrue(loud + " / " + soft, soft < loud / 3);

        assertTrue(a.setVolumeEx(-1, 100, 2)); // alice's microphone twice as loud
        assertEquals(100, a.getVolumeEx(-1, 2));
        Thread.sleep(1500);
        // Doubling alice's microphone gain must lift the level above 1.5 times the soft level.
        assertTrue(rms(Phones.speaker("C", 4000)) > soft * 1.5);
        // speaker mode plays the call on the ring device
        assertTrue(b.setAudioDevice(2, "D"));
        assertTrue(b.setSpeakerMode(true));
        Thread.sleep(1500);
        assertTrue(Phones.hears("D", 440));
        assertTrue(a.hangup());
        Phones.event(b, "STATUS,1,10");
    }

    // The media path behind the licence caps: two RTP sessions with GSM, then Opus.
    @Test
    public void gsmAndOpusMediaCarryTheTone() throws Exception {
        PhoneEngine engine = new PhoneEngine();
        engine.libFolder = new java.io.File("target/native").getAbsolutePath();
        for (String codec : new String[] {"GSM", "opus"}) {
            // For each codec, two sessions on free local ports each send to the other's port,
            // using the static RTP payload type 3 for GSM and the dynamic type 96 for Opus. x uses
            // device A and y uses C, and afterwards C must carry 440 and A must carry 700.
            RtpSession x = new RtpSession(engine, 0), y = new RtpSession(engine, 0);
            x.setCodec(codec, codec.equals("GSM") ? 3 : 96);
            y.setCodec(codec, codec.equals("GSM") ? 3 : 96);
            Thread.sleep(500); // the Opus threads load the library
            x.remote = new java.net.InetSocketAddress("127.0.0.1", y.localPort());
            y.remote = new java.net.InetSocketAddress("127.0.0.1", x.localPort());
            x.start("A", "A");
            y.start("C", "C");
            Thread.sleep(2000);
            assertTrue(codec, Phones.hears("C", 440));
            assertTrue(codec, Phones.hears("A", 700));
            x.stop();
            y.stop();
        }
    }

    @Test
    public void opusStandInAndMissingLibrary() throws Exception {
        PhoneEngine engine = new PhoneEngine();
        engine.logLevel = 5;
        engine.libFolder = "/nonexistent";
        // With a folder that does not exist, loading fails off the calling thread. The loop waits
        // up to 100 × 50 ms = 5 s for opusFailed, and encode then yields 0 bytes.
        Opus missing = new Opus();
        missing.Init(engine, true, -109);
        for (int i = 0; i < 100 && !engine.opusFailed; i++) Thread.sleep(50);
        assertTrue(engine.opusFailed);
        assertEquals(0, missing.encode(new byte[320], 320, new byte[Opus.MAX_PACKET]));

        // The engine is reused, so the failure flag is reset by hand before the second load.
        engine.opusFailed = false;
        engine.libFolder = new java.io.File("target/native").getAbsolutePath();
        Opus enc = new Opus(), dec = new Opus();
        enc.Init(engine, true, -109);
        dec.Init(engine, false, -109);
        // The wait ends once opusLoadState reaches 2 or after 5 s, and an extra 300 ms follows;
        // the log lines become the message if loading failed.
        for (int i = 0; i < 100 && engine.opusLoadState != 2; i++) Thread.sleep(50);
        Thread.sleep(300);
        assertFalse(String.join("\n", engine.logLines), engine.opusFailed);
        // The tone has 8000 samples, exactly 50 frames of 160, and each frame is written low byte
        // first into 320 bytes.
        short[] tone = Phones.tone(1000, 8000);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] pcm = new byte[320], packet = new byte[Opus.MAX_PACKET], decoded = new byte[5760 * 2];
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < 160; i++) {
                pcm[2 * i] = (byte) tone[f * 160 + i];
                pcm[2 * i + 1] = (byte) (tone[f * 160 + i] >> 8);
            }
            int n = enc.encode(pcm, 320, packet);
            // Every encoded packet must be shorter than the 320-byte PCM frame, and decoding must
            // give back exactly 320 bytes.
            assertTrue(n > 0 && n < 320);
            int d = dec.decode(packet, n, decoded, 0);
            assertEquals(320, d);
            out.write(decoded, 0, d);
        }
        byte[] all = out.toByteArray();
        short[] s = new short[2000];
        // Only the last 4000 bytes, read as 2000 samples, are checked, and their power at 1000
        // must exceed 0.5.
        for (int i = 0; i < s.length; i++) s[i] = PcmSamples.readShort(all, all.length - 4000 + 2 * i, false);
        assertTrue(Phones.power(s, 1000) > 0.5);
        enc.Destroy();
        dec.Destroy();
    }
    // A downloaded Opus library is loaded only when its SHA-256 is the configured one.
    @Test
    public void downloadedOpusLibraryLoadsOnlyWithItsChecksum() throws Exception {
        // A local HTTP server serves the built library bytes. With no checksum configured the
        // download must be refused, and with the SHA-256 of those same bytes it must load and
        // encode.
        byte[] lib = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/native/libopx64.so"));
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> { x.sendResponseHeaders(200, lib.length); x.getResponseBody().write(lib); x.close(); });
        http.start();
        try {
            PhoneEngine engine = new PhoneEngine();
            engine.libDownloadUrl = "http://127.0.0.1:" + http.getAddress().getPort();
            // A fresh temporary folder holds no library, so each Init has to download it.
            engine.libFolder = java.nio.file.Files.createTempDirectory("qvlib").toString();
            Opus unchecked = new Opus();
            unchecked.Init(engine, true, -109);
            for (int i = 0; i < 100 && !engine.opusFailed; i++) Thread.sleep(50);
            assertTrue(engine.opusFailed);
            unchecked.Destroy();

            engine.opusFailed = false;
            // Formatting a positive BigInteger with %064x gives the 64-digit lower-case hex
            // digest, keeping any leading zeros.
            engine.libDownloadSha256 = String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(lib)));
            Opus checked = new Opus();
            checked.Init(engine, true, -109);
            for (int i = 0; i < 100 && engine.opusLoadState != 2; i++) Thread.sleep(50);
            Thread.sleep(300);
            assertFalse(String.join("\n", engine.logLines), engine.opusFailed);
            assertTrue(checked.encode(new byte[320], 320, new byte[Opus.MAX_PACKET]) > 0);
            checked.Destroy();
        } finally {
            http.stop(0);
        }
    }
}
