/*
 * Static helpers that turn raw values (seconds, counts, difficulty labels, user names) into
 * display strings and colours, build and read back an image-picking intent, and make TextView
 * links clickable without underlines. The picker flow has two steps: getCameraIntent builds the
 * chooser an activity launches, and processCameraIntent reads the returned Uri, resolves a file
 * path and pushes it into an ImageFrame on the UI thread. The link flow also comes in a pair:
 * createLinkableUsername emits HTML anchors, and enableLinkableTextView installs MyMovementMethod
 * and swaps each URLSpan for an underline-free subclass.
 */
package com.britemex.dakota.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.PhotoViewActivity;
import com.britemex.dakota.data.IActivityDetail;

public class HelperFunctions {

	private static Logger logger = Logger.getLogger(HelperFunctions.class);
	
	/**
	 * Picks one of three formats by size. Under a minute, 45 gives "45s". Under an hour, it gives
	 * minutes and zero-padded seconds, so 125 gives "2:05". Otherwise it gives hours, minutes and
	 * seconds, so 3725 gives "1:02:05". Negative input falls into the first branch.
	 */
	public static final String secondsToString(int seconds){
		String text;

		if (seconds < 60){
			text = seconds + "s";
		}else if (seconds < 60 * 60){
			// seconds / 60 is integer division, so the minutes are already truncated before
			// Math.floor sees them; 3599 gives "59:59".
			text = (int)Math.floor(seconds / 60) + ":" + String.format("%02d", seconds % 60);
		}else{
			int mSeconds = seconds % 60;
			// Subtracting the leftover seconds first makes the division exact, and % 60 drops
			// whole hours: 3725 gives (3725 - 5) / 60 = 62, then 62 % 60 = 2.
			int mMins = ((seconds - mSeconds) / 60) % 60;
			int mHours= (int)Math.floor(seconds / 3600);
			text = mHours + ":" + String.format("%02d", mMins) + ":" + String.format("%02d", mSeconds);
		}
		
		return text;
	}
	

	/**
	 * A case-insensitive match on "easy" or "hard" picks that colour resource. Null or any other
	 * label falls back to the normal text colour.
	 */
	public static int getDifficultyTextColor(Context ctx, String difficulty){
		int color;
		if (difficulty == null){
			color = ctx.getResources().getColor(R.color.normal_text);
		}else{
			difficulty = difficulty.toLowerCase();
			if ("easy".equals(difficulty)){
				color = ctx.getResources().getColor(R.color.text_easy);
			}else if ("hard".equals(difficulty)){
				color = ctx.getResources().getColor(R.color.text_hard);
			}else{
				color = ctx.getResources().getColor(R.color.normal_text);
			}
		}
		
		return color;
	}
	
	public static String getCommentsString(Context ctx, int no){
		// The count is passed twice: once to choose the plural form and once as the format
		// argument that fills the string.
		return ctx.getResources().getQuantityString(R.plurals.comments, no, no);
	}
	
	/**
	 * The user's own activity always shows the plain encourage_off count. For other users, when
	 * canEncourage() is false, a count of 1 shows you_encouraged, and a count of 3 shows
	 * encourage_on built from 2. When canEncourage() is true, or the count is 0, the plain
	 * encourage_off count is used.
	 */
	public static String getEncouragementString(Context ctx, IActivityDetail details){
		
		
		String encourageString;
		// getUsername() must not be null here, because equals is called on it.
		if (details.getUsername().equals(UserAction.get().getOwnUserName())){
			encourageString = ctx.getResources().getQuantityString(R.plurals.encourage_off, details.getEncouragementsCount(), details.getEncouragementsCount());
		}else{
		
			int no = details.getEncouragementsCount();
			logger.debug("No: " + no + " " + details.canEncourage());
			
			if (no == 0){
				encourageString = ctx.getResources().getQuantityString(R.plurals.encourage_off, no, no);
			}else if (no == 1){
				if (!details.canEncourage()){
					encourageString = ctx.getString(R.string.you_encouraged);
				}else{
					encourageString = ctx.getResources().getQuantityString(R.plurals.encourage_off, no, no);
				}
			}else{
				if (!details.canEncourage()){
					encourageString = ctx.getResources().getQuantityString(R.plurals.encourage_on, no - 1, no - 1);
				}else{
					encourageString = ctx.getResources().getQuantityString(R.plurals.encourage_off, no, no);
				}
			} 
		}
		
		return encourageString;
	}
	
