package quarivia;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;
import org.junit.Test;

public class WindowCallTest {

    @Test
    public void windowCallsAndAnswers() throws Exception {
        Kamailio kam = new Kamailio();
        try {
            WindowTest.home();
            Phones.devices();
            PhoneFacade alice = Phones.phone(kam, "alice", "A");
            QuariVia qv = WindowTest.startWindow("serveraddress=" + kam.server(), "username=bob", "password=pw_bob",
                    "audiodevicein=B", "audiodeviceout=B", "callto=alice", "autocall=true");
            // the sliders set the volumes; stored volumes come back to them
            SwingUtilities.invokeAndWait(() -> qv.jSlider1.setValue(20));
            assertEquals(20, qv.common.volumeOut);
            qv.common.putStored("volumein", "70");
            qv.LoadVolumeSettings(false);
            assertEquals(70, qv.jSlider2.getValue());
            assertEquals(70, qv.common.volumeIn);
            // autocall: it calls the call-to field once registered
            Phones.event(alice, "Incoming call from bob");
            assertTrue(alice.reject(-1));
            SdkTest.waitUntil(() -> qv.label5.getText().startsWith("Call finished: 486"));

            // the Call control calls the call-to field; the status follows the call
            SwingUtilities.invokeAndWait(() -> qv.callbutton.doClick());
            Phones.event(alice, "Incoming call from bob");
            assertTrue(alice.accept(-1));
            SdkTest.waitUntil(() -> qv.label5.getText().equals("Speaking"));
            SwingUtilities.invokeAndWait(() -> qv.hangupbutton.doClick());
            Phones.event(alice, "Call finished: Remote hangup");

            // an incoming call is answered with the Call control
            alice.poll();
            assertTrue(alice.call(-1, "bob"));
            SdkTest.waitUntil(() -> qv.label5.getText().equals("Incoming call from alice"));
            SwingUtilities.invokeAndWait(() -> qv.callbutton.doClick());
            Phones.event(alice, "Speaking");
            // the dial pad sends DTMF during a call and types into the call-to field otherwise
            SwingUtilities.invokeAndWait(() -> qv.jButton5.doClick());
            Phones.event(alice, "DTMF,1,5");
            assertTrue(alice.hangup());
            SdkTest.waitUntil(() -> qv.label5.getText().equals("Call finished: Remote hangup"));
            SwingUtilities.invokeAndWait(() -> qv.jButton12.doClick());
            assertEquals("alice#", qv.GetFieldCallto());
            alice.stop(true);
        } finally {
            kam.stop();
        }
    }
}
