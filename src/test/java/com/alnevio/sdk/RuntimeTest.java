/*
 * Tests the managed runtime: a client given no CLI path installs a locked archive into a cache and
 * launches it, and RuntimeInstaller does the same from the command line, with options for
 * downloads, local archives, printing the URL and pruning. An HttpServer serves files from
 * stubs/site on a loopback port. Each installer run captures its output into out and err for
 * assertions. The open latch can hold every request until a test releases it, and stop releases it
 * and stops the server after each test.
 */
package com.alnevio.sdk;

import com.alnevio.sdk.auth.Auth;
import com.alnevio.sdk.internal.brand.BrandConflictDetector;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.alnevio.sdk.StandIn.await;
import static com.alnevio.sdk.StandIn.failure;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** G9: the managed runtime, served by a download site on this machine. */
class RuntimeTest {
    /**
     * The path is relative, so the tests must run from the directory that contains stubs/site.
     */
    private static final Path SITE = Paths.get("stubs/site");
    private static final String ARCHIVE = "alnevio-cli-0.0.1.tar.gz";

    @TempDir
    Path dir;
    private HttpServer server;
    /**
     * Counted down to release gated requests; stop also counts it down, so no handler is left
     * waiting after a test that never released it.
     */
    private final CountDownLatch open = new CountDownLatch(1);
    private String out;
    private String err;

