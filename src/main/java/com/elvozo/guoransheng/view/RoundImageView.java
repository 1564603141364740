/*
 * Image view clipped to a path with four separately sized rounded corners, read from styled
 * attributes. A positive common radius overrides the per-corner values. Clipping is skipped unless
 * both sides exceed the largest radius.
 */
package com.elvozo.guoransheng.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elvozo.guoransheng.R;

public class RoundImageView extends AppCompatImageView {
    private float topLeftRadius,bottomLeftRadius,topRightRadius,bottomRightRadius;

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes resolve from the XML, then from defStyleAttr, with no default style resource.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView, defStyleAttr, 0);
        // A common radius sets all four corners.
        topLeftRadius = bottomLeftRadius = topRightRadius = bottomRightRadius = array.getDimension(R.styleable.RoundImageView_radius, 0);
        // Without a common radius, each corner is read separately
        if (topLeftRadius <= 0) {
            topLeftRadius = array.getDimension(R.styleable.RoundImageView_topLeftRadius, 0);
            bottomLeftRadius = array.getDimension(R.styleable.RoundImageView_bottomLeftRadius, 0);
            topRightRadius = array.getDimension(R.styleable.RoundImageView_topRightRadius, 0);
            bottomRightRadius = array.getDimension(R.styleable.RoundImageView_bottomRightRadius, 0);
        }
        // The TypedArray is released once all five dimensions have been read.
        array.recycle();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private float width, height;
    private final Path path = new Path();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Take radii of 10, 20, 0 and 5 on a view 15 wide: max is 20, 15 > 20 fails, and the image
        // draws unclipped.
        final float max = Math.max(Math.max(Math.max(topLeftRadius,topRightRadius),bottomLeftRadius),bottomRightRadius);
        if (width > max && height > max) {
            path.reset();
            // The path runs clockwise from the top-left corner. A corner with radius 0 stays
            // square, because its quadTo starts and ends at the corner point.
            path.moveTo(topLeftRadius, 0);
            path.lineTo(width - topRightRadius, 0);
            path.quadTo(width, 0, width, topRightRadius);
            path.lineTo(width, height - bottomRightRadius);
            path.quadTo(width, height, width - bottomRightRadius, height);
            path.lineTo(bottomLeftRadius, height);
            path.quadTo(0, height, 0, height - bottomLeftRadius);
            path.lineTo(0, topLeftRadius);
            path.quadTo(0, 0, topLeftRadius, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
