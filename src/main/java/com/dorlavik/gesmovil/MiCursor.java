package com.dorlavik.gesmovil;

import android.database.Cursor;

/**
 * Reads columns by name; an unknown column throws IllegalArgumentException.
 */
public class MiCursor {
	private Cursor c;

	public MiCursor(Cursor pc) {
		c = pc;
	}

	public int getInt(String columna) {
		return c.getInt(c.getColumnIndexOrThrow(columna));
	}

	public String getString(String columna) {
		return c.getString(c.getColumnIndexOrThrow(columna));
	}
	
	public double getDouble(String columna) {
		return c.getDouble(c.getColumnIndexOrThrow(columna));
	}
	public byte[] getBlob(String columna) {
		return c.getBlob(c.getColumnIndexOrThrow(columna));
	}

	public int getType(String columna) {
		return c.getType(c.getColumnIndexOrThrow(columna));
	}

	/**
	 * Replaces the wrapped cursor without closing the previous one.
	 */
	public void setCursor(Cursor pc) {
		c = pc;
	}
}
