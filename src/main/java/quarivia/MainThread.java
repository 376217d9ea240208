package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The stack's main thread: SIP sockets (UDP and TCP), client and server transactions with their
 * timers, the accounts' registrations and the commands handed to it. Received messages are
 * handled under the thread's lock; the loop runs the timers every 50 ms.
 */
public class MainThread extends Thread {

    // account states (getRegisteredState)
    static final int REG_NONE = 0, REG_REGISTERING = 1, REG_REGISTERED = 2, REG_FAILED = 3, REG_UNREGISTERED = 4;
    // status ids (getStatusId / getOnlineState)
    static final int ST_STOPPED = 0, ST_STARTED = 1, ST_REGISTERING = 2, ST_REGISTERED = 3, ST_REGFAILED = 4, ST_UNREGISTERED = 5;

    static final int T1 = 500;

    QuariVia phone = null;
    PhoneEngine common = null;
    volatile boolean stopRequested = false;
    volatile boolean busy = false;
    boolean closeSockets = true;
    boolean noUnregister = false;
    final LinkedList<Object[]> commands = new LinkedList<>();
    final Object lock = new Object();

    DatagramSocket udp = null;
    ServerSocket tcpServer = null;
    final Hashtable<String, TcpConnection> tcpConnections = new Hashtable<>();
    String localIp = "127.0.0.1";
    int localPort = 0;
    int shouldReset = 0;
    javax.net.ssl.SSLContext sslContext = null;
    long lastKeepAlive = 0;

    final Hashtable<String, ClientTransaction> transactions = new Hashtable<>();
    final Hashtable<String, SipMessage> answered = new Hashtable<>();
    Account account = new Account();
    final Hashtable<String, Account> otherAccounts = new Hashtable<>();
    SipMessage lastReceived = null;

    /** A request sent by this phone, with its retransmission timer and what to do with the answer. */
    class ClientTransaction {
        SipMessage request;
        InetSocketAddress dest;
        boolean tcp;
        long nextSend;
        long interval = T1;
        long deadline;
        ResponseHandler handler;
        boolean finalReceived = false;
    }

    interface ResponseHandler {
        // resp is null on a timeout
        void handle(ClientTransaction tx, SipMessage resp);
    }

    /** A SIP account: its credentials and registration. */
    class Account {
        String user = "", authName = "", password = "", ha1 = "", domain = "", proxy = "", displayName = "", realm = "";
        String profile = "";
        int state = REG_NONE;
        boolean wasRegistered = false;
        String failReason = "", failRaw = "";
        String callId = "";
        int cseq = 0;
        int expires = 3600;
        long refreshAt = 0;
        String serverAgent = "";
        String lastNonce = "";
        int nc = 0;
        boolean unregistering = false;

        String aor() {
            return "sip:" + user + "@" + domain;
        }

        String statusText() {
            switch (state) {
                case REG_REGISTERING: return "Registering...";
                case REG_REGISTERED: return "Registered";
                case REG_FAILED: return "Registration failed: " + failReason;
                case REG_UNREGISTERED: return "Unregistered";
                default: return "Not registered";
            }
        }
    }

    /** A TCP connection with its reader. */
    class TcpConnection extends Thread {
        Socket socket;
        OutputStream out;
        String key;

        TcpConnection(Socket s) throws java.io.IOException {
            socket = s;
            out = s.getOutputStream();
            key = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            setDaemon(true);
            setName("quarivia-tcp " + key);
        }

