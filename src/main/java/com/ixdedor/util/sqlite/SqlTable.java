/*
 * Maps TableObject subclasses to rows of one SQLite table reached through a SqlDatabase.
 * Subclasses supply the table name, their columns, a ContentValues conversion and a factory that
 * builds an object from the current cursor row. This class adds an autoincrement _id primary key
 * and handles create, lookup, listing, store and delete. Each read first checks that the database
 * is open, and each write also checks that it is not read-only, throwing SQLException otherwise.
 */
package com.ixdedor.util.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixdedor.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles saving and retrieving a list of objects to a sqlite table with the given columns
 * <p/>
 * <b>All subclasses must implement <code>getValues</code>, <code>getColumns</code>,
 * <code>getTableName</code> and <code>createObject</code>.</b>
 *
 * @param <E> the type of object this Table is storing
 */
@SuppressWarnings("unused")
public abstract class SqlTable<E extends TableObject>
{
  private static Logger logger = Logger.getLogger("SqlTable");

  /**
   * Primary key added by getCreateStatement and getAllColumns; listing it again in getColumns
   * would put it twice in the create statement.
   */
  public static final String COLUMN_ID = "_id";

  SqlDatabase db;

  public SqlTable(SqlDatabase db)
  {
    this.db = db;
  }

  /**
   * Fetched on every call rather than cached, so the open and read-only checks see the database's
   * current state.
   */
  SQLiteDatabase getDB()
  {
    return db.getSqLiteDB();
  }

  protected abstract ContentValues getValues(E object);

  protected abstract List<Column> getColumns();

  protected abstract String getTableName();

  public abstract E createObject(Cursor cursor);

  private void checkReadable()
  {
    checkOpen();
  }

  private void checkWritable()
  {
    checkOpen();

    if (getDB().isReadOnly())
    {
      throw new SQLException("Database is not writable!");
    }
  }

  private void checkOpen()
  {

    if (getDB() == null || !getDB().isOpen())
    {
      throw new SQLException("Database is not open!");
    }
  }

  public E getByID(long id)
  {
    checkReadable();
    // The id is concatenated into the selection as a number. For a missing id the cursor has no
    // row, and the result is whatever createObject returns for it; store treats a null result as
    // no existing row.
    Cursor cursor = getDB().query(getTableName(), getAllColumnNames(), COLUMN_ID + " = " + id, null, null, null, null);

    try
    {
      cursor.moveToFirst();

      return createObject(cursor);
    }
    finally
    {
      // Closed even if createObject throws.
      cursor.close();
    }
  }

  public void delete(long id)
  {
    if (logger.isDebug()) logger.debug("deleting object with id "+id);
    checkWritable();
    // An id with no row is not an error; SQLite simply removes nothing.
    getDB().delete(getTableName(), COLUMN_ID + " = " + id, null);
  }

  public void delete(E obj)
  {
    this.delete(obj.getID());
  }

  public long store(E obj)
  {
    if (logger.isDebug()) logger.debug("saving "+obj);

    checkWritable();
    ContentValues values = getValues(obj);
    E saved = null;

    // Ids of 0 or below count as unsaved and are always inserted, letting autoincrement pick the
    // id.
    if (obj.getID() > 0)
    {
      saved = getByID(obj.getID());
    }

    long rowId = 0;

    if (saved != null)
    {
      //update
      values.put(COLUMN_ID, obj.getID());
      if (logger.isDebug()) logger.debug("replacing existing: "+saved);
      if (logger.isDebug()) logger.debug("using db("+getDB()+") table("+getTableName()+") values("+values+")");

      // Including _id makes REPLACE overwrite the existing row instead of adding one; failures
      // throw SQLException.
      rowId = getDB().replaceOrThrow(getTableName(), null, values);
    } else
    {
      //insert
      if (logger.isDebug()) logger.debug("inserting new row");
      // The new row id is returned but not written back into obj, so obj keeps its old id unless
      // the caller sets it.
      rowId = getDB().insertOrThrow(getTableName(), null, values);
    }

    return rowId;
  }

  public List<E> getAll()
  {
    checkReadable();
    List<E> result = new ArrayList<E>();

    Cursor cursor = getDB().query(getTableName(), getAllColumnNames(), null, null, null, null, null);

    // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is skipped
    // and an empty list is returned.
    cursor.moveToFirst();

    while (!cursor.isAfterLast())
    {
      E obj = createObject(cursor);

      result.add(obj);
      cursor.moveToNext();
    }

    cursor.close();

    return result;
  }

  public int numRecords()
  {
    int result = 0;

    try
    {
      // Counts by loading and building every row; any exception is logged and reported as 0.
      result = getAll().size();
    }
    catch (Exception e)
    {
      logger.error(e.getMessage(), e);
    }

    return result;
  }

  String getCreateStatement()
  {
    StringBuilder result = new StringBuilder();

    // For a table named notes with one not-null text column body, this builds: create table notes(
    // _id integer primary key autoincrement, body text not null);
    result.append("create table ");
    result.append(getTableName());
    result.append("( ");
    result.append(COLUMN_ID);
    result.append(" integer primary key autoincrement");

    List<Column> cols = getColumns();

    for (int i = 0; i < cols.size(); i++)
    {
      Column col = cols.get(i);
      result.append(", ");
      result.append(col.getName());
      result.append(" ");
      result.append(col.getType());
      if (col.isNotNull())
      {
        result.append(" not null");
      }
    }

    result.append(");");

    if (logger.isInfo()) logger.info("create statement used: "+result );

    return result.toString();
  }

  protected List<Column> getAllColumns()
  {
    List<Column> all = getColumns();

    // Puts _id first, so index 0 of getAllColumnNames, and of the cursors built from it, is the id
    // column.
    all.add(0, new Column(COLUMN_ID, "integer", true));

    return all;
  }

  protected String[] getAllColumnNames()
  {
    List<Column> cols = getAllColumns();
    String[] result = new String[cols.size()];

    for (int i = 0; i < cols.size(); i++)
    {
      Column column = cols.get(i);
      result[i] = column.getName();
    }

    return result;
  }

}
