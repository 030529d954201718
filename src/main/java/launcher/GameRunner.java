/*
 * Starts the game as a separate Java process on the launcher's own runtime, passing the manifest
 * version, the API URL and the optional insecure flag as system properties. The child runs in the
 * game directory, its stdout and stderr are merged and appended to logs/game.log, and the method
 * returns the Process without waiting for it.
 */
package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Spawns the game JVM with its output appended to a log file. */
final class GameRunner {
    private GameRunner() {}

    static Process start(Config config, Manifest manifest) throws IOException {
        Path mainJar = config.gameDir().resolve(manifest.mainJar);
        String os = System.getProperty("os.name", "").toLowerCase();
        Path javaDir = Path.of(System.getProperty("java.home"), "bin");
        // On Windows it prefers javaw.exe, which opens no console window, and falls back to
        // java.exe when the runtime lacks it; elsewhere both choices are java.
        Path java = os.contains("win") ? javaDir.resolve("javaw.exe") : javaDir.resolve("java");
        if (!Files.isRegularFile(java)) java = javaDir.resolve(os.contains("win") ? "java.exe" : "java");

        Files.createDirectories(config.logsDir());
        // Kept mutable because the insecure flag is appended conditionally; every option must come
        // before "-jar", since anything after the jar path is passed to the game as an argument.
        List<String> command = new ArrayList<>(List.of(
                java.toString(),
                "-Dfile.encoding=UTF-8",
                "-Dbd.launcher=" + manifest.version,
                "-Dbd.api=" + config.apiUrl));
        if (config.allowInsecure) {
            command.add("-Dbd.allowInsecure=true");
        }
        command.add("-jar");
        command.add(mainJar.toString());
        // appendTo keeps the output of earlier runs instead of truncating the log.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(config.gameDir().toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(config.logsDir().resolve("game.log").toFile()));
        return builder.start();
    }
}
