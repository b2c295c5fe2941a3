package ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * Верхняя панель редактора, в заголовке которой показывается имя открытого файла.
 */
public class TitleBar extends Toolbar {

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text as given; MainActivity passes the file name without its path.
     */
    public void setTitleText(String title) {
        setTitle(title);
    }
}
