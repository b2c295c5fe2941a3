package editor;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatEditText;

import ru.wallst.igorsoft.simpleeditorlight.MainActivity;

public class GoToLineListener implements DialogInterface.OnClickListener {
    public final AppCompatEditText lineInput;
    public final MainActivity activity;
    public final Context context;

    public GoToLineListener(MainActivity activity, AppCompatEditText lineInput, Context context) {
        this.activity = activity;
        this.lineInput = lineInput;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Hiding the keyboard also sets the input's type to TYPE_NULL.
        EditorUtils.hideKeyboard(lineInput, context);
        activity.editText.requestFocus();
        if (activity.editText.getText() != null && lineInput.getText() != null && !lineInput.getText().toString().isEmpty()) {
            // Values of 1 or less move the cursor to offset 0. The input takes digits only, so a
            // value that does not parse is too large for an int and goes past the last line.
            int nLine;
            try {
                nLine = Integer.parseInt(lineInput.getText().toString());
            } catch (NumberFormatException e) {
                nLine = Integer.MAX_VALUE;
            }
            int findPos = 0;
            int nLineCurtent = 1;
            int newPos = 0;
            String sBig = activity.editText.getText().toString();
            String pattern = "\n";
            // Each newline found moves the cursor to the start of the next line; for example, line
            // 3 of "a\nb\nc" gives offset 4.
            while (nLineCurtent < nLine) {
                newPos = sBig.indexOf(pattern, findPos);
                // If the text has fewer lines, the cursor stays at the start of the last line.
                if (newPos == -1) break;
                findPos = newPos + 1;
                nLineCurtent++;
            }
            activity.editText.setSelection(findPos);

        }
    }


}
