package com.dorlavik.gesmovil;

/**
 * One warehouse stock row, used by DiagStock.
 */
public class ItemStock {
	public String almac=null;
	public Double sto=null;
	public Double dispo=null;

	public ItemStock() {
		
	}
}
