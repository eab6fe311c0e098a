/*
 * Maps a short sound name to an Android resource id by adding a fixed prefix. Drawables are looked
 * up by name through Resources.getIdentifier, with a placeholder fallback. Search strings, sounds
 * and sound titles are read reflectively from the generated R classes, and a missing field becomes
 * a RuntimeException.
 */
package cat.playful.sounds.utils;

import android.content.Context;

import cat.playful.sounds.R;
import cat.playful.sounds.SoundsApplication;

public class ResourceUtils {

    public static int getImageResourceIdFromName(String name) {
        Context appContext = SoundsApplication.getInstance();
        String packageName = appContext.getPackageName();
        int resId =  appContext.getResources().getIdentifier("image_"+name, "drawable", packageName);
        // getIdentifier returns 0 when no drawable matches, for example name "cat" with no
        // image_cat, so the placeholder is used instead.
        if (resId == 0) {
            resId = R.drawable.placeholder_image;
        }
        return resId;
    }

    public static int getSearchStringResourceIdFromName(String name) {
        try {
            return R.string.class.getField("search_"+name).getInt(null);
        } catch (Exception e) {
            throw new RuntimeException("Could not find the search string resource for "+name+", install is corrupted!");
        }
    }

    public static int getSoundResourceIdFromName(String name) {
        try {
            return R.raw.class.getField("sound_"+name).getInt(null);
        } catch (Exception e) {
            throw new RuntimeException("Could not find the sound resource for "+name+", install is corrupted!");
        }
    }

    public static int getStringResourceIdFromName(String name) {
        // Uses the same sound_ prefix as the raw lookup but searches string fields, so one name
        // yields both its audio and its title.
        try {
            return R.string.class.getField("sound_"+name).getInt(null);
        } catch (Exception e) {
            throw new RuntimeException("Could not find the string resource for "+name+", install is corrupted!");
        }
    }

}
