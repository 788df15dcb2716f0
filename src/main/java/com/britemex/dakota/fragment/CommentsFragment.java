/*
 * Shows an activity's comments in a list, with a header of encouragement and comment counts, and
 * lets the user post a comment or encourage each comment. The first loadList fetches the feed once
 * and caches it. Later calls reuse the cache, show the last three or all comments, and append a
 * just-posted comment. Subclasses supply the feed and post URLs, the activity detail, and whether
 * posting and the full list are allowed. View changes are posted through the handler h, and a
 * static listener is told about each posted comment.
 */
package com.britemex.dakota.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hListFragmentAsync;
import com.ixdedor.util.image.ImageFrame;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.ProfileActivity;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.ActivityDetail;
import com.britemex.dakota.data.Comment;
import com.britemex.dakota.data.IActivityDetail;
import com.britemex.dakota.ui.HelperFunctions;

import java.util.ArrayList;
import java.util.List;

public abstract class CommentsFragment extends I2hListFragmentAsync<Comment> implements View.OnClickListener 
{
    private static Logger logger = Logger.getLogger(CommentsFragment.class);
    /**
     * Null until the first fetch succeeds; loadList uses null to decide whether to fetch or to
     * reuse the cache.
     */
    ArrayList<Comment> commentlistFull = null;
    /**
     * A subList view over commentlistFull holding up to its last three items, so adding to it also
     * appends to commentlistFull.
     */
    List<Comment> commentlistLast3 = null;
    private View viewPreviousComments;
    /**
     * Set when the user taps the previous-comments panel; from then on loadList shows the full
     * list.
     */
    private boolean showFullComments = false;
    private View footerView;
    /**
     * Static, so it holds the count view of whichever header setupCommentHeader built most
     * recently; listViewConfig copies it into headerNumComments right after building this
     * fragment's header.
     */
    private static TextView numComments;
    private TextView headerNumComments;
    private ActivityDetail detail;
    private EditText editCommentText;
    private View btnPostComment;
    /**
     * Set by a successful post, then added to the list and cleared by the next loadList that
     * reuses the cache.
     */
    private Comment commentToAdd;
    public interface OnCommentListener
    {
        void onComment(Comment comment, int totalComments);
    }
    /**
     * Static, so every instance shares one listener, and each call to setOnCommentListener
     * replaces it.
     */
    private static OnCommentListener onCommentListener;

    public static void setOnCommentListener(OnCommentListener commentListener)
    {
        logger.debug("Settings onComment Listener: CommentsFragment");
        onCommentListener = commentListener;
    }

    @Override
    protected void loadListAsync() throws Exception 
    {
        loadList();
    }

