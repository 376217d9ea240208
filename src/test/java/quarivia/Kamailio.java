/*
 * Runs a Kamailio SIP server process for the tests. The constructor picks a free port, writes the
 * config template from the test resources into a new temp directory with PORT and CTL replaced,
 * then starts the server. start treats the appearance of the control socket as readiness;
 * locations talks to the server through that socket with kamcmd, and stop kills the process tree
 * and deletes the socket, so a later start waits for a fresh one. server returns the host:port the
 * phones register with.
 */
package quarivia;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Test SIP server: Kamailio from Debian, on a free loopback port, with the config in the test resources. */
class Kamailio {

    final int port;
    final File dir;
    Process process;

    Kamailio() throws Exception {
        port = freePort();
        dir = Files.createTempDirectory("kam").toFile();
        String cfg = new String(Files.readAllBytes(new File("src/test/resources/kamailio.cfg").toPath()));
        cfg = cfg.replace("PORT", Integer.toString(port)).replace("CTL", new File(dir, "ctl.sock").getPath());
        Files.write(new File(dir, "kamailio.cfg").toPath(), cfg.getBytes());
        start();
    }

    /**
     * Takes a port the system hands to a TCP socket, closes it, and keeps it only if a UDP socket
     * can bind it as well; after 50 failed tries it gives up.
     */
    static int freePort() throws Exception {
        for (int i = 0; i < 50; i++) {
            int p;
            try (ServerSocket s = new ServerSocket(0)) { p = s.getLocalPort(); }
            try (DatagramSocket d = new DatagramSocket(p)) { return p; } catch (Exception e) { }
        }
        throw new IllegalStateException("no free port");
    }

    void start() throws Exception {
        process = new ProcessBuilder("kamailio", "-f", new File(dir, "kamailio.cfg").getPath(), "-DD", "-E", "-m", "64", "-M", "8",
                "-P", new File(dir, "pid").getPath(), "-w", dir.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log.txt")).start();
        // Waits up to 100 times 100 ms, about 10 s, for the control socket, then a further 300 ms;
        // if the socket never appears it goes on without failing.
        for (int i = 0; i < 100 && !new File(dir, "ctl.sock").exists(); i++) Thread.sleep(100);
        Thread.sleep(300);
    }

    void stop() throws Exception {
        if (process == null) return;
        process.destroy();
        if (!process.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) { // a child that hangs on shutdown
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor();
        }
        // Any descendants still present are killed even after a normal exit.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process = null;
        // Deleting the socket makes the readiness wait in start see only a socket the next server
        // creates.
        new File(dir, "ctl.sock").delete();
    }

    String server() {
        return "127.0.0.1:" + port;
    }

    // The location table (usrloc dump) as text.
    String locations() throws Exception {
        // All output is read before waitFor, so a full pipe cannot stall kamcmd.
        Process p = new ProcessBuilder("kamcmd", "-s", "unix:" + new File(dir, "ctl.sock").getPath(), "ul.dump").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
