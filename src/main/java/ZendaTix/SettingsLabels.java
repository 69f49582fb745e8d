/*
 * Keeps a single process-wide instance that owns the Resources for the chosen language, and uses
 * them to write translated text into the settings menus, toolbars, check boxes, sliders and dialog
 * views of the list editor and pie chart activities. initialize builds the instance once from a
 * context and lists the languages that can be picked as parallel id and name arrays. setLocale
 * then picks the resources for a chosen list position, and the populate and apply methods read
 * from whatever resources are current, so they relabel the screens after a language change. Stored
 * language ids are turned back into list positions by indexOfLanguageId and into Locale objects by
 * setLocale. getInstance returns null until initialize has run.
 */
package ZendaTix;

import SettingsPackage.TitleView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import zaltara.piechartmaker.ListEditorActivity;
import zaltara.piechartmaker.PieChartActivity;
import zaltara.piechartmaker.R;

public class SettingsLabels
{
   private static SettingsLabels instance;

   /**
    * The constructor is private, so initialize is the only way an instance gets built.
    */
   private SettingsLabels(Context context) {
      ArrayList<Integer> iTemp = new ArrayList<>();
      ArrayList<String> sTemp = new ArrayList<>();

      // Position 0 is always the automatic entry with id 0, whatever else succeeds below.
      iTemp.add(0);
      sTemp.add(context.getString(R.string.automatic));
      try {
         // The asset locale tags are cut down to bare language codes and sorted, because
         // Arrays.binarySearch needs sorted input; for example, the tag "ar-EG" becomes "ar".
         String[] languages = Resources.getSystem().getAssets().getLocales();
         for(int i=0; i<languages.length; i+=1) {
            languages[i] = Locale.forLanguageTag(languages[i]).getLanguage();
         }
         Arrays.sort(languages);

         iTemp.add(100); sTemp.add(context.getString(R.string.english));
         iTemp.add(200); sTemp.add(context.getString(R.string.spanish));
         iTemp.add(400); sTemp.add(context.getString(R.string.french));
         // Arabic and Russian are listed only if the system assets include those languages, while
         // the other languages are always added. Ids rise in list order, so the id array stays
         // sorted.
         if( Arrays.binarySearch(languages,"ar")>=0 ) { iTemp.add(450); sTemp.add(context.getString(R.string.arabic)); }
         iTemp.add(500); sTemp.add(context.getString(R.string.german));
         iTemp.add(650); sTemp.add(context.getString(R.string.indonesian));
         iTemp.add(700); sTemp.add(context.getString(R.string.italian));
         iTemp.add(900); sTemp.add(context.getString(R.string.portuguese));
         if( Arrays.binarySearch(languages,"ru")>=0 ) { iTemp.add(1000); sTemp.add(context.getString(R.string.russian)); }
      }
      catch(Exception e) {
         iTemp = new ArrayList<>();
         sTemp = new ArrayList<>();

         iTemp.add(0); sTemp.add(context.getString(R.string.automatic));
         iTemp.add(100); sTemp.add(context.getString(R.string.english));
         iTemp.add(200); sTemp.add(context.getString(R.string.spanish));
         iTemp.add(400); sTemp.add(context.getString(R.string.french));
         iTemp.add(500); sTemp.add(context.getString(R.string.german));
         iTemp.add(650); sTemp.add(context.getString(R.string.indonesian));
         iTemp.add(700); sTemp.add(context.getString(R.string.italian));
         iTemp.add(900); sTemp.add(context.getString(R.string.portuguese));
      }

      // These arrays keep the list order, so position i in languageIds is the id of the name at
      // position i in languageNames.
      languageIds = iTemp.toArray(new Integer[0]);
      languageNames = sTemp.toArray(new String[0]);

      // These first resources come from the initializing context and stay in use until setLocale
      // replaces them.
      resources = context.getResources();
   }

   /**
    * Returns null if initialize has not run yet.
    */
   public static SettingsLabels getInstance() { return instance; }

   /**
    * Only the first call builds the instance. Later calls with another context keep the first
    * instance, its language list and its resources.
    */
   public static void initialize(Context context) {
      if (instance == null) {
         instance = new SettingsLabels(context);
      }
   }

   public final Integer[] languageIds;//full list of language ids
   private final String[] languageNames; // full list of language names

