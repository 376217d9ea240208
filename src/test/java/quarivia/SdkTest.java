/*
 * Walks the facade through its lifecycle: init, start, stop, restart, the async stop, restart and
 * reinit paths, and shutdown. It checks that the stack object survives while its main thread comes
 * and goes. A second test covers parameters, line parameters, log levels with draining, polled
 * events, and the working directories. alive and waitUntil are shared helpers that other test
 * classes call.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class SdkTest {

    /**
     * A stack counts as alive only when its main thread exists and is still running.
     */
    static boolean alive(PhoneStack s) {
        return s.mainthread != null && s.mainthread.isAlive();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more, so a timeout fails
     * the test instead of returning quietly.
     */
    static void waitUntil(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(c.getAsBoolean());
    }

    @Test
    public void lifecycle() throws Exception {
        WindowTest.home();
        PhoneFacade f = PhoneFacade.getInstance();
        assertSame(f, PhoneFacade.getInstance());
        assertEquals("Not Initialized", f.getStatusText(-1));
        assertEquals("Unknown", f.getVersion());
        assertTrue(f.initStack());
        PhoneStack stack = f.stack;
        PhoneEngine core = f.core;
        // A second initStack still returns true and keeps the same stack and core.
        assertTrue(f.initStack());
        assertSame(stack, f.stack);
        assertSame(core, f.getCore());
        assertSame(stack, PhoneFacade.getStack());

        assertTrue(f.initAndStart());
        assertSame(stack, f.stack);
        assertEquals(2, stack.modulestatus);
        assertTrue(alive(stack));
        // The version reads "Unknown" before start and "1.0" after it.
        assertEquals("1.0", f.getVersion());
        assertEquals("Started", f.getStatusText(-1));
        assertEquals(1, f.getStatusId(-1));

        f.stop(true);
        // stop(true) drops the core to null but keeps the stack, which can be started again below.
        assertNull(f.core);
        assertTrue(f.waitForStack());
        assertFalse(alive(stack));
        assertEquals(0, f.getStatusId(-1));

        assertTrue(f.startStack());
        assertTrue(alive(stack));
        assertTrue(f.restart());
        assertTrue(alive(stack));

        // stopAsync must still stop the main thread after core was dropped.
        f.stopAsync(); // after stop(), which dropped core
        waitUntil(() -> !alive(stack));
        assertTrue(f.waitForStack(1000));

        f.restartAsync();
        waitUntil(() -> alive(stack));

        // modulestatus is forced to 5 by hand; reinitAsync must bring it back to 2 with a live
        // thread.
        stack.modulestatus = 5;
        f.reinitAsync();
        waitUntil(() -> stack.modulestatus == 2 && alive(stack));
        assertFalse(f.waitForStack(200)); // still running: the wait times out

        f.mightStop();
        f.notifyState();
        // notifyState queues EVENT,14 for poll to return.
        assertTrue(f.poll().contains("EVENT,14"));

        f.shutdownAsync();
        // shutdownAsync stops the thread and marks the shared settings as exiting.
        waitUntil(() -> !alive(stack) && stack.common.exiting);
    }

    @Test
    public void parametersLogsAndEvents() throws Exception {
        WindowTest.home();
        PhoneFacade f = new PhoneFacade();
        assertEquals("", f.getLogs());
        assertTrue(f.initAndStart());
        assertTrue(f.setParameter("serveraddress", "pbx.example.test"));
        assertTrue(f.setParameter("registerinterval", 120));
        assertTrue(f.setParameter("calltimeout", 5000L));
        assertTrue(f.setParameter("autoaccept", true));
        assertFalse(f.setParameter("", "x"));
        // Lines may end in CRLF or LF, spaces around "=" are trimmed, and a line without "=" is
        // skipped while the call still returns true.
        assertTrue(f.setParameters("a1=x\r\nb1 = y\nbad line"));
        assertEquals("pbx.example.test", f.getParameter("serveraddress"));
        // Keys are looked up without regard to case.
        assertEquals("120", f.getParameter("REGISTERINTERVAL"));
        assertEquals(5000L, f.core.callTimeout);
        assertEquals("true", f.getParameter("autoaccept"));
        assertEquals("y", f.getParameter("b1"));
        // An unknown key yields an empty string, not null.
        assertEquals("", f.getParameter("nosuchkey"));
        assertTrue(f.setLineParameter(2, "k", "v", 0));
        assertEquals("v", f.getLineParameter(2, "k"));
        assertEquals("", f.getLineParameter(1, "k"));

        assertTrue(f.setLogLevel(2));
        f.getLogs();
        assertTrue(f.addLog("hello one"));
        assertTrue(f.addLog(2, "hello two"));
        // At log level 2, entries of level 5 are refused.
        assertFalse(f.addLog(5, "too verbose"));
        String logs = f.getLogs();
        assertTrue(logs.contains("hello one") && logs.contains("hello two") && !logs.contains("too verbose"));
        // Reading the logs drains them, so a second read is empty.
        assertEquals("", f.getLogs());

        assertEquals("", f.poll());
        // poll has just returned empty, so pollSync must wait for this delayed notify to return
        // EVENT,14.
        new Thread(() -> { PhoneEngine.sleepMs(300); f.notifyState(); }).start();
        assertTrue(f.pollSync().contains("EVENT,14"));
        f.notifyState();
        assertTrue(f.pollAlt().contains("EVENT,14"));

        assertEquals(f.core.workDir, f.getWorkdir());
        // The working directory lies under user.home, which WindowTest.home repointed.
        assertTrue(f.getWorkdir().startsWith(System.getProperty("user.home")));
        assertTrue(new java.io.File(f.getBindir()).isDirectory());
        assertEquals(f.core.dataDir, f.getAltWorkdir());
        assertEquals(0, f.isEncrypted());
        f.stop(true);
    }
}