    /** Serves stubs/site on a free loopback port; requests wait while {@code gated} is true. */
    private String serve(boolean gated) throws Exception {
        // Port 0 makes the system pick a free port, and the returned base URL uses the port that
        // was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (gated) {
                    // The wait lasts at most 20 seconds, after which the request goes on even if
                    // it was never released.
                    open.await(20, TimeUnit.SECONDS);
                }
                // The request path without its leading slash is resolved under SITE, so
                // /runtime/0.0.1/x maps to stubs/site/runtime/0.0.1/x.
                Path file = SITE.resolve(exchange.getRequestURI().getPath().substring(1));
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream response = exchange.getResponseBody()) {
                    response.write(body);
                }
            } catch (Exception missing) {
                // Any failure, including a missing file, is answered with 404 and no body, which
                // length -1 signals.
                exchange.sendResponseHeaders(404, -1);
            } finally {
                exchange.close();
            }
        });
        // A cached pool gives each request its own thread, so several gated requests can wait at
        // the latch at the same time.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/runtime";
    }

    @AfterEach
    void stop() {
        open.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private int installer(String... args) {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Runs the installer in-process with autoflushing streams. out is trimmed so that a
        // printed path compares exactly; err is kept as written.
        int status = RuntimeInstaller.run(args, new PrintStream(stdout, true), new PrintStream(stderr, true));
        out = new String(stdout.toByteArray(), StandardCharsets.UTF_8).trim();
        err = new String(stderr.toByteArray(), StandardCharsets.UTF_8);
        return status;
    }

    private AlnevioClient client(String baseUrl) {
        // The cache lives in the per-test temporary directory, so every test starts with an empty
        // cache.
        return AlnevioClient.builder().auth(Auth.alnevioCli()).managedRuntime(ManagedRuntimeOptions.builder()
                .cacheDirectory(dir.resolve("cache")).baseUrl(URI.create(baseUrl)).build()).build();
    }

    @Test
    void sessionWithoutACliPathLaunchesTheManagedRuntime() throws Exception {
        try (AlnevioClient client = client(serve(false));
             AlnevioSession session = await(client.openSession(SessionOptions.defaults()))) {
            assertEquals("turn 1: echo: managed", StandIn.turn(session, session.messages().cursor(), "managed"));
        }
        try (java.util.stream.Stream<Path> files = Files.walk(dir.resolve("cache"))) {
            // After the session, the cache must hold an executable payload/bin/alnevio-cli.
            assertTrue(files.anyMatch(file -> file.endsWith("payload/bin/alnevio-cli") && Files.isExecutable(file)));
        }
    }

    @Test
    void installerDownloadsReusesAndTakesALocalArchive() throws Exception {
        String base = serve(false);
        String cache = dir.resolve("cache").toString();
        // With an empty cache and --no-download, the installer exits with 1.
        assertEquals(1, installer("--cache-dir", cache, "--no-download"));
        assertTrue(err.contains("downloads are disallowed"), err);
        // Downloading from the local site prints the installed path, which lies under cache/0.0.1
        // and matches StandIn.CLI byte for byte.
        assertEquals(0, installer("--cache-dir", cache, "--base-url", base));
        Path installed = Paths.get(out);
        assertTrue(installed.startsWith(dir.resolve("cache/0.0.1")));
        assertArrayEquals(Files.readAllBytes(StandIn.CLI), Files.readAllBytes(installed));
        // A second run with --no-download succeeds from the cache, prints the same path and
        // reports managed_runtime_reused on stderr.
        assertEquals(0, installer("--cache-dir", cache, "--no-download"));
        assertEquals(installed.toString(), out);
        assertTrue(err.contains("managed_runtime_reused"), err);
        // A local archive installs into a fresh cache even when downloads are not allowed.
        assertEquals(0, installer("--cache-dir", dir.resolve("other").toString(), "--no-download",
                "--local-archive", SITE.resolve("runtime/0.0.1/" + ARCHIVE).toString()));
        try (AlnevioClient client = client(base)) {
            // The client's installRuntime resolves to the same path the installer already placed
            // in the shared cache.
            assertEquals(installed, await(client.installRuntime()));
        }
    }

    @Test
    void pruneRemovesStaleRuntimeDirectories() throws Exception {
        String cache = dir.resolve("cache").toString();
        assertEquals(0, installer("--cache-dir", cache, "--no-download",
                "--local-archive", SITE.resolve("runtime/0.0.1/" + ARCHIVE).toString()));
        // Three parents up from the printed executable is the runtime directory, and its parent is
        // the directory that pruning scans.
        Path installed = Paths.get(out).getParent().getParent().getParent();
        Path target = installed.getParent();
        // A ".tmp-" directory with a random suffix is the one entry prune removes, so the count is
        // 1 and the installed runtime stays.
        Files.createDirectory(target.resolve(".tmp-" + UUID.randomUUID()));
        assertEquals(0, installer("--cache-dir", cache, "--prune"));
        assertEquals("removed 1 runtime directories under " + cache, out);
        // The base URL uses the .invalid domain, which never resolves; pruning still succeeds and
        // finds nothing left, so it returns 0.
        try (AlnevioClient client = client("https://runtime.invalid/")) {
            assertEquals(0, (int) await(client.pruneRuntimes()));
        }
        assertTrue(Files.isDirectory(installed));
    }

    @Test
    void installerPrintsTheUrlOrItsUsage() {
        String cache = dir.resolve("cache").toString();
        assertEquals(0, installer("--cache-dir", cache, "--print-url"));
        // No server is started here, so the printed URL uses the installer's default base,
        // followed by the version and the archive name.
        assertEquals("http://127.0.0.1:18765/runtime/0.0.1/" + ARCHIVE, out);
        assertEquals(0, installer("--cache-dir", cache, "--base-url", "https://mirror.example/rt", "--print-url"));
        assertEquals("https://mirror.example/rt/0.0.1/" + ARCHIVE, out);
        assertEquals(0, installer("--help"));
        assertTrue(out.startsWith("usage: "));
        assertEquals(1, installer("--fast"));
        // An unknown option exits with 1 and writes the error followed by the usage text to
        // stderr.
        assertTrue(err.startsWith("unknown option --fast") && err.contains("usage: "), err);
        assertEquals(1, installer("--cache-dir"));
        assertTrue(err.contains("--cache-dir requires a value"), err);
    }

    @Test
    void archivesAndUrlsThatBreakTheLockAreRefused() throws Exception {
        byte[] archive = Files.readAllBytes(SITE.resolve("runtime/0.0.1/" + ARCHIVE));
        // The first 100 bytes give a short copy, and flipping one bit at byte 200 keeps the length
        // but changes the SHA-256, so each check fails in turn.
        Path shorter = Files.write(dir.resolve("short.tar.gz"), Arrays.copyOf(archive, 100));
        byte[] altered = archive.clone();
        altered[200] ^= 1;
        Path changed = Files.write(dir.resolve("changed.tar.gz"), altered);
        String cache = dir.resolve("cache").toString();
        assertEquals(1, installer("--cache-dir", cache, "--local-archive", shorter.toString()));
        assertTrue(err.contains("delivered 100 bytes, the SDK lock expects " + archive.length), err);
        assertEquals(1, installer("--cache-dir", cache, "--local-archive", changed.toString()));
        assertTrue(err.contains("has SHA-256"), err);
        // Plain http to a host that is not loopback is refused, so no download is tried.
        assertEquals(1, installer("--cache-dir", cache, "--base-url", "http://mirror.example/rt"));
        assertTrue(err.contains("http is accepted for loopback hosts only"), err);
    }

    @Test
    void aSecondBrandOnTheClassPathIsRefused() throws Exception {
        ClassLoader own = RuntimeTest.class.getClassLoader();
        // The test's own class loader sees a single brand marker, "cn".
        assertEquals("cn", BrandConflictDetector.detect(own));
        Path marker = dir.resolve("other/" + BrandConflictDetector.MARKER_RESOURCE);
        Files.createDirectories(marker.getParent());
        Files.write(marker, "brand.id=global\n".getBytes(StandardCharsets.UTF_8));
        try (java.net.URLClassLoader mixed = new java.net.URLClassLoader(
                new java.net.URL[] {dir.resolve("other").toUri().toURL()}, own)) {
            AlnevioException conflict = assertThrows(AlnevioException.class, () -> BrandConflictDetector.detect(mixed));
            assertEquals(BrandConflictDetector.CODE_BRAND_CONFLICT, conflict.getCode());
        }
    }

    @Test
    void theFifthConcurrentMaintenanceTaskIsRefused() throws Exception {
        // The gated server holds every download, so the four installs stay running while the fifth
        // is attempted and refused with "capacity exhausted".
        try (AlnevioClient client = client(serve(true))) {
            List<CompletionStage<Path>> running = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                running.add(client.installRuntime());
            }
            RuntimeInstallException refused = failure(RuntimeInstallException.class, client.installRuntime());
            assertTrue(refused.getMessage().contains("capacity exhausted"));
            // Releasing the latch lets the four held installs finish, and each must resolve to an
            // executable path.
            open.countDown();
            for (CompletionStage<Path> install : running) {
                assertTrue(Files.isExecutable(await(install)));
            }
        }
    }
}
