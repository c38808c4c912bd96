/*
 * Part of the stand-in web service (see Servidor): setup, downloads and uploads of the sync screens
 * (conexion, grupos, cliente, articulo, tablasnecdoc, proveedor, logotic and upload).
 */
package servicioweb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Timestamp;

class Sincronizacion {
    /** Rows per page (VUELTA) of the client and article downloads. */
    static final int POR_VUELTA = 50;

    private static final String CLIENTE = "select idcliente, codcli, nombre, nombre_comer, nif, domicilio, poblacion, cp, "
            + "provincia, telefono tlf, movil, email, contacto, idage, iban, aviso, fec_aviso, bloqueado, tarifa, "
            + "descuento, notas, recargo, exento_iva, irpf, aplicarf9, grupof9, riesgo from clientes";
    private static final String ARTICULO = "select id_articulo, codigo, descripcion, comentario, codfab, pvp, costo, iva, "
            + "largo, ancho, grueso, minimo, desc_euro, dto1, dto2, comision, costobruto, costodto1, costodto2, tipo, "
            + "tipo_unidad, multiplo_l, multiplo_a, borrado, notas, foto from articulos";
    private static final String CONDICION = "id_cliente, id_grupo_cliente, id_articulo, id_variedad, id_grupo_articulo, "
            + "dto_euros, dto1, dto2, pvp, sobre_costo, cantidad_activacion";

    static void registrar(Servidor s) {
        s.pagina("conexion", p -> conexion(s, p));
        s.pagina("grupos", p -> grupos(s));
        s.pagina("cliente", p -> cliente(s, p));
        s.pagina("articulo", p -> articulo(s, p));
        s.pagina("tablasnecdoc", p -> tablasnecdoc(s));
        s.pagina("proveedor", p -> proveedor(s, p));
        s.pagina("logotic", p -> logotic(s));
        s.pagina("upload", p -> Subida.atender(s, p));
    }

    /** First row of every download: CORRECTO plus a TABLA the app ignores. */
    static JSONArray cabecera() throws Exception {
        return new JSONArray().put(Servidor.si().put("TABLA", "CAB"));
    }

    /** MODI as the app sends it (Timestamp text); absent or empty means "since ever". */
    static Timestamp desde(JSONObject p) {
        String modi = p.optString("MODI", "");
        return modi.isEmpty() ? new Timestamp(0) : Timestamp.valueOf(modi);
    }

    static boolean cambios(JSONObject p) {
        return "CAMBIOS".equals(p.optString("ORDEN"));
    }

    static JSONArray numVueltas(Servidor s, String tabla) throws Exception {
        long n = ((Number) s.valor("select count(*) from " + tabla)).longValue();
        return new JSONArray().put(Servidor.si().put("TOTVUELTAS", Math.max(1, (n + POR_VUELTA - 1) / POR_VUELTA)));
    }

    private static JSONArray conexion(Servidor s, JSONObject p) throws Exception {
        JSONObject r = s.filas(null, "select 'SI' correcto, e.idemp, e.privilegios, m.idempre, m.empresa, "
                + "m.nombre_comercial, m.cif, m.domicilio, m.poblacion, m.cod_postal, m.provincia, m.telefono, m.mail, "
                + "m.decartiva, m.decart, m.deccant, m.decpor, m.redondeo, m.cifra_redondeo, m.tipo_redondeo, "
                + "m.sobre_redondeo, m.ver_tarifa_como_dto, m.ver_ofertas_como_dto, m.ver_cond_esp_como_dto, "
                + "m.iva_articulos, m.ventasivainc from empleados e, empresa m where cast(e.id as varchar)=?",
                p.getString("EMPLEADO")).getJSONObject(0);
        return new JSONArray().put(r);
    }

    private static JSONArray grupos(Servidor s) throws Exception {
        JSONArray r = cabecera();
        Servidor.unir(r, s.filas("ENT", "select id_grupo, grupo, id_padre, clase from grupos_ent order by id_grupo"));
        Servidor.unir(r, s.filas("ART", "select id_grupo, grupo, id_padre from grupos_art order by id_grupo"));
        Servidor.unir(r, s.filas("COMEN", "select comentario grupo from comentarios"));
        return Servidor.unir(r, s.filas("INGRE", "select ingrediente grupo from ingredientes"));
    }

