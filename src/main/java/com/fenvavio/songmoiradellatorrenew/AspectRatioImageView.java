/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio inside the space its parent
 * offers, optionally capped by a fraction of a chosen ancestor's size. The constructor reads the
 * fit mode, ancestor id and two ratios from XML attributes once. onMeasure takes the offered sizes
 * minus padding as bounds, shrinks them to the ancestor cap, scales the drawable's intrinsic size
 * to fit, and hands exact specs to ImageView's own measuring. With no drawable, no fit bit set, or
 * a non-positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * True when fitMode has bit 1; together with useHeight it means fit inside both bounds.
     */
    private final boolean useWidth;
    private final boolean useHeight;
    /**
     * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as caps; when both are 1.0 the ancestor
     * search is skipped altogether.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: bit 1 fits to width, bit 2 fits to height, and 3 fits inside both.
        useWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
        useHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
        // NO_ID means no ancestor was given, so no ancestor cap is applied.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = (attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f));
        heightRatio = (attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f));
        // Every value has been copied into fields by now, so the TypedArray can go back to the
        // pool.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the size part of each spec is used as a bound; the mode is not checked.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int padding_horizontal = getPaddingLeft() + getPaddingRight();
        final int padding_vertical = getPaddingTop() + getPaddingBottom();
        // Bounds for the content alone, kept as doubles so scaling keeps fractions until the final
        // rounding.
        double maxW = widthSize - padding_horizontal;
        double maxH = heightSize - padding_vertical;
        if (parentId != View.NO_ID) {
            if ((widthRatio != 1.0) || (heightRatio != 1.0)) {
                // Limit the size to a ratio of the ancestor with the given id.
                View view = ((View) this.getParent());
                while (view != null) {
                    if (view.getId() == parentId) {
                        final ViewGroup.LayoutParams parentParams = view.getLayoutParams();
                        if (parentParams != null) {
                            double cap;
                            // Match-parent and wrap-content widths are negative, so the measured
                            // size is used instead; before the ancestor is measured that size may
                            // be 0, giving cap <= 0, which is ignored.
                            if (parentParams.width > 0) {
                                // A fixed ancestor width of 400 with ratio 0.5 and padding 20
                                // gives cap 400 * 0.5 - 20 = 180.
                                cap = (parentParams.width * widthRatio) - padding_horizontal;
                            } else {
                                cap = ((view.getMeasuredWidth() * widthRatio) - padding_horizontal);
                            }
                            if ((cap > 0) && (maxW > cap)) maxW = cap;
                            if (parentParams.height > 0) {
                                cap = (parentParams.height * heightRatio) - padding_vertical;
                            } else {
                                cap = ((view.getMeasuredHeight() * heightRatio) - padding_vertical);
                            }
                            if ((cap > 0) && (maxH > cap)) maxH = cap;
                        }
                        break;
                    }
                    // The root's parent is not a View, which ends the search without a cap.
                    view = (view.getParent() instanceof View) ? ((View) (view.getParent())) : null;
                }
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidth && useHeight) {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                if ((w > 0) && (h > 0)) {
                    // The smaller of the two scale factors makes the image fit inside both bounds:
                    // a 200x100 drawable in 300x300 gives wr 1.5 and hr 3, so sr 1.5 and a 300x150
                    // image.
                    final double wr = Math.abs(maxW / w);
                    final double hr = Math.abs(maxH / h);
                    final double sr = Math.min(wr, hr);
                    w *= sr;
                    h *= sr;
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel instead of truncating.
                    w += 0.5;
                    h += 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) w + padding_horizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) h + padding_vertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidth) {
                final double w = drawable.getIntrinsicWidth();
                final double h = drawable.getIntrinsicHeight();
                // Height follows width: maxW 300 with a 200x100 drawable gives 300 * 100 / 200 +
                // 0.5 = 150.5, cast to 150; the width spec is passed on as given.
                if (w > 0) {
                    double nh = maxW;
                    nh *= h;
                    nh /= w;
                    nh += 0.5;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) nh + padding_vertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeight) {
                final double w = drawable.getIntrinsicWidth();
                final double h = drawable.getIntrinsicHeight();
                // Width follows height the same way: maxH 300 with a 200x100 drawable gives 600.5,
                // cast to 600, and the height spec is kept.
                if (h > 0) {
                    double nw = maxH;
                    nw *= w;
                    nw /= h;
                    nw += 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) nw + padding_horizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // fitMode 0 sets neither bit, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
