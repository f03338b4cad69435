/*
 * Sizes an image view so that its drawable keeps its proportions. The constructor reads a flags
 * value, an optional ancestor id and two ratios from styled attributes, and onMeasure uses them.
 * When an ancestor with that id is found, the space offered by the measure specs is capped at the
 * ancestor's size times the ratios. Depending on the flags, one or both dimensions are then
 * derived from the drawable's intrinsic size and passed to ImageView as EXACTLY specs.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView
 *
 *      A subclass of ImageView that attempts to maintain the image aspect ratio (i.e. does not distort the image),
 *      potentially leaving space unused. If the image is larger than the available space, the image
 *      will be scaled down to fit. See ImageView#onMeasure(...).
 *
 *      Also attempts to constrain the image view to be contained within a parent view.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the flags attribute. When set alone, the width comes from the spec and the height
     * is derived from it.
     */
    private final boolean matchWidth;
    /**
     * Bit 2 of the flags attribute. When set alone, the height comes from the spec and the width
     * is derived from it. With both bits set (flags 3), the drawable is scaled by one factor to
     * fit both dimensions.
     */
    private final boolean matchHeight;

    /**
     * Resource id of an ancestor whose size limits this view; -1 means no ancestor is used.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height this view may use. If both stay at 1.0, the
     * ancestor lookup is skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView( Context context, AttributeSet attrs )
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        // Attributes are read by index into the styleable array: 0 is the flags, 1 the height
        // ratio, 2 the parent id and 3 the width ratio. The array must be recycled once read.
        TypedArray sAttr = context.obtainStyledAttributes( attrs, ResourceIds.Styleables.AspectRatioImageView, defStyle, 0 );

        // Dimension flags: 1 = match width, 2 = match height
        matchWidth = (sAttr.getInt(0, 0) & 1) == 1;
        matchHeight = (sAttr.getInt(0, 0) & 2) == 2;

        parentId = sAttr.getResourceId(2, -1);
        widthRatio = sAttr.getFloat(3, 1.0f);
        heightRatio = sAttr.getFloat(1, 1.0f);

        sAttr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Space left for the content after padding. The spec size is used whatever the spec's mode
        // is.
        double widthAvail = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double heightAvail = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Walks up the parent chain and uses only the nearest ancestor whose id matches. The walk
        // ends at the first parent that is not a View.
        if (parentId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d))
        {
            ViewParent parent = getParent();
            View v = (parent instanceof View) ? (View)parent : null;
            while (v != null)
            {
                if (v.getId() == parentId)
                {
                    double maxWidth = -1.0d;
                    double maxHeight = -1.0d;

                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null)
                    {
                        // A positive fixed layout size is preferred. MATCH_PARENT, WRAP_CONTENT or
                        // 0 fall back to the ancestor's last measured size, which is 0 before it
                        // has been measured. E.g. width 400, ratio 0.5 and padding 20 give a
                        // maxWidth of 180.
                        if (params.width > 0)
                            maxWidth = params.width * widthRatio - hPadding;
                        else
                            maxWidth = v.getMeasuredWidth() * widthRatio - hPadding;

                        if (params.height > 0)
                            maxHeight = params.height * heightRatio - vPadding;
                        else
                            maxHeight = v.getMeasuredHeight() * heightRatio - vPadding;

                        // The cap only ever lowers the available space, and a cap that is not
                        // positive is ignored.
                        if (maxWidth > 0.0d && widthAvail > maxWidth)
                            widthAvail = maxWidth;

                        if (maxHeight > 0.0d && heightAvail > maxHeight)
                            heightAvail = maxHeight;
                    }

                    break;
                }

                parent = v.getParent();
                v = (parent instanceof View) ? (View)parent : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            // With both flags, one factor is used: the smaller of the two fit ratios. E.g. a
            // 100x50 drawable in 300x300 of space gives factors 3 and 6, so 3 is used and the
            // content is 300x150, plus padding.
            if (matchWidth && matchHeight)
            {
                double intWidth = d.getIntrinsicWidth();
                double intHeight = d.getIntrinsicHeight();

                // A drawable with no intrinsic size reports -1, so it gets ImageView's own
                // measurement with the original specs and no ancestor cap.
                if (intWidth > 0 && intHeight > 0)
                {
                    // Determine the largest size that will fit in the available space without distorting the image
                    double maxIntSizeX = Math.abs(widthAvail / intWidth);
                    double maxIntSizeY = Math.abs(heightAvail / intHeight);
                    double maxIntSize = Math.min(maxIntSizeX, maxIntSizeY);

                    // Adding 0.5 before the int cast rounds to the nearest pixel. The padding is
                    // added back so that the EXACTLY spec covers the whole view.
                    widthSize = (int) (intWidth * maxIntSize + 0.5d) + hPadding;
                    heightSize = (int) (intHeight * maxIntSize + 0.5d) + vPadding;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Width only: the width spec is kept and the height is fixed to widthAvail times the
            // drawable's height/width ratio. E.g. 200 available and a 100x150 drawable give a
            // height of 300 plus vertical padding.
            if (matchWidth)
            {
                double intWidth = d.getIntrinsicWidth();
                if (intWidth > 0)    // check to prevent divide by zero
                {
                    double intSize = d.getIntrinsicHeight();

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widthAvail * intSize / intWidth + 0.5d) + vPadding, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            // Height only: the mirror of the width case, deriving the width from heightAvail.
            if (matchHeight)
            {
                double intHeight = d.getIntrinsicHeight();
                if (intHeight > 0)    // check to prevent divide by zero
                {
                    double intSize = d.getIntrinsicWidth();

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightAvail * intSize / intHeight + 0.5d) + hPadding, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }

        // With no drawable, no flags, or no usable intrinsic size, the view is measured as a plain
        // ImageView.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
