/*
 * Holds one article search row, with code, name, base price, photo and id, plus a quantity and an
 * optional price override that the caller can change, and a line id that stays null until set.
 */
package com.dorlavik.gesmovil;

import android.content.Context;
import android.graphics.Bitmap;

public class ItemBusArt {
	private String vCodArt;
	private String vNombre;
	private Double vPvp;
	private Bitmap vFoto;
	private Integer IdArt;
	private Integer iddoclin;
	public Double Cantidad;
	/**
	 * A null override means getPvp falls back to vPvp; for example, with vPvp 10.0 and Pvp 8.5,
	 * getPvp returns 8.5.
	 */
	public Double Pvp;
	public Context context;
	public MiAplicacion app;
	
	/**
	 * The context argument is not stored; Cantidad starts at 0.0, and Pvp and iddoclin start as
	 * null.
	 */
	public ItemBusArt(Context context, String pCodart,String pNombre,Double pPvp,Bitmap pfoto,Integer pIdart) {
		Cantidad=0.0;
		Pvp=null;
		vCodArt=pCodart;
		vNombre=pNombre;
		vPvp=pPvp;
		IdArt=pIdart;
		iddoclin=null;
		vFoto=pfoto;
	}
	public String getCodArt() {
		return vCodArt;
	}
	public String getNombre() {
		return vNombre;
	}
	public void setvNombre(String pNombre) {
		vNombre = pNombre;
	}
	public Double getPvp() {
		if (Pvp!=null)
			return Pvp;
		else
		{
			return vPvp;
		}	
	}
	public Bitmap getFoto() {
		return vFoto;
	}
	
	public Integer getIdArt() {
		return IdArt;
	}
	
	public Integer getIddoclin() {
		return iddoclin;
	}
	
	public void setIddoclin (Integer pIddoclin) {
		iddoclin=pIddoclin;
	}
}
