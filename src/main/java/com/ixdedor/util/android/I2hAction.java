/*
 * Base for action classes: gets the context and connection helper from the I2hApplication
 * singleton, and creates one Data store per instance on first use. The defaults report no cached
 * objects to purge and no standard headers.
 */
package com.ixdedor.util.android;

import android.content.Context;

import com.ixdedor.util.Logger;
import com.ixdedor.util.conn.ConnUtils;
import com.ixdedor.util.conn.Headers;
import com.ixdedor.util.data.Data;

public abstract class I2hAction implements Cacher {

    private static transient Logger logger = Logger.getLogger("I2hAction");


    private Data dat;


    public ConnUtils getConnUtils() {
        return I2hApplication.getI2hApplication().getConnUtils();
    }

    public Headers getStandardHeaders() {
        return null;
    }

    @Override
    public boolean purge() {
        return false;
    }

    protected Context getCtx() {
        return I2hApplication.getI2hApplication();
    }


    /**
     * Created on the first call and then reused by this instance, built on the application context
     * rather than on an activity.
     */
    protected Data getData() {
        if (dat == null) {
            dat = new Data(I2hApplication.getI2hApplication());
        }
        return dat;
    }

}