        public void run() {
            byte[] buf = new byte[65536];
            int len = 0;
            try {
                InputStream in = socket.getInputStream();
                while (!socket.isClosed()) {
                    int n = in.read(buf, len, buf.length - len);
                    if (n < 0) break;
                    len += n;
                    while (len > 0) {
                        int skip = 0;
                        while (skip < len && (buf[skip] == '\r' || buf[skip] == '\n')) skip++;
                        if (skip > 0) {
                            System.arraycopy(buf, skip, buf, 0, len - skip);
                            len -= skip;
                            continue;
                        }
                        int f = SipMessage.frameLength(buf, len);
                        if (f < 0) break;
                        SipMessage m = SipMessage.parse(buf, f);
                        System.arraycopy(buf, f, buf, 0, len - f);
                        len -= f;
                        if (m != null) {
                            m.sourceHost = socket.getInetAddress().getHostAddress();
                            m.sourcePort = socket.getPort();
                            m.viaTcp = true;
                            received(m);
                        }
                    }
                    if (len == buf.length) len = 0; // oversized garbage
                }
            } catch (Throwable e) {
                if (!stopRequested && common.logLevel >= 4) common.log(4, "EVENT,tcp connection " + key + " closed: " + e.getMessage());
            } finally {
                tcpConnections.remove(key);
                try { socket.close(); } catch (Throwable e) {}
            }
        }
    }

    public MainThread(QuariVia phone) {
        this.phone = phone;
        this.common = phone.common;
        setName("quarivia-main");
        setDaemon(true);
    }

    public void requestStop(boolean closeSockets) {
        this.closeSockets = closeSockets;
        stopRequested = true;
        synchronized (commands) { commands.notifyAll(); }
    }

    // Hands a command to the thread.
    public void dispatch(int cmd, Object obj, int line, String a, String b) {
        synchronized (commands) {
            commands.add(new Object[] {cmd, obj, line, a, b});
            commands.notifyAll();
        }
    }

    public boolean inCall() {
        return callCount() > 0;
    }

    public boolean isSpeakingCall() {
        return connectedCount() > 0;
    }

    public int callCount() {
        return 0;
    }

    public int connectedCount() {
        return 0;
    }

    // ------------------------------------------------------------------
    // the loop
    // ------------------------------------------------------------------

    public void run() {
        try {
            common.markThread("quarivia-main");
            if (common.logLevel >= 3) common.log(3, "EVENT,main thread started on " + localIp + ":" + PhoneEngine.intToString(localPort));
            common.startNetworkCheck();
            while (!stopRequested && !common.exiting) {
                Object[] c = null;
                synchronized (commands) {
                    if (commands.isEmpty()) commands.wait(50);
                    if (!commands.isEmpty()) c = commands.removeFirst();
                }
                if (c != null) handle((Integer) c[0], c[1], (Integer) c[2], (String) c[3], (String) c[4]);
                timers();
            }
            if (!noUnregister && closeSockets) unregisterAndWait();
        } catch (Throwable e) {
            common.logException(2, "mainthread", e);
        } finally {
            if (common.networkCheckThread != null) common.networkCheckThread.requestStop();
            closeSockets();
            if (common.logLevel >= 3) common.log(3, "EVENT,main thread stopped");
        }
    }

    void handle(int cmd, Object obj, int line, String a, String b) {
        busy = true;
        try {
            if (common.logLevel >= 5) common.log(5, "EVENT,dispatch " + PhoneEngine.intToString(cmd));
        } finally {
            busy = false;
        }
    }

    void timers() {
        long now = PhoneEngine.now();
        ArrayList<ClientTransaction> due = new ArrayList<>();
        synchronized (lock) {
            for (ClientTransaction tx : new ArrayList<>(transactions.values())) {
                if (tx.finalReceived) continue;
                if (now >= tx.deadline) {
                    transactions.remove(tx.request.branch());
                    due.add(tx);
                } else if (!tx.tcp && now >= tx.nextSend) {
                    send(tx.request, tx.dest, false);
                    tx.interval = tx.request.method.equals("INVITE") ? tx.interval * 2 : Math.min(tx.interval * 2, 4000);
                    tx.nextSend = now + tx.interval;
                }
            }
            for (Account a : allAccounts()) {
                if (a.state == REG_REGISTERED && a.refreshAt > 0 && now >= a.refreshAt) {
                    a.refreshAt = 0;
                    sendRegister(a, false);
                }
            }
            if (common.keepAliveInterval > 0 && account.state == REG_REGISTERED && now - lastKeepAlive >= common.keepAliveInterval) {
                natKeepAlive(common.keepAliveType == 1 ? "OPTIONS" : "");
            }
        }
        for (ClientTransaction tx : due) {
            if (common.logLevel >= 3) common.log(3, "WARNING,no answer to " + tx.request.method + " from " + tx.dest);
            synchronized (lock) { tx.handler.handle(tx, null); }
        }
    }

