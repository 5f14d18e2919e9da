/*
 * Holds four integer resource identifiers as compile-time constants, which the compiler inlines
 * into code that reads them.
 */
package app.resources;

/**
 * Resource IDs.
 */

public final class ColorResourceIds {
    public static final int valueOne = 0x7f0900b4;
    public static final int valueTwo = 0x7f0900b5;
    public static final int valueThree = 0x7f0900b6;
    public static final int valueFour = 0x7f0900b7;
}
