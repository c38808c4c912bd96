/*
 * Drives the treasury screens end to end: advance payments are created, edited, paid, printed as a
 * PDF receipt, deleted and uploaded, and the per-client advance report is filtered and totalled.
 * Every test enters through tesoreria(), which starts from the main screen configurarYDescargar()
 * gives and keeps it in inicio, so that opciones() can later run an upload from that same screen.
 * Results are checked on both sides: local() reads the app's database and servidor reads or alters
 * the server's store. The report test seeds the server with documento() before downloading, so its
 * rows already exist when the screen opens.
 */
package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Treasury: advance payments and their report. */
public class TesoreriaTest extends PruebaInformes {
    /**
     * Null until tesoreria() runs; opciones() uses it, so it may only be called after tesoreria().
     */
    private ActivityPrincipal inicio;

    private ActivityTesoreria tesoreria() {
        inicio = configurarYDescargar();
        inicio.findViewById(R.id.LayPrincipal_tesoreria).performClick();
        return siguiente(inicio, ActivityTesoreria.class);
    }

    /**
     * Opens the options screen from the main screen and taps the row with the given id; the tests
     * pass TrOpciones_upload to send local changes to the server.
     */
    private void opciones(int fila) {
        inicio.findViewById(R.id.LayPrincipal_opciones).performClick();
        pulsar(siguiente(inicio, ActivityOpciones.class), fila);
    }

    /**
     * Starts a new entry from the list, picks the first client matching "PLAZA" and types the
     * amount, but does not save; the caller decides when.
     */
    private ActivityEntregaCta nuevaEntrega(ActivityBusEntregaCta lista, String importe) {
        pulsar(lista, R.id.BtnBusEntCta_alta);
        ActivityEntregaCta ent = siguiente(lista, ActivityEntregaCta.class);
        ent.findViewById(R.id.EdtEntregaCta_cliente).performClick();
        elegirCliente(ent, "PLAZA");
        teclear(ent, R.id.EdtEntregaCta_importe, importe);
        return ent;
    }

    /**
     * Deletes the entry on screen, confirms with the dialog's positive button, and requires the
     * entry screen to be closing afterwards.
     */
    private static void borrar(ActivityEntregaCta ent) {
        pulsar(ent, R.id.BtnEntregaCta_del);
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertTrue(ent.isFinishing());
    }

