/*
 * A SIP soft-phone front end that is both a Swing applet window and the call surface of an SDK.
 * main hosts the applet in its own JFrame; init builds a PhoneEngine (settings, log, event queue,
 * stored values) and a SettingsApplier, and start launches the MainThread that carries
 * registration, call lines, other accounts and subscriptions. The window's controls and the public
 * API_ methods drive the same two objects, common and mainthread, so a click and an SDK call take
 * the same path. Most call, message and registration methods return false, "" or 0 while
 * mainthread is null, so the stack must be started first. Contacts, work-directory files, HTTP
 * requests, recording and local sound playback are handled here on top of the engine.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import javax.net.ssl.SSLContext;
import javax.swing.*;

/**
 * The phone window: an applet, hosted by its own main when no browser runs it. PhoneStack (the
 * SDK's name for it) extends it, so the API_ methods live here too.
 */
public class QuariVia extends JApplet {
    /**
     * The program arguments as one string, each preceded by CRLF and the whole ended by CRLF; it
     * stays "" when the program starts with no arguments.
     */
    static String commandline = "";

    /**
     * The engine every part of this class reads and writes: settings, log level, status text,
     * event queue and stored values. It is created once, in init or API_Start, whichever runs
     * first.
     */
    PhoneEngine common = null;
    /**
     * The SIP thread; null before the first successful StartMainThread and after a failed socket
     * open. Nearly every API_ method checks it before use.
     */
    MainThread mainthread = null;
    LogFrame logframe = null;
    Locale deflocale = null;
    Color deftextcolor = null;
    Thread asynccfgsave = null;

    /**
     * Set only by main, where this class hosts itself in a frame rather than being run by a
     * browser.
     */
    boolean isStandalone = false;
    /**
     * Guards AddListeners: jbInit may run many times, and a second AddListeners call would add
     * every handler again, so each click would act twice.
     */
    boolean listenersadded = false;
    boolean iscompact = false;
    boolean auto_call = false;
    boolean auto_capabilityrequest = false;
    boolean auto_natkeepalive = false;
    /**
     * AfterStart registers only when this is above 0.
     */
    int auto_register = 0;
    int[] blinkingLines = null;
    int generatedhkeys = 0;
    boolean hascalltosetting = false;
    int inittimerdone = 0;
    int runtimerdone = 0;
    /**
     * Compared with 2 in API_StartStack, StartStack and API_SetParameter: below 2 a full settings
     * start is still needed; Reinit sets it back to 0 before the new settings start.
     */
    int modulestatus = 0;
    int loadedcfgfileversion = 0;
    int sipstackstartfrom = 0;
    boolean usestatuscolors = true;
    boolean wpthreadrunning = false;
    /**
     * Set by API_Register when the server field fails common.isValidServer; AfterStart then shows
     * the status text instead of registering.
     */
    boolean wrongserveraddress = false;
    String cfgproxyaddress = "";
    String origproxyaddress = "";
    /**
     * Outbound proxy in use; FillAccount copies it to the account and outbound accounts in
     * API_GetAccountRegState take it too.
     */
    String usr_proxydomainandport = "";
    /**
     * Updated only when SetFieldServer is called with its domain flag set.
     */
    String serverdomainandport = "";
    String color_background = "";
    String color_buton_background = "";
    String color_buton_foreground = "";
    String color_edit_background = "";
    String color_edit_foreground = "";
    String color_label_background = "";
    String color_label_foreground = "";
    String color_other_foreground = "";