   // find index in languageIds[] needed to recover previously saved language names
   public int indexOfLanguageId(int languageId) {
      // A linear search that maps any id not in the list to 0, the automatic entry; for example,
      // id 450 returns 0 when Arabic was not listed.
      for(int i=0; i<languageIds.length; i+=1)
         if( languageIds[i]==languageId ) { return i; }
      return 0;
   }

   /**
    * Looks the string up in whichever resources setLocale chose last, so the text follows the
    * selected language.
    */
   public String getString(int resID)
   { return resources.getString(resID); }

   // use current locale to populate ListEditor option strings
   public void populateListEditorOptions(ListEditorActivity listEditorActivity) {
      // The shared array is changed in place so the automatic entry is shown in the current
      // language before the array reaches the menu.
      languageNames[0] = resources.getString(R.string.automatic);
      // Each option list goes to its settings button together with the saved value for that
      // setting from appState.
      listEditorActivity.settings.findButton(R.id.language).setOptions(languageNames, listEditorActivity.appState.languageCode);
      listEditorActivity.settings.findButton(R.id.fabFunc).setOptions(new String[]{resources.getString(R.string.show_pie_chart), resources.getString(R.string.save_load_pie_chart), resources.getString(R.string.new_pie_chart)}, listEditorActivity.appState.actionButtonType);
      listEditorActivity.settings.findButton(R.id.fabLongPress).setOptions(new String[]{resources.getString(R.string.open_close), resources.getString(R.string.open_to_select)}, listEditorActivity.appState.longPressFabAction);
      listEditorActivity.settings.findButton(R.id.decimalMarker).setOptions(new String[]{resources.getString(R.string.point), resources.getString(R.string.comma)}, listEditorActivity.appState.decimalMarker);
      // The separator choices leave out the mark used as the decimal marker. With decimalMarker 0
      // (point) the choices are space and comma; with any other value they are space and point.
      if( listEditorActivity.appState.decimalMarker==0)
         listEditorActivity.settings.findButton(R.id.thouSepType).setOptions(new String[]{resources.getString(R.string.space), resources.getString(R.string.comma)}, listEditorActivity.appState.separatorType);
      else
         listEditorActivity.settings.findButton(R.id.thouSepType).setOptions(new String[]{resources.getString(R.string.space), resources.getString(R.string.point)}, listEditorActivity.appState.separatorType);
      // initColorNames is called before colorNames is read, and both populate methods keep this
      // order.
      ThemeColors.getInstance().initColorNames();
      listEditorActivity.settings.findButton(R.id.colorScheme).setOptions(ThemeColors.getInstance().colorNames, listEditorActivity.appState.colorScheme);
      // There are six entries: the default colors, then custom sets 1 to 5, each built from one
      // string plus its number. The choice comes from the static PieChartSettings.customNumber,
      // which both populate methods read.
      listEditorActivity.settings.findButton(R.id.customNumber).setOptions(new String[]{resources.getString(R.string.default_colors), resources.getString(R.string.custom_colors)+" 1", resources.getString(R.string.custom_colors)+" 2", resources.getString(R.string.custom_colors)+" 3", resources.getString(R.string.custom_colors)+" 4", resources.getString(R.string.custom_colors)+" 5"}, PieChartSettings.customNumber);
   }

