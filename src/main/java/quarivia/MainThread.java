/*
 * Implements the core of a SIP user agent around one thread. The run loop takes the commands
 * queued by dispatch, waiting at most 50 ms for one. After each pass it calls timers(), which
 * resends and times out client transactions, refreshes registrations and subscriptions, and sends
 * keep-alives. Reader threads for the UDP socket and for each TCP connection parse what arrives
 * and pass it to received(). received() routes requests to the call, messaging and subscription
 * handlers, and routes responses to the transaction they answer, found by the top Via branch.
 * openSockets() must run before anything is sent, because the UDP socket starts out null.
 */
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

    /**
     * Base retransmission interval. A request is first resent T1 after sending and given up 64 ×
     * T1 = 32000 ms after sending; a 200 to an INVITE follows the same schedule until its ACK
     * arrives.
     */
    static final int T1 = 500;

    QuariVia phone = null;
    PhoneEngine common = null;
    /**
     * Volatile because requestStop sets it from another thread while the loop and the TCP accept
     * thread read it.
     */
    volatile boolean stopRequested = false;
    /**
     * True only while handle() is running one dispatched command.
     */
    volatile boolean busy = false;
    /**
     * Set by requestStop. With false, run() skips the un-REGISTER round at exit; the finally block
     * closes the sockets either way.
     */
    boolean closeSockets = true;
    /**
     * When true, run() skips un-REGISTERing the accounts at exit.
     */
    boolean noUnregister = false;
    /**
     * Commands queued by dispatch, each an array {cmd, obj, line, a, b}. The queue is guarded by
     * its own monitor rather than lock, so queuing a command does not wait for message handling.
     */
    final LinkedList<Object[]> commands = new LinkedList<>();
    /**
     * Monitor for the transaction, account, line and subscription state. received(), timers() and
     * most call, registration and messaging operations synchronize on it, so the reader threads
     * and the loop take turns.
     */
    final Object lock = new Object();

    DatagramSocket udp = null;
    ServerSocket tcpServer = null;
    /**
     * Open TCP connections keyed by the peer's "host:port". Inbound ones come from acceptTcp and
     * outbound ones from connection(); each reader removes its own entry when it ends.
     */
    final Hashtable<String, TcpConnection> tcpConnections = new Hashtable<>();
    /**
     * Loopback until localAddressFor replaces it during registering or calling. After that it is
     * used in Via, Contact, SDP and new Call-IDs.
     */
    String localIp = "127.0.0.1";
    int localPort = 0;
    int shouldReset = 0;
    javax.net.ssl.SSLContext sslContext = null;
    /**
     * When the last keep-alive went out; timers() compares it with keepAliveInterval.
     */
    long lastKeepAlive = 0;

    /**
     * Pending client transactions keyed by the top Via branch of their request. A CANCEL copies
     * its INVITE's Via, and with it the branch, so its key gets " CANCEL" appended.
     */
    final Hashtable<String, ClientTransaction> transactions = new Hashtable<>();
    /**
     * Final responses this phone sent, keyed by branch, a space and the method, so a retransmitted
     * request gets the same answer again. The whole table is cleared once it holds more than 200
     * entries.
     */
    final Hashtable<String, SipMessage> answered = new Hashtable<>();
    /**
     * The primary account. It alone sets the status code, and it is the one used for keep-alives,
     * calls and out-of-dialog requests; other accounts only produce ACCOUNT events.
     */
    Account account = new Account();
    final Hashtable<String, Account> otherAccounts = new Hashtable<>();
    /**
     * The last message parsed from any socket, set before the message is handled.
     */
    SipMessage lastReceived = null;

    /** A request sent by this phone, with its retransmission timer and what to do with the answer. */
    class ClientTransaction {
        SipMessage request;
        InetSocketAddress dest;
        boolean tcp;
        /**
         * When timers() next resends over UDP; a provisional response sets it to Long.MAX_VALUE to
         * stop resending.
         */
        long nextSend;
        /**
         * Doubles on each resend; it is capped at 4000 except for INVITE.
         */
        long interval = T1;
        /**
         * Once now passes it, timers() drops the transaction and calls the handler with null.
         */
        long deadline;
        ResponseHandler handler;
        /**
         * Set when the first final response arrives, so a duplicate final is not handed to the
         * handler a second time.
         */
        boolean finalReceived = false;
    }

    /**
     * Called for each provisional response and once for the final one. resp is also null when the
     * first send fails; in that case sendRequest calls the handler before returning.
     */
    interface ResponseHandler {
        // resp is null on a timeout
        void handle(ClientTransaction tx, SipMessage resp);
    }

    /** A SIP account: its credentials and registration. */
    class Account {
        /**
         * ha1 is a precomputed digest HA1 that authorize() uses when password is empty.
         */
        String user = "", authName = "", password = "", ha1 = "", domain = "", proxy = "", displayName = "", realm = "";
        String profile = "";
        int state = REG_NONE;
        boolean wasRegistered = false;
        String failReason = "", failRaw = "";
        /**
         * Created on the first REGISTER and kept, so refreshes and the un-REGISTER reuse one
         * Call-ID with rising CSeq numbers.
         */
        String callId = "";
        int cseq = 0;
        int expires = 3600;
        /**
         * Time of the next refresh REGISTER; 0 means none is scheduled.
         */
        long refreshAt = 0;
        String serverAgent = "";
        /**
         * Digest nonce count, raised by one for each challenge answered.
         */
        int nc = 0;
        /**
         * Marks the outstanding REGISTER as an un-REGISTER, so registerAnswered turns its answer,
         * failure or timeout into REG_UNREGISTERED.
         */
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
            // The remote "host:port", the same form connection() looks up, so inbound and outbound
            // connections share one table.
            key = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            setDaemon(true);
            setName("quarivia-tcp " + key);
        }

        public void run() {
            // Bytes accumulate here across reads, so one SIP message must fit in 64 KiB.
            byte[] buf = new byte[65536];
            int len = 0;
            try {
                InputStream in = socket.getInputStream();
                while (!socket.isClosed()) {
                    // New bytes go after any partial message left from earlier reads.
                    int n = in.read(buf, len, buf.length - len);
                    if (n < 0) break;
                    len += n;
                    while (len > 0) {
                        // Leading CR and LF bytes are keep-alives between messages. They are
                        // shifted out first so frameLength sees the start of a message.
                        int skip = 0;
                        while (skip < len && (buf[skip] == '\r' || buf[skip] == '\n')) skip++;
                        if (skip > 0) {
                            System.arraycopy(buf, skip, buf, 0, len - skip);
                            len -= skip;
                            continue;
                        }
                        // A negative frame length leaves the bytes in place until a later read
                        // completes the message.
                        int f = SipMessage.frameLength(buf, len);
                        if (f < 0) break;
                        SipMessage m = SipMessage.parse(buf, f);
                        // The frame is shifted out even when parse returns null, so a bad message
                        // is dropped instead of blocking the stream.
                        System.arraycopy(buf, f, buf, 0, len - f);
                        len -= f;
                        if (m != null) {
                            // Source and transport are stamped on the message because replyTo()
                            // addresses responses with them.
                            m.sourceHost = socket.getInetAddress().getHostAddress();
                            m.sourcePort = socket.getPort();
                            m.viaTcp = true;
                            received(m);
                        }
                    }
                    // A full buffer with no complete frame can never finish, and a read into zero
                    // free bytes would return at once forever, so the bytes are discarded.
                    if (len == buf.length) len = 0; // oversized garbage
                }
            } catch (Throwable e) {
                if (!stopRequested && common.logLevel >= 4) common.log(4, "EVENT,tcp connection " + key + " closed: " + e.getMessage());
            } finally {
                // Removing the entry lets connection() open a fresh socket for the next message to
                // this peer.
                tcpConnections.remove(key);
                try { socket.close(); } catch (Throwable e) {}
            }
        }
    }

    public MainThread(QuariVia phone) {
        // The constructor only names the thread and marks it daemon; openSockets() and start() are
        // called separately.
        this.phone = phone;
        this.common = phone.common;
        setName("quarivia-main");
        setDaemon(true);
    }

    public void requestStop(boolean closeSockets) {
        this.closeSockets = closeSockets;
        stopRequested = true;
        // Wakes the loop out of its 50 ms wait so it sees the stop at once.
        synchronized (commands) { commands.notifyAll(); }
    }

    // Hands a command to the thread.
    public void dispatch(int cmd, Object obj, int line, String a, String b) {
        synchronized (commands) {
            // run() unpacks the array by position with casts, so the order and the boxed Integer
            // types of cmd and line must match.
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

    // ------------------------------------------------------------------
    // the loop
    // ------------------------------------------------------------------

    public void run() {
        try {
            common.markThread("quarivia-main");
            if (common.logLevel >= 3) common.log(3, "EVENT,main thread started on " + localIp + ":" + PhoneEngine.intToString(localPort));
            common.startNetworkCheck();
            // The loop ends on requestStop or when the engine is exiting.
            while (!stopRequested && !common.exiting) {
                Object[] c = null;
                synchronized (commands) {
                    // wait releases the commands monitor and returns after 50 ms or when dispatch
                    // or requestStop notifies, so timers() runs about every 50 ms while idle.
                    if (commands.isEmpty()) commands.wait(50);
                    // Checked again because the wait may have timed out with nothing queued.
                    if (!commands.isEmpty()) c = commands.removeFirst();
                }
                // The command runs outside the commands monitor so dispatch is not held up
                // meanwhile; timers() follows on every pass, with or without a command.
                if (c != null) handle((Integer) c[0], c[1], (Integer) c[2], (String) c[3], (String) c[4]);
                timers();
            }
            // Iterates over a copy because reader threads can add lines while this runs.
            for (CallLine c : new ArrayList<>(lines.values())) if (lineBusy(c)) hangup(c.line, ""); // calls end with the stack
            // Must come before the finally block closes the sockets, since unregistering sends
            // over them and waits for answers.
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
            // The finally clears busy even if the logging throws.
            busy = false;
        }
    }

    void timers() {
        long now = PhoneEngine.now();
        // Timed-out transactions are collected here, and their handlers are called after the scan.
        ArrayList<ClientTransaction> due = new ArrayList<>();
        synchronized (lock) {
            // The scan runs over a copy of the entries, so removing a transaction inside the loop
            // is allowed.
            for (java.util.Map.Entry<String, ClientTransaction> e : new ArrayList<>(transactions.entrySet())) {
                ClientTransaction tx = e.getValue();
                if (tx.finalReceived) continue;
                if (now >= tx.deadline) {
                    transactions.remove(e.getKey());
                    due.add(tx);
                } else if (!tx.tcp && now >= tx.nextSend) {
                    // Only UDP transactions are resent; over TCP the deadline alone applies.
                    send(tx.request, tx.dest, false);
                    // Non-INVITE intervals double up to 4000, giving sends at about 0, 500, 1500,
                    // 3500, 7500, 11500 and so on until 32000. INVITE keeps doubling: 0, 500,
                    // 1500, 3500, 7500, 15500, 31500.
                    tx.interval = tx.request.method.equals("INVITE") ? tx.interval * 2 : Math.min(tx.interval * 2, 4000);
                    tx.nextSend = now + tx.interval;
                }
            }
            for (Account a : allAccounts()) {
                if (a.state == REG_REGISTERED && a.refreshAt > 0 && now >= a.refreshAt) {
                    // Cleared before sending so the same refresh is not sent again on the next
                    // pass; registerAnswered schedules the next one.
                    a.refreshAt = 0;
                    sendRegister(a, false);
                }
            }
            answerTimers(now);
            subscriptionTimers(now);
            // Keep-alives are sent only while the primary account is registered. keepAliveType 1
            // means an OPTIONS request; any other value means CRLF.
            if (common.keepAliveInterval > 0 && account.state == REG_REGISTERED && now - lastKeepAlive >= common.keepAliveInterval) {
                natKeepAlive(common.keepAliveType == 1 ? "OPTIONS" : "");
            }
        }
        for (ClientTransaction tx : due) {
            if (common.logLevel >= 3) common.log(3, "WARNING,no answer to " + tx.request.method + " from " + tx.dest);
            // Each handler gets null for the timeout and runs under lock, as handlers do when
            // called from received().
            synchronized (lock) { tx.handler.handle(tx, null); }
        }
    }

    ArrayList<Account> allAccounts() {
        // Returns a new list with the primary account first, so callers can iterate while the
        // table changes.
        ArrayList<Account> l = new ArrayList<>(otherAccounts.values());
        l.add(0, account);
        return l;
    }

    // ------------------------------------------------------------------
    // sockets
    // ------------------------------------------------------------------

    void openSockets() throws java.io.IOException {
        // A signalingPort of 0 or less binds an ephemeral port, which localPort then records.
        int port = common.signalingPort > 0 ? common.signalingPort : 0;
        InetAddress bind = null;
        // An empty bindIp leaves the address null, which binds the wildcard address.
        if (common.bindIp.length() > 0) bind = InetAddress.getByName(common.bindIp);
        udp = new DatagramSocket(new InetSocketAddress(bind, port));
        localPort = udp.getLocalPort();
        try {
            tcpServer = new ServerSocket();
            tcpServer.setReuseAddress(true);
            // The TCP listener takes the same port as UDP, so one port in Via and Contact serves
            // both transports.
            tcpServer.bind(new InetSocketAddress(bind, localPort));
        } catch (Throwable e) {
            // Without a TCP listener the stack still runs; only inbound TCP connections are lost.
            tcpServer = null;
            if (common.logLevel >= 3) common.log(3, "WARNING,no tcp listener on port " + PhoneEngine.intToString(localPort));
        }
        // Both reader threads are daemons and end with the sockets they read.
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
        // Closing the UDP socket makes readUdp's receive throw, which ends its loop; closing a
        // connection's socket ends its reader, which removes its own table entry.
        try { if (udp != null) udp.close(); } catch (Throwable e) {}
        try { if (tcpServer != null) tcpServer.close(); } catch (Throwable e) {}
        // Copied first because each reader removes itself from tcpConnections as its socket
        // closes.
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
                // Datagrams under 20 bytes, such as CRLF keep-alives, are dropped unparsed.
                if (p.getLength() < 20) continue; // keep-alive
                SipMessage m = SipMessage.parse(p.getData(), p.getLength());
                if (m == null) continue;
                m.sourceHost = p.getAddress().getHostAddress();
                m.sourcePort = p.getPort();
                received(m);
            } catch (Throwable e) {
                // Once the socket is closed, the loop ends without logging the exception that
                // closing caused.
                if (!udp.isClosed() && common.logLevel >= 4) common.log(4, "EVENT,udp read: " + e.getMessage());
            }
        }
    }

    void acceptTcp() {
        while (!stopRequested && tcpServer != null && !tcpServer.isClosed()) {
            try {
                TcpConnection c = new TcpConnection(tcpServer.accept());
                // The connection is in the table before its reader starts, so the reader's removal
                // cannot come before the insert.
                tcpConnections.put(c.key, c);
                c.start();
            } catch (Throwable e) {
                if (!stopRequested && common.logLevel >= 4) common.log(4, "EVENT,tcp accept: " + e.getMessage());
            }
        }
    }

    boolean useTcp() {
        // transport 1 is TCP and 2 is TLS; any other value means UDP.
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
        // An open connection to the same host and port is reused; a closed one is replaced.
        if (c != null && !c.socket.isClosed()) return c;
        // With TLS the socket comes unconnected from the context's factory, and the handshake
        // starts with the first write.
        Socket s = tlsActive() ? sslContext.getSocketFactory().createSocket() : new Socket();
        // Connecting can block the caller for up to 5000 ms, possibly while lock is held.
        s.connect(dest, 5000);
        c = new TcpConnection(s);
        // Stored under the destination's key; the reader builds its own key the same way from the
        // socket.
        tcpConnections.put(key, c);
        c.start();
        return c;
    }

    // Sends a message; false when it could not be written.
    boolean send(SipMessage m, InetSocketAddress dest, boolean tcp) {
        // At log level 5 the whole message is logged before it is sent.
        if (common.logLevel >= 5) common.log(5, "EVENT,sending to " + dest + "\r\n" + m);
        return sendRaw(m.toBytes(), dest, tcp);
    }

    boolean sendRaw(byte[] data, InetSocketAddress dest, boolean tcp) {
        try {
            if (tcp) {
                TcpConnection c = connection(dest);
                // Writes to one connection are serialised so the bytes of two messages cannot
                // interleave on the stream.
                synchronized (c) {
                    c.out.write(data);
                    c.out.flush();
                }
            } else {
                udp.send(new DatagramPacket(data, data.length, dest));
            }
            return true;
        } catch (Throwable e) {
            // Any failure, a refused TCP connect included, becomes false after a warning;
            // sendRequest treats that as a lost send.
            if (common.logLevel >= 3) common.log(3, "WARNING,cannot send to " + dest + ": " + e.getMessage());
            return false;
        }
    }

    // Resolves host[:port] (default port 5060).
    static InetSocketAddress resolve(String hostport) {
        // For example, "[::1]:5070" gives host ::1 and port 5070, and "pbx.example.org:5080" gives
        // port 5080. A bare IPv6 address with several colons keeps port 5060.
        String h = hostport.trim();
        // A sip: URI is first reduced to its host part by hostOf.
        if (h.toLowerCase(Locale.ENGLISH).startsWith("sip:")) h = SipMessage.hostOf(h);
        int port = 5060;
        if (h.startsWith("[")) {
            int e = h.indexOf(']');
            // The port is read only when at least one character follows "]:"; an unparsable port
            // falls back to 5060.
            if (h.length() > e + 2 && h.charAt(e + 1) == ':') port = PhoneEngine.parseInt(h.substring(e + 2), 5060);
            h = h.substring(1, e);
        } else if (h.indexOf(':') > 0 && h.indexOf(':') == h.lastIndexOf(':')) {
            port = PhoneEngine.parseInt(h.substring(h.indexOf(':') + 1), 5060);
            h = h.substring(0, h.indexOf(':'));
        }
        // Creating the address resolves the name. A failed lookup yields an unresolved address
        // rather than an exception, which sendRegister checks.
        return new InetSocketAddress(h, port);
    }

    // The local address used to reach the destination.
    String localAddressFor(InetSocketAddress dest) {
        // Connecting a datagram socket sends nothing; it only asks the OS which local address
        // routes to the destination.
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(dest);
            InetAddress a = s.getLocalAddress();
            // A wildcard or missing answer falls back to the current localIp, as does any
            // exception.
            if (a != null && !a.isAnyLocalAddress()) return a.getHostAddress();
        } catch (Throwable e) {}
        return localIp;
    }

    // ------------------------------------------------------------------
    // messages
    // ------------------------------------------------------------------

    static String newTag() {
        // Random bits XORed with nanoTime, in hex; used for tags, Call-ID prefixes, branches and
        // ETags.
        return Long.toHexString(Double.doubleToLongBits(Math.random()) ^ System.nanoTime());
    }

    static String newBranch() {
        // z9hG4bK is RFC 3261's magic cookie for branch values.
        return "z9hG4bK" + newTag();
    }

    String viaHeader() {
        // Each call creates a new branch, so every request built gets a new transaction key. rport
        // asks the server to answer to the packet's source port (RFC 3581).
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
        // The transport is fixed when the transaction is created, from the current setting.
        tx.tcp = useTcp();
        tx.handler = handler;
        long now = PhoneEngine.now();
        tx.nextSend = now + T1;
        tx.deadline = now + 64L * T1;
        // Stored before sending so a response that races the send still finds its transaction.
        transactions.put(req.branch(), tx);
        // On a failed send the transaction is removed again and the handler runs with null before
        // this method returns. Callers may therefore see their handler run before they store the
        // result.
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
                // Every message is remembered by kind here; the line-specific remembering happens
                // in the handlers.
                remember(null, m, true);
                if (common.logLevel >= 5) common.log(5, "EVENT,received from " + m.sourceHost + ":" + m.sourcePort + "\r\n" + m);
                if (m.isRequest()) receivedRequest(m);
                else receivedResponse(m);
            } catch (Throwable e) {
                // Any exception from handling is logged and swallowed so the reader thread keeps
                // going.
                common.logException(3, "sip receive", e);
            }
        }
    }

    void receivedResponse(SipMessage m) {
        // Responses to a CANCEL look up the " CANCEL" key, because the CANCEL shares its INVITE's
        // branch.
        String key = m.cseqMethod().equals("CANCEL") ? m.branch() + " CANCEL" : m.branch();
        ClientTransaction tx = transactions.get(key);
        // A 2xx to INVITE with no transaction is a retransmission, since the first 2xx removed the
        // transaction. If its CSeq matches the line's INVITE, the ACK is sent again.
        if (tx == null && m.cseqMethod().equals("INVITE") && m.statusCode >= 200 && m.statusCode < 300) {
            CallLine c = lineFor(m);
            if (c != null && c.invite != null && c.invite.cseq() == m.cseq()) ack(c, c.invite, m, null, false); // our ACK was lost
            return;
        }
        // Drops responses whose CSeq method differs from the transaction's request.
        if (tx == null || !tx.request.method.equals(m.cseqMethod())) return;
        if (m.statusCode < 200) {
            tx.nextSend = Long.MAX_VALUE; // provisional: no more retransmissions
            // The deadline moves to at least 180000 ms from now, so a ringing call is not timed
            // out at the 32000 ms deadline.
            tx.deadline = Math.max(tx.deadline, PhoneEngine.now() + 180000);
            tx.handler.handle(tx, m);
            return;
        }
        if (tx.finalReceived) return;
        tx.finalReceived = true;
        // A final response ends the transaction, which leaves the table before the handler runs.
        transactions.remove(key);
        tx.handler.handle(tx, m);
    }

    void receivedRequest(SipMessage m) {
        if (m.method.equals("ACK")) {
            // ACK gets no response, so it skips the retransmission cache and goes straight to the
            // call logic.
            callRequest(m);
            return;
        }
        // The same key form that reply() stores.
        String key = m.branch() + " " + m.method;
        SipMessage done = answered.get(key);
        if (done != null) { // retransmission
            replyTo(m, done);
            return;
        }
        if (m.method.equals("OPTIONS")) {
            // OPTIONS is answered here with this phone's capabilities, whether or not it belongs
            // to a dialog.
            SipMessage r = response(m, 200, "OK");
            r.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, PUBLISH, REFER, INFO");
            r.addHeader("Accept", "application/sdp, text/plain");
            reply(m, r);
            return;
        }
        // callRequest takes INVITE, ACK, CANCEL and BYE, plus INFO, REFER and NOTIFY when they
        // belong to a call; false falls through to the cases below.
        if (callRequest(m)) return;
        switch (m.method) {
            case "MESSAGE": incomingMessage(m); return;
            case "SUBSCRIBE": incomingSubscribe(m); return;
            // incomingNotify returns false only for refer events, which then get 501 here.
            case "NOTIFY": if (incomingNotify(m)) return; break;
            case "PUBLISH": { // our own PUBLISH, routed back to us: taken
                SipMessage r = response(m, 200, "OK");
                r.addHeader("SIP-ETag", newTag());
                r.addHeader("Expires", m.header("Expires").length() > 0 ? m.header("Expires") : "3600");
                reply(m, r);
                return;
            }
            default: break;
        }
        // Anything not handled above gets 501.
        reply(m, response(m, 501, "Not Implemented"));
    }

    // A response to a request, with its Via, From, To (tagged), Call-ID and CSeq.
    SipMessage response(SipMessage req, int code, String reason) {
        SipMessage r = SipMessage.response(code, reason);
        // Every Via value is copied in order, so the response retraces the request's path.
        for (String v : req.headerValues("Via")) r.addHeader("Via", v);
        r.addHeader("From", req.header("From"));
        String to = req.header("To");
        // Responses above 100 get a To tag when the request had none; callers that know the
        // dialog's tag replace it through fixToTag. A 100 Trying stays untagged.
        if (code > 100 && SipMessage.param(to, "tag").length() < 1) to = to + ";tag=" + newTag();
        r.addHeader("To", to);
        r.addHeader("Call-ID", req.callId());
        r.addHeader("CSeq", req.header("CSeq"));
        r.addHeader("User-Agent", userAgent());
        return r;
    }

    void reply(SipMessage req, SipMessage resp) {
        // Only final responses are cached, since a provisional answer may still be followed by a
        // final one to the same request.
        if (resp.statusCode >= 200) {
            if (answered.size() > 200) answered.clear();
            answered.put(req.branch() + " " + req.method, resp);
        }
        replyTo(req, resp);
    }

    // Sends a response where the request's top Via says (received/rport as RFC 3581).
    void replyTo(SipMessage req, SipMessage resp) {
        String via = req.header("Via");
        // The received parameter, when present, overrides the packet's source host.
        String host = SipMessage.param(via, "received");
        if (host.length() < 1) host = req.sourceHost;
        int port = req.sourcePort;
        if (!req.viaTcp && SipMessage.param(via, "rport").length() < 1) {
            String sent = via.trim().split("\\s+").length > 1 ? via.trim().split("\\s+")[1] : "";
            sent = sent.split(";")[0];
            if (sent.indexOf(':') > 0) port = PhoneEngine.parseInt(sent.substring(sent.indexOf(':') + 1), port);
        }
        // Over TCP the response goes out on the connection keyed by that host and port, which the
        // reader registered.
        send(resp, new InetSocketAddress(host, port), req.viaTcp);
    }

    // ------------------------------------------------------------------
    // registration
    // ------------------------------------------------------------------

    // Where requests for the account go: its proxy, else its domain.
    InetSocketAddress serverFor(Account a) {
        // The address may come back unresolved; sendRegister checks for that before using it.
        return resolve(a.proxy.length() > 0 ? a.proxy : a.domain);
    }

    // Sends a REGISTER (Expires 0 when unregistering). False when it could not be sent.
    boolean sendRegister(Account a, boolean unregister) {
        // A missing user or an invalid server fails at once, without sending, and sets a reason
        // that the status text shows.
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
            // An unresolved name is thrown as UnknownHostException, so both failure paths end in
            // the same catch.
            if (dest.isUnresolved()) throw new java.net.UnknownHostException(a.domain);
        } catch (Throwable e) {
            a.state = REG_FAILED;
            a.failReason = "Cannot resolve " + a.domain;
            a.failRaw = a.failReason;
            accountChanged(a);
            return false;
        }
        // localIp follows the route to this server, so the Via, Contact and Call-ID below use an
        // interface the server can reach.
        localIp = localAddressFor(dest);
        // The Call-ID is made once per account and then reused.
        if (a.callId.length() < 1) a.callId = newTag() + "@" + localIp;
        a.unregistering = unregister;
        // An un-REGISTER leaves the reported state as it is until the answer arrives.
        if (!unregister) {
            a.state = REG_REGISTERING;
            accountChanged(a);
        }
        // registerInterval when positive, else 3600 seconds.
        int expires = (int) (common.registerInterval > 0 ? common.registerInterval : 3600);
        SipMessage req = registerRequest(a, unregister ? 0 : expires, null);
        // The handler closes over the account, so several accounts can register at once.
        sendRequest(req, dest, (tx, resp) -> registerAnswered(a, tx, resp));
        return true;
    }

    SipMessage registerRequest(Account a, int expires, String authorization) {
        SipMessage req = SipMessage.request("REGISTER", "sip:" + a.domain);
        req.addHeader("Via", viaHeader());
        req.addHeader("Max-Forwards", "70");
        String from = (a.displayName.length() > 0 ? "\"" + a.displayName + "\" " : "") + "<" + a.aor() + ">";
        // Every REGISTER gets a fresh From tag.
        req.addHeader("From", from + ";tag=" + newTag());
        req.addHeader("To", "<" + a.aor() + ">");
        req.addHeader("Call-ID", a.callId);
        // Incremented before use: the first REGISTER has CSeq 1, and each retry or refresh takes
        // the next number.
        req.addHeader("CSeq", (++a.cseq) + " REGISTER");
        // The contact's expires parameter is left out for 0; the Expires header still says 0.
        req.addHeader("Contact", "<" + contactUri(a.user) + ">" + (expires == 0 ? "" : ";expires=" + expires));
        req.addHeader("Expires", PhoneEngine.intToString(expires));
        req.addHeader("User-Agent", userAgent());
        req.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, PUBLISH, REFER, INFO");
        // authorize() prefixes its answer with P (proxy) or W; the letter picks the header name,
        // and substring(1) strips it.
        if (authorization != null) req.addHeader(authorization.startsWith("P") ? "Proxy-Authorization" : "Authorization", authorization.substring(1));
        return req;
    }

    // The answer to a digest challenge, or null when the account has no secret for it.
    String authorize(Account a, SipMessage challenge, SipMessage req) {
        // A 407 comes from a proxy and uses the Proxy- headers; any other challenge is treated
        // like a 401.
        boolean proxy = challenge.statusCode == 407;
        String ch = challenge.header(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        if (ch.length() < 1) return null;
        String realm = SipMessage.authParam(ch, "realm");
        String nonce = SipMessage.authParam(ch, "nonce");
        boolean stale = SipMessage.authParam(ch, "stale").equalsIgnoreCase("true");
        String sent = req.header(proxy ? "Proxy-Authorization" : "Authorization");
        // If the request already answered this nonce and the server did not mark it stale, the
        // credentials were rejected; returning null stops an endless retry loop.
        if (sent.length() > 0 && nonce.equals(SipMessage.authParam(sent, "nonce")) && !stale) return null; // answered already: wrong credentials
        // The auth name defaults to the user.
        String auth = a.authName.length() > 0 ? a.authName : a.user;
        // HA1 is MD5 of "auth:realm:password"; without a password the stored ha1 is used, and with
        // neither there is nothing to answer.
        String ha1 = a.password.length() > 0 ? SipMessage.md5Hex(auth + ":" + realm + ":" + a.password) : a.ha1;
        if (ha1.length() < 1) return null;
        a.nc++;
        // The leading letter tells callers which header to use; nc is passed so the count rises
        // with each answer.
        return (proxy ? "P" : "W") + SipMessage.digestAnswer(ch, req.method, req.requestUri, auth, ha1, a.nc, newTag());
    }

    void registerAnswered(Account a, ClientTransaction tx, SipMessage resp) {
        if (resp == null) {
            // A timeout on an un-REGISTER counts as unregistered; on a REGISTER it is reported as
            // 408.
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
        // Provisional answers are ignored; the transaction has already stopped resending.
        if (resp.statusCode < 200) return;
        String agent = resp.header("Server");
        if (agent.length() < 1) agent = resp.header("User-Agent");
        if (agent.length() > 0) a.serverAgent = agent;
        // A challenge gets a new REGISTER to the same destination with the same Expires (3600 when
        // the header is unreadable). A challenge that authorize() cannot answer falls through to
        // the failure below.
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
            // No refresh is scheduled after a successful un-REGISTER.
            a.refreshAt = 0;
        } else {
            // The server may shorten the expiry; grantedExpires reads it from our Contact or from
            // the Expires header.
            int granted = grantedExpires(resp, PhoneEngine.parseInt(tx.request.header("Expires"), 3600));
            float div = common.actualRegisterExpiresDiv >= 1 ? common.actualRegisterExpiresDiv : 2;
            // The refresh fires after granted / div seconds: 3600 granted with the default divisor
            // 2 refreshes after 1800000 ms.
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
        // Contacts are matched on the part of our own contact URI after '@', since a server may
        // also list contacts of other devices.
        String mine = contactUri("");
        mine = mine.substring(mine.indexOf('@') + 1);
        for (String c : resp.headerValues("Contact")) {
            for (String one : c.split(",")) {
                if (SipMessage.uri(one).indexOf(mine) >= 0) {
                    int e = PhoneEngine.parseInt(SipMessage.param(one, "expires"), -1);
                    // The first matching contact with an expires of 0 or more wins; missing or
                    // unparsable values are skipped.
                    if (e >= 0) return e;
                }
            }
        }
        // Falls back to the Expires header, then to the value that was asked for.
        return PhoneEngine.parseInt(resp.header("Expires"), asked);
    }

    // Reports an account's state: status text, status id and a poll event.
    void accountChanged(Account a) {
        if (a != account) {
            // Accounts other than the primary only produce an ACCOUNT event with their AOR, state
            // number and text.
            common.addEvent("ACCOUNT," + a.aor() + "," + a.state + "," + a.statusText());
            return;
        }
        // Maps REG states to status ids: REG_NONE becomes ST_STARTED, and REG_FAILED (3) becomes
        // ST_REGFAILED (4).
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
            // Only registered or registering accounts are unregistered; others return false
            // without sending.
            if (a.state != REG_REGISTERED && a.state != REG_REGISTERING) return false;
            // The pending refresh is cancelled so it cannot re-register after the un-REGISTER.
            a.refreshAt = 0;
            return sendRegister(a, true);
        }
    }

    // At stop: un-REGISTER each registered account and wait a little for the answers.
    void unregisterAndWait() {
        boolean any = false;
        for (Account a : allAccounts()) {
            // unregister takes lock itself; any records whether at least one un-REGISTER went out.
            if (a.state == REG_REGISTERED) any |= unregister(a);
        }
        // Up to 40 rounds of 50 ms, about 2 s. The main loop has already ended, so timers() is
        // driven here to resend and time out the un-REGISTERs.
        for (int i = 0; any && i < 40; i++) {
            timers();
            boolean pending = false;
            // An account is still pending while its un-REGISTER is out and its state is still
            // REG_REGISTERED.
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
            // Stamped before sending, even if the send then fails, so timers() does not retry on
            // every 50 ms pass.
            lastKeepAlive = PhoneEngine.now();
            if (method == null || method.length() < 1 || method.equalsIgnoreCase("CRLF")) {
                // A double CRLF, sent raw outside any transaction to the account's server.
                return sendRaw("\r\n\r\n".getBytes(), dest, useTcp());
            }
            SipMessage req = SipMessage.request(method.toUpperCase(Locale.ENGLISH), "sip:" + a.domain);
            req.addHeader("Via", viaHeader());
            req.addHeader("Max-Forwards", "70");
            req.addHeader("From", "<" + a.aor() + ">;tag=" + newTag());
            req.addHeader("To", "<sip:" + a.domain + ">");
            // Each OPTIONS keep-alive gets its own Call-ID and CSeq 1.
            req.addHeader("Call-ID", newTag() + "@" + localIp);
            req.addHeader("CSeq", "1 " + req.method);
            req.addHeader("Contact", "<" + contactUri(a.user) + ">");
            req.addHeader("User-Agent", userAgent());
            // The answer matters only for the log; a timeout is ignored.
            sendRequest(req, dest, (tx, resp) -> {
                if (resp != null && resp.statusCode >= 200 && common.logLevel >= 5) common.log(5, "EVENT,keep-alive answered " + resp.statusCode);
            });
            return true;
        }
    }

    // ------------------------------------------------------------------
    // calls
    // ------------------------------------------------------------------

    // line states
    static final int LINE_IDLE = 0, LINE_CALLING = 1, LINE_RINGBACK = 2, LINE_INCOMING = 3, LINE_SPEAKING = 4, LINE_ENDED = 5;
    // line status ids (getStatusId(line), getLineStatus)
    static final int ST_CALLING = 6, ST_RINGBACK = 7, ST_INCOMING = 8, ST_SPEAKING = 9, ST_ENDED = 10;

    /**
     * Lines by number. An ended line stays here until a new call on that number replaces it.
     */
    final Hashtable<Integer, CallLine> lines = new Hashtable<>();
    /**
     * The end reason of whichever line ended last.
     */
    String lastDiscReason = "";

    /** One call line: its dialog (RFC 3261) and its media. */
    class CallLine {
        int line;
        int state = LINE_IDLE;
        /**
         * True for calls received; it picks the reject path in hangup and leaves the display name
         * out of in-dialog From headers.
         */
        boolean incoming;
        /**
         * localTag is this side's tag and remoteTag the peer's, whichever side placed the call.
         */
        String callId = "", localTag = "", remoteTag = "";
        String localUri = "", remoteUri = "", remoteTarget = "", remoteDisplay = "";
        /**
         * Route headers for in-dialog requests: the INVITE's Record-Route in received order on
         * incoming calls, reversed from the 2xx on outgoing calls.
         */
        ArrayList<String> routeSet = new ArrayList<>();
        /**
         * CSeq of the next request this side sends in the dialog; each INVITE, re-INVITE, BYE,
         * INFO, REFER and NOTIFY takes one.
         */
        int localCseq = 1;
        SipMessage invite = null;          // the INVITE sent or received
        ClientTransaction inviteTx = null;
        SipMessage answer200 = null;       // our 200 to an INVITE, resent until the ACK
        /**
         * Resend schedule for answer200, kept like a client transaction's.
         */
        long answerNext = 0, answerInterval = T1, answerDeadline = 0;
        String remoteSdp = "", localSdp = "";
        RtpSession rtp = null;
        String peerAgent = "", discReason = "", label = "";
        long created = PhoneEngine.now(), connected = 0;
        /**
         * Number of redirects followed so far; capped at 5.
         */
        int redirects = 0;
        /**
         * cancelled marks a hangup while calling; ignored marks a ringing call the user chose not
         * to answer.
         */
        boolean cancelled = false, ignored = false;
        Account account;
        /**
         * Where the INVITE and CANCEL go: the server on outgoing calls, the packet's source on
         * incoming ones.
         */
        InetSocketAddress next;
        boolean localHold = false;
        /**
         * 2 while the peer holds the call, 0 otherwise, as remoteHold sets it.
         */
        int holdState = 0;
        String remoteDirection = "sendrecv";
        /**
         * Added to the o= line's version, and raised by each SDP built for the line.
         */
        int sdpVersion = 0;
        final ArrayList<String> pendingHeaders = new ArrayList<>();
        /**
         * Extra SDP lines as {flag, text}: flag "1" puts the line after the audio stream, any
         * other flag at session level.
         */
        final ArrayList<String[]> sdpFields = new ArrayList<>();
        SipMessage lastReceived = null, lastSent = null;
        /**
         * The line whose REFER started this call; that line gets NOTIFYs about this call's
         * outcome.
         */
        CallLine referFrom = null;
        /**
         * The Event value for those NOTIFYs, refer;id= followed by the REFER's CSeq number.
         */
        String referEvent = "refer";
        /**
         * Conference id to join on connecting; 0 for none.
         */
        int conference = 0;
        DatagramSocket videoSocket = null;
        String videoDirection = "";
        boolean remoteVideo = false;
        /**
         * The extra headers captured with the first INVITE, so authorised retries and redirects
         * carry the same ones.
         */
        ArrayList<String[]> inviteHeaders = null;

        int statusId() {
            switch (state) {
                case LINE_CALLING: return ST_CALLING;
                case LINE_RINGBACK: return ST_RINGBACK;
                case LINE_INCOMING: return ST_INCOMING;
                case LINE_SPEAKING: return ST_SPEAKING;
                case LINE_ENDED: return ST_ENDED;
                default: return 0;
            }
        }

        String statusText() {
            switch (state) {
                case LINE_CALLING: return "Calling...";
                case LINE_RINGBACK: return "Ringing...";
                // Falls back to the user part of the remote URI when the caller sent no display
                // name.
                case LINE_INCOMING: return "Incoming call from " + (remoteDisplay.length() > 0 ? remoteDisplay : SipMessage.userOf(remoteUri));
                case LINE_SPEAKING: return "Speaking";
                case LINE_ENDED: return "Call finished" + (discReason.length() > 0 ? ": " + discReason : "");
                default: return "";
            }
        }
    }

    boolean lineBusy(CallLine c) {
        // Null, idle and ended lines all count as free.
        return c != null && c.state != LINE_IDLE && c.state != LINE_ENDED;
    }

    public int callCount() {
        int n = 0;
        for (CallLine c : lines.values()) if (lineBusy(c)) n++;
        return n;
    }

    public int connectedCount() {
        int n = 0;
        for (CallLine c : lines.values()) if (c.state == LINE_SPEAKING) n++;
        return n;
    }

    // A free line: the asked one (-1: the current one first), else the first free one; 0 when all are busy.
    int freeLine(int asked) {
        // A maxLines below 1 still allows one line.
        int max = Math.max(1, common.maxLines);
        if (asked > 0) return asked <= max && !lineBusy(lines.get(asked)) ? asked : 0;
        // Otherwise the current line is tried first, then the lowest free number from 1.
        if (!lineBusy(lines.get(phone.currentline))) return phone.currentline;
        for (int i = 1; i <= max; i++) if (!lineBusy(lines.get(i))) return i;
        return 0;
    }

    CallLine lineFor(SipMessage m) {
        for (CallLine c : lines.values()) {
            // Lines match on Call-ID alone.
            if (!c.callId.equals(m.callId())) continue;
            // Ended lines are skipped except for ACK, so a late ACK still finds its line while new
            // requests on an old Call-ID do not.
            if (c.state == LINE_ENDED && !m.method.equals("ACK")) continue;
            return c;
        }
        return null;
    }

    void lineChanged(CallLine c) {
        // Watchers of the dialog event get a NOTIFY for each line change.
        notifyWatchers("dialog");
        common.addEvent("STATUS," + c.line + "," + c.statusId() + "," + c.statusText());
        if (common.logLevel >= 3) common.log(3, "EVENT,line " + c.line + ": " + c.statusText());
        // The global status text follows this line when it is the current line, ringing here or
        // speaking, or when no call is busy any more.
        if (c.line == phone.currentline || c.state == LINE_INCOMING || c.state == LINE_SPEAKING || callCount() == 0) common.statusText = c.statusText();
    }

    // The codecs this phone offers, in order of preference: the settings enable them, their
    // licence class (capped by SettingsApplier) must be left above 0.
    ArrayList<String> codecs() {
        // Each row is {name, licence class, enabled}; a failed opus setup turns opus off.
        Object[][] table = {{"PCMU", common.codecFallbackPrimary, common.usePcmu}, {"PCMA", common.codecFallbackSecondary, common.usePcma},
                {"GSM", common.codecBasic, common.useGsm}, {"opus", common.codecHd, common.opusFailed ? 0 : common.useOpus}};
        ArrayList<String> out = new ArrayList<>();
        // Class 2 codecs come before class 1, and any other class is left out. With PCMU and PCMA
        // at class 2, GSM and opus at 1, and all enabled, the list is PCMU, PCMA, GSM, opus.
        for (int cls = 2; cls >= 1; cls--) {
            for (Object[] t : table) if ((Integer) t[1] == cls && (Integer) t[2] > 0) out.add((String) t[0]);
        }
        if (phone.codecs.trim().length() > 0) { // the "codec" setting restricts and orders
            ArrayList<String> only = new ArrayList<>();
            for (String n : phone.codecs.split(",")) {
                // Names are matched case-insensitively and duplicates are dropped: "opus, pcmu"
                // turns that list into opus, PCMU.
                for (String c : out) if (c.equalsIgnoreCase(n.trim()) && !only.contains(c)) only.add(c);
            }
            // If the setting names nothing available, the full list is kept.
            if (only.size() > 0) out = only;
        }
        for (String c : new ArrayList<>(out)) {
            // prefcodec moves to the front: with prefcodec PCMU, the list opus, PCMU becomes PCMU,
            // opus.
            if (c.equalsIgnoreCase(phone.prefcodec.trim())) {
                out.remove(c);
                out.add(0, c);
            }
        }
        return out;
    }

    int payloadOf(String codec) {
        // Static RTP/AVP payload numbers (RFC 3551); opus uses the configured dynamic number.
        switch (codec) {
            case "PCMU": return 0;
            case "PCMA": return 8;
            case "GSM": return 3;
            default: return common.opusPayload;
        }
    }

    static String rtpmap(String codec) {
        // opus is declared with a 48000 clock and 2 channels, as RFC 7587 requires; the others
        // with 8000.
        return codec.equals("opus") ? "opus/48000/2" : codec + "/8000";
    }

    String sdp(CallLine c, ArrayList<String> names) {
        // The session id is the line's creation time in seconds, and the version adds sdpVersion:
        // a line created at 5000123 ms offers version 5000, then 5001, and so on.
        long id = c.created / 1000;
        // Fields pending for any line move into this line and stay there for its later SDPs.
        c.sdpFields.addAll(pendingSdpFields);
        pendingSdpFields.clear();
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + id + " " + (id + c.sdpVersion++) + " IN IP4 " + localIp + "\r\ns=" + PhoneEngine.appName
                + "\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\n");
        for (String[] f : c.sdpFields) if (!f[0].equals("1")) sb.append(f[1]).append("\r\n");
        sb.append("m=audio " + c.rtp.localPort() + " RTP/AVP");
        for (String n : names) sb.append(' ').append(payloadOf(n));
        // The DTMF payload is appended to every offer and declared as telephone-event with events
        // 0 to 16.
        sb.append(' ').append(common.dtmfPayload).append("\r\n");
        for (String n : names) sb.append("a=rtpmap:").append(payloadOf(n)).append(' ').append(rtpmap(n)).append("\r\n");
        sb.append("a=rtpmap:").append(common.dtmfPayload).append(" telephone-event/8000\r\na=fmtp:").append(common.dtmfPayload).append(" 0-16\r\n");
        sb.append("a=ptime:20\r\na=").append(direction(c)).append("\r\n");
        for (String[] f : c.sdpFields) if (f[0].equals("1")) sb.append(f[1]).append("\r\n");
        if (c.videoSocket != null) {
            // A video stream is added only once addVideo has opened a socket, with H264 on payload
            // 99.
            sb.append("m=video ").append(c.videoSocket.getLocalPort()).append(" RTP/AVP 99\r\na=rtpmap:99 H264/90000\r\na=")
                    .append(c.videoDirection).append("\r\n");
        }
        return sb.toString();
    }

    // The value of an SDP line (the text after "x=") of the session or the audio stream.
    static String sdpLine(String sdp, String prefix) {
        // The first matching line wins: for "m=audio 4000 RTP/AVP 0 8 101" and prefix "m=audio "
        // it returns "4000 RTP/AVP 0 8 101". A session-level c= line comes before any media-level
        // one.
        for (String l : sdp.split("\r?\n")) if (l.startsWith(prefix)) return l.substring(prefix.length()).trim();
        return "";
    }

    // The audio payloads of an SDP with their codec names (static ones by number, others by rtpmap).
    static java.util.LinkedHashMap<Integer, String> sdpPayloads(String sdp) {
        java.util.LinkedHashMap<Integer, String> out = new java.util.LinkedHashMap<>();
        // Tokens from index 2 on are payload numbers; the first two are the port and the profile.
        String[] m = sdpLine(sdp, "m=audio ").split("\\s+");
        for (int i = 2; i < m.length; i++) {
            int pt = PhoneEngine.parseInt(m[i], -1);
            // Dynamic payloads start with an empty name until an rtpmap line names them.
            out.put(pt, pt == 0 ? "PCMU" : pt == 8 ? "PCMA" : pt == 3 ? "GSM" : "");
        }
        for (String l : sdp.split("\r?\n")) {
            if (!l.startsWith("a=rtpmap:")) continue;
            // "a=rtpmap:101 telephone-event/8000" splits into 101, telephone-event and 8000.
            String[] p = l.substring(9).trim().split("[ /]");
            int pt = PhoneEngine.parseInt(p[0], -1);
            // Only payloads listed on the m=audio line are named, and the map keeps the peer's
            // order.
            if (out.containsKey(pt) && p.length > 1) out.put(pt, p[1]);
        }
        return out;
    }

    // Points the line's RTP at the peer the SDP names, with the first codec both sides have.
    boolean applyRemoteSdp(CallLine c, String sdp, boolean offer) {
        if (sdp.length() < 1) return false;
        // The SDP is stored even when no codec matches.
        c.remoteSdp = sdp;
        // Only an IPv4 connection line is read.
        String ip = sdpLine(sdp, "c=IN IP4 ");
        int port = PhoneEngine.parseInt(sdpLine(sdp, "m=audio ").split("\\s+")[0], 0);
        ArrayList<String> mine = codecs();
        int chosen = -1;
        String name = "";
        // The peer's order wins: the first of its payloads that this phone also offers is chosen.
        for (java.util.Map.Entry<Integer, String> e : sdpPayloads(sdp).entrySet()) {
            // The peer's telephone-event number becomes the DTMF payload.
            if (e.getValue().equalsIgnoreCase("telephone-event")) c.rtp.dtmfPayload = e.getKey();
            for (String n : mine) {
                if (chosen < 0 && n.equalsIgnoreCase(e.getValue())) {
                    chosen = e.getKey();
                    name = n;
                }
            }
        }
        // With no common codec or no port, the codec and target stay as they were and false is
        // returned.
        if (chosen < 0 || port <= 0) return false;
        c.rtp.setCodec(name, chosen);
        c.rtp.remote = new InetSocketAddress(ip, port);
        return true;
    }

    void startMedia(CallLine c) {
        if (c.rtp == null || c.rtp.running) return;
        // the media's events (DTMF, header extension) go to the poll queue with the line
        c.rtp.events = e -> common.addEvent(e.substring(0, e.indexOf(',')) + "," + c.line + e.substring(e.indexOf(',')));
        c.rtp.start(common.audioDeviceIn, speakerDevice());
    }

    // The device calls play to: the ring device (the loudspeaker) in speaker mode.
    String speakerDevice() {
        return common.speakerMode > 0 && common.audioDeviceRing.length() > 0 ? common.audioDeviceRing : common.audioDeviceOut;
    }

    // The request URI for a destination: a user (at the account's domain) or a SIP URI.
    String targetUri(Account a, String dest) {
        dest = dest.trim();
        // sip: and sips: URIs are taken as given.
        if (dest.toLowerCase(Locale.ENGLISH).startsWith("sip:") || dest.toLowerCase(Locale.ENGLISH).startsWith("sips:")) return dest;
        if (dest.indexOf('@') > 0) return "sip:" + dest;
        return "sip:" + dest + "@" + a.domain;
    }

    // Starts a call; returns the line, 0 when none is free, -1 when nothing could be sent.
    int call(int asked, String dest) {
        synchronized (lock) {
            Account a = account;
            // asked > 0 picks that line; otherwise the current line or the first free one is used.
            int ln = freeLine(asked);
            if (ln == 0) {
                if (common.logLevel >= 2) common.log(2, "WARNING,no free line for a call to " + dest);
                return 0;
            }
            // No valid server: -1 is returned and nothing is sent.
            if (!common.isValidServer(a.domain)) return -1;
            CallLine c = new CallLine();
            c.line = ln;
            c.account = a;
            c.incoming = false;
            c.callId = newTag() + "@" + localIp;
            c.localTag = newTag();
            c.remoteUri = targetUri(a, dest);
            c.remoteTarget = c.remoteUri;
            c.localUri = a.aor();
            try {
                c.next = serverFor(a);
                // localIp is refreshed toward the server before the SDP is built, so the c= and o=
                // lines carry the address the server can reach.
                localIp = localAddressFor(c.next);
                // Creating the RTP session can fail; in that case the line is never reserved.
                c.rtp = new RtpSession(common, common.rtpPort);
            } catch (Throwable e) {
                common.logException(2, "call", e);
                return -1;
            }
            c.localSdp = sdp(c, codecs());
            // Stored before the INVITE goes out so its responses can find the line through
            // lineFor.
            lines.put(ln, c);
            phone.currentline = ln;
            c.state = LINE_CALLING;
            lineChanged(c);
            sendInvite(c, null);
            return ln;
        }
    }

    void sendInvite(CallLine c, String authorization) {
        // The Request-URI is the current remote target, which a redirect replaces.
        SipMessage req = SipMessage.request("INVITE", c.remoteTarget);
        req.addHeader("Via", viaHeader());
        req.addHeader("Max-Forwards", "70");
        String name = c.account.displayName;
        // The line's From tag stays the same across retries; To carries no tag until the 2xx.
        req.addHeader("From", (name.length() > 0 ? "\"" + name + "\" " : "") + "<" + c.localUri + ">;tag=" + c.localTag);
        req.addHeader("To", "<" + c.remoteUri + ">");
        req.addHeader("Call-ID", c.callId);
        // Post-increment: each INVITE sent for the line, including authorised retries and
        // redirects, gets a new CSeq.
        req.addHeader("CSeq", (c.localCseq++) + " INVITE");
        req.addHeader("Contact", "<" + contactUri(c.account.user) + ">");
        req.addHeader("User-Agent", userAgent());
        req.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, PUBLISH, REFER, INFO");
        if (authorization != null) req.addHeader(authorization.startsWith("P") ? "Proxy-Authorization" : "Authorization", authorization.substring(1));
        if (c.inviteHeaders == null) { // the extra headers stay with the INVITE when it is sent again
            SipMessage extra = SipMessage.request("INVITE", "");
            // addPendingHeaders is applied to a scratch request so the headers are captured once.
            addPendingHeaders(c, extra);
            c.inviteHeaders = extra.headers;
        }
        for (String[] h : c.inviteHeaders) req.addHeader(h[0], h[1]);
        req.setBody("application/sdp", c.localSdp);
        remember(c, req, false);
        // c.invite is set before sendRequest, whose handler may run at once on a failed send;
        // inviteTx is assigned only after sendRequest returns.
        c.invite = req;
        c.inviteTx = sendRequest(req, c.next, (tx, resp) -> inviteAnswered(c, tx, resp));
    }

    void inviteAnswered(CallLine c, ClientTransaction tx, SipMessage resp) {
        if (resp == null) {
            // A timeout or failed send ends a line that is still busy.
            if (lineBusy(c)) endLine(c, c.cancelled ? "Cancelled" : "No answer (timeout)");
            return;
        }
        remember(c, resp, true);
        int code = resp.statusCode;
        String agent = resp.header("User-Agent");
        if (agent.length() < 1) agent = resp.header("Server");
        if (code == 100) return;
        // Any other 1xx moves CALLING to RINGBACK, and SDP in it starts early media.
        if (code < 200) {
            if (c.state == LINE_CALLING) {
                c.state = LINE_RINGBACK;
                lineChanged(c);
            }
            if (resp.body.length > 0 && applyRemoteSdp(c, resp.bodyText(), false)) startMedia(c);
            return;
        }
        // Every non-2xx final response is ACKed in its own transaction first, as RFC 3261
        // requires, before any retry or redirect.
        if (code >= 300) ack(c, tx.request, resp, tx.dest, true);
        // After a cancel, challenges are not answered.
        if ((code == 401 || code == 407) && !c.cancelled) {
            String auth = authorize(c.account, resp, tx.request);
            if (auth != null) {
                sendInvite(c, auth);
                return;
            }
        }
        // A 3xx is followed to its Contact with a fresh INVITE, at most 5 times per line.
        if (code >= 300 && code < 400 && !c.cancelled && c.redirects < 5) {
            String contact = SipMessage.uri(resp.header("Contact"));
            if (contact.length() > 0) {
                c.redirects++;
                c.remoteUri = contact;
                c.remoteTarget = contact;
                if (common.logLevel >= 3) common.log(3, "EVENT,call redirected to " + contact);
                sendInvite(c, null);
                return;
            }
        }
        if (code >= 300) {
            // A 487 after our CANCEL is reported as Cancelled; other codes as "code reason", such
            // as "486 Busy Here".
            endLine(c, c.cancelled && code == 487 ? "Cancelled" : code + " " + resp.reason);
            return;
        }
        // 2xx: the dialog is up
        if (c.state == LINE_ENDED) return;
        c.peerAgent = agent;
        // The remote tag comes from the To header of the 2xx.
        c.remoteTag = resp.toTag();
        String target = SipMessage.uri(resp.header("Contact"));
        if (target.length() > 0) c.remoteTarget = target;
        c.routeSet.clear();
        ArrayList<String> rr = new ArrayList<>();
        for (String v : resp.headerValues("Record-Route")) for (String one : v.split(",")) rr.add(one.trim());
        // Record-Route is reversed into the caller's route set (RFC 3261 12.1.2); commas split
        // combined header values.
        for (int i = rr.size() - 1; i >= 0; i--) c.routeSet.add(rr.get(i));
        // The 2xx is ACKed in the dialog, with the INVITE's CSeq number, before anything else.
        ack(c, tx.request, resp, null, false);
        if (c.cancelled) { // answered while we were cancelling: end it
            sendBye(c, "");
            endLine(c, "Cancelled");
            return;
        }
        // The answer's SDP sets the codec and target for the media started below.
        applyRemoteSdp(c, resp.bodyText(), false);
        c.remoteVideo = videoPort(resp.bodyText()) > 0;
        c.state = LINE_SPEAKING;
        c.connected = PhoneEngine.now();
        startMedia(c);
        lineChanged(c);
        connectedExtras(c);
    }

    // An ACK or CANCEL in the INVITE's transaction: its Via, From, Call-ID and CSeq number.
    static SipMessage inTransaction(String method, SipMessage invite, String to) {
        // Reuses the INVITE's Request-URI and top Via, so the branch matches the INVITE's
        // transaction.
        SipMessage m = SipMessage.request(method, invite.requestUri);
        m.addHeader("Via", invite.header("Via"));
        m.addHeader("Max-Forwards", "70");
        m.addHeader("From", invite.header("From"));
        m.addHeader("To", to);
        m.addHeader("Call-ID", invite.callId());
        // Same CSeq number as the INVITE, with the new method.
        m.addHeader("CSeq", invite.cseq() + " " + method);
        return m;
    }

    // ACK: for a non-2xx in the INVITE's transaction, for a 2xx as an in-dialog request.
    void ack(CallLine c, SipMessage invite, SipMessage resp, InetSocketAddress dest, boolean sameTransaction) {
        SipMessage ack;
        if (sameTransaction) {
            // A non-2xx ACK goes straight to the INVITE's destination, outside any client
            // transaction, since an ACK gets no answer.
            send(inTransaction("ACK", invite, resp.header("To")), dest, useTcp());
            return;
        }
        // The 2xx ACK uses the INVITE's CSeq number and goes by the route set or the remote
        // target.
        ack = dialogRequest(c, "ACK", invite.cseq());
        sendInDialog(c, ack);
    }

    // A request inside the line's dialog (route set, remote target, tags).
    SipMessage dialogRequest(CallLine c, String method, int cseq) {
        SipMessage req = SipMessage.request(method, c.remoteTarget);
        req.addHeader("Via", viaHeader());
        req.addHeader("Max-Forwards", "70");
        for (String r : c.routeSet) req.addHeader("Route", r);
        String name = c.account.displayName;
        // The display name is used only on lines this phone started.
        req.addHeader("From", (name.length() > 0 && !c.incoming ? "\"" + name + "\" " : "") + "<" + c.localUri + ">;tag=" + c.localTag);
        // The To tag is added once known; requests sent before the 2xx have none.
        req.addHeader("To", "<" + c.remoteUri + ">" + (c.remoteTag.length() > 0 ? ";tag=" + c.remoteTag : ""));
        req.addHeader("Call-ID", c.callId);
        req.addHeader("CSeq", cseq + " " + method);
        req.addHeader("Contact", "<" + contactUri(c.account.user) + ">");
        req.addHeader("User-Agent", userAgent());
        return req;
    }

    // Where an in-dialog request goes: the first route, else the remote target.
    InetSocketAddress dialogDestination(CallLine c) {
        // With a route set, the first route's URI decides; otherwise the remote target does.
        // resolve applies 5060 when no port is given.
        String first = c.routeSet.size() > 0 ? SipMessage.uri(c.routeSet.get(0)) : c.remoteTarget;
        return resolve(SipMessage.hostOf(first));
    }

    boolean sendInDialog(CallLine c, SipMessage req) {
        // Sent without a transaction; used for ACK, which gets no response.
        remember(c, req, false);
        return send(req, dialogDestination(c), useTcp());
    }

    void sendBye(CallLine c, String reason) {
        SipMessage bye = dialogRequest(c, "BYE", c.localCseq++);
        // The Reason header carries the text with SIP cause 200.
        if (reason != null && reason.length() > 0) bye.addHeader("Reason", "SIP;cause=200;text=\"" + reason + "\"");
        // The BYE is retransmitted and timed out like any request, and its answer is ignored.
        sendRequest(bye, dialogDestination(c), (tx, resp) -> { });
    }

    void sendCancel(CallLine c, String reason) {
        // Built from the INVITE, so it carries the INVITE's branch and CSeq number.
        SipMessage cancel = inTransaction("CANCEL", c.invite, c.invite.header("To"));
        if (reason != null && reason.length() > 0) cancel.addHeader("Reason", "SIP;cause=487;text=\"" + reason + "\"");
        // The transaction is built by hand rather than with sendRequest because its key needs the
        // " CANCEL" suffix.
        ClientTransaction tx = new ClientTransaction();
        tx.request = cancel;
        tx.dest = c.next;
        tx.tcp = useTcp();
        tx.handler = (t, r) -> { };
        tx.nextSend = PhoneEngine.now() + T1;
        tx.deadline = PhoneEngine.now() + 64L * T1;
        transactions.put(cancel.branch() + " CANCEL", tx);
        // timers() still resends it over UDP until a final answer arrives or 32000 ms pass.
        send(cancel, c.next, tx.tcp);
    }

    // Ends the line: media stopped, history written, state reported.
    void endLine(CallLine c, String reason) {
        // Ending twice keeps the first reason.
        if (c.state == LINE_ENDED) return;
        // An incoming call that never connected counts as missed.
        boolean missed = c.incoming && c.connected == 0;
        c.discReason = reason;
        lastDiscReason = reason;
        c.state = LINE_ENDED;
        c.answer200 = null;
        if (c.rtp != null) c.rtp.stop();
        if (c.videoSocket != null) c.videoSocket.close();
        // A transferred call that never connected reports its end reason to the REFER's sender as
        // the final sipfrag.
        if (c.referFrom != null && c.connected == 0) notifyRefer(c.referFrom, "SIP/2.0 " + reason, true);
        phone.API_StopRing(c.line);
        // History is written before the change is reported.
        writeHistory(c, missed);
        lineChanged(c);
    }

    // Hangs up: BYE when connected, CANCEL while calling, a reject while ringing here.
    boolean hangup(int ln, String reason) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (!lineBusy(c)) return false;
            // A connected line sends BYE, incoming or not.
            if (c.state == LINE_SPEAKING) {
                sendBye(c, reason);
                endLine(c, reason != null && reason.length() > 0 ? reason : "Hangup");
            } else if (c.incoming) {
                // A ringing incoming call is rejected with 603, carrying the given reason as text.
                reject(c, 603, reason != null && reason.length() > 0 ? reason : "Decline");
            } else {
                // An outgoing call not yet answered is cancelled, and the line ends at once
                // without waiting for the 487.
                c.cancelled = true;
                sendCancel(c, reason);
                endLine(c, "Cancelled");
            }
            return true;
        }
    }

    // An incoming INVITE (new call) or re-INVITE.
    void incomingInvite(SipMessage m) {
        CallLine existing = lineFor(m);
        // A known Call-ID with a To tag is a re-INVITE inside the call.
        if (existing != null && m.toTag().length() > 0) { // re-INVITE: hold, resume or new media
            remember(existing, m, true);
            if (m.body.length > 0) {
                applyRemoteSdp(existing, m.bodyText(), true);
                // The offer's direction attribute updates the peer's hold state.
                remoteHold(existing, m.bodyText());
                existing.remoteVideo = videoPort(m.bodyText()) > 0;
                existing.localSdp = sdp(existing, single(existing.rtp.codec));
            }
            SipMessage r = response(m, 200, "OK");
            // The 200 carries the line's own tag in place of the random one that response() added.
            fixToTag(r, existing.localTag);
            r.addHeader("Contact", "<" + contactUri(existing.account.user) + ">");
            r.setBody("application/sdp", existing.localSdp);
            reply(m, r);
            return;
        }
        // A known Call-ID without a To tag is a resent initial INVITE and is dropped here.
        if (existing != null) return; // retransmission of a call we know
        remember(null, m, true);
        if (blacklisted(m)) {
            reply(m, response(m, 403, "Forbidden"));
            return;
        }
        // -1 picks the current line if it is free, else the lowest free one.
        int ln = freeLine(-1);
        if (ln == 0) {
            reply(m, response(m, 486, "Busy Here"));
            return;
        }
        CallLine c = new CallLine();
        c.line = ln;
        c.account = account;
        c.incoming = true;
        c.invite = m;
        c.callId = m.callId();
        c.localTag = newTag();
        // The caller's From tag becomes the remote tag, and the To URI becomes our local URI.
        c.remoteTag = m.fromTag();
        c.remoteUri = SipMessage.uri(m.header("From"));
        c.remoteDisplay = SipMessage.displayName(m.header("From"));
        c.localUri = SipMessage.uri(m.header("To"));
        c.remoteTarget = SipMessage.uri(m.header("Contact"));
        if (c.remoteTarget.length() < 1) c.remoteTarget = c.remoteUri;
        // The callee keeps Record-Route in received order.
        for (String v : m.headerValues("Record-Route")) for (String one : v.split(",")) c.routeSet.add(one.trim());
        c.peerAgent = m.header("User-Agent");
        c.lastReceived = m;
        // The INVITE's source address is where the line's transaction messages go.
        c.next = new InetSocketAddress(m.sourceHost, m.sourcePort);
        try {
            c.rtp = new RtpSession(common, common.rtpPort);
        } catch (Throwable e) {
            reply(m, response(m, 500, "Server Internal Error"));
            return;
        }
        // An offer with no common codec is refused with 488; an INVITE without SDP gets an offer
        // of the full codec list below.
        if (m.body.length > 0 && !applyRemoteSdp(c, m.bodyText(), true)) {
            c.rtp.stop();
            reply(m, response(m, 488, "Not Acceptable Here"));
            return;
        }
        c.localSdp = sdp(c, m.body.length > 0 ? single(c.rtp.codec) : codecs());
        lines.put(ln, c);
        // The 100 goes out untagged through replyTo and is not cached; the 180 carries the line's
        // tag and a Contact.
        replyTo(m, response(m, 100, "Trying"));
        SipMessage ringing = response(m, 180, "Ringing");
        fixToTag(ringing, c.localTag);
        ringing.addHeader("Contact", "<" + contactUri(c.account.user) + ">");
        replyTo(m, ringing);
        c.state = LINE_INCOMING;
        lineChanged(c);
        if (common.playRing > 0) phone.API_StartRing(ln);
    }

    static ArrayList<String> single(String codec) {
        ArrayList<String> l = new ArrayList<>();
        l.add(codec);
        return l;
    }

    static void fixToTag(SipMessage r, String tag) {
        String to = r.header("To");
        // Adds the tag when missing, otherwise replaces the last one: "<sip:a@b>;tag=x1" becomes
        // "<sip:a@b>;tag=L1" for tag L1.
        if (SipMessage.param(to, "tag").length() < 1) to = to + ";tag=" + tag;
        else to = to.substring(0, to.lastIndexOf(";tag=")) + ";tag=" + tag;
        r.setHeader("To", to);
    }

    // Answers the ringing call on the line with 200 and our SDP.
    boolean accept(int ln) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_INCOMING) return false;
            phone.API_StopRing(ln);
            // The 200 answers the stored INVITE with the line's tag, a Contact, the INVITE's
            // Record-Route and our SDP.
            SipMessage r = response(c.invite, 200, "OK");
            fixToTag(r, c.localTag);
            r.addHeader("Contact", "<" + contactUri(c.account.user) + ">");
            for (String v : c.invite.headerValues("Record-Route")) r.addHeader("Record-Route", v);
            r.setBody("application/sdp", c.localSdp);
            // Cached through reply, so a retransmitted INVITE gets the same 200.
            reply(c.invite, r);
            // Kept for answerTimers, which resends it until the ACK clears it.
            c.answer200 = r;
            c.answerInterval = T1;
            c.answerNext = PhoneEngine.now() + T1;
            c.answerDeadline = PhoneEngine.now() + 64L * T1;
            c.state = LINE_SPEAKING;
            c.connected = PhoneEngine.now();
            // Answering makes this the current line.
            phone.currentline = ln;
            startMedia(c);
            lineChanged(c);
            connectedExtras(c);
            return true;
        }
    }

    void reject(CallLine c, int code, String reason) {
        // Any final code goes out tagged with the line's tag, and the line ends with "code reason"
        // as its reason.
        SipMessage r = response(c.invite, code, reason);
        fixToTag(r, c.localTag);
        reply(c.invite, r);
        endLine(c, code + " " + reason);
    }

    boolean reject(int ln, int code, String reason) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_INCOMING) return false;
            reject(c, code, reason);
            return true;
        }
    }

    // 302 to another destination.
    boolean forward(int ln, String dest) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_INCOMING || dest == null || dest.trim().length() < 1) return false;
            SipMessage r = response(c.invite, 302, "Moved Temporarily");
            fixToTag(r, c.localTag);
            // The Contact carries the target expanded like a dialled number: "200" becomes
            // sip:200@ plus the account's domain.
            r.addHeader("Contact", "<" + targetUri(c.account, dest) + ">");
            reply(c.invite, r);
            endLine(c, "Forwarded to " + dest.trim());
            return true;
        }
    }

    // Stops ringing; no answer is sent, so the caller keeps waiting.
    boolean ignore(int ln) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_INCOMING) return false;
            // No response is sent. The line stays INCOMING and can still be accepted or rejected,
            // and a CANCEL from the caller ends it.
            c.ignored = true;
            phone.API_StopRing(ln);
            return true;
        }
    }

    // In-dialog and dialog-ending requests for calls.
    boolean callRequest(SipMessage m) {
        // A request belongs to a call only when it has a To tag and its Call-ID matches a line.
        CallLine inDialog = m.toTag().length() > 0 ? lineFor(m) : null;
        // INVITEs are remembered by incomingInvite instead.
        if (inDialog != null && !m.method.equals("INVITE")) remember(inDialog, m, true);
        switch (m.method) {
            case "INFO": {
                if (inDialog == null) return false;
                reply(m, response(m, 200, "OK"));
                String body = m.bodyText();
                if (m.header("Content-Type").toLowerCase(Locale.ENGLISH).contains("dtmf-relay")) {
                    String sig = "";
                    for (String l : body.split("\r?\n")) if (l.toLowerCase(Locale.ENGLISH).startsWith("signal=")) sig = l.substring(7).trim();
                    common.addEvent("DTMF," + inDialog.line + "," + sig);
                } else {
                    // Other INFO bodies are flattened to one line for the event.
                    common.addEvent("INFO," + inDialog.line + "," + body.replace("\r", "").replace("\n", " ").trim());
                }
                return true;
            }
            case "REFER":
                // REFER is taken only on a connected call; otherwise it falls through to 501.
                if (inDialog == null || inDialog.state != LINE_SPEAKING) return false;
                incomingRefer(inDialog, m);
                return true;
            case "NOTIFY":
                // In-dialog NOTIFYs of the refer event report on our transfer; others go on to
                // incomingNotify.
                if (inDialog == null || !m.header("Event").toLowerCase(Locale.ENGLISH).startsWith("refer")) return false;
                reply(m, response(m, 200, "OK"));
                referNotified(inDialog, m);
                return true;
            case "INVITE":
                incomingInvite(m);
                return true;
            case "ACK": {
                CallLine c = lineFor(m);
                // The ACK to our 200 stops answerTimers from resending it.
                if (c != null) c.answer200 = null;
                return true;
            }
            case "CANCEL": {
                CallLine c = lineFor(m);
                // The CANCEL gets 200 when its Call-ID matches a line, else 481.
                reply(m, response(m, c == null ? 481 : 200, c == null ? "Call/Transaction Does Not Exist" : "OK"));
                // Only a call still ringing here is ended; its INVITE gets 487 before the line
                // ends.
                if (c != null && c.state == LINE_INCOMING) {
                    SipMessage r = response(c.invite, 487, "Request Terminated");
                    fixToTag(r, c.localTag);
                    reply(c.invite, r);
                    endLine(c, reasonText(m, "Cancelled"));
                }
                return true;
            }
            case "BYE": {
                CallLine c = lineFor(m);
                // A BYE for an unknown Call-ID gets 481.
                reply(m, response(m, c == null ? 481 : 200, c == null ? "Call/Transaction Does Not Exist" : "OK"));
                if (c != null) endLine(c, reasonText(m, "Remote hangup"));
                return true;
            }
            default:
                return false;
        }
    }

    // The text of a Reason header, else the default.
    static String reasonText(SipMessage m, String def) {
        String r = m.header("Reason");
        // The text parameter of the Reason header, else the default.
        String t = SipMessage.param(r, "text");
        return t.length() > 0 ? t : def;
    }

    // Our 200 to an INVITE again, until the ACK comes.
    void answerTimers(long now) {
        for (CallLine c : lines.values()) {
            // Over TCP the 200 is not resent; the ACK still clears it.
            if (c.answer200 == null || useTcp()) continue;
            if (now >= c.answerDeadline) {
                c.answer200 = null;
                // With no ACK by the deadline, 32000 ms after answering, the call is hung up with
                // a BYE.
                sendBye(c, "No ACK");
                endLine(c, "No ACK");
            } else if (now >= c.answerNext) {
                replyTo(c.invite, c.answer200);
                // Resends come at 500, 1500, 3500 and 7500 ms after answering, then every 4000 ms.
                c.answerInterval = Math.min(c.answerInterval * 2, 4000);
                c.answerNext = now + c.answerInterval;
            }
        }
    }

    // ------------------------------------------------------------------
    // call history
    // ------------------------------------------------------------------

    String historyPath() {
        // workDir is joined without a separator, so it must end with one.
        return common.workDir + "callhistory.txt";
    }

    void writeHistory(CallLine c, boolean missed) {
        try {
            // One CallRecord per ended line, appended as one UTF-8 line; the file is created when
            // missing.
            CallRecord r = new CallRecord(common);
            r.displayName = c.remoteDisplay.length() > 0 ? c.remoteDisplay : SipMessage.userOf(c.remoteUri);
            r.address = c.remoteUri;
            r.number = SipMessage.userOf(c.remoteUri);
            // Missed takes precedence over incoming; only incoming calls can be missed.
            r.type = missed ? "missed" : c.incoming ? "incoming" : "outgoing";
            r.status = c.discReason;
            r.startTime = Long.toString(c.created);
            r.endTime = Long.toString(PhoneEngine.now());
            // Talk time in whole seconds since connecting; 0 for calls that never connected.
            r.extra = Long.toString(c.connected > 0 ? (PhoneEngine.now() - c.connected) / 1000 : 0);
            r.note = c.callId;
            r.refresh();
            java.nio.file.Files.write(java.nio.file.Paths.get(historyPath()), (r.toLine() + "\n").getBytes("UTF-8"),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (Throwable e) {
            // Write failures are only logged, so ending a line does not fail because of them.
            common.logException(3, "history", e);
        }
    }

    // The last history line, or "".
    String lastHistory() {
        try {
            java.util.List<String> l = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(historyPath()));
            // Scans from the end for the last non-blank line; a missing file gives "".
            for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).trim().length() > 0) return l.get(i);
        } catch (Throwable e) { }
        return "";
    }

    // ------------------------------------------------------------------
    // in-call control
    // ------------------------------------------------------------------

    final ArrayList<String> pendingHeaders = new ArrayList<>();   // for the next request of any line
    /**
     * SDP fields for the next SDP built for any line; sdp() moves them into that line.
     */
    final ArrayList<String[]> pendingSdpFields = new ArrayList<>(); // for the next SDP of any line
    /**
     * Sent as User-to-User on the next INVITE that takes pending headers, then cleared.
     */
    String pendingUui = "";
    /**
     * The latest INVITE sent and the latest received, set by remember().
     */
    SipMessage lastSentInvite = null, lastRecInvite = null;
    /**
     * The last received message for each method name or status code string, such as "INVITE" or
     * "180".
     */
    final Hashtable<String, SipMessage> lastByKind = new Hashtable<>();
    /**
     * Running mixers by conference id.
     */
    final Hashtable<Integer, RtpSession.Conference> conferences = new Hashtable<>();

    // Adds the headers set for the line (and for any line) to a request, once.
    void addPendingHeaders(CallLine c, SipMessage req) {
        // Headers for any line come first, then the line's own; both lists are emptied as they are
        // used.
        ArrayList<String> all = new ArrayList<>(pendingHeaders);
        pendingHeaders.clear();
        if (c != null) {
            all.addAll(c.pendingHeaders);
            c.pendingHeaders.clear();
        }
        // Only INVITEs consume pendingUui.
        if (req.method.equals("INVITE") && pendingUui.length() > 0) {
            all.add("User-to-User: " + pendingUui);
            pendingUui = "";
        }
        for (String h : all) {
            int i = h.indexOf(':');
            // Each entry is "Name: value", split at the first colon, so "X-Foo: bar" adds header
            // X-Foo with value bar; entries with no name before a colon are dropped.
            if (i > 0) req.addHeader(h.substring(0, i).trim(), h.substring(i + 1).trim());
        }
    }

    // Remembers a message per line and kind (method or status code) for the getters.
    void remember(CallLine c, SipMessage m, boolean received) {
        if (c != null) {
            // The line keeps its last message in each direction.
            if (received) c.lastReceived = m;
            else c.lastSent = m;
        }
        if (received) {
            // Only received messages are indexed by kind.
            lastByKind.put(m.isRequest() ? m.method : PhoneEngine.intToString(m.statusCode), m);
            if (m.method.equals("INVITE")) lastRecInvite = m;
        } else if (m.method.equals("INVITE")) {
            lastSentInvite = m;
        }
    }

    // SDP direction: this side holds (sendonly or inactive), the peer holds (recvonly or inactive), or none.
    String direction(CallLine c) {
        boolean local = c.localHold, remote = c.holdState == 2 || (c.holdState == 3);
        // Held by both sides gives inactive.
        if (local && remote) return "inactive";
        // holdType 1 holds with inactive; any other value holds with sendonly.
        if (local) return common.holdType == 1 ? "inactive" : "sendonly";
        // While the peer holds, the answer is recvonly, or inactive if the peer said inactive.
        if (remote) return c.remoteDirection.equals("inactive") ? "inactive" : "recvonly";
        return "sendrecv";
    }

    static String sdpDirection(String sdp) {
        for (String d : new String[] {"sendonly", "recvonly", "inactive", "sendrecv"}) {
            // Returns the first attribute found in the order sendonly, recvonly, inactive,
            // sendrecv, searched over the whole SDP including any video stream.
            if (sdp.indexOf("a=" + d) >= 0) return d;
        }
        return sdp.indexOf("c=IN IP4 0.0.0.0") >= 0 ? "inactive" : "sendrecv";
    }

    // Sends a re-INVITE with the line's current SDP.
    void reinvite(CallLine c) {
        // The re-INVITE offers only the codec in use, with the direction and video the line now
        // has.
        c.localSdp = sdp(c, single(c.rtp.codec));
        SipMessage req = dialogRequest(c, "INVITE", c.localCseq++);
        req.setBody("application/sdp", c.localSdp);
        remember(c, req, false);
        sendRequest(req, dialogDestination(c), (tx, resp) -> {
            // Provisional answers and timeouts change nothing.
            if (resp == null || resp.statusCode < 200) return;
            remember(c, resp, true);
            if (resp.statusCode < 300) {
                // A 2xx is ACKed and its SDP applied; other final answers leave the line as it
                // was.
                ack(c, tx.request, resp, null, false);
                if (resp.body.length > 0) {
                    applyRemoteSdp(c, resp.bodyText(), false);
                    c.remoteVideo = videoPort(resp.bodyText()) > 0;
                }
            }
        });
    }

    // Holds (re-INVITE with sendonly or inactive) or resumes (sendrecv) a connected line.
    boolean hold(int ln, boolean on) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_SPEAKING) return false;
            // Asking for the current state returns true without a re-INVITE.
            if (c.localHold == on) return true;
            c.localHold = on;
            // Sending stops while either side holds.
            c.rtp.sending = !on && c.holdState != 2;
            // localHold is set first so the re-INVITE's SDP carries the new direction.
            reinvite(c);
            holdChanged(c);
            return true;
        }
    }

    void holdChanged(CallLine c) {
        // A local hold is reported as 1 even when the peer holds too.
        int st = c.localHold ? 1 : c.holdState == 2 ? 2 : 0;
        common.addEvent("HOLD," + c.line + "," + st);
    }

    // 1 held here, 2 held by the peer, 0 not held.
    int holdState(int ln) {
        CallLine c = lines.get(ln);
        // Only connected lines report a hold.
        if (c == null || c.state != LINE_SPEAKING) return 0;
        return c.localHold ? 1 : c.holdState == 2 ? 2 : 0;
    }

    // The peer's SDP of a re-INVITE: it holds or resumes the call.
    void remoteHold(CallLine c, String sdp) {
        String d = sdpDirection(sdp);
        // Kept so direction() can answer an inactive offer with inactive.
        c.remoteDirection = d;
        int before = c.holdState;
        // sendonly or inactive from the peer means it holds; recvonly or sendrecv ends its hold.
        c.holdState = d.equals("sendonly") || d.equals("inactive") ? 2 : 0;
        c.rtp.sending = c.holdState != 2 && !c.localHold;
        // A HOLD event goes out only when the state changes.
        if (before != c.holdState) holdChanged(c);
    }

    // Mutes what is sent (mask 1), what is played (2) or both (3).
    boolean mute(int ln, boolean on, int mask) {
        CallLine c = lines.get(ln);
        // Runs without lock and works on any busy line with a media session.
        if (c == null || c.rtp == null || !lineBusy(c)) return false;
        if ((mask & 1) != 0) c.rtp.muteMic = on;
        if ((mask & 2) != 0) c.rtp.muteSpeaker = on;
        return true;
    }

    int muted(int ln) {
        CallLine c = lines.get(ln);
        if (c == null || c.rtp == null) return 0;
        // A muted mic with the speaker on gives 1.
        return (c.rtp.muteMic ? 1 : 0) | (c.rtp.muteSpeaker ? 2 : 0);
    }

    // DTMF as RTP events (dtmfmode 0, when the peer takes them), SIP INFO (1) or both (2).
    boolean dtmf(int ln, String digits) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_SPEAKING || digits == null || digits.length() < 1) return false;
            // RTP events are possible only when the peer's SDP mentions telephone-event.
            boolean rtpEvents = c.remoteSdp.toLowerCase(Locale.ENGLISH).contains("telephone-event");
            // Any dtmfMode other than 1 sends RTP events when the peer takes them.
            if (common.dtmfMode != 1 && rtpEvents) c.rtp.sendDtmf(digits);
            // INFO is sent in modes 1 and 2, and in mode 0 when the peer takes no RTP events; each
            // digit gets its own INFO.
            if (common.dtmfMode >= 1 || !rtpEvents) {
                for (char d : digits.toCharArray()) {
                    // Characters without a DTMF code are skipped.
                    if (RtpSession.dtmfCode(d) >= 0) info(c, "application/dtmf-relay", "Signal=" + d + "\r\nDuration=160\r\n");
                }
            }
            // The tone is also played locally when playDtmfSound is on.
            if (common.playDtmfSound > 0) for (char d : digits.toCharArray()) c.rtp.playLocal(new DtmfTone(common, String.valueOf(d)).generateTone(8000, 16));
            return true;
        }
    }

    void info(CallLine c, String type, String body) {
        // Each INFO takes its own CSeq and carries the pending headers.
        SipMessage req = dialogRequest(c, "INFO", c.localCseq++);
        addPendingHeaders(c, req);
        req.setBody(type, body);
        remember(c, req, false);
        sendRequest(req, dialogDestination(c), (tx, resp) -> { });
    }

    boolean sendInfo(int ln, String body) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_SPEAKING || body == null) return false;
            // A body starting with Signal= goes out as dtmf-relay, anything else as text/plain.
            info(c, body.startsWith("Signal=") ? "application/dtmf-relay" : "text/plain", body);
            return true;
        }
    }

    // REFER (RFC 3515): the peer calls the destination and tells how it went.
    boolean transfer(int ln, String dest) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || c.state != LINE_SPEAKING || dest == null || dest.trim().length() < 1) return false;
            SipMessage req = dialogRequest(c, "REFER", c.localCseq++);
            // The target is expanded like a dialled number, so "200" refers to sip:200@ plus the
            // account's domain.
            req.addHeader("Refer-To", "<" + targetUri(c.account, dest) + ">");
            req.addHeader("Referred-By", "<" + c.localUri + ">");
            addPendingHeaders(c, req);
            remember(c, req, false);
            sendRequest(req, dialogDestination(c), (tx, resp) -> {
                // The REFER's own final answer becomes a TRANSFER event; the transfer's progress
                // arrives later in NOTIFYs that referNotified handles.
                if (resp != null && resp.statusCode >= 200) common.addEvent("TRANSFER," + c.line + "," + resp.statusCode + " " + resp.reason);
            });
            return true;
        }
    }

    // An incoming REFER: accepted, the target called on a new line, its progress NOTIFYed.
    void incomingRefer(CallLine c, SipMessage m) {
        String target = SipMessage.uri(m.header("Refer-To"));
        if (target.length() < 1) {
            reply(m, response(m, 400, "Bad Request"));
            return;
        }
        reply(m, response(m, 202, "Accepted"));
        // RFC 3515 names the subscription by the REFER's CSeq; every NOTIFY for it uses this Event
        // value.
        c.referEvent = "refer;id=" + m.cseq();
        notifyRefer(c, "SIP/2.0 100 Trying", false);
        // call() takes lock again, which is reentrant; -1 lets it pick the current line or the
        // next free one.
        int ln = call(-1, target);
        CallLine n = ln > 0 ? lines.get(ln) : null;
        if (n == null) {
            // When no call could be started, the subscription ends at once with 503.
            notifyRefer(c, "SIP/2.0 503 Service Unavailable", true);
            return;
        }
        // The new line reports back: a 200 on connecting through connectedExtras, or its end
        // reason through endLine.
        n.referFrom = c;
    }

    void notifyRefer(CallLine c, String frag, boolean last) {
        // Sent in the dialog of the line that received the REFER.
        SipMessage req = dialogRequest(c, "NOTIFY", c.localCseq++);
        req.addHeader("Event", c.referEvent);
        // The last NOTIFY ends the subscription; earlier ones keep it active for 60 s.
        req.addHeader("Subscription-State", last ? "terminated;reason=noresource" : "active;expires=60");
        req.setBody("message/sipfrag;version=2.0", frag);
        sendRequest(req, dialogDestination(c), (tx, resp) -> { });
    }

    // A NOTIFY for our REFER: its result; a success ends the transferred call.
    void referNotified(CallLine c, SipMessage m) {
        String frag = m.bodyText().trim();
        // "SIP/2.0 200 OK" gives the status "200 OK"; a body without that prefix is used as it is.
        String status = frag.startsWith("SIP/2.0 ") ? frag.substring(8).split("\r?\n")[0] : frag;
        common.addEvent("TRANSFER," + c.line + "," + status);
        // The number before the first space decides: a 2xx while still connected ends this call
        // with a BYE.
        int code = PhoneEngine.parseInt(status.split(" ")[0], 0);
        if (code >= 200 && code < 300 && c.state == LINE_SPEAKING) {
            sendBye(c, "Transferred");
            endLine(c, "Transferred");
        }
    }

    // Puts a line into a conference (id -1 or 0: the first one); this phone mixes the sound.
    boolean conference(int ln, int id) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            if (c == null || !lineBusy(c)) return false;
            // Ids 0 and below mean conference 1.
            if (id <= 0) id = 1;
            c.conference = id;
            // A line not yet connected is only tagged; connectedExtras joins it when it connects.
            if (c.state == LINE_SPEAKING) {
                // A line held here is resumed first so its audio flows into the mix.
                if (c.localHold) hold(ln, false);
                RtpSession.Conference conf = conferences.get(id);
                // A new mixer starts when none exists for the id or the old one has stopped.
                if (conf == null || !conf.running || !conf.isAlive()) {
                    conf = new RtpSession.Conference(common, id, common.audioDeviceIn, speakerDevice());
                    conferences.put(id, conf);
                    conf.add(c.rtp);
                    conf.start();
                } else conf.add(c.rtp);
                common.addEvent("CONFERENCE," + ln + "," + id);
            }
            return true;
        }
    }

    // Calls a destination into a conference; with hold the current call waits on hold meanwhile.
    boolean conferenceCall(String dest, boolean hold, int id) {
        synchronized (lock) {
            // Read before call() changes the current line.
            CallLine current = lines.get(phone.currentline);
            int ln = call(-1, dest);
            // 0 (no free line) and -1 (nothing sent) both fail.
            if (ln <= 0) return false;
            int conf = id <= 0 ? 1 : id;
            if (current != null && current.state == LINE_SPEAKING) {
                if (hold) hold(current.line, true);
                // The current call is tagged even when held; the mix is built when the new line
                // connects.
                current.conference = conf;
            }
            lines.get(ln).conference = conf;
            return true;
        }
    }

    // When a line connects: the transfer it makes is NOTIFYed, its conference joined.
    void connectedExtras(CallLine c) {
        if (c.referFrom != null) {
            // The REFER's sender learns that the call connected; clearing referFrom keeps endLine
            // from reporting again.
            notifyRefer(c.referFrom, "SIP/2.0 200 OK", true);
            c.referFrom = null;
        }
        if (c.conference > 0) {
            for (CallLine o : lines.values()) {
                // Connected lines already tagged with this id are added again, then this line, so
                // the mixer holds all of them.
                if (o != c && o.conference == c.conference && o.state == LINE_SPEAKING) conference(o.line, o.conference);
            }
            conference(c.line, c.conference);
        }
    }

    // ---- video ----

    static int videoPort(String sdp) {
        String m = sdpLine(sdp, "m=video ");
        // The port of the first m=video line, or 0 when there is none.
        return m.length() > 0 ? PhoneEngine.parseInt(m.split("\\s+")[0], 0) : 0;
    }

    // Adds a video stream (re-INVITE) when video is available and enabled.
    boolean addVideo(int ln, int direction, int flags) {
        synchronized (lock) {
            CallLine c = lines.get(ln);
            // Video needs a connected line and video that is both available and enabled.
            if (c == null || c.state != LINE_SPEAKING || !PhoneEngine.isVideoAvailable() || !PhoneEngine.isVideoEnabled()) return false;
            try {
                // The socket is opened once on an ephemeral port and reused by later re-INVITEs.
                if (c.videoSocket == null) c.videoSocket = new DatagramSocket(0);
            } catch (Throwable e) {
                return false;
            }
            // 1 means sendonly, 2 recvonly, anything else sendrecv.
            c.videoDirection = direction == 1 ? "sendonly" : direction == 2 ? "recvonly" : "sendrecv";
            reinvite(c);
            return true;
        }
    }

    // ------------------------------------------------------------------
    // messaging, presence and subscriptions
    // ------------------------------------------------------------------

    /** A subscription (RFC 6665), ours to another user's events or another user's to ours. */
    class Subscription {
        /**
         * remoteUri, remoteTarget and routeSet are filled for incoming subscriptions, and
         * notifyWatcher builds its NOTIFYs from them.
         */
        String event = "", uri = "", callId = "", localTag = "", remoteTag = "", remoteTarget = "", remoteUri = "";
        ArrayList<String> routeSet = new ArrayList<>();
        /**
         * cseq is the next CSeq to send; version numbers the dialog-info documents.
         */
        int cseq = 1, expires = 3600, version = 0;
        /**
         * True for subscriptions this phone sent, false for watchers of this phone.
         */
        boolean outgoing;
        /**
         * Next refresh time; 0 means none is scheduled.
         */
        long refreshAt = 0;
        String state = "";
    }

    final Hashtable<String, Subscription> subscriptions = new Hashtable<>(); // by Call-ID
    final Hashtable<String, String[]> contactPresence = new Hashtable<>();   // user -> {basic, note}
    /**
     * The status PUBLISHed and NOTIFYed last; its text also becomes the PIDF note.
     */
    String presenceStatus = "Online";

    // An out-of-dialog request to a user or URI through the server; answers a challenge once.
    void outRequest(String method, String toUri, String callId, String fromTag, int cseq, ArrayList<String[]> headers, String type,
            String body, ResponseHandler done) {
        // Out-of-dialog requests go through the primary account and its server.
        Account a = account;
        SipMessage req = SipMessage.request(method, toUri);
        req.addHeader("Via", viaHeader());
        req.addHeader("Max-Forwards", "70");
        req.addHeader("From", (a.displayName.length() > 0 ? "\"" + a.displayName + "\" " : "") + "<" + a.aor() + ">;tag=" + fromTag);
        req.addHeader("To", "<" + toUri + ">");
        req.addHeader("Call-ID", callId);
        req.addHeader("CSeq", cseq + " " + method);
        req.addHeader("Contact", "<" + contactUri(a.user) + ">");
        req.addHeader("User-Agent", userAgent());
        // Caller headers come first, then pending headers for any line.
        for (String[] h : headers) req.addHeader(h[0], h[1]);
        addPendingHeaders(null, req);
        if (body != null) req.setBody(type, body);
        remember(null, req, false);
        InetSocketAddress dest = serverFor(a);
        sendRequest(req, dest, (tx, resp) -> {
            // One challenge is answered. Because the retry uses done directly, a second challenge
            // goes to done like any other answer.
            if (resp != null && (resp.statusCode == 401 || resp.statusCode == 407)) {
                String auth = authorize(a, resp, tx.request);
                if (auth != null) {
                    SipMessage again = SipMessage.request(method, toUri);
                    for (String[] h : tx.request.headers) {
                        // The retry gets a new Via, and so a new branch, plus the next CSeq and
                        // the new credentials; old authorization headers are dropped and
                        // everything else, the body included, is copied.
                        if (h[0].equalsIgnoreCase("Via")) again.addHeader("Via", viaHeader());
                        else if (h[0].equalsIgnoreCase("CSeq")) again.addHeader("CSeq", (tx.request.cseq() + 1) + " " + method);
                        else if (!h[0].toLowerCase(Locale.ENGLISH).endsWith("authorization")) again.addHeader(h[0], h[1]);
                    }
                    again.addHeader(auth.startsWith("P") ? "Proxy-Authorization" : "Authorization", auth.substring(1));
                    again.body = tx.request.body;
                    sendRequest(again, dest, done);
                    return;
                }
            }
            done.handle(tx, resp);
        });
    }

    boolean blacklisted(SipMessage m) {
        String user = SipMessage.userOf(SipMessage.uri(m.header("From")));
        // Entries are separated by commas, semicolons or whitespace and compared
        // case-insensitively with the From user: "100, 200" blocks From users 100 and 200.
        for (String b : common.blacklist.split("[,;\\s]+")) {
            if (b.trim().length() > 0 && b.trim().equalsIgnoreCase(user)) return true;
        }
        return false;
    }

    // A MESSAGE (RFC 3428); its outcome comes as a MESSAGESTATUS event.
    boolean message(String dest, String type, String body, ArrayList<String[]> headers) {
        synchronized (lock) {
            // An empty destination or body, or no valid server, returns false with nothing sent.
            if (dest == null || dest.trim().length() < 1 || body == null || body.length() < 1 || !common.isValidServer(account.domain)) return false;
            String uri = targetUri(account, dest);
            // Each MESSAGE gets a new Call-ID and tag, with CSeq 1.
            outRequest("MESSAGE", uri, newTag() + "@" + localIp, newTag(), 1, headers, type, body, (tx, resp) -> {
                // A timeout is reported as 408, like a server answer.
                if (resp == null) common.addEvent("MESSAGESTATUS," + SipMessage.userOf(uri) + ",408 Request Timeout");
                else if (resp.statusCode >= 200) common.addEvent("MESSAGESTATUS," + SipMessage.userOf(uri) + "," + resp.statusCode + " " + resp.reason);
            });
            return true;
        }
    }

    void incomingMessage(SipMessage m) {
        if (blacklisted(m)) {
            reply(m, response(m, 403, "Forbidden"));
            return;
        }
        // Every MESSAGE that is not blacklisted is accepted with 200 before its body is looked at.
        reply(m, response(m, 200, "OK"));
        String from = SipMessage.userOf(SipMessage.uri(m.header("From")));
        String type = m.header("Content-Type").toLowerCase(Locale.ENGLISH);
        String text = m.bodyText();
        // Content-Type decides: isComposing gives its state, USSD its string, 3GPP SMS the two
        // fields Sms.parse returns, and any other type a CHAT event.
        if (type.contains("im-iscomposing")) common.addEvent("COMPOSING," + from + "," + between(text, "<state>", "</state>"));
        else if (type.contains("ussd")) {
            String ussd = between(text, "<ussd-string>", "</ussd-string>");
            common.addEvent("USSD," + from + "," + ussd);
            phone.ShowMessage("USSD", from, ussd);
        }
        else if (type.contains("vnd.3gpp.sms")) {
            String[] sms = Sms.parse(m.body);
            if (sms != null) common.addEvent("SMS," + from + "," + sms[0] + "," + sms[1]);
            if (sms != null) phone.ShowMessage("SMS", from, sms[1]);
        }
        else {
            // Newlines become the two characters \n so the event stays on one line.
            common.addEvent("CHAT," + from + "," + type + "," + text.replace("\r", "").replace("\n", "\\n"));
            phone.ShowMessage("Message", from, text);
        }
    }

    static String between(String s, String a, String b) {
        // Returns the text between the first a and the next b after it, trimmed, or "" when either
        // is missing: between("<state>active</state>", "<state>", "</state>") gives "active".
        int i = s.indexOf(a);
        if (i < 0) return "";
        int j = s.indexOf(b, i + a.length());
        return j < 0 ? "" : s.substring(i + a.length(), j).trim();
    }

    String pidf(String status) {
        // Any status except offline or invisible is published as open, and the status text also
        // goes into the note.
        boolean open = !(status.equalsIgnoreCase("offline") || status.equalsIgnoreCase("invisible"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + account.aor()
                + "\">\r\n<tuple id=\"t1\"><status><basic>" + (open ? "open" : "closed") + "</basic></status><note>" + status
                + "</note></tuple>\r\n</presence>\r\n";
    }

    // This phone's presence: PUBLISHed (RFC 3903) and NOTIFYed to its watchers.
    boolean setPresence(String status) {
        synchronized (lock) {
            if (status == null || status.trim().length() < 1 || !common.isValidServer(account.domain)) return false;
            // Stored before sending so the watchers' NOTIFYs carry the new status.
            presenceStatus = status.trim();
            ArrayList<String[]> h = new ArrayList<>();
            h.add(new String[] {"Event", "presence"});
            h.add(new String[] {"Expires", "3600"});
            // Each PUBLISH gets a new Call-ID and From tag.
            outRequest("PUBLISH", account.aor(), newTag() + "@" + localIp, newTag(), 1, h, "application/pidf+xml", pidf(presenceStatus), (tx, r) -> { });
            notifyWatchers("presence");
            return true;
        }
    }

    // SUBSCRIBEs to an event of a user (expires 0 ends the subscription).
    Subscription subscribe(String event, String dest, int expires) {
        String uri = targetUri(account, dest);
        Subscription s = null;
        // An outgoing subscription to the same event and URI is reused, so refreshes keep its
        // Call-ID and tag.
        for (Subscription o : subscriptions.values()) if (o.outgoing && o.event.equals(event) && o.uri.equals(uri)) s = o;
        if (s == null) {
            // Ending a subscription that does not exist sends nothing.
            if (expires == 0) return null;
            s = new Subscription();
            s.outgoing = true;
            s.event = event;
            s.uri = uri;
            s.callId = newTag() + "@" + localIp;
            s.localTag = newTag();
            subscriptions.put(s.callId, s);
        }
        s.expires = expires;
        ArrayList<String[]> h = new ArrayList<>();
        h.add(new String[] {"Event", event});
        h.add(new String[] {"Expires", PhoneEngine.intToString(expires)});
        // Accept follows the event: PIDF for presence, dialog-info for dialog, message-summary for
        // anything else.
        h.add(new String[] {"Accept", event.equals("presence") ? "application/pidf+xml" : event.equals("dialog") ? "application/dialog-info+xml"
                : "application/simple-message-summary"});
        Subscription sub = s;
        outRequest("SUBSCRIBE", uri, s.callId, s.localTag, s.cseq, h, null, null, (tx, resp) -> {
            // A failure or timeout drops the subscription and reports a SUBSCRIPTION event.
            if (resp == null || resp.statusCode >= 300) {
                subscriptions.remove(sub.callId);
                common.addEvent("SUBSCRIPTION," + SipMessage.userOf(uri) + "," + event + "," + (resp == null ? "408 Request Timeout" : resp.statusCode + " " + resp.reason));
            } else if (resp.statusCode >= 200) {
                // The next CSeq follows the one answered, including the CSeq of an authorised
                // retry.
                sub.cseq = tx.request.cseq() + 1;
                int granted = PhoneEngine.parseInt(resp.header("Expires"), expires);
                // The refresh is due at half the granted time, so Expires 3600 refreshes after
                // 1800000 ms; a granted 0 ends the subscription.
                sub.refreshAt = granted > 0 ? PhoneEngine.now() + granted * 500L : 0;
                if (granted == 0) subscriptions.remove(sub.callId);
            }
        });
        return s;
    }

    // NOTIFYs (RFC 6665): presence (PIDF), dialog (RFC 4235), message-summary (RFC 3842).
    boolean incomingNotify(SipMessage m) {
        // The event name is lowercased and cut at the first ';'.
        String event = m.header("Event").toLowerCase(Locale.ENGLISH).split(";")[0].trim();
        // Refer NOTIFYs that no call matched return false, which leaves receivedRequest to answer
        // 501.
        if (event.equals("refer")) return false;
        Subscription s = subscriptions.get(m.callId());
        // A NOTIFY for an unknown Call-ID gets 481, except message-summary, which is accepted
        // unsolicited.
        reply(m, response(m, s == null && !event.equals("message-summary") ? 481 : 200, s == null && !event.equals("message-summary") ? "Subscription Does Not Exist" : "OK"));
        if (s == null && !event.equals("message-summary")) return true;
        String user = SipMessage.userOf(SipMessage.uri(m.header("From")));
        String body = m.bodyText();
        if (s != null) {
            s.remoteTag = m.fromTag();
            // A terminated Subscription-State ends the subscription, but the body is still used.
            if (m.header("Subscription-State").toLowerCase(Locale.ENGLISH).startsWith("terminated")) subscriptions.remove(s.callId);
        }
        if (event.equals("presence") && body.length() > 0) {
            String basic = between(body, "<basic>", "</basic>");
            String note = between(body, "<note>", "</note>");
            // basic "open" maps to online; anything else maps to offline.
            contactPresence.put(user, new String[] {basic.equals("open") ? "online" : "offline", note});
            common.addEvent("PRESENCE," + user + "," + (basic.equals("open") ? "online" : "offline") + "," + note);
        } else if (event.equals("dialog")) {
            String state = between(body, "<state>", "</state>");
            // The first state in the dialog-info, or idle when it lists none.
            common.addEvent("BLF," + user + "," + (state.length() > 0 ? state : "idle"));
        } else if (event.equals("message-summary") && common.voicemail > 0) {
            // Message summaries are used only when voicemail is enabled: "Messages-Waiting: yes"
            // and "Voice-Message: 2/8" give "VOICEMAIL,yes,2/8".
            String waiting = "", counts = "";
            for (String l : body.split("\r?\n")) {
                if (l.toLowerCase(Locale.ENGLISH).startsWith("messages-waiting:")) waiting = l.substring(17).trim();
                if (l.toLowerCase(Locale.ENGLISH).startsWith("voice-message:")) counts = l.substring(14).trim();
            }
            common.addEvent("VOICEMAIL," + waiting + "," + counts);
        }
        return true;
    }

    // Another user SUBSCRIBEs to our presence or our calls (dialog); answered with our state.
    void incomingSubscribe(SipMessage m) {
        String event = m.header("Event").toLowerCase(Locale.ENGLISH).split(";")[0].trim();
        // Only presence and dialog can be subscribed; other events get 489.
        if (!event.equals("presence") && !event.equals("dialog")) {
            reply(m, response(m, 489, "Bad Event"));
            return;
        }
        if (blacklisted(m)) {
            reply(m, response(m, 403, "Forbidden"));
            return;
        }
        // A known Call-ID is a refresh, and only its Expires changes.
        Subscription s = subscriptions.get(m.callId());
        if (s == null) {
            s = new Subscription();
            s.event = event;
            s.callId = m.callId();
            s.localTag = newTag();
            s.remoteTag = m.fromTag();
            s.remoteUri = SipMessage.uri(m.header("From"));
            s.remoteTarget = SipMessage.uri(m.header("Contact"));
            // Record-Route is kept in received order, as for incoming calls.
            for (String v : m.headerValues("Record-Route")) for (String one : v.split(",")) s.routeSet.add(one.trim());
            subscriptions.put(s.callId, s);
        }
        // A missing or unreadable Expires counts as 3600.
        s.expires = PhoneEngine.parseInt(m.header("Expires"), 3600);
        SipMessage r = response(m, 200, "OK");
        fixToTag(r, s.localTag);
        r.addHeader("Expires", PhoneEngine.intToString(s.expires));
        r.addHeader("Contact", "<" + contactUri(account.user) + ">");
        reply(m, r);
        // The watcher gets an immediate NOTIFY with the current state, as RFC 6665 requires.
        notifyWatcher(s);
        // Expires 0 sends a final terminated NOTIFY, then the subscription is removed.
        if (s.expires == 0) subscriptions.remove(s.callId);
    }

    void notifyWatchers(String event) {
        // Iterates over a copy; only incoming subscriptions to that event are NOTIFYed.
        for (Subscription s : new ArrayList<>(subscriptions.values())) if (!s.outgoing && s.event.equals(event)) notifyWatcher(s);
    }

    void notifyWatcher(Subscription s) {
        SipMessage req = SipMessage.request("NOTIFY", s.remoteTarget);
        req.addHeader("Via", viaHeader());
        req.addHeader("Max-Forwards", "70");
        for (String r : s.routeSet) req.addHeader("Route", r);
        req.addHeader("From", "<" + account.aor() + ">;tag=" + s.localTag);
        req.addHeader("To", "<" + s.remoteUri + ">;tag=" + s.remoteTag);
        req.addHeader("Call-ID", s.callId);
        // Each NOTIFY takes the subscription's next CSeq.
        req.addHeader("CSeq", (s.cseq++) + " NOTIFY");
        req.addHeader("Contact", "<" + contactUri(account.user) + ">");
        req.addHeader("Event", s.event);
        // expires 0 marks this NOTIFY as the last one.
        req.addHeader("Subscription-State", s.expires == 0 ? "terminated;reason=timeout" : "active;expires=" + s.expires);
        // Presence watchers get PIDF; the only other event accepted, dialog, gets dialog-info.
        if (s.event.equals("presence")) req.setBody("application/pidf+xml", pidf(presenceStatus));
        else req.setBody("application/dialog-info+xml", dialogInfo(s));
        // Sent to the first route, else to the watcher's Contact.
        String first = s.routeSet.size() > 0 ? SipMessage.uri(s.routeSet.get(0)) : s.remoteTarget;
        sendRequest(req, resolve(SipMessage.hostOf(first)), (tx, r) -> { });
    }

    // RFC 4235 dialog-info with this phone's calls.
    String dialogInfo(Subscription s) {
        // version rises with every document sent to this watcher.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\r\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"" + (s.version++)
                + "\" state=\"full\" entity=\"" + account.aor() + "\">\r\n");
        for (CallLine c : lines.values()) {
            // CALLING maps to trying, RINGBACK and INCOMING to early, SPEAKING to confirmed and
            // ENDED to terminated; idle lines are left out.
            String st = c.state == LINE_CALLING ? "trying" : c.state == LINE_RINGBACK || c.state == LINE_INCOMING ? "early"
                    : c.state == LINE_SPEAKING ? "confirmed" : c.state == LINE_ENDED ? "terminated" : "";
            // Ended lines are listed only when no call is busy, so a finished call shows as
            // terminated until the next one starts.
            if (st.length() < 1 || (c.state == LINE_ENDED && callCount() > 0)) continue;
            sb.append("<dialog id=\"").append(c.callId).append("\" direction=\"").append(c.incoming ? "recipient" : "initiator")
                    .append("\"><state>").append(st).append("</state></dialog>\r\n");
        }
        return sb.append("</dialog-info>\r\n").toString();
    }

    // Ends every subscription of ours (expires 0).
    boolean unsubscribeAll() {
        synchronized (lock) {
            boolean any = false;
            // Iterates over a copy, since the answers to the unsubscribes remove entries.
            for (Subscription s : new ArrayList<>(subscriptions.values())) {
                if (!s.outgoing) continue;
                // Sent with expires 0; the entry goes away when the answer grants 0 or fails.
                subscribe(s.event, s.uri, 0);
                any = true;
            }
            return any;
        }
    }

    void subscriptionTimers(long now) {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            if (s.outgoing && s.refreshAt > 0 && now >= s.refreshAt) {
                // refreshAt is cleared before resubscribing so the refresh is not sent again while
                // one is out.
                s.refreshAt = 0;
                subscribe(s.event, s.uri, s.expires);
            }
        }
    }

    // OPTIONS to a user: its Allow and Accept come as a CAPABILITY event.
    boolean capability(String what, String dest) {
        synchronized (lock) {
            if (dest == null || dest.trim().length() < 1 || !common.isValidServer(account.domain)) return false;
            String uri = targetUri(account, dest);
            ArrayList<String[]> h = new ArrayList<>();
            // An Accept header is added only when what is given.
            if (what != null && what.trim().length() > 0) h.add(new String[] {"Accept", what.trim()});
            outRequest("OPTIONS", uri, newTag() + "@" + localIp, newTag(), 1, h, null, null, (tx, resp) -> {
                // Provisional answers and timeouts are ignored; any final answer, an error
                // included, produces the event.
                if (resp == null || resp.statusCode < 200) return;
                common.addEvent("CAPABILITY," + SipMessage.userOf(uri) + "," + resp.statusCode + "," + resp.header("Allow") + "," + resp.header("Accept"));
            });
            return true;
        }
    }
}
