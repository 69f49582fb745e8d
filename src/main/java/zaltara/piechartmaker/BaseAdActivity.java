/*
 * Base activity that holds interstitial ads back until a consent choice is known. onCreate builds
 * a personalized and a non-personalized request and starts a TimeAnimator whose frame callback
 * lifts the post-dismissal block once the interval has passed. onResume asks the consent service
 * for the status until consentResolved is set. A resolved choice initializes the ads SDK if the
 * shared static flag is still false and otherwise calls loadInterstitial directly. Failed consent
 * updates and failed ad loads are retried through Handler tasks, which onPause cancels. Subclasses
 * supply the layout, which must contain every view that onCreate looks up by id.
 */
package zaltara.piechartmaker;

import ZendaTix.PieChartSettings;
import ZendaTix.ThemeColors;
import SettingsPackage.SettingsGoogleLink;
import SettingsPackage.SettingsLabel;

import android.animation.TimeAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import analytics.Analytics;
import dialogs.ConsentDialog;
import utils.DensityUtils;
import utils.Haptics;

public abstract class BaseAdActivity extends AppCompatActivity {


    /**
     * Static, so it is shared by every activity built on this class and set only when SDK
     * initialization completes; while it is false, a consent choice calls initializeMobileAds
     * instead of loadInterstitial.
     */
    public static boolean mobileAdsInitialized = false;


    /**
     * Runs consentRetryTask five seconds after a failed consent update; onPause removes any
     * pending run.
     */
    Handler consentRetryHandler = new Handler();
    ConsentRetryTask consentRetryTask = new ConsentRetryTask();

    /**
     * True between onPause and onResume; while it is set, failed loads post no retry and
     * showConsentDialog does nothing.
     */
    boolean paused = false;
    /**
     * Gates every ad path: loadInterstitial and the frame callback do nothing until it is true,
     * and onResume keeps asking for the status while it is false.
     */
    boolean consentResolved = false;
    /**
     * Both are built once in onCreate; the non-personalized one carries the npa extra.
     */
    AdRequest personalizedAdRequest, nonPersonalizedAdRequest;
    /**
     * Picks which of the two requests loadInterstitial sends.
     */
    boolean personalizedAds;

    /**
     * Posts interstitialTask after a failed load, one second later or thirty for error code 3;
     * onPause removes it.
     */
    Handler interstitialHandler = new Handler();
    InterstitialRetryTask interstitialTask = new InterstitialRetryTask();
    public TextView consentChangeTextView;
    public TextView privacyPolicyTextView;
    public View consentChangeSpace;



    /**
     * Layout resource that onCreate inflates; it must define consentChange, consentChangeSpace,
     * privacyPolicyShow, alsoAvailableLabel and adFreeLink.
     */
    abstract protected int getLayoutId ();

