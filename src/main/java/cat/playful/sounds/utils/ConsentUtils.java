/*
 * Reads IAB TCF consent strings that are stored in shared preferences under IABTCF_ keys, and
 * decides whether ads and analytics may run. Each string is treated as a row of '0'/'1'
 * characters, where position n (counted from 1) stands for purpose or vendor n. hasAttribute and
 * hasConsent each test one position and give false when the string is too short. hasAdsConsent
 * combines purpose results with the flags at vendor position 755, while hasAnalyticsConsent only
 * looks at three positions of the publisher consent string.
 */
package cat.playful.sounds.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConsentUtils {

    /**
     * Positions, counted from 1, in the publisher consent string read by hasConsent.
     */
    public static final int CATEGORY_STORE_INFORMATION_ON_DEVICE = 1;
    public static final int CATEGORY_USE_COMBINED_STATISTICS = 9;
    public static final int CATEGORY_DEVELOP_AND_IMPROVE_SERVICES = 10;

    private static final String PUBLISHER_CONSENT_KEY = "IABTCF_PublisherConsent";

    public static boolean hasAdsConsent () {

        // Combined with && so that once a check fails, the later checks are not evaluated.
        boolean consented = true;

        String purposeConsents = SharedPreferencesUtils.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = SharedPreferencesUtils.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterests = SharedPreferencesUtils.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterests = SharedPreferencesUtils.getString("IABTCF_PurposeLegitimateInterests", "");

        // A vendor string shorter than 755 characters counts as neither consent nor legitimate
        // interest.
        boolean hasVendorConsent = hasAttribute(vendorConsents, 755);
        boolean hasVendorLegitimateInterest = hasAttribute(vendorLegitimateInterests, 755);

        List<Integer> purposes = new ArrayList<Integer>();
        purposes.add(new Integer(1));
        consented = consented && hasConsentFor(purposes, purposeConsents, hasVendorConsent);

        purposes = new ArrayList<Integer>();
        purposes.add(new Integer(2));
        purposes.add(new Integer(7));
        purposes.add(new Integer(9));
        purposes.add(new Integer(10));

        // Purpose 1 needs consent; these purposes accept either consent or legitimate interest
        consented = consented && hasConsentOrLegitimateInterestFor(purposes, purposeConsents, purposeLegitimateInterests,
                hasVendorConsent, hasVendorLegitimateInterest);

        return consented;
    }

    public static boolean hasAnalyticsConsent  () {
        return hasConsent(CATEGORY_STORE_INFORMATION_ON_DEVICE) &&
                hasConsent(CATEGORY_USE_COMBINED_STATISTICS) &&
                hasConsent(CATEGORY_DEVELOP_AND_IMPROVE_SERVICES);
    }

    /**
     * Example: for "1011", index 3 reads charAt(2) == '1' and gives true, while index 5 exceeds
     * the length of 4 and gives false. index must be at least 1, because 0 would read charAt(-1)
     * and throw.
     */
    private static boolean hasAttribute (String input, int index) {
        if (input == null) {
            return false;
        }
        if (input.length() >= index && input.charAt(index - 1) == '1') {
            return true;
        }
        return false;
    }

    /**
     * Missing preference falls back to "", which has length 0 and so gives false for every
     * category.
     */
    public static boolean hasConsent (final int category) {

        String consents = SharedPreferencesUtils.getString(PUBLISHER_CONSENT_KEY, "");
        if (consents.length() >= category && consents.charAt(category - 1) == '1') {
            return true;
        }

        return false;
    }

    /**
     * Every listed purpose must be '1' before the vendor flag decides; with an empty list the
     * result is just hasVendorConsent.
     */
    private static boolean hasConsentFor (List<Integer> purposes, String purposeConsent, boolean hasVendorConsent) {

        for (Integer purpose : purposes) {
            if (!hasAttribute(purposeConsent, purpose)) {
                return false;
            }
        }

        return hasVendorConsent;
    }

    /**
     * Each purpose passes if either pair holds, its legitimate-interest bit with the vendor
     * legitimate-interest flag or its consent bit with the vendor consent flag; an empty list
     * gives true.
     */
    private static boolean hasConsentOrLegitimateInterestFor (List<Integer> purposes, String purposeConsent, String purposeLegitimateInterests, boolean hasVendorConsent, boolean hasVendorLegitimateInterest) {

        for (Integer purpose : purposes) {
            boolean legitimateInterest = hasAttribute(purposeLegitimateInterests, purpose) && hasVendorLegitimateInterest;
            boolean consent = hasAttribute(purposeConsent, purpose) && hasVendorConsent;
            if (!legitimateInterest && !consent) {
                return false;
            }
        }

        return true;
    }

}
