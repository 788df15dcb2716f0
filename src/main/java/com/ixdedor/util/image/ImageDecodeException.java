/*
 * Signals that image data could not be stored or decoded into a bitmap.
 */
package com.ixdedor.util.image;

public class ImageDecodeException extends Exception
{
  public ImageDecodeException(String s)
  {
    super(s);
  }

  public ImageDecodeException(Throwable throwable)
  {
    super(throwable);
  }
}
