package com.torbetra.noticias;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the app's tests: starts the stand-in backend (stubs/server) in its own process, stops it
 * when the test JVM ends, lets a test take it down, read what it saw and wait for the app's tasks,
 * and lets each test's background tasks end before the next test starts.
 */
public class Backend {
    private static final String PID = "stub.server.pid";

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (reachable()) {
            return;
        }
        File log = new File(System.getProperty("stub.server.log"));
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("stub.server.classpath"), "StubServer", System.getProperty("stub.server.dir"))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start();
        if (System.getProperty(PID) == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        }
        System.setProperty(PID, String.valueOf(process.pid()));
        for (int i = 0; i < 200 && !reachable(); i++) {
            Thread.sleep(50);
        }
    }

    public static synchronized void stop() {
        String pid = System.getProperty(PID);
        if (pid != null) {
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
        }
    }

    @After
    public void backgroundTasksEnd() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(25);
        }
    }

    /** Everything the server printed so far. */
    public static String log() throws IOException {
        return new String(Files.readAllBytes(new File(System.getProperty("stub.server.log")).toPath()), StandardCharsets.UTF_8);
    }

    /** How many times the server has seen this request line, e.g. "GET /path?query". */
    public static int seen(String requestLine) throws IOException {
        int count = 0;
        for (String line : log().split("\n")) {
            if (line.equals(requestLine)) {
                count++;
            }
        }
        return count;
    }

    /** Lets the clock and background work go on, running the main looper, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    private static boolean reachable() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
