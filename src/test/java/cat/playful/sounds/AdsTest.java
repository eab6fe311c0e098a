/*
 * Tests the ad and purchase flow of MainActivity under Robolectric. start builds the activity.
 * report passes a billing result and its purchases to the billing client's test hook, then runs
 * the main looper so the app can react. assertNoAds checks the three signs of the premium state.
 * forgetPurchases reports an empty OK result after each test so that one test's purchase is not
 * seen by the next.
 */
package cat.playful.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import cat.playful.sounds.ui.activities.MainActivity;
import cat.playful.sounds.utils.SharedPreferencesUtils;
import cat.playful.sounds.utils.UiUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends AppTestCase {
    private static MainActivity start() {
        // setup() and visible() take the activity through its start-up and attach its window;
        // idle() then runs the work posted during start-up before any view is inspected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    private static void report(int responseCode, Purchase... purchases) {
        // With no purchases given, the varargs make this an empty list.
        BillingClient.reportPurchasesForTest(BillingResult.newBuilder().setResponseCode(responseCode).build(),
                Arrays.asList(purchases));
        idle();
    }

    private static void assertNoAds(MainActivity activity) {
        // Premium means three things at once: the flag is set, the ad layout is gone and the
        // donate menu item is hidden.
        assertTrue(UiUtils.isPremium());
        assertEquals(View.GONE, activity.findViewById(R.id.ads_layout).getVisibility());
        assertFalse(((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.menu_donate).isVisible());
    }

    @After
    public void forgetPurchases() {
        report(BillingClient.BillingResponseCode.OK);
    }

    @Test
    public void noAdsViewOpensDonateDialogWhichStartsThePurchase() {
        MainActivity activity = start();
        ViewGroup ads = activity.findViewById(R.id.ads_layout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The ad view is expected as the last child of the ad layout.
        assertTrue(ads.getChildAt(ads.getChildCount() - 1) instanceof AdView);
        View noAds = activity.findViewById(R.id.no_ads_loaded_view);
        assertEquals(View.VISIBLE, noAds.getVisibility());

        noAds.performClick();
        idle();
        AlertDialog donate = (AlertDialog) ShadowDialog.getLatestDialog();
        donate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Fails if the "purchase not started" message is the latest toast, so the donate button
        // must at least have tried to start the purchase.
        assertNotEquals(activity.getString(R.string.iab_purchase_not_started), ShadowToast.getTextOfLatestToast());
        // Starting the purchase alone does not make the user premium.
        assertFalse(UiUtils.isPremium());

        // Play answers that the user already owns it
        report(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        // An already-owned answer with no purchase listed is enough to remove the ads.
        assertNoAds(activity);
    }

    @Test
    public void purchaseHidesTheAdsForGood() throws JSONException {
        MainActivity activity = start();
        // An unacknowledged purchase of remove_ads with purchaseState 1.
        report(BillingClient.BillingResponseCode.OK, new Purchase(
                "{\"productIds\":[\"remove_ads\"],\"purchaseState\":1,\"acknowledged\":false,\"purchaseToken\":\"t\"}", "sig"));
        assertEquals(activity.getString(R.string.iab_purchase_finished), ShadowToast.getTextOfLatestToast());
        assertNoAds(activity);

        // As after a reinstall: only Play remembers the purchase
        SharedPreferencesUtils.setBoolean(SharedPreferencesUtils.IS_PREMIUM, false);
        // A new activity must reach the premium state again even though the stored flag is false.
        assertNoAds(start());
    }
}
