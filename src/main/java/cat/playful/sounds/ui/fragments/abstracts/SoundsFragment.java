/*
 * Shared base for screens that list sounds. It shows a RecyclerView as a list or a grid, based on
 * preferences, and fills it from the subclass's getSounds(query). It also handles the per-sound
 * actions the adapter calls through SoundEventsListener: sharing as a file or a URL, setting a
 * system or contact ringtone, prank mode, playlist, video and widget selection. The ringtone path
 * can leave the fragment for a dialog, a permission request or the contact picker. It comes back
 * through onRequestPermissionsResult or onActivityResult, with lastChosenSound carrying the sound
 * across. EventBus events that refresh the list or play a random sound arrive only between
 * onResume and onPause.
 */
package cat.playful.sounds.ui.fragments.abstracts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cat.playful.sounds.BuildConfig;
import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.dao.PlaylistElementDao;
import cat.playful.sounds.database.entities.PlaylistElement;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.events.EventPlayRandomSound;
import cat.playful.sounds.events.EventRefreshSounds;
import cat.playful.sounds.events.EventStickyDisplaySettingsChanged;
import cat.playful.sounds.logic.SoundEventsListener;
import cat.playful.sounds.ui.activities.SelectForWidgetActivity;
import cat.playful.sounds.ui.activities.VideoActivity;
import cat.playful.sounds.ui.adapters.SoundsAdapter;
import cat.playful.sounds.ui.components.GridAutofitLayoutManager;
import cat.playful.sounds.ui.fragments.FavoritesFragment;
import cat.playful.sounds.ui.fragments.MainFragment;
import cat.playful.sounds.ui.fragments.PopularFragment;
import cat.playful.sounds.ui.fragments.PrankModeDialogFragment;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.SharedPreferencesUtils;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class SoundsFragment extends Fragment implements SoundEventsListener {

    /**
     * Request code for the contact picker; onActivityResult matches it to send the picked contact
     * into the contact-ringtone path.
     */
    private static final int CONTACTS_PICK_REQ_CODE = 201;

    /**
     * Bundle key under which lastChosenSound survives recreation of the fragment.
     */
    private static final String STATE_LAST_CHOSEN_SOUND = "lastChosenSound";

    /**
     * Name of the untagged copy written to the cache folder; it is deleted once setUpTags has
     * produced the final tagged file.
     */
    private static final String TEMPORARY_SHARE_SAVE_FILE = "_temporary_file_.mp3";

    /**
     * Prefix removed from a sound's video URL so that only the remainder is passed to
     * VideoActivity as video_id.
     */
    private static final String YOUTUBE_URL_START = "https://www.youtube.com/watch?v=";

    /**
     * Kinds accepted by setRingtone. SAVE_RINGTONE_TYPE_CONTACT also serves as the permission
     * request code, so onRequestPermissionsResult can pass the code straight back to setRingtone
     * as the kind.
     */
    public static final int SAVE_RINGTONE_TYPE_PHONE = 101;
    public static final int SAVE_RINGTONE_TYPE_NOTIFICATION = 102;
    public static final int SAVE_RINGTONE_TYPE_ALARM = 103;
    public static final int SAVE_RINGTONE_TYPE_CONTACT = 104;

    protected RecyclerView soundsRecyclerView;

    /**
     * Shown in place of the RecyclerView when sounds is empty; see setLayoutState.
     */
    protected View soundsEmptyLayout;

    protected SoundsAdapter soundsAdapter;

    /**
     * The same list instance is handed to the adapter, so refreshes change it in place with clear
     * and addAll instead of replacing it.
     */
    protected List<Sound> sounds;

    /**
     * Sound the user last chose to set as a ringtone, held while a permission prompt or the
     * contact picker is open; saved in instance state and cleared after the picker returns.
     */
    private Sound lastChosenSound;

    /**
     * Divider used only in list mode; it is kept so onResume can remove it on a mode switch, and
     * it is null after a switch to grid.
     */
    private DividerItemDecoration dividerItemDecoration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved sound is restored because the permission prompt or contact picker can return
        // to a recreated fragment.
        if (savedInstanceState != null) {
            lastChosenSound = (Sound) savedInstanceState.getSerializable(STATE_LAST_CHOSEN_SOUND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout supplies both the RecyclerView and the empty placeholder; the two are toggled
        // by setLayoutState.
        View view = inflater.inflate(R.layout.fragment_sounds, container, false);

        // Setup RecyclerView
        soundsRecyclerView = view.findViewById(R.id.sounds_recycler_view);

        // Setup empty layout
        soundsEmptyLayout = view.findViewById(R.id.sounds_empty_layout);

        // Fetch the sounds for the current search query
        sounds = getSounds(getCurrentSearchQuery());

        // Setup list adapter
        soundsAdapter = new SoundsAdapter(sounds, this, mustShowSections(), mustShowPopularity());
        // Mode comes from the show_as_list preference and defaults to grid; hide_images applies in
        // both modes. onResume repeats this choice when the display-settings sticky event is
        // present.
        RecyclerView.LayoutManager layoutManager;
        if (SharedPreferencesUtils.getBoolean("show_as_list", false)) {
            // List display mode
            layoutManager = new LinearLayoutManager(getContext());
            soundsAdapter.setShowAsList(true);
            soundsAdapter.setHideImages(SharedPreferencesUtils.getBoolean("hide_images", false));

            // Only list mode gets a vertical divider; the field keeps it so it can be removed
            // later.
            dividerItemDecoration = new DividerItemDecoration(soundsRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
            soundsRecyclerView.addItemDecoration(dividerItemDecoration);
        } else {
            // Grid display mode
            layoutManager = new GridAutofitLayoutManager(getContext());
            ((GridAutofitLayoutManager) layoutManager).setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.grid_elements_width));
            soundsAdapter.setShowAsList(false);
            soundsAdapter.setHideImages(SharedPreferencesUtils.getBoolean("hide_images", false));
        }
        soundsRecyclerView.setLayoutManager(layoutManager);
        soundsRecyclerView.setAdapter(soundsAdapter);
        // Chooses between the list and the empty placeholder after the first fill.
        setLayoutState();

        return view;
    }

    /**
     * Passed to the adapter constructor once in onCreateView, so an override takes effect only
     * when the view is created.
     */
    protected boolean mustShowSections() {
        return true;
    }

    /**
     * Like mustShowSections, read once when the adapter is built; subclasses return true to
     * display play counts.
     */
    protected boolean mustShowPopularity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so the ringtone flow can resume after recreation; see onCreate.
        outState.putSerializable(STATE_LAST_CHOSEN_SOUND, lastChosenSound);
    }

    /**
     * Supplies the sounds for a search query, which is null when the parent is not MainFragment.
     * It is called on view creation and on every refresh event that passes the filter in onEvent.
     */
    protected abstract List<Sound> getSounds(String query);

    // Store the sound in internal storage and prepare it for sharing it
    private boolean storeSoundToInternalStorage(Sound sound) {
        // Get the output paths
        String outputPath = getContext().getCacheDir().getPath() + "/sounds/";

        // Get the MP3 file as byte array
        InputStream inputStream = getResources().openRawResource(sound.getSoundResourceId());
        // The buffer is sized by available() on the raw resource and filled with a single read.
        byte[] outputAudioByteArray;
        try {
            outputAudioByteArray = new byte[inputStream.available()];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(outputAudioByteArray);
            inputStream.close();
        } catch (IOException e) {
            // On a read failure the user gets a toast and false is returned, so shareSound sends
            // no intent.
            Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Final file is named after the sound id, e.g. id 42 gives "42.mp3"; shareSound builds the
        // same name into its content URI, so the two must stay in step.
        String outputFileName = sound.getId() + ".mp3";

        // Creates the sounds cache folder on first use.
        if (!new File(outputPath).exists()) {
            //noinspection ResultOfMethodCallIgnored
            new File(outputPath).mkdirs();
        }

        // Write temporary MP3 file
        try {
            // Raw bytes go to the temporary file first, because setUpTags reads an existing file
            // and writes the tagged result to a separate one.
            FileOutputStream output = new FileOutputStream(outputPath + TEMPORARY_SHARE_SAVE_FILE);
            try {
                output.write(outputAudioByteArray);
                output.flush();
            } finally {
                output.close();
            }
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Set tags for final MP3 file
        File tempMp3File = new File(outputPath, TEMPORARY_SHARE_SAVE_FILE);
        // setUpTags wraps any failure in a RuntimeException that is caught here; the finally block
        // removes the temporary file whether or not tagging succeeded.
        try {
            setUpTags(sound, tempMp3File, new File(outputPath, outputFileName));
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.error_sharing_file, Toast.LENGTH_SHORT).show();
            return false;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            tempMp3File.delete();
        }

        // Reached only when the tagged file for this sound has been written.
        return true;
    }

    /**
     * Writes the ringtone. A kind of TYPE_ALARM or TYPE_NOTIFICATION is kept; any other value is
     * treated as a phone ringtone. A non-null resultUri carries a contact-picker result. The
     * sound's bytes become a new MediaStore audio row, whose URI then becomes either the system
     * default for the kind or the picked contact's custom ringtone.
     */
    private void executeSetSoundAsRingTone(Sound sound, int kind, Intent resultUri) {
        if (kind == RingtoneManager.TYPE_ALARM) {
            AnalyticsHelper.trackEvent("set_as_alarm", "id", sound.getId(), "source", getAnalyticsScreenType());
        } else if (kind == RingtoneManager.TYPE_NOTIFICATION) {
            AnalyticsHelper.trackEvent("set_as_notification", "id", sound.getId(), "source", getAnalyticsScreenType());
        } else {
            if (resultUri != null) {
                AnalyticsHelper.trackEvent("set_as_contact_ringtone", "id", sound.getId(), "source", getAnalyticsScreenType());
            } else {
                AnalyticsHelper.trackEvent("set_as_ringtone", "id", sound.getId(), "source", getAnalyticsScreenType());
            }
            // Normalised so the IS_RINGTONE flag and setActualDefaultRingtoneUri below see
            // TYPE_RINGTONE.
            kind = RingtoneManager.TYPE_RINGTONE;
        }

        // Any failure in this block, including the contact RuntimeException below, ends in the
        // error toast through the Throwable catch.
        try {
            InputStream fIn = getResources().openRawResource(sound.getSoundResourceId());
            int size = fIn.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            fIn.read(buffer);
            fIn.close();

            ContentValues values = new ContentValues();
            // Question marks are stripped from the title, display name, album and artist, e.g. a
            // sound titled "Really?" is stored as "Really"; the display name is "<app name> -
            // <sound name>".
            values.put(MediaStore.MediaColumns.TITLE, getString(sound.getStringResourceId()).replace("?", ""));
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, (getString(R.string.app_name) + " - " + getString(sound.getStringResourceId())).replace("?", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.MediaColumns.SIZE, size);
            values.put(MediaStore.Audio.Media.ALBUM, getString(R.string.app_name).replace("?", ""));
            values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name).replace("?", ""));
            // Exactly one of the three flags is true, matching the normalised kind.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, kind == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, kind == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, kind == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // insert returns the URI of the new row, and the audio bytes are then written through
            // that URI.
            Uri uri = getContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream fOut = getContext().getContentResolver().openOutputStream(uri);
            try {
                fOut.write(buffer);
                fOut.flush();
            } finally {
                fOut.close();
            }

            // Without a contact the sound becomes the device-wide default for the kind.
            if (resultUri == null) {
                RingtoneManager.setActualDefaultRingtoneUri(getContext(), kind, uri);
            } else {
                // The picked contact's URI comes from the picker result; CUSTOM_RINGTONE on that
                // contact is set to the new media row's URI string.
                Uri contact = resultUri.getData();
                Cursor cursor = getContext().getContentResolver().query(contact, null, null, null, null);
                try {
                    ContentValues newValues = new ContentValues();
                    newValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString());
                    getContext().getContentResolver().update(contact, newValues, null, null);
                } catch (Exception e) {
                    // Rethrown so the outer catch shows the error toast rather than the success
                    // one.
                    throw new RuntimeException("Unable to set contact ringtone", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
            // Success toast shows only if every step above completed.
            Toast.makeText(getActivity(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(getActivity(), R.string.error_ringtone, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tags a copy with ID3v1: artist and album are the app name, the title is the sound name, and
     * the comment comes from mp3_comment_contents with the app name and a store URL built from the
     * package name. The result is saved to outputFile's path and any exception is wrapped in a
     * RuntimeException.
     */
    private void setUpTags(Sound sound, File inputFile, File outputFile) {
        try {
            Mp3File mp3file = new Mp3File(inputFile);

            ID3v1 id3v1Tag = new ID3v1Tag();

            String url = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
            id3v1Tag.setArtist(getString(R.string.app_name));
            id3v1Tag.setTitle(getString(sound.getStringResourceId()));
            id3v1Tag.setAlbum(getString(R.string.app_name));
            id3v1Tag.setComment(getString(R.string.mp3_comment_contents, getString(R.string.app_name), url));

            mp3file.setId3v1Tag(id3v1Tag);

            mp3file.save(outputFile.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Contact results go straight through. System defaults first need a non-cancelable
     * confirmation whose Yes button calls executeSetSoundAsRingTone with a null result.
     */
    private void setSoundAsRingTone(final Sound sound, final int kind, final Intent resultUri) {
        if (resultUri != null) {
            executeSetSoundAsRingTone(sound, kind, resultUri);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Message by kind: notification and alarm have their own texts, and anything else uses
            // the phone text.
            builder.setTitle(R.string.set_as_ringtone_confirmation_title)
                    .setMessage(kind == RingtoneManager.TYPE_NOTIFICATION ? R.string.set_as_ringtone_confirmation_message_notification : (kind == RingtoneManager.TYPE_ALARM ? R.string.set_as_ringtone_confirmation_message_alarm : R.string.set_as_ringtone_confirmation_message_phone))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executeSetSoundAsRingTone(sound, kind, null);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void launchPrankMode(Sound sound) {
        // Playback stops before the prank dialog opens, as it does before most actions in this
        // class.
        SoundsPlayer.stopPlaying();

        PrankModeDialogFragment prankModeDialogFragment = new PrankModeDialogFragment();
        Bundle arguments = new Bundle();
        // The sound reaches the dialog as a serializable argument under the key "sound".
        arguments.putSerializable("sound", sound);
        prankModeDialogFragment.setArguments(arguments);
        prankModeDialogFragment.show(getParentFragmentManager(), "PrankModeDialogFragment");
    }

    /**
     * Called from the adapter and again from onRequestPermissionsResult. Every kind needs
     * Settings.System.canWrite; the contact kind first also needs WRITE_CONTACTS. If a permission
     * is missing, a non-cancelable dialog explains it instead of setting anything.
     */
    @Override
    public void setRingtone(final Sound sound, int kind) {
        SoundsPlayer.stopPlaying();
        // Stored before any dialog so the permission callback and the contact picker can find the
        // sound.
        lastChosenSound = sound;

        switch (kind) {
            case SAVE_RINGTONE_TYPE_PHONE:
                // Set phone ringtone
                if (Settings.System.canWrite(getContext())) {
                    setSoundAsRingTone(sound, RingtoneManager.TYPE_RINGTONE, null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.set_ringtone_system_settings_title)
                            .setMessage(R.string.set_ringtone_system_settings_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system screen where the user can let this package
                                    // modify system settings.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case SAVE_RINGTONE_TYPE_NOTIFICATION:
                // Set notification ringtone
                if (Settings.System.canWrite(getContext())) {
                    setSoundAsRingTone(sound, RingtoneManager.TYPE_NOTIFICATION, null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.set_ringtone_system_settings_title)
                            .setMessage(R.string.set_ringtone_system_settings_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case SAVE_RINGTONE_TYPE_ALARM:
                // Set alarm ringtone
                if (Settings.System.canWrite(getContext())) {
                    setSoundAsRingTone(sound, RingtoneManager.TYPE_ALARM, null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.set_ringtone_system_settings_title)
                            .setMessage(R.string.set_ringtone_system_settings_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            // Contact path: the contacts permission is checked before the write-settings one, and
            // only with both does the picker open.
            case SAVE_RINGTONE_TYPE_CONTACT:
                // Set contact ringtone
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    if (Settings.System.canWrite(getContext())) {
                        startContactRingtoneSelect();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.set_ringtone_system_settings_title)
                                .setMessage(R.string.set_ringtone_system_settings_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.set_ringtone_permission_contacts_title)
                            .setMessage(R.string.set_ringtone_permission_contacts_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Collects whichever permissions are still missing, here only
                                    // WRITE_CONTACTS, and requests them with
                                    // SAVE_RINGTONE_TYPE_CONTACT as the code so the result handler
                                    // resumes the contact kind.
                                    List<String> permissions = new ArrayList<>();
                                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                        permissions.add(Manifest.permission.WRITE_CONTACTS);
                                    }
                                    requestPermissions(permissions.toArray(new String[permissions.size()]), SAVE_RINGTONE_TYPE_CONTACT);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            default:
                // Any value other than the four SAVE_RINGTONE_TYPE constants ends here.
                throw new RuntimeException("Unknown permissionsRequestCode");
        }
    }

    /**
     * Opens a contact picker. When no installed activity handles ACTION_PICK for contacts, a toast
     * appears instead, so startActivityForResult never gets an unresolvable intent.
     */
    private void startContactRingtoneSelect() {
        Intent contactEdit = new Intent(Intent.ACTION_PICK);
        contactEdit.setType(ContactsContract.Contacts.CONTENT_TYPE);
        if (getContext().getPackageManager().queryIntentActivities(contactEdit, 0).size() == 0) {
            Toast.makeText(getActivity(), R.string.error_contact_provider_missing, Toast.LENGTH_SHORT).show();
        } else {
            startActivityForResult(contactEdit, CONTACTS_PICK_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int permissionsRequestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            // Empty result list means that the permission was canceled
            return;
        }
        // grantResults and permissions share indices, so each denied entry maps to its permission
        // name.
        List<String> permissionsRetry = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionsRetry.add(permissions[i]);
            }
        }

        // If any permission was denied, explain it in a dialog instead of setting the ringtone
        if (permissionsRetry.size() > 0) {
            // A denied permission for which shouldShowRequestPermissionRationale is false is
            // treated as "never ask again". The dialog then offers the app's details settings;
            // otherwise a plain explanation is shown whose buttons only dismiss it.
            boolean isNeverAskAgain = false;
            for (int i = 0; i < permissionsRetry.size(); i++) {
                if (!shouldShowRequestPermissionRationale(permissionsRetry.get(i))) {
                    isNeverAskAgain = true;
                }
            }

            if (isNeverAskAgain) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.set_ringtone_permission_denied_title)
                        .setMessage(R.string.set_ringtone_permission_denied_forever_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.set_ringtone_permission_denied_forever_open_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in system settings, where the
                                // permission can be granted by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.set_ringtone_permission_denied_title)
                        .setMessage(R.string.set_ringtone_permission_denied_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            // Set ringtone
            setRingtone(lastChosenSound, permissionsRequestCode);
        }
    }

    @Override
    public boolean isSelectForWidgetActivity() {
        // True only when the host activity is SelectForWidgetActivity.
        return getActivity() instanceof SelectForWidgetActivity;
    }

    @Override
    public void setResultForSelection(Sound sound) {
        SoundsPlayer.stopPlaying();
        // Outside SelectForWidgetActivity this call only stops playback.
        if (isSelectForWidgetActivity()) {
            ((SelectForWidgetActivity) getActivity()).setWidgetSound(sound);
        }
    }

    @Override
    public void shareSound(Sound sound) {
        SoundsPlayer.stopPlaying();
        if (storeSoundToInternalStorage(sound)) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String fileName = sound.getId() + ".mp3";
            sendIntent.setType("audio/mpeg");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getContext().getPackageName() + ".fileprovider/sounds/" + fileName));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share_sound)));
            AnalyticsHelper.trackEvent("share_sound", "id", sound.getId(), "source", getAnalyticsScreenType());
        }
    }

    @Override
    public void shareSoundAsUrl(Sound sound) {
        SoundsPlayer.stopPlaying();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Subject is the short app name and the sound name; the text is WEBSITE_URL with the id
        // appended directly, with no separator added.
        String urlPageString = getString(R.string.app_name_short) + " - " + getString(sound.getStringResourceId());
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, urlPageString);
        sendIntent.putExtra(Intent.EXTRA_TEXT, BuildConfig.WEBSITE_URL + sound.getId());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share_sound_as_url)));
        AnalyticsHelper.trackEvent("share_sound_as_url", "id", sound.getId(), "source", getAnalyticsScreenType());
    }

    /**
     * Appends to the end of the playlist. The element with the highest SortOrder is fetched
     * (descending, limit 1) and the new order is one more, e.g. a highest of 4 gives 5; an empty
     * playlist starts at 0. There is no check for duplicates, so a sound can be added more than
     * once.
     */
    @Override
    public void addToPlaylist(final Sound sound) {
        // Find the highest sort order in the playlist
        long sortOrder = 0;
        List<PlaylistElement> playlistElements = DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().queryBuilder().orderDesc(PlaylistElementDao.Properties.SortOrder).limit(1).list();
        if (!playlistElements.isEmpty()) {
            sortOrder = playlistElements.get(0).getSortOrder() + 1;
        }

        // Add new element to DB
        PlaylistElement playlistElement = new PlaylistElement(null, sound.getId(), sortOrder);
        // A null id in the new element leaves the key to the DAO on insert.
        DatabaseHelper.getHelper().getDaoSession().getPlaylistElementDao().insert(playlistElement);

        AnalyticsHelper.trackEvent("add_to_playlist", "id", sound.getId(), "source", getAnalyticsScreenType());
        Toast.makeText(getContext(), R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showVideo(Sound sound) {
        SoundsPlayer.stopPlaying();
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        // The prefix is removed to leave the video id, e.g. the prefix followed by "abc" gives
        // "abc"; a URL without the prefix passes through unchanged.
        intent.putExtra("video_id", sound.getVideoUrl().replace(YOUTUBE_URL_START, ""));
        intent.putExtra("video_title", getString(sound.getStringResourceId()));
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultUri) {
        // Only the contact-picker code is handled here; other codes go to the superclass.
        switch (requestCode) {
            case CONTACTS_PICK_REQ_CODE:
                // On RESULT_OK the non-null result makes setSoundAsRingTone skip the confirmation
                // dialog. lastChosenSound is cleared whatever the result, so a cancelled pick
                // leaves nothing pending.
                if (resultCode == Activity.RESULT_OK) {
                    setSoundAsRingTone(lastChosenSound, RingtoneManager.TYPE_RINGTONE, resultUri);
                }
                lastChosenSound = null;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, resultUri);
        }
    }

    /**
     * Reloads unless the event came from this fragment's own adapter. FavoritesFragment also
     * reloads on a favorite removal even when it sent the event. A null sender, as posted after a
     * random play, reloads every registered fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(EventRefreshSounds event) {
        // Refresh the adapter
        if (event.getSenderAdapter() != soundsAdapter || (event.isFavoriteRemoval() && this instanceof FavoritesFragment)) {
            // Changed in place because the adapter holds this same list; setLayoutState then
            // updates the empty placeholder.
            sounds.clear();
            sounds.addAll(getSounds(getCurrentSearchQuery()));
            soundsAdapter.notifyDataSetChanged();
            setLayoutState();
        }
    }

    /**
     * Non-favorite events are handled by every registered fragment other than FavoritesFragment,
     * and favorite events only by FavoritesFragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(EventPlayRandomSound event) {
        // Randomly play a sound from the list
        if ((!event.isFromFavorites() && !(this instanceof FavoritesFragment)) || (event.isFromFavorites() && this instanceof FavoritesFragment)) {
            if (!sounds.isEmpty()) {
                // Uniform index in 0 to size - 1; the isEmpty check above keeps nextInt from
                // getting zero.
                Sound sound = sounds.get(new Random().nextInt(sounds.size()));
                SoundsPlayer.playSound(sound);

                // Update sound popularity
                sound.setNumberOfPlays(sound.getNumberOfPlays() + 1);
                DatabaseHelper.getHelper().getDaoSession().getSoundDao().update(sound);
                EventBus.getDefault().post(new EventRefreshSounds(null, false));

                AnalyticsHelper.trackEvent("play_sound", "id", sound.getId(), "source", "random");
            } else {
                Toast.makeText(getActivity(), R.string.error_no_sounds_to_randomize, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so this fragment receives events only while
        // resumed.
        EventBus.getDefault().register(this);

        // The sticky event signals changed display settings and triggers the same layout choice as
        // in onCreateView. It is not removed here, so each resume while it is still posted
        // rebuilds the layout.
        if (EventBus.getDefault().getStickyEvent(EventStickyDisplaySettingsChanged.class) != null) {
            RecyclerView.LayoutManager layoutManager;
            if (SharedPreferencesUtils.getBoolean("show_as_list", false)) {
                // List display mode
                layoutManager = new LinearLayoutManager(getContext());
                soundsAdapter.setShowAsList(true);
                soundsAdapter.setHideImages(SharedPreferencesUtils.getBoolean("hide_images", false));

                // The old divider is removed before a new one is added, so dividers do not stack
                // on repeated rebuilds.
                soundsRecyclerView.removeItemDecoration(dividerItemDecoration);
                dividerItemDecoration = new DividerItemDecoration(soundsRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
                soundsRecyclerView.addItemDecoration(dividerItemDecoration);
            } else {
                // Grid display mode
                layoutManager = new GridAutofitLayoutManager(getContext());
                ((GridAutofitLayoutManager) layoutManager).setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.grid_elements_width));
                soundsAdapter.setShowAsList(false);
                soundsAdapter.setHideImages(SharedPreferencesUtils.getBoolean("hide_images", false));

                soundsRecyclerView.removeItemDecoration(dividerItemDecoration);
                // Null marks grid mode, which has no divider to remove later.
                dividerItemDecoration = null;
            }
            soundsRecyclerView.setLayoutManager(layoutManager);
            // Rebinds every item so the new show-as-list and hide-images flags take effect.
            soundsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Shows the empty placeholder when sounds is empty and the list otherwise; call it after any
     * change to sounds.
     */
    protected void setLayoutState() {
        if (sounds.isEmpty()) {
            soundsRecyclerView.setVisibility(View.GONE);
            soundsEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            soundsRecyclerView.setVisibility(View.VISIBLE);
            soundsEmptyLayout.setVisibility(View.GONE);
        }
    }

    protected String getCurrentSearchQuery() {
        // The query comes from a MainFragment parent; any other parent or none gives null, which
        // is passed on to getSounds.
        if (getParentFragment() != null && getParentFragment() instanceof MainFragment) {
            return ((MainFragment) getParentFragment()).getCurrentSearchQuery();
        }
        return null;
    }

    /**
     * Analytics source label, chosen by subclass type; anything other than FavoritesFragment or
     * PopularFragment counts as "all_sounds".
     */
    private String getAnalyticsScreenType() {
        if (this instanceof FavoritesFragment) {
            return "favorites";
        } else if (this instanceof PopularFragment) {
            return "popular";
        } else {
            return "all_sounds";
        }
    }
}
