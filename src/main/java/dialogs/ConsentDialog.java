/*
 * Shows a non-cancelable dialog offering personalized ads, non-personalized ads or the ad-free
 * option, plus two links that open privacy pages. onCreate fixes the style and cancelability,
 * onCreateView inflates the layout and applies the font, theme colors and localized labels from
 * the ZendaTix singletons, and onStart sizes the window once it exists. Every click goes through
 * onClick: the links start a view intent and leave the dialog open, while the three choice buttons
 * report to the ConsentListener given to setListener and then dismiss. If no listener is set, the
 * choice is dropped.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import utils.Haptics;
import zaltara.piechartmaker.R;

/*
Consent asked for consent for personalized ads or not
 */
public class ConsentDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener
{
    /**
     * Receives the user's choice. It is set only through setListener and is not written to saved
     * state, so a recreated instance has none.
     */
    ConsentListener listener;


    @Override
    public void onStart()
    {
        super.onStart();
        Point windowSize=new Point();
        Activity m=getActivity();
        Dialog dialog=getDialog();
        // Sizing needs both the dialog and its activity; if either is missing, the fragment closes
        // itself instead of showing an unsized window.
        if (dialog!=null&&m!=null)
        {
            m.getWindowManager().getDefaultDisplay().getSize(windowSize);
            Window window=dialog.getWindow();
            WindowManager.LayoutParams params=window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(0.35f);
            // Width is 90% of the display width, so a display 1080 px wide gives 972 px. The
            // height attribute is left unchanged.
            params.width=(int)(windowSize.x*0.9f);
            window.setAttributes(params);
        }
        else
        {
            dismissAllowingStateLoss();
        }
    }


    //creates StateListDrawables for the buttons
    public StateListDrawable createButtonBackground(ZendaTix.ThemeColors colors)
    {
        // Builds three rounded rectangles that share the radius and the divider-colored stroke and
        // differ only in fill: consentselect when pressed, transparentfocus when focused, and
        // transparent otherwise. StateListDrawable uses the first state that matches. Pressed is
        // therefore added before focused, and the StateSet.NOTHING entry goes last as the
        // fallback; reordering them would hide the later states.
        StateListDrawable drawable=new StateListDrawable();
        GradientDrawable stateDrawable=new GradientDrawable();
        stateDrawable.setShape(GradientDrawable.RECTANGLE);
        stateDrawable.setCornerRadius(getResources().getDimension(R.dimen.radius));
        stateDrawable.setColor(ResourcesCompat.getColor(getResources(), R.color.consentselect, null));
        stateDrawable.setStroke((int)(getResources().getDimension(R.dimen.stroke)),colors.dialogDivider);
        drawable.addState(new int[]{android.R.attr.state_pressed},stateDrawable);
        // Each state needs its own GradientDrawable. addState keeps the object, so recoloring the
        // previous one would also change the state already added.
        stateDrawable=new GradientDrawable();
        stateDrawable.setShape(GradientDrawable.RECTANGLE);
        stateDrawable.setCornerRadius(getResources().getDimension(R.dimen.radius));
        stateDrawable.setColor(ResourcesCompat.getColor(getResources(), R.color.transparentfocus, null));
        stateDrawable.setStroke((int)(getResources().getDimension(R.dimen.stroke)),colors.dialogDivider);
        drawable.addState(new int[]{android.R.attr.state_focused},stateDrawable);
        stateDrawable=new GradientDrawable();
        stateDrawable.setShape(GradientDrawable.RECTANGLE);
        stateDrawable.setCornerRadius(getResources().getDimension(R.dimen.radius));
        stateDrawable.setColor(Color.TRANSPARENT);
        stateDrawable.setStroke((int)(getResources().getDimension(R.dimen.stroke)),colors.dialogDivider);
        drawable.addState(StateSet.NOTHING,stateDrawable);
        return drawable;
    }



