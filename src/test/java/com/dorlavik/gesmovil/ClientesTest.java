/*
 * Drives the client and supplier screens end to end under Robolectric. Each test starts from
 * configurarYDescargar, moves through the launcher, search, card and account screens by pressing
 * views and tapping list rows, then checks labels, list rows, result intents and local tables.
 * Documents and payments are written with documento and pago after the download, and the account
 * and statement screens read them when they open, so those inserts always come before the screens
 * are opened. Every line carries 10 % VAT, so each expected total can be traced from the line
 * quantities and prices.
 */
package com.dorlavik.gesmovil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Clients and suppliers, from the launcher's Clientes and Proveedores tiles.
 * The accounts and statements read documents and payments this test puts straight into the
 * stand-in's store (servidor.db); nothing is uploaded through the app for them.
 */
public class ClientesTest extends PruebaApp {
    /**
     * Every document date is derived from this value, so the expected formatted dates follow the
     * day the tests run.
     */
    private static final LocalDate HOY = LocalDate.now();

    // ---- helpers ----

    private static String texto(Activity a, int id) {
        // Reads a view's current text; the cast fails if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the adapter behind the list; its getCount is the number of rows the screen produced.
     */
    private static ListAdapter lista(Activity a, int id) {
        return ((ListView) a.findViewById(id)).getAdapter();
    }

    /** A view of row pos of a list, as its adapter draws it. */
    private static View fila(Activity a, int lista, int pos) {
        ListView l = a.findViewById(lista);
        return l.getAdapter().getView(pos, null, l);
    }

    /**
     * Reads one cell of a fresh row, for example the name label of row 0.
     */
    private static String celda(Activity a, int lista, int pos, int id) {
        return ((TextView) fila(a, lista, pos).findViewById(id)).getText().toString();
    }

    /**
     * Hands performItemClick a fresh row, its position and its adapter id, which runs the list's
     * OnItemClickListener as a tap would. esperar follows so that whatever the click started has
     * run before the next check.
     */
    private static void tocarFila(Activity a, int lista, int pos) {
        ListView l = a.findViewById(lista);
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        esperar();
    }

    /**
     * Clicks entry pos of the most recent AlertDialog. These are the item dialogs used for groups,
     * group filters and statement modes.
     */
    private static void elegirEnLista(int pos) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pos);
        esperar();
    }

    /**
     * Used for the account screens, which are checked only after esperar. The plain siguiente is
     * used for cards.
     */
    private static <T extends Activity> T abrirYEsperar(Activity desde, Class<T> clase) {
        T a = siguiente(desde, clase);
        esperar();
        return a;
    }

    /** Client search -> search by name -> the first row's card. */
    private static ActivityCliente fichaCliente(ActivityBusCli bus, String filtro) {
        teclear(bus, R.id.EtxtBusCli_filtro, filtro);
        pulsar(bus, R.id.BtnBusCli_buscar);
        tocarFila(bus, R.id.LstBusCli, 0);
        return siguiente(bus, ActivityCliente.class);
    }

    private static ActivityBusCli buscarClientes(ActivityPrincipal inicio) {
        pulsar(inicio, R.id.LayPrincipal_clientes);
        return siguiente(inicio, ActivityBusCli.class);
    }

    /** Launcher -> Proveedores -> search -> the first row's card. */
    private static ActivityProveedor fichaProveedor(ActivityPrincipal inicio, boolean porCodigo, String filtro) {
        pulsar(inicio, R.id.LayPrincipal_proveedores);
        ActivityBusProv bus = siguiente(inicio, ActivityBusProv.class);
        if (porCodigo) pulsar(bus, R.id.BtnBusProv_fil);
        teclear(bus, R.id.EtxtBusProv_filtro, filtro);
        pulsar(bus, R.id.BtnBusProv_buscar);
        if (porCodigo) assertEquals("A", celda(bus, R.id.LstBusProv, 0, R.id.LblItemBusProv_esprov));
        tocarFila(bus, R.id.LstBusProv, 0);
        return siguiente(bus, ActivityProveedor.class);
    }

    /** A document put into the store; each line is {id_articulo, cantidad, neto}, 10 % VAT. */
    private int documento(int clase, int origen, int destino, int numero, LocalDate fecha, double[]... lineas)
            throws Exception {
        int id = servidor.ejecutar("insert into documentos (empresa, ano, id_clase_documento, id_entidad_origen, "
                + "id_entidad_destino, serie, numero, fecha) values (1, ?, ?, ?, ?, '1', ?, ?)", fecha.getYear(), clase,
                origen, destino, numero, Date.valueOf(fecha));
        for (int i = 0; i < lineas.length; i++) {
            servidor.ejecutar("insert into lineasdoc (id_documento, id_clasedoc, orden_en_doc, id_articulo, tipo_item, "
                    + "cantidad, neto, importe, iva) values (?, ?, ?, ?, 0, ?, ?, ?, 10)", id, clase, i + 1,
                    (int) lineas[i][0], lineas[i][1], lineas[i][2], lineas[i][1] * lineas[i][2]);
        }
        return id;
    }

    /**
     * Unlike documento, the date is stored as ISO text through toString.
     */
    private void pago(int doc, int clase, LocalDate fecha, double importe) throws Exception {
        servidor.ejecutar("insert into pagosdoc (id_doc_lib, id_clase_doc, fecha, importe) values (?, ?, ?, ?)", doc,
                clase, fecha.toString(), importe);
    }

    // ---- client search ----

    @Test
    public void buscarClientePorNombreCodigoYGrupo() {
        ActivityBusCli bus = buscarClientes(configurarYDescargar());
        teclear(bus, R.id.EtxtBusCli_filtro, "plaza");
        pulsar(bus, R.id.BtnBusCli_buscar);
        // " R:1" is the row-count label: only one client matches "plaza".
        assertEquals(" R:1", texto(bus, R.id.LblBusCli_cont));
        assertEquals("1-BAR LA PLAZA SL", celda(bus, R.id.LstBusCli, 0, R.id.LblItemBusCli_nombre));

        // The first press moves from name to code filtering, as the label confirms.
        pulsar(bus, R.id.BtnBusCli_fil);
        assertEquals("Filtro: Código", texto(bus, R.id.LblBusCli_codigo));
        teclear(bus, R.id.EtxtBusCli_filtro, "2");
        pulsar(bus, R.id.BtnBusCli_buscar);
        assertEquals(1, lista(bus, R.id.LstBusCli).getCount());
        assertEquals("2-SUPERMERCADOS SOL SA", celda(bus, R.id.LstBusCli, 0, R.id.LblItemBusCli_nombre));

        // Group filter TIENDAS (entry 0 is "TODOS LOS GRUPOS"), then every name: only SUPER SOL.
        pulsar(bus, R.id.BtnBusCli_fil);
        // Entry 2 of the group list stands for group id 3. The choice is kept in the app object,
        // not on the screen.
        pulsar(bus, R.id.BtnBusCli_grupo);
        elegirEnLista(2);
        assertEquals(3, app.getFiltrogrupo());
        teclear(bus, R.id.EtxtBusCli_filtro, "");
        pulsar(bus, R.id.BtnBusCli_buscar);
        assertEquals(" R:1", texto(bus, R.id.LblBusCli_cont));

        // Browse mode: a tap opens the client's card.
        tocarFila(bus, R.id.LstBusCli, 0);
        ActivityCliente ficha = siguiente(bus, ActivityCliente.class);
        assertEquals("SUPERMERCADOS SOL SA", texto(ficha, R.id.EtxtCliente_nombre));
        assertEquals("SUPER SOL", texto(ficha, R.id.EtxtCliente_nomcomer));
    }

    @Test
    public void elegirClienteParaUnDocumento() {
        configurarYDescargar();
        // As ActivityDocumento picks the client of a new document.
        Intent pedir = new Intent(app, ActivityBusCli.class).putExtra("FROMDOC", 1);
        ActivityBusCli bus = Robolectric.buildActivity(ActivityBusCli.class, pedir).setup().get();
        assertEquals("Elegir Cliente", texto(bus, R.id.LblBusCli_tit));
        teclear(bus, R.id.EtxtBusCli_filtro, "sol");
        pulsar(bus, R.id.BtnBusCli_buscar);
        tocarFila(bus, R.id.LstBusCli, 0);
        // In picker mode a tap finishes the search with RESULT_OK. NOMCLI carries the trade name
        // "SUPER SOL", not the legal name.
        assertTrue(bus.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bus).getResultCode());
        Intent r = shadowOf(bus).getResultIntent();
        assertEquals(2, r.getExtras().getInt("CODCLI"));
        assertEquals(102, r.getExtras().getInt("IDCLI"));
        assertEquals("SUPER SOL", r.getStringExtra("NOMCLI"));
    }

    @Test
    public void avisoDeRiesgoYFechaAntesDeElegir() throws Exception {
        // The debt (a 11.00 invoice) passes the risk limit, and the dated warning is due today.
        servidor.ejecutar("update clientes set riesgo=5, aviso='SOLO CONTADO', fec_aviso=? where idcliente=102",
                Date.valueOf(HOY));
        documento(4, 1, 102, 1, HOY, new double[]{1, 10, 1});
        configurarYDescargar();
        ActivityBusCli bus = Robolectric.buildActivity(ActivityBusCli.class,
                new Intent(app, ActivityBusCli.class).putExtra("FROMDOC", 2)).setup().get();
        teclear(bus, R.id.EtxtBusCli_filtro, "sol");
        pulsar(bus, R.id.BtnBusCli_buscar);
        tocarFila(bus, R.id.LstBusCli, 0);
        assertEquals("AVISO", textoDialogo(R.id.LblDialogo_Tit));
        // The expected text reuses the server's own deuda value, printed as a Java double, so the
        // check does not hinge on how 11.00 is rounded.
        Object deuda = servidor.valor("select deuda from deuda_cli where idcliente=102");
        assertEquals("El cliente debe " + ((Number) deuda).doubleValue() + "\nSOLO CONTADO", textoDialogo(R.id.LblDialogo_msg));
        // Nothing is returned while the warning is open; only "Si" (BtnDialogo_pos) returns the
        // client.
        assertFalse(bus.isFinishing());
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertEquals(Activity.RESULT_OK, shadowOf(bus).getResultCode());
        assertEquals(102, shadowOf(bus).getResultIntent().getExtras().getInt("IDCLI"));
    }

    // ---- client card ----

    @Test
    public void altaYEdicionDeCliente() {
        ActivityBusCli bus = buscarClientes(configurarYDescargar());
        pulsar(bus, R.id.BtnBusCli_alta);
        // The request intent is only peeked, so siguiente can still take it. It is needed later to
        // play the card's result back with receiveResult.
        Intent alta = shadowOf(bus).peekNextStartedActivityForResult().intent;
        ActivityCliente ficha = siguiente(bus, ActivityCliente.class);
        // A new client row exists as soon as the card opens, with idcliente -1 and codcli -2,
        // before anything is typed.
        assertEquals("-2", local("select codcli from Clientes where idcliente=-1"));

        pulsar(ficha, R.id.BtnCliente_guardar);
        // Saving with an empty name shows a message and leaves nombre null.
        assertEquals("debe rellenar el nombre del cliente", textoDialogo(R.id.LblDialogo_msg));
        assertNull(local("select nombre from Clientes where codcli=-2"));

        teclear(ficha, R.id.EtxtCliente_nombre, "BAR NUEVO SL");
        teclear(ficha, R.id.EtxtCliente_nomcomer, "BAR NUEVO");
        teclear(ficha, R.id.EtxtCliente_tlf, "950999999");
        pulsar(ficha, R.id.BtnCliente_guardar);
        assertEquals("BAR NUEVO", local("select nombre_comer from Clientes where codcli=-2"));
        assertEquals("950999999", local("select telefono from Clientes where codcli=-2"));
        assertNotNull(local("select modi from Clientes where codcli=-2"));
        // The new client's modi makes one pending row.
        assertEquals(1, (int) app.HayPendiente(app));
        assertFalse(ficha.findViewById(R.id.EtxtCliente_nombre).isEnabled());

        // Back in the search, the saved name is searched for.
        assertEquals(Activity.RESULT_OK, shadowOf(ficha).getResultCode());
        // Plays the card's result back into the search. The search then puts the saved name in the
        // filter and runs it, which is why the negative code appears in the row.
        shadowOf(bus).receiveResult(alta, Activity.RESULT_OK, shadowOf(ficha).getResultIntent());
        esperar();
        assertEquals("BAR NUEVO SL", texto(bus, R.id.EtxtBusCli_filtro));
        assertEquals("-2-BAR NUEVO SL", celda(bus, R.id.LstBusCli, 0, R.id.LblItemBusCli_nombre));

        // Edit a stored client: the name stays read-only, the address is saved.
        teclear(bus, R.id.EtxtBusCli_filtro, "plaza");
        pulsar(bus, R.id.BtnBusCli_buscar);
        tocarFila(bus, R.id.LstBusCli, 0);
        ficha = siguiente(bus, ActivityCliente.class);
        pulsar(ficha, R.id.BtnCliente_editar);
        // The name stays disabled even in edit mode for a stored client; only the other fields can
        // be changed.
        assertFalse(ficha.findViewById(R.id.EtxtCliente_nombre).isEnabled());
        teclear(ficha, R.id.EtxtCliente_domicilio, "PLAZA VIEJA 1");
        pulsar(ficha, R.id.BtnCliente_guardar);
        assertEquals("PLAZA VIEJA 1", local("select domicilio from Clientes where codcli=1"));
        assertNotNull(local("select modi from Clientes where codcli=1"));
        // The edited client adds a second pending row.
        assertEquals(2, (int) app.HayPendiente(app));
    }

    @Test
    public void gruposLlamadaYCorreo() {
        ActivityCliente ficha = fichaCliente(buscarClientes(configurarYDescargar()), "plaza");
        // Client 101 is downloaded with one group path.
        assertEquals(1, lista(ficha, R.id.LstCliente_grupos).getCount());
        assertEquals("HOSTELERIA | BARES", celda(ficha, R.id.LstCliente_grupos, 0, R.id.LblItemGrupo));

        // Only the group paths not yet linked are offered: TIENDAS.
        pulsar(ficha, R.id.BtnCliente_newgrupo);
        // Only TIENDAS (group 3) is unlinked, so it is entry 0. Linking it writes a row with modi
        // set.
        elegirEnLista(0);
        assertNotNull(local("select modi from Entidades_grupos where id_entidad=101 and id_grupo=3"));
        assertEquals(2, lista(ficha, R.id.LstCliente_grupos).getCount());
        // The new group is listed first.
        assertEquals("TIENDAS", celda(ficha, R.id.LstCliente_grupos, 0, R.id.LblItemGrupo));

        tocarFila(ficha, R.id.LstCliente_grupos, 0);
        assertEquals("TIENDAS", textoDialogo(R.id.LblDialogo_msg));
        pulsarDialogo(R.id.BtnDialogo_pos);
        // Deleting removes the link and records the pair in Entidades_grupos_del.
        assertEquals("0", local("select count(*) from Entidades_grupos where id_entidad=101 and id_grupo=3"));
        assertEquals("1", local("select count(*) from Entidades_grupos_del where id_entidad=101 and id_grupo=3"));
        assertEquals(1, lista(ficha, R.id.LstCliente_grupos).getCount());

        // The phone button starts ACTION_DIAL with the card's phone number. It opens the dialer
        // and places no call.
        pulsar(ficha, R.id.BtnCliente_tlf);
        Intent llamada = shadowOf(ficha).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:950111111", llamada.getDataString());
        pulsar(ficha, R.id.BtnCliente_email);
        Intent correo = shadowOf(ficha).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertEquals("text/plain", correo.getType());
        assertArrayEquals(new String[]{"plaza@bar.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** The two mends of ActivityCliente (:514 and :706), and the cancel of a new client. */
    @Test
    public void edicionProtegidaYCancelaciones() {
        ActivityBusCli bus = buscarClientes(configurarYDescargar());
        ActivityCliente ficha = fichaCliente(bus, "plaza");
        pulsar(ficha, R.id.BtnCliente_editar);
        teclear(ficha, R.id.EtxtCliente_domicilio, "OTRA CALLE");

        // While editing, a tap on a group neither asks nor deletes, and the edit stays.
        Dialog antes = ShadowDialog.getLatestDialog();
        tocarFila(ficha, R.id.LstCliente_grupos, 0);
        assertSame(antes, ShadowDialog.getLatestDialog());
        assertEquals("1", local("select count(*) from Entidades_grupos where id_entidad=101"));
        assertEquals("OTRA CALLE", texto(ficha, R.id.EtxtCliente_domicilio));

        // Back while editing a stored client asks first; "Si" drops the edit and leaves.
        assertTrue(ficha.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("¿Desea cancelar los cambios?", textoDialogo(R.id.LblDialogo_msg));
        assertFalse(ficha.isFinishing());
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertTrue(ficha.isFinishing());
        // The stored address is back and modi is still null, so nothing is pending from the
        // dropped edit.
        assertEquals("Plaza Nueva 3", local("select domicilio from Clientes where codcli=1"));
        assertNull(local("select modi from Clientes where codcli=1"));

        // A new client cancelled is deleted, and the card returns to the client shown before.
        ficha = fichaCliente(bus, "sol");
        pulsar(ficha, R.id.BtnCliente_alta);
        // Alta on an open card creates one row with a negative code, as the search's alta does.
        assertEquals("1", local("select count(*) from Clientes where codcli<0"));
        pulsar(ficha, R.id.BtnCliente_cancelar);
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertEquals("0", local("select count(*) from Clientes where codcli<0"));
        // After the new client is cancelled, the card shows SUPER SOL again and stays open.
        assertEquals("SUPERMERCADOS SOL SA", texto(ficha, R.id.EtxtCliente_nombre));
        assertFalse(ficha.isFinishing());
    }

    // ---- client account ----

    @Test
    public void cuentaYPendienteDelCliente() throws Exception {
        ActivityCliente ficha = fichaCliente(buscarClientes(configurarYDescargar()), "plaza");
        // All dates fall within the 20 days up to today, spaced one day apart so the rows come out
        // in a fixed date order.
        LocalDate d = HOY.minusDays(20);
        // 4 × 0.5 = 2.00, plus 10 %, gives 2.20.
        int albaranAgrupado = documento(3, 1, 101, 1, d, new double[]{2, 4, 0.5});
        int factura = documento(4, 1, 101, 1, d.plusDays(1), new double[]{1, 10, 1});
        // Points the invoice's lines at delivery note 1-1 through id_doc_libera. This is what the
        // account shows as a grouped note.
        servidor.ejecutar("update lineasdoc set id_doc_libera=? where id_documento=?", albaranAgrupado, factura);
        // 5 paid against invoice 1-1's 11.00 leaves 6.00.
        pago(factura, 10, d.plusDays(2), 5);
        int pagada = documento(4, 1, 101, 2, d.plusDays(3), new double[]{3, 2, 6});
        // Invoice 1-2 is 2 × 6 = 12, plus 10 %, gives 13.20. This payment settles it.
        pago(pagada, 12, d.plusDays(3), 13.2);
        documento(3, 1, 101, 2, d.plusDays(4), new double[]{2, 4, 0.5});
        // Neither the class 1 document nor client 102's invoice may appear. The six rows are notes
        // 1-1 and 1-2, invoices 1-1 and 1-2, and the two payments.
        documento(1, 1, 101, 1, d.plusDays(4), new double[]{3, 100, 6});
        documento(4, 1, 102, 3, d.plusDays(4), new double[]{3, 100, 6});

        pulsar(ficha, R.id.BtnCliente_cuenta);
        ActivityCuentaCli cuenta = abrirYEsperar(ficha, ActivityCuentaCli.class);
        assertEquals("Cuenta: 1 - BAR LA PLAZA SL", texto(cuenta, R.id.LblCuentaCli_tit));
        // Sold 26.40 less collected 18.20 (5 + 13.20) leaves 8.20, which is invoice 1-1's 6.00
        // plus note 1-2's 2.20.
        assertEquals("26.40", texto(cuenta, R.id.LblCuentaCli_totvend));
        assertEquals("18.20", texto(cuenta, R.id.LblCuentaCli_totcob));
        assertEquals("8.20", texto(cuenta, R.id.LblCuentaCli_totpend));
        assertEquals(6, lista(cuenta, R.id.LstCuentaCli).getCount());
        // The grouped delivery note shows its amount as sold and as collected, nothing pending.
        assertEquals("ALBARAN 1-1", celda(cuenta, R.id.LstCuentaCli, 0, R.id.LblItemCuentaCli_doc1));
        assertEquals("2.20", celda(cuenta, R.id.LstCuentaCli, 0, R.id.LblItemCuentaCli_imp));
        assertEquals("2.20", celda(cuenta, R.id.LstCuentaCli, 0, R.id.LblItemCuentaCli_cob));
        assertEquals("", celda(cuenta, R.id.LstCuentaCli, 0, R.id.LblItemCuentaCli_pend1));
        // Row 1 is invoice 1-1, with 6.00 still pending after the 5 paid.
        assertEquals("6.00", celda(cuenta, R.id.LstCuentaCli, 1, R.id.LblItemCuentaCli_pend1));
        // A payment is a plain row: its date, its kind and what is left.
        View cobro = fila(cuenta, R.id.LstCuentaCli, 2);
        assertEquals(View.GONE, cobro.findViewById(R.id.LayItemCuentaCli_1).getVisibility());
        assertEquals("COBRO METALICO", ((TextView) cobro.findViewById(R.id.LblItemCuentaCli_doc2)).getText().toString());
        assertEquals(d.plusDays(2).format(DateTimeFormatter.ofPattern("dd-MM-yy")),
                ((TextView) cobro.findViewById(R.id.LblItemCuentaCli_fec2)).getText().toString());
        assertEquals("6.00", ((TextView) cobro.findViewById(R.id.LblItemCuentaCli_pend2)).getText().toString());

        ficha.findViewById(R.id.BtnCliente_pend).performClick();
        cuenta = abrirYEsperar(ficha, ActivityCuentaCli.class);
        assertEquals("Pend.: 1 - BAR LA PLAZA SL", texto(cuenta, R.id.LblCuentaCli_tit));
        // In pending mode only open items count: 11.00 + 2.20 = 13.20 sold, 5.00 collected, 8.20
        // left.
        assertEquals("13.20", texto(cuenta, R.id.LblCuentaCli_totvend));
        assertEquals("5.00", texto(cuenta, R.id.LblCuentaCli_totcob));
        assertEquals("8.20", texto(cuenta, R.id.LblCuentaCli_totpend));
        // Three rows: invoice 1-1, its payment, and note 1-2.
        assertEquals(3, lista(cuenta, R.id.LstCuentaCli).getCount());
        assertEquals("FACTURA 1-1", celda(cuenta, R.id.LstCuentaCli, 0, R.id.LblItemCuentaCli_doc1));
        assertEquals("ALBARAN 1-2", celda(cuenta, R.id.LstCuentaCli, 2, R.id.LblItemCuentaCli_doc1));
    }

    // ---- client statement ----

    @Test
    public void extractoPorFechasYCincoUltimos() throws Exception {
        ActivityCliente ficha = fichaCliente(buscarClientes(configurarYDescargar()), "plaza");
        // The start date is 1 December of last year, which puts the first invoice on 1 November,
        // outside the range.
        LocalDate desde = LocalDate.of(HOY.getYear() - 1, 12, 1);
        documento(4, 1, 101, 1, desde.minusDays(30), new double[]{1, 1, 1});
        // Two lines, 10 × 1 = 10 and 2 × 6 = 12, total 22; plus 10 %, gives 24.20.
        documento(4, 1, 101, 2, desde.plusDays(14), new double[]{1, 10, 1}, new double[]{3, 2, 6});
        documento(3, 1, 101, 1, HOY, new double[]{2, 4, 0.5});
        documento(1, 1, 101, 1, HOY, new double[]{2, 4, 0.5});

        pulsar(ficha, R.id.BtnCliente_extra);
        // Entry 0 of the mode list opens the statement by date range.
        elegirEnLista(0);
        ActivityExtractoCli extracto = siguiente(ficha, ActivityExtractoCli.class);
        assertEquals("1 - BAR LA PLAZA SL", texto(extracto, R.id.LblExtractoCli_tit));
        pulsar(extracto, R.id.EdtExtractoCli_desde);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 1 is subtracted from the month.
        fecha.updateDate(desde.getYear(), desde.getMonthValue() - 1, desde.getDayOfMonth());
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        // Dates here use four-digit years, unlike the account's dd-MM-yy.
        assertEquals("01-12-" + desde.getYear(), texto(extracto, R.id.EdtExtractoCli_desde));
        pulsar(extracto, R.id.BtnExtractoCli_buscar);

        // Invoice 1-2 (two lines) and delivery note 1-1 (one line); not the quote, not November's.
        assertEquals(5, lista(extracto, R.id.LstExtractoCli).getCount());
        View cab = fila(extracto, R.id.LstExtractoCli, 0);
        assertEquals(View.VISIBLE, cab.findViewById(R.id.LayItemExtractoCli1).getVisibility());
        assertEquals("FACTURA", ((TextView) cab.findViewById(R.id.LblItemExtractoCli_doc)).getText().toString());
        assertEquals("1-2", ((TextView) cab.findViewById(R.id.LblItemExtractoCli_num)).getText().toString());
        assertEquals("15-12-" + desde.getYear(),
                ((TextView) cab.findViewById(R.id.LblItemExtractoCli_fec)).getText().toString());
        assertEquals("24.20", ((TextView) cab.findViewById(R.id.LblItemExtractoCli_impdoc)).getText().toString());
        View lin = fila(extracto, R.id.LstExtractoCli, 2);
        assertEquals(View.GONE, lin.findViewById(R.id.LayItemExtractoCli1).getVisibility());
        assertEquals("ACEITE OLIVA VIRGEN 1L", ((TextView) lin.findViewById(R.id.LblItemExtractoCli_art)).getText().toString());
        assertEquals("2.00", ((TextView) lin.findViewById(R.id.LblItemExtractoCli_cant)).getText().toString());
        assertEquals("6.00", ((TextView) lin.findViewById(R.id.LblItemExtractoCli_pvp)).getText().toString());
        // 2 units × 6.00 = 12.00 for the line.
        assertEquals("12.00", ((TextView) lin.findViewById(R.id.LblItemExtractoCli_implin)).getText().toString());
        assertEquals("ALBARAN", celda(extracto, R.id.LstExtractoCli, 3, R.id.LblItemExtractoCli_doc));

        // "5doc" asks for the last documents whatever the dates: November's invoice comes back.
        pulsar(extracto, R.id.BtnExtractoCli_5doc);
        // 7 = the previous 5 + November's head + its line.
        assertEquals(7, lista(extracto, R.id.LstExtractoCli).getCount());
        assertEquals("1-1", celda(extracto, R.id.LstExtractoCli, 0, R.id.LblItemExtractoCli_num));
    }

    @Test
    public void extractoDeUnDocumentoYDeUnaMesa() throws Exception {
        configurarYDescargar();
        documento(4, 1, 101, 1, HOY, new double[]{1, 1, 1});
        int factura = documento(4, 1, 101, 2, HOY, new double[]{1, 10, 1}, new double[]{2, 4, 0.5});
        servidor.ejecutar("update documentos set recargo=1 where id_documento=?", factura);
        // As ActivityLisFacVentas opens one invoice's statement.
        Intent uno = new Intent(app, ActivityExtractoCli.class).putExtra("FROMCLI", 101).putExtra("1DOC", factura);
        ActivityExtractoCli extracto = Robolectric.buildActivity(ActivityExtractoCli.class, uno).setup().get();
        esperar();
        assertEquals(View.GONE, extracto.findViewById(R.id.LayExtractoCli_filtro).getVisibility());
        // 3 rows: the head and its two lines. The same-day invoice 1-1 is left out.
        assertEquals(3, lista(extracto, R.id.LstExtractoCli).getCount());
        assertEquals("13.37", celda(extracto, R.id.LstExtractoCli, 0, R.id.LblItemExtractoCli_impdoc));   // 12 + 1.20 + 1.4 %
        assertEquals("AGUA MINERAL 50CL", celda(extracto, R.id.LstExtractoCli, 2, R.id.LblItemExtractoCli_art));

        // A table's bill, as ActivityDocumento opens it: the head row is the table's total.
        int mesa = documento(69, 1, 100, 3, HOY, new double[]{1, 2, 1}, new double[]{2, 1, 0.5});
        Intent deMesa = new Intent(app, ActivityExtractoCli.class).putExtra("FROMCLI", 100).putExtra("1DOC", mesa)
                .putExtra("MESA", 3);
        extracto = Robolectric.buildActivity(ActivityExtractoCli.class, deMesa).setup().get();
        esperar();
        assertEquals("Mesa 3", texto(extracto, R.id.LblExtractoCli_tit));
        assertEquals("2.75 €   ", texto(extracto, R.id.LblExtractoCli_tit2));
        assertEquals(View.VISIBLE, extracto.findViewById(R.id.LayExtractoCli_cabdetlin3).getVisibility());
        assertEquals(View.GONE, extracto.findViewById(R.id.LayExtractoCli_cabdoc).getVisibility());
        // Only the 2 line rows are listed, because the document head bar is hidden for a table.
        assertEquals(2, lista(extracto, R.id.LstExtractoCli).getCount());
        assertEquals("REFRESCO COLA LATA 33CL", celda(extracto, R.id.LstExtractoCli, 0, R.id.LblItemExtractoCli_art));

        // Printing the bill records the table's document in impresiones_mesa and shows the
        // finished message.
        pulsar(extracto, R.id.ImgExtractoCli_mesa);
        assertEquals("IMPRESION TERMINADA", textoDialogo(R.id.LblDialogo_msg));
        assertEquals(String.valueOf(mesa), servidor.valor("select id_documento from impresiones_mesa where mesa=3").toString());
    }

    // ---- suppliers ----

    @Test
    public void buscarProveedorYAbrirSuFicha() {
        ActivityPrincipal inicio = configurarYDescargar();
        // Code 2 has esproveedor other than 1, so the title reads "Acreedor".
        ActivityProveedor ficha = fichaProveedor(inicio, true, "2");
        assertEquals("Acreedor: 2", texto(ficha, R.id.LblProveedor_tit));
        assertEquals("TRANSPORTES RAPIDOS SL", texto(ficha, R.id.LblProveedor_nombre));
        assertEquals("info@transrap.example", texto(ficha, R.id.LblProveedor_email));

        ficha = fichaProveedor(inicio, false, "bebi");
        assertEquals("Proveedor: 1", texto(ficha, R.id.LblProveedor_tit));
        assertEquals("BEBISUR", texto(ficha, R.id.LblProveedor_nomcomer));
        assertEquals("B-33333333", texto(ficha, R.id.LblProveedor_cif));
    }

    @Test
    public void cuentaYExtractoDelProveedorDesdeSuFicha() throws Exception {
        ActivityProveedor ficha = fichaProveedor(configurarYDescargar(), false, "bebi");
        // 100 × 0.4 = 40; plus 10 %, gives 44.00, of which 20 is paid.
        int factura = documento(8, 201, 1, 1, HOY, new double[]{1, 100, 0.4});
        pago(factura, 22, HOY, 20);
        // 10 × 0.15 = 1.50; plus 10 %, gives 1.65, which the payment settles.
        int pagada = documento(8, 201, 1, 2, HOY, new double[]{2, 10, 0.15});
        pago(pagada, 24, HOY, 1.65);
        // This invoice comes from entity 202, not the card's supplier, so no screen lists it.
        documento(8, 202, 1, 3, HOY, new double[]{1, 100, 0.4});

        pulsar(ficha, R.id.BtnProveedor_cuenta);
        ActivityCuentaPro cuenta = abrirYEsperar(ficha, ActivityCuentaPro.class);
        assertEquals("Cuenta: 1 - BEBIDAS DEL SUR SL", texto(cuenta, R.id.LblCuentaPro_tit));
        // 44.00 + 1.65 = 45.65 invoiced, 20 + 1.65 = 21.65 paid, 24.00 left.
        assertEquals("45.65", texto(cuenta, R.id.LblCuentaPro_totvend));
        assertEquals("21.65", texto(cuenta, R.id.LblCuentaPro_totcob));
        assertEquals("24.00", texto(cuenta, R.id.LblCuentaPro_totpend));
        // Four rows: the two invoices and their two payments.
        assertEquals(4, lista(cuenta, R.id.LstCuentaPro).getCount());
        // Supplier payment rows reuse the client account's item layout ids.
        assertEquals("PAGO METALICO", celda(cuenta, R.id.LstCuentaPro, 1, R.id.LblItemCuentaCli_doc2));

        pulsar(ficha, R.id.BtnProveedor_pend);
        cuenta = abrirYEsperar(ficha, ActivityCuentaPro.class);
        assertEquals("Pend.: 1 - BEBIDAS DEL SUR SL", texto(cuenta, R.id.LblCuentaPro_tit));
        assertEquals("24.00", texto(cuenta, R.id.LblCuentaPro_totpend));
        // Two rows: the open invoice and its partial payment.
        assertEquals(2, lista(cuenta, R.id.LstCuentaPro).getCount());

        pulsar(ficha, R.id.BtnProveedor_extra);
        ActivityExtractoPro extracto = siguiente(ficha, ActivityExtractoPro.class);
        assertEquals(View.VISIBLE, extracto.findViewById(R.id.LayExtractoPro_filtro).getVisibility());
        pulsar(extracto, R.id.BtnExtractoPro_buscar);
        // The default range picks up both of today's invoices: two heads and two lines. The third
        // invoice belongs to another supplier.
        assertEquals(4, lista(extracto, R.id.LstExtractoPro).getCount());
        assertEquals("44.00", celda(extracto, R.id.LstExtractoPro, 0, R.id.LblItemExtractoCli_impdoc));
        // The supplier statement shows four decimals, where the client's shows two.
        assertEquals("100.0000", celda(extracto, R.id.LstExtractoPro, 1, R.id.LblItemExtractoCli_cant));
        assertEquals("0.4000", celda(extracto, R.id.LstExtractoPro, 1, R.id.LblItemExtractoCli_pvp));
        assertEquals("AGUA MINERAL 50CL", celda(extracto, R.id.LstExtractoPro, 3, R.id.LblItemExtractoCli_art));
    }

    // ---- cash box / current account picker ----

    @Test
    public void elegirCajaOCuentaCorriente() {
        configurarYDescargar();
        // Nothing in the app starts it: a host starts it with CLASEENT for a result.
        ActivityBusEnt caja = Robolectric.buildActivity(ActivityBusEnt.class,
                new Intent(app, ActivityBusEnt.class).putExtra("CLASEENT", 5)).setup().get();
        // CLASEENT selects which entities are listed and the title: 5 gives the cash-box picker.
        assertEquals("Elegir Caja", texto(caja, R.id.LblBusEnt_tit));
        pulsar(caja, R.id.BtnBusEnt_buscar);
        assertEquals(" R:1", texto(caja, R.id.LblBusEnt_cont));
        tocarFila(caja, R.id.LstBusEnt, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(caja).getResultCode());
        Intent r = shadowOf(caja).getResultIntent();
        // A tap returns the entity's ID, CODIGO and NOMBRE with RESULT_OK.
        assertEquals(5, r.getExtras().getInt("ID"));
        assertEquals(1, r.getExtras().getInt("CODIGO"));
        assertEquals("CAJA TIENDA", r.getStringExtra("NOMBRE"));

        ActivityBusEnt cuenta = Robolectric.buildActivity(ActivityBusEnt.class,
                new Intent(app, ActivityBusEnt.class).putExtra("CLASEENT", 7)).setup().get();
        assertEquals("Elegir Cta. Corriente", texto(cuenta, R.id.LblBusEnt_tit));
        // Switches to the code filter before searching for code 1.
        pulsar(cuenta, R.id.BtnBusEnt_fil);
        teclear(cuenta, R.id.EtxtBusEnt_filtro, "1");
        pulsar(cuenta, R.id.BtnBusEnt_buscar);
        assertEquals("BANCO DEMO", celda(cuenta, R.id.LstBusEnt, 0, R.id.LblItemBusEnt_nombre));
        tocarFila(cuenta, R.id.LstBusEnt, 0);
        assertEquals(7, shadowOf(cuenta).getResultIntent().getExtras().getInt("ID"));
    }
}
