/*
 * Hosts the app's main screen: a navigation drawer that swaps the section fragments in a single
 * container, a banner ad area, and Google Play billing for the "remove_ads" product. onCreate
 * requests consent, builds the drawer and billing client, and starts the first fragment. Ads are
 * created only after consent allows them and the user is not premium, then reloaded every 30
 * seconds. Billing results, from a purchase or a startup query, pass through one listener that
 * stores the premium flag and then tears ads down through showOrHideAds. The activity receives
 * EventBus events only between onResume and onPause, and the back button is routed by the drawer
 * toggle state and the back stack size.
 */
package cat.playful.sounds.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cat.playful.sounds.R;
import cat.playful.sounds.data.SoundsPlayer;
import cat.playful.sounds.events.EventCloseActionView;
import cat.playful.sounds.events.EventRefreshSounds;
import cat.playful.sounds.events.EventSearchViewExpanded;
import cat.playful.sounds.ui.components.CustomActionBarDrawerToggle;
import cat.playful.sounds.ui.fragments.DonateDialogFragment;
import cat.playful.sounds.ui.fragments.MainFragment;
import cat.playful.sounds.ui.fragments.PlaylistFragment;
import cat.playful.sounds.ui.fragments.PopularFragment;
import cat.playful.sounds.utils.AnalyticsHelper;
import cat.playful.sounds.utils.CaughtException;
import cat.playful.sounds.utils.ConsentUtils;
import cat.playful.sounds.utils.CrashlyticsUtils;
import cat.playful.sounds.utils.SharedPreferencesUtils;
import cat.playful.sounds.utils.UiUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String STATE_DRAWER_TOGGLE_STATE = "drawerToggleState";

    /**
     * Static so it is shared by every instance of this activity in the process. getAndSet(true)
     * returns the previous value, so only the first consent callback to reach it calls
     * MobileAds.initialize, even after the activity is recreated.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private CustomActionBarDrawerToggle drawerToggle;
    private AdView adView;
    private ViewGroup adsLayout;
    private TextView noAdsView;

    /**
     * Non-null only while the ad refresh loop is running. refreshRunnable checks it before
     * rescheduling itself, and destroyAdView clears it to end the loop.
     */
    private Handler refreshHandler;
    /**
     * Becomes true after the first successful load and is reset only in destroyAdView. Once a
     * banner has shown, later failed refreshes keep it on screen instead of switching to the
     * fallback text.
     */
    private boolean hasAdLoaded = false;

    private BillingClient billingClient;

    private ConsentInformation consentInformation;

    /**
     * Does nothing if a banner already exists, so repeated calls from showOrHideAds(false) cannot
     * add a second AdView or start a second refresh loop.
     */
    private void createAdView() {
        if(adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(getAdSize());

            // Add the AdView to the view hierarchy.
            adsLayout.addView(adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // The null check covers a failure callback that arrives after destroyAdView
                    // has released the view.
                    if(adView != null && !hasAdLoaded) {
                        adView.setVisibility(View.INVISIBLE);
                        noAdsView.setVisibility(View.VISIBLE);
                        prepareNoAdsView();
                    }
                }

                @Override
                public void onAdLoaded() {
                    if(adView != null) {
                        hasAdLoaded = true;
                        adView.setVisibility(View.VISIBLE);
                        noAdsView.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Posting, rather than loading directly, makes the first request go through
            // refreshRunnable. That runnable checks consent and then schedules each later request.
            refreshHandler = new Handler();
            refreshHandler.post(refreshRunnable);
        }
    }

    /**
     * Converts the display width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.75 gives 392.7, which the int cast truncates to 392.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        // Get ad size.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loads one ad, then reschedules itself 30000 ms later. The loop keeps ticking even while
     * consent forbids requests, so ads start once canRequestAds turns true. It stops only when
     * destroyAdView removes the callback and nulls the handler.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(refreshHandler != null) {
                if(consentInformation != null && consentInformation.canRequestAds()) {
                    // Create a new ad request.
                    AdRequest.Builder builder = new AdRequest.Builder();
                    Log.d("MainActivity", "Requesting new ad");
                    AdRequest adRequest = builder.build();

                    // Start loading the ad.
                    noAdsView.setVisibility(View.INVISIBLE);
                    adView.setVisibility(View.VISIBLE);
                    // A throw from loadAd is logged and reported, not propagated, so the
                    // reschedule below still runs and the next tick tries again.
                    try {
                        adView.loadAd(adRequest);
                    } catch (Throwable t) {
                        Log.e(TAG, "Throwable occurred loading ad!", t);
                        CaughtException ex = new CaughtException("Exception while loading ad into AdView", t);
                        CrashlyticsUtils.logException(ex);
                    }
                }

                refreshHandler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * Gives the fallback text its message and makes a tap on it open the donate dialog.
     */
    private void prepareNoAdsView() {
        if(!ConsentUtils.hasAdsConsent()) {
            noAdsView.setText(R.string.main_ads_failed_message);

            noAdsView.setOnClickListener(v -> showDonateDialog());
        } else {
            noAdsView.setText(R.string.main_ads_failed_message);

            noAdsView.setOnClickListener(v -> showDonateDialog());
        }
    }

    private void showDonateDialog() {
        DialogFragment donateDialogFragment = new DonateDialogFragment();
        donateDialogFragment.show(getSupportFragmentManager(), "DonateDialogFragment");
    }

    private void showHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * With hideAds true, this can only remove ads: it acts only when the user is premium, and
     * otherwise leaves any current banner as it is. Only a false argument, which the consent
     * callbacks pass, creates the banner and shows the donate entry. For premium users both
     * arguments tear down the ad, collapse the area and hide donate.
     */
    private void showOrHideAds(boolean hideAds) {
        if (UiUtils.isPremium()) {
            destroyAdView();
            adsLayout.setVisibility(View.GONE);
            navigationView.getMenu().findItem(R.id.menu_donate).setVisible(false);
        } else if(!hideAds) {
            adsLayout.setVisibility(View.VISIBLE);
            createAdView();
            navigationView.getMenu().findItem(R.id.menu_donate).setVisible(true);
        }
    }

    private void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The shared text is the app's store listing URL built from the package name, sent through a
     * chooser.
     */
    private void showShare() {
        AnalyticsHelper.trackEvent("share_app");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // While the search action view is open, back closes it and refreshes the sound list, and
        // does nothing else. The activity stays in place.
        if(drawerToggle.getCurrentState() == CustomActionBarDrawerToggle.State.ACTIONVIEW_UP) {
            EventBus.getDefault().post(new EventCloseActionView());
            EventBus.getDefault().post(new EventRefreshSounds(null, false));
        } else if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
            SoundsPlayer.stopPlaying();
            super.onBackPressed();
            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.MENU);
        } else if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else {
                SoundsPlayer.stopPlaying();
                if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment)) {
                    Fragment f2remove = getSupportFragmentManager().findFragmentById(R.id.main_container);
                    if (f2remove != null) {
                        // The outgoing fragment's transitions are cleared so the replacement
                        // happens without animation. The drawer listener below does the same.
                        f2remove.setExitTransition(null);
                        f2remove.setEnterTransition(null);
                    }

                    getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new MainFragment()).commit();
                    // Keeps the drawer highlight in step with the fragment shown, which matters
                    // because the drawer listener uses the checked state to skip reselection.
                    navigationView.setCheckedItem(R.id.menu_main);
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            SoundsPlayer.stopPlaying();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The toggle has to see configuration changes to keep its icon in step with the drawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed first, before super.onCreate and setContentView.
        SplashScreen.installSplashScreen(this);

        // Call the super implementation before requesting consent information
        super.onCreate(savedInstanceState);

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        // Consent is fetched asynchronously. The success path, after any required form, and the
        // failure path do the same work: initialize ads at most once, show ads if allowed and not
        // premium, and apply privacy settings. A request error therefore still shows ads when
        // consent already stored on the device permits them.
        consentInformation.requestConsentInfoUpdate(this, params, () ->
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                            if(formError != null) {
                                Log.w("Consent", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                            }
                            // showOrHideAds uses adsLayout, noAdsView and navigationView, which
                            // are assigned below. These callbacks therefore depend on running
                            // after setContentView.
                            if(consentInformation.canRequestAds() && !UiUtils.isPremium()) {
                                if(!isMobileAdsInitializeCalled.getAndSet(true)) {
                                    MobileAds.initialize(MainActivity.this);
                                }

                                showOrHideAds(false);
                            }
                            UiUtils.applyPrivacySettings();
                        }), requestError -> {
                    Log.w("Consent", String.format("%s: %s", requestError.getErrorCode(), requestError.getMessage()));
                    if(consentInformation.canRequestAds() && !UiUtils.isPremium()) {
                        if(!isMobileAdsInitializeCalled.getAndSet(true)) {
                            MobileAds.initialize(MainActivity.this);
                        }

                        showOrHideAds(false);
                    }
                    UiUtils.applyPrivacySettings();
                });

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        adsLayout = findViewById(R.id.ads_layout);
        noAdsView = findViewById(R.id.no_ads_loaded_view);

        // The ad container is fixed to the adaptive banner's height before any ad loads, so the
        // space is the same whether a banner or the fallback text fills it.
        adsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getAdSize().getHeightInPixels(this)));

        navigationView.getMenu().removeItem(R.id.menu_playlist);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        drawerToggle = new CustomActionBarDrawerToggle(this, drawerLayout, R.string.menu_drawer_open, R.string.menu_drawer_close, toolbar);

        drawerLayout.addDrawerListener(drawerToggle);

        // An item that is already checked only closes the drawer, so tapping the current section
        // does not rebuild its fragment. Only the three fragment sections become checked.
        // Settings, help, share and donate open something without changing the highlight.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            if (!menuItem.isChecked()) {
                SoundsPlayer.stopPlaying();
                Fragment f2remove = getSupportFragmentManager().findFragmentById(R.id.main_container);
                if (f2remove != null) {
                    f2remove.setExitTransition(null);
                    f2remove.setEnterTransition(null);
                }

                int id = menuItem.getItemId();
                if (id == R.id.menu_main) {
                    navigationView.setCheckedItem(menuItem);

                    getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new MainFragment()).commit();
                } else if (id == R.id.menu_popular) {
                    navigationView.setCheckedItem(menuItem);

                    getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new PopularFragment()).commit();
                } else if (id == R.id.menu_playlist) {
                    navigationView.setCheckedItem(menuItem);

                    getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new PlaylistFragment()).commit();
                } else if (id == R.id.menu_settings) {
                    showSettings();
                } else if (id == R.id.menu_help) {
                    showHelp();
                } else if (id == R.id.menu_share) {
                    showShare();
                } else if (id == R.id.menu_donate) {
                    showDonateDialog();
                }
            }

            drawerLayout.closeDrawers();

            // Returning false stops NavigationView from marking the item itself. Highlighting is
            // left to the explicit setCheckedItem calls.
            return false;
        });

        // Handles both purchase updates and the startup purchase query. Any result code other than
        // OK or ITEM_ALREADY_OWNED, such as a cancelled purchase, leaves the stored flag alone,
        // and r stays null.
        PurchasesUpdatedListener listener = (billingResult, purchases) -> {
            Runnable r = null;

            // An OK result is treated as the full owned set. If no PURCHASED "remove_ads" purchase
            // is in the list, including an empty list, is_premium is written false.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                boolean hasPremium = false;
                for(Purchase purchase : purchases) {
                    // The !hasPremium guard makes only the first matching purchase get
                    // acknowledged. Pending purchases do not count because of the PURCHASED state
                    // check.
                    if(!hasPremium && purchase.getProducts().contains("remove_ads") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.d("Billing", "Premium has been purchased, treating!");
                        hasPremium = true;

                        if (!purchase.isAcknowledged()) {
                            Log.d("Billing", "Premium is not acknowledged, acknowledging now");
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // Acknowledging is skipped if the client is gone or disconnected. The
                            // purchase then stays unacknowledged until a later result reaches this
                            // listener while the client is ready.
                            if (billingClient != null && billingClient.isReady()) {
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {
                                    Log.d("Billing", "Premium has been acknowledged!");
                                });
                            }
                        }
                    }
                }

                // The old flag is read before it is overwritten, so the toast appears only when
                // premium switches on: false before and true now. A repeat of the startup query
                // for an existing owner shows nothing.
                boolean wasAlreadyPremium = UiUtils.isPremium();
                SharedPreferencesUtils.setBoolean("is_premium", hasPremium);
                if(hasPremium && !wasAlreadyPremium) {
                    Runnable shownPurchased = () -> Toast.makeText(MainActivity.this, R.string.iab_purchase_finished, Toast.LENGTH_LONG).show();

                    runOnUiThread(shownPurchased);
                }
                // showOrHideAds(true) removes ads only if the user is premium now and never
                // creates them. Queued with runOnUiThread, it touches views on the main thread
                // whatever thread delivered this callback.
                r = () -> showOrHideAds(true);
            } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                boolean wasAlreadyPremium = UiUtils.isPremium();
                SharedPreferencesUtils.setBoolean("is_premium", true);
                if(!wasAlreadyPremium) {
                    Runnable shownPurchased = () -> Toast.makeText(MainActivity.this, R.string.iab_purchase_finished, Toast.LENGTH_LONG).show();

                    runOnUiThread(shownPurchased);
                }
                r = () -> showOrHideAds(true);
            }

            if(r != null) {
                runOnUiThread(r);
            }
        };
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(listener)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The purchase query runs only when setup succeeded. Its result goes into the same
                // listener, so existing ownership is restored or cleared on each launch.
                if(billingClient != null && billingClient.isReady() && billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    billingClient.queryPurchasesAsync(
                            params, listener::onPurchasesUpdated);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // On a fresh start, MainFragment is added, the toggle starts as the hamburger icon, and
        // the volume is optionally maximized. On recreation, the fragment manager restores the
        // fragments and only the toggle state comes back from the saved bundle.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new MainFragment()).commit();

            drawerToggle.setCurrentState(CustomActionBarDrawerToggle.State.MENU);

            if(SharedPreferencesUtils.getBoolean("max_volume_on_start", false)) {
                AudioManager audio;
                audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                // The flag 0 sets the volume without showing the system volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
        } else {
            drawerToggle.setCurrentState((CustomActionBarDrawerToggle.State) savedInstanceState.getSerializable(STATE_DRAWER_TOGGLE_STATE));
        }

        // The hardware volume keys adjust the music stream, the same stream the start-up volume
        // option sets.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        // destroyAdView runs first to stop the refresh loop and release the banner. billingClient
        // is then nulled, so late billing callbacks that check for null skip their work.
        destroyAdView();

        if(billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }

        super.onDestroy();
    }

    /**
     * Delivered on the main thread while the activity is registered, from onResume to onPause. An
     * expanded search view turns the toggle into an up arrow, which onBackPressed then treats as
     * "close search".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventSearchViewExpanded eventSearchViewExpanded) {
        if(eventSearchViewExpanded.isExpanded()) {
            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.ACTIONVIEW_UP);
        } else {
            drawerToggle.animateToState(CustomActionBarDrawerToggle.State.MENU);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer. Other items fall
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if(adView != null) {
            adView.pause();
        }

        // Unregistered on every pause, so no events reach the activity while it is not in the
        // foreground.
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Call the super implementation
        super.onResume();

        // EventBus rejects registering a subscriber twice, so registration is checked first.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Passing true only removes ads for a premium user, such as after a purchase made
        // elsewhere. It never creates the banner, which is left to the consent callbacks.
        showOrHideAds(true);

        if(adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onCreate can restore the icon, whether hamburger or up arrow, after recreation.
        outState.putSerializable(STATE_DRAWER_TOGGLE_STATE, drawerToggle.getCurrentState());
    }

    /**
     * Queries details for "remove_ads" and starts the Play purchase flow with the first result.
     * The purchase outcome arrives later in the PurchasesUpdatedListener, not here. A disconnected
     * client, a failed or empty query, or a flow that fails to launch each show the same "not
     * started" toast.
     */
    public void showIabPurchaseDialog() {
        if (billingClient != null && billingClient.isReady()) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("remove_ads")
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()))
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                // check billingResult
                // process returned productDetailsList
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    BillingFlowParams purchaseParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(
                                            Collections.singletonList(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetailsList.get(0))
                                                            .build()))
                                    .build();

                    BillingResult result = billingClient.launchBillingFlow(MainActivity.this, purchaseParams);

                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Toast.makeText(MainActivity.this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(MainActivity.this, R.string.iab_purchase_not_started, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removing the refresh callback before destroying the view keeps a pending tick from calling
     * loadAd on a destroyed AdView. Nulling adView and hasAdLoaded lets createAdView build a fresh
     * banner later, and makes the ad listener's null checks ignore late callbacks.
     */
    protected void destroyAdView() {
        if(adView != null) {
            hasAdLoaded = false;

            if(refreshHandler != null) {
                refreshHandler.removeCallbacks(refreshRunnable);

                refreshHandler = null;
            }

            adsLayout.removeView(adView);

            // Destroy the AdView.
            adView.destroy();

            adView = null;
        }
    }
}
