/*
 * Shows AlertDialogs through static calls and remembers each open one by its message text so it
 * can be dismissed or shown again later. The public overloads turn resource ids into text with
 * Langs and pass everything down to one private method, which moves to the UI thread and builds
 * the dialog in openDialog. Entries leave the static table through dismiss(message), through the
 * dismiss listener and when the owning activity is destroyed.
 */
package com.ixdedor.util.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;

import java.util.Hashtable;

public class DialogConfirm {
	
	private static Logger logger = Logger.getLogger("DialogConfirm");
	
	public static void showConfirm(Activity ctx, final int message) {
		showConfirm(ctx, Langs.get(ctx, message), (String) null, null, (String) null, (Runnable) null);
	}

	public static void showConfirm(Activity ctx, final int message, final int yesText, final Runnable yesAction) {
		showConfirm(ctx, Langs.get(ctx, message), Langs.get(ctx, yesText), yesAction, (String) null, (Runnable) null);
	}

    public static void showConfirm(Activity ctx, final int message, final int yesText, final Runnable yesAction, boolean cancelable) {
        showConfirm(ctx, Langs.get(ctx, message), Langs.get(ctx, yesText), yesAction, (String) null, (Runnable) null, cancelable);
    }

	public static void showConfirm(Activity ctx, final int message, final int yesText, final Runnable yesAction, final int noText) {
		showConfirm(ctx, Langs.get(ctx, message), Langs.get(ctx, yesText), yesAction, Langs.get(ctx, noText), (Runnable) null);
	}

	public static void showConfirm(Activity ctx, final int message, final int yesText, final Runnable yesAction, final int noText, final Runnable noAction) {
		showConfirm(ctx, Langs.get(ctx, message), Langs.get(ctx, yesText), yesAction, Langs.get(ctx, noText), noAction);
	}

	public static void showConfirm(Activity ctx, final int message, final int yesText, final Runnable yesAction, final int noText, final Runnable noAction, final int neutralText, final Runnable neutralAction) {
		showConfirm(ctx, Langs.get(ctx, message), Langs.get(ctx, yesText), yesAction, Langs.get(ctx, noText), noAction, Langs.get(ctx, neutralText), neutralAction, null);
	}

	public static void showConfirm(Activity ctx, final String message) {
		showConfirm(ctx, message, (String) null, null, (String) null, (Runnable) null);
	}

	public static void showConfirm(Activity ctx, final String message, final String yesText, final Runnable yesAction) {
		showConfirm(ctx, message, yesText, yesAction, null, null);
	}

	public static void showConfirm(Activity ctx, final String message, final String yesText, final Runnable yesAction, final String noText) {
		showConfirm(ctx, message, yesText, yesAction, noText, null);
	}

	public static void showConfirm(Activity ctx, final String message, final String yesText, final Runnable yesAction, final String noText, final Runnable noAction) {
		showConfirm(ctx, message, yesText, yesAction, noText, noAction, null);
	}

	/**
	 * A null cancelable leaves the decision to openDialog, where the default is cancelable unless
	 * a negative button is added.
	 */
	private static void showConfirm(Activity ctx, final String message, final String yesText, final Runnable yesAction, final String noText, final Runnable noAction, final Boolean cancelable){
		showConfirm(ctx, message, yesText, yesAction, noText, noAction, null, null, cancelable);
	}

