/*
 * Lets the user enter an employee number, password and two web service base URLs, checks them
 * against the service, and stores the reply in the local Config table. onCreate loads any existing
 * Config row into the fields and records in HayReg whether the database and that row exist. Accept
 * starts a ConsultarWeb task, which posts a JSON login on a worker thread, keeps the first reply
 * object in its fields, and reports errors through onProgressUpdate. onPostExecute then reads
 * those fields on the UI thread to show a refusal, save only the privileges, or save the full
 * configuration and close the screen.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityServicioWeb extends Activity{
    private SQLiteDatabase db;
    private MiAplicacion app;
    private Button btnServWeb_aceptar,btnServWeb_cancelar;
    private EditText etxtServWeb_empleado,etxtServWeb_password,etxtServWeb_web,etxtServWeb_web2;
    private RadioButton rbServWeb_1,rbServWeb_2;
    private ConsultarWeb consulta;
    /**
     * State of the local store, set in onCreate and used to choose between UPDATE and INSERT: 0
     * means no database, 1 means a database with no Config row, and 2 means a Config row exists.
     * An INSERT moves it from 1 to 2, so a second save updates instead.
     */
    private Integer HayReg;

    @Override
    protected void onDestroy()
    {
        // The handle opened in onCreate is kept for the saves done in onPostExecute, so it is
        // closed only when the activity is destroyed.
        if (db != null) db.close();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicio_web);
        app=(MiAplicacion)getApplicationContext();

        //-- Orientación según la configuración de la aplicación
        if (app.getEnHorizontal()==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        btnServWeb_aceptar  = (Button)findViewById(R.id.BtnServWeb_aceptar);
        btnServWeb_cancelar = (Button)findViewById(R.id.BtnServWeb_cancelar);
        etxtServWeb_empleado= (EditText)findViewById(R.id.EtxtServWeb_empleado);
        etxtServWeb_password= (EditText)findViewById(R.id.EtxtServWeb_password);
        etxtServWeb_web     = (EditText)findViewById(R.id.EtxtServWeb_web);
        etxtServWeb_web2    = (EditText)findViewById(R.id.EtxtServWeb_web2);
        rbServWeb_1         = (RadioButton)findViewById(R.id.RbServWeb_1);
        rbServWeb_2         = (RadioButton)findViewById(R.id.RbServWeb_2);

        // Stays 0 if BaseDatos returns null or throws, and later saves then skip both UPDATE and
        // INSERT.
        HayReg=0;
        try {
            db = app.BaseDatos(this);
            if (db != null) {
                HayReg=1;
                // Only the first row is read, because Config is handled as a single-row table.
                Cursor cur = db.rawQuery("SELECT empleado,pass,idemp,servicioweb,servicioweb2,webactiva FROM Config",null);
                if (cur.moveToFirst()) {
                    HayReg=2;
                    // Each column is checked for NULL first, so a NULL column leaves its field
                    // untouched.
                    if (cur.getType(0) != Cursor.FIELD_TYPE_NULL)
                        etxtServWeb_empleado.setText(cur.getString(0));
                    if (cur.getType(1) != Cursor.FIELD_TYPE_NULL)
                        etxtServWeb_password.setText(cur.getString(1));
                    if (cur.getType(3) != Cursor.FIELD_TYPE_NULL)
                        etxtServWeb_web.setText(cur.getString(3));
                    if (cur.getType(4) != Cursor.FIELD_TYPE_NULL)
                        etxtServWeb_web2.setText(cur.getString(4));
                    // webactiva marks the active URL: 2 checks the second radio button, and any
                    // other value or NULL checks the first. When a row exists, one of them always
                    // starts checked.
                    if (cur.getType(5) != Cursor.FIELD_TYPE_NULL)
                        if (cur.getInt(5)==2)
                            rbServWeb_2.setChecked(true);
                        else
                            rbServWeb_1.setChecked(true);
                    else rbServWeb_1.setChecked(true);
                }
            } else  app.Mensaje(this,"Error Acceso BD","No se puede acceder a la base de datos");
        } catch (Exception ex) {
            app.Mensaje(this,"Error Base de Datos:",ex.getMessage());
        }

        btnServWeb_cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btnServWeb_aceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    consulta= new ConsultarWeb();
                    // Parameters by position: 0 is the first URL, 1 the employee, 2 the password,
                    // 3 the second URL, 4 is "2" or "1" for the selected URL, 5 the database id
                    // and 6 the app version. doInBackground reads them by these indexes. The
                    // thread-pool executor runs the task without waiting behind other AsyncTasks.
                    consulta.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,etxtServWeb_web.getText().toString(),
                            etxtServWeb_empleado.getText().toString(),etxtServWeb_password.getText().toString(),
                            etxtServWeb_web2.getText().toString(),rbServWeb_2.isChecked() ? "2" : "1",
                            Integer.toString(app.idbd),app.version);
                } catch (Exception ex) {
                    app.Mensaje(ActivityServicioWeb.this,"Error al conectar",ex.getMessage());
                }
            }
        });
        rbServWeb_1.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                // Each button sets the other to the opposite state on click, which keeps the pair
                // exclusive.
                rbServWeb_2.setChecked(!rbServWeb_1.isChecked());
                //-- Código especial: rellena una configuración predefinida
                if (etxtServWeb_web2.getText().toString().contentEquals("4182")) {
                    etxtServWeb_web.setText("http://192.168.1.3:99/_swges");
                    etxtServWeb_web2.setText("http://203.0.113.18:99/_swges");
                    etxtServWeb_empleado.setText("1");
                    etxtServWeb_password.setText("1");
                }
            }
        });
        rbServWeb_2.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                // Mirror of the first button's listener.
                rbServWeb_1.setChecked(!rbServWeb_2.isChecked());
                //-- Código especial: rellena una configuración predefinida
                if (etxtServWeb_web2.getText().toString().contentEquals("4182")) {
                    etxtServWeb_web.setText("http://192.168.1.3:99/_swges");
                    etxtServWeb_web2.setText("http://203.0.113.18:99/_swges");
                    etxtServWeb_empleado.setText("1");
                    etxtServWeb_password.setText("1");
                }
            }
        });
    }

    /**
     * Runs one login exchange, and its fields carry the request and the parsed reply from
     * doInBackground to onPostExecute. correcto starts as ".", so it matches none of the reply
     * codes until a reply is parsed.
     */
    private class ConsultarWeb extends AsyncTask<String, String, Boolean> {

        protected HttpURLConnection conn;
        protected InputStream in;
        protected String correcto = ".",respStr;
        protected JSONObject upload,respJSON;
        protected JSONArray respuesta;

        /**
         * Sends upload as the request body and reads the whole response into respStr. If any step
         * fails, it publishes the exception message and returns false, leaving respStr empty.
         */
        private boolean EnvioRecibo(){
            try {
                respStr="";
                byte[] bytes = upload.toString().getBytes("ISO-8859-1");
                // Fixed-length streaming mode needs the exact body size, so the length is taken
                // from the encoded byte array.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.flush();
                out.close();
                //-- Recibo todo lo que me mande
                in = conn.getInputStream();
                // Reads in 16384-byte chunks until read returns -1, so a response of any size is
                // collected in full.
                int buff_size = 16384;
                ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
                byte[] data = new byte[buff_size];
                int len = 0;
                while ((len = in.read(data, 0, data.length)) != -1) {
                    arrayOut.write(data, 0, len);
                }
                arrayOut.flush();
                conn.disconnect();
                // Converted with the platform default charset.
                respStr = arrayOut.toString();
                return true;
            } catch (Exception ex) {
                publishProgress("Error:\n" + ex.getMessage());
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(String... params)  {
            Boolean continuar=true;
            MiAplicacion app=(MiAplicacion)getApplicationContext();

            try {
                URL url=null;
                // params[4] is the "2" or "1" chosen in the click handler. "2" posts to the second
                // URL and anything else to the first, and both get "/conexion.php" appended.
                if (params[4]=="2") url = new URL(params[3] + "/conexion.php");
                else url = new URL(params[0] + "/conexion.php");
                conn = (HttpURLConnection) url.openConnection();
                // Gives up after 5000 ms if the server cannot be reached. This limits only the
                // connection step.
                conn.setConnectTimeout(5000);
                conn.setDoOutput(true);

                // All values are sent as strings, e.g. IDBD "3" and EMPLEADO "1".
                upload = new JSONObject();
                upload.put("IDBD", params[5]);
                upload.put("VERSION", params[6]);
                upload.put("EMPLEADO", params[1]);
                upload.put("PASSWORD", params[2]);

                //-- Se envía todo y recibo lo que sea
                continuar = EnvioRecibo();

                try {
                    // The reply must be a JSON array, and only its first object is used. An empty
                    // array sets correcto to "0", which onPostExecute reports as no response.
                    respuesta = new JSONArray(respStr);
                    if (respuesta.length()>0) {
                        respJSON = respuesta.getJSONObject(0);
                        // A missing CORRECTO key throws here and is reported as an unreadable
                        // reply, together with the raw text.
                        correcto = respJSON.getString("CORRECTO");
                    } else correcto="0";
                } catch (Exception ex) {
                    continuar=false;
                    publishProgress("Respuesta del Servicio Web no se entiende:\n" + respStr);
                }
            } catch (Exception ex)  {
                continuar=false;
                publishProgress(ex.getMessage());
            }
            return continuar;
        }

        @Override
        protected void onProgressUpdate(String... valores) {
            MiAplicacion app=(MiAplicacion)getApplicationContext();
            app.Mensaje(ActivityServicioWeb.this,"Error doInBackground", valores[0]);
        }

        @Override
        protected void onPostExecute(Boolean continuar) {
            MiAplicacion app=(MiAplicacion)getApplicationContext();
            // A false result means the error was already shown during the task, so nothing more is
            // done.
            if (continuar) {
                try {
                    if (correcto.contentEquals("0"))
                        app.Mensaje(ActivityServicioWeb.this,"Respuesta servicio web","no hay respuesta del servicio");
                    else if (correcto.contentEquals("NO"))
                        app.Mensaje(ActivityServicioWeb.this,"Respuesta servicio web",respJSON.getString("MOTIVO"));
                    else if (respJSON.getString("PRIVILEGIOS").length()==0 || !respJSON.getString("PRIVILEGIOS").substring(0,1).contentEquals("S")){
                        app.Mensaje(ActivityServicioWeb.this,"Respuesta servicio web","El empleado no tiene permiso para acceder a datos");

                        //-- Grabo solo los privilegios
                        Object[] args;
                        args = new Object[1];
                        args[0] = respJSON.getString("PRIVILEGIOS");
                        // Only the privileges column is written. With HayReg at 0 nothing is
                        // stored, but the application still receives the new privileges.
                        if (HayReg==2)
                            db.execSQL("UPDATE Config SET privilegios=?", args);
                        else if (HayReg==1) {
                            db.execSQL("INSERT INTO Config (privilegios) VALUES (?)", args);
                            HayReg=2;
                        }

                        //-- Actualizo el privilegio del programa
                        app.setPrivilegios(respJSON.getString("PRIVILEGIOS"));
                    } else {
                        // Reached only when the privileges start with "S". A CORRECTO other than
                        // "SI" ends here with no message.
                        if (correcto.contentEquals("SI")) {
                            //-- Grabo la configuración recibida
                            int webactiva = 1;
                            if (rbServWeb_2.isChecked()) webactiva =2;
                            // Thirty values in the order of the UPDATE placeholders. The INSERT
                            // lists 32 columns but fills online with 0 and filtrogrupo with -1 as
                            // literals, so both statements take the same 30 arguments. A
                            // non-numeric employee field or a missing reply key throws here, so
                            // nothing is saved and the screen stays open with an error message.
                            Object[] args = {
                                    Integer.parseInt(etxtServWeb_empleado.getText().toString()),
                                    etxtServWeb_password.getText().toString(),
                                    Integer.parseInt(respJSON.getString("IDEMP")),
                                    respJSON.getString("PRIVILEGIOS"),
                                    etxtServWeb_web.getText().toString(),
                                    etxtServWeb_web2.getText().toString(),
                                    webactiva,
                                    Integer.parseInt(respJSON.getString("IDEMPRE")),
                                    respJSON.getString("EMPRESA"),
                                    respJSON.getString("NOMBRE_COMERCIAL"),
                                    respJSON.getString("CIF"),
                                    respJSON.getString("DOMICILIO"),
                                    respJSON.getString("POBLACION"),
                                    respJSON.getString("COD_POSTAL"),
                                    respJSON.getString("PROVINCIA"),
                                    respJSON.getString("TELEFONO"),
                                    respJSON.getString("MAIL"),
                                    respJSON.getInt("DECARTIVA"),
                                    respJSON.getInt("DECART"),
                                    respJSON.getInt("DECCANT"),
                                    respJSON.getInt("DECPOR"),
                                    respJSON.getInt("REDONDEO"),
                                    respJSON.getDouble("CIFRA_REDONDEO"),
                                    respJSON.getInt("TIPO_REDONDEO"),
                                    respJSON.getInt("SOBRE_REDONDEO"),
                                    respJSON.getInt("VER_TARIFA_COMO_DTO"),
                                    respJSON.getInt("VER_OFERTAS_COMO_DTO"),
                                    respJSON.getInt("VER_COND_ESP_COMO_DTO"),
                                    respJSON.getDouble("IVA_ARTICULOS"),
                                    respJSON.getInt("VENTASIVAINC")};

                            // The UPDATE has no WHERE clause, so it rewrites every Config row.
                            if (HayReg == 2)
                                //-- a)Config ya definida
                                db.execSQL("UPDATE Config SET empleado=?,pass=?,idemp=?,privilegios=?,servicioweb=?,servicioweb2=?,webactiva=?,idempre=?,empresa=?,nombre_comercial=?,cif=?,domicilio=?,poblacion=?,cod_postal=?,provincia=?, telefono=?,email=?,decartiva=?,decart=?,deccant=?,decpor=?,redondeo=?,cifra_redondeo=?,tipo_redondeo=?,sobre_redondeo=?,ver_tarifa_como_dto=?,ver_ofertas_como_dto=?,ver_cond_esp_como_dto=?,iva_art=?,ventasivainc=?", args);
                            else if (HayReg == 1)
                                //-- b)Config sin definir, pero hay BD
                                db.execSQL("INSERT INTO Config (empleado,pass,idemp,privilegios,servicioweb,servicioweb2,webactiva,idempre,empresa,nombre_comercial,cif,domicilio,poblacion,cod_postal,provincia, telefono,email,decartiva,decart,deccant,decpor,redondeo,cifra_redondeo,tipo_redondeo,sobre_redondeo,online,filtrogrupo,ver_tarifa_como_dto,ver_ofertas_como_dto,ver_cond_esp_como_dto,iva_art,ventasivainc) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,-1,?,?,?,?,?)", args);

                            //-- Cargo las propiedades de la aplicación con todos estos nuevos datos
                            app.CargarProperties(ActivityServicioWeb.this);
                            // Reached even when HayReg is 0 and nothing was stored.
                            finish();
                        }
                    }
                } catch (Exception ex) {
                    // Shows reply errors such as a missing key or an unparsable number.
                    app.Mensaje(ActivityServicioWeb.this,"Error onPostExecute",ex.getMessage());
                }
            }
        }
    }
}
