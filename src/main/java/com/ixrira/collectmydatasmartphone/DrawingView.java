/*
 * Lets the user draw strokes with a finger over an optional background bitmap. calculerMatrices
 * keeps two matrices in step: versVue_ maps bitmap coordinates to the view, fitting and centring
 * the background, and versBitmap_ is its inverse, used to turn touches into bitmap coordinates.
 * Each stroke is a Path stored with its own Paint at the same index. onDraw draws those strokes on
 * screen, and bitmap() draws them at the background's resolution. modification_ records whether
 * anything was drawn or cleared.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Finger drawing over a background bitmap. The bitmap is fitted and centred in the view; strokes
 * are kept in bitmap coordinates so that bitmap() is rendered at the background's resolution.
 */
public class DrawingView extends View
{
    /**
     * Stroke width as seen on screen, in density-independent pixels.
     */
    private static final float EPAISSEUR_DP = 4;

    private Bitmap fond_;
    /**
     * Parallel to pinceaux_: index i of each list describes the same stroke, so both lists must
     * always be added to and cleared together.
     */
    private final ArrayList<Path> traits_ = new ArrayList<Path>();
    private final ArrayList<Paint> pinceaux_ = new ArrayList<Paint>();
    /**
     * The stroke being drawn. It is null before the first touch and after effacerTraits, so a move
     * without a preceding down is ignored.
     */
    private Path traitCourant_;
    private int crayonColor_ = Color.RED;
    private boolean modification_ = false;
    private final Matrix versVue_ = new Matrix();
    /**
     * Inverse of versVue_, recomputed together with it.
     */
    private final Matrix versBitmap_ = new Matrix();

    public DrawingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setBackgroundBitmap(Bitmap bitmap)
    {
        fond_ = bitmap;
        // The scale depends on both the bitmap size and the view size, so the matrices are
        // recomputed here and again on resize.
        calculerMatrices();
        invalidate();
    }

    public void setCrayonColor(int couleur)
    {
        crayonColor_ = couleur;
    }

    /**
     * Also counts as a modification: the eraser then saves the restored original image.
     */
    public void effacerTraits()
    {
        traits_.clear();
        pinceaux_.clear();
        traitCourant_ = null;
        modification_ = true;
        invalidate();
    }

    public boolean yaModification()
    {
        return modification_;
    }

    /**
     * Background plus strokes, at the background's size (the view's size without a background).
     */
    public Bitmap bitmap()
    {
        Bitmap resultat;
        // Draws on a copy, so the strokes never alter the bitmap passed to setBackgroundBitmap.
        if (fond_ != null)
            resultat = fond_.copy(Bitmap.Config.ARGB_8888, true);
        else
        {
            // Without a background the size falls back to the view's, at least 1 by 1, so
            // createBitmap gets valid dimensions even before layout.
            resultat = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            resultat.eraseColor(Color.WHITE);
        }
        Canvas canvas = new Canvas(resultat);
        for (int i = 0; i < traits_.size(); i++)
            canvas.drawPath(traits_.get(i), pinceaux_.get(i));
        return resultat;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        calculerMatrices();
    }

    private void calculerMatrices()
    {
        versVue_.reset();
        // Without a background, or before layout, versVue_ stays the identity and touches map one
        // to one.
        if ((fond_ != null) && (getWidth() > 0) && (getHeight() > 0))
        {
            // Example: a 2000x1000 bitmap in a 1000x800 view gives echelle = min(0.5, 0.8) = 0.5.
            // The image shows at 1000x500 and is shifted down by (800 - 500) / 2 = 150 pixels.
            float echelle = Math.min((float) getWidth() / fond_.getWidth(), (float) getHeight() / fond_.getHeight());
            versVue_.setScale(echelle, echelle);
            versVue_.postTranslate((getWidth() - echelle * fond_.getWidth()) / 2, (getHeight() - echelle * fond_.getHeight()) / 2);
        }
        versVue_.invert(versBitmap_);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.save();
        canvas.concat(versVue_);
        if (fond_ != null)
            canvas.drawBitmap(fond_, 0, 0, null);
        for (int i = 0; i < traits_.size(); i++)
            canvas.drawPath(traits_.get(i), pinceaux_.get(i));
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch points arrive in view coordinates and are stored in bitmap coordinates.
        float[] p = { event.getX(), event.getY() };
        versBitmap_.mapPoints(p);
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                traitCourant_ = new Path();
                traitCourant_.moveTo(p[0], p[1]);
                traits_.add(traitCourant_);
                pinceaux_.add(nouveauPinceau());
                modification_ = true;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (traitCourant_ != null)
                    traitCourant_.lineTo(p[0], p[1]);
                break;
            default:
                // Other actions, such as cancel or extra pointers, are not consumed.
                return false;
        }
        // Keeps a drawing gesture from being taken by a scrolling parent.
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    private Paint nouveauPinceau()
    {
        // Example: at density 2 and a scale of 0.5, the width is 4 × 2 / 0.5 = 16 bitmap pixels,
        // which show as 8 screen pixels. With the identity matrix the scale is 1.
        float[] echelle = new float[9];
        versVue_.getValues(echelle);
        Paint pinceau = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinceau.setColor(crayonColor_);
        pinceau.setStyle(Paint.Style.STROKE);
        pinceau.setStrokeJoin(Paint.Join.ROUND);
        pinceau.setStrokeCap(Paint.Cap.ROUND);
        // Fixed width on screen, whatever the background's resolution.
        pinceau.setStrokeWidth(EPAISSEUR_DP * getResources().getDisplayMetrics().density / echelle[Matrix.MSCALE_X]);
        return pinceau;
    }
}