	private static void showConfirm(final Activity ctx, final String message, final String yesText, final Runnable yesAction, final String noText, final Runnable noAction, final String neutralText, final Runnable neutralAction, final Boolean cancelable) {
		if (logger.isDebug()) logger.trace("showing confirmation dialog...");
		
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (logger.isDebug()) logger.trace("calling showConfirm.run() on activity: "+ctx);
				if (ctx.isFinishing()) logger.warn("couldn't show the dialog since the activity is finishing!");
				else {
					try {
						// On any exception the cached entry for this message is dropped and the
						// dialog is built once more; a second failure is only logged.
						openDialog(ctx, message, yesText, yesAction, noText, noAction, neutralText, neutralAction, cancelable);
					} catch (Exception e) {
						logger.warn(e);
						//ooops, something is wrong with the alert cache so remove the alert and try again 
						try {
							alerts.remove(message);
							openDialog(ctx, message, yesText, yesAction, noText, noAction, neutralText, neutralAction, cancelable);
						} catch (Exception e2) {
							logger.error(e2);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Open alerts keyed by message text alone, so two requests with the same message share one
	 * entry whatever their buttons or actions; the table is static and shared by all activities.
	 */
	private static Hashtable<String, AlertDialog> alerts	= new Hashtable<String, AlertDialog>();

	public static void setUseAlertCache(boolean useAlertCache) {
		DialogConfirm.useAlertCache = useAlertCache;
	}

	/**
	 * When true, openDialog shows again the alert already stored for the same message instead of
	 * building one; when false it always builds a new alert, yet still stores it.
	 */
	private static boolean useAlertCache = true;

	private static void openDialog(final Activity ctx, final String message, final String yesText, final Runnable yesAction, final String noText, final Runnable noAction, final String neutralText, final Runnable neutralAction, final Boolean cancelable) {
		AlertDialog oldAlert = null;
		// With the cache on, a stored alert is reused as it was built, so texts and actions passed
		// in this call are ignored.
		if (useAlertCache) oldAlert = alerts.get(message);
		if (oldAlert != null) {
			logger.warn("showing old alert again...");
			oldAlert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message);
			//By default the dialog is cancelable. 
			builder.setCancelable(true);
			
			if (!GenUtils.isBlank(yesText)) {
				builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The yes handler starts a new thread that queues yesAction on the UI
						// thread and then, from that thread, removes the entry and dismisses the
						// alert.
						new Thread(new Runnable() {
							public void run() {
								if (yesAction != null) ctx.runOnUiThread(yesAction);
								DialogConfirm.dismiss(message);
							}
						}).start();
					}
				});
			} else {
				// Without yes text a plain Ok button is added that only dismisses, so the dialog
				// always has a positive button.
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismiss(message);
					}
				});
			}
			if (!GenUtils.isBlank(noText)) {
   		    //With a negative button the dialog is not cancelable.
			builder.setCancelable(false);
                builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (noAction != null)
                            noAction.run();
                        DialogConfirm.dismiss(message);
                    }
                });
            }
			if (!GenUtils.isBlank(neutralText)) {
				builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (neutralAction != null) neutralAction.run();
						DialogConfirm.dismiss(message);
					}
				});
			}
			
			// An explicit cancelable wins over both defaults: a negative button with cancelable
			// true ends up cancelable, while no negative button and a null cancelable stays
			// cancelable.
			if (cancelable!=null) {
				builder.setCancelable(cancelable);
			}
			final AlertDialog alert = builder.create();
			final Application app = ctx.getApplication();
			// Drops the entry when the showing activity is destroyed while the alert is still
			// open, and unregisters itself so the callback does not outlive that activity.
			final Application.ActivityLifecycleCallbacks destroyWatcher = new Application.ActivityLifecycleCallbacks() {
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
				public void onActivityStarted(Activity activity) {}
				public void onActivityResumed(Activity activity) {}
				public void onActivityPaused(Activity activity) {}
				public void onActivityStopped(Activity activity) {}
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
				public void onActivityDestroyed(Activity activity) {
					if (activity != ctx) return;
					app.unregisterActivityLifecycleCallbacks(this);
					forget(message, alert);
				}
			};
			// Any close, by button, dismiss(message) or cancel, unregisters the destroy watcher
			// and forgets the entry; forget compares identity, so it never removes a newer alert
			// stored for the same message.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					app.unregisterActivityLifecycleCallbacks(destroyWatcher);
					forget(message, alert);
				}
			});
			app.registerActivityLifecycleCallbacks(destroyWatcher);
			
			alert.show();
			// The put comes after show, so if show throws the alert is not stored.
			alerts.put(message, alert);
		}
	}

	/**
	 * Removes the alert for this message and dismisses it. A null message does nothing, and an
	 * unknown message only logs a warning. An alert closed by cancelling, or whose activity is
	 * destroyed, drops its entry as well.
	 */
	public static void dismiss(String message) {
		if (message != null) {
			AlertDialog alert = null;
			if (alerts != null) alert = alerts.remove(message);
			if (alert != null) {
				if (logger.isDebug()) logger.trace("dismissing alert with message '" + message + "'...");
				alert.dismiss();
			} else {
				logger.warn("couldn't find an alert to dismiss with message '" + message + "'...");
			}
		}
	}

	private static void forget(String message, AlertDialog alert) {
		// Locks the table, the same monitor Hashtable methods use, so the check and removal happen
		// as one step against other table calls.
		synchronized (alerts) {
			if (alerts.get(message) == alert) alerts.remove(message);
		}
	}
}
