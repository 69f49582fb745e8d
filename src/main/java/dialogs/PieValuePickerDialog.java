/*
 * A dialog fragment that shows a PieChartValuePicker over a table of BigDecimal values and reports
 * one picked value, or a cancellation, to a PickerListener. The table and column indices come in
 * through the constructor and are kept across recreation in the saved state. A pick reaches
 * onValuePicked, waits 100 ms, then selectValue notifies the listener, sets valuePicked and
 * dismisses. onDismiss reports onCancelled for any dismissal that happens without a pick.
 */
package dialogs;

import ZendaTix.SettingsLabels;
import ZendaTix.ThemeColors;
import QuavaRen.PieChartValuePicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.math.BigDecimal;

import zaltara.piechartmaker.R;
import utils.DensityUtils;
import utils.TextFit;

public class PieValuePickerDialog extends androidx.fragment.app.DialogFragment
        implements PieChartValuePicker.ValuePickerListener {
    PieChartValuePicker picker;
    PickerListener listener;
    /**
     * The table given to the picker; it must be set before onCreateView builds the picker.
     */
    BigDecimal[][] values;
    /**
     * Column indices passed to the picker together with values.
     */
    int[] columns;
    /**
     * Set by selectValue so that onDismiss can tell a pick from a cancellation.
     */
    boolean valuePicked = false;

    /**
     * Fragments need a public no-argument constructor for the framework to recreate them; in that
     * case values and columns come from saved state.
     */
    public PieValuePickerDialog() {
    }

    public PieValuePickerDialog(BigDecimal[][] allValues, int[] columnIndices) {
        values = allValues;
        columns = columnIndices;
    }

    @Override
    public void onStart() {
        super.onStart();

        Point p = new Point();
        Activity act = getActivity();
        Dialog dialog = getDialog();
        if (dialog == null || act == null) {
            dismissAllowingStateLoss();
            return;
        }
        act.getWindowManager().getDefaultDisplay().getSize(p);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        window.setGravity(Gravity.TOP);
        window.setDimAmount(0.35f);
        params.width = act.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        // Top gravity with a vertical offset of a quarter of the display height.
        params.y = (int) (p.y * 0.25f);
        window.setAttributes(params);
    }

    /**
     * The listener is called before dismiss, and valuePicked is set before onDismiss runs, so a
     * pick never also triggers onCancelled.
     */
    public void selectValue(String value) {
        if (listener != null)
            listener.onValueSelected(value);
        valuePicked = true;
        dismiss();
    }

    public interface PickerListener {
        void onValueSelected(String value);
        void onCancelled();
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialogtheme);
        if (savedInstanceState != null) {
            values = (BigDecimal[][]) savedInstanceState.getSerializable("values");
            // Columns are stored under the key "colors", which must match the key used in
            // onSaveInstanceState.
            columns = savedInstanceState.getIntArray("colors");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The BigDecimal[][] is saved as a Serializable, and onCreate casts it back to
        // BigDecimal[][].
        outState.putSerializable("values", values);
        outState.putIntArray("colors", columns);
    }

    /**
     * The pick is delivered after a 100 ms delay on a handler bound to the calling thread.
     */
    @Override
    public void onValuePicked(final String value) {
        // Click delay effect
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                selectValue(value);
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_pie_chart_value_picker, container, false);
        final Activity act = getActivity();
        Typeface font;
        if (act != null) {
            font = Typeface.createFromAsset(act.getAssets(), "Roboto-Regular.ttf");
        } else {
            font = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

        TextView title = layout.findViewById(R.id.titleBar);

        // Initiate PieChartValuePicker
        picker = layout.findViewById(R.id.pieValPick);
        // Passes the table, the constant 2, the column indices and the font to the picker; values
        // must already be set at this point.
        picker.setData(values, 2, columns, font);
        picker.setValuePickerListener(this);

        // Set theme color and dialog strings
        ThemeColors theme = ThemeColors.getInstance();
        layout.findViewById(R.id.dialogtoppienumpick).setBackgroundColor(theme.dialogBackground);
        picker.setTextColor(theme.dialogText);
        picker.setLineColor(theme.menuDividers);
        title.setBackgroundColor(theme.themeColor);
        title.setTextColor(theme.themeTextColor);
        // The title shows the app name taken from SettingsLabels.
        title.setText(SettingsLabels.getInstance().getString(R.string.app_name));
        title.setTypeface(font);

        // Once the title bar is laid out, fit the title text size to the bar's width and height
        title.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                // The listener removes itself so the text fit runs once, fitting the title to 90%
                // of the bar's width and half its height, converted by density to scaled pixels.
                view.removeOnLayoutChangeListener(this);

                TextView tv = (TextView)view;
                Paint p = new Paint();
                p.set(tv.getPaint());

                float newTextSize = TextFit.fitTextSize(tv.getText().toString(), p, 0.9f*view.getWidth(), 0.5f*view.getHeight());
                tv.setTextSize(newTextSize / DensityUtils.density);
            }
        });

        // A dialog recreated from saved state is closed at once; because valuePicked is false,
        // onDismiss then reports a cancellation to any listener.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }

        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal without a pick, whether by back press, outside touch or a restore-time
        // dismiss, reports onCancelled to the listener.
        if (!valuePicked && listener != null)
            listener.onCancelled();
        super.onDismiss(dialog);
    }
}
