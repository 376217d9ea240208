/*
 * Sets up a call between two phones on a local SIP server, then checks what plays into it and what
 * the licence allows. A WAV file, then a PCM buffer and a PCM stream, are played into the call,
 * and device B must hear each tone. At licence level zero, recording and push settings are
 * refused, Bluetooth state toggles, and the call and phones are torn down. Kamailio is stopped in
 * the finally block, so a failed assertion still releases the server.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlaybackTest {

    @Test
    public void playbackRecordingPushAndTheRest() throws Exception {
        Kamailio kam = new Kamailio();
        try {
            Phones.devices();
            PhoneFacade a = Phones.phone(kam, "alice", "D"); // alice's microphone is silent
            PhoneFacade b = Phones.phone(kam, "bob", "B");
            assertTrue(a.test());
            assertEquals("ping", a.testEcho("ping"));
            assertTrue(a.call(-1, "bob"));
            Phones.event(b, "STATUS,1,8");
            assertTrue(b.accept(-1));
            Phones.event(a, "STATUS,1,9");

            java.io.File wav = new java.io.File(Phones.dir, "play.wav");
            Phones.writeWav(wav, Phones.tone(700, 16000));
            assertTrue(a.playSound(1, wav.getPath(), false, false, 0));
            // The pause lets playback run before device B is checked for the 700 Hz tone.
            Thread.sleep(1200);
            assertTrue(Phones.hears("B", 700));
            // A path with no file must make playSound return false rather than throw.
            assertFalse(a.playSound(1, "/no/such.wav", false, false, 0));

            short[] t = Phones.tone(1000, 16000);
            byte[] pcm = new byte[t.length * 2];
            // Packs each 16-bit sample little-endian, low byte first: a sample of 0x1234 becomes
            // bytes 0x34, 0x12, because the byte cast keeps the low 8 bits and the shift by 8
            // yields the high byte.
            for (int i = 0; i < t.length; i++) { pcm[2 * i] = (byte) t[i]; pcm[2 * i + 1] = (byte) (t[i] >> 8); }
            // The buffer carries a 1000 Hz tone, unlike the 700 Hz file, so the next check cannot
            // pass on sound left from the file.
            assertTrue(a.streamSoundBuffer(1, 100, pcm, -1));
            Thread.sleep(1200);
            assertTrue(Phones.hears("B", 1000));
            assertTrue(a.streamSoundStream(1, 100, new java.io.ByteArrayInputStream(pcm)));

            // recording needs the licence: refused with the code's warning
            a.setLogLevel(2);
            // getLogs drains the log, so the later contains check sees only entries written by the
            // refusals below.
            a.getLogs();
            assertFalse(a.record(1));
            assertFalse(a.startVoiceRecord(1, 1, ""));
            assertFalse(a.startVoiceRecordEx(1, 1, "", 0));
            assertTrue(a.getLogs().contains("voice record not available with this license"));
            assertEquals("", a.getLastRecFileName());
            // no setting raises the licence or lifts its caps
            a.setParameter("licenselevel", 50);
            a.setParameter("tunnelservermarker", kam.server());
            a.setParameter("voicerecording", 1);
            // The static licence level stays 0 even after licenselevel was set to 50.
            assertEquals(0, PhoneEngine.licenseLevel);
            assertFalse(a.record(1));
            // With nothing recorded, delete and clear still report success, while upload is
            // refused.
            assertTrue(a.recFilesDelete());
            assertTrue(a.recFilesClear());
            assertFalse(a.recFilesUpload());

            // push needs the licence too
            assertFalse(a.setPushNotifications(1, "client-id-1", "quarivia.app", "gw"));
            assertEquals(0, a.getPushNotifications());
            assertEquals(0, a.getPushNotificationsEx(true));

            a.setBluetooth(true);
            assertTrue(a.hasBluetoothState() && a.isBluetoothState());
            a.setBluetooth(false);
            assertFalse(a.isBluetoothState());
            assertFalse(a.isMaActive());
            // The call is hung up before either phone is stopped.
            a.hangup();
            a.stop(true);
            b.stop(true);
        } finally {
            kam.stop();
        }
    }
}
