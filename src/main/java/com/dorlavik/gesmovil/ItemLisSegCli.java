/*
 * Holds one row with cod, nombre, tiempo, fecha and detalle, all null until set.
 */
package com.dorlavik.gesmovil;

public class ItemLisSegCli {
	public String cod=null;
	public String nombre=null;
	public Integer tiempo=null;
	public String fecha=null;
	public String detalle=null;

	public ItemLisSegCli() {
		
	}
}
