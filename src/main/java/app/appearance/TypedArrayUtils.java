package app.appearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

public class TypedArrayUtils {

    /**
     * Lookup order: a resource id resolved through AppCompatResources, then a single color on API 15
     * and below, then the array's own list. Returns null when the attribute is absent.
     */
    public static ColorStateList readColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        if (Build.VERSION.SDK_INT <= 15) {
            // On API 15 and below, fall back to a single color.
            final int baseColor = a.getColor(index, -1);
            // -1 doubles as the "no value" marker, and as a color int it is opaque white
            // (0xFFFFFFFF), so a literal white falls through to getColorStateList.
            if (baseColor != -1) {
                return ColorStateList.valueOf(baseColor);
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * Same order of fallbacks as the TypedArray overload: themed resource id first, then a single
     * color on API 15 and below, then getColorStateList.
     */
    public static ColorStateList readColorStateList(Context context, TintTypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        if (Build.VERSION.SDK_INT <= 15) {
            // On API 15 and below, fall back to a single color.
            final int baseColor = a.getColor(index, -1);
            if (baseColor != -1) {
                return ColorStateList.valueOf(baseColor);
            }
        }
        return a.getColorStateList(index);
    }

    /**
     * @return the dimension in pixels, resolving a theme attribute reference if needed
     */
    public static int readDimensionPixelSize(Context context, TypedArray a, int index, int defaultDimension) {
        final TypedValue value = new TypedValue();
        if (a.getValue(index, value)) {
            // A theme attribute reference can't be read as a dimension from this array, so it is
            // resolved against the context's theme instead.
            if (value.type == TypedValue.TYPE_ATTRIBUTE) {
                // Resolve the nested attribute data to its dimension
                int[] attributes = { value.data };
                // Single-entry array, so the resolved value sits at index 0 of nestedA.
                TypedArray nestedA = context.getTheme().obtainStyledAttributes(attributes );
                defaultDimension = nestedA.getDimensionPixelSize(0, defaultDimension);
                // The nested array is read before recycling and is never touched afterwards.
                nestedA.recycle();
            } else {
                defaultDimension = a.getDimensionPixelSize(index, defaultDimension);
            }
        } else {
            // With no value at all, this returns defaultDimension unchanged.
            defaultDimension = a.getDimensionPixelSize(index, defaultDimension);
        }
        return defaultDimension;
    }

    public static Drawable readDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            final int resourceId = a.getResourceId(index, 0);
            if (resourceId != 0) {
                final Drawable value = AppCompatResources.getDrawable(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        return a.getDrawable(index);
    }


    /**
     * Lets an app-namespaced attribute win over its fallback when both are declared.
     */
    static int getIndexIfPresent(TypedArray a, int index, int defaultIndex) {
        return a.hasValue(index) ? index : defaultIndex;
    }

    /**
     * Returns null when the attribute is missing or isn't a resource reference. The style itself
     * is read eagerly by the TextAppearance constructor.
     */
    public static TextAppearance readTextAppearance(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int textAppearanceId = a.getResourceId(index, 0);
            if (textAppearanceId != 0) {
                return new TextAppearance(context, textAppearanceId);
            }
        }
        return null;
    }


    public static boolean isLargeFontScale(Context context) {
        // FontScale >= 1.3 is "large"
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Checks if the font scale is largest
     * @param context context for determining the value of the font scale
     * @return true if the font scale is largest, false otherwise
     */
    public static boolean isLargestFontScale(Context context) {
        // FontScale >= 2.0 is "largest"
        return context.getResources().getConfiguration().fontScale >= 2f;
    }
}
