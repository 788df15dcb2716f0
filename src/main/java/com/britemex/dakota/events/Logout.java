/*
 * An empty object that carries no data; only its type has meaning.
 */
package com.britemex.dakota.events;

public class Logout 
{
	public Logout()
	{
	}
}
