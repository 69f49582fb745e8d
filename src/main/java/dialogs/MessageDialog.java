/*
 * A one-button message dialog with a themed title bar, whose text comes either from a literal
 * string or from a resource id passed as arguments. onCreate reads both arguments and makes the
 * dialog non-cancelable, so the OK view is the only way to close it. onCreateView styles the views
 * and fits the title text once it has been laid out, and onStart sizes and places the window.
 */
package dialogs;

import ZendaTix.SettingsLabels;
import ZendaTix.ThemeColors;

import android.app.Activity;
import android.app.Dialog;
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

import zaltara.piechartmaker.R;
import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;

public class MessageDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * Resource id read from the "messageText" argument; it is 0 when the argument is absent.
     */
    int messageResId;
    /**
     * Literal message read from the "message" argument; when it is non-null, it is used instead of
     * messageResId.
     */
    String messageText;

    @Override
    public void onStart() {
        super.onStart();

        Point p = new Point();
        Activity act = getActivity();
        Dialog dialog = getDialog();
        // If the dialog or activity is gone, it dismisses itself instead of sizing a window.
        if (dialog == null || act == null) {
            dismissAllowingStateLoss();
            return;
        }
        act.getWindowManager().getDefaultDisplay().getSize(p);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        window.setGravity(Gravity.TOP);
        window.setDimAmount(0.35f);
        // The width is the smaller of 1.1 × dialog_width and 90% of the screen width, e.g. 600 px
        // and 1080 px give min(660, 972) = 660.
        params.width = (int) Math.min(1.1*act.getResources().getDimensionPixelSize(R.dimen.dialog_width), 
                0.9*p.x);
        // Places the dialog a quarter of the way down the display.
        params.y = (int) (p.y * 0.25f);
        window.setAttributes(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialogtheme);

        if (getArguments() != null) {
            messageResId = getArguments().getInt("messageText");
            messageText = getArguments().getString("message");
        }

        // Back presses and outside touches do not close it; only onClick does.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_message, container, false);
        final Activity act = getActivity();
        Typeface font;
        if (act != null) {
            font = Typeface.createFromAsset(act.getAssets(), "Roboto-Regular.ttf");
        } else {
            font = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

        // The OK view is the only click target, and onClick dismisses the dialog.
        layout.findViewById(R.id.okHelp).setOnClickListener(this);
        ((TextView)layout.findViewById(R.id.okHelp)).setTypeface(font);

        TextView title = layout.findViewById(R.id.titleBar);
        ((TextView)layout.findViewById(R.id.messageText)).setTypeface(font);
        ((TextView)layout.findViewById(R.id.messageText)).setGravity(Gravity.CENTER_HORIZONTAL);

        // Set theme colors
        ThemeColors theme = ThemeColors.getInstance();
        ((TextView)layout.findViewById(R.id.messageText)).setTextColor(theme.dialogText);
        layout.findViewById(R.id.dialogtopmessage).setBackgroundColor(theme.dialogBackground);
        title.setBackgroundColor(theme.themeColor);
        title.setTextColor(theme.themeTextColor);
        layout.findViewById(R.id.dialogDiv1).setBackgroundColor(theme.dialogDivider);
        ((TextView)layout.findViewById(R.id.okHelp)).setTextColor(theme.dialogText);

        // Set font
        title.setTypeface(font);

        // Set dialog text
        if (messageText == null) {
            SettingsLabels.getInstance().setMessageDialogText(layout, messageResId);
        } else {
            SettingsLabels.getInstance().setMessageDialogStringText(layout, messageText);
        }

        // Once the title bar is laid out, fit the title text size to the bar's width and height
        title.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                // Removed first so the fit runs once despite the relayout that setTextSize causes.
                view.removeOnLayoutChangeListener(this);

                TextView tv = (TextView)view;
                Paint p = new Paint();
                p.set(tv.getPaint());

                // The title is fitted to 90% of the bar's width and half its height.
                float newTextSize = TextFit.fitTextSize(tv.getText().toString(), p, 0.9f*view.getWidth(), 0.5f*view.getHeight());
                // The size is divided by density because setTextSize(float) expects scaled pixels.
                tv.setTextSize(newTextSize / DensityUtils.density);
            }
        });

        // A dialog recreated from saved state is closed right away.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }

        return layout;
    }

    @Override
    public void onClick(View view) {
        // Gives haptic feedback and then closes the dialog.
        Haptics.tap();
        dismiss();
    }
}
