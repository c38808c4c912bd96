/*
 * Robolectric tests drive the document screen through a seeded server store and assert on the
 * widgets, the local database and the store after an upload. Covered here are quantity and serial
 * dialogs, price history, comment and imported order lines, warehouse stock, pre-sale search, PDF
 * printing and mailing, Bluetooth tickets in ESC/POS and CPCL, and waiter mode with its tables.
 * historiaPlaza seeds store documents that the price-history, import and pre-sale tests read back.
 * The Impresora thread captures what the app writes to each socket it opens while a ticket prints.
 */
package com.dorlavik.gesmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;

/** Line tools, pre-sale search, PDF, Bluetooth ticket and waiter mode. */
public class DocumentosLineasTest extends PruebaDocumentos {
    /**
     * The current year is used so that seeded dates and expected messages follow the clock the app
     * also reads.
     */
    private static final int ANO = Calendar.getInstance().get(Calendar.YEAR);

    /** An invoice and an order of BAR LA PLAZA already in the store (earlier uploads). */
    private int[] historiaPlaza() throws Exception {
        // Class 4 for client 101, number 7; each line array holds article id, description,
        // quantity, price and VAT rate.
        int factura = documentoStore(4, 101, 7, ANO + "-01-10", new Object[]{1, "REFRESCO COLA LATA 33CL", 6, 0.95, 10.0});
        // The second line has a null article and zero quantity and price, which makes it a comment
        // line; the import test expects it as the last document line.
        int pedido = documentoStore(2, 101, 3, ANO + "-01-20", new Object[]{2, "AGUA MINERAL 50CL", 12, 0.40, 10.0},
                new Object[]{null, "ENTREGAR POR LA TARDE", 0, 0, 0.0});
        // Callers use the order's id, at index 1, to match the imported line's link.
        return new int[]{factura, pedido};
    }

    /** quantity from measurements (DiagCalcuCant) and a serial number (DiagSerieCadu) on a purchase note. */
    @Test
    public void medidasYNumeroDeSerie() throws Exception {
        // Article 4 is the one whose quantity comes from measurements, and article 5 the one that
        // asks for a serial number.
        servidor.ejecutar("insert into articulos (id_articulo, codigo, descripcion, pvp, costo, costobruto, iva, tipo, "
                + "tipo_unidad) values (4, 'TABLERO', 'TABLERO PINO', 20, 10, 10, 21, 0, 2), "
                + "(5, 'MOVIL', 'TELEFONO MOVIL', 100, 60, 60, 21, 3, 0)");
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityDocumento doc = nuevo(lista(inicio, R.id.LayPrincipal_compras), 1);
        elegirParte(doc, BEBISUR);

        Dialog lin = articulo(doc, "TABLERO");              // m²: the calculator opens on the quantity
        // The calculator is found by its pieces field, since it opens over the line dialog.
        Dialog calc = dialogoCon(R.id.EdtCalcuCant_piezas);
        teclearDialogo(calc, R.id.EdtCalcuCant_piezas, "2");
        teclearDialogo(calc, R.id.EdtCalcuCant_largo, "150");
        teclearDialogo(calc, R.id.EdtCalcuCant_ancho, "100");
        pulsar(calc, R.id.BtnCalcuCant_pos);
        // 2 pieces of 150 by 100 give 2 × 1.5 × 1.0 = 3.0.
        assertEquals("3.0", texto(lin, R.id.EdtLineadoc_cantidad));
        pulsar(lin, R.id.BtnLineadoc_pos);

        lin = articulo(doc, "MOVIL");                       // serial article in a purchase
        lin.findViewById(R.id.EdtLineadoc_variedad).requestFocus();
        Dialog serie = dialogo();
        teclearDialogo(serie, R.id.EdtSerieCadu_serie, "SN-0042");
        pulsar(serie, R.id.BtnSerieCadu_pos);
        assertEquals("SN-0042", texto(lin, R.id.EdtLineadoc_variedad));
        pulsar(lin, R.id.BtnLineadoc_pos);
        cerrarPanel(doc);
        teclear(doc, R.id.EdtDoc_cabnum, "88");
        pulsar(doc, R.id.BtnDoc_guardar);

        // The amount is 3 × the cost of 10, as a purchase note is priced at cost, and the
        // measurements are stored beside it.
        assertEquals("3.0|30.0|2|150.0|100.0", local("select cantidad||'|'||importe||'|'||num_piezas||'|'||largo||'|'||ancho "
                + "from LineasDoc where id_articulo=4"));
        // The serial is kept as a Variedades row that the line points to.
        assertEquals("SN-0042", local("select v.variedad from LineasDoc l join Variedades v on v.id_variedad=l.id_variedad"));
        subir(inicio);
        // Only after subir does the store hold it, on the line of article 5.
        assertEquals("SN-0042", store("select variedad from lineasdoc where id_articulo=5"));
    }

