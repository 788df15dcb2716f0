/*
 * Base Application that holds app-wide services: a connectivity receiver that forwards changes to
 * onConnection, optional Flurry and HockeyApp reporting that a subclass turns on by overriding the
 * key getters, lazily created shared objects (image cache, executor, ConnUtils, action instances)
 * and cached device facts. Objects registered as Cacher are purged together when the system
 * reports low memory. The static logger is set in onCreate, so members that log rely on onCreate
 * having run first. The build-variant checks compare getVariantName with the debug, qa and release
 * names, all of which subclasses can override.
 */
package com.ixdedor.util.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.ixdedor.util.ConnectivityMonitor;
import com.ixdedor.util.Date;
import com.ixdedor.util.FileLogger;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Pair;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.conn.ConnUtils;
import com.ixdedor.util.data.Data;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.data.XY;
import com.ixdedor.util.image.ImageCache;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

abstract public class I2hApplication extends Application
{
	/**
	 * Static and assigned only in onCreate; the thread factory and most methods here log through
	 * it.
	 */
	private static Logger logger;
	/**
	 * Returned as is by getI2hApplication, which I2hBitmapUtil uses to reach the application from
	 * its GL thread.
	 */
	protected static I2hApplication instance;

	/**
	 * Filled on the first getDeviceName call and reused afterwards.
	 */
	String dname;
	/**
	 * Zero means not yet read; getDpi fills it on first success.
	 */
	int dpi;
	/**
	 * Null until setMaxBitmapSize runs or getMaxBitmapDimensions stores its default.
	 */
	XY maxBitmapSize;

	/**
	 * The image cache and each action from getAction are added here; onLowMemory walks it in
	 * insertion order.
	 */
	List<Cacher> cacheObjects = new MyList<Cacher>();
	/**
	 * Created on the first getAction call and keyed by fully qualified class name, so each action
	 * class has one shared instance.
	 */
	Hashtable<String, I2hAction> actions;
	FileLogger fileLogger;
	ConnUtils connUtils;
	private ImageCache imageCache;

	private ConnectivityMonitor connMonitor;

	/**
	 * Static, so every thread from every executor draws from one counter: "New thread #1", "New
	 * thread #2" and so on.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(final Runnable r)
		{
			final String threadName = "New thread #" + mCount.getAndIncrement();
			if (logger.isDebug())
				logger.trace("Creating executor-" + threadName);
			return new Thread(r, threadName);
		}
	};

	/**
	 * Created on the first getExecutor call.
	 */
	private ExecutorService mExecutorService;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned before the monitor setup, because the error path of setupConnectionMonitor logs
		// through it.
		logger = Logger.getLogger("I2hApplication");		

