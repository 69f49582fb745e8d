/*
 * Lists the .txt files in a per-folder directory and lets the user load or delete them. The
 * directory sits under the app's external files directory, with a private app directory as the
 * fallback. onCreateView builds the directory, strips the extension from each .txt name, sorts the
 * names and hands them to MyListView, whose click and long-click callbacks drive the rest. A tap
 * reads the whole file after a short delay, passes its text and the mode to the LoadListener and
 * dismisses. A long press records the name and asks for confirmation, after which onDialogResult
 * deletes the file and refreshes the list.
 */
package dialogs;

import ZendaTix.MyListView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

import utils.Haptics;
import zaltara.piechartmaker.R;

/*
Load file operations
 */
public class LoadDialog extends androidx.fragment.app.DialogFragment implements MyListView.ItemClickListener,MyListView.ItemLongClickListener,YesNoDialogFragment.ResultListener {

    LoadListener listener;
    MyListView fileList;
    /**
     * Resolved in onCreateView and used by both loading and deleting, so those callbacks rely on
     * the view having been created.
     */
    File directory;
    /**
     * Display names without the .txt suffix, kept sorted.
     */
    String[] fileNames;
    /**
     * Full name including .txt, set by a long press and read when the delete confirmation returns.
     */
    String selectedFileName;
    String folderName;
    int titleRes;
    /**
     * Passed unchanged to onFileLoaded so the caller can tell loads apart.
     */
    int mode;

    /**
     * The framework uses the no-argument constructor to recreate the fragment; onCreate then
     * restores the fields from the saved state.
     */
    public LoadDialog() {
    }

    public LoadDialog(String folderName, int titleRes, int loadmode) {
        this.folderName = folderName;
        this.titleRes = titleRes;
        mode=loadmode;
    }

