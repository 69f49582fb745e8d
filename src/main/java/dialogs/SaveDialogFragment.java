/*
 * Shows a themed dialog for saving a pie chart: a list of existing saved charts and a one-line
 * name box, with files kept as ".txt" entries in a "piecharts" folder. onCreateView picks and
 * creates that folder, lists its ".txt" names without the extension, and wires the list, box and
 * save button to this fragment. Tapping a name copies it into the box. Saving hands the caller a
 * File through SaveListener and then closes the dialog. A long press asks through
 * YesNoDialogFragment whether to delete a file, remembering the name in pendingName until the
 * answer arrives in onDialogResult.
 */
package dialogs;

import ZendaTix.CutCopyPasteBar;
import ZendaTix.MyListView;
import ZendaTix.SettingsLabels;
import ZendaTix.SingleLineTextEditor;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.Arrays;

import zaltara.piechartmaker.R;
import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;

public class SaveDialogFragment extends DialogFragment implements MyListView.ItemClickListener, MyListView.ItemLongClickListener, YesNoDialogFragment.ResultListener, View.OnClickListener, SingleLineTextEditor.DoneButtonListener
{
	//listener for when a file is saved
	public interface SaveListener
	{
		/**
		 * Receives the chosen target file; nothing is written here, so creating or overwriting it
		 * is up to the receiver.
		 */
		void onFileSaved( File f );
	}

	MyListView fileList;
	SingleLineTextEditor fileNameBox;
	SaveListener listener;
	File saveDir;
	/**
	 * Holds saved chart names without their ".txt" ending, sorted, in the same order the list
	 * shows them.
	 */
	String[] fileNames;
	/**
	 * Full file name, with ".txt", of the entry last long-pressed; read only when the delete
	 * confirmation comes back.
	 */
	String pendingName;
	TextView saveButton;

