/*
 * Subclass of ConnUtils that adds only a logger of its own.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;

public class ConnUtilsJavaSSL extends ConnUtils {

	private static Logger logger = Logger.getLogger("ConnUtilsJavaSSL");
}
