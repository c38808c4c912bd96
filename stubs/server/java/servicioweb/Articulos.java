/*
 * Part of the stand-in web service (see Servidor): the pages of the Articulos area.
 * articulo.php: the card's orders (BORRARART, DEL_ARTI_GRUPO, INS_ARTI_GRUPO, FOTO, CAMBIOART); the
 * download orders go on to the page Sincronizacion registered. stock.php: stock per warehouse,
 * worked out from the opening stock and the inventory documents (class 40) upload.php stored.
 * docsdigi.php: digitised documents linked to an article or a client.
 */
package servicioweb;

import org.json.JSONArray;
import org.json.JSONObject;

class Articulos {
    private static final String ARTICULO = "select id_articulo, codigo, descripcion, pvp, costo, iva, notas, foto, tipo, "
            + "tipo_unidad, largo, ancho, grueso, multiplo_l, multiplo_a, minimo, comentario, desc_euro, dto1, dto2, "
            + "comision, borrado, codfab, costobruto, costodto1, costodto2 from articulos where id_articulo=?";
    /** Columns of CAMBIOART and the request keys that fill them, in the same order. */
    private static final String COLUMNAS = "codigo, descripcion, iva, pvp, costobruto, costodto1, costodto2, costo, "
            + "comentario, codfab, notas, tipo, tipo_unidad, largo, multiplo_l, ancho, multiplo_a, grueso, minimo";
    private static final String[] NUMEROS = {"IVA", "PVP", "COSBRU", "COSDTO1", "COSDTO2", "COSNET"};
    private static final String[] TEXTOS2 = {"COMEN", "REF", "NOTA"};
    private static final String[] MEDIDAS = {"TIPOART", "TIPOUNI", "LARGO", "MLARGO", "ANCHO", "MANCHO", "GRUESO", "MINIMO"};

    static void registrar(Servidor s) {
        Servidor.Pagina descargas = s.pagina("articulo");
        s.pagina("articulo", p -> articulo(s, descargas, p));
        s.pagina("stock", p -> stock(s, p));
        s.pagina("docsdigi", p -> docsdigi(s, p));
    }

    private static JSONArray una(JSONObject r) {
        return new JSONArray().put(r);
    }

    private static boolean existe(Servidor s, String sql, Object... args) throws Exception {
        return ((Number) s.valor("select count(*) from " + sql, args)).intValue() > 0;
    }

