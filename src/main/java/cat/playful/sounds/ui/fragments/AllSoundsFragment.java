package cat.playful.sounds.ui.fragments;

import cat.playful.sounds.SoundsApplication;
import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.ui.fragments.abstracts.SoundsFragment;
import cat.playful.sounds.utils.SoundStringComparator;
import cat.playful.sounds.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllSoundsFragment extends SoundsFragment {
    /**
     * @param query Search query.
     * @return List of sounds that match with the query.
     */
    @Override
    protected List<Sound> getSounds(String query) {
        return filterSounds(DatabaseHelper.getHelper().getDaoSession().getSoundDao().loadAll(), query);
    }

    /**
     * Keeps the sounds whose name or search words contain the query, accents and punctuation
     * ignored, sorted by name.
     *
     * @param sounds Sounds to filter.
     * @param query  Search query, null or empty for all.
     * @return The sounds that match, sorted.
     */
    static List<Sound> filterSounds(List<Sound> sounds, String query) {
        List<Sound> result = new ArrayList<>();
        String cleanQuery = query == null ? "" : UiUtils.removeDiacriticalMarksAndStrangeCharacters(query).trim();
        for (Sound sound : sounds) {
            String words = SoundsApplication.getInstance().getString(sound.getStringResourceId()) + " "
                    + SoundsApplication.getInstance().getString(sound.getSearchStringResourceId());
            if (UiUtils.removeDiacriticalMarksAndStrangeCharacters(words).contains(cleanQuery)) {
                result.add(sound);
            }
        }
        Collections.sort(result, new SoundStringComparator<>());
        return result;
    }
}