    ArrayList<Account> allAccounts() {
        ArrayList<Account> l = new ArrayList<>(otherAccounts.values());
        l.add(0, account);
        return l;
    }

    // ------------------------------------------------------------------
    // sockets
    // ------------------------------------------------------------------

    void openSockets() throws java.io.IOException {
        int port = common.signalingPort > 0 ? common.signalingPort : 0;
        InetAddress bind = null;
        if (common.bindIp.length() > 0) bind = InetAddress.getByName(common.bindIp);
        udp = new DatagramSocket(new InetSocketAddress(bind, port));
        localPort = udp.getLocalPort();
        try {
            tcpServer = new ServerSocket();
            tcpServer.setReuseAddress(true);
            tcpServer.bind(new InetSocketAddress(bind, localPort));
        } catch (Throwable e) {
            tcpServer = null;
            if (common.logLevel >= 3) common.log(3, "WARNING,no tcp listener on port " + PhoneEngine.intToString(localPort));
        }
        Thread ur = new Thread(this::readUdp, "quarivia-udp");
        ur.setDaemon(true);
        ur.start();
        if (tcpServer != null) {
            Thread ta = new Thread(this::acceptTcp, "quarivia-tcpaccept");
            ta.setDaemon(true);
            ta.start();
        }
    }

    void closeSockets() {
        try { if (udp != null) udp.close(); } catch (Throwable e) {}
        try { if (tcpServer != null) tcpServer.close(); } catch (Throwable e) {}
        for (TcpConnection c : new ArrayList<>(tcpConnections.values())) {
            try { c.socket.close(); } catch (Throwable e) {}
        }
    }