	public void setListener( SaveListener listener )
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
			w.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
			WindowManager.LayoutParams attr = w.getAttributes();
			w.setGravity( Gravity.TOP );
			w.setDimAmount( 0.35f );
			attr.width = a.getResources().getDimensionPixelSize( R.dimen.dialog_width );
			attr.y = (int) (p.y * 0.02f);
			w.setAttributes( attr );
			// fileNameBox is already set because onCreateView runs before onStart.
			fileNameBox.requestFocus();
		}
		else
			dismissAllowingStateLoss();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NORMAL, R.style.Dialogtheme );
	}

	@Override
	public void setDoneButtonPressed( boolean on )
	{
		saveButton.setPressed( on );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		Typeface font;
		View v = inflater.inflate( R.layout.dialog_save_sheet, container, false );
		Activity a = getActivity();
		if( a != null )
			font = Typeface.createFromAsset( a.getAssets(), "Roboto-Regular.ttf" );
		else
			font = Typeface.defaultFromStyle( Typeface.NORMAL );
		ThemeColors theme = ThemeColors.getInstance();
		CutCopyPasteBar actionBar = v.findViewById( R.id.contextualAction );
		actionBar.setBackgroundColor( theme.themeColor );
		actionBar.setVisibility( View.GONE );
		actionBar.bringToFront();
		actionBar.setIconColors( theme.themeTextColor );
		TextView title = v.findViewById( R.id.titleBar );
		title.setText( SettingsLabels.getInstance().getString( R.string.save_pie_chart ) );
		title.setTextColor( theme.themeTextColor );
		title.setBackgroundColor( theme.themeColor );
		fileList = v.findViewById( R.id.saveFiles );
		// Prefers the app's external files folder; if that is unavailable the private "piecharts"
		// folder from getDir is used instead.
		saveDir = getActivity().getExternalFilesDir( null );
		if( saveDir == null )
			saveDir = getActivity().getDir( "piecharts", FragmentActivity.MODE_PRIVATE );
		else
			saveDir = new File( saveDir, "piecharts" );
		boolean createdDir = false;
		if( !saveDir.exists() )
			createdDir = saveDir.mkdir();
		// Entries whose names don't end in ".txt" are dropped, and the rest lose their last four
		// characters; for example ["b.txt", "sub", "a.txt"] counts one skipped entry, fills ["b",
		// "a"], and sorting gives ["a", "b"].
		if( createdDir || saveDir.exists() )
		{
			fileNames = saveDir.list();
			if( fileNames != null )
			{
				boolean[] isFolder = new boolean[fileNames.length];
				int folders = 0;
				for( int i = 0; i < fileNames.length; i++ )
				{
					if( fileNames[i].endsWith( ".txt" ) )
						isFolder[i] = false;
					else
					{
						isFolder[i] = true;
						folders++;
					}
				}
				String[] truncFileNames = new String[fileNames.length - folders];
				folders = 0;
				for( int i = 0; i < fileNames.length; i++ )
				{
					if( !isFolder[i] )
						truncFileNames[i - folders] = fileNames[i].substring( 0, fileNames[i].length() - 4 );
					else
						folders++;
				}
				fileNames = truncFileNames;
			}
			else
				fileNames = new String[0];
		}
		else
			fileNames = new String[0];
		Arrays.sort( fileNames );
		fileList.setTypeface( font );
		fileList.setStrings( fileNames );
		fileList.setItemClickListener( this );
		fileList.setItemLongClickListener( this );
		fileNameBox = v.findViewById( R.id.saveFileBox );
		fileNameBox.setCursorColor( theme.themeColor );
		fileNameBox.setDoneButtonListener( this );
		saveButton = v.findViewById( R.id.saveButton );
		saveButton.setOnClickListener( this );
		saveButton.setTypeface( font );
		fileNameBox.setFont( font );
		fileNameBox.setCutCopyPasteBar( actionBar );
		v.findViewById( R.id.dialogsavesheettop ).setBackgroundColor( theme.dialogBackground );
		saveButton.setTextColor( theme.dialogText );
		fileNameBox.setTextColor( theme.dialogText );
		fileList.setTextColor( theme.dialogText );
		v.findViewById( R.id.saveDiv1 ).setBackgroundColor( theme.dialogDivider );
		v.findViewById( R.id.saveDiv2 ).setBackgroundColor( theme.dialogDivider );
		SettingsLabels.getInstance().setSaveButtonText( v );
		title.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange( View v, int left, int top, int right, int bottom, int pleft, int ptop, int pright, int pbottom )
			{
				// Removed first so the size is fitted once, on the first layout, when the width
				// and height are known.
				v.removeOnLayoutChangeListener( this );
				TextView text = (TextView) v;
				Paint p = new Paint();
				p.set( text.getPaint() );
				// Fits the title into 90% of its width and half its height, then divides by
				// DensityUtils.density because setTextSize(float) takes scaled units, not pixels.
				float fontSize = TextFit.fitTextSize( text.getText().toString(), p, v.getWidth() * 0.90f, v.getHeight() * 0.5f );
				text.setTextSize( fontSize / DensityUtils.density );
			}
		} );
		if( savedInstanceState != null )
			dismissAllowingStateLoss();
		return v;
	}// onCreateView()

	@Override
	public void onClick( View v )
	{
		Haptics.tap();
		// The name is read from the box when the 100 ms delay ends, not at the tap, and ".txt" is
		// appended to it.
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				finishWithFile( new File( saveDir, fileNameBox.getText() + ".txt" ) );
			}
		}, 100 );
	}

	@Override
	public void onDoneClicked()
	{
		// Same path as the save button, for the editor's done action, without a haptic tap.
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				finishWithFile( new File( saveDir, fileNameBox.getText() + ".txt" ) );
			}
		}, 100 );
	}

	public void finishWithFile( File file )
	{
		if( listener != null )
			listener.onFileSaved( file );
		// Closes the dialog even when no listener is set.
		dismiss();
	}

	@Override
	public void onItemClick( String text )
	{
		Haptics.tap();
		// Copies an existing name into the box so saving with it targets that file.
		fileNameBox.setText( text );
		fileNameBox.requestFocus();
	}

	@Override
	public void onItemLongClick( String text )
	{
		pendingName = text + ".txt";
		YesNoDialogFragment dialog = new YesNoDialogFragment();
		Bundle b = new Bundle();
		b.putInt( "textInt", R.string.delete_file );
		// The same code is checked in onDialogResult so only this confirmation triggers a delete.
		b.putInt( "yesNoCode", 148539 );
		dialog.setArguments( b );
		dialog.setListener( this );
		FragmentActivity activity = getActivity();
		// The confirmation is shown only from an AppCompatActivity; otherwise the long press does
		// nothing visible.
		if( activity instanceof AppCompatActivity )
			dialog.show( ( (AppCompatActivity) activity ).getSupportFragmentManager(), "sheetldellFrag" );
	}

	@Override
	public void onDialogResult( boolean yes, int yesNoCode )
	{
		if( yes && yesNoCode == 148539 )
		{
			File target = new File( saveDir, pendingName );
			// The list is reread and shown again only when the delete succeeds, using the same
			// ".txt" filtering as onCreateView.
			if( target.delete() )
			{
				fileNames = saveDir.list();
				if( fileNames != null )
				{
					boolean[] isFolder = new boolean[fileNames.length];
					int folders = 0;
					for( int i = 0; i < fileNames.length; i++ )
					{
						if( fileNames[i].endsWith( ".txt" ) )
							isFolder[i] = false;
						else
						{
							isFolder[i] = true;
							folders++;
						}
					}
					String[] truncFileNames = new String[fileNames.length - folders];
					folders = 0;
					for( int i = 0; i < fileNames.length; i++ )
					{
						if( !isFolder[i] )
							truncFileNames[i - folders] = fileNames[i].substring( 0, fileNames[i].length() - 4 );
						else
							folders++;
					}
					fileNames = truncFileNames;
					Arrays.sort( fileNames );
					fileList.setStrings( fileNames );
				}
			}
		}
	}

}
