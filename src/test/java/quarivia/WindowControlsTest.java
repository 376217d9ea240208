/*
 * Runs the window against a class-wide local SIP server and checks two behaviours. An incoming
 * chat must show in the status label and log window and also stay in the event queue. The
 * save-settings box, when selected, must keep credentials for the next start; when cleared, it
 * must store nothing new. close tears a window down so that the next WindowTest.startWindow cannot
 * find it.
 */
package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import javax.swing.SwingUtilities;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WindowControlsTest {

    static Kamailio kam;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
    }

    @AfterClass
    public static void down() throws Exception {
        kam.stop();
    }

    // What closing the window does, leaving no window for the next start to find.
    static void close(QuariVia qv) throws Exception {
        qv.stop();
        qv.destroy();
        // Disposing alone is not enough: startWindow scans Frame.getFrames() for a JFrame whose
        // first content component is a QuariVia, so the content pane is emptied as well.
        SwingUtilities.invokeAndWait(() -> {
            qv.hostframe.dispose();
            qv.hostframe.getContentPane().removeAll();
        });
    }

    @Test
    public void windowShowsAnIncomingChat() throws Exception {
        Phones.devices();
        PhoneFacade bob = Phones.phone(kam, "bob", "B");
        WindowTest.home();
        // loglevel=3 opens the log window that the chat text is checked in.
        QuariVia qv = WindowTest.startWindow("serveraddress=" + kam.server(), "username=carol", "password=pw_carol", "loglevel=3");
        try {
            SdkTest.waitUntil(() -> qv.label5.getText().equals("Registered"));
            assertTrue(bob.sendChat(-1, "carol", "hi carol, from bob"));
            SdkTest.waitUntil(() -> qv.label5.getText().equals("Message from bob: hi carol, from bob"));
            SdkTest.waitUntil(() -> qv.logframe.text.getText().contains("Message from bob: hi carol, from bob"));
            // Showing the chat in the window does not take it off the queue API_Poll reads.
            assertTrue(qv.API_Poll().contains("CHAT,bob,text/plain,hi carol, from bob")); // the event stays queued
        } finally {
            bob.stop(true);
            close(qv);
        }
    }

    @Test
    public void saveSettingsBoxKeepsTheCredentialsForTheNextStart() throws Exception {
        File home = WindowTest.home();
        new File(home, ".quarivia").mkdirs();
        Files.write(new File(home, ".quarivia/wpcfg.ini").toPath(), "autocfgsave=1\r\n".getBytes()); // shows the box
        QuariVia qv = WindowTest.startWindow("serveraddress=" + kam.server(), "username=carol", "password=pw_carol",
                "sipusername=carol", "displayname=Carol");
        // The box starts both visible and selected.
        assertTrue(qv.jCheckBox1.isSelected() && qv.jCheckBox1.isVisible());
        SdkTest.waitUntil(() -> qv.label5.getText().equals("Registered"));
        close(qv);

        QuariVia next = WindowTest.startWindow(); // a changed command line would reset the settings
        try {
            assertEquals(kam.server(), next.GetFieldServer());
            assertEquals("carol", next.GetFieldUsername());
            assertEquals("pw_carol", next.GetFieldPwd());
            assertEquals("carol", next.GetFieldAuthusername());
            assertEquals("Carol", next.GetFieldDisplayname());
            // cleared, the box stores nothing
            assertTrue(next.jCheckBox1.isVisible());
            SwingUtilities.invokeAndWait(() -> {
                next.jCheckBox1.setSelected(false);
                next.SetFieldUsername("dave");
                next.SetFieldPwd("pw_dave");
            });
            // Registering with the box cleared must leave the store file holding carol's
            // credentials and none of dave's.
            assertTrue(next.API_Register());
            String stored = new String(Files.readAllBytes(new File(home, ".quarivia/" + PhoneEngine.storeFileName).toPath()));
            assertTrue(stored.contains("carol") && !stored.contains("dave"));
        } finally {
            close(next);
        }
    }
}
