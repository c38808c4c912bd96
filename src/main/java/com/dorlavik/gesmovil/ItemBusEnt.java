/*
 * Holds a row with an id, a code and a name, set by the caller.
 */
package com.dorlavik.gesmovil;

public class ItemBusEnt {
	public Integer Id;
	public Integer Cod;
	public String Nombre;

	public ItemBusEnt() {
		
	}
}
