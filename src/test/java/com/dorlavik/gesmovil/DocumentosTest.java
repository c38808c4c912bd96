package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;

import java.util.Calendar;

/** Area D: sales and purchase documents from the launcher's Ventas and Compras tiles. */
public class DocumentosTest extends PruebaDocumentos {
    private static final String ANO = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));

    /** D2: a new order for BAR LA PLAZA with a tariff price and a client-condition price. */
    @Test
    public void pedidoNuevoConPreciosDeTarifaYCondicion() throws Exception {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityDocumento doc = nuevo(lista(inicio, R.id.LayPrincipal_ventas), 1);
        elegirParte(doc, PLAZA);
        assertEquals("1-BAR LA PLAZA SL", texto(doc, R.id.EdtDoc_cabcliente));

        Dialog d = articulo(doc, "COLA33");                 // tariff 1: the article's pvp
        assertEquals("1.0", ((android.widget.EditText) d.findViewById(R.id.EdtLineadoc_neto)).getText().toString());
        teclearDialogo(d, R.id.EdtLineadoc_cantidad, "3");
        pulsar(d, R.id.BtnLineadoc_pos);
        linea(doc, "AGUA50", "2");                           // condcli: 0.40 for this client                          // condcli: 0.40 for this client
        guardar(doc);

        assertEquals("1", texto(doc, R.id.EdtDoc_cabnum));
        assertEquals("Total: 4.18", texto(doc, R.id.LblDoc_importe));   // (3 + 0.80) * 1.10
        assertEquals("2", local("select numero from Contadores_doc where id_clase_documento=2"));
        assertEquals("0.4", local("select neto from LineasDoc where descripcion like 'AGUA%'"));

        subir(inicio);
        assertNull(local("select id_documento from Documentos"));
        assertEquals("3.8", store("select base from doc_totales t join documentos d on d.id_documento=t.id_documento "
                + "where d.id_clase_documento=2 and d.numero=1 and d.id_entidad_destino=101"));
        assertEquals("2", store("select numero from contadores where clase=2"));
    }
}
