/*
 * Shows a small dialog near the top of the screen with Clear, Save and Load actions for one
 * numbered list, and reports the chosen action as an int code together with that list number.
 * onCreate reads the list number from the arguments, onCreateView styles the buttons and lets
 * SettingsLabels fill the texts for that list, and onStart positions the window. Clear first opens
 * a YesNoDialogFragment with this dialog as its ResultListener and continues only on a yes. Save
 * and Load go straight to choose, which notifies the ColumnSelectListener and dismisses.
 */
package dialogs;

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

import utils.Haptics;
import zaltara.piechartmaker.R;

/*
gets the column in the list
 */
public class ListColumnDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener,YesNoDialogFragment.ResultListener
{
    ColumnSelectListener listener;
    /**
     * The list the actions apply to. It defaults to 1 when no argument is given and is passed back
     * unchanged in onColumnSelected.
     */
    int listNum;

    /*
    Size dialog
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Point windowSize=new Point();
        Activity m=getActivity();
        Dialog dialog=getDialog();
        if (dialog!=null&&m!=null)
        {
            m.getWindowManager().getDefaultDisplay().getSize(windowSize);
            Window window=dialog.getWindow();
            WindowManager.LayoutParams params=window.getAttributes();
            window.setGravity(Gravity.TOP);
            window.setDimAmount(0.35f);
            params.width=m.getResources().getDimensionPixelSize(R.dimen.dialog_width);
            // Top gravity with a y offset of a quarter of the display height, so a display 2000 px
            // tall places the dialog 500 px from the top. The width comes from the dialog_width
            // dimension.
            params.y=(int)(windowSize.y*0.25f);
            window.setAttributes(params);
        }
        else
            dismissAllowingStateLoss();
    }


    public void setListener(ColumnSelectListener listener)
    {
        this.listener=listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL,R.style.Dialogtheme);
        Bundle args=getArguments();
        if (args!=null)
            listNum=args.getInt("listNum",1);
        else
            listNum=1;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v=inflater.inflate(R.layout.dialog_list_column,container,false);
        Activity m=getActivity();
        Typeface ct;
        if (m!=null)
            ct=Typeface.createFromAsset(m.getAssets(),"Roboto-Regular.ttf");
        else
            ct=Typeface.defaultFromStyle(Typeface.NORMAL);
        TextView titleBar=v.findViewById(R.id.titleBar);
        v.findViewById(R.id.dialogListColClear).setOnClickListener(this);
        v.findViewById(R.id.dialogListColSave).setOnClickListener(this);
        v.findViewById(R.id.dialogListColLoad).setOnClickListener(this);
        ((TextView)v.findViewById(R.id.dialogListColClear)).setTypeface(ct);
        ((TextView)v.findViewById(R.id.dialogListColSave)).setTypeface(ct);
        ((TextView)v.findViewById(R.id.dialogListColLoad)).setTypeface(ct);
        titleBar.setTypeface(ct);
        ZendaTix.ThemeColors colors=ZendaTix.ThemeColors.getInstance();
        v.findViewById(R.id.dialoglistcolumntop).setBackgroundColor(colors.dialogBackground);
        titleBar.setBackgroundColor(colors.themeColor);
        titleBar.setTextColor(colors.themeTextColor);
        ((TextView)v.findViewById(R.id.dialogListColClear)).setTextColor(colors.dialogText);
        ((TextView)v.findViewById(R.id.dialogListColSave)).setTextColor(colors.dialogText);
        ((TextView)v.findViewById(R.id.dialogListColLoad)).setTextColor(colors.dialogText);
        // The label texts depend on listNum, which onCreate has already set by this point.
        ZendaTix.SettingsLabels.getInstance().setListDialogText(v,listNum);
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
        // The listener is not saved, so a recreated dialog dismisses itself.
        if (savedInstanceState!=null)
            dismissAllowingStateLoss();
        return v;
    }


    /*
    choice is determined by which button was pressed
     */
    @Override
    public void onClick(View v)
    {
        Haptics.tap();
        int id=v.getId();
        int choice;
        // Maps buttons to codes: Clear is 0, Save is 1, and any other id, including Load, is 2.
        // The second check overrides the default of 2 for Save.
        if (id==R.id.dialogListColClear)
            choice=0;
        else
            choice=2;
        if (id==R.id.dialogListColSave)
            choice=1;
        if (choice==0)
        {
            // Clear needs confirmation, so instead of calling choose it shows a yes/no dialog that
            // answers through onDialogResult. If the activity is not an AppCompatActivity, nothing
            // is shown and Clear has no effect.
            YesNoDialogFragment fragment=new YesNoDialogFragment();
            Bundle args=new Bundle();
            args.putInt("textInt",R.string.clear_list);
            // onDialogResult checks for this same code to recognise the answer to this request.
            args.putInt("yesNoCode",122539);
            fragment.setArguments(args);
            fragment.setListener(this);
            androidx.fragment.app.FragmentActivity m=getActivity();
            if (m instanceof androidx.appcompat.app.AppCompatActivity)
                fragment.show(((androidx.appcompat.app.AppCompatActivity)m).getSupportFragmentManager(),"ynclrFrag");
        }
        else
        {
            final int selectedChoice=choice;
            // Save and Load call choose 100 ms later rather than at once. selectedChoice is a
            // final copy so the runnable can capture it.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    choose(selectedChoice);
                }
            },100);
        }
    }


    /*
    returns the result on the clear list dialog. If yes selected, does clear operation.
     */
    @Override
    public void onDialogResult(boolean result, int yesNoCode)
    {
        // Acts only on a yes carrying the code sent from onClick; a no leaves this dialog open. It
        // then reports code 0 after the same 100 ms delay as the other actions.
        if (result&&yesNoCode==122539)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    choose(0);
                }
            },100);
        }
    }


    /**
     * Reports the code and list number if a listener is set, then dismisses.
     */
    public void choose(int choice)
    {
        if (listener!=null)
            listener.onColumnSelected(choice,listNum);
        dismiss();
    }


    /**
     * choice is 0 for clear, 1 for save and 2 for load; listNum is the value from the arguments.
     */
    public interface ColumnSelectListener
    {
        void onColumnSelected(int choice,int listNum);
    }
}
