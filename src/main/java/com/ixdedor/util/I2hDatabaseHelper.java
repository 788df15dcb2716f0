/*
 * Base SQLite helper built on ORMLite that manages one table per entry in the subclass's
 * getConfigList. onCreate creates each listed table, and onUpgrade drops them all and recreates
 * them, so a version change discards stored rows. getDb hands out DAOs and, on the first request
 * for each class, attaches an LRU object cache sized from that class's DaoConfig; clearCaches,
 * purge and close empty those caches. QueryHelper wraps common single-row and list queries on a
 * DAO and logs how long each took.
 */
package com.ixdedor.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixdedor.util.android.Cacher;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public abstract class I2hDatabaseHelper extends
		OrmLiteSqliteOpenHelper implements Cacher{

	private static Logger logger = Logger.getLogger(I2hDatabaseHelper.class);
	/**
	 * Classes whose DAO has already had its cache attached, keyed by entity class; created on the
	 * first getDb call.
	 */
	private Hashtable<Class, DaoConfig> configs;
	
	public I2hDatabaseHelper(Context context, String dbName, int dbVersion,
			int rawFileID){
		super(context, dbName, null, dbVersion, rawFileID);
	}
	
	/**
	 * Get a Dao of the given java class type. Returns the dao from the matching config
	 * with the caches setup according to the configs settings.
	 * @param <D> The Dao type extends Dao<T, Integer>
	 * @param <T> The Table type.
	 * @param clazz The table type.
	 * @return The Dao type for the given table type.
	 * @throws SQLException
	 */
	public <D extends Dao<T, Integer>, T> D getDb(Class<T> clazz) throws SQLException{
		D dao = super.getDao(clazz);
		
		//minimize waste, only create the lookup table with max possible size
		DaoConfig[] classes = getConfigList();
		// Capacity is the number of configured classes, since only configured classes are ever
		// stored.
		if(configs == null)
			configs = new Hashtable<Class, DaoConfig>(classes.length);
		
		DaoConfig config = configs.get(clazz);
		
		
		// A class missing from the map has not had its cache set up yet; once it is stored this
		// block is skipped, so the cache is attached once per class for the life of this helper.
		if(config == null){
			//search back to find config
			for(int i=0; i < classes.length; i++){
				if(classes[i].c.equals(clazz)){
					config = classes[i];
					break;
				}
			}
			// A class not listed in getConfigList fails here with a RuntimeException, after its
			// DAO has been fetched but before any cache is set on it.
			if(config == null)
				throw new RuntimeException("Why is there no config for this: " + clazz + "?");
			
			//setup the cache
			dao.setObjectCache(new LruObjectCache(config.cacheSize));

			configs.put(config.c, config);
		}
		
		return dao;
	}
	
	

	/**
	 * Pairs an entity class with the number of objects its DAO's LRU cache holds.
	 */
	public static final class DaoConfig{
		public Class c;
		public int cacheSize;

		public DaoConfig(Class c, int cacheSize) {
			this.c = c;
			this.cacheSize = cacheSize;
		}
	}
	
	
	
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    	try {
    		logger.info("onCreate");
    		DaoConfig[] classes = getConfigList();
    		// Tables are created in the order getConfigList returns them.
    		for(int i=0; i < classes.length; i++){
    			Class ormClass = classes[i].c;
    			TableUtils.createTable(connectionSource, ormClass);
            }
    	}catch (SQLException e) {
			logger.error("Can't create database", e);
			// onCreate cannot declare SQLException, so the failure is rethrown unchecked and stops
			// database creation at the first table that fails.
			throw new RuntimeException(e);
		}
    }
    protected abstract DaoConfig[] getConfigList();

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			logger.info("onUpgrade");
			DaoConfig[] classes = getConfigList();
			for(int i=0; i < classes.length; i++){
				Class ormClass = classes[i].c;
				// The true argument tells ORMLite to ignore errors, so a table that does not exist
				// yet does not stop the upgrade.
				TableUtils.dropTable(connectionSource, ormClass, true);
			}
			onCreate(db, connectionSource); //recreate the dropped tables
		} catch (SQLException e){
			logger.error("Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	public void clearTable(Class dataClass) throws SQLException{
		TableUtils.clearTable(getConnectionSource(), dataClass);
	}
	
	public void clearCaches() {
	    try{
	    	DaoConfig[] classes = getConfigList();
			for(int i=0; i < classes.length; i++){
				Class ormClass = classes[i].c;
				// Only classes in getConfigList are cleared; an SQLException stops the loop and is
				// logged, leaving later caches untouched.
				getDao(ormClass).clearObjectCache();
			}
	    }catch(SQLException e){
	      logger.error(e.getMessage(), e);
	    }
	}
	@Override
	public void close(){
		// Caches are emptied before the connection is closed.
		purge();
		super.close();
	}
	@Override
	public boolean purge() {
		clearCaches();
		// Reports true even when clearCaches hit an SQLException, since that is only logged.
		return true;
	}

	public static class QueryHelper<E, ID>{
		
		public E getByID(ID id, Dao<E, ID> dao) throws SQLException{
			String objName = dao.getDataClass().getName();
			long start = System.currentTimeMillis();
			
			E result = dao.queryForId(id);
			
			long end = System.currentTimeMillis();
			if(logger.isDebug())logger.debug("got row for " + objName + " with id(" + id + ") from db. elapsed: " + (end - start) + "ms");
			return result;
		}
		
		public E getByField(String fieldName, Object fieldValue, Dao<E, ID> dao) throws SQLException{
			String objName = dao.getDataClass().getName();
			long start = System.currentTimeMillis();
			
			QueryBuilder<E, ID> qb = dao.queryBuilder();
			qb.where().eq(fieldName, fieldValue);
			PreparedQuery<E> query = qb.prepare();
			List<E> result = dao.query(query);
			
			long end = System.currentTimeMillis();
			// Zero rows and more than one row both return null, so a caller cannot tell a missing
			// row from a duplicate by the result; duplicates are logged as a warning with the rows
			// found.
			if(result.size() == 0){
				if(logger.isDebug())logger.debug("no " + objName + "." + fieldName + " found matching " + fieldValue);
			}
			else if(result.size() == 1){
				if(logger.isDebug())logger.trace("got " + objName + "." + fieldName + " = " + fieldValue + " from db. elapsed: " + (end - start) + "ms");
				return result.get(0);
			}else{
				logger.warn("Found multiple rows of " + objName + "." + fieldName + " = " + fieldValue + ": " + Printer.print(result));
			}
			return null;
		}
		
		public List<E> getList(String orderBy, boolean asc, Dao<E, ID> dao) throws SQLException{
			return getList(null, null, orderBy, asc, dao);
		}
		
		public List<E> getList(String whereName, Object whereValue, String orderBy, boolean asc, Dao<E, ID> dao) throws SQLException{
			String objName = dao.getDataClass().getName();
			long start = System.currentTimeMillis();
			
			QueryBuilder<E, ID> qb = dao.queryBuilder();
			// A null whereName means no filter; with a name, a null whereValue selects rows where
			// that column is null.
			if(whereName != null){
				if(whereValue == null)
					qb.where().isNull(whereName);
				else
					qb.where().eq(whereName, whereValue);
			}
			// A null orderBy leaves row order to the database, and asc is then ignored.
			if(orderBy != null)
				qb.orderBy(orderBy, asc);

			PreparedQuery<E> query = qb.prepare();
			List<E> result = dao.query(query);
			
			long end = System.currentTimeMillis();
			if(logger.isDebug())logger.debug("got sessions for " + objName + " with size(" + result.size() + ") from db. elapsed: " + (end - start) + "ms");
			return result;
		}
		
		public List<E> getListLike(String whereName, Object whereValue, String orderBy, boolean asc, Dao<E, ID> dao) throws SQLException{
			String objName = dao.getDataClass().getName();
			long start = System.currentTimeMillis();
			
			QueryBuilder<E, ID> qb = dao.queryBuilder();
			// The value is handed to SQL LIKE as given, so any % or _ wildcards must already be in
			// whereValue.
			if(whereName != null){
				if(whereValue == null)
					qb.where().isNull(whereName);
				else
					qb.where().like(whereName, whereValue);
			}
			if(orderBy != null)
				qb.orderBy(orderBy, asc);

			PreparedQuery<E> query = qb.prepare();
			List<E> result = dao.query(query);
			
			long end = System.currentTimeMillis();
			if(logger.isDebug())logger.debug("got sessions for " + objName + " with size(" + result.size() + ") from db. elapsed: " + (end - start) + "ms");
			return result;
		}
	}


	

}
