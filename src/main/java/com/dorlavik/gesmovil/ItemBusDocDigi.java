/*
 * Holds one row with a date, an extension, a name and two ids, all null until assigned.
 */
package com.dorlavik.gesmovil;

public class ItemBusDocDigi {	
	public String fec=null;
	public String ext=null;
	public String nom=null;
	public Integer iddoc=null;
	public Integer idpdf=null; 

	public ItemBusDocDigi() {
		
	}
}
