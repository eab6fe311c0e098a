package cat.playful.sounds.ui.components;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle of the toolbar with three states: the hamburger that opens the drawer, the arrow
 * that goes back, and the arrow that closes the open search view (the activity's back does it).
 */
public class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {
    public enum State {
        MENU,
        UP,
        ACTIONVIEW_UP
    }

    /**
     * Activity of the toolbar.
     */
    private final Activity activity;

    /**
     * Drawer, locked closed unless the state is MENU.
     */
    private final DrawerLayout drawerLayout;

    /**
     * Current state.
     */
    private State currentState = State.MENU;

    public CustomActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        setHomeAsUpIndicator(getDrawerArrowDrawable());
        setToolbarNavigationClickListener(view -> activity.onBackPressed());
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * Sets the state at once.
     */
    public void setCurrentState(State state) {
        currentState = state;
        boolean isMenu = state == State.MENU;
        setDrawerIndicatorEnabled(isMenu);
        drawerLayout.setDrawerLockMode(isMenu ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        syncState();
        getDrawerArrowDrawable().setProgress(isMenu ? 0f : 1f);
    }

    /**
     * Sets the state, turning the icon between hamburger and arrow.
     */
    public void animateToState(State state) {
        float from = getDrawerArrowDrawable().getProgress();
        setCurrentState(state);
        ValueAnimator animator = ValueAnimator.ofFloat(from, getDrawerArrowDrawable().getProgress());
        animator.addUpdateListener(animation -> getDrawerArrowDrawable().setProgress((float) animation.getAnimatedValue()));
        animator.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (currentState != State.MENU && item != null && item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