    JButton jButton1 = new JButton("1"), jButton2 = new JButton("2"), jButton3 = new JButton("3"),
            jButton4 = new JButton("4"), jButton5 = new JButton("5"), jButton6 = new JButton("6"),
            jButton7 = new JButton("7"), jButton8 = new JButton("8"), jButton9 = new JButton("9"),
            jButton10 = new JButton("*"), jButton11 = new JButton("0"), jButton12 = new JButton("#");
    JButton jButton13 = new JButton(), jButton14 = new JButton(), jButton15 = new JButton(),
            jButton16 = new JButton(), jButton17 = new JButton(), jButton18 = new JButton(),
            jButton19 = new JButton(), jButton20 = new JButton(), jButton21 = new JButton(),
            jButton22 = new JButton(), jButton23 = new JButton(), jButton24 = new JButton(),
            jButton25 = new JButton(), jButton26 = new JButton(), jButton27 = new JButton(),
            jButton28 = new JButton(), jButton29 = new JButton(), jButton30 = new JButton(),
            jButton31 = new JButton();
    JButton button1 = new JButton(), button2 = new JButton(), button3 = new JButton(),
            button4 = new JButton(), button5 = new JButton();
    JLabel label1 = new JLabel(), label2 = new JLabel(), label3 = new JLabel(), label4 = new JLabel(),
            label5 = new JLabel(), label6 = new JLabel(), label7 = new JLabel();
    JLabel jLabel1 = new JLabel(), jLabel2 = new JLabel(), jLabel3 = new JLabel(), jLabel4 = new JLabel(),
            jLabel1xx = new JLabel();
    JTextField field_server = new JTextField(), field_username = new JTextField(),
            field_authusername = new JTextField(), field_displayname = new JTextField(),
            field_callto = new JTextField();
    JPasswordField field_password = new JPasswordField();
    JCheckBox jCheckBox1 = new JCheckBox();
    JButton callbutton = new JButton("Call"), hangupbutton = new JButton("Hangup");
    JSlider jSlider1 = new JSlider(), jSlider2 = new JSlider(), jSlider3 = new JSlider(), jSlider4 = new JSlider();
    JTextArea jTextArea1 = new JTextArea();
    JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);

    SettingsApplier applier = null;
    Timer inittimer = null;
    JFrame hostframe = null;
    /**
     * Per-line values set through API_SetLineParameter; the key is the line number, a colon and
     * the engine's form of the name.
     */
    Hashtable<String, String> lineParameters = new Hashtable<>();
    String codecs = "", prefcodec = "", vcodecs = "", prefvcodec = "";
    int ticks = 0;
    TickListener ticklistener = null;
    /**
     * The line that -1 means in the line-based API methods; API_SetLine keeps it within 1..max(1,
     * maxLines).
     */
    int currentline = 1;

    // The program's start: does the browser's part for the applet.
    public static void main(String[] args) {
        // Example: arguments "a" and "b" give "\r\na\r\nb\r\n"; with no arguments the loop adds
        // nothing and the trailing CRLF is skipped, so commandline is "".
        StringBuilder sb = new StringBuilder();
        for (String a : args) sb.append("\r\n").append(a);
        if (args.length > 0) sb.append("\r\n");
        commandline = sb.toString();
        // All of the window's set-up runs on the Swing event thread, as Swing requires for
        // building and showing components.
        SwingUtilities.invokeLater(() -> {
            QuariVia qv = new QuariVia();
            qv.isStandalone = true;
            qv.hostframe = new JFrame("QuariVia");
            qv.hostframe.getContentPane().add(qv);
            // Closing is left to the listener, so stop and destroy get to end the SIP thread
            // before the process exits.
            qv.hostframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            qv.hostframe.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    qv.stop();
                    qv.destroy();
                    qv.hostframe.dispose();
                    System.exit(0);
                }
            });
            // init then start, as a browser would call them; pack after init so the frame is sized
            // to the controls init laid out.
            qv.init();
            qv.start();
            qv.hostframe.pack();
            qv.hostframe.setVisible(true);
        });
    }

    public void init() {
        try {
            // A PhoneStack instance (the SDK form) turns both GUI flags off for the engine; the
            // window form turns them on.
            PhoneEngine.hasGui = PhoneEngine.guiEnabled = !(this instanceof PhoneStack);
            // The engine is reused if API_Start made it already, so a second init keeps its
            // settings and state.
            if (common == null) {
                common = new PhoneEngine();
                common.bindPhone(this);
            }
            if (applier == null) applier = new SettingsApplier(this, common);
            applier.initialize();
            StartInitTimer();
        } catch (Throwable e) {
            // Any failure, even one thrown building the engine, is caught; it is logged only when
            // the engine exists, otherwise init ends silently.
            if (common != null) common.logException(1, "init", e);
        }
    }

    public void start() {
        StartMainThread();
    }

    public void stop() {
        // The SIP thread keeps running when the host stops the applet, unless the engine's
        // handleAppletStop setting asks otherwise.
        if (common != null && common.handleAppletStop) StopMainThread(true);
    }

    public void destroy() {
        StopMainThread(true);
        // The stop request is asynchronous; waiting up to 3 s gives the thread time to end before
        // exiting is set.
        API_WaitFor(3000);
        // exiting ends the API_PollSync loop and marks the engine as shutting down.
        if (common != null) common.exiting = true;
    }

    // The applet parameters, outside a browser: the engine's settings.
    public String getParameter(String name) {
        // Outside a browser there is no applet stub to read parameters from, so lookups go to the
        // engine; before it exists every name reads as null and the int form returns its default.
        if (common == null) return null;
        return common.lookup(name);
    }

    public int getParameter(String name, int def) {
        if (common == null) return def;
        return common.getInt(name, def);
    }

    // Builds the window's controls.
    void jbInit() {
        // Clearing the content pane first lets a new settings start rebuild the window without
        // doubling every panel.
        getContentPane().removeAll();
        getContentPane().setLayout(new BorderLayout());
        label4.setText("Server"); label2.setText("Username"); label1.setText("Password");
        jLabel1.setText("Auth username"); jLabel4.setText("Display name"); label3.setText("Call to");
        jCheckBox1.setText("Save settings");
        jButton13.setText("Chat"); jButton14.setText("Presence"); jButton15.setText("SMS");
        jButton16.setText("Logs"); jButton17.setText("Advanced"); jButton18.setText("Log view");
        jButton19.setText("Proxy"); jButton20.setText("F1"); jButton21.setText("F2"); jButton22.setText("F3");
        jButton24.setText("F4"); jButton23.setText("Devices"); jButton25.setText("Contacts");
        jButton29.setText("Debug"); jButton30.setText("Video"); jButton31.setText("Video off");
        button1.setText("Aux"); button2.setText("Status"); button3.setText("Info"); button4.setText("Copy");
        button5.setText("Close");
        jLabel2.setText("Speaker"); jLabel3.setText("Microphone");
        // All four sliders use 0..100, the range API_SetVolume accepts.
        for (JSlider sl : new JSlider[] {jSlider1, jSlider2, jSlider3, jSlider4}) { sl.setMinimum(0); sl.setMaximum(100); }
        jTextArea1.setRows(4);
        jTextArea1.setEditable(false);
        // The Debug control is kept in the layout but disabled and hidden.
        jButton29.setEnabled(false);
        jButton29.setVisible(false);
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 2));
        Object[][] rows = {{label4, field_server}, {label2, field_username}, {label1, field_password},
                {jLabel1, field_authusername}, {jLabel4, field_displayname}, {label3, field_callto}};
        // The grid has two columns, so each row pairs a caption with its field; the call, hangup,
        // save and status controls follow as two more rows.
        for (Object[] r : rows) { fields.add((JComponent) r[0]); fields.add((JComponent) r[1]); }
        fields.add(callbutton);
        fields.add(hangupbutton);
        fields.add(jCheckBox1);
        fields.add(label6);

        JPanel pad = new JPanel(new GridLayout(4, 3, 2, 2));
        for (JButton b : new JButton[] {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6,
                jButton7, jButton8, jButton9, jButton10, jButton11, jButton12}) pad.add(b);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        for (JButton b : new JButton[] {jButton13, jButton15, jButton14, button2, jButton25, jButton19,
                jButton17, jButton23, jButton16, jButton18, jButton29, jButton30, jButton31, jButton20,
                jButton21, jButton22, jButton24, button1, jButton28}) buttons.add(b);
        // A fixed preferred size makes the left-aligned FlowLayout wrap the function buttons into
        // rows inside that box instead of one long row.
        buttons.setPreferredSize(new Dimension(420, 110));

        JPanel volume = new JPanel(new GridLayout(0, 3, 2, 2));
        volume.add(jLabel2); volume.add(jSlider1); volume.add(jSlider3);
        volume.add(jLabel3); volume.add(jSlider2); volume.add(jSlider4);
        volume.add(jButton26); volume.add(jButton27);

        JPanel status = new JPanel(new GridLayout(0, 1));
        status.add(label5); status.add(jLabel1xx); status.add(label7);

        JPanel info = new JPanel(new BorderLayout());
        info.add(jScrollPane1, BorderLayout.CENTER);
        JPanel infob = new JPanel(new FlowLayout());
        infob.add(button3); infob.add(button4); infob.add(button5);
        info.add(infob, BorderLayout.SOUTH);

        JPanel center = new JPanel(new BorderLayout());
        center.add(pad, BorderLayout.CENTER);
        center.add(volume, BorderLayout.SOUTH);
        center.add(buttons, BorderLayout.EAST);

        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.NORTH);
        south.add(info, BorderLayout.CENTER);

        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // jbInit runs on every settings start: the controls get their listeners once
        if (!listenersadded) AddListeners();
        // validate lays the rebuilt pane out again so the new panels show.
        validate();
    }

    void AddListeners() {
        // Set before any listener is added so a re-entrant jbInit cannot add them twice.
        listenersadded = true;
        // The volume is applied only once a drag ends, not at every step; jSlider1 and jSlider3
        // both drive the speaker level, jSlider2 and jSlider4 the microphone.
        jSlider1.addChangeListener(e -> { if (!jSlider1.getValueIsAdjusting()) API_SetVolumeOut(jSlider1.getValue()); });
        jSlider3.addChangeListener(e -> { if (!jSlider3.getValueIsAdjusting()) API_SetVolumeOut(jSlider3.getValue()); });
        jSlider2.addChangeListener(e -> { if (!jSlider2.getValueIsAdjusting()) API_SetVolumeIn(jSlider2.getValue()); });
        jSlider4.addChangeListener(e -> { if (!jSlider4.getValueIsAdjusting()) API_SetVolumeIn(jSlider4.getValue()); });
        jButton16.addActionListener(e -> { if (logframe != null) logframe.setVisible(true); });
        jButton13.addActionListener(e -> {
            // A cancelled dialog returns null and nothing is sent; an empty text is still sent.
            // Line -1 means the current line.
            String t = JOptionPane.showInputDialog(this, "Message to " + GetFieldCallto());
            if (t != null) API_SendChat(-1, GetFieldCallto(), t);
        });
        jButton15.addActionListener(e -> {
            String t = JOptionPane.showInputDialog(this, "SMS to " + GetFieldCallto());
            if (t != null) API_SendSMS(-1, GetFieldCallto(), t);
        });
        jButton14.addActionListener(e -> API_CheckPresence(GetFieldCallto()));
        jButton25.addActionListener(e -> ContactsPressed());
        button2.addActionListener(e -> {
            String t = JOptionPane.showInputDialog(this, "Presence status", API_GetPresenceStatus());
            if (t != null) API_SetPresenceStatus(t);
        });
        jButton18.addActionListener(e -> { if (logframe != null) logframe.setVisible(!logframe.isVisible()); });
        callbutton.addActionListener(e -> CallPressed());
        hangupbutton.addActionListener(e -> HangupPressed());
        for (JButton b : new JButton[] {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6,
                jButton7, jButton8, jButton9, jButton10, jButton11, jButton12}) b.addActionListener(e -> DialPad(b.getText()));
        jButton23.addActionListener(e -> DevicesPressed());
        jButton19.addActionListener(e -> {
            String p = JOptionPane.showInputDialog(this, "Proxy address", usr_proxydomainandport);
            // Registers again with the fields as they stand and the proxy typed in; the proxy
            // becomes usr_proxydomainandport through API_Register.
            if (p != null) API_Register(GetFieldUsername(), GetFieldServer(), GetFieldPwd(), GetFieldAuthusername(), p, false);
        });
        jButton17.addActionListener(e -> AdvancedPressed());
        jButton29.addActionListener(e -> { if (logframe != null) logframe.setVisible(true); });
        button3.addActionListener(e -> InfoPressed());
        // Selects all of the info text and copies it to the system clipboard.
        button4.addActionListener(e -> { jTextArea1.selectAll(); jTextArea1.copy(); });
        button5.addActionListener(e -> {
            // Close hides the info area and its three buttons; InfoPressed does not make them
            // visible again.
            for (JComponent c : new JComponent[] {jScrollPane1, button3, button4, button5}) c.setVisible(false);
            validate();
        });
    }

    // The device settings control: the microphone, speaker and ring device from the device list.
    void DevicesPressed() {
        // The microphone list uses input devices (0) and both the speaker and ring lists use
        // output devices (1); each box opens on the device now set for its mode.
        JComboBox<String> in = DeviceBox(0, API_GetAudioDevice(0)), out = DeviceBox(1, API_GetAudioDevice(1)), ring = DeviceBox(1, API_GetAudioDevice(2));
        Object[] form = {"Microphone", in, "Speaker", out, "Ring", ring};
        // Nothing changes unless OK is pressed; then each of the three choices goes through
        // API_SetAudioDevice, which can still refuse an unknown name.
        if (JOptionPane.showConfirmDialog(this, form, "Devices", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        API_SetAudioDevice(0, (String) in.getSelectedItem());
        API_SetAudioDevice(1, (String) out.getSelectedItem());
        API_SetAudioDevice(2, (String) ring.getSelectedItem());
    }

    // The listed devices, "" (the default device) first, the current one selected.
    JComboBox<String> DeviceBox(int outputs, String current) {
        // Example: a device list "A\r\nB\r\n" becomes "\r\nA\r\nB\r\n", which splits into "", "A"
        // and "B" (String.split drops the trailing empty string), so "" always heads the list.
        JComboBox<String> box = new JComboBox<>(("\r\n" + API_GetAudioDeviceList(outputs)).split("\r\n"));
        // A name not in the list is ignored by a non-editable JComboBox, leaving the first entry
        // ("") selected.
        box.setSelectedItem(current);
        return box;
    }

    // The advanced control: shows or hides the fields the compact layout hides (not those the settings hide).
    void AdvancedPressed() {
        // The auth-username field stands for the whole group: when it is hidden the group is
        // shown, and the other way round.
        boolean show = !field_authusername.isVisible();
        for (JComponent c : new JComponent[] {jLabel4, jLabel1, field_displayname, field_authusername}) c.setVisible(show);
        // Username and password show only when the settings do not hide credentials; the server
        // also needs hideServerField off.
        for (JComponent c : new JComponent[] {label2, field_username, label1, field_password}) c.setVisible(show && !common.hideCredentials);
        for (JComponent c : new JComponent[] {label4, field_server}) c.setVisible(show && !common.hideCredentials && !PhoneEngine.hideServerField);
        validate();
    }

    // The library info panel: the version, the work directory and the line states.
    void InfoPressed() {
        StringBuilder sb = new StringBuilder("version: " + API_GetVersion() + "\nworkdir: " + API_GetWorkdir() + "\n");
        for (int i = 1; i <= Math.max(1, common.maxLines); i++) sb.append("line ").append(i).append(": ").append(API_GetLineStatusText(i)).append("\n");
        jTextArea1.setText(sb.toString());
    }

    // There is no browser page to script.
    void InitJSObj() {
    }

    // Takes the stored volume (speaker or microphone) into the engine and its sliders.
    void LoadVolumeSettings(boolean speaker) {
        if (speaker) {
            common.volumeOut = common.loadVolume(true, common.volumeOut);
            // Setting a slider to a new value fires its change listener, which passes the same
            // level to API_SetVolumeOut (or API_SetVolumeIn) and stores it again.
            jSlider1.setValue(common.volumeOut);
            jSlider3.setValue(common.volumeOut);
        } else {
            common.volumeIn = common.loadVolume(false, common.volumeIn);
            jSlider2.setValue(common.volumeIn);
            jSlider4.setValue(common.volumeIn);
        }
    }

    // Fills the credential fields from the settings.
    void LoadSettings() {
        // Only empty fields are filled, so values already set through the API or typed in keep
        // their place over the stored settings.
        if (GetFieldServer().length() < 1) SetFieldServer(common.getSetting("serveraddress", ""), true);
        if (GetFieldUsername().length() < 1) SetFieldUsername(common.getSetting("username", ""));
        if (GetFieldPwd().length() < 1) SetFieldPwd(common.getSetting("password", ""));
        if (GetFieldAuthusername().length() < 1) SetFieldAuthusername(common.getSetting("sipusername", ""));
        if (GetFieldDisplayname().length() < 1) SetFieldDisplayname(common.getSetting("displayname", ""));
    }

    void LogEnvironment() {
        // The text is built only when level 3 would be logged.
        if (common.logLevel >= 3) PutToDebugLog(3, "EVENT,java " + System.getProperty("java.version") + " on "
                + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ", workdir " + common.workDir);
    }

    // Returns the video command the settings give (-1 reads it).
    int ProcessCfgvideo(int cmd) {
        // Any negative cmd means "read it": the cfgvideo setting, 0 when unset; a cmd of 0 or more
        // is returned as given.
        if (cmd < 0) cmd = common.getInt("cfgvideo", 0);
        return cmd;
    }

    void SetCodec(String s) { codecs = s; }
    void SetPrefCodec(String s) { prefcodec = s; }
    void SetVCodec(String s) { vcodecs = s; }
    void SetPrefVCodec(String s) { prefvcodec = s; }

    void TranslateGUI() {
        // Each caption is replaced by its translation as the engine gives it; the dial pad and the
        // volume and info controls keep their text.
        for (AbstractButton b : new AbstractButton[] {jButton13, jButton14, jButton15, jButton16, jButton17, jButton18,
                jButton19, jButton23, jButton25, button2, jCheckBox1}) b.setText(common.translate(b.getText()));
    }

    // Reads page parameters (name=value&...) as settings.
    void parseDOCParams(String query) {
        // Example: "a=1&b&=x" applies a=1; "b" has no '=' (index -1) and "=x" has an empty name
        // (index 0), so both are skipped.
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i < 1) continue;
            try {
                String n = java.net.URLDecoder.decode(pair.substring(0, i), "UTF-8");
                String v = java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                // Names and values are URL-decoded as UTF-8; a pair that fails to decode or apply
                // is logged and the rest still go in.
                common.applySetting(n, v, false, 778, false);
            } catch (Throwable e) {
                common.logException(4, "docparams", e);
            }
        }
    }

    public void API_SetAChange() {
    }

    public void API_SetBChange() {
    }

    void PutToDebugLog(int level, String text) {
        // Messages above the engine's log level, and any before the engine exists, are dropped.
        if (common != null && level <= common.logLevel) common.log(level, text);
    }

    String GetFieldServer() { return field_server.getText().trim(); }
    String GetFieldUsername() { return field_username.getText().trim(); }
    String GetFieldAuthusername() { return field_authusername.getText().trim(); }
    /**
     * The password is not trimmed, unlike the other fields, so leading or trailing spaces stay
     * part of it.
     */
    String GetFieldPwd() { return new String(field_password.getPassword()); }
    String GetFieldDisplayname() { return field_displayname.getText().trim(); }
    String GetFieldCallto() { return field_callto.getText().trim(); }

    void SetFieldServer(String s, boolean domain) {
        field_server.setText(s);
        // With domain false only the text field changes and serverdomainandport keeps its old
        // value.
        if (domain) serverdomainandport = s;
    }

    void SetFieldUsername(String s) { field_username.setText(s); }
    void SetFieldAuthusername(String s) { field_authusername.setText(s); }
    void SetFieldPwd(String s) { field_password.setText(s); }
    void SetFieldDisplayname(String s) { field_displayname.setText(s); }

    void SetFieldCallto(String s, boolean set) {
        // With set false the text goes in only when the call-to field is empty, so a number the
        // user typed is kept.
        if (set || GetFieldCallto().length() < 1) field_callto.setText(s);
    }

    void SetStatusText(String s) {
        // The engine's status text is updated as well as the label, so QuariviaTick does not put
        // back the old text.
        common.statusText = s;
        label5.setText(s);
    }

    // An incoming chat, SMS or USSD: the window shows it in its status line and its log (the events stay queued).
    void ShowMessage(String kind, String from, String text) {
        if (this instanceof PhoneStack) return;
        // Line breaks are dropped or turned into spaces so the message fits the one-line status
        // label.
        common.statusText = kind + " from " + from + ": " + text.replace("\r", "").replace("\n", " ");
        if (common.logLevel >= 3) PutToDebugLog(3, "EVENT," + common.statusText);
    }

    // Runs every 100 ms on the Swing thread.
    void QuariviaTick() {
        ticks++;
        if (common == null) return;
        // Other threads change common.statusText; the label is copied here on the Swing thread,
        // and only when it differs.
        if (!common.statusText.equals(label5.getText())) label5.setText(common.statusText);
        // autocall: one call to the call-to field once registered
        if (auto_call && !autocalldone && API_IsRegistered() && GetFieldCallto().length() > 0) {
            // autocalldone is set before the call so a call that fails is not tried again at every
            // tick.
            autocalldone = true;
            API_Call(-1, GetFieldCallto());
        }
    }

    // A dial pad key: DTMF during a call, else a digit of the call-to field.
    void DialPad(String key) {
        MainThread.CallLine c = Line(-1);
        // DTMF goes out only while the current line is in the speaking state; in any other state,
        // or with no line, the key is appended to the call-to field.
        if (c != null && c.state == MainThread.LINE_SPEAKING) API_Dtmf(-1, key);
        else field_callto.setText(field_callto.getText() + key);
    }

    // The Call control: answers a ringing call, else calls the call-to field.
    void CallPressed() {
        // A ringing line on any line takes precedence over dialling the call-to field.
        if (IncomingLine() > 0) API_Accept(IncomingLine());
        else API_Call(-1, GetFieldCallto());
    }

    // The Hangup control: rejects a ringing call, else ends the current call.
    void HangupPressed() {
        if (IncomingLine() > 0) API_Reject(IncomingLine());
        else API_Hangup();
    }

    // Runs once after start-up.
    void AfterStart(boolean again) {
        // The after-start step either reports the bad server address or, with auto_register above
        // 0, registers with the fields as they stand.
        if (wrongserveraddress) SetStatusText("Serveraddress is not configured");
        else if (auto_register > 0) API_Register();
        PutToDebugLog(4, "EVENT,after start");
    }

    // AfterStart runs once, after the window (or the SDK's stack) is up.
    void StartInitTimer() {
        inittimerdone = 0;
        // A one-shot 500 ms Swing timer; inittimerdone goes back to 0 for each new start.
        inittimer = new Timer(500, new InitTimerListener(this));
        inittimer.setRepeats(false);
        inittimer.start();
    }

    // Fills an empty display name from the username.
    void checkdisplayname() {
        // Example: username "alice" and an empty display name set the display name to "alice"; an
        // existing display name is kept.
        if (GetFieldDisplayname().length() < 1 && GetFieldUsername().length() > 0) SetFieldDisplayname(GetFieldUsername());
    }

    // ------------------------------------------------------------------
    // the stack
    // ------------------------------------------------------------------

    boolean StartMainThread() {
        // Without an engine nothing can start; an already living thread counts as success and is
        // not replaced.
        if (common == null) return false;
        if (mainthread != null && mainthread.isAlive()) return true;
        // Both stop flags are cleared so the new thread and API_PollSync do not see the previous
        // shutdown.
        common.exiting = false;
        PhoneEngine.stopping = false;
        common.startTime = PhoneEngine.now();
        // A status left by an earlier run (other than "Stopped") is kept.
        if (common.statusText.length() < 1 || common.statusText.equals("Stopped")) common.statusText = "Started";
        common.statusCode = 1;
        mainthread = new MainThread(this);
        try {
            // The sockets open on the calling thread before the thread starts, so a bind failure
            // is reported here and mainthread stays null; API_Register then tries a new start.
            mainthread.openSockets();
        } catch (Throwable e) {
            common.logException(1, "cannot open the SIP sockets", e);
            mainthread = null;
            return false;
        }
        mainthread.start();
        wpthreadrunning = true;
        return true;
    }

    void StopMainThread(boolean closeSockets) {
        // The thread is asked to stop and not waited for; callers that need it gone call
        // API_WaitFor after this.
        MainThread t = mainthread;
        if (t != null) t.requestStop(closeSockets);
        wpthreadrunning = false;
    }

    // ------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------

    // Starts the SDK's stack: the same settings start as the window, then the main thread.
    public void API_Start() {
        if (common == null) {
            common = new PhoneEngine();
            common.bindPhone(this);
        }
        if (applier == null) applier = new SettingsApplier(this, common);
        // initialize runs on every API_Start, so settings given before the call take effect for
        // this start.
        applier.initialize();
        StartStack();
    }

    public boolean API_StartStack() {
        // Below 2 the settings start has not run yet, so the whole API_Start runs; success is then
        // judged by whether a main thread was made.
        if (modulestatus < 2) {
            API_Start();
            return mainthread != null;
        }
        return StartStack();
    }

    // The main thread, then the after-start step (registration when configured), as the window starts.
    boolean StartStack() {
        if (!StartMainThread()) return false;
        // The 100 ms tick timer is made only when no tick listener is held and the settings start
        // is done.
        if (ticklistener == null && modulestatus >= 2) new Timer(100, new TickListener(this)).start();
        StartInitTimer();
        return true;
    }

    public void API_Stop(boolean closeSockets) {
        // Waits up to 5 s for the SIP thread after asking it to stop.
        StopMainThread(closeSockets);
        API_WaitFor(5000);
        // the tick timer stops at its next tick and the log window goes, so the program can end
        ticklistener = null;
        if (logframe != null) logframe.dispose();
        if (common != null) {
            // Status 0 and "Stopped" are what StartMainThread checks when choosing its start text;
            // the stored values are written out last.
            common.statusCode = 0;
            common.statusText = "Stopped";
            common.saveStored();
        }
    }

    // Stops and starts the main thread again with the same settings.
    public boolean API_ReStart() {
        // Unlike Reinit, the settings are not read again, so the restart uses the values in the
        // engine now.
        StopMainThread(true);
        API_WaitFor(5000);
        return StartStack();
    }

    // Reads the settings anew (a new settings start) and restarts the stack.
    boolean Reinit() {
        StopMainThread(true);
        API_WaitFor(5000);
        // modulestatus goes back to 0 before the new applier's initialize.
        modulestatus = 0;
        applier = new SettingsApplier(this, common);
        applier.initialize();
        return StartStack();
    }

    // Waits until the main thread has exited.
    public boolean API_WaitFor() {
        return API_WaitFor(0);
    }

    // Waits at most wait ms (0: no limit) for the main thread to exit; true when it has.
    public boolean API_WaitFor(int wait) {
        MainThread t = mainthread;
        if (t == null) return true;
        // Thread.join(0) waits without limit; a negative wait is clamped to 0 and so also waits
        // without limit. An interrupt ends the wait early and the result then says whether the
        // thread has died.
        try { t.join(Math.max(0, wait)); } catch (InterruptedException e) {}
        return !t.isAlive();
    }

    // The application may stop soon: keep the current settings.
    public void API_MightStop() {
        // Does nothing until the engine exists.
        if (common != null) SaveAllSettings();
    }

    // Keeps the settings given through the API and the credentials in use for the next start.
    public void SaveAllSettings() {
        // The settings given through the API are copied into the stored values; StoreCredentials
        // then writes them out together with the credentials.
        common.storedValues.putAll(common.apiSettings);
        StoreCredentials();
    }

    // Stores the window's credentials (the non-empty ones), so the next start shows them.
    void StoreCredentials() {
        String[][] values = {{"serveraddress", GetFieldServer()}, {"username", GetFieldUsername()}, {"password", GetFieldPwd()},
                {"sipusername", GetFieldAuthusername()}, {"displayname", GetFieldDisplayname()}};
        // Empty fields are skipped, so clearing a field does not erase the value stored for it.
        for (String[] v : values) if (v[1].length() > 0) common.storedValues.put(v[0], v[1]);
        common.saveStored();
    }

    public String API_Poll() {
        // 0 is passed as the wait to takeEvents; the events come back as the engine's text.
        return common.takeEvents(0);
    }

    // Waits until an event is queued (or the stack exits) and returns the events.
    public String API_PollSync() {
        // Loops with a wait of 1000 on each takeEvents call until some event text arrives or
        // exiting is set; it can therefore block as long as the stack runs with nothing to report.
        String s = "";
        while (s.length() < 1 && !common.exiting) s = common.takeEvents(1000);
        return s;
    }

    public boolean API_SetParameter(String key, String value) {
        // Null or blank keys and null values are refused; an empty value is accepted.
        if (key == null || key.trim().length() < 1 || value == null) return false;
        common.setApiParameter(key, value);
        // The value is kept both as an API setting (SaveAllSettings stores these) and applied to
        // the engine at once.
        common.applySetting(key, value, false, 1, true);
        // after start a setting takes effect as at start: the applier's steps run again
        if (modulestatus >= 2 && applier != null) applier.reload();
        return true;
    }

    public boolean API_SetParameter(String key, int value) {
        // The int, long and boolean forms turn the value into text and go through the String form,
        // so they share its checks.
        return API_SetParameter(key, PhoneEngine.intToString(value));
    }

    public boolean API_SetParameter(String key, long value) {
        return API_SetParameter(key, Long.toString(value));
    }

    public boolean API_SetParameter(String key, boolean value) {
        return API_SetParameter(key, PhoneEngine.boolToStr(value));
    }

    // Lines of key=value.
    public boolean API_SetParameters(String params) {
        if (params == null) return false;
        boolean any = false;
        // Lines may end in LF or CRLF; example "a = 1\r\nb=2\r\nnoequals" sets a to "1" and b to
        // "2" and skips the last line.
        for (String line : params.split("\r?\n")) {
            int i = line.indexOf('=');
            // any is true when at least one line was accepted, even if others were refused.
            if (i > 0 && API_SetParameter(line.substring(0, i).trim(), line.substring(i + 1).trim())) any = true;
        }
        return any;
    }

    public String API_GetParameter(String key) {
        // An unknown name reads as "" rather than null.
        String v = common.lookup(key);
        return v == null ? "" : v;
    }

    public boolean API_SetLineParameter(int line, String key, String value, int extra) {
        if (key == null || key.length() < 1) return false;
        // A line of -1 (any negative number) means the current line at the time of the call.
        if (line < 0) line = currentline;
        // A null value is stored as "", so API_GetLineParameter cannot tell it from a value never
        // set.
        lineParameters.put(PhoneEngine.intToString(line) + ":" + PhoneEngine.key(key), value == null ? "" : value);
        return true;
    }

    public String API_GetLineParameter(int line, String key) {
        if (line < 0) line = currentline;
        // The key is built the same way as in API_SetLineParameter, so a name matches whatever
        // form it was set in as long as the engine's key form agrees.
        String v = lineParameters.get(PhoneEngine.intToString(line) + ":" + PhoneEngine.key(key));
        return v == null ? "" : v;
    }

    public boolean API_AddLog(String message) {
        return API_AddLog(1, message);
    }

    public boolean API_AddLog(int level, String message) {
        // Returns false, writing nothing, when the level is above the engine's log level; the
        // one-argument form logs at level 1.
        if (level > common.logLevel) return false;
        common.log(level, message);
        return true;
    }

    public String API_GetBindir() { return common.appDir; }
    public String API_GetWorkdir() { return common.workDir; }

    // The user directory the settings name, else the data directory.
    public String API_GetAltWorkdir() {
        // The userDirectory setting takes precedence when it is non-empty.
        return common.userDirectory.length() > 0 ? common.userDirectory : common.dataDir;
    }

    // Files are written as plain text: not encrypted.
    public int API_IsEncrypted() { return 0; }


    public String API_GetVersion() { return PhoneEngine.version; }

    public boolean API_DelSettings(int type) { return common.delSettings(type); }
    public String API_GetConfigHash() { return common.getConfigHash(); }

    // ------------------------------------------------------------------
    // registration
    // ------------------------------------------------------------------

    // The main account, filled from the credential fields.
    MainThread.Account FillAccount() {
        // Needs a running main thread: it fills that thread's main account in place and returns
        // the same object.
        MainThread.Account a = mainthread.account;
        String user = GetFieldUsername(), domain = GetFieldServer();
        // A change of user or domain drops the old Call-ID and the earlier-registered flag, so the
        // account is treated as new rather than a refresh.
        if (!user.equals(a.user) || !domain.equals(a.domain)) {
            a.callId = "";
            a.wasRegistered = false;
        }
        a.user = user;
        a.domain = domain;
        a.authName = GetFieldAuthusername();
        a.password = GetFieldPwd();
        // A hash set through API_SetCredentialsMD5 takes precedence over the engine's authMd5.
        a.ha1 = common.md5.length() > 0 ? common.md5 : common.authMd5;
        a.displayName = GetFieldDisplayname();
        a.proxy = usr_proxydomainandport;
        a.realm = common.realm;
        return a;
    }

    public boolean API_Register() {
        // Starts the SIP thread on demand; registration fails only if that start fails.
        if (mainthread == null && !StartMainThread()) return false;
        // An invalid server sets wrongserveraddress and the status text, and no REGISTER is sent.
        if (!common.isValidServer(GetFieldServer())) {
            wrongserveraddress = true;
            SetStatusText("Serveraddress is not configured");
            return false;
        }
        // the window's save-settings box: the credentials are kept for the next start
        if (!(this instanceof PhoneStack) && jCheckBox1.isVisible() && jCheckBox1.isSelected()) StoreCredentials();
        // FillAccount copies the fields into the account right before the register request, so the
        // request uses the credentials shown now.
        return mainthread.register(FillAccount());
    }

    public boolean API_Register(String username, String domain, String password, String authname, String proxy, boolean internal) {
        // Null arguments become ""; all but the password are trimmed. Setting the server with the
        // domain flag also updates serverdomainandport.
        SetFieldUsername(username == null ? "" : username.trim());
        SetFieldServer(domain == null ? "" : domain.trim(), true);
        SetFieldPwd(password == null ? "" : password);
        SetFieldAuthusername(authname == null ? "" : authname.trim());
        usr_proxydomainandport = proxy == null ? "" : proxy.trim();
        if (common.logLevel >= 4) PutToDebugLog(4, "EVENT,register " + username + "@" + domain + (internal ? " (internal)" : ""));
        return API_Register();
    }

    // sip:user[:password]@domain
    public boolean API_RegisterEx(String sipuri) {
        // An address without '@' is refused; a missing "sip" prefix is added before parsing.
        if (sipuri == null || sipuri.indexOf('@') < 0) return false;
        String user = SipMessage.userOf(sipuri.startsWith("sip") ? sipuri : "sip:" + sipuri);
        String pwd = GetFieldPwd();
        // Example: a user part "alice:secret" gives user "alice" and password "secret"; without a
        // colon the password field is kept as it is. The auth username is passed as "" in both
        // cases.
        if (user.indexOf(':') > 0) {
            pwd = user.substring(user.indexOf(':') + 1);
            user = user.substring(0, user.indexOf(':'));
        }
        return API_Register(user, SipMessage.hostOf(sipuri.startsWith("sip") ? sipuri : "sip:" + sipuri), pwd, "", usr_proxydomainandport, false);
    }

    // Line 0 is the account; the phone has one account, so every line unregisters it.
    public boolean API_Unregister(int line) {
        if (mainthread == null) return false;
        // The line argument is not consulted: the main account is unregistered whatever line is
        // given.
        return mainthread.unregister(mainthread.account);
    }

    public void API_NoUnregister() {
        // Only sets the main thread's flag; nothing happens before the thread exists.
        if (mainthread != null) mainthread.noUnregister = true;
    }

    public boolean API_SetCredentials(String username, String password, String authname) {
        SetFieldUsername(username == null ? "" : username.trim());
        SetFieldPwd(password == null ? "" : password);
        SetFieldAuthusername(authname == null ? "" : authname.trim());
        // Clearing the hash makes FillAccount fall back to the engine's authMd5 and the password.
        common.md5 = "";
        return true;
    }

    public boolean API_SetCredentials(String username, String password, String authname, String realm, String profile) {
        API_SetCredentials(username, password, authname);
        // A null realm or profile leaves the current one; the profile goes to the main account
        // only while the main thread exists.
        if (realm != null) common.realm = realm.trim();
        if (mainthread != null && profile != null) mainthread.account.profile = profile.trim();
        return true;
    }

    // The hash is the digest HA1, MD5(authname:realm:password), used when no password is given.
    public boolean API_SetCredentialsMD5(String username, String authname, String password, String hash) {
        API_SetCredentials(username, password, authname);
        // Set after API_SetCredentials, which clears the hash, so this hash stays; the result is
        // true when either a hash or a password is held.
        common.md5 = hash == null ? "" : hash.trim();
        return common.md5.length() > 0 || GetFieldPwd().length() > 0;
    }

    // Takes the credentials from the settings.
    public boolean API_SetCredentials() {
        // Each setting falls back to the current field, so a setting that is missing leaves its
        // field unchanged.
        SetFieldServer(common.getSetting("serveraddress", GetFieldServer()), true);
        SetFieldUsername(common.getSetting("username", GetFieldUsername()));
        SetFieldAuthusername(common.getSetting("sipusername", GetFieldAuthusername()));
        SetFieldPwd(common.getSetting("password", GetFieldPwd()));
        return GetFieldUsername().length() > 0;
    }

    public boolean API_ClearCredentials() {
        SetFieldUsername("");
        SetFieldAuthusername("");
        SetFieldPwd("");
        common.md5 = "";
        return true;
    }

    // True when these differ from the credentials in use.
    public boolean API_CredentialsChanged(String username, String password) {
        // Nulls compare as ""; the username is trimmed but the password is compared exactly.
        return !GetFieldUsername().equals(username == null ? "" : username.trim()) || !GetFieldPwd().equals(password == null ? "" : password);
    }

    // Another user takes the phone: the current one is unregistered and its secret cleared.
    public boolean API_NewUser(String username) {
        if (username == null || username.trim().length() < 1) return false;
        // The old account is unregistered before its fields are replaced, so the request goes out
        // under the old user.
        if (mainthread != null) mainthread.unregister(mainthread.account);
        SetFieldUsername(username.trim());
        SetFieldAuthusername("");
        SetFieldPwd("");
        common.md5 = "";
        return true;
    }

    public boolean API_IsRegistered() {
        // Only the REG_REGISTERED state counts here, not a registration still in progress.
        return mainthread != null && mainthread.account.state == MainThread.REG_REGISTERED;
    }

    // Registered, or registering again after a registration.
    public boolean API_Registered() {
        if (mainthread == null) return false;
        MainThread.Account a = mainthread.account;
        // A refresh in progress after a successful registration still counts as registered, so a
        // brief re-REGISTER does not read as a loss.
        return a.state == MainThread.REG_REGISTERED || (a.state == MainThread.REG_REGISTERING && a.wasRegistered);
    }

    public int API_IsRegisteredEx() {
        // REG_NONE when the stack has not started; otherwise the main account's state code.
        return mainthread == null ? MainThread.REG_NONE : mainthread.account.state;
    }

    public boolean API_IsOnline() {
        return API_IsRegistered();
    }

    public String API_GetRegFailReason(boolean raw) {
        if (mainthread == null) return "";
        // raw selects the failure text as received; otherwise the account's failReason is given.
        return raw ? mainthread.account.failRaw : mainthread.account.failReason;
    }

    // Another account's state; with sendreg (and the licence for extra accounts) it is registered when it is not yet.
    public int API_GetAccountRegState(String username, String password, String authname, String domain, boolean outbound, boolean sendreg) {
        // -1 tells callers that the stack is not started or an argument is null;
        // API_GetAccountRegStateString relies on it.
        if (mainthread == null || username == null || domain == null) return -1;
        // Accounts are keyed by trimmed "user@domain"; the first query creates the account and
        // later ones reuse it.
        String key = username.trim() + "@" + domain.trim();
        MainThread.Account a = mainthread.otherAccounts.get(key);
        if (a == null) {
            a = mainthread.new Account();
            a.user = username.trim();
            a.domain = domain.trim();
            mainthread.otherAccounts.put(key, a);
        }
        // The password, auth name and proxy are replaced on every call, so the latest call's
        // values are used for the next REGISTER.
        a.password = password == null ? "" : password;
        a.authName = authname == null ? "" : authname.trim();
        a.proxy = outbound ? usr_proxydomainandport : "";
        // extra accounts need licenseLevel above 30, as the applier's extra accounts do
        if (sendreg && PhoneEngine.licenseLevel > 30 && a.state != MainThread.REG_REGISTERED && a.state != MainThread.REG_REGISTERING)
            mainthread.register(a);
        return a.state;
    }

    public String API_GetAccountRegStateString(String username, String password, String authname, String domain, boolean outbound, boolean sendreg) {
        // A state of 0 or more means the account now exists under this key, so the lookup below
        // finds it.
        if (API_GetAccountRegState(username, password, authname, domain, outbound, sendreg) < 0) return "SIP stack not initialized";
        return mainthread.otherAccounts.get(username.trim() + "@" + domain.trim()).statusText();
    }

    public String API_GetMySIPURI(boolean beVerbose) {
        // Example: user "alice", server "host" and display name "Alice" give "\"Alice\"
        // <sip:alice@host>" when verbose, else "sip:alice@host".
        String uri = "sip:" + GetFieldUsername() + "@" + GetFieldServer();
        if (beVerbose && GetFieldDisplayname().length() > 0) return "\"" + GetFieldDisplayname() + "\" <" + uri + ">";
        return uri;
    }

    // The status of the account with this profile name (or user@domain); "" is the main account.
    public String API_GetProfileStatusText(String profile) {
        if (mainthread == null) return "Not registered";
        // Empty, null, or the main account's own profile name selects the main account.
        if (profile == null || profile.length() < 1 || profile.equals(mainthread.account.profile)) return mainthread.account.statusText();
        // Other accounts are looked up in otherAccounts, whose keys are the user@domain texts
        // API_GetAccountRegState builds.
        MainThread.Account a = mainthread.otherAccounts.get(profile);
        return a == null ? "Unknown profile" : a.statusText();
    }

    public String API_GetGlobalStatus() {
        if (mainthread == null) return "SIP stack not started";
        MainThread.Account a = mainthread.account;
        // One "name: value" per CRLF-ended line: status, account, registered, transport, local
        // address and server agent.
        return "status: " + common.statusText + "\r\naccount: " + a.aor() + "\r\nregistered: "
                + PhoneEngine.boolToStr(a.state == MainThread.REG_REGISTERED) + "\r\ntransport: " + mainthread.transportName()
                + "\r\nlocal: " + API_GetAddress() + "\r\nserver: " + a.serverAgent + "\r\n";
    }

    public String API_GetAddress() {
        // Empty until the main thread has a local port; then "ip:port".
        if (mainthread == null || mainthread.localPort == 0) return "";
        return mainthread.localIp + ":" + PhoneEngine.intToString(mainthread.localPort);
    }

    // The hardware address of the interface in use, else of the first one that has one.
    public String API_GetMAC() {
        try {
            byte[] mac = null;
            if (mainthread != null) {
                // First tries the interface that owns the address the stack uses.
                java.net.NetworkInterface n = java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(mainthread.localIp));
                if (n != null) mac = n.getHardwareAddress();
            }
            // If that gives no hardware address (null or empty), the interfaces are walked until
            // one has one.
            java.util.Enumeration<java.net.NetworkInterface> e = java.net.NetworkInterface.getNetworkInterfaces();
            while ((mac == null || mac.length == 0) && e != null && e.hasMoreElements()) mac = e.nextElement().getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two upper-case hex digits, joined by colons; six bytes give a
            // 17-character text.
            for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Throwable e) {
            // Any lookup failure, such as an unresolvable local address, yields "" rather than an
            // exception.
            return "";
        }
    }

    // A random id made once and kept with the stored settings.
    public String API_GetDeviceID() {
        // Once created the id is read back from the stored values, so it stays the same across
        // calls and across starts that load those values.
        String id = common.getStored("deviceid", "");
        if (id.length() < 1) {
            id = java.util.UUID.randomUUID().toString();
            common.putStored("deviceid", id);
        }
        return id;
    }

    // Registers again (a server that lost the registration gets it back).
    public void API_CheckConnection() {
        if (mainthread == null) return;
        MainThread.Account a = mainthread.account;
        // Only an account that has started registering is sent a new REGISTER; one never
        // registered or explicitly unregistered is left alone.
        if (a.state != MainThread.REG_NONE && a.state != MainThread.REG_UNREGISTERED) mainthread.register(a);
    }

    public boolean API_NATKeepAlive(String method) {
        // False without a main thread; otherwise whatever the main thread's keep-alive with that
        // method returns.
        return mainthread != null && mainthread.natKeepAlive(method);
    }

    // A request to the configured HTTP server; false without one or without an answer.
    public boolean API_HTTPKeepAlive() {
        if (PhoneEngine.httpServerAddress.length() < 1) return false;
        try {
            String url = PhoneEngine.httpServerAddress;
            if (!url.startsWith("http")) url = "http://" + url;
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            c.disconnect();
            // Any status code counts as alive, including error codes such as 404; only a failure
            // to connect or read within the 5 s timeouts gives false.
            return code > 0;
        } catch (Throwable e) {
            if (common.logLevel >= 3) PutToDebugLog(3, "WARNING,http keep-alive failed: " + e.getMessage());
            return false;
        }
    }

    // 1 when the network changed (other address or network name) since the stack registered.
    public int API_ShouldReset() {
        if (mainthread == null) return 0;
        // The check runs only while registered and bound; then the local address that would now be
        // used toward the server is compared with the one in use.
        if (mainthread.account.state == MainThread.REG_REGISTERED && mainthread.localPort > 0) {
            String now = mainthread.localAddressFor(mainthread.serverFor(mainthread.account));
            // The flag is set to 1 and nothing in this class sets it back to 0.
            if (!now.equals(mainthread.localIp)) mainthread.shouldReset = 1;
        }
        return mainthread.shouldReset;
    }

    public boolean API_ShouldResetBeforeCall() {
        return API_ShouldReset() > 0;
    }

    public boolean API_SetSSID(String ssid) {
        if (ssid == null) return false;
        // The first SSID (when none was known) does not ask for a reset; example: "home" then
        // "office" sets shouldReset to 1, while "home" again does not.
        if (PhoneEngine.ssidValue.length() > 0 && !PhoneEngine.ssidValue.equals(ssid) && mainthread != null) mainthread.shouldReset = 1;
        PhoneEngine.ssidValue = ssid;
        return true;
    }

    // True when the server names the vendor in its Server or User-Agent header.
    public boolean API_ServerIsMizu() {
        // A case-insensitive substring test of the server's agent text against the vendor domain;
        // an empty vendor domain gives false.
        return mainthread != null && common.vendorDomain.length() > 0
                && mainthread.account.serverAgent.toLowerCase(Locale.ENGLISH).indexOf(common.vendorDomain.toLowerCase(Locale.ENGLISH)) >= 0;
    }

    public boolean API_NeedRatingRequest() {
        return API_ServerIsMizu();
    }

    // TLS needs the licence.
    public boolean API_SetSSLContext(SSLContext context) {
        // Refused below licence level 40, and before the main thread exists.
        if (PhoneEngine.licenseLevel < 40) {
            PutToDebugLog(3, "WARNING, TLS is not available with this license");
            return false;
        }
        if (mainthread == null) return false;
        mainthread.sslContext = context;
        return true;
    }

    // ------------------------------------------------------------------
    // calls
    // ------------------------------------------------------------------

    Hashtable<String, Integer> lineLabels = new Hashtable<>();
    /**
     * One ring thread per line number; Ring keeps playing only while this table still maps its
     * line to itself.
     */
    Hashtable<Integer, Thread> ringers = new Hashtable<>();
    /**
     * Set by QuariviaTick after its automatic call so that call is made once per run.
     */
    boolean autocalldone = false;

    MainThread.CallLine Line(int line) {
        if (mainthread == null) return null;
        // Any negative line means the current one; null is returned when that line has no entry or
        // the stack is not started.
        return mainthread.lines.get(line < 0 ? currentline : line);
    }

    int IncomingLine() {
        if (mainthread == null) return 0;
        // The first incoming line met while walking the lines; 0 means none is ringing.
        for (MainThread.CallLine c : mainthread.lines.values()) if (c.state == MainThread.LINE_INCOMING) return c.line;
        return 0;
    }

    public boolean API_Call(int line, String sipuri) {
        if (sipuri == null || sipuri.trim().length() < 1 || mainthread == null) return false;
        // FillAccount first so the call uses the credential fields as they are now.
        FillAccount();
        return mainthread.call(line, sipuri) > 0;
    }

    public boolean API_Call(int line, String sipuri, int flags) {
        // The flags are only logged at level 5 and otherwise not used.
        if (common.logLevel >= 5) PutToDebugLog(5, "EVENT,call flags " + PhoneEngine.intToString(flags));
        return API_Call(line, sipuri);
    }

    public boolean API_CallEx(int line, String sipuri, int flags) {
        return API_Call(line, sipuri, flags);
    }

    public boolean API_SetLine(int line) {
        // Lines number from 1; the upper bound is maxLines, but never below 1.
        if (line < 1 || line > Math.max(1, common.maxLines)) return false;
        currentline = line;
        return true;
    }

    // Selects the line with this label; a new label names the first line without one.
    public boolean API_SetLineEx(String label) {
        if (label == null || label.trim().length() < 1) return false;
        Integer l = lineLabels.get(label.trim());
        for (int i = 1; l == null && i <= Math.max(1, common.maxLines); i++) {
            if (!lineLabels.containsValue(i)) {
                l = i;
                lineLabels.put(label.trim(), i);
            }
        }
        return l != null && API_SetLine(l);
    }

    public int API_GetLine() { return currentline; }

    public String LineToCallID(int line) {
        MainThread.CallLine c = Line(line);
        return c == null ? "" : c.callId;
    }

    public int CallIDToLine(String callId) {
        if (mainthread == null || callId == null) return -1;
        // -1 when no line has that Call-ID.
        for (MainThread.CallLine c : mainthread.lines.values()) if (c.callId.equals(callId)) return c.line;
        return -1;
    }

    // -1 answers the ringing call, whichever line it is on.
    public boolean API_Accept(int line) {
        if (mainthread == null) return false;
        // With -1 the ringing line is answered; when none rings, 0 is passed to the main thread.
        return mainthread.accept(line < 0 ? IncomingLine() : line);
    }

    // Only the given line (-1: the current one).
    public boolean API_AcceptStrict(int line) {
        // Unlike API_Accept, -1 here is the current line, not the ringing one.
        return mainthread != null && mainthread.accept(line < 0 ? currentline : line);
    }

    public boolean API_Reject(int line) {
        // A plain reject answers 486 Busy Here; -1 picks the ringing line.
        return mainthread != null && mainthread.reject(line < 0 ? IncomingLine() : line, 486, "Busy Here");
    }

    // The reason is the response: "code text", or a text sent with 603.
    public boolean API_RejectEx(int line, String reason) {
        if (mainthread == null) return false;
        String r = reason == null ? "" : reason.trim();
        int code = 603;
        // Example: "480 Temporarily Unavailable" gives code 480 and that text; "486" gives 486
        // with "Decline"; "busy" gives 603 "busy"; null or "" gives 603 "Decline".
        if (r.matches("[3-6][0-9][0-9]( .*)?")) {
            code = Integer.parseInt(r.substring(0, 3));
            r = r.substring(3).trim();
        }
        return mainthread.reject(line < 0 ? IncomingLine() : line, code, r.length() > 0 ? r : "Decline");
    }

    public boolean API_Ignore(int line) {
        // As with accept and reject, -1 means the ringing line.
        return mainthread != null && mainthread.ignore(line < 0 ? IncomingLine() : line);
    }

    public boolean API_Forward(int line, String number) {
        // The call is handed to the main thread with the number as given.
        return mainthread != null && mainthread.forward(line < 0 ? IncomingLine() : line, number);
    }

    public String API_GetIncomingDisplay(int line) {
        MainThread.CallLine c = Line(line < 0 && IncomingLine() > 0 ? IncomingLine() : line);
        // Only an incoming line has an incoming display; the display name is preferred over the
        // user part of the remote URI.
        if (c == null || !c.incoming) return "";
        return c.remoteDisplay.length() > 0 ? c.remoteDisplay : SipMessage.userOf(c.remoteUri);
    }

    public String API_GetCallerID() { return API_GetCallerID(-1, 0); }
    public String API_GetCallerID(int line) { return API_GetCallerID(line, 0); }

    // The peer's user; special 1 gives the whole URI.
    public String API_GetCallerID(int line, int special) {
        // With -1 the ringing line is taken when there is one; otherwise -1 falls back to the
        // current line.
        MainThread.CallLine c = Line(line < 0 && IncomingLine() > 0 ? IncomingLine() : line);
        if (c == null) return "";
        return special == 1 ? c.remoteUri : SipMessage.userOf(c.remoteUri);
    }

    // Plays the ringtone file, or a generated tone, to the ring device until stopped.
    public boolean API_StartRing(int line) {
        // A line that already rings keeps its thread; repeated starts do not stack tones.
        if (ringers.containsKey(line)) return true;
        // Each line gets its own daemon thread, so a ring left on cannot keep the program from
        // ending.
        Thread t = new Thread(() -> Ring(line), "quarivia-ring" + line);
        t.setDaemon(true);
        // The thread is entered in the table before it starts, so Ring's ownership test passes
        // from its first check.
        ringers.put(line, t);
        t.start();
        return true;
    }

    public boolean API_StopRing(int line) {
        // Removing the entry is what ends Ring's loops; the interrupt only wakes the thread, and
        // the finally block closes the device.
        Thread t = ringers.remove(line);
        if (t == null) return false;
        t.interrupt();
        return true;
    }

    // A sound file's audio as 8 kHz 16-bit mono PCM.
    static byte[] ReadSound(String file) throws Exception {
        // The file is decoded by Java Sound and converted to RtpSession.FORMAT; the
        // try-with-resources closes the converted stream when reading ends or fails.
        try (javax.sound.sampled.AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(RtpSession.FORMAT,
                javax.sound.sampled.AudioSystem.getAudioInputStream(new java.io.File(file)))) {
            return in.readAllBytes();
        }
    }

    void Ring(int line) {
        javax.sound.sampled.SourceDataLine out = null;
        try {
            // The ring device falls back to the speaker device when none is set.
            String dev = common.audioDeviceRing.length() > 0 ? common.audioDeviceRing : common.audioDeviceOut;
            out = RtpSession.open(common, dev, javax.sound.sampled.SourceDataLine.class);
            if (out == null) return;
            byte[] tone;
            if (common.ringtone.length() > 0 && common.fileExists(common.ringtone)) {
                tone = ReadSound(common.ringtone);
            } else { // 1 s of 425 Hz, 2 s of silence
                // 3 s at 8000 samples a second and 2 bytes a sample is 48000 bytes; the loop below
                // fills the first 8000 samples (16000 bytes) and the rest stays zero, which is
                // silence.
                tone = new byte[8000 * 2 * 3];
                for (int i = 0; i < 8000; i++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 425 * i / 8000.0));
                    // Samples are written low byte first (little-endian); 8000 is the peak
                    // amplitude of the 16-bit sample.
                    tone[2 * i] = (byte) v;
                    tone[2 * i + 1] = (byte) (v >> 8);
                }
            }
            while (ringers.get(line) == Thread.currentThread()) {
                // Writes 320 bytes (160 samples, 20 ms at 8 kHz) at a time and checks ownership
                // before each, so a stop takes effect within one chunk instead of at the end of
                // the tone.
                for (int i = 0; i < tone.length && ringers.get(line) == Thread.currentThread(); i += 320) out.write(tone, i, Math.min(320, tone.length - i));
            }
        } catch (Throwable e) {
            if (common.logLevel >= 3) PutToDebugLog(3, "WARNING,cannot ring: " + e);
        } finally {
            // The device is closed on every way out, whether the ring stopped, failed or never
            // opened.
            if (out != null) out.close();
        }
    }

    public boolean API_Hangup() {
        MainThread.CallLine c = Line(-1);
        // When the current line has no busy call, the lines are walked and a busy one is taken
        // (the last one met), so hang-up also ends a call on another line.
        if ((c == null || !mainthread.lineBusy(c)) && mainthread != null) {
            for (MainThread.CallLine o : mainthread.lines.values()) if (mainthread.lineBusy(o)) c = o;
        }
        return c != null && mainthread.hangup(c.line, "");
    }

    public boolean API_Hangup(int line) { return API_Hangup(line, ""); }

    public boolean API_Hangup(int line, String reason) {
        if (mainthread == null) return false;
        // Unlike the no-argument form, this one does not look for another busy line.
        return mainthread.hangup(line < 0 ? currentline : line, reason);
    }

    // -1: the current line while it has a call, else the account.
    public String API_GetStatus(int line) {
        MainThread.CallLine c = line == 0 ? null : Line(line);
        if (c != null && (line > 0 || mainthread.lineBusy(c))) return c.statusText();
        if (line > 0) return "Idle";
        return common.statusText;
    }

    public String API_GetStatus(int line, int beVerbose) {
        String s = API_GetStatus(line);
        // The remote URI is added only for a line other than 0 that exists.
        MainThread.CallLine c = Line(line);
        if (beVerbose > 0 && c != null && line != 0) s = s + " (" + c.remoteUri + ")";
        return s;
    }

    public int API_GetStatusId(int line) {
        MainThread.CallLine c = line == 0 ? null : Line(line);
        // Same choice as API_GetStatus, with 0 for an idle positive line and the engine's status
        // code otherwise.
        if (c != null && (line > 0 || mainthread.lineBusy(c))) return c.statusId();
        if (line > 0) return 0;
        return common.statusCode;
    }

    public int API_GetLineStatus(int line) {
        MainThread.CallLine c = Line(line);
        return c == null ? 0 : c.statusId();
    }

    public String API_GetLineStatusText(int line) {
        MainThread.CallLine c = Line(line);
        return c == null ? "Idle" : c.statusText();
    }

    public String API_GetLineDetails(int line) {
        MainThread.CallLine c = Line(line);
        if (c == null) return "";
        // Duration is whole seconds since the connect time; example: connected 90500 ms ago gives
        // 90, and 0 while not yet connected.
        return "line:" + c.line + ",status:" + c.statusId() + ",text:" + c.statusText() + ",peer:" + c.remoteUri + ",direction:"
                + (c.incoming ? "in" : "out") + ",callid:" + c.callId + ",codec:" + (c.rtp == null ? "" : c.rtp.codec)
                + ",duration:" + (c.connected > 0 ? (PhoneEngine.now() - c.connected) / 1000 : 0);
    }

    // A line with a call that is not the current line, else -1.
    public int API_HiddenLine() {
        if (mainthread == null) return -1;
        // Any busy line other than the current one; the first met in the walk.
        for (MainThread.CallLine c : mainthread.lines.values()) if (mainthread.lineBusy(c) && c.line != currentline) return c.line;
        return -1;
    }

    public String API_GetLastCallDetails() {
        return mainthread == null ? "" : mainthread.lastHistory();
    }

    public boolean API_PeerIsMizu(int index) {
        MainThread.CallLine c = Line(index);
        return c != null && c.peerAgent.toLowerCase(Locale.ENGLISH).indexOf(common.vendorDomain.toLowerCase(Locale.ENGLISH)) >= 0;
    }

    public String API_GetDiscReasonText(String defaultText) {
        // The caller's default (null read as "") is returned until a disconnect reason has been
        // recorded.
        if (mainthread == null || mainthread.lastDiscReason.length() < 1) return defaultText == null ? "" : defaultText;
        return mainthread.lastDiscReason;
    }

    public String API_RTPStat(int line) {
        MainThread.CallLine c = Line(line);
        return c == null || c.rtp == null ? "" : c.rtp.stats();
    }

    // The microphone is speaking above 1 % of full level.
    public boolean API_IsSpeaking() {
        MainThread.CallLine c = Line(-1);
        return c != null && c.rtp != null && c.rtp.running && c.rtp.level > 0.01;
    }

    public String API_VAD() { return API_VAD(-1); }

    public String API_VAD(int line) {
        MainThread.CallLine c = Line(line);
        if (c == null || c.rtp == null) return "";
        // The level is shown as a percentage rounded to a whole number; example: 0.234 gives 23.
        return "level:" + (int) Math.round(c.rtp.level * 100) + ",speaking:" + PhoneEngine.boolToStr(c.rtp.running && c.rtp.level > 0.01);
    }

    // ------------------------------------------------------------------
    // sound devices and volume
    // ------------------------------------------------------------------

    // The Java Sound mixers with microphones (outputs 0) or speakers (otherwise), one per line.
    public String API_GetAudioDeviceList(int outputs) {
        StringBuilder sb = new StringBuilder();
        // Mixers that offer a TargetDataLine (capture) for outputs 0, a SourceDataLine (playback)
        // for any other value.
        javax.sound.sampled.Line.Info want = new javax.sound.sampled.Line.Info(outputs == 0 ? javax.sound.sampled.TargetDataLine.class : javax.sound.sampled.SourceDataLine.class);
        for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo()) {
            if (javax.sound.sampled.AudioSystem.getMixer(m).isLineSupported(want)) sb.append(m.getName()).append("\r\n");
        }
        return sb.toString();
    }

    // mode 0 the microphone, 1 the speaker, 2 the ringer; "" is the default device.
    public boolean API_SetAudioDevice(int mode, String device) {
        String d = device == null ? "" : device.trim();
        if (d.length() > 0) {
            boolean found = false;
            // The name is matched without regard to case against the input list for mode 0 and the
            // output list for modes 1 and 2; "" skips the check and selects the default device.
            for (String n : API_GetAudioDeviceList(mode == 0 ? 0 : 1).split("\r\n")) found |= n.equalsIgnoreCase(d);
            if (!found) {
                PutToDebugLog(2, "WARNING,unknown audio device " + d);
                return false;
            }
        }
        // Modes other than 0, 1 and 2 change nothing and return false.
        if (mode == 0) common.audioDeviceIn = d;
        else if (mode == 1) common.audioDeviceOut = d;
        else if (mode == 2) common.audioDeviceRing = d;
        else return false;
        // The choice is stored under audiodevicein, audiodeviceout or audiodevicering so a later
        // start can read it back.
        common.putStored(mode == 0 ? "audiodevicein" : mode == 1 ? "audiodeviceout" : "audiodevicering", d);
        return true;
    }

    public boolean API_SetAudioDevice(int mode, String device, int subDevice) {
        // The sub-device is only logged at level 5.
        if (common.logLevel >= 5) PutToDebugLog(5, "EVENT,audio subdevice " + PhoneEngine.intToString(subDevice));
        return API_SetAudioDevice(mode, device);
    }

    public String API_GetAudioDevice(int mode) {
        return mode == 0 ? common.audioDeviceIn : mode == 1 ? common.audioDeviceOut : mode == 2 ? common.audioDeviceRing : "";
    }

    // Volumes are 0..100; 50 leaves the sound as it is.
    public boolean API_SetVolumeIn(int level) {
        return API_SetVolume(-1, level, 2);
    }

    public boolean API_SetVolumeOut(int level) {
        return API_SetVolume(-1, level, 1);
    }

    public boolean API_SetVolume(int line, int level) {
        return API_SetVolume(line, level, 1);
    }

    // mask 1 what is played, 2 what is sent, 3 both.
    public boolean API_SetVolume(int line, int level, int mask) {
        // Levels outside 0..100 and masks with neither low bit are refused; example: mask 4 fails,
        // mask 3 sets both. The line argument is not used, so volume is global.
        if (level < 0 || level > 100 || (mask & 3) == 0) return false;
        if ((mask & 1) != 0) {
            common.volumeOut = level;
            common.putStored("volumeout", PhoneEngine.intToString(level));
        }
        if ((mask & 2) != 0) {
            common.volumeIn = level;
            common.putStored("volumein", PhoneEngine.intToString(level));
        }
        return true;
    }

    public int API_GetVolume(int line) {
        return API_GetVolume(line, 1);
    }

    public int API_GetVolume(int line, int mask) {
        // Bit 1 selects the speaker level; any other mask reads the microphone level, so mask 3
        // returns the speaker level.
        return (mask & 1) != 0 ? common.volumeOut : common.volumeIn;
    }

    // The loudspeaker (the ring device) plays the calls while speaker mode is on.
    public boolean API_SetSpeakerMode(boolean activate) {
        common.speakerMode = activate ? 1 : 0;
        if (mainthread != null) {
            for (MainThread.CallLine c : mainthread.lines.values()) {
                // Sessions already playing are moved at once to the device the main thread now
                // picks; new calls take it up when they start.
                if (c.rtp != null && c.rtp.running) c.rtp.switchSpeaker(mainthread.speakerDevice());
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    // in-call control
    // ------------------------------------------------------------------

    int LineNo(int line) {
        return line < 0 ? currentline : line;
    }

    public boolean API_Hold(int line, boolean activate) {
        return mainthread != null && mainthread.hold(LineNo(line), activate);
    }

    public boolean API_HoldChange(int line) {
        // Toggles: a line held here (1) is resumed; not held (0) or held only by the peer (2) is
        // put on hold.
        return mainthread != null && mainthread.hold(LineNo(line), mainthread.holdState(LineNo(line)) != 1);
    }

    // 1 held here, 2 held by the peer, 0 not held.
    public int API_IsOnHold(int line) {
        return mainthread == null ? 0 : mainthread.holdState(LineNo(line));
    }

    public boolean API_Mute(int line, boolean activate) {
        return API_MuteEx(line, activate, 1);
    }

    // level: 1 (or 0) the microphone, 2 the speaker, 3 both.
    public boolean API_MuteEx(int line, boolean activate, int level) {
        // A level of 0 or below is treated as 1, the microphone.
        return mainthread != null && mainthread.mute(LineNo(line), activate, level <= 0 ? 1 : level);
    }

    public int API_IsMuted(int line) {
        return mainthread == null ? 0 : mainthread.muted(LineNo(line));
    }

    public boolean API_Transfer(int line, String destURI) {
        return mainthread != null && mainthread.transfer(LineNo(line), destURI);
    }

    // Calls the destination into a conference with the current call; "" joins every call.
    public boolean API_Conf(String destination) {
        if (mainthread == null) return false;
        if (destination != null && destination.trim().length() > 0) {
            FillAccount();
            // A destination places a new call into conference 1 with the current call left active
            // (hold false).
            return mainthread.conferenceCall(destination, false, 1);
        }
        boolean any = false;
        // Without a destination every line in the speaking state is added to conference 1; true if
        // at least one was added.
        for (MainThread.CallLine c : mainthread.lines.values()) if (c.state == MainThread.LINE_SPEAKING) any |= mainthread.conference(c.line, 1);
        return any;
    }

    // With a number it is called into conference conf (hold: the current call waits on hold till it
    // answers); without one the line joins conference conf (-1: the first).
    public boolean API_ConfEx(int line, String number, boolean hold, int conf) {
        if (mainthread == null) return false;
        if (number != null && number.trim().length() > 0) {
            FillAccount();
            return mainthread.conferenceCall(number, hold, conf);
        }
        // With no number the line (-1: the current one) is joined to the given conference.
        return mainthread.conference(LineNo(line), conf);
    }

    public boolean API_Dtmf(int line, String digits) {
        return mainthread != null && mainthread.dtmf(LineNo(line), digits);
    }

    public boolean API_Info(int line, String digits) {
        return mainthread != null && mainthread.sendInfo(LineNo(line), digits);
    }

    // "Name: value", added to the next request of the line (0 or -1: of any line).
    public boolean API_SetSIPHeader(int line, String header) {
        // The header must have a name before its colon; example: "X-Tag: 1" is accepted, ":1" and
        // "X-Tag" are not.
        if (mainthread == null || header == null || header.indexOf(':') < 1) return false;
        // A positive line that has no entry falls back to the stack-wide queue, the same as 0 or
        // -1.
        MainThread.CallLine c = line > 0 ? mainthread.lines.get(line) : null;
        if (c != null) c.pendingHeaders.add(header.trim());
        else mainthread.pendingHeaders.add(header.trim());
        return true;
    }

    // A header of the last message received on the line (0 or -1: received at all).
    public String API_GetSIPHeader(int line, String header) {
        SipMessage m = LastMessage(line, 0);
        return m == null ? "" : m.header(header);
    }

    SipMessage LastMessage(int line, int kind) {
        if (mainthread == null) return null;
        MainThread.CallLine c = line > 0 ? mainthread.lines.get(line) : null;
        // A positive line with an entry answers with its own messages; anything else uses the
        // stack-wide ones, where "sent" means the last INVITE sent.
        if (c != null) return kind == 1 ? c.lastSent : c.lastReceived;
        return kind == 1 ? mainthread.lastSentInvite : mainthread.lastReceived;
    }

    // An SDP line for the next SDP of the line (0 or -1: of the next call); mode 1 puts it in the audio stream.
    public boolean API_SetSDPField(int line, String field, int mode) {
        // The field must be one letter, then '=' (such as "a=ptime:20"); it is queued as a {mode,
        // text} pair.
        if (mainthread == null || field == null || field.indexOf('=') != 1) return false;
        MainThread.CallLine c = line > 0 ? mainthread.lines.get(line) : null;
        String[] f = {mode == 1 ? "1" : "0", field.trim()};
        if (c != null) c.sdpFields.add(f);
        else mainthread.pendingSdpFields.add(f);
        return true;
    }

    // The value of the peer's SDP line that starts with info ("s", "a=ptime", ...).
    public String API_GetSDPField(int line, String info) {
        if (mainthread == null || info == null) return "";
        MainThread.CallLine c = mainthread.lines.get(LineNo(line));
        if (c == null) return "";
        // Example: "a=ptime" is used as the prefix, so "a=ptime:20" gives "20" once the leading
        // ':' is stripped; "s" becomes "s=", so "s=Talk" gives "Talk".
        String prefix = info.indexOf('=') > 0 ? info : info + "=";
        for (String l : c.remoteSdp.split("\r?\n")) {
            // Only the first matching line of the peer's SDP is returned; "" when none matches.
            if (l.startsWith(prefix)) return l.substring(prefix.length()).replaceFirst("^[:=]", "").trim();
        }
        return "";
    }

    // kind 0 the last received, 1 the last sent; mode 0 all, 1 the headers, 2 the body.
    public String API_GetSIPMessage(int line, int kind, int mode) {
        SipMessage m = LastMessage(line, kind);
        if (m == null) return "";
        String all = m.toString();
        // The header part runs up to and including the CRLF of the last header line, before the
        // blank line.
        if (mode == 1) return all.substring(0, all.indexOf("\r\n\r\n") + 2);
        if (mode == 2) return m.bodyText();
        return all;
    }

    public String API_GetLastRecInvite() {
        return mainthread == null || mainthread.lastRecInvite == null ? "" : mainthread.lastRecInvite.toString();
    }

    public String API_GetLastSentInvite() {
        return mainthread == null || mainthread.lastSentInvite == null ? "" : mainthread.lastSentInvite.toString();
    }

    // The last received message of a kind: a method or a status code.
    public String API_GetLastRecSIPMessage(String kind) {
        if (mainthread == null || kind == null) return "";
        // The kind is upper-cased; example: "invite" looks up "INVITE", and a status code such as
        // "200" is unchanged.
        SipMessage m = mainthread.lastByKind.get(kind.trim().toUpperCase(Locale.ENGLISH));
        return m == null ? "" : m.toString();
    }

    // Sends the text as written to the server.
    public boolean API_SendSIP(String message) {
        if (mainthread == null || message == null || message.length() < 1) return false;
        FillAccount();
        try {
            // FillAccount first so the server address is worked out from the current fields; the
            // text is sent as UTF-8 bytes over TCP or UDP as the main thread chooses.
            return mainthread.sendRaw(message.getBytes("UTF-8"), mainthread.serverFor(mainthread.account), mainthread.useTcp());
        } catch (Throwable e) {
            return false;
        }
    }

    // A User-to-User header on the next INVITE; encoding 1 marks it hex encoded.
    public boolean API_SetUUI(int line, String uui, int encoding) {
        if (mainthread == null || uui == null || uui.trim().length() < 1) return false;
        // Example: "04A1" with encoding 1 becomes "04A1;encoding=hex"; the line argument is not
        // used, the value goes on the next INVITE.
        mainthread.pendingUui = uui.trim() + (encoding == 1 ? ";encoding=hex" : "");
        return true;
    }

    // Every RTP packet of the line carries a header extension: its profile and data.
    public boolean API_RTPHeaderExtension(int line, int profile, int data) {
        // The int is written as 8 hex digits and becomes 4 bytes; example: 0x1234 gives
        // "00001234", bytes 00 00 12 34.
        return API_RTPHeaderExtension(line, profile, String.format("%08x", data));
    }

    public boolean API_RTPHeaderExtension(int line, int profile, String next) {
        MainThread.CallLine c = Line(line);
        if (c == null || c.rtp == null || next == null) return false;
        byte[] data;
        String n = next.trim();
        // An even-length hex text becomes its bytes, two digits each; any other text is used as
        // its characters' bytes in the platform encoding.
        if (n.matches("([0-9a-fA-F]{2})+")) {
            data = new byte[n.length() / 2];
            for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(n.substring(2 * i, 2 * i + 2), 16);
        } else data = n.getBytes();
        // The profile is cut to its low 16 bits.
        c.rtp.setExtension(profile & 0xffff, data);
        return true;
    }

    // ED-137 push-to-talk: the PTT type and id (-1 the configured one) in the RTP header extension
    // of the line (-1 the current one).
    public boolean API_ED137PTT(int line, int pttType, int pttId) {
        int id = pttId < 0 ? common.pttId : pttId;
        // Example: type 1 and id 5 give "01050000", the bytes 01 05 00 00 under profile 0x0167;
        // each value keeps only its low 8 bits.
        return API_RTPHeaderExtension(line, 0x0167, String.format("%02x%02x0000", pttType & 0xff, id & 0xff));
    }

    public boolean API_AddVideo(int line, int direction, int flags) {
        return mainthread != null && mainthread.addVideo(LineNo(line), direction, flags);
    }

    // Whether the peer of the current call sends video.
    public boolean API_IsIncomingVideo() {
        MainThread.CallLine c = Line(-1);
        return c != null && c.remoteVideo;
    }

    // The video state the settings hold.
    public void API_VideoAccept(int line, int mode, boolean permanent) {
        // Only the mode is kept; the line and the permanent flag are not used.
        common.videoAutoAccept = mode;
    }

    public boolean API_VideoDisplayAccept() { return common.videoAutoAccept > 0; }
    public String API_VideoGetCodec() { return PhoneEngine.videoCodec; }
    public String API_VideoGetCointainer() { return common.videoMuxer; }
    public int API_VideoGetPayload() { return common.h264Payload; }
    public boolean API_StopVideo(int line, int mode) { return false; }
    public boolean API_SendVideoRTP(int line, byte[] frame, int last) { return false; }
    public String API_GetVideoRTPAddrForPlayback() { return ""; }

    // ------------------------------------------------------------------
    // messaging and presence
    // ------------------------------------------------------------------

    static final java.util.ArrayList<String[]> NO_HEADERS = new java.util.ArrayList<>();

    /**
     * The common gate for messaging: it needs the main thread and refreshes the account from the
     * fields, as calls do.
     */
    boolean Messaging() {
        if (mainthread == null) return false;
        FillAccount();
        return true;
    }

    public boolean API_SendChat(int line, String destination, String text) {
        return API_SendChat(line, destination, text, "text/plain");
    }

    public boolean API_SendChat(int line, String destination, String text, String contentType) {
        if (!Messaging()) return false;
        // An empty or null content type falls back to text/plain; NO_HEADERS supplies no extra
        // headers.
        return mainthread.message(destination, contentType == null || contentType.length() < 1 ? "text/plain" : contentType, text, NO_HEADERS);
    }

    public boolean API_SendChat(int line, String sipuri, String data, String mime, int flags) {
        if (common.logLevel >= 5) PutToDebugLog(5, "EVENT,chat flags " + PhoneEngine.intToString(flags));
        return API_SendChat(line, sipuri, data, mime);
    }

    // RFC 3994 "active" to each of a comma-separated list.
    public boolean API_SendChatIsComposing(int line, String buddies) {
        if (!Messaging() || buddies == null) return false;
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\">"
                + "<state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n";
        boolean any = false;
        // The same body goes to each non-blank, trimmed name; true when at least one send
        // succeeded.
        for (String b : buddies.split(",")) if (b.trim().length() > 0) any |= mainthread.message(b.trim(), "application/im-iscomposing+xml", body, NO_HEADERS);
        return any;
    }

    // A MESSAGE with the given content type.
    public boolean API_SendSIPMessage(int line, String destination, String content, String text) {
        // The content argument is the content type and text is the body, passed in API_SendChat's
        // order.
        return API_SendChat(line, destination, text, content);
    }

    public boolean API_SendSMS(int line, String sipuri, String text) {
        return API_SendSMS(line, sipuri, text, "", 0);
    }

    // With ims3gpp_sms the SMS goes to the SMSC (ims3gpp_smsc) as a 3GPP RP-DATA/SMS-SUBMIT
    // (application/vnd.3gpp.sms); otherwise it is a text MESSAGE to the destination.
    public boolean API_SendSMS(int line, String destination, String text, String param, int flags) {
        if (!Messaging() || destination == null || text == null || text.length() < 1) return false;
        // The 3GPP path needs both the ims3gpp_sms switch and an SMSC address; otherwise a plain
        // MESSAGE is sent.
        if (PhoneEngine.ims3gppSms > 0 && PhoneEngine.ims3gppSmsc.length() > 0) {
            // The SMS-SUBMIT carries only the user part of the target URI built from the
            // destination.
            String number = SipMessage.userOf(mainthread.targetUri(mainthread.account, destination));
            return mainthread.message(PhoneEngine.ims3gppSmsc, "application/vnd.3gpp.sms", Sms.submit(number, text), NO_HEADERS);
        }
        // param counts as a content type only when it has a '/' after the first character, such as
        // "text/html"; anything else falls back to text/plain.
        return mainthread.message(destination, param != null && param.indexOf('/') > 0 ? param : "text/plain", text, NO_HEADERS);
    }

    // USSD (application/vnd.3gpp.ussd+xml) needs ims3gpp_ussd.
    public boolean API_SendUSSD(int line, String destination, String text) {
        // The switch is checked before the main thread, so a disabled USSD is reported even before
        // start.
        if (PhoneEngine.ims3gppUssd <= 0) {
            PutToDebugLog(3, "WARNING,USSD is not enabled (ims3gpp_ussd)");
            return false;
        }
        if (!Messaging() || text == null || text.trim().length() < 1) return false;
        return mainthread.message(destination, "application/vnd.3gpp.ussd+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<ussd-data><language>en</language><ussd-string>" + text.trim() + "</ussd-string></ussd-data>\r\n", NO_HEADERS);
    }

    public boolean API_SetPresenceStatus(String status) {
        // Registration is not required; only a main thread is.
        return Messaging() && mainthread.setPresence(status);
    }

    public String API_GetPresenceStatus() {
        return mainthread == null ? "" : mainthread.presenceStatus;
    }

    // SUBSCRIBEs to the presence of each of a comma-separated list.
    public boolean API_CheckPresence(String list) {
        if (!Messaging() || list == null || PhoneEngine.enablePresence == 0) return false;
        boolean any = false;
        // The subscriptions are made under the main thread's lock, so that thread does not use its
        // subscription state halfway through the list.
        synchronized (mainthread.lock) {
            for (String u : list.split(",")) if (u.trim().length() > 0) any |= mainthread.subscribe("presence", u.trim(), 3600) != null;
        }
        return any;
    }

    // online or offline, from the contact's last NOTIFY.
    public String API_GetContactPresence(String info) {
        // Contacts are matched by the user part of the target URI the main thread builds, so a
        // number and a full address for the same user look up one entry.
        String[] p = mainthread == null || info == null ? null : mainthread.contactPresence.get(SipMessage.userOf(mainthread.targetUri(mainthread.account, info)));
        return p == null ? "" : p[0];
    }

    // The contact's status note.
    public String API_GetContactPresenceStr(String info) {
        String[] p = mainthread == null || info == null ? null : mainthread.contactPresence.get(SipMessage.userOf(mainthread.targetUri(mainthread.account, info)));
        return p == null ? "" : p[1];
    }

    // SUBSCRIBEs to the calls (dialog event) of each of a comma-separated list.
    public boolean API_CheckBLF(String extension) {
        if (!Messaging() || extension == null || PhoneEngine.enableBlf == 0) return false;
        boolean any = false;
        synchronized (mainthread.lock) {
            // Each non-blank name gets a dialog SUBSCRIBE lasting 3600 s; true if at least one was
            // made.
            for (String u : extension.split(",")) if (u.trim().length() > 0) any |= mainthread.subscribe("dialog", u.trim(), 3600) != null;
        }
        return any;
    }

    public boolean API_DisableBLF(String list) {
        if (mainthread == null || list == null) return false;
        boolean any = false;
        synchronized (mainthread.lock) {
            // An expiry of 0 ends the dialog subscription for each listed name.
            for (String u : list.split(",")) if (u.trim().length() > 0) any |= mainthread.subscribe("dialog", u.trim(), 0) != null;
        }
        return any;
    }

    public boolean API_Unsubscribe() {
        return mainthread != null && mainthread.unsubscribeAll();
    }

    // SUBSCRIBE message-summary (the voicemail number, else our own address); licence-gated.
    public boolean API_CheckVoicemail(int line) {
        if (common.voicemail <= 0) {
            PutToDebugLog(3, "WARNING,voicemail is not available with this license");
            return false;
        }
        if (!Messaging()) return false;
        // Without a configured voicemail number, the account's own username is subscribed.
        String box = PhoneEngine.voicemailNumber.length() > 0 ? PhoneEngine.voicemailNumber : GetFieldUsername();
        synchronized (mainthread.lock) {
            return mainthread.subscribe("message-summary", box, 3600) != null;
        }
    }

    public boolean API_CapabilityRequest(String capability, String object) {
        return Messaging() && mainthread.capability(capability, object);
    }

    // The blacklist is kept in the blacklist setting: numbers separated by commas.
    public boolean API_SetBlacklist(String list) {
        // null is refused; an empty text clears the list, and the value is written to the
        // blacklist setting too.
        if (list == null) return false;
        common.blacklist = list.trim();
        common.setSetting("blacklist", common.blacklist);
        return true;
    }

    public boolean API_AddToBlacklist(String number) {
        if (number == null || number.trim().length() < 1) return false;
        // Already listed (compared without case) counts as success and changes nothing.
        for (String b : common.blacklist.split(",")) if (b.trim().equalsIgnoreCase(number.trim())) return true;
        // Example: "100,200" plus "300" gives "100,200,300"; an empty list plus "300" gives "300".
        return API_SetBlacklist(common.blacklist.length() > 0 ? common.blacklist + "," + number.trim() : number.trim());
    }

    public String API_GetBlacklist() {
        return common.blacklist;
    }

    // Whether the blacklist holds a number.
    public boolean API_NumExists() {
        // True as soon as the list holds any text at all.
        return common.blacklist.trim().length() > 0;
    }

    // ------------------------------------------------------------------
    // contacts: "name,phone,sip,speeddial,status" lines in contacts.txt of the work directory
    // ------------------------------------------------------------------

    java.util.ArrayList<String[]> contacts = null;

    /**
     * The file is read on first use only; later calls and every change work on the list in memory,
     * and SaveContacts writes it back.
     */
    java.util.ArrayList<String[]> Contacts() {
        if (contacts == null) {
            contacts = new java.util.ArrayList<>();
            if (common.fileExists(common.workDir + "contacts.txt")) {
                for (String l : common.readFile(common.workDir + "contacts.txt").split("\r?\n")) if (l.trim().length() > 0) contacts.add(ContactFields(l));
            }
        }
        return contacts;
    }

    static String[] ContactFields(String entry) {
        String[] f = new String[5];
        // The -1 limit keeps empty trailing fields; example: "Ann,100" gives
        // ["Ann","100","","",""], and fields after the fifth are dropped.
        String[] p = entry.split(",", -1);
        for (int i = 0; i < 5; i++) f[i] = i < p.length ? p[i].trim() : "";
        return f;
    }

    boolean SaveContacts() {
        StringBuilder sb = new StringBuilder();
        // Each contact is written as its five fields joined by commas, one per LF-ended line.
        for (String[] c : Contacts()) sb.append(String.join(",", c)).append("\n");
        return common.writeFile(common.workDir + "contacts.txt", sb.toString());
    }

    // The contact one of whose fields is info.
    String[] Contact(String info) {
        if (info == null || info.trim().length() < 1) return null;
        // Matches any of the five fields without case; the first contact that matches wins. Empty
        // fields never match, because a blank info returns null first.
        for (String[] c : Contacts()) for (String f : c) if (f.equalsIgnoreCase(info.trim())) return c;
        return null;
    }

    public boolean API_AddContact(String info) {
        if (info == null || info.trim().length() < 1) return false;
        String[] f = ContactFields(info);
        // A contact needs a name (the first field).
        if (f[0].length() < 1) return false;
        Contacts().add(f);
        return SaveContacts();
    }

    public boolean API_DelContact(String info) {
        String[] c = Contact(info);
        // Removed by identity from the in-memory list; the file is rewritten only when the removal
        // succeeded.
        return c != null && Contacts().remove(c) && SaveContacts();
    }

    public String API_GetContact(String info) {
        String[] c = Contact(info);
        return c == null ? "" : String.join(",", c);
    }

    public String API_GetContacts() {
        StringBuilder sb = new StringBuilder();
        for (String[] c : Contacts()) sb.append(String.join(",", c)).append("\r\n");
        return sb.toString();
    }

    // Replaces the whole list with the entries (one per line).
    public boolean API_SetContacts(String entries) {
        if (entries == null) return false;
        // Clears the cached list in place, so the file's old entries are not read back in.
        Contacts().clear();
        for (String l : entries.split("\r?\n")) if (l.trim().length() > 0) Contacts().add(ContactFields(l));
        return SaveContacts();
    }

    // Merges a pushed list: known contacts (by name) are updated, new ones added.
    public boolean API_PushContactlist(String list) {
        if (list == null) return false;
        for (String l : list.split("\r?\n")) {
            if (l.trim().length() < 1) continue;
            String[] f = ContactFields(l);
            // The pushed name is looked up through Contact, which compares it with every field of
            // each contact; a match is overwritten in place, keeping its position.
            String[] c = Contact(f[0]);
            if (c != null) System.arraycopy(f, 0, c, 0, 5);
            else Contacts().add(f);
        }
        return SaveContacts();
    }

    boolean SetContactField(String oldValue, int field, String newValue) {
        String[] c = Contact(oldValue);
        if (c == null || newValue == null) return false;
        // Commas become spaces so the field cannot split the one-line, comma-separated format;
        // example: "Smith, Ann" becomes "Smith  Ann".
        c[field] = newValue.trim().replace(",", " ");
        return SaveContacts();
    }

    public boolean API_SetContact(String oldValue, String newValue) {
        String[] c = Contact(oldValue);
        if (c == null || newValue == null || newValue.trim().length() < 1) return false;
        // The new value is split into five fields with ContactFields and copied over the found
        // contact.
        System.arraycopy(ContactFields(newValue), 0, c, 0, 5);
        return SaveContacts();
    }

    public boolean API_SetContactName(String oldValue, String newValue) { return SetContactField(oldValue, 0, newValue); }
    public boolean API_SetContactPhone(String oldValue, String newValue) { return SetContactField(oldValue, 1, newValue); }
    public boolean API_SetContactSIP(String oldValue, String newValue) { return SetContactField(oldValue, 2, newValue); }
    public boolean API_SetContactSpeedDial(String oldValue, String newValue) { return SetContactField(oldValue, 3, newValue); }
    public boolean API_SetContactStatus(String oldValue, String newValue) { return SetContactField(oldValue, 4, newValue); }

    String ContactField(String info, int field) {
        String[] c = Contact(info);
        // "" when no contact matches.
        return c == null ? "" : c[field];
    }

    public String API_GetContactName(String info) { return ContactField(info, 0); }
    public String API_GetContactPhone(String info) { return ContactField(info, 1); }
    public String API_GetContactSIP(String info) { return ContactField(info, 2); }
    public String API_GetContactSpeedDial(String info) { return ContactField(info, 3); }

    // The contacts control: a chosen contact's number (or SIP address) goes to the call-to field.
    void ContactsPressed() {
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (String[] c : Contacts()) names.add(c[0]);
        // With no contacts the dialog is not shown.
        if (names.isEmpty()) return;
        Object chosen = JOptionPane.showInputDialog(this, "Contacts", "Contacts", JOptionPane.PLAIN_MESSAGE, null, names.toArray(), names.get(0));
        String[] c = chosen == null ? null : Contact(chosen.toString());
        // The phone field is preferred; the SIP field is used only when the phone field is empty.
        if (c != null) SetFieldCallto(c[1].length() > 0 ? c[1] : c[2], true);
    }

    // ------------------------------------------------------------------
    // files in the work directory, remote files and HTTP
    // ------------------------------------------------------------------

    String FilePath(String key) {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_'; example: "a/b
        // c.txt" becomes "a_b_c.txt", so a key cannot name a subdirectory.
        return common.workDir + key.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public boolean API_SaveFile(String key, String value) {
        if (key == null || key.trim().length() < 1 || value == null) return false;
        return common.writeFile(FilePath(key), value);
    }

    // The value's chars as bytes, one each.
    public boolean API_SaveFileRaw(String key, String value) {
        if (key == null || key.trim().length() < 1 || value == null) return false;
        try {
            // ISO-8859-1 maps chars 0..255 to single bytes; other chars are written as '?'.
            java.nio.file.Files.write(java.nio.file.Paths.get(FilePath(key)), value.getBytes("ISO-8859-1"));
            return true;
        } catch (Throwable e) {
            common.logException(3, "savefileraw", e);
            return false;
        }
    }

    public String API_LoadFile(String key) {
        // A missing file gives "" and a warning rather than an exception.
        if (key == null || !common.fileExists(FilePath(key))) {
            PutToDebugLog(3, "WARNING,no file " + key);
            return "";
        }
        return common.readFile(FilePath(key));
    }

    // Remote files live under the HTTP address the http_addr setting names.
    String RemoteUrl(String key) {
        // No http_addr means no remote files: the empty URL makes the callers return false or "".
        String base = common.httpAddr.trim();
        if (base.length() < 1) return "";
        if (!base.startsWith("http")) base = "http://" + base;
        return base + (base.endsWith("/") ? "" : "/") + key;
    }

    public boolean API_SaveFileRemote(String key, String value) {
        String url = RemoteUrl(key == null ? "" : key);
        // Success means a 2xx status, such as "200" or "204".
        return url.length() > 0 && value != null && Http("PUT", url, value)[0].startsWith("2");
    }

    public String API_LoadFileRemoteSync(String key) {
        String url = RemoteUrl(key == null ? "" : key);
        if (url.length() < 1) return "";
        String[] r = Http("GET", url, null);
        // Any non-2xx answer, or a failed connection (status "0"), gives "".
        return r[0].startsWith("2") ? r[1] : "";
    }

    // The content comes as a FILE event.
    public boolean API_LoadFileRemote(String key) {
        String url = RemoteUrl(key == null ? "" : key);
        if (url.length() < 1) return false;
        Background(() -> {
            String[] r = Http("GET", url, null);
            // CRs are dropped and LFs become a literal backslash-n so the event stays one line:
            // "FILE,key,status,body".
            common.addEvent("FILE," + key + "," + r[0] + "," + r[1].replace("\r", "").replace("\n", "\\n"));
        });
        return true;
    }

    public String API_HTTPGet(String url) {
        String[] r = Http("GET", url, null);
        // Only a 2xx answer's body is returned; the error body is dropped.
        return r[0].startsWith("2") ? r[1] : "";
    }

    public boolean API_HTTPPost(String url, String content) {
        return Http("POST", url, content == null ? "" : content)[0].startsWith("2");
    }

    // GET without content, POST with it; the answer's body.
    public String API_HTTPReq(String url, String content) {
        // Unlike API_HTTPGet, the body is returned whatever the status, including the error text
        // when the server could not be reached.
        String[] r = Http(content == null || content.length() < 1 ? "GET" : "POST", url, content);
        return r[1];
    }

    // type is the method (GET when empty); params the URL, then the content after a line break.
    // The answer comes as an HTTP event.
    public boolean API_HTTPReqAsync(String type, String params) {
        if (params == null || params.trim().length() < 1) return false;
        String method = type == null || type.trim().length() < 1 ? "GET" : type.trim().toUpperCase(Locale.ENGLISH);
        // Example: "host/x\nname=1" sends "name=1" to "host/x"; with no line break there is no
        // body.
        int nl = params.indexOf('\n');
        String url = (nl < 0 ? params : params.substring(0, nl)).trim();
        String body = nl < 0 ? null : params.substring(nl + 1);
        Background(() -> {
            String[] r = Http(method, url, body);
            // The event is "HTTP,method,status,body" on one line, the body flattened as in
            // API_LoadFileRemote.
            common.addEvent("HTTP," + method + "," + r[0] + "," + r[1].replace("\r", "").replace("\n", "\\n"));
        });
        return true;
    }

    static void Background(Runnable r) {
        // A daemon thread, so a slow request cannot keep the program from ending.
        Thread t = new Thread(r, "quarivia-http");
        t.setDaemon(true);
        t.start();
    }

    // {status code, body}; status "0" and the error when the server could not be reached.
    String[] Http(String method, String url, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            // A body is sent only for methods other than GET, as UTF-8.
            if (body != null && !method.equals("GET")) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes("UTF-8"));
            }
            int code = c.getResponseCode();
            // Below 400 the normal stream is read; from 400 up the error stream, which can be null
            // and then gives "".
            java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
            c.disconnect();
            return new String[] {PhoneEngine.intToString(code), text};
        } catch (Throwable e) {
            PutToDebugLog(3, "WARNING,http " + method + " " + url + " failed: " + e);
            // Every failure comes back as status "0" with the exception text, so callers need no
            // exception handling.
            return new String[] {"0", e.toString()};
        }
    }

    // ------------------------------------------------------------------
    // recording (licence-gated) and playback
    // ------------------------------------------------------------------

    String lastRecFile = "";
    /**
     * The files started by API_VoiceRecord since the last clear or delete; API_RecFiles_Upload and
     * API_RecFiles_Del work through this list.
     */
    java.util.ArrayList<String> recFiles = new java.util.ArrayList<>();

    public boolean API_VoiceRecord(int line, int channelMode, String recordFileName) {
        return API_VoiceRecord(line, channelMode, recordFileName, 0);
    }

    // channelMode 0 stops, 1 records both sides mixed, 2 in stereo; the file is a WAV file.
    public boolean API_VoiceRecord(int line, int channelMode, String recordFileName, int recMode) {
        // Recording depends on the licence's voiceRecording value and is refused, with a warning,
        // at 0 or below.
        if (common.voiceRecording <= 0) {
            PutToDebugLog(2, "WARNING,voice record not available with this license");
            return false;
        }
        MainThread.CallLine c = Line(line);
        if (c == null || c.rtp == null) return false;
        if (channelMode <= 0) {
            c.rtp.stopRecording();
            return true;
        }
        // Without a name the file goes into the work directory as the configured prefix plus
        // "rec_" and the current time, ending in ".wav".
        String name = recordFileName != null && recordFileName.trim().length() > 0 ? recordFileName.trim()
                : common.workDir + common.voiceRecFilenamePrefix + "rec_" + PhoneEngine.now() + ".wav";
        // channelMode 2 or more asks for stereo; the name is remembered only when recording really
        // started.
        if (!c.rtp.startRecording(name, channelMode >= 2)) return false;
        lastRecFile = name;
        recFiles.add(name);
        return true;
    }

    public boolean API_Record(int line) {
        return API_VoiceRecord(line, 1, "", 0);
    }

    public String API_GetLastRecFileName() {
        return lastRecFile;
    }

    // Deletes the recorded files.
    public boolean API_RecFiles_Del() {
        // Each file is deleted whether or not it still exists, and the list is then cleared; the
        // result is always true.
        for (String f : recFiles) new java.io.File(f).delete();
        recFiles.clear();
        return true;
    }

    // Forgets the recorded files, leaving them on disk.
    public boolean API_RecFiles_Clear() {
        recFiles.clear();
        return true;
    }

    // POSTs each recorded file to the voicerechttp_addr address.
    public boolean API_RecFiles_Upload() {
        // Nothing is sent without an upload address or without recorded files.
        if (common.voiceRecHttpAddr.length() < 1 || recFiles.isEmpty()) return false;
        boolean ok = true;
        for (String f : recFiles) {
            try {
                String body = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(f)), "ISO-8859-1");
                String url = common.voiceRecHttpAddr + (common.voiceRecHttpAddr.endsWith("/") ? "" : "/") + new java.io.File(f).getName();
                // ok stays true only if every file was read and got a 2xx answer; one failure does
                // not stop the rest.
                ok &= Http("POST", url.startsWith("http") ? url : "http://" + url, body)[0].startsWith("2");
            } catch (Throwable e) {
                ok = false;
            }
        }
        return ok;
    }

    // A WAV file to the call on the line (the peer hears it), else to the speaker.
    public boolean API_PlaySound(int line, String file, int a2, boolean a3, boolean noFallback, boolean asMessage, int flags, String a7, boolean a8) {
        if (file == null || !common.fileExists(file)) {
            PutToDebugLog(3, "WARNING,no sound file " + file);
            return false;
        }
        try {
            // The file is decoded to 8 kHz 16-bit mono by ReadSound before it goes out.
            return PlayPcm(line, ReadSound(file));
        } catch (Throwable e) {
            common.logException(3, "playsound", e);
            return false;
        }
    }

    boolean PlayPcm(int line, byte[] pcm) {
        MainThread.CallLine c = line > 0 ? Line(line) : null;
        // A positive line with a running RTP session gets the audio mixed into what it sends.
        if (c != null && c.rtp != null && c.rtp.running) {
            c.rtp.inject(pcm);
            return true;
        }
        // A positive line without a running session fails; only 0 or a negative line plays on the
        // local speaker.
        if (line > 0) return false;
        // Local playback runs on a background thread, so the caller gets true before the sound
        // ends.
        Background(() -> {
            try {
                javax.sound.sampled.SourceDataLine out = RtpSession.open(common, common.audioDeviceOut, javax.sound.sampled.SourceDataLine.class);
                if (out == null) return;
                out.write(pcm, 0, pcm.length);
                // drain lets the buffered audio finish before the device is closed.
                out.drain();
                out.close();
            } catch (Throwable e) {
                common.logException(3, "play", e);
            }
        });
        return true;
    }

    // 16-bit little-endian PCM at 8 kHz from the stream, scaled by gain percent (0: as it is).
    public boolean API_StreamSoundStream(int line, int gain, InputStream soundbytes) {
        if (soundbytes == null) return false;
        try {
            // The whole stream is read into memory and handed over with codec -1, meaning 16-bit
            // PCM.
            return API_StreamSoundBuff(line, gain, soundbytes.readAllBytes(), -1);
        } catch (Throwable e) {
            return false;
        }
    }

    // codec 0 u-law, 8 a-law, anything else 16-bit PCM.
    public boolean API_StreamSoundBuff(int line, int gain, byte[] audio, int codec) {
        if (audio == null || audio.length < 1) return false;
        byte[] pcm = audio;
        try {
            // u-law and a-law use one byte a sample, so the PCM buffer is twice the length; the
            // flag selects a-law for codec 8.
            if (codec == 0 || codec == 8) {
                pcm = new byte[audio.length * 2];
                new CompandingInputStream(new java.io.ByteArrayInputStream(audio), codec == 8).read(pcm, 0, pcm.length);
            }
        } catch (Throwable e) {
            return false;
        }
        // Example: gain 60 passes 30 to RtpSession.gain; gain 0, any negative gain and 100 leave
        // the samples as they are.
        if (gain > 0 && gain != 100) RtpSession.gain(pcm, gain / 2);
        return PlayPcm(line, pcm);
    }

    // The stack works: its main thread runs and its SIP socket is open.
    public boolean API_Test() {
        // The socket check uses only the UDP socket; a closed or missing one fails the test.
        return mainthread != null && mainthread.isAlive() && mainthread.udp != null && !mainthread.udp.isClosed();
    }

    public String API_TestEcho(String text) {
        return text == null ? "" : text;
    }

}
