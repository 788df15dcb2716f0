/*
 * Broadcast receiver that keeps a wifi flag and a mobile flag and, whenever a broadcast reports a
 * connected network, starts every queued task on its own new thread. The constructor seeds the
 * flags from the active network. onReceive updates them through setConnected, which also calls the
 * subclass's onConnection hook. Tasks are queued with addBumpable under a string id and taken off
 * the queue as they are started.
 */
package com.ixdedor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ConnectivityMonitor extends BroadcastReceiver {

    private static Logger logger = Logger.getLogger("ConnectivityMonitor");

    private boolean connectedWifi = false;
    private boolean connectedMobile = false;


    /**
     * The active network is first recorded by its type: wifi as wifi, any other type as mobile,
     * until a broadcast arrives.
     */
    public ConnectivityMonitor(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // isConnectedOrConnecting lets a network that is still connecting count as up
                // here, while onReceive counts only the CONNECTED state.
                connectedWifi = activeNetwork.isConnectedOrConnecting();
            } else {
                connectedMobile = activeNetwork.isConnectedOrConnecting();
            }
        }
    }


    // basically a runnable that can be bumped. i.e. executed when a network connection is restored
    class Bumpable {

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Bumpable bumpable = (Bumpable) o;

            // Equality and hash use only id, so entries with the same id are equal whatever their
            // runnables; id must be non-null for either method to work.
            return id.equals(bumpable.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        String id;
        Runnable runnable;

        Bumpable(String id, Runnable runnable) {
            this.id = id;
            this.runnable = runnable;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Bumpable");
            sb.append("{id='").append(id).append('\'');
            sb.append(", runnable=").append(runnable);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Pending tasks; onReceive empties it by repeatedly removing the entry at index size() - 1.
     */
    MyList<Bumpable> toBump = new MyList<>();

    public void addBumpable(String id, Runnable runnable) {
        toBump.addUnique(new Bumpable(id, runnable));
    }

    public boolean isConnected() {
        return connectedMobile || connectedWifi;
    }

    public void setConnected(int connectionType, boolean connected) {
        if (connectionType == ConnectivityManager.TYPE_WIFI) {
            this.connectedWifi = connected;
            onConnection(connected, true);
        } else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
            this.connectedMobile = connected;
            onConnection(connected, false);
        } else {
            // Any other type, such as ethernet, updates the mobile flag and reaches onConnection
            // with wifi false.
            logger.warn("not recognising this connectivity type: " + connectionType + ". Assuming mobile...");
            this.connectedMobile = connected;
            onConnection(connected, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                String state = info.getState() + "";

                if ("mobile_supl".equals(info.getTypeName())) {
                    if (logger.isInfo()) {
                        logger.info("ignoring mobile_supl connection type");
                    }
                } else {
                    // Every state other than CONNECTED, including CONNECTING, clears the flag for
                    // that type.
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        logger.info(info.getTypeName() + " is " + state);
                        setConnected(info.getType(), true);
                    } else {
                        logger.warn(info.getTypeName() + " is " + state);
                        setConnected(info.getType(), false);
                    }

                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        // Only a CONNECTED broadcast drains the queue, so tasks added while
                        // offline wait for the next one. Each runs on a fresh thread, so they may
                        // overlap and onReceive does not wait for them.
                        while (toBump.size() > 0) {
                            Bumpable b = toBump.remove(toBump.size() - 1);
                            logger.info("bumping " + b);
                            Thread thread = new Thread(b.runnable);
                            thread.start();
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // Exceptions, including one thrown by onConnection, are logged and not rethrown; one
            // from onConnection skips the drain, leaving queued tasks for a later broadcast.
            logger.error(exc.getMessage(), exc);
        }
    }

    // called when a connection comes up or goes down; wifi tells whether it is a wifi connection
    public abstract void onConnection(boolean connected, boolean wifi);


}
