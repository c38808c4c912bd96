package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


/** Helpers of the treasury and report tests: store documents, pickers, list rows. */
public abstract class PruebaInformes extends PruebaApp {

    /**
     * Puts a document of company 1 straight into the stand-in's store, with one line per
     * {id_articulo (or null), cantidad, bruto, importe, iva} (the discount is what importe leaves
     * of bruto); returns its id.
     */
    protected int documento(int clase, int origen, int destino, String fecha, int numero, String numdoc,
                            Object[]... lineas) throws Exception {
        // fecha_doc is set only when numdoc is given; fecha is passed as text here.
        int id = servidor.ejecutar("insert into documentos (empresa, ano, id_clase_documento, id_entidad_origen, "
                + "id_entidad_destino, id_agente, serie, numero, fecha, numero_doc, fecha_doc) values "
                + "(1, ?, ?, ?, ?, 10, '1', ?, ?, ?, ?)", Integer.valueOf(fecha.substring(0, 4)), clase, origen, destino,
                numero, fecha, numdoc, numdoc == null ? null : fecha);
        for (Object[] l : lineas) {
            double cantidad = ((Number) l[1]).doubleValue(), bruto = ((Number) l[2]).doubleValue();
            double importe = ((Number) l[3]).doubleValue();
            servidor.ejecutar("insert into lineasdoc (id_documento, id_clasedoc, empresa, id_articulo, tipo_item, "
                    + "cantidad, bruto, dto_euro, dto1, dto2, neto, importe, iva) values (?, ?, 1, ?, ?, ?, ?, 0, ?, 0, ?, ?, ?)",
                    id, clase, l[0], l[0] == null ? 3 : 0, cantidad, bruto, 100 * (1 - importe / (bruto * cantidad)),
                    importe / cantidad, importe, l[4]);
        }
        return id;
    }

    /** Opens the client search the screen started, looks for the text and taps the first client. */
    protected static void elegirCliente(Activity desde, String buscar) {
        ActivityBusCli bus = siguiente(desde, ActivityBusCli.class);
        teclear(bus, R.id.EtxtBusCli_filtro, buscar);
        pulsar(bus, R.id.BtnBusCli_buscar);
        // Always the first client the search returns.
        shadowOf((ListView) bus.findViewById(R.id.LstBusCli)).performItemClick(0);
        devolver(desde, bus);
    }

    /** Hands the result a picker finished with back to the screen that opened it. */
    protected static void devolver(Activity desde, Activity picker) {
        // The request code is found from the picker's own intent, as in PruebaDocumentos.
        shadowOf(desde).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        esperar();
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the given views of a list row. */
    protected static String fila(ListView lista, int posicion, int... ids) {
        View v = lista.getAdapter().getView(posicion, null, lista);
        StringBuilder s = new StringBuilder();
        // Texts are joined with " | ", with none before the first.
        for (int id : ids) s.append(s.length() == 0 ? "" : " | ").append(((TextView) v.findViewById(id)).getText());
        return s.toString();
    }

    /** An amount as the report screens show it. */
    protected static String euros(double v) {
        // Grouping and decimal marks follow the default locale: 1234.5 gives "1,234.50" under an
        // English one.
        return String.format("%,.2f", v);
    }

    protected static void filas(ListView lista, int n) {
        // A list with no adapter yet counts as empty.
        assertEquals(n, lista.getAdapter() == null ? 0 : lista.getAdapter().getCount());
    }
}
