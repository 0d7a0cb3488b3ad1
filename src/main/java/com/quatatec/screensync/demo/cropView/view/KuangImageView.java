/*
 * Paints a stroked rectangle over the ImageView content, with colour and stroke width set at
 * runtime. Each setter invalidates, so the border redraws at once.
 */
package com.quatatec.screensync.demo.cropView.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with a border ("kuang") of a set colour and width, for the selected thumbnail.
 */
public class KuangImageView extends ImageView {
    private final Paint borderPaint = new Paint();

    public KuangImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColour(int colour) {
        borderPaint.setColor(colour);
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the rectangle is inset by half the width. A width of
        // 4 draws from 2 to size−2, keeping all 4 pixels inside the view.
        float half = borderPaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
    }
}