    /**
     * Set when a load fails; onResume then loads again, and InterstitialRetryTask clears it just
     * before it retries.
     */
    boolean interstitialDelayed = false;
    /**
     * Set in onDestroy so a consent reply that arrives later leaves the views untouched.
     */
    boolean destroyed = false;
    /**
     * Calls its listener on every animation frame from onCreate until onDestroy cancels it.
     */
    TimeAnimator timeAnimator = new TimeAnimator();
    public SettingsLabel alsoAvailableLabel;
    public SettingsGoogleLink adFreeLink;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Bundle npaExtras;
        AdRequest.Builder nonPersonalizedBuilder;


        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());

        Rect dm = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(dm);


        adUnitId = getString(R.string.banner_ad_unit_id_interactivity);
        personalizedAdRequest = new AdRequest.Builder().build();
        npaExtras = new Bundle();
        // The AdMob adapter reads "npa" set to "1" as a request for non-personalized ads, so only
        // nonPersonalizedAdRequest carries this bundle.
        npaExtras.putString("npa", "1");
        nonPersonalizedBuilder = new AdRequest.Builder();
        nonPersonalizedBuilder.addNetworkExtrasBundle(AdMobAdapter.class, npaExtras);
        nonPersonalizedAdRequest = nonPersonalizedBuilder.build();

        consentChangeTextView = findViewById(R.id.consentChange);
        consentChangeSpace = findViewById(R.id.consentChangeSpace);
        privacyPolicyTextView = findViewById(R.id.privacyPolicyShow);

        consentChangeTextView.setOnClickListener(new ConsentClickListener());
        privacyPolicyTextView.setOnClickListener(new PrivacyPolicyClickListener());
        // Both stay hidden unless loadConsentStatus finds the request location to be in the EEA or
        // unknown.
        consentChangeTextView.setVisibility(View.GONE);
        consentChangeSpace.setVisibility(View.GONE);


        alsoAvailableLabel = findViewById(R.id.alsoAvailableLabel);
        adFreeLink = findViewById(R.id.adFreeLink);



        // interBlock has to be cleared before loadInterstitial is called, because loadInterstitial
        // returns at once while it is set. With the block lifted, later frames fail the first test
        // and start no further loads.
        timeAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator timeAnimator, long totalTime, long deltaTime) {

                /* Once the interval since the last shown interstitial has passed, load a new one... */
                if (PieChartSettings.getInstance().interBlock && isAdIntervalElapsed() && consentResolved)
                {
                    PieChartSettings.getInstance().interBlock = false;
                    loadInterstitial();
                }
            }
        });


        timeAnimator.start();

        // Started last, after the layout and the ad state are set up.
        Analytics.start(this);
    }




    @Override
    protected void onDestroy() {
        destroyed = true;
        // Stops the frame callback so it does not start ad loads for a destroyed activity.
        timeAnimator.cancel();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();

        paused = true;

        // Both pending retries are dropped here. onResume requests the consent status again, and
        // interstitialDelayed brings the ad load back.
        consentRetryHandler.removeCallbacks(consentRetryTask);
        interstitialHandler.removeCallbacks(interstitialTask);

    }


    @Override
    protected void onResume()
    {
        super.onResume();

        paused = false;

        // Runs on every resume until a choice is recorded, which also brings back a dialog that
        // was skipped while paused.
        if (!consentResolved)
            loadConsentStatus();

        // Covers loads that failed while paused and retries that onPause removed.
        if (interstitialDelayed)
            loadInterstitial();

    }

    /* Retries the consent status request after a failed update. */
    public class ConsentRetryTask implements Runnable {
        @Override
        public void run()
        {
            // Checked again because a reply to an earlier request may have settled consent while
            // this task waited.
            if (!consentResolved)
                loadConsentStatus();
        }
    }



    public void initializeMobileAds()
    {

        // The flag is set only in the completion callback, which also makes the first load
        // request.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {

            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                mobileAdsInitialized = true;
                loadInterstitial();
            }
        });
    }




    /* True once more than two hours have passed since the last interstitial was dismissed. */
    public boolean isAdIntervalElapsed()
    {
        // The comparison is strict: with interTime at t, a check at t + 7,200,000 ms returns false
        // and one at t + 7,200,001 ms returns true.
        return (System.currentTimeMillis() - PieChartSettings.getInstance().interTime > 7200 * 1000);
    }


    public void applyTypeface(Typeface typeface)
    {
        TextView privacyPolicyView;
        TextView consentChangeView;
        float textSize;


        privacyPolicyView = findViewById(R.id.privacyPolicyShow);
        privacyPolicyView.setTypeface(typeface);
        // Text size is 5.5% of the view's pixel width, turned into sp. For example, a 400 px view
        // at scaledDensity 2 gives 400 * 0.055 / 2 = 11 sp. getWidth is 0 before layout, so this
        // must run after the first layout pass.
        textSize = privacyPolicyView.getWidth() * 0.055f / DensityUtils.scaledDensity;
        privacyPolicyView.setTextSize(textSize);

        consentChangeView = findViewById(R.id.consentChange);
        consentChangeView.setTypeface(typeface);
        // Reuses the size worked out from the privacy view so both links match.
        consentChangeView.setTextSize(textSize);
    }

    public class ConsentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            Haptics.tap();
            showConsentDialog();
        }
    }


    public class PrivacyPolicyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view)
        {
            Intent intent;


            Haptics.tap();
            // The address comes from a string resource and opens in whatever app handles
            // ACTION_VIEW for it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_statement)));
            startActivity(intent);
        }
    }



    boolean interstitialShown;

    public void showInterstitialIfReady()
    {
        // Needs a loaded ad, and no block from a dismissal that the frame callback has not yet
        // lifted.
        if (interstitialAd != null && !PieChartSettings.getInstance().interBlock)
        {
            // Maps the app's volume setting on a 0–20 scale to ad volume, clamped to 0.1–1.0: 10
            // gives 0.5, 0 gives 0.1 and 30 gives 1.0.
            MobileAds.setAppVolume(Math.min(1.0f, Math.max(0.1f, PieChartSettings.volume / 20.0f)));
            interstitialAd.show(this);


        }
    }



    /**
     * Null until onAdLoaded stores an ad, and set back to null when the ad is dismissed or cannot
     * be shown.
     */
    private InterstitialAd interstitialAd;
    String adUnitId;

    public void loadInterstitial()
    {

        // Needs a consent choice, no ad already held, and no block left over from the last
        // dismissal.
        if (!consentResolved || interstitialAd != null || PieChartSettings.getInstance().interBlock)
            return;

        AdRequest adRequest = (personalizedAds ? personalizedAdRequest : nonPersonalizedAdRequest);

        InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                // Stored before setInterstitialCallbacks, which works on this field.
                BaseAdActivity.this.interstitialAd = interstitialAd;
                setInterstitialCallbacks();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                BaseAdActivity.this.interstitialAd = null;
                // Set before the paused check so that onResume retries a load that failed in the
                // background.
                interstitialDelayed = true;

                /* Paused or gone: onResume retries, as interstitialDelayed is set */
                if (paused)
                    return;

                /* Error code 3 (no fill): wait longer before retrying. */
                if (loadAdError.getCode() == 3)
                    interstitialHandler.postDelayed(interstitialTask, 30000);
                else
                    interstitialHandler.postDelayed(interstitialTask, 1000);
            }
        });

    }



    public class InterstitialRetryTask implements  Runnable {

        @Override
        public void run() {
            // Cleared first, so a retry that fails again sets it afresh.
            interstitialDelayed = false;
            loadInterstitial();
        }
    }



    public void setInterstitialCallbacks()
    {
        // Requires interstitialAd to be non-null; it is called only from onAdLoaded.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                /* The ad cannot be shown: drop it, so that loadInterstitial loads another */
                interstitialAd = null;

            }

            @Override
            public void onAdDismissedFullScreenContent() {


                // Clearing the ad lets loadInterstitial run again, but interBlock stops it until
                // the frame callback finds the interval elapsed since interTime.
                interstitialAd = null;
                PieChartSettings.getInstance().interTime = System.currentTimeMillis();
                PieChartSettings.getInstance().interBlock = true;
            }


            @Override
            public void onAdShowedFullScreenContent() {

                interstitialShown = true;
            }
        });
    }






    public void showConsentDialog()
    {
        ConsentDialog consentDialog;

        // Also skipped when a fragment with this tag already exists, so repeated status checks
        // never stack dialogs.
        if (!paused && getSupportFragmentManager().findFragmentByTag("tagconsentfrag") == null)
        {
            consentDialog = new ConsentDialog();
            consentDialog.setListener(new ConsentDialog.ConsentListener() {
                @Override
                public void onPersonalized() {

                    // Set before initialization or loading, because loadInterstitial, including
                    // the call made when initialization completes, returns early while consent is
                    // unresolved.
                    consentResolved = true;

                    // Saved with the consent SDK so that later status requests report this choice.
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                    personalizedAds = true;

                    if (!mobileAdsInitialized)
                        initializeMobileAds();
                    else
                        loadInterstitial();
                }

                @Override
                public void onUnpersonalized() {

                    // Same order as onPersonalized, with the non-personalized request chosen.
                    consentResolved = true;

                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    personalizedAds = false;

                    if (!mobileAdsInitialized)
                        initializeMobileAds();
                    else
                        loadInterstitial();
                }

                @Override
                public void onAdFree()
                {
                    Intent openMarket = null;

                    /* Go to the app page in the Play Store (or by browser, if the Play Store not installed)...
                    */
                    try {
                        openMarket = new Intent(Intent.ACTION_VIEW);
                        openMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.piechartmakeradfree"));
                        // Sends the intent to the Play Store app. If it is missing, startActivity
                        // throws and the catch opens the same page with any handler.
                        openMarket.setPackage("com.android.vending");
                        startActivity(openMarket);
                    }
                    catch (Exception notFound) {
                        openMarket = new Intent(Intent.ACTION_VIEW);
                        openMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.piechartmakeradfree"));
                        startActivity(openMarket);
                    }
                    // Closes this activity once the store page has been opened.
                    finish();
                }
            });
            consentDialog.show(getSupportFragmentManager(), "tagconsentfrag");
        }
    }


    public void loadConsentStatus()
    {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};


        // The reply comes asynchronously and may arrive after pause or destroy, or after another
        // request from onResume or a retry has already settled consent.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus)
            {

                // Only the first reply that settles consent acts; later ones return here.
                if (consentResolved)
                    return;

                consentResolved = true;

                // When the location is known to be outside the EEA, personalized ads are used with
                // no dialog and the consent link stays hidden.
                if (!ConsentInformation.getInstance(BaseAdActivity.this).isRequestLocationInEeaOrUnknown())
                {
                    personalizedAds = true;

                    if (!mobileAdsInitialized)
                        initializeMobileAds();
                    else
                        loadInterstitial();
                }
                else {

                    // The views may be gone if the reply arrives after onDestroy.
                    if (!destroyed)
                    {
                        consentChangeTextView.setVisibility(View.VISIBLE);
                        consentChangeSpace.setVisibility(View.VISIBLE);
                    }

                    switch (consentStatus) {

                        case PERSONALIZED:

                            personalizedAds = true;

                            if (!mobileAdsInitialized)
                                initializeMobileAds();
                            else
                                loadInterstitial();

                            break;

                        case NON_PERSONALIZED:

                            personalizedAds = false;

                            if (!mobileAdsInitialized)
                                initializeMobileAds();
                            else
                                loadInterstitial();

                            break;

                        case UNKNOWN:
                            /* Not resolved until the user chooses: asked again on resume if not shown now */
                            consentResolved = false;
                            showConsentDialog();
                            break;
                    }
                } /* End else (consent was in effect */
            } /* End onConsentInfoUpdated() */

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // While paused nothing is posted, and onResume requests the status again.
                if (!paused)
                    consentRetryHandler.postDelayed(consentRetryTask, 5000);
            } /* End onFailedToUpdateConsentInfo() */
        });
    }


    public void onSettingsItemClicked (int sourceId)
    {

        // Same store-then-browser fallback as onAdFree, but the activity stays open.
        if (sourceId == R.id.adFreeLink)
        {
            Intent openMarket = null;

            /* Go to the app page in the Play Store (or by browser, if the Play Store not installed)...
            */
            try {
                openMarket = new Intent(Intent.ACTION_VIEW);
                openMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.piechartmakeradfree"));
                openMarket.setPackage("com.android.vending");
                startActivity(openMarket);
            }
            catch (Exception notFound) {
                openMarket = new Intent(Intent.ACTION_VIEW);
                openMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.piechartmakeradfree"));
                startActivity(openMarket);
            }

        }
    }


    public void applyColorTheme()
    {
        // Uses the fields looked up in onCreate, so it must not be called before onCreate.
        ThemeColors themeColors = ThemeColors.getInstance();


        alsoAvailableLabel.setTextColor(themeColors.elementText);
        alsoAvailableLabel.setSmallTextColor(themeColors.elementSmallText);

        adFreeLink.setTextColor(themeColors.elementText);
        adFreeLink.setSmallTextColor(themeColors.elementSmallText);

        consentChangeTextView.setTextColor(themeColors.elementText);
        privacyPolicyTextView.setTextColor(themeColors.elementText);
    }


    public void applyStrings(Resources resources)
    {
        // Takes Resources from the caller, so the texts follow whatever configuration those
        // resources carry.
        alsoAvailableLabel.setTitleText(resources.getString(R.string.also_available));
        alsoAvailableLabel.setSecondLabel(resources.getString(R.string.AlsoavailableExp));

        adFreeLink.setTitleText(resources.getString(R.string.link_1_text));
        adFreeLink.setDeveloperText(resources.getString(R.string.developer));

        consentChangeTextView.setText(resources.getString(R.string.advertising_consent));
        privacyPolicyTextView.setText(resources.getString(R.string.privacy_policy));

    }
}
