/*
 * Holds one row, with the number, date, amount, client and status already formatted as text, plus
 * class and document ids.
 */
package com.dorlavik.gesmovil;

public class ItemBusVenta {
	public String Numero;
	public String Fecha;
	public String Importe;
	public String Cliente;
	public String Estado;
	public Integer Clasedoc;
	public Integer Iddoc;
	/**
	 * These two ids are not set by the constructor, so they stay null until assigned.
	 */
	public Integer IddocEnpc=null;
	public Integer IdCliEnpc=null;

	public ItemBusVenta(String pNum,String pFec,String pImp,String pCli,String pEst,Integer pCla,Integer pIddoc) {
		Numero=pNum;
		Fecha=pFec;
		Importe=pImp;
		Cliente=pCli;
		Estado=pEst;
		Clasedoc=pCla;
		Iddoc=pIddoc;
	}

}
