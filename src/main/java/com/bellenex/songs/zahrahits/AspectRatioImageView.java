package com.bellenex.songs.zahrahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends ImageView to allow the image to be fixed in one or more dimensions and to be
 * scaled proportionately to the original height and width of the image loaded into it.
 * The maximum size may also be given as a ratio of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    // Bit 1 of the aspect ratio attribute fixes the width, bit 2 fixes the height.
    private final boolean fixWidth;
    private final boolean fixHeight;
    // Resource id of the ancestor view used as the basis for the maximum size, or View.NO_ID.
    private final int parentId;
    // Fractions of the ancestor view's width and height available to this view.
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // With the attribute absent both flags are false, so measurement falls back to the default
        // ImageView behaviour.
        fixWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 1) == 1;
        fixHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 2) == 2;
        // The View.NO_ID default disables the ancestor lookup below.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padx = getPaddingLeft() + getPaddingRight();
        int pady = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding: a 400 px spec with 16 px padding
        // on each side leaves 368.
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - padx;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - pady;
        double maxWidth, maxHeight;
        // The ancestor is consulted only when a ratio differs from 1.0; with both ratios at 1.0 a
        // set parentId has no effect.
        if (parentId != View.NO_ID && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // The scaled maximum width and height can be obtained from a parent View element
            // rather than the device output. This allows the image to be scaled to (say) 20% of
            // the width of a footer ImageView element or 75% of its height.
            // Search up the view hierarchy for an element whose ID matches 'parentId'.
            // Walks up the parents that are Views; the window root above the top view is not one,
            // so vp ends as null when no ancestor has the id, and the limits stay at the spec size.
            ViewParent p;
            for (p = this.getParent(); (p instanceof View) && (((View) p).getId() != parentId); p = p.getParent())
                ;
            View vp = (p instanceof View) ? (View) p : null;
            if (vp != null) {
                //   found a useful parent view
                ViewGroup.LayoutParams vpl = vp.getLayoutParams();
                if (vpl != null) {
                    // A fixed layout size is preferred because MATCH_PARENT and WRAP_CONTENT are
                    // negative; otherwise the ancestor's last measured size is used.
                    if (vpl.width > 0) {
                        maxWidth = vpl.width;
                    } else {
                        maxWidth = vp.getMeasuredWidth();
                    }
                    // Example: ancestor 1000 px wide, widthRatio 0.2, padding 32 gives a limit of
                    // 168.
                    maxWidth = (maxWidth * widthRatio) - padx;
                    if (vpl.height > 0) {
                        maxHeight = vpl.height;
                        maxHeight = (maxHeight * heightRatio) - pady;
                    } else {
                        maxHeight = vp.getMeasuredHeight();
                        maxHeight = (maxHeight * heightRatio) - pady;
                    }
                    // Limits only ever shrink the available size, and a limit of zero or less is
                    // ignored.
                    if ((maxWidth > 0) && (availableWidth > maxWidth))
                        availableWidth = maxWidth;
                    if ((maxHeight > 0) && (availableHeight > maxHeight))
                        availableHeight = maxHeight;
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (fixWidth && fixHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so they get the default measurement.
                if ((dw > 0) && (dh > 0)) {
                    // Use the smaller of the scaling factor
                    double sw = Math.abs(availableWidth / dw);
                    double sh = Math.abs(availableHeight / dh);
                    double s = Math.min(sw, sh);
                    int w = padx + (int) (dw * s + 0.5);
                    int h = pady + (int) (dh * s + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                if (fixWidth) {
                    double dw = d.getIntrinsicWidth();
                    if (dw > 0) {
                        double dh = d.getIntrinsicHeight();
                        // The width spec is passed through unchanged. Example: 300 px available,
                        // drawable 600x400 gives a height of 200 plus padding.
                        int h = pady + (int) (dh * availableWidth / dw + 0.5);
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    if (fixHeight) {
                        double dh = d.getIntrinsicHeight();
                        if (dh > 0) {
                            double dw = d.getIntrinsicWidth();
                            // The height spec is passed through unchanged. Example: 200 px
                            // available, drawable 600x400 gives a width of 300 plus padding.
                            int w = padx + (int) (dw * availableHeight / dh + 0.5);
                            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                        } else
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
