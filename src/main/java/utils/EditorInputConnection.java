package utils;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

//The input connection the text editors hand to the soft keyboard, it edits the editor's own text
public class EditorInputConnection extends BaseInputConnection {

    //What a text editor has to offer the connection
    public interface TextEditor {
        Editable getEditable();
        void beginBatchEdit();
        void endBatchEdit();
        void performEditorAction(int actionCode);
        void performContextMenuAction(int id);
        void setExtractedText(ExtractedTextRequest request);
        boolean isSingleLine();
    }

    private final TextEditor editor;

    public EditorInputConnection(View editor, boolean fullEditor) {
        super(editor, fullEditor);
        this.editor = (TextEditor) editor;
    }

    @Override
    public Editable getEditable() {
        return editor.getEditable();
    }

    @Override
    public boolean beginBatchEdit() {
        editor.beginBatchEdit();
        return true;
    }

    @Override
    public boolean endBatchEdit() {
        editor.endBatchEdit();
        return true;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        editor.performEditorAction(actionCode);
        return true;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        editor.performContextMenuAction(id);
        return true;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        //The keyboard wants to hear of later changes, the editor sends them
        if ((flags & GET_EXTRACTED_TEXT_MONITOR) != 0)
            editor.setExtractedText(request);

        Editable text = editor.getEditable();
        ExtractedText result = new ExtractedText();
        result.partialStartOffset = -1;
        result.partialEndOffset = -1;
        result.startOffset = 0;
        result.selectionStart = Selection.getSelectionStart(text);
        result.selectionEnd = Selection.getSelectionEnd(text);
        result.text = (request.flags & GET_TEXT_WITH_STYLES) != 0
                ? new SpannableString(text)
                : text.toString();

        result.flags = 0;
        if (editor.isSingleLine())
            result.flags |= ExtractedText.FLAG_SINGLE_LINE;

        return result;
    }
}
