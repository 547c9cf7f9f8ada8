/*
 * Sizes an ImageView so its drawable keeps its aspect ratio along the width, the height or both,
 * with an optional cap at a fraction of a chosen ancestor's size. The constructor reads the styled
 * attributes once into final fields, and onMeasure reads them on each pass. onMeasure takes the
 * content size from each spec minus padding, shrinks it to the ancestor's limit if one applies,
 * then builds new specs from the drawable's intrinsic size. Every path ends in exactly one
 * super.onMeasure call, with the original specs whenever there is no drawable, no fit flag or no
 * usable intrinsic size.
 */
package com.mivorio.dev856641.app980248;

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
    private final int parentViewId;
    /**
     * The ratios scale the ancestor's size, for example 0.5 for half of it.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defaultStyle) {
        super(context, attrs, defaultStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defaultStyle, 0);
        // The fit flags: 1 for width, 2 for height
        fitWidth = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0)
                & 1) == 1;
        fitHeight = (arr.getInt(R.styleable.AspectRatioImageView_fit, 0)
                & 2) == 2;
        // -1 means no ancestor id was given, and the ancestor cap is then skipped.
        parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1.0.
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The content size comes from the spec size whatever the spec mode is.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
                - horizontalPadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec)
                - verticalPadding;

        // The cap only applies when an ancestor id is set and at least one ratio is not 1.0.
        if (parentViewId != -1
                && !(widthRatio == 1.0f && heightRatio == 1.0f)) {
            // Limit the size to a fraction of the ancestor with the given id
            // The walk ends at the root, whose parent (the window's) is not a View.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View currentView = (View) parent;
                if (currentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams pLp = currentView.getLayoutParams();
                    if (pLp != null) {
                        double parentWidth = 0, parentHeight = 0;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead.
                        if (pLp.width > 0) {
                            parentWidth = pLp.width;
                        } else {
                            parentWidth = currentView.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 wide with widthRatio 0.5 and 20 of padding
                        // gives a limit of 480, so a desired width of 700 drops to 480.
                        double widthLimit = parentWidth * widthRatio - horizontalPadding;
                        if (pLp.height > 0) {
                            parentHeight = pLp.height;
                        } else {
                            parentHeight = currentView.getMeasuredHeight();
                        }
                        double heightLimit = parentHeight * heightRatio - verticalPadding;
                        // A limit of zero or less, as from an ancestor not yet measured, leaves
                        // the desired size unchanged.
                        if(widthLimit > 0 && desiredWidth > widthLimit){
                            desiredWidth = widthLimit;
                        }
                        if(heightLimit > 0 && desiredHeight > heightLimit){
                            desiredHeight = heightLimit;
                        }
                    }
                    // Only the nearest ancestor with the id is used, and the walk stops there even
                    // if it has no layout params.
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (fitWidth && fitHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // The smaller of the two scales makes the drawable fit inside both sides.
                    // Example: 400x300 of room and a 200x100 drawable give scales 2 and 3, so it
                    // is drawn at 400x200.
                    double wr = Math.abs(desiredWidth / iw);
                    double hr = Math.abs(desiredHeight / ih);
                    double ratio = Math.min(wr, hr);
                    desiredWidth = iw * ratio;
                    desiredHeight = ih * ratio;
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is added back because the specs cover the whole view.
                    int w = (int) (desiredWidth + 0.5) + horizontalPadding;
                    int h = (int) (desiredHeight + 0.5) + verticalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(w,
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(h,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    // The width spec keeps its mode, capped at an ancestor's limit, and the height
                    // is forced. Example: 300 wide with a 600x400 drawable gives a height of 200.
                    desiredHeight = desiredWidth * d.getIntrinsicHeight() / iw;
                    int h = (int) (desiredHeight + 0.5) + verticalPadding;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(h,
                            MeasureSpec.EXACTLY);
                    // The width spec keeps its incoming mode but is never larger than the incoming
                    // spec size.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(widthSize,
                            (int) (desiredWidth + 0.5) + horizontalPadding), widthMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    // Mirrors the fitWidth case: 200 high with a 600x400 drawable gives a width of
                    // 300, which is forced, while the height keeps its spec mode.
                    desiredWidth = desiredHeight * d.getIntrinsicWidth() / ih;
                    int w = (int) (desiredWidth + 0.5) + horizontalPadding;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(w,
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize,
                            (int) (desiredHeight + 0.5) + verticalPadding), heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