    /**
     * Must be called before the user chooses; onClick skips a null listener but still dismisses.
     */
    public void setListener(ConsentListener listener)
    {
        this.listener=listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL,R.style.Dialogtheme);
        // The back press cannot dismiss the dialog. Together with setCanceledOnTouchOutside(false)
        // in onCreateView, only the three choice buttons close it.
        setCancelable(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v=inflater.inflate(R.layout.dialog_consent,container,false);
        Activity m=getActivity();
        Typeface ct;
        // The bundled font is loaded from the activity's assets, so a detached fragment falls back
        // to the default typeface.
        if (m!=null)
            ct=Typeface.createFromAsset(m.getAssets(),"Roboto-Regular.ttf");
        else
            ct=Typeface.defaultFromStyle(Typeface.NORMAL);
        v.findViewById(R.id.consentGoogleLink).setOnClickListener(this);
        v.findViewById(R.id.consentPrivacyLink).setOnClickListener(this);
        v.findViewById(R.id.consentButtonPersonalized).setOnClickListener(this);
        v.findViewById(R.id.consentButtonUnpersonalized).setOnClickListener(this);
        v.findViewById(R.id.consentButtonAdfree).setOnClickListener(this);
        TextView titleBar=v.findViewById(R.id.titleBar);
        Dialog dialog=getDialog();
        if (dialog!=null)
            dialog.setCanceledOnTouchOutside(false);
        ((TextView)v.findViewById(R.id.consentDescription)).setTypeface(ct);
        ((TextView)v.findViewById(R.id.consentGoogleLink)).setTypeface(ct);
        ((TextView)v.findViewById(R.id.consentPrivacyLink)).setTypeface(ct);
        ((TextView)v.findViewById(R.id.consentButtonPersonalized)).setTypeface(ct);
        ((TextView)v.findViewById(R.id.consentButtonUnpersonalized)).setTypeface(ct);
        ((TextView)v.findViewById(R.id.consentButtonAdfree)).setTypeface(ct);
        ZendaTix.ThemeColors colors=ZendaTix.ThemeColors.getInstance();
        v.findViewById(R.id.dialogtopconsent).setBackgroundColor(colors.dialogBackground);
        // Link colors use the same pressed, focused, default order as the button backgrounds, with
        // the empty-state entry last as the default.
        ColorStateList linkColor=new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                StateSet.NOTHING
        },new int[]{
                colors.dialogLinkPressed,
                colors.dialogLinkFocused,
                colors.dialogLink
        });
        ((TextView)v.findViewById(R.id.consentPrivacyLink)).setTextColor(linkColor);
        ((TextView)v.findViewById(R.id.consentGoogleLink)).setTextColor(linkColor);
        titleBar.setBackgroundColor(ZendaTix.ThemeColors.getInstance().themeColor);
        titleBar.setTextColor(ZendaTix.ThemeColors.getInstance().themeTextColor);
        ((TextView)v.findViewById(R.id.consentDescription)).setTextColor(colors.dialogText);
        ((TextView)v.findViewById(R.id.consentButtonPersonalized)).setTextColor(colors.dialogText);
        ((TextView)v.findViewById(R.id.consentButtonUnpersonalized)).setTextColor(colors.dialogText);
        ((TextView)v.findViewById(R.id.consentButtonAdfree)).setTextColor(colors.dialogText);
        // Each button gets its own drawable from a separate call, so their pressed and focused
        // states are tracked independently.
        v.findViewById(R.id.consentButtonPersonalized).setBackground(createButtonBackground(colors));
        v.findViewById(R.id.consentButtonUnpersonalized).setBackground(createButtonBackground(colors));
        v.findViewById(R.id.consentButtonAdfree).setBackground(createButtonBackground(colors));
        titleBar.setTypeface(ct);
        ZendaTix.SettingsLabels labels=ZendaTix.SettingsLabels.getInstance();
        ((TextView)v.findViewById(R.id.titleBar)).setText(labels.getString(R.string.app_name));
        ((TextView)v.findViewById(R.id.consentDescription)).setText(labels.getString(R.string.consent_description));
        ((TextView)v.findViewById(R.id.consentPrivacyLink)).setText(labels.getString(R.string.consent_privacy_policy));
        // When the labels report right-to-left, the Google link text is aligned to the end edge;
        // otherwise the gravity from the layout is kept.
        if (labels.getString(R.string.left_right).equals("RTL"))
            ((TextView)v.findViewById(R.id.consentGoogleLink)).setGravity(Gravity.END);
        ((TextView)v.findViewById(R.id.consentGoogleLink)).setText(labels.getString(R.string.consent_google_link));
        ((TextView)v.findViewById(R.id.consentButtonPersonalized)).setText(labels.getString(R.string.consent_personalized));
        ((TextView)v.findViewById(R.id.consentButtonUnpersonalized)).setText(labels.getString(R.string.consent_unpersonalized));
        ((TextView)v.findViewById(R.id.consentButtonAdfree)).setText(labels.getString(R.string.consent_adfree));
        // Text fitting waits for the first layout, because the size is zero before it, and the
        // listener removes itself so it runs once. The size is fitted to 90% of the width and half
        // the height; for example, a 600 by 120 px bar gives bounds of 540 by 60. The result is
        // divided by the density before setTextSize. The paint is copied so that measuring does
        // not alter the view's own paint.
        titleBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                v.removeOnLayoutChangeListener(this);
                TextView tv=(TextView)v;
                Paint paint=new Paint();
                paint.set(tv.getPaint());
                tv.setTextSize(utils.TextFit.fitTextSize(tv.getText().toString(),paint,v.getWidth()*0.9f,
                        v.getHeight()*0.5f)/utils.DensityUtils.density);
            }
        });
        // The listener is not restored after recreation, so a restored dialog closes itself rather
        // than offer choices that nobody receives.
        if (savedInstanceState!=null)
            dismissAllowingStateLoss();
        return v;
    }


    @Override
    public void onClick(View v)
    {
        Haptics.tap();
        int id=v.getId();
        Intent intent;
        // Only the two link branches assign intent and fall through to startActivity. Each choice
        // button returns after notifying and dismissing, and an unknown id returns without doing
        // anything.
        if (id==R.id.consentGoogleLink)
            intent=new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_privacy_policy)));
        else if (id==R.id.consentPrivacyLink)
            intent=new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_statement)));
        else if (id==R.id.consentButtonPersonalized)
        {
            // The listener is notified before dismiss, while the fragment is still attached.
            if (listener!=null)
                listener.onPersonalized();
            dismiss();
            return;
        }
        else if (id==R.id.consentButtonUnpersonalized)
        {
            if (listener!=null)
                listener.onUnpersonalized();
            dismiss();
            return;
        }
        else if (id==R.id.consentButtonAdfree)
        {
            if (listener!=null)
                listener.onAdFree();
            dismiss();
            return;
        }
        else
            return;
        startActivity(intent);
    }


    /**
     * Callbacks for the three choices; onClick calls one of them for each choice-button click,
     * just before dismissing.
     */
    public interface ConsentListener
    {
        void onPersonalized();
        void onUnpersonalized();
        void onAdFree();
    }
}
