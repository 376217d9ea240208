package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class LicenceTest {

    // Unlicensed, no setting route records or exempts a build, and no extra account registers.
    @Test
    public void settingsAndExtraAccountsStayBehindTheLicence() throws Exception {
        WindowTest.home();
        PhoneFacade f = SettingsTest.start("isandroid=true", "androidvoicerecording=true", "voicerecording=1");
        assertFalse(f.record(1));
        // The isandroid setting does not reach the engine without a licence.
        assertFalse(PhoneEngine.isAndroid);

        f.setParameter("initcompleted", "false");
        f.setParameter("voicerecording", 1);
        // Voice recording stays 0 even when set after start-up.
        assertEquals(0, f.core.voiceRecording);
        assertFalse(f.startVoiceRecord(1, 1, ""));

        f.setParameters("platformtype=3\r\nbuildtype=4\r\nappname=otherapp");
        assertEquals(0, PhoneEngine.platformType);
        assertEquals(0, PhoneEngine.buildType);
        assertEquals("QuariVia", PhoneEngine.appName);

        // the state is reported, no REGISTER is sent
        assertEquals(0, f.getAccountRegState("hank", "pw_hank", "", "127.0.0.1:" + Kamailio.freePort(), false, true));
        assertEquals(0, PhoneEngine.licenseLevel);
        f.stop(true);
    }
}
