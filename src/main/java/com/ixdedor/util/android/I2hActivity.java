/*
 * Base activity with shared helpers. It reports start and stop to the application, and it shows
 * toasts on the UI thread from any thread. Every showError overload goes through one ErrorMsg
 * path: toast, log, optional follow-up action, and application-level logging. It also reads launch
 * arguments from the intent extras with defaults, and creates a Data store per activity on first
 * use. Subclasses such as I2hActivityLoader build on these helpers.
 */
package com.ixdedor.util.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.data.Data;

import java.lang.reflect.Field;

public class I2hActivity extends Activity implements IActivity {

    private static Logger logger = Logger.getLogger("I2hActivity");

    /**
     * Handler() binds to the looper of the constructing thread, normally the UI thread.
     * I2hActivityLoader hides this field with its own h.
     */
    protected Handler h = new Handler();

    Data d;

    public FragmentManager getFragManager() {
        return getFragmentManager();
    }

    public ActionBar getActBar() {
        return super.getActionBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        I2hApplication.get(this).logActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        I2hApplication.get(this).logActivityStop(this);
    }

    public void toast(int strResId){
        String toastString = getString(strResId);
        toast(toastString);
    }

    /**
     * Formats the resource string with params before it is shown, as getString(int, Object...)
     * does.
     */
    public void toast(int strResId, Object... params) {
        String toastString = getString(strResId, params);
        toast(toastString);
    }

    @Override
    public void toast(final CharSequence str) {
        if (logger.isDebug()) {
            logger.debug("Toast: " + str);
        }

        // runOnUiThread runs the block at once when called on the UI thread, and otherwise posts
        // it, so background threads can call toast.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getCtx(), str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void toast(Exception e) {
        if (logger.isDebug()) {
            logger.debug("Toast: " + e);
        }
        if (!GenUtils.isBlank(e.getMessage())){
            toast(e.getMessage());
        } else {
            toast(e.toString());
        }
    }

    @Override
    public I2hActivity getCtx() {
        return this;
    }

    @Override
    public IActivity getiCtx() {
        return this;
    }

    @Override
    public Data getData() {
        if (d == null) {
            d = new Data(getCtx());
        }
        return d;
    }

    /**
     * calls startActivity(new Intent(this, activityClazz));
     * @param activityClazz -  the activity to start.
     */
    public void start(Class<? extends Activity> activityClazz) {
        startActivity(new Intent(this, activityClazz));
    }

    /**
     * finish() after starting the next activity removes this one from the back stack, so Back does
     * not return to it.
     */
    public void startAndFinish(Class<? extends Activity> activityClazz) {
        start(activityClazz);
        finish();
    }

    protected final void startClearTop(Class<? extends Activity> activityClazz) {
        Intent i = new Intent(this, activityClazz);
        // If the target activity is already in the task, the activities above it are closed and
        // the target is brought to the front.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }


    @Override
    public int getScreenWidth() {
        return GenUtils.getScreenWidth(this);
    }


    @Override
    public int getScreenHeight() {
        return GenUtils.getScreenHeight(this);
    }

    @Override
    public void showError(Throwable e){
        showError(ErrorMsg.create(e));
    }

    @Override
    public void showError(String err){
        showError(ErrorMsg.create(err));
    }

    /**
     * Steps run in this order: toast, log, then the ok action runs synchronously on the calling
     * thread, then the application records the error. getMessage is evaluated twice here.
     */
    @Override
    public void showError(ErrorMsg em) {
        toast(em.getMessage());
        logger.error(em.getMessage(), em.getException());
        if (em.getOkAction() != null){
            em.getOkAction().run();
        }
        I2hApplication.getI2hApplication().logException(em);
    }


    @Override
    public LayoutInflater getLayoutInflater(){
       return getWindow().getLayoutInflater();
    }


    /**
     * The extras are null when the intent carries none. Each getArgument method then returns its
     * default: for example, getArgumentInt("page", 1) gives 1.
     */
    public Bundle getArguments() {
        return getIntent().getExtras();
    }

    public String getArgumentString(String key) {
        return getArgumentString(key, null);
    }

    public String getArgumentString(String key, String defValue) {
        Bundle b = getArguments();
        return b != null ? b.getString(key, defValue) : defValue;
    }

    public int getArgumentInt(String key, int defValue) {
        Bundle b = getArguments();
        return b != null ? b.getInt(key, defValue) : defValue;
    }

    public long getArgumentLong(String key, long defValue) {
        Bundle b = getArguments();
        return b != null ? b.getLong(key, defValue) : defValue;
    }

    public boolean getArgumentBool(String key, boolean defValue) {
        Bundle b = getArguments();
        return b != null ? b.getBoolean(key, defValue) : defValue;
    }

    protected void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // When view is null, the token of the activity's content view is used instead.
        imm.hideSoftInputFromWindow((view == null ? findViewById(android.R.id.content) : view).getWindowToken(), 0);
    }

    /**
     * removes permanentMenuKey to force overflow
     */
    protected void initForceOverflow(){
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            // Ignore
        }
    }

}
