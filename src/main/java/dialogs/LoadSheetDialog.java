/*
 * A dialog fragment that lists the saved pie-chart .txt files in a "piecharts" folder, passes a
 * tapped file to a SheetSelectionListener, and deletes a long-pressed file once the user confirms.
 * onCreateView finds and scans the folder, strips the extensions, sorts the names and gives them
 * to a MyListView, while onStart positions the window. A tap goes through onItemClick to
 * finishWithFile. A long press records pendingName and opens a YesNoDialogFragment, whose reply
 * arrives in onDialogResult and triggers the delete and a refresh. The folder and listView fields
 * are filled in onCreateView, which must therefore run before any click or reply.
 */
package dialogs;

import ZendaTix.MyListView;
import ZendaTix.SettingsLabels;
import ZendaTix.ThemeColors;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import java.io.File;
import java.util.Arrays;

import zaltara.piechartmaker.R;
import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;

public class LoadSheetDialog extends androidx.fragment.app.DialogFragment
        implements MyListView.ItemClickListener, MyListView.ItemLongClickListener,
        YesNoDialogFragment.ResultListener {
    /**
     * The file name with ".txt" appended, held between the long press and the confirmation reply.
     */
    String pendingName;
    /**
     * Sorted display names, i.e. the folder's .txt files without the extension.
     */
    String[] fileNames;
    /**
     * Resolved in onCreateView; selected and deleted files are looked up relative to it.
     */
    File folder;
    MyListView listView;
    SheetSelectionListener listener;

    @Override
    public void onStart() {
        super.onStart();

        Point p = new Point();
        Activity act = getActivity();
        Dialog dialog = getDialog();
        // Without a dialog or an activity there is no window to size, so the fragment dismisses
        // itself.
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
        // Puts the top of the dialog a tenth of the way down the display, e.g. 240 px on a 2400 px
        // display.
        params.y = (int) (p.y * 0.1f);
        window.setAttributes(params);
    }

    public interface SheetSelectionListener {
        void onSheetSelected(File file);
    }

    public void setListener(SheetSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener, if one is set, and then closes the dialog in either case.
     */
    public void finishWithFile(File file) {
        if (listener != null)
            listener.onSheetSelected(file);
        dismiss();
    }

    @Override
    public void onItemClick(final String name) {
        // Click effect
        Haptics.tap();
        // The 100 ms delay on a handler bound to the UI thread lets the tap effect show before the
        // dialog closes.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithFile(new File(folder, name + ".txt"));
            }
        }, 100);
    }

    @Override
    public void onItemLongClick(final String name) {
        // The name shown has no extension, so ".txt" is added back to point at the real file.
        pendingName = name + ".txt";

        YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("textInt", R.string.delete_file);
        // This code comes back from the confirmation and must equal the value checked in
        // onDialogResult, or nothing is deleted.
        arguments.putInt("yesNoCode", 157539);
        yesNoDialogFragment.setArguments(arguments);
        yesNoDialogFragment.setListener(this);
        androidx.fragment.app.FragmentActivity act = getActivity();
        // Nothing is shown unless the host is an AppCompatActivity.
        if (act instanceof androidx.appcompat.app.AppCompatActivity) {
            yesNoDialogFragment.show(((androidx.appcompat.app.AppCompatActivity)act).getSupportFragmentManager(), "sheetdellFrag");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialogtheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_load_sheet, container, false);
        final Activity act = getActivity();
        Typeface font;
        if (act != null) {
            font = Typeface.createFromAsset(act.getAssets(), "Roboto-Regular.ttf");
        } else {
            font = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

        TextView title = layout.findViewById(R.id.titleBar);

        // Get list view
        listView = layout.findViewById(R.id.loadFiles);

        // Get list names
        folder = act.getExternalFilesDir(null);
        // Prefers a "piecharts" subfolder of the external files directory; when that directory is
        // null, it uses the app-private "piecharts" directory from getDir.
        if (folder == null) {
            folder = act.getDir("piecharts", Context.MODE_PRIVATE);
        } else {
            folder = new File(folder, "piecharts");
        }
        boolean b = folder.exists();
        if (!b)
            b = folder.mkdir();
        fileNames = new String[0];
        // When the folder is missing and mkdir fails, fileNames stays an empty array and the list
        // is empty.
        if (b || folder.exists()) {
            fileNames = folder.list();
            if (fileNames != null) {
                boolean[] folders = new boolean[fileNames.length];
                int folderCount = 0;
                for (int i = 0; i < fileNames.length; ++i) {
                    // Keeps entries ending in ".txt"; every other entry is marked and counted so
                    // it can be left out.
                    if (fileNames[i].endsWith(".txt")) {
                        folders[i] = false;
                    } else {
                        folders[i] = true;
                        ++folderCount;
                    }
                }
                // The output array is sized to the kept entries, and subtracting the running skip
                // count keeps them contiguous. E.g. ["x.txt","tmp","c.txt"] yields "x" at 0 and
                // "c" at 1, sorted later to ["c","x"].
                String[] strings = new String[fileNames.length - folderCount];
                folderCount = 0;
                for (int i = 0; i < fileNames.length; ++i) {
                    if (!folders[i]) {
                        // Removes the four-character ".txt" suffix.
                        strings[i - folderCount] = fileNames[i].substring(0, fileNames[i].length() - 4);
                    } else {
                        ++folderCount;
                    }
                }
                fileNames = strings;
            } else {
                fileNames = new String[0];
            }
        }
        Arrays.sort(fileNames);

        // Set strings and font
        listView.setTypeface(font);
        listView.setStrings(fileNames);
        listView.setItemClickListener(this);
        listView.setItemLongClickListener(this);

        // Set font
        title.setTypeface(font);

        // Set theme color and dialog strings
        ThemeColors theme = ThemeColors.getInstance();
        layout.findViewById(R.id.dialogloadsheettop).setBackgroundColor(theme.dialogBackground);
        title.setBackgroundColor(theme.themeColor);
        title.setTextColor(theme.themeTextColor);
        listView.setTextColor(theme.dialogText);
        SettingsLabels.getInstance().setLoadPieChartDialogText(layout);

        // Once the title bar is laid out, fit the title text size to the bar's width and height
        title.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                // Runs once: the listener removes itself before resizing, since the size change
                // causes another layout.
                view.removeOnLayoutChangeListener(this);

                TextView tv = (TextView)view;
                Paint p = new Paint();
                p.set(tv.getPaint());

                // The fitted text may take up to 90% of the bar's width and half its height.
                float newTextSize = TextFit.fitTextSize(tv.getText().toString(), p, 0.9f*view.getWidth(), 0.5f*view.getHeight());
                // Converts back to the scaled-pixel unit that setTextSize(float) expects by
                // dividing by density.
                tv.setTextSize(newTextSize / DensityUtils.density);
            }
        });

        // Closes itself when restored from saved state, since listener and pendingName do not
        // survive recreation.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }

        return layout;
    }

    @Override
    public void onDialogResult(boolean value, int yesNoCode) {
        // Acts only on a "yes" answer that carries this dialog's own code.
        if (value && yesNoCode == 157539) {
            // A failed delete leaves the list as it is; a successful one rescans, filters and
            // sorts the folder again before reloading the list.
            if (new File(folder, pendingName).delete()) {
                fileNames = folder.list();
                if (fileNames != null) {
                    boolean[] folders = new boolean[fileNames.length];
                    int folderCount = 0;
                    for (int i = 0; i < fileNames.length; ++i) {
                        if (fileNames[i].endsWith(".txt")) {
                            folders[i] = false;
                        } else {
                            folders[i] = true;
                            ++folderCount;
                        }
                    }

                    String[] strings = new String[fileNames.length - folderCount];
                    folderCount = 0;
                    for (int i = 0; i < fileNames.length; ++i) {
                        if (!folders[i]) {
                            strings[i - folderCount] = fileNames[i].substring(0, fileNames[i].length() - 4);
                        } else {
                            ++folderCount;
                        }
                    }
                    fileNames = strings;

                    Arrays.sort(fileNames);
                    listView.setStrings(fileNames);
                }
            }
        }
    }
}
