/*
 * Holds one row with date, document and client text, base, tax, irpf and total amounts, and
 * document and client ids, all null until set.
 */
package com.dorlavik.gesmovil;

public class ItemLisFacVentas {
	public String fec=null;
	public String doc=null;
	public String cliente=null;
	public Double base=null;
	public Double imp=null;
	public Double irpf=null;
	public Double total=null;
	public Integer iddoc=null;
	public Integer idcli=null;

	public ItemLisFacVentas() {
		
	}
}
