/*
 * Holds one update release's metadata and decides whether it is published, newer than the
 * installed build, required, and allowed to download. It also provides the streaming copy that
 * enforces a size cap and a SHA-256 match, which the update manager uses for both downloaded and
 * staged files.
 */
package ru.nordelix.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class AppUpdateRelease {
    /**
     * 512 MiB, the cap applied both to reported download sizes and to copied bytes.
     */
    static final long MAX_APK_BYTES = 512L * 1024L * 1024L;

    final int versionCode, minimumVersionCode;
    final String versionName, downloadUrl, sha256, status, channel;

    AppUpdateRelease(int versionCode, int minimumVersionCode, String versionName,
            String downloadUrl, String sha256, String status, String channel) {
        this.versionCode = versionCode;
        this.minimumVersionCode = minimumVersionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        // Lowercasing keeps `identity` and the hex pattern check consistent; null becomes empty,
        // which later fails validation.
        this.sha256 = sha256 == null ? "" : sha256.toLowerCase(Locale.ROOT);
        this.status = status;
        this.channel = channel;
    }

    /**
     * Minimum version must lie in 1..versionCode; for example, minimum 24 with version 26
     * qualifies, while minimum 0 does not.
     */
    boolean isPublished() {
        return "published".equals(status)
                && ("beta".equals(channel) || "stable".equals(channel))
                && minimumVersionCode > 0 && minimumVersionCode <= versionCode;
    }

    boolean isAvailable(int installedVersionCode) {
        return isPublished() && versionCode > installedVersionCode;
    }

    /**
     * For example, minimum 24 with installed 23 is required, while installed 24 is not.
     */
    boolean isRequired(int installedVersionCode) {
        return isPublished() && minimumVersionCode > installedVersionCode;
    }

    void validateDownload() throws IOException {
        // The hash must be exactly 64 lowercase hex characters, which the constructor's
        // lowercasing allows for uppercase input.
        if (!isPublished() || !sha256.matches("[0-9a-f]{64}")) {
            throw new IOException("invalid_release_metadata");
        }
        try {
            URI uri = new URI(downloadUrl);
            // The URL must use HTTPS to one fixed host on the default port, with no user info or
            // fragment. Its raw path must be a single `.apk` name under `/downloads/` starting
            // with a letter or digit. The path must also be unchanged by normalization, which
            // rejects dot segments.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !"updates.example".equalsIgnoreCase(uri.getHost())
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || uri.getPath() == null
                    || !uri.getRawPath().matches("/downloads/"
                    + "[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")
                    || !uri.normalize().getPath().equals(uri.getPath())) {
                throw new IOException("untrusted_update_url");
            }
        } catch (URISyntaxException | NullPointerException error) {
            throw new IOException("untrusted_update_url", error);
        }
    }

    /**
     * Two releases with the same version, hash and URL are treated as the same download.
     */
    String identity() { return versionCode + ":" + sha256 + ":" + downloadUrl; }

    /**
     * Reads in 64 KiB chunks and fails once the running total exceeds `maxBytes`, before writing
     * that chunk. Empty input and a null or differing hash both fail. It returns the byte count.
     */
    static long copyVerified(InputStream input, OutputStream output, String expectedSha256,
            long maxBytes) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new IOException("sha256_unavailable", error); }
        byte[] buffer = new byte[65_536];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            total += read;
            if (total > maxBytes) throw new IOException("update_too_large");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (total == 0 || expectedSha256 == null
                || !actual.toString().equalsIgnoreCase(expectedSha256)) {
            throw new IOException("update_checksum_mismatch");
        }
        return total;
    }
}
