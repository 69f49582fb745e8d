/*
 * Holds the background and text colour of each keypad key, indexed by key code 0 to 19, in one
 * shared instance. applyTheme fills three colour groups from the current scheme: number keys,
 * operator keys and the enter key. load applies the theme and then, for a custom scheme, replaces
 * each entry with any colour stored in preferences; save writes the same keys back. Keypad reads
 * and writes these arrays directly when it colours its keys.
 */
package ObneLio;

import ZendaTix.PieChartSettings;
import ZendaTix.ThemeColors;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.res.ResourcesCompat;

import zaltara.piechartmaker.R;

public class KeyColors {
    /**
     * Both arrays hold one entry per key code; Keypad looks colours up with a key's keyCode, so
     * the length must cover every code used.
     */
    int[] backgroundColors = new int[20];
    int[] textColors = new int[20];
    int numberColor;
    int operatorColor;
    int enterColor;
    int numberTextColor;
    int operatorTextColor;
    int enterTextColor;

    /**
     * Created lazily on the first getInstance call and then reused by every caller.
     */
    private static KeyColors instance;
    public static KeyColors getInstance() {
        if (instance == null) {
            instance = new KeyColors();
        }
        return instance;
    }

    /**
     * The theme is applied first so that each stored value falls back to the theme colour when its
     * key is absent. With customNumber 0 nothing is read and the plain theme is used.
     */
    public void load(SharedPreferences settings, Context context) {
        applyTheme(context);
        if( PieChartSettings.customNumber != 0) {
            for (int i = 0; i < backgroundColors.length; i++) {
                // Keys combine the code and the custom number, e.g. code 5 with custom number 3
                // reads "keyPadBackgroundColor5n3".
                backgroundColors[i] = settings.getInt("keyPadBackgroundColor" + i + "n" + PieChartSettings.customNumber, backgroundColors[i]);
                textColors[i] = settings.getInt("keyPadTextColor" + i + "n" + PieChartSettings.customNumber, textColors[i]);
            }
        }
    }

    public void save(SharedPreferences.Editor editor) {
        // Mirrors load: the same keys are written, and nothing is written when customNumber is 0.
        if( PieChartSettings.customNumber != 0) {
            for (int i = 0; i < backgroundColors.length; i++) {
                editor.putInt("keyPadBackgroundColor" + i + "n" + PieChartSettings.customNumber, backgroundColors[i]);
                editor.putInt("keyPadTextColor" + i + "n" + PieChartSettings.customNumber, textColors[i]);
            }
        }
    }