    @Override
    protected void loadList() 
    {

        // Fetches only on the first load; later loads reuse the cached lists.
        if(this.commentlistFull == null)
        {
            UserAction.get().getComments(this.getCtx(), getCommentFeedURL(), new Callback<ArrayList<Comment>>(this.getCtx())
            {

                @Override
                protected void onSuccess(ArrayList<Comment> result) 
                {
                    // Guards against a result arriving after the cache is filled, so the first
                    // result is kept and later ones are ignored.
                    if(commentlistFull == null)
                    {
                        commentlistFull = result;
                        // The start index is clamped at zero: 5 comments give subList(2, 5), and 2
                        // comments give subList(0, 2).
                        commentlistLast3 = commentlistFull.subList(commentlistFull.size() - 3 >= 0 ? commentlistFull.size() - 3 : 0, commentlistFull.size());
                        for(Comment c : commentlistLast3)
                        {
                            logger.debug("Comment: " +c.getUsername() +  " " + c.getContent() + " " + c.canEncourage());
                        }
                        // A subclass can force the full list; otherwise the full list appears only
                        // after the user asks for it.
                        if(showAllComments() || showFullComments)
                        {
                            onListLoaded(commentlistFull);
                            h.post(new Runnable()
                            {
                                public void run() {
                                    viewPreviousComments.setVisibility(View.GONE);
                                }
                            });
                        }
                        else
                        {
                            onListLoaded(commentlistLast3);
                            h.post(new Runnable()
                            {
                                public void run() {
                                    // The panel is shown only when the last-three view hides older
                                    // comments: 5 comments show it, 3 do not.
                                    viewPreviousComments.setVisibility(commentlistFull.size() > 3 ? View.VISIBLE : View.GONE);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(Throwable e) 
                {
                    ((BriteMexActivity)getCtx()).croutonAlert(R.string.comments_could_load);
                }

                @Override
                public void onFinish() 
                {

                }

            });

        }
        else
        {
            // Adds commentToAdd to whichever list is shown; because commentlistLast3 is a view,
            // adding there also grows commentlistFull.
            if(showFullComments)
            {
                if(commentToAdd != null)
                {
                    commentlistFull.add(commentToAdd);
                }
                onListLoaded(commentlistFull);
            }
            else
            {
                if(commentToAdd != null)
                {
                    commentlistLast3.add(commentToAdd);
                }
                onListLoaded(commentlistLast3);
            }
            // Cleared so a later reload does not add the same comment a second time.
            commentToAdd = null;
            
        }
        
        // Runs after either branch, hiding and detaching the loading footer added in
        // listViewConfig; the parent check skips removal once the footer is already detached.
        h.post(new Runnable()
        {
            public void run() 
            {
                logger.debug("Hiding footerview");
                footerView.setVisibility(View.GONE);
                
                if(footerView.getParent() != null)
                {
                    getListView().removeFooterView(footerView);
                }
            }
            
        
        });
    }

    protected void onListLoaded(List<Comment> _listItems) 
    {
        super.onListLoaded(_listItems);

        h.post(new Runnable()
        {
            public void run() {
                // Visibility follows commentlistFull, not the list passed in, so the no-comments
                // text shows only when the whole feed is empty or not yet loaded.
                findViewById(R.id.noCommentsText).setVisibility((commentlistFull == null || commentlistFull.size() == 0) ? View.VISIBLE : View.GONE);
                listView.setVisibility((commentlistFull == null || commentlistFull.size() == 0) ? View.GONE : View.VISIBLE);
            }
        });
    }

    protected View getEmptyListView(String errorMessage) 
    {
        // Returns no empty view; an empty feed is shown instead by the no-comments text set in
        // onListLoaded.
        return null;
    }

    protected void listViewConfig(ListView listView) 
    {
        // detail is kept because a successful post increases its comment count.
        detail = getActivityDetail();
        listView.addHeaderView(setupCommentHeader((BriteMexActivity)getActivity(), detail));
        // Must come after setupCommentHeader, which sets the static numComments to this header's
        // count view.
        headerNumComments = numComments;

        viewPreviousComments = this.findViewById(R.id.previousCommentsPanel);
        viewPreviousComments.setOnClickListener(this);

        // Loading footer shown while comments load; loadList hides and removes it.
        footerView = getLayoutInflater().inflate(R.layout.footer_loading, null);
        listView.addFooterView(footerView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        editCommentText = (EditText)this.findViewById(R.id.editCommentText);
        btnPostComment = this.findViewById(R.id.btnPostComment);
        // Subclasses that disallow posting get the input area hidden; the button listener is still
        // attached.
        this.findViewById(R.id.commentLayout).setVisibility(allowPostComment() ? View.VISIBLE : View.GONE);
        btnPostComment.setOnClickListener(this);

        return view;
    }

    protected void onListClick(Comment item, int pos) 
    {
        // no op
    }

    protected int getLayoutID()
    {
        return R.layout.comment_list_fragment;
    }

    protected int getListID()
    {
        return android.R.id.list;
    }

    protected int getListItemLayoutID()
    {
        return R.layout.comment_item;
    }

    protected void setupListItem(View convertView, Comment list_item, int position) 
    {
        setupCommentView((BriteMexActivity)getActivity(), convertView, list_item);
    }

    /**
     * Builds a standalone header from the detail's counts; the previous-comments panel shows only
     * above three comments, matching the three shown by default.
     */
    public static View setupCommentHeader(final BriteMexActivity ctx, IActivityDetail detail)
    {
        View commentHeader = ctx.getLayoutInflater().inflate(R.layout.comment_header, null);
        TextView numEncouragers = (TextView)commentHeader.findViewById(R.id.numEncouragers);
        numComments = (TextView)commentHeader.findViewById(R.id.numComments);
        numEncouragers.setText(HelperFunctions.getEncouragementString(ctx, detail));
        numComments.setText(HelperFunctions.getCommentsString(ctx, detail.getCommentsCount()));
        commentHeader.findViewById(R.id.previousCommentsPanel).setVisibility(detail.getCommentsCount() > 3 ? View.VISIBLE : View.GONE);
        commentHeader.findViewById(R.id.encouragePanel).setVisibility(View.VISIBLE);
        return commentHeader;
    }

    public static void setupCommentView(final BriteMexActivity ctx, View convertView, final Comment comment)
    {
        View panelRoot = convertView.findViewById(R.id.panelRoot);
        TextView textComment = (TextView)panelRoot.findViewById(R.id.textComment);
        TextView textUsername = (TextView)panelRoot.findViewById(R.id.textUsername);
        TextView textFooter = (TextView)panelRoot.findViewById(R.id.textFooter);
        final TextView textEncouragementCount = (TextView)panelRoot.findViewById(R.id.textEncouragementCount);
        final TextView textEncouragement = (TextView)panelRoot.findViewById(R.id.textEncouragement);
        final ImageView imgEncouragement = (ImageView)panelRoot.findViewById(R.id.imgEncouragement);
        ImageFrame imageFrame = (ImageFrame)panelRoot.findViewById(R.id.img);
        View encouragementLayout = panelRoot.findViewById(R.id.encouragementLayout);

        logger.debug("Comment View: " + comment.canEncourage() + " " + comment.getEncouragmentCount());

        // The user's own comments hide the encourage label, and the click handler also refuses to
        // encourage them.
        if(UserAction.get().userIsSelf(comment.getUsername()))
        {
            textEncouragement.setVisibility(View.GONE);
        }
        else
        {
            textEncouragement.setVisibility(View.VISIBLE);
        }

        // The icon is "on" when canEncourage is false, meaning this comment has already been
        // encouraged.
        imgEncouragement.setImageResource(comment.canEncourage() == false ? R.drawable.actions_encourage_on :R.drawable.actions_encourage_off);

        textComment.setText(comment.getContent());
        textUsername.setText(comment.getUserShortName());
        textFooter.setText(comment.getFooter());
        textEncouragement.setText(comment.canEncourage() == false ? R.string.comments_encouraged : R.string.comments_encourage);
        textEncouragementCount.setText("" + comment.getEncouragmentCount());
        imageFrame.setUrl(comment.getImage());

        encouragementLayout.setOnClickListener(new View.OnClickListener() 
        {

            public void onClick(View view) 
            {
                if(UserAction.get().userIsSelf(comment.getUsername()))
                {
                    logger.debug("User is self, cant encourage");
                }
                else if(!comment.canEncourage())
                {
                    logger.debug("Already encouraged");
                }
                else
                {
                    // The view is updated before the request as if it will succeed, showing the
                    // stored count plus one; onError restores it.
                    imgEncouragement.setImageResource(R.drawable.actions_encourage_on);
                    textEncouragement.setText(ctx.getString(R.string.comments_encouraged));
                    textEncouragementCount.setText("" +(comment.getEncouragmentCount() + 1));
                    UserAction.get().encourageActivity(ctx, comment.getLinks().getEncouragementURL(), new Callback<String>(ctx)
                    {
                        @Override
                        protected void onSuccess(String result) 
                        {
                            logger.debug("Encourge successful");
                            // Marks the comment so later taps stop at the already-encouraged
                            // branch; the stored count is left unchanged.
                            comment.setCanEncourage(false);
                        }

                        @Override
                        public void onError(Throwable e) 
                        {
                            logger.debug("Encourge fail " + e.getMessage());
                            // A message containing "already" keeps the optimistic state; any other
                            // failure, including one with no message, restores the icon, label and
                            // count and alerts the user.
                            if(e.getMessage() == null || !e.getMessage().contains("already"))
                            {
                                imgEncouragement.setImageResource(R.drawable.actions_encourage_off);
                                textEncouragement.setText(ctx.getString(R.string.comments_encourage));
                                textEncouragementCount.setText("" + comment.getEncouragmentCount());
                                ctx.croutonAlert(ctx.getString(R.string.comments_could_not_encourage));
                            }
                        }
                    }); 
                }
            }

        });

        // Both the avatar and the username open the author's profile.
        imageFrame.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                Intent intent = ProfileActivity.createLink(ctx, comment.getUsername());
                ctx.startActivity(intent);
            }
        });
        textUsername.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                Intent intent = ProfileActivity.createLink(ctx, comment.getUsername());
                ctx.startActivity(intent);
            }
        });
    }

    public abstract boolean allowPostComment();

    /**
     * When true, the first load shows every comment and hides the previous-comments panel.
     */
    public abstract boolean showAllComments();

    public abstract String getCommentFeedURL();

    public abstract ActivityDetail getActivityDetail();

    public abstract String getCommentPostURL();

    public void onClick(View v) 
    {
        switch(v.getId())
        {
        case R.id.previousCommentsPanel:
        {
            // load in full comment list
            showFullComments = true;
            // If the cache is already filled, this shows the full list at once; if the fetch is
            // still running, the flag makes onSuccess choose the full list.
            loadList();
            viewPreviousComments.setVisibility(View.GONE);
            break;
        }

        case R.id.btnPostComment:
        {
            final String comment = editCommentText.getText().toString();
            // Only an exactly empty string is refused; text made only of spaces is still posted.
            if(comment.isEmpty())
            {
                ((BriteMexActivity)getCtx()).croutonAlert(R.string.comments_cannot_be_blank);
            }
            else
            {
                // post comment
                btnPostComment.setEnabled(false);
                // Input stays disabled until onFinish re-enables it, so no second post can start
                // while the request runs.
                editCommentText.setEnabled(false);	

                InputMethodManager inputManager = (InputMethodManager)
                getCtx().getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.hideSoftInputFromWindow(
                        getCtx().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                UserAction.get().commentActivity(getCtx(), getCommentPostURL(), comment, new Callback<String>(
                        getCtx()) 
                        {

                    @Override
                    protected void onSuccess(String result) 
                    {

                        Gson gson = new Gson();
                        // The server reply is parsed as the new Comment; the list picks it up in
                        // the next loadList.
                        commentToAdd = gson.fromJson(result, Comment.class);
                        logger.debug("Comment info: " + commentToAdd.getContent() + " " 
                                + commentToAdd.canEncourage() + " " + commentToAdd.getEncouragmentCount());
                        editCommentText.setText("");
                        
                        // The listener runs before loadList appends the new comment, so the
                        // new comment is added to the size: with 4 comments loaded, it receives 5.
                        final int totalComments = (commentlistFull != null ? commentlistFull.size() : detail.getCommentsCount()) + 1;
                        // The listener call and the reload run in that order on a new thread, so
                        // the listener gets commentToAdd before loadList appends it and clears the
                        // field.
                        new Thread(new Runnable()
                        {

                            public void run() 
                            {
                                try
                                {
                                    logger.debug("Calling onComment Listener comment is null?" + (commentToAdd == null));
                                    if(onCommentListener != null)
                                    {
                                        onCommentListener.onComment(commentToAdd, totalComments);
                                    }
                                    else
                                    {
                                        logger.debug("Comment listener is null");
                                    }
                                    loadList();
                                }
                                catch(Exception e)
                                {
                                    logger.error("Exception", e);
                                }
                            } 
                        }).start();

                        // Updates the count kept on detail and shown in this fragment's header,
                        // apart from the list reload.
                        detail.setCommentCount(detail.getCommentsCount() + 1);
                        headerNumComments.setText(HelperFunctions.getCommentsString(getActivity(), detail.getCommentsCount()));
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // Skips the alert when the fragment no longer has a context.
                        if(getCtx() != null)
                        {
                            ((BriteMexActivity)getCtx()).croutonAlert(R.string.comments_could_not_post);
                        }
                    }

                    @Override
                    public void onFinish()
                    {
                        // Runs after both success and failure, so the input is always re-enabled.
                        editCommentText.setEnabled(true);
                        btnPostComment.setEnabled(true);
                    }

                        });
            }
            break;
        }
        }

    }

}
