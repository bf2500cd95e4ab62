/*
 * Checks when AppUpdateRelease counts a release as published, available or required, which
 * download URLs validateDownload accepts, and the size and SHA-256 checks of copyVerified.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AppUpdateReleaseTest {
    /** The SHA-256 of "apk". */
    private static final String SHA = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04";

    private static AppUpdateRelease release(int minimum, String url, String status, String channel) {
        // Every release here is version 26 named 0.6.1; the hash is upper-cased, so passing checks
        // show the comparison ignores case.
        return new AppUpdateRelease(26, minimum, "0.6.1", url, SHA.toUpperCase(), status, channel);
    }

    private static String refusal(AppUpdateRelease release) {
        return assertThrows(IOException.class, release::validateDownload).getMessage();
    }

    @Test
    public void publishesOnlyConsistentBetaOrStableReleases() {
        String url = "https://updates.example/downloads/lunna-26.apk";
        // With minimum 21, build 25 may update but need not; minimum 26 makes the update required.
        assertTrue(release(21, url, "published", "stable").isAvailable(25));
        assertFalse(release(21, url, "published", "stable").isRequired(25));
        assertTrue(release(26, url, "published", "beta").isRequired(25));
        // A draft status, a nightly channel, a minimum of 0 and a minimum above the version 26
        // itself all fail isPublished.
        assertFalse(release(21, url, "draft", "beta").isPublished());
        assertFalse(release(21, url, "published", "nightly").isPublished());
        assertFalse(release(0, url, "published", "beta").isPublished());
        assertFalse(release(27, url, "published", "beta").isPublished());
        // Build 26 already has version 26, so the release is not offered.
        assertFalse(release(21, url, "published", "beta").isAvailable(26));
    }

    @Test
    public void downloadsOnlyFromTheUpdateHost() throws Exception {
        // An explicit default port 443 is accepted.
        release(21, "https://updates.example:443/downloads/lunna-26.apk", "published", "beta").validateDownload();
        for (String url : new String[] {null, "http://updates.example/downloads/a.apk",
                "https://updates.example.evil/downloads/a.apk", "https://updates.example:8443/downloads/a.apk",
                "https://u@updates.example/downloads/a.apk", "https://updates.example/downloads/a.zip",
                "https://updates.example/downloads/../a.apk", "https://updates.example/downloads/a.apk#x"}) {
            // The rejected cases are a missing URL, plain http, a host that only begins with the
            // update host, another port, user info, a non-apk file, a dot-dot segment and a
            // fragment; the URL is the assertion message, so a failing case names itself.
            assertEquals(url, "untrusted_update_url", refusal(release(21, url, "published", "beta")));
        }
        // A hash too short for SHA-256 is a metadata error rather than a URL error.
        assertEquals("invalid_release_metadata", refusal(new AppUpdateRelease(26, 21, "0.6.1",
                "https://updates.example/downloads/a.apk", "abc", "published", "beta")));
    }

    @Test
    public void copiesOnlyTheFileWithTheExpectedHash() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Returns the number of bytes copied, 3 here, when the size fits the limit and the hash
        // matches.
        assertEquals(3, AppUpdateRelease.copyVerified(new ByteArrayInputStream("apk".getBytes()), output,
                SHA.toUpperCase(), 3));
        assertEquals("apk", output.toString());
        // A limit of 2 against 3 input bytes fails with update_too_large; the lower-case hash is
        // accepted as well.
        assertEquals("update_too_large", assertThrows(IOException.class, () -> AppUpdateRelease.copyVerified(
                new ByteArrayInputStream("apk".getBytes()), new ByteArrayOutputStream(), SHA, 2)).getMessage());
        assertEquals("update_checksum_mismatch", assertThrows(IOException.class, () -> AppUpdateRelease.copyVerified(
                new ByteArrayInputStream("apx".getBytes()), new ByteArrayOutputStream(), SHA, 3)).getMessage());
        // Empty input is still hash-checked, and it fails.
        assertEquals("update_checksum_mismatch", assertThrows(IOException.class, () -> AppUpdateRelease.copyVerified(
                new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), SHA, 3)).getMessage());
    }
}
