/*
 * ImageView that sizes itself to its drawable's aspect ratio. The constructor reads XML
 * attributes: a fit bit mask, an optional ancestor id and width and height ratios. onMeasure takes
 * the spec sizes minus padding as bounds and may shrink them to a fraction of that ancestor's
 * size. It then derives exact dimensions from the drawable's intrinsic size and passes them to
 * ImageView.onMeasure.
 */
package com.calmenix.clearmind.nature;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        int flags = attributes.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Bit 1 fits width and bit 2 fits height, so a fit value of 3 sets both flags and 0 leaves
        // default measuring.
        fitWidth = (flags & 0x01) == 0x01;
        fitHeight = (flags & 0x02) == 0x02;
        // View.NO_ID means no ancestor limit; both ratios default to 1.0.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        //Respect the parent size
        double maxWidth;
        double maxHeight;

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // The size is taken whatever the spec's mode is, then padding is removed to get the
        // content bounds.
        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // The ancestor search runs only when an id is set and at least one ratio differs from 1.0.
        // With both ratios at 1.0, the id is ignored.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent ancestor = getParent();
            // The window's root has a parent that is no View; the search ends there.
            while (ancestor instanceof View) {
                View aView = (View) ancestor;
                if (aView.getId() == parentId) {
                    ViewGroup.LayoutParams ancestorParam = aView.getLayoutParams();
                    if (ancestorParam != null) {

                        // A positive layout size is a fixed pixel value. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's size
                        // from its last measure pass.
                        int aWidthSize = ancestorParam.width > 0 ? ancestorParam.width : aView.getMeasuredWidth();
                        int aHeightSize = ancestorParam.height > 0 ? ancestorParam.height : aView.getMeasuredHeight();

                        // For example, an ancestor 1000 wide with widthRatio 0.5 and padding 20
                        // gives a width limit of 480.
                        double limitWidth = (double) aWidthSize * widthRatio - paddingX;
                        double limitHeight = (double) aHeightSize * heightRatio - paddingY;

                        // Only shrink to the ancestor's limits, never grow
                        if (limitWidth > 0 && maxWidth > limitWidth) {
                            maxWidth = limitWidth;
                        }
                        if (limitHeight > 0 && maxHeight > limitHeight) {
                            maxHeight = limitHeight;
                        }

                    }
                    // The search stops at the first ancestor with the id, even one without layout
                    // params.
                    break;
                }
                ancestor = aView.getParent();
            }
        }


        Drawable d = getDrawable();

        if (d != null) {
            if (fitWidth && fitHeight) {
                // Scale to fit inside both bounds
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                if (dw > 0 && dh > 0) {
                    // The smaller scale keeps both sides inside the bounds. With bounds 480x300
                    // and a 200x100 drawable, the scales are 2.4 and 3.0, so 2.4 gives 480x240
                    // before padding.
                    double ratio = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int height = (int) ((dh * ratio) + 0.5) + paddingY;
                    int width = (int) ((dw * ratio) + 0.5) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so normal measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                // Scale to fit width
                double dw = d.getIntrinsicWidth();

                if (dw > 0) {
                    // The height follows the drawable ratio at the bounded width. For example,
                    // width 480 with a 200x100 drawable gives 240 plus padding, and the width spec
                    // is kept.
                    int height = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / dw) + paddingY;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                // Scale to fit height
                double dh = d.getIntrinsicHeight();

                if (dh > 0) {
                    // This mirrors the width case: the width is derived from the bounded height,
                    // and the height spec is kept.
                    int width = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / dh) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Default behaviour
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Default behaviour if no drawable
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
