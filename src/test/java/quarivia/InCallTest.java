package quarivia;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InCallTest {

    static Kamailio kam;
    static PhoneFacade a, b, c;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
        Phones.devices();
        a = Phones.phone(kam, "alice", "A");
        b = Phones.phone(kam, "bob", "B");
        c = Phones.phone(kam, "carol", "C");
    }

    @AfterClass
    public static void down() throws Exception {
        for (PhoneFacade f : new PhoneFacade[] {a, b, c}) f.stop(true);
        kam.stop();
    }

    @After
    public void hangUpAll() throws Exception {
        for (PhoneFacade f : new PhoneFacade[] {a, b, c}) {
            // Lines without a call are hung up too; the results are not checked.
            for (int l = 1; l <= 4; l++) f.hangup(l);
        }
        for (PhoneFacade f : new PhoneFacade[] {a, b, c}) {
            SdkTest.waitUntil(() -> !f.hasCallInProgress());
            f.setLine(1);
            f.poll();
        }
    }

    // alice calls bob, who answers
    static void connect() throws Exception {
        assertTrue(a.call(1, "bob"));
        Phones.event(b, "STATUS,1,8");
        assertTrue(b.accept(1));
        Phones.event(a, "STATUS,1,9");
    }

    /**
     * The file grows while the speaker plays, so a size that stays put means no audio is arriving.
     */
    static long speakerBytes(String dev) throws Exception {
        return new java.io.File(Phones.dir, dev + "-out.wav").length();
    }

    /**
     * Root mean square of the last 1600 samples (0.2 s at 8 kHz); a steady sine of amplitude 8000
     * gives about 5657, silence 0, and the max guards an empty file.
     */
    static double level(String dev) throws Exception {
        short[] s = Phones.speaker(dev, 1600);
        double sum = 0;
        for (short v : s) sum += (double) v * v;
        return Math.sqrt(sum / Math.max(1, s.length));
    }

    @Test
    public void holdAndMute() throws Exception {
        assertFalse(a.holdCall(1, true)); // no call yet
        connect();
        assertTrue(a.holdCall(1, true));
        Phones.event(b, "HOLD,1,2");
        assertEquals(1, a.isOnHold(1));
        assertEquals(2, b.isOnHold(1));
        Thread.sleep(600);
        // Measures how much bob's speaker file grows over 600 ms while the call is held.
        long size = speakerBytes("B");
        Thread.sleep(600);
        assertTrue("no sound while held", speakerBytes("B") - size < 1000);
        assertTrue(a.toggleHold(1));
        Phones.event(b, "HOLD,1,0");
        Thread.sleep(1200);
        assertTrue(Phones.hears("B", 440));

        assertTrue(a.mute(1, true));
        assertEquals(1, a.isMuted(1));
        Thread.sleep(800);
        // With alice's microphone muted bob's level drops below 50; unmuting brings the 440 Hz
        // tone back above 1000.
        assertTrue(level("B") < 50);
        assertTrue(a.muteEx(1, false, 1));
        Thread.sleep(800);
        assertTrue(level("B") > 1000);
        assertTrue(a.muteWithLevel(1, true, 2)); // alice's speaker
        assertEquals(2, a.isMuted(1));
        Thread.sleep(800);
        assertTrue(level("A") < 50);
    }

    @Test
    public void dtmfInfoHeadersSdpAndRtpExtensions() throws Exception {
        // Both the SDP field and the UUI are set before connect, so they go into the INVITE, where
        // bob reads them.
        a.setSdpField(-1, "a=x-note:hello", 1);
        assertTrue(a.setUui(-1, "abcd", 0));
        connect();
        assertEquals("hello", b.getSdpField(1, "a=x-note"));
        assertTrue(b.getLastRecInvite().startsWith("INVITE sip:bob@"));
        assertTrue(b.getLastRecInvite().contains("User-to-User: abcd"));
        assertTrue(a.getLastSentInvite().contains("User-to-User: abcd"));

        // Only the first and last of the three digits are awaited at bob.
        assertTrue(a.sendDtmf(1, "12#"));
        Phones.event(b, "DTMF,1,1");
        Phones.event(b, "DTMF,1,#");
        a.setParameter("dtmfmode", 1); // SIP INFO
        assertTrue(a.sendDtmf(1, "5"));
        Phones.event(b, "DTMF,1,5");
        a.getLogs();
        a.setLogLevel(3);
        assertTrue(a.sendDtmf(1, "x")); // invalid: DtmfTone logs it and plays '#'
        assertTrue(a.getLogs().contains("invalid dtmf: x"));

        assertTrue(a.setSipHeader(1, "X-Test: 42"));
        assertTrue(a.sendInfo(1, "hello there"));
        Phones.event(b, "INFO,1,hello there");
        assertEquals("42", b.getSipHeader(1, "X-Test"));
        assertTrue(b.getLastRecSipMessage("INFO").contains("X-Test: 42"));
        assertEquals("hello there", b.getSipMessage(1, 0, 2));

        // Bob reports the received extension id and value in hex.
        assertTrue(a.setRtpHeaderExtension(1, 0x1234, 0xcafebabe));
        Phones.event(b, "RTPEXT,1,1234,cafebabe");
        assertTrue(a.pttEd137(1, 1, 5));
        Phones.event(b, "RTPEXT,1,0167,01050000");

        assertFalse(a.addVideo(1, 0, 0)); // video is not available
        assertFalse(b.isIncomingVideo());

        // The nanosecond suffix gives a fresh Call-ID, so the wait matches the 200 for this
        // OPTIONS and not an earlier reply.
        String callId = "raw" + System.nanoTime();
        assertTrue(a.sendSip("OPTIONS sip:" + kam.server() + " SIP/2.0\r\nVia: SIP/2.0/UDP " + a.getAddress()
                + ";branch=z9hG4bKraw1;rport\r\nFrom: <sip:alice@" + kam.server() + ">;tag=r1\r\nTo: <sip:" + kam.server()
                + ">\r\nCall-ID: " + callId + "\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n"));
        SdkTest.waitUntil(() -> a.getLastRecSipMessage("200").contains(callId));
    }

    @Test
    public void transfer() throws Exception {
        // Transfer fails while alice has no call.
        assertFalse(a.transfer(1, "carol"));
        connect();
        assertTrue(a.transfer(1, "carol"));
        // Carol sees the new call coming from bob, the transferred party.
        Phones.event(c, "Incoming call from bob");
        assertTrue(c.accept(-1));
        // Alice's call ends as Transferred, and the same text read by Phones.event must also hold
        // the TRANSFER,1,200 OK report.
        String ev = Phones.event(a, "STATUS,1,10,Call finished: Transferred");
        assertTrue(ev, ev.contains("TRANSFER,1,200 OK"));
        // Once transferred, bob and carol are each left with exactly one connected call.
        SdkTest.waitUntil(() -> b.getConnectedCallCount() == 1 && c.getConnectedCallCount() == 1);
    }

    @Test
    public void conferenceWithTheCallOnHoldMeanwhile() throws Exception {
        connect();
        // The last argument keeps bob on hold while carol is called, which bob sees as HOLD,1,2
        // until the conference joins the calls.
        assertTrue(a.addToConferenceMode(1, "carol", true));
        Phones.event(b, "HOLD,1,2"); // bob waits on hold
        Phones.event(c, "Incoming call from alice");
        assertTrue(c.accept(-1));
        Phones.event(b, "HOLD,1,0");
        String ev = Phones.event(a, "CONFERENCE,2,1");
        assertTrue(ev, ev.contains("CONFERENCE,1,1"));
        assertFalse(a.addToConferenceWithId(3, "", false, 2)); // no call on line 3
    }

    @Test
    public void conference() throws Exception {
        connect();
        assertTrue(a.conference("carol"));
        Phones.event(c, "Incoming call from alice");
        assertTrue(c.accept(-1));
        Phones.event(a, "CONFERENCE,");
        // Gives the mix time to play, then takes the last 4000 samples (0.5 s at 8 kHz) from each
        // speaker.
        Thread.sleep(2500);
        short[] bob = Phones.speaker("B", 4000), carol = Phones.speaker("C", 4000);
        assertTrue(Phones.power(bob, 700) > 0.15 && Phones.power(bob, 440) > 0.15); // carol and alice
        assertTrue(Phones.power(carol, 1000) > 0.15 && Phones.power(carol, 440) > 0.15); // bob and alice
    }
}
