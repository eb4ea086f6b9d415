package com.pelverel.lagupsssleman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * View class that extends the ImageView class and adds the ability to adjust the width and/or
 * height in order to maintain the correct aspect ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructs a new {@code AspectRatioImageView}.
     *
     * @param context the context object.
     * @param attrs   the optional attributes to be used for initialization.
     * @see #AspectRatioImageView(Context, AttributeSet, int)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a new {@code AspectRatioImageView}.
     *
     * @param context    the context object.
     * @param attrs      the optional attributes to be used for initialization.
     * @param defStyleAttr the optional default style of this object.
     * @see #AspectRatioImageView(Context, AttributeSet)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        final int adjustBoth = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // Bit flags: 0x01 sets adjustWidth, 0x02 sets adjustHeight. A value of 3 sets both, and 0
        // sets neither.
        adjustWidth = ((adjustBoth & 0x01) == 0x01);
        adjustHeight = ((adjustBoth & 0x02) == 0x02);
        // -1 means there is no reference ancestor. Both ratios default to 1, which also disables
        // the ancestor limit.
        referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The available content size is the spec size minus padding. For example, a 400px spec
        // with 16px padding on each side leaves 368.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // limit the size to a fraction of the reference ancestor's size
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Ancestors are searched nearest first, and only the first one with a matching id is
            // used.
            for (View view = (View) getParent(); view != null; view = (View) view.getParent()) {
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A fixed pixel width in the layout params wins. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead. For
                        // example, width 600, ratio 0.5 and padding 32 give a limit of 268.
                        double viewWidth = lp.width > 0 ? lp.width : view.getMeasuredWidth();
                        viewWidth *= widthRatio;

                        double viewHeight;
                        if (lp.height > 0) {
                            viewHeight = lp.height;
                        } else {
                            viewHeight = view.getMeasuredHeight();
                        }
                        viewHeight *= heightRatio;

                        viewWidth -= paddingWidth;
                        viewHeight -= paddingHeight;

                        // The limit can only shrink. A non-positive result, such as from an
                        // ancestor not yet measured, is ignored.
                        if (viewWidth > 0 && maxWidth > viewWidth) {
                            maxWidth = viewWidth;
                        }
                        if (viewHeight > 0 && maxHeight > viewHeight) {
                            maxHeight = viewHeight;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {

            // determine whether to adjust width or height or both
            if (adjustWidth && adjustHeight) {

                // get drawable's intrinsic size
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {

                    // pick smaller of the two scales
                    double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

                    // get new width and height
                    int newWidth = (int) (intrinsicWidth * scale + 0.5);
                    int newHeight = (int) (intrinsicHeight * scale + 0.5);

                    // set adjusted width and height
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, View.MeasureSpec.EXACTLY)
                    );
                } else {

                    // default behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {

                // get drawable's intrinsic size
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // Drawables without an intrinsic size report -1, which falls through to default
                // measuring.
                if (intrinsicWidth > 0) {

                    // scale from available width
                    double scale = (maxWidth / intrinsicWidth);

                    // get new size
                    int newHeight = (int) (drawable.getIntrinsicHeight() * scale + 0.5);

                    // set adjusted height
                    super.onMeasure(
                            widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, View.MeasureSpec.EXACTLY)
                    );
                } else {

                    // default behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {

                // get drawable's intrinsic size
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {

                    // scale from available height
                    double scale = (maxHeight / intrinsicHeight);

                    // get new size
                    int newWidth = (int) (drawable.getIntrinsicWidth() * scale + 0.5);

                    // set adjusted width
                    super.onMeasure(
                            View.MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, View.MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {

                    // default behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {

                // default behavior
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {

            // default behavior
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
