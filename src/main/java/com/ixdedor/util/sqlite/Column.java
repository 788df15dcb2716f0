package com.ixdedor.util.sqlite;

/**
 * A table column: its name, SQL type and whether it is NOT NULL.
 */
public class Column {
	private final String name;
	private final String type;
	private final boolean notNull;

	public Column(String name, String type, boolean notNull) {
		this.name = name;
		this.type = type;
		this.notNull = notNull;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isNotNull() {
		return notNull;
	}
}
