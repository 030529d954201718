/*
 * Provides the two command-line tools for publishing game releases: `genkey` creates an Ed25519
 * key pair, and `build` turns a release directory into a signed, content-addressed update set.
 * `build` walks the release directory and hashes each file. It copies each distinct content once
 * into `files/<first two hash chars>/<hash>` and lists every file in a manifest. The manifest is
 * then signed with the private key written by `genkey`. The outputs are the manifest, its Base64
 * signature and a list of the blob hashes in use.
 */
package launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

/** Narzędzia dystrybucji: generowanie kluczy i budowanie podpisanego wydania. */
public final class Publish {

    public static void main(String[] args) throws Exception {
        // With no arguments, `usage` calls `System.exit(2)`, so the switch never reads `args[0]`
        // of an empty array.
        if (args.length == 0) usage();
        switch (args[0]) {
            case "genkey" -> genKey(args);
            case "build" -> build(args);
            default -> usage();
        }
    }

    private static void usage() {
        System.err.println("Uzycie:\n"
                + "  genkey --private <plik> --public <plik>\n"
                + "  build --release <katalog> --out <katalog> --version <X> --key <plik> [--main <jar>] [--min-launcher <N>]");
        System.exit(2);
    }

    /**
     * Scans from index 1, after the command word, and returns the token after the first matching
     * `--name`. The scan stops one short of the end, so an option given as the last token with no
     * value counts as missing. A null default marks the option as required, and a missing one ends
     * the process through `usage`.
     */
    private static String opt(String[] a, String name, String def) {
        for (int i = 1; i < a.length - 1; i++) if (a[i].equals("--" + name)) return a[i + 1];
        if (def == null) {
            System.err.println("Brak wymaganej opcji --" + name);
            usage();
        }
        return def;
    }

    private static void genKey(String[] a) throws Exception {
        Path priv = Paths.get(opt(a, "private", null));
        Path pub = Paths.get(opt(a, "public", null));
        if (Files.exists(priv)) {
            System.err.println("Klucz prywatny juz istnieje: " + priv
                    + " - nie nadpisuje (to uniewa\u017cni\u0142oby wszystkie launchery).");
            System.exit(1);
        }
        KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // `toAbsolutePath` comes first because a bare file name such as `key.pem` has no parent,
        // and `getParent` would return null.
        Files.createDirectories(priv.toAbsolutePath().getParent());
        Files.createDirectories(pub.toAbsolutePath().getParent());
        // The private key's encoding is PKCS#8 and the public key's is X.509. Both are written as
        // Base64 wrapped at 64 characters. `build` reads the private key back with
        // `PKCS8EncodedKeySpec` and the MIME decoder, which skips the line breaks.
        Files.writeString(priv, Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(kp.getPrivate().getEncoded()) + "\n");
        Files.writeString(pub, Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(kp.getPublic().getEncoded()) + "\n");
        System.out.println("Wygenerowano klucze:\n  prywatny: " + priv
                + "  (TRZYMAJ W TAJEMNICY I ZR\u00d3B KOPI\u0118 ZAPASOW\u0104)\n  publiczny: " + pub);
    }

    private static void build(String[] a) throws Exception {
        Path release = Paths.get(opt(a, "release", null));
        Path out = Paths.get(opt(a, "out", null));
        String version = opt(a, "version", null);
        Path keyFile = Paths.get(opt(a, "key", null));
        String mainJar = opt(a, "main", "BloodDescent.jar");
        // A non-numeric value makes `parseInt` throw `NumberFormatException`, and the build stops.
        int minLauncher = Integer.parseInt(opt(a, "min-launcher", "1"));

        if (!Files.isRegularFile(release.resolve(mainJar)))
            throw new IOException("Brak pliku glownego w wydaniu: " + release.resolve(mainJar));

        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(release)) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        }
        // Sorting by relative path makes the manifest list files in the same order for the same
        // tree, whatever order `Files.walk` returns.
        files.sort(Comparator.comparing(p -> release.relativize(p).toString()));

        Files.createDirectories(out.resolve("files"));
        List<Manifest.Entry> entries = new ArrayList<>();
        List<String> shas = new ArrayList<>();
        int copied = 0;
        for (Path f : files) {
            // Backslashes become `/` so manifest paths look the same whichever OS built the
            // release.
            String rel = release.relativize(f).toString().replace('\\', '/');
            Manifest.safePath(rel);
            String sha = Crypto.sha256(f);
            long size = Files.size(f);
            entries.add(new Manifest.Entry(rel, size, sha));
            shas.add(sha);
            // Blobs are keyed by content hash, so identical files share one blob. A hash starting
            // `3f` lands in `files/3f/<hash>`. Blobs already present from earlier builds are
            // skipped and not counted in `copied`.
            Path blob = out.resolve("files").resolve(sha.substring(0, 2)).resolve(sha);
            if (!Files.exists(blob)) {
                Files.createDirectories(blob.getParent());
                Files.copy(f, blob, StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
        }

        // Because the timestamp comes from `Instant.now`, two builds of the same tree still
        // produce different manifest bytes.
        byte[] manifestBytes = Manifest.serialize(new Manifest(version, minLauncher, mainJar,
                Instant.now().toString(), entries));
        PrivateKey priv = KeyFactory.getInstance("Ed25519").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(Files.readString(keyFile).trim())));
        Signature sig = Signature.getInstance("Ed25519");
        sig.initSign(priv);
        sig.update(manifestBytes);
        byte[] signature = sig.sign();

        // These are exactly the bytes that were signed, so the client verifies the file as
        // written. Changing even one byte would make the signature fail.
        Files.write(out.resolve("manifest.txt"), manifestBytes);
        Files.writeString(out.resolve("manifest.txt.sig"),
                Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(signature) + "\n");
        // Lista żywych blobów (posortowana, bez powtórzeń).
        Files.write(out.resolve("blobs.txt"),
                (String.join("\n", new TreeSet<>(shas)) + "\n").getBytes(StandardCharsets.UTF_8));

        // `>> 20` divides by 1,048,576 and rounds down, so 3,500,000 bytes is reported as 3 MB.
        long totalSize = entries.stream().mapToLong(Manifest.Entry::size).sum();
        System.out.println("Wersja " + version + ": " + entries.size() + " plikow, "
                + (totalSize >> 20) + " MB; nowych blobow: " + copied);
        System.out.println("Manifest: " + out.resolve("manifest.txt"));
    }
}
