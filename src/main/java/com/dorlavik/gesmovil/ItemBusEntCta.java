/*
 * Holds a row with text fields for date, amount, client, status and note, plus class and document
 * ids.
 */
package com.dorlavik.gesmovil;

public class ItemBusEntCta {
	public String Fecha;
	public String Importe;
	public String Cliente;
	public String Estado;
	public String Nota;
	public Integer Clasedoc;
	public Integer Iddoc;

	public ItemBusEntCta() {
		
	}
}
