package com.mivorio.dev614087.app990880;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that can size one or both sides to the drawable's aspect ratio, optionally capped by
 * a fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    //flag to check if we are adjusting width or height
    private final boolean adjustWidth, adjustHeight;
    // factors applied to the size of the parent view with id parentId
    private final double widthRatio, heightRatio;
    // keep track of a parent view id if any so we can resize this view based on it
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // get adjust width and height flags, default to false if not set
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of adjust turns on width adjustment, bit 2 height; a value of 3 turns on both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no ancestor id was given, which turns off the ancestor cap in onMeasure.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // get parent width and height factors, default to 1 (100%, no change) if not provided
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // nice to clean up
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSize, heightSize, widthMode, heightMode;
        widthMode = MeasureSpec.getMode(widthSpec);
        heightMode = MeasureSpec.getMode(heightSpec);
        widthSize = MeasureSpec.getSize(widthSpec);
        heightSize = MeasureSpec.getSize(heightSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Space inside the padding; the padding is added back when the final exact specs are
        // built.
        double availableWidth = MeasureSpec.getSize(widthSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightSpec) - vPadding;
        //if we have a preset parent and we know it's parent's width/height, use that instead
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            //traverse the parents, see if we can find one with the desired id. 
            // The walk ends at the first parent that is not a View, such as the view root.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;
                if (v.getId() == parentId) {

                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    double w = 0;
                    //if the parent has layout params (generally will) see if they have a preset width
                    if (lp != null) {
                        //we assume we can't get the actual resolved value until post-layout, so we use the preset
                        w = lp.width > 0 ? lp.width : v.getMeasuredWidth();
                        //adjust by our ratio
                        w = w * widthRatio - hPadding;
                    }
                    double h = 0;
                    //if the parent has layout params (generally will) see if they have a preset height
                    if (lp != null) {
                        //we assume we can't get the actual resolved value until post-layout, so we use the preset
                        h = lp.height > 0 ? lp.height : v.getMeasuredHeight();
                        //adjust by our ratio
                        h = h * heightRatio - vPadding;
                    }

                    //if we were able to find a preset parent W/H pair that are > 0 and less than our current size, use them
                    if (w > 0 && availableWidth > w) availableWidth = w;
                    // The ancestor can only shrink the available space. A width of 0 or less, as
                    // when it has not been measured yet, is ignored.
                    if (h > 0 && availableHeight > h) availableHeight = h;

                    break;
                }
            }
        }
        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                //image has known width and height - so we scale both by the ratio that most given how large
                //our "free space" is to its relative unscaled dimensions
                if (dw > 0 && dh > 0) {
                    double scale;
                    //what is relatively better, width or height per the given bounds of our parent?
                    // An unspecified side does not bound the image, so the other side decides.
                    if (heightMode == MeasureSpec.UNSPECIFIED) {
                        scale = Math.abs(availableWidth / dw);
                    } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                        scale = Math.abs(availableHeight / dh);
                    } else {
                        scale = Math.min(Math.abs(availableWidth / dw), Math.abs(availableHeight / dh));
                    }

                    dw *= scale;
                    dh *= scale;

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (dh + 0.5) + vPadding, MeasureSpec.EXACTLY));
                    return;
                }

            } else if (adjustWidth) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                //set our height to be relative to the image's h/w
                if (dw > 0) {
                    // The height follows the width at the image's ratio. For example, 300
                    // available width and a 400x200 image give 150 plus the vertical padding. The
                    // width spec is passed on as given.
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int) (availableWidth * dh / dw + 0.5) + vPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                //set our width to be relative to the image's w/h
                if (dh > 0) {
                    // The width follows the height at the image's ratio, and the height spec is
                    // passed on as given.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (availableHeight * dw / dh + 0.5) + hPadding, MeasureSpec.EXACTLY), heightSpec);
                    return;
                }
            }
        }
        //no drawable, unknown image size, or nothing set to adjust, revert to super's behavior
        super.onMeasure(widthSpec, heightSpec);
    }
}
