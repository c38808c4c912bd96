/*
 * Robolectric tests go through the sales and purchase lists and documents from the main screen,
 * checking the screen texts, the local tables and the store after subir uploads. The cases are
 * listing by class and filter, new orders priced by tariff, client condition and offer, purchase
 * notes and expense invoices, navigation and editing, deletes that reach the store after a broken
 * upload, invoice payments, numbering within class and year, advance payments per order and
 * deleting a paid purchase invoice. Each test seeds the server store first, where it needs to, and
 * then downloads it with configurarYDescargar.
 */
package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;

/** Document lists, new sales and purchase documents, navigation, deletion and payments. */
public class DocumentosTest extends PruebaDocumentos {

    /**
     * Selects the spinner position and runs the search, which reloads the grid for that class.
     */
    private static void clase(ActivityBusDocumento bus, int pos) {
        ((Spinner) bus.findViewById(R.id.SpiBusDoc)).setSelection(pos);
        pulsar(bus, R.id.BtnBusDoc_buscar);
    }

    /** the sales list shows the documents of the class chosen, with client, amount and state. */
    @Test
    public void listaDeVentasPorClase() {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_ventas);
        // Position 0 for BAR LA PLAZA and position 1 for SUPER SOL, so each class holds one
        // document.
        devolver(bus, crear(bus, 0, PLAZA, "COLA33", "2"));
        devolver(bus, crear(bus, 1, "SOL", "AGUA50", "4"));

