package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Колонка номеров строк. Её текст ("1\n" с отступом) задаёт только ширину колонки, а номера
 * рисуются на базовых линиях строк редактора.
 */
public class EditorTextView extends AppCompatTextView {
    public int[] arrBaseLine; //базовые линии строк редактора
    public int[] arrNumLines; //номера строк, 0 - строка без номера (перенос)

    public EditorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setArrBaseLine(int[] arrBaseLine) {
        this.arrBaseLine = arrBaseLine;
        invalidate();
    }

    public void setArrNumLines(int[] arrNumLines) {
        this.arrNumLines = arrNumLines;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both arrays are set.
        if (arrBaseLine == null || arrNumLines == null) {
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        // Numbers are right-aligned: with width 100, right padding 8 and "12" 20 px wide, drawing
        // starts at x = 72.
        int right = getWidth() - getPaddingRight();
        // The arrays may differ in length; only indexes present in both are drawn.
        for (int i = 0; i < arrNumLines.length && i < arrBaseLine.length; i++) {
            if (arrNumLines[i] != 0) {
                String number = String.valueOf(arrNumLines[i]);
                // y is the baseline of the matching editor line, so each number sits on its text
                // line.
                canvas.drawText(number, right - paint.measureText(number), arrBaseLine[i], paint);
            }
        }
    }
}
