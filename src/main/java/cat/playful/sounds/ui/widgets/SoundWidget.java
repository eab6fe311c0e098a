/*
 * Home-screen widget that shows one sound as a button and plays it when tapped. Each widget
 * instance keeps its chosen sound id in a private preferences file, keyed by its widget id.
 * updateAppWidget reads that id, loads the sound from the database, renders one of three layouts
 * and attaches a broadcast back to this class. A tap arrives in onReceive as the click action,
 * which reloads the sound by id and passes it to playSound to be played, counted and logged.
 * Deleting a widget removes its stored id.
 */
package cat.playful.sounds.ui.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.SharedPreferencesUtils;
import cat.playful.sounds.utils.UiUtils;

public class SoundWidget extends AppWidgetProvider {

    private static final String ACTION_CLICK = "click";
    private static final String EXTRA_SOUND = "sound";
    private static final String EXTRA_APPWIDGETID = "appWidgetId";
    private static final String PREFS_NAME = "widgets_sound";
    /**
     * Prefix and suffix wrap the widget id to form the key, so widget 42 stores its sound under
     * "appwidget_42_sound_id".
     */
    private static final String PREF_PREFIX_KEY = "appwidget_";
    private static final String PREF_ATTR_SOUND_ID = "_sound_id";


    // Sound Operations

    private void playSound (Sound sound) {

        SoundsPlayer.playSound(sound);

        // Count the play
        sound.setNumberOfPlays(sound.getNumberOfPlays() + 1);

        // Writes the incremented play count back to the database. Without this, the count would
        // only change on this in-memory entity.
        DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(sound);

        AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_PLAY_SOUND,
                AnalyticsHelper.PARAM_ID, sound.getId(),
                AnalyticsHelper.PARAM_SOURCE, AnalyticsHelper.VALUE_SOURCE_WIDGET);
    }

    private static void deletePreferences (Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // apply() writes in the background, so the key may still be on disk for a short time after
        // this returns.
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_SOUND_ID);
        prefs.apply();
    }

    private static PendingIntent getPendingSelfIntent (Context context, String action, int appWidgetId, Sound sound) {
        Intent intent = new Intent(context, SoundWidget.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_APPWIDGETID, appWidgetId);
        intent.putExtra(EXTRA_SOUND, sound);
        // The widget id serves as the request code. Extras are ignored when PendingIntents are
        // matched, so without a separate code every widget would share one PendingIntent.
        // FLAG_UPDATE_CURRENT would then overwrite its extras, and every widget would play the
        // sound set by the last update.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String loadSoundIdPreference (Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null if no id was ever saved for this widget. updateAppWidget shows that case as
        // the loading state.
        return prefs.getString(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_SOUND_ID, null);
    }

    public static void saveSoundIdPreference (Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + PREF_ATTR_SOUND_ID, text);
        // Callers must call updateAppWidget after saving. Until then the widget stays in its
        // loading layout.
        prefs.apply();
    }

    // Override methods

    @Override
    public void onReceive (Context context, Intent intent) {
        // The superclass routes the standard widget broadcasts to onUpdate and onDeleted. Only the
        // custom click action is handled here.
        super.onReceive(context, intent);
        if (ACTION_CLICK.equals(intent.getAction())) {
            Sound sound = (Sound) intent.getSerializableExtra(EXTRA_SOUND);
            // The sound in the intent is a copy from the last update: play the saved one, so each play is counted
            playSound(DatabaseHelper.getHelper().getDaoSession().getSoundDao().load(sound.getId()));
        }
    }

    public static void updateAppWidget (Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        final String soundId = loadSoundIdPreference(context, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sound);

        // The three layouts are exclusive. No saved id shows loading, a saved id whose sound is
        // gone shows error, and a found sound shows the main layout.
        if (soundId != null) {

            Sound sound = DatabaseHelper.getHelper().getDaoSession().getSoundDao().load(soundId);

            // A saved id means loading is over, whether or not the sound still exists.
            views.setViewVisibility(R.id.widget_root_loading_layout, View.GONE);

            if (sound != null) {

                views.setViewVisibility(R.id.widget_root_main_layout, View.VISIBLE);
                views.setViewVisibility(R.id.widget_root_error_layout, View.GONE);

                views.setTextViewText(R.id.widget_sound_button_text, context.getString(sound.getStringResourceId()));
                views.setImageViewResource(R.id.widget_sound_button_image, sound.getImageResourceId());

                PendingIntent pendingIntent = getPendingSelfIntent(context, ACTION_CLICK, appWidgetId, sound);
                // The whole main layout is the tap target, not only the button views.
                views.setOnClickPendingIntent(R.id.widget_root_main_layout, pendingIntent);

                // Set image
                UiUtils.setCircledImageForRemoteImageView(context, views,
                        SharedPreferencesUtils.getBoolean("hide_images", false) ?
                                R.drawable.placeholder_image: sound.getImageResourceId());

                // Set the border color
                UiUtils.setBackgroundColorForRemoteImageViewBorder(context, views, sound);

            } else {

                // The stored id points at a sound that is no longer in the database. The widget
                // shows the error layout and gets no click intent.
                views.setViewVisibility(R.id.widget_root_main_layout, View.GONE);
                views.setViewVisibility(R.id.widget_root_error_layout, View.VISIBLE);

            }

        } else {

            // Shown when no sound id has been saved yet.
            views.setViewVisibility(R.id.widget_root_loading_layout, View.VISIBLE);
            views.setViewVisibility(R.id.widget_root_main_layout, View.GONE);
            views.setViewVisibility(R.id.widget_root_error_layout, View.GONE);

        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted (Context context, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            deletePreferences(context, appWidgetId);
            // One removal event is logged for each deleted widget, so removing three widgets at
            // once logs three events.
            AnalyticsHelper.trackEvent(AnalyticsHelper.ACTION_REMOVE_WIDGET);
        }
    }

    /**
     * No-op. There is no shared setup for the first widget or cleanup for the last one.
     */
    @Override
    public void onEnabled (Context context) {
    }

    @Override
    public void onDisabled (Context context) {
    }
}
