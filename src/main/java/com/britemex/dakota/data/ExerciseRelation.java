/*
 * Stores one link between an exercise id and a parent id in the exercise_relation table.
 */
package com.britemex.dakota.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "exercise_relation")
public class ExerciseRelation
{
	public static final String PARENT = "parent";
	/**
	 * The id is generated by the database, but allowGeneratedIdInsert lets a row that already has
	 * an id be inserted with that value.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	public int id;

	public int getId()
	{
		return id;
	}

	public int getExerciseID()
	{
		return exerciseID;
	}

	public int getParent()
	{
		return parent;
	}

	@DatabaseField
	public int exerciseID;

	@DatabaseField
	public int parent;


	/**
	 * ORMLite needs this no-argument constructor to build rows it reads back.
	 */
	public ExerciseRelation()
	{
	}

	public ExerciseRelation(int parent, int exerciseID)
	{
		this.parent = parent;
		this.exerciseID = exerciseID;
	}
}