    void readUdp() {
        byte[] buf = new byte[65536];
        while (udp != null && !udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 20) continue; // keep-alive
                SipMessage m = SipMessage.parse(p.getData(), p.getLength());
                if (m == null) continue;
                m.sourceHost = p.getAddress().getHostAddress();
                m.sourcePort = p.getPort();
                received(m);
            } catch (Throwable e) {
                if (!udp.isClosed() && common.logLevel >= 4) common.log(4, "EVENT,udp read: " + e.getMessage());
            }
        }
    }

    void acceptTcp() {
        while (!stopRequested && tcpServer != null && !tcpServer.isClosed()) {
            try {
                TcpConnection c = new TcpConnection(tcpServer.accept());
                tcpConnections.put(c.key, c);
                c.start();
            } catch (Throwable e) {
                if (!stopRequested && common.logLevel >= 4) common.log(4, "EVENT,tcp accept: " + e.getMessage());
            }
        }
    }

    boolean useTcp() {
        return common.transport == 1 || common.transport == 2;
    }

    String transportName() {
        return useTcp() ? (tlsActive() ? "TLS" : "TCP") : "UDP";
    }

    // TLS needs a context and the licence; otherwise TCP is used.
    boolean tlsActive() {
        return common.transport == 2 && sslContext != null && PhoneEngine.licenseLevel >= 40;
    }

    TcpConnection connection(InetSocketAddress dest) throws java.io.IOException {
        String key = dest.getAddress().getHostAddress() + ":" + dest.getPort();
        TcpConnection c = tcpConnections.get(key);
        if (c != null && !c.socket.isClosed()) return c;
        Socket s = tlsActive() ? sslContext.getSocketFactory().createSocket() : new Socket();
        s.connect(dest, 5000);
        c = new TcpConnection(s);
        tcpConnections.put(key, c);
        c.start();
        return c;
    }

    // Sends a message; false when it could not be written.
    boolean send(SipMessage m, InetSocketAddress dest, boolean tcp) {
        try {
            byte[] data = m.toBytes();
            if (tcp) {
                TcpConnection c = connection(dest);
                synchronized (c) {
                    c.out.write(data);
                    c.out.flush();
                }
            } else {
                udp.send(new DatagramPacket(data, data.length, dest));
            }
            if (common.logLevel >= 5) common.log(5, "EVENT,sent to " + dest + "\r\n" + m);
            return true;
        } catch (Throwable e) {
            if (common.logLevel >= 3) common.log(3, "WARNING,cannot send to " + dest + ": " + e.getMessage());
            return false;
        }
    }

    boolean sendRaw(byte[] data, InetSocketAddress dest, boolean tcp) {
        try {
            if (tcp) {
                TcpConnection c = connection(dest);
                synchronized (c) {
                    c.out.write(data);
                    c.out.flush();
                }
            } else {
                udp.send(new DatagramPacket(data, data.length, dest));
            }
            return true;
        } catch (Throwable e) {
            if (common.logLevel >= 3) common.log(3, "WARNING,cannot send to " + dest + ": " + e.getMessage());
            return false;
        }
    }

    // Resolves host[:port] (default port 5060).
    static InetSocketAddress resolve(String hostport) {
        String h = hostport.trim();
        if (h.toLowerCase(Locale.ENGLISH).startsWith("sip:")) h = SipMessage.hostOf(h);
        int port = 5060;
        if (h.startsWith("[")) {
            int e = h.indexOf(']');
            if (h.length() > e + 2 && h.charAt(e + 1) == ':') port = PhoneEngine.parseInt(h.substring(e + 2), 5060);
            h = h.substring(1, e);
        } else if (h.indexOf(':') > 0 && h.indexOf(':') == h.lastIndexOf(':')) {
            port = PhoneEngine.parseInt(h.substring(h.indexOf(':') + 1), 5060);
            h = h.substring(0, h.indexOf(':'));
        }
        return new InetSocketAddress(h, port);
    }

    // The local address used to reach the destination.
    String localAddressFor(InetSocketAddress dest) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(dest);
            InetAddress a = s.getLocalAddress();
            if (a != null && !a.isAnyLocalAddress()) return a.getHostAddress();
        } catch (Throwable e) {}
        return localIp;
    }

    // ------------------------------------------------------------------
    // messages
    // ------------------------------------------------------------------

    static String newTag() {
        return Long.toHexString(Double.doubleToLongBits(Math.random()) ^ System.nanoTime());
    }

    static String newBranch() {
        return "z9hG4bK" + newTag();
    }

    String viaHeader() {
        return "SIP/2.0/" + transportName() + " " + localIp + ":" + localPort + ";branch=" + newBranch() + ";rport";
    }

    String contactUri(String user) {
        return "sip:" + user + "@" + localIp + ":" + localPort + (useTcp() ? ";transport=" + transportName().toLowerCase(Locale.ENGLISH) : "");
    }

    String userAgent() {
        return PhoneEngine.appName + " " + PhoneEngine.version;
    }

    // Sends a request as a client transaction.
    ClientTransaction sendRequest(SipMessage req, InetSocketAddress dest, ResponseHandler handler) {
        ClientTransaction tx = new ClientTransaction();
        tx.request = req;
        tx.dest = dest;
        tx.tcp = useTcp();
        tx.handler = handler;
        long now = PhoneEngine.now();
        tx.nextSend = now + T1;
        tx.deadline = now + 64L * T1;
        transactions.put(req.branch(), tx);
        if (!send(req, dest, tx.tcp)) {
            transactions.remove(req.branch());
            handler.handle(tx, null);
        }
        return tx;
    }

    // Handles every received message.
    void received(SipMessage m) {
        synchronized (lock) {
            try {
                lastReceived = m;
                if (common.logLevel >= 5) common.log(5, "EVENT,received from " + m.sourceHost + ":" + m.sourcePort + "\r\n" + m);
                if (m.isRequest()) receivedRequest(m);
                else receivedResponse(m);
            } catch (Throwable e) {
                common.logException(3, "sip receive", e);
            }
        }
    }

    void receivedResponse(SipMessage m) {
        ClientTransaction tx = transactions.get(m.branch());
        if (tx == null || !tx.request.method.equals(m.cseqMethod())) return;
        if (m.statusCode < 200) {
            tx.nextSend = Long.MAX_VALUE; // provisional: no more retransmissions
            tx.deadline = Math.max(tx.deadline, PhoneEngine.now() + 180000);
            tx.handler.handle(tx, m);
            return;
        }
        if (tx.finalReceived) return;
        tx.finalReceived = true;
        transactions.remove(m.branch());
        tx.handler.handle(tx, m);
    }

    void receivedRequest(SipMessage m) {
        if (m.method.equals("ACK")) return;
        String key = m.branch() + " " + m.method;
        SipMessage done = answered.get(key);
        if (done != null) { // retransmission
            replyTo(m, done);
            return;
        }
        if (m.method.equals("OPTIONS")) {
            SipMessage r = response(m, 200, "OK");
            r.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, PUBLISH, REFER, INFO");
            r.addHeader("Accept", "application/sdp, text/plain");
            reply(m, r);
            return;
        }
        reply(m, response(m, 501, "Not Implemented"));
    }

    // A response to a request, with its Via, From, To (tagged), Call-ID and CSeq.
    SipMessage response(SipMessage req, int code, String reason) {
        SipMessage r = SipMessage.response(code, reason);
        for (String v : req.headerValues("Via")) r.addHeader("Via", v);
        r.addHeader("From", req.header("From"));
        String to = req.header("To");
        if (code > 100 && SipMessage.param(to, "tag").length() < 1) to = to + ";tag=" + newTag();
        r.addHeader("To", to);
        r.addHeader("Call-ID", req.callId());
        r.addHeader("CSeq", req.header("CSeq"));
        r.addHeader("User-Agent", userAgent());
        return r;
    }

    void reply(SipMessage req, SipMessage resp) {
        if (resp.statusCode >= 200) {
            if (answered.size() > 200) answered.clear();
            answered.put(req.branch() + " " + req.method, resp);
        }
        replyTo(req, resp);
    }

    // Sends a response where the request's top Via says (received/rport as RFC 3581).
    void replyTo(SipMessage req, SipMessage resp) {
        String via = req.header("Via");
        String host = SipMessage.param(via, "received");
        if (host.length() < 1) host = req.sourceHost;
        int port = req.sourcePort;
        if (!req.viaTcp && SipMessage.param(via, "rport").length() < 1) {
            String sent = via.trim().split("\\s+").length > 1 ? via.trim().split("\\s+")[1] : "";
            sent = sent.split(";")[0];
            if (sent.indexOf(':') > 0) port = PhoneEngine.parseInt(sent.substring(sent.indexOf(':') + 1), port);
        }
        send(resp, new InetSocketAddress(host, port), req.viaTcp);
    }

    // ------------------------------------------------------------------
    // registration
    // ------------------------------------------------------------------

    // Where requests for the account go: its proxy, else its domain.
    InetSocketAddress serverFor(Account a) {
        return resolve(a.proxy.length() > 0 ? a.proxy : a.domain);
    }

    // Sends a REGISTER (Expires 0 when unregistering). False when it could not be sent.
    boolean sendRegister(Account a, boolean unregister) {
        if (!common.isValidServer(a.domain) || a.user.length() < 1) {
            a.state = REG_FAILED;
            a.failReason = a.user.length() < 1 ? "No username" : "Serveraddress is not configured";
            a.failRaw = a.failReason;
            accountChanged(a);
            return false;
        }
        InetSocketAddress dest;
        try {
            dest = serverFor(a);
            if (dest.isUnresolved()) throw new java.net.UnknownHostException(a.domain);
        } catch (Throwable e) {
            a.state = REG_FAILED;
            a.failReason = "Cannot resolve " + a.domain;
            a.failRaw = a.failReason;
            accountChanged(a);
            return false;
        }
        localIp = localAddressFor(dest);
        if (a.callId.length() < 1) a.callId = newTag() + "@" + localIp;
        a.unregistering = unregister;
        a.lastNonce = "";
        if (!unregister) {
            a.state = REG_REGISTERING;
            accountChanged(a);
        }
        int expires = (int) (common.registerInterval > 0 ? common.registerInterval : 3600);
        SipMessage req = registerRequest(a, unregister ? 0 : expires, null);
        sendRequest(req, dest, (tx, resp) -> registerAnswered(a, tx, resp));
        return true;
    }

    SipMessage registerRequest(Account a, int expires, String authorization) {
        SipMessage req = SipMessage.request("REGISTER", "sip:" + a.domain);
        req.addHeader("Via", viaHeader());
        req.addHeader("Max-Forwards", "70");
        String from = (a.displayName.length() > 0 ? "\"" + a.displayName + "\" " : "") + "<" + a.aor() + ">";
        req.addHeader("From", from + ";tag=" + newTag());
        req.addHeader("To", "<" + a.aor() + ">");
        req.addHeader("Call-ID", a.callId);
        req.addHeader("CSeq", (++a.cseq) + " REGISTER");
        req.addHeader("Contact", "<" + contactUri(a.user) + ">" + (expires == 0 ? "" : ";expires=" + expires));
        req.addHeader("Expires", PhoneEngine.intToString(expires));
        req.addHeader("User-Agent", userAgent());
        req.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, PUBLISH, REFER, INFO");
        if (authorization != null) req.addHeader(authorization.startsWith("P") ? "Proxy-Authorization" : "Authorization", authorization.substring(1));
        return req;
    }

    // The answer to a digest challenge, or null when the account has no secret for it.
    String authorize(Account a, SipMessage challenge, SipMessage req) {
        boolean proxy = challenge.statusCode == 407;
        String ch = challenge.header(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        if (ch.length() < 1) return null;
        String realm = SipMessage.authParam(ch, "realm");
        String nonce = SipMessage.authParam(ch, "nonce");
        boolean stale = SipMessage.authParam(ch, "stale").equalsIgnoreCase("true");
        if (nonce.equals(a.lastNonce) && !stale) return null; // the same challenge again: wrong credentials
        a.lastNonce = nonce;
        String auth = a.authName.length() > 0 ? a.authName : a.user;
        String ha1 = a.password.length() > 0 ? SipMessage.md5Hex(auth + ":" + realm + ":" + a.password) : a.ha1;
        if (ha1.length() < 1) return null;
        a.nc++;
        return (proxy ? "P" : "W") + SipMessage.digestAnswer(ch, req.method, req.requestUri, auth, ha1, a.nc, newTag());
    }

    void registerAnswered(Account a, ClientTransaction tx, SipMessage resp) {
        if (resp == null) {
            if (a.unregistering) {
                a.state = REG_UNREGISTERED;
            } else {
                a.state = REG_FAILED;
                a.failReason = "No answer from server (timeout)";
                a.failRaw = "408 Request Timeout";
            }
            accountChanged(a);
            return;
        }
        if (resp.statusCode < 200) return;
        String agent = resp.header("Server");
        if (agent.length() < 1) agent = resp.header("User-Agent");
        if (agent.length() > 0) a.serverAgent = agent;
        if ((resp.statusCode == 401 || resp.statusCode == 407)) {
            String auth = authorize(a, resp, tx.request);
            if (auth != null) {
                int expires = PhoneEngine.parseInt(tx.request.header("Expires"), 3600);
                SipMessage req = registerRequest(a, expires, auth);
                sendRequest(req, tx.dest, (t2, r2) -> registerAnswered(a, t2, r2));
                return;
            }
        }
        if (resp.statusCode >= 300) {
            if (a.unregistering) {
                a.state = REG_UNREGISTERED;
            } else {
                a.state = REG_FAILED;
                a.failReason = resp.reason;
                a.failRaw = PhoneEngine.intToString(resp.statusCode) + " " + resp.reason;
                if (common.logLevel >= 2) common.log(2, "WARNING,registration failed: " + a.failRaw);
            }
            accountChanged(a);
            return;
        }
        if (a.unregistering) {
            a.state = REG_UNREGISTERED;
            a.refreshAt = 0;
        } else {
            int granted = grantedExpires(resp, PhoneEngine.parseInt(tx.request.header("Expires"), 3600));
            float div = common.actualRegisterExpiresDiv >= 1 ? common.actualRegisterExpiresDiv : 2;
            a.refreshAt = PhoneEngine.now() + (long) (granted * 1000L / div);
            a.state = REG_REGISTERED;
            a.wasRegistered = true;
            a.failReason = "";
            a.failRaw = "";
        }
        accountChanged(a);
    }

    // The expiry the server granted for our contact.
    int grantedExpires(SipMessage resp, int asked) {
        String mine = contactUri("");
        mine = mine.substring(mine.indexOf('@') + 1);
        for (String c : resp.headerValues("Contact")) {
            for (String one : c.split(",")) {
                if (SipMessage.uri(one).indexOf(mine) >= 0) {
                    int e = PhoneEngine.parseInt(SipMessage.param(one, "expires"), -1);
                    if (e >= 0) return e;
                }
            }
        }
        return PhoneEngine.parseInt(resp.header("Expires"), asked);
    }

    // Reports an account's state: status text, status id and a poll event.
    void accountChanged(Account a) {
        if (a != account) {
            common.addEvent("ACCOUNT," + a.aor() + "," + a.state + "," + a.statusText());
            return;
        }
        int st = a.state == REG_REGISTERING ? ST_REGISTERING : a.state == REG_REGISTERED ? ST_REGISTERED
                : a.state == REG_FAILED ? ST_REGFAILED : a.state == REG_UNREGISTERED ? ST_UNREGISTERED : ST_STARTED;
        common.statusCode = st;
        common.statusText = a.statusText();
        common.addEvent("STATUS,0," + st + "," + common.statusText);
        if (common.logLevel >= 3) common.log(3, "EVENT,account " + a.aor() + ": " + a.statusText());
    }

    boolean register(Account a) {
        synchronized (lock) {
            return sendRegister(a, false);
        }
    }

    boolean unregister(Account a) {
        synchronized (lock) {
            if (a.state != REG_REGISTERED && a.state != REG_REGISTERING) return false;
            a.refreshAt = 0;
            return sendRegister(a, true);
        }
    }

    // At stop: un-REGISTER each registered account and wait a little for the answers.
    void unregisterAndWait() {
        boolean any = false;
        for (Account a : allAccounts()) {
            if (a.state == REG_REGISTERED) any |= unregister(a);
        }
        for (int i = 0; any && i < 40; i++) {
            timers();
            boolean pending = false;
            for (Account a : allAccounts()) pending |= a.unregistering && a.state == REG_REGISTERED;
            if (!pending) break;
            PhoneEngine.sleepMs(50);
        }
    }

    // ------------------------------------------------------------------
    // keep-alives
    // ------------------------------------------------------------------

    // CRLF (method "" or "CRLF") or an out-of-dialog request of the named method to the server.
    boolean natKeepAlive(String method) {
        synchronized (lock) {
            Account a = account;
            if (!common.isValidServer(a.domain)) return false;
            InetSocketAddress dest;
            try {
                dest = serverFor(a);
            } catch (Throwable e) {
                return false;
            }
            lastKeepAlive = PhoneEngine.now();
            if (method == null || method.length() < 1 || method.equalsIgnoreCase("CRLF")) {
                return sendRaw("\r\n\r\n".getBytes(), dest, useTcp());
            }
            SipMessage req = SipMessage.request(method.toUpperCase(Locale.ENGLISH), "sip:" + a.domain);
            req.addHeader("Via", viaHeader());
            req.addHeader("Max-Forwards", "70");
            req.addHeader("From", "<" + a.aor() + ">;tag=" + newTag());
            req.addHeader("To", "<sip:" + a.domain + ">");
            req.addHeader("Call-ID", newTag() + "@" + localIp);
            req.addHeader("CSeq", "1 " + req.method);
            req.addHeader("Contact", "<" + contactUri(a.user) + ">");
            req.addHeader("User-Agent", userAgent());
            sendRequest(req, dest, (tx, resp) -> {
                if (resp != null && resp.statusCode >= 200 && common.logLevel >= 5) common.log(5, "EVENT,keep-alive answered " + resp.statusCode);
            });
            return true;
        }
    }
}
