/*
 * Starts the window with a placeholder server address, compact layout, Nimbus look and a fixed
 * password, then checks the status text, the compact controls and that the password field is
 * hidden, disabled and holding the fixed value.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.Test;

public class CompactWindowTest {

    @Test
    public void placeholderServerAndCompactLayout() throws Exception {
        WindowTest.home();
        QuariVia qv = WindowTest.startWindow("serveraddress=YOURSIPDOMAIN.COM", "username=bob", "compact=true",
                "lookandfeel=nimbus", "fixedpassword=pw1");
        assertEquals("Serveraddress is not configured", qv.label5.getText());
        assertFalse(qv.field_password.isVisible());
        assertTrue(qv.jButton14.isVisible());
        assertEquals("Nimbus", javax.swing.UIManager.getLookAndFeel().getName());
        assertEquals("pw1", qv.GetFieldPwd());
        assertFalse(qv.field_password.isEnabled());
    }
}
