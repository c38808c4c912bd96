/*
 * Part of the stand-in web service (see Servidor): upload.php, one pending row of the app per
 * request, stored in the store so that later downloads, statements and reports see it.
 */
package servicioweb;

import org.json.JSONArray;
import org.json.JSONObject;

class Subida {
    private static final String[] LINEA = {"ID_DOCUMENTO", "ID_CLASEDOC", "EMPRESA", "ORDEN_EN_DOC", "ID_ARTICULO",
            "TIPO_ITEM", "DESCRIPCION", "BRUTO", "DTO_EURO", "DTO1", "DTO2", "NETO", "CANTIDAD", "IMPORTE", "IVA",
            "ID_AGENTE", "ID_ENTIDAD_DESTINO", "CANTIDAD_LIBERADO", "ID_DOC_LIBERA", "ID_LINEADOC_LIBERA", "IMPRIMIBLE",
            "DEDUCIBLE", "VARIEDAD", "NCANTIDAD", "TIPO_UNIDAD", "NUM_PIEZAS", "LARGO", "ANCHO", "GRUESO", "MINIMO",
            "MULTIPLO_L", "MULTIPLO_A", "STOPACOCINA", "PAQUETE", "MESA"};
    private static final String[] DOCUMENTO = {"EMPRESA", "ANO", "ID_CLASE_DOCUMENTO", "ID_ENTIDAD_ORIGEN",
            "ID_ENTIDAD_DESTINO", "ID_AGENTE", "SERIE", "NUMERO", "FECHA", "NUMERO_DOC", "FECHA_DOC", "DESCUENTO",
            "IMPORTE_LIBERADO", "EXENTO_IVA", "NOTA", "RECARGO", "BASE_EXENTA_IRPF", "IRPF", "SUBORDEN"};
    private static final String[] CLIENTE = {"NOMBRE", "NOMCOMER", "NIF", "DOMICILIO", "POBLACION", "CP", "PROVINCIA",
            "TLF", "MOVIL", "EMAIL", "CONTACTO", "IBAN", "NOTAS", "RECARGO", "EXENTO", "F9", "TARIFA"};
    private static final String COLUMNAS_CLIENTE = "nombre, nombre_comer, nif, domicilio, poblacion, cp, provincia, "
            + "telefono, movil, email, contacto, iban, notas, recargo, exento_iva, aplicarf9, tarifa";

    /** The request's values for the keys, in order; an absent key or "" is NULL. */
    private static Object[] valores(JSONObject p, String[] claves, Object... mas) {
        Object[] v = new Object[claves.length + mas.length];
        for (int i = 0; i < claves.length; i++) {
            Object o = p.opt(claves[i]);
            v[i] = (o == null || o == JSONObject.NULL || "".equals(o)) ? null : o.toString();
        }
        System.arraycopy(mas, 0, v, claves.length, mas.length);
        return v;
    }

    private static String marcas(int n) {
        return String.join(", ", java.util.Collections.nCopies(n, "?"));
    }

    private static String asignaciones(String columnas) {
        return columnas.replace(",", "=?,") + "=?";
    }

