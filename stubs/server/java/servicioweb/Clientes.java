/*
 * Part of the stand-in web service (see Servidor): the pages of the Clientes area, worked out from
 * the store's documents, lines and payments: the account of a client or supplier (cuentacli,
 * cuentapro), their statements (extractocli, extractopro) and the print of a table (impmesa).
 * A client's documents have id_entidad_destino = idcliente; a supplier's, id_entidad_origen = idprov.
 */
package servicioweb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Date;

class Clientes {
    /** A document's head: class name, date, serie-number and total (doc_totales). */
    private static final String DOC = "select d.id_documento, coalesce(c.nombre, concat('CLASE ', d.id_clase_documento)) "
            + "nombre, d.fecha, concat(d.serie, '-', d.numero) num, round(t.importe, 2) importe from documentos d "
            + "join doc_totales t on t.id_documento = d.id_documento left join clases_doc c on c.clase = d.id_clase_documento ";
    /** A document's lines as statement rows. */
    private static final String LINEAS = "select '' doc, '' fec, '' num, 0 impdoc, "
            + "coalesce(nullif(l.descripcion, ''), a.descripcion, '') arti, coalesce(l.variedad, '') vari, "
            + "coalesce(l.cantidad, 0) cant, coalesce(l.neto, 0) pvp, round(coalesce(l.importe, 0), 2) implin, false resaltar "
            + "from lineasdoc l left join articulos a on a.id_articulo = l.id_articulo where l.id_documento = ? "
            + "order by l.orden_en_doc, l.id_lineasdoc";

    static void registrar(Servidor s) {
        s.pagina("cuentacli", p -> cuenta(s, p, "id_entidad_destino", p.getInt("IDCLI"), "3, 4", 4));
        s.pagina("cuentapro", p -> cuenta(s, p, "id_entidad_origen", p.getInt("IDPRO"), "7, 8, 33, 34", 8));
        // QUEDOCS 6 = invoices and delivery notes, 3 = quotes and orders, anything else = all sales.
        s.pagina("extractocli", p -> extracto(s, p, "id_entidad_destino", p.optInt("IDCLI"),
                p.optInt("QUEDOCS") == 6 ? "3, 4" : p.optInt("QUEDOCS") == 3 ? "1, 2" : "1, 2, 3, 4"));
        s.pagina("extractopro", p -> extracto(s, p, "id_entidad_origen", p.optInt("IDPRO"), "6, 7, 8, 33, 34"));
        s.pagina("impmesa", p -> impmesa(s, p));
    }

    private static double r2(double x) {
        return Math.round(x * 100) / 100.0;
    }

    private static JSONObject movimiento(String fecha, String documento, int id, double vendido, double cobrado,
                                         double agrupado, double pendiente, double devuelto, boolean resaltar,
                                         String tipo) throws Exception {
        return new JSONObject().put("FECHA", fecha).put("DOCUMENTO", documento).put("IDDOC", id)
                .put("VENDIDO", r2(vendido)).put("COBRADO", r2(cobrado)).put("AGRUPADO", r2(agrupado))
                .put("PENDIENTE", r2(pendiente)).put("DEVUELTO", r2(devuelto)).put("RESALTAR", resaltar)
                .put("TIPODOC", tipo);
    }

