/*
 * Maps the inherited Exercise fields onto the separate gps_exercise_popular table.
 */
package com.britemex.dakota.data;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "gps_exercise_popular")
public class ExerciseGPSPopular extends Exercise
{
}
