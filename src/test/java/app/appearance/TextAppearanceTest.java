/*
 * Reads the Material headline1 text appearance from a themed context with
 * TypedArrayUtils.readTextAppearance, then applies it to a TextPaint with updateDrawState. It
 * checks the paint's size, letter spacing, colour, boldness and typeface, and that the font
 * callback fired once with a font resolved synchronously.
 */
package app.appearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.resources.TextAppearanceFontCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextAppearanceTest {
    /**
     * The Material Light theme supplies textAppearanceHeadline1, so the attribute resolves to a
     * style.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light);

    @Test
    public void styleIsReadAndDrawnIntoThePaintWithASynchronousFont() {
        final TypedArray attrs = context.obtainStyledAttributes(
                new int[] {com.google.android.material.R.attr.textAppearanceHeadline1});
        final TextAppearance appearance = TypedArrayUtils.readTextAppearance(context, attrs, 0);
        // Recycling before updateDrawState shows the appearance works without the TypedArray it
        // was read from.
        attrs.recycle();
        assertEquals("sans-serif-light", appearance.fontFamily);
        assertTrue(appearance.hasLetterSpacing);

        final List<Object> retrieved = new ArrayList<>();
        final TextPaint paint = new TextPaint();
        appearance.updateDrawState(context, paint, new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
                retrieved.add(typeface);
                retrieved.add(fontResolvedSynchronously);
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
                retrieved.add(reason);
            }
        });

        // 96sp converted to pixels with the test display's metrics.
        final float expectedSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 96,
                context.getResources().getDisplayMetrics());
        assertEquals(expectedSize, paint.getTextSize(), 0.01f);
        // Letter spacing in ems; the paint takes it from the appearance because hasLetterSpacing
        // is set.
        assertEquals(-0.015625f, paint.getLetterSpacing(), 1e-6f);
        assertEquals(appearance.textColor.getDefaultColor(), paint.getColor());
        assertFalse(paint.isFakeBoldText());
        assertSame(appearance.getTypeface(), paint.getTypeface());
        // One onFontRetrieved call adds two entries; a failure would add a single int reason
        // instead.
        assertEquals(2, retrieved.size());
        assertSame(paint.getTypeface(), retrieved.get(0));
        assertEquals(Boolean.TRUE, retrieved.get(1));
    }
}
