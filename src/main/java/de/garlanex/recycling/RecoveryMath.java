/*
 * Converts a cost into whole output items, scaled by percent and remaining durability, and returns
 * the fractional leftover for the next call to pass back as carried.
 */
package de.garlanex.recycling;

/** Splits recipe costs into output items and material fragments. */
public final class RecoveryMath {
    private RecoveryMath() {}

    public record Result(int items, double remainder) {}

    public static Result recover(double cost, int percent, int maxDamage, int damage, double carried) {
        if (!Double.isFinite(cost) || cost < 0 || !Double.isFinite(carried) || carried < 0 || carried >= 1) throw new IllegalArgumentException();
        double condition = maxDamage > 0 ? Math.max(0, Math.min(1, 1 - (double) Math.max(0, damage) / maxDamage)) : 1;
        // E.g. cost 3, percent 50, 20 of 100 damage and carried 0.5: 3*0.5*0.8 + 0.5 = 1.7, so 1
        // item with about 0.7 left.
        double value = cost * Math.max(0, Math.min(100, percent)) / 100 * condition + carried;
        // Keep values just below an integer boundary from rounding downward.
        int items = (int) Math.floor(value + 1.0E-10);
        return new Result(items, Math.max(0, value - items));
    }
}