   // use current locale to populate option strings
   public void populatePieChartOptions(PieChartActivity pieChartActivity) {
      // The automatic entry is refreshed again here, because the language may have changed since
      // the list editor set it.
      languageNames[0] = resources.getString(R.string.automatic);
      pieChartActivity.settingsMenu.findButton(R.id.language).setOptions(languageNames, pieChartActivity.appSettings.languageCode);
      // The pie chart's action button has its own two choices and reads its own setting field,
      // separate from the list editor's three choices.
      pieChartActivity.settingsMenu.findButton(R.id.fabFunc).setOptions(new String[]{resources.getString(R.string.screenshot), resources.getString(R.string.add_label)}, pieChartActivity.appSettings.actionButtonTypePie);
      pieChartActivity.settingsMenu.findButton(R.id.fabLongPress).setOptions(new String[]{resources.getString(R.string.open_close), resources.getString(R.string.open_to_select)}, pieChartActivity.appSettings.longPressFabActionPie);
      // There are four legend positions, and they are paired with pieLegendPosition in this fixed
      // order.
      pieChartActivity.settingsMenu.findButton(R.id.legendPosition).setOptions(new String[]{resources.getString(R.string.right_ltr),resources.getString(R.string.right_rtl),resources.getString(R.string.left_rtl),resources.getString(R.string.left_ltr)}, pieChartActivity.appSettings.pieLegendPosition);
      // There are three screenshot background choices, paired with the screenshotBackground
      // setting.
      pieChartActivity.settingsMenu.findButton(R.id.screenShotBackground).setOptions(new String[]{resources.getString(R.string.background),resources.getString(R.string.white),resources.getString(R.string.transparent)}, pieChartActivity.appSettings.screenshotBackground);
      ThemeColors.getInstance().initColorNames();
      pieChartActivity.settingsMenu.findButton(R.id.colorScheme).setOptions(ThemeColors.getInstance().colorNames, pieChartActivity.appSettings.colorScheme);
      pieChartActivity.settingsMenu.findButton(R.id.customNumber).setOptions(new String[]{resources.getString(R.string.default_colors), resources.getString(R.string.custom_colors)+" 1", resources.getString(R.string.custom_colors)+" 2", resources.getString(R.string.custom_colors)+" 3", resources.getString(R.string.custom_colors)+" 4", resources.getString(R.string.custom_colors)+" 5"}, PieChartSettings.customNumber);
   }

   // use current locale to set up the ListEditor options menu
   public void applyListEditorTitles(ListEditorActivity listEditorActivity)
   {
      // Each title is read from the current resources, so calling this after setLocale relabels
      // every button that this method names.
      listEditorActivity.settings.findButton(R.id.language).setTitleText(resources.getString(R.string.language));
      listEditorActivity.settings.findButton(R.id.volume).setTitleText(resources.getString(R.string.volume_noise));
      listEditorActivity.settings.findButton(R.id.hapticFeedback).setTitleText(resources.getString(R.string.haptic));
      listEditorActivity.settings.findButton(R.id.fabFunc).setTitleText(resources.getString(R.string.action_button_function));
      listEditorActivity.settings.findButton(R.id.fabLongPress).setTitleText(resources.getString(R.string.action_button_lp));
      listEditorActivity.settings.findButton(R.id.keepPhoneOn).setTitleText(resources.getString(R.string.keep_phone_on));
      listEditorActivity.settings.findButton(R.id.decimalMarker).setTitleText(resources.getString(R.string.decimal_marker));
      listEditorActivity.settings.findButton(R.id.thouSep).setTitleText(resources.getString(R.string.thousands_separator));
      listEditorActivity.settings.findButton(R.id.thouSepType).setTitleText(resources.getString(R.string.separator_type));
      listEditorActivity.settings.findButton(R.id.colorScheme).setTitleText(resources.getString(R.string.color_scheme));
      listEditorActivity.settings.findButton(R.id.customNumber).setTitleText(resources.getString(R.string.data_entry_colors));
      listEditorActivity.settings.findButton(R.id.resetColors).setTitleText(resources.getString(R.string.reset_colors));
      listEditorActivity.settings.findButton(R.id.button_colors_on).setTitleText(resources.getString(R.string.set_button_colors));
      listEditorActivity.settings.findButton(R.id.themeColor).setTitleText(resources.getString(R.string.theme_color));
      listEditorActivity.settings.findButton(R.id.themeTextColor).setTitleText(resources.getString(R.string.theme_text_color));
      listEditorActivity.settings.findButton(R.id.backgroundColor).setTitleText(resources.getString(R.string.background_color));
      listEditorActivity.settings.findButton(R.id.textColor).setTitleText(resources.getString(R.string.text_color));
      listEditorActivity.settings.findButton(R.id.linesColor).setTitleText(resources.getString(R.string.line_color));
      listEditorActivity.settings.findButton(R.id.borderColor).setTitleText(resources.getString(R.string.border_color));
      listEditorActivity.settings.findButton(R.id.borderTextColor).setTitleText(resources.getString(R.string.border_text_color));

      // The activity gets the same resources so it can relabel its own views in the chosen
      // language.
      listEditorActivity.applyStrings(resources);
      listEditorActivity.toolbar.setTitle(resources.getString(R.string.app_name));
      // The settings panel heading is a TitleView found by id and shows the app name.
      TitleView title = listEditorActivity.findViewById(R.id.settingsTitle);
      title.setTitle(resources.getString(R.string.app_name));

      // The copy and paste boxes and the button color boxes are fields of the activity rather than
      // settings buttons, so they are set directly.
      listEditorActivity.copyButtons.setTitleText(resources.getString(R.string.copy));
      listEditorActivity.pasteButtons.setTitleText(resources.getString(R.string.paste));
      listEditorActivity.buttonColorBox.setTitleText(resources.getString(R.string.button_color));
      listEditorActivity.buttonTextColorBox.setTitleText(resources.getString(R.string.button_text_color));
   }

