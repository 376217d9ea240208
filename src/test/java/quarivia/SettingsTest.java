/*
 * Checks when stored values survive a restart and when they are reset. Each start goes through the
 * command line built by start: a changed command line, resetsettings=true, or a new configversion
 * resets them. A settings change alters the config hash, and delSettings removes the store file.
 * It also checks that individual settings map to their own fields, and that main and partial
 * config files naming different servers reset nothing across starts.
 */
package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class SettingsTest {

    /**
     * Puts CRLF before each argument and one after the last: start("a=1", "b=2") gives
     * "\r\na=1\r\nb=2\r\n", while start() gives "". The static command line is set before the
     * facade is built and started.
     */
    static PhoneFacade start(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String a : args) sb.append("\r\n").append(a);
        if (args.length > 0) sb.append("\r\n");
        QuariVia.commandline = sb.toString();
        PhoneFacade f = new PhoneFacade();
        assertTrue(f.initAndStart());
        return f;
    }

    @Test
    public void storedValuesSurviveARestartAndResetsClearThem() throws Exception {
        File home = WindowTest.home();
        PhoneFacade f = start("username=a", "autocfgsave=1");
        f.core.putStored("k1", "v1");
        // A value containing CRLF must come back intact after a restart.
        f.core.saveString("k2", "two\r\nlines");
        f.core.saveInt("k3", 3);
        f.stop(true);
        // With autocfgsave=1, stopping leaves the store file under .quarivia in the fresh home.
        assertTrue(new File(home, ".quarivia/" + PhoneEngine.storeFileName).isFile());

        // same command line: kept
        f = start("username=a", "autocfgsave=1");
        assertEquals("v1", f.core.getStored("k1", ""));
        assertEquals("two\r\nlines", f.core.getString("k2", ""));
        assertEquals(3, f.core.getInt("k3", 0));
        f.stop(true);

        // changed command line: reset
        f = start("username=b", "autocfgsave=1");
        // Only username changed, yet the stored value is gone.
        assertEquals("", f.core.getStored("k1", ""));
        f.core.putStored("k1", "again");
        f.stop(true);

        // resetsettings=true: reset
        f = start("username=b", "autocfgsave=1", "resetsettings=true");
        assertEquals("", f.core.getStored("k1", ""));
        f.core.putStored("k1", "again");
        f.stop(true);

        // a changed configversion resets once
        f = start("username=b", "autocfgsave=1", "resetsettings=false", "configversion=2");
        assertEquals("", f.core.getStored("k1", ""));
        f.core.putStored("k1", "kept");
        f.stop(true);
        // The same configversion a second time keeps the value, so the reset happens once.
        f = start("username=b", "autocfgsave=1", "resetsettings=false", "configversion=2");
        assertEquals("kept", f.core.getStored("k1", ""));

        // a changed setting changes the hash; deleting removes the stored values
        String hash = f.getConfigHash();
        f.setParameter("displayname", "Bob");
        assertNotEquals(hash, f.getConfigHash());
        f.saveSettings();
        // delSettings(1) clears the stored values and deletes the store file.
        assertTrue(f.delSettings(1));
        assertEquals("", f.core.getStored("k1", ""));
        assertFalse(new File(home, ".quarivia/" + PhoneEngine.storeFileName).exists());
        f.stop(true);
    }

    // A setting left out keeps its own value; aec_orig alone picks the echo canceller.
    @Test
    public void settingsFollowTheirOwnKeys() throws Exception {
        WindowTest.home();
        PhoneFacade f = start("disablewbforpstn=2", "aec_orig=1");
        // disablewbforpstn=2 leaves detectLanPeers at 0, and aec_orig=1 yields aecOrig 2.
        assertEquals(0, f.core.detectLanPeers);
        assertEquals(2, f.core.aecOrig);
        f.stop(true);
    }

    // The main and the partial config file name different servers: the next start resets nothing.
    @Test
    public void mainAndPartialConfigFilesKeepTheStoredValues() throws Exception {
        File home = WindowTest.home();
        new File(home, ".quarivia").mkdirs();
        // The main file sits in .quarivia and the partial file in the home root.
        Files.write(new File(home, ".quarivia/wpcfg.ini").toPath(), "serveraddress=a.example.test\n".getBytes());
        Files.write(new File(home, "wpcfgsf.ini").toPath(), "serveraddress=b.example.test\n".getBytes());
        for (int i = 0; i < 3; i++) {
            PhoneFacade f = start();
            // Only the first of three starts finds nothing stored; each later start must find the
            // value the previous one put.
            assertEquals(i == 0 ? "" : "v1", f.core.getStored("k1", ""));
            f.core.putStored("k1", "v1");
            f.stop(true);
        }
    }
}