    static JSONArray atender(Servidor s, JSONObject p) throws Exception {
        JSONObject r = Servidor.si();
        switch (p.getString("ORDEN")) {
            case "CLIENTE": {
                int id = p.getInt("IDCLI");
                if (id < 0) {
                    int codcli = ((Number) s.valor("select coalesce(max(codcli), 0) + 1 from clientes")).intValue();
                    Object idage = s.valor("select idemp from empleados where cast(id as varchar)=?", p.getString("EMPLEADO"));
                    id = s.ejecutar("insert into clientes (" + COLUMNAS_CLIENTE + ", codcli, idage) values ("
                            + marcas(CLIENTE.length + 2) + ")", valores(p, CLIENTE, codcli, idage));
                    r.put("ID_ENTIDAD", id).put("CODCLI", codcli);
                } else if (s.ejecutar("update clientes set " + asignaciones(COLUMNAS_CLIENTE)
                        + ", modi=current_timestamp where idcliente=?", valores(p, CLIENTE, id)) == 0) {
                    return Servidor.no("No existe el cliente " + id);
                }
                break;
            }
            case "BAJA_ENT_GRU":
                s.ejecutar("delete from entidades_grupos where id_entidad=? and id_grupo=?", p.getInt("ID_ENT"), p.getInt("ID_GRU"));
                break;
            case "ALTA_ENT_GRU":
                s.ejecutar("merge into entidades_grupos (id_entidad, id_grupo, orden) key (id_entidad, id_grupo) values (?, ?, ?)",
                        p.getInt("ID_ENT"), p.getInt("ID_GRU"), p.getInt("NUMORDEN"));
                break;
            case "DEL_DOC":
                s.ejecutar("delete from lineasdoc where id_documento=?", p.getInt("ID_DOC"));
                s.ejecutar("delete from documentos where id_documento=?", p.getInt("ID_DOC"));
                break;
            case "DOCUMENTO": {
                int id = p.getInt("ID_DOCUMENTO");
                String columnas = String.join(", ", DOCUMENTO).toLowerCase();
                if (id < 0 || s.ejecutar("update documentos set " + asignaciones(columnas)
                        + ", modi=current_timestamp where id_documento=?", valores(p, DOCUMENTO, id)) == 0) {
                    id = s.ejecutar("insert into documentos (" + columnas + ") values (" + marcas(DOCUMENTO.length) + ")",
                            valores(p, DOCUMENTO));
                }
                // Numbered classes move their counter past the number used.
                s.ejecutar("update contadores set numero=? where empresa=? and ano=? and clase=? and serie=? and numero<=?",
                        p.getInt("NUMERO") + 1, p.getInt("EMPRESA"), p.getInt("ANO"), p.getInt("ID_CLASE_DOCUMENTO"),
                        p.optString("SERIE"), p.getInt("NUMERO"));
                r.put("ID_DOCUMENTO", id);
                break;
            }
            case "DEL_LINDOC":
                s.ejecutar("delete from lineasdoc where id_lineasdoc=?", p.getInt("ID_LIN"));
                break;
            case "LINDOC": {
                String columnas = String.join(", ", LINEA).toLowerCase();
                int id = Integer.parseInt(p.getString("ID_LINEASDOC"));
                if (id < 0 || s.ejecutar("update lineasdoc set " + asignaciones(columnas) + " where id_lineasdoc=?",
                        valores(p, LINEA, id)) == 0) {
                    s.ejecutar("insert into lineasdoc (" + columnas + ") values (" + marcas(LINEA.length) + ")", valores(p, LINEA));
                }
                break;
            }
            case "IMP_PAQ_MESA":
                s.ejecutar("insert into paquetes_mesa (paquete, mesa) values (?, ?)", p.getString("PAQUETE"), p.getInt("MESA"));
                break;
            case "FOTO":
                if (s.ejecutar("update articulos set foto=?, modi=current_timestamp where id_articulo=?",
                        p.getString("FOTO"), p.getInt("IDART")) == 0) {
                    return Servidor.no("No existe el artículo " + p.getInt("IDART"));
                }
                break;
            case "PAGODOC":
                s.ejecutar("insert into pagosdoc (id_doc, id_clase_doc, id_ent_ori, id_ent_des, id_doc_lib, id_ent_age, "
                        + "fecha, fecha_doc, importe, numero_doc) values (" + marcas(10) + ")", valores(p, new String[]{
                        "ID_DOC", "ID_CLASE_DOC", "ID_ENT_ORI", "ID_ENT_DES", "ID_DOC_LIB", "ID_ENT_AGE", "FECHA",
                        "FECHA_DOC", "IMPORTE", "NUMERO_DOC"}));
                break;
            default:
                return Servidor.no("ORDEN desconocida: " + p.getString("ORDEN"));
        }
        return new JSONArray().put(r);
    }
}