   // use current locale to set up the PieChartActivity options menu
   @SuppressLint("SetTextI18n")
   public void applyPieChartTitles(final PieChartActivity pieChartActivity)
   {
      pieChartActivity.settingsMenu.findButton(R.id.language).setTitleText(resources.getString(R.string.language));
      pieChartActivity.settingsMenu.findButton(R.id.volume).setTitleText(resources.getString(R.string.volume_noise));
      pieChartActivity.settingsMenu.findButton(R.id.hapticFeedback).setTitleText(resources.getString(R.string.haptic));
      pieChartActivity.settingsMenu.findButton(R.id.fabFunc).setTitleText(resources.getString(R.string.action_button_function));
      pieChartActivity.settingsMenu.findButton(R.id.fabLongPress).setTitleText(resources.getString(R.string.action_button_lp));
      pieChartActivity.settingsMenu.findButton(R.id.piesPerRow).setTitleText(resources.getString(R.string.pies_per_row));
      pieChartActivity.settingsMenu.findButton(R.id.mainTitleSize).setTitleText(resources.getString(R.string.main_title_size));
      pieChartActivity.settingsMenu.findButton(R.id.titleSize).setTitleText(resources.getString(R.string.title_size));
      pieChartActivity.settingsMenu.findButton(R.id.marginSize).setTitleText(resources.getString(R.string.margin_size));
      pieChartActivity.settingsMenu.findButton(R.id.labelSize).setTitleText(resources.getString(R.string.legend_size));
      pieChartActivity.settingsMenu.findButton(R.id.legendPosition).setTitleText(resources.getString(R.string.legend_position));
      pieChartActivity.settingsMenu.findButton(R.id.saveLoadPieColors).setTitleText(resources.getString(R.string.save_load_pie_colors));
      pieChartActivity.settingsMenu.findButton(R.id.keepPhoneOn).setTitleText(resources.getString(R.string.keep_phone_on));
      pieChartActivity.settingsMenu.findButton(R.id.screenShotSize).setTitleText(resources.getString(R.string.screenshot_size));
      pieChartActivity.settingsMenu.findButton(R.id.screenShotBackground).setTitleText(resources.getString(R.string.screenshot_background));
      pieChartActivity.settingsMenu.findButton(R.id.colorScheme).setTitleText(resources.getString(R.string.color_scheme));
      pieChartActivity.settingsMenu.findButton(R.id.customNumber).setTitleText(resources.getString(R.string.pie_chart_colors));
      pieChartActivity.settingsMenu.findButton(R.id.resetColors).setTitleText(resources.getString(R.string.reset_colors));
      pieChartActivity.settingsMenu.findButton(R.id.themeColor).setTitleText(resources.getString(R.string.theme_color));
      pieChartActivity.settingsMenu.findButton(R.id.themeTextColor).setTitleText(resources.getString(R.string.theme_text_color));
      pieChartActivity.settingsMenu.findButton(R.id.backgroundColor).setTitleText(resources.getString(R.string.background_color));
      pieChartActivity.settingsMenu.findButton(R.id.textColor).setTitleText(resources.getString(R.string.text_color));
      pieChartActivity.settingsMenu.findButton(R.id.themeControlsBackground).setTitleText(resources.getString(R.string.controls_background_color));
      pieChartActivity.settingsMenu.findButton(R.id.themeControlsText).setTitleText(resources.getString(R.string.controls_text_color));
      // An invisible left-to-right or right-to-left mark is put in front of each check box label.
      // This sets the label's base direction to match the layout, so labels that start with
      // neutral characters still line up with the layout.
      if( pieChartActivity.getResources().getConfiguration().getLayoutDirection()==View.LAYOUT_DIRECTION_LTR ) {
         pieChartActivity.showMainTitleCheck.setText("\u200E"+resources.getString(R.string.main_title));
         pieChartActivity.showPieTitlesCheck.setText("\u200E"+resources.getString(R.string.pie_chart_titles));
         pieChartActivity.showLegendCheck.setText("\u200E" + resources.getString(R.string.legend));
      }
      else {
         pieChartActivity.showMainTitleCheck.setText("\u200F"+resources.getString(R.string.main_title));
         pieChartActivity.showPieTitlesCheck.setText("\u200F"+resources.getString(R.string.pie_chart_titles));
         pieChartActivity.showLegendCheck.setText("\u200F" + resources.getString(R.string.legend));
      }
      // The slider titles are set directly on the activity's slider fields.
      pieChartActivity.horizPaddingSlider.setTitleText(resources.getString(R.string.horizontal_padding));
      pieChartActivity.vertPaddingSlider.setTitleText(resources.getString(R.string.vertical_padding));
      pieChartActivity.angleSlider.setTitleText(resources.getString(R.string.angle3D));
      pieChartActivity.donutSlider.setTitleText(resources.getString(R.string.donut_size));
      pieChartActivity.depthSlider.setTitleText(resources.getString(R.string.depth));
      pieChartActivity.startAngleSlider.setTitleText(resources.getString(R.string.start_angle));

      pieChartActivity.mainToolbar.setTitle(resources.getString(R.string.app_name));
      // The contextual toolbar entries are menu items, so they are looked up in its menu and
      // retitled.
      pieChartActivity.contextualToolbar.getMenu().findItem(R.id.selecAll).setTitle(resources.getString(R.string.select_all));
      pieChartActivity.contextualToolbar.getMenu().findItem(R.id.cut).setTitle(resources.getString(R.string.cut));
      pieChartActivity.contextualToolbar.getMenu().findItem(R.id.copy).setTitle(resources.getString(R.string.copy));
      pieChartActivity.contextualToolbar.getMenu().findItem(R.id.paste).setTitle(resources.getString(R.string.paste));
      TitleView title = pieChartActivity.findViewById(R.id.settingsTitle);
      title.setTitle(resources.getString(R.string.app_name));
      // The pie sheet and the activity refresh their remaining labels after the menus above have
      // been relabeled.
      pieChartActivity.pieSheet.refreshLabels();
      pieChartActivity.applyStrings(resources);
   }

