/*
 * Robolectric tests of a sound's ⋮ menu in the all-sounds grid: video, ringtones, contact
 * ringtone, sharing and prank mode. Each test starts from a fresh MainActivity and the air horn
 * entity loaded in start. menu clicks a row's menu button and returns the popup's list. position
 * looks up an item in that list, and pick clicks an item for air horn, failing if it is not
 * offered. Shadows play the platform's part: content-resolver streams and insert/update records
 * for MediaStore, app-ops for writing settings, the package manager for a contacts picker, and the
 * sensor manager for shakes sent to the prank screen.
 */
package cat.playful.sounds;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.ui.activities.PrankModeActivity;
import cat.playful.sounds.ui.activities.VideoActivity;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

// Instrumented, the prank screen reads Robolectric's clock
@Config(instrumentedPackages = "cat.playful.sounds.ui.activities.PrankModeActivity")
public class SoundMenuTest extends AppTestCase {
    private MainActivity activity;
    private Sound airHorn;
    /**
     * One accelerometer is shared across tests: added to the sensor manager where a test needs it
     * and used as the source of every shaken event.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        airHorn = DatabaseHelper.getHelper().getDaoSession().getSoundDao().load("air_horn");
    }

    /** Opens the ⋮ menu of the sound at this position of the All sounds grid; returns its items. */
    private ListView menu(int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        RecyclerView all = pager.getChildAt(0).findViewById(R.id.sounds_recycler_view);
        all.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sound_button_menu).performClick();
        idle();
        // The menu is the latest popup window recorded by the application's shadow, and its
        // content view lists MenuItem objects.
        return (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Position of the item in the menu's items, or -1 when the menu doesn't offer it. */
    private static int position(ListView items, int itemId) {
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by menu id, not by position, because the menu can differ between
            // sounds.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    /** Picks an item of Air horn's ⋮ menu. */
    private void pick(int itemId) {
        ListView items = menu(0);
        int position = position(items, itemId);
        assertNotEquals(-1, position);
        // The click passes a null view and uses the position as the id.
        items.performItemClick(null, position, position);
        idle();
    }

    private long plays() {
        // The sound is reloaded from the DAO on every call, so the count read after a play is
        // compared with the one read before.
        return DatabaseHelper.getHelper().getDaoSession().getSoundDao().load("air_horn").getNumberOfPlays();
    }

    private byte[] mp3() throws Exception {
        // The raw air horn bytes are the content a stored ringtone must match exactly.
        return activity.getResources().openRawResource(airHorn.getSoundResourceId()).readAllBytes();
    }

    // No MediaStore here: keep what the app writes to the URI its next insert gets
    private ByteArrayOutputStream nextMediaStoreFile(int id) {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The id must follow the order of inserts in the test: the first insert's content is
        // captured under .../1, the second under .../2.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id), stored);
        return stored;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) SoundsApplication.getInstance().getSystemService(Activity.SENSOR_SERVICE));
    }

    private void shake(float value) {
        // All three axes get the same value. Each reading is followed by 200 ms of looper time, so
        // shake(0) then shake(30) gives a still reading and then a strong one, 200 ms apart.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {value, value, value}).build());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void showVideoOpensTheVideoScreenAndIsOnlyOfferedForSoundsWithAVideo() {
        // Drum roll has no video
        assertEquals(-1, position(menu(1), R.id.menu_show_video));

        pick(R.id.menu_show_video);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", intent.getStringExtra(VideoActivity.PARAM_VIDEO_ID));

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertNotNull(video.findViewById(R.id.youtube_player_view));
    }

