/*
 * Activity that shows a spinner while subclass data loads, then shows the page. onCreate builds a
 * container holding a content frame and a spinner frame, and onPostCreate starts the first load.
 * loadPage runs initData on a new thread, then posts to the UI thread to inflate the layout once,
 * run initUI and reveal the content. layoutDone and loading are shared between the two threads.
 * onResume starts another load only while no load has completed and none is running.
 */
package com.ixdedor.util.android;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

public abstract class I2hActivityLoader extends I2hActivity {

    private static Logger logger = Logger.getLogger("I2hActivityLoader");

    /**
     * Created in onCreate on the UI thread so that posts from the worker thread run there. It
     * hides the h field of I2hActivity.
     */
    Handler h;
    ViewGroup parentContainer;
    ViewGroup contentFrame;
    View spinnerFrame;

    /**
     * Becomes true only after a successful onPageContentLoaded, and is never reset.
     */
    boolean layoutDone = false;
    /**
     * volatile because the worker thread writes it and the UI thread reads it in onResume.
     */
    volatile boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        h = new Handler();
        // A LinearLayout with both children set to fill the parent. loadPage and
        // onPageContentLoaded keep only one child visible at a time, so the visible one takes the
        // space.
        parentContainer = new LinearLayout(getCtx());
        parentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        setContentView(parentContainer);

        contentFrame = new LinearLayout(getCtx());
        contentFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        if (logger.isDebug()){
            logger.debug("adding content frame...");
        }
        parentContainer.addView(contentFrame);

        // Overridable hook, so a subclass can supply its own progress view.
        spinnerFrame = createSpinnerFrame();
        if (logger.isDebug()){
            logger.debug("adding spinner frame...");
        }

        parentContainer.addView(spinnerFrame);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has fully returned, so code a subclass adds after super.onCreate
        // runs before initData starts.
        loadPage();
    }

    protected boolean needsRefresh(){
        return !layoutDone;
    }

    protected ViewGroup getContentFrame() {
        return contentFrame;
    }

    protected View createSpinnerFrame() {
        LinearLayout l = new LinearLayout(getCtx());
        l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        l.setGravity(Gravity.CENTER);
        ProgressBar prog = new ProgressBar(getCtx());
        prog.setIndeterminate(true);
        l.addView(prog);
        return l;
    }

    protected View getSpinnerFrame() {
        return spinnerFrame;
    }

    protected void cancelProgressBar(){
        getSpinnerFrame().setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needsRefresh stays true until onPageContentLoaded sets layoutDone, so a resume before
        // that starts another load unless one is still running.
        if (needsRefresh() && !loading){
            loadPage();
        }
    }

    protected void loadPage(){
        if (logger.isDebug()){
            logger.debug("setting content frame invisible and showing progress");
        }
        getContentFrame().setVisibility(View.GONE);
        getSpinnerFrame().setVisibility(View.VISIBLE);
        // Set before the thread starts, so an onResume that follows at once does not start a
        // second load.
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (logger.isDebug()) {
                        logger.trace("starting initData");
                    }
                    I2hActivityLoader.this.initData();

                    // View work must happen on the UI thread, so inflation and initUI are posted
                    // to h.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadPageContent();

                            } catch (Exception e) {
                                // Resetting loading while layoutDone stays false lets the next
                                // onResume retry the load.
                                loading = false;
                                cancelProgressBar();
                                showError(e);
                            }
                        }
                    });

                } catch (Exception e){
                    loading = false;
                    // Runs on the worker thread. The toast inside showError posts itself to the UI
                    // thread, and so does the spinner's hiding.
                    h.post(new Runnable() {
                        public void run() {
                            cancelProgressBar();
                        }
                    });
                    showError(e);
                }
            }
        }).start();
    }

    protected void loadPageContent() throws Exception {
        if (logger.isDebug()) {
            logger.trace("inflating layout");
        }
        // Inflates only into an empty frame, so a retry after a failed initUI does not add a
        // second copy of the layout.
        if (getContentFrame().getChildCount() == 0) {
            getLayoutInflater().inflate(getLayoutID(), getContentFrame());

        }
        if (logger.isDebug()) {
            logger.trace("starting initUI");
        }
        initUI();
        onPageContentLoaded();
    }

    /**
     * Called last, on the UI thread. After this, needsRefresh returns false and onResume no longer
     * reloads.
     */
    protected void onPageContentLoaded(){

        if (logger.isDebug()){
            logger.trace("making everything visible");
        }

        if (logger.isDebug()){
            logger.trace("content pane contents: "+ Printer.print(getContentFrame()));
        }
        getContentFrame().setVisibility(View.VISIBLE);
        cancelProgressBar();

        layoutDone = true;
        loading = false;
    }


    @Override
    public void showError(String err) {
        cancelProgressBar();
        super.showError(err);
    }

    /**
     * runs on a background thread
     * @throws Exception
     */
    protected abstract void initData() throws Exception;

    /**
     * Layout resource that loadPageContent inflates into the content frame.
     */
    protected abstract int getLayoutID();

    /**
     * runs on UI thread
     * @throws Exception
     */
    protected abstract void initUI() throws Exception;

}
