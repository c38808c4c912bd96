/*
 * Part of the stand-in web service (see Servidor): the pages of the Documentos area, answered from
 * the documents the app uploaded (upload.php) or a test stored: open restaurant tables
 * (lismesasabiertas), lines of a stored quote or order (lineasdoc), an article's price history for
 * a client or supplier (f9) and the pre-sale list of a client's usual articles (preventa).
 */
package servicioweb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

class Documentos {
    /** Label of a document in the price history: class name, then serie-numero or the supplier's number. */
    private static final String ETIQUETA = "case d.id_clase_documento when 1 then 'PRESUPUESTO' when 2 then 'PEDIDO' "
            + "when 3 then 'ALBARAN' when 4 then 'FACTURA' when 6 then 'PEDIDO' when 7 then 'ALBARAN' "
            + "when 8 then 'FACTURA' else 'DOCUMENTO' end || ' ' || case when d.id_clase_documento in (7, 8) "
            + "then coalesce(d.numero_doc, '') else d.serie || '-' || d.numero end";
    /** Net price of a line without VAT (TIPO_ITEM 10+ lines carry VAT in their price). */
    private static final String NETO = "case when l.tipo_item >= 10 then l.neto / (1 + l.iva / 100) else l.neto end";

    static void registrar(Servidor s) {
        s.pagina("lismesasabiertas", p -> mesas(s, p));
        s.pagina("lineasdoc", p -> lineas(s, p));
        s.pagina("f9", p -> f9(s, p));
        s.pagina("preventa", p -> preventa(s, p));
    }

    private static JSONArray vacio(String correcto) throws Exception {
        return new JSONArray().put(new JSONObject().put("CORRECTO", correcto));
    }

    /** Open tables: uploaded table orders (class 69) not yet settled, one row per table number. */
    private static JSONArray mesas(Servidor s, JSONObject p) throws Exception {
        String sql = "select d.numero, min(d.id_documento) iddoc, min(d.id_entidad_destino) idcli, "
                + "sum(t.importe) importe from documentos d join doc_totales t on t.id_documento = d.id_documento "
                + "where d.id_clase_documento = 69 and d.importe_liberado is null";
        JSONArray filas;
        switch (p.getString("ORDEN")) {
            case "TODAS":
                filas = s.filas(null, sql + " group by d.numero order by d.numero");
                break;
            case "UNA":
                filas = s.filas(null, sql + " and d.numero = ? group by d.numero", p.getInt("MESA"));
                break;
            default:
                return Servidor.no("ORDEN desconocida: " + p.getString("ORDEN"));
        }
        if (filas.length() == 0) return vacio("VACIO");
        for (int i = 0; i < filas.length(); i++) {
            JSONObject f = filas.getJSONObject(i);
            f.put("NUMERO", String.valueOf(f.getInt("NUMERO")));
            f.put("IMPORTE", String.format(Locale.ROOT, "%.2f", f.getDouble("IMPORTE")));
        }
        return Servidor.si(filas);
    }

    /** Lines of the client's quote (CLASEDOC 1) or order (2) given by year, serie and number. */
    private static JSONArray lineas(Servidor s, JSONObject p) throws Exception {
        String nombre = p.getInt("CLASEDOC") == 1 ? "presupuesto" : "pedido";
        int ano, numero;
        try {
            ano = Integer.parseInt(p.getString("ANO").trim());
            numero = Integer.parseInt(p.getString("NUMERO").trim());
        } catch (NumberFormatException e) {
            return Servidor.no("Año o número de " + nombre + " no válido");
        }
        JSONArray doc = s.filas(null, "select id_documento, id_entidad_destino from documentos where empresa = ? "
                + "and ano = ? and id_clase_documento = ? and serie = ? and numero = ?", p.getInt("EMPRESA"), ano,
                p.getInt("CLASEDOC"), p.getString("SERIE").trim(), numero);
        String cual = nombre + " " + p.getString("SERIE").trim() + "-" + numero + " de " + ano;
        if (doc.length() == 0) return Servidor.no("No existe el " + cual);
        if (doc.getJSONObject(0).optInt("ID_ENTIDAD_DESTINO") != p.getInt("IDCLIENTE")) {
            return Servidor.no("El " + cual + " es de otro cliente");
        }
        JSONArray filas = s.filas(null, "select mod(l.tipo_item, 10) tipo_item, l.id_articulo, "
                + "coalesce(l.descripcion, '') descripcion, (select min(v.id_variedad) from variedades v "
                + "where v.id_articulo = l.id_articulo and v.variedad = l.variedad) id_variedad, "
                + "coalesce(l.cantidad, 0) cantidad, coalesce(l.bruto, 0) bruto, coalesce(l.dto1, 0) dto1, "
                + "coalesce(l.dto2, 0) dto2, coalesce(l.dto_euro, 0) dto_euro, coalesce(l.neto, 0) neto, "
                + "coalesce(l.importe, 0) importe, coalesce(l.iva, 0) iva, l.tipo_unidad, l.num_piezas, "
                + "l.multiplo_a, l.multiplo_l, l.largo, l.ancho, l.grueso, l.minimo, l.id_lineasdoc "
                + "from lineasdoc l where l.id_documento = ? order by l.orden_en_doc, l.id_lineasdoc",
                doc.getJSONObject(0).getInt("ID_DOCUMENTO"));
        if (filas.length() == 0) return Servidor.no("El " + cual + " no tiene líneas");
        return Servidor.si(filas);
    }

