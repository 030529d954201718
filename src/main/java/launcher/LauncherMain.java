/*
 * Entry point: parses flags, loads Config, and takes an exclusive lock on a file in the install
 * directory so only one launcher per install runs at a time. It then either runs a console flow or
 * hands the Config to the GUI. The console flow fetches the manifest, refuses to continue if this
 * launcher is too old, plans and applies the update, optionally starts the game, and turns the
 * outcome into the process exit code.
 */
package launcher;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.swing.JOptionPane;

public final class LauncherMain {
    public static void main(String[] args) {
        boolean cli = false;
        boolean verify = false;
        boolean noLaunch = false;
        // Unknown arguments are ignored, and repeating a flag has no extra effect.
        for (String arg : args) {
            switch (arg) {
                case "--cli" -> cli = true;
                case "--verify" -> verify = true;
                case "--no-launch" -> noLaunch = true;
                default -> {}
            }
        }

        Config config;
        try {
            config = Config.load();
        } catch (IOException e) {
            fatal(cli, "Błąd konfiguracji launchera: " + e.getMessage());
            return;
        }
        // The lock is taken before any update work, so a second instance exits before it can touch
        // the install directory.
        if (!acquireLock(config)) {
            fatal(cli, "Launcher jest już uruchomiony.");
            return;
        }
        if (cli) {
            // Exit codes: 0 on success, 1 for any exception, 3 when the manifest requires a newer
            // launcher.
            System.exit(runCli(config, verify, noLaunch));
        } else {
            LauncherUi.show(config);
        }
    }

    // Held for the lifetime of the process so a second launcher instance exits.
    private static FileLock instanceLock;

    private static boolean acquireLock(Config config) {
        try {
            Files.createDirectories(config.installDir);
            // The channel is deliberately never closed, since closing it would release the lock;
            // the operating system drops the lock when the process ends.
            FileChannel channel = FileChannel.open(config.lockFile(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            instanceLock = channel.tryLock();
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it; both cases, like any
            // I/O error, count as "already running".
            return instanceLock != null;
        } catch (IOException | OverlappingFileLockException e) {
            return false;
        }
    }

    /**
     * Always ends the process with status 1. In GUI mode a failing dialog, such as on a headless
     * system, is swallowed so the stderr message and the exit still happen.
     */
    private static void fatal(boolean cli, String message) {
        System.err.println(message);
        if (!cli) {
            try {
                JOptionPane.showMessageDialog(null, message, "Blood Descent Launcher",
                        JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ignored) {
            }
        }
        System.exit(1);
    }

    private static int runCli(Config config, boolean verify, boolean noLaunch) {
        try {
            Updater updater = new Updater(config, new Updater.Listener() {
                // Starts at 0, so the first progress callback always prints.
                private long last;

                @Override
                public void status(String message) {
                    System.out.println("[status] " + message);
                }

                @Override
                public void progress(long doneBytes, long totalBytes, int doneFiles, int totalFiles) {
                    long now = System.currentTimeMillis();
                    // Throttles output to one line per 500 ms, but the final update always prints;
                    // sizes are shown in KB by shifting right 10 bits, e.g. 5000 bytes prints as
                    // 4.
                    if (now - last > 500 || doneFiles == totalFiles) {
                        last = now;
                        System.out.println("[postep] " + doneFiles + "/" + totalFiles + " plikow, "
                                + (doneBytes >> 10) + "/" + (totalBytes >> 10) + " KB");
                    }
                }
            });
            Manifest manifest = updater.fetchManifest();
            System.out.println("[info] wersja na serwerze: " + manifest.version
                    + ", zainstalowana: "
                    + (updater.installedVersion().isEmpty() ? "brak" : updater.installedVersion()));
            // Checked before planning, so nothing is downloaded when this launcher is too old.
            if (manifest.minLauncher > Config.LAUNCHER_VERSION) {
                System.err.println("[blad] launcher jest za stary (wymagany " + manifest.minLauncher + ").");
                return 3;
            }
            Updater.Plan plan = updater.plan(manifest, verify);
            System.out.println("[info] do pobrania: " + plan.toDownload.size() + " plikow ("
                    + (plan.totalBytes >> 10) + " KB), do usuniecia: " + plan.toDelete.size());
            // apply is skipped when the plan reports nothing to change; verify is passed to plan
            // above.
            if (!plan.upToDate()) {
                updater.apply(manifest, plan);
            }
            System.out.println("[ok] gra aktualna: " + manifest.version);
            if (!noLaunch) {
                // Does not wait for the game; runCli returns 0 and System.exit ends the launcher
                // while the game keeps running.
                Process process = GameRunner.start(config, manifest);
                System.out.println("[ok] uruchomiono gre (pid " + process.pid() + ")");
            }
            return 0;
        } catch (Exception e) {
            System.err.println("[blad] " + e.getMessage());
            return 1;
        }
    }
}
