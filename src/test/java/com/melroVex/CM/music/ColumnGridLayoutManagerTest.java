/*
 * Robolectric tests that lay out a RecyclerView with a ColumnGridLayoutManager asking for 3
 * columns and read the span count it settles on. On an 800x400dp landscape screen it should rise
 * to 6, also after the view is detached and attached again, while the default configuration keeps
 * 3.
 */
package com.melroVex.CM.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Idling the main looper runs the pending layout pass, so the span count is read only after
     * the manager has measured the screen.
     */
    private ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void wideLandscapeViewGetsMoreColumns() {
        ColumnGridLayoutManager manager = layOut();
        // 400 / 3 = 133 pixels a column upright; 800 / 6 = 133
        assertEquals(6, manager.getSpanCount());

        // back on the screen, it adapts from 3 again
        RecyclerView view = manager.recyclerViewRef.get();
        // Removing and re-adding the view puts it through a detach and attach, and the idle then
        // lets the new layout pass finish before the count is checked.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void uprightKeepsItsColumns() {
        // Without a qualifier the test runs in Robolectric's default configuration, where the
        // requested 3 columns stay as they are.
        assertEquals(3, layOut().getSpanCount());
    }
}