	/**
	 * The current user is shown as the localised "you" string before the short name is considered.
	 * Other users fall back to the full username when no short name is set.
	 */
	public static final String getUserShortName(String username, String shortName){
		String display;
		if (UserAction.get().userIsSelf(username)){
			display = App.get().getBaseContext().getString(R.string.you);
		}else if (shortName != null){
			display = shortName;
		}else{
			display = username;
		}
		
		return display;
	}

	

	
	public static Intent getCameraIntent(Context ctx){
		Intent pictureActionIntent = new Intent();
		pictureActionIntent.setType("image/*");
		pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
		if (Build.VERSION.SDK_INT > 18){
			pictureActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		return Intent.createChooser(pictureActionIntent, "Select Picture");
	}
	
	public static String processCameraIntent(final Activity ctx, int resultCode, Intent imageReturnedIntent , final ImageFrame imageFrame){
		
		try{
			String s = null;
			if (resultCode == Activity.RESULT_OK) {
	            logger.debug("Data: " + imageReturnedIntent.getData());
	            Uri selectedImage = imageReturnedIntent.getData();
	            // contains is used rather than a scheme comparison, so the substring may appear
	            // anywhere in the Uri string.
	            if (selectedImage.toString().contains("content://")){
		            final String finalImageFilePath = PhotoViewActivity.getRealPathFromURI(ctx, selectedImage);
		            ctx.runOnUiThread(new Runnable(){
						public void run() {
							logger.debug("Setting image: " + finalImageFilePath);
		            		imageFrame.setBackgroundDrawable(null);
		            		imageFrame.setUrl(finalImageFilePath);
		            		imageFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
		            });
		            s = finalImageFilePath;
	            }else if (selectedImage.toString().contains("file://")){
	            	final String finalImageFilePath = imageReturnedIntent.getData().toString().replace("file://", "");
		            ctx.runOnUiThread(new Runnable(){
						public void run() {
							logger.debug("Setting image: " + finalImageFilePath);
		            		imageFrame.setBackgroundDrawable(null);
		            		imageFrame.setUrl(finalImageFilePath);
		            		imageFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
		            });
		            s = finalImageFilePath;
	            }
	           
	        }
			return s;
		}catch(Exception e){
			logger.debug("Could not process picked image: " + e);
		}
		return null;
	}
	
	/**
	 * Above 9999 the value is shown in whole thousands, truncated: 12345 gives "12K", and locale
	 * grouping still applies, so 1234567 gives "1,234K". Up to 9999 the full number is grouped, so
	 * 9999 gives "9,999".
	 */
	public static String formatProfileNumber(int no){
		String val;
		if (no > 9999){
			int noThousand = no / 1000;
			val = String.format("%,dK", noThousand);
		}else{
			val = String.format("%,d", no); 
		}
		return val;
	}
	
	/**
	 * Above 10000 it shows rounded thousands: 12500 gives "13K", because %.0f rounds half up. From
	 * just over 1000 through 10000 it shows a rounded whole number, so exactly 10000 gives
	 * "10,000". At 1000 or below, weight and distance exercises keep two decimals, so 2.5 gives
	 * "2.50", and other types are rounded. exerciseType must be non-null in that last branch.
	 */
	public static String formatExerciseNumber(String exerciseType, double no){
		String val;
		if (no > 10000.0){
			double noThousand = no / 1000.0;
			val = String.format("%,.0fK", noThousand);
		}else if (no > 1000.0){
			val = String.format("%,.0f", no);
		}else{
			if (exerciseType.equals("WeightExercise") || exerciseType.equals("DistanceExercise")){
				val = String.format("%,.2f", no);
			}else{
				val = String.format("%,.0f", no); 
			}
		}
		
		return val;
	}
	
	
	/**
	 * URLSpan that keeps the link's normal drawing but turns off the underline.
	 */
	private static class URLSpanNoUnderline extends URLSpan {
	 
	    public URLSpanNoUnderline(String url) { 
	    	super(url); 
	    }
	    
	    @Override
	    public void updateDrawState(TextPaint ds){
	    	// super runs first so the link colour it applies stays, and only the underline flag is
	    	// overridden afterwards.
	    	super.updateDrawState(ds);
			ds.setUnderlineText(false);
	    }
	    
	}
	
	/**
	 * The TextView's text must already be a Spannable, or the cast throws ClassCastException. Each
	 * URLSpan is replaced by a URLSpanNoUnderline with the same range and URL. Spans added after
	 * this call keep their underline.
	 */
	public static void stripUnderlines(TextView textView) {
	    Spannable s = (Spannable)textView.getText();
	    // The spans are collected into an array first, so removing and adding spans inside the
	    // loop does not disturb the iteration.
	    URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
	    for (URLSpan span: spans) {
	        int start = s.getSpanStart(span);
	        int end = s.getSpanEnd(span);
	        s.removeSpan(span);
	        span = new URLSpanNoUnderline(span.getURL());
	        s.setSpan(span, start, end, 0);
	    }
	    textView.setText(s);
	}
	
	/**
	 * Without a link, the anchor has no href, so the name looks like a link but does nothing when
	 * tapped. With a link, the href is the app's custom scheme followed by /users/ and the raw
	 * username. The display name comes from getUserShortName in both cases.
	 */
	public static String createLinkableUsername(IActivityDetail details, boolean createUsernameLink){
		return (!createUsernameLink) ? "<strong><a>" + HelperFunctions.getUserShortName(details.getUsername(),details.getUserShortName()) + "</a></strong> " : "<strong><a href=\"com.britemex.dakota://users/" + details.getUsername() + "\">" + HelperFunctions.getUserShortName(details.getUsername(),details.getUserShortName()) + "</a></strong> ";
	}
	
	public static void enableLinkableTextView(TextView action){
		enableLinkableTextView(action, null);
	}
	
	public static void enableLinkableTextView(TextView action, final Runnable runnable){
		// The link colour is set to the current text colour, so links blend into the surrounding
		// text once stripUnderlines removes their underline.
		action.setLinkTextColor(action.getCurrentTextColor());
		
		action.setMovementMethod(new MyMovementMethod(runnable));
		HelperFunctions.stripUnderlines(action);
	}
	
	/**
	 * Appends a bare apostrophe when the name ends in s or S, so "James" gives "James'". Otherwise
	 * it appends "'s", so "Anna" gives "Anna's". An empty string throws
	 * StringIndexOutOfBoundsException from charAt(-1).
	 */
	public static String getApostrohpySString(String userShortName){
		String lastChar = userShortName.charAt(userShortName.length() - 1) + "";
		String s = (lastChar.toLowerCase().equals("s")) ? "'" : "'s";
		return userShortName + s;
	}
	
	/**
	 * Link-aware movement method that also reports taps landing outside any link through an
	 * optional Runnable.
	 */
	static class MyMovementMethod extends LinkMovementMethod {
		
		private final Runnable runnable;
		
		public MyMovementMethod(Runnable runnable){
			this.runnable = runnable;
		}
		
	    @Override
	    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
	    	boolean handled = true;
	        int action = event.getAction();
	 
	        if (action == MotionEvent.ACTION_UP ||
	            action == MotionEvent.ACTION_DOWN) {
	            // Touch coordinates are moved from view space into layout space by removing
	            // padding and adding scroll, so the layout can map them to a line and a character
	            // offset.
	            int x = (int) event.getX();
	            int y = (int) event.getY();
	 
	            x -= widget.getTotalPaddingLeft();
	            y -= widget.getTotalPaddingTop();
	 
	            x += widget.getScrollX();
	            y += widget.getScrollY();
	 
	            Layout layout = widget.getLayout();
	            int line = layout.getLineForVertical(y);
	            int off = layout.getOffsetForHorizontal(line, x);
	 
	            // A zero-length range at the touched offset returns any ClickableSpan covering
	            // that character; only the first match is used.
	            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
	 
	            if (link.length != 0) {
	                // A down event selects the link's text as press feedback, and an up event
	                // fires its onClick.
	                if (action == MotionEvent.ACTION_UP) {
	                    link[0].onClick(widget);
	                } else if (action == MotionEvent.ACTION_DOWN) {
	                    Selection.setSelection(buffer,
	                                           buffer.getSpanStart(link[0]),
	                                           buffer.getSpanEnd(link[0]));
	                }
	            } else {
	                Selection.removeSelection(buffer);
	                // A tap outside any link runs the optional callback
	                if (action == MotionEvent.ACTION_UP){
	                	if (runnable != null){
	                		runnable.run();
	                	}
	                }
	                // Taps that miss a link still go to Touch so the view can scroll, and its
	                // return value decides whether the event counts as handled.
	                handled = Touch.onTouchEvent(widget, buffer, event);
	            }
	        }else{
	        	// Move and cancel events skip the link lookup and go straight to Touch for
	        	// scrolling.
	        	handled = Touch.onTouchEvent(widget, buffer, event);
	        }
	 
	        return handled;
	    }
	}

}
