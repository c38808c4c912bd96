/*
 * Stand-in for the company's web service (the PHP pages GesMovil talks to), which can't be had here.
 * A small HTTP server on 127.0.0.1 that answers POSTs to /<name>.php, each carrying one raw JSON
 * object, with a JSON array whose element 0 holds CORRECTO. It answers from its own store, an
 * in-memory H2 database created from the SQL files in stubs/server/sql (a small demo company).
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *                    -Dexec.mainClass=servicioweb.Servidor -Dexec.arguments=8080
 */
package servicioweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Servidor {
    /** One PHP page: the request object in, the reply array out. */
    public interface Pagina {
        JSONArray atender(JSONObject peticion) throws Exception;
    }

    /** The store's SQL files, loaded in this order when present: each area adds its own. */
    private static final String[] DATOS = {"demo.sql", "articulos.sql", "clientes.sql", "documentos.sql", "informes.sql"};
    private static final AtomicInteger NUMERO = new AtomicInteger();

    public final Connection db;
    private final HttpServer http;
    private final Map<String, Pagina> paginas = new HashMap<>();

    public Servidor(int puerto) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:gesmovil" + NUMERO.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        for (String datos : DATOS) {
            InputStream sql = Servidor.class.getClassLoader().getResourceAsStream(datos);
            if (sql == null) continue;
            try (Statement st = db.createStatement()) {
                for (String orden : new String(sql.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n")) {
                    if (!orden.trim().isEmpty()) st.execute(orden);
                }
            }
        }
        Sincronizacion.registrar(this);
        Articulos.registrar(this);
        Clientes.registrar(this);
        Documentos.registrar(this);
        Informes.registrar(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", this::atender);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws Exception {
        Servidor s = new Servidor(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servicio web en " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void parar() throws Exception {
        http.stop(0);
        db.close();
    }

    public void pagina(String nombre, Pagina pagina) {
        paginas.put(nombre, pagina);
    }

    public Pagina pagina(String nombre) {
        return paginas.get(nombre);
    }

    private void atender(HttpExchange ex) throws java.io.IOException {
        String nombre = ex.getRequestURI().getPath().replaceAll("^.*/", "").replaceAll("\\.php$", "");
        Pagina pagina = paginas.get(nombre);
        JSONArray respuesta;
        int estado = 200;
        if (pagina == null || !"POST".equals(ex.getRequestMethod())) {
            estado = 404;
            respuesta = no("No existe " + ex.getRequestURI().getPath());
        } else {
            try {
                JSONObject peticion = new JSONObject(texto(ex.getRequestBody().readAllBytes()));
                synchronized (db) {
                    respuesta = credencialesValidas(peticion) ? pagina.atender(peticion)
                            : no("Empleado o contraseña incorrectos");
                }
            } catch (Exception e) {
                respuesta = no(nombre + ": " + e);
            }
        }
        byte[] cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    /** The app sends UTF-8 from most screens and ISO-8859-1 from the setup and the uploads. */
    private static String texto(byte[] cuerpo) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(cuerpo)).toString();
        } catch (CharacterCodingException e) {
            return new String(cuerpo, StandardCharsets.ISO_8859_1);
        }
    }

    /** Requests that carry EMPLEADO and PASSWORD are refused unless they name a stored employee. */
    private boolean credencialesValidas(JSONObject p) throws Exception {
        if (!p.has("EMPLEADO") || !p.has("PASSWORD")) return true;
        return valor("select count(*) from empleados where cast(id as varchar)=? and password=?",
                p.getString("EMPLEADO"), p.getString("PASSWORD")).toString().equals("1");
    }

    public static JSONObject si() throws Exception {
        return new JSONObject().put("CORRECTO", "SI");
    }

    /** The reply of a query with nothing to give. */
    public static JSONArray vacio() throws Exception {
        return new JSONArray().put(new JSONObject().put("CORRECTO", "VACIO"));
    }

    /** A refusal: CORRECTO "NO" with the MOTIVO the app shows. */
    public static JSONArray no(String motivo) {
        try {
            return new JSONArray().put(new JSONObject().put("CORRECTO", "NO").put("MOTIVO", motivo));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of a "SI" reply: element 0 also carries CORRECTO. */
    public static JSONArray si(JSONArray filas) throws Exception {
        filas.getJSONObject(0).put("CORRECTO", "SI");
        return filas;
    }

    private PreparedStatement preparar(String sql, Object... args) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** Rows of a query as JSON objects keyed by the upper-case column labels; NULL becomes "". */
    public JSONArray filas(String tabla, String sql, Object... args) throws Exception {
        JSONArray filas = new JSONArray();
        try (PreparedStatement ps = preparar(sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject fila = new JSONObject();
                if (tabla != null) fila.put("TABLA", tabla);
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    Object v = rs.getObject(c);
                    if (v instanceof java.math.BigDecimal) v = ((java.math.BigDecimal) v).doubleValue();
                    else if (v instanceof java.sql.Clob) v = rs.getString(c);
                    else if (v != null && !(v instanceof Number) && !(v instanceof Boolean)) v = v.toString();
                    fila.put(md.getColumnLabel(c).toUpperCase(), v == null ? "" : v);
                }
                filas.put(fila);
            }
        }
        return filas;
    }

    /** The first column of the first row, or null. */
    public Object valor(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = preparar(sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Runs an update; returns the generated key of an insert, else the row count. */
    public int ejecutar(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = preparar(sql, args)) {
            int n = ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                if (sql.trim().toLowerCase().startsWith("insert") && k.next() && k.getObject(1) instanceof Number) {
                    return k.getInt(1);
                }
            }
            return n;
        }
    }

    /** Appends every element of b to a. */
    public static JSONArray unir(JSONArray a, JSONArray b) throws Exception {
        for (int i = 0; i < b.length(); i++) a.put(b.get(i));
        return a;
    }
}
