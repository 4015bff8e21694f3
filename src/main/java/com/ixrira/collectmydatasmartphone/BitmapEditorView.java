/*
 * Inflates the bitmap_editor layout into this RelativeLayout and exposes its DrawingView and
 * BitmapEditorToolboxView, so callers can reach both parts of the editor.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixrira.collectmydatasmartphone_gui.R;

public class BitmapEditorView extends RelativeLayout {
    public BitmapEditorView(Context context) {
        super(context);
        init();
    }

    public BitmapEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private DrawingView drawingView_;
    private BitmapEditorToolboxView toolboxView_;

    /**
     * Both constructors call this method. The casts require the layout's drawingView and
     * bitmapEditorToolbox ids to be those view types.
     */
    private void init() {
        inflate(getContext(), R.layout.bitmap_editor, this);

        drawingView_ = (DrawingView) findViewById(R.id.drawingView);
        toolboxView_ = (BitmapEditorToolboxView) findViewById(R.id.bitmapEditorToolbox);
    }

    public DrawingView drawingView() {
        return drawingView_;
    }

    public BitmapEditorToolboxView toolboxView() {
        return toolboxView_;
    }
}
