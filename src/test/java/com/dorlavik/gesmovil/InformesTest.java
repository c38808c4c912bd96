/*
 * Drives each report reached from the Informes tile end to end, from seeded data to the figures on
 * screen. Each test seeds documents with documento and adjusts stored rows with servidor.ejecutar.
 * It then opens the report through informe, sets the date filters in their pickers, searches, and
 * compares rows and totals as the screen formats them with euros. Some tests also pick a party in
 * a picker, tap a row to check the statement intent it starts, or switch the report's grouping.
 * The seeding must finish before informe, because informe configures the app and downloads
 * everything first.
 */
package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/** Reports from the Informes tile: purchases, sales, follow-up, statistics. */
public class InformesTest extends PruebaInformes {

    /**
     * Builds a fresh launcher that is configured and downloaded, taps Informes and then the given
     * tile, and returns the report screen that tile started. siguiente fails if the screen started
     * is not of class pantalla.
     */
    private <T extends android.app.Activity> T informe(int tile, Class<T> pantalla) {
        ActivityPrincipal inicio = configurarYDescargar();
        inicio.findViewById(R.id.LayPrincipal_informes).performClick();
        ActivityInformes informes = siguiente(inicio, ActivityInformes.class);
        informes.findViewById(tile).performClick();
        return siguiente(informes, pantalla);
    }

    /**
     * Joins the texts of the given views with " | ". The separator depends on the builder's
     * length, so none goes before the first text, and no ids give "".
     */
    private static String totales(android.app.Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(s.length() == 0 ? "" : " | ").append(texto(a, id));
        return s.toString();
    }

    /**
     * Row columns in the order the fila assertions compare them: date, document, supplier, base,
     * VAT, irpf and total.
     */
    private static final int[] COMPRA = {R.id.LblItemLisFacCompras_fec, R.id.LblItemLisFacCompras_doc,
            R.id.LblItemLisFacCompras_pro, R.id.LblItemLisFacCompras_base, R.id.LblItemLisFacCompras_imp,
            R.id.LblItemLisFacCompras_irpf, R.id.LblItemLisFacCompras_tot};