    /*
    Size the dialog
     */
    @Override
    public void onStart() {
        super.onStart();
        Point windowSize = new Point();
        Activity m = getActivity();
        Dialog dialog = getDialog();
        if (dialog != null && m != null) {
            m.getWindowManager().getDefaultDisplay().getSize(windowSize);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.TOP);
            window.setDimAmount(0.35f);
            params.width = m.getResources().getDimensionPixelSize(R.dimen.dialog_width);
            // The window sits at the top, offset by 10% of the display height; a display 2000 px
            // tall gives 200 px.
            params.y = (int) (windowSize.y * 0.1f);
            window.setAttributes(params);
        } else {
            dismissAllowingStateLoss();
        }
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }


    /**
     * Reads the file one character at a time. Any exception ends reading silently, so the listener
     * receives whatever was read so far, which is an empty string if the file could not be opened.
     * The dialog dismisses afterward either way.
     */
    public void readFile(File file) {
        StringBuilder string = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            int c = in.read();
            Log.d("character", String.valueOf(c));
            while (c >= 0) {
                string.append((char) c);
                c = in.read();
            }
        } catch (Exception ignored) {
        }
        if (listener != null)
            listener.onFileLoaded(string.toString(), mode);
        dismiss();
    }


    @Override
    public void onItemClick(final String fileName) {
        Haptics.tap();
        // The list shows names without the extension, so .txt is appended again to locate the
        // file. Reading starts 100 ms after the tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                readFile(new File(directory, fileName + ".txt"));
            }
        }, 100);
    }


    @Override
    public void onItemLongClick(String fileName) {
        selectedFileName = fileName + ".txt";
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("textInt", R.string.delete_file);
        // onDialogResult matches this code to identify the delete request.
        args.putInt("yesNoCode", 157539);
        fragment.setArguments(args);
        fragment.setListener(this);
        androidx.fragment.app.FragmentActivity m = getActivity();
        // The confirmation is shown only from an AppCompatActivity; otherwise the long press has
        // no effect.
        if (m instanceof androidx.appcompat.app.AppCompatActivity)
            fragment.show(((androidx.appcompat.app.AppCompatActivity) m).getSupportFragmentManager(), "sheetdellFrag");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialogtheme);
        // Restores the constructor values from saved state; the key "style" holds titleRes.
        if (savedInstanceState != null) {
            folderName = savedInstanceState.getString("folderName");
            titleRes = savedInstanceState.getInt("style");
            mode = savedInstanceState.getInt("mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("folderName", folderName);
        outState.putInt("style", titleRes);
        outState.putInt("mode", mode);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_load, container, false);
        Activity m = getActivity();
        Typeface ct;
        if (m != null)
            ct = Typeface.createFromAsset(m.getAssets(), "Roboto-Regular.ttf");
        else
            ct = Typeface.defaultFromStyle(Typeface.NORMAL);
        TextView titleBar = v.findViewById(R.id.titleBar);
        fileList = v.findViewById(R.id.loadFiles);
        // Uses a folderName subdirectory of the external files directory. When that directory is
        // unavailable, it uses the private directory that getDir returns for folderName.
        directory = getActivity().getExternalFilesDir(null);
        if (directory == null)
            directory = getActivity().getDir(folderName, Context.MODE_PRIVATE);
        else
            directory = new File(directory, folderName);
        boolean made = false;
        // Creates the directory if it is missing; if creation fails and it still does not exist,
        // the list stays empty.
        if (!directory.exists())
            made = directory.mkdir();
        fileNames = new String[0];
        if (made || directory.exists()) {
            fileNames = directory.list();
            // list returns null on an I/O error or when the path is not a directory, which also
            // leaves the list empty.
            if (fileNames != null) {
                // Filters in two passes. The first marks and counts every entry not ending in .txt
                // so the result array can be sized. The second copies the remaining entries with
                // the four-character suffix removed, shifting each index down by the number
                // skipped. For example, a.txt, img, b.txt gives a count of 1, an array of length
                // 2, and a, b.
                boolean[] folders = new boolean[fileNames.length];
                int folderCount = 0;
                for (int a = 0; a < fileNames.length; a++) {
                    if (fileNames[a].endsWith(".txt"))
                        folders[a] = false;
                    else {
                        folders[a] = true;
                        folderCount++;
                    }
                }
                String[] strings = new String[fileNames.length - folderCount];
                folderCount = 0;
                for (int a = 0; a < fileNames.length; a++) {
                    if (!folders[a])
                        strings[a - folderCount] = fileNames[a].substring(0, fileNames[a].length() - 4);
                    else
                        folderCount++;
                }
                fileNames = strings;
            } else
                fileNames = new String[0];
        }
        // The names are sorted in natural String order before they reach the list.
        Arrays.sort(fileNames);
        fileList.setTypeface(ct);
        fileList.setStrings(fileNames);
        fileList.setItemClickListener(this);
        fileList.setItemLongClickListener(this);
        titleBar.setTypeface(ct);
        ZendaTix.ThemeColors colors = ZendaTix.ThemeColors.getInstance();
        v.findViewById(R.id.dialogloadtop).setBackgroundColor(colors.dialogBackground);
        titleBar.setBackgroundColor(colors.themeColor);
        titleBar.setTextColor(colors.themeTextColor);
        fileList.setTextColor(colors.dialogText);
        // The title text comes from titleRes via SettingsLabels.
        ZendaTix.SettingsLabels.getInstance().setTitleBarText(v, titleRes);
        // Same one-time title fitting as in the other dialogs: 90% of the width and half the
        // height, measured once the first layout gives real sizes.
        titleBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                TextView tv = (TextView) v;
                Paint paint = new Paint();
                paint.set(tv.getPaint());
                tv.setTextSize(utils.TextFit.fitTextSize(tv.getText().toString(), paint, v.getWidth() * 0.9f,
                        v.getHeight() * 0.5f) / utils.DensityUtils.density);
            }
        });
        // The listener is not saved, so a recreated dialog closes itself.
        if (savedInstanceState != null)
            dismissAllowingStateLoss();
        return v;
    }


    @Override
    public void onDialogResult(boolean result, int yesNoCode) {
        // Deletes only on a yes carrying the code set in onItemLongClick. If the answer is no or
        // the delete fails, the list is left as it was.
        boolean delete = false;
        if (result) {
            if (yesNoCode == 157539)
                delete = new File(directory, selectedFileName).delete();
        }
        if (delete) {
            // Rebuilds the names with the same filtering, suffix stripping and sorting as
            // onCreateView, then refreshes the list view.
            fileNames = directory.list();
            if (fileNames != null) {
                boolean[] folders = new boolean[fileNames.length];
                int folderCount = 0;
                for (int a = 0; a < fileNames.length; a++) {
                    if (fileNames[a].endsWith(".txt"))
                        folders[a] = false;
                    else {
                        folders[a] = true;
                        folderCount++;
                    }
                }
                String[] strings = new String[fileNames.length - folderCount];
                folderCount = 0;
                for (int a = 0; a < fileNames.length; a++) {
                    if (!folders[a])
                        strings[a - folderCount] = fileNames[a].substring(0, fileNames[a].length() - 4);
                    else
                        folderCount++;
                }
                fileNames = strings;
                Arrays.sort(fileNames);
                fileList.setStrings(fileNames);
            }
        }
    }


    /**
     * contents is the full file text, or empty if reading failed; mode is the value given to the
     * constructor.
     */
    public interface LoadListener {
        void onFileLoaded(String contents, int mode);
    }
}
