/*
 * Orders Sound objects by the locale collation of their displayed titles, after running each title
 * through UiUtils.stripCharacters. Sounds whose id starts with zzzz_ are placed after all others.
 * Collation keys are cached per string resource id in a SparseArray, so repeated comparisons
 * during one sort build each key only once. The cache and the lazily created Collator belong to
 * the comparator instance.
 */
package cat.playful.sounds.utils;

import android.util.SparseArray;

import cat.playful.sounds.SoundsApplication;
import cat.playful.sounds.database.entities.Sound;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;

public class SoundStringComparator<T> implements Comparator<T> {
    private SparseArray<CollationKey> compared = new SparseArray<>();
    private Collator collator = null;

    @Override
    public int compare(T one, T another) {
        // Any argument that is not a Sound throws, whatever the generic type parameter is.
        if (!(one instanceof Sound) || !(another instanceof Sound)) {
            throw new RuntimeException("Compare is not supported on objects different than Sound");
        }
        Sound soundOne = (Sound)one;
        Sound soundTwo = (Sound)another;
        if (collator == null) {
            collator = Collator.getInstance();
            // Canonical decomposition makes composed and decomposed accented forms of the same
            // letter compare as equal.
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        }
        String strOne;
        CollationKey ckOne;
        if (compared.indexOfKey(soundOne.getStringResourceId()) >= 0) {
            ckOne = compared.get(soundOne.getStringResourceId());
        } else {
            strOne = UiUtils.stripCharacters(SoundsApplication.getInstance().getString(soundOne.getStringResourceId()), true);
            ckOne = collator.getCollationKey(strOne);
            compared.put(soundOne.getStringResourceId(), ckOne);
        }
        String strTwo;
        CollationKey ckTwo;
        if (compared.indexOfKey(soundTwo.getStringResourceId()) >= 0) {
            ckTwo = compared.get(soundTwo.getStringResourceId());
        } else {
            strTwo = UiUtils.stripCharacters(SoundsApplication.getInstance().getString(soundTwo.getStringResourceId()), true);
            ckTwo = collator.getCollationKey(strTwo);
            compared.put(soundTwo.getStringResourceId(), ckTwo);
        }
        boolean oneIsExtra = soundOne.getId().startsWith("zzzz_");
        boolean twoIsExtra = soundTwo.getId().startsWith("zzzz_");

        // For example, zzzz_rain against dog returns 1 whatever their titles are; two zzzz_ sounds
        // fall through to title order.
        if (oneIsExtra && !twoIsExtra) return 1;
        if (!oneIsExtra && twoIsExtra) return -1;

        return ckOne.compareTo(ckTwo);
    }
}