    public void applyTheme(Context context)
    {

        // The scheme index selects a theme code from ThemeColors; each group of matching codes
        // loads one colour set. A code matching no case leaves the six colour fields as the
        // previous call set them, or 0 if none did.
        switch (ThemeColors.getInstance().themeCodes[PieChartSettings.getInstance().colorScheme]) {
            case 0:
            case 1000000:
                numberColor = ResourcesCompat.getColor(context.getResources(), R.color.redSNumbers, null);
                operatorColor = ResourcesCompat.getColor(context.getResources(), R.color.redSOperators, null);
                enterColor = ResourcesCompat.getColor(context.getResources(), R.color.redSEnter, null);
                numberTextColor = ResourcesCompat.getColor(context.getResources(), R.color.redSNumbersText, null);
                operatorTextColor = ResourcesCompat.getColor(context.getResources(), R.color.redSOperatorsText, null);
                enterTextColor = ResourcesCompat.getColor(context.getResources(), R.color.redSEnterText, null);
                break;
            case 100:
            case 2000000:
                numberColor = ResourcesCompat.getColor(context.getResources(), R.color.blueSNumbers, null);
                operatorColor = ResourcesCompat.getColor(context.getResources(), R.color.blueSoperators, null);
                enterColor = ResourcesCompat.getColor(context.getResources(), R.color.blueSenter, null);
                numberTextColor = ResourcesCompat.getColor(context.getResources(), R.color.blueSNumbersText, null);
                operatorTextColor = ResourcesCompat.getColor(context.getResources(), R.color.blueSOperatorsText, null);
                enterTextColor = ResourcesCompat.getColor(context.getResources(), R.color.blueSEnterText, null);
                break;
            case 200:
            case 3000000:
                numberColor = ResourcesCompat.getColor(context.getResources(), R.color.purpleSNumbers, null);
                operatorColor = ResourcesCompat.getColor(context.getResources(), R.color.purpleSOperators, null);
                enterColor = ResourcesCompat.getColor(context.getResources(), R.color.purpleSEnter, null);
                numberTextColor = ResourcesCompat.getColor(context.getResources(), R.color.purpleSNumbersText, null);
                operatorTextColor = ResourcesCompat.getColor(context.getResources(), R.color.purpleSOperatorsText, null);
                enterTextColor = ResourcesCompat.getColor(context.getResources(), R.color.purpleSEnterText, null);
                break;
            case 400:
            case 4000000:
                numberColor = ResourcesCompat.getColor(context.getResources(), R.color.greenSNumbers, null);
                operatorColor = ResourcesCompat.getColor(context.getResources(), R.color.greenSOperators, null);
                enterColor = ResourcesCompat.getColor(context.getResources(), R.color.greenSEnter, null);
                numberTextColor = ResourcesCompat.getColor(context.getResources(), R.color.greenSNumbersText, null);
                operatorTextColor = ResourcesCompat.getColor(context.getResources(), R.color.greenSOperatorsText, null);
                enterTextColor = ResourcesCompat.getColor(context.getResources(), R.color.greenSEnterText, null);
                break;
            case 600:
            case 6000000:
                numberColor = ResourcesCompat.getColor(context.getResources(), R.color.pinkSNumbers, null);
                operatorColor = ResourcesCompat.getColor(context.getResources(), R.color.pinkSOperators, null);
                enterColor = ResourcesCompat.getColor(context.getResources(), R.color.pinkSEnter, null);
                numberTextColor = ResourcesCompat.getColor(context.getResources(), R.color.pinkSNumbersText, null);
                operatorTextColor = ResourcesCompat.getColor(context.getResources(), R.color.pinkSOperatorsText, null);
                enterTextColor = ResourcesCompat.getColor(context.getResources(), R.color.pinkSEnterText, null);
                break;
            case 7000000:
                numberColor = ResourcesCompat.getColor(context.getResources(), R.color.darkSNumbers, null);
                operatorColor = ResourcesCompat.getColor(context.getResources(), R.color.darkSOperators, null);
                enterColor = ResourcesCompat.getColor(context.getResources(), R.color.darkSEnter, null);
                numberTextColor = ResourcesCompat.getColor(context.getResources(), R.color.darkSNumbersText, null);
                operatorTextColor = ResourcesCompat.getColor(context.getResources(), R.color.darkSOperatorsText, null);
                enterTextColor = ResourcesCompat.getColor(context.getResources(), R.color.darkSEnterText, null);
                break;
        }

        // Key codes 0 to 11 take the number colour.
        backgroundColors[0] = backgroundColors[1] = backgroundColors[2] =
                backgroundColors[3] = backgroundColors[4] = backgroundColors[5] =
                        backgroundColors[6] = backgroundColors[7] = backgroundColors[8] =
                                backgroundColors[9] = backgroundColors[11] =
                                        backgroundColors[10] = numberColor;

        // Codes 12, 13 and 15 to 19 take the operator colour.
        backgroundColors[12] =
                backgroundColors[13] =
                        backgroundColors[16] =
                        backgroundColors[17] =
                                backgroundColors[15] = backgroundColors[18] =
                                        backgroundColors[19] = operatorColor;

        // Code 14 alone takes the enter colour.
        backgroundColors[14] = enterColor;

        // The text colours follow the same grouping as the backgrounds.
        textColors[0] = textColors[1] = textColors[2] =
                textColors[3] = textColors[4] = textColors[5] =
                        textColors[6] = textColors[7] = textColors[8] =
                                textColors[9] = textColors[10] =
                                        textColors[11] = numberTextColor;

        textColors[12] =
                textColors[13] =
                        textColors[16] =
                        textColors[17] =
                                textColors[15] = textColors[18] =
                                        textColors[19] = operatorTextColor;

        textColors[14] = enterTextColor;
    }

}