    /** Price history of an article: the client's sales or the supplier's purchases, newest first. */
    private static JSONArray f9(Servidor s, JSONObject p) throws Exception {
        boolean venta = p.getString("ORDEN").equals("VENTA");
        JSONArray filas = s.filas(null, "select d.fecha fec, " + ETIQUETA + " doc, l.cantidad can, " + NETO
                + " pvp, " + NETO + " * (1 + l.iva / 100) pvpiva from lineasdoc l join documentos d "
                + "on d.id_documento = l.id_documento where d.empresa = ? and l.id_articulo = ? and "
                + (venta ? "d.id_clase_documento in (1, 2, 3, 4) and d.id_entidad_destino = ?"
                        : "d.id_clase_documento in (6, 7, 8) and d.id_entidad_origen = ?")
                + " order by d.fecha desc, d.id_documento desc", p.getInt("EMPRESA"), p.getInt("IDART"),
                p.getInt(venta ? "IDCLI" : "IDPRO"));
        if (filas.length() == 0) {
            return Servidor.no("No hay " + (venta ? "ventas" : "compras") + " de este artículo");
        }
        for (int i = 0; i < filas.length(); i++) {
            JSONObject f = filas.getJSONObject(i);
            f.put("PVP", redondear(f.getDouble("PVP"), 4)).put("PVPIVA", redondear(f.getDouble("PVPIVA"), 4));
        }
        return Servidor.si(filas);
    }

    /** Pre-sale: the articles sold to the client before, each at its last price (with VAT if IVAINC 1). */
    private static JSONArray preventa(Servidor s, JSONObject p) throws Exception {
        JSONArray ventas = s.filas(null, "select a.id_articulo idart, a.codigo, a.descripcion, " + NETO + " neto, "
                + "l.iva from lineasdoc l join documentos d on d.id_documento = l.id_documento join articulos a "
                + "on a.id_articulo = l.id_articulo where d.id_clase_documento in (1, 2, 3, 4) "
                + "and d.id_entidad_destino = ? and a.borrado = 0 order by d.fecha desc, d.id_documento desc, "
                + "l.id_lineasdoc desc", p.getInt("IDCLI"));
        Map<Integer, JSONObject> ultimas = new LinkedHashMap<>();
        for (int i = 0; i < ventas.length(); i++) {
            JSONObject v = ventas.getJSONObject(i);
            if (ultimas.containsKey(v.getInt("IDART"))) continue;
            double pvp = v.getDouble("NETO") * (p.optInt("IVAINC") == 1 ? 1 + v.getDouble("IVA") / 100 : 1);
            ultimas.put(v.getInt("IDART"), new JSONObject().put("IDART", v.getInt("IDART"))
                    .put("CODIGO", v.getString("CODIGO")).put("DESCRIPCION", v.getString("DESCRIPCION"))
                    .put("PVP", redondear(pvp, 2)));
        }
        if (ultimas.isEmpty()) return vacio("VACIA");
        JSONArray r = new JSONArray();
        ultimas.values().stream().sorted((a, b) -> a.optString("CODIGO").compareTo(b.optString("CODIGO")))
                .forEach(r::put);
        return Servidor.si(r);
    }

    private static double redondear(double v, int decimales) {
        return new java.math.BigDecimal(v).setScale(decimales, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
