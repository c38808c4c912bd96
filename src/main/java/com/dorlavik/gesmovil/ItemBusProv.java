/*
 * Holds a search row with id, code, names, address, phone and the EsProv text.
 */
package com.dorlavik.gesmovil;

public class ItemBusProv {
	public Integer Id;
	public Integer Cod;
	public String Nombre;
	public String NomComer;
	public String Domicilio;
	public String Tlf;
	public String EsProv;

	public ItemBusProv() {
		
	}
}
