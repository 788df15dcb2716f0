package com.ixdedor.util.sqlite;

import com.ixdedor.util.Logger;

/**
 * Identifies an object that can be stored in a SqlTable
 * The only requirement is that this object must have an id. 
 */
public abstract class TableObject
{
  private static Logger logger = Logger.getLogger("TableObject");
	
  /**
   * SqlTable.store treats an ID of 0 or less as not yet stored.
   */
  long id;

  public long getID()
  {
    return id;
  }
  
  public void setId(long id)
  {
    this.id=id;
  }
  
}