    @Test
    public void phoneNotificationAndAlarmRingtonesAreStoredAndSetOnceSettingsMayBeWritten() throws Exception {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS errored, confirming a ringtone sends the user to the
        // manage-write-settings screen instead of storing anything.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(R.id.menu_alarm_ringtone);
        confirm();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        int[] kinds = {R.id.menu_phone_ringtone, R.id.menu_notification_ringtone, R.id.menu_alarm_ringtone};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < kinds.length; i++) {
            // Each pass is the (i+1)th insert, so the stream for i+1 collects that ringtone's
            // bytes. Insert statement i must carry the matching flag, and the default URI for the
            // ringtone type must point at .../(i+1).
            ByteArrayOutputStream stored = nextMediaStoreFile(i + 1);
            pick(kinds[i]);
            confirm();

            assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(mp3(), stored.toByteArray());
            assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().get(i).getContentValues().getAsBoolean(flags[i]));
            assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1)), RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    @Test
    public void contactRingtoneAsksForContactsThenSetsThePickedContactsRingtone() throws Exception {
        pick(R.id.menu_contact_ringtone);
        confirm();
        // Without WRITE_CONTACTS, confirming the contact ringtone requests exactly that one
        // permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The permission is granted, but no activity handles a contacts pick yet, so the result
        // handler can only show the no-contacts toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("No contacts app was found", ShadowToast.getTextOfLatestToast());

        ComponentName contacts = new ComponentName("com.android.contacts", "com.android.contacts.Picker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(contacts);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataType(ContactsContract.Contacts.CONTENT_TYPE);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(contacts, filter);
        // Once a picker handles ACTION_PICK for the contacts type, the second pick is not followed
        // by confirm() and starts the picker for a result.
        pick(R.id.menu_contact_ringtone);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        nextMediaStoreFile(1);
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42");
        // The picked contact comes back as the result's data, and the air horn is then stored at
        // .../1. The update on that contact must set CUSTOM_RINGTONE to that URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.UpdateStatement update = shadowOf(activity.getContentResolver()).getUpdateStatements().get(0);
        assertEquals(contact, update.getUri());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void shareSendsTheTaggedMp3AndShareAsUrlTheSoundsLink() throws Exception {
        pick(R.id.menu_share_sound);
        // Sharing writes air_horn.mp3 under the cache's sounds folder with ID3v1 title, artist,
        // album and comment. The inner share intent streams it through the FileProvider URI of
        // that authority.
        File file = new File(activity.getCacheDir(), "sounds/air_horn.mp3");
        ID3v1 tag = new Mp3File(file).getId3v1Tag();
        assertEquals("Air horn", tag.getTitle());
        assertEquals("Playful Sounds", tag.getArtist());
        assertEquals("Playful Sounds", tag.getAlbum());
        assertTrue(tag.getComment().startsWith("Playful Sounds - "));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FileProvider.getUriForFile(activity, "cat.playful.sounds.fileprovider", file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(R.id.menu_share_sound_as_url);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share as URL sends the website base followed by the sound id as plain text.
        assertEquals(BuildConfig.WEBSITE_URL + "air_horn", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void prankModeDialogStartsAShakeToPlayScreen() {
        pick(R.id.menu_prank_mode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.prankmode_one_time).performClick();
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Only one-time is checked in the dialog. The other extras are read with true as their
        // default, so a missing extra would fail just as a true one would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrankModeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(PrankModeActivity.EXTRA_ONE_TIME, false));
        assertFalse(intent.getBooleanExtra(PrankModeActivity.EXTRA_DELAY, true));
        assertFalse(intent.getBooleanExtra(PrankModeActivity.EXTRA_HIDE_SCREEN, true));

        // The accelerometer is added before the screen is built so the screen can register for it
        // on creation.
        sensors().addSensor(accelerometer);
        PrankModeActivity prank = Robolectric.buildActivity(PrankModeActivity.class, intent).setup().get();
        long before = plays();
        // A still reading followed by a strong one plays once, and in one-time mode the screen
        // then finishes.
        shake(0);
        shake(30);
        assertTrue(SoundsPlayer.isPlaying());
        assertEquals(before + 1, plays());
        assertTrue(prank.isFinishing());
    }

    @Test
    public void prankModeDelaysHidesPlaysOnlyWhenSilentAndNeedsAnAccelerometer() {
        Intent intent = new Intent(activity, PrankModeActivity.class).putExtra(PrankModeActivity.EXTRA_SOUND, airHorn);
        // Android refuses a null sensor; Robolectric's sensor manager accepts it
        sensors().setForceListenersToFail(true);
        PrankModeActivity prank = Robolectric.buildActivity(PrankModeActivity.class, intent).setup().get();
        // With listeners forced to fail, the screen cannot listen for shakes, so it shows the
        // not-available toast and finishes.
        assertEquals(activity.getString(R.string.prankmode_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(prank.isFinishing());

        sensors().setForceListenersToFail(false);
        sensors().addSensor(accelerometer);
        intent.putExtra(PrankModeActivity.EXTRA_DELAY, true).putExtra(PrankModeActivity.EXTRA_HIDE_SCREEN, true);
        prank = Robolectric.buildActivity(PrankModeActivity.class, intent).setup().get();
        // Hide screen turns the window black and leaves the content view empty.
        assertEquals(Color.BLACK, ((ColorDrawable) prank.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0, ((ViewGroup) prank.findViewById(android.R.id.content)).getChildCount());
        long before = plays();
        // Within the delay, a shake plays nothing.
        shake(0);
        shake(30);
        assertFalse(SoundsPlayer.isPlaying());

        // Five seconds of looper time pass the delay, after which the same shake plays.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        shake(0);
        shake(30);
        assertTrue(SoundsPlayer.isPlaying());
        // A further still reading adds no play, and without one-time the screen stays open.
        shake(0);
        assertEquals(before + 1, plays());
        assertFalse(prank.isFinishing());
    }
}
