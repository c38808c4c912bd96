package com.dorlavik.gesmovil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single Integer parameter is an optional start delay. Progress values are a tag, "cont" for
 * one finished item or "msg" followed by an error text. The Boolean result is the Bueno flag that
 * doInBackground returns.
 */
public class WebUpload extends AsyncTask<Integer,String,Boolean> {
    private ProgressDialog pDialog;
    private SQLiteDatabase db;
    protected Context context;
    /**
     * QueSubo picks which sections doInBackground runs. servicioweb is the base URL, and
     * "/upload.php" is appended to it for every request.
     */
    private String servicioweb,pass,QueSubo;
    /**
     * HayPendiente is both the maximum of the progress dialog and a gate: a value of zero or less
     * makes doInBackground return true without sending anything.
     */
    private Integer empleado, HayPendiente;
    /**
     * When EnSilencio is true, no dialog is created and onProgressUpdate shows nothing, so
     * progress and errors are dropped.
     */
    private boolean EnSilencio;
    private MiAplicacion app;
    private Calendar hoy;
    /**
     * correcto holds the CORRECTO value of the last reply, or "0" when the reply array was empty.
     * respStr holds the raw body of the last reply.
     */
    protected String correcto,respStr;
    protected HttpURLConnection conn;
    protected InputStream in;
    /**
     * respuesta and respJSON are the last reply parsed as an array and its first object. upload is
     * the request that EnvioRecibo sends, and it is rebuilt before every call.
     */
    protected JSONArray respuesta;
    protected JSONObject respJSON,upload;
    /**
     * dtdb turns the moment captured in hoy into a 12-digit yyMMddHHmmss stamp. Because hoy is set
     * once in Inicializo, every line and IMP_PAQ_MESA request of one run carries the same PAQUETE
     * value.
     */
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyMMddHHmmss");

    /**
     * The constructor sets only correcto. Inicializo must run before execute, because onPreExecute
     * and doInBackground read context, HayPendiente, db and QueSubo.
     */
    public WebUpload(){
        correcto=".";
    }
    /**
     * Stores the run's settings. app is taken from the context's application context and cast to
     * MiAplicacion, so the context must belong to that application. hoy is captured here and fixes
     * the PAQUETE stamp for the whole run.
     */
    public void Inicializo(String Que,Context context,SQLiteDatabase db, String servicioweb,Integer empleado,String pass,
                           Integer sipendiente,boolean ennosilencio) {

        this.context = context;
        this.db = db;
        this.servicioweb = servicioweb;
        this.empleado = empleado;
        this.pass=pass;
        this.HayPendiente = sipendiente;
        this.EnSilencio=ennosilencio;
        this.app=(MiAplicacion)this.context.getApplicationContext();
        this.QueSubo=Que;
        hoy=Calendar.getInstance();
    }
    /**
     * Shows a Dialogo with the given title and text and a single "OK" button that dismisses it.
     * onProgressUpdate uses it for error messages.
     */
    public void Mensaje(Context cont, String titulo, String texto) {
        final Dialogo dialog=new Dialogo(cont);
        dialog.setTitulo(titulo);
        dialog.setMensaje(texto);
        dialog.setNegativo("OK", new View.OnClickListener () {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * POSTs the current upload object to Ruta and reads the whole reply into respStr. It returns
     * true only when the body was written and the response was read completely. Any exception
     * publishes a "msg" tagged with LineaInicio and returns false. LineaInicio is used only in
     * that message. Callers break their loop on false, so the error has already been shown by the
     * time they stop.
     */
    private boolean EnvioRecibo(String Ruta,String LineaInicio) {
        byte[] envio;
        int maxBufferSize = 16 * 1024;
        boolean correcto;

        try {
            URL url = new URL(Ruta);
            conn=(HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);

            // respStr is cleared first so that a failed call does not leave the previous reply
            // behind for the caller.
            respStr="";
            // The body is encoded as ISO-8859-1, and the fixed streaming length must be this byte
            // count rather than the string length. For example, "ñ" is one byte here.
            envio=upload.toString().getBytes("ISO-8859-1");
            conn.setFixedLengthStreamingMode(envio.length);
            OutputStream out=conn.getOutputStream();
            out.write(envio);
            out.flush();
            out.close();
            // Marks the request as sent. If reading the response throws afterwards, the catch
            // turns this back to false.
            correcto = true;

            in = conn.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer2 = new byte[maxBufferSize];

            // Reads in 16 KB chunks until read returns -1, so a reply of any size is collected
            // whole before it is parsed.
            for (int length = 0; (length = in.read(buffer2, 0, buffer2.length)) != -1; ) {
                result.write(buffer2, 0, length);
            }
            result.flush();
            conn.disconnect();

            // toString decodes the collected bytes with the platform's default charset, not
            // ISO-8859-1.
            respStr=result.toString();

        } catch (Exception ex) {
            correcto = false;
            publishProgress("msg", "Error (" + LineaInicio + "):\n" + ex.getMessage());
        }
        return correcto;
    }
    /**
     * Runs on the UI thread before the work starts. The dialog is created whenever the task is not
     * silent, so onProgressUpdate and onPostExecute can use it even when it is never shown. It is
     * shown only when HayPendiente > 0.
     */
    protected void onPreExecute() {
        if (!EnSilencio) {
                pDialog = new ProgressDialog(context);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setMessage("Subiendo Cambios Pendientes");
                // The maximum equals the pending count, and each "cont" adds one. Skipped
                // documents also publish "cont", so the bar can reach the count.
                pDialog.setMax(HayPendiente);
                pDialog.setProgress(0);
                pDialog.setCancelable(true);
            if (HayPendiente > 0) {
                pDialog.show();
            }
                // Cancelling the dialog calls cancel(true). The loops in doInBackground check
                // isCancelled after each item and stop there, so the item being sent finishes
                // first.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        WebUpload.this.cancel(true);
                    }
                });
        }
    }

