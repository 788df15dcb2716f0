/*
 * Hosts a comments fragment for one activity item. createLink packs the feed URL, post URL, the
 * ActivityDetail parcelable and a view-all flag into extras, which the nested fragment reads back
 * as its arguments. Each comment the fragment reports is appended to a list, and the result intent
 * is rebuilt every time so that the caller receives all comments so far when this activity
 * finishes. Slide transitions are applied on entry and on back.
 */
package com.britemex.dakota.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.data.ActivityDetail;
import com.britemex.dakota.data.Comment;
import com.britemex.dakota.fragment.CommentsFragment;

import java.util.ArrayList;

public class CommentActivity extends SingleFragmentActivity<CommentsFragment> {

	private static Logger logger = Logger.getLogger(CommentActivity.class);
	
	public static Intent createLink(Context ctx, String commentFeedURL, String commentPostURL, ActivityDetail activityDetail) {
		// By default only some comments are shown rather than all of them.
		return createLink(ctx, commentFeedURL, commentPostURL, activityDetail, false);
	}
	
	public static Intent createLink(Context ctx, String commentFeedURL, String commentPostURL, ActivityDetail activityDetail,boolean viewAllComments) {
		Intent i = new Intent(ctx, CommentActivity.class);
		i.putExtra("CommentFeedURL", commentFeedURL);
		i.putExtra("CommentPostURL", commentPostURL);
		i.putExtra("ActivityDetail", activityDetail);
		i.putExtra("ViewAllComments", viewAllComments);
		return i;
	}
	
	
	/**
	 * Collects every comment reported while this activity lives, and each result intent carries
	 * the whole list.
	 */
	ArrayList<Comment> comments = new ArrayList<Comment>(); 
	/**
	 * Replaces the result on each call, so the last reported total wins; after two comments the
	 * result carries both of them and the second total.
	 */
	private void setResultIntent(Comment c,int total ) {
		 comments.add(c);
		logger.debug("Adding comment to setResult intent2 "+(c == null));
		Intent mIntent = new Intent();
		mIntent.putExtra("CommentCount", total);
		// The ID comes from the ActivityDetail extra, so an activity started without that extra
		// cannot build a result.
		mIntent.putExtra("ID", ((ActivityDetail)getArguments().getParcelable("ActivityDetail")).getId()); 
		mIntent.putParcelableArrayListExtra("Comments", comments); 
		setResult(Activity.RESULT_OK, mIntent);
	}
	

	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the slide-in animation applies on opening.
		overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);  
		super.onCreate(savedInstanceState);
		getActBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected CommentsFragment createFragment() {
		 
		MyCommentsFragment fragment = new MyCommentsFragment() ;
		// The listener is registered through a static setter on MyCommentsFragment rather than on
		// the instance created above.
		MyCommentsFragment.setOnCommentListener(new CommentsFragment.OnCommentListener() {
			
			@Override
			public void onComment(Comment comment,int total ) {
				logger.debug("Adding comment to setResult intent1 "+(comment == null));
				setResultIntent(comment,total);
			}
		});
		
		return fragment;
	}
	
	
	public static class MyCommentsFragment extends CommentsFragment {

		@Override
		public String getCommentPostURL() {
			return getArgumentString("CommentPostURL"); 
		}
		
		@Override
		public String getCommentFeedURL() {
			return getArgumentString("CommentFeedURL"); 
		}
		
		@Override
		public ActivityDetail getActivityDetail() {
			return (ActivityDetail)getArguments().getParcelable("ActivityDetail");
		}

		@Override
		public boolean allowPostComment() {
			// Posting comments is always allowed on this screen.
			return true;
		}
		
		
		@Override
		public boolean showAllComments() {
			// Defaults to false when the extra is missing.
			return getArgumentBool("ViewAllComments", false);
		}
		
	}
	

	
}