    /** price history (f9.php), a comment line and an order's lines imported (lineasdoc.php) into a delivery note. */
    @Test
    public void historialComentarioYPedidoImportado() throws Exception {
        int[] hist = historiaPlaza();
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityDocumento doc = nuevo(lista(inicio, R.id.LayPrincipal_ventas), 2);
        elegirParte(doc, PLAZA);

        Dialog lin = articulo(doc, "COLA33");
        // The f9 button opens the client's earlier prices for this article.
        pulsar(lin, R.id.BtnLineadoc_f9);
        Dialog f9 = dialogo();
        AdapterView<?> filas = f9.findViewById(R.id.LstF9);
        // Only the invoice holds COLA33, so the order's lines don't appear.
        assertEquals(1, filas.getAdapter().getCount());
        assertEquals("FACTURA 1-7", textoFila(filas, 0, R.id.LblItemF9_doc));
        // Dates are shown day-month-year.
        assertEquals("10-01-" + ANO, textoFila(filas, 0, R.id.LblItemF9_fec));
        assertEquals("0.95", textoFila(filas, 0, R.id.LblItemF9_pvp));
        pulsar(f9, R.id.BtnF9_pos);
        pulsar(lin, R.id.BtnLineadoc_pos);
        cerrarPanel(doc);

        pulsar(doc, R.id.BtnDoc_comen);
        elegir(0);                                           // Comentarios -> the downloaded list
        elegir(1);                                           // SIN HIELO
        pulsar(dialogo(), R.id.BtnLineadoc_pos);

        pulsar(doc, R.id.BtnDoc_comen);
        elegir(4);                                           // añadir un pedido
        teclearDialogo(dialogo(), R.id.EdtSerieNumdoc_num, "9");
        pulsar(dialogo(), R.id.BtnSerieNumdoc_pos);
        // No order 9 exists in series 1 this year, so nothing is added and the import is retried
        // with number 3.
        assertEquals("No existe el pedido 1-9 de " + ANO, mensaje());
        pulsar(doc, R.id.BtnDoc_comen);
        elegir(4);
        teclearDialogo(dialogo(), R.id.EdtSerieNumdoc_num, "3");
        pulsar(dialogo(), R.id.BtnSerieNumdoc_pos);

        ListView lineas = doc.findViewById(R.id.LstDoc_lin);
        // COLA33, the SIN HIELO comment, then the order's water line and its comment line.
        assertEquals(4, lineas.getAdapter().getCount());
        assertEquals("SIN HIELO", textoFila(lineas, 1, R.id.LblItemDocLin_nombre));
        assertEquals("ENTREGAR POR LA TARDE", textoFila(lineas, 3, R.id.LblItemDocLin_nombre));
        pulsar(doc, R.id.BtnDoc_guardar);
        assertEquals("Total: 6.38", texto(doc, R.id.LblDoc_importe));   // (1 + 12 * 0.40) * 1.10
        // The imported line keeps the store id of the order line it came from.
        assertEquals(store("select id_lineasdoc from lineasdoc where id_documento=? and id_articulo=2", hist[1]),
                local("select id_lineadoc_libera from LineasDoc where id_articulo=2"));
    }

