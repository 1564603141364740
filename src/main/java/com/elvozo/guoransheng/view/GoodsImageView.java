/*
 * Image view whose drawing is clipped to a path with rounded top corners of radius 12 and square
 * bottom corners. The size is cached in onLayout and used in onDraw. When either side is not
 * larger than the radius, the image draws without clipping.
 */
package com.elvozo.guoransheng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class GoodsImageView extends AppCompatImageView {

    public GoodsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GoodsImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    Path path = new Path();
    float width,height;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The cached size lets onDraw build the path without asking for the view's dimensions
        // again.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the top corners are rounded
        float radius = 12.0F;
        if (width > radius && height > radius) {
            path.reset();
            path.moveTo(radius, 0);
            path.lineTo(width - radius, 0);
            // Each quadTo uses the corner as its control point, curving from one edge to the next.
            // On a 100 x 80 view the path runs (12,0), (88,0), a curve to (100,12), (100,80),
            // (0,80), (0,12), and a curve back to (12,0).
            path.quadTo(width, 0, width, radius);
            path.lineTo(width, height);
            path.lineTo(0, height);
            path.lineTo(0, radius);
            path.quadTo(0, 0, radius, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