    @Test
    public void entregaACuentaNuevaEditadaPagadaImpresaYBorrada() throws Exception {
        ActivityTesoreria tes = tesoreria();
        tes.findViewById(R.id.LayTesoreria_entregas).performClick();
        ActivityBusEntregaCta lista = siguiente(tes, ActivityBusEntregaCta.class);
        pulsar(lista, R.id.BtnBusEntCta_alta);
        ActivityEntregaCta ent = siguiente(lista, ActivityEntregaCta.class);
        teclear(ent, R.id.EdtEntregaCta_importe, "50");
        pulsar(ent, R.id.BtnEntregaCta_guardar);
        // Saving without a client is refused with a message, and the local table stays empty.
        assertEquals("Debe elegir un cliente", textoDialogo(R.id.LblDialogo_msg));
        assertEquals("0", local("select count(*) from Documentos"));
        pulsarDialogo(R.id.BtnDialogo_pos);

        ent.findViewById(R.id.EdtEntregaCta_cliente).performClick();
        elegirCliente(ent, "PLAZA");
        assertEquals("1-BAR LA PLAZA SL", texto(ent, R.id.EdtEntregaCta_cliente));
        teclear(ent, R.id.EdtEntregaCta_importe, "50");
        teclear(ent, R.id.EdtEntregaCta_nota, "SENAL PEDIDO 7");
        pulsar(ent, R.id.BtnEntregaCta_guardar);
        // The saved row has document class 56, destination entity 101 (the client just picked),
        // amount 50.0 and the typed note.
        assertEquals("56 101 50.0 SENAL PEDIDO 7", local("select id_clase_documento||' '||id_entidad_destino||' '"
                + "||importe||' '||nota from Documentos"));

        pulsar(ent, R.id.BtnEntregaCta_editar);
        teclear(ent, R.id.EdtEntregaCta_importe, "80,00");            // a decimal comma, as typed in Spain
        pulsar(ent, R.id.BtnEntregaCta_guardar);
        // After the edit, the header amount and the amount of its single line both read 80.0.
        assertEquals("80.0 80.0", local("select d.importe||' '||l.importe from Documentos d join LineasDoc l "
                + "on l.id_documento=d.id_documento"));

        // A cash payment of 30 against it.
        pulsar(ent, R.id.BtnEntregaCta_pago);
        ActivityPagos pagos = siguiente(ent, ActivityPagos.class);
        pulsar(pagos, R.id.BtnPagos_editar);
        pulsar(pagos, R.id.BtnPagos_alta);
        // Chooses the first option of the list dialog that adding a payment line opens; the stored
        // payment below has class 10.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EdtLineapag_importe)).setText("30");
        pulsarDialogo(R.id.BtnLineapag_pos);
        pulsar(pagos, R.id.BtnPagos_guardar);
        assertEquals("10 30.0", local("select id_clase_doc||' '||importe from PagosDoc"));
        // The 30 paid is recorded on the document as its released amount.
        assertEquals("30.0", local("select importe_liberado||'' from Documentos"));

        // The receipt, written and handed to a PDF viewer.
        pulsar(ent, R.id.BtnEntregaCta_pdf);
        Intent ver = shadowOf(ent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        // The receipt is written to GesMovil/temporal.pdf under external storage, and its first
        // page's text is checked.
        File pdf = new File(Environment.getExternalStorageDirectory(), "GesMovil/temporal.pdf");
        String recibo = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1);
        for (String t : new String[]{"DEMO", "* ENTREGA A CUENTA *", "BAR LA PLAZA SL",
                "Importe de " + String.format("%.2f", 80.0) + " €", "SENAL PEDIDO 7"}) {
            assertTrue(t + " en " + recibo, recibo.contains(t));
        }

        // Back in the list it is partly collected.
        ent.finish();
        // Finishing first gives the entry screen its result, which the list then receives; with 30
        // of 80 paid, the row shows the state Parcial.
        devolver(lista, ent);
        ListView filas = lista.findViewById(R.id.LstBusEntCta);
        assertEquals("BAR LA PLAZA | " + euros(80) + " | Parcial", fila(filas, 0, R.id.LblItemBusEntCta_cliente,
                R.id.LblItemBusEntCta_imp, R.id.LblItemBusEntCta_estado));

        // An upload cut short after the header (the store refuses its line) leaves it here with the
        // server's id; deleted, the deletion reaches the server with the next upload.
        servidor.ejecutar("alter table lineasdoc add constraint parada check (id_documento < 0)");
        opciones(R.id.TrOpciones_upload);
        Object id = servidor.valor("select id_documento from documentos where id_clase_documento=56 and nota=?",
                "SENAL PEDIDO 7");
        // After the cut-short upload, the local document carries the server's id instead of its
        // local one.
        assertEquals(id.toString(), local("select id_documento from Documentos"));
        // Without dropping the check, the later upload would be refused as well.
        servidor.ejecutar("alter table lineasdoc drop constraint parada");
        // Searches again so that the list reflects the document's new id before the row is opened.
        pulsar(lista, R.id.BtnBusEntCta_buscar);
        shadowOf(filas).performItemClick(0);
        borrar(siguiente(lista, ActivityEntregaCta.class));
        assertEquals("0", local("select count(*) from Documentos"));
        // The deleted server id is queued in documentos_del; the next upload removes it from the
        // server and empties the queue.
        assertEquals(id.toString(), local("select id_documento from documentos_del"));
        opciones(R.id.TrOpciones_upload);
        assertNull(servidor.valor("select id_documento from documentos where id_documento=?", id));
        assertEquals("0", local("select count(*) from documentos_del"));
    }

