package cat.playful.sounds.ui.fragments;

import cat.playful.sounds.database.DatabaseHelper;
import cat.playful.sounds.database.dao.SoundDao;
import cat.playful.sounds.database.entities.Sound;
import cat.playful.sounds.ui.fragments.abstracts.SoundsFragment;

import java.util.List;

public class FavoritesFragment extends SoundsFragment {
    /**
     * @param query Search query.
     * @return List of favorite sounds that match with the query.
     */
    @Override
    protected List<Sound> getSounds(String query) {
        return AllSoundsFragment.filterSounds(DatabaseHelper.getHelper().getDaoSession().getSoundDao().queryBuilder()
                .where(SoundDao.Properties.Favorite.eq(true)).list(), query);
    }
}
