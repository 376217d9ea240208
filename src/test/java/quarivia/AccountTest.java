/*
 * Integration tests that drive one PhoneFacade against a local SIP server (kam). They cover the
 * credential and registration calls over TCP, re-registration after the server restarts,
 * keep-alives over SIP and HTTP, and several state setters. The facade is started once for the
 * class with a command line selecting transport 2. Both tests reuse it, so each test first points
 * it at the server again.
 */
package quarivia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AccountTest {

    static Kamailio kam;
    static PhoneFacade f;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
        WindowTest.home();
        QuariVia.commandline = "\r\ntransport=2\r\n"; // TLS: unlicensed it falls back to TCP
        f = new PhoneFacade();
        assertTrue(f.initAndStart());
    }

    @AfterClass
    public static void down() throws Exception {
        // stack can be null when start-up failed, so stop is called only when it exists.
        if (f != null && f.stack != null) f.stop(true);
        if (kam != null) kam.stop();
    }

    static void registered() throws Exception {
        // Waits until the state is 2 or 3, then requires 2, with the registration failure reason
        // as the assertion message.
        SdkTest.waitUntil(() -> f.getRegisteredState() == 2 || f.getRegisteredState() == 3);
        assertEquals(f.getRegFailReason(true), 2, f.getRegisteredState());
    }

    @Test
    public void credentialsOverTcp() throws Exception {
        f.stack.SetFieldServer(kam.server(), true);
        assertTrue(f.setCredentials("carol", "pw_carol", ""));
        // credentialsChanged compares against the stored pair: the same user and password gives
        // false, and a different password gives true.
        assertFalse(f.credentialsChanged("carol", "pw_carol"));
        assertTrue(f.credentialsChanged("carol", "other"));
        assertTrue(f.register());
        registered();
        // A registration over TCP shows up in the server's location records with transport=tcp.
        assertTrue(kam.locations().contains("transport=tcp"));

        // the digest hash instead of the password, with an auth name and a proxy
        String ha1 = SipMessage.md5Hex("dave:127.0.0.1:pw_dave");
        assertTrue(f.setCredentialsMd5("dave", "dave", "", ha1));
        assertTrue(f.register());
        registered();
        assertTrue(f.registerWithProxy("erin", kam.server(), "pw_erin", "erin", kam.server(), false));
        registered();
        assertTrue(f.setCredentialsEx("frank", "pw_frank", "frank", "127.0.0.1", "work"));
        assertTrue(f.register());
        registered();
        assertEquals("Registered", f.getProfileStatusText("work"));
        // registerEx takes the user and password inside a single sip: URI of the form
        // user:password@server.
        assertTrue(f.registerEx("sip:gina:pw_gina@" + kam.server()));
        registered();
        assertTrue(kam.locations().contains("gina"));

        // newUser sets the username and empties the password; clearCredentials then empties the
        // username as well.
        assertTrue(f.newUser("ivy"));
        assertEquals("ivy", f.stack.GetFieldUsername());
        assertEquals("", f.stack.GetFieldPwd());
        assertTrue(f.clearCredentials());
        assertEquals("", f.stack.GetFieldUsername());
        // Parameters set by name take effect only once applyCredentials is called.
        f.setParameter("username", "gina");
        f.setParameter("password", "pw_gina");
        assertTrue(f.applyCredentials());
        assertEquals("gina", f.stack.GetFieldUsername());
    }

    @Test
    public void keepAliveAndServerComesBack() throws Exception {
        f.stack.SetFieldServer(kam.server(), true);
        f.setCredentials("jack", "pw_jack", "");
        assertTrue(f.register());
        registered();
        // A restarted server has lost its location records, so jack stays absent until
        // checkConnection makes the facade register again.
        kam.stop();
        kam.start();
        assertFalse(kam.locations().contains("jack"));
        f.checkConnection();
        registered();
        assertTrue(kam.locations().contains("jack"));

        assertTrue(f.stack.common.sendKeepAlive(false));
        assertFalse(f.sendKeepAlive()); // no HTTP server configured
        // A throwaway HTTP server on a free port answers 200 with no body, which lets the facade's
        // keep-alive succeed.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        http.start();
        PhoneEngine.httpServerAddress = "127.0.0.1:" + http.getAddress().getPort();
        assertTrue(f.sendKeepAlive());
        http.stop(0);

        assertTrue(f.setIdle(true));
        assertTrue(f.isIdle());
        assertEquals(0, f.getShouldReset());
        // After setting net1 and then net2, the reset counter reads 1 and shouldResetBeforeCall
        // reports it.
        assertTrue(f.setSsid("net1"));
        assertTrue(f.setSsid("net2"));
        assertEquals(1, f.getShouldReset());
        assertTrue(f.shouldResetBeforeCall());
        assertFalse(f.setSslContext(javax.net.ssl.SSLContext.getDefault())); // unlicensed
        assertTrue(f.getMac().length() == 0 || f.getMac().matches("([0-9A-F]{2}:)+[0-9A-F]{2}"));
        assertEquals(f.getDeviceId(), f.getDeviceId());

        // After noUnregister, stop leaves the registration on the server, so jack is still listed.
        f.noUnregister();
        f.stop(true);
        assertTrue(kam.locations().contains("jack"));
    }
}
