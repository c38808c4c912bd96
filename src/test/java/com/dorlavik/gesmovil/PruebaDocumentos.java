package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.view.KeyEvent;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The steps a user takes through the document screens, shared by the document tests. */
public abstract class PruebaDocumentos extends PruebaApp {
    /** Client 101 (BAR LA PLAZA), supplier 201 (BEBISUR) and creditor 202 (TRANSRAP) of demo.sql. */
    protected static final String PLAZA = "PLAZA", BEBISUR = "BEBIDAS", TRANSRAP = "TRANSPORTES";

    /** A launcher tile (Ventas, Compras, Mesas) -> the document list it opens. */
    protected static ActivityBusDocumento lista(Activity inicio, int tile) {
        inicio.findViewById(tile).performClick();
        ActivityBusDocumento bus = siguiente(inicio, ActivityBusDocumento.class);
        // The list screen fills itself in the background, so its tasks must end before rows are
        // read.
        esperar();
        return bus;
    }

    /** The screen the activity started for a result; devolver() hands the result back. */
    protected static <T extends Activity> T hija(Activity desde, Class<T> clase) {
        // Peeking leaves the intent in place for siguiente to take.
        ShadowActivity.IntentForResult i = shadowOf(desde).peekNextStartedActivityForResult();
        assertNotNull("no abrió ninguna pantalla", i);
        return siguiente(desde, clase);
    }

    /** The result a finished screen set, handed to the screen that started it (request code of its intent). */
    protected static void devolver(Activity desde, Activity hija) {
        // Robolectric finds the request code from the intent the child was started with, so the
        // child's own intent must be passed back.
        shadowOf(desde).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
        esperar();
    }

    /** Taps row pos of a list or grid. */
    protected static void tocarFila(AdapterView<?> lista, int pos) {
        // A new row view is built only to stand as the clicked view; the id comes from the
        // adapter.
        lista.performItemClick(lista.getAdapter().getView(pos, null, lista), pos, lista.getAdapter().getItemId(pos));
        esperar();
    }

    /** Text of view id in row pos of a list or grid. */
    protected static String textoFila(AdapterView<?> lista, int pos, int id) {
        return ((TextView) lista.getAdapter().getView(pos, null, lista).findViewById(id)).getText().toString();
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String texto(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The last dialog shown that holds view id. */
    protected static Dialog dialogoCon(int id) {
        java.util.List<Dialog> ds = ShadowDialog.getShownDialogs();
        // Unlike vistaDialogo, this also finds dialogs already dismissed.
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).findViewById(id) != null) return ds.get(i);
        throw new AssertionError("ningún diálogo con esa vista");
    }

    protected static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void teclearDialogo(Dialog d, int id, String texto) {
        ((EditText) d.findViewById(id)).setText(texto);
    }

    protected static void pulsar(Dialog d, int id) {
        d.findViewById(id).performClick();
        esperar();
    }

    /** List -> class chosen in the spinner -> "Alta" -> the new document screen. */
    protected static ActivityDocumento nuevo(ActivityBusDocumento bus, int posClase) {
        ((Spinner) bus.findViewById(R.id.SpiBusDoc)).setSelection(posClase);
        pulsar(bus, R.id.BtnBusDoc_alta);
        return siguiente(bus, ActivityDocumento.class);
    }

    /** The client, supplier or creditor picker the document opened: filter, search, first row, back. */
    protected static void elegirParte(ActivityDocumento doc, String filtro) {
        Activity picker;
        int lista;
        // The started screen decides the picker: ActivityBusCli for clients, ActivityBusProv
        // otherwise.
        if (shadowOf(doc).peekNextStartedActivity().getComponent().getClassName().equals(ActivityBusCli.class.getName())) {
            picker = hija(doc, ActivityBusCli.class);
            teclear(picker, R.id.EtxtBusCli_filtro, filtro);
            pulsar(picker, R.id.BtnBusCli_buscar);
            lista = R.id.LstBusCli;
        } else {
            picker = hija(doc, ActivityBusProv.class);
            teclear(picker, R.id.EtxtBusProv_filtro, filtro);
            pulsar(picker, R.id.BtnBusProv_buscar);
            lista = R.id.LstBusProv;
        }
        // Always the first row, so the filter must put the wanted party first.
        tocarFila((ListView) picker.findViewById(lista), 0);
        devolver(doc, picker);
    }

