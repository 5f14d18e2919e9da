/*
 * Holds three integer resource identifiers as compile-time constants that are inlined into calling
 * code.
 */
package app.resources;

/**
 * Resource IDs.
 */

public final class IntResourceIds
{
    public static final int valueOne = 0x7f05001e;
    public static final int valueTwo = 0x7f05001f;

    public static final int valueThree = 0x7f050020;
}