    @Override
    protected Boolean doInBackground(Integer... duerme) {
        // Bueno starts true and is set to false by a transport failure, an unreadable reply, a
        // rejected client, group or document, a cancel during lines, or an exception.
        Boolean Bueno = true;
        int cont;
        String Cadena1;
        // TablaActual is only a label that the outer catch adds to its message, so that an
        // unexpected exception can be traced to a section.
        String TablaActual = "lin(inicio)";

        try {
            // duerme is the varargs array, so an execute() with no arguments skips the sleep. An
            // interrupt during the sleep reaches the outer catch and ends the run with false.
            if (Array.getLength(duerme) > 0) {
                Thread.sleep(duerme[0]);
            }

            if (HayPendiente <= 0) return Bueno;

            if (QueSubo.contentEquals("TODO") || QueSubo.contentEquals("CLIENTES")) {

                // Borrar los clientes sin nombre
                TablaActual = "lin(act cli)";
                // Clients without a name are removed before the query below, so they are never
                // uploaded.
                db.execSQL("DELETE FROM Clientes WHERE nombre is null");

                // Subir altas y modificaciones clientes
                // --------------------------------------

                Cursor clientes = db.rawQuery("SELECT idcliente,codcli,nombre,nombre_comer,nif,domicilio,poblacion,cp,provincia,telefono,movil,email,contacto,iban,notas,recargo,exento_iva,aplicarf9,tarifa FROM Clientes WHERE modi is not null", null);
                TablaActual = "lin(for clientes)";
                // Each client with a modi flag becomes one CLIENTE request. Every request in this
                // class carries IDBD, ORDEN, EMPLEADO and PASSWORD, followed by the row's fields.
                for (cont = 0; cont < clientes.getCount(); cont++) {
                    clientes.moveToPosition(cont);

                    upload = new JSONObject();
                    upload.put("IDBD", app.idbd); // Id base de datos
                    upload.put("ORDEN", "CLIENTE");
                    upload.put("EMPLEADO", empleado.toString());
                    upload.put("PASSWORD", pass);
                    upload.put("IDCLI", clientes.getInt(0));
                    upload.put("NOMBRE", clientes.getString(2));
                    upload.put("NOMCOMER", clientes.getString(3));
                    upload.put("NIF", clientes.getString(4));
                    upload.put("DOMICILIO", clientes.getString(5));
                    upload.put("POBLACION", clientes.getString(6));
                    upload.put("CP", clientes.getString(7));
                    upload.put("PROVINCIA", clientes.getString(8));
                    upload.put("TLF", clientes.getString(9));
                    upload.put("MOVIL", clientes.getString(10));
                    upload.put("EMAIL", clientes.getString(11));
                    upload.put("CONTACTO", clientes.getString(12));
                    upload.put("IBAN", clientes.getString(13));
                    upload.put("NOTAS", clientes.getString(14));
                    upload.put("RECARGO", clientes.getInt(15));
                    upload.put("EXENTO", clientes.getInt(16));
                    upload.put("F9", clientes.getInt(17));
                    upload.put("TARIFA", clientes.getInt(18));

                    // A transport failure ends the client loop, and the check after
                    // clients.close() then ends the whole run.
                    Bueno = EnvioRecibo(servicioweb + "/upload.php", TablaActual);
                    if (!Bueno) break;

                    // These assignments only set the label that the outer catch reports. The
                    // second one replaces the first straight away.
                    TablaActual = "lin(c.5)";
                    TablaActual = "lin(c.6)";

                    try {
                        // The reply must be a JSON array, and only its first object counts. An
                        // empty array is treated as the failure value "0", and text that does not
                        // parse stops the section with the raw reply shown.
                        respuesta = new JSONArray(respStr);

                        TablaActual = "lin(c.7)";

                        if (respuesta.length() > 0) {
                            respJSON = respuesta.getJSONObject(0);
                            correcto = respJSON.getString("CORRECTO");
                        } else {
                            correcto = "0";
                        }
                    } catch (Exception ex) {
                        Bueno = false;
                        publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        break;
                    }
                    // SI means the server stored the client, so its modi flag is cleared and the
                    // next run will not resend it.
                    if (correcto.contentEquals("SI")) {
                        //Poner a desmodificado
                        db.execSQL("UPDATE Clientes SET modi=null WHERE idcliente=" + clientes.getString(0));

                        //Si han sido altas, a cambiar los id
                        if (clientes.getInt(0) < 0) {
                            // A negative local id marks a new client. The server's ID_ENTIDAD and
                            // CODCLI replace the local values, and the old code is kept in
                            // codcliold. For example, local id -3 becomes 1520 here. The next five
                            // updates rename -3 to 1520 in Entidades_grupos, Documentos, CondCli,
                            // Ofertas and PagosDoc, so documents and payments uploaded later refer
                            // to the server id.
                            db.execSQL("UPDATE Clientes SET idcliente=?,codcli=?,codcliold = ? WHERE idcliente=?", new Object[]{respJSON.getInt("ID_ENTIDAD"), respJSON.getInt("CODCLI"), clientes.getInt(1), clientes.getInt(0)});

                            db.execSQL("UPDATE Entidades_grupos SET id_entidad=? WHERE id_entidad=?", new Object[]{respJSON.getInt("ID_ENTIDAD"), clientes.getInt(0)});
                            db.execSQL("UPDATE Documentos SET id_entidad_destino=? WHERE id_entidad_destino=?", new Object[]{respJSON.getInt("ID_ENTIDAD"), clientes.getInt(0)});
                            db.execSQL("UPDATE CondCli SET id_cliente=? WHERE id_cliente=?", new Object[]{respJSON.getInt("ID_ENTIDAD"), clientes.getInt(0)});
                            db.execSQL("UPDATE Ofertas SET id_cliente=? WHERE id_cliente=?", new Object[]{respJSON.getInt("ID_ENTIDAD"), clientes.getInt(0)});
                            db.execSQL("UPDATE PagosDoc SET id_ent_ori=? WHERE id_ent_ori=?", new Object[]{respJSON.getInt("ID_ENTIDAD"), clientes.getInt(0)});
                        }
                        // One progress tick is published per client that the server accepted.
                        publishProgress("cont");
                        if (isCancelled()) {
                            break;
                        }
                    } else {
                        // A rejection publishes the server's MOTIVO and stops the loop. Clients
                        // after this one stay flagged for the next run.
                        publishProgress("msg", "Clientes error:\n" + respJSON.getString("MOTIVO"));
                        Bueno = false;
                        break;
                    }
                }
                clientes.close();
                // Si fallan los clientes no se sigue con el resto
                if (!Bueno) return Bueno;

                // Bajas de entidades/grupos
                // ---------------------------
                Cursor bajas = db.rawQuery("SELECT id_entidad,id_grupo FROM Entidades_grupos_del", null);
                TablaActual = "lin(baja grupos)";
                // Each row of Entidades_grupos_del is a deleted entity-group link. It is sent as
                // BAJA_ENT_GRU, and after SI the row is removed by both ids.
                for (cont = 0; cont < bajas.getCount(); cont++) {
                    bajas.moveToPosition(cont);

                    upload = new JSONObject();
                    upload.put("IDBD", app.idbd); // Id base de datos
                    upload.put("ORDEN", "BAJA_ENT_GRU");
                    upload.put("EMPLEADO", empleado.toString());
                    upload.put("PASSWORD", pass);
                    upload.put("ID_ENT", (bajas.getInt(0)));
                    upload.put("ID_GRU", (bajas.getInt(1)));

                    Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(baja grupos)");
                    if (!Bueno) break;

                    try {
                        respuesta = new JSONArray(respStr);

                        if (respuesta.length() > 0) {
                            respJSON = respuesta.getJSONObject(0);
                            correcto = respJSON.getString("CORRECTO");
                        } else {
                            correcto = "0";
                        }
                    } catch (Exception ex) {
                        Bueno = false;
                        publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        break;
                    }
                    if (correcto.contentEquals("SI")) {
                        db.execSQL("DELETE FROM Entidades_grupos_del WHERE id_entidad=? and id_grupo=?", new Object[]{bajas.getInt(0), bajas.getInt(1)});
                        publishProgress("cont");
                        if (isCancelled()) {
                            break;
                        }
                    } else {
                        publishProgress("msg", "baja grupo:\n" + respJSON.getString("MOTIVO"));
                        Bueno = false;
                        break;
                    }
                }
                bajas.close();

                // Modificaciones/Altas entidades/grupos
                // -------------------------------------
                Cursor grupos = db.rawQuery("SELECT id_entidad,id_grupo,orden FROM Entidades_grupos WHERE (id_entidad>-1) and (modi is not null)", null);
                TablaActual = "lin(grupos)";
                for (cont = 0; cont < grupos.getCount(); cont++) {
                    grupos.moveToPosition(cont);

                    upload = new JSONObject();
                    upload.put("IDBD", app.idbd); // Id base de datos
                    upload.put("ORDEN", "ALTA_ENT_GRU");
                    upload.put("EMPLEADO", empleado.toString());
                    upload.put("PASSWORD", pass);
                    upload.put("ID_ENT", (grupos.getInt(0)));
                    upload.put("ID_GRU", (grupos.getInt(1)));
                    upload.put("NUMORDEN", (grupos.getInt(2)));

                    Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(grupos)");
                    if (!Bueno) break;

                    try {
                        respuesta = new JSONArray(respStr);

                        if (respuesta.length() > 0) {
                            respJSON = respuesta.getJSONObject(0);
                            correcto = respJSON.getString("CORRECTO");
                        } else {
                            correcto = "0";
                        }
                    } catch (Exception ex) {
                        Bueno = false;
                        publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        break;
                    }
                    if (correcto.contentEquals("SI")) {
                        // The modi flag is cleared by the composite key, which covers the case
                        // where an entity sits in several groups.
                        db.execSQL("UPDATE Entidades_grupos SET modi=null WHERE id_entidad=? and id_grupo=?", new Object[]{grupos.getInt(0), grupos.getInt(1)});
                        publishProgress("cont");
                        if (isCancelled()) {
                            break;
                        }
                    } else {
                        publishProgress("msg", "grupo:\n" + respJSON.getString("MOTIVO"));
                        Bueno = false;
                        break;
                    }
                }
                grupos.close();
                TablaActual = "lin(grupos)";
            }

            // Bajas documentos
            // ---------------------------
            if (QueSubo.contentEquals("TODO") || QueSubo.contentEquals("DOCS") || QueSubo.contentEquals("INVEN_FIJ") || QueSubo.contentEquals("INVEN_ADDHOY") || QueSubo.contentEquals("INVEN_ADDAYER")) {
                if (QueSubo.contentEquals("TODO") || QueSubo.contentEquals("DOCS")) {
                    Cursor borrar = db.rawQuery("SELECT id_documento FROM documentos_del", null);
                    TablaActual = "lin(baja documentos)";
                    // Each documentos_del row is sent as DEL_DOC. On SI both the document marker
                    // and the line markers stored for that document in lineasdoc_del are removed.
                    for (cont = 0; cont < borrar.getCount(); cont++) {
                        borrar.moveToPosition(cont);
                        upload = new JSONObject();
                        upload.put("IDBD", app.idbd); // Id base de datos
                        upload.put("ORDEN", "DEL_DOC");
                        upload.put("EMPLEADO", empleado.toString());
                        upload.put("PASSWORD", pass);
                        upload.put("ID_DOC", borrar.getInt(0));

                        Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(baja documentos)");
                        if (!Bueno) break;

                        try {
                            respuesta = new JSONArray(respStr);

                            if (respuesta.length() > 0) {
                                respJSON = respuesta.getJSONObject(0);
                                correcto = respJSON.getString("CORRECTO");
                            } else {
                                correcto = "0";
                            }
                        } catch (Exception ex) {
                            Bueno = false;
                            publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            break;
                        }
                        if (correcto.contentEquals("SI")) {
                            db.execSQL("DELETE FROM documentos_del WHERE id_documento=?", new Object[]{borrar.getInt(0)});
                            db.execSQL("DELETE FROM lineasdoc_del WHERE id_documento=?", new Object[]{borrar.getInt(0)});
                            publishProgress("cont");
                            if (isCancelled()) {
                                break;
                            }
                        } else {
                            publishProgress("msg", "borrar doc:\n" + respJSON.getString("MOTIVO"));
                            Bueno = false;
                            break;
                        }
                    }
                    borrar.close();
                }

                // Subir documentos (Cabeceras y resto)
                // ----------
                Cursor docs = db.rawQuery("SELECT id_documento,empresa,ano,id_clase_documento,id_entidad_origen,id_entidad_destino,id_agente,serie,numero,fecha,numero_doc,fecha_doc,descuento,importe_liberado,exento_iva,nota,recargo,base_exenta_irpf,irpf,iva_incluido,stopacocina FROM Documentos WHERE modi is not null order by id_clase_documento desc, fecha asc,id_documento desc", null);
                TablaActual = "lin(for documentos)";
                // Modified documents are read ordered by class descending, then by date ascending,
                // then by id descending, and that is the order in which they are sent.
                for (int contdocs = 0; contdocs < docs.getCount(); contdocs++) {
                    docs.moveToPosition(contdocs);

                    if (
                        !((QueSubo.contentEquals("TODO") || QueSubo.contentEquals("DOCS")) && (docs.getInt(3) != 40)) && // Documentos
                        !((QueSubo.contentEquals("INVEN_FIJ") || QueSubo.contentEquals("INVEN_ADDHOY") || QueSubo.contentEquals("INVEN_ADDAYER")) && (docs.getInt(3) == 40)) // Inventarios
                    ) {
                        publishProgress("cont");
                        if (isCancelled()) break;
                        continue;
                    }

                    // Read once per document, because every line of the document needs it when
                    // TIPO_ITEM is built below.
                    int iva_incluido=docs.getInt(19);

                    upload = new JSONObject();
                    upload.put("IDBD", app.idbd); // Id base de datos
                    upload.put("ORDEN", "DOCUMENTO");
                    upload.put("SUBORDEN", QueSubo.toString());
                    upload.put("EMPLEADO", empleado);
                    upload.put("PASSWORD", pass);
                    upload.put("ID_DOCUMENTO", docs.getInt(0));
                    upload.put("EMPRESA", docs.getInt(1));
                    upload.put("ANO", docs.getInt(2));
                    upload.put("ID_CLASE_DOCUMENTO", docs.getInt(3));
                    upload.put("ID_ENTIDAD_ORIGEN", docs.getInt(4));
                    upload.put("ID_ENTIDAD_DESTINO", docs.getInt(5));
                    upload.put("ID_AGENTE", docs.getInt(6));
                    upload.put("SERIE", docs.getString(7));
                    upload.put("NUMERO", docs.getInt(8));
                    upload.put("FECHA", docs.getString(9));
                    // Null number, date and note columns are sent as empty strings rather than
                    // left out.
                    if (docs.getType(10)==Cursor.FIELD_TYPE_NULL)
                        upload.put("NUMERO_DOC", "");
                    else
                        upload.put("NUMERO_DOC", docs.getString(10));
                    if (docs.getType(11)==Cursor.FIELD_TYPE_NULL)
                        upload.put("FECHA_DOC", "");
                    else
                        upload.put("FECHA_DOC", docs.getString(11));
                    upload.put("DESCUENTO", (docs.getDouble(12)));
                    // Putting null into an org.json JSONObject removes the key, so a document
                    // without importe_liberado sends no IMPORTE_LIBERADO field.
                    if (docs.getType(13)==Cursor.FIELD_TYPE_NULL)
                        upload.put("IMPORTE_LIBERADO", null);
                    else
                        upload.put("IMPORTE_LIBERADO", (docs.getDouble(13)));
                    upload.put("EXENTO_IVA", docs.getInt(14));
                    if (docs.getType(15)==Cursor.FIELD_TYPE_NULL)
                        upload.put("NOTA", "");
                    else
                        upload.put("NOTA", docs.getString(15));
                    upload.put("RECARGO", docs.getInt(16));
                    upload.put("BASE_EXENTA_IRPF", (docs.getDouble(17)));
                    upload.put("IRPF", (docs.getDouble(18)));


                    Bueno = EnvioRecibo(servicioweb + "/upload.php", TablaActual);
                    if (!Bueno) break;

                    try {
                        respuesta = new JSONArray(respStr);

                        if (respuesta.length() > 0) {
                            respJSON = respuesta.getJSONObject(0);
                            correcto = respJSON.getString("CORRECTO");
                        } else {
                            correcto = "0";
                        }
                    } catch (Exception ex) {
                        Bueno = false;
                        publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        break;
                    }
                    // Any answer other than SI stops the documents loop with the server's MOTIVO.
                    // The document keeps its modi flag and is sent again on the next run.
                    if (!correcto.contentEquals("SI")) {
                        publishProgress("msg", "Documentos error:\n" + respJSON.getString("MOTIVO"));
                        Bueno = false;
                        break;
                    }
                    // The server answers with the document's id. When that id differs from the
                    // local one, for example local -7 and server 9000, the local rows are renamed
                    // in Documentos, Lineasdoc_del, Lineasdoc and PagosDoc. The line queries below
                    // look up idnuevo, so the renaming has to come first.
                    int idantiguo = docs.getInt(0);
                    int idnuevo = respJSON.getInt("ID_DOCUMENTO");

                    if (idnuevo != idantiguo) {
                        db.execSQL("update Documentos set id_documento=?  WHERE id_documento=?", new Object[]{idnuevo, idantiguo});
                        db.execSQL("update Lineasdoc_del set id_documento=?  WHERE id_documento=?", new Object[]{idnuevo, idantiguo});
                        db.execSQL("update Lineasdoc set id_documento=?  WHERE id_documento=?", new Object[]{idnuevo, idantiguo});
                        db.execSQL("update PagosDoc set id_doc_lib=?  WHERE id_doc_lib=?", new Object[]{idnuevo, idantiguo});
                    }

                    // Enviar las bajas de lineas del documento
                    Cursor lineasborrar = db.rawQuery("SELECT id_lineasdoc from lineasdoc_del where id_documento=" + Integer.toString(idnuevo), null);
                    // Line deletions for this document go out as DEL_LINDOC before the modified
                    // lines are sent. Each accepted deletion removes its marker row.
                    TablaActual = "lin(for lineasdoc)";
                    for (cont = 0; cont < lineasborrar.getCount(); cont++) {
                        lineasborrar.moveToPosition(cont);
                        upload = new JSONObject();
                        upload.put("IDBD", app.idbd); // Id base de datos
                        upload.put("ORDEN", "DEL_LINDOC");
                        upload.put("EMPLEADO", empleado.toString());
                        upload.put("PASSWORD", pass);
                        upload.put("ID_LIN", lineasborrar.getInt(0));

                        Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(for lineasdoc)");
                        if (!Bueno) break;

                        try {
                            respuesta = new JSONArray(respStr);

                            if (respuesta.length() > 0) {
                                respJSON = respuesta.getJSONObject(0);
                                correcto = respJSON.getString("CORRECTO");
                            } else {
                                correcto = "0";
                            }
                        } catch (Exception ex) {
                            Bueno = false;
                            publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            break;
                        }
                        if (correcto.contentEquals("SI")) {
                            db.execSQL("DELETE FROM lineasdoc_del WHERE id_lineasdoc=" + lineasborrar.getString(0));
                            publishProgress("cont");
                            if (isCancelled()) {
                                break;
                            }
                        } else {
                            publishProgress("msg", "borrar doc:\n" + respJSON.getString("MOTIVO"));
                            Bueno = false;
                            break;
                        }
                    }
                    lineasborrar.close();

                    // Subir las lineas del documento
                    Cursor lineas = db.rawQuery("SELECT ID_LINEASDOC,ID_DOCUMENTO,ORDEN_EN_DOC,ID_ARTICULO,TIPO_ITEM,DESCRIPCION,BRUTO,DTO_EURO,DTO1,DTO2,NETO,CANTIDAD,IMPORTE,IVA,CANTIDAD_LIBERADO,ID_DOC_LIBERA,ID_LINEADOC_LIBERA,IMPRIMIBLE,DEDUCIBLE,ID_VARIEDAD,NCANTIDAD,TIPO_UNIDAD,NUM_PIEZAS,LARGO,ANCHO,GRUESO,MINIMO,MULTIPLO_L,MULTIPLO_A from lineasdoc where (modi is not null) and id_documento=" + Integer.toString(idnuevo) + " order by orden_en_doc", null);
                    // Modified lines are read in orden_en_doc order. That order matters because
                    // Cadena1 carries an article id from earlier lines to later ones.
                    TablaActual = "lin(for lineasdoc)";
                    // Cadena1 is reset for each document. It keeps the last non-null id_articulo
                    // seen, so a type 2 line that comes before any article line sends "".
                    Cadena1 = "";
                    for (cont = 0; cont < lineas.getCount(); cont++) {
                        lineas.moveToPosition(cont);
                        if (lineas.getType(3)!=Cursor.FIELD_TYPE_NULL) Cadena1 = lineas.getString(3);

                        upload = new JSONObject();
                        upload.put("IDBD", app.idbd); // Id base de datos
                        upload.put("ORDEN", "LINDOC");
                        // Each line sends the run's PAQUETE stamp and the document's numero as
                        // MESA, along with the document's class, company, agent, destination and
                        // STOPACOCINA.
                        upload.put("PAQUETE", dtdb.format(hoy.getTime()));
                        upload.put("MESA", docs.getInt(8));
                        upload.put("SUBORDEN", QueSubo.toString());
                        upload.put("EMPLEADO", empleado.toString());
                        upload.put("PASSWORD", pass);
                        upload.put("ID_LINEASDOC", lineas.getString(0));
                        upload.put("ID_DOCUMENTO", idnuevo);
                        upload.put("ID_CLASEDOC", docs.getInt(3));
                        upload.put("EMPRESA", docs.getInt(1));
                        upload.put("ORDEN_EN_DOC", lineas.getString(2));

                        int tipoitem=lineas.getInt(4);
                        if (tipoitem == 2) { // Tipo 2: se envia el ultimo id de articulo no nulo
                            upload.put("ID_ARTICULO", Cadena1);
                        } else {
                            if (lineas.getType(3)==Cursor.FIELD_TYPE_NULL)
                                upload.put("ID_ARTICULO", "");
                            else
                                upload.put("ID_ARTICULO", lineas.getString(3));
                        }
                        // Documents with IVA included shift the item type by 10. For example, a
                        // type 2 line is sent as "12" and a type 0 line as "10".
                        if (iva_incluido==1) tipoitem+=10;
                        upload.put("TIPO_ITEM", Integer.toString(tipoitem));

                        // Null text and measure columns in this block are sent as empty strings,
                        // so the request always contains these keys.
                        if (lineas.getType(5)==Cursor.FIELD_TYPE_NULL)
                            upload.put("DESCRIPCION", "");
                        else
                            upload.put("DESCRIPCION", lineas.getString(5));
                        upload.put("BRUTO", lineas.getString(6));
                        upload.put("DTO_EURO", lineas.getString(7));
                        upload.put("DTO1", lineas.getString(8));
                        upload.put("DTO2", lineas.getString(9));
                        upload.put("NETO", lineas.getString(10));
                        upload.put("CANTIDAD", lineas.getString(11));
                        upload.put("IMPORTE", lineas.getString(12));
                        upload.put("IVA", lineas.getString(13));
                        upload.put("ID_AGENTE", docs.getInt(6));
                        upload.put("ID_ENTIDAD_DESTINO", docs.getInt(5));
                        if (lineas.getType(14)==Cursor.FIELD_TYPE_NULL)
                            upload.put("CANTIDAD_LIBERADO", "");
                        else
                            upload.put("CANTIDAD_LIBERADO", lineas.getString(14));
                        if (lineas.getType(15)==Cursor.FIELD_TYPE_NULL)
                            upload.put("ID_DOC_LIBERA", "");
                        else
                            upload.put("ID_DOC_LIBERA", lineas.getString(15));
                        if (lineas.getType(16)==Cursor.FIELD_TYPE_NULL)
                            upload.put("ID_LINEADOC_LIBERA", "");
                        else
                            upload.put("ID_LINEADOC_LIBERA", lineas.getString(16));
                        upload.put("IMPRIMIBLE", lineas.getString(17));
                        upload.put("DEDUCIBLE", lineas.getString(18));

                        if (lineas.getType(19)==Cursor.FIELD_TYPE_NULL)
                            upload.put("VARIEDAD", "");
                        else {
                            // Sends the variety's name looked up from variedades, not its id. If
                            // the id has no row there, getString throws and the outer catch ends
                            // the run.
                            Cursor vv = db.rawQuery("select variedad from variedades where id_variedad=" + lineas.getString(19), null);
                            vv.moveToFirst();
                            upload.put("VARIEDAD", vv.getString(0));
                        }
                        if (lineas.getType(20)==Cursor.FIELD_TYPE_NULL)
                            upload.put("NCANTIDAD", "");
                        else
                            upload.put("NCANTIDAD", lineas.getString(20));
                        if (lineas.getType(21)==Cursor.FIELD_TYPE_NULL)
                            upload.put("TIPO_UNIDAD", "");
                        else
                            upload.put("TIPO_UNIDAD", lineas.getString(21));
                        if (lineas.getType(22)==Cursor.FIELD_TYPE_NULL)
                            upload.put("NUM_PIEZAS", "");
                        else
                            upload.put("NUM_PIEZAS", lineas.getString(22));
                        if (lineas.getType(23)==Cursor.FIELD_TYPE_NULL)
                            upload.put("LARGO", "");
                        else
                            upload.put("LARGO", lineas.getString(23));
                        if (lineas.getType(24)==Cursor.FIELD_TYPE_NULL)
                            upload.put("ANCHO", "");
                        else
                            upload.put("ANCHO", lineas.getString(24));
                        if (lineas.getType(25)==Cursor.FIELD_TYPE_NULL)
                            upload.put("GRUESO", "");
                        else
                            upload.put("GRUESO", lineas.getString(25));
                        if (lineas.getType(26)==Cursor.FIELD_TYPE_NULL)
                            upload.put("MINIMO", "");
                        else
                            upload.put("MINIMO", lineas.getString(26));
                        if (lineas.getType(27)==Cursor.FIELD_TYPE_NULL)
                            upload.put("MULTIPLO_L", "");
                        else
                            upload.put("MULTIPLO_L", lineas.getString(27));
                        if (lineas.getType(28)==Cursor.FIELD_TYPE_NULL)
                            upload.put("MULTIPLO_A", "");
                        else
                            upload.put("MULTIPLO_A", lineas.getString(28));
                        upload.put("STOPACOCINA", docs.getInt(20));

                        Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(for lineasdoc)");
                        if (!Bueno) break;

                        TablaActual = "lin(for lineasdoc)";

                        try {
                            respuesta = new JSONArray(respStr);

                            if (respuesta.length() > 0) {
                                respJSON = respuesta.getJSONObject(0);
                                correcto = respJSON.getString("CORRECTO");
                            } else {
                                correcto = "0";
                            }
                        } catch (Exception ex) {
                            Bueno = false;
                            publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            break;
                        }

                        if (correcto.contentEquals("SI")) {
                            // An accepted line is deleted locally at once, so a run that stops
                            // halfway resends only the lines still left. Lines publish no progress
                            // tick. A cancel here sets Bueno to false, which also stops the
                            // documents loop.
                            db.execSQL("DELETE FROM lineasdoc WHERE id_lineasdoc=" + lineas.getString(0));
                            if (isCancelled()) {
                                Bueno = false;
                                break;
                            }
                        } else {
                            publishProgress("msg", "error lineasdoc:\n" + respJSON.getString("MOTIVO"));
                            Bueno = false;
                            break;
                        }
                    }
                    lineas.close();

                    // Si algo ha fallado no se sigue con mas documentos
                    if (!Bueno) break;

                    // The document's class and numero are kept in locals for the IMP_PAQ_MESA
                    // request that follows the local deletion.
                    int yaimprimido = docs.getInt(3);
                    int MesaImpreso = docs.getInt(8);

                    // Documento subido: quitarlo de la bd del movil
                    db.execSQL("delete from documentos where id_documento="+ Integer.toString(idnuevo));
                    // Once all lines were accepted, the document, its lines and its line markers
                    // are removed from the device.
                    db.execSQL("delete from lineasdoc where id_documento="+Integer.toString(idnuevo));
                    db.execSQL("delete from lineasdoc_del where id_documento="+Integer.toString(idnuevo));

                    // For class 69 an IMP_PAQ_MESA request follows. It carries the same PAQUETE
                    // stamp and MESA value as this document's lines. By now the document has
                    // already been removed locally, so a failure here stops the loop but the
                    // document is not sent again.
                    if (yaimprimido == 69) {
                        upload = new JSONObject();
                        upload.put("IDBD", app.idbd); // Id base de datos
                        upload.put("ORDEN", "IMP_PAQ_MESA");
                        upload.put("EMPLEADO", empleado.toString());
                        upload.put("PASSWORD", pass);
                        upload.put("PAQUETE", dtdb.format(hoy.getTime()));
                        upload.put("MESA", MesaImpreso);

                        Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(for lineasdoc)");
                        if (!Bueno) break;

                        try {
                            respuesta = new JSONArray(respStr);

                            if (respuesta.length() > 0) {
                                respJSON = respuesta.getJSONObject(0);
                                correcto = respJSON.getString("CORRECTO");
                            } else {
                                correcto = "0";
                            }
                        } catch (Exception ex) {
                            Bueno = false;
                            publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            break;
                        }

                        if (!correcto.contentEquals("SI")) {
                            publishProgress("msg", "error lineasdoc:\n" + respJSON.getString("MOTIVO"));
                            Bueno = false;
                            break;
                        }
                    }

                    // One progress tick is published per uploaded document.
                    publishProgress("cont");
                    if (isCancelled()) {
                        break;
                    }
                }
                docs.close();
            }

            // Subir las fotos de los articulos
            if (QueSubo.contentEquals("TODO") || QueSubo.contentEquals("ARTICULOS")) {
                // Articles whose photo changed are sent with the photo column cast to text. The
                // credentials come from app rather than from the values passed to Inicializo.
                Cursor bajas = db.rawQuery("SELECT id_articulo,cast(foto as text) FROM Articulos WHERE fotomodi=1", null);
                TablaActual = "lin(baja grupos)";
                for (cont = 0; cont < bajas.getCount(); cont++) {
                    bajas.moveToPosition(cont);
                    upload = new JSONObject();
                    upload.put("IDBD", app.idbd); // Id base de datos
                    upload.put("ORDEN", "FOTO");
                    upload.put("EMPLEADO", app.getEmpleado());
                    upload.put("PASSWORD", app.getPass());
                    upload.put("IDART", (bajas.getInt(0)));
                    upload.put("FOTO", (bajas.getString(1)));

                    Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(baja grupos)");
                    if (!Bueno) break;

                    try {
                        respuesta = new JSONArray(respStr);

                        if (respuesta.length() > 0) {
                            respJSON = respuesta.getJSONObject(0);
                            correcto = respJSON.getString("CORRECTO");
                        } else {
                            correcto = "0";
                        }
                    } catch (Exception ex) {
                        Bueno = false;
                        publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        break;
                    }
                    // A reply other than SI neither stops this loop nor sets Bueno. The photo
                    // keeps fotomodi=1 for the next run, and progress still advances.
                    if (correcto.contentEquals("SI")) {
                        db.execSQL("update articulos set fotomodi=0 where id_Articulo=" + bajas.getString(0));
                    }
                    publishProgress("cont");
                    if (isCancelled()) {
                        break;
                    }
                }
                bajas.close();
            }


            // Subir los cobros y los pagos
            if (QueSubo.contentEquals("TODO") || QueSubo.contentEquals("PAGOS")) {
                // Modified payment records are read ordered by date and then id. Their id_doc_lib
                // values were already moved to the server's ids by the document renaming above.
                Cursor PagosDoc=db.rawQuery("select id_doc,id_clase_doc, id_ent_ori, id_ent_des, id_ent_age, fecha,fecha_doc,importe,importe_liberado,numero_doc,nota,iban,id_doc_lib from PagosDoc p  where modi is not null order by fecha,id_doc",null);
                TablaActual = "lin(for pagos)";
                for (cont = 0; cont < PagosDoc.getCount(); cont++) {
                    PagosDoc.moveToPosition(cont);
                    upload = new JSONObject();
                    upload.put("IDBD", app.idbd); // Id base de datos
                    upload.put("ORDEN", "PAGODOC");
                    upload.put("EMPLEADO", app.getEmpleado());
                    upload.put("PASSWORD", app.getPass());
                    upload.put("ID_DOC", PagosDoc.getInt(0));
                    upload.put("ID_CLASE_DOC", PagosDoc.getInt(1));
                    upload.put("ID_ENT_ORI", PagosDoc.getInt(2));
                    upload.put("ID_ENT_DES", PagosDoc.getInt(3));
                    // Null agent, dates and number are put as null, which drops those keys from
                    // the request.
                    if (PagosDoc.getType(4)==Cursor.FIELD_TYPE_NULL) upload.put("ID_ENT_AGE", null);
                      else upload.put("ID_ENT_AGE", PagosDoc.getInt(4));
                    upload.put("ID_DOC_LIB", PagosDoc.getInt(12));
                    if (PagosDoc.getType(5)==Cursor.FIELD_TYPE_NULL) upload.put("FECHA", null);
                    else upload.put("FECHA",PagosDoc.getString(5));
                    if (PagosDoc.getType(6)==Cursor.FIELD_TYPE_NULL) upload.put("FECHA_DOC", null);
                      else upload.put("FECHA_DOC",PagosDoc.getString(6));
                    upload.put("IMPORTE", PagosDoc.getString(7));
                    if (PagosDoc.getType(9)==Cursor.FIELD_TYPE_NULL) upload.put("NUMERO_DOC", null);
                       else upload.put("NUMERO_DOC",PagosDoc.getString(9));

                    Bueno = EnvioRecibo(servicioweb + "/upload.php", "lin(for pagos)");
                    if (!Bueno) break;

                    try {
                        respuesta = new JSONArray(respStr);

                        if (respuesta.length() > 0) {
                            respJSON = respuesta.getJSONObject(0);
                            correcto = respJSON.getString("CORRECTO");
                        } else {
                            correcto = "0";
                        }
                    } catch (Exception ex) {
                        Bueno = false;
                        publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        break;
                    }
                    if (correcto.contentEquals("SI")) {
                        // Only an accepted payment is deleted locally. A rejected one stays and
                        // the loop goes on with the next.
                        db.execSQL("delete from PagosDoc where id_doc=" + PagosDoc.getString(0));
                    }
                    publishProgress("cont");
                    if (isCancelled()) {
                        break;
                    }
                }
                PagosDoc.close();
            }
        } catch (Exception e) {
            Bueno=false;
            // Any exception not handled inside a loop, from SQLite, the JSON calls or a cursor,
            // ends the run with false. The message carries the TablaActual label of the section
            // that was running.
            publishProgress("msg",TablaActual+"\n"+e.getMessage());
        }
        return Bueno;
    }