    @Test
    public void libroDeFacturasRecibidasPorProveedorYFechas() throws Exception {
        // Five documents, of which three fall in the searched class and dates. FB-099 is dated
        // 2023 and ALB-7 is of class 7, so neither is listed.
        int f1 = documento(8, 201, 1, "2024-02-01", -1, "FB-101", new Object[]{1, 400, 0.5, 200, 21});
        documento(8, 201, 1, "2024-03-15", -2, "FB-102", new Object[]{3, 25, 4, 100, 10});
        int gasto = documento(33, 202, 1, "2024-02-20", -3, "T-9", new Object[]{null, 1, 300, 300, 21});
        // Gives the creditor's invoice a 15% withholding. The T-9 row is then 300 base, 63 VAT at
        // 21%, 45 irpf, and a total of 300 + 63 - 45 = 318.
        servidor.ejecutar("update documentos set irpf=15 where id_documento=?", gasto);
        documento(8, 201, 1, "2023-12-20", -4, "FB-099", new Object[]{1, 10, 1, 10, 21});
        documento(7, 201, 1, "2024-02-05", -5, "ALB-7", new Object[]{1, 10, 1, 10, 21});

        ActivityLisFacCompras lis = informe(R.id.LayInformes_FacCompras, ActivityLisFacCompras.class);
        assertEquals("Libro facturas recibidas", texto(lis, R.id.LblLisFacCompras_tit));
        // Both the invoice date range and the entry date range are set, to January through June
        // 2024.
        fecha(lis, R.id.EdtLisFacCompras_fecdesde, "2024-01-01");
        fecha(lis, R.id.EdtLisFacCompras_fechasta, "2024-06-30");
        fecha(lis, R.id.EdtLisFacCompras_entdesde, "2024-01-01");
        fecha(lis, R.id.EdtLisFacCompras_enthasta, "2024-06-30");
        pulsar(lis, R.id.BtnLisFacCompras_buscar);
        ListView filas = lis.findViewById(R.id.LstLisFacCompras);
        // The rows come in date order (01-02, 20-02, 15-03), so T-9 is row 1. Totals: base
        // 200+100+300=600, VAT 42+10+63=115, irpf 45, total 600+115-45=670.
        filas(filas, 3);
        assertEquals("20-02-24 | T-9 | TRANSPORTES RAPIDOS SL | " + euros(300) + " | " + euros(63) + " | " + euros(45)
                + " | " + euros(318), fila(filas, 1, COMPRA));
        assertEquals(euros(600) + " | " + euros(115) + " | " + euros(45) + " | " + euros(670), totales(lis,
                R.id.LblLisFacCompras_base, R.id.LblLisFacCompras_imp, R.id.LblLisFacCompras_irpf, R.id.LblLisFacCompras_tot));

        // One supplier picked: its invoices only, without the creditor's.
        pulsar(lis, R.id.BtnLisFacCompras_buspro1);
        // The unfiltered search of the supplier picker must give exactly one row, which is tapped
        // and handed back to the report with devolver.
        ActivityBusProv bus = siguiente(lis, ActivityBusProv.class);
        pulsar(bus, R.id.BtnBusProv_buscar);
        ListView proveedores = bus.findViewById(R.id.LstBusProv);
        filas(proveedores, 1);
        shadowOf(proveedores).performItemClick(0);
        devolver(lis, bus);
        // The picked supplier fills both ends of the supplier range, so the range holds code 1
        // alone.
        assertEquals("1 1", texto(lis, R.id.EdtLisFacCompras_pro1) + " " + texto(lis, R.id.EdtLisFacCompras_pro2));
        pulsar(lis, R.id.BtnLisFacCompras_buscar);
        // T-9 drops out. FB-101 and FB-102 give base 200+100=300, VAT 42+10=52 and total 352, with
        // no irpf.
        filas(filas, 2);
        assertEquals("01-02-24 | FB-101 | BEBIDAS DEL SUR SL | " + euros(200) + " | " + euros(42) + " | " + euros(0)
                + " | " + euros(242), fila(filas, 0, COMPRA));
        assertEquals(euros(300) + " | " + euros(52) + " | " + euros(0) + " | " + euros(352), totales(lis,
                R.id.LblLisFacCompras_base, R.id.LblLisFacCompras_imp, R.id.LblLisFacCompras_irpf, R.id.LblLisFacCompras_tot));

        // Tapping a row starts the supplier statement with FROMPRO set to supplier 201 and 1DOC
        // set to the tapped invoice. peekNextStartedActivity leaves the intent in place, so
        // siguiente can still open the screen.
        shadowOf(filas).performItemClick(0);
        Intent extracto = shadowOf(lis).peekNextStartedActivity();
        assertEquals(201, extracto.getIntExtra("FROMPRO", 0));
        assertEquals(f1, extracto.getIntExtra("1DOC", 0));
        assertEquals("1 - BEBIDAS DEL SUR SL", texto(siguiente(lis, ActivityExtractoPro.class), R.id.LblExtractoPro_tit));
    }

    @Test
    public void albaranesDeComprasSinAcreedoresNiFechaDeEntrada() throws Exception {
        // One class-7 and one class-8 document. Only the class-7 one, ALB-7, is listed.
        documento(7, 201, 1, "2024-02-05", -5, "ALB-7", new Object[]{1, 10, 1, 10, 21});
        documento(8, 201, 1, "2024-02-01", -1, "FB-101", new Object[]{1, 400, 0.5, 200, 21});
        ActivityLisFacCompras lis = informe(R.id.LayInformes_AlbCompras, ActivityLisFacCompras.class);
        assertEquals("Albaranes de compras", texto(lis, R.id.LblLisFacCompras_tit));
        // On this tile the second filter block, which holds the entry dates, is hidden, so only
        // the document date is set.
        assertEquals(android.view.View.GONE, lis.findViewById(R.id.LayLisFacCompras_filtro2).getVisibility());
        fecha(lis, R.id.EdtLisFacCompras_fecdesde, "2024-01-01");
        pulsar(lis, R.id.BtnLisFacCompras_buscar);
        ListView filas = lis.findViewById(R.id.LstLisFacCompras);
        filas(filas, 1);
        assertEquals("05-02-24 | ALB-7", fila(filas, 0, R.id.LblItemLisFacCompras_fec, R.id.LblItemLisFacCompras_doc));
    }

    /**
     * Row columns for sales: date, document, client, base, VAT, irpf and total.
     */
    private static final int[] VENTA = {R.id.LblItemLisFacVentas_fec, R.id.LblItemLisFacVentas_doc,
            R.id.LblItemLisFacVentas_cli, R.id.LblItemLisFacVentas_base, R.id.LblItemLisFacVentas_imp,
            R.id.LblItemLisFacVentas_irpf, R.id.LblItemLisFacVentas_tot};

