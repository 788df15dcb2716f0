/*
 * Produces a copy of a bitmap with some or all corners rounded. Every public overload leads into
 * the int-mask version. That version paints an opaque anti-aliased mask on a transparent ARGB_8888
 * canvas the same size as the source, then draws the source through it with SRC_IN so only masked
 * pixels survive. The corner flags are single bits and are combined with OR.
 */
package com.ixdedor.util.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixdedor.util.Logger;

public class Rounder
{
  private static Logger logger = Logger.getLogger("Rounder", 4);

  public static final int CORNERS_NONE = 0;
  public static final int CORNERS_TL = 1;
  public static final int CORNERS_TR = 2;
  public static final int CORNERS_BL = 4;
  public static final int CORNERS_BR = 8;
  /**
   * All four bits set, which is 15; this exact value takes the single drawRoundRect path instead
   * of the per-quadrant patching.
   */
  public static final int CORNERS_ALL = CORNERS_TL | CORNERS_TR | CORNERS_BL | CORNERS_BR;

  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
  {
    // Uses a 10 px radius on every corner.
    return getRoundedCornerBitmap(bitmap, 10);
  }

  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radiusPx)
  {
    // The radius is truncated toward zero by the cast, so 7.9f becomes 7.
    return getRoundedCornerBitmap(bitmap, (int)radiusPx, new int[] { CORNERS_ALL });
  }

  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerRadiusPx, int[] corners)
  {
    // ORs every flag in the array into one mask. Duplicates are harmless, and an empty array
    // yields 0, which squares all four corners.
    int ignoredCorners = 0;
    for (int i=0;i<corners.length;i++)
    {
      int corner = corners[i];
      ignoredCorners |= corner;
    }

    return getRoundedCornerBitmap(bitmap, cornerRadiusPx, ignoredCorners);
  }

  /**
   * Corners whose bit is set in <code>ignoredCorners</code> stay rounded; all others are squared off.
   */
  public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerRadiusPx, int ignoredCorners)
  {
    if (logger.isDebug()) logger.debug("getRoundedCornerBitmap("+bitmap+","+cornerRadiusPx+","+ignoredCorners+")");
    // The output always has an alpha channel, so the cut-away corners can be transparent whatever
    // config the source uses.
    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    Paint paint = new Paint();

    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    if (logger.isDebug()) logger.debug("bitmap dimensions: "+w+"x"+h);

    final Rect rect = new Rect(0, 0, w, h);
    final RectF rectF = new RectF(rect);

    paint.setAntiAlias(true);
    // Clears the canvas to fully transparent so pixels outside the mask stay empty after the
    // SRC_IN draw.
    canvas.drawARGB(0, 0, 0, 0);
    // Only the alpha of this color matters: SRC_IN keeps source pixels where the mask is opaque,
    // so the grey itself never appears in the output.
    paint.setColor(0xff424242);

    if (ignoredCorners == CORNERS_ALL)
    {
      canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, paint);
    }
    else
    {
      //all of these will be rounded, and we'll draw square ones second over them
      drawRoundedRect(0,0,w,h,canvas,cornerRadiusPx,paint);

      // A clear bit squares that corner by painting a plain rectangle over its quadrant, covering
      // the rounded arc; for a 100x60 bitmap the top-left patch spans 0,0 to 50,30. With an odd
      // width such as 101, the halves 0..50 and 50..101 meet without a gap.
      if ((ignoredCorners & CORNERS_TL) != CORNERS_TL)
      {
        //drawing square one
        if (logger.isDebug()) logger.debug("drawing rect in top left corner");
        drawRect(0,0,w/2,h/2,canvas,paint);
      }
      if ((ignoredCorners & CORNERS_TR) != CORNERS_TR)
      {
        //drawing square one
        if (logger.isDebug()) logger.debug("drawing rect in top right corner");
        drawRect(w/2,0,w,h/2,canvas,paint);
      }
      if ((ignoredCorners & CORNERS_BL) != CORNERS_BL)
      {
        //drawing square one
        if (logger.isDebug()) logger.debug("drawing rect in bottom left corner");
        drawRect(0,h/2,w/2,h,canvas,paint);
      }
      if ((ignoredCorners & CORNERS_BR) != CORNERS_BR)
      {
        //drawing square one
        if (logger.isDebug()) logger.debug("drawing rect in bottom right corner");
        drawRect(w/2,h/2,w,h,canvas,paint);
      }
    }

    // Must come after the mask is drawn: SRC_IN draws the source only where the canvas already has
    // alpha, and matching source and destination rects copy the bitmap 1:1.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);

    return output;
  }

  /**
   * The last two ints are the right and bottom edges, not a width and height, because they go
   * straight into Rect(left, top, right, bottom).
   */
  private static void drawRoundedRect(int x, int y, int w, int h, Canvas canvas, int cornerRadiusPx, Paint paint)
  {
    if (logger.isDebug()) logger.debug("drawRoundedRect("+x+","+y+","+w+","+h+","+canvas+","+cornerRadiusPx+","+paint+")");
    final Rect rect = new Rect(x,y,w,h);
    final RectF rectF = new RectF(rect);
    canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, paint);
  }

  /**
   * Same edge convention as drawRoundedRect; with the shared opaque paint it fills a square patch
   * over one quadrant.
   */
  private static void drawRect(int x, int y, int w, int h, Canvas canvas, Paint paint)
  {
    if (logger.isDebug()) logger.debug("drawRect("+x+","+y+","+w+","+h+","+canvas+","+paint+")");
    final Rect rect = new Rect(x,y,w,h);
    final RectF rectF = new RectF(rect);
    canvas.drawRect(rectF, paint);
  }

}
