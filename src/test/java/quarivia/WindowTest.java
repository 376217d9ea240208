/*
 * Provides the helpers that start the window and point user.home at a fresh directory. One test
 * starts the window from a command line plus main and partial config files, and checks parsing,
 * field values, colours, visibility and the tick timer.
 */
package quarivia;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import javax.swing.JFrame;
import org.junit.Test;

public class WindowTest {

    /**
     * Calls main, then every 100 ms for up to 100 rounds (about 10 s) looks for a JFrame whose
     * first content component is a QuariVia with modulestatus 2 and inittimerdone 3. If none turns
     * up, the test fails.
     */
    static QuariVia startWindow(String... args) throws Exception {
        QuariVia.main(args);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame && ((JFrame) f).getRootPane() != null && ((JFrame) f).getContentPane().getComponentCount() > 0
                        && ((JFrame) f).getContentPane().getComponent(0) instanceof QuariVia) {
                    QuariVia qv = (QuariVia) ((JFrame) f).getContentPane().getComponent(0);
                    if (qv.modulestatus == 2 && qv.inittimerdone == 3) return qv;
                }
            }
        }
        throw new AssertionError("window did not start");
    }

    /**
     * Each call makes a new temporary directory and sets it as the JVM-wide user.home, so config
     * and store files start empty for the caller.
     */
    static File home() throws Exception {
        File home = Files.createTempDirectory("qvhome").toFile();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    @Test
    public void windowStartsWithCommandLineAndConfigFile() throws Exception {
        File home = home();
        new File(home, ".quarivia").mkdirs();
        Files.write(new File(home, ".quarivia/wpcfg.ini").toPath(),
                "# config\r\nsipusername=authalice\r\ncolor_background=#102030\r\n".getBytes());
        Files.write(new File(home, "wpcfgsf.ini").toPath(), "hideserverfield=true\n".getBytes());
        // The arguments cover a colon separator, a quoted value, NULL, comment and dash keys, and
        // an empty value. The checks below show how each is taken.
        QuariVia qv = startWindow("serveraddress=pbx.example.test:5070", "username:alice", "password=\"se cret\"",
                "displayname=NULL", "callto=undefined", "# comment=x", "-x=y", "loglevel=3", "compact=false",
                "fixedcallto=200", "novalue=");
        assertEquals("pbx.example.test:5070", qv.GetFieldServer());
        assertEquals("alice", qv.GetFieldUsername());
        assertEquals("se cret", qv.GetFieldPwd());
        assertEquals("authalice", qv.GetFieldAuthusername());
        assertEquals("", qv.GetFieldDisplayname()); // NULL sets it empty
        // The call-to field shows the fixedcallto value, 200.
        assertEquals("200", qv.GetFieldCallto());
        assertNull(qv.common.lookup("# comment"));
        assertNull(qv.common.lookup("-x"));
        assertNull(qv.common.lookup("novalue"));
        assertEquals(3, qv.common.logLevel);
        // The colour comes from the main config file; the mask drops the alpha byte before
        // comparing.
        assertEquals(0x102030, qv.getBackground().getRGB() & 0xffffff);
        // hideserverfield comes from the partial file in the home root.
        assertFalse(qv.field_server.isVisible()); // hideserverfield from the partial config file
        assertTrue(qv.field_username.isVisible());
        assertTrue(qv.logframe != null && qv.logframe.isVisible()); // loglevel > 2
        int ticks = qv.ticks;
        Thread.sleep(500);
        assertTrue("the tick timer runs", qv.ticks > ticks);
        // A status containing "not configured" fails with "bad" in the assertion message.
        assertEquals("", qv.label5.getText().contains("not configured") ? "bad" : "");
    }
}
