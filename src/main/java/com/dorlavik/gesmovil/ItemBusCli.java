/*
 * Holds one search row with ids, names, address and phone text, plus a FrameLayout reference, all
 * set by the caller.
 */
package com.dorlavik.gesmovil;

import android.widget.FrameLayout;

public class ItemBusCli {
	public Integer IdCli;
	public Integer CodCli;
	public String Nombre;
	public String NomComer;
	public String Domicilio;
	public String Tlf;
	public FrameLayout fraComer;

	public ItemBusCli() {

	}
}
