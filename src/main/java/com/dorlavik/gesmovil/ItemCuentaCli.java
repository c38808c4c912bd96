/*
 * Holds one row, with a date and document text, five nullable amounts, a document id, and a
 * highlight flag that defaults to false.
 */
package com.dorlavik.gesmovil;

public class ItemCuentaCli {
	
	public String Fecha=null;
	public String Documento=null;
	public Double Vendido=null;
	public Double Cobrado=null;
	public Double Agrupado=null;
	public Double Pendiente=null;
	public Double Devuelto=null;
	public Integer iddoc=null;
	public boolean Resaltar=false;
	/**
	 * The default is an empty string rather than null, so string calls on it do not need a null
	 * check.
	 */
	public String TipoDoc="";

	public ItemCuentaCli() {
		
	}
}