    @Test
    public void borrarUnaEntregaNoSubidaNoQuedaParaElServidor() {
        ActivityTesoreria tes = tesoreria();
        tes.findViewById(R.id.LayTesoreria_entregas).performClick();
        ActivityEntregaCta ent = nuevaEntrega(siguiente(tes, ActivityBusEntregaCta.class), "12.5");
        pulsar(ent, R.id.BtnEntregaCta_guardar);
        // Never uploaded, the entry keeps the local id -2.
        assertEquals("-2", local("select id_documento from Documentos"));
        borrar(ent);
        assertEquals("0", local("select count(*) from Documentos"));
        // A document the server never had leaves nothing queued for deletion.
        assertEquals("0", local("select count(*) from documentos_del"));
    }

    @Test
    public void informeDeEntregasDeUnClienteEntreFechas() throws Exception {
        // Client 101 gets an advance of 100 on 2024-02-10 (a single line with no article), then a
        // payment of 40 of class 10, so 60 is still pending.
        int a = documento(56, 1, 101, "2024-02-10", -1, null, new Object[]{null, 1, 100, 100, 0});
        servidor.ejecutar("update documentos set nota='FIANZA BARRIL' where id_documento=?", a);
        servidor.ejecutar("insert into pagosdoc (id_doc_lib, id_clase_doc, importe, fecha) values (?, 10, 40, '2024-02-12')", a);
        // A second advance of 60.5 with no payment is pending in full.
        documento(56, 1, 101, "2024-03-05", -2, null, new Object[]{null, 1, 60.5, 60.5, 0});
        // Dated 2023-12-31, before the range chosen below, so it is left out.
        documento(56, 1, 101, "2023-12-31", -3, null, new Object[]{null, 1, 25, 25, 0});
        // Belongs to client 102, so choosing PLAZA leaves it out.
        documento(56, 1, 102, "2024-02-11", -4, null, new Object[]{null, 1, 70, 70, 0});

        ActivityTesoreria tes = tesoreria();
        tes.findViewById(R.id.LayTesoreria_informeEntregas).performClick();
        ActivityLisEntCta lis = siguiente(tes, ActivityLisEntCta.class);
        pulsar(lis, R.id.BtnLisEntCta_cliente);
        elegirCliente(lis, "PLAZA");
        assertEquals("1", texto(lis, R.id.EdtLisEntCta_cliente));
        fecha(lis, R.id.EdtLisEntCta_desde, "2024-01-01");
        fecha(lis, R.id.EdtLisEntCta_hasta, "2024-12-31");
        // The date is entered as 2024-01-01 but shown as day-month-year.
        assertEquals("01-01-2024", texto(lis, R.id.EdtLisEntCta_desde));
        pulsar(lis, R.id.BtnLisEntCta_buscar);

        ListView filas = lis.findViewById(R.id.LstLisEntCta);
        filas(filas, 2);
        int[] col = {R.id.LblItemLisEntCta_fec, R.id.LblItemLisEntCta_nota, R.id.LblItemLisEntCta_importe,
                R.id.LblItemLisEntCta_pendiente};
        // Rows are in date order with two-digit years; the pending amount is 100 - 40 = 60.
        assertEquals("10-02-24 | FIANZA BARRIL | " + euros(100) + " | " + euros(60), fila(filas, 0, col));
        assertEquals("05-03-24 |  | " + euros(60.5) + " | " + euros(60.5), fila(filas, 1, col));
        // Totals add both rows: amounts 100 + 60.5 = 160.5, pending 60 + 60.5 = 120.5.
        assertEquals(euros(160.5), texto(lis, R.id.LblLisEntCta_totimp));
        assertEquals(euros(120.5), texto(lis, R.id.LblLisEntCta_totpend));
    }
}
