/*
 * Re-exports the generated R.styleable entries under TextAppearance_* names, so code written
 * against those names reads the app's attribute set. Each int[] is the attribute array to pass to
 * obtainStyledAttributes, and each int is an index into the TypedArray that call returns.
 */
package styles;

import com.alvavan.globalstockandrewards.R;

/**
 * The text appearance attributes (values/attrs_appearance.xml) under the names TextAppearance reads.
 */
public final class Styleable {
    public static final int[] TextAppearance = R.styleable.AppearanceTextAppearance;
    public static final int TextAppearance_textSize = R.styleable.AppearanceTextAppearance_android_textSize;
    public static final int TextAppearance_textColor = R.styleable.AppearanceTextAppearance_android_textColor;
    public static final int TextAppearance_textColorHint = R.styleable.AppearanceTextAppearance_android_textColorHint;
    public static final int TextAppearance_textColorHighlight = R.styleable.AppearanceTextAppearance_android_textColorHighlight;
    public static final int TextAppearance_textStyle = R.styleable.AppearanceTextAppearance_android_textStyle;
    public static final int TextAppearance_typeface = R.styleable.AppearanceTextAppearance_android_typeface;
    public static final int TextAppearance_fontFamily = R.styleable.AppearanceTextAppearance_fontFamily;
    /**
     * Both fontFamily entries exist: this one is the platform android:fontFamily, and the one
     * above is the app's own attribute.
     */
    public static final int TextAppearance_android_fontFamily = R.styleable.AppearanceTextAppearance_android_fontFamily;
    public static final int TextAppearance_textAllCaps = R.styleable.AppearanceTextAppearance_textAllCaps;
    public static final int TextAppearance_shadowColor = R.styleable.AppearanceTextAppearance_android_shadowColor;
    public static final int TextAppearance_shadowDx = R.styleable.AppearanceTextAppearance_android_shadowDx;
    public static final int TextAppearance_shadowDy = R.styleable.AppearanceTextAppearance_android_shadowDy;
    public static final int TextAppearance_shadowRadius = R.styleable.AppearanceTextAppearance_android_shadowRadius;
    public static final int[] MaterialTextAppearance = R.styleable.AppearanceMaterialTextAppearance;
    /**
     * Index into a TypedArray obtained with MaterialTextAppearance, not with TextAppearance; the
     * two arrays are separate.
     */
    public static final int MaterialTextAppearance_letterSpacing = R.styleable.AppearanceMaterialTextAppearance_android_letterSpacing;

    private Styleable() {
    }
}
