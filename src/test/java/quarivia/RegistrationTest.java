/*
 * Registers one shared phone against a local SIP server that is built once for the class, with
 * user.home pointed at a fresh directory. One test covers a successful registration, its refresh,
 * NAT keep-alives and unregistering. The other covers a wrong password, an empty server and a
 * server that never answers. Both tests use the same facade f, so each starts by calling register
 * with its own account.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegistrationTest {

    static Kamailio kam;
    static PhoneFacade f;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
        WindowTest.home();
        f = new PhoneFacade();
        assertTrue(f.initAndStart());
    }

    @AfterClass
    public static void down() throws Exception {
        // Stops only when setup got as far as building a stack, so a failed setup does not throw a
        // second time here.
        if (f != null && f.stack != null) f.stop(true);
        if (kam != null) kam.stop();
    }

    /**
     * Delegates to SdkTest.waitUntil, which polls up to 100 times, 50 ms apart (about 5 s), before
     * asserting.
     */
    static void waitUntil(java.util.function.BooleanSupplier c) throws Exception {
        SdkTest.waitUntil(c);
    }

    @Test
    public void registerAndUnregister() throws Exception {
        assertTrue(f.register("alice", kam.server(), "pw_alice", false));
        waitUntil(() -> f.isRegistered());
        assertEquals(3, f.getStatusId(-1));
        assertEquals(3, f.getOnlineState());
        assertFalse(f.needRatingRequest()); // not the vendor's server
        assertEquals("Registered", f.getStatusText(-1));
        assertTrue(f.isOnline());
        assertTrue(f.isRegisteredState());
        // After a successful registration, getRegisteredState reports 2, while getStatusId reports
        // 3.
        assertEquals(2, f.getRegisteredState());
        assertTrue(f.poll().contains("STATUS,0,3,Registered"));
        String loc = kam.locations();
        assertTrue(loc, loc.contains("alice") && loc.contains(f.getAddress()));
        assertEquals("sip:alice@" + kam.server(), f.getMySipUri(false));
        assertFalse(f.isVendorServer());
        assertTrue(f.getGlobalStatus().contains("registered: true"));

        // the registration is refreshed before it runs out
        assertTrue(f.setParameter("registerinterval", 10));
        assertTrue(f.register());
        int cseq = f.stack.mainthread.account.cseq;
        Thread.sleep(6500);
        assertTrue(f.stack.mainthread.account.cseq > cseq);
        assertTrue(f.isRegistered());

        assertTrue(f.natKeepAlive(""));
        assertTrue(f.natKeepAlive("OPTIONS"));

        assertTrue(f.unregister());
        // After unregistering, the state becomes 4 and the server's location table no longer lists
        // alice.
        waitUntil(() -> f.getRegisteredState() == 4);
        assertFalse(kam.locations().contains("alice"));
        assertFalse(f.isRegistered());
    }

    @Test
    public void wrongPasswordEmptyServerAndNoAnswer() throws Exception {
        assertTrue(f.register("bob", kam.server(), "wrong", false));
        waitUntil(() -> f.getRegisteredState() == 3);
        // A rejected password leaves state 3, with the server's status line as the failure reason.
        assertEquals("401 Unauthorized", f.getRegFailReason(true));
        assertFalse(f.isRegistered());
        assertEquals(4, f.getStatusId(-1));

        // An empty server address is refused at once, without starting a registration.
        assertFalse(f.register("bob", "", "pw_bob", false));

        int silent = Kamailio.freePort();
        // Sets the interval on the stack's settings object directly rather than through
        // setParameter.
        f.stack.common.registerInterval = 3600;
        assertTrue(f.register("bob", "127.0.0.1:" + silent, "pw_bob", false));
        Thread.sleep(200);
        assertEquals(1, f.getRegisteredState());
        // Waits up to 80 × 500 ms = 40 s while the state stays 1 (pending), then expects 3 with a
        // timeout reason.
        for (int i = 0; i < 80 && f.getRegisteredState() == 1; i++) Thread.sleep(500);
        assertEquals(3, f.getRegisteredState());
        assertTrue(f.getRegFailReason(false).contains("timeout"));
    }
}
