/*
 * Maps the inherited Exercise fields onto the separate gps_exercise_other table.
 */
package com.britemex.dakota.data;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "gps_exercise_other")
public class ExerciseGPSOther extends Exercise
{
}