    /**
     * stock of the line's article in the document's warehouse (stock.php of the articles area): the origin
     * of a sale, the destination of a purchase.
     */
    @Test
    public void stockDelAlmacenDelDocumento() {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityDocumento doc = nuevo(lista(inicio, R.id.LayPrincipal_ventas), 2);
        elegirParte(doc, PLAZA);
        pulsar(articulo(doc, "COLA33"), R.id.BtnLineadoc_stock);
        AdapterView<?> filas = dialogo().findViewById(R.id.LstStock);
        // A summed row comes first, then one row per warehouse.
        assertEquals(2, filas.getAdapter().getCount());
        assertEquals("SUMA ALMACENES", textoFila(filas, 0, R.id.LblItemStock_alma));
        assertEquals("1-ALMACEN CENTRAL", textoFila(filas, 1, R.id.LblItemStock_alma));
        // The seeded stock of 120 in the central warehouse.
        assertEquals("120.00", textoFila(filas, 1, R.id.LblItemStock_sto));

        ActivityDocumento compra = nuevo(lista(inicio, R.id.LayPrincipal_compras), 1);
        elegirParte(compra, BEBISUR);
        pulsar(articulo(compra, "COLA33"), R.id.BtnLineadoc_stock);
        filas = dialogo().findViewById(R.id.LstStock);
        assertEquals("1-ALMACEN CENTRAL", textoFila(filas, 1, R.id.LblItemStock_alma));
    }

    /** pre-sale lists the client's articles from the store's sales at their last price; another client has none. */
    @Test
    public void preventaDelCliente() throws Exception {
        historiaPlaza();
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_ventas);
        ActivityDocumento doc = nuevo(bus, 0);
        elegirParte(doc, PLAZA);
        pulsar(doc, R.id.BtnDoc_alta);
        pulsar(doc, R.id.BtnBusArt_prev);
        GridView grid = doc.findViewById(R.id.GridBusArt);
        // Both articles come from the seeded invoice and order, each at the price of its sale.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("AGUA50", textoFila(grid, 0, R.id.LblItemBusArt2_codigo));
        assertEquals("0.40", textoFila(grid, 0, R.id.LblItemBusArt2_pvp));
        assertEquals("COLA33", textoFila(grid, 1, R.id.LblItemBusArt2_codigo));
        assertEquals("0.95", textoFila(grid, 1, R.id.LblItemBusArt2_pvp));
        // Tapping COLA33 opens its line dialog, confirmed so that the document ends with one line.
        tocarFila(grid, 1);
        pulsar(dialogo(), R.id.BtnLineadoc_pos);
        cerrarPanel(doc);
        assertEquals(1, ((ListView) doc.findViewById(R.id.LstDoc_lin)).getAdapter().getCount());

