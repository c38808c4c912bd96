package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Area B: article search and card, new article, digitised documents, inventory. */
public class ArticulosTest extends PruebaApp {

    /** Launcher (after setup and download) -> Artículos tile -> the article search. */
    private ActivityBusArt abrirArticulos() {
        ActivityPrincipal inicio = configurarYDescargar();
        inicio.findViewById(R.id.LayPrincipal_articulos).performClick();
        return siguiente(inicio, ActivityBusArt.class);
    }

    /** The text of one view of every row a list or grid shows. */
    private static List<String> filas(Activity a, int lista, int texto) {
        return filas(a.getWindow().getDecorView(), lista, texto);
    }

    private static List<String> filas(View raiz, int lista, int texto) {
        AbsListView l = raiz.findViewById(lista);
        Adapter ad = l.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            r.add(((TextView) ad.getView(i, null, l).findViewById(texto)).getText().toString());
        }
        return r;
    }

    private static void buscar(Activity a, String texto) {
        teclear(a, R.id.EtxtBusArt_filtro, texto);
        pulsar(a, R.id.BtnBusArt_buscar);
    }

    /** Search by description, then tap the only row: the article's card. */
    private ActivityArticulo abrirFicha(String descripcion) {
        ActivityBusArt bus = abrirArticulos();
        buscar(bus, descripcion);
        tocarFila(bus, R.id.GridBusArt, 0);
        return siguiente(bus, ActivityArticulo.class);
    }

    private static void tocarFila(Activity a, int lista, int fila) {
        AbsListView l = a.findViewById(lista);
        l.performItemClick(l.getAdapter().getView(fila, null, l), fila, fila);
        esperar();
    }

    private static List<String> textos(Activity a, int grupo) {
        ViewGroup g = a.findViewById(grupo);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) r.add(((TextView) g.getChildAt(i)).getText().toString());
        return r;
    }

    @Test
    public void buscaPorDescripcionYPorCodigo() {
        ActivityBusArt bus = abrirArticulos();
        buscar(bus, "AGUA");
        assertEquals(List.of("AGUA50"), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));
        pulsar(bus, R.id.BtnBusArt_fil);
        buscar(bus, "CO");
        assertEquals(List.of("COLA33"), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));
    }

    @Test
    public void fichaMuestraPreciosDeTarifaYStockDelServidor() throws Exception {
        // One more box of ACEITE1 counted into the van's stock (warehouse 2) by an uploaded inventory.
        int doc = servidor.ejecutar("insert into documentos (id_clase_documento, id_entidad_destino, fecha, suborden) "
                + "values (40, 2, current_date, 'INVEN_ADDHOY')");
        servidor.ejecutar("insert into lineasdoc (id_documento, id_articulo, cantidad) values (?, 3, 6)", doc);
        ActivityArticulo ficha = abrirFicha("ACEITE");
        assertEquals("ACEITE OLIVA VIRGEN 1L", ((TextView) ficha.findViewById(R.id.LblArticulo_nombre)).getText().toString());
        // Tariff 1: PVP 6.00 less its 10 % line for the article; tariff 2: cost 4.00 plus 50 %.
        assertEquals(List.of("", "PVP", "COSTO + 50%"), textos(ficha, R.id.LayArticulo_tar1));
        assertEquals(List.of("PVP", "5.40", "6.00"), textos(ficha, R.id.LayArticulo_tar2));
        assertEquals(List.of("PVP+IVA", "5.94", "6.60"), textos(ficha, R.id.LayArticulo_tar3));

        pulsar(ficha, R.id.BtnArticulo_stock);
        View stock = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(List.of("SUMA ALMACENES", "1-ALMACEN CENTRAL", "2-FURGONETA"), filas(stock, R.id.LstStock, R.id.LblItemStock_alma));
        assertEquals(List.of("36.00", "30.00", "6.00"), filas(stock, R.id.LstStock, R.id.LblItemStock_sto));
    }
}
