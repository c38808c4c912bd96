/*
 * Holds one row with date, document and proveedor text, base, tax, irpf and total amounts, and
 * document and idpro ids, all null until set.
 */
package com.dorlavik.gesmovil;

public class ItemLisFacCompras {
	public String fec=null;
	public String doc=null;
	public String proveedor=null;
	public Double base=null;
	public Double imp=null;
	public Double irpf=null;
	public Double total=null;
	public Integer iddoc=null;
	public Integer idpro=null;

	public ItemLisFacCompras() {
		
	}
}
