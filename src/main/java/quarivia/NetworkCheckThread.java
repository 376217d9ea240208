/*
 * Background thread that checks the network through the engine and sends keep-alive packets
 * between checks. run waits once, sends a keep-alive, then loops: it calls checkNetwork, skipping
 * the call only after a recent status 2 while connected with no keep-alive just sent, then waits
 * up to ten sleep periods, leaving early on activation or a sent keep-alive.
 */
package quarivia;

public class NetworkCheckThread extends Thread {
    PhoneEngine engine = null;
    boolean forced = false;
    volatile boolean stopRequested = false;
    int lastStatus = -1;

    public NetworkCheckThread(PhoneEngine pe) {
        engine = pe;
    }

    public NetworkCheckThread(PhoneEngine pe, boolean forcedst) {
        engine = pe;
        forced = forcedst;
    }

    public void requestStop() {
        try {
            stopRequested = true;
        } catch (Throwable t) {
        }
    }

    /** Sleeps in 200 ms steps; returns false if the thread should stop, true otherwise */
    boolean waitFor(long millis) {
        try {
            if (stopRequested || engine == null || engine.exiting)
                return false;
            // Example: 8000 ms gives 40 naps; a remainder under 200 ms is dropped, and a wakeup
            // request ends the wait early after clearing the flag.
            long n = millis / 200;
            for (int i = 0; i < n; i++) {
                sleep(200);
                if (engine.wakeupRequested) {
                    engine.wakeupRequested = false;
                    return true;
                }
                if (stopRequested || engine == null || engine.exiting)
                    return false;
            }
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    /** Returns true if we should send a keep-alive packet */
    boolean shouldSendKeepAlive() {
        // A check that returned 2 less than 8000 ms ago suppresses keep-alives; a negative age
        // means the clock moved back and counts as stale.
        if (lastStatus == 2 && engine.lastCheckTime != 0 && (PhoneEngine.now() - engine.lastCheckTime < 8000) && PhoneEngine.now() - engine.lastCheckTime >= 0)
            return false;

        if (!engine.networkCheckEnabled)
            return false;

        if (engine.isSuspended())
            return false;

        if (engine.isBusy() && lastStatus == 2)
            return false;

        return true;
    }

    public void run() {
        try {
            engine.markThread("inetcheck");
            engine.trace("inetcheck1");
            // Any requestStop made before run starts is discarded here.
            stopRequested = false; // reset the requestStop variable
            long sleep = 8000;
            if (engine.randomizeDelays) {
                sleep = engine.randomBetween(5000, 17000);
                waitFor(engine.randomBetween(200, 10000));
            } else
                waitFor(3000);
            engine.sendKeepAlive(true);
            int lastsent = 0;
            while (true) {
                if (stopRequested || engine.exiting)
                    return;

                if (engine.networkCheckEnabled) {
                    if (lastsent != 0 || lastStatus != 2 || engine.lastCheckTime == 0 || PhoneEngine.now() - engine.lastCheckTime >= 8000 ||
                        (PhoneEngine.now() - engine.lastCheckTime < 0) || !engine.isConnected())
                        lastStatus = engine.checkNetwork(false, this.forced || lastsent != 0);
                }
                lastsent = 0; // reset the lastsent state
                for (int i = 0; i < 10; i++) {
                    if (!waitFor(sleep))
                        break;
                    if (engine.isSuspended()) {
                        // While suspended the wait is ten times longer, e.g. 80000 ms with the
                        // default 8000 ms sleep.
                        if (!waitFor(sleep * 10))
                            break;
                    }
                    if (engine.activationState > 0) {
                        // States 1 and 2 are raised to 3 once; unless the last status was 1, the
                        // loop breaks to recheck the network.
                        if (engine.activationState < 3) {
                            engine.activationState = 3;
                            if (lastStatus != 1)
                                break; // recheck the network status
                        }
                    }

                    if (!shouldSendKeepAlive())
                        continue;
                    if (engine.sendKeepAlive(false)) { // send keep-alive packet
                        // This makes the next pass call checkNetwork, forced, even if the last
                        // status was 2.
                        lastsent = 1; // we sent a keepalive recently
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

}
