/*
 * Limits a LinearLayout's width relative to the display width. Unless the parent fixes an exact
 * width, an offered width between 40% and widthRatio of the screen is kept. Any other width is
 * replaced by widthRatio of the screen, and the result is measured as exact.
 */
package com.velrodex.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class WidthRatioLinearLayout extends LinearLayout
{
  /**
   * Share of the display width used both as the upper bound and as the substitute width.
   */
  private float widthRatio = 0.85F;

  public WidthRatioLinearLayout(Context paramContext)
  {
    super(paramContext);
  }

  public WidthRatioLinearLayout(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int i = getContext().getResources().getDisplayMetrics().widthPixels;
    // 1073741824 is MeasureSpec.EXACTLY (1 << 30), so a width fixed by the parent passes through
    // untouched.
    if (View.MeasureSpec.getMode(widthMeasureSpec) != 1073741824)
    {
      int j = View.MeasureSpec.getSize(widthMeasureSpec);
      float f1 = j;
      float f2 = i;
      float f3 = this.widthRatio;
      // keep the width between 40% and the ratio of the screen width
      if ((f1 > f2 * f3) || (f1 < 0.4F * f2))
        j = (int)(i * this.widthRatio);
      // Passing the chosen width as EXACTLY makes LinearLayout use it as is rather than sizing to
      // its children.
      widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(j, 1073741824);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
