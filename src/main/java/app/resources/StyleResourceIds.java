/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.resources;

/**
 * Resource ID.
 */

public final class StyleResourceIds
{
    public static final int valueOne = 0x7f0c001c;
}