    @Test
    public void libroDeFacturasEmitidasPorClienteYFechas() throws Exception {
        // Two class-4 invoices in range. The 2023 invoice and the class-1 document are left out. A
        // document numbered 6 shows as "1-6".
        int f1 = documento(4, 1, 101, "2024-01-20", 5, null, new Object[]{1, 24, 1, 24, 10});
        int f2 = documento(4, 1, 102, "2024-02-03", 6, null, new Object[]{3, 10, 6, 57, 10});
        // Sets the surcharge flag on f2, so its total gains 0.80 while its VAT column stays at
        // 5.70.
        servidor.ejecutar("update documentos set recargo=1 where id_documento=?", f2);
        documento(4, 1, 101, "2023-11-11", 4, null, new Object[]{1, 5, 1, 5, 10});
        documento(1, 1, 101, "2024-01-21", 3, null, new Object[]{1, 5, 1, 5, 10});

        ActivityLisFacVentas lis = informe(R.id.LayInformes_FacVentas, ActivityLisFacVentas.class);
        assertEquals("Libro facturas emitidas", texto(lis, R.id.LblLisFacVentas_tit));
        fecha(lis, R.id.EdtLisFacVentas_desde, "2024-01-01");
        fecha(lis, R.id.EdtLisFacVentas_hasta, "2024-03-31");
        pulsar(lis, R.id.BtnLisFacVentas_buscar);
        ListView filas = lis.findViewById(R.id.LstLisFacVentas);
        filas(filas, 2);
        // 57 at 10% VAT with its 1.4% surcharge: 57 + 5.70 + 0.80.
        assertEquals("03-02-24 | 1-6 | SUPERMERCADOS SOL SA | " + euros(57) + " | " + euros(5.7) + " | " + euros(0)
                + " | " + euros(63.5), fila(filas, 1, VENTA));
        // Sum of the two rows: base 24+57=81, VAT 2.4+5.7=8.1, total 26.4+63.5=89.9. The surcharge
        // appears only in the total.
        assertEquals(euros(81) + " | " + euros(8.1) + " | " + euros(0) + " | " + euros(89.9), totales(lis,
                R.id.LblLisFacVentas_base, R.id.LblLisFacVentas_imp, R.id.LblLisFacVentas_irpf, R.id.LblLisFacVentas_tot));

        pulsar(lis, R.id.BtnLisFacVentas_buscli1);
        // Once PLAZA is picked, only f1 of client 101 remains, and the footer total becomes 26.4.
        elegirCliente(lis, "PLAZA");
        pulsar(lis, R.id.BtnLisFacVentas_buscar);
        filas(filas, 1);
        assertEquals("20-01-24 | 1-5 | BAR LA PLAZA SL | " + euros(24) + " | " + euros(2.4) + " | " + euros(0)
                + " | " + euros(26.4), fila(filas, 0, VENTA));
        assertEquals(euros(26.4), texto(lis, R.id.LblLisFacVentas_tot));
        // A range without invoices empties the list and its totals.
        fecha(lis, R.id.EdtLisFacVentas_desde, "2024-03-01");
        pulsar(lis, R.id.BtnLisFacVentas_buscar);
        // A search that returns no rows resets the total to zero rather than keeping the last
        // figures.
        assertEquals(euros(0), texto(lis, R.id.LblLisFacVentas_tot));
        // Restores the January start, so that row 0 is f1 again before it is tapped.
        fecha(lis, R.id.EdtLisFacVentas_desde, "2024-01-01");
        pulsar(lis, R.id.BtnLisFacVentas_buscar);

        shadowOf(filas).performItemClick(0);
        Intent extracto = shadowOf(lis).peekNextStartedActivity();
        // The client statement receives client 101 in FROMCLI and the tapped invoice in 1DOC.
        assertEquals(101, extracto.getIntExtra("FROMCLI", 0));
        assertEquals(f1, extracto.getIntExtra("1DOC", 0));
        assertEquals("1 - BAR LA PLAZA SL", texto(siguiente(lis, ActivityExtractoCli.class), R.id.LblExtractoCli_tit));
    }

