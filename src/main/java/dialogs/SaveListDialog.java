/*
 * Shows a dialog for choosing a file name to save a numbered list under, in a "lists" folder, and
 * lists the .txt files already there without the extension. It writes nothing itself: the save
 * button or the name box's done key hands the target File and the list number to a
 * ListSaveListener, then dismisses. The list number comes from the "listNum" argument, defaulting
 * to 1, and also sets the title. A long press deletes a file after a YesNoDialogFragment confirms,
 * and the confirmation comes back through onDialogResult.
 */
package dialogs;

import ZendaTix.CutCopyPasteBar;
import ZendaTix.MyListView;
import ZendaTix.SingleLineTextEditor;
import ZendaTix.SettingsLabels;
import ZendaTix.Spreadsheet;
import ZendaTix.ThemeColors;
import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import java.io.File;
import java.util.Arrays;

import zaltara.piechartmaker.R;

public class SaveListDialog extends androidx.fragment.app.DialogFragment implements MyListView.ItemClickListener,
        MyListView.ItemLongClickListener, YesNoDialogFragment.ResultListener, View.OnClickListener, SingleLineTextEditor.DoneButtonListener
{
    /**
     * pendingName holds the full file name, with ".txt", picked by a long press; onDialogResult
     * deletes this name when the user confirms.
     */
    String pendingName;
    SingleLineTextEditor fileNameBox;
    MyListView fileList;
    TextView saveButton;
    File saveDir;
    /**
     * The .txt names in saveDir with the extension cut off, sorted; the list view shows this
     * array.
     */
    String fileNames[];
    /**
     * 1-based list number, used both in the title and in the listener callback.
     */
    int listNumber;
    ListSaveListener listener;

    public interface ListSaveListener
    {
        /**
         * Receives the list number and the chosen target file; the file is only built from the
         * name here and may not exist yet.
         */
        void onListSaved(int forList, File saveFile);
    }
    /**
     * Unlike SaveFileDialog, this leaves the activity's soft-input mode alone and changes only
     * this window. It anchors the window at the top, offset by 2% of the screen height, and
     * focuses the name box set up in onCreateView.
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
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setGravity(Gravity.TOP);

        window.setDimAmount(.35f);

        wlp.width = ap.getResources().getDimensionPixelSize(R.dimen.dialog_width);

        wlp.y = (int)(screen.y * .02f);
        window.setAttributes(wlp);
        fileNameBox.requestFocus();
    }

    public void setListener(ListSaveListener listener)
    {
        this.listener = listener;
    }

    /**
     * Dismisses even when no listener is set, in which case the chosen name is dropped.
     */
    public void saveToFile(File file)
    {
        if (listener != null)
            listener.onListSaved(listNumber, file);

        dismiss();
    }

    @Override
    public void onDoneClicked()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveToFile(new File(saveDir, fileNameBox.getText() + ".txt"));
            }
        }, 100);
    }

    @Override
    public void onItemClick(String listItem)
    {
        Haptics.tap();
        fileNameBox.setText(listItem);
        fileNameBox.requestFocus();
    }

    /**
     * The confirmation carries code 142539, which onDialogResult matches. It is shown only when
     * the host is an AppCompatActivity; otherwise only pendingName changes.
     */
    @Override
    public void onItemLongClick(String longClickItem)
    {
        pendingName = longClickItem + ".txt";
        YesNoDialogFragment ydialog = new YesNoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("textInt", R.string.delete_file);
        args.putInt("yesNoCode", 142539);
        ydialog.setArguments(args);
        ydialog.setListener(this);
        androidx.fragment.app.FragmentActivity m = getActivity();

        if (m instanceof androidx.appcompat.app.AppCompatActivity)
            ydialog.show(((androidx.appcompat.app.AppCompatActivity) m).getSupportFragmentManager(), "ynsdellFrag");
    }

    @Override
    public void onCreate(Bundle sis)
    {
        super.onCreate(sis);
        setStyle(STYLE_NORMAL, R.style.Dialogtheme);

        // listNumber comes only from the arguments; this class keeps no instance state, so without
        // a "listNum" argument it falls back to 1.
        if (getArguments() != null)
        {
            listNumber = getArguments().getInt("listNum", 1);
        } else
        {
            listNumber = 1;
        }
    }

    /**
     * Shows the save button as pressed while the name box's done key is held.
     */
    @Override
    public void setDoneButtonPressed(boolean isDown)
    {
        saveButton.setPressed(isDown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.dialog_save_list, container, false);

        Activity m = getActivity();
        Typeface tf;

        if (m != null)
            tf = Typeface.createFromAsset(m.getAssets(),"Roboto-Regular.ttf");
        else
            tf = Typeface.defaultFromStyle(Typeface.NORMAL);

        ThemeColors colors = ThemeColors.getInstance();
        CutCopyPasteBar actionBar = v.findViewById(R.id.contextualAction);
        actionBar.setBackgroundColor(colors.themeColor);
        actionBar.setVisibility(View.GONE);
        actionBar.bringToFront();
        actionBar.setIconColors(colors.themeTextColor);
        TextView tv = v.findViewById(R.id.titleBar);
        // columnLabel takes a 0-based index, so list 1 is passed as 0.
        tv.setText(SettingsLabels.getInstance().getString(R.string.save_list) + " " + Spreadsheet.columnLabel(listNumber - 1));
        tv.setTextColor(colors.themeTextColor);
        tv.setBackgroundColor(colors.themeColor);

        fileList = v.findViewById(R.id.saveFiles);
        // Uses externalFilesDir/lists when that directory is available, and otherwise a private
        // "lists" directory from getDir, which Android creates if needed.
        saveDir = getActivity().getExternalFilesDir(null);

        if (saveDir == null)
            saveDir = getActivity().getDir("lists", Context.MODE_PRIVATE);
        else
            saveDir = new File(saveDir, "lists");

        boolean createdDir = false;

        // mkdir creates only this last level, since the parent returned by getExternalFilesDir
        // already exists.
        if (!saveDir.exists())
        {
            createdDir = saveDir.mkdir();
        }

        boolean b[] = null;
        int num = 0;

        // b[i] true marks a non-.txt entry to leave out, and num counts them so the trimmed array
        // has exactly fileNames.length - num slots.
        if (createdDir || saveDir.exists())
        {
            fileNames = saveDir.list();

            if (fileNames != null)
            {
                b = new boolean[fileNames.length];

                for (int i = 0; i < fileNames.length; ++i)
                {
                    if (fileNames[i].endsWith(".txt"))
                    {
                        b[i] = false;
                    } else
                    {
                        b[i] = true;
                        ++num;
                    }
                }
            } else
                fileNames = new String[0];

            String[] truncFileNames = new String[fileNames.length - num];

            // num is reset and reused as the count of entries skipped so far; each kept name goes
            // to slot i - num. With ["a.txt","b.csv","c.txt"], "c" lands at 2 - 1 = 1.
            num = 0;

            for (int i = 0; i < fileNames.length; ++i)
                if (!b[i])
                    truncFileNames[i - num] = fileNames[i].substring(0,
                            fileNames[i].length() - 4);
                else
                    ++num;

            fileNames = truncFileNames;
        } else
            fileNames = new String[0];

        Arrays.sort(fileNames);
        fileList.setTypeface(tf);
        fileList.setStrings(fileNames);
        fileList.setItemClickListener(this);
        fileList.setItemLongClickListener(this);

        fileNameBox = v.findViewById(R.id.saveFileBox);
        fileNameBox.setCursorColor(colors.themeColor);
        fileNameBox.setDoneButtonListener(this);
        saveButton = v.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        saveButton.setTypeface(tf);
        fileNameBox.setFont(tf);
        fileNameBox.setCutCopyPasteBar(actionBar);

        v.findViewById(R.id.dialogsavelisttop).setBackgroundColor(colors.dialogBackground);
        saveButton.setTextColor(colors.dialogText);
        fileNameBox.setTextColor(colors.dialogText);
        fileList.setTextColor(colors.dialogText);
        v.findViewById(R.id.saveDiv1).setBackgroundColor(colors.dialogDivider);
        v.findViewById(R.id.saveDiv2).setBackgroundColor(colors.dialogDivider);

        // Sets only the save button label; the title was already set from listNumber above.
        SettingsLabels.getInstance().setListSaveButtonText(v);

        // Fits the title once after the first layout, when its size is known, into 90% of the
        // width and 50% of the height, dividing by density because setTextSize reads scaled units.
        tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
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
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveToFile(new File(saveDir, fileNameBox.getText() + ".txt"));
            }
        }, 100);
    }

    @Override
    public void onDialogResult(boolean confirmed, int resultsFor)
    {
        if (confirmed)
        {
            if (resultsFor == 142539)
            {
                File delFile = new File(saveDir, pendingName);
                boolean deleted = delFile.delete();

                if (deleted)
                {
                    fileNames = saveDir.list();

                    if (fileNames != null)
                    {
                        boolean[] b = new boolean[fileNames.length];
                        int num = 0;

                        for (int i = 0; i < fileNames.length; ++i)
                        {
                            if (fileNames[i].endsWith(".txt"))
                            {
                                b[i] = false;
                            } else
                            {
                                b[i] = true;
                                ++num;
                            }
                        }

                        String[] truncFileNames = new String[fileNames.length - num];
                        int skipped = 0;

                        for (int i = 0; i < fileNames.length; ++i)
                            if (!b[i])
                                truncFileNames[i - skipped] = fileNames[i].substring(0,
                                        fileNames[i].length() - 4);
                            else
                                ++skipped;

                        fileNames = truncFileNames;
                        Arrays.sort(fileNames);
                        fileList.setStrings(fileNames);
                    }
                }
            }
        }
    }
}
