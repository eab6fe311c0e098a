/*
 * Tests ConsentUtils against TCF bit strings stored in the preferences under the IABTCF keys; bits
 * builds those strings.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cat.playful.sounds.utils.ConsentUtils;
import cat.playful.sounds.utils.SharedPreferencesUtils;

import org.junit.Test;

public class ConsentUtilsTest extends AppTestCase {
    /** A TCF bit string with '1' at each of the given (1-based) positions. */
    private static String bits(int length, int... positions) {
        // Positions are 1-based, so position p sets index p-1. For example, bits(10, 1, 9) gives
        // "1000000010".
        char[] chars = "0".repeat(length).toCharArray();
        for (int position : positions) {
            chars[position - 1] = '1';
        }
        return new String(chars);
    }

    @Test
    public void adsNeedPurposeOneConsentAndTheOthersByConsentOrLegitimateInterest() {
        // With no IABTCF keys stored, there is no consent.
        assertFalse(ConsentUtils.hasAdsConsent());

        // Consent for the vendor at position 755, plus purposes 1, 2, 7, 9 and 10.
        SharedPreferencesUtils.setString("IABTCF_VendorConsents", bits(800, 755));
        SharedPreferencesUtils.setString("IABTCF_PurposeConsents", bits(10, 1, 2, 7, 9, 10));
        assertTrue(ConsentUtils.hasAdsConsent());

        // Purposes 2, 7, 9 and 10 may rest on legitimate interest, for the vendor too
        SharedPreferencesUtils.setString("IABTCF_PurposeConsents", bits(10, 1));
        SharedPreferencesUtils.setString("IABTCF_PurposeLegitimateInterests", bits(10, 2, 7, 9, 10));
        // Legitimate interest for the purposes is not enough while the vendor has neither consent
        // nor legitimate interest.
        assertFalse(ConsentUtils.hasAdsConsent());
        SharedPreferencesUtils.setString("IABTCF_VendorLegitimateInterests", bits(800, 755));
        assertTrue(ConsentUtils.hasAdsConsent());

        // Purpose 1 may not
        SharedPreferencesUtils.setString("IABTCF_PurposeConsents", bits(10));
        SharedPreferencesUtils.setString("IABTCF_PurposeLegitimateInterests", bits(10, 1, 2, 7, 9, 10));
        // With purpose 1 only under legitimate interest, ads are refused even though everything
        // else is set.
        assertFalse(ConsentUtils.hasAdsConsent());
    }

    @Test
    public void analyticsNeedThePublisherConsentsOneNineAndTen() {
        SharedPreferencesUtils.setString("IABTCF_PublisherConsent", bits(10, 1, 9));
        // Position 10 is missing, so analytics are refused.
        assertFalse(ConsentUtils.hasAnalyticsConsent());
        SharedPreferencesUtils.setString("IABTCF_PublisherConsent", bits(10, 1, 9, 10));
        assertTrue(ConsentUtils.hasAnalyticsConsent());
    }
}
