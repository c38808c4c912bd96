/*
 * Holds one row with a date and note text, plus imp and pend amounts.
 */
package com.dorlavik.gesmovil;

public class ItemLisEntCta {
	public String fec;
	public String nota;
	public Double imp;
	public Double pend;

	public ItemLisEntCta() {
		
	}
}
