/*
 * An Android screen for a single document that holds a client, a date, an amount and a note.
 * onCreate reads the IDDOC extra and either builds a new document through AltaEntrega (when the
 * extra is -1) or loads the stored one and shows it read-only. Editar switches between a view mode
 * (edit, delete, pay, PDF buttons) and an edit mode (save, cancel), and the editando flag gates
 * field taps and the back key. Guardar copies the screen fields into doc and its current line
 * before handing persistence to doc.Guardar. Cancelar and PregSalir rely on iddocpedido and
 * esatras to decide between reloading the saved document and closing the screen.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityEntregaCta extends Activity{
    /**
     * Set to this activity in onCreate and used as the context for every dialog, intent, message
     * and database call.
     */
    private Context vContext;

    private EditText edtCliente;
    private EditText edtFecha;
    private EditText edtImporte;
    private EditText edtNota;
    private ImageView imgEntregaCta;
    private Button btnEditar;
    private Button btnDel;
    private Button btnSep;
    private Button btnPago;
    private Button btnPdf;
    private Button btnGuardar;
    private Button btnCancelar;

    private SQLiteDatabase db;
    private MiAplicacion app;
    
    /**
     * The document on screen, created by AltaEntrega or loaded in onCreate; every listener and
     * helper reads and writes it directly.
     */
    private Documento doc;
    /**
     * Holds -1 while the document has never been saved; Guardar sets it to doc.iddoc, after which
     * Cancelar reloads from it and PregSalir no longer closes the screen.
     */
    private int iddocpedido;
    /**
     * Written by PregSalir and read later by the confirmation listener and Cancelar: true means
     * the cancel came from the back key, so no reload happens and the activity finishes.
     */
    private boolean esatras = false;
    /**
     * Tracks the mode set by Editar; the client and date fields and the back-key handler only act
     * while it is true.
     */
    private boolean editando = false;
    /**
     * dt is the on-screen date format (day-month-year); dtdb is the year-month-day form written to
     * the database by Guardar_old.
     */
    private SimpleDateFormat dt= new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat dtdb= new SimpleDateFormat("yyyy-MM-dd");
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entregacta);
        app =(MiAplicacion) getApplicationContext();
        // A value of 0 forces portrait; any other value forces landscape.
        if (app.getEnHorizontal()==0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        imgEntregaCta=(ImageView)findViewById(R.id.ImgEntregaCta);
        btnEditar=(Button)findViewById(R.id.BtnEntregaCta_editar);
        btnDel=(Button)findViewById(R.id.BtnEntregaCta_del);
        btnPago=(Button)findViewById(R.id.BtnEntregaCta_pago);
        btnSep=(Button)findViewById(R.id.BtnEntregaCta_sep);
        btnGuardar=(Button)findViewById(R.id.BtnEntregaCta_guardar);
        btnCancelar=(Button)findViewById(R.id.BtnEntregaCta_cancelar);
        btnPdf=(Button)findViewById(R.id.BtnEntregaCta_pdf);
        edtCliente = (EditText) findViewById(R.id.EdtEntregaCta_cliente);
        edtFecha=(EditText)findViewById(R.id.EdtEntregaCta_fecha);
        edtImporte=(EditText) findViewById(R.id.EdtEntregaCta_importe);
        edtNota=(EditText) findViewById(R.id.EdtEntregaCta_nota);
        try {
            vContext = this;
            Bundle parametros = this.getIntent().getExtras();
            // The launcher must pass IDDOC; -1 asks for a new document, any other value is a
            // stored document id.
            iddocpedido = parametros.getInt("IDDOC");
            if (iddocpedido==-1){
                AltaEntrega();
            }else{
                // An existing document is loaded by id, copied into the fields and left read-only
                // until Editar is pressed.
                doc=new Documento(app,vContext, app.getIdempre());
                doc.IrADoc(iddocpedido);
                Mostrar();
                Editar(false);
            }
        } catch (Exception ex) {
            app.Mensaje(vContext,"Error",ex.getMessage());
        }
        imgEntregaCta.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                app.SelecRed(vContext);
            }
        });

        // Passing false means a confirmed cancel reloads a saved document and keeps the screen
        // open; only an unsaved new document closes.
        btnCancelar.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                PregSalir(false);
            }
        });

        btnEditar.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Editar(true);
            }
        });
        btnPdf.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Apdf();

            }
        });
        btnDel.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Deletion waits for confirmation; "Si" closes the dialog, removes the rows and
                // finishes the activity.
                final Dialogo dialogo = new Dialogo(vContext);
                dialogo.setTitulo("BORRAR");
                dialogo.setMensaje("¿Desea borrar la entrega a cta?");
                dialogo.setNegativo("No",new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialogo.dismiss();
                    }
                });
                dialogo.setPositivo("Si",new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dialogo.dismiss();
                        DeleteEntrega();
                        finish();
                    }
                });
                dialogo.show();
            }
        });
        btnPago.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                PagoEntrega();
            }
        });
        btnGuardar.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Guardar();
            }
        });
        // Outside edit mode the field is disabled by Editar as well, so the client search only
        // opens while editing.
        edtCliente.setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v){
                if (editando)SeleccionarCliente();
            }
        });
        edtFecha.setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v){
                if (editando){
                    try{
                        // DatePicker months are 0-based like Calendar, so the values pass straight
                        // through: picking day 5 of the third month gives mes=2, and set(ano,2,5)
                        // stores that same day.
                        new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener(){
                            @Override
                            public void onDateSet(DatePicker vi, int ano, int mes, int dia){
                                doc.fecha.set(ano,mes,dia);
                                edtFecha.setText(dt.format(doc.fecha.getTime()));
                            }
                        },doc.fecha.get(Calendar.YEAR),
                                doc.fecha.get(Calendar.MONTH),
                                doc.fecha.get(Calendar.DAY_OF_MONTH)).show();
                    }catch(Exception ex){
                        app.Mensaje(vContext,"Error onclic(fecha)",ex.getMessage());
                    }
                    // The dialog does not block, so focus moves to the amount right away and the
                    // chosen date arrives later through onDateSet.
                    edtImporte.requestFocus();
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; a RESULT_OK is taken as a client pick, since
        // SeleccionarCliente is the only call here that starts an activity for a result.
        if (resultCode == RESULT_OK) {
            try {
                doc.setIddes(data.getExtras().getInt("IDCLI"));
                // Shown as code-name with no spaces, unlike Mostrar, which puts spaces around the
                // dash.
                String tx=Integer.toString(doc.getCoddes())+"-"+doc.getNomdes();
                edtCliente.setText(tx);
            } catch (Exception ex) {
                app.Mensaje(vContext,"error OnActivityResult",ex.getMessage());
            }
        }
    }
    /**
     * The back key is intercepted only while editing; PregSalir(true) makes a confirmed cancel
     * always finish, even for a saved document.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        if (editando){
            switch (keyCode){
                case KeyEvent.KEYCODE_BACK:
                    PregSalir(true);
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Makes a fresh document and gives it one line, which Guardar later fills through
     * doc.LineaActual.
     */
    private void AltaEntrega(){
        try {
            doc = new Documento(app, vContext, app.getIdempre());
            // When Nuevo returns false, the reason in doc.motivo is shown and OK closes the
            // screen.
            if (doc.Nuevo(56, app.getIdempre())){
                doc.NuevaLinea(3,-1);
            } else {
                final Dialogo dialogo = new Dialogo(vContext);
                dialogo.setTitulo("Error al crear nuevo documento");
                dialogo.setMensaje(doc.motivo);
                dialogo.setPositivo("OK",new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                dialogo.show();
            }
        }catch(Exception e) {
            app.Mensaje(vContext, "Error", e.getMessage());
        }
        // These two calls run on every path, including after a failed Nuevo or a caught exception,
        // so the fields are filled and set editable for whatever doc now holds.
        Mostrar();
        Editar(true);
    }
    /**
     * Builds a PDF of the document at a fixed temporary path and opens it in an external viewer
     * through a content URI.
     */
    private void Apdf(){
        Intent i ;
        try {

            // The object is not kept; the file at this path is what gets opened next, and each
            // export overwrites the previous one.
            new PDFEntrega(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.pdf", doc, app, vContext);


            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.pdf");
            // The authority is the package name plus ".provider", so it has to match a
            // FileProvider declared for the app with a path that covers this directory.
            Uri uri = FileProvider.getUriForFile(
                    vContext,
                    vContext.getApplicationContext()
                            .getPackageName() + ".provider", file);

            i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/pdf");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            vContext.startActivity(i);

        } catch (Exception ec) {
            app.Mensaje(vContext, "Error",ec.getMessage());
        }
    }
    /**
     * Discards in-memory edits by reloading a saved document and returning to view mode; it does
     * nothing for a new document or a back-key exit, because the caller finishes the activity in
     * those cases.
     */
    private void Cancelar(){
        if (iddocpedido!=-1) if (!esatras){
            doc.IrADoc(iddocpedido);
            Mostrar();
            Editar(false);
        }
    }
    /**
     * Removes the document's rows in child-to-parent order: payments that reference it, then its
     * lines, then the document itself.
     */
    private void DeleteEntrega() {
        db = app.BaseDatos(vContext);
        Object[] args;
        try {
            // One argument array serves every statement, since each one filters on the document
            // id.
            args= new Object[] { doc.iddoc};
            db.execSQL("delete from PagosDoc where id_doc_lib=?",args);
            db.execSQL("delete from LineasDoc where id_documento=?",args);
            db.execSQL("delete from Documentos where id_documento=?",args);
            // As in ActivityDocumento, an uploaded entry (real id) is recorded for the server.
            if (doc.iddoc>-1) db.execSQL("insert into documentos_del (id_documento) values (?)",args);
            // The database is opened at the start of each call and closed here or in the catch,
            // whichever path runs.
            db.close();
        } catch (Exception es) {
            db.close();
            app.Mensaje(vContext,"Error Borrar", es.getMessage());
        }
    }
    /**
     * Switches every editable field and the two button sets together, so the view-mode actions
     * (edit, delete, pay, PDF) are never visible at the same time as save and cancel.
     */
    private void Editar(Boolean editable){
        editando=editable;
        edtCliente.setEnabled(editable);
        edtNota.setEnabled(editable);
        edtImporte.setEnabled(editable);
        edtFecha.setEnabled(editable);
        if (editando){
            btnGuardar.setVisibility(View.VISIBLE);
            btnCancelar.setVisibility(View.VISIBLE);
            btnEditar.setVisibility(View.GONE);
            btnDel.setVisibility(View.GONE);
            btnSep.setVisibility(View.GONE);
            btnPago.setVisibility(View.GONE);
            btnPdf.setVisibility(View.GONE);
            // In edit mode the amount is rewritten with Double.toString, so 12.5 shows as 12.5
            // rather than the locale-formatted 12,50 that Mostrar may produce.
            edtImporte.setText(Double.toString(doc.Importe));
            edtNota.requestFocus();
            // Two focus requests in a row leave the amount field focused, because the last request
            // wins.
            edtImporte.requestFocus();
        }else{
            btnGuardar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            btnEditar.setVisibility(View.VISIBLE);
            btnDel.setVisibility(View.VISIBLE);
            btnSep.setVisibility(View.VISIBLE);
            btnPago.setVisibility(View.VISIBLE);
            btnPdf.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the screen into doc and saves it; a client is required, checked as a non-null
     * destination name.
     */
    private void Guardar(){
      if (doc.getNomdes()==null){
          app.Mensaje(vContext,"AVISO","Debe elegir un cliente");
      }else{
          // The note is stored before the amount is parsed, so a rejected amount still leaves the
          // new note in doc, although nothing is saved.
          doc.nota=edtNota.getText().toString();
          try {
              // Commas become dots so either decimal mark is accepted: "12,5" parses as 12.5,
              // while "1.234,5" turns into "1.234.5" and is rejected as an invalid amount.
              doc.Importe=app.Redon(Double.valueOf(edtImporte.getText().toString().replace(',','.')),2);
          } catch (NumberFormatException ex) {
              app.Mensaje(vContext,"AVISO","Importe no válido");
              return;
          }
          // The single line carries the whole amount as gross, net and total; modi marks it as
          // changed, the flag Guardar_old uses to decide which lines to write.
          doc.LineaActual.bruto=doc.Importe;
          doc.LineaActual.neto=doc.Importe;
          doc.LineaActual.importe=doc.Importe;
          doc.LineaActual.modi=true;
          doc.Guardar(0);
          // Once saved, the id is kept so that Cancelar reloads this document and PregSalir stops
          // closing the screen.
          iddocpedido=doc.iddoc;
          Mostrar();
          Editar(false);
      }
    }

    /**
     * Saves the header and lines with direct SQL instead of doc.Guardar: each row is updated when
     * its id already exists and inserted otherwise.
     */
    private void Guardar_old(){
      if (doc.getNomdes()==null){
          app.Mensaje(vContext,"AVISO","Debe elegir un cliente");
      }else{
          db = app.BaseDatos(vContext);
          Object[] args;
          Cursor c;
          try {
            // The current time as text is written to the modi column of the header and of every
            // written line.
            long t=System.currentTimeMillis();
            Timestamp ts=new Timestamp(t);
            doc.nota=edtNota.getText().toString();
            doc.Importe=app.Redon(Double.valueOf(edtImporte.getText().toString()),2);
            doc.LineaActual.bruto=doc.Importe;
            doc.LineaActual.neto=doc.Importe;
            doc.LineaActual.importe=doc.Importe;
            doc.LineaActual.modi=true;

            // One array feeds both the UPDATE and the INSERT, so its order has to match the SET
            // list and the column list, with doc.iddoc last for the WHERE clause or the
            // id_documento column. An agent id of -1 is replaced by app.getIdemp().
            args= new Object[] {doc.getEmpresa(),
                                doc.fecha.get(Calendar.YEAR),
                                doc.getClasedoc(),
                                doc.getIdori(),
                                doc.getIddes(),
                                (doc.idagente==-1)?app.getIdemp():doc.idagente,
                                doc.serie,
                                doc.numero,
                                dtdb.format(doc.fecha.getTime()),
                                null,
                                null,
                                0,
                                doc.Importe ,
                                doc.base[1],
                                doc.base[2],
                                doc.base[3],
                                doc.iva[0],
                                doc.iva[1],
                                doc.iva[2],
                                doc.iva[3],
                                doc.rec[0],
                                doc.rec[1],
                                doc.rec[2],
                                doc.rec[3],
                                doc.basen[0],
                                doc.basen[1],
                                doc.basen[2],
                                doc.basen[3],
                                doc.ivan[0],
                                doc.ivan[1],
                                doc.ivan[2],
                                doc.ivan[3],
                                doc.recn[0],
                                doc.recn[1],
                                doc.recn[2],
                                doc.recn[3],
                                doc.Importe,
                                doc.Importe_lib,
                                doc.exento_iva,
                                doc.nota,
                                doc.recargo,
                                doc.base_exenta,
                                doc.irpf,
                                ts.toString(),
                                doc.ivainc,
                                doc.iddoc};

            // The existence check decides between updating the header and inserting it.
            c=db.rawQuery("select id_documento from documentos where id_documento="+ Integer.toString(doc.iddoc),null);
            if ( c.moveToFirst()) {
              db.execSQL("update documentos " +
              "set  " +
              "empresa=?," +
              "ano=?," +
              "id_clase_documento=?," +
              "id_entidad_origen=?," +
              "id_entidad_destino=?," +
                      "id_agente=?," +
              "serie=?," +
              "numero=? " +
              ",fecha=? " +
              ",numero_doc=? " +
              ",fecha_doc=? " +
              ",descuento=?" +
              ",base1=? " +
              ",base2=? " +
              ",base3=? " +
              ",base4=? " +
              ",iva1=? " +
              ",iva2=? " +
              ",iva3=? " +
              ",iva4=? " +
              ",rec1=? " +
              ",rec2=? " +
              ",rec3=? " +
              ",rec4=? " +
              ",basen1=?" +
              ",basen2=? " +
              ",basen3=? " +
              ",basen4=? " +
              ",ivan1=? " +
              ",ivan2=? " +
              ",ivan3=? " +
              ",ivan4=? " +
              ",recn1=? " +
              ",recn2=? " +
              ",recn3=? " +
              ",recn4=? " +
              ",importe=? " +
              ",importe_liberado=? " +
              ",exento_iva=? " +
              ",nota=? " +
              ",recargo=? " +
              ",base_exenta_irpf=? " +
              ",irpf=? " +
              ",modi=?" +
              ",iva_incluido=? " +
              "where id_documento=?",args);
            }else{

                db.execSQL("insert into Documentos (" +
                "empresa," +
                "ano," +
                "id_clase_documento," +
                "id_entidad_origen," +
                "id_entidad_destino," +
                  "id_agente," +
                "serie " +
                ",numero " +
                ",fecha " +
                ",numero_doc " +
                ",fecha_doc " +
                ",descuento" +
                ",base1 " +
                ",base2 " +
                ",base3 " +
                ",base4 " +
                ",iva1 " +
                ",iva2 " +
                ",iva3 " +
                ",iva4 " +
                ",rec1 " +
                ",rec2 " +
                ",rec3 " +
                ",rec4 " +
                ",basen1," +
                "basen2 " +
                ",basen3 " +
                ",basen4 " +
                ",ivan1 " +
                ",ivan2 " +
                ",ivan3 " +
                ",ivan4 " +
                ",recn1 " +
                ",recn2 " +
                ",recn3 " +
                ",recn4 " +
                ",importe " +
                ",importe_liberado " +
                ",exento_iva " +
                ",nota " +
                ",recargo " +
                ",base_exenta_irpf " +
                ",irpf " +
                ",modi " +
                ",iva_incluido,id_documento) values (" +
                   "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",args);

                // After inserting a new header, any line rows already stored under the same id are
                // cleared before the loop writes the current lines.
                db.execSQL("delete from lineasdoc where id_documento="+ Integer.toString(doc.iddoc));
            }
            c.close();


            // Only lines flagged modi are written, and their position in doc.lineas becomes
            // orden_en_doc; doc.LineaActual is left pointing at the last line.
            for (int ii = 0; ii < doc.lineas.size(); ii++) {
                doc.LineaActual=doc.lineas.get(ii);
                if (doc.LineaActual.modi) {
                    args = new Object[]{
                            doc.LineaActual.id_documento,
                            ii,
                            doc.LineaActual.getId_articulo(),
                            doc.LineaActual.tipo_item ,
                            doc.LineaActual.descripcion,
                            doc.LineaActual.bruto ,
                            doc.LineaActual.dto_euro,
                            doc.LineaActual.dto1,
                            doc.LineaActual.dto2,
                            doc.LineaActual.neto,
                            doc.LineaActual.cantidad,
                            doc.LineaActual.importe,
                            doc.LineaActual.iva,
                            doc.LineaActual.cantidad_liberado,
                            doc.LineaActual.id_doc_libera,
                            doc.LineaActual.id_lineadoc_libera,
                            doc.LineaActual.imprimible,
                            doc.LineaActual.deducible,
                            doc.LineaActual.getId_variedad() ,
                            doc.LineaActual.ncantidad,
                            doc.LineaActual.tipo_unidad,
                            doc.LineaActual.num_piezas,
                            doc.LineaActual.largo,
                            doc.LineaActual.ancho,
                            doc.LineaActual.grueso,
                            doc.LineaActual.minimo,
                            doc.LineaActual.multiplo_l,
                            doc.LineaActual.multiplo_a ,
                            doc.LineaActual.costo,
                            doc.LineaActual.comision,
                            ts.toString(),
                            doc.LineaActual.id_lineasdoc
                    };
                    // Each line is likewise updated or inserted depending on whether its
                    // id_lineasdoc already exists.
                    c = db.rawQuery("select id_lineasdoc from lineasdoc where id_lineasdoc=" + Integer.toString(doc.LineaActual.id_lineasdoc), null);
                    if (c.moveToFirst()) {
                        db.execSQL("update LineasDoc " +
                                "set id_documento=?," +
                                "orden_en_doc=?," +
                                "id_articulo=?," +
                                "tipo_item=?," +
                                "descripcion=? ," +
                                "bruto=?," +
                                "dto_euro=?," +
                                "dto1=?," +
                                "dto2=?," +
                                "neto=?," +
                                "cantidad=?," +
                                "importe=?," +
                                "iva=?," +
                                "cantidad_liberado=? ," +
                                "id_doc_libera=?," +
                                "id_lineadoc_libera=?," +
                                "imprimible=?," +
                                "deducible=?," +
                                "id_variedad=?," +
                                "ncantidad=? ," +
                                "tipo_unidad=?," +
                                "num_piezas=?," +
                                "largo=?," +
                                "ancho=?," +
                                "grueso=?," +
                                "minimo=?," +
                                "multiplo_l=?," +
                                "multiplo_a=? " +
                                ",costo=?," +
                                "comision=?,modi=? where id_lineasdoc=?", args);
                    } else {
                        db.execSQL("insert into LineasDoc ( id_documento,orden_en_doc,id_articulo,tipo_item,descripcion" +
                                ",bruto,dto_euro,dto1,dto2,neto,cantidad,importe,iva,cantidad_liberado" +
                                ",id_doc_libera,id_lineadoc_libera,imprimible,deducible,id_variedad,ncantidad" +
                                ",tipo_unidad,num_piezas,largo,ancho,grueso,minimo,multiplo_l,multiplo_a" +
                                ",costo,comision,modi,id_lineasdoc) values (?,?,?,?,?,?,?,?,?," +
                                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
                    }
                    c.close();
                }
            }

            iddocpedido=doc.iddoc;
            Mostrar();
            Editar(false);

        } catch (Exception es) {
            // On any failure the database is closed and the error shown; the fields stay in edit
            // mode.
            db.close();
            app.Mensaje(vContext,"Error Guardar", es.getMessage());
        }
      }
    }
    /**
     * Copies doc into the fields; with no client the client field is emptied, otherwise it shows
     * code - name.
     */
    private void Mostrar(){
        if (doc.getNomdes()==null) {
            edtCliente.setText(null);
        }else{
            edtCliente.setText(Integer.toString(doc.getCoddes())+" - "+doc.getNomdes());
        }
        edtNota.setText(doc.nota);
        edtFecha.setText(dt.format(doc.fecha.getTime()));
        // String.format without a locale uses the device default, so the decimal mark may be a
        // comma; Guardar accepts it by replacing commas with dots.
        edtImporte.setText(String.format("%.2f",doc.Importe));
    }
    /**
     * Opens the payments screen for this document, passing its id, amount, class and both entity
     * ids. It is not started for a result, so nothing here refreshes afterwards.
     */
    private void PagoEntrega(){
        Intent k=new Intent(vContext,ActivityPagos.class);
        k.putExtra("IDDOC",doc.iddoc);
        k.putExtra("IMPORTE",doc.Importe);
        k.putExtra("IDCLASEDOC",doc.getClasedoc());
        k.putExtra("IDDES",doc.getIddes());
        k.putExtra("IDORI",doc.getIdori());
        startActivity(k);
    }
    /**
     * Asks before discarding changes; espa is kept in the esatras field because the "Si" listener
     * and Cancelar read it after this method returns.
     */
    private void PregSalir(Boolean espa){
        esatras=espa;
        try {
            final Dialogo dialogo = new Dialogo(vContext);
            dialogo.setTitulo("CANCELAR");
            dialogo.setMensaje("¿Desea cancelar los cambios?");
            dialogo.setNegativo("No",new OnClickListener(){
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                }
            });
            dialogo.setPositivo("Si",new OnClickListener(){
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                    Cancelar();
                    // Closes after a back-key cancel or for a document never saved; otherwise
                    // Cancelar has already reloaded it and the screen stays in view mode.
                    if (esatras||(iddocpedido==-1))    finish();
                }
            });
            dialogo.show();
        } catch (Exception ex) {
            app.Mensaje(vContext,"error", ex.getMessage());
        }
    }
    private void SeleccionarCliente(){
        Intent i = new Intent(vContext,ActivityBusCli.class);
        i.putExtra("FROMDOC",2);
        // Request code 1; the selected client comes back as the IDCLI extra in onActivityResult.
        startActivityForResult(i, 1);
        edtImporte.requestFocus();
    }
}
