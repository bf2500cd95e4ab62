/*
 * Drives VpnTraffic with hand-made counter samples to pin down when it gives per-second rates and
 * when it falls back to UNKNOWN, then checks the thousand-based text form of a rate.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.junit.Test;

public class VpnTrafficTest {
    @Test
    public void ratesRestartOnANewSessionAGapOrAFallingCounter() {
        VpnTraffic traffic = new VpnTraffic();
        assertSame(VpnTraffic.Rates.UNKNOWN, traffic.sample(1, 1_000, new long[] {0, 0, 0, 0}));
        // Index 1 is sent and index 3 received: 50,000 and 10,000 bytes over the 500 ms between
        // samples give 100,000 and 20,000 per second.
        VpnTraffic.Rates rates = traffic.sample(1, 1_500, new long[] {0, 50_000, 0, 10_000});
        assertEquals(100_000, rates.sent);
        assertEquals(20_000, rates.received);
        // A sample only 100 ms after the last one hands back the same Rates object.
        assertSame(rates, traffic.sample(1, 1_600, new long[] {0, 90_000, 0, 90_000}));
        assertSame(VpnTraffic.Rates.UNKNOWN, traffic.sample(1, 2_000, new long[] {0, 10, 0, 10}));
        assertSame(VpnTraffic.Rates.UNKNOWN, traffic.sample(1, 8_000, new long[] {0, 20, 0, 20}));
        assertSame(VpnTraffic.Rates.UNKNOWN, traffic.sample(2, 9_000, new long[] {0, 30, 0, 30}));
        assertSame(VpnTraffic.Rates.UNKNOWN, traffic.sample(2, 10_000, new long[] {0, 40}));
    }

    @Test
    public void formatsRatesInUnitsOfAThousand() {
        // The US locale makes 1.5 print with a dot.
        Locale.setDefault(Locale.US);
        assertEquals("—", VpnTraffic.format(-1));
        assertEquals("999 Б/с", VpnTraffic.format(999));
        assertEquals("1.5 КБ/с", VpnTraffic.format(1_500));
        assertEquals("25 КБ/с", VpnTraffic.format(25_000));
        assertEquals("2.5 МБ/с", VpnTraffic.format(2_500_000));
    }
}
