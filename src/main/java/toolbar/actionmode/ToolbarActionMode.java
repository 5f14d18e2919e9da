/*
 * Action mode drawn inside an appcompat ActionBarContextView: title, subtitle, custom view and the
 * title-optional flag are forwarded to that view, and a MenuBuilder created here holds the mode's
 * menu. Menu selections arrive through the MenuBuilder.Callback methods and are passed to the
 * ActionModeCallback, which is also asked to prepare the menu on invalidate and is told about
 * finish at most once.
 */
package toolbar.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ToolbarActionMode extends ActionModeBase implements MenuBuilder.Callback {
    private ActionModeCallback callback;
    private Context context;
    private ActionBarContextView contextView;
    private boolean finished;
    private WeakReference<View> customViewRef;
    private MenuBuilder menu;

    public ToolbarActionMode(Context context, ActionBarContextView contextView, ActionModeCallback actionModeCallback, boolean isTitleOptional) {
        this.context = context;
        this.contextView = contextView;
        this.callback = actionModeCallback;
        // The menu uses the context view's context so its items are themed like the bar, and items
        // show as actions when there is room.
        this.menu = new MenuBuilder(contextView.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Registering this as the menu callback is what routes item selections to
        // onMenuItemSelected and the callback.
        this.menu.setCallback(this);
        // Called after contextView is assigned because the override writes the flag through to the
        // view.
        setTitleOptional(isTitleOptional);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
        return this.callback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // The menu is re-prepared before the overflow opens so it shows current items.
        invalidate();
        this.contextView.showOverflowMenu();
    }

    @Override
    public void setTitleOptional(boolean optional) {
        super.setTitleOptional(optional);
        this.contextView.setTitleOptional(optional);
    }

    @Override
    public void finish() {
        // The finished flag makes repeated finish calls no-ops, so onDestroyActionMode runs only
        // once.
        if (!this.finished) {
            this.finished = true;
            this.contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            this.callback.onDestroyActionMode(this);
        }
    }

    @Override
    public View getCustomView() {
        // Only a weak reference is kept, so this can return null after the view has been
        // garbage-collected.
        return this.customViewRef != null ? this.customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater createMenuInflater() {
        return new SupportMenuInflater(this.contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.contextView.getTitle();
    }

    @Override
    public void invalidate() {
        this.callback.onPrepareActionMode(this, this.menu);

    }

    @Override
    public boolean isUiFocusable() {

        // Reports the context view's title-optional flag rather than any separate focus state.
        return this.contextView.isTitleOptional();
    }

    @Override
    public void setCustomView(View view) {
        this.contextView.setCustomView(view);
        this.customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int subtitleId) {
        // Resource ids are resolved with the constructor's context, not the context view's.
        setSubtitle(this.context.getString(subtitleId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(this.context.getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.contextView.setTitle(title);
    }
}
