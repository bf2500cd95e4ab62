/*
 * Holds the active subscription URL with a generation counter that begin and end both advance, so
 * work started under an older generation fails matches and cannot verify. verify stamps the time
 * only for the current generation and URL.
 */
package ru.nordelix.android;

/** Tracks the active subscription and whether its last verification has become too old. */
final class SubscriptionLease {
    static final long MAX_VERIFICATION_AGE_MS = 90L * 1_000L;

    private long generation;
    private String url = "";
    private long verifiedAtMs = -1;

    synchronized long begin(String subscriptionURL) {
        generation++;
        url = subscriptionURL;
        verifiedAtMs = -1;
        return generation;
    }

    synchronized void end() {
        generation++;
        url = "";
        verifiedAtMs = -1;
    }

    synchronized boolean matches(long candidate, String subscriptionURL) {
        return generation == candidate && !url.isEmpty() && url.equals(subscriptionURL);
    }

    synchronized boolean verify(long candidate, String subscriptionURL, long nowMs) {
        if (!matches(candidate, subscriptionURL)) return false;
        verifiedAtMs = nowMs;
        return true;
    }

    synchronized boolean expired(long nowMs) {
        // Before the first verify, or after end, this is never true; the stamp expires once it is
        // 90,000 ms old.
        return !url.isEmpty() && verifiedAtMs >= 0
                && nowMs - verifiedAtMs >= MAX_VERIFICATION_AGE_MS;
    }
}
