/*
 * Tests how TintableImageView applies its tint attribute. Each view is built from an attribute set
 * with the given tint and given a white ColorDrawable, and then its color filter is compared. A
 * state-list tint must change the filter when the enabled state changes and return to an equal
 * filter when that state is restored. An inline colour gives an SRC_IN filter, setImageTintList
 * replaces the filter using the mode it is given, and a null list removes the filter.
 */
package com.cyritix.loudalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The tint string can be a colour resource reference or a literal colour, as the two tests
     * use.
     */
    private TintableImageView inflate(String tint) {
        TintableImageView view = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, tint).build());
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        return view;
    }

    @Test
    public void tintsWithTheColourOfItsStateAndFollowsStateChanges() {
        TintableImageView view = inflate("@android:color/primary_text_dark");
        PorterDuffColorFilter normal = (PorterDuffColorFilter) view.getColorFilter();
        view.setEnabled(false);
        // PorterDuffColorFilter equality compares colour and mode, so an unequal filter shows that
        // the disabled colour differs.
        assertNotEquals(normal, view.getColorFilter());
        view.setEnabled(true);
        // Re-enabling gives a filter equal to the first, so the filter follows the current state
        // rather than keeping the last colour.
        assertEquals(normal, view.getColorFilter());
    }

    @Test
    public void inlineColourTintsAndNullListClearsTheFilter() {
        TintableImageView view = inflate("#ff0000");
        // Inflating from a literal colour uses SRC_IN as the mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setImageTintList(ColorStateList.valueOf(Color.BLUE), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null list clears the filter whatever mode is passed.
        view.setImageTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }
}
