/*
 * Robolectric tests of the home-screen sound widget and of the screen that configures it. Widgets
 * are created through the shadow AppWidgetManager. A widget's sound id is kept in the
 * "widgets_sound" preferences under appwidget_<id>_sound_id. widgetShowing writes that key before
 * calling onUpdate, the configuration screen writes it on a choice, and onDeleted clears it.
 * Playing is checked through SoundsPlayer and the sticky snackbar event on the default EventBus.
 * Play counts are read back from the database's sound DAO.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.events.EventShowHideSnackbar;
import cat.playful.sounds.ui.activities.SelectForWidgetActivity;
import cat.playful.sounds.ui.widgets.SoundWidget;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WidgetTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Mode 0 is MODE_PRIVATE. This is the same file that SoundWidget and the configuration screen
     * use.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("widgets_sound", 0);

    private static void assertPlaying(String soundId) {
        assertTrue(SoundsPlayer.isPlaying());
        // The sticky event is kept after posting, so it still names the sound that the last play
        // started.
        assertEquals(soundId, EventBus.getDefault().getStickyEvent(EventShowHideSnackbar.class).getSound().getId());
    }

    private static long plays(String soundId) {
        // load returns null for an unknown id, so this is only called with sounds that exist.
        return DatabaseHelper.getHelper().getDaoSession().getSoundDao().load(soundId).getNumberOfPlays();
    }

    private int widgetShowing(String soundId) {
        // Registers a widget of this provider with the layout and returns its new id. Nothing is
        // written for it yet.
        int id = shadowOf(manager).createWidget(SoundWidget.class, R.layout.widget_sound);
        // commit writes synchronously, so the onUpdate call on the next line already reads the
        // sound id.
        prefs.edit().putString("appwidget_" + id + "_sound_id", soundId).commit();
        // Calls onUpdate directly, as the system does on an update broadcast for these ids.
        new SoundWidget().onUpdate(app, manager, new int[]{id});
        return id;
    }

    private View widgetView(int id, int viewId) {
        // The view the shadow manager holds after the widget's last update.
        return shadowOf(manager).getViewFor(id).findViewById(viewId);
    }

    @Test
    public void choosingASoundPreviewsItThenSetsUpTheWidget() {
        int id = shadowOf(manager).createWidget(SoundWidget.class, R.layout.widget_sound);
        // The widget id extra is required: without it the screen finishes at once, as the second
        // test shows.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        SelectForWidgetActivity activity = Robolectric.buildActivity(SelectForWidgetActivity.class, configure).setup().visible().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        RecyclerView all = pager.getChildAt(0).findViewById(R.id.sounds_recycler_view);
        // The first page of the pager lists every sound, five in the test data.
        assertEquals(5, all.getAdapter().getItemCount());

        // Position 3 is the sad trombone, whose row has a play button for a preview.
        View sadTrombone = all.findViewHolderForAdapterPosition(3).itemView;
        ImageView play = sadTrombone.findViewById(R.id.sound_button_menu);
        assertEquals(R.drawable.ic_vector_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The preview plays the sound but must not choose it, so the screen stays open.
        play.performClick();
        idle();
        assertPlaying("sad_trombone");
        assertFalse(activity.isFinishing());

        // Tapping the row itself is what chooses the sound for the widget.
        sadTrombone.performClick();
        idle();
        assertEquals("sad_trombone", prefs.getString("appwidget_" + id + "_sound_id", null));
        assertEquals("Sad trombone", ((TextView) widgetView(id, R.id.widget_sound_button_text)).getText().toString());
        assertEquals(View.VISIBLE, widgetView(id, R.id.widget_root_main_layout).getVisibility());
        // A configuration screen must return RESULT_OK with the widget id, or the home screen
        // drops the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configuringWithoutAWidgetIdFinishesAtOnce() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        assertTrue(Robolectric.buildActivity(SelectForWidgetActivity.class, configure).setup().get().isFinishing());
    }

    @Test
    public void widgetShowsLoadingOrErrorWithoutAKnownSoundAndForgetsItsSoundWhenRemoved() {
        int id = shadowOf(manager).createWidget(SoundWidget.class, R.layout.widget_sound);
        // Before any update, the layout's initial state shows loading and hides the main view.
        assertEquals(View.VISIBLE, widgetView(id, R.id.widget_root_loading_layout).getVisibility());
        assertEquals(View.GONE, widgetView(id, R.id.widget_root_main_layout).getVisibility());

        // A second widget whose stored id matches no sound shows the error view instead of the
        // main or loading view.
        id = widgetShowing("no_such_sound");
        assertEquals(View.VISIBLE, widgetView(id, R.id.widget_root_error_layout).getVisibility());
        assertEquals(View.GONE, widgetView(id, R.id.widget_root_main_layout).getVisibility());
        assertEquals(View.GONE, widgetView(id, R.id.widget_root_loading_layout).getVisibility());

        new SoundWidget().onDeleted(app, new int[]{id});
        // A removed widget's key is deleted, so the preferences don't gather ids of widgets that
        // no longer exist.
        assertNull(prefs.getString("appwidget_" + id + "_sound_id", null));
    }

    @Test
    public void tappingTheWidgetPlaysItsSoundAndCountsEachPlay() {
        int id = widgetShowing("sad_trombone");
        // The home screen holds the click intent parcelled: each tap hands over a copy as it was at the update
        PendingIntent click = PendingIntent.getBroadcast(app, id, new Intent(app, SoundWidget.class).setAction("click"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        Parcel held = Parcel.obtain();
        // Saves the intent's state now, before the tap, as the home screen would.
        shadowOf(click).getSavedIntent().writeToParcel(held, 0);

        widgetView(id, R.id.widget_root_main_layout).performClick();
        idle();
        assertPlaying("sad_trombone");
        // Each tap adds one play: 2 after this tap, 3 after the held copy below.
        assertEquals(2, plays("sad_trombone"));

        // Rewinds the parcel so that createFromParcel reads from the start.
        held.setDataPosition(0);
        // A copy made at update time must still name the widget and play its sound, so the click
        // can't rely on state set after the update.
        new SoundWidget().onReceive(app, Intent.CREATOR.createFromParcel(held));
        assertEquals(3, plays("sad_trombone"));
    }
}
