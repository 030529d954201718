/*
 * Checks, without network or child processes, which headers, file lines and relative paths
 * Manifest accepts, and that Updater.State survives a round trip through its file.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on: what a manifest may hold, and the install state on disk. */
class RulesTest {
    /**
     * 64 lowercase hex digits, shaped like a SHA-256 digest in a manifest.
     */
    static final String SHA = "ab".repeat(32);
    /**
     * The header parse needs; each bad case below changes one thing in it or in a file line.
     */
    static final String HEAD = "BDMANIFEST 1\nversion=1.0\nmainJar=BloodDescent.jar\n";

    static Manifest parse(String text) throws IOException {
        return Manifest.parse(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void parseRefusesMalformedManifests() throws IOException {
        // A file line is tab-separated: path, size and digest.
        Manifest ok = parse(HEAD + "file\tdata/a.bin\t12\t" + SHA + "\n");
        assertEquals("data/a.bin", ok.files.get(0).path());
        for (String bad : new String[] {
                HEAD.replace("BDMANIFEST 1", "BDMANIFEST 2"),
                HEAD + "file\tdata/a.bin\ttwelve\t" + SHA + "\n",
                HEAD + "file\tdata/a.bin\t-1\t" + SHA + "\n",
                HEAD + "file\tdata/a.bin\t12\t" + SHA.toUpperCase() + "\n",
                HEAD.replace("version=1.0\n", ""),
                HEAD.replace("mainJar=BloodDescent.jar\n", "") })
            assertThrows(IOException.class, () -> parse(bad), bad);
    }

    @Test
    void safePathRefusesPathsLeavingTheGameFolder() throws IOException {
        assertEquals("a/b.jar", Manifest.safePath("a/b.jar"));
        // Absolute, backslash, drive-letter, escaping, dot-segment and empty-segment paths are
        // each refused.
        for (String bad : new String[] { "/etc/passwd", "a\\b.jar", "C:/game.jar", "a/../../b", "./a", "a//b" })
            assertThrows(IOException.class, () -> Manifest.safePath(bad), bad);
    }

    @Test
    void stateKeepsOddPathsAndSkipsAMalformedLine(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("state.properties");
        Updater.State state = Updater.State.load(file);
        state.version = "1.0";
        // A space, = and :, and non-ASCII letters would clash with a plain properties key, so they
        // test that paths survive save and load.
        Set<String> paths = Set.of("data/a b.bin", "x=y:z.txt", "zażółć/gęślą.jar");
        for (String p : paths) state.put(p, new Updater.State.Rec(12, 34, SHA));
        state.save();
        // A line holding only a size must be skipped on load, not fail it or add a path.
        Files.writeString(file, "f.bWFsZm9ybWVk=12\n", StandardOpenOption.APPEND);

        Updater.State loaded = Updater.State.load(file);
        assertEquals("1.0", loaded.version);
        assertEquals(paths, loaded.paths());
        Updater.State.Rec rec = loaded.get("zażółć/gęślą.jar");
        assertEquals(12, rec.size);
        assertEquals(34, rec.mtime);
        assertEquals(SHA, rec.sha);
    }
}
