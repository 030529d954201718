/*
 * Publishes every release once before any test, serves them over a local HTTP server, then drives
 * the programs as their users do: Publish and LauncherMain run as child JVMs through java and
 * launcher, while Updater and LauncherUi run in this JVM through config. All tests share the
 * static key pair, the server folder and the blobRequests counter. That counter counts only
 * requests under v1/files. Each test installs into its own folder under dir, so no test depends on
 * what another left behind. config sets JVM-wide system properties before calling Config.load, and
 * they stay set for later tests.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of both programs, run as their users run them: Publish and LauncherMain in child JVMs,
 * the window in this one, against releases of the stand-in game served from 127.0.0.1.
 */
class LauncherJobsTest {
    /**
     * Static, so one folder lives for the whole class and holds the keys, builds, server files and
     * every install.
     */
    @TempDir
    static Path dir;
    static Path privateKey, publicKey, release1, server;
    static HttpServer http;
    static final AtomicInteger blobRequests = new AtomicInteger();
    static String base;

    /**
     * Publishes v1, v2 (one file changed, one dropped), v1 tampered, v1 for launcher 2 and a
     * release of nine files whose blobs are not served.
     */
    @BeforeAll
    static void publishAndServe() throws Exception {
        privateKey = dir.resolve("keys/private.key");
        publicKey = dir.resolve("keys/public.key");
        // genkey must succeed here, since every publish and every launcher run below needs this
        // key pair.
        assertEquals(0, java("launcher.Publish", "genkey", "--private", privateKey, "--public", publicKey).exit);
        // Game.java is compiled in-process, then packed into the release's main jar with Game as
        // its main class.
        tool("javac", "-d", dir.resolve("classes"), "stubs/game/Game.java");
        release1 = dir.resolve("release1");
        Files.createDirectories(release1.resolve("data/old"));
        tool("jar", "--create", "--file", release1.resolve("BloodDescent.jar"), "--main-class", "Game",
                "-C", dir.resolve("classes"), ".");
        // Two identical 2 MiB files of seeded random bytes: the seed keeps the releases
        // reproducible, and the duplicate content lets tests check that one blob serves both
        // paths.
        byte[] data = new byte[2 << 20];
        new Random(1).nextBytes(data);
        for (String copy : List.of("a", "b")) Files.write(release1.resolve("data/" + copy + ".bin"), data);
        // Only release1 has data/old, so the update to v2 must delete it.
        Files.writeString(release1.resolve("data/old/gone.txt"), "dropped in 2.0");
        Files.writeString(release1.resolve("readme.txt"), "Blood Descent 1.0");
        server = dir.resolve("server");
        publish(release1, "v1", "1.0");
        // Same files, but the manifest asks for launcher version 2 or newer.
        publish(release1, "min2", "1.0", "--min-launcher", "2");
        Path tampered = Files.createDirectories(server.resolve("tampered"));
        // The real v1 signature is paired with a manifest whose version line is changed, so the
        // signature no longer matches the text.
        Files.copy(server.resolve("v1/manifest.txt.sig"), tampered.resolve("manifest.txt.sig"));
        Files.writeString(tampered.resolve("manifest.txt"),
                Files.readString(server.resolve("v1/manifest.txt")).replace("version=1.0", "version=1.1"));
        Path release2 = dir.resolve("release2");
        try (Stream<Path> files = Files.walk(release1)) {
            // Files.walk lists a folder before its contents and starts with release1 itself, whose
            // relative path is empty; copying a directory makes an empty one, so release2 and its
            // subfolders exist before their files are copied in.
            for (Path f : (Iterable<Path>) files::iterator)
                if (!release1.relativize(f).startsWith("data/old")) Files.copy(f, release2.resolve(release1.relativize(f).toString()));
        }
        // Among the files kept, only readme.txt differs from release1.
        Files.writeString(release2.resolve("readme.txt"), "Blood Descent 2.0");
        publish(release2, "v2", "2.0");
        Path many = Files.createDirectories(dir.resolve("release-many"));
        Files.copy(release1.resolve("BloodDescent.jar"), many.resolve("BloodDescent.jar"));
        // Eight text files plus the jar make nine files in this release.
        for (int i = 0; i < 8; i++) Files.writeString(many.resolve(i + ".txt"), "file " + i);
        publish(many, "unserved", "1.0");
        // Moving the blobs out leaves a valid signed manifest where every file answers 404.
        Files.move(server.resolve("unserved/files"), dir.resolve("unserved-files"));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // The request path minus its leading slash is resolved inside the server folder, so
            // /v1/manifest.txt reads server/v1/manifest.txt.
            Path file = server.resolve(exchange.getRequestURI().getPath().substring(1));
            if (file.startsWith(server.resolve("v1/files"))) blobRequests.incrementAndGet();
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 tells HttpServer there is no body; a missing file gets 404 with none.
            exchange.sendResponseHeaders(Files.isRegularFile(file) ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A thread pool lets parallel downloads be answered at once instead of one after another.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        // Port 0 asked for any free port, so the base URL uses the one actually bound.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        http.stop(0);
    }

    @Test
    void genkeyNeverOverwritesThePrivateKey() throws Exception {
        String key = Files.readString(privateKey);
        assertTrue(Files.isRegularFile(publicKey));
        // A second genkey onto an existing private key must fail with 1 and leave the key as it
        // was, even when it is given a new public key path.
        assertEquals(1, java("launcher.Publish", "genkey", "--private", privateKey, "--public", dir.resolve("other.key")).exit);
        assertEquals(key, Files.readString(privateKey));
    }

    @Test
    void buildSignsTheManifestAndStoresEachContentOnce() throws Exception {
        Path out = server.resolve("v1");
        // fetchManifest parses the manifest only once its signature verifies with the public key.
        TreeSet<String> shas = new TreeSet<>();
        // The install folder doesn't matter here, because config points the Updater at base/v1. v1
        // holds five files, and a.bin and b.bin share content, so four distinct digests remain.
        for (Manifest.Entry e : new Updater(config(dir.resolve("build")), SILENT).fetchManifest().files) shas.add(e.sha256());
        assertEquals(4, shas.size());
        // A blob lives under files/<first two hex digits>/<full digest>.
        for (String sha : shas) assertTrue(Files.isRegularFile(out.resolve("files/" + sha.substring(0, 2) + "/" + sha)));
        try (Stream<Path> blobs = Files.walk(out.resolve("files"))) {
            // Counting every file in the folder proves no extra blob was written, so the duplicate
            // content was stored once.
            assertEquals(shas.size(), blobs.filter(Files::isRegularFile).count());
        }
        // blobs.txt lists the digests one per line in sorted order, the same order the TreeSet
        // gives.
        assertEquals(List.copyOf(shas), Files.readAllLines(out.resolve("blobs.txt")));

        Path noMain = Files.createDirectories(dir.resolve("no-main"));
        Files.writeString(noMain.resolve("readme.txt"), "no game here");
        Path out2 = dir.resolve("no-main-out");
        // A release without the main jar must fail the build and write no manifest.
        assertNotEquals(0, java("launcher.Publish", "build", "--release", noMain, "--out", out2,
                "--version", "1", "--key", privateKey).exit);
        assertFalse(Files.exists(out2.resolve("manifest.txt")));
    }

    @Test
    void cliUpdateInstallsThenDownloadsOnlyWhatChanged() throws Exception {
        Path install = dir.resolve("update");
        // Only the difference is checked, since other runs against v1 raise the same counter.
        int requests = blobRequests.get();
        Run first = launcher(install, base + "/v1", "--cli", "--no-launch");
        assertEquals(0, first.exit, first.out);
        // Each file is fetched once: downloads of the same content in parallel don't disturb each other.
        assertEquals(5, blobRequests.get() - requests);
        try (Stream<Path> files = Files.walk(release1)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                assertArrayEquals(Files.readAllBytes(f), Files.readAllBytes(install.resolve("game").resolve(release1.relativize(f))));
        }
        assertTrue(Files.readAllLines(install.resolve("state.properties")).contains("version=1.0"));
        // A second run against the same release finds nothing to download.
        assertTrue(launcher(install, base + "/v1", "--cli", "--no-launch").out.contains("do pobrania: 0 plikow"));

        Run update = launcher(install, base + "/v2", "--cli", "--no-launch");
        // Only readme.txt changed, and being under a kilobyte it is reported as 0 KB;
        // data/old/gone.txt is the one removal.
        assertTrue(update.out.contains("do pobrania: 1 plikow (0 KB), do usuniecia: 1"), update.out);
        assertEquals("Blood Descent 2.0", Files.readString(install.resolve("game/readme.txt")));
        assertFalse(Files.exists(install.resolve("game/data/old")));
    }

    @Test
    void cliRefusesATamperedManifestAndAReleaseForANewerLauncher() throws Exception {
        Path install = dir.resolve("refused");
        // Exit 1 and no game folder: the bad signature stops the run before any file is written.
        assertEquals(1, launcher(install, base + "/tampered", "--cli", "--no-launch").exit);
        assertFalse(Files.exists(install.resolve("game")));
        // The release that needs launcher 2 ends with exit 3, apart from the 1 of other failures.
        assertEquals(3, launcher(install, base + "/min2", "--cli", "--no-launch").exit);
    }

    /** Every download fails while more files wait than there are download threads. */
    @Test
    void cliFailsWhenTheServerLacksTheFiles() throws Exception {
        Run run = launcher(dir.resolve("unserved"), base + "/unserved", "--cli", "--no-launch");
        assertEquals(1, run.exit, run.out);
        // The output must name the HTTP status of the failed downloads.
        assertTrue(run.out.contains("404"), run.out);
    }

    @Test
    void verifyDownloadsAgainAFileDamagedInPlace() throws Exception {
        Path install = dir.resolve("repair");
        assertEquals(0, launcher(install, base + "/v1", "--cli", "--no-launch").exit);
        Path readme = install.resolve("game/readme.txt");
        // Size and time stay the same, so the stored record still matches the file.
        damageInPlace(readme);
        // A plain run goes by size and time, so the damaged text stays.
        assertEquals(0, launcher(install, base + "/v1", "--cli", "--no-launch").exit);
        assertNotEquals("Blood Descent 1.0", Files.readString(readme));
        // --verify looks at content, so the damaged file is fetched again.
        assertEquals(0, launcher(install, base + "/v1", "--cli", "--verify", "--no-launch").exit);
        assertEquals("Blood Descent 1.0", Files.readString(readme));
    }

    /** The address is given with trailing slashes; the game gets it without them, plus /api. */
    @Test
    void cliStartsTheGameWithTheServerApi() throws Exception {
        Path install = dir.resolve("launch");
        // Without --no-launch the game starts, and its output goes to logs/game.log.
        assertEquals(0, launcher(install, base + "/v1//", "--cli").exit);
        Path log = install.resolve("logs/game.log");
        await(() -> {
            try {
                // The trailing space after /api ends the match there, so a stray slash or extra
                // suffix would fail it.
                return Files.readString(log).contains("bd.launcher=1.0 bd.api=" + base + "/v1/api ");
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    void isInstalledTurnsFalseOnceAFileChanges() throws Exception {
        Path install = dir.resolve("installed");
        assertEquals(0, launcher(install, base + "/v1", "--cli", "--no-launch").exit);
        Updater updater = new Updater(config(install), SILENT);
        Manifest manifest = updater.fetchManifest();
        assertTrue(updater.isInstalled(manifest));
        Path readme = install.resolve("game/readme.txt");
        FileTime time = Files.getLastModifiedTime(readme);
        // Moving the time back 2 s is enough to make the file count as changed.
        Files.setLastModifiedTime(readme, FileTime.fromMillis(time.toMillis() - 2000));
        assertFalse(updater.isInstalled(manifest));
        Files.setLastModifiedTime(readme, time);
        assertTrue(updater.isInstalled(manifest));
        // Appending changes the size, which is caught even with the time put back.
        Files.writeString(readme, "!", StandardOpenOption.APPEND);
        Files.setLastModifiedTime(readme, time);
        assertFalse(updater.isInstalled(manifest));
    }

    /** GRAJ ends the JVM, so it is not clicked here. */
    @Test
    void windowUpdatesAndRepairs() throws Exception {
        // The message tells how to run the suite under a virtual display.
        assertFalse(GraphicsEnvironment.isHeadless(), "the window needs a display: xvfb-run -a mvn -B verify");
        Path install = dir.resolve("window");
        LauncherUi.show(config(install));
        // The window can appear after show returns, so the test polls for a frame.
        await(() -> Frame.getFrames().length > 0);
        JFrame frame = (JFrame) Frame.getFrames()[0];
        // The window's content pane is the LauncherUi itself.
        LauncherUi ui = (LauncherUi) frame.getContentPane();
        // status is private, so reflection reads the text shown to the user.
        Field status = LauncherUi.class.getDeclaredField("status");
        status.setAccessible(true);
        JButton play = button(ui, "GRAJ");
        // Ready means the status reads the up-to-date message and the play button is enabled;
        // await polls it from the test thread.
        BooleanSupplier ready = () -> {
            try {
                return "Gra jest aktualna - możesz grać.".equals(status.get(ui)) && play.isEnabled();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        await(ready);
        Path readme = install.resolve("game/readme.txt");
        assertEquals("Blood Descent 1.0", Files.readString(readme));

        damageInPlace(readme);
        // The click runs on the Swing event thread, where Swing calls belong.
        SwingUtilities.invokeAndWait(button(ui, "Napraw pliki")::doClick);
        await(ready);
        assertEquals("Blood Descent 1.0", Files.readString(readme));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void secondLauncherOnTheSameFolderExits() throws Exception {
        Path install = Files.createDirectories(dir.resolve("locked"));
        // This JVM holds the lock for the child's whole run, so the child finds launcher.lock
        // taken.
        try (FileChannel channel = FileChannel.open(install.resolve("launcher.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
            Run second = launcher(install, base + "/v1", "--cli", "--no-launch");
            assertEquals(1, second.exit);
            assertTrue(second.out.contains("Launcher jest już uruchomiony."), second.out);
        }
    }

    @Test
    void launcherWithoutServerAddressExits() throws Exception {
        // An empty base URL is a configuration error and ends with exit 1.
        Run run = launcher(dir.resolve("no-address"), "", "--cli", "--no-launch");
        assertEquals(1, run.exit);
        assertTrue(run.out.contains("Błąd konfiguracji launchera"), run.out);
    }

    // ---------- helpers ----------

    record Run(int exit, String out) {}

    /**
     * Drops every status and progress callback from in-process Updater calls.
     */
    static final Updater.Listener SILENT = new Updater.Listener() {
        public void status(String text) {}
        public void progress(long doneBytes, long totalBytes, int doneFiles, int totalFiles) {}
    };

    /** A child JVM on this test's class path; its output and errors together. One that hangs is killed. */
    static Run java(Object... args) throws Exception {
        // The child uses this JVM's java binary and class path. UTF-8 output matches
        // Files.readString, which decodes UTF-8, so non-ASCII messages compare correctly.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
        for (Object a : args) command.add(a.toString());
        Path out = Files.createTempFile(dir, "run", ".txt");
        // Writing to a file rather than a pipe keeps a chatty child from blocking on a full
        // buffer.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // After 60 s the child is killed and waited for, so exitValue can be read without
        // throwing.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return new Run(p.exitValue(), Files.readString(out));
    }

    /** Every setting is given, so a launcher.properties of a developer's own changes nothing. */
    static Run launcher(Path install, String baseUrl, String... args) throws Exception {
        // The -D options come before the main class, so the child JVM sets them as system
        // properties. An empty apiUrl leaves the API address to be built from baseUrl, as the
        // launch test expects.
        List<Object> command = new ArrayList<>(List.of("-Dlauncher.baseUrl=" + baseUrl, "-Dlauncher.apiUrl=",
                "-Dlauncher.publicKey=" + publicKey, "-Dlauncher.installDir=" + install, "launcher.LauncherMain"));
        command.addAll(List.of(args));
        return java(command.toArray());
    }

    static Config config(Path install) throws IOException {
        // Each call overwrites all four properties for this whole JVM, so the most recent install
        // folder given wins.
        System.setProperty("launcher.baseUrl", base + "/v1");
        System.setProperty("launcher.apiUrl", "");
        System.setProperty("launcher.publicKey", publicKey.toString());
        System.setProperty("launcher.installDir", install.toString());
        return Config.load();
    }

    static void publish(Path release, String name, String version, String... more) throws Exception {
        List<Object> command = new ArrayList<>(List.of("launcher.Publish", "build", "--release", release,
                "--out", server.resolve(name), "--version", version, "--key", privateKey));
        command.addAll(List.of(more));
        Run run = java(command.toArray());
        // A failed publish aborts setup and shows the child's output.
        assertEquals(0, run.exit, run.out);
    }

    static void tool(String name, Object... args) {
        String[] strings = Stream.of(args).map(Object::toString).toArray(String[]::new);
        // The tool runs inside this JVM and must return 0.
        assertEquals(0, ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, strings));
    }

    /** Same size and modification time, other content. */
    static void damageInPlace(Path file) throws IOException {
        FileTime time = Files.getLastModifiedTime(file);
        // One x per byte keeps the size equal for single-byte text such as readme.txt.
        Files.writeString(file, "x".repeat((int) Files.size(file)));
        // Restoring the old time hides the change from checks that go by size and time.
        Files.setLastModifiedTime(file, time);
    }

    static JButton button(LauncherUi ui, String text) {
        // Only direct children of the panel are searched, and the label must match exactly.
        for (Component c : ui.getComponents()) if (c instanceof JButton b && b.getText().equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails after 30 s.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(100))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }
}
