/*
 * Draws a color-filled circle centered in the drawable's bounds, with an outer stroke ring around
 * it when marked selected. Stroke width, stroke color and the two radius fractions are read from
 * the theme once, at construction; draw then combines them with the fill color given through
 * setColor.
 */
package com.aviary.android.feather.graphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.aviary.android.feather.R;

public class PreviewFillColorFreetime extends PreviewFillColorDrawable {
  private boolean selected;
  private float mRadiusSelected;

  public PreviewFillColorFreetime(Context context) {
    super(context);
    TypedArray array = context.getTheme().obtainStyledAttributes(null, R.styleable.AviaryPreviewFillDrawableFreetime, R.attr.aviaryPreviewFillDrawableStyleFreetime, 0);
    this.mStrokeWidth = array.getDimensionPixelSize(R.styleable.AviaryPreviewFillDrawableFreetime_aviary_strokeWidth, 20);
    this.mStrokeColor = array.getColor(R.styleable.AviaryPreviewFillDrawableFreetime_aviary_strokeColor, -1);
    // Radius attributes are percentages turned into fractions, so the default 50 becomes 0.5 of
    // half the bounds' shorter side.
    this.mRadius = array.getInteger(R.styleable.AviaryPreviewFillDrawableFreetime_aviary_radius, 50) / 100.0f;
    this.mRadiusSelected = array.getInteger(R.styleable.AviaryPreviewFillDrawableFreetime_aviary_radiusSelected, 60) / 100.0f;
    array.recycle();
  }

  @Override
  public void setSelected(boolean value) {
    this.selected = value;
  }

  @Override
  public void setColor(int color) {
    this.mColor = color;
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    copyBounds(this.mDstRect);
    // With 200x100 bounds and mRadius 0.5, this gives 100 * 0.5 * 0.5 = 25 px; when mRadiusFixed
    // is set, mRadius is used unscaled instead.
    float radius = getAdjustedRadius(this.mRadius);
    if (this.mRadiusFixed) {
      radius = this.mRadius;
    }
    // The paint is shared across draws, so shader, mask and transfer mode from any earlier use are
    // cleared first.
    this.mPaint.setShader(null);
    this.mPaint.setMaskFilter(null);
    this.mPaint.setXfermode(null);
    float fillRadius = radius;
    if (this.selected) {
      // A selected circle fills with the larger selected fraction, and its ring is centered one
      // stroke width outside the fill edge.
      fillRadius = getAdjustedRadius(this.mRadiusSelected);
      this.mPaint.setMaskFilter(null);
      this.mPaint.setColor(this.mStrokeColor);
      this.mPaint.setStyle(Paint.Style.STROKE);
      this.mPaint.setStrokeWidth(this.mStrokeWidth);
      canvas.drawCircle(this.mDstRect.centerX(), this.mDstRect.centerY(), this.mStrokeWidth + fillRadius, this.mPaint);
    }
    // The fill is drawn into an offscreen layer clipped to the bounds, which restore then
    // composites onto the canvas.
    canvas.saveLayer(this.mDstRect.left, this.mDstRect.top, this.mDstRect.right, this.mDstRect.bottom, this.mPaint, Canvas.ALL_SAVE_FLAG);
    this.mPaint.setColor(this.mColor);
    this.mPaint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(this.mDstRect.centerX(), this.mDstRect.centerY(), fillRadius, this.mPaint);
    canvas.restore();
  }

  // Scales the given fraction by half of the smaller side of the bounds.
  private float getAdjustedRadius(float radius) {
    return Math.min(this.mDstRect.width(), this.mDstRect.height()) * 0.5f * radius;
  }
}
