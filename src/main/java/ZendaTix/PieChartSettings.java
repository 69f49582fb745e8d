/*
 * Holds one process-wide set of chart and app settings and moves it to and from a
 * SharedPreferences file whose name comes from a string resource. init builds the sole instance,
 * fills every field through setDefaults and then overlays whatever load finds stored, so any key
 * that is missing keeps its default. load also rebuilds the static DecimalGrid rows and the label
 * list, and save writes the same keys back and commits. Language and color scheme are held as list
 * indexes in memory but stored as the ids those lists map them to.
 */
package ZendaTix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import zaltara.piechartmaker.R;

//This singleton class stores all settings related to piecharts, and handles the serialization of the settings to and from SharedPreferences
public class PieChartSettings {
    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static PieChartSettings instance = null;
    /**
     * The array sizes match the literal 10 and 100 loop bounds in load, save and setDefaults, so
     * they must change together.
     */
    public String[] pieChartTitles = new String[10];
    public String[] pieChartLegendLabels = new String[100];
    /**
     * Created in setDefaults; load clears it, so it must exist before load runs.
     */
    public ArrayList<PieLabel> labels;
    public int pieTextColor,piePasteColor,pieBackgroundColor,screenshotBackground,pieLegendPosition;
    public int[] pieColors = new int[100];
    public int pieMainTitleSize,pieTitleSize,currentKeypadButton,pieLegendSize,pieMargin, decimalMarker, colorScheme, languageCode, separatorType, longPressFabAction,screenshotMultiplier,longPressFabActionPie, actionButtonType,actionButtonTypePie, piesPerRow;
    public long interTime;
    public boolean interBlock,keepScreenOn,showPieMainTitle, isSeparator, showPieTitles,showPieLegend;
    public float horizPadding,vertPadding,angle3D,donutSize,depth,startAngle;
    public String pieChartMainTitle;
    public String saveName;
    /**
     * These three are static, so they belong to the class rather than the instance, yet
     * setDefaults, load and save set and store them like the instance fields.
     */
    public static int customNumber;
    public static int volume;
    public static long vibLength;

    private PieChartSettings() {}