    /** "Alta" while editing -> article panel -> search -> tap the article with that code -> its line dialog. */
    protected static Dialog articulo(ActivityDocumento doc, String codigo) {
        if (doc.findViewById(R.id.LayDoc_panelArt).getVisibility() != View.VISIBLE) pulsar(doc, R.id.BtnDoc_alta);
        pulsar(doc, R.id.BtnBusArt_buscar);
        AdapterView<?> grid = doc.findViewById(R.id.GridBusArt);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The first row whose code equals the text or whose name starts with it is chosen.
            if (codigo.equals(textoFila(grid, i, R.id.LblItemBusArt2_codigo))
                    || textoFila(grid, i, R.id.LblItemBusArt2_nombre).startsWith(codigo)) {
                tocarFila(grid, i);
                // The line dialog is picked out by its quantity field.
                return dialogoCon(R.id.EdtLineadoc_cantidad);
            }
        }
        throw new AssertionError("no aparece el artículo " + codigo);
    }

    /** Adds an article line with the quantity typed, accepting the price the dialog offers. */
    protected static Dialog linea(ActivityDocumento doc, String codigo, String cantidad) {
        Dialog d = articulo(doc, codigo);
        teclearDialogo(d, R.id.EdtLineadoc_cantidad, cantidad);
        pulsar(d, R.id.BtnLineadoc_pos);
        return d;
    }

    /** Back: leaves the article panel. */
    protected static void cerrarPanel(ActivityDocumento doc) {
        if (doc.findViewById(R.id.LayDoc_panelArt).getVisibility() == View.VISIBLE) {
            // Back is sent only while the panel shows; otherwise nothing is done.
            doc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Leaves the article panel and saves. */
    protected static void guardar(ActivityDocumento doc) {
        cerrarPanel(doc);
        pulsar(doc, R.id.BtnDoc_guardar);
    }

    /** A new document of the list's class for the party, one article line, saved. */
    protected static ActivityDocumento crear(ActivityBusDocumento bus, int posClase, String parte, String codigo, String cantidad) {
        ActivityDocumento doc = nuevo(bus, posClase);
        elegirParte(doc, parte);
        linea(doc, codigo, cantidad);
        guardar(doc);
        return doc;
    }

    /** As crear, with the document number typed before saving. */
    protected static ActivityDocumento crear(ActivityBusDocumento bus, int posClase, String parte, String codigo,
            String cantidad, String numero) {
        ActivityDocumento doc = nuevo(bus, posClase);
        elegirParte(doc, parte);
        linea(doc, codigo, cantidad);
        cerrarPanel(doc);
        teclear(doc, R.id.EdtDoc_cabnum, numero);
        pulsar(doc, R.id.BtnDoc_guardar);
        return doc;
    }

    /** The payments screen the document opened: edit, a cash payment of the amount it offers, save. */
    protected static ActivityPagos pagarEnMetalico(Activity doc) {
        ActivityPagos pagos = hija(doc, ActivityPagos.class);
        pulsar(pagos, R.id.BtnPagos_editar);
        pulsar(pagos, R.id.BtnPagos_alta);
        elegir(0);                                           // Metálico
        pulsar(dialogo(), R.id.BtnLineapag_pos);
        pulsar(pagos, R.id.BtnPagos_guardar);
        return pagos;
    }

    /** Taps item pos of the list dialog (AlertDialog) shown last. */
    protected static void elegir(int pos) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pos);
        esperar();
    }

    /** The message of the app.Mensaje / Dialogo shown last. */
    protected static String mensaje() {
        return textoDialogo(R.id.LblDialogo_msg);
    }

    /** Stores a document with lines {id_articulo, descripcion, cantidad, neto, iva} as an earlier upload left it. */
    protected int documentoStore(int clase, int destino, int numero, String fecha, Object[]... lineas) throws Exception {
        // ano comes from the first four characters of fecha, which must be yyyy-mm-dd or
        // Date.valueOf throws; company 1, origin 1, agent 10 and series '1' are fixed.
        int id = servidor.ejecutar("insert into documentos (empresa, ano, id_clase_documento, id_entidad_origen, "
                + "id_entidad_destino, id_agente, serie, numero, fecha) values (1, ?, ?, 1, ?, 10, '1', ?, ?)",
                Integer.parseInt(fecha.substring(0, 4)), clase, destino, numero, java.sql.Date.valueOf(fecha));
        // orden_en_doc counts from 0 in the order the lines are given.
        int orden = 0;
        for (Object[] l : lineas) {
            // importe = cantidad × neto, e.g. 3 × 2.5 = 7.5.
            double importe = ((Number) l[2]).doubleValue() * ((Number) l[3]).doubleValue();
            servidor.ejecutar("insert into lineasdoc (id_documento, id_clasedoc, empresa, orden_en_doc, id_articulo, "
                    + "tipo_item, descripcion, bruto, dto_euro, dto1, dto2, neto, cantidad, importe, iva) "
                    + "values (?, ?, 1, ?, ?, ?, ?, ?, 0, 0, 0, ?, ?, ?, ?)", id, clase, orden++, l[0],
                    l[0] == null ? 2 : 0, l[1], l[3], l[3], l[2], importe, l[4]);
        }
        return id;
    }

    /** Launcher -> Opciones -> "Subir cambios". */
    protected static void subir(Activity inicio) {
        inicio.findViewById(R.id.LayPrincipal_opciones).performClick();
        ActivityOpciones opciones = siguiente(inicio, ActivityOpciones.class);
        pulsar(opciones, R.id.TrOpciones_upload);
    }

    /** A single value of the stand-in's store. */
    protected String store(String sql, Object... args) throws Exception {
        Object v = servidor.valor(sql, args);
        return v == null ? null : v.toString();
    }

    protected double numero(String sql, Object... args) throws Exception {
        // Throws a NullPointerException when the query yields nothing or null.
        return ((Number) servidor.valor(sql, args)).doubleValue();
    }
}
