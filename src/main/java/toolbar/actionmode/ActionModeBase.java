/*
 * Abstract contextual action mode that holds a caller-supplied tag and a title-optional flag,
 * leaving title, subtitle, menu, custom view and lifecycle to subclasses. The nested
 * ActionModeCallback is how a mode reports creation, preparation, item clicks and destruction back
 * to its owner.
 */
package toolbar.actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionModeBase {

    /**
     * Opaque value for the owner; nothing in this class reads it.
     */
    private Object tag;
    private boolean titleOptional;
    
    public Object getTag() {
        return this.tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Subclasses may override this to push the flag to their view, as ToolbarActionMode does,
     * while isTitleOptional still reads this field.
     */
    public void setTitleOptional(boolean titleOptional) {
        this.titleOptional = titleOptional;
    }

    public boolean isTitleOptional() {
        return this.titleOptional;
    }

    public abstract void finish();

    public abstract View getCustomView();

    public abstract Menu getMenu();

    public abstract MenuInflater createMenuInflater();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public abstract void invalidate();

    public abstract boolean isUiFocusable();

    public abstract void setCustomView(View view);

    public abstract void setSubtitle(int resId);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setTitle(int resId);

    public abstract void setTitle(CharSequence title);

    /**
     * Each method receives the mode itself, so one callback can serve several modes.
     */
    public interface ActionModeCallback {

        boolean onActionItemClicked(ActionModeBase actionModeBase, MenuItem menuItem);

        boolean onCreateActionMode(ActionModeBase actionModeBase, Menu menu);

        void onDestroyActionMode(ActionModeBase actionModeBase);

        boolean onPrepareActionMode(ActionModeBase actionModeBase, Menu menu);
    }
}