    /** A number as the app types it; "" (a field the unit type does not use) is 0. */
    private static double numero(JSONObject p, String clave) {
        String v = p.optString(clave, "").trim();
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static JSONArray articulo(Servidor s, Servidor.Pagina descargas, JSONObject p) throws Exception {
        String orden = p.getString("ORDEN");
        int idart = p.optInt("IDART", -1);
        if (!orden.equals("CAMBIOART") && !orden.equals("BORRARART") && !orden.equals("FOTO")
                && !orden.equals("DEL_ARTI_GRUPO") && !orden.equals("INS_ARTI_GRUPO")) {
            return descargas.atender(p);
        }
        if (orden.equals("CAMBIOART")) return cambioArt(s, p, idart);
        if (!existe(s, "articulos where id_articulo=?", idart)) return Servidor.no("No existe el artículo " + idart);
        switch (orden) {
            case "BORRARART":
                // An article some document uses stays, marked deleted; any other goes for good.
                if (existe(s, "lineasdoc where id_articulo=?", idart)) {
                    s.ejecutar("update articulos set borrado=1, modi=current_timestamp where id_articulo=?", idart);
                    return una(Servidor.si().put("TOTAL", "NO"));
                }
                s.ejecutar("delete from articulos_grupos where id_articulo=?", idart);
                s.ejecutar("delete from stock_inicial where id_articulo=?", idart);
                s.ejecutar("delete from articulos where id_articulo=?", idart);
                return una(Servidor.si().put("TOTAL", "SI"));
            case "FOTO":
                s.ejecutar("update articulos set foto=?, modi=current_timestamp where id_articulo=?", p.getString("FOTO"), idart);
                return una(Servidor.si().put("MOTIVO", "Foto del artículo "
                        + s.valor("select codigo from articulos where id_articulo=?", idart) + " guardada"));
            case "DEL_ARTI_GRUPO": {
                int grupo = p.getInt("IDGRUPO");
                if (s.ejecutar("delete from articulos_grupos where id_articulo=? and id_grupo=?", idart, grupo) == 0) {
                    return Servidor.no("El artículo no está en el grupo " + grupo);
                }
                s.ejecutar("update articulos set modi=current_timestamp where id_articulo=?", idart);
                return una(Servidor.si().put("IDART", idart).put("IDGRUPO", grupo));
            }
            default: { // INS_ARTI_GRUPO: the new group replaces DELIDGRUPO (-1: none)
                int grupo = p.getInt("IDGRUPO");
                int quitar = p.getInt("DELIDGRUPO");
                if (!existe(s, "grupos_art where id_grupo=?", grupo)) return Servidor.no("No existe el grupo " + grupo);
                s.ejecutar("delete from articulos_grupos where id_articulo=? and id_grupo=?", idart, quitar);
                s.ejecutar("merge into articulos_grupos (id_articulo, id_grupo) key (id_articulo, id_grupo) values (?, ?)",
                        idart, grupo);
                s.ejecutar("update articulos set modi=current_timestamp where id_articulo=?", idart);
                return una(Servidor.si().put("DELGRUPO", quitar).put("INSGRUPO", grupo));
            }
        }
    }

    /** New (IDART -1) or changed article; the stored row goes back with every key the app reads. */
    private static JSONArray cambioArt(Servidor s, JSONObject p, int idart) throws Exception {
        String codigo = p.getString("COD").trim();
        if (existe(s, "articulos where codigo=? and id_articulo<>?", codigo, idart)) {
            return Servidor.no("EL CODIGO DE ARTICULO YA EXISTE");
        }
        Object[] v = new Object[20];
        int i = 0;
        v[i++] = codigo;
        v[i++] = p.getString("DESCRI");
        for (String k : NUMEROS) v[i++] = numero(p, k);
        for (String k : TEXTOS2) v[i++] = p.optString(k, "");
        for (String k : MEDIDAS) v[i++] = numero(p, k);
        if (idart < 0) {
            idart = s.ejecutar("insert into articulos (" + COLUMNAS + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(19, "?")) + ")", java.util.Arrays.copyOf(v, 19));
        } else {
            v[19] = idart;
            if (s.ejecutar("update articulos set " + COLUMNAS.replace(",", "=?,") + "=?, modi=current_timestamp "
                    + "where id_articulo=?", v) == 0) {
                return Servidor.no("No existe el artículo " + idart);
            }
        }
        return Servidor.si(s.filas(null, ARTICULO, idart));
    }

    /** STOCK and DISPONIBLE of the article per warehouse (only ALMA's when sent). */
    private static JSONArray stock(Servidor s, JSONObject p) throws Exception {
        int idart = p.getInt("IDART");
        if (!existe(s, "articulos where id_articulo=?", idart)) return Servidor.no("No existe el artículo " + idart);
        JSONArray almacenes = p.has("ALMA")
                ? s.filas(null, "select id_entidad, codigo cod, nombre from entidades where id_clase_entidad=1 "
                        + "and id_entidad=?", p.getInt("ALMA"))
                : s.filas(null, "select id_entidad, codigo cod, nombre from entidades where id_clase_entidad=1 order by codigo");
        if (almacenes.length() == 0) return Servidor.no("No existe el almacén");
        for (int i = 0; i < almacenes.length(); i++) {
            JSONObject a = almacenes.getJSONObject(i);
            int alm = (Integer) a.remove("ID_ENTIDAD");
            double stock = existencias(s, idart, alm);
            // Available: less what open sales orders (class 2) from this warehouse still await.
            double pedido = ((Number) s.valor("select coalesce(sum(l.cantidad - coalesce(l.cantidad_liberado, 0)), 0) "
                    + "from lineasdoc l join documentos d on d.id_documento=l.id_documento where d.id_clase_documento=2 "
                    + "and d.id_entidad_origen=? and l.id_articulo=?", alm, idart)).doubleValue();
            a.put("STOCK", stock).put("DISPONIBLE", stock - pedido);
        }
        return Servidor.si(almacenes);
    }

