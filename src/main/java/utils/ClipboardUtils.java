package utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

//Plain text access to the system clipboard
public class ClipboardUtils {

    //Returns the clipboard's text, or null when it is empty
    public static String getText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return null;

        return clip.getItemAt(0).coerceToText(context).toString();
    }

    //Puts the text on the clipboard
    public static void setText(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
