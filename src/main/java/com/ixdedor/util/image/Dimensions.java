package com.ixdedor.util.image;

import com.ixdedor.util.Logger;
import com.ixdedor.util.data.XY;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Holds an image's original size and its wanted display size. A 0 in either axis means that size
 * is unset.
 */
public class Dimensions
{
  private transient static Logger logger = Logger.getLogger("Dimensions");
  int originalHeight;
  int originalWidth;
  int targetWidth;
  int targetHeight;

  public Dimensions()
  {
  }

  public Dimensions(int originalWidth, int originalHeight)
  {
    this.originalWidth = originalWidth;
    this.originalHeight = originalHeight;
  }

  public void setOriginalDimensions(int w, int h)
  {
    this.originalWidth = w;
    this.originalHeight = h;
  }

  public void setOriginalDimensions(CacheableBitmapDrawable cbd)
  {
    XY cbdDims = cbd.getOriginalDimensions();
    this.originalWidth = cbdDims.getX();
    this.originalHeight = cbdDims.getY();
  }

  /**
   * sets the target dimensions for this image.
   *
   * @param w the desired width
   * @param h the desired height
   */
  public void setTargetDimensions(int w, int h)
  {
    // Zero is still stored, and getTargetDimensions then returns null.
    if (w == 0 || h == 0) {
      logger.warn("assigning empty target dimensions: " + w + "x" + h);
    }

    this.targetWidth = w;
    this.targetHeight = h;
  }

  public XY getTargetDimensions()
  {
    // if either w or h is 0, it's an invalid setting.
    if (this.targetWidth != 0 && this.targetHeight != 0)
      return new XY(this.targetWidth, this.targetHeight);
    return null;
  }

  /**
   * Gets the original image dimensions.  The response will be null if the original width and
   * height aren't both set
   */
  public XY getOriginalDimensions()
  {
    // if either w or h is 0, it's an invalid setting.
    if (this.originalWidth != 0 && this.originalHeight != 0)
      return new XY(this.originalWidth, this.originalHeight);
    return null;
  }

  /**
   * Returns a power-of-two decode sample size, or 1 when either size is unset. The ratios below
   * are only logged.
   */
  public int getInSampleSize()
  {
    XY scaled = getOriginalDimensions();
    XY as = getTargetDimensions();
    if (logger.isDebug())
      logger.debug("getInSampleSize original(" + scaled + ") target(" + as + ")");
    int inSampleSize = 1;

    if (scaled == null || as == null) {
      if (logger.isDebug())
        logger.info("missing dimensions for inSampleSize calculation");
      return inSampleSize;
    }

    float widthRatio = (float) scaled.getX() / as.getX();
    float heightRatio = (float) scaled.getY() / as.getY();
    float minRatio = Math.min(widthRatio, heightRatio);


    // Example: original 2000x1500, target 400x300. The halves are 1000x750, giving 1, then 2, then
    // 4. At 8, 1000/8=125 is not above 400, so the result is 4 and decodes to 500x375, still no
    // smaller than the target.
    if (originalHeight > targetHeight || originalWidth > targetWidth) {

      final int halfHeight = originalHeight / 2;
      final int halfWidth = originalWidth / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) > targetHeight
          && (halfWidth / inSampleSize) > targetWidth) {
        inSampleSize *= 2;
      }
    }

    if (logger.isDebug())
      logger.debug("width.r(" + widthRatio + ") height.r(" + heightRatio + ") minRatio(" + minRatio + ") inSampleSize(" + inSampleSize + ")");
    return inSampleSize;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("Dimensions{");
    sb.append("original=").append(this.originalWidth).append("x").append(this.originalHeight);
    sb.append(", target=").append(this.targetWidth).append("x").append(this.targetHeight);
    sb.append('}');
    return sb.toString();
  }
}