    private static JSONArray cliente(Servidor s, JSONObject p) throws Exception {
        String orden = p.getString("ORDEN");
        if (orden.equals("NUMVUELTAS")) return numVueltas(s, "clientes");
        JSONArray clientes;
        if (orden.equals("UNCLIENTE")) {
            clientes = s.filas("CLI", CLIENTE + " where codcli=?", p.getInt("CLIENTE"));
        } else if (cambios(p)) {
            clientes = s.filas("CLI", CLIENTE + " where modi>? order by codcli", desde(p));
        } else {
            clientes = s.filas("CLI", CLIENTE + " order by codcli limit ? offset ?", POR_VUELTA,
                    (p.getInt("VUELTA") - 1) * POR_VUELTA);
        }
        if (clientes.length() == 0 && cambios(p)) return Servidor.vacio();
        JSONArray r = cabecera();
        for (int i = 0; i < clientes.length(); i++) {
            JSONObject cli = clientes.getJSONObject(i);
            int id = cli.getInt("IDCLIENTE");
            r.put(cli);
            Servidor.unir(r, s.filas("DEUDASCLI", "select idcliente id_cliente, deuda from deuda_cli where idcliente=?", id));
            Servidor.unir(r, s.filas("GRUPOCLI", "select orden, id_entidad, id_grupo from entidades_grupos "
                    + "where id_entidad=?", id));
        }
        // The app empties its last-price table on the first page, so it gets them all there.
        if (p.optInt("VUELTA", 1) == 1) {
            Servidor.unir(r, s.filas("PRECIOCLI", "select d.id_entidad_destino id_cliente, l.id_articulo, l.bruto, "
                    + "l.dto_euro, l.dto1, l.dto2, l.neto, d.fecha from lineasdoc l join documentos d "
                    + "on d.id_documento=l.id_documento where d.id_clase_documento between 1 and 4 "
                    + "and l.id_articulo is not null and not exists (select 1 from lineasdoc l2 join documentos d2 "
                    + "on d2.id_documento=l2.id_documento where d2.id_clase_documento between 1 and 4 "
                    + "and d2.id_entidad_destino=d.id_entidad_destino and l2.id_articulo=l.id_articulo "
                    + "and (d2.fecha>d.fecha or (d2.fecha=d.fecha and l2.id_lineasdoc>l.id_lineasdoc)))"));
        }
        return r;
    }

    private static JSONArray articulo(Servidor s, JSONObject p) throws Exception {
        String orden = p.getString("ORDEN");
        if (orden.equals("NUMVUELTAS")) return numVueltas(s, "articulos");
        Timestamp desde = desde(p);
        JSONArray articulos = cambios(p) ? s.filas("ART", ARTICULO + " where modi>? order by codigo", desde)
                : s.filas("ART", ARTICULO + " order by codigo limit ? offset ?", POR_VUELTA,
                (p.getInt("VUELTA") - 1) * POR_VUELTA);
        JSONArray r = cabecera();
        for (int i = 0; i < articulos.length(); i++) {
            r.put(articulos.getJSONObject(i));
            Servidor.unir(r, s.filas("GRUPOART", "select id_articulo, id_grupo from articulos_grupos where id_articulo=?",
                    articulos.getJSONObject(i).getInt("ID_ARTICULO")));
        }
        if (p.getInt("VUELTA") == 1) {
            Timestamp tablas = cambios(p) ? desde : new Timestamp(0);
            Servidor.unir(r, s.filas("IVAS", "select iva, recargo from iva_recargo"));
            Servidor.unir(r, s.filas("VARIEDAD", "select id_variedad, id_articulo, variedad from variedades "
                    + "where modi>?", tablas));
            Servidor.unir(r, s.filas("TARIFA", "select num_tarifa, sobre_costo, descuento, descripcion, redondeo, "
                    + "cifra_redondeo, tipo_redondeo, sobre_redondeo from tarifas where modi>?", tablas));
            Servidor.unir(r, s.filas("TARIFALIN", "select num_tarifa, id_articulo, id_variedad, id_grupo_articulo, "
                    + "dto_euros, dto1, dto2, pvp, sobre_costo, cantidad_activacion from tarifaslin where modi>?", tablas));
            Servidor.unir(r, s.filas("CONDCLI", "select " + CONDICION + " from condcli where modi>?", tablas));
            Servidor.unir(r, s.filas("OFERTA", "select fecha_inicio, fecha_fin, " + CONDICION + " from ofertas "
                    + "where modi>?", tablas));
        }
        return r;
    }

    private static JSONArray tablasnecdoc(Servidor s) throws Exception {
        JSONArray r = cabecera();
        Servidor.unir(r, s.filas("CONTADORES", "select empresa, ano, clase, serie, numero from contadores"));
        return Servidor.unir(r, s.filas("ENTIDADES", "select id_entidad, id_clase_entidad, codigo, nombre from entidades"));
    }

    private static JSONArray proveedor(Servidor s, JSONObject p) throws Exception {
        JSONArray pro = s.filas("PRO", "select idprov, codpro, nombre, nombre_comer, cif, domicilio, poblacion, cp, "
                + "provincia, telefono tlf, movil, email, contacto, iban, notas, esproveedor esprov from proveedores "
                + "where modi>? order by codpro", cambios(p) ? desde(p) : new Timestamp(0));
        if (pro.length() == 0) return Servidor.vacio();
        return Servidor.unir(cabecera(), pro);
    }

    private static JSONArray logotic(Servidor s) throws Exception {
        Object logo = s.valor("select logotic from empresa");
        if (logo == null) return Servidor.no("La empresa no tiene logotipo");
        return new JSONArray().put(Servidor.si().put("ARCHIVO", s.valor("select cast(logotic as varchar) from empresa")));
    }
}
