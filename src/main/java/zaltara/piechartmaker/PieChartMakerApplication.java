package zaltara.piechartmaker;

import ZendaTix.PieChartSettings;
import ZendaTix.SettingsLabels;
import ZendaTix.ThemeColors;

import android.app.Application;
import android.util.DisplayMetrics;

import utils.DensityUtils;

/**
 * Sets up process-wide state: it resets the shared ads flag, copies display densities into
 * DensityUtils, and initializes the labels, theme colors and settings singletons.
 */
public class PieChartMakerApplication extends Application {


    @Override
    public void onCreate() {

        super.onCreate();

        BaseAdActivity.mobileAdsInitialized = false;

        /* Initialize screen specific scale values... */
        DisplayMetrics display;
        display = getResources().getDisplayMetrics();
        // applyTypeface divides pixel widths by this value to get sp text sizes.
        DensityUtils.scaledDensity = display.scaledDensity;
        DensityUtils.density = display.density;

        /* Initialize singletons... */
        SettingsLabels.initialize(this);
        ThemeColors.initInstance();
        PieChartSettings.init(this);
    }
}
