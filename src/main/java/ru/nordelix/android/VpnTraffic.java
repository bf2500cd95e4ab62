/*
 * Converts cumulative per-session byte totals into bytes-per-second rates and formats them with
 * Cyrillic units. sample keeps the last session, time and totals as a baseline for the next
 * reading. reset, or any invalid reading, clears that state so the next sample yields UNKNOWN.
 */
package ru.nordelix.android;

import java.util.Locale;

/** Turns growing Android VPN counters into bounded display rates. */
final class VpnTraffic {
    static final class Rates {
        static final Rates UNKNOWN = new Rates(-1, -1);
        final long received;
        final long sent;
        Rates(long received, long sent) {
            this.received = received;
            this.sent = sent;
        }
    }

    private long session = -1;
    private long at = -1;
    private long received;
    private long sent;
    private Rates rates = Rates.UNKNOWN;

    void reset() {
        session = -1;
        at = -1;
        rates = Rates.UNKNOWN;
    }

    /**
     * Reads totals[3] as received and totals[1] as sent. 50,000 more received bytes 1,000 ms after
     * the last sample give 50,000 per second. A gap under 250 ms returns the previous rates
     * without moving the baseline, while a new session, a gap over 5 s or a falling counter gives
     * UNKNOWN and rebases.
     */
    Rates sample(long sessionID, long nowMs, long[] totals) {
        if (totals == null || totals.length != 4 || totals[1] < 0
                || totals[3] < 0 || nowMs < 0) {
            reset();
            return Rates.UNKNOWN;
        }
        long elapsed = nowMs - at;
        if (session != sessionID || at < 0 || elapsed <= 0 || elapsed > 5_000
                || totals[3] < received || totals[1] < sent) {
            rates = Rates.UNKNOWN;
        } else if (elapsed < 250) {
            return rates;
        } else {
            double scale = 1_000d / elapsed;
            rates = new Rates((long) ((totals[3] - received) * scale),
                    (long) ((totals[1] - sent) * scale));
        }
        session = sessionID;
        at = nowMs;
        received = totals[3];
        sent = totals[1];
        return rates;
    }

    static String format(long bytesPerSecond) {
        if (bytesPerSecond < 0) return "—";
        if (bytesPerSecond < 1_000) return bytesPerSecond + " Б/с";
        double value = bytesPerSecond;
        String[] units = {"КБ/с", "МБ/с", "ГБ/с", "ТБ/с", "ПБ/с", "ЭБ/с"};
        int unit = -1;
        // Divides by 1,000 at least once, stopping at the last unit; 1,500,000 becomes 1.5 МБ/с,
        // and values under 10 keep one decimal.
        do { value /= 1_000; unit++; } while (value >= 1_000 && unit < units.length - 1);
        String pattern = value < 10 ? "%.1f %s" : "%.0f %s";
        return String.format(Locale.getDefault(), pattern, value, units[unit]);
    }
}
