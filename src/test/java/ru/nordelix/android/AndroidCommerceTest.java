/*
 * Checks AndroidCommerce's price, term-discount and custom-day helpers on fixed numbers, including
 * out-of-range percentages and zero inputs.
 */
package ru.nordelix.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AndroidCommerceTest {
    @Test
    public void discountsPricesTermsAndCustomDays() {
        // Read as a percentage, 15 off 299 gives 254.15, and 254 is expected; a negative
        // percentage leaves the price as it is, and 150 percent still leaves 1.
        assertEquals(254, AndroidCommerce.discountedPrice(299, 15));
        assertEquals(299, AndroidCommerce.discountedPrice(299, -5));
        assertEquals(1, AndroidCommerce.discountedPrice(299, 150));

        assertEquals(10, AndroidCommerce.termDiscount(300, 810, 1, 3));
        assertEquals(0, AndroidCommerce.termDiscount(300, 1_000, 1, 3));
        assertEquals(0, AndroidCommerce.termDiscount(300, 810, 0, 3));

        assertEquals(3, AndroidCommerce.customDays(100, 270, 3, 0));
        assertEquals(12, AndroidCommerce.customDays(100, 300, 6, 50));
        assertEquals(0, AndroidCommerce.customDays(100, 270, 3, 100));
    }
}
