package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class SettingsApplier {

QuariVia quariVia = null;
PhoneEngine settings = null;

boolean initialized = false;

/**
 * Each group of settings sits in its own try block, so a failure in one group leaves the later
 * groups still applied.
 */
private void applyStartupSettings() {
        try {
            PhoneEngine.quariviaAppUrl = settings.getParam("wphoneappurl", PhoneEngine.quariviaAppUrl);
            settings.realm = settings.getParam("realm", settings.realm);
            settings.md5 = settings.getParamValue("md5");
            // The literal MD5AUTH counts as no md5, so the password path below is taken.
            if (settings.md5.equalsIgnoreCase("MD5AUTH")) {
                settings.md5 = "";
            }
            settings.quariviaToJs = settings.getParam("webphonetojs", "webphonetojs");
            // A non-empty md5 value means the password field is cleared and none of the password
            // parameters are read.
            if (settings.md5.length() > 0) {
                quariVia.SetFieldPwd("");
            } else {
                String pwdtmp = settings.getParam("password", settings.defaultPassword);
                // When present, this parameter replaces both "password" and the default.
                pwdtmp =
                        settings.getParam("f83bgg63sp", pwdtmp).trim();

                // placeholder credentials count as no password
                if ((pwdtmp != null) && (pwdtmp.equals("PASSWORD")) && (settings.getParamValue("username").equals("USERNAME"))) {
                    pwdtmp = "";
                }

                if (pwdtmp != null) pwdtmp = pwdtmp.trim();

                // Decoding happens after trimming and before the empty check, so an empty decode
                // result also falls back to the field's current value.
                if (settings.passwordEncryption > 0) pwdtmp = settings.decodePassword(false, pwdtmp);
                // An empty result keeps whatever the field already holds, so the SetFieldPwd below
                // rewrites it rather than blanking it.
                if ((pwdtmp == null) || (pwdtmp.length() < 1)) {
                    pwdtmp = quariVia.GetFieldPwd();
                }
                quariVia.SetFieldPwd(pwdtmp);
            }
        } catch (Throwable t8) {}

        try {

            // Mode 1 is resolved here to 2 or 3, before the volume block further down, which only
            // tests for 0 and 3. Moving this later would leave mode 1 treated like 2.
            if (settings.volumeControlMode == 1) {
                if (settings.extendedFeatures) {
                    settings.volumeControlMode = 2;
                } else {
                    settings.volumeControlMode = 3;
                }
            }


            // Precedence runs from low to high, with each later source replacing the earlier one
            // when present: current field, then forcedCallTo if non-empty, then "callto",
            // "destination", "to" and the last parameter. With callto=100 and to=200 the result is
            // 200.
            String forcedcallto = quariVia.GetFieldCallto();
            if (settings.forcedCallTo.length() > 0) forcedcallto = settings.forcedCallTo;
            forcedcallto = settings.getParam("callto", forcedcallto);
            forcedcallto = settings.getParam("destination", forcedcallto);
            forcedcallto = settings.getParam("to", forcedcallto);
            forcedcallto = settings.getParam("nwn7a3plgt", forcedcallto);
            if (forcedcallto.length() > 0) quariVia.hascalltosetting = true;
            quariVia.SetFieldCallto(forcedcallto, true);
        } catch (Throwable t7) {}


        try {
            if (settings.restrictedMode) {
                quariVia.button2.setEnabled(false);
                quariVia.jButton15.setEnabled(false);
                quariVia.jButton13.setEnabled(false);
            }
            if (quariVia.iscompact) {
                quariVia.jButton14.setVisible(true);
                quariVia.jButton15.setVisible(true);
                quariVia.label4.setVisible(false);
                quariVia.field_server.setVisible(false);
                quariVia.label1.setVisible(false);
                quariVia.field_password.setVisible(false);
                quariVia.jCheckBox1.setSelected(false);
                quariVia.label2.setVisible(false);
                quariVia.field_username.setVisible(false);
                quariVia.label1.setVisible(false);
                quariVia.field_password.setVisible(false);
                quariVia.jLabel4.setVisible(false);
                quariVia.jLabel1.setVisible(false);
                quariVia.field_displayname.setVisible(false);
                quariVia.field_authusername.setVisible(false);
            } else {
                quariVia.jButton14.setVisible(false);
                quariVia.jButton15.setVisible(false);
                quariVia.label4.setVisible(true);
                quariVia.field_server.setVisible(true);
                quariVia.label1.setVisible(true);
                quariVia.field_password.setVisible(true);
                quariVia.jCheckBox1.setSelected(true);
                quariVia.label2.setVisible(true);
                quariVia.field_username.setVisible(true);
                quariVia.label1.setVisible(true);
                quariVia.field_password.setVisible(true);
            }

            if (settings.extendedFeatures == false) {
                quariVia.jButton20.setVisible(false);
                quariVia.jButton21.setVisible(false);
                quariVia.jButton22.setVisible(false);
                quariVia.jButton24.setVisible(false);
            } else {
                // This only hides buttons, in the order 20, 21, 22, 24. A count of 2 leaves 20 and
                // 21 as they were, and 4 or more hides none.
                if (settings.extraButtonCount < 1) {
                    quariVia.jButton20.setVisible(false);
                    quariVia.jButton21.setVisible(false);
                    quariVia.jButton22.setVisible(false);
                    quariVia.jButton24.setVisible(false);
                } else if (settings.extraButtonCount < 2) {
                    quariVia.jButton21.setVisible(false);
                    quariVia.jButton22.setVisible(false);
                    quariVia.jButton24.setVisible(false);
                } else if (settings.extraButtonCount < 3) {
                    quariVia.jButton22.setVisible(false);
                    quariVia.jButton24.setVisible(false);
                } else if (settings.extraButtonCount < 4) {
                    quariVia.jButton24.setVisible(false);
                }
            }

        } catch (Throwable t334) {}

        // These two blocks run after the compact/full layout block, so they override the
        // visibility it set.
        if (PhoneEngine.hideServerField == true) {
            try {
                quariVia.label4.setVisible(false);
                quariVia.field_server.setVisible(false);
            } catch (Throwable t334) {}
        }

        if (settings.hideCredentials == true) {
            try {
                quariVia.field_username.setVisible(false);
                quariVia.field_password.setVisible(false);
                quariVia.field_server.setVisible(false);
                quariVia.jCheckBox1.setVisible(false);
                quariVia.label2.setVisible(false);
                quariVia.label1.setVisible(false);
            } catch (Throwable t334) {}
        }


        try {
            if (settings.showAuxButton == false) quariVia.button1.setVisible(false);
            if (settings.showContacts == false) quariVia.jButton25.setVisible(false);
            if (settings.showLogView == false) quariVia.jButton18.setVisible(false);
            if (settings.showProxyReg == false) quariVia.jButton19.setVisible(false);
            if (settings.showImage == false) quariVia.jButton23.setVisible(false);
            if (settings.advancedView == 0) quariVia.jButton17.setVisible(false);

        } catch (Throwable t4) {}


        try {
            // Mode 0 hides every volume control. Mode 3 keeps sliders 3 and 4 and the two icon
            // buttons. Any other mode keeps sliders 1 and 2 and hides the rest.
            if (settings.volumeControlMode == 0) {
                quariVia.jSlider1.setVisible(false);
                quariVia.jSlider2.setVisible(false);
                quariVia.jLabel2.setVisible(false);
                quariVia.jLabel3.setVisible(false);
                quariVia.jSlider3.setVisible(false);
                quariVia.jSlider4.setVisible(false);
                quariVia.jButton26.setVisible(false);
                quariVia.jButton27.setVisible(false);
            } else if (settings.volumeControlMode == 3) {
                quariVia.jSlider1.setVisible(false);
                quariVia.jSlider2.setVisible(false);
                quariVia.jLabel2.setVisible(false);
                quariVia.jLabel3.setVisible(false);
                if (settings.guiLevel >= 2) {
                    if (PhoneEngine.hasGui) {
                        try {
                            ClassLoader g = quariVia.getClass().getClassLoader();
                            URL i = g.getResource("quarivia/speaker.jpg");
                            URL j = g.getResource("quarivia/micro.jpg");
                            ImageIcon i2 = new ImageIcon(i);
                            quariVia.jButton26.setIcon(i2);
                            ImageIcon j2 = new ImageIcon(j);
                            quariVia.jButton27.setIcon(j2);
                        } catch (Throwable t112) {
                            settings.logException(4,"phone.icons",t112);
                            quariVia.jButton26.setVisible(false);
                            quariVia.jButton27.setVisible(false);
                        }
                    }
                }
            } else {
                quariVia.jSlider3.setVisible(false);
                quariVia.jSlider4.setVisible(false);
                quariVia.jButton26.setVisible(false);
                quariVia.jButton27.setVisible(false);
            }

            if ((PhoneEngine.messagingMode != -1) && (PhoneEngine.messagingMode <= 4)) {
                quariVia.jButton15.setVisible(false);
                quariVia.jButton13.setVisible(false);
            } else if ((PhoneEngine.messagingMode == 4) || (PhoneEngine.messagingMode == 5)) {
                quariVia.jButton13.setText("SMS");
            }

            if (settings.presenceLevel < 2) {
                quariVia.jButton14.setVisible(false);
                quariVia.button2.setVisible(false);
            }
            if (settings.showLogo && PhoneEngine.hasGui) {
                try {
                    ClassLoader g = quariVia.getClass().getClassLoader();
                    URL i = g.getResource("quarivia/logo.jpg");
                    ImageIcon i2 = new ImageIcon(i);
                    quariVia.jButton28.setIcon(i2);
                    quariVia.jButton28.setVisible(true);
                } catch (Throwable t4) {
                    settings.logException(4,"phone.logo",t4);
                    quariVia.jButton28.setVisible(false);
                }
            } else {
                quariVia.jButton28.setVisible(false);
            }
        } catch (Throwable t5) {}

        try {
            // The current slider value is passed as the fallback for loadVolume. Sliders 1 and 3
            // share one flag, and 2 and 4 the other.
            quariVia.jSlider1.setValue(settings.loadVolume(true,quariVia.jSlider1.getValue()));
            quariVia.jSlider2.setValue(settings.loadVolume(false,quariVia.jSlider2.getValue()));
            quariVia.jSlider3.setValue(settings.loadVolume(true,quariVia.jSlider3.getValue()));
            quariVia.jSlider4.setValue(settings.loadVolume(false,quariVia.jSlider4.getValue()));
        } catch (Throwable t6) { settings.logException(2,"phone.setvol",t6); }

        if (PhoneEngine.showLibInfo == false) {
            quariVia.jTextArea1.setVisible(false);
            quariVia.button5.setVisible(false);
            quariVia.button3.setVisible(false);
            quariVia.button4.setVisible(false);
            quariVia.jTextArea1.setVisible(false);
            quariVia.jScrollPane1.setVisible(false);
        }

        try {
            // The fixed server is applied and locked unless override is allowed and the field
            // already has a value.
            if ((PhoneEngine.fixedServer.length() > 0) && (!settings.allowServerOverride || quariVia.GetFieldServer().length() < 1)) {
                quariVia.SetFieldServer(PhoneEngine.fixedServer,true);
                quariVia.field_server.setEnabled(false);
            }
            if (PhoneEngine.fixedUsername.length() > 0) {
                quariVia.SetFieldAuthusername(PhoneEngine.fixedUsername);
                quariVia.field_authusername.setEnabled(false);

                quariVia.SetFieldUsername(PhoneEngine.fixedUsername);
                quariVia.field_username.setEnabled(false);
            }
            if (PhoneEngine.fixedPassword.length() > 0) {
                quariVia.SetFieldPwd(PhoneEngine.fixedPassword);
                quariVia.field_password.setEnabled(false);
            }
            // This runs after the call-to parameters above, so the fixed target wins over all of
            // them. The field is not disabled.
            if (PhoneEngine.fixedCallTo.length() > 0) {
                quariVia.SetFieldCallto(PhoneEngine.fixedCallTo,true);
            }
            // This runs after the fixed server, so a default only fills a field that is still
            // empty.
            if ((PhoneEngine.defaultServer.length() > 0) && (quariVia.GetFieldServer().length() < 1)) {
                quariVia.SetFieldServer(PhoneEngine.defaultServer,true);
            }
        } catch (Throwable t2) {}



        if (settings.logLevel > 2 && PhoneEngine.showLogWindow) {
            if (quariVia.logframe != null) {
                try {
                    quariVia.logframe.setVisible(true);
                } catch (Throwable t21) {}
            }
        }
        try {
            // runtimerdone is 1 during the first direct tick and becomes 2 only once the timer has
            // started. If starting the timer throws, it stays 1.
            quariVia.runtimerdone = 1;
            if (!quariVia.wpthreadrunning) quariVia.QuariviaTick();


            // The Swing timer repeats every 100 ms on the event dispatch thread until stopped.
            Timer tt = new Timer(100, new TickListener(quariVia));
            tt.start();
            quariVia.runtimerdone = 2;
            if (PhoneEngine.hasGui) {
                quariVia.TranslateGUI();
            }
        } catch (Throwable t3) {}

        try {
            CommandThread logthread = new CommandThread(settings,46);
        } catch (Throwable t3) {}

        try {
        	quariVia.PutToDebugLog(3, "EVENT,"+PhoneEngine.appName+" init finished2");
	    // This is set only after the log call succeeds, as the last step of startup.
	    quariVia.modulestatus = 2;
	} catch (Throwable t3) { settings.logException(2,"phone.autoactions",t3); }

    }

}
