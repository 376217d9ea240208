/*
 * Exercises call control between three phones registered on one local Kamailio server: rejecting,
 * ignoring, forwarding, line selection, a second concurrent call, failed dialing and local
 * ringing. Setup starts the server, then the sound devices, then the phones, so every phone is
 * registered before a test runs; teardown stops the phones that were created and then the server.
 * The tests share the three phones, so calls are ended and phones brought back to idle before a
 * test returns. Each step drives one phone and then waits with Phones.event for the expected text
 * in another phone's poll queue, which keeps the asynchronous SIP exchange in order.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CallControlTest {

    static Kamailio kam;
    static PhoneFacade a, b, c;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
        WindowTest.home();
        Phones.devices();
        a = Phones.phone(kam, "alice", "A");
        // Bob's phone turns PCMU off, so calls with bob settle on PCMA, as the RTP statistics
        // check in linesStatesPcmaAndVoiceActivity expects.
        b = Phones.phone(kam, "bob", "B", "use_pcmu=0");
        // With a single line, carol cannot place a second call while one is active, as checked
        // near the end of linesStatesPcmaAndVoiceActivity.
        c = Phones.phone(kam, "carol", "D", "maxlines=1");
    }

    @AfterClass
    public static void down() throws Exception {
        // A phone is null when setup failed before creating it, so only the phones that exist are
        // stopped.
        for (PhoneFacade f : new PhoneFacade[] {a, b, c}) if (f != null) f.stop(true);
        kam.stop();
    }

    /**
     * Waits until the phone has no call, then polls once to drain its leftover events, so a later
     * Phones.event cannot match stale text from an earlier call.
     */
    static void idle(PhoneFacade f) throws Exception {
        SdkTest.waitUntil(() -> !f.hasCallInProgress());
        f.poll();
    }

    @Test
    public void takeRejectIgnoreForward() throws Exception {
        assertTrue(a.callWithFlags(-1, "bob", 0));
        Phones.event(b, "STATUS,1,8");
        // A plain reject reaches the caller as 486 Busy Here.
        assertTrue(b.reject(-1));
        Phones.event(a, "Call finished: 486 Busy Here");
        idle(a);

        assertTrue(a.callAlt(-1, "bob", true));
        Phones.event(b, "STATUS,1,8");
        // The reason given to rejectEx shows up in the caller's 603 status text.
        assertTrue(b.rejectEx(-1, "Not now"));
        Phones.event(a, "Call finished: 603 Not now");
        idle(a);

        assertTrue(a.callEx(-1, "bob", 0));
        Phones.event(b, "STATUS,1,8");
        // Ignoring only silences the call: bob stays ringing (8) and alice stays at 7, so alice
        // has to cancel by hanging up, and both sides then report Cancelled.
        assertTrue(b.ignoreCall(-1));
        Thread.sleep(300);
        assertEquals(8, b.getLineStatus(1)); // still ringing here, nothing answered
        assertEquals(7, a.getLineStatus(1));
        assertTrue(a.hangup(1));
        Phones.event(b, "Call finished: Cancelled");
        Phones.event(a, "Call finished: Cancelled");
        idle(a);
        idle(b);

        assertTrue(a.call(-1, "bob"));
        Phones.event(b, "STATUS,1,8");
        // Forwarding sends the ringing call on to carol, who sees it as coming from alice.
        assertTrue(b.forwardCall(-1, "carol"));
        Phones.event(c, "Incoming call from alice");
        assertFalse(c.acceptStrict(2));
        assertTrue(c.acceptStrict(1));
        Phones.event(a, "STATUS,1,9,Speaking");
        assertTrue(a.hangup());
        Phones.event(c, "Call finished: Remote hangup");
        idle(a);
        idle(c);
    }

    @Test
    public void linesStatesPcmaAndVoiceActivity() throws Exception {
        assertTrue(a.setLine(2));
        assertEquals(2, a.getLine());
        assertTrue(a.call(-1, "bob"));
        Phones.event(b, "STATUS,1,8");
        assertTrue(b.accept(1));
        Phones.event(a, "STATUS,2,9,Speaking");
        assertEquals(2, a.getLine(a.getCallId(2)));
        assertTrue(a.getLineDetails(2).contains("peer:sip:bob@"));
        assertEquals("Speaking", a.getLineStatusText(2));
        assertEquals(1, a.getCallState());
        // Lets audio flow long enough that each speaker file holds the 2000 or more samples
        // Phones.hears needs.
        Thread.sleep(2500);
        assertTrue(a.getRtpStat(2).contains("codec:PCMA")); // bob has no PCMU
        assertTrue(Phones.hears("B", 440));
        assertTrue(Phones.hears("A", 1000));

        // Named lines map to line numbers: "work" and "home" give different numbers, and selecting
        // "work" again gives the same number back.
        assertTrue(a.setLineEx("work"));
        int work = a.getLine();
        assertTrue(a.setLineEx("home"));
        assertNotEquals(work, a.getLine());
        assertTrue(a.setLineEx("work"));
        assertEquals(work, a.getLine());

        // a second call, from carol, whose microphone is silent
        assertTrue(c.call(-1, "alice"));
        // The line for carol's call is not fixed, so its number is parsed from the STATUS event in
        // all the text Phones.event read.
        String ev = Phones.event(a, "Incoming call from carol");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("STATUS,(\\d),8,Incoming call from carol").matcher(ev);
        assertTrue(m.find());
        int ln = Integer.parseInt(m.group(1));
        assertTrue(a.accept(ln));
        Phones.event(c, "STATUS,1,9");
        assertEquals(2, a.getConnectedCallCount());
        assertEquals(2, a.getHiddenLine()); // the call on line 2 is not the current line
        Thread.sleep(500);
        // Carol's device D has a silent microphone, so her voice activity reports level 0.
        assertFalse(c.isSpeaking());
        assertTrue(c.getVad().startsWith("level:0,"));
        assertFalse(c.call(-1, "bob")); // carol's only line is busy
        assertTrue(c.hangup());
        assertTrue(a.hangup(2));
        idle(a);
        idle(b);
        idle(c);
        // Alice hangs up bob's call after carol's, so the last call details name bob.
        assertTrue(a.getLastCallDetails().contains("sip:bob@"));
    }

    @Test
    public void mistakesAndRinging() throws Exception {
        // An empty target is refused at once, while an unknown user is accepted locally and fails
        // later with the server's 404.
        assertFalse(a.call(-1, ""));
        assertTrue(a.call(-1, "nobody"));
        Phones.event(a, "Call finished: 404 Not Found");
        assertEquals("404 Not Found", a.getDiscReasonText(""));
        idle(a);

        assertTrue(c.startRing(1));
        Thread.sleep(1200);
        assertTrue(c.stopRing(1));
        Thread.sleep(200);
        // Ringing on carol's silent device D must leave a 425 Hz tone in the last 8000 samples
        // (one second at 8 kHz) of her speaker file.
        assertTrue(Phones.power(Phones.speaker("D", 8000), 425) > 0.3);
    }
}
