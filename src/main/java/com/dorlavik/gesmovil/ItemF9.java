/*
 * Holds one row with a date, a document, a quantity and two prices, all null until set.
 */
package com.dorlavik.gesmovil;

public class ItemF9 {
	public String fec=null;
	public String doc=null;
	public Double can=null;
	public Double pvp=null;
	public Double pvpiva=null;

	public ItemF9() {
		
	}
}
