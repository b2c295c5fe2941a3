/*
 * Returns true when the editor view's current text is empty; getText() must not return null.
 */
package editor;

import app.editor.EditorView;

public final class TextChecks {
    public static boolean isTextEmpty(EditorView editText) {
        return editText.getText().toString().isEmpty();
    }
}
