/*
 * Shows a themed yes/no confirmation whose message string and request code come from the
 * fragment's arguments ("textInt" and "yesNoCode"). Pressing either button triggers a short haptic
 * tap. After a 100 ms delay it reports the answer together with the request code to an optional
 * ResultListener and then closes. Because the code travels back with the answer, a single listener
 * can tell several confirmations apart.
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
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import zaltara.piechartmaker.R;
import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;

public class YesNoDialogFragment extends DialogFragment implements View.OnClickListener
{
	/**
	 * messageRes is the string resource shown as the question; requestCode is echoed back
	 * unchanged to the listener.
	 */
	int messageRes, requestCode;
	ResultListener listener;

	public void finishWithResult( boolean yes )
	{
		if( listener != null )
			listener.onDialogResult( yes, requestCode );
		// Closes the dialog whether or not a listener was set.
		dismiss();
	}

	/**
	 * Set an optional listener for the result.
	 *
	 * @param listener to handle the result
	 */
	public void setListener( ResultListener listener )
	{
		this.listener = listener;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Point p = new Point();
		Activity a = getActivity();
		Dialog dialog = getDialog();
		if( dialog != null && a != null )
		{
			a.getWindowManager().getDefaultDisplay().getSize( p );
			Window w = dialog.getWindow();
			WindowManager.LayoutParams attr = w.getAttributes();
			w.setGravity( Gravity.TOP );
			w.setDimAmount( 0.35f );
			attr.width = a.getResources().getDimensionPixelSize( R.dimen.dialog_width );
			// Places the dialog a quarter of the screen height down from the top.
			attr.y = (int) (p.y * 0.25f);
			w.setAttributes( attr );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NORMAL, R.style.Dialogtheme );
		if( getArguments() != null )
		{
			// A missing key falls back to R.string.no for the message and -1 for the code, the
			// same defaults used when there are no arguments at all.
			messageRes = getArguments().getInt( "textInt", R.string.no );
			requestCode = getArguments().getInt( "yesNoCode", -1 );
		}
		else
		{
			messageRes = R.string.no;
			requestCode = -1;
		}
	}// onCreate()

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		Typeface font;
		View v = inflater.inflate( R.layout.dialog_yes_no, container, false );
		Activity a = getActivity();
		if( a != null )
			font = Typeface.createFromAsset( a.getAssets(), "Roboto-Regular.ttf" );
		else
			font = Typeface.defaultFromStyle( Typeface.NORMAL );
		v.findViewById( R.id.no ).setOnClickListener( this );
		v.findViewById( R.id.yes ).setOnClickListener( this );
		TextView title = v.findViewById( R.id.titleBar );
		( (TextView) v.findViewById( R.id.no ) ).setTypeface( font );
		( (TextView) v.findViewById( R.id.yes ) ).setTypeface( font );
		( (TextView) v.findViewById( R.id.yesNoText ) ).setTypeface( font );
		ThemeColors theme = ThemeColors.getInstance();
		( (TextView) v.findViewById( R.id.yesNoText ) ).setTextColor( theme.dialogText );
		v.findViewById( R.id.dialogtopyesno ).setBackgroundColor( theme.dialogBackground );
		title.setBackgroundColor( theme.themeColor );
		title.setTextColor( theme.themeTextColor );
		v.findViewById( R.id.yesNoDialogDiv1 ).setBackgroundColor( theme.dialogDivider );
		v.findViewById( R.id.yesNoDialogDiv2 ).setBackgroundColor( theme.dialogDivider );
		( (TextView) v.findViewById( R.id.no ) ).setTextColor( theme.dialogText );
		( (TextView) v.findViewById( R.id.yes ) ).setTextColor( theme.dialogText );
		title.setTypeface( font );
		// Fills the message text from messageRes through SettingsLabels.
		SettingsLabels.getInstance().setYesNoDialogText( v, messageRes );
		title.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange( View v, int left, int top, int right, int bottom, int pleft, int ptop, int pright, int pbottom )
			{
				// Removed on first call so the title size is fitted once, after its size is known;
				// dividing by density converts pixel size to the scaled units setTextSize expects.
				v.removeOnLayoutChangeListener( this );
				TextView text = (TextView) v;
				Paint p = new Paint();
				p.set( text.getPaint() );
				float fontSize = TextFit.fitTextSize( text.getText().toString(), p, v.getWidth() * 0.90f, v.getHeight() * 0.5f );
				text.setTextSize( fontSize / DensityUtils.density );
			}
		} );
		if( savedInstanceState != null )
			dismissAllowingStateLoss();
		return v;
	}

	@Override
	public void onClick( View v )
	{
		Haptics.tap();
		// Only the yes view counts as yes; any other clicked view reports no.
		final boolean yes = v.getId() == R.id.yes;
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				finishWithResult( yes );
			}
		}, 100 );
	}

	/**
	 * Listener to receive a callback for the results from the dialog.
	 */
	public interface ResultListener
	{
		void onDialogResult( boolean yes, int requestCode );  //true if the user clicks yes
	}

}