    public static PieChartSettings getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // A second init call does nothing, so stored values are read only once per process.
        if (instance == null) {
            instance = new PieChartSettings();
            // setDefaults must come first: it sets saveName, which load uses as the preferences
            // file name, and creates the labels list that load clears.
            instance.setDefaults(context);
            instance.load(context);
        }
    }

    public SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(saveName, Context.MODE_PRIVATE).edit();
    }
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(saveName, Context.MODE_PRIVATE);
    }

    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(saveName, Context.MODE_PRIVATE);

        //Read data from SharedPreferences into DecimalGrid class
        int numOfGrids=DecimalGrid.grid.length;
        // Each row length is capped at 100, so a stored length of 150 rebuilds only the first 100
        // values; a missing length key gives an empty row.
        int[] numOfRows=new int[numOfGrids];
        for(int j=0;j<numOfGrids;j++)
        {
            try
            {

                numOfRows[j]=Math.min(100,prefs.getInt("listLengths"+j,0));
                DecimalGrid.grid[j]=new BigDecimal[numOfRows[j]];
                for(int k=0;k<numOfRows[j];k++)
                {
                    // Each value is rebuilt from its unscaled digits and its scale, e.g. unscaled
                    // 12345 with scale 2 gives 123.45; missing keys give 0.
                    DecimalGrid.grid[j][k]=new BigDecimal(BigInteger.valueOf(prefs.getLong("listUnscaled"+j+","+k,0)),prefs.getInt("listScale"+j+","+k,0));
                }
            } catch (Exception ex) {
                // Any failure while reading a row leaves that row empty rather than half filled,
                // and the other rows still load.
                DecimalGrid.grid[j]=new BigDecimal[0];
            }
        }

        //Read data from Settings from that specific file
        decimalMarker=prefs.getInt("decimalMarker", decimalMarker);
        volume = prefs.getInt("volume", volume);
        vibLength = prefs.getLong("vibLength", vibLength);
        interTime = prefs.getLong("interTime", interTime);
        interBlock = prefs.getBoolean("interBlock", interBlock);
        isSeparator = prefs.getBoolean("isSeparator", isSeparator);
        separatorType = prefs.getInt("separatorType", separatorType);

        // The stored number is a language id, turned here into its list index; save maps the index
        // back through languageIds.
        languageCode = SettingsLabels.getInstance().indexOfLanguageId(prefs.getInt("languageCode", languageCode));

        // Same id-to-index mapping for the theme, reversed through themeCodes in save.
        colorScheme = ThemeColors.getInstance().indexOfThemeCode(prefs.getInt("colorScheme", colorScheme));

        customNumber = prefs.getInt("customNumber", customNumber);
        currentKeypadButton = prefs.getInt("currentKeypadButton", currentKeypadButton);
        keepScreenOn = prefs.getBoolean("keepScreenOn", keepScreenOn);
        actionButtonType = prefs.getInt("actionButtonType", actionButtonType);
        actionButtonTypePie = prefs.getInt("actionButtonTypePie", actionButtonTypePie);
        longPressFabAction = prefs.getInt("longPressFabAction", longPressFabAction);
        longPressFabActionPie = prefs.getInt("longPressFabActionPie", longPressFabActionPie);
        pieChartMainTitle = prefs.getString("pieChartMainTitle",pieChartMainTitle);
        for(int j=0;j<10;j++)
        {
            pieChartTitles[j] = prefs.getString("pieChartTitles"+j, pieChartTitles[j]);
        }
        for(int j=0;j<100;j++)
        {
            pieChartLegendLabels[j] = prefs.getString("pieChartLegendLabels"+j, pieChartLegendLabels[j]);
        }
        piesPerRow=prefs.getInt("piesPerRow", piesPerRow);
        horizPadding=prefs.getFloat("horizPadding",horizPadding);
        vertPadding=prefs.getFloat("vertPadding",vertPadding);
        angle3D=prefs.getFloat("angle3D",angle3D);
        donutSize=prefs.getFloat("donutSize",donutSize);
        depth=prefs.getFloat("depth",depth);
        startAngle=prefs.getFloat("startAngle",startAngle);
        pieMainTitleSize=prefs.getInt("pieMainTitleSize",pieMainTitleSize);
        pieTitleSize=prefs.getInt("pieTitleSize",pieTitleSize);
        pieLegendSize=prefs.getInt("pieLegendSize",pieLegendSize);
        pieMargin=prefs.getInt("pieMargin",pieMargin);
        screenshotMultiplier=prefs.getInt("screenshotMultiplier",screenshotMultiplier);
        showPieMainTitle = prefs.getBoolean("showPieMainTitle", showPieMainTitle);
        showPieTitles = prefs.getBoolean("showPieTitles",showPieTitles);
        showPieLegend = prefs.getBoolean("showPieLegend",showPieLegend);

        //Read Colors for each pie in grid
        for(int j=0;j<100;j++)
        {
            pieColors[j]=prefs.getInt("pieColors"+j,pieColors[j]);
        }

        //Read Labels
        int size=prefs.getInt("NumOfLabels",0);
        // Clearing first means loading twice doesn't append duplicate labels; the stored
        // NumOfLabels count, 0 when absent, decides how many are read.
        labels.clear();
        for(int j=0;j<size;j++)
        {
            labels.add(PieLabel.fromPreferences(prefs,j,context));
        }
        //Read default color and background color
        piePasteColor=prefs.getInt("piePasteColor",piePasteColor);
        pieTextColor=prefs.getInt("pieTextColor",pieTextColor);
        pieBackgroundColor=prefs.getInt("pieBackgroundColor",pieBackgroundColor);
        screenshotBackground=prefs.getInt("screenshotBackground",screenshotBackground);
        pieLegendPosition=prefs.getInt("pieLegendPosition",pieLegendPosition);
    }

    /**
     * Writes every key that load reads, under the same names, so the two methods must change
     * together.
     */
    public void save(Context context)
    {
        SharedPreferences.Editor edit = context.getSharedPreferences(saveName, Context.MODE_PRIVATE).edit();

        //Write decimal grid to SharedPreferences
        int numOfGrids=DecimalGrid.grid.length;
        for(int j=0;j<numOfGrids;j++)
        {

            // The row length goes in first so load knows how many indexed value keys to read back.
            edit.putInt("listLengths"+j,DecimalGrid.grid[j].length);
            for(int k=0;k<DecimalGrid.grid[j].length;k++)
            {
                // Each BigDecimal is stored as its unscaled value plus its scale, the pair that
                // load recombines.
                edit.putLong("listUnscaled"+j+","+k,DecimalGrid.grid[j][k].unscaledValue().longValue());
                edit.putInt("listScale"+j+","+k,DecimalGrid.grid[j][k].scale());
            }
        }

        edit.putInt("decimalMarker", decimalMarker);
        edit.putInt("volume", volume);
        edit.putLong("vibLength", vibLength);
        edit.putLong("interTime", interTime);
        edit.putBoolean("interBlock", interBlock);

        edit.putBoolean("isSeparator", isSeparator);
        edit.putInt("separatorType", separatorType);

        // Converts the index back to the id that load expects to find.
        edit.putInt("languageCode", SettingsLabels.getInstance().languageIds[languageCode]);

        edit.putInt("colorScheme", ThemeColors.getInstance().themeCodes[colorScheme]);

        edit.putInt("customNumber", customNumber);

        edit.putInt("currentKeypadButton", currentKeypadButton);

        edit.putBoolean("keepScreenOn", keepScreenOn);
        edit.putInt("actionButtonType", actionButtonType);
        edit.putInt("actionButtonTypePie", actionButtonTypePie);

        edit.putInt("longPressFabAction", longPressFabAction);
        edit.putInt("longPressFabActionPie", longPressFabActionPie);

        edit.putString("pieChartMainTitle", pieChartMainTitle);
        for(int j=0;j<10;j++)
        {
            edit.putString("pieChartTitles"+j, pieChartTitles[j]);
        }
        for(int j=0;j<100;j++)
        {
            edit.putString("pieChartLegendLabels"+j, pieChartLegendLabels[j]);
        }
        edit.putInt("piesPerRow",piesPerRow);

        edit.putFloat("horizPadding",horizPadding);
        edit.putFloat("vertPadding",vertPadding);
        edit.putFloat("angle3D",angle3D);
        edit.putFloat("donutSize",donutSize);
        edit.putFloat("depth",depth);
        edit.putFloat("startAngle",startAngle);

        edit.putInt("pieMainTitleSize",pieMainTitleSize);
        edit.putInt("pieTitleSize",pieTitleSize);
        edit.putInt("pieLegendSize",pieLegendSize);
        edit.putInt("pieMargin",pieMargin);
        edit.putInt("screenshotMultiplier",screenshotMultiplier);

        edit.putBoolean("showPieMainTitle",showPieMainTitle);
        edit.putBoolean("showPieTitles",showPieTitles);
        edit.putBoolean("showPieLegend", showPieLegend);

        //Write Colors for each pie in grid
        for(int j=0;j<100;j++)
        {
            edit.putInt("pieColors"+j,pieColors[j]);
        }

        //Write Labels
        int size=labels.size();
        // The count is written first; each label then writes its own keys under its index through
        // PieLabel.save.
        edit.putInt("NumOfLabels",size);
        for(int j=0;j<size;j++)
        {
            labels.get(j).save(edit,j);
        }

        //Write default colors
        edit.putInt("piePasteColor",piePasteColor);
        edit.putInt("pieTextColor",pieTextColor);
        edit.putInt("pieBackgroundColor",pieBackgroundColor);
        edit.putInt("screenshotBackground",screenshotBackground);
        edit.putInt("pieLegendPosition",pieLegendPosition);

        // commit writes synchronously on the calling thread, unlike apply.
        edit.commit();
    }

    public void setDefaults(Context context) {
        // Must be set before anything touches the preferences, since every read and write opens
        // the file by this name.
        saveName = context.getString(R.string.save_data_string);

        // Picks 0 when the decimal_point resource in use is "P" and 1 otherwise, so the default
        // follows the resource set the device selects.
        if(context.getString(R.string.decimal_point).equals("P"))
        {
            decimalMarker=0;
        }
        else
        {
            decimalMarker=1;
        }

        isSeparator = false;
        separatorType = 0;

        volume = 7;

        vibLength = 0;
        // Starts interTime at the current clock time; a stored value from load replaces it.
        interTime = System.currentTimeMillis();
        interBlock = true;

        languageCode = 0;

        colorScheme = 0;

        customNumber = 0;
        currentKeypadButton=14;

        keepScreenOn = false;

        actionButtonType = 0;
        actionButtonTypePie = 0;

        longPressFabAction = 1;
        longPressFabActionPie = 1;
        pieChartMainTitle="";
        for(int j=0;j<10;j++)
        {
            pieChartTitles[j]="";
        }
        for(int j=0;j<100;j++)
        {
            pieChartLegendLabels[j]="";
        }
        piesPerRow=3;
        horizPadding=0;
        vertPadding=0;
        angle3D=0;
        donutSize=0;
        depth=.5f;
        startAngle=0;
        pieMainTitleSize=context.getResources().getInteger(R.integer.pieMainTitleSize);
        pieTitleSize=context.getResources().getInteger(R.integer.pieTitlesSize);
        pieLegendSize=context.getResources().getInteger(R.integer.pieLegendSize);
        pieMargin=context.getResources().getInteger(R.integer.pieMargin);
        screenshotMultiplier=2;
        showPieMainTitle=true;
        showPieTitles = true;
        showPieLegend = true;
        // Fills pieColors before load runs, so any color index without a stored value keeps its
        // generated color.
        generateColors();
        labels=new ArrayList<>();

        piePasteColor= Color.RED;

        pieTextColor=context.getResources().getColor(R.color.originalTextColor);

        pieBackgroundColor=Color.WHITE;

        screenshotBackground=0;
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
        {
            pieLegendPosition=0; //left-to-right
        }
        else
        {
            pieLegendPosition=2; //right-to-left
        }
    }


    /**
     * Gives the pieColors hues in batches of three spaced 120 degrees apart, halving the base hue
     * after every batch, at saturation and value 0.9. Starting from base 120 the hues run 120,
     * 240, 0, then 60, 180, 300, then 30, 150, 270, then 15, 135, 255, and so on.
     */
    public void generateColors()
    {
        float hue=120;
        float[] hsv=new float[3];
        hsv[1]=.9f;
        hsv[2]=.9f;
        int count=0;

        for(int j=0;j<pieColors.length;j++)
        {
            // The modulo keeps the hue inside 0 to 360: 120 + 2*120 = 360 wraps to 0.
            hsv[0]=(hue+count*120)%360;
            pieColors[j]=Color.HSVToColor(hsv);
            count++;
            if(count==3)
            {
                count=0;
                hue*=.5f;
            }
        }

    }

}
