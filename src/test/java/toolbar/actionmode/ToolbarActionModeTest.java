/*
 * Builds a ToolbarActionMode over an ActionBarContextView with a callback that logs events. With
 * true as the last constructor argument, it checks that the view's title is optional and the mode
 * is UI-focusable, and that a title set by resource id reads back as its string. It then checks
 * that a menu click reaches onActionItemClicked, invalidate calls onPrepareActionMode, and
 * finishing twice destroys only once.
 */
package toolbar.actionmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolbarActionModeTest {
    @Test
    public void modeShowsItsTextsRoutesMenuClicksAndFinishesOnce() {
        // The application context is wrapped in an AppCompat theme so the AppCompat view can
        // resolve its styled attributes.
        final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light);
        final ActionBarContextView contextView = new ActionBarContextView(context);
        final List<String> events = new ArrayList<>();
        final ActionModeBase.ActionModeCallback callback = new ActionModeBase.ActionModeCallback() {
            @Override
            public boolean onActionItemClicked(ActionModeBase mode, MenuItem item) {
                events.add("click " + item.getTitle());
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionModeBase mode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionModeBase mode) {
                events.add("destroy");
            }

            @Override
            public boolean onPrepareActionMode(ActionModeBase mode, Menu menu) {
                events.add("prepare");
                return true;
            }
        };
        final ToolbarActionMode mode = new ToolbarActionMode(context, contextView, callback, true);

        assertTrue(contextView.isTitleOptional());
        assertTrue(mode.isUiFocusable());
        mode.setTitle(android.R.string.ok);
        assertEquals(context.getString(android.R.string.ok), mode.getTitle());

        final MenuItem share = mode.getMenu().add("Share");
        ((MenuBuilder) mode.getMenu()).performItemAction(share, 0);
        // invalidate runs onPrepareActionMode again, which logs "prepare".
        mode.invalidate();
        mode.finish();
        // The second finish must do nothing; the list holds a single destroy.
        mode.finish();
        assertEquals(List.of("click Share", "prepare", "destroy"), events);
    }
}
