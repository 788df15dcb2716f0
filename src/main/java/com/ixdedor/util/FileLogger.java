/*
 * Appends timestamped messages to log files under the application's data directory, writing them
 * on a background thread so callers of log do not wait on disk writes. log queues each message
 * with its target file name, and addLogThread starts a drain thread only when none is running,
 * which the adding flag tracks. The drain thread pulls entries through takePending and writes each
 * with logSync until the queue is empty. The one-argument log targets the name from getTodayLog,
 * so entries go to a new file whenever that name changes.
 */
package com.ixdedor.util;

import com.ixdedor.util.android.I2hApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

public class FileLogger {
	private static Logger logger = Logger.getLogger("FileLogger");
	
	/**
	 * pending and pendingFiles are parallel queues: index i of each belongs to the same entry, so
	 * they are added to and removed from together while holding this object's lock.
	 */
	Vector<String> pending = new Vector<String>();
	private final Vector<String> pendingFiles = new Vector<String>();
	/**
	 * True while a drain thread is running; read and written only under this object's lock.
	 */
	boolean adding = false;
	File logDir = new File(getFilesDir());
	String currentFile;
	
	public FileLogger(){
		if(!logDir.exists()){
			boolean directoryCreated = logDir.mkdirs();
			if(directoryCreated)
				logger.info("Created file log directory: " + logDir);
			else
				logger.warn("Unable to create file log directory: " + logDir);
		}
	}
	public static String getFilesDir(){
		I2hApplication app = I2hApplication.getI2hApplication();
		return app.getAppDataDir() + "/file-log";
	}
	
	
	public void log(String message){
		
		String today = getTodayLog();
		if(currentFile == null || !currentFile.equals(today)){
			currentFile = today;
			if(logger.isDebug())logger.trace("created current file: " + currentFile);
		}
		log(message, currentFile);
	}
	
	public void log(String message, String fileName){
		synchronized(this){
			pending.add(message);
			pendingFiles.add(fileName);
		}
		addLogThread(fileName);
	}
	
	private synchronized String[] takePending(){
		// Clearing adding in the same locked step that finds the queue empty means a message
		// queued afterwards sees adding false and starts a new thread, so it is not left waiting
		// in the queue.
		if(pending.isEmpty()){
			adding = false;
			return null;
		}
		return new String[]{pending.remove(0), pendingFiles.remove(0)};
	}
	
	/**
	 * The drain thread writes each queued message to the file name queued with it.
	 */
	private synchronized void addLogThread(final String fileName){
		if(!adding){
			adding = true;
			new Thread(new Runnable(){
				public void run(){
					boolean drained = false;
					try{
						String[] next;
						while((next = takePending()) != null){
							logSync(next[0], next[1]);
						}
						drained = true;
					}catch(Exception e){
						logger.error(e.getMessage(), e);
					}finally{
						// An exception ends the loop early, so adding is reset here to let the
						// next log call start a fresh thread; on a normal exit takePending has
						// already reset it.
						if(!drained){
							synchronized(FileLogger.this){
								adding = false;
							}
						}
					}
				}
			}).start();
		}else{
			if(logger.isDebug())logger.trace("adding is already true");
		}
	}

	public synchronized void logSync(String message, String fileName){
		if(logger.isDebug())logger.trace("logging string with length " + message.length() + " to " + fileName + " in " + logDir);
		String nm = logDir + "/" + fileName;
		File f = new File(nm);

		String time = new Date().toTime(true, true, ":");
		// Every entry except a file's first starts on a new line, so the file neither begins with
		// a blank line nor runs entries together.
		String s = f.exists() ? "\n" + time + "> " + message : time + "> " + message;
		
		try{
			if(!f.exists()){
				if(logger.isDebug())logger.trace("creating: " + f);
				Boolean created = f.createNewFile();
				if(logger.isDebug())logger.trace("created: " + created);
			}
			FileOutputStream fos = new FileOutputStream(f, true);
			try{
				fos.write(s.getBytes());
			}finally{
				fos.close();
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}
	
	public static String getTodayLog(){
		return "/Log-" + TextUtils.replace(I2hApplication.getI2hApplication().getDeviceName(), " ", "_") + "-" + I2hApplication.getI2hApplication().getPackageName() + "-" + new Date().toFileDate() + ".txt";
	}
	public static File getTodayLogFile(){
		return new File(getFilesDir() + getTodayLog());
	}
}
