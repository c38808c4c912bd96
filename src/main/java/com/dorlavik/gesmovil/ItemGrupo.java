/*
 * Immutable row with an id, a parent group id, a display text and an entidad flag, all fixed at
 * construction.
 */
package com.dorlavik.gesmovil;

public class ItemGrupo {
	
	private Integer vId;
	private Integer vIdGrupo;
	private String vTexto;
	private Boolean vEntidad;
	
	/**
	 * The parameter order differs from the field order: the entidad flag comes first and the text
	 * comes last.
	 */
	public ItemGrupo(Boolean pEntidad, Integer pId,Integer pIdGrupo,String pTexto) {
		vIdGrupo = pIdGrupo;
		vId=pId;
		vTexto=pTexto;
		vEntidad=pEntidad;
	}

	public Integer getId() {
		return vId;
	}
	public Integer getIdGrupo() {
		return vIdGrupo;
	}
	public String getTexto() {
		return vTexto;
	}
	public Boolean getEntidad() {
		return vEntidad;
	}
}
