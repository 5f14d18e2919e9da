/*
 * Checks that SavedState's map of named Bundles survives writeToParcel and
 * CREATOR.createFromParcel, keeping both entries, their values, and the EMPTY_STATE super state.
 */
package savedstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;
import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    @Test
    public void namedBundlesSurviveTheParcel() {
        final SavedState state = new SavedState(AbsSavedState.EMPTY_STATE);
        final Bundle first = new Bundle();
        first.putString("query", "alpha");
        final Bundle second = new Bundle();
        second.putInt("scroll", 42);
        state.states.put("search", first);
        state.states.put("list", second);

        final Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The read must start from the beginning; without the rewind it would begin after the
        // written data.
        parcel.setDataPosition(0);
        final SavedState restored = SavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, restored.states.size());
        assertEquals("alpha", restored.states.get("search").getString("query"));
        assertEquals(42, restored.states.get("list").getInt("scroll"));
        // assertSame, not equals: the restored super state must be the EMPTY_STATE instance
        // itself.
        assertSame(AbsSavedState.EMPTY_STATE, restored.getSuperState());
    }
}
