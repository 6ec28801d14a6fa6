/*
 * Launches the Java source-file server in stubs/server as a child process serving stubs/data on
 * PORT, unless something already accepts connections there, then polls until the port answers or
 * fails with the log's path.
 */
package tv.wizzard.podcastapp;

import java.io.File;
import java.net.Socket;

/** Starts the stand-in server of stubs/server on the port the base URLs name, once per test JVM, if none listens. */
public class TestServer {
    public static final int PORT = 8380;
    private static Process sProcess;

    public static synchronized void ensureStarted() throws Exception {
        if (listening()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = new File(System.getProperty("java.io.tmpdir"), "stand-in-server.log");
        // Output and errors of the child both go to one log file in the temp directory.
        sProcess = new ProcessBuilder(java, "stubs/server/StandInServer.java", "stubs/data", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(log).start();
        // The hook kills the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> sProcess.destroy()));
        // Polls every 100 ms for up to 300 tries, about 30 seconds in all.
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("stand-in server did not start; see " + log);
    }

    /**
     * A plain TCP connect that succeeds counts as listening; any failure counts as not.
     */
    private static boolean listening() {
        try (Socket s = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
