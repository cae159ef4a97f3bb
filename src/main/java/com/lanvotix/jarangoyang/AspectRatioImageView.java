package com.lanvotix.jarangoyang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that automatically resizes to maintain a particular width/height aspect ratio based on
 * either its width, its height, or the intrinsic width/height ratio of its drawable.  Optional
 * attributes can designate a parent from whose size the maximum bounds will be derived.
 */
public class AspectRatioImageView extends ImageView
{
  /**
   * Bit 0x01 of aspectMode selects width-driven sizing and bit 0x02 height-driven sizing. With
   * both bits set, the drawable is fitted inside both bounds.
   */
  private final boolean useWidthRatio;
  private final boolean useHeightRatio;
  private final int parentId;
  /**
   * These are fractions of the chosen parent's size, used as maximum bounds. Both default to 1.0.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs,
                              final int defStyle)
  {
    super(context, attrs, defStyle);

    final TypedArray attrArray =
      context.obtainStyledAttributes(attrs,
                                     R.styleable.AspectRatioImageView,
                                     defStyle, 0);

    useWidthRatio  = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x00) & 0x01) == 0x01;
    useHeightRatio = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x00) & 0x02) == 0x02;

    parentId    = attrArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    widthRatio  = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // Every value is copied into a field before the TypedArray is recycled, so none is read from
    // it afterwards.
    attrArray.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec,
                           final int heightMeasureSpec)
  {
    final int widthMode     = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode    = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize     = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize    = MeasureSpec.getSize(heightMeasureSpec);
    final int hPadding      = getPaddingLeft() + getPaddingRight();
    final int vPadding      = getPaddingTop() + getPaddingBottom();
    // This is the space left for the drawable after padding. The parent bounds below may lower it
    // further.
    double    constrainedWidth  = MeasureSpec.getSize(widthMeasureSpec)
                                    - hPadding;
    double    constrainedHeight = MeasureSpec.getSize(heightMeasureSpec)
                                    - vPadding;

    // When both ratios are 1.0 the parent id is ignored, even if it is set.
    if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
    {
      ViewParent parentView = getParent();
      // The topmost parent is not a View, so stop walking there
      while (parentView instanceof View)
      {
        final View    parent = (View)parentView;
        if (parent.getId() == parentId)
        {
          final ViewGroup.LayoutParams lps = parent.getLayoutParams();
          if (lps != null)
          {
            // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are negative, so
            // they fall back to the measured size, which can still be 0 before the parent's first
            // measure.
            final double parentWidth = (lps.width > 0) ?
                                          lps.width :
                                          parent.getMeasuredWidth();
            final double parentHeight = (lps.height > 0) ?
                                          lps.height :
                                          parent.getMeasuredHeight();

            // Example: a parent 1000 px wide with widthRatio 0.5 and 20 px of horizontal padding
            // gives 480. A result of 0 or less leaves the bound unchanged.
            final double parentMaxWidth = (parentWidth * widthRatio)
                                            - hPadding;
            final double parentMaxHeight = (parentHeight * heightRatio)
                                             - vPadding;
            if (parentMaxWidth > 0 && (constrainedWidth > parentMaxWidth))
            {
              constrainedWidth = parentMaxWidth;
            }
            if (parentMaxHeight > 0 && (constrainedHeight > parentMaxHeight))
            {
              constrainedHeight = parentMaxHeight;
            }
          }

          // Only the nearest ancestor carrying the id is used.
          break;
        }

        parentView = parent.getParent();
      }
    }

    final Drawable drawable = getDrawable();
    if (drawable != null)
    {
      //  When both ratios are used, the drawable is scaled to fit within
      //  both bounds.  Otherwise the chosen dimension determines the other
      //  one through the drawable's intrinsic width/height ratio.
      if (useWidthRatio && useHeightRatio)
      {
        // Example: bounds of 480x800 and a 200x100 drawable give scale = min(2.4, 8) = 2.4, so the
        // view is 480x240 plus padding. Adding 0.5 before the int cast rounds to the nearest
        // pixel.
        final double drawWidth  = drawable.getIntrinsicWidth();
        final double drawHeight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size, such as a ColorDrawable, report -1, so they keep
        // the default measure.
        if ((drawWidth > 0) && (drawHeight > 0))
        {
          // scale the drawable to stay within the max bounds
          final double scale = Math.min(Math.abs(constrainedWidth/drawWidth),
                                        Math.abs(constrainedHeight/drawHeight));

          //  Set the view's dimensions based on the scale factor to
          //  maintain the drawable's correct ratio.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(
              ((int)((drawWidth * scale) + 0.5)) + hPadding,//  Width
              MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
              ((int)((drawHeight * scale) + 0.5)) + vPadding,//  Height
              MeasureSpec.EXACTLY));
        }
        else
        {
          // Don't know enough to resize
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (useWidthRatio)
      {
        final double drawWidth = drawable.getIntrinsicWidth();
        if (drawWidth > 0)
        {
          // Only the height is forced here; the width spec passes through unchanged. Example:
          // constrainedWidth 480 with a 200x100 drawable gives a height of 240 plus vertical
          // padding.
          super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
              ((int)(0.5 + ((constrainedWidth * drawable.getIntrinsicHeight())
                            / drawWidth)) + vPadding),
              MeasureSpec.EXACTLY));
        }
        else
        {
          // Don't know enough to resize
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (useHeightRatio)
      {
        final double drawHeight = drawable.getIntrinsicHeight();
        if (drawHeight > 0)
        {
          // This mirrors the width case: the width is forced from constrainedHeight and the height
          // spec passes through unchanged.
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(
              (int)(0.5 + ((constrainedHeight * drawable.getIntrinsicWidth())
                           / drawHeight)) + hPadding,
              MeasureSpec.EXACTLY),
            heightMeasureSpec);
        }
        else
        {
          // Don't know enough to resize
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else
      {
        // Don't know enough to resize
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      //  No maximums to apply
    }
  }
}
