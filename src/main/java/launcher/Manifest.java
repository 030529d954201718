/*
 * Parses and writes the manifest text that lists a game version's files with sizes and SHA-256
 * hashes, and names the main JAR and the minimum launcher number. parse checks the header, reads
 * key=value lines and tab-separated file lines, and passes every path through safePath before
 * keeping it. serialize writes the same layout back, and blobUrl derives each file's download
 * location from its hash.
 */
package launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The manifest lists every file of a game version (path, size, SHA-256) and names the main JAR.
 *
 * Text format (UTF-8):
 * <pre>
 * BDMANIFEST 1
 * version=&lt;version&gt;
 * minLauncher=&lt;number&gt;
 * mainJar=&lt;relative path&gt;
 * published=&lt;text&gt;
 * file	&lt;relative path&gt;	&lt;size&gt;	&lt;64 hex&gt;
 * </pre>
 */
final class Manifest {

    /**
     * Must equal the first line exactly; since parse splits only on newline, a header ending in a
     * carriage return does not match.
     */
    static final String MAGIC = "BDMANIFEST 1";

    /** {@code path} is relative with '/' separators, no '..' or absolute parts. */
    record Entry(String path, long size, String sha256) {}

    final String version;
    final int minLauncher;
    final String mainJar;
    final String published;
    /**
     * Holds the list as passed to the constructor; no copy is made here.
     */
    final List<Entry> files;

    Manifest(String version, int minLauncher, String mainJar, String published, List<Entry> files) {
        this.version = version;
        this.minLauncher = minLauncher;
        this.mainJar = mainJar;
        this.published = published;
        this.files = files;
    }

    /** Serializes a manifest to its text format. */
    static byte[] serialize(Manifest m) {
        // parse splits on newlines and tabs, so values containing either would not read back the
        // same.
        StringBuilder sb = new StringBuilder();
        sb.append(MAGIC).append('\n');
        sb.append("version=").append(m.version).append('\n');
        sb.append("minLauncher=").append(m.minLauncher).append('\n');
        sb.append("mainJar=").append(m.mainJar).append('\n');
        sb.append("published=").append(m.published).append('\n');
        for (Entry e : m.files) {
            sb.append("file\t").append(e.path()).append('\t').append(e.size()).append('\t').append(e.sha256()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Manifest parse(byte[] raw) throws IOException {
        String text = new String(raw, StandardCharsets.UTF_8);
        // Empty lines are skipped, and file lines may appear anywhere after the header, mixed with
        // key lines.
        String[] lines = text.split("\n");
        if (lines.length == 0 || !lines[0].equals(MAGIC)) {
            throw new IOException("Nieprawidłowy manifest (zły nagłówek).");
        }
        String version = null, mainJar = null, published = "";
        // minLauncher defaults to 1 and published to empty; version and mainJar have no default
        // and are required below. A repeated key overwrites the earlier value.
        int minLauncher = 1;
        List<Entry> files = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.isEmpty()) continue;
            if (line.startsWith("file\t")) {
                // A file line needs exactly four tab-separated fields, so a path containing a tab
                // fails. The size must be non-negative and the hash 64 lowercase hex digits.
                String[] parts = line.split("\t");
                if (parts.length != 4) throw new IOException("Nieprawidłowa linia manifestu: " + line);
                String path = safePath(parts[1]);
                long size;
                try {
                    size = Long.parseLong(parts[2]);
                } catch (NumberFormatException e) {
                    throw new IOException("Nieprawidłowy rozmiar w manifeście: " + line);
                }
                if (size < 0 || !SHA.matcher(parts[3]).matches()) {
                    throw new IOException("Nieprawidłowa linia manifestu: " + line);
                }
                files.add(new Entry(path, size, parts[3]));
            } else {
                int eq = line.indexOf('=');
                if (eq < 0) throw new IOException("Nieprawidłowa linia manifestu: " + line);
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                switch (key) {
                    case "version": version = value; break;
                    // A non-numeric value raises NumberFormatException from here rather than an
                    // IOException.
                    case "minLauncher": minLauncher = Integer.parseInt(value.trim()); break;
                    case "mainJar": mainJar = safePath(value); break;
                    case "published": published = value; break;
                    default: break; // unknown keys are ignored
                }
            }
        }
        if (version == null || version.isEmpty() || mainJar == null) {
            throw new IOException("Manifest bez wersji lub pliku głównego.");
        }
        return new Manifest(version, minLauncher, mainJar, published, files);
    }

    private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");

    /** Rejects absolute paths and any traversal before a path becomes a file location. */
    static String safePath(String path) throws IOException {
        // Rejects empty and absolute paths, any colon, backslash or NUL, then requires each '/'
        // segment to be non-empty and not '.' or '..'. For example, a/b.jar passes, while a//b,
        // ./a and a/../b fail.
        if (path.isEmpty() || path.startsWith("/") || path.startsWith("\\") || path.contains(":")
                || path.contains("\\") || path.indexOf('\0') >= 0) {
            throw new IOException("Niedozwolona ścieżka w manifeście: " + path);
        }
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IOException("Niedozwolona ścieżka w manifeście: " + path);
            }
        }
        return path;
    }

    /** Content-addressed URL of a file blob: {@code <baseUrl>/files/<ab>/<hash>}. */
    static String blobUrl(String baseUrl, String sha256) {
        // The first two hex digits of the hash pick the subdirectory, so the hash must have at
        // least two characters.
        return baseUrl + "/files/" + sha256.substring(0, 2) + "/" + sha256;
    }
}