        clase(bus, 0);
        GridView grid = bus.findViewById(R.id.GridBusDoc);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("1-1", textoFila(grid, 0, R.id.LblItemBusVenta_num));
        assertEquals("BAR LA PLAZA", textoFila(grid, 0, R.id.LblItemBusVenta_cliente));
        // 2 units at 1.0 plus 10% VAT.
        assertEquals("2.20", textoFila(grid, 0, R.id.LblItemBusVenta_imp));
        assertEquals("Pendiente", textoFila(grid, 0, R.id.LblItemBusVenta_estado));
        clase(bus, 1);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("SUPER SOL", textoFila(grid, 0, R.id.LblItemBusVenta_cliente));
        teclear(bus, R.id.EdtBusDoc_filtro, "PLAZA");
        pulsar(bus, R.id.BtnBusDoc_buscar);
        // The only document of class 1 belongs to SUPER SOL, so the PLAZA filter finds none and
        // the grid has no adapter.
        assertNull(grid.getAdapter());
    }

    /** a new order for BAR LA PLAZA with a tariff price, a client-condition price and an offer, saved and uploaded. */
    @Test
    public void pedidoNuevoConPreciosDeTarifaCondicionYOferta() throws Exception {
        // An offer for client 101 and article 3 at 4.99, valid from ten days ago to thirty days
        // ahead, so it covers today.
        servidor.ejecutar("insert into ofertas (fecha_inicio, fecha_fin, id_cliente, id_articulo, dto_euros, dto1, dto2, pvp, "
                + "sobre_costo) values (dateadd('day', -10, current_date), dateadd('day', 30, current_date), 101, 3, 0, 0, 0, 4.99, 0)");
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityDocumento doc = nuevo(lista(inicio, R.id.LayPrincipal_ventas), 1);
        elegirParte(doc, PLAZA);
        assertEquals("1-BAR LA PLAZA SL", texto(doc, R.id.EdtDoc_cabcliente));

        Dialog d = articulo(doc, "COLA33");                  // tariff 1: the article's pvp
        assertEquals("1.0", texto(d, R.id.EdtLineadoc_neto));
        teclearDialogo(d, R.id.EdtLineadoc_cantidad, "3");
        pulsar(d, R.id.BtnLineadoc_pos);
        d = articulo(doc, "AGUA50");                         // condcli: 0.40 for this client, not 0.50
        assertEquals("0.4", texto(d, R.id.EdtLineadoc_neto));
        teclearDialogo(d, R.id.EdtLineadoc_cantidad, "2");
        pulsar(d, R.id.BtnLineadoc_pos);
        d = articulo(doc, "ACEITE1");                        // offer: 4.99 for this client, not the tariff's 5.40
        assertEquals("4.99", texto(d, R.id.EdtLineadoc_neto));
        teclearDialogo(d, R.id.EdtLineadoc_cantidad, "1");
        pulsar(d, R.id.BtnLineadoc_pos);
        guardar(doc);

        assertEquals("1", texto(doc, R.id.EdtDoc_cabnum));
        assertEquals("Total: 9.67", texto(doc, R.id.LblDoc_importe));   // (3 + 0.80 + 4.99) * 1.10
        // Saving number 1 moves the class 2 counter on to 2.
        assertEquals("2", local("select numero from Contadores_doc where id_clase_documento=2"));

        subir(inicio);
        // After a successful upload no document is left in the local table.
        assertNull(local("select id_documento from Documentos"));
        // 3 × 1.0 + 2 × 0.40 + 4.99 = 8.79 before VAT.
        assertEquals("8.79", store("select base from doc_totales t join documentos d on d.id_documento=t.id_documento "
                + "where d.id_clase_documento=2 and d.numero=1 and d.id_entidad_destino=101"));
        // The local counter reaches the store as well.
        assertEquals("2", store("select numero from contadores where clase=2"));
    }

    /** a purchase delivery note at cost price, and an expense invoice of one VAT line, uploaded. */
    @Test
    public void albaranDeCompraYFacturaDeGastos() throws Exception {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_compras);
        ActivityDocumento doc = nuevo(bus, 1);
        elegirParte(doc, BEBISUR);
        assertEquals("1-BEBIDAS DEL SUR SL", texto(doc, R.id.EdtDoc_cabcliente));
        // Ten units at that cost plus 10% VAT give the 4.40 below.
        linea(doc, "COLA33", "10");                          // cost 0.40
        guardar(doc);
        // Purchase notes need the supplier's number before they are saved.
        assertEquals("Debe rellenar número de documento", mensaje());
        teclear(doc, R.id.EdtDoc_cabnum, "77");
        pulsar(doc, R.id.BtnDoc_guardar);
        assertEquals("Total: 4.40", texto(doc, R.id.LblDoc_importe));
        // Class 7, from supplier 201 to entity 1, with the typed number.
        assertEquals("7|201|1|77", local("select id_clase_documento||'|'||id_entidad_origen||'|'||id_entidad_destino"
                + "||'|'||numero_doc from Documentos"));
        devolver(bus, doc);
        GridView grid = bus.findViewById(R.id.GridBusDoc);
        // Purchases are listed by the supplier's number and code.
        assertEquals("77", textoFila(grid, 0, R.id.LblItemBusVenta_num));
        assertEquals("BEBISUR", textoFila(grid, 0, R.id.LblItemBusVenta_cliente));

        // Position 3 of the purchases list is the expense class 33 checked after the upload.
        ActivityDocumento gasto = nuevo(bus, 3);
        elegirParte(gasto, TRANSRAP);
        pulsar(gasto, R.id.BtnDoc_alta);
        teclearDialogo(dialogo(), R.id.EdtLineagas_iva, "21");
        teclearDialogo(dialogo(), R.id.EdtLineagas_importe, "100");
        pulsar(dialogo(), R.id.BtnLineagas_pos);
        // An expense invoice allows one line per VAT rate.
        pulsar(gasto, R.id.BtnDoc_alta);                    // a second line at 21% is refused
        Dialog otra = dialogo();
        teclearDialogo(otra, R.id.EdtLineagas_iva, "21");
        teclearDialogo(otra, R.id.EdtLineagas_importe, "50");
        pulsar(otra, R.id.BtnLineagas_pos);
        assertTrue(mensaje().startsWith("el iva ya esta usado"));
        // Cancelling leaves the single 21% line.
        pulsar(otra, R.id.BtnLineagas_neg);
        teclear(gasto, R.id.EdtDoc_cabnum, "501");
        pulsar(gasto, R.id.BtnDoc_guardar);
        // 100 plus 21% VAT.
        assertEquals("Total: 121.00", texto(gasto, R.id.LblDoc_importe));

        subir(inicio);
        assertEquals("4.4", store("select t.importe from doc_totales t join documentos d on d.id_documento=t.id_documento "
                + "where d.id_clase_documento=7 and d.id_entidad_origen=201 and d.numero_doc='77'"));
        assertEquals(121.0, numero("select t.importe from doc_totales t join documentos d on d.id_documento=t.id_documento "
                + "where d.id_clase_documento=33 and d.id_entidad_origen=202 and d.numero_doc='501'"), 0.001);
    }

    /**
     * a second quote made from the first, previous/next, an edit, and the delete of a quote whose
     * header reached the server before an upload broke off: documentos_del carries it to the store.
     */
    @Test
    public void navegarEditarYBorrar() throws Exception {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_ventas);
        ActivityDocumento doc = crear(bus, 0, PLAZA, "COLA33", "1");
        // The new document takes the class of the current one.
        pulsar(doc, R.id.BtnDoc_alta);                      // new one of the same class
        elegirParte(doc, "SOL");
        linea(doc, "AGUA50", "1");
        guardar(doc);
        // The second quote takes number 2.
        assertEquals("2", texto(doc, R.id.EdtDoc_cabnum));
        pulsar(doc, R.id.BtnDoc_ant);
        assertEquals("1", texto(doc, R.id.EdtDoc_cabnum));
        assertEquals("1-BAR LA PLAZA SL", texto(doc, R.id.EdtDoc_cabcliente));
        pulsar(doc, R.id.BtnDoc_sig);
        assertEquals("2", texto(doc, R.id.EdtDoc_cabnum));
        pulsar(doc, R.id.BtnDoc_editar);
        linea(doc, "COLA33", "2");
        guardar(doc);
        // Editing added a line to quote 2, which now has two.
        assertEquals("2", local("select count(*) from LineasDoc l join Documentos d on d.id_documento=l.id_documento "
                + "where d.numero=2"));

        // The check makes every line insert fail, so the upload stops after the headers.
        servidor.ejecutar("alter table lineasdoc add constraint corte check (id_documento < 0)");
        subir(inicio);                                       // quote 1's header goes, its line is refused
        servidor.ejecutar("alter table lineasdoc drop constraint corte");
        String id = store("select id_documento from documentos where id_clase_documento=1 and numero=1");
        // The local document keeps the store id its header received.
        assertEquals(id, local("select id_documento from Documentos where numero=1"));

        devolver(bus, doc);
        GridView grid = bus.findViewById(R.id.GridBusDoc);
        // Quote 1 is in row 1 of the list.
        assertEquals("1-1", textoFila(grid, 1, R.id.LblItemBusVenta_num));
        tocarFila(grid, 1);
        ActivityDocumento uno = siguiente(bus, ActivityDocumento.class);
        pulsar(uno, R.id.BtnDoc_borrar);
        pulsarDialogo(R.id.BtnDialogo_pos);
        // The delete is queued with the store id, since the header is already on the server.
        assertEquals(id, local("select id_documento from documentos_del"));
        // After the delete the screen shows the next quote.
        assertEquals("2", texto(uno, R.id.EdtDoc_cabnum));   // moved on to the next quote
        // The counter isn't rolled back by the delete.
        assertEquals("3", local("select numero from Contadores_doc where id_clase_documento=1"));

        subir(inicio);
        // The upload deletes the header in the store and sends quote 2 whole.
        assertNull(store("select id_documento from documentos where id_documento=?", Integer.parseInt(id)));
        assertEquals("2", store("select count(*) from lineasdoc l join documentos d on d.id_documento=l.id_documento "
                + "where d.id_clase_documento=1 and d.numero=2"));
        // The queue is emptied once the store has the delete.
        assertNull(local("select id_documento from documentos_del"));
    }

    /** a new invoice opens its payments; a cash payment settles it and can't then be deleted. */
    @Test
    public void cobroDeUnaFactura() throws Exception {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_ventas);
        ActivityDocumento doc = crear(bus, 3, PLAZA, "COLA33", "2");
        // Saving a new invoice opens its payments screen.
        ActivityPagos pagos = hija(doc, ActivityPagos.class);
        assertEquals("Importe a cobrar", texto(pagos, R.id.LblPagos_tit).substring(0, 16));
        pulsar(pagos, R.id.BtnPagos_editar);
        pulsar(pagos, R.id.BtnPagos_alta);
        elegir(0);                                           // Metálico
        // The payment is offered for the whole invoice, 2 × 1.0 × 1.10.
        assertEquals("2.2", texto(dialogo(), R.id.EdtLineapag_importe));
        pulsar(dialogo(), R.id.BtnLineapag_pos);
        pulsar(pagos, R.id.BtnPagos_guardar);
        // A class 10 payment from client 101 to entity 5.
        assertEquals("10|2.2|101|5", local("select id_clase_doc||'|'||importe||'|'||id_ent_ori||'|'||id_ent_des from PagosDoc"));
        // The paid amount is also recorded on the document.
        assertEquals("2.2", local("select importe_liberado from Documentos"));
        devolver(doc, pagos);

        pulsar(doc, R.id.BtnDoc_borrar);
        pulsarDialogo(R.id.BtnDialogo_pos);
        // The delete is refused and the invoice stays.
        assertEquals("No se permite borrar documento.\n Tiene pagos anotados", mensaje());
        devolver(bus, doc);
        assertEquals("Cobrada", textoFila((GridView) bus.findViewById(R.id.GridBusDoc), 0, R.id.LblItemBusVenta_estado));

        subir(inicio);
        assertEquals("2.2", store("select g.importe from pagosdoc g join documentos d on d.id_documento=g.id_doc_lib "
                + "where d.id_clase_documento=4 and d.id_entidad_destino=101"));
        // Once uploaded, the payment leaves the client with no debt.
        assertEquals(0.0, numero("select deuda from deuda_cli where idcliente=101"), 0.001);
    }

    /** an invoice is numbered within its class and year; an order of the series dated tomorrow doesn't block it. */
    @Test
    public void facturaSeOrdenaSoloConLasFacturasDeSuAno() throws Exception {
        // The store counter for invoices starts at 7.
        servidor.ejecutar("update contadores set numero=7 where clase=4");
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_ventas);
        ActivityDocumento pedido = nuevo(bus, 1);
        elegirParte(pedido, PLAZA);
        linea(pedido, "COLA33", "1");
        cerrarPanel(pedido);
        // The order is dated tomorrow.
        fecha(pedido, R.id.EdtDoc_cabfec, java.time.LocalDate.now().plusDays(1).toString());
        guardar(pedido);
        devolver(bus, pedido);
        crear(bus, 3, PLAZA, "COLA33", "2");
        // The invoice still takes number 7 from the downloaded counter.
        assertEquals("7", local("select numero from Documentos where id_clase_documento=4"));
    }

    /** an order's advance payment is found by its own number, so order 1 doesn't take over order 12's. */
    @Test
    public void entregaACuentaDeCadaPedido() throws Exception {
        // The first order created takes number 12.
        servidor.ejecutar("update contadores set numero=12 where clase=2");
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_ventas);
        ActivityDocumento doce = crear(bus, 1, PLAZA, "COLA33", "2");
        // Tapping the total opens the payments screen for the order.
        pulsar(doce, R.id.LblDoc_importe);
        devolver(doce, pagarEnMetalico(doce));
        devolver(bus, doce);

        ActivityDocumento uno = crear(bus, 1, PLAZA, "AGUA50", "4", "1");
        pulsar(uno, R.id.LblDoc_importe);
        // Each order has its own advance payment document, so there are two.
        assertEquals("2", local("select count(*) from Documentos where id_clase_documento=56"));
        // The 2.2 paid on order 12 stays on the payment whose note ends with that order's number.
        assertEquals("2.2", local("select importe from Documentos where nota like '%1-12'"));
    }

    /** A paid purchase invoice (class 8) is deleted: only invoiced notes and paid sales invoices are refused. */
    @Test
    public void facturaDeCompraPagadaSeBorra() {
        ActivityPrincipal inicio = configurarYDescargar();
        ActivityBusDocumento bus = lista(inicio, R.id.LayPrincipal_compras);
        ActivityDocumento doc = crear(bus, 2, BEBISUR, "AGUA50", "10", "90");
        pulsar(doc, R.id.LblDoc_importe);
        ActivityPagos pagos = pagarEnMetalico(doc);
        // The payment goes from entity 5 to supplier 201 under class 22.
        assertEquals("22|5|201", local("select id_clase_doc||'|'||id_ent_ori||'|'||id_ent_des from PagosDoc"));
        devolver(doc, pagos);

        pulsar(doc, R.id.BtnDoc_borrar);
        pulsarDialogo(R.id.BtnDialogo_pos);
        // The document is deleted locally and the screen closes.
        assertNull(local("select id_documento from Documentos"));
        assertTrue(doc.isFinishing());
    }
}
