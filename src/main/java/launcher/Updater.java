/*
 * Updates a local game directory from a signed manifest and content-addressed blobs served under a
 * base URL, reporting progress through a `Listener`. The caller runs `fetchManifest` to download
 * and verify the manifest, then `plan` to compare the manifest with the disk, then `apply` to
 * carry out that plan. `isInstalled` is a cheaper check that hashes nothing. `State` remembers
 * size, modification time and hash for each installed path, so unchanged files can be recognised
 * without hashing. `State` is shared by the parallel download workers, which is why its accessors
 * are synchronized. It is written to disk after planning and after applying, even when applying
 * fails.
 */
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/** Klient sieci + silnik delty. Pobieranie równolegle, interfejs przez Listener. */
final class Updater {

    /**
     * `progress` and possibly `status` are called from the download pool's worker threads, not
     * only from the thread that called `apply`.
     */
    interface Listener {
        void status(String text);

        void progress(long doneBytes, long totalBytes, int doneFiles, int totalFiles);
    }

    /**
     * Upper bound on download threads. The pool has `min(6, max(1, total))` threads: 3 files use 3
     * threads, 0 files still create 1.
     */
    private static final int PARALLEL = 6;

    private final Config cfg;
    private final Listener ui;
    private final State state;

    Updater(Config cfg, Listener ui) throws IOException {
        this.cfg = cfg;
        this.ui = ui;
        // State is loaded once here. Each later `save` overwrites the file with this in-memory
        // copy.
        this.state = State.load(cfg.stateFile());
    }

    /** Aktualnie zainstalowana wersja wg lokalnego stanu ("" jeśli nigdy). */
    String installedVersion() {
        return state.version;
    }

