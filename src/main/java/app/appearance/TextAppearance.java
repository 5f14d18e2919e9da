/*
 * Reads the text attributes of one style resource into fields once, in the constructor, and later
 * applies them to a TextPaint. Typeface lookup shares the cached typeface and the fontResolved
 * flag. ensureTypeface builds a fallback from the family name or typeface attribute, and
 * loadTypeface tries the font resource synchronously. fetchFont falls back to an asynchronous
 * ResourcesCompat request reported through a TextAppearanceFontCallback. updateDrawState goes
 * through applyFont, which either applies the font at once or applies the fallback first and swaps
 * in the fetched font when it arrives.
 */
package app.appearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

import com.google.android.material.resources.TextAppearanceConfig;
import com.google.android.material.resources.TextAppearanceFontCallback;

import styles.Styleable;

/**
 * Text appearance attributes read from a style resource, applied to a {@link TextPaint}.
 */
public class TextAppearance {
    private static final String TAG = "TextAppearance";
    /**
     * Resource id from the font family attribute, or 0 when that attribute is absent or holds a
     * plain family name; 0 makes fetchFont treat the font as resolved without requesting anything.
     */
    private final int fontId;
    /**
     * Becomes true once a load attempt has finished, whether or not it succeeded; from then on
     * loadTypeface returns the cached typeface and fetchFont reports it synchronously instead of
     * retrying.
     */
    private boolean fontResolved = false;

    public final int textStyle;
    /**
     * Pixels from getDimension, 0 when unset; the only public field that is not final, and
     * applyTypeface reads it on every call, so a change takes effect on the next apply.
     */
    public float textSize;
    public final String fontFamily;
    public final ColorStateList textColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final ColorStateList shadowColor;
    public final boolean hasLetterSpacing;
    public final float letterSpacing;
    /**
     * Mapped in ensureTypeface as 1 sans, 2 serif, 3 monospace, anything else the default family;
     * when the attribute is absent the default Typeface.BOLD, whose value is 1, selects the sans
     * case.
     */
    public final int typefaceValue;

    /**
     * Cached result of font resolution, null until ensureTypeface or loadTypeface runs; an
     * asynchronous retrieval in fetchFont overwrites it.
     */
    private Typeface typeface;

