/*
 * Runs one complete call between two phones on a local Kamailio: alice dials, bob reads the caller
 * identity and answers, each phone hears the other's test tone, and bob hangs up with a reason
 * that alice then reads back. Setup starts the server, the sound devices and then the two
 * registered phones; teardown stops the phones that exist, then the server.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CallTest {

    static Kamailio kam;
    static PhoneFacade a, b;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
        WindowTest.home();
        Phones.devices();
        a = Phones.phone(kam, "alice", "A");
        b = Phones.phone(kam, "bob", "B");
    }

    @AfterClass
    public static void down() throws Exception {
        if (a != null) a.stop(true);
        if (b != null) b.stop(true);
        kam.stop();
    }

    @Test
    public void callAnswerHearAndHangUp() throws Exception {
        assertTrue(a.call(-1, "bob"));
        Phones.event(b, "STATUS,1,8,Incoming call from alice");
        Phones.event(a, "STATUS,1,7,Ringing");
        assertEquals("alice", b.getIncomingDisplay(-1));
        assertEquals("alice", b.getCallerId());
        assertTrue(b.getCallerId(1, 1).startsWith("sip:alice@"));
        assertTrue(b.accept(-1));
        Phones.event(a, "STATUS,1,9,Speaking");
        assertTrue(a.hasCallInSpeaking());
        assertEquals(1, b.getConnectedCallCount());
        assertEquals(9, a.getStatusId(1));
        assertEquals(a.getLine(a.getCallId(1)), 1);
        // Gives the stub speakers time to collect enough samples for Phones.hears.
        Thread.sleep(2500);
        assertTrue(Phones.hears("B", 440));
        assertTrue(Phones.hears("A", 1000));
        // Neither phone changes codec settings here, so the call uses PCMU.
        assertTrue(a.getRtpStat(1).contains("codec:PCMU"));
        assertTrue(a.isSpeaking());
        assertTrue(a.getVad().startsWith("level:") && !a.getVad().startsWith("level:0,"));
        assertFalse(a.isPeerVendorEndpoint(1)); // bob's User-Agent names no vendor

        // The text passed to hangup travels to alice as the reason in her status 10 event and in
        // getDiscReasonText.
        assertTrue(b.hangup(1, "bye now"));
        Phones.event(a, "STATUS,1,10,Call finished: bye now");
        assertEquals("bye now", a.getDiscReasonText(""));
        assertFalse(a.hasCallInProgress());
        assertTrue(a.getLastCallDetails().contains("sip:bob@"));
    }
}