    /** Pobiera i weryfikuje manifest (podpis Ed25519 sprawdzany kluczem publicznym z konfiguracji). */
    Manifest fetchManifest() throws IOException {
        // Only a signature mismatch is retried here, up to 3 rounds one second apart. Network
        // failures are already retried inside `getBytes`, which throws on its own after its
        // attempts. Both requests share one timestamp query parameter, so neither can come from a
        // cached copy.
        for (int attempt = 1; ; attempt++) {
            long t = System.currentTimeMillis();
            byte[] body = getBytes(cfg.baseUrl + "/manifest.txt?t=" + t);
            byte[] sigB64 = getBytes(cfg.baseUrl + "/manifest.txt.sig?t=" + t);
            byte[] sig = null;
            try {
                // The MIME decoder accepts the line-wrapped Base64 that the publisher writes.
                // Input that cannot be decoded leaves `sig` null, and the round counts as a
                // failure.
                sig = Base64.getMimeDecoder().decode(new String(sigB64, StandardCharsets.UTF_8).trim());
            } catch (IllegalArgumentException ignored) {
                // Niepoprawny podpis potraktujemy jak błędny.
            }
            // The manifest is parsed only after its bytes pass verification, so unverified content
            // never reaches `Manifest.parse`.
            if (sig != null && Crypto.verify(body, sig, cfg.publicKey)) return Manifest.parse(body);
            // Podpis nie pasuje - ponów po sekundzie, zanim odrzucimy aktualizację.
            if (attempt >= 3)
                throw new IOException("Podpis manifestu jest nieprawid\u0142owy - odrzucono aktualizacj\u0119 (serwer m\u00f3g\u0142 zosta\u0107 zmodyfikowany).");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException("Przerwano.");
            }
        }
    }

    static final class Plan {
        final List<Manifest.Entry> toDownload = new ArrayList<>();
        final List<String> toDelete = new ArrayList<>();
        long totalBytes;

        boolean upToDate() {
            return toDownload.isEmpty() && toDelete.isEmpty();
        }
    }

    /**
     * Porównuje katalog gry z manifestem. Pliki zgodne po size+mtime ze stanem lokalnym są pomijane
     * bez hashowania; reszta jest haszowana. verifyAll=true - przeskanuj wszystko.
     */
    Plan plan(Manifest m, boolean verifyAll) throws IOException {
        Plan plan = new Plan();
        Path root = cfg.gameDir();
        int checked = 0;
        for (Manifest.Entry e : m.files) {
            checked++;
            // Status is sent every 25 files and for the last file: with 60 files that is at 25, 50
            // and 60.
            if (checked % 25 == 0 || checked == m.files.size())
                ui.status("Sprawdzanie plik\u00f3w (" + checked + "/" + m.files.size() + ")...");
            Path target = root.resolve(e.path());
            boolean ok = false;
            // A missing file, or one of the wrong size, is queued for download without being
            // hashed.
            if (Files.isRegularFile(target) && Files.size(target) == e.size()) {
                long mt = Files.getLastModifiedTime(target).toMillis();
                State.Rec rec = state.get(e.path());
                // The fast path needs a state record whose hash matches the manifest, and whose
                // size and mtime match the file on disk. `verifyAll` skips this path and hashes
                // every file of the right size.
                if (!verifyAll && rec != null && rec.sha.equals(e.sha256()) && rec.size == e.size() && rec.mtime == mt) ok = true;
                else if (Crypto.sha256(target).equals(e.sha256())) {
                    ok = true;
                    state.put(e.path(), new State.Rec(e.size(), mt, e.sha256())); // już na dysku, ale stan zgubiony
                }
            }
            if (!ok) {
                plan.toDownload.add(e);
                plan.totalBytes += e.size();
            }
        }
        Set<String> wanted = new HashSet<>();
        for (Manifest.Entry e : m.files) wanted.add(e.path());
        // Only paths the state tracks are deleted. Files in the game directory that the state
        // never recorded are left alone even when the manifest does not list them.
        for (String p : state.paths()) if (!wanted.contains(p)) plan.toDelete.add(p);
        // Saving here keeps records rebuilt by hashing, even if `apply` is never called.
        state.save();
        // Największe najpierw.
        plan.toDownload.sort((x, y) -> Long.compare(y.size(), x.size()));
        return plan;
    }

    /** Stosuje plan i zapisuje nową wersję do stanu. */
    void apply(Manifest m, Plan plan) throws IOException, InterruptedException {
        // `plan` must come from `plan()` on the same manifest. The lock check runs before any
        // deletion, so a running game stops the update before files change.
        Files.createDirectories(cfg.gameDir());
        Files.createDirectories(cfg.tmpDir());
        ensureJarNotLocked(m);

        for (String rel : plan.toDelete) {
            Path p = cfg.gameDir().resolve(rel);
            try {
                Files.deleteIfExists(p);
                pruneEmptyDirs(p.getParent());
            } catch (IOException ignored) {
                // potraktujemy jak "nie udało się usunąć" - plik zostaje, ale nie jest śledzony w stanie
            }
            state.remove(rel);
        }

        int total = plan.toDownload.size();
        AtomicLong doneBytes = new AtomicLong();
        AtomicInteger doneFiles = new AtomicInteger();
        ui.progress(0, plan.totalBytes, 0, total);
        if (total > 0) ui.status("Pobieranie aktualizacji...");

        // See `PARALLEL` for how the thread count is chosen.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(PARALLEL, Math.max(1, total)));
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (Manifest.Entry e : plan.toDownload) {
                futures.add(pool.submit(() -> {
                    download(e, doneBytes);
                    // `doneBytes` has already been raised while streaming, so this call only
                    // reports the count and bumps the file counter.
                    ui.progress(doneBytes.get(), plan.totalBytes, doneFiles.incrementAndGet(), total);
                    return null;
                }));
            }
            IOException first = null;
            for (Future<?> f : futures) {
                try {
                    // All futures are awaited. Only the first failure is kept, and it cancels the
                    // remaining downloads: queued ones are cancelled, since shutdownNow leaves
                    // their futures pending. A non-IOException cause is wrapped so the method
                    // signature holds.
                    f.get();
                } catch (CancellationException ex) {
                    // a queued download cancelled after the first failure
                } catch (ExecutionException ex) {
                    if (first == null) {
                        Throwable c = ex.getCause();
                        first = c instanceof IOException io ? io : new IOException(String.valueOf(c), c);
                        // `shutdownNow` also interrupts the running workers. `download` checks the
                        // interrupt flag between and after attempts and gives up with an
                        // IOException.
                        for (Runnable queued : pool.shutdownNow()) ((Future<?>) queued).cancel(false);
                    }
                }
            }
            if (first != null) throw first;
        } finally {
            pool.shutdownNow();
            state.save(); // utrwal to co się udało, nawet po błędzie
        }
        // The version is recorded only when every download succeeded. A failure is thrown above
        // and skips this step, so `isInstalled` stays false after a partial update.
        state.version = m.version;
        state.save();
    }

    /** Czy lokalna instalacja zgadza się z manifestem bez hashowania (tania kontrola stanu). */
    boolean isInstalled(Manifest m) throws IOException {
        // Uses only the recorded version, the records, and file size and mtime. It hashes nothing
        // and does not look at files outside the manifest.
        if (!m.version.equals(state.version)) return false;
        for (Manifest.Entry e : m.files) {
            Path p = cfg.gameDir().resolve(e.path());
            State.Rec rec = state.get(e.path());
            if (rec == null || !rec.sha.equals(e.sha256()) || !Files.isRegularFile(p) || Files.size(p) != e.size()
                    || Files.getLastModifiedTime(p).toMillis() != rec.mtime) return false;
        }
        return true;
    }

    /** Nie nadpisujemy jar działającej gry. */
    private void ensureJarNotLocked(Manifest m) throws IOException {
        Path jar = cfg.gameDir().resolve(m.mainJar);
        if (!Files.isRegularFile(jar)) return;
        // Opening the jar for read-write is the test. If the open fails for any reason, it is
        // reported as the game running.
        try (RandomAccessFile raf = new RandomAccessFile(jar.toFile(), "rw")) {
            raf.length();
        } catch (IOException e) {
            throw new IOException("Gra jest uruchomiona - zamknij j\u0105, aby zaktualizowa\u0107 pliki.");
        }
    }

    private void pruneEmptyDirs(Path dir) throws IOException {
        Path root = cfg.gameDir();
        // Climbs from the deleted file's directory, removing each empty one, until it reaches a
        // non-empty directory or the game root. `startsWith` keeps the walk inside the root.
        // Deleting `a/b/x` when `b` is then empty removes `b` and then checks `a`.
        while (dir != null && !dir.equals(root) && dir.startsWith(root)) {
            try (Stream<Path> s = Files.list(dir)) {
                if (s.findAny().isPresent()) return;
            }
            Files.delete(dir);
            dir = dir.getParent();
        }
    }

    /** Pobiera blob do .part, weryfikuje rozmiar+SHA-256 i atomowo podmienia plik (z ponawianiem). */
    private void download(Manifest.Entry e, AtomicLong doneBytes) throws IOException {
        // The .part file is named by the hash and the worker thread, which downloads one entry at
        // a time, so entries with the same content never share a temp path in parallel.
        Path part = cfg.tmpDir().resolve(e.sha256() + "." + Thread.currentThread().getId() + ".part");
        // Blobs are fetched by hash alone, so the entry's path never appears in the URL.
        String url = Manifest.blobUrl(cfg.baseUrl, e.sha256());
        IOException lastError = null;
        // Up to 4 attempts. After a failure it sleeps 500, 1000 and 1500 ms, with no sleep after
        // the fourth.
        for (int attempt = 1; attempt <= 4; attempt++) {
            // `written` is reset each attempt so a failure subtracts only that attempt's bytes
            // from the shared counter.
            long written = 0;
            HttpURLConnection c = null;
            try {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Przerwano pobieranie.");
                c = open(url, 60_000);
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("Serwer odpowiedzia\u0142 " + code + " dla " + e.path());
                MessageDigest md = Crypto.sha256();
                try (InputStream in = c.getInputStream();
                     OutputStream out = Files.newOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // `read` returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        md.update(buf, 0, n);
                        out.write(buf, 0, n);
                        written += n;
                        doneBytes.addAndGet(n);
                    }
                }
                // Both size and hash are checked on the `.part` file before it is moved, so the
                // target never holds content that failed verification.
                if (written != e.size() || !Crypto.hex(md.digest()).equals(e.sha256()))
                    throw new IOException("Uszkodzony plik (z\u0142a suma kontrolna): " + e.path());

                Path target = cfg.gameDir().resolve(e.path());
                Files.createDirectories(target.getParent());
                try {
                    // Where the file system supports it, the atomic move replaces the target in
                    // one step. Otherwise a plain replacing move is used.
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ex) {
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // The mtime is read after the move, so the next `plan` or `isInstalled` matches
                // this file on the fast path.
                state.put(e.path(), new State.Rec(e.size(), Files.getLastModifiedTime(target).toMillis(), e.sha256()));
                return;
            } catch (IOException ex) {
                // Removing this attempt's bytes keeps a retry from counting the same content twice
                // in the progress total.
                doneBytes.addAndGet(-written);
                lastError = ex;
                try {
                    Files.deleteIfExists(part);
                } catch (IOException ignored) {
                }
                // An interrupt, for example from `shutdownNow` after another download failed,
                // stops the retries at once.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Przerwano pobieranie.");
                if (attempt < 4) {
                    try {
                        Thread.sleep(500L * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Przerwano pobieranie.");
                    }
                }
            } finally {
                if (c != null) c.disconnect();
            }
        }
        throw lastError != null ? lastError : new IOException("Nie uda\u0142o si\u0119 pobra\u0107 " + e.path());
    }

    /**
     * The connect timeout is fixed at 10 s. The read timeout comes from the caller: 60 s for blobs
     * and 20 s for metadata.
     */
    private HttpURLConnection open(String url, int readTimeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(readTimeoutMs);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "BloodDescentLauncher/1");
        c.setRequestProperty("Cache-Control", "no-cache"); // omija pośrednie cache
        return c;
    }

    /** Małe metadane (manifest, podpis) - pełna zawartość w pamięci; proste ponawianie przy błędzie. */
    private byte[] getBytes(String url) throws IOException {
        IOException last = null;
        // Three attempts. The sleep of 400, 800 and 1200 ms also follows the last failure, before
        // the final error wraps the last cause.
        for (int attempt = 1; attempt <= 3; attempt++) {
            HttpURLConnection c = null;
            try {
                c = open(url, 20_000);
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("Serwer aktualizacji odpowiedzia\u0142 kodem " + code + ".");
                try (InputStream in = c.getInputStream()) {
                    return in.readAllBytes();
                }
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(400L * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Przerwano.");
                }
            } finally {
                if (c != null) c.disconnect();
            }
        }
        throw new IOException("Brak po\u0142\u0105czenia z serwerem aktualizacji: "
                + (last != null ? last.getMessage() : "?"), last);
    }

    // ===================== stan lokalny =====================

    /** Lokalna baza "co, jakim rozmiarem/datą i hashem leży w katalogu gry". */
    static final class State {
        /**
         * `mtime` is in milliseconds as returned by `toMillis`. `sha` is the lowercase hex string
         * compared with manifest hashes.
         */
        static final class Rec {
            final long size, mtime;
            final String sha;

            Rec(long size, long mtime, String sha) {
                this.size = size;
                this.mtime = mtime;
                this.sha = sha;
            }
        }

        private final Path file;
        /**
         * All access goes through the synchronized methods, because download workers call `put`
         * concurrently.
         */
        private final Map<String, Rec> recs = new TreeMap<>();
        String version = "";

        private State(Path file) {
            this.file = file;
        }

        /**
         * A missing or unreadable file gives an empty state with version `""`, so every file is
         * judged from the disk. Keys are `f.` plus the Base64url of the UTF-8 path. Values are
         * `size:mtime:sha`, and malformed entries are skipped one by one.
         */
        static State load(Path file) throws IOException {
            State s = new State(file);
            if (!Files.isRegularFile(file)) return s;
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // uszkodzony stan -> zaczynamy od zera; delta i tak policzy się z dysku
                return s;
            }
            s.version = props.getProperty("version", "");
            for (String k : props.stringPropertyNames()) {
                if (!k.startsWith("f.")) continue;
                try {
                    String path = new String(Base64.getUrlDecoder().decode(k.substring(2)), StandardCharsets.UTF_8);
                    // A hex hash contains no `:`, so a valid value splits into exactly three
                    // parts. Fewer parts throw, and that entry is skipped.
                    String[] v = props.getProperty(k).split(":");
                    s.recs.put(path, new Rec(Long.parseLong(v[0]), Long.parseLong(v[1]), v[2]));
                } catch (RuntimeException ignored) {
                }
            }
            return s;
        }

        synchronized Rec get(String p) {
            return recs.get(p);
        }

        synchronized void put(String p, Rec r) {
            recs.put(p, r);
        }

        synchronized void remove(String p) {
            recs.remove(p);
        }

        synchronized Set<String> paths() {
            // A copy is returned so the caller can iterate while workers change the map.
            return new HashSet<>(recs.keySet());
        }

        /**
         * The properties are written to a `.tmp` sibling first, and the real file is replaced only
         * after that write has finished. The unpadded Base64url key keeps any path characters out
         * of the property key.
         */
        synchronized void save() throws IOException {
            Properties props = new Properties();
            props.setProperty("version", version);
            for (Map.Entry<String, Rec> e : recs.entrySet())
                props.setProperty("f." + Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(e.getKey().getBytes(StandardCharsets.UTF_8)),
                        e.getValue().size + ":" + e.getValue().mtime + ":" + e.getValue().sha);
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "Blood Descent launcher state");
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