        ActivityDocumento otro = nuevo(bus, 0);
        elegirParte(otro, "SOL");
        pulsar(otro, R.id.BtnDoc_alta);
        pulsar(otro, R.id.BtnBusArt_prev);
        // SUPER SOL has no seeded sales, so the grid stays as it was and a message is shown.
        assertEquals("no hay registros de ventas previas", mensaje());
    }

    /** Read back the PDF the app wrote. */
    private static String pdf() throws Exception {
        // The app writes one fixed file under the external storage directory; only page 1 is read.
        PdfReader r = new PdfReader(new File(Environment.getExternalStorageDirectory(), "GesMovil/temporal.pdf").getPath());
        return PdfTextExtractor.getTextFromPage(r, 1);
    }

    /** Print button -> copies -> PDF A4 (0) or TICKETS (1). */
    private static AlertDialog imprimir(ActivityDocumento doc) {
        pulsar(doc, R.id.BtnDoc_pdf);
        // Accepts the copies dialog as it comes, so the choice of output that follows is the
        // latest alert dialog.
        pulsar(dialogo(), R.id.BtnNumero_pos);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** the PDF of a sales and of a purchase document holds party, lines and totals; view and mail carry it. */
    @Test
    public void pdfDeVentaYDeCompra() throws Exception {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityDocumento doc = crear(lista(inicio, R.id.LayPrincipal_ventas), 2, PLAZA, "COLA33", "3");
        // The preselected output depends on whether a printer is configured; with none it is item
        // 0.
        assertEquals(0, imprimir(doc).getListView().getCheckedItemPosition());   // no printer set: PDF A4
        elegir(0);
        Intent ver = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertTrue(ver.getData().getPath().endsWith("GesMovil/temporal.pdf"));
        String texto = pdf();
        assertTrue(texto, texto.contains("BAR LA PLAZA SL") && texto.contains("REFRESCO COLA LATA 33CL"));
        // 3 units at 1.0 plus 10% VAT.
        assertTrue(texto, texto.contains("3.30"));

        pulsar(doc, R.id.BtnDoc_mail);
        Intent mail = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"plaza@bar.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail attaches the same file that was just viewed.
        assertEquals(ver.getData(), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // A purchase note: the screen hides its print button, whose handler is the same.
        ActivityDocumento compra = nuevo(lista(inicio, R.id.LayPrincipal_compras), 1);
        elegirParte(compra, BEBISUR);
        linea(compra, "COLA33", "10");
        cerrarPanel(compra);
        teclear(compra, R.id.EdtDoc_cabnum, "77");
        pulsar(compra, R.id.BtnDoc_guardar);
        imprimir(compra);
        elegir(0);
        texto = pdf();
        // 10 units at the cost of 0.40 plus 10% VAT, and the supplier's document number.
        assertTrue(texto, texto.contains("BEBIDAS DEL SUR SL") && texto.contains("4.40") && texto.contains("77"));
    }

    /** Reads on a thread of its own what the app writes to each printer socket it opens. */
    private static class Impresora extends Thread {
        /**
         * Every socket's bytes go to this one buffer in the order they are read.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ActivityDocumento doc;
        /**
         * Volatile so that the loop sees the flag texto sets from the test thread.
         */
        volatile boolean fin;

        /**
         * The thread starts at once, so it is already polling before the print is triggered.
         */
        Impresora(ActivityDocumento doc) {
            this.doc = doc;
            start();
        }

        @Override
        public void run() {
            BluetoothSocket leido = null;
            while (!fin) {
                // The document's socket field is read again on each pass, since the app replaces
                // it for each ticket.
                BluetoothSocket s = doc.mmSocket;
                // Polls every 5 ms until a socket it hasn't read yet appears.
                if (s == null || s == leido) {
                    try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                    continue;
                }
                leido = s;
                // Reads the shadow's sink until end of stream or an exception, which ends that
                // socket's bytes.
                try (InputStream in = shadowOf(s).getOutputStreamSink()) {
                    for (int b; (b = in.read()) != -1; ) bytes.write(b);
                } catch (Exception e) {
                    // the app closed its end
                }
            }
        }

        /**
         * The flag is only checked between sockets, so join waits up to 5 seconds for the read in
         * progress.
         */
        String texto() throws Exception {
            fin = true;
            join(5000);
            // ISO-8859-1 maps each byte to one char, so control codes compare as written in the
            // asserts.
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Opciones -> printer name and emulation (0 none, 1 CPCL, 2 ESC/POS). */
    private static void impresora(Activity inicio, String nombre, int emulacion) {
        inicio.findViewById(R.id.LayPrincipal_opciones).performClick();
        ActivityOpciones opciones = siguiente(inicio, ActivityOpciones.class);
        pulsar(opciones, R.id.TrOpciones_impre);
        elegir(emulacion);
        // Earlier dialogs remain in the shown list, so only the one still showing with a text
        // field gets the name.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.EdtCadena) != null && d.isShowing()) {
                teclearDialogo(d, R.id.EdtCadena, nombre);
                pulsar(d, R.id.BtnCadena_pos);
            }
        }
    }

    /** A bonded Bluetooth device of that name. */
    private void vincular(String nombre) {
        // The host's devices share one socket per test, closed by the app after each ticket.
        org.robolectric.util.ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // Without this permission the app can't reach the bonded device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        // The address is arbitrary; the app matches the printer by name.
        BluetoothDevice equipo = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(equipo).setName(nombre);
        shadowOf(adaptador).setBondedDevices(Collections.singleton(equipo));
    }

    /** a ticket to the bonded printer named like the configured one, in ESC/POS and in CPCL. */
    @Test
    public void ticketPorBluetooth() throws Exception {
        ActivityPrincipal inicio = configurarYDescargar();
        inicio.findViewById(R.id.LayPrincipal_opciones).performClick();
        ActivityOpciones op = siguiente(inicio, ActivityOpciones.class);
        pulsar(op, R.id.TrOpciones_ticket);
        ActivityTicket ticket = siguiente(op, ActivityTicket.class);   // 48 columns, description on its own line
        // Each pair of values goes to the pair of ticket fields at the same place in ids.
        String[][] campos = {{"48", "2"}, {"7", "3"}, {"2", "7"}, {"1", "0"}, {"0", "0"}};
        int[][] ids = {{R.id.ETicket_NumCol, R.id.ETicket_numlin}, {R.id.ETicket_numcoltic, R.id.ETicket_udescol},
                {R.id.ETicket_netocol, R.id.ETicket_impcol}, {R.id.ETicket_udesdec, R.id.ETicket_fuente},
                {R.id.ETicket_size, R.id.ETicket_mapaascii}};
        for (int i = 0; i < ids.length; i++) for (int j = 0; j < 2; j++) teclear(ticket, ids[i][j], campos[i][j]);
        // After the loop, 48 is typed again into the ticket column field.
        teclear(ticket, R.id.ETicket_numcoltic, "48");
        ((android.widget.CheckBox) ticket.findViewById(R.id.CbTicket_Raz)).setChecked(true);
        pulsar(ticket, R.id.BtnTicket_aceptar);
        // 2 selects ESC/POS emulation.
        impresora(inicio, "IMPRESORA1", 2);
        ActivityDocumento doc = crear(lista(inicio, R.id.LayPrincipal_ventas), 2, PLAZA, "COLA33", "3");

        AlertDialog tipo = imprimir(doc);
        // With a printer name set, TICKETS is preselected.
        assertEquals(1, tipo.getListView().getCheckedItemPosition());   // a printer is set: TICKETS
        elegir(1);
        // Nothing is bonded yet, so the ticket fails with this message.
        assertEquals("No esta vinculado IMPRESORA1", mensaje());

        vincular("IMPRESORA1");

        // Created before the print so that the socket the app opens is captured.
        Impresora escpos = new Impresora(doc);
        imprimir(doc);
        elegir(1);
        String t = escpos.texto();
        // ESC @ resets the printer at the start of the ticket.
        assertTrue(t.startsWith("\u001b@"));
        assertTrue(t, t.contains("BAR LA PLAZA SL") && t.contains("REFRESCO COLA LATA 33CL") && t.contains("3.30"));
        // ESC ! and ESC G set the print mode and emphasis before the total.
        assertTrue(t.contains("\u001b!\u0020\u001bG1TOTAL:"));

        impresora(inicio, "IMPRESORA1", 1);
        // The shared socket was closed after the first ticket, so it is cleared and the device
        // bonded again.
        vincular("IMPRESORA1");
        Impresora cpcl = new Impresora(doc);
        imprimir(doc);
        elegir(1);
        t = cpcl.texto();
        // A CPCL ticket is framed by BEGIN-PAGE and END-PAGE commands.
        assertTrue(t, t.startsWith("! U1 BEGIN-PAGE\n! U1 SETLP 7 1 48\n"));
        assertTrue(t, t.contains("TOTAL:") && t.contains("3.30") && t.trim().endsWith("! U1 END-PAGE"));
    }

    /** Mesas list -> "Alta" -> the table's number -> its screen, with a tap on each article named. */
    private static ActivityDocumento comanda(ActivityBusDocumento bus, String numero, String... articulos) {
        pulsar(bus, R.id.BtnBusDoc_alta);
        teclearDialogo(dialogo(), R.id.EdtNumero_num, numero);
        pulsar(dialogo(), R.id.BtnNumero_pos);
        ActivityDocumento mesa = siguiente(bus, ActivityDocumento.class);
        // Waits for the screen's background loading before the article grid is read.
        esperar();
        AdapterView<?> arts = mesa.findViewById(R.id.GridBusArt);
        for (String art : articulos) {
            for (int i = 0; i < arts.getAdapter().getCount(); i++) {
                // The first article whose name starts with the text is tapped; a name that matches
                // nothing is skipped, and a repeated name taps twice.
                if (textoFila(arts, i, R.id.LblItemBusArt2_nombre).startsWith(art)) {
                    tocarFila(arts, i);
                    break;
                }
            }
        }
        return mesa;
    }

    /**
     * waiter mode lists the open tables, takes orders for two new ones and sends them to the kitchen: both
     * go up in one run.
     */
    @Test
    public void camareroMesasAbiertasYComanda() throws Exception {
        // An open table 3 for client 100 in class 69: 2 × 1.0 × 1.10 = 2.20.
        documentoStore(69, 100, 3, ANO + "-02-01", new Object[]{1, "REFRESCO COLA LATA 33CL", 2, 1.0, 10.0});
        ActivityController<ActivityPrincipal> inicio = configurar("1", "1234");
        inicio.get().findViewById(R.id.LayPrincipal_opciones).performClick();
        ActivityOpciones opciones = siguiente(inicio.get(), ActivityOpciones.class);
        opciones.findViewById(R.id.TrOpciones_downtodo).performClick();
        pulsarDialogo(R.id.BtnDialogo_pos);
        // A long click on the version asks for the password given to configurar, then offers
        // waiter mode.
        opciones.findViewById(R.id.LblOpciones_version).performLongClick();
        teclearDialogo(dialogo(), R.id.EdtPassword, "1234");
        pulsar(dialogo(), R.id.BtnPassword_pos);
        assertEquals("¿Desea cambiar a camarero?", mensaje());
        pulsarDialogo(R.id.BtnDialogo_pos);
        // Pausing and resuming makes the main screen apply waiter mode and hide sales.
        inicio.pause().resume();
        assertEquals(android.view.View.GONE, inicio.get().findViewById(R.id.LayPrincipal_ventas).getVisibility());

        ActivityBusDocumento bus = lista(inicio.get(), R.id.LayPrincipal_mesas);
        GridView grid = bus.findViewById(R.id.GridBusDoc);
        // Only the seeded table 3 is open before the new orders.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("3", textoFila(grid, 0, R.id.LblItemBusVenta2_num));
        assertEquals("2.20", textoFila(grid, 0, R.id.LblItemBusVenta2_imp));

        // Two taps on the cola and one on the water.
        ActivityDocumento mesa = comanda(bus, "5", "REFRESCO COLA", "REFRESCO COLA", "AGUA MINERAL");
        assertEquals("Mesa 5", texto(mesa, R.id.LblDoc_tit));
        assertEquals("Total: 2.75", texto(mesa, R.id.LblDoc_importe));   // 2 x 1.10 + 0.55, VAT included
        pulsar(mesa, R.id.BtnDoc_mail);                      // save and send to the kitchen
        assertEquals("1", local("select stopacocina from Documentos where numero=5"));
        pulsar(comanda(bus, "6", "AGUA MINERAL"), R.id.BtnDoc_mail);
        devolver(bus, mesa);                                 // the list uploads both, then asks for open tables

        assertNull(mensaje());
        // Two lines for three taps: the repeated cola is one line of quantity 2, and both lines
        // are flagged for the kitchen.
        assertEquals("2|2", store("select count(*)||'|'||sum(l.stopacocina) from lineasdoc l join documentos d "
                + "on d.id_documento=l.id_documento where d.id_clase_documento=69 and d.numero=5 and l.mesa=5"));
        assertEquals("1", store("select count(*) from paquetes_mesa where mesa=5"));
        assertEquals("1", store("select count(*) from paquetes_mesa where mesa=6"));
        // Tables 3, 5 and 6, with table 5 in row 1.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("5", textoFila(grid, 1, R.id.LblItemBusVenta2_num));
        assertEquals("2.75", textoFila(grid, 1, R.id.LblItemBusVenta2_imp));

        tocarFila(grid, 0);                                  // table 3, open on the TPV only
        ActivityDocumento tres = siguiente(bus, ActivityDocumento.class);
        esperar();
        pulsar(tres, R.id.ImgDoc_mesa);
        Intent extracto = shadowOf(tres).getNextStartedActivity();
        assertEquals(ActivityExtractoCli.class.getName(), extracto.getComponent().getClassName());
        // The statement opens for the table's client, 100 from the seed, and for table 3.
        assertEquals(100, extracto.getIntExtra("FROMCLI", 0));
        assertEquals(3, extracto.getIntExtra("MESA", 0));
    }
}
