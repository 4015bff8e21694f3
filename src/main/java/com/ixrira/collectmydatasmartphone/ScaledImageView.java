/*
 * Image view that draws its image through a matrix scaled uniformly by a stored factor, reapplied
 * whenever the view is framed or laid out.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

public class ScaledImageView extends ImageView {
    protected float scale_;

    public ScaledImageView(Context c) {
        super(c);
        // Default factor 1 draws the image at its intrinsic size.
        scale_ = 1.0f;
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        update();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        update();
        return super.setFrame(l, t, r, b);
    }

    /**
     * Rebuilds the matrix from scratch each time; e.g. factor 0.5 draws a 400x200 image as
     * 200x100.
     */
    void update() {
        Matrix m = new Matrix();
        m.setScale(scale_, scale_);
        setImageMatrix(m);
    }

    /**
     * Only stores the factor; it shows after the next layout or an explicit update.
     */
    void setScale(float scaleFactor) {
        scale_ = scaleFactor;
    }

    public float scale() {
        return scale_;
    }
}