    /**
     * ORDEN TOTAL: the totals on element 0, then per delivery note or invoice a highlighted row and,
     * after it, a plain row per payment with what is left pending after it. Negative payments are
     * returns (DEVUELTO). A delivery note released by an invoice's line counts as grouped into it
     * (AGRUPADO), not as sold. TIPOCUENTA other than 1 keeps only the documents still pending.
     */
    private static JSONArray cuenta(Servidor s, JSONObject p, String entidad, int id, String clases, int factura)
            throws Exception {
        if (!"TOTAL".equals(p.getString("ORDEN"))) return Servidor.no("ORDEN desconocida: " + p.getString("ORDEN"));
        JSONArray docs = s.filas(null, DOC + "where d." + entidad + " = ? and d.id_clase_documento in (" + clases
                + ") order by d.fecha, d.id_documento", id);
        JSONArray filas = new JSONArray();
        double ven = 0, cob = 0, pen = 0;
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            int iddoc = d.getInt("ID_DOCUMENTO");
            double importe = d.getDouble("IMPORTE");
            boolean agrupado = ((Number) s.valor("select count(*) from lineasdoc l join documentos f on "
                    + "f.id_documento = l.id_documento where f.id_clase_documento = ? and (l.id_doc_libera = ? or "
                    + "l.id_lineadoc_libera in (select id_lineasdoc from lineasdoc where id_documento = ?))",
                    factura, iddoc, iddoc)).longValue() > 0;
            JSONArray pagos = agrupado ? new JSONArray() : s.filas(null, "select g.id, coalesce(c.nombre, 'PAGO') nombre, "
                    + "coalesce(left(nullif(g.fecha, ''), 10), ?) fecha, coalesce(g.importe, 0) importe from pagosdoc g "
                    + "left join clases_doc c on c.clase = g.id_clase_doc where g.id_doc_lib = ? order by g.fecha, g.id",
                    d.getString("FECHA"), iddoc);
            double cobrado = 0, devuelto = 0;
            for (int j = 0; j < pagos.length(); j++) {
                double x = pagos.getJSONObject(j).getDouble("IMPORTE");
                if (x >= 0) cobrado += x; else devuelto -= x;
            }
            double pendiente = agrupado ? 0 : importe - cobrado + devuelto;
            if (p.getInt("TIPOCUENTA") != 1 && Math.abs(pendiente) < 0.005) continue;
            if (!agrupado) {
                ven += importe;
                cob += cobrado - devuelto;
                pen += pendiente;
            }
            filas.put(agrupado ? movimiento(d.getString("FECHA"), d.getString("NOMBRE") + " " + d.getString("NUM"),
                    iddoc, 0, 0, importe, 0, 0, true, d.getString("NOMBRE"))
                    : movimiento(d.getString("FECHA"), d.getString("NOMBRE") + " " + d.getString("NUM"), iddoc,
                    importe, cobrado, 0, pendiente, devuelto, true, d.getString("NOMBRE")));
            double resto = importe;
            for (int j = 0; j < pagos.length(); j++) {
                JSONObject g = pagos.getJSONObject(j);
                double x = g.getDouble("IMPORTE");
                resto -= x;
                filas.put(movimiento(g.getString("FECHA"), g.getString("NOMBRE"), g.getInt("ID"), 0, Math.max(x, 0), 0,
                        resto, Math.max(-x, 0), false, g.getString("NOMBRE")));
            }
        }
        JSONObject totales = Servidor.si().put("TOTVEN", r2(ven)).put("TOTCOB", r2(cob)).put("TOTPEN", r2(pen));
        return Servidor.unir(new JSONArray().put(totales), filas);
    }

    /**
     * ORDEN 1DOC (IDDOC) or TOTAL (documents of the classes given between FEC1 and FEC2; with 5DOC the
     * last five, whatever their dates). Per document a highlighted head row, then its lines; element 0
     * is the first row and carries CORRECTO. Nothing found: VACIO.
     */
    private static JSONArray extracto(Servidor s, JSONObject p, String entidad, int id, String clases) throws Exception {
        JSONArray docs;
        String donde = "where d." + entidad + " = ? and d.id_clase_documento in (" + clases + ") ";
        switch (p.getString("ORDEN")) {
            case "1DOC":
                docs = s.filas(null, DOC + "where d.id_documento = ?", p.getInt("IDDOC"));
                if (docs.length() == 0) return Servidor.no("No existe el documento " + p.getInt("IDDOC"));
                break;
            case "TOTAL":
                docs = p.getBoolean("5DOC")
                        ? s.filas(null, "select * from (" + DOC + donde + "order by d.fecha desc, d.id_documento desc "
                        + "limit 5) order by fecha, id_documento", id)
                        : s.filas(null, DOC + donde + "and d.fecha between ? and ? order by d.fecha, d.id_documento", id,
                        Date.valueOf(p.getString("FEC1")), Date.valueOf(p.getString("FEC2")));
                break;
            default:
                return Servidor.no("ORDEN desconocida: " + p.getString("ORDEN"));
        }
        if (docs.length() == 0) return Servidor.vacio();
        JSONArray r = new JSONArray();
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            r.put(new JSONObject().put("DOC", d.getString("NOMBRE")).put("FEC", d.getString("FECHA"))
                    .put("NUM", d.getString("NUM")).put("IMPDOC", d.getDouble("IMPORTE")).put("ARTI", "").put("VARI", "")
                    .put("CANT", 0).put("PVP", 0).put("IMPLIN", 0).put("RESALTAR", true));
            Servidor.unir(r, s.filas(null, LINEAS, d.getInt("ID_DOCUMENTO")));
        }
        return Servidor.si(r);
    }

    /** ORDEN IMPMESA: "prints" the table's latest document (class 69, numero = MESA) by recording it. */
    private static JSONArray impmesa(Servidor s, JSONObject p) throws Exception {
        if (!"IMPMESA".equals(p.getString("ORDEN"))) return Servidor.no("ORDEN desconocida: " + p.getString("ORDEN"));
        int mesa = p.getInt("MESA");
        JSONArray doc = s.filas(null, DOC + "where d.id_clase_documento = 69 and d.numero = ? "
                + "order by d.fecha desc, d.id_documento desc limit 1", mesa);
        if (doc.length() == 0) return Servidor.no("No existe la mesa " + mesa);
        s.ejecutar("insert into impresiones_mesa (mesa, id_documento, importe) values (?, ?, ?)", mesa,
                doc.getJSONObject(0).getInt("ID_DOCUMENTO"), doc.getJSONObject(0).getDouble("IMPORTE"));
        return new JSONArray().put(Servidor.si());
    }
}
