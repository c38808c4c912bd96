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

	/**
	 * SQLite names a plain column by its declared name (e.g. sobre_costo for SOBRE_COSTO), so the
	 * name is matched without regard to case.
	 */
	private int indice(String columna) {
		String[] nombres = c.getColumnNames();
		for (int i = 0; i < nombres.length; i++) {
			if (nombres[i].equalsIgnoreCase(columna)) return i;
		}
		return c.getColumnIndexOrThrow(columna);
	}

	public int getInt(String columna) {
		return c.getInt(indice(columna));
	}

	public String getString(String columna) {
		return c.getString(indice(columna));
	}
	
	public double getDouble(String columna) {
		return c.getDouble(indice(columna));
	}
	public byte[] getBlob(String columna) {
		return c.getBlob(indice(columna));
	}

	public int getType(String columna) {
		return c.getType(indice(columna));
	}

	/**
	 * Replaces the wrapped cursor without closing the previous one.
	 */
	public void setCursor(Cursor pc) {
		c = pc;
	}
}
