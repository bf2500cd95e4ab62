/*
 * Integer price helpers. They apply a clamped percentage discount, derive the percent saved
 * against a per-month base, and turn a price into a day count.
 */
package ru.nordelix.android;

final class AndroidCommerce {
  private AndroidCommerce() {}

  static int discountedPrice(int price, int percent) {
    // The percent is clamped to 0..100. For example, 299 at 15% gives 254.15, which rounds to 254,
    // and the floor is 1.
    double value = price * (100.0 - Math.max(0, Math.min(100, percent))) / 100.0;
    return Math.max(1, (int) Math.rint(value));
  }

  static int termDiscount(int fullPrice, int discountedPrice, int minMonths, int monthsCount) {
    if (fullPrice <= minMonths || minMonths <= 0 || monthsCount <= 0 || discountedPrice <= 0) return 0;
    // For example, 300 over 3 months is 100 a month, and 1000 for 12 months gives round(16.67) =
    // 17.
    return Math.max(0, (int) Math.round((1.0 - discountedPrice / (monthsCount * (fullPrice / (double) minMonths))) * 100.0));
  }

  static int customDays(int price, int discountedPrice, int monthsCount, int discountPercent) {
    if (price <= 0 || discountedPrice <= 0 || monthsCount <= 0 || discountPercent >= 100) return 0;
    long fullPrice = discountPercent > 0 ? (long) price * 100 / (100 - discountPercent) : price;
    long monthDays = 30;
    long days = Math.max(1, Math.max(1, monthsCount * fullPrice * monthDays / (discountedPrice * 10L)) * 10L / Math.max(10, monthsCount));
    return (int) days;
  }
}