    /**
     * Runs on the UI thread. "cont" advances the dialog by one. Any other tag takes its text from
     * valores[1], and known server error markers are turned into shorter messages.
     */
    protected void onProgressUpdate(String... valores) {
        if (!EnSilencio) {
            if (valores[0].contentEquals("cont")) {
                pDialog.setProgress(pDialog.getProgress() + 1);
            } else {
                // A reply that contains UNQ_T_DOCUMENTOS is reported as a document number that
                // already exists.
                if (valores[1].contains("UNQ_T_DOCUMENTOS"))
                    Mensaje(context, "Error Subiendo Cambios", "número de documento ya existe");
                else if (valores[1].contains("E_DOC_FECHA_NO_VALIDA")) {
                    int pos = valores[1].indexOf("E_DOC_FECHA_NO_VALIDA");
                    // Shows the text from 39 to 120 characters after the marker, with both ends
                    // clamped to the length. For example, a marker at position 10 in a
                    // 200-character text gives substring(49,130), and in a 40-character text it
                    // gives substring(40,40), which is empty.
                    Mensaje(context, "Error Subiendo Cambios", "Fecha factura no válida:" + valores[1].substring(Math.min(pos + 39, valores[1].length()), Math.min(pos + 120, valores[1].length())));
                }
                else
                    Mensaje(context, "Error Subiendo Cambios", valores[1]);
            }
        }
    }

    /**
     * AsyncTask calls this only when the task was not cancelled. It closes the database passed to
     * Inicializo, so the caller must not use that handle once it has executed the task.
     */
    protected void onPostExecute(Boolean result) {

        db.close();
        if (!EnSilencio) {
            pDialog.dismiss();
            // After a visible run it asks the application whether inventory lines remain and, if
            // so, warns that they are uploaded from the inventory screen.
            if (app.HayInventario(context) > 0) app.Mensaje(context, "AVISO", "Queda pendiente, comprueba si hay lineas de inventario. Los inventarios se suben al IytGes desde la pantalla de inventarios.");
        }
    }
}
