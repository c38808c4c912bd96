/*
 * Holds one row that combines document fields (doc, fec, num, impdoc) with line fields (arti,
 * vari, canti, pvp, implin), plus a highlight flag.
 */
package com.dorlavik.gesmovil;

public class ItemExtractoCli {

	public String doc=null;
	public String fec=null;
	public String num=null;
	public Double impdoc=null;
	public String arti=null;
	public String vari=null;
	public Double canti=null;
	public Double pvp=null;
	public Double implin=null;
	public boolean resaltar=false;

	public ItemExtractoCli() {
		
	}
}
