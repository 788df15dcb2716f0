/*
 * Holds a single mobile string, read through getMobile; nothing in this class sets it.
 */
package com.britemex.dakota.data;

import com.ixdedor.util.Logger;

public class Background {

    private static Logger logger = Logger.getLogger(Background.class);


    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
