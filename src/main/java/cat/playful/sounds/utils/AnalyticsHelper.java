/*
 * Wraps Firebase Analytics for the app behind one lazily created shared tracker, and holds the
 * string constants used as screen names, parameter keys, parameter values, user property names and
 * event names. trackEnterView keeps a one-step screen history in two static fields, logs a
 * screen_view event and copies the screen name to Crashlytics. trackPreviousView replays the
 * stored previous screen through trackEnterView. trackEvent turns alternating key/value arguments
 * into the event Bundle. trackProperties and trackUserPropertiesToFirebase both copy three boolean
 * preferences into user properties, but only trackProperties first checks analytics consent.
 */
package cat.playful.sounds.utils;

import android.app.Activity;
import android.os.Bundle;

import cat.playful.sounds.SoundsApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    private static final String TAG = "GoogleAnalyticsHelper";

    /**
     * Screen names passed as viewName to trackEnterView; the last two end in a dash and a space,
     * unlike the others.
     */
    public static final String SCREEN_ERROR = "Error screen";
    public static final String SCREEN_LEGAL_INFORMATION = "Legal information";
    public static final String SCREEN_PRIVACY = "Privacy settings";
    public static final String SCREEN_HELP = "Help";
    public static final String SCREEN_ABOUT = "About screen";
    public static final String SCREEN_SETTINGS = "Settings screen";
    public static final String SCREEN_PLAYLIST = "Playlist screen";
    public static final String SCREEN_DONATE = "Donate dialog screen";
    public static final String SCREEN_VIDEO_SCREEN = "Video screen";
    public static final String SCREEN_URL_SCREEN = "Sound URL screen";
    public static final String SCREEN_CONSENT_DETAILS = "Consent details";
    public static final String SCREEN_WALKTHROUGH = "Walkthrough";
    public static final String SCREEN_POPULAR_SOUNDS = "Popular sounds screen";
    public static final String SCREEN_PRANK_MODE = "Prank mode screen";
    public static final String SCREEN_PRANK_MODE_DIALOG = "Prank mode setup dialog screen";
    public static final String SCREEN_MAIN_SCREEN = "Main screen - ";
    public static final String SCREEN_SELECT_FOR_WIDGET_MAIN_SCREEN = "Widget screen - ";


    public static final String TAB_ALL_SOUNDS = "All sounds tab";
    public static final String TAB_FAVORITES = "Favorites tab";

    /**
     * Two source constants share the value "help", so events logged with either of them cannot be
     * told apart by this value.
     */
    public static final String VALUE_SOURCE_ALL_SOUNDS = "all_sounds";
    public static final String VALUE_SOURCE_FAVORITES = "favorites";
    public static final String VALUE_SOURCE_VIEW_PRIVACY_POLICY_HELP = "help";
    public static final String VALUE_SOURCE_PLAYLIST = "playlist";
    public static final String VALUE_SOURCE_VIEW_PRIVACY_POLICY_WALKTHROUGH = "walkthough";
    public static final String VALUE_SOURCE_SEND_EMAIL_HELP = "help";
    public static final String VALUE_SOURCE_WIDGET = "widget";
    public static final String VALUE_SOURCE_PRANK_MODE = "prank_mode";
    public static final String VALUE_SOURCE_POPULAR = "popular";
    public static final String VALUE_SOURCE_RANDOM = "random";

    public static final String VALUE_YES = "yes";
    public static final String VALUE_NO = "no";

    public static final String VALUE_SEARCH_TYPE_FROM_MAIN = "main_screen";
    public static final String VALUE_SEARCH_TYPE_FROM_SELECT_FOR_WIDGET = "widget_screen";

    public static final String VALUE_METHOD_YOUTUBE = "youtube";
    public static final String VALUE_METHOD_YOUTUBE_API = "youtube_api";
    public static final String VALUE_METHOD_BROWSER = "browser";

    /**
     * Keys for the Bundle that trackEvent builds, paired with a String or Integer value.
     */
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_ONE_TIME = "one_time";
    public static final String PARAM_PLAYLIST_SIZE = "playlist_size";
    public static final String PARAM_SEARCH_TYPE = "search_type";
    public static final String PARAM_DELAY = "delay";
    public static final String PARAM_ID = "id";
    public static final String PARAM_METHOD = "method";
    public static final String PARAM_HIDE_SCREEN = "hide_screen";

    /**
     * User property names; the first three match the preference keys that trackProperties reads,
     * and the package-name property is set once by getTracker.
     */
    public static final String PROPERTY_HIDE_IMAGES = "hide_images";
    public static final String PROPERTY_SHOW_AS_LIST = "show_as_list";
    public static final String PROPERTY_MAX_VOLUME_ON_START = "max_volume_on_start";
    public static final String PROPERTY_APP_PACKAGE_NAME = "app_package_name";

    /**
     * Event names passed as eventName to trackEvent.
     */
    public static final String ACTION_LAUNCH_ERROR_SCREEN = "launch_error_screen";
    public static final String ACTION_VISIT_PRIVACY_POLICY = "view_privacy_policy";
    public static final String ACTION_VISIT_PROVIDER_POLICY = "view_provider_policy";
    public static final String ACTION_SEND_SUGGESTION = "send_email";
    public static final String ACTION_VISIT_DEVELOPER_WEBPAGE = "visit_developer_website";
    public static final String ACTION_PLAY_SOUND = "play_sound";
    public static final String ACTION_STOP_SOUND = "stop_playing";
    public static final String ACTION_SET_RINGTONE = "set_as_ringtone";
    public static final String ACTION_SET_NOTIFICATION = "set_as_notification";
    public static final String ACTION_SET_CONTACT = "set_as_contact_ringtone";
    public static final String ACTION_SET_ALARM = "set_as_alarm";
    public static final String ACTION_SEARCH_SOUND = "search_sound";
    public static final String ACTION_ADD_FAVORITE = "add_to_favorites";
    public static final String ACTION_REMOVE_FAVORITE = "remove_from_favorites";
    public static final String ACTION_WATCH_VIDEO = "watch_video";
    public static final String ACTION_ADD_TO_PLAYLIST = "add_to_playlist";
    public static final String ACTION_PLAY_PLAYLIST = "play_playlist";
    public static final String ACTION_SHARE_PLAYLIST = "share_playlist";
    public static final String ACTION_CLEAR_PLAYLIST = "clear_playlist";
    public static final String ACTION_ADD_WIDGET = "add_widget";
    public static final String ACTION_REMOVE_WIDGET = "remove_widget";
    public static final String ACTION_VIEW_THIRD_PARTY_LIBRARIES = "view_third_party_libraries";
    public static final String ACTION_RESTART_FROM_ERROR = "restart_from_error_screen";
    public static final String ACTION_SHARE_SOUND = "share_sound";
    public static final String ACTION_SHARE_SOUND_AS_URL = "share_sound_as_url";
    public static final String ACTION_SHARE_APP = "share_app";
    public static final String ACTION_ENTER_PRANK_MODE = "enter_prank_mode";
    public static final String ACTION_EASTER_EGG = "easter_egg";

    /**
     * Created on the first getTracker call and then reused by every later call for the rest of the
     * process.
     */
    private static FirebaseAnalytics tracker;
    /**
     * Together with previousView, this forms a one-step screen history written by trackEnterView
     * and cleared by trackPreviousView.
     */
    private static String currentView;
    private static String previousView;

    /**
     * Takes the tracker from the application instance on first use, and at that moment also sets
     * the package-name user property, so that property is sent once per process and not on every
     * call.
     */
    private static FirebaseAnalytics getTracker () {

        if (tracker == null) {
            tracker = FirebaseAnalytics.getInstance(SoundsApplication.getInstance());
            tracker.setUserProperty(PROPERTY_APP_PACKAGE_NAME, SoundsApplication.getInstance().getPackageName());
        }

        return tracker;
    }

    /**
     * Goes through getTracker, so the first call also triggers the package-name property.
     */
    public static void setProperty (String key, String value) {
        getTracker().setUserProperty(key, value);
    }

    /**
     * Shifts the history before logging, so after entering A and then B, previousView is A and
     * currentView is B; the Bundle carries the screen name and the activity's local class name,
     * and the Crashlytics key lets crash reports show the last screen entered.
     */
    public static void trackEnterView (Activity activity, String viewName) {

        previousView = currentView;
        currentView = viewName;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, viewName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getLocalClassName());
        getTracker().logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        CrashlyticsUtils.setString("last_viewed_screen", viewName);
    }

    /**
     * Example: trackEvent(ACTION_PLAY_SOUND, PARAM_SOURCE, "popular", PARAM_ID, 5) logs play_sound
     * with {source="popular", id=5}. An odd argument count throws before anything is logged. Keys
     * are cast to String. Any value that is not a String goes through the Integer cast, so a Long
     * or Boolean value throws ClassCastException, and a null value fails on unboxing. An explicit
     * null array logs the event with an empty Bundle.
     */
    public static void trackEvent (String eventName, Object ... paramsAndValues) {
        if (paramsAndValues != null && paramsAndValues.length % 2 != 0) {
            throw new RuntimeException("Bad call to trackEvent, parameters must be even (param, value, param, value...)");
        }
        Bundle bundle = new Bundle();
        if (paramsAndValues != null) {
            for (int i = 0; i < paramsAndValues.length; i=i+2) {
                if (paramsAndValues[i + 1] instanceof String) {
                    bundle.putString((String)paramsAndValues[i], (String)paramsAndValues[i+1]);
                } else {
                    bundle.putInt((String)paramsAndValues[i], (Integer)paramsAndValues[i+1]);
                }
            }
        }
        getTracker().logEvent(eventName, bundle);
    }

    /**
     * currentView is cleared first, so the trackEnterView call stores null as previousView: after
     * entering A and then B, a call logs A again, and a second call logs nothing. When there is no
     * previous screen, only currentView is cleared.
     */
    public static void trackPreviousView (Activity activity) {
        currentView = null;
        if (previousView != null) {
            trackEnterView(activity, previousView);
        }
    }

    /**
     * Each property is sent as "true" or "false", with false used when the preference is missing;
     * without analytics consent nothing is set.
     */
    public static void trackProperties () {

        if (ConsentUtils.hasAnalyticsConsent()) {

            // Firebase
            AnalyticsHelper.setProperty(AnalyticsHelper.PROPERTY_SHOW_AS_LIST, String.valueOf(SharedPreferencesUtils.getBoolean("show_as_list", false)));
            AnalyticsHelper.setProperty(AnalyticsHelper.PROPERTY_MAX_VOLUME_ON_START, String.valueOf(SharedPreferencesUtils.getBoolean("max_volume_on_start", false)));
            AnalyticsHelper.setProperty(AnalyticsHelper.PROPERTY_HIDE_IMAGES, String.valueOf(SharedPreferencesUtils.getBoolean("hide_images", false)));

            // We do not track the list of favorite sounds
            // We do not track the list of playlist sounds
        }

    }

    /**
     * Looks up its own FirebaseAnalytics instance and leaves the tracker field untouched, so the
     * package-name property is not set here, and no consent check is made.
     */
    public static void trackUserPropertiesToFirebase () {

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SoundsApplication.getInstance());
        firebaseAnalytics.setUserProperty(AnalyticsHelper.PROPERTY_SHOW_AS_LIST,
                String.valueOf(SharedPreferencesUtils.getBoolean("show_as_list", false)));
        firebaseAnalytics.setUserProperty(AnalyticsHelper.PROPERTY_MAX_VOLUME_ON_START,
                String.valueOf(SharedPreferencesUtils.getBoolean("max_volume_on_start", false)));
        firebaseAnalytics.setUserProperty(AnalyticsHelper.PROPERTY_HIDE_IMAGES,
                String.valueOf(SharedPreferencesUtils.getBoolean("hide_images", false)));
    }

}
