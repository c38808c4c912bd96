/*
 * Holds one row with a code, a description, a quantity and bruto, dto and neto amounts.
 */
package com.dorlavik.gesmovil;

public class ItemLisVentas {
	public String cod=null;
	public String descri=null;
	public Double cant=null;
	public Double bruto=null;
	public Double dto=null;
	public Double neto=null;

	public ItemLisVentas() {
		
	}
}
