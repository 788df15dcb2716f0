package com.britemex.dakota.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One entry of the exercise browse menu: a category, or (as the superclass of Exercise) an
 * exercise. Categories are numbered by TempMenu as it reads the hierarchy; parent 0 is the top
 * level. id and name are package visible because Exercise reads them directly.
 */
@DatabaseTable(tableName = "exercise_menu")
public class ExerciseMenu
{
	@DatabaseField(id = true)
	int id;

	@DatabaseField
	String name;

	@DatabaseField
	int parent;

	public ExerciseMenu()
	{
	}

	public ExerciseMenu(int id, int parent, String name)
	{
		this.id = id;
		this.parent = parent;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getParent()
	{
		return parent;
	}
}