    public TextAppearance(Context context, int id) {
        final TypedArray appearance =
                context.obtainStyledAttributes(id,
                        Styleable.TextAppearance);

        textSize =
                appearance.getDimension(
                        Styleable.TextAppearance_textSize, 0);
        textColor =
                TypedArrayUtils.readColorStateList(
                        context, appearance, Styleable.TextAppearance_textColor);
        // Read but not kept.
        TypedArrayUtils.readColorStateList(
                context, appearance, Styleable.TextAppearance_textColorHint);
        // Read but not kept.
        TypedArrayUtils.readColorStateList(
                context, appearance, Styleable.TextAppearance_textColorHighlight);
        textStyle =
                appearance.getInt(Styleable.TextAppearance_textStyle, Typeface.NORMAL);

        typefaceValue =
                appearance.getInt(Styleable.TextAppearance_typeface, Typeface.BOLD);

        // The app fontFamily attribute wins when set, otherwise the android:fontFamily index is
        // used, so the resource id and the string below come from the same attribute.
        final int fontFamilyId = TypedArrayUtils.getIndexIfPresent(appearance,
                Styleable.TextAppearance_fontFamily, Styleable.TextAppearance_android_fontFamily);

        fontId = appearance.getResourceId(fontFamilyId, 0);
        fontFamily = appearance.getString(fontFamilyId);
        appearance.getBoolean(Styleable.TextAppearance_textAllCaps, false);

        shadowColor =
                TypedArrayUtils.readColorStateList(
                        context,
                        appearance,
                        Styleable.TextAppearance_shadowColor);
        shadowDx =
                appearance.getFloat(Styleable.TextAppearance_shadowDx, 0);
        shadowDy =
                appearance.getFloat(Styleable.TextAppearance_shadowDy, 0);
        shadowRadius =
                appearance.getFloat(Styleable.TextAppearance_shadowRadius, 0);
        appearance.recycle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedArray androidAppearance =
                    context.obtainStyledAttributes(id,
                            Styleable.MaterialTextAppearance);
            // hasValue separates an unset attribute from an explicit 0, so applyTypeface leaves
            // the paint's spacing alone when the style says nothing.
            hasLetterSpacing =
                    androidAppearance.hasValue(
                            Styleable.MaterialTextAppearance_letterSpacing);
            letterSpacing =
                    androidAppearance.getFloat(
                            Styleable.MaterialTextAppearance_letterSpacing,
                            0);
            androidAppearance.recycle();
        } else {
            hasLetterSpacing = false;
            letterSpacing = 0;
        }
    }

    /**
     * Fills typeface only while it is null, first from the family name with textStyle and then
     * from typefaceValue, so a typeface already loaded from a resource is kept.
     */
    private void ensureTypeface() {
        if (typeface == null) {
            // Try and create a Typeface from the given fontFamily + textStyle
            if (fontFamily != null) {
                typeface = Typeface.create(fontFamily, textStyle);
            }
        }

        if (typeface == null) {
            // If we still don't have one, try and create a Typeface for the given
            // typeface value
            switch (typefaceValue) {
                case 1: // sans
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2: // serif
                    typeface = Typeface.SERIF;
                    break;
                case 3: // monospace
                    typeface = Typeface.MONOSPACE;
                    break;
                default: typeface = Typeface.DEFAULT;
            }
            // The chosen base family is merged with textStyle, e.g. typefaceValue 3 with textStyle
            // BOLD gives a bold monospace typeface.
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    /**
     * Returns true if the current font is present on the device
     * */
    private boolean isFontAvailable(Context context) {
        // True when the config asks for synchronous font loading, or when a nonzero fontId is
        // already in the ResourcesCompat cache; applyFont and fetchFont use it to pick the
        // synchronous or the callback path.
        boolean platformAvailable = TextAppearanceConfig.shouldLoadFontSynchronously();
        return platformAvailable || (fontId != 0 ? ResourcesCompat.getCachedFont(context, fontId) : null) != null;
    }

    public Typeface getTypeface() {
        ensureTypeface();

        return typeface;
    }

    /**
     * On the first call tries the font resource, merges it with textStyle, and falls back to
     * ensureTypeface if that gave nothing; load errors are swallowed, and since fontResolved is
     * set either way, later calls return the cached typeface without retrying.
     */
    public Typeface loadTypeface(Context context) {
        //no need to create new typeface object, just return early
        if (fontResolved) {
            return typeface;
        }

        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontId);
                if (typeface != null) {
                    // If we loaded a Typeface for the base family, merge it with the textStyle,
                    // and assign the result
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException|Resources.NotFoundException e) {
                // ignored
            } catch (Exception e) {
                Log.d(TAG, "Error loading font " + fontFamily, e);
            }
        }

        //try get typeface if it reaches here
        ensureTypeface();
        fontResolved = true;

        return typeface;
    }

    /** Applies the current Typeface, then fetches the font and applies it when retrieved. */
    public void applyFontWithCallback(
            final Context context,
            final TextPaint paint,
            final TextAppearanceFontCallback callback) {

        // The fallback is applied first so the paint has a usable typeface while the fetch is
        // pending; on failure it stays in place.
        applyTypeface(paint, getTypeface());

        fetchFont(context, new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrievalFailed(int reason) {
                callback.onFontRetrievalFailed(reason);
            }

            @Override
            public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
                applyTypeface(paint,
                        typeface);

                callback.onFontRetrieved(typeface, fontResolvedSynchronously);
            }
        });
    }

    /**
     * Resolves synchronously when possible and reports with fontResolvedSynchronously true;
     * otherwise requests the font resource and reports from the ResourcesCompat callback with
     * false. Every outcome, including exceptions from the request, sets fontResolved before the
     * callback, so a later call reports the cached typeface at once.
     */
    public void fetchFont(
            final Context context,
            final TextAppearanceFontCallback callback) {

        if (isFontAvailable(context)) {
            loadTypeface(context);
        } else {
            ensureTypeface();
        }

        if (fontId == 0) {
            fontResolved = true;
        }

        if (fontResolved) {
            callback.onFontRetrieved(typeface, true);
            return;
        }

        try {
            ResourcesCompat.getFont(
                    context,
                    fontId,
                    new ResourcesCompat.FontCallback() {
                        @Override
                        public void onFontRetrievalFailed(int reason) {
                            fontResolved = true;
                            callback.onFontRetrievalFailed(reason);
                        }

                        @Override
                        public void onFontRetrieved(final Typeface font) {
                            // If we loaded a Typeface for the base family, merge it with the textStyle,
                            // and assign the result
                            typeface = Typeface.create(font, textStyle);
                            fontResolved = true;
                            callback.onFontRetrieved(typeface, false);
                        }
                    },
                    null);
        } catch (Resources.NotFoundException e) {
            // A missing resource is reported as FAIL_REASON_FONT_NOT_FOUND, any other error below
            // as FAIL_REASON_FONT_LOAD_ERROR.
            fontResolved = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception e) {
            Log.d(TAG, "Error loading font " + fontFamily, e);
            fontResolved = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }


    }

    /**
     * Updates {@link TextPaint} to the text appearance specified in given TextAppearance.
     */
    public void updateDrawState(
            Context context,
            TextPaint textPaint,
            TextAppearanceFontCallback callback) {

        applyFont(context, textPaint, callback);

        // The color is picked for the paint's current drawableState, using the list's default
        // color when no state matches, and black when the style has no text color.
        textPaint.setColor(
                textColor != null
                        ? textColor.getColorForState(textPaint.drawableState,
                        textColor.getDefaultColor())
                        : Color.BLACK);

        textPaint.setShadowLayer(
                shadowRadius,
                shadowDx,
                shadowDy,
                (shadowColor != null)
                        ? shadowColor.getColorForState(textPaint.drawableState,
                        shadowColor.getDefaultColor())
                        : Color.TRANSPARENT);
    }

    /**
     * Applies {@code this} {@link TextAppearance} to the given {@link TextPaint}.
     */
    public void applyFont(
            final Context context,
            final TextPaint textPaint,
            final TextAppearanceFontCallback callback) {

        // A font that can be had at once is loaded and applied directly; otherwise the fallback is
        // applied and the fetched font replaces it later through the callback.
        if (isFontAvailable(context)) {
            applyTypeface(textPaint, loadTypeface(context));
        } else {
            applyFontWithCallback(context, textPaint, callback);
        }
    }

    public void applyTypeface(final TextPaint tp, final Typeface typeface) {
        tp.setTypeface(typeface);

        // Now update tp.textSkewX and tp.setFakeBoldText() since the Typeface may not be the
        // style that has been requested. i.e. we may have asked for BOLD, but gotten a
        // BOLD_ITALIC typeface (since the font family only has one bold font).
        final int need = textStyle & ~typeface.getStyle();
        // need holds the requested style bits the typeface lacks; e.g. textStyle BOLD_ITALIC (3)
        // with a typeface of style BOLD (1) gives need 2, so fake bold stays off and a -0.25 skew
        // emulates italic.
        tp.setFakeBoldText((need & Typeface.BOLD) != 0);
        tp.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0f);
        tp.setTextSize(textSize);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasLetterSpacing) {
            tp.setLetterSpacing(letterSpacing);
        }
    }
}
