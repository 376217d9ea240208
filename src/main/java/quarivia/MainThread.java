package quarivia;

/**
 * The stack's main thread: it runs the SIP stack's work for the phone (window or SDK) it serves
 * and dispatches commands handed to it.
 */
public class MainThread extends Thread {

    QuariVia phone = null;
    PhoneEngine common = null;
    volatile boolean stopRequested = false;
    volatile boolean busy = false;
    boolean closeSockets = true;
    final java.util.LinkedList<Object[]> commands = new java.util.LinkedList<>();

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

    public void run() {
        try {
            common.markThread("quarivia-main");
            if (common.logLevel >= 3) common.log(3, "EVENT,main thread started");
            common.startNetworkCheck();
            while (!stopRequested && !common.exiting) {
                Object[] c = null;
                synchronized (commands) {
                    if (commands.isEmpty()) commands.wait(100);
                    if (!commands.isEmpty()) c = commands.removeFirst();
                }
                if (c != null) handle((Integer) c[0], c[1], (Integer) c[2], (String) c[3], (String) c[4]);
            }
        } catch (Throwable e) {
            common.logException(2, "mainthread", e);
        } finally {
            if (common.networkCheckThread != null) common.networkCheckThread.requestStop();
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
}
