/*
 * Drives the article screens under Robolectric and checks each action three ways: on the views, on
 * the server's rows read through servidor, and on the app's local tables read through local. The
 * actions covered are search, the article card with its tariffs and stock, groups, camera photos,
 * creating and editing, digitised documents, inventory, privileges and deletion. Private helpers
 * open the search screen from the launcher, type and tap, read rows straight from list adapters,
 * and feed camera, picker and child-screen results back by hand, so each test is a chain of taps
 * followed by assertions. Tests that need other server data change it before calling
 * abrirArticulos.
 */
package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Article search and card, new article, digitised documents, inventory. */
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

    /**
     * Takes a root view rather than an activity so it also reads lists inside dialogs, such as the
     * stock dialog, whose views are not in the activity's window. Each row is built fresh by
     * getView with no recycled view.
     */
    private static List<String> filas(View raiz, int lista, int texto) {
        AbsListView l = raiz.findViewById(lista);
        Adapter ad = l.getAdapter();
        List<String> r = new ArrayList<>();
        // A missing adapter ends the loop at once and yields an empty list, which is how tests
        // assert that a grid was emptied.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            r.add(((TextView) ad.getView(i, null, l).findViewById(texto)).getText().toString());
        }
        return r;
    }

    /**
     * Dialog counterpart of the activity overload that buscar calls; setText alone is enough,
     * because it runs the field's text watchers just as typing would.
     */
    private static void teclear(Dialog d, int id, String texto) {
        ((TextView) d.findViewById(id)).setText(texto);
    }

    /**
     * Also used on ActivityInventario, whose article panel reuses the same filter and button ids
     * as the search screen.
     */
    private static void buscar(Activity a, String texto) {
        teclear(a, R.id.EtxtBusArt_filtro, texto);
        pulsar(a, R.id.BtnBusArt_buscar);
    }

    /** Search by description, then tap the only row: the article's card. */
    private ActivityArticulo abrirFicha(String descripcion) {
        return abrirFicha(abrirArticulos(), descripcion);
    }

    /**
     * Taking an existing search screen lets a test come back to it later, as the privileges and
     * deletion tests do. Row 0 is tapped, so the description must put the wanted article first in
     * the grid.
     */
    private static ActivityArticulo abrirFicha(ActivityBusArt bus, String descripcion) {
        buscar(bus, descripcion);
        tocarFila(bus, R.id.GridBusArt, 0);
        return siguiente(bus, ActivityArticulo.class);
    }

    private static void tocarFila(Activity a, int lista, int fila) {
        AbsListView l = a.findViewById(lista);
        // The row index is passed as both position and id, so a listener that reads the id also
        // gets the index.
        l.performItemClick(l.getAdapter().getView(fila, null, l), fila, fila);
        esperar();
    }

    /** Hands the result the child screen finished with to the screen that started it. */
    private static void volver(Activity padre, Activity hija) {
        // The child must have called finish; otherwise there is no result to pass on.
        assertTrue(hija.isFinishing());
        // The request intent names the child's class, so Robolectric can match it to the parent's
        // earlier startActivityForResult and call its onActivityResult with the child's result
        // code and data.
        shadowOf(padre).receiveResult(new Intent(padre, hija.getClass()), shadowOf(hija).getResultCode(),
                shadowOf(hija).getResultIntent());
        esperar();
    }

    /** The camera app answers the request the screen made last with a 600x400 picture. */
    private static void fotografiar(Activity a) throws Exception {
        // Takes the most recent for-result start; it must be the image-capture request, or the
        // assertion fails.
        Intent camara = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Bitmap foto = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        foto.eraseColor(Color.RED);
        // The app supplies a file URI as the output, so its path is where the camera app would
        // write, and the JPEG goes there.
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(salida.getPath())) {
            foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Data is null because a capture written to EXTRA_OUTPUT returns no intent; the app has to
        // read the file itself.
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
        esperar();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> textos(Activity a, int grupo) {
        ViewGroup g = a.findViewById(grupo);
        List<String> r = new ArrayList<>();
        // Every child must be a TextView; any other kind of view makes the cast throw.
        for (int i = 0; i < g.getChildCount(); i++) r.add(((TextView) g.getChildAt(i)).getText().toString());
        return r;
    }

    @Test
    public void buscaPorDescripcionYPorCodigo() {
        ActivityBusArt bus = abrirArticulos();
        buscar(bus, "AGUA");
        assertEquals(List.of("AGUA50"), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));
        pulsar(bus, R.id.BtnBusArt_fil);
        // BtnBusArt_fil switches the filter from description to code, and the code field must
        // accept letters, so its input class is plain text.
        assertEquals("Filtro: Código", texto(bus, R.id.LblBusArt_codigo));
        assertEquals(InputType.TYPE_CLASS_TEXT,
                ((EditText) bus.findViewById(R.id.EtxtBusArt_filtro)).getInputType() & InputType.TYPE_MASK_CLASS);
        buscar(bus, "A3"); // in COLA33's code, in no description
        assertEquals(List.of("COLA33"), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));
    }

    @Test
    public void fichaMuestraPreciosDeTarifaYStockDelServidor() throws Exception {
        // One more box of ACEITE1 counted into the van's stock (warehouse 2) by an uploaded inventory.
        int doc = servidor.ejecutar("insert into documentos (id_clase_documento, id_entidad_destino, fecha, suborden) "
                + "values (40, 2, current_date, 'INVEN_ADDHOY')");
        // The line is bound to the id of the inserted header; article 3 is ACEITE1, and 6 is the
        // counted quantity.
        servidor.ejecutar("insert into lineasdoc (id_documento, id_articulo, cantidad) values (?, 3, 6)", doc);
        ActivityArticulo ficha = abrirFicha("ACEITE");
        assertEquals("ACEITE OLIVA VIRGEN 1L", texto(ficha, R.id.LblArticulo_nombre));
        // Tariff 1: PVP 6.00 less its 10 % line for the article; tariff 2: cost 4.00 plus 50 %.
        assertEquals(List.of("", "PVP", "COSTO + 50%"), textos(ficha, R.id.LayArticulo_tar1));
        // Prices traced: 6.00 less 10 % gives 5.40 for tariff 1, and 4.00 plus 50 % gives 6.00 for
        // tariff 2.
        assertEquals(List.of("PVP", "5.40", "6.00"), textos(ficha, R.id.LayArticulo_tar2));
        // The next row adds the article's VAT: 5.40 × 1.10 = 5.94 and 6.00 × 1.10 = 6.60, so
        // ACEITE1 carries 10 %.
        assertEquals(List.of("PVP+IVA", "5.94", "6.60"), textos(ficha, R.id.LayArticulo_tar3));

        pulsar(ficha, R.id.BtnArticulo_stock);
        View stock = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(List.of("SUMA ALMACENES", "1-ALMACEN CENTRAL", "2-FURGONETA"), filas(stock, R.id.LstStock, R.id.LblItemStock_alma));
        // The total row comes first: 36 = 30 in the central warehouse + the 6 counted into the
        // van.
        assertEquals(List.of("36.00", "30.00", "6.00"), filas(stock, R.id.LstStock, R.id.LblItemStock_sto));
    }

    @Test
    public void grupoSeAnadeYSeQuita() throws Exception {
        ActivityArticulo ficha = abrirFicha("ACEITE");
        assertEquals(List.of("ALIMENTACION"), filas(ficha, R.id.LstArticulo_grupos, R.id.LblItemGrupo));

        pulsar(ficha, R.id.BtnArticulo_newgrupo);
        AlertDialog grupos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BEBIDAS | REFRESCOS", shadowOf(grupos).getItems()[0].toString());
        // Choosing the first offered group links ACEITE1 to group 2, on the server and in the
        // list.
        shadowOf(grupos).clickOnItem(0);
        esperar();
        assertEquals(List.of("ALIMENTACION", "BEBIDAS | REFRESCOS"), filas(ficha, R.id.LstArticulo_grupos, R.id.LblItemGrupo));
        assertEquals(1L, servidor.valor("select count(*) from articulos_grupos where id_articulo=3 and id_grupo=2"));

        // Row 1 is the group just added; tapping it opens a confirmation, and its positive button
        // removes the link on both sides.
        tocarFila(ficha, R.id.LstArticulo_grupos, 1);
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertEquals(List.of("ALIMENTACION"), filas(ficha, R.id.LstArticulo_grupos, R.id.LblItemGrupo));
        assertEquals(0L, servidor.valor("select count(*) from articulos_grupos where id_articulo=3 and id_grupo=2"));
        assertEquals("0", local("select count(*) from Articulos_grupos where id_articulo=3 and id_grupo=2"));
    }

    @Test
    public void fotoDeLaCamaraSeGuardaYSeEnvia() throws Exception {
        ActivityArticulo ficha = abrirFicha("COLA");
        pulsar(ficha, R.id.BtnArticulo_foto);
        fotografiar(ficha);

        assertEquals("Foto del artículo COLA33 guardada", textoDialogo(R.id.LblDialogo_msg));
        // The photo is stored as the same Base64 text on the server and locally.
        String enviada = (String) servidor.valor("select cast(foto as varchar) from articulos where id_articulo=1");
        assertEquals(local("select cast(foto as text) from Articulos where id_articulo=1"), enviada);
        byte[] jpeg = Base64.decode(enviada, Base64.DEFAULT);
        Bitmap guardada = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 600x400 capture comes back as 300x200, so the app halves both sides and keeps the
        // aspect ratio before sending.
        assertEquals(300, guardada.getWidth());
        assertEquals(200, guardada.getHeight());
    }

    @Test
    public void altaDeArticuloSeGuardaYSeBusca() throws Exception {
        ActivityBusArt bus = abrirArticulos();
        pulsar(bus, R.id.BtnBusArt_alta);
        // Pressing alta opens an article card, which in turn opens the edit screen straight away;
        // the card then receives the result.
        ActivityArticulo ficha = siguiente(bus, ActivityArticulo.class);
        ActivityArtimod alta = siguiente(ficha, ActivityArtimod.class);
        assertEquals("Alta de artículo", texto(alta, R.id.LblArtimod_tit));
        teclear(alta, R.id.EdtArtimod_descri, "ZUMO NARANJA 1L");
        teclear(alta, R.id.EdtArtimod_cod, "COLA33");
        // Gross cost less 20 % gives the net cost; the price then gives price+VAT (21 %), margin and markup.
        teclear(alta, R.id.EdtArtimod_cosbru, "1.50");
        teclear(alta, R.id.EdtArtimod_cosdto1, "20");
        teclear(alta, R.id.EdtArtimod_pvp, "1.80");
        // Traced: 1.50 less 20 % = 1.2000 net cost; 1.80 × 1.21 = 2.178, shown as 2.18; margin
        // (1.80 − 1.20) / 1.80 = 33.33; markup (1.80 − 1.20) / 1.20 = 50.00.
        assertEquals(List.of("1.2000", "2.18", "33.33", "50.00"), List.of(texto(alta, R.id.EdtArtimod_cosnet),
                texto(alta, R.id.EdtArtimod_pvpiva), texto(alta, R.id.EdtArtimod_dto), texto(alta, R.id.EdtArtimod_ben)));
        pulsar(alta, R.id.BtnArtimod_guardar);
        // COLA33 already exists, so saving is refused, focus goes back to the code field and the
        // server still holds its 3 articles.
        assertEquals("EL CODIGO DE ARTICULO YA EXISTE", textoDialogo(R.id.LblDialogo_msg));
        assertTrue(alta.findViewById(R.id.EdtArtimod_cod).hasFocus());
        assertEquals(3L, servidor.valor("select count(*) from articulos"));

        teclear(alta, R.id.EdtArtimod_cod, "ZUMO1");
        pulsar(alta, R.id.BtnArtimod_guardar);
        // The row must carry exactly the typed and derived values, with 21 % VAT.
        Object id = servidor.valor("select id_articulo from articulos where codigo='ZUMO1' and pvp=1.8 and costo=1.2 "
                + "and costobruto=1.5 and costodto1=20 and iva=21");
        // The local copy holds the id the server assigned.
        assertEquals(id.toString(), local("select id_articulo from Articulos where codigo='ZUMO1' and descripcion='ZUMO NARANJA 1L'"));
        volver(ficha, alta);
        assertEquals("ZUMO NARANJA 1L", texto(ficha, R.id.LblArticulo_nombre));
        assertEquals("1.80", texto(ficha, R.id.LblArticulo_pvp));

        // The search screen is still alive under the card, and a new search finds the created
        // article.
        buscar(bus, "ZUMO");
        assertEquals(List.of("ZUMO1"), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));
    }

    @Test
    public void documentoDigitalSeAnadeRenombraYBorra() throws Exception {
        ActivityArticulo ficha = abrirFicha("ACEITE");
        pulsar(ficha, R.id.BtnArticulo_docdigi);
        ActivityBusDocDigi docs = siguiente(ficha, ActivityBusDocDigi.class);
        assertEquals("ACEITE OLIVA VIRGEN 1L", texto(docs, R.id.LblBusDocDigi_tit));
        assertEquals(List.of("FICHA TECNICA"), filas(docs, R.id.LstBusDocDigi, R.id.LblItemBusDocDigi_nom));

        // A photo: stored by the server, listed, and its dialog opens by itself to be named.
        pulsar(docs, R.id.BtnBusDocDigi_camara);
        fotografiar(docs);
        String hoy = new SimpleDateFormat("dd-MM-yy").format(new Date());
        // Dates show as dd-MM-yy; the new photo dated today is listed above the existing 01-03-24
        // document.
        assertEquals(List.of(hoy, "01-03-24"), filas(docs, R.id.LstBusDocDigi, R.id.LblItemBusDocDigi_fec));
        teclear(ShadowDialog.getLatestDialog(), R.id.EdtDiagDocDigi_descri, "ETIQUETA");
        pulsarDialogo(R.id.BtnDiagDocDigi_pos);
        assertEquals(List.of("ETIQUETA", "FICHA TECNICA"), filas(docs, R.id.LstBusDocDigi, R.id.LblItemBusDocDigi_nom));
        // Ident 3 is ACEITE1's article id; the photo is saved with ext jpg and today's date.
        assertEquals(1L, servidor.valor("select count(*) from docsdigi where ident=3 and tipoenlace=0 and nombre='ETIQUETA' "
                + "and ext='jpg' and fecha=current_date"));

        // Row 0 is ETIQUETA; the document dialog's negative button asks for deletion, and the
        // second dialog confirms it.
        tocarFila(docs, R.id.LstBusDocDigi, 0);
        pulsarDialogo(R.id.BtnDiagDocDigi_neg);
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertEquals(List.of("FICHA TECNICA"), filas(docs, R.id.LstBusDocDigi, R.id.LblItemBusDocDigi_nom));
        // The stored file is deleted along with the entry, leaving only FICHA TECNICA's file.
        assertEquals(1L, servidor.valor("select count(*) from docsdigi_pdf"));

        // Viewing the one left: the server's file is written out and handed to a viewer.
        tocarFila(docs, R.id.LstBusDocDigi, 0);
        pulsarDialogo(R.id.BtnDiagDocDigi_neu);
        Intent ver = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        File archivo = new File(Environment.getExternalStorageDirectory(), "GesMovil/docdigi.txt");
        assertEquals("FICHA TECNICA ACEITE OLIVA 1L\n", new String(Files.readAllBytes(archivo.toPath()), "UTF-8"));

        // A file from the picker, which hands back a content URI: read through it and stored under its name.
        pulsar(docs, R.id.BtnBusDocDigi_archivo);
        Intent elegir = shadowOf(docs).getNextStartedActivityForResult().intent;
        assertEquals("*/*", elegir.getType());
        Uri tarifa = Uri.parse("content://com.android.externalstorage.documents/document/primary:Download/tarifa.pdf");
        // The shadow content resolver serves these bytes for the picked URI, so the app reads the
        // file through the resolver, not through a path.
        shadowOf(docs.getContentResolver()).registerInputStream(tarifa, new ByteArrayInputStream("TARIFA 2024".getBytes("UTF-8")));
        shadowOf(docs).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(tarifa));
        esperar();
        // Name and extension come from the picked document's file name, tarifa.pdf, and the
        // content is stored Base64-encoded.
        String guardado = (String) servidor.valor("select cast(p.archivo as varchar) from docsdigi d join docsdigi_pdf p "
                + "on p.idpdf=d.idpdf where d.ident=3 and d.nombre='tarifa' and d.ext='pdf'");
        assertEquals("TARIFA 2024", new String(Base64.decode(guardado, Base64.DEFAULT), "UTF-8"));
    }

    @Test
    public void inventarioSeGuardaSeSubeYMueveElStock() throws Exception {
        ActivityBusArt bus = abrirArticulos();
        pulsar(bus, R.id.BtnBusArt_inven);
        ActivityInventario inv = siguiente(bus, ActivityInventario.class);
        // BtnInven_alta opens the article panel; picking row 0 there asks for a quantity.
        pulsar(inv, R.id.BtnInven_alta);
        buscar(inv, "COLA");
        tocarFila(inv, R.id.GridBusArt, 0);
        teclear(ShadowDialog.getLatestDialog(), R.id.EdtInven_cantidad, "50");
        pulsarDialogo(R.id.BtnInven_pos);
        // Back closes the panel and leaves the inventory list in view.
        inv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("COLA33"), filas(inv, R.id.LstInven, R.id.LblItemInvenLin_codigo));
        pulsar(inv, R.id.BtnInven_guardar);
        assertTrue(inv.isFinishing());
        // Saving finishes the screen and keeps the count locally as a class-40 document for entity
        // 1, with a line for article 1.
        assertEquals("50", local("select l.cantidad from LineasDoc l join Documentos d on d.id_documento=l.id_documento "
                + "where d.id_clase_documento=40 and d.id_entidad_destino=1 and l.id_articulo=1"));

        // Opened again it holds the saved count; "Fijar hoy" uploads it as the day's stock.
        pulsar(bus, R.id.BtnBusArt_inven);
        inv = siguiente(bus, ActivityInventario.class);
        // The reopened screen loads the saved count from the local tables and shows it with four
        // decimals.
        assertEquals(List.of("50.0000"), filas(inv, R.id.LstInven, R.id.LblItemInvenLin_cantidad));
        pulsar(inv, R.id.BtnInven_fijarhoy);
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertEquals(List.of(), filas(inv, R.id.LstInven, R.id.LblItemInvenLin_codigo));
        // Once uploaded, the local inventory lines are removed and the list is empty.
        assertEquals("0", local("select count(*) from LineasDoc"));

        buscar(bus, "COLA");
        tocarFila(bus, R.id.GridBusArt, 0);
        ActivityArticulo ficha = siguiente(bus, ActivityArticulo.class);
        pulsar(ficha, R.id.BtnArticulo_stock);
        View stock = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Warehouse 1 now holds exactly the counted 50; with warehouse 2's 24, the total is 74.
        assertEquals(List.of("74.00", "50.00", "24.00"), filas(stock, R.id.LstStock, R.id.LblItemStock_sto));
    }

    @Test
    public void filtroPorGrupoVaciaLaListaYBuscaEnElGrupo() {
        ActivityBusArt bus = abrirArticulos();
        buscar(bus, "");
        // An empty filter lists all 3 articles.
        assertEquals(3, filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo).size());
        pulsar(bus, R.id.BtnBusArt_grupos);
        AlertDialog grupos = ShadowAlertDialog.getLatestAlertDialog();
        // Picking a group sets the label and empties the grid; nothing is listed again until the
        // next search.
        shadowOf(grupos).clickOnItem(2);
        esperar();
        assertEquals("REFRESCOS", texto(bus, R.id.LblBusArt_grupo));
        assertEquals(List.of(), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));
        pulsar(bus, R.id.BtnBusArt_buscar);
        // The same empty filter now lists only the 2 articles in REFRESCOS.
        assertEquals(List.of("AGUA50", "COLA33"), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));
    }

    @Test
    public void privilegiosLimitanTarifasYAltas() throws Exception {
        // Tariffs: 5 columns allowed but the company has 2; no right to create articles.
        StringBuilder p = new StringBuilder((String) servidor.valor("select privilegios from empleados where id=1"));
        // These two positions hold the tariff-column count and the right to create articles, which
        // the comment above describes.
        p.setCharAt(19, '5');
        p.setCharAt(40, 'N');
        servidor.ejecutar("update empleados set privilegios=? where id=1", p.toString());
        ActivityBusArt bus = abrirArticulos();
        ActivityArticulo ficha = abrirFicha(bus, "ACEITE");
        // Even with 5 columns allowed, the card shows the same 2 tariff columns as without the
        // restriction, since the company has 2.
        assertEquals(List.of("PVP", "5.40", "6.00"), textos(ficha, R.id.LayArticulo_tar2));
        assertEquals(List.of("ALIMENTACION"), filas(ficha, R.id.LstArticulo_grupos, R.id.LblItemGrupo));
        assertEquals(View.GONE, ficha.findViewById(R.id.BtnArticulo_alta).getVisibility());

        assertFalse(bus.findViewById(R.id.BtnBusArt_alta).isEnabled());
        pulsar(bus, R.id.BtnBusArt_inven);
        ActivityInventario inv = siguiente(bus, ActivityInventario.class);
        // The inventory's article panel disables its own create button as well.
        assertFalse(inv.findViewById(R.id.BtnBusArt_alta).isEnabled());
    }

    @Test
    public void soloAtrasCierraElPanelDeArticulos() {
        ActivityBusArt bus = abrirArticulos();
        pulsar(bus, R.id.BtnBusArt_inven);
        ActivityInventario inv = siguiente(bus, ActivityInventario.class);
        pulsar(inv, R.id.BtnInven_alta);
        // A key other than back leaves the panel open.
        inv.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, inv.findViewById(R.id.LayInven_panelArt).getVisibility());
        inv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, inv.findViewById(R.id.LayInven_panelArt).getVisibility());
    }

    @Test
    public void modificarArticuloCambiaLaFicha() throws Exception {
        ActivityArticulo ficha = abrirFicha("COLA");
        pulsar(ficha, R.id.BtnArticulo_editar);
        ActivityArtimod modi = siguiente(ficha, ActivityArtimod.class);
        assertEquals("Modificando articulo", texto(modi, R.id.LblArtimod_tit));
        // Margin traced: (1.00 − 0.40) / 1.00 = 60.00.
        assertEquals(List.of("COLA33", "1.00", "0.4000", "60.00"), List.of(texto(modi, R.id.EdtArtimod_cod),
                texto(modi, R.id.EdtArtimod_pvp), texto(modi, R.id.EdtArtimod_cosnet), texto(modi, R.id.EdtArtimod_dto)));
        teclear(modi, R.id.EdtArtimod_pvp, "1.20");
        pulsar(modi, R.id.BtnArtimod_guardar);
        assertEquals(1.2, servidor.valor("select pvp from articulos where id_articulo=1"));
        volver(ficha, modi);
        assertEquals("1.20", texto(ficha, R.id.LblArticulo_pvp));
        // Editing updates the local row in place instead of adding a second COLA33.
        assertEquals("1", local("select count(*) from Articulos where codigo='COLA33'"));
    }

    @Test
    public void borrarArticuloUsadoSoloLoMarcaYLaBusquedaLoQuita() throws Exception {
        // A delivery note to BAR LA PLAZA sold COLA33.
        int doc = servidor.ejecutar("insert into documentos (id_clase_documento, id_entidad_origen, id_entidad_destino, "
                + "fecha) values (3, 1, 101, current_date)");
        // Article 1 is COLA33; this sale line is what makes it count as used.
        servidor.ejecutar("insert into lineasdoc (id_documento, id_articulo, cantidad, bruto, dto_euro, dto1, dto2, neto) "
                + "values (?, 1, 2, 1, 0, 0, 0, 1)", doc);
        ActivityBusArt bus = abrirArticulos();
        ActivityArticulo ficha = abrirFicha(bus, "COLA");
        pulsar(ficha, R.id.BtnArticulo_del);
        pulsarDialogo(R.id.BtnDialogo_pos);
        volver(bus, ficha);
        // A used article is only marked deleted, both on the server and locally.
        assertEquals(1, servidor.valor("select borrado from articulos where id_articulo=1"));
        assertEquals("1", local("select borrado from Articulos where id_articulo=1"));
        // Back on the search, the marked article no longer appears under the same COLA filter.
        assertEquals(List.of(), filas(bus, R.id.GridBusArt, R.id.LblItemBusArt2_codigo));

        // One no document uses goes for good.
        ficha = abrirFicha(bus, "AGUA");
        pulsar(ficha, R.id.BtnArticulo_del);
        pulsarDialogo(R.id.BtnDialogo_pos);
        // AGUA50, which no document uses, is removed outright on both sides.
        assertEquals(0L, servidor.valor("select count(*) from articulos where id_articulo=2"));
        assertEquals("0", local("select count(*) from Articulos where id_articulo=2"));
    }
}