   // public access to string resources
   public Resources resources;

   // set up the save list dialog box
   public void setListDialogText(View view, int column) {
      // The column argument is one-based and is shifted down before columnLabel; for example,
      // column 1 is passed as 0.
      String text = resources.getString(R.string.list)+ " " + Spreadsheet.columnLabel(column-1);
      ((TextView)view.findViewById(R.id.titleBar)).setText(text);
      ((TextView)view.findViewById(R.id.dialogListColClear)).setText(resources.getString(R.string.list_col_clear));
      ((TextView)view.findViewById(R.id.dialogListColSave)).setText(resources.getString(R.string.list_col_save));
      ((TextView)view.findViewById(R.id.dialogListColLoad)).setText(resources.getString(R.string.list_col_load));
   }

   // set up the load list dialog box
   public void setLoadListDialogText(View view, int column) {
      // This uses the same one-based to zero-based shift as setListDialogText.
      String text = resources.getString(R.string.load_list)+" "+Spreadsheet.columnLabel(column-1);
      ((TextView)view.findViewById(R.id.titleBar)).setText(text);
   }

   public void setLoadPieChartDialogText(View view) {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(R.string.load_pie_chart));
   }

   /**
    * title is a string resource id, which is resolved in the current language.
    */
   public void setTitleBarText(View view,int title) {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(title));
   }

   /**
    * message is a string resource id, while setMessageDialogStringText takes text that is already
    * resolved.
    */
   public void setMessageDialogText(View view,int message) {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(R.string.app_name));
      ((TextView)view.findViewById(R.id.messageText)).setText(resources.getString(message));
      ((TextView)view.findViewById(R.id.okHelp)).setText(resources.getString(R.string.ok));
   }

   /**
    * The message is shown as given, with no translation, but the title and the OK label still
    * follow the current resources.
    */
   public void setMessageDialogStringText(View view,String message) {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(R.string.app_name));
      ((TextView)view.findViewById(R.id.messageText)).setText(message);
      ((TextView)view.findViewById(R.id.okHelp)).setText(resources.getString(R.string.ok));
   }

   /**
    * Fills every label of the rate dialog from the current resources.
    */
   public void setRateDialogText(View view)
   {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(R.string.app_name));
      ((TextView)view.findViewById(R.id.rateText)).setText(resources.getString(R.string.rate_app));
      ((TextView)view.findViewById(R.id.dontShowRate)).setText(resources.getString(R.string.dont_show_again));
      ((TextView)view.findViewById(R.id.rateButton)).setText(resources.getString(R.string.rate_now));
      ((TextView)view.findViewById(R.id.closeRate)).setText(resources.getString(R.string.close));
   }

   // use languageIndex to set the locale
   public void setLocale(AppCompatActivity activity, int languageIndex)
   {
      Locale locale;
      // The id stored at the list position, not the position itself, picks the Locale, and any id
      // with no case falls to the system default. For example, position 4 is Arabic (450) when
      // Arabic is listed but German (500) when it is not, which is why saved settings are mapped
      // back through indexOfLanguageId.
      switch (languageIds[languageIndex])
      {
         case 100: locale = Locale.US; break; // English
         case 200: locale = new Locale("es"); break; // español (Spanish)

         // Chinese keeps the device's country, so the regional variant follows the system.
         case 300:  locale = new Locale("zh", Locale.getDefault().getCountry());
            break; // 中文 (Chinese)
         case 400:  locale = Locale.FRENCH;  break; // Français
         case 450:  locale = new Locale("ar"); break; // Arabic
         case 500:  locale = Locale.GERMAN;  break; // Deutsch
         case 650: locale = new Locale("in"); break; // Bahasa Indonesia
         case 700:  locale = Locale.ITALIAN; break; // Italiano
         case 800:  locale = Locale.JAPANESE; break; // 日本語
         case 850: locale = Locale.KOREAN; break; // 한국어
         case 875: locale = new Locale("nl"); break; // Nederlands (Dutch)
         case 900: locale = new Locale("pt"); break; // português
         case 1000: locale = new Locale("ru"); break; // русский язык (Russian)
         case 1100: locale = new Locale("hi"); break; // हिन्दी (Hindi)
         default: locale = Locale.getDefault(); // system language
      }

      // Position 0 takes the activity's own resources, which follow the device language, so the
      // locale chosen above is not used.
      if( languageIndex==0 ) {
         // use current locale instead of this one
         resources = activity.getResources();
      }
      else {
         // use this one instead of the current locale
         Configuration config = new Configuration(activity.getResources().getConfiguration());
         config.setLocale(locale);
         Context context = activity.createConfigurationContext(config);
         resources = context.getResources();
      }

      if(getString(R.string.left_right).equals("RTL")) {
         // RTL language
      }
   }

   /**
    * Sets only the save button label, using the current resources.
    */
   public void setListSaveButtonText(View view)
   {
      ((TextView)view.findViewById(R.id.saveButton)).setText(resources.getString(R.string.list_col_save));
   }

   /**
    * Fills the title and the save and load labels of the pie chart dialog.
    */
   public void setPieChartDialogText(View view)
   {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(R.string.pie_chart));
      ((TextView)view.findViewById(R.id.dialogSave)).setText(resources.getString(R.string.save));
      ((TextView)view.findViewById(R.id.dialogLoad)).setText(resources.getString(R.string.load));
   }

   public void setSaveButtonText(View view)
   {
      ((TextView)view.findViewById(R.id.saveButton)).setText(resources.getString(R.string.list_col_save));
   }

   /**
    * Combines a title given as a resource id with the standard save label.
    */
   public void setTitleBarAndSaveText(View view,int title)
   {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(title));
      ((TextView)view.findViewById(R.id.saveButton)).setText(resources.getString(R.string.list_col_save));
   }

   /**
    * question is a string resource id, and the yes and no labels always come from fixed strings.
    */
   public void setYesNoDialogText(View view,int question)
   {
      ((TextView)view.findViewById(R.id.titleBar)).setText(resources.getString(R.string.app_name));
      ((TextView)view.findViewById(R.id.yesNoText)).setText(resources.getString(question));
      ((TextView)view.findViewById(R.id.yes)).setText(resources.getString(R.string.yes));
      ((TextView)view.findViewById(R.id.no)).setText(resources.getString(R.string.no));
   }
}
