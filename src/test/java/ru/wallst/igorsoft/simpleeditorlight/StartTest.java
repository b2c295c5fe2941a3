/*
 * Builds MainActivity with no intent and checks the wiring that setup leaves. Both toolbars are
 * visible, the number column sits inside the secondary scroll view, and the editor is the first
 * child of the paged scroll view. The redo button shows its off image and the editor starts empty.
 * The activity is built directly, not through Editors.start, so the static mode fields are not
 * reset here.
 */
package ru.wallst.igorsoft.simpleeditorlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import editor.scroll.PagedScrollView;
import widgets.EditorTextView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithBarsNumberColumnAndEmptyEditor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarLayoutActivityMain).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarBottomLayoutActivityMain).getVisibility());
        assertNotNull(activity.getTitleBar());
        EditorTextView numbers = activity.findViewById(R.id.viewLineNumbers);
        assertSame(activity.secondaryScrollView, numbers.getParent());
        PagedScrollView scroll = activity.findViewById(R.id.vMyScroll);
        assertSame(scroll, activity.scrollView);
        assertSame(activity.editText, scroll.getChildAt(0));
        assertSame(activity.editText, activity.findViewById(R.id.editText));
        ImageButton redo = activity.findViewById(R.id.buttonRedo);
        // getCreatedFromResId names the drawable resource the image was made from, which shows
        // redo starts disabled.
        assertEquals(R.drawable.ic_btn_redo_off, shadowOf(redo.getDrawable()).getCreatedFromResId());
        assertEquals("", activity.editText.getText().toString());
        // A static set during setup; paging uses it to size the overlap between pages, so it must
        // be positive.
        assertTrue(MainActivity.linesPerScreen > 0);
        assertTrue(MainActivity.internalFsid != -1L); // read from the shared storage
    }
}
