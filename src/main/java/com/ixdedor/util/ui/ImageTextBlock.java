/*
 * Renders an image with text flowing beside it inside a WebView by building a small HTML page and
 * loading it. The constructor reads the image asset name, width, gravity, text and font size from
 * XML attributes, sets up caching and a transparent background, then calls loadData once. The
 * setters only store new values, so loadData must be called after them for a change to appear.
 * loadData picks the image source and base URL and passes the page built by generateHtml to the
 * WebView.
 */
package com.ixdedor.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.R;
import com.ixdedor.util.android.I2hApplication;

/**
 * Web view control which renders blocks of images with flowing text
 * on its right (left aligned) or left (right aligned)
 */

public class ImageTextBlock extends WebView  {

	private static Logger logger = Logger.getLogger( "ImageTextBlock" );

	/**
	 * Values for imgGravity: only LEFT selects left alignment, and every other value, not just
	 * RIGHT, puts the image on the right.
	 */
	private final static int LEFT = 0;
	private final static int RIGHT = 1;
	
	String imgAssetName;
	/**
	 * Set only through setImgUrl, never from XML, and used only when imgAssetName is blank.
	 */
	String imgUrl;
	int imgWidth;
	int imgGravity;
	CharSequence text;
	int textSize;
	
	public ImageTextBlock(Context context) {
		this(context, null);
	}
	
	public ImageTextBlock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ImageTextBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ImageTextBlock, 0, 0);

        imgAssetName = a.getString(R.styleable.ImageTextBlock_imgAssetName);
        imgWidth = a.getInt(R.styleable.ImageTextBlock_imgWidth, 0);
        imgGravity = a.getInt(R.styleable.ImageTextBlock_imgGravity, 0);
        text = a.getText(R.styleable.ImageTextBlock_text);
        textSize = a.getInt(R.styleable.ImageTextBlock_textSize, 0);
        a.recycle();
        
        getSettings().setDefaultFontSize(textSize);
        getSettings().setAppCachePath(I2hApplication.getI2hApplication().getAppDataDir() + "/web-cache");
        getSettings().setAppCacheEnabled(true);
        // Cached copies are used whenever present, even if stale, and the network is used only on
        // a cache miss.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        setBackgroundColor(0x00000000); // transparent
        loadData();
	}
	
	public void setImgAssetName(String imgAssetName) {
		this.imgAssetName = imgAssetName;
	}
	
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	public void setText(CharSequence text) {
		this.text = text;
	}
	
	public void loadData() {
		if(!GenUtils.isBlank(imgAssetName)) {
			// The asset base URL lets a relative asset name such as pic.png resolve to the app's
			// assets folder.
			loadDataWithBaseURL("file:///android_asset/", generateHtml(text, imgAssetName, imgWidth, imgGravity), "text/html", "utf-8", null);
		} else {
			// With no base URL, imgUrl must be a complete URL; if it is null as well, generateHtml
			// leaves out the img tag and only the text is shown.
			loadDataWithBaseURL(null, generateHtml(text, imgUrl, imgWidth, imgGravity), "text/html", "utf-8", null);
		}
	}

	/**
	 * The parameter named imgAssetName carries whichever source loadData chose. The text is
	 * appended as is, so markup inside it is rendered as HTML. Example: width 120 and gravity 0
	 * give an img with width 120, align left and 10px of right padding, followed by the text in
	 * one paragraph.
	 */
	private String generateHtml(CharSequence text, String imgAssetName, int imgWidth, int imgGravity) {
		StringBuilder result = new StringBuilder();
		result.append("<html>");
		result.append("<body style=\"margin: 0; padding: 0;\">");
		String fontFamily = "sans-serif";
		result.append("<p style=\"font-family:").append(fontFamily).append(";");
		result.append("\">");
		if (imgAssetName != null) {
			int imgMargin = 10;
			result.append("<img src=\"").append(imgAssetName).append("\" ").append("width=\"").append(imgWidth).append("\" ");
			if (imgGravity == LEFT) {
				result.append("align=\"left\" ");
				result.append("style=\"padding-right:");
			} else {
				result.append("align=\"right\" ");
				result.append("style=\"padding-left:");
			}
			result.append(imgMargin).append("px;").append("\"/>");
		}
		if (text != null) result.append(text);
		result.append("</p>");
		result.append("</body></html>");
		if (logger.isDebug()) logger.debug("made html: " + result);
		return result.toString();
	}

}
