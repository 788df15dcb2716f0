/*
 * Measures the device's largest texture size with a GL surface view. When the surface is created,
 * its renderer reads GL_MAX_TEXTURE_SIZE and hands it to the application as a square maximum
 * bitmap size, which the application also passes on to its image cache.
 */
package com.ixdedor.util.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Pair;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class I2hBitmapUtil extends GLSurfaceView
{
	private static transient Logger logger = Logger.getLogger("I2hBitmapUtil");
	
	public I2hBitmapUtil(Context context)
	{
		super(context);
		init();
	}

	/** Inflated view constructor */
	public I2hBitmapUtil(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	
	private void init()
	{
		if (logger.isDebug())
			logger.trace("making bitmap util");
				
		// Renderer callbacks run on the GL thread, so the application setter is called from that
		// thread.
		setRenderer(new Renderer()
		{			
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				if(logger.isDebug())
					logger.trace("surface created");
				int[] maxTextureSize = new int[1];
				gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
				int d = maxTextureSize[0];
				if (logger.isDebug()) 
					logger.debug("found dimension: " + d);								
				// Relies on getI2hApplication returning the running application; if it returned
				// null, this call would fail.
				I2hApplication.getI2hApplication().setMaxBitmapSize(new Pair<Integer,Integer>(d, d));
			}
			
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				
			}
			
			@Override
			public void onDrawFrame(GL10 gl)
			{
				
			}
		});
	}
}
