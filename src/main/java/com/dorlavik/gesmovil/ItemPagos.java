/*
 * Mutable record for one payment document. It holds origin, agent and destination ids with their
 * names, a class id, a linked id, Calendar dates, amounts, iban, note and number. Its flags
 * default to editable and not modified.
 */
package com.dorlavik.gesmovil;

import java.util.Calendar;

public class ItemPagos {
	public Integer id_doc=null;
	public Integer id_ent_ori;
	public String entori;
	public Integer id_ent_age=null;
	public String entage;
	public Integer id_ent_des;
	public String entdes;
	public Integer id_clase_doc;
	public Integer id_doc_lib;
	public Calendar fecha;
	public Double importe;
	/**
	 * Nullable so that "not set" can be told apart from zero.
	 */
	public Double importe_liberado=null;
	public Calendar fecha_doc;
	public String iban;
	public String nota;
	public String numero_doc;
	/**
	 * Defaults to an empty string rather than null.
	 */
	public String desplaza="";
	public boolean editable=true;
	public boolean modi=false;

}
