/*
 * Builds the options screen, where each table row either opens a dialog that writes one setting
 * into the local SQLite Config or ConfigExt table, or starts a background transfer with the web
 * service. Refrescar runs on every start and reloads the stored settings into the widgets and into
 * the shared MiAplicacion object. The download rows refuse to run while HayPendiente reports local
 * changes, so pending edits have to be uploaded first. WebDownload posts JSON requests section by
 * section, replaces or patches the matching tables, and reports to the UI thread through tagged
 * progress messages.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All listeners below run on the UI thread. Each one opens its own database handle through
 * app.BaseDatos and closes it when done, so no handle is kept between clicks. Background work is
 * left to the nested AsyncTask classes.
 */
public class ActivityOpciones extends Activity {

    private TableRow trOpciones_web;
    private TableRow trOpciones_fotoart;
    private TableRow trSinsombra;
    private TextView lblFotoart;
    private TextView lblImpre;
    private TableRow trOpciones_upload;
    private TableRow trOpciones_downclientes;
    private TableRow trOpciones_downgrupos;
    private TableRow trOpciones_downartis;
    private TableRow trOpciones_downtodo;
    private TableRow trOpciones_downprov;
    private TableRow trOpciones_downcambios;
    private TextView lblOpciones_upload;
    private TextView lblOpciones_version;
    /**
     * Application object shared with the other screens. It carries the orientation, printer,
     * emulation, mode (subapp), credentials and base URLs read here, and it hands out database
     * handles through BaseDatos.
     */
    private MiAplicacion app;
    private RadioButton rbtVert;
    private RadioButton rbtHorz;
    private TableRow trImpre;
    /**
     * Reflects ConfigExt.pdfsinsombra and is checked when the stored value is 1. The value is
     * never written from the checkbox itself; clicking its row stores the opposite of the current
     * check state and then refreshes.
     */
    private CheckBox cbSinsombra;
    private TableRow trLiblic;
    private TableRow trTapaExtra;
    private TableRow trTicket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opciones);

        // The cast only works when the manifest declares MiAplicacion as the application class;
        // otherwise it throws ClassCastException before any view is bound.
        app=(MiAplicacion) getApplicationContext();

        // The orientation is applied from the value already held in app, before Refrescar reloads
        // it from Config in onStart. A value of 0 means portrait and any other value means
        // landscape.
        if (app.getEnHorizontal()==0){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        cbSinsombra=(CheckBox) findViewById(R.id.cbOpciones_sinsombra);
        trOpciones_web=(TableRow) findViewById(R.id.TrOpciones_web);
        trOpciones_fotoart=(TableRow) findViewById(R.id.TrOpciones_fotoart);
        trImpre=(TableRow) findViewById(R.id.TrOpciones_impre);
        trSinsombra=(TableRow) findViewById(R.id.TrOpciones_sinsombra);
        trOpciones_upload=(TableRow) findViewById(R.id.TrOpciones_upload);
        trOpciones_downcambios=(TableRow) findViewById(R.id.TrOpciones_downcambios);
        trOpciones_downtodo=(TableRow) findViewById(R.id.TrOpciones_downtodo);
        trOpciones_downartis=(TableRow) findViewById(R.id.TrOpciones_downartis);
        trOpciones_downclientes=(TableRow) findViewById(R.id.TrOpciones_downclientes);
        trOpciones_downgrupos=(TableRow) findViewById(R.id.TrOpciones_downgrupos);
        trOpciones_downprov=(TableRow) findViewById(R.id.TrOpciones_downprov);
        trTapaExtra=(TableRow) findViewById(R.id.TrOpciones_tapaextra);
        trTicket=(TableRow) findViewById(R.id.TrOpciones_ticket);
        trLiblic=(TableRow) findViewById(R.id.TrOpciones_liblic);

        lblOpciones_upload=(TextView) findViewById(R.id.LblOpciones_upload);
        lblOpciones_version=(TextView) findViewById(R.id.LblOpciones_version);
        lblFotoart=(TextView) findViewById(R.id.LblOpciones_fotoart);
        lblImpre=(TextView) findViewById(R.id.LblOpciones_impre);
        rbtVert=(RadioButton) findViewById(R.id.RbtOpciones_vert);
        rbtHorz=(RadioButton) findViewById(R.id.RbtOpciones_horz);

        // The licence row sends a release order for this device to adminpass.php under the
        // getTaquilla() base address instead of the regular web service URL. What happens when the
        // server answers is handled in WebLicencia.onPostExecute.
        trLiblic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebLicencia webLicencia = new WebLicencia();
                    JSONObject dato=new JSONObject();
                    // The body holds the order LIMPIAR1MAC, the LIC field taken from app.getCif(),
                    // and IMAC from app.getImacDispo(). The same identifier is later written back
                    // into Config by onPostExecute.
                    dato.put("ORDEN","LIMPIAR1MAC");
                    dato.put("LIC",app.getCif());
                    dato.put("IMAC",app.getImacDispo());
                    webLicencia.setDato(dato);
                    webLicencia.Retardo=0L;
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting in the default serial queue behind a long download or upload.
                    webLicencia.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getTaquilla() + "/adminpass.php");
                }catch(Exception ex){
                    // JSONObject.put can throw JSONException, and task setup can also fail. In
                    // either case an error dialog is shown and no request is sent.
                    app.Mensaje(ActivityOpciones.this, "ERROR Lic:", ex.getMessage());
                }
            }
        });
        // Lets the user set the price of an extra tapa. Refrescar hides this row unless app.subapp
        // is 1, so the option is only reachable in that mode.
        trTapaExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DiagNumero diagNum=new DiagNumero(ActivityOpciones.this);
                diagNum.setNegativo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diagNum.dismiss();
                    }
                });
                diagNum.setPositivo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // GuardarLinea(false) is called before Valor is read, so the value
                        // concatenated into the UPDATE is the one the dialog has just taken in. If
                        // Valor is null, toString throws and the catch shows the error without
                        // touching the table.
                        diagNum.GuardarLinea(false);
                        try{
                            SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                            db.execSQL("update Config set tapaextra=" + diagNum.Valor.toString());
                            db.close();

                            // The in-memory copy is changed only after execSQL succeeds, so
                            // app.tapaextra and Config.tapaextra stay equal. On failure the old
                            // value is kept in both.
                            app.tapaextra=diagNum.Valor;
                        }catch(Exception ex) {
                            app.Mensaje(ActivityOpciones.this,"error",ex.getMessage());
                        }
                        // The dialog is dismissed on both success and failure; errors are reported
                        // through the separate app.Mensaje dialog.
                        diagNum.dismiss();
                    }
                });
                diagNum.show("Precio tapa extra");
            }
        });
        // The label shows app.version. A long press on it is the hidden entry to switching between
        // the two application modes.
        lblOpciones_version.setText(app.version);
        // Flow: password dialog, then ValidoPass, then a yes/no Dialogo, then a flip of
        // app.subapp, then SalvarProperties. Each dialog dismisses itself before the next one
        // opens.
        lblOpciones_version.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    final DiagPassword pass = new DiagPassword(ActivityOpciones.this);
                    pass.setNegativo(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pass.dismiss();
                        }
                    });
                    pass.setPositivo(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A wrong password leaves the password dialog open and shows a
                            // warning, so the user can retry without long-pressing again.
                            if (pass.ValidoPass()) {
                                pass.dismiss();

                                final Dialogo dialogo = new Dialogo(ActivityOpciones.this);
                                // subapp 1 is presented as MODO CAMARERO and offers a switch to
                                // gestión. Any other value is presented as MODO GESTIÓN and offers
                                // a switch to camarero.
                                if (app.subapp==1){
                                    dialogo.setTitulo("MODO CAMARERO");
                                    dialogo.setMensaje("¿Desea cambiar a gestión?");
                                }else {
                                    dialogo.setTitulo("MODO GESTIÓN");
                                    dialogo.setMensaje("¿Desea cambiar a camarero?");
                                }

                                dialogo.setNegativo("No", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogo.dismiss();
                                    }
                                });
                                dialogo.setPositivo("Si", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogo.dismiss();

                                        // The flip maps 1 to 0 and every other value to 1. For
                                        // example, a stored 2 would also become 1.
                                        if (app.subapp==1){
                                            app.subapp=0;
                                        }else {
                                            app.subapp=1;
                                        }
                                        // The new mode is persisted through SalvarProperties, but
                                        // Refrescar is not called here. The rows hidden for the
                                        // previous mode stay hidden until the activity starts
                                        // again, and Refrescar only hides rows and never shows
                                        // them back.
                                        app.SalvarProperties(ActivityOpciones.this);
                                    }
                                });
                                dialogo.show();
                            } else {
                                app.Mensaje(ActivityOpciones.this, "AVISO", "password incorrecto ");
                            }
                        }
                    });
                    pass.show();
                } catch (Exception ex) {
                    app.Mensaje(ActivityOpciones.this, "PassEntrada", ex.getMessage());
                }
                // Returning false leaves the long press unconsumed, so the view's normal handling
                // still continues after the dialogs are opened.
                return false;
            }
        });
        // Opens the web service settings screen. When the user returns, onStart runs Refrescar
        // again, so any change in the pending count is shown.
        trOpciones_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(ActivityOpciones.this,ActivityServicioWeb.class);
                startActivity(i);
            }
        });
        trTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(ActivityOpciones.this,ActivityTicket.class);
                startActivity(i);
            }
        });
        // Both radio listeners decide from rbtVert.isChecked() alone. The stored orientation
        // therefore follows the vertical button's state, whichever of the two buttons was clicked.
        rbtVert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                if (rbtVert.isChecked()){
                    // Config.orientacion and app.setEnHorizontal are written together, so the
                    // value Refrescar reads back on the next start matches what is applied now.
                    db.execSQL("UPDATE Config SET orientacion=0");
                    app.setEnHorizontal(0);
                }else{
                    db.execSQL("UPDATE Config SET orientacion=1");
                    app.setEnHorizontal(1);
                }
                db.close();
                // Changing the requested orientation can rotate the screen and recreate the
                // activity. onCreate then applies the same value again from app, and onStart
                // refreshes the widgets.
                if (app.getEnHorizontal()==0){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
        // Same logic as the vertical listener, also keyed on rbtVert.isChecked(). Clicking Horz
        // stores 1 only when Vert is no longer checked at that point.
        rbtHorz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                if (rbtVert.isChecked()){
                    db.execSQL("UPDATE Config SET orientacion=0");
                    app.setEnHorizontal(0);
                }else{
                    db.execSQL("UPDATE Config SET orientacion=1");
                    app.setEnHorizontal(1);
                }
                db.close();
                if (app.getEnHorizontal()==0){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
        // Edits Config.fotoart, the number shown as the total photo size for the article search.
        // The dialog opens with the current value from app.getFotoart().
        trOpciones_fotoart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DiagNumero diagNum=new DiagNumero(ActivityOpciones.this);
                diagNum.edtNum.setText(app.getFotoart().toString());
                diagNum.setNegativo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diagNum.dismiss();
                    }
                });
                diagNum.setPositivo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // GuardarLinea(true) is followed by a read of Numero, unlike the tapa
                        // extra dialog, which uses GuardarLinea(false) and Valor. The number is
                        // concatenated straight into the UPDATE.
                        diagNum.GuardarLinea(true);
                        try{
                            SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                            db.execSQL("UPDATE Config SET fotoart=" + diagNum.Numero.toString());
                            db.close();
                            // app.setFotoart is not called here. Refrescar reloads fotoart from
                            // Config and pushes it into app and the label, so both take the saved
                            // number. It runs only when the update did not throw.
                            Refrescar();
                        }catch(Exception ex) {
                            app.Mensaje(ActivityOpciones.this,"error",ex.getMessage());
                        }
                        diagNum.dismiss();
                    }
                });
                diagNum.show("Tamaño total fotos");
            }
        });
        // Opens two dialogs at once: a DiagCadena for the printer name, then an AlertDialog with
        // the emulation list. The list is shown last, so it sits above the name dialog and is
        // answered first. Each dialog saves its own column independently.
        trImpre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DiagCadena diagcad=new DiagCadena(ActivityOpciones.this);
                diagcad.Titulo.setText("NOMBRE IMPRESORA");
                diagcad.cadena.setText("nombre");
                // The edit field is preloaded with app.impresora, which Refrescar filled from
                // Config.impresora. That value is an empty string when Config has no row.
                diagcad.edtCadena.setText(app.impresora);
                diagcad.setNegativo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diagcad.dismiss();
                        Refrescar();
                    }
                });
                diagcad.setPositivo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                            // The printer name is free text, so it is passed as a bound parameter
                            // rather than concatenated. Quotes in the name therefore cannot break
                            // the statement.
                            db.execSQL("UPDATE Config SET impresora=?", new Object[]{diagcad.edtCadena.getText().toString()});
                            db.close();
                        }catch(Exception ex) {
                            app.Mensaje(ActivityOpciones.this,"error",ex.getMessage());
                        }
                        diagcad.dismiss();
                        Refrescar();
                    }
                });
                diagcad.show();
                // The index of each item is the value stored in Config.emulacion: choosing
                // 2.ESC-POS stores 2. The leading digit in each label repeats that index.
                String[] item = new String[3];
                item[0] = "0.SIN EMULACION";
                item[1] = "1.CPCL";
                item[2] = "2.ESC-POS";

                AlertDialog.Builder Dialogo = new AlertDialog.Builder(ActivityOpciones.this);
                LayoutInflater inflater = LayoutInflater.from(Dialogo.getContext());
                View view = inflater.inflate(R.layout.dialog_tit, null);
                TextView Titulo= (TextView) view.findViewById(R.id.DialogTit);
                Titulo.setText("EMULACION IMPRESION");
                Dialogo.setCustomTitle(view);
                // app.emulacion preselects the matching item; a value outside 0 to 2 leaves none
                // marked. The id passed to the listener is the clicked index, which is written as
                // is.
                Dialogo.setSingleChoiceItems(item, app.emulacion, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogo, int id) {
                        SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                        db.execSQL("UPDATE Config SET emulacion="+Integer.toString(id));
                        db.close();
                        dialogo.dismiss();
                        Refrescar();
                    }
                });
                // With setCancelable(false) the back key and outside touches do not close the
                // list. It closes only when an item is chosen, and that choice is always saved.
                Dialogo.setCancelable(false);
                Dialogo.show();
            }
        });
        // Toggles the stored flag based on the current check state: a checked box (stored 1)
        // writes 0, and an unchecked box writes 1. Refrescar then reads ConfigExt back and sets
        // the box, so a click turns a stored 1 into an unchecked box.
        trSinsombra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                if (cbSinsombra.isChecked()){
                    db.execSQL("UPDATE ConfigExt SET pdfsinsombra=0");
                }else{
                    db.execSQL("UPDATE ConfigExt SET pdfsinsombra=1");
                }
                db.close();
                Refrescar();
            }
        });

        trOpciones_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUpload2 webUpload = new WebUpload2();
                webUpload.Inicializo("TODO", ActivityOpciones.this, app.BaseDatos(ActivityOpciones.this),
                        app.getServicioweb(), Integer.valueOf(app.getEmpleado()), app.getPass(), app.HayPendiente(ActivityOpciones.this), false);
                webUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        trOpciones_downcambios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard on every download row: if HayPendiente reports any pending change,
                // the download is refused with a warning, so server data never overwrites local
                // edits that have not been uploaded.
                if (app.HayPendiente(ActivityOpciones.this)>0){
                    app.Mensaje(ActivityOpciones.this,"Advertencia","No se puede descargar datos, primero se debe subir los cambios pendientes");
                }else{
                    WebDownload webDownload =new WebDownload();
                    // CAMBIOS is the incremental mode. WebDownload reads Config.modi, sends it as
                    // MODI, and patches rows by key instead of wiping whole tables.
                    webDownload.Inicializo("CAMBIOS");
                    webDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        trOpciones_downclientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.HayPendiente(ActivityOpciones.this)>0){
                    app.Mensaje(ActivityOpciones.this,"Advertencia","No se puede descargar datos, primero se debe subir los cambios pendientes");
                }else{
                    WebDownload webDownload =new WebDownload();
                    // CLIENTES runs only the client section of WebDownload: Clientes,
                    // Entidades_grupos, Ultimopvp and client debts.
                    webDownload.Inicializo("CLIENTES");
                    webDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        trOpciones_downgrupos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.HayPendiente(ActivityOpciones.this)>0){
                    app.Mensaje(ActivityOpciones.this,"Advertencia","No se puede descargar datos, primero se debe subir los cambios pendientes");
                }else{
                    WebDownload webDownload =new WebDownload();
                    // GRUPOS runs both the group section and the document counters section of
                    // WebDownload.
                    webDownload.Inicializo("GRUPOS");
                    webDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        trOpciones_downartis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.HayPendiente(ActivityOpciones.this)>0){
                    app.Mensaje(ActivityOpciones.this,"Advertencia","No se puede descargar datos, primero se debe subir los cambios pendientes");
                }else{
                    WebDownload webDownload =new WebDownload();
                    // ARTICULOS runs only the article section: articles, varieties, tariffs,
                    // conditions, offers, article groups and Iva_recargo.
                    webDownload.Inicializo("ARTICULOS");
                    webDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        trOpciones_downtodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.HayPendiente(ActivityOpciones.this)>0){
                app.Mensaje(ActivityOpciones.this,"Advertencia","No se puede descargar datos, primero se debe subir los cambios pendientes");
                }else{
                final Dialogo dialogo=new Dialogo(ActivityOpciones.this);
                    dialogo.setTitulo("¿Desea Descargar la base completa?");
                    dialogo.setMensaje("Se borrará la base actual, si no hay conexión con el servidor quedará vacía");
                    dialogo.setPositivo("Si", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                File archivo;
                                SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                                // The column order of this SELECT is the same as the placeholder
                                // order of the UPDATE further down, because the values are copied
                                // across by index.
                                Cursor c = db.rawQuery("SELECT cuefuente,cuesize,cuenegro,cuenumcol," +
                                        "cueudesnumlin,cuedatosext,cueudescol ,cueudesdec," +
                                        "cuebrutocol,cuebrutodec,cuedtocol,cuedtodec," +
                                        "cuenetocol,cuenetodec,cueimpcol,cueiva ," +
                                        "ticnumcol,juegoascii,impNomComer,impRaz," +
                                        " impCid,impDom,impPob,impPro," +
                                        "impTlf,impEma,logotic,nombre_comercial,domicilio,poblacion,cod_postal," +
                                        "provincia,telefono,email,auxblob FROM Config", null);
                                // The result of moveToFirst is not checked. With an empty Config
                                // table the first getInt throws, the catch reports "Error descarga
                                // datos", and the database file is left untouched.
                                c.moveToFirst();
                                // Slot layout: indices 0 to 25 are integers, 26 is the logotic
                                // blob, 27 to 33 are the seven text columns from nombre_comercial
                                // to email, and 34 is the auxblob blob.
                                Object[] arg=new Object[35];
                                arg[0]=c.getInt(0);arg[1]=c.getInt(1);arg[2]=c.getInt(2);arg[3]=c.getInt(3);
                                arg[4]=c.getInt(4);arg[5]=c.getInt(5);arg[6]=c.getInt(6);arg[7]=c.getInt(7);
                                arg[8]=c.getInt(8);arg[9]=c.getInt(9);arg[10]=c.getInt(10);arg[11]=c.getInt(11);
                                arg[12]=c.getInt(12);arg[13]=c.getInt(13);arg[14]=c.getInt(14);arg[15]=c.getInt(15);
                                arg[16]=c.getInt(16);arg[17]=c.getInt(17);arg[18]=c.getInt(18);arg[19]=c.getInt(19);
                                arg[20]=c.getInt(20);arg[21]=c.getInt(21);arg[22]=c.getInt(22);arg[23]=c.getInt(23);
                                arg[24]=c.getInt(24);arg[25]=c.getInt(25);arg[26]=c.getBlob(26);
                                for (int i=27;i<34;i++) arg[i]=c.getString(i);
                                arg[34]=c.getBlob(34);
                                // The handle is closed after the values are copied and before the
                                // file is removed, so the deletion does not happen while this code
                                // still holds the database open.
                                db.close();
                                // The file name depends on app.idbd: 0 uses DBGesMovil.s3db, and
                                // for example idbd 2 uses DBGesMovil2.s3db. Only the file of the
                                // current database is deleted.
                                if (app.idbd==0){
                                    archivo = getDatabasePath("DBGesMovil.s3db");
                                }else{
                                    archivo = getDatabasePath("DBGesMovil" +Integer.toString(app.idbd) + ".s3db");
                                }
                                // File.delete returns false when nothing was removed. In that case
                                // only an error dialog is shown and no download starts, so the
                                // existing data stays.
                                if (archivo.delete()){
                                    db=app.BaseDatos(ActivityOpciones.this);
                                    // A Config row with idemp 1 is inserted first, because the
                                    // UPDATE that follows has no WHERE clause and must land on
                                    // exactly this single row.
                                    db.execSQL("insert into Config (idemp) values (1)");
                                    // SalvarProperties runs between creating the row and restoring
                                    // the saved columns. The restore that follows only sets the
                                    // listed columns, so other Config columns keep whatever the
                                    // new row has.
                                    app.SalvarProperties(ActivityOpciones.this);

                                    db.execSQL("UPDATE Config SET cuefuente=?,cuesize=?,cuenegro=?,cuenumcol=?," +
                                            "cueudesnumlin=?,cuedatosext=?,cueudescol=?,cueudesdec=?," +
                                            "cuebrutocol=?,cuebrutodec=?,cuedtocol=?,cuedtodec=?," +
                                            "cuenetocol=?,cuenetodec=?,cueimpcol=?,cueiva=?," +
                                            "ticnumcol=?,juegoascii=?,impNomComer=?,impRaz=?," +
                                            "impCid=?,impDom=?,impPob=?,impPro=?," +
                                            "impTlf=?,impEma=?,logotic=?,nombre_comercial=?,domicilio=?,poblacion=?," +
                                            "cod_postal=?,provincia=?,telefono=?,email=?,auxblob=?", arg);

                                    WebDownload webDownload =new WebDownload();
                                    webDownload.Inicializo("TODO");
                                    webDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }else{
                                    app.Mensaje(ActivityOpciones.this,"Error descarga","No se ha podido borrar la Base de Datos");
                                }
                            }catch (Exception ex){
                                app.Mensaje(ActivityOpciones.this,"Error descarga datos",ex.getMessage());
                            }
                            // The confirmation dialog closes on every path, including a failed
                            // delete or an exception. The download, if started, continues in the
                            // background with its own progress dialog.
                            dialogo.dismiss();
                        }
                    });
                    dialogo.setNegativo("No", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogo.dismiss();
                        }
                    });
                    dialogo.show();
                }
            }
        });
        trOpciones_downprov .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.HayPendiente(ActivityOpciones.this)>0){
                    app.Mensaje(ActivityOpciones.this,"Advertencia","No se puede descargar datos, primero se debe subir los cambios pendientes");
                }else{
                WebDownload webDownload =new WebDownload();
                webDownload.Inicializo("PROVEEDORES");
                webDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Refrescar runs on every start, so the screen also refreshes after returning from
     * ActivityServicioWeb or ActivityTicket and after a rotation recreates the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Refrescar();
    }

    /**
     * Reloads settings from Config and ConfigExt, copies fotoart, orientation, printer and
     * emulation into app, updates the labels and the radio and check widgets, and hides rows
     * according to app.subapp.
     */
    private void Refrescar() {
        // These locals default to 0, which is also the value used when Config has no row or the
        // column is NULL.
        int fotoart=0,setEnHorizontal=0;

        SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
        Cursor c = db.rawQuery("SELECT fotoart,orientacion,impresora,emulacion FROM Config", null);
        if (c.moveToFirst()){
            // A NULL column is turned into 0 explicitly instead of relying on what getInt returns
            // for NULL.
            if(c.getType(0)==Cursor.FIELD_TYPE_NULL)
                fotoart=0;
            else
                fotoart=c.getInt(0);
            if(c.getType(1)==Cursor.FIELD_TYPE_NULL)
                setEnHorizontal=0;
            else
                setEnHorizontal=c.getInt(1);
            app.impresora=c.getString(2);
            app.emulacion=c.getInt(3);
        }else{
            app.impresora="";
            app.emulacion=0;
        }
        app.setFotoart(fotoart);
        // Example: a stored fotoart of 300 gives the label "Mostrar foto bus.art tamaño tot.fotos:
        // 300".
        lblFotoart.setText("Mostrar foto bus.art tamaño tot.fotos: " + Integer.toString(fotoart));
        lblImpre.setText("Impresora: "+ app.impresora +" Emulacion: "+Integer.toString(app.emulacion));
        app.setEnHorizontal(setEnHorizontal);
        // Only the matching button is set checked; this method never unchecks the other one
        // directly.
        if (app.getEnHorizontal()==0){
            rbtVert.setChecked(true);
        }else{
            rbtHorz.setChecked(true);
        }
        c.close();

        // With no ConfigExt row the checkbox keeps its current state. A stored value of 1 checks
        // it and any other value clears it.
        c = db.rawQuery("SELECT pdfsinsombra FROM ConfigExt", null);
        if (c.moveToFirst()){
            if (c.getInt(0)==1){
                cbSinsombra.setChecked(true);
            }else{
                cbSinsombra.setChecked(false);
            }
        }

        db.close();

        // HayPendiente is queried after the database handle is closed. For example, three pending
        // changes show "Subir Cambios Pendientes (3)".
        lblOpciones_upload.setText("Subir Cambios Pendientes ("+app.HayPendiente(ActivityOpciones.this).toString()+")");
        // In subapp 1 the client and supplier download rows are hidden; otherwise the tapa extra
        // row is hidden. Rows are only set to GONE here and never made visible again.
        if (app.subapp==1){
            trOpciones_downclientes.setVisibility(View.GONE);
            trOpciones_downprov .setVisibility(View.GONE);
        }else{
            trTapaExtra.setVisibility(View.GONE);
        }
    }

    /**
     * Upload task that keeps the base behaviour of WebUpload and only adds a call to Refrescar
     * after it finishes, so the pending-count label is updated.
     */
    private class WebUpload2 extends WebUpload  {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(final Boolean correcto) {
            super.onPostExecute(correcto);

            // onPostExecute runs on the UI thread, which is why Refrescar can touch the views
            // directly here.
            Refrescar();
        }
    }
    /**
     * Sends the licence release request. onPostExecute decides, from the answer stored by
     * WebConexion, whether to rewrite the device identifier and leave the app.
     */
    private class WebLicencia extends WebConexion  {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(final Boolean correcto) {
            super.onPostExecute(correcto);

            // this.correcto is the String field inherited from WebConexion; the Boolean parameter
            // of the same name hides it. Only an answer of exactly "SI" triggers the update.
            if (this.correcto.contentEquals("SI")) {
                SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
                try {
                    // Config.imac is rewritten as a fixed prefix followed by the device
                    // identifier, and CargarProperties then reloads app from the database so the
                    // new value is in memory before leaving.
                    db.execSQL("update config set imac=?",new Object[]{"XXXX000000" + app.getImacDispo()});
                    app.CargarProperties(ActivityOpciones.this);
                    // The activity finishes and a HOME intent is started with
                    // FLAG_ACTIVITY_NEW_TASK, so the user lands on the launcher instead of an
                    // earlier screen of this app.
                    finish();
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }catch(Exception ex){
                    app.Mensaje(ActivityOpciones.this, "Error", ex.getMessage());
                }
            }
        }
    }
    /**
     * Download task driven by objeto, which Inicializo sets before execute. The Integer parameters
     * are ignored. As with any AsyncTask, an instance can be executed only once, so every click
     * creates a new one.
     */
    private class WebDownload extends AsyncTask<Integer, String, Boolean> {
        /**
         * Progress dialog owned by onProgressUpdate on the UI thread. Each new stage dismisses the
         * previous dialog before creating its own.
         */
        private ProgressDialog pDialog = null;
        private String objeto;
        /**
         * CORRECTO value of the most recent response that was parsed. It starts as "." and is
         * shared by all sections, so a section whose response fails to parse still sees the
         * previous section's value.
         */
        protected String correcto =".";
        /**
         * Array of the most recent response. Its first element carries CORRECTO and, on refusal,
         * MOTIVO; that same element is also processed like any other data row.
         */
        protected JSONArray respuesta;
        protected JSONArray respuesta2;
        /**
         * Request body; each section builds a new one before calling EnvioRecibo, which serialises
         * whatever it holds at that moment.
         */
        protected JSONObject download;

        /**
         * Raw text of the last response. EnvioRecibo resets it to an empty string before each
         * request, so after a failed request it is empty rather than stale.
         */
        protected String respStr;
        protected HttpURLConnection conn;
        protected InputStream in;
        /**
         * Row currently being processed. After a loop it holds the last row, which is the row the
         * else-branch reads MOTIVO from.
         */
        protected JSONObject respJSON;

        public void Inicializo(String objeto){
            this.objeto =objeto;
        }

        /**
         * Posts download as a JSON body to URL and stores the reply in respStr. It returns true
         * once the whole body is read; on any exception it publishes a "msg" with the error text
         * and returns false.
         */
        private boolean EnvioRecibo(String URL) {
            try {
                boolean ok=true;
                String cadena;
                URL url = new URL(URL);
                conn = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set, at 5000 ms; no read timeout is set for the
                // response.
                conn.setConnectTimeout(5000);

                // setDoOutput(true) makes HttpURLConnection send the request as a POST once the
                // output stream is written.
                conn.setDoOutput(true);

                respStr="";
                cadena=download.toString();
                // The JSON text is encoded as ISO-8859-1. Characters outside that set, such as a
                // euro sign in a password, are replaced by '?' before sending.
                byte[] postData = cadena.getBytes("ISO-8859-1");

                // Fixed-length streaming sends a Content-Length header and does not buffer the
                // body. The length must match exactly the bytes written next.
                conn.setFixedLengthStreamingMode(postData.length);
                OutputStream out = conn.getOutputStream();
                out.write(postData);

                out.flush();
                out.close();

                in = conn.getInputStream();

                ByteArrayOutputStream bao = new ByteArrayOutputStream();

                // The body is read in 16 KiB chunks until read returns -1 and collected in memory,
                // so the whole response is held before parsing.
                byte[] data = new byte[16384];
                int bytesRead;
                while ((bytesRead = in.read(data, 0, data.length)) != -1) {
                    bao.write(data, 0, bytesRead);
                }

                bao.flush();

                conn.disconnect();

                // ByteArrayOutputStream.toString decodes with the platform default charset, which
                // is UTF-8 on Android, while the request was sent as ISO-8859-1.
                respStr = bao.toString();

                // ok is never changed in this method, so a request that completes always returns
                // true; whether the server accepted it is decided by the caller from CORRECTO.
                return ok;
            }catch(Exception ex){
                publishProgress ("msg","Error:\n" + ex.getMessage());
                return false;
            }
        }
        /**
         * Runs the sections in a fixed order: groups, clients, articles, document counters,
         * suppliers. It then stamps Config.modi and checks Iva_recargo. All work uses one database
         * handle that is closed at the end.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            // ok reflects only the latest request. fallo collects earlier failures: before each
            // new request it absorbs !ok. Example: groups fail (ok false), fallo becomes true
            // before the client request, and even if the later requests succeed, modi is not
            // stamped.
            Boolean ok = true;
            boolean fallo=false;
            // Checkpoint included in the final error message. Parts of the article loop set it
            // from 0 to 11, so "5:..." shows that the variety row failed after ID_ARTICULO was
            // read.
            String fase="-1";
            Cursor cursor;

            SQLiteDatabase db=app.BaseDatos(ActivityOpciones.this);
            try {
                String modi="";
                // Config.modi is read only in CAMBIOS mode; the other modes send an empty MODI.
                // With no Config row, getString throws and the outer catch ends the task.
                if (objeto.contentEquals("CAMBIOS")){
                    cursor = db.rawQuery("select modi from config", null);
                    cursor.moveToFirst();
                    modi=cursor.getString(0);
                    cursor.close();
                }
                if (objeto.contentEquals("GRUPOS") || (objeto.contentEquals("TODO") || objeto.contentEquals("CAMBIOS"))){
                    // A tag that matches no known progress type falls into the default branch of
                    // onProgressUpdate, which shows a spinner reading "Descargando grupos".
                    publishProgress("grupos");

                    download = new JSONObject();
                    download.put("IDBD", app.idbd);
                    download.put("ORDEN", "TODOS");
                    download.put("EMPLEADO", app.getEmpleado());
                    download.put("PASSWORD", app.getPass());
                    ok =EnvioRecibo(app.getServicioweb()+"/grupos.php");
                    if (ok) {
                        try{
                            respuesta=new JSONArray(respStr);
                            // An empty array is treated as no answer: ok becomes false and an
                            // error dialog is published.
                            if (respuesta.length()>0){
                                respJSON = respuesta.getJSONObject(0);
                                correcto=respJSON.getString("CORRECTO");
                            }else{
                                ok=false;
                                publishProgress("msg", "No se ha obtenido respuesta del servidor");
                            }
                        }catch(Exception ex) {
                            ok=false;
                            publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        }
                        // Unlike the later sections, this check looks only at cancellation and not
                        // at ok, so the decision rests on correcto.
                        if (!isCancelled()){
                            // "SI" wipes and reloads the tables, and "VACIO" means there is
                            // nothing to load, which is not an error. Any other value sets ok to
                            // false and reports MOTIVO.
                            if (correcto.contentEquals("SI")) {
                                // The "cont" tag opens a horizontal progress dialog whose maximum
                                // is the row count, labelled "Instalando grupos".
                                publishProgress("cont", Integer.toString(respuesta.length()),"grupos");

                                // All four tables are cleared before inserting, even in CAMBIOS
                                // mode, so they end up holding exactly what this response lists.
                                db.execSQL("DELETE FROM Grupos_ent");
                                db.execSQL("DELETE FROM Grupos_art");
                                db.execSQL("DELETE FROM Comentarios");
                                db.execSQL("DELETE FROM Ingredientes");

                                // Rows are sorted by TABLA: ENT goes to Grupos_ent, ART to
                                // Grupos_art, COMEN to Comentarios and INGRE to Ingredientes. Rows
                                // with any other TABLA value are skipped.
                                for (int cont=0;cont<respuesta.length();cont++){
                                    respJSON = respuesta.getJSONObject(cont);
                                    if (respJSON.getString("TABLA").contentEquals("ENT")) {
                                        Object[] arg = new Object[4];
                                        arg[0] = respJSON.getInt("ID_GRUPO");
                                        arg[1] = respJSON.getString("GRUPO");
                                        // The server sends an empty ID_PADRE for a group without a
                                        // parent; it is stored as NULL rather than as an integer.
                                        if (respJSON.getString("ID_PADRE").contentEquals("")){
                                            arg[2] = null;
                                        }else{
                                            arg[2] = respJSON.getInt("ID_PADRE");
                                        }
                                        arg[3] = respJSON.getInt("CLASE");
                                        db.execSQL("INSERT INTO Grupos_ent (id_grupo,grupo,id_padre,clase) VALUES (?,?,?,?)", arg);
                                    }else if (respJSON.getString("TABLA").contentEquals("ART")) {
                                        Object[] arg = new Object[3];
                                        arg[0] = respJSON.getInt("ID_GRUPO");
                                        arg[1] = respJSON.getString("GRUPO");
                                        if (respJSON.getString("ID_PADRE").contentEquals("")){
                                            arg[2] = null;
                                        }else{
                                            arg[2] = respJSON.getInt("ID_PADRE");
                                        }
                                        db.execSQL("INSERT INTO Grupos_art (id_grupo,grupo,id_padre) VALUES (?,?,?)", arg);
                                    }else if (respJSON.getString("TABLA").contentEquals("COMEN")) {
                                        Object[] arg = new Object[1];
                                        arg[0] = respJSON.getString("GRUPO");
                                        db.execSQL("INSERT INTO Comentarios (comentario) VALUES (?)", arg);
                                    }else if (respJSON.getString("TABLA").contentEquals("INGRE")) {
                                        Object[] arg = new Object[1];
                                        arg[0] = respJSON.getString("GRUPO");
                                        db.execSQL("INSERT INTO Ingredientes (ingrediente) VALUES (?)", arg);
                                    }
                                    publishProgress("cont1", Integer.toString(cont));
                                    // Cancelling stops the loop after the current row, leaving the
                                    // tables cleared and only partly refilled.
                                    if (this.isCancelled()) break;
                                }
                            } else if (!correcto.contentEquals("VACIO")) {
                                ok=false;
                                publishProgress("msg", respJSON.getString("MOTIVO"));
                            }
                        }
                    }
                }
                if (!isCancelled() && (objeto.contentEquals("CLIENTES") || (objeto.contentEquals("TODO") || objeto.contentEquals("CAMBIOS")))){
                    int vueltas=1,gondola=0;
                    // The page count is asked for only in a full download outside subapp 1. In
                    // CAMBIOS mode or subapp 1, vueltas stays 1 and a single request is made.
                    if(!objeto.contentEquals("CAMBIOS") && app.subapp!=1) {
                        download = new JSONObject();
                        download.put("IDBD", app.idbd);
                        download.put("ORDEN", "NUMVUELTAS");
                        download.put("EMPLEADO", app.getEmpleado());
                        download.put("PASSWORD", app.getPass());
                        // fallo records the previous result before ok is overwritten by the next
                        // request, so no earlier failure is lost.
                        fallo|=!ok;
                        ok = EnvioRecibo(app.getServicioweb() + "/cliente.php");
                        if (ok) {
                            try {
                                respuesta = new JSONArray(respStr);
                                if (respuesta.length() > 0) {
                                    respJSON = respuesta.getJSONObject(0);
                                    correcto = respJSON.getString("CORRECTO");
                                    // TOTVUELTAS sets how many pages to fetch. If this request
                                    // fails, vueltas stays 1 and the loop still tries one page.
                                    vueltas = respJSON.getInt("TOTVUELTAS");
                                } else {
                                    ok = false;
                                    publishProgress("msg", "No se ha obtenido respuesta del servidor");
                                }
                            } catch (Exception ex) {
                                ok = false;
                                publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            }
                        }
                    }
                    // One request per page, with VUELTA counting from 1. Example: TOTVUELTAS 3
                    // sends VUELTA 1, 2 and 3, and the first page triggers the table wipe.
                    for (int vuelta = 1; vuelta < vueltas+1; vuelta++) {
                        publishProgress("Clientes " + Integer.toString(vuelta) + "/" + Integer.toString(vueltas));

                        download = new JSONObject();
                        download.put("IDBD", app.idbd);
                        if (app.subapp==1) {
                            download.put("ORDEN", "UNCLIENTE");
                            gondola=0;
                            download.put("CLIENTE", gondola);
                        }else{
                            if (objeto.contentEquals("CAMBIOS")){
                                download.put("ORDEN", "CAMBIOS");
                            } else {
                                download.put("ORDEN", "TODOS");
                            }
                        }
                        download.put("EMPLEADO", app.getEmpleado());
                        download.put("PASSWORD", app.getPass());
                        // MODI and VUELTA are sent in every mode; MODI is empty outside CAMBIOS.
                        download.put("MODI", modi);
                        download.put("VUELTA", vuelta);
                        fallo|=!ok;
                        ok = EnvioRecibo(app.getServicioweb() + "/cliente.php");
                        if (ok) {
                            try{
                                respuesta=new JSONArray(respStr);
                                if (respuesta.length()>0){
                                    respJSON = respuesta.getJSONObject(0);
                                    correcto=respJSON.getString("CORRECTO");
                                }else{
                                    ok=false;
                                    publishProgress("msg", "No se ha obtenido respuesta del servidor");
                                }
                            }catch(Exception ex) {
                                ok=false;
                                publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            }
                            // Here, unlike the group section, rows are processed only when the
                            // response parsed and had content.
                            if (ok && !isCancelled()){
                                if (correcto.contentEquals("SI")) {
                                    publishProgress("cont", Integer.toString(respuesta.length()),"clientes " + Integer.toString(vuelta) +"/" + Integer.toString(vueltas));
                                    // In a full download, Clientes and Entidades_grupos are
                                    // cleared only on page 1, so later pages add to them.
                                    // Ultimopvp is cleared on page 1 in every mode, CAMBIOS
                                    // included.
                                    if (!objeto.contentEquals("CAMBIOS") && vuelta==1) {
                                        db.execSQL("DELETE FROM Clientes");
                                        db.execSQL("DELETE FROM Entidades_grupos");
                                    }
                                    if (vuelta==1){
                                        db.execSQL("DELETE FROM Ultimopvp");
                                    }
                                    // Progress is published about every hundredth of the rows.
                                    // Example: 2500 rows give basecont 25, so an update is sent
                                    // every 26 rows; with fewer than 100 rows basecont is 0 and
                                    // every row publishes.
                                    int basecont=respuesta.length()/100;
                                    int cont=0;
                                    for (int num=0;num<respuesta.length();num++){
                                        respJSON = respuesta.getJSONObject(num);
                                        if (respJSON.getString("TABLA").contentEquals("CLI")){
                                            // In CAMBIOS mode the client and its group links are
                                            // deleted by id before the insert, so a changed client
                                            // replaces its old row. The id text is concatenated
                                            // into the SQL.
                                            if (objeto.contentEquals("CAMBIOS")){
                                                db.execSQL("DELETE FROM Clientes where idcliente="+respJSON.getString("IDCLIENTE"));
                                                db.execSQL("DELETE FROM Entidades_grupos where id_entidad="+respJSON.getString("IDCLIENTE"));
                                            }
                                            // The 27 values follow the column list of the INSERT
                                            // in the same order. AVISO and NOTAS are passed
                                            // through get(), keeping their JSON value type instead
                                            // of forcing a string.
                                            Object[] arg = new Object[27];
                                            arg[0] = respJSON.getInt("IDCLIENTE");
                                            arg[1] = respJSON.getInt("CODCLI");
                                            arg[2] = respJSON.getString("NOMBRE");
                                            arg[3] = respJSON.getString("NOMBRE_COMER");
                                            arg[4] = respJSON.getString("NIF");
                                            arg[5] = respJSON.getString("DOMICILIO");
                                            arg[6] = respJSON.getString("POBLACION");
                                            arg[7] = respJSON.getString("CP");
                                            arg[8] = respJSON.getString("PROVINCIA");
                                            arg[9] = respJSON.getString("TLF");
                                            arg[10] = respJSON.getString("MOVIL");
                                            arg[11] = respJSON.getString("EMAIL");
                                            arg[12] = respJSON.getString("CONTACTO");
                                            arg[13] = respJSON.getInt("IDAGE");
                                            arg[14] = respJSON.getString("IBAN");
                                            arg[15] = respJSON.get("AVISO");
                                            arg[16] = respJSON.getString("FEC_AVISO");
                                            arg[17] = respJSON.getInt("BLOQUEADO");
                                            arg[18] = respJSON.getInt("TARIFA");
                                            arg[19] = respJSON.getDouble("DESCUENTO");
                                            arg[20] = respJSON.get("NOTAS");
                                            arg[21] = respJSON.getInt("RECARGO");
                                            arg[22] = respJSON.getInt("EXENTO_IVA");

                                            arg[23] = respJSON.getDouble("IRPF");
                                            arg[24] = respJSON.getInt("APLICARF9");
                                            arg[25] = respJSON.getInt("GRUPOF9");
                                            arg[26] = respJSON.getInt("RIESGO");
                                            // A failing insert shows a short toast naming the
                                            // client code and the loop goes on, so one bad client
                                            // does not stop the page.
                                            try {
                                                db.execSQL("INSERT INTO Clientes (idcliente, codcli, nombre, nombre_comer,nif, domicilio, poblacion, cp, provincia, telefono, movil, email,contacto, idage, iban,aviso,fec_aviso,bloqventa,tarifa,descuento,notas,recargo,exento_iva,irpf,aplicarf9,grupof9,riesgo) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "cliente ("+respJSON.getInt("CODCLI")+")\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("DEUDASCLI")) {
                                            Object[] arg = new Object[2];
                                            arg[0] = respJSON.get("DEUDA");
                                            arg[1] = respJSON.get("ID_CLIENTE");
                                            try {
                                                db.execSQL("UPDATE  Clientes SET deuda=? where idcliente=?", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error deudacli:" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("GRUPOCLI")) {
                                            Object[] arg = new Object[3];
                                            arg[0] = respJSON.get("ORDEN");
                                            arg[1] = respJSON.get("ID_ENTIDAD");
                                            arg[2] = respJSON.get("ID_GRUPO");
                                            try {
                                                db.execSQL("INSERT INTO  Entidades_grupos (orden,id_entidad,id_grupo) VALUES (?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error grupo:"+ respJSON.getString("ID_ENTIDAD")+"-"+ respJSON.getInt("ID_GRUPO") + "\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("PRECIOCLI")) {
                                            Object[] arg = new Object[8];
                                            arg[0] = respJSON.get("ID_CLIENTE");
                                            arg[1] = respJSON.get("ID_ARTICULO");
                                            arg[2] = respJSON.getDouble("BRUTO");
                                            arg[3] = respJSON.getDouble("DTO_EURO");
                                            arg[4] = respJSON.getDouble("DTO1");
                                            arg[5] = respJSON.getDouble("DTO2");
                                            arg[6] = respJSON.getDouble("NETO");
                                            arg[7] = respJSON.getString("FECHA");

                                            try {
                                                db.execSQL("INSERT INTO  Ultimopvp (id_entidad,id_articulo,bruto,dto_euro,dto1,dto2,neto,fecha) VALUES (?,?,?,?,?,?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error ultimopvp:" + respJSON.getString("ID_CLIENTE")+"\n" + ex.getMessage());
                                            }
                                        }
                                        // Counter for the throttled progress updates; it is reset
                                        // after each publish.
                                        cont++;
                                        if (cont>basecont) {
                                            publishProgress("cont1", Integer.toString(num));
                                            cont=0;
                                        }
                                        // Cancelling stops the current page; the outer page loop
                                        // then skips processing because it checks isCancelled.
                                        if (this.isCancelled()) break;
                                    }
                                } else if (!correcto.contentEquals("VACIO")) {
                                    ok=false;
                                    publishProgress("msg", "clientes:" + respJSON.getString("MOTIVO"));
                                }
                            }
                        }
                    }
                }
                if ((!isCancelled() && (objeto.contentEquals("ARTICULOS") || objeto.contentEquals("TODO"))) || objeto.contentEquals("CAMBIOS")){
                    int vueltas=1;
                    // Outside CAMBIOS the page count is asked for in every mode, including subapp
                    // 1, unlike the client section.
                    if(!objeto.contentEquals("CAMBIOS")) {
                        download = new JSONObject();
                        download.put("IDBD", app.idbd);
                        download.put("ORDEN", "NUMVUELTAS");
                        download.put("EMPLEADO", app.getEmpleado());
                        download.put("PASSWORD", app.getPass());
                        fallo|=!ok;
                        ok = EnvioRecibo(app.getServicioweb() + "/articulo.php");
                        if (ok) {
                            try {
                                respuesta = new JSONArray(respStr);
                                if (respuesta.length() > 0) {
                                    respJSON = respuesta.getJSONObject(0);
                                    correcto = respJSON.getString("CORRECTO");
                                    vueltas = respJSON.getInt("TOTVUELTAS");
                                } else {
                                    ok = false;
                                    publishProgress("msg", "No se ha obtenido respuesta del servidor");
                                }
                            } catch (Exception ex) {
                                ok = false;
                                publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            }
                        }
                    }
                    for (int vuelta = 1; vuelta < vueltas+1; vuelta++) {
                        publishProgress("Artículos "+Integer.toString(vuelta)+"/"+Integer.toString(vueltas));

                        download = new JSONObject();
                        download.put("IDBD", app.idbd);
                        if (objeto.contentEquals("CAMBIOS")){
                            download.put("ORDEN", "CAMBIOS");
                        } else {
                            download.put("ORDEN", "TODOS");
                        }
                        download.put("EMPLEADO", app.getEmpleado());
                        download.put("PASSWORD", app.getPass());
                        download.put("MODI", modi);
                        download.put("VUELTA", vuelta);
                        fallo|=!ok;
                        ok = EnvioRecibo(app.getServicioweb()+"/articulo.php");
                        if (ok) {
                            try{
                                respuesta=new JSONArray(respStr);
                                if (respuesta.length()>0){
                                    respJSON = respuesta.getJSONObject(0);
                                    correcto=respJSON.getString("CORRECTO");
                                }else{
                                    ok=false;
                                    publishProgress("msg", "No se ha obtenido respuesta del servidor");
                                }
                            }catch(Exception ex) {
                                ok=false;
                                publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                            }
                            if (ok && !isCancelled()){
                                if (correcto.contentEquals("SI")) {
                                    publishProgress("cont", Integer.toString(respuesta.length()),"Artículos "+Integer.toString(vuelta)+"/"+Integer.toString(vueltas));
                                    // Iva_recargo is cleared on page 1 in every mode, so the VAT
                                    // and surcharge pairs always come fresh from this download.
                                    if (vuelta==1) db.execSQL("DELETE FROM IVA_RECARGO");
                                    // A full download clears all seven article-related tables on
                                    // page 1. In CAMBIOS mode each row instead deletes its own key
                                    // before inserting.
                                    if (!objeto.contentEquals("CAMBIOS") && vuelta==1){
                                        db.execSQL("DELETE FROM Articulos");
                                        db.execSQL("DELETE FROM Variedades");
                                        db.execSQL("DELETE FROM Tarifas");
                                        db.execSQL("DELETE FROM Tarifaslin");
                                        db.execSQL("DELETE FROM CondCli");
                                        db.execSQL("DELETE FROM Ofertas");
                                        db.execSQL("DELETE FROM Articulos_grupos");
                                    }
                                    int basecont=respuesta.length()/100;
                                    int cont=0;
                                    for (int num=0;num<respuesta.length();num++){
                                        respJSON = respuesta.getJSONObject(num);
                                        if (respJSON.getString("TABLA").contentEquals("ART")){
                                            // In CAMBIOS mode the article and all of its group
                                            // links are removed first. The GRUPOART rows that
                                            // follow rebuild those links.
                                            if (objeto.contentEquals("CAMBIOS")){
                                                db.execSQL("DELETE from Articulos where id_articulo="+respJSON.getString("ID_ARTICULO"));
                                                db.execSQL("delete from Articulos_grupos where id_articulo="+respJSON.getString("ID_ARTICULO"));
                                            }
                                            Object[] arg = new Object[26];
                                            // fase moves from "0" to "1" once ID_ARTICULO is read,
                                            // so an exception message starting with "0:" points at
                                            // the id itself.
                                            fase="0";
                                            arg[0] = respJSON.getInt("ID_ARTICULO");
                                            fase="1";
                                            arg[1] = respJSON.getString("CODIGO");
                                            arg[2] = respJSON.getString("DESCRIPCION");
                                            arg[3] = respJSON.getDouble("PVP");
                                            arg[4] = respJSON.getDouble("COSTO");
                                            arg[5] = respJSON.getDouble("IVA");
                                            arg[6] = respJSON.get("NOTAS");
                                            arg[7] = respJSON.get("FOTO");
                                            arg[8] = respJSON.getInt("TIPO");
                                            arg[9] = respJSON.getInt("TIPO_UNIDAD");
                                            arg[10] = respJSON.getDouble("LARGO");
                                            arg[11] = respJSON.getDouble("ANCHO");
                                            arg[12] = respJSON.getDouble("GRUESO");
                                            arg[13] = respJSON.getInt("MULTIPLO_L");
                                            arg[14] = respJSON.getInt("MULTIPLO_A");
                                            arg[15] = respJSON.getDouble("MINIMO");
                                            arg[16] = respJSON.getString("COMENTARIO");
                                            arg[17] = respJSON.getDouble("DESC_EURO");
                                            arg[18] = respJSON.getDouble("DTO1");
                                            arg[19] = respJSON.getDouble("DTO2");
                                            arg[20] = respJSON.getDouble("COMISION");
                                            arg[21] = respJSON.getInt("BORRADO");
                                            arg[22] = respJSON.getString("CODFAB");
                                            arg[23] = respJSON.getDouble("COSTOBRUTO");
                                            arg[24] = respJSON.getDouble("COSTODTO1");
                                            arg[25] = respJSON.getDouble("COSTODTO2");
                                            // A failed article insert shows a toast with CODIGO
                                            // and the loop continues with the next row.
                                            try{
                                                db.execSQL("INSERT INTO Articulos (id_articulo,codigo ,descripcion,pvp ,costo ,iva ,notas ,foto ,tipo ,tipo_unidad ,largo ,ancho ,grueso ,multiplo_l ,multiplo_a ,minimo ,comentario ,desc_euro ,dto1 ,dto2 ,comision,borrado,codfab,costobruto,costodto1,costodto2 ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "articulo ("+respJSON.getString("CODIGO")+")\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("IVAS")) {
                                            // Each IVAS row adds one VAT rate with its surcharge.
                                            // The table is checked for emptiness at the end of the
                                            // task.
                                            Object[] arg = new Object[2];
                                            arg[0] = respJSON.getDouble("IVA");
                                            fase="2";
                                            arg[1] = respJSON.getDouble("RECARGO");
                                            fase="3";
                                            try{
                                                db.execSQL("INSERT INTO Iva_recargo (iva,recargo) VALUES (?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error Iva_recargos:" + "\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("VARIEDAD")) {
                                            // In CAMBIOS mode the variety is replaced by id; in
                                            // full mode the table was already cleared on page 1.
                                            if (objeto.contentEquals("CAMBIOS")){
                                                db.execSQL("delete from Variedades where id_variedad="+respJSON.getString("ID_VARIEDAD"));
                                            }
                                            Object[] arg = new Object[3];
                                            arg[0] = respJSON.getInt("ID_VARIEDAD");
                                            fase="4";
                                            arg[1] = respJSON.getInt("ID_ARTICULO");
                                            fase="5";
                                            arg[2] = respJSON.getString("VARIEDAD");
                                            try{
                                                db.execSQL("INSERT INTO  Variedades (id_variedad,id_articulo,variedad) VALUES (?,?,?)", arg);
                                            }catch(Exception ex) {
                                                publishProgress("temp", "Error variedades:" + respJSON.getString("ID_ARTICULO")+"-"+respJSON.getString("VARIEDAD") + "\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("TARIFA")) {
                                            // Tariff headers are keyed by NUM_TARIFA alone, so a
                                            // CAMBIOS row replaces the whole header of that
                                            // tariff.
                                            if (objeto.contentEquals("CAMBIOS")){
                                                db.execSQL("delete from Tarifas where num_tarifa="+respJSON.getString("NUM_TARIFA"));
                                            }
                                            Object[] arg = new Object[8];
                                            arg[0] = respJSON.get("NUM_TARIFA");
                                            arg[1] = respJSON.get("SOBRE_COSTO");
                                            arg[2] = respJSON.get("DESCUENTO");
                                            arg[3] = respJSON.get("DESCRIPCION");
                                            arg[4] = respJSON.get("REDONDEO");
                                            arg[5] = respJSON.get("CIFRA_REDONDEO");
                                            arg[6] = respJSON.get("TIPO_REDONDEO");
                                            arg[7] = respJSON.get("SOBRE_REDONDEO");
                                            try{
                                                db.execSQL("INSERT INTO Tarifas (num_tarifa ,sobre_costo ,descuento ,descripcion ,redondeo ,cifra_redondeo ,tipo_redondeo ,sobre_redondeo ) VALUES (?,?,?,?,?,?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error TARIFA:" + respJSON.getString("NUM_TARIFA")+"\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("TARIFALIN")) {
                                            // The tariff line key is num_tarifa, article, variety,
                                            // article group and activation quantity, and an empty
                                            // field becomes IS NULL. Example: tariff 3, empty
                                            // article and variety, group 12, quantity 1 gives
                                            // "num_tarifa=3 and id_articulo is null and
                                            // ID_VARIEDAD is null and ID_GRUPO_ARTICULO=12 and
                                            // cantidad_activacion=1".
                                            if (objeto.contentEquals("CAMBIOS")){
                                                String sql="delete from Tarifaslin where num_tarifa="+respJSON.getString("NUM_TARIFA");
                                                if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                    sql+=" and id_articulo is null";
                                                }else {
                                                    sql+=" and id_articulo="+respJSON.getString("ID_ARTICULO");
                                                }
                                                if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                    sql+=" and ID_VARIEDAD is null";
                                                }else {
                                                    sql+=" and ID_VARIEDAD="+respJSON.getString("ID_VARIEDAD");
                                                }
                                                if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                    sql+=" and ID_GRUPO_ARTICULO is null";
                                                }else {
                                                    sql+=" and ID_GRUPO_ARTICULO="+respJSON.getString("ID_GRUPO_ARTICULO");
                                                }
                                                sql+=" and cantidad_activacion="+respJSON.getString("CANTIDAD_ACTIVACION");
                                                db.execSQL(sql);
                                            }
                                            // The insert uses the same rule as the delete: an
                                            // empty string is stored as NULL, so a later delete
                                            // with IS NULL matches the row.
                                            Object[] arg = new Object[10];
                                            arg[0] = respJSON.get("NUM_TARIFA");
                                            fase="6";
                                            if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                arg[1] = null;
                                            }else {
                                                arg[1] = respJSON.get("ID_ARTICULO");
                                            }
                                            fase="7";
                                            if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                arg[2] = null;
                                            }else {
                                                arg[2] = respJSON.get("ID_VARIEDAD");
                                            }
                                            if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                arg[3] = null;
                                            }else {
                                                arg[3] = respJSON.get("ID_GRUPO_ARTICULO");
                                            }
                                            arg[4] = respJSON.get("DTO_EUROS");
                                            arg[5] = respJSON.get("DTO1");
                                            arg[6] = respJSON.get("DTO2");
                                            arg[7] = respJSON.get("PVP");
                                            arg[8] = respJSON.get("SOBRE_COSTO");
                                            arg[9] = respJSON.get("CANTIDAD_ACTIVACION");
                                            try{
                                                db.execSQL("INSERT INTO Tarifaslin (num_tarifa ,id_articulo,id_variedad,id_grupo_articulo,dto_euros ,dto1 ,dto2,pvp,sobre_costo,cantidad_activacion) VALUES (?,?,?,?,?,?,?,?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error TARIFALIN:" + respJSON.getString("NUM_TARIFA")+"\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("CONDCLI")) {
                                            // The CONDCLI delete key is article, variety, article
                                            // group and activation quantity; ID_CLIENTE and
                                            // ID_GRUPO_CLIENTE are not part of it.
                                            if (objeto.contentEquals("CAMBIOS")){
                                                String sql;
                                                if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                    sql="delete from CondCli where " +
                                                            " id_articulo is null";
                                                }else {
                                                    sql="delete from CondCli where " +
                                                            " id_articulo="+respJSON.getString("ID_ARTICULO");
                                                }
                                                if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                    sql+=" and ID_VARIEDAD is null";
                                                }else {
                                                    sql+=" and ID_VARIEDAD="+respJSON.getString("ID_VARIEDAD");
                                                }
                                                if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                    sql+=" and ID_GRUPO_ARTICULO is null";
                                                }else {
                                                    sql+=" and ID_GRUPO_ARTICULO="+respJSON.getString("ID_GRUPO_ARTICULO");
                                                }
                                                sql+=" and cantidad_activacion="+respJSON.getString("CANTIDAD_ACTIVACION");
                                                db.execSQL(sql);
                                            }
                                            // Client and client group follow the
                                            // empty-becomes-NULL rule, like the article, variety
                                            // and article group columns.
                                            Object[] arg = new Object[11];
                                            if (respJSON.getString("ID_CLIENTE").isEmpty()){
                                                arg[0] = null;
                                            }else {
                                                arg[0] = respJSON.get("ID_CLIENTE");
                                            }
                                            if (respJSON.getString("ID_GRUPO_CLIENTE").isEmpty()){
                                                arg[1] = null;
                                            }else {
                                                arg[1] = respJSON.get("ID_GRUPO_CLIENTE");
                                            }
                                            fase="8";
                                            if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                arg[2] = null;
                                            }else {
                                                arg[2] = respJSON.get("ID_ARTICULO");
                                            }
                                            fase="9";
                                            if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                arg[3] = null;
                                            }else {
                                                arg[3] = respJSON.get("ID_VARIEDAD");
                                            }
                                            if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                arg[4] = null;
                                            }else {
                                                arg[4] = respJSON.get("ID_GRUPO_ARTICULO");
                                            }
                                            arg[5] = respJSON.get("DTO_EUROS");
                                            arg[6] = respJSON.get("DTO1");
                                            arg[7] = respJSON.get("DTO2");
                                            arg[8] = respJSON.get("PVP");
                                            arg[9] = respJSON.get("SOBRE_COSTO");
                                            arg[10] = respJSON.get("CANTIDAD_ACTIVACION");
                                            try{
                                                db.execSQL("INSERT INTO CondCli (id_cliente ,id_grupo_cliente, id_articulo,id_variedad,id_grupo_articulo,dto_euros ,dto1 ,dto2,pvp,sobre_costo,cantidad_activacion) VALUES (?,?,?,?,?,?,?,?,?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error condcli:\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("OFERTA")) {
                                            // The offer key also contains the start and end dates.
                                            // These are bound as parameters through the Sql array,
                                            // while the numeric fields are concatenated.
                                            if (objeto.contentEquals("CAMBIOS")){
                                                String Sql[]=new String[2];
                                                Sql[0]=respJSON.getString("FECHA_INICIO");
                                                Sql[1]=respJSON.getString("FECHA_FIN");
                                                String sql;
                                                if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                    sql="delete from Ofertas where fecha_inicio=? and fecha_fin=?" +
                                                            " and id_articulo is null";
                                                }else {
                                                    sql="delete from Ofertas where fecha_inicio=? and fecha_fin=?" +
                                                            " and id_articulo="+respJSON.getString("ID_ARTICULO");
                                                }
                                                if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                    sql+=" and ID_VARIEDAD is null";
                                                }else {
                                                    sql+=" and ID_VARIEDAD="+respJSON.getString("ID_VARIEDAD");
                                                }
                                                if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                    sql+=" and ID_GRUPO_ARTICULO is null";
                                                }else {
                                                    sql+=" and ID_GRUPO_ARTICULO="+respJSON.getString("ID_GRUPO_ARTICULO");
                                                }
                                                sql+=" and cantidad_activacion="+respJSON.getString("CANTIDAD_ACTIVACION");
                                                db.execSQL(sql,Sql);
                                            }
                                            // The 13 values follow the column order of the INSERT;
                                            // dates and amounts are passed as their raw JSON
                                            // values.
                                            Object[] arg = new Object[13];
                                            arg[0] = respJSON.get("FECHA_INICIO");
                                            arg[1] = respJSON.get("FECHA_FIN");
                                            if (respJSON.getString("ID_CLIENTE").isEmpty()){
                                                arg[2] = null;
                                            }else {
                                                arg[2] = respJSON.get("ID_CLIENTE");
                                            }
                                            if (respJSON.getString("ID_GRUPO_CLIENTE").isEmpty()){
                                                arg[3] = null;
                                            }else {
                                                arg[3] = respJSON.get("ID_GRUPO_CLIENTE");
                                            }
                                            fase="10";
                                            if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                arg[4] = null;
                                            }else {
                                                arg[4] = respJSON.get("ID_ARTICULO");
                                            }
                                            fase="11";
                                            if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                arg[5] = null;
                                            }else {
                                                arg[5] = respJSON.get("ID_VARIEDAD");
                                            }
                                            if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                arg[6] = null;
                                            }else {
                                                arg[6] = respJSON.get("ID_GRUPO_ARTICULO");
                                            }
                                            arg[7] = respJSON.get("DTO_EUROS");
                                            arg[8] = respJSON.get("DTO1");
                                            arg[9] = respJSON.get("DTO2");
                                            arg[10] = respJSON.get("PVP");
                                            arg[11] = respJSON.get("SOBRE_COSTO");
                                            arg[12] = respJSON.get("CANTIDAD_ACTIVACION");
                                            try{
                                                db.execSQL("INSERT INTO Ofertas (fecha_inicio,fecha_fin,id_cliente ,id_grupo_cliente, id_articulo,id_variedad,id_grupo_articulo,dto_euros ,dto1 ,dto2,pvp,sobre_costo,cantidad_activacion) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error oferta:\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("GRUPOART")) {
                                            Object[] arg = new Object[2];
                                            arg[0] = respJSON.get("ID_ARTICULO");
                                            arg[1] = respJSON.get("ID_GRUPO");
                                            try {
                                                db.execSQL("INSERT INTO  Articulos_grupos (id_articulo,id_grupo) VALUES (?,?)", arg);
                                            }catch(Exception ex){
                                                publishProgress("temp", "Error grupo:\n" + ex.getMessage());
                                            }
                                        }else if (respJSON.getString("TABLA").contentEquals("DELTARIFA")) {
                                            String sql="delete from tarifaslin where num_tarifa = "+respJSON.getString("NUM_TARIFA");
                                            if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                sql+=" and id_articulo is null";
                                            }else {
                                                sql+=" and id_articulo="+respJSON.getString("ID_ARTICULO");
                                            }
                                            if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                sql+=" and ID_VARIEDAD is null";
                                            }else {
                                                sql+=" and ID_VARIEDAD="+respJSON.getString("ID_VARIEDAD");
                                            }
                                            if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                sql+=" and ID_GRUPO_ARTICULO is null";
                                            }else {
                                                sql+=" and ID_GRUPO_ARTICULO="+respJSON.getString("ID_GRUPO_ARTICULO");
                                            }
                                            sql+=" and cantidad_activacion="+respJSON.getString("CANTIDAD_ACTIVACION");

                                            db.execSQL(sql);
                                        }else if (respJSON.getString("TABLA").contentEquals("DELCONDCLI")) {
                                            String sql;
                                            if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                sql="delete from Condcli where "+
                                                        " id_articulo is null";
                                            }else {
                                                sql="delete from Condcli where " +
                                                        " id_articulo="+respJSON.getString("ID_ARTICULO");
                                            }
                                            if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                sql+=" and ID_VARIEDAD is null";
                                            }else {
                                                sql+=" and ID_VARIEDAD="+respJSON.getString("ID_VARIEDAD");
                                            }
                                            if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                sql+=" and ID_GRUPO_ARTICULO is null";
                                            }else {
                                                sql+=" and ID_GRUPO_ARTICULO="+respJSON.getString("ID_GRUPO_ARTICULO");
                                            }
                                            sql+=" and cantidad_activacion="+respJSON.getString("CANTIDAD_ACTIVACION");
                                            db.execSQL(sql);
                                        }else if (respJSON.getString("TABLA").contentEquals("DELOFERTA")) {
                                            String Sql[]=new String[2];
                                            Sql[0]=respJSON.getString("FECHA_INICIO");
                                            Sql[1]=respJSON.getString("FECHA_FIN");
                                            String sql;
                                            if (respJSON.getString("ID_ARTICULO").isEmpty()){
                                                sql="delete from Ofertas where fecha_inicio=? and fecha_fin=?" +
                                                        " and id_articulo is null";
                                            }else {
                                                sql="delete from Ofertas where fecha_inicio=? and fecha_fin=?" +
                                                        " and id_articulo="+respJSON.getString("ID_ARTICULO");
                                            }
                                            if (respJSON.getString("ID_VARIEDAD").isEmpty()){
                                                sql+=" and ID_VARIEDAD is null";
                                            }else {
                                                sql+=" and ID_VARIEDAD="+respJSON.getString("ID_VARIEDAD");
                                            }
                                            if (respJSON.getString("ID_GRUPO_ARTICULO").isEmpty()){
                                                sql+=" and ID_GRUPO_ARTICULO is null";
                                            }else {
                                                sql+=" and ID_GRUPO_ARTICULO="+respJSON.getString("ID_GRUPO_ARTICULO");
                                            }
                                            sql+=" and cantidad_activacion="+respJSON.getString("CANTIDAD_ACTIVACION");
                                            db.execSQL(sql,Sql);
                                        }
                                        cont++;
                                        if (cont>basecont) {
                                            publishProgress("cont1", Integer.toString(num));
                                            cont=0;
                                        }
                                        // Cancelling stops the current page; the remaining pages
                                        // skip processing because of the isCancelled check.
                                        if (this.isCancelled()) break;
                                    }
                                } else if (!correcto.contentEquals("VACIO")) {
                                    ok=false;
                                    publishProgress("msg", "articulos:" + respJSON.getString("MOTIVO"));
                                }
                            }
                        }
                    }

                }
                if (objeto.contentEquals("GRUPOS") || (objeto.contentEquals("TODO") || objeto.contentEquals("CAMBIOS"))){
                    // Shows a spinner labelled "Descargando Contadores" while the request runs.
                    publishProgress("Contadores");
                    download = new JSONObject();
                    download.put("IDBD", app.idbd);
                    download.put("ORDEN", "TODOS");
                    download.put("EMPLEADO", app.getEmpleado());
                    download.put("PASSWORD", app.getPass());
                    fallo|=!ok;
                    ok = EnvioRecibo(app.getServicioweb()+"/tablasnecdoc.php");
                    if (ok) {
                        try{
                            respuesta=new JSONArray(respStr);
                            if (respuesta.length()>0){
                                respJSON = respuesta.getJSONObject(0);
                                correcto=respJSON.getString("CORRECTO");
                            }else{
                                ok=false;
                                publishProgress("msg", "No se ha obtenido respuesta del servidor");
                            }
                        }catch(Exception ex) {
                            ok=false;
                            publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        }
                        if (ok && !isCancelled()){
                            if (correcto.contentEquals("SI")) {
                                publishProgress("cont", Integer.toString(respuesta.length()),"Datos necesarios para documentos");

                                // Both tables are cleared in every mode, CAMBIOS included, and
                                // refilled from this response.
                                db.execSQL("DELETE FROM Contadores_doc");
                                db.execSQL("DELETE FROM Entidades");

                                for (int num=0;num<respuesta.length();num++){
                                    respJSON = respuesta.getJSONObject(num);
                                    // CONTADORES, ENTIDADES and FONDO_APP are tested one after
                                    // another, not as an else-if chain. A row whose TABLA matches
                                    // none of them is skipped.
                                    if (respJSON.getString("TABLA").contentEquals("CONTADORES")) {
                                        db.execSQL("INSERT INTO Contadores_doc (empresa,ano,id_clase_documento,serie,numero) VALUES (?,?,?,?,?)",
                                                new Object[]{respJSON.getInt("EMPRESA"),
                                                        respJSON.getInt("ANO"),
                                                        respJSON.getInt("CLASE"),
                                                        respJSON.getString("SERIE"),
                                                        respJSON.getInt("NUMERO")});
                                        publishProgress("cont1", Integer.toString(num));
                                        // This break leaves the whole row loop, not just the
                                        // current TABLA branch.
                                        if (this.isCancelled()) break;
                                    }
                                    if (respJSON.getString("TABLA").contentEquals("ENTIDADES")) {
                                        db.execSQL("INSERT INTO Entidades (id_entidad,id_clase_entidad,codigo,nombre) VALUES (?,?,?,?)",
                                                new Object[]{respJSON.getInt("ID_ENTIDAD"),
                                                        respJSON.getInt("ID_CLASE_ENTIDAD"),
                                                        respJSON.getInt("CODIGO"),
                                                        respJSON.getString("NOMBRE")});
                                        publishProgress("cont1", Integer.toString(num));
                                        if (this.isCancelled()) break;
                                    }
                                    if (respJSON.getString("TABLA").contentEquals("FONDO_APP")) {
                                        // The base64 FOTO is decoded and written to external
                                        // storage as GesMovil/fondo_app plus idbd plus .bmp, for
                                        // example fondo_app2.bmp for idbd 2. If the GesMovil
                                        // folder does not exist, FileOutputStream throws and the
                                        // outer catch ends the task.
                                        byte[] decodedString = Base64.decode(respJSON.getString("FOTO"), Base64.DEFAULT);
                                        File foto= new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" , "fondo_app"+Integer.toString(app.idbd)+".bmp");
                                        FileOutputStream fos = new FileOutputStream(foto);
                                        fos.write(decodedString, 0, decodedString.length);
                                        fos.close();
                                    }
                                }
                            } else if (!correcto.contentEquals("VACIO")) {
                                ok=false;
                                publishProgress("msg", "grupos:" + respJSON.getString("MOTIVO"));
                            }
                        }
                    }
                }
                if (app.subapp==0 && !isCancelled() && app.getPrivilegios(2, 3).contentEquals("T") && (objeto.contentEquals("PROVEEDORES") || (objeto.contentEquals("TODO") || objeto.contentEquals("CAMBIOS")))){
                    publishProgress("proveedores");

                    download = new JSONObject();
                    download.put("IDBD", app.idbd);
                    if (objeto.contentEquals("CAMBIOS")){
                        download.put("ORDEN", "CAMBIOS");
                    } else {
                        download.put("ORDEN", "TODOS");
                    }
                    download.put("EMPLEADO", app.getEmpleado());
                    download.put("PASSWORD", app.getPass());
                    download.put("MODI", modi);
                    fallo|=!ok;
                    ok =EnvioRecibo(app.getServicioweb()+"/proveedor.php");
                    if (ok) {
                        try{
                            respuesta=new JSONArray(respStr);
                            if (respuesta.length()>0){
                                respJSON = respuesta.getJSONObject(0);
                                correcto=respJSON.getString("CORRECTO");
                            }else{
                                ok=false;
                                publishProgress("msg", "No se ha obtenido respuesta del servidor");
                            }
                        }catch(Exception ex) {
                            ok=false;
                            publishProgress("msg", "Respuesta del Servicio Web no se entiende:\n" + respStr);
                        }
                        if (ok && !isCancelled()){
                            if (correcto.contentEquals("SI")) {
                                publishProgress("cont", Integer.toString(respuesta.length()),"proveedores");
                                // A full download clears Proveedores first. CAMBIOS mode deletes
                                // each supplier by id_entidad just before its insert.
                                if (!objeto.contentEquals("CAMBIOS")){
                                    db.execSQL("DELETE FROM Proveedores");
                                }
                                int basecont=respuesta.length()/100;
                                int cont=0;
                                for (int num=0;num<respuesta.length();num++){
                                    respJSON = respuesta.getJSONObject(num);
                                    if (respJSON.getString("TABLA").contentEquals("PRO")){
                                        if (objeto.contentEquals("CAMBIOS")){
                                            db.execSQL("DELETE FROM Proveedores where id_entidad="+respJSON.getString("IDPROV"));
                                        }
                                        // The 16 values follow the INSERT column list. IDPROV goes
                                        // into id_entidad and ESPROV into esproveedor.
                                        Object[] arg = new Object[16];
                                        arg[0] = respJSON.getInt("IDPROV");
                                        arg[1] = respJSON.getInt("CODPRO");
                                        arg[2] = respJSON.getString("NOMBRE");
                                        arg[3] = respJSON.getString("NOMBRE_COMER");
                                        arg[4] = respJSON.getString("CIF");
                                        arg[5] = respJSON.getString("DOMICILIO");
                                        arg[6] = respJSON.getString("POBLACION");
                                        arg[7] = respJSON.getString("CP");
                                        arg[8] = respJSON.getString("PROVINCIA");
                                        arg[9] = respJSON.getString("TLF");
                                        arg[10] = respJSON.getString("MOVIL");
                                        arg[11] = respJSON.getString("EMAIL");
                                        arg[12] = respJSON.getString("CONTACTO");
                                        arg[13] = respJSON.getString("IBAN");
                                        arg[14] = respJSON.get("NOTAS");
                                        arg[15] = respJSON.getInt("ESPROV");
                                        try {
                                            db.execSQL("INSERT INTO Proveedores (id_entidad, codpro, nombre, nombre_comer,cif, domicilio, poblacion, cp, provincia, telefono, movil, email,contacto,iban,notas,esproveedor) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", arg);
                                        }catch(Exception ex){
                                            publishProgress("temp", "proveedor ("+respJSON.getInt("CODPRO")+")\n" + ex.getMessage());
                                        }
                                    }
                                    cont++;
                                    if (cont>basecont) {
                                        publishProgress("cont1", Integer.toString(num));
                                        cont=0;
                                    }
                                    if (this.isCancelled()) break;
                                }
                            } else if (!correcto.contentEquals("VACIO")) {
                                ok=false;
                                publishProgress("msg", "proveedores:" + respJSON.getString("MOTIVO"));
                            }
                        }
                    }
                }
                if (ok && !fallo && (objeto.contentEquals("TODO") || objeto.contentEquals("CAMBIOS"))){
                    Date hoy=new Date();
                    // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, which is
                    // the text stored and later sent back to the server.
                    db.execSQL("update config set modi=?",new Object[]{new Timestamp(hoy.getTime()).toString()});
                }

                // Runs after every download mode. If Iva_recargo has no rows, an error dialog is
                // raised, since that table is cleared and refilled only by the article section.
                cursor = db.rawQuery("select count(*) as tot from Iva_recargo", null);
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0)<=0) {
                        publishProgress("msg", "La tabla de recargos esta VACIA");
                    }
                }else{
                    publishProgress("msg", "La tabla de recargos esta VACIA");
                }
            } catch (Exception ex) {
                // Any exception not caught by an inner try ends all remaining sections. Its
                // message is shown prefixed with fase, for example "7:" for an error reading
                // ID_VARIEDAD in a tariff line.
                ok=false;publishProgress("msg", fase +":"+ ex.getMessage());
            }
            // The handle is closed on both the success and the exception path, because the close
            // comes after the catch.
            db.close();

            return ok;
        }

        /**
         * Runs on the UI thread and handles the first element as a tag. "msg" opens an error
         * dialog, "temp" shows a short toast, "cont" and "cont1" drive a horizontal bar, and
         * "prog" or any other text shows a spinner.
         */
        protected void onProgressUpdate(String... progress) {
            try {
                if (progress[0].contentEquals("msg")) {
                    app.Mensaje(ActivityOpciones.this, "Error", progress[1]);
                }else if (progress[0].contentEquals("temp")) {
                    Toast.makeText(ActivityOpciones.this, progress[1], Toast.LENGTH_SHORT).show();
                } else if (progress[0].contentEquals("cont")) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }
                    pDialog = new ProgressDialog(ActivityOpciones.this);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.setMax(Integer.valueOf(progress[1]));
                    pDialog.setProgress(0);
                    pDialog.setMessage("Instalando " + progress[2]);
                    pDialog.setCancelable(false);
                    // The dialog is not cancelable by the user, so this listener only calls
                    // cancel(true) on the task if the dialog is cancelled some other way.
                    pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            WebDownload.this.cancel(true);
                        }
                    });
                    pDialog.show();
                } else if (progress[0].contentEquals("cont1")) {
                    pDialog.setProgress(Integer.valueOf(progress[1]));
                }else if (progress[0].contentEquals("prog")) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }
                    pDialog = new ProgressDialog(ActivityOpciones.this);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setMessage(progress[1]);
                    pDialog.setCancelable(false);
                    pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            WebDownload.this.cancel(true);
                        }
                    });
                    pDialog.show();
                } else {
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }
                    pDialog = new ProgressDialog(ActivityOpciones.this);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setMessage("Descargando " + progress[0]);
                    pDialog.setCancelable(false);
                    pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            WebDownload.this.cancel(true);
                        }
                    });
                    pDialog.show();
                }
            } catch (Exception ex) {
                app.Mensaje(ActivityOpciones.this,"Error Progress",ex.getMessage());
            }
        }
        /**
         * Only closes the last progress dialog. Refrescar is not called, so the labels update on
         * the next start of the activity.
         */
        @Override
        protected void onPostExecute(final Boolean correcto) {
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }
}