    /**
     * The opening stock, then each inventory document in date order (INVEN_ADDAYER counts on the
     * day before its date): INVEN_FIJ sets the stock to its count, the others add theirs.
     */
    private static double existencias(Servidor s, int idart, int alm) throws Exception {
        double stock = ((Number) s.valor("select coalesce(sum(cantidad), 0) from stock_inicial where id_articulo=? "
                + "and id_almacen=?", idart, alm)).doubleValue();
        JSONArray inventarios = s.filas(null, "select d.suborden, sum(l.cantidad) cantidad from documentos d "
                + "join lineasdoc l on l.id_documento=d.id_documento where d.id_clase_documento=40 "
                + "and d.id_entidad_destino=? and l.id_articulo=? group by d.id_documento, d.suborden, d.fecha "
                + "order by case when d.suborden='INVEN_ADDAYER' then dateadd(day, -1, d.fecha) else d.fecha end, "
                + "d.id_documento", alm, idart);
        for (int i = 0; i < inventarios.length(); i++) {
            JSONObject inv = inventarios.getJSONObject(i);
            double cantidad = inv.getDouble("CANTIDAD");
            stock = "INVEN_FIJ".equals(inv.getString("SUBORDEN")) ? cantidad : stock + cantidad;
        }
        return stock;
    }

    private static JSONArray docsdigi(Servidor s, JSONObject p) throws Exception {
        switch (p.getString("ORDEN")) {
            case "TOTAL": {
                JSONArray docs = s.filas(null, "select iddoc, idpdf, fecha fec, ext, nombre nom from docsdigi "
                        + "where tipoenlace=? and ident=? order by fecha desc, iddoc desc", p.getInt("TIPOENLACE"), p.getInt("IDENT"));
                if (docs.length() == 0) return Servidor.vacio();
                return Servidor.si(docs);
            }
            case "INSFOTO":
            case "INSFILE": {
                int tipo = p.getInt("TIPOENLACE");
                int id = p.getInt("ID");
                if (!(tipo == 0 ? existe(s, "articulos where id_articulo=?", id) : existe(s, "clientes where idcliente=?", id))) {
                    return Servidor.no("No existe " + (tipo == 0 ? "el artículo " : "el cliente ") + id);
                }
                // A file keeps its name and extension; a photo is a jpg named FOTO.
                String ruta = p.optString("NOMBREFILE", "");
                String nombre = ruta.isEmpty() ? "FOTO.jpg" : ruta.substring(ruta.lastIndexOf('/') + 1);
                int punto = nombre.lastIndexOf('.');
                int idpdf = s.ejecutar("insert into docsdigi_pdf (archivo, nombrefile) values (?, ?)", p.getString("FOTO"),
                        ruta.isEmpty() ? null : ruta);
                s.ejecutar("insert into docsdigi (idpdf, tipoenlace, ident, fecha, ext, nombre) values (?, ?, ?, current_date, ?, ?)",
                        idpdf, tipo, id, punto < 0 ? "" : nombre.substring(punto + 1).toLowerCase(),
                        punto < 0 ? nombre : nombre.substring(0, punto));
                return una(Servidor.si().put("IDPDF", idpdf));
            }
            case "SAVEDATOSDOC":
                if (s.ejecutar("update docsdigi set nombre=?, fecha=?, ext=? where iddoc=?", p.getString("DESCRI"),
                        java.sql.Date.valueOf(p.getString("FEC")), p.getString("EXT"), p.getInt("IDDOC")) == 0) {
                    return Servidor.no("No existe el documento " + p.getInt("IDDOC"));
                }
                return una(Servidor.si());
            case "BORRARDOC": {
                Object idpdf = s.valor("select idpdf from docsdigi where iddoc=?", p.getInt("IDDOC"));
                if (idpdf == null) return Servidor.no("No existe el documento " + p.getInt("IDDOC"));
                s.ejecutar("delete from docsdigi where iddoc=?", p.getInt("IDDOC"));
                s.ejecutar("delete from docsdigi_pdf where idpdf=? and not exists (select 1 from docsdigi where idpdf=?)", idpdf, idpdf);
                return una(Servidor.si());
            }
            case "VERDOC": {
                Object archivo = s.valor("select cast(archivo as varchar) from docsdigi_pdf where idpdf=?", p.getInt("IDPDF"));
                if (archivo == null) return Servidor.no("No existe el archivo " + p.getInt("IDPDF"));
                return una(Servidor.si().put("ARCHIVO", archivo));
            }
            default:
                return Servidor.no("ORDEN desconocida: " + p.getString("ORDEN"));
        }
    }
}
