/*
 * Part of the stand-in web service (see Servidor): the pages of the Informes area, reports worked
 * out from the store's documents, lines, payments, clients, suppliers and articles.
 * lisentcta: advance payments (class 56) of a client and dates, with what is still pending.
 * lisfaccompras: purchase invoices (8, 33, 34), delivery notes (7) or orders (6) by supplier,
 *   creditor, document date and entry date.
 * lisfacventas: sales invoices (4), delivery notes (3), orders (2) or quotes (1) by client and date.
 * lissegcli: calls to clients (seguimiento_cli), one by one (DETALLE) or added up per client (RESUMEN).
 * lisventas: sales (delivery notes and invoices) of a warehouse by article, client or agent (an
 *   agent's code is the number of the employee whose idemp the document carries).
 * Every reply is the rows, the first carrying CORRECTO "SI", or one element with CORRECTO "VACIO".
 */
package servicioweb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Informes {
    static void registrar(Servidor s) {
        s.pagina("lisentcta", p -> lisentcta(s, p));
        s.pagina("lisfaccompras", p -> lisfaccompras(s, p));
        s.pagina("lisfacventas", p -> lisfacventas(s, p));
        s.pagina("lissegcli", p -> lissegcli(s, p));
        s.pagina("lisventas", p -> lisventas(s, p));
    }

    /** The conditions of a query and their arguments, built from what the app sent. */
    private static class Filtro {
        final StringBuilder sql = new StringBuilder(" where 1=1");
        final List<Object> args = new ArrayList<>();

        Filtro y(String condicion, Object... a) {
            sql.append(" and ").append(condicion);
            for (Object o : a) args.add(o);
            return this;
        }

        Filtro rango(String columna, String desde, String hasta) {
            sql.append(" and ").append(Informes.rango(columna, desde, hasta, args));
            return this;
        }
    }

    /** A range of codes as typed; an empty end leaves that side open. */
    private static String rango(String columna, String desde, String hasta, List<Object> args) {
        String c = "1=1";
        if (!desde.isEmpty()) {
            c += " and " + columna + ">=?";
            args.add(desde);
        }
        if (!hasta.isEmpty()) {
            c += " and " + columna + "<=?";
            args.add(hasta);
        }
        return c;
    }

    private static JSONArray respuesta(Servidor s, String select, Filtro f, String resto) throws Exception {
        JSONArray filas = s.filas(null, select + f.sql + " " + resto, f.args.toArray());
        if (filas.length() == 0) return Servidor.vacio();
        return Servidor.si(filas);
    }

    private static JSONArray lisentcta(Servidor s, JSONObject p) throws Exception {
        Filtro f = new Filtro().y("d.id_clase_documento=56").y("d.empresa=?", p.getInt("EMPRESA"))
                .y("d.fecha between ? and ?", p.getString("FEC1"), p.getString("FEC2"));
        if (!p.getString("CLIENTE").isEmpty()) f.y("c.codcli=?", p.getString("CLIENTE"));
        return respuesta(s, "select cast(d.fecha as varchar) fec, d.nota, round(t.importe, 2) imp, round(t.importe - "
                + "(select coalesce(sum(g.importe), 0) from pagosdoc g where g.id_doc_lib=d.id_documento), 2) pend "
                + "from documentos d join doc_totales t on t.id_documento=d.id_documento "
                + "join clientes c on c.idcliente=d.id_entidad_destino", f, "order by d.fecha, d.id_documento");
    }

    private static final String LIBRO = "l.base, l.cuota_iva imp, l.irpf, l.importe total, d.id_documento iddoc";

    private static JSONArray lisfaccompras(Servidor s, JSONObject p) throws Exception {
        int tipo = p.getInt("TIPODOC");
        String fecdoc = "coalesce(nullif(d.fecha_doc, ''), cast(d.fecha as varchar))";
        Filtro f = new Filtro().y("d.id_clase_documento in (" + (tipo == 1 ? "8, 33, 34" : tipo == 2 ? "7" : "6") + ")")
                .y("d.empresa=?", p.getInt("EMPRESA"))
                .y(fecdoc + " between ? and ?", p.getString("FECDOC1"), p.getString("FECDOC2"));
        // Creditors and entry dates are filters of the invoice book only (the screen hides them
        // otherwise). A supplier or creditor range given limits the list to the documents of it.
        boolean pro = !(p.getString("PRO1") + p.getString("PRO2")).isEmpty();
        boolean acre = tipo == 1 && !(p.getString("ACRE1") + p.getString("ACRE2")).isEmpty();
        if (tipo == 1) f.y("d.fecha between ? and ?", p.getString("FECENT1"), p.getString("FECENT2"));
        if (pro || acre) {
            List<Object> a = new ArrayList<>();
            f.y("((pr.esproveedor=1 and " + (pro ? rango("pr.codpro", p.getString("PRO1"), p.getString("PRO2"), a) : "1=0")
                    + ") or (pr.esproveedor=0 and " + (acre ? rango("pr.codpro", p.getString("ACRE1"), p.getString("ACRE2"), a)
                    : "1=0") + "))", a.toArray());
        }
        return respuesta(s, "select " + fecdoc + " fec, coalesce(nullif(d.numero_doc, ''), d.serie || '-' || d.numero) doc, "
                + "pr.nombre proveedor, " + LIBRO + ", pr.idprov idpro from documentos d "
                + "join doc_totales l on l.id_documento=d.id_documento join proveedores pr on pr.idprov=d.id_entidad_origen",
                f, "order by fec, d.id_documento");
    }

    private static JSONArray lisfacventas(Servidor s, JSONObject p) throws Exception {
        // TIPODOC 1 invoices, 2 delivery notes, 3 orders, 4 quotes: the local classes 4 to 1.
        Filtro f = new Filtro().y("d.id_clase_documento=?", 5 - p.getInt("TIPODOC")).y("d.empresa=?", p.getInt("EMPRESA"))
                .y("d.fecha between ? and ?", p.getString("FEC1"), p.getString("FEC2"))
                .rango("c.codcli", p.getString("CLI1"), p.getString("CLI2"));
        return respuesta(s, "select cast(d.fecha as varchar) fec, d.serie || '-' || d.numero doc, c.nombre cliente, "
                + LIBRO + ", c.codcli idcli from documentos d join doc_totales l on l.id_documento=d.id_documento "
                + "join clientes c on c.idcliente=d.id_entidad_destino", f, "order by d.fecha, d.serie, d.numero");
    }

    private static JSONArray lissegcli(Servidor s, JSONObject p) throws Exception {
        Filtro f = new Filtro().y("g.fecha between ? and ?", p.getString("FEC1"), p.getString("FEC2"))
                .rango("c.codcli", p.getString("CLI1"), p.getString("CLI2"));
        String desde = " from seguimiento_cli g join clientes c on c.idcliente=g.idcliente";
        if (p.getString("ORDEN").equals("RESUMEN")) {
            return respuesta(s, "select cast(c.codcli as varchar) cod, c.nombre, '' fec, sum(g.tiempo) tiempo, "
                    + "count(*) || ' llamadas' detalle" + desde, f, "group by c.codcli, c.nombre order by c.codcli");
        }
        return respuesta(s, "select cast(c.codcli as varchar) cod, c.nombre, cast(g.fecha as varchar) fec, g.tiempo, "
                + "g.detalle" + desde, f, "order by g.fecha, c.codcli, g.id");
    }

    private static JSONArray lisventas(Servidor s, JSONObject p) throws Exception {
        // Lines carry VAT in their price when TIPO_ITEM is 10 or more; the report adds or takes it off.
        String factor = p.getInt("PVPIVAINC") == 1 ? "case when l.tipo_item >= 10 then 1 else 1 + l.iva / 100 end"
                : "case when l.tipo_item >= 10 then 1 / (1 + l.iva / 100) else 1 end";
        int agrupa = p.getInt("AGRUPA");
        String[] grupo = agrupa == 1 ? new String[]{"a.codigo", "a.descripcion"}
                : agrupa == 2 ? new String[]{"cast(c.codcli as varchar)", "c.nombre"} : new String[]{"cast(e.id as varchar)", "e.nombre"};
        // Delivery notes and invoices; an invoice line that comes from a delivery note is counted there.
        Filtro f = new Filtro().y("d.id_clase_documento in (3, 4)").y("d.id_entidad_origen=?", p.getInt("ALM"))
                .y("d.fecha between ? and ?", p.getString("FEC1"), p.getString("FEC2"))
                .y("not exists (select 1 from documentos o where o.id_documento=l.id_doc_libera and o.id_clase_documento=3)")
                .rango("a.codigo", p.getString("ART1"), p.getString("ART2"))
                .rango("c.codcli", p.getString("CLI1"), p.getString("CLI2"))
                .rango("e.id", p.getString("AGE1"), p.getString("AGE2"));
        return respuesta(s, "select " + grupo[0] + " cod, " + grupo[1] + " descri, sum(l.cantidad) cant, "
                + "round(sum(l.bruto * l.cantidad * " + factor + "), 2) bruto, round(sum(l.importe * " + factor + "), 2) neto "
                + "from lineasdoc l join documentos d on d.id_documento=l.id_documento "
                + "join articulos a on a.id_articulo=l.id_articulo join clientes c on c.idcliente=d.id_entidad_destino "
                + "left join empleados e on e.idemp=d.id_agente", f, "group by " + grupo[0] + ", " + grupo[1] + " order by 1");
    }
}
