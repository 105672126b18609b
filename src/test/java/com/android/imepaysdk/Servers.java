/*
 * Provides the fixed test credentials and two kinds of local HTTP server for the payment tests.
 * standIn() launches stubs/PaymentServer.java in a separate JVM once per test run and takes its
 * URL from the first output line. A daemon thread then keeps copying the remaining output into
 * console, which otpFor() scans for OTP lines. scripted() starts an in-process HttpServer that
 * answers from a map the caller keeps filling, and baseUrl() turns it into the /api/ address the
 * SDK expects.
 */
package com.android.imepaysdk;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts the stand-in (stubs/PaymentServer.java) once, as the README says, and
 * scripted servers on loopback for answers the stand-in never gives.
 */
final class Servers {
    /**
     * These values are passed to the server process on its command line, so the tests and that
     * server agree on them.
     */
    static final String MERCHANT = "TEST01", USER = "shop", PASSWORD = "secret", MODULE = "SHOPMODULE";
    /**
     * At launch WALLET gets a balance of 100000 and POOR_WALLET 10, both with PIN.
     */
    static final String WALLET = "9800000001", POOR_WALLET = "9800000002", PIN = "1234";
    private static final String READY = "PaymentServer listening on ";
    /**
     * Synchronized because the pump thread appends while otpFor reads; otpFor also holds its lock
     * for the whole scan.
     */
    private static final List<String> console = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Guarded by the class lock of standIn(); it stays null until the first successful start.
     */
    private static String standInUrl;

    /** The stand-in's base URL, http://localhost:PORT/api/ */
    static synchronized String standIn() throws IOException {
        if (standInUrl == null) {
            // Runs the source file with the current JDK's java launcher; port argument 0 lets the
            // server pick a free port, which it reports on its first line.
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/PaymentServer.java", "0", "merchant=" + MERCHANT + ":" + USER + ":" + PASSWORD + ":" + MODULE,
                    "wallet=" + WALLET + ":" + PIN + ":100000", "wallet=" + POOR_WALLET + ":" + PIN + ":10")
                    .redirectErrorStream(true).start();
            // Ends the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            // The first line must be the ready line; stderr is merged into the same stream, so an
            // early error shows up in the exception message.
            if (line == null || !line.startsWith(READY)) {
                throw new IllegalStateException("The stand-in did not start: " + line);
            }
            standInUrl = line.substring(READY.length());
            // Keeps draining the output so the child does not stall on a full pipe; as a daemon
            // the thread does not keep the JVM alive.
            Thread pump = new Thread(() -> reader.lines().forEach(console::add));
            pump.setDaemon(true);
            pump.start();
        }
        return standInUrl;
    }

    /** The latest OTP that the stand-in printed for the wallet, as the SMS would bring it. */
    static String otpFor(String msisdn) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about 5 s in all, because the OTP line is printed
        // only after the request reaches the server.
        for (int tries = 0; tries < 500; tries++) {
            synchronized (console) {
                // Scans newest first so the latest OTP for the wallet wins; a matching line starts
                // with OTP, has the code as its second word and the wallet as its last.
                for (int i = console.size() - 1; i >= 0; i--) {
                    String[] words = console.get(i).split(" ");
                    if (words[0].equals("OTP") && words[words.length - 1].equals(msisdn)) {
                        return words[1];
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No OTP printed for " + msisdn);
    }

    /** A server that answers each path with its "STATUS BODY" line; its base URL ends in /api/. */
    static HttpServer scripted(Map<String, String> answers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Unknown paths get "404 "; the answer splits once on the first space into status and
            // body, so the body may itself contain spaces.
            String[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), "404 ").split(" ", 2);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().close();
            // A length of -1 tells HttpServer that no body follows, which is used when the body is
            // empty.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String baseUrl(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    private Servers() {
    }
}
