package ui;

import androidx.appcompat.app.AppCompatActivity;

import ru.wallst.igorsoft.simpleeditorlight.R;

/**
 * Базовая форма редактора: даёт частям редактора доступ к заголовку верхней панели.
 */
public class EditorActivity extends AppCompatActivity {

    /**
     * Заголовок верхней панели (null, пока разметка не загружена).
     */
    public TitleBar getTitleBar() {
        // Null before setContentView or when the layout has no titleBar.
        return findViewById(R.id.titleBar);
    }
}
