// Stand-in for the Aviary photo editor SDK's PreviewFillColorDrawable, which no registry serves:
// the base of the editor's colour preview drawables, holding the paint, bounds, colour, stroke and
// radius that its subclasses draw with.
package com.aviary.android.feather.graphics;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class PreviewFillColorDrawable extends Drawable {
  protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  protected final Rect mDstRect = new Rect();
  protected int mColor;
  protected int mStrokeColor;
  protected float mStrokeWidth;
  protected float mRadius;
  protected boolean mRadiusFixed;

  public PreviewFillColorDrawable(Context context) {
  }

  public abstract void setSelected(boolean value);

  public abstract void setColor(int color);

  @Override
  public void setAlpha(int alpha) {
    this.mPaint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    this.mPaint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
