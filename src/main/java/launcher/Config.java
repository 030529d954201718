/*
 * Builds an immutable set of launcher settings from a bundled properties resource, letting JVM
 * system properties override each value, then fixes the install root and loads the verification
 * public key. load() is the only way to get an instance, and it creates the install directory on
 * disk as it runs. The path helpers all resolve under that one absolute root, so the game, temp,
 * logs, state and lock files always share a parent.
 */
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Properties;

/** Launcher configuration, resolved from the JAR resource and optional overrides. */
final class Config {
    static final int LAUNCHER_VERSION = 1;

    /**
     * Stored with every trailing slash stripped, so callers can append "/segment" without doubling
     * slashes.
     */
    final String baseUrl;      // update server root
    final Path installDir;     // persistent install directory
    final String launcherDownloadUrl;
    final String apiUrl;
    /**
     * True only when the value parses as "true" (case-insensitive); a missing key or any other
     * text gives false.
     */
    final boolean allowInsecure;
    final PublicKey publicKey;

    private Config(String baseUrl, Path installDir, String downloadUrl, String apiUrl,
                   boolean allowInsecure, PublicKey publicKey) {
        this.baseUrl = baseUrl;
        this.installDir = installDir;
        this.launcherDownloadUrl = downloadUrl;
        this.apiUrl = apiUrl;
        this.allowInsecure = allowInsecure;
        this.publicKey = publicKey;
    }

    Path gameDir() { return installDir.resolve("game"); }
    Path tmpDir() { return installDir.resolve("tmp"); }
    Path logsDir() { return installDir.resolve("logs"); }
    Path stateFile() { return installDir.resolve("state.properties"); }
    Path lockFile() { return installDir.resolve("launcher.lock"); }

    /**
     * Fails with IOException when no baseUrl is set anywhere or the public key cannot be read; a
     * missing properties resource is tolerated and just leaves every key at its default.
     */
    static Config load() throws IOException {
        Properties props = new Properties();
        try (InputStream in = Config.class.getResourceAsStream("/launcher.properties")) {
            if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // System properties override the bundled values.
        String baseUrl = System.getProperty("launcher.baseUrl", props.getProperty("baseUrl", "")).trim();
        // Checked after trim, so a whitespace-only value counts as missing.
        if (baseUrl.isEmpty())
            throw new IOException("Brak adresu serwera aktualizacji (baseUrl) w konfiguracji launchera.");
        while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

        // The install directory has only a system-property override and no bundled key; the
        // fallback order is this property, then the LOCALAPPDATA environment variable, then a
        // hidden folder in the user's home.
        String installDir = System.getProperty("launcher.installDir");
        Path installPath;
        if (installDir != null && !installDir.isEmpty()) {
            installPath = Paths.get(installDir);
        } else {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null)
                installPath = Paths.get(localAppData, "BloodDescent");
            else
                installPath = Paths.get(System.getProperty("user.home"), ".blooddescent");
        }
        // Creates any missing parents and does nothing if the directory already exists.
        Files.createDirectories(installPath);

        // An empty download URL stays empty; unlike apiUrl, no default is derived from baseUrl.
        String downloadUrl = System
                .getProperty("launcher.downloadUrl", props.getProperty("downloadUrl", ""))
                .trim();
        String apiUrl = System
                .getProperty("launcher.apiUrl", props.getProperty("apiUrl", ""))
                .trim();
        // Example: baseUrl "srv/" was trimmed to "srv" above, so an unset apiUrl becomes
        // "srv/api"; an explicit "srv/api//" is trimmed to "srv/api" by the loop below.
        if (apiUrl.isEmpty()) apiUrl = baseUrl + "/api";
        while (apiUrl.endsWith("/")) apiUrl = apiUrl.substring(0, apiUrl.length() - 1);

        boolean allowInsecure = Boolean.parseBoolean(System
                .getProperty("launcher.allowInsecure", props.getProperty("allowInsecure", "false"))
                .trim());

        // Made absolute so every resolved child path is independent of the current working
        // directory.
        return new Config(baseUrl, installPath.toAbsolutePath(), downloadUrl, apiUrl, allowInsecure,
                Crypto.loadPublicKey());
    }
}
