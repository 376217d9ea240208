/*
 * Runs one stack command on a thread of its own, which the constructor starts, so the caller does
 * not wait for stop, restart or reinit to finish. Commands 10 to 13 act on the engine's phone.
 * Command 46 becomes the log writer: it flushes the log file every 500 ms until the engine exits
 * or a newer writer replaces it. Anything thrown is logged through the engine at level 2.
 */
package quarivia;

/**
 * Runs one stack command on its own thread: 10 stop, 11 shutdown, 12 restart, 13 reinit,
 * 46 log writer.
 */
public class CommandThread extends Thread {

    PhoneEngine engine = null;
    PhoneFacade facade = null;
    int command = 0;

    public CommandThread(PhoneEngine engine, int command) {
        this(engine, command, null);
    }

    public CommandThread(PhoneEngine engine, int command, PhoneFacade facade) {
        this.engine = engine;
        this.command = command;
        this.facade = facade;
        setName("quarivia-cmd" + command);
        // Only the log writer is a daemon thread, so it cannot keep the JVM alive; the other
        // commands run until they finish.
        setDaemon(command == 46);
        // start() comes after every field is set, because run() reads those fields on the new
        // thread.
        start();
    }

    public void run() {
        try {
            if (engine == null || engine.phone == null) return;
            QuariVia phone = engine.phone;
            switch (command) {
                case 10:
                    phone.API_Stop(true);
                    break;
                case 11:
                    phone.API_Stop(true);
                    phone.API_WaitFor(5000);
                    engine.exiting = true;
                    break;
                case 12:
                    phone.API_ReStart();
                    break;
                case 13:
                    phone.Reinit();
                    break;
                case 46:
                    writeLogs();
                    break;
                default:
                    if (engine.logLevel >= 3) engine.log(3, "WARNING,unknown command " + PhoneEngine.intToString(command));
            }
        } catch (Throwable e) {
            if (engine != null) engine.logException(2, "command " + PhoneEngine.intToString(command), e);
        }
    }

    // Writes the lines queued for the log file until the engine exits or a newer log writer starts.
    void writeLogs() {
        // Registering itself here lets a later writer take over: this loop ends as soon as
        // logWriter points elsewhere.
        engine.logWriter = this;
        while (!engine.exiting && engine.logWriter == this) {
            engine.flushLogFile();
            PhoneEngine.sleepMs(500);
        }
        // One last flush writes the lines queued during the final sleep.
        engine.flushLogFile();
    }
}
