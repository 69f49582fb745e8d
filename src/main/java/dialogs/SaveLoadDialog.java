/*
 * Shows a two-button dialog and reports which button was pressed: the dialogSave button gives
 * option 0 and any other clicked view gives 1. The report goes to a ChoiceListener together with
 * the purposeCode given at construction, and then the dialog dismisses. purposeCode is kept across
 * recreation in the instance-state bundle, and clicks are handled after a 100 ms delay.
 */
package dialogs;

import ZendaTix.SettingsLabels;
import ZendaTix.ThemeColors;
import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import zaltara.piechartmaker.R;

public class SaveLoadDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener
{
    /**
     * Not used by the dialog itself; it is passed back unchanged with each choice, so the caller
     * can tell what the choice was for.
     */
    int purposeCode;
    ChoiceListener listener;

    public interface ChoiceListener
    {
        public void onChoice(int option, int purposeCode);
    }

    public SaveLoadDialog()
    {
    }

    public SaveLoadDialog(int purposeCode)
    {
        this.purposeCode = purposeCode;
    }

    /**
     * If the dialog or activity is missing, it dismisses without saving state. Otherwise it sits
     * lower than the save dialogs, at a quarter of the screen height: a 1920 px screen gives y =
     * 480.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Point screen = new Point();

        Activity ap = getActivity();
        Dialog d = getDialog();

        if (d == null || ap==null)
        {
            dismissAllowingStateLoss();
            return;
        }

        ap.getWindowManager().getDefaultDisplay().getSize(screen);
        Window window = d.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setGravity(Gravity.TOP);

        window.setDimAmount(.35f);

        wlp.width = ap.getResources().getDimensionPixelSize(R.dimen.dialog_width);
        wlp.y = (int)(screen.y * .25f);
        window.setAttributes(wlp);
    }

    public void setListener(ChoiceListener listener)
    {
        this.listener = listener;
    }


    /**
     * Dismisses even when no listener is set.
     */
    public void choose(int option)
    {
        if (listener != null)
            listener.onChoice(option, purposeCode);

        dismiss();
    }

    @Override
    public void onCreate(Bundle sis)
    {
        super.onCreate(sis);
        setStyle(STYLE_NORMAL, R.style.Dialogtheme);

        // Reads back the value stored under "listNum" by onSaveInstanceState, which here holds
        // purposeCode.
        if (sis != null)
            purposeCode = sis.getInt("listNum");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("listNum", purposeCode);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_save_load, container, false);

        Activity m = getActivity();
        Typeface tf;

        if (m != null)
            tf = Typeface.createFromAsset(m.getAssets(),"Roboto-Regular.ttf");
        else
            tf = Typeface.defaultFromStyle(Typeface.NORMAL);

        TextView title = v.findViewById(R.id.titleBar);

        // Both buttons send clicks to onClick, which tells them apart by view id.
        v.findViewById(R.id.dialogSave).setOnClickListener(this);
        v.findViewById(R.id.dialogLoad).setOnClickListener(this);

        TextView button = v.findViewById(R.id.dialogSave);
        button.setTypeface(tf);
        button = v.findViewById(R.id.dialogLoad);
        button.setTypeface(tf);

        title.setTypeface(tf);

        ThemeColors colors = ThemeColors.getInstance();
        v.findViewById(R.id.dialogsaveloadtop).setBackgroundColor(colors.dialogBackground);
        title.setBackgroundColor(colors.themeColor);
        title.setTextColor(colors.themeTextColor);
        ((TextView) v.findViewById(R.id.dialogSave)).setTextColor(colors.dialogText);
        ((TextView) v.findViewById(R.id.dialogLoad)).setTextColor(colors.dialogText);

        // Fills in the title and button labels before the title-size fit below measures the text.
        SettingsLabels.getInstance().setPieChartDialogText(v);

        title.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                view.removeOnLayoutChangeListener(this);
                TextView tv = (TextView) view;
                Paint paint = new Paint();

                paint.set(tv.getPaint());
                String text = tv.getText().toString();
                float targetSize = TextFit.fitTextSize(text, paint, view.getWidth() * .9f, view.getHeight() * .5f);
                tv.setTextSize(targetSize / DensityUtils.density);
            }
        });

        // When recreated from saved state, the dialog closes itself instead of showing again.
        if (savedInstanceState != null)
        {
            dismissAllowingStateLoss();
        }
        return v;
    }


    @Override
    public void onClick(View view)
    {
        Haptics.tap();
        final int option = (view.getId() == R.id.dialogSave) ? 0 : 1;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                choose(option);
            }
        }, 100);
    }
}
