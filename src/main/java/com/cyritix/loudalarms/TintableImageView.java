/*
 * Shows an image recoloured through a colour filter taken from a ColorStateList. The list comes
 * either from the view's tint attribute when it is inflated or from setImageTintList at runtime.
 * The colour is recomputed from the current drawable state whenever that state changes, so
 * stateful lists follow pressed or selected states. A null list leaves the image uncoloured.
 */
package com.cyritix.loudalarms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape but replaces its colours with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the colour for the current drawable state, falling back to 0, which is
            // transparent, when no state matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                final TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                final int tintId = styledAttributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources so colour state list
                // resources load; otherwise the attribute is read as an inline colour, and a
                // missing attribute yields null.
                tintList = tintId != 0 ? AppCompatResources.getColorStateList(context, tintId) : styledAttributes.getColorStateList(R.styleable.TintableImageView_tint);
                styledAttributes.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException ignore) {
        }
    }

    /**
     * The mode is stored even when the list is null, so a later stateful refresh uses it.
     */
    public final void setImageTintList(ColorStateList colorStateList, PorterDuff.Mode mode) {
        tintList = colorStateList;
        tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else {
            // A null list removes any earlier tint instead of leaving a stale colour on the image.
            super.clearColorFilter();
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can yield a different colour per state, so others skip the
        // recompute.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
