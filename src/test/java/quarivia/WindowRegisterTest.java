/*
 * Starts the window with credentials and checks that it registers by itself and that stop then
 * destroy remove its registration from the server.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class WindowRegisterTest {

    @Test
    public void windowRegistersByItselfAndUnregistersWhenClosed() throws Exception {
        Kamailio kam = new Kamailio();
        try {
            WindowTest.home();
            QuariVia qv = WindowTest.startWindow("serveraddress=" + kam.server(), "username=kate", "password=pw_kate");
            // Given credentials, auto_register is 1.
            assertEquals(1, qv.auto_register);
            SdkTest.waitUntil(() -> qv.label5.getText().equals("Registered"));
            assertTrue(kam.locations().contains("kate"));
            qv.stop();
            qv.destroy(); // what closing the window does before the program exits
            assertFalse(kam.locations().contains("kate"));
        } finally {
            kam.stop();
        }
    }
}
