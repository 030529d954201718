/*
 * Provides static SHA-256 and Ed25519 helpers built only on the JDK's security providers.
 * sha256(Path) streams a file through a fresh digest and renders the result with hex.
 * loadPublicKey decodes a Base64 X.509 key for Config, and verify checks a detached signature
 * against that key without ever throwing.
 */
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Ed25519 signature verification + SHA-256 helpers (JDK only, no deps). */
final class Crypto {
    private Crypto() {}

    /**
     * Produces lower-case text, two characters per byte, high nibble first; e.g. 0x0A gives "0a"
     * and -1 gives "ff", because the & 0xF masks drop the sign extension of negative bytes.
     */
    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                .append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }

    /**
     * Returns a new instance on each call because MessageDigest is not thread-safe; the checked
     * exception is rethrown unchecked since every Java platform must support SHA-256.
     */
    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file)) {
            // Reads in 64 KiB chunks so large files are never held in memory; the loop ends when
            // read returns -1 at end of stream.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        return hex(digest.digest());
    }

    /** Loads the embedded public key (Base64 X.509 DER at /public.key, overridable via -Dlauncher.publicKey=file). */
    static PublicKey loadPublicKey() throws IOException {
        String text;
        // A non-empty path in this property replaces the bundled resource entirely; the file is
        // read as text and goes through the same decoding.
        String override = System.getProperty("launcher.publicKey");
        if (override != null && !override.isEmpty()) {
            text = Files.readString(Path.of(override));
        } else {
            try (InputStream in = Crypto.class.getResourceAsStream("/public.key")) {
                if (in == null)
                    throw new IOException("Launcher nie zawiera klucza publicznego (public.key).");
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        try {
            // The MIME decoder skips line breaks and other non-Base64 characters, so a wrapped key
            // body still decodes; any decoding or key-parsing failure is rethrown as IOException.
            byte[] der = Base64.getMimeDecoder().decode(text.trim());
            KeyFactory factory = KeyFactory.getInstance("Ed25519");
            return factory.generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IOException("Nieprawidłowy klucz publiczny: " + e.getMessage(), e);
        }
    }

    /**
     * Every failure, such as a wrong key type, a malformed signature or a missing algorithm,
     * yields false instead of an exception, so callers see it as a rejected signature.
     */
    static boolean verify(byte[] message, byte[] signature, PublicKey key) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(message);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
