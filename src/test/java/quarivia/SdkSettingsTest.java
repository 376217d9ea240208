/*
 * Checks that settings changed on a running phone take effect, that a configured phone registers
 * again through start, restart and repeated reinit without duplicating listeners, writer threads
 * or timer ticks, that saved settings return on the next start, and that network checks pause
 * while the phone is idle. Each test first points user.home at a fresh temporary directory through
 * WindowTest.home.
 */
package quarivia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;

public class SdkSettingsTest {

    // A setting given after start acts through the applier's own key, as on the command line.
    @Test
    public void settingsGivenAfterStartTakeEffect() throws Exception {
        WindowTest.home();
        PhoneFacade f = SettingsTest.start();
        // Points the server at an unused port; USSD is refused until ims3gpp_ussd is set, and
        // after that sendUssd returns true even though nothing listens.
        assertTrue(f.setParameter("serveraddress", "127.0.0.1:" + Kamailio.freePort()));
        assertFalse(f.sendUssd(-1, "bob", "*100#"));
        assertTrue(f.setParameter("ims3gpp_ussd", 1));
        assertTrue(f.sendUssd(-1, "bob", "*100#"));

        // Port 0 binds any free port; the handler answers 200 with a length of -1, which
        // HttpServer treats as no body.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        http.start();
        try {
            // Remote saving fails until http_addr is set; setParameters takes CRLF-separated
            // key=value lines.
            assertFalse(f.saveFileRemote("cfg", "a=1"));
            assertTrue(f.setParameters("http_addr=http://127.0.0.1:" + http.getAddress().getPort() + "/files\r\nloglevel=1"));
            assertTrue(f.saveFileRemote("cfg", "a=1"));
        } finally {
            http.stop(0);
            f.stop(true);
        }
    }

    /**
     * Waits until a main thread other than old exists and the registered state is 2; passing null
     * accepts the first thread. The new thread is returned so the next call can compare against
     * it.
     */
    static MainThread restarted(PhoneFacade f, MainThread old) throws Exception {
        SdkTest.waitUntil(() -> f.stack.mainthread != old && f.getRegisteredState() == 2);
        return f.stack.mainthread;
    }

    // A configured phone registers on start, restart and reinit; reinit adds nothing twice;
    // saved settings come back in the next start.
    @Test
    public void configuredPhoneRegistersAndItsSettingsAreSaved() throws Exception {
        Kamailio kam = new Kamailio();
        try {
            WindowTest.home();
            PhoneFacade f = new PhoneFacade();
            assertTrue(f.initStack());
            f.setParameters("serveraddress=" + kam.server() + "\r\nusername=zed\r\npassword=pw_zed");
            assertTrue(f.startStack());
            MainThread t = restarted(f, null);
            assertTrue(f.restart());
            t = restarted(f, t);
            PhoneStack stack = f.stack;
            for (int i = 0; i < 2; i++) {
                f.reinitAsync();
                t = restarted(f, t);
            }
            // After two reinits, the call button must still have exactly one listener.
            assertEquals(1, stack.callbutton.getActionListeners().length);
            Thread.sleep(1000);
            // Exactly one thread named quarivia-cmd46 may remain after the restarts.
            long writers = Thread.getAllStackTraces().keySet().stream().filter(x -> x.getName().equals("quarivia-cmd46")).count();
            assertEquals(1, writers);
            int ticks = stack.ticks;
            Thread.sleep(1000);
            // Fewer than 15 ticks in one second shows that no extra timers were left running by
            // the reinits.
            assertTrue(stack.ticks - ticks < 15);

            f.saveSettings();
            f.stop(true);
            PhoneFacade g = new PhoneFacade();
            assertTrue(g.initAndStart());
            // A new facade reads the saved username back and then registers with it.
            assertEquals("zed", g.getParameter("username"));
            restarted(g, null);
            g.stop(true);
        } finally {
            kam.stop();
        }
    }

    // networkchecks turns the network check on; an idle phone pauses it until it is active again.
    @Test
    public void networkChecksRunAndPauseWhileIdle() throws Exception {
        WindowTest.home();
        PhoneFacade f = SettingsTest.start("networkchecks=1");
        // The check has run once lastCheckTime is set; setIdle(true) must suspend the engine and
        // setIdle(false) resume it.
        SdkTest.waitUntil(() -> f.core.lastCheckTime > 0);
        assertTrue(f.setIdle(true));
        assertTrue(f.core.isSuspended());
        assertTrue(f.setIdle(false));
        assertFalse(f.core.isSuspended());
        f.stop(true);
    }
}