    @Test
    public void presupuestosSonElTipo4DelInforme() throws Exception {
        // Of a class-4 invoice and a class-1 document, this tile lists only the class-1 one, shown
        // as 1-3.
        documento(4, 1, 101, "2024-01-20", 5, null, new Object[]{1, 24, 1, 24, 10});
        documento(1, 1, 101, "2024-01-21", 3, null, new Object[]{1, 5, 1, 5, 10});
        ActivityLisFacVentas lis = informe(R.id.LayInformes_PreVentas, ActivityLisFacVentas.class);
        assertEquals("Presupuestos de ventas", texto(lis, R.id.LblLisFacVentas_tit));
        fecha(lis, R.id.EdtLisFacVentas_desde, "2024-01-01");
        pulsar(lis, R.id.BtnLisFacVentas_buscar);
        ListView filas = lis.findViewById(R.id.LstLisFacVentas);
        filas(filas, 1);
        assertEquals("21-01-24 | 1-3", fila(filas, 0, R.id.LblItemLisFacVentas_fec, R.id.LblItemLisFacVentas_doc));
    }

    @Test
    public void informeRechazadoMuestraElMotivoDelServidor() throws Exception {
        ActivityLisFacVentas lis = informe(R.id.LayInformes_FacVentas, ActivityLisFacVentas.class);
        // Changes the password on the server after the report is open, so the search is refused.
        // The server's reason is then shown in the dialog and the list stays empty.
        servidor.ejecutar("update empleados set password='otra'");
        pulsar(lis, R.id.BtnLisFacVentas_buscar);
        assertEquals("SERVIDOR RESPONDE NO, MOTIVO:", textoDialogo(R.id.LblDialogo_Tit));
        assertEquals("Empleado o contraseña incorrectos", textoDialogo(R.id.LblDialogo_msg));
        filas(lis.findViewById(R.id.LstLisFacVentas), 0);
    }

    @Test
    public void seguimientoDeClientesResumenYDetalle() throws Exception {
        // Four calls are inserted. The one on 2023-06-01 falls outside May and is left out of
        // every figure below.
        String llamada = "insert into seguimiento_cli (idcliente, fecha, tiempo, detalle) values (?, ?, ?, ?)";
        servidor.ejecutar(llamada, 101, "2023-05-10", 15, "Visita");
        servidor.ejecutar(llamada, 101, "2023-05-11", 20, "Pide oferta");
        servidor.ejecutar(llamada, 102, "2023-05-11", 30, "Reclamación");
        servidor.ejecutar(llamada, 101, "2023-06-01", 99, "Fuera de fechas");

        ActivityLisSegcli lis = informe(R.id.LayInformes_SegClientes, ActivityLisSegcli.class);
        fecha(lis, R.id.EdtLisSegCli_fecdesde, "2023-05-01");
        fecha(lis, R.id.EdtLisSegCli_fechasta, "2023-05-31");
        pulsar(lis, R.id.BtnLisSegCli_resumen);
        ListView filas = lis.findViewById(R.id.LstLisSegCli);
        int[] col = {R.id.LblItemLisSegCli_cod, R.id.LblItemLisSegCli_nom, R.id.LblItemLisSegCli_tiempo,
                R.id.LblItemLisSegCli_fec, R.id.LblItemLisSegCli_det};
        // The summary has one row per client: client 1 with 15+20=35 minutes over 2 calls, and
        // client 2 with 30. The date column is blank, and the footer shows 35+30=65.
        filas(filas, 2);
        assertEquals("1 | BAR LA PLAZA SL | 35 |  | 2 llamadas", fila(filas, 0, col));
        assertEquals("2 | SUPERMERCADOS SOL SA | 30 |  | 1 llamadas", fila(filas, 1, col));
        assertEquals("65", texto(lis, R.id.LblLisSegCli_tot));

        // A summary row opens the calls of that client.
        shadowOf(filas).performItemClick(0);
        // Tapping a summary row reloads the list with that client's calls in the background, so
        // the looper must drain before the rows are read.
        esperar();
        filas(filas, 2);
        assertEquals("1 | BAR LA PLAZA SL | 15 | 10-05-23 | Visita", fila(filas, 0, col));
        assertEquals("1 | BAR LA PLAZA SL | 20 | 11-05-23 | Pide oferta", fila(filas, 1, col));
        assertEquals("35", texto(lis, R.id.LblLisSegCli_tot));
        // The detail view of that client leaves the client filter field empty.
        assertEquals("", texto(lis, R.id.EdtLisSegCli_cli1));
    }