		setupConnectionMonitor(isConnectionMonitorEnabled());		
		printAppMode();
	}

	public void printAppMode()
	{
		try
		{
			// Reads the manifest flags of this app's own package; FLAG_DEBUGGABLE set means a
			// debuggable build.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int mode = packageInfo.applicationInfo.flags;
			if ((mode & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				logger.info("running app in debug mode");
			else
				logger.info("running app in release mode");
		} catch (PackageManager.NameNotFoundException e)
		{
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Override and return false to skip registering the connectivity receiver at startup;
	 * isConnected then always reports true.
	 */
	protected boolean isConnectionMonitorEnabled()
	{
		return true;
	}

	/**
	 * With true, builds a monitor that forwards each change to onConnection and registers it for
	 * CONNECTIVITY_ACTION broadcasts; with false, unregisters the current monitor if there is one,
	 * clears the field and logs any failure.
	 */
	public void setupConnectionMonitor(boolean start)
	{
		if (start)
		{
			connMonitor = new ConnectivityMonitor(this)
			{
				public void onConnection(boolean connected, boolean isWifi)
				{
					I2hApplication.this.onConnection(connected, isWifi);
				}
			};
			registerReceiver(connMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		else
		{
			try
			{
				if (connMonitor != null)
					unregisterReceiver(connMonitor);
				connMonitor = null;
			} catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
	}

	public ConnectivityMonitor getConnMonitor()
	{
		return connMonitor;
	}

	public static I2hApplication get(Context ctx)
	{
		// Throws ClassCastException if the app's Application class does not extend this one.
		return (I2hApplication) ctx.getApplicationContext();
	}
	
	public static I2hApplication getI2hApplication()
	{
		return instance;
	}

	public boolean isConnected()
	{
		// With no monitor registered, the app is treated as online.
		return connMonitor == null ? true : connMonitor.isConnected();
	}

	public void onConnection(boolean connected, boolean isWifi)
	{
		// Do nothing.
	}

	/**
	 * call this when the user is exiting the app, to do any cleanup
	 */
	public void exit()
	{
		// turn connection monitor off
		try 
		{ 
			// Wrapped on its own so a failure while unregistering is logged instead of thrown to
			// the caller.
			setupConnectionMonitor(false); 
		} catch (Exception e) { logger.error(e.getMessage(), e); }
	}

	//=========================== F L U R R Y <START>==============================//
	/**
	 * optionally include a Flurry key to enable usage logging / crash reporting here  
	 */
	public String getFlurryKey()
	{
		return null;
	}

	public boolean isFlurryEnabled()
	{
		// The default key is null, so Flurry stays off until a subclass returns a non-blank key.
		return !GenUtils.isBlank(getFlurryKey());
	}

	//=========================== F L U R R Y <END>==============================//

	//=========================== H O C K E Y <START>==============================//
	/**
	 * Override this method to return a Hockey key (and enable Hockey).
	 */
	public String getHockeyKey()
	{
		return null;
	}

	public boolean isHockeyEnabled()
	{
		return !GenUtils.isBlank(getHockeyKey());
	}

	public CrashManagerListener getCrashManagerListener(Context ctx)
	{
		return null;
	}

	/**
	 * Override this if you want to turn off the hockeyapp functionality to change versions 
	 * (this returns true if isHockeyEnabled() is true)
	 */
	public boolean isHockeyVersionUpdateEnabled()
	{
		return isHockeyEnabled();
	}
	//=========================== H O C K E Y <END>==============================//

	public void logUsername(String username)
	{
		if (isFlurryEnabled())
			FlurryAgent.setUserId(username);
		// The name is persisted under STR_USERNAME whether or not Flurry is on.
		new Data(this).set(STR_USERNAME, username);
	}

	private static final String STR_USERNAME = "I2hUsername";
	public String getUsername()
	{
		// Falls back to "Unknown" when no name has been saved.
		return new Data(this).getString(STR_USERNAME, "Unknown");
	}

	// override as needed for different activities / fragments
	public void logActivityStart(Activity ctx)
	{
		if (isFlurryEnabled())
		{
			FlurryAgent.onStartSession(ctx, getFlurryKey());
		}
	}

	public void logActivityStop(Activity ctx)
	{
		if (isFlurryEnabled())
		{
			FlurryAgent.onEndSession(ctx);
		}
	}

	public final void logEvent(String event)
	{
		if (logger.isDebug())
			logger.debug("logging flurry event(" + event + ") enabled: " + isFlurryEnabled());
		// A null map selects the parameterless Flurry call in the Hashtable overload.
		logEvent(event, (Hashtable<String, String>) null);
	}

	public final void logEvent(String event, Intent intent)
	{
		if (logger.isDebug())
			logger.debug("logging flurry event(" + event + ") enabled: " + isFlurryEnabled());
		if (isFlurryEnabled())
		{
			// The whole intent is flattened by Printer into one "Intent" parameter.
			logEvent(event, "Intent", Printer.print(intent));
		}
	}

	public final void logEvent(String event, String key, String value)
	{
		// Hashtable rejects a null key or value with NullPointerException, and this runs outside
		// any try, so both must be non-null.
		Hashtable<String, String> params = new Hashtable<String, String>(1);
		params.put(key, value);
		logEvent(event, params);
	}

	public final void logEvent(String event, LabelValue[] params)
	{
		Hashtable<String, String> hash = new Hashtable<String, String>(params.length);
		// With duplicate labels, the later value replaces the earlier one.
		for (int i = 0; i < params.length; i++)
		{
			LabelValue param = params[i];
			hash.put(param.getLabel(), param.getValue());
		}
		logEvent(event, hash);
	}

	/**
	 * Every other logEvent overload ends here; Flurry errors are caught and logged, never thrown.
	 */
	public void logEvent(String event, Hashtable<String, String> params)
	{
		if (logger.isDebug())
			logger.debug("logging flurry event(" + event + ") params(" + Printer.print(params) + ") enabled: " + isFlurryEnabled());
		boolean flurryEnabled = isFlurryEnabled();
		try
		{
			if (flurryEnabled)
			{
				if (params == null)
					FlurryAgent.logEvent(event);
				else
					FlurryAgent.logEvent(event, params);
			}
		} catch (Exception e)
		{
			logger.warn(e);
		}
	}

	//==========================LOGGING EXCEPTIONS<START>====================================//
	public void logException(ErrorMsg em)
	{
		// A null message still leaves a trace: a fresh exception whose stack trace points at this
		// call is logged.
		if (em == null)
		{
			try
			{
				throw new Exception("This exception is null!");
			} catch (Exception e)
			{
				logger.warn(e);
			}
		}
		else
		{
			// When the message carries no exception, one is built from its text and attached, so
			// Flurry and Hockey always receive a Throwable.
			if (!em.hasException())
			{
				try
				{
					throw new Exception(em.getMessage());
				}
				catch (Exception e)
				{
					em.with(e);
				}
			}
			Throwable e = em.getException();
			logger.warn("Exception logged: " + em.getDescription(), e);
			if (isFlurryEnabled())
			{
				// Flurry and Hockey each sit in their own try, so a failure in one does not stop
				// the other.
				try
				{
					FlurryAgent.onError(e.toString(), em.getMessage(), e);
				} catch (Exception e2)
				{
					logger.warn(e2);
				}
			}
			if (isHockeyEnabled())
			{
				try
				{
					ExceptionHandler.saveException(e, getCrashManagerListener(this));
				} catch (Exception e2)
				{
					logger.warn("Error saving exception to hockey", e2);
				}
			}
		}
	}

	public final void logException(String errorKind)
	{
		try
		{
			// Wraps the text in an Exception so it passes through the same ErrorMsg path as real
			// errors.
			throw new Exception(errorKind);
		} catch (Exception e)
		{
			logException(e);
		}
	}

	public final void logException(Throwable e)
	{
		logException(ErrorMsg.create(e));
	}

	//==========================LOGGING EXCEPTIONS<END>====================================//

	public String getAppDataDir()
	{
		return getAppDataDirFile().getAbsolutePath();
	}

	public File getAppDataDirFile()
	{
		File path;
		// Below SDK 8 the external app folder is built by hand when storage is mounted; otherwise
		// the internal cache dir is used.
		if (Build.VERSION.SDK_INT < 8)
		{
			// Before 2.2
			String packageName = getPackageName();
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
				path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + packageName);
			else
				path = getCacheDir();
		} else
		{
			// 2.2 or higher (SDK 8)
			path = getExternalFilesDir(null);
			// getExternalFilesDir returns null when external storage is unavailable, so the
			// internal files dir is used instead.
			if (path == null)
				path = getFilesDir();
		}
		return path;
	}

	public void addCacher(Cacher c)
	{
		cacheObjects.add(c);
	}

	@Override
	public void onLowMemory()
	{
		logger.info("received Application-level low memory warning - purging all caches...");
		boolean objectsWereDeleted = false;
		// Every cacher is purged, with no early exit; a collection is requested only if at least
		// one reports that it deleted something.
		for (int i = 0; i < cacheObjects.size(); i++)
		{
			Cacher cacher = cacheObjects.get(i);
			logger.info("purging: " + cacher);
			if (cacher.purge())
			{
				objectsWereDeleted = true;
			}
		}

		if (objectsWereDeleted)
			System.gc();
	}

	public String getVersion(boolean full)
	{
		String versionName;
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
			// For example, versionName "1.2" with versionCode 12 gives "1.2 (12)" when full is
			// true.
			if (full)
				versionName += " (" + pinfo.versionCode + ")";
		} catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// On failure the exception's message is returned in place of a version.
			versionName = e.getMessage();
		}
		return versionName;
	}
	
	public int getVersionCode()
	{
		int versionCode;
		try
		{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// Falls back to 1 when the package info can't be read.
			versionCode = 1;
		}
		return versionCode;
	}

	/**
	 * identifies this combination of app / device
	 */
	public String getDeviceID()
	{
		DeviceUuidFactory f = new DeviceUuidFactory(this);
		return f.getDeviceUuid();
	}

	public ImageCache getImgCache()
	{
		return getImageCache();
	}

	public ImageCache getImageCache()
	{
		// Locks on this; the first call creates the cache in "image-cache" under the app data dir
		// and registers it as a Cacher so onLowMemory purges it, and later calls return the same
		// instance.
		synchronized (this)
		{
			if (imageCache == null)
			{
				synchronized (this)
				{
					if (imageCache == null)
					{
						if (logger.isDebug())
							logger.debug("Creating new ImageCache!");
						imageCache = ImageCache.createImageCache(getAppDataDir() + "/image-cache", this);
						if (logger.isDebug())
							logger.debug("created ImageCache");
						addCacher(imageCache);
						if (logger.isDebug())
							logger.debug("added ImageCache to cachers");
					}
				}
			}
			return imageCache;
		}
	}

	/**
	 * tells you whether the app's image cache has been created yet
	 */
	public boolean isImageCacheCreated()
	{
		// Reads the field without creating the cache.
		return imageCache != null;
	}

	public synchronized ExecutorService getExecutor()
	{
		if (mExecutorService == null)
		{
			// A cached pool reuses idle threads and starts new ones with no upper bound.
			mExecutorService = Executors.newCachedThreadPool(sThreadFactory);
		}
		return mExecutorService;
	}
	
	
	public void run(Runnable r)
	{
		// The Future from submit is discarded, so an exception thrown by r stays inside it and is
		// not logged here.
		getExecutor().submit(r);
	}

	public final synchronized ConnUtils getConnUtils()
	{
		// Created once through the overridable createConnUtils and reused under this object's
		// lock.
		if (connUtils == null)
		{
			if (logger.isDebug())
				logger.debug("connUtils is null, creating a new one...");
			connUtils = createConnUtils();
		}
		return connUtils;
	}

	protected ConnUtils createConnUtils()
	{
		return new ConnUtils();
	}

	public String getDeviceName()
	{
		if (dname == null)
		{
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// The match is case sensitive: manufacturer "Acme" with model "Acme X1" gives "Acme
			// X1", while model "X1" gives the capitalised manufacturer, a space, then "X1".
			if (model.startsWith(manufacturer))
			{
				dname = model;
			}
			else
			{
				dname = TextUtils.capitalise(manufacturer) + " " + model;
			}
		}
		return dname;
	}
	
	public String getAndroidVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public int getDpi()
	{
		try
		{
			// Measured once; a failure is not cached, so the next call tries again.
			if (dpi == 0)
			{
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				dpi = metrics.densityDpi;
			}
			return dpi;
		} catch (Exception e)
		{
			logger.warn("Problem getting DPI - returning 1:1", e);
			// The platform's default density is returned when the display metrics can't be read.
			return DisplayMetrics.DENSITY_DEFAULT;
		}
	}

	public boolean needsMaxBitmapSize()
	{
		// Stays true only until setMaxBitmapSize runs or getMaxBitmapDimensions stores its
		// default.
		return maxBitmapSize == null;
	}

	public void setMaxBitmapSize(Pair<Integer, Integer> maxBitmapSize)
	{
		this.maxBitmapSize = new XY(maxBitmapSize.first, maxBitmapSize.second);
		// Also forwarded to the image cache, creating the cache if needed.
		getImageCache().setMaxBitmapSize(maxBitmapSize);
	}

	public Pair<Integer, Integer> getMaxBitmapSize()
	{
		return new Pair<Integer, Integer>(getMaxBitmapDimensions().getX(), getMaxBitmapDimensions().getY());
	}

	public XY getMaxBitmapDimensions()
	{
		// The 2048 by 2048 default is stored, so after any read needsMaxBitmapSize returns false.
		if (maxBitmapSize == null)
			maxBitmapSize = new XY(2048, 2048);
		return maxBitmapSize;
	}

	@SuppressWarnings("unchecked")
	public <T extends I2hAction> T getAction(Class<T> actionClass)
	{
		String name = actionClass.getName();
		try
		{
			if (actions == null)
				actions = new Hashtable<String, I2hAction>();
			I2hAction action = actions.get(name);
			if (action == null)
			{
				if (logger.isDebug())
					logger.debug("instantiating class: " + name);
				// newInstance needs an accessible no-argument constructor; any failure becomes a
				// RuntimeException naming the class, and the cause is only logged.
				action = actionClass.newInstance();
				actions.put(name, action);
				// Registered so a low-memory warning purges it along with the image cache.
				addCacher(action);
			}
			return (T) action;
		} catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new RuntimeException("Couldn't instantiate " + name);
		}
	}

	/**
	 * clear all cached actions
	 */
	public void purgeActions()
	{
		// Only the map is cleared; old instances stay in cacheObjects, and the next getAction
		// creates and registers a fresh one.
		if (actions != null)
			actions.clear();
	}

	/**
	 * Override this and return false to turn off file logging in this app
	 */
	public boolean isFileLoggerEnabled()
	{
		return true;
	}

	private FileLogger getFileLogger()
	{
		if (fileLogger == null)
			fileLogger = new FileLogger();
		return fileLogger;
	}

	public void logToFile(String msg, Object ctx)
	{
		try
		{
			// log to a file
			if (isFileLoggerEnabled())
			{
				logger.debug("log(gpa): " + msg);
				String clazz = "Unknown";
				// The message is tagged with the caller's class name, or "Unknown" when ctx is
				// null.
				if (ctx != null)
					clazz = ctx.getClass().getName();
				getFileLogger().log(msg + " (" + clazz + ")", getLogFileName());
			}
			else
			{
				logger.debug("skipping log: " + msg);
			}
		} catch (Exception e)
		{
			logger.warn(msg, e);
		}
	}

	public String getLogFileName()
	{
		// One file per device per day: device name with spaces removed, a dash, today's date as
		// yyyy-MM-dd, then ".txt".
		return TextUtils.removeSpaces(getDeviceName()) + "-" + new Date().toString("yyyy-MM-dd", false) + ".txt";
	}

	//======================BUILD-TYPE DETECTION METHODS<START>================================//
	protected String getDebugName()
	{
		return "debug";
	}

	protected String getQaName()
	{
		return "qa";
	}

	protected String getReleaseName()
	{
		return "release";
	}

	/**
	 * this should be implemented to return the name of the build variant, which is then used internally 
	 * by logic like isDebug() and isQa() and isRelease(), and also by isDevelopment().  Once you
	 * know how to get this name in your build system, you can leverage I2hApplication's other variant methods.
	 * @return an empty String, or your variant name, depending on how this method is implemented
	 */
	protected String getVariantName()
	{
		return "";
	}

	private boolean isVariantNamed()
	{
		// A blank variant name logs a warning and makes every variant check return false.
		if (GenUtils.isBlank(getVariantName()))
		{
			logger.warn("To use I2hApplication's build variant methods, you need to override getVariantName() as described the source.");
			return false;
		}
		return true;
	}

	/**
	 * if you override getDebugName() and getVariantName(), this method will be implemented automatically,
	 * otherwise, you'll get a warning message and this will always return false.
	 */
	public boolean isDebug()
	{
		return isVariantNamed() ? getVariantName().equals(getDebugName()) : false;
	}

	/**
	 * if you override getQaName() and getVariantName(), this method will be implemented automatically,
	 * otherwise, you'll get a warning message and this will always return false.
	 */
	public boolean isQa()
	{
		return isVariantNamed() ? getVariantName().equals(getQaName()) : false;
	}

	/**
	 * if you override getReleaseName() and getVariantName(), this method will be implemented automatically.
	 */
	public boolean isRelease()
	{
		return isVariantNamed() ? getVariantName().equals(getReleaseName()) : false;
	}

	/**
	 * returns true if you're in the debug or the qa build variant (i.e. not the release build).
	 */
	public boolean isDevelopment()
	{
		// With a blank variant name both checks run, so the warning is logged twice.
		return isDebug() || isQa();
	}
	//======================BUILD-TYPE DETECTION METHODS<END>================================//
}
