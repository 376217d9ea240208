package quarivia;

import static org.junit.Assert.*;

import javax.swing.SwingUtilities;
import org.junit.Test;

public class WindowCallTest {

    // Clicks a control that asks for text, types the answer and presses OK.
    static void answerDialog(Runnable click, String text) throws Exception {
        // Queued rather than run with invokeAndWait, since a click that opens a dialog may not
        // return until the dialog closes.
        SwingUtilities.invokeLater(click);
        // Polls up to 100 x 50 ms = 5 s for the dialog.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof javax.swing.JDialog && w.isVisible()) {
                    // Expects the option pane as the dialog's first content component.
                    javax.swing.JOptionPane p = (javax.swing.JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(() -> {
                        p.setInputValue(text);
                        // Setting the value closes the pane's dialog, and the input value becomes
                        // the typed answer.
                        p.setValue(javax.swing.JOptionPane.OK_OPTION);
                    });
                    return;
                }
            }
        }
        throw new AssertionError("no dialog");
    }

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
            // Applies the stored input volume of 70 to both the slider and the common state.
            qv.LoadVolumeSettings(false);
            assertEquals(70, qv.jSlider2.getValue());
            assertEquals(70, qv.common.volumeIn);
            // autocall: it calls the call-to field once registered
            Phones.event(alice, "Incoming call from bob");
            // Rejecting the automatic call gives bob a 486 finish.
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
            // With no call, jButton12 appends # to the call-to field.
            SwingUtilities.invokeAndWait(() -> qv.jButton12.doClick());
            assertEquals("alice#", qv.GetFieldCallto());

            // the chat and presence controls
            SwingUtilities.invokeAndWait(() -> qv.SetFieldCallto("alice", true));
            answerDialog(() -> qv.jButton13.doClick(), "hi from the window");
            Phones.event(alice, "CHAT,bob,text/plain,hi from the window");
            answerDialog(() -> qv.button2.doClick(), "Busy");
            SdkTest.waitUntil(() -> qv.API_GetPresenceStatus().equals("Busy"));
            alice.setPresenceStatus("Lunch");
            SwingUtilities.invokeAndWait(() -> qv.jButton14.doClick()); // presence of the call-to contact
            SdkTest.waitUntil(() -> qv.API_GetContactPresenceStr("alice").equals("Lunch"));
            // the contacts control puts a chosen contact's number in the call-to field
            assertTrue(qv.API_AddContact("Zed,1001"));
            // Choosing the name Zed puts its number 1001 in the call-to field.
            answerDialog(() -> qv.jButton25.doClick(), "Zed");
            SdkTest.waitUntil(() -> qv.GetFieldCallto().equals("1001"));
            alice.stop(true);
        } finally {
            kam.stop();
        }
    }
}