    /**
     * Row columns for the sales statistics: code, quantity, gross, discount percent and net.
     */
    private static final int[] ESTADISTICA = {R.id.LblItemLisVentas_cod, R.id.LblItemLisVentas_cant,
            R.id.LblItemLisVentas_bruto, R.id.LblItemLisVentas_dto, R.id.LblItemLisVentas_neto};

    @Test
    public void estadisticaDeVentasPorArticuloYPorClienteConIva() throws Exception {
        // The albaran for client 101 and the invoice for client 102 both carry a 24-unit line of
        // article 1.
        int alb = documento(3, 1, 101, "2024-04-02", 1, null, new Object[]{1, 24, 1, 21.6, 10},
                new Object[]{2, 12, 0.5, 6, 10});
        int fac = documento(4, 1, 102, "2024-04-10", 1, null, new Object[]{1, 10, 1, 10, 10},
                new Object[]{3, 2, 6, 12, 10}, new Object[]{1, 24, 1, 21.6, 10});
        // Marks the invoice's 24-unit line as released by the albaran, so those units count once.
        servidor.ejecutar("update lineasdoc set id_doc_libera=? where id_documento=? and cantidad=24", alb, fac);
        // These three documents are all left out of the April totals. The 5-unit invoice is for
        // origin 2, the class-1 document is excluded, and the June invoice is past the range.
        documento(4, 2, 101, "2024-04-11", 2, null, new Object[]{1, 5, 1, 5, 10});
        documento(1, 1, 101, "2024-04-11", 1, null, new Object[]{1, 5, 1, 5, 10});
        documento(4, 1, 101, "2024-06-01", 3, null, new Object[]{1, 5, 1, 5, 10});

        ActivityLisVentas lis = informe(R.id.LayInformes_ventas, ActivityLisVentas.class);
        fecha(lis, R.id.EdtLisVentas_fecdesde, "2024-04-01");
        fecha(lis, R.id.EdtLisVentas_fechasta, "2024-04-30");
        pulsar(lis, R.id.BtnLisVentas_buscar);
        ListView filas = lis.findViewById(R.id.LstLisVentas);
        // By article, COLA33 has 24+10=34 units, gross 34 and net 21.6+10=31.6, so the discount is
        // 100*(1-31.6/34), about 7.1. The totals are 2+12+34=48 units, gross 12+6+34=52 and net
        // 12+6+31.6=49.6.
        filas(filas, 3);
        assertEquals("ACEITE1 | " + euros(2) + " | " + euros(12) + " | 0.0 | " + euros(12), fila(filas, 0, ESTADISTICA));
        assertEquals("COLA33 | " + euros(34) + " | " + euros(34) + " | " + String.format("%,.1f", 100 * (1 - 31.6 / 34))
                + " | " + euros(31.6), fila(filas, 2, ESTADISTICA));
        assertEquals(euros(48) + " | " + euros(52) + " | " + euros(100 * (1 - 49.6 / 52)) + " | " + euros(49.6),
                totales(lis, R.id.LblLisVentas_cant, R.id.LblLisVentas_bruto, R.id.LblLisVentas_dto, R.id.LblLisVentas_neto));

        // Groups by client and ticks the price-with-VAT option, so every amount gains 10%.
        lis.findViewById(R.id.RbtLisVentas_cli).performClick();
        lis.findViewById(R.id.ChkLisVentas_pvp).performClick();
        pulsar(lis, R.id.BtnLisVentas_buscar);
        // Client 1 takes the released 24 units plus 12 more, for 36 units, gross 30*1.1=33 and net
        // 27.6*1.1=30.36. Client 2 has 10+2=12 units and 22*1.1=24.2. The net total is
        // 30.36+24.2=54.56.
        filas(filas, 2);
        assertEquals("1 | " + euros(36) + " | " + euros(33) + " | " + String.format("%,.1f", 100 * (1 - 27.6 / 30))
                + " | " + euros(30.36), fila(filas, 0, ESTADISTICA));
        assertEquals("2 | " + euros(12) + " | " + euros(24.2) + " | 0.0 | " + euros(24.2), fila(filas, 1, ESTADISTICA));
        assertEquals(euros(54.56), texto(lis, R.id.LblLisVentas_neto));
    }
}
