/*
 * An empty public class with no fields, methods or behavior.
 */
package com.britemex.dakota.push;

public class GCBroadcastReceiver {
}
