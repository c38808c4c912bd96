/*
 * Edits one locally stored document of class 40 whose lines each pair an article with a variety
 * and a quantity, tied to a destination chosen from the class-1 entities. onCreate fills the
 * spinner with those entities and calls IrADoc, which loads the first class-40 document or creates
 * one, then RefrescarLst shows its lines. Lines are added from the article-search fragment
 * (onArtiSeleccionado) or edited by tapping the list, and both change only the in-memory
 * Documento. Guardar writes the header, pending deletions and modified lines to SQLite. Each
 * upload button saves first, and WebUpload2 reloads the document once the upload finishes.
 */
package com.dorlavik.gesmovil;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityInventario extends AppCompatActivity implements FragmentBusArt.BusArtListener{

    /**
     * Parallel arrays filled in onCreate, where index i is also spinner position i. They stay null
     * if the entity query returns no rows.
     */
    private ItemSpiAlm    Almacenes= new ItemSpiAlm();

    private Context vContext;
    private SQLiteDatabase db;

    private MiAplicacion  app;
    private Documento     doc;
    private FragmentBusArt  fraBusArt;

    /**
     * Snapshot array of doc.lineas, rebuilt by RefrescarLst for the list adapter.
     */
    private Documento.Linea[] doc_lin;
    /**
     * Format used to show dates to the user; dtdb is the one written to the database.
     */
    private SimpleDateFormat    dt = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat dtdb; //formato de la db

    private Button btnAlta,btnBorrar,btnAddhoy,btnAddayer,btnFijarHoy,btnGuardar;
    private EditText edtFec;
    private ImageView imgInven;
    private ListView lstInven;
    private TextView  lblTit;
    private Spinner spiAlm;

    private LinearLayout layPanelArt, layPanelDoc;

    /**
     * True while the article-search panel is showing, so that onKeyDown sends Back to the document
     * panel instead of leaving the screen.
     */
    private boolean  artvisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventario);
        artvisible=false;
        app=(MiAplicacion)getApplicationContext();
        dtdb=new SimpleDateFormat("yyyy-MM-dd");

        // A stored value of 0 means portrait; any other value forces landscape.
        if (app.getEnHorizontal()==0)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        btnAlta    =(Button)  findViewById(R.id.BtnInven_alta);
        btnBorrar  =(Button)  findViewById(R.id.BtnInven_borrar);
        btnAddhoy  =(Button)  findViewById(R.id.BtnInven_addhoy);
        btnAddayer =(Button)  findViewById(R.id.BtnInven_addayer);
        btnFijarHoy=(Button)  findViewById(R.id.BtnInven_fijarhoy);
        btnGuardar =(Button)  findViewById(R.id.BtnInven_guardar);
        imgInven   =(ImageView) findViewById(R.id.ImgInven);
        lstInven   =(ListView)  findViewById(R.id.LstInven);
        lblTit     =(TextView)  findViewById(R.id.LblInven_tit);
        spiAlm     =(Spinner)   findViewById(R.id.SpiInven_alm);
        edtFec     =(EditText)  findViewById(R.id.EdtInven_fec);
        fraBusArt=(FragmentBusArt)getSupportFragmentManager().findFragmentById(R.id.FraInven_art);
        layPanelArt=(LinearLayout)findViewById(R.id.LayInven_panelArt);
        layPanelDoc=(LinearLayout)findViewById(R.id.LayInven_panelDoc);

        try {
            vContext=this;
            db = app.BaseDatos(vContext);
            // Entities of class 1 ordered by code; their order fixes the order of the spinner
            // items.
            Cursor datos= db.rawQuery("select id_entidad,codigo,nombre from entidades where id_clase_entidad=1 order by codigo" ,null);
            if (datos.moveToFirst()) {
                // Arrays are sized from the row count. Each row gives an id, a numeric code and a
                // label "codigo-nombre", so code 3 with name Norte becomes "3-Norte".
                Almacenes.idalm=new int[datos.getCount()];
                Almacenes.item=new String[datos.getCount()];
                Almacenes.codalm=new int[datos.getCount()];
                for (int i=0;i<datos.getCount();i++) {
                    datos.moveToPosition(i);
                    Almacenes.idalm[i]=datos.getInt(0);
                    Almacenes.codalm[i]=datos.getInt(1);
                    Almacenes.item[i]= datos.getString(1) + "-" + datos.getString(2);
                }
            }
            // The adapter shows Almacenes.item in array order, so spinner positions match the
            // idalm indexes used by the listeners and by IrADoc.
            ArrayAdapter<String> adaptador = new ArrayAdapter <String> (this, android.R.layout.simple_spinner_item,Almacenes.item);
            adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiAlm.setAdapter(adaptador);
            // The connection is closed before IrADoc, which opens its own through app.BaseDatos.
            db.close();
            // Runs after the spinner is filled, because IrADoc looks up the document's destination
            // in Almacenes.idalm to select it.
            IrADoc();
        }
        catch(Exception ep){
            app.Mensaje(this,"Error onCreate", ep.getMessage());
        }

        imgInven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.SelecRed(ActivityInventario.this);
            }
        });

        spiAlm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int posicion, long id) {
                // Maps the spinner position back to the entity id and stores it as the document's
                // destination; Guardar writes it later.
                doc.setIddes(Almacenes.idalm[posicion]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        edtFec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Calendar and DatePicker both count months from zero, so the values pass
                    // straight through in both directions.
                    new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int ano, int mes, int dia) {
                            // Only the in-memory date changes; it reaches the database on the next
                            // Guardar, formatted with dtdb.
                            doc.fecha.set(ano, mes, dia);
                            edtFec.setText(dt.format(doc.fecha.getTime()));
                        }
                    }, doc.fecha.get(Calendar.YEAR), doc.fecha.get(Calendar.MONTH), doc.fecha.get(Calendar.DAY_OF_MONTH)).show();
                }
                catch(Exception ep){
                    app.Mensaje(vContext,"Error onclic(fecha)", ep.getMessage());
                }
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves before finishing so the header and modified lines are stored.
                Guardar();
                ActivityInventario.this.finish();
            }
        });

        btnAlta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the document panel for the article-search panel; artvisible lets Back undo
                // the swap.
                layPanelArt.setVisibility(View.VISIBLE);
                layPanelDoc.setVisibility(View.GONE);
                artvisible=true;
            }
        });

        btnBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation; only the positive button reaches BorrarDoc.
                final Dialogo dialogo = new Dialogo(vContext);
                dialogo.setTitulo("BORRAR DOCUMENTO");
                dialogo.setMensaje("¿Desea borrar?");
                dialogo.setNegativo("No", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                    }
                });
                dialogo.setPositivo("Si", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                        BorrarDoc();
                    }
                });
                dialogo.show();
            }
        });

        btnFijarHoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt shows the date currently in the text field, which is the date Guardar
                // is about to store.
                final Dialogo dialogo = new Dialogo(vContext);
                dialogo.setTitulo("FIJAR HOY");
                dialogo.setMensaje("¿Desea FIJAR este inventario en el dia (" + edtFec.getText().toString() +") ?");
                dialogo.setNegativo("No", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                    }
                });
                dialogo.setPositivo("Si", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                        // Saves first so the upload reads up-to-date rows from the database.
                        Guardar();
                        WebUpload2 r = new WebUpload2();
                        // The first argument selects the upload operation; a fresh connection is
                        // passed in. When the task finishes, WebUpload2.onPostExecute empties and
                        // reloads the document.
                        r.Inicializo("INVEN_FIJ", vContext, app.BaseDatos(vContext),app.getServicioweb(),Integer.valueOf(app.getEmpleado()),app.getPass(),app.HayPendiente(vContext),false);
                        // Runs on the shared thread pool, so it does not wait behind other
                        // AsyncTasks that use the serial executor.
                        r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                dialogo.show();
            }
        });

        btnAddhoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the fixing button; only the dialog text and the operation code
                // passed to Inicializo differ.
                final Dialogo dialogo = new Dialogo(vContext);
                dialogo.setTitulo("SUMAR HOY");
                dialogo.setMensaje("¿Desea SUMAR este inventario en el dia (" + edtFec.getText().toString() + ") ?");
                dialogo.setNegativo("No", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                    }
                });
                dialogo.setPositivo("Si", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                        Guardar();
                        WebUpload2 r = new WebUpload2();
                        r.Inicializo("INVEN_ADDHOY",vContext,app.BaseDatos(vContext),app.getServicioweb(),Integer.valueOf(app.getEmpleado()),app.getPass(),app.HayPendiente(vContext),false);
                        r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                dialogo.show();
            }
        });

        btnAddayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow again, with the operation code for the day before the shown date.
                final Dialogo dialogo = new Dialogo(vContext);
                dialogo.setTitulo("SUMAR AYER");
                dialogo.setMensaje("¿Desea SUMAR este inventario en el dia ANTERIOR A (" + edtFec.getText().toString() + ") ?");
                dialogo.setNegativo("No", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                    }
                });
                dialogo.setPositivo("Si", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogo.dismiss();
                        Guardar();
                        WebUpload2 r = new WebUpload2();
                        r.Inicializo("INVEN_ADDAYER",vContext,app.BaseDatos(vContext),app.getServicioweb(),Integer.valueOf(app.getEmpleado()),app.getPass(),app.HayPendiente(vContext),false);
                        r.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                dialogo.show();
            }
        });

        lstInven.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                final DiagInven lineadoc = new DiagInven(vContext);
                // The tapped line becomes LineaActual, which both dialog buttons below act on.
                doc.LineaActual=(Documento.Linea)parent.getItemAtPosition(position);
                lineadoc.setNegativo(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the line from the document by its id; the database row is
                        // deleted on the next Guardar.
                        doc.BorrarLinea(doc.LineaActual.id_lineasdoc); //borro la linea
                        lineadoc.dismiss();
                        RefrescarLst();
                    }
                });
                lineadoc.setPositivo(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Changes are copied only when the dialog accepts its input; otherwise the
                        // dialog stays open.
                        if (lineadoc.ValidoLinea()) {
                            lineadoc.GuardarLinea();
                            doc.LineaActual.cantidad = lineadoc.Cantidad;
                            // A null variety is stored as an empty string.
                            if (lineadoc.Variedad == null)
                                doc.LineaActual.setVariedad("");
                            else
                                doc.LineaActual.setVariedad(lineadoc.Variedad);

                            // Marks the line so Guardar writes it; lines without this flag are
                            // skipped when saving.
                            doc.LineaActual.modi = true;
                            lineadoc.dismiss();
                            RefrescarLst();
                        }
                    }
                });
                lineadoc.show(doc.LineaActual.cantidad,
                        doc.LineaActual.tipoArti,
                        doc.LineaActual.getId_articulo(),
                        doc.LineaActual.descripcion,
                        doc.LineaActual.getVariedad());
                }
                catch(Exception ep){
                    app.Mensaje(vContext,"error en OnItemClick", ep.getMessage());
                }
            }
        });
    } //FIN ONCREATE()

        /**
         * Called by the search fragment when an article is picked. It creates a new line at once
         * and opens the line dialog for it. The line's id is stored on the picked item so that the
         * negative button can remove the same line and clear the link.
         */
        @Override
        public void onArtiSeleccionado(final ItemBusArt xItem) {
            try {
                final DiagInven lineadoc = new DiagInven(vContext);
                lineadoc.setNegativo(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doc.BorrarLinea(xItem.getIddoclin()); //borro la linea
                        xItem.setIddoclin(null);
                        lineadoc.dismiss();
                        fraBusArt.ocultarTeclado(true);
                    }
                });
                lineadoc.setPositivo(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (lineadoc.ValidoLinea()) {
                            lineadoc.GuardarLinea();
                            doc.LineaActual.cantidad = lineadoc.Cantidad;
                            if (lineadoc.Variedad == null)
                                doc.LineaActual.setVariedad("");
                            else
                                doc.LineaActual.setVariedad(lineadoc.Variedad);

                            doc.LineaActual.modi = true;
                            lineadoc.dismiss();
                            fraBusArt.ocultarTeclado(true);
                        }
                    }
                });
                // The new line becomes LineaActual, so the positive button below updates this
                // line.
                doc.NuevaLinea(0, -1);
                doc.LineaActual.setId_articulo(xItem.getIdArt());
                lineadoc.show(doc.LineaActual.cantidad,
                        doc.LineaActual.tipoArti,
                        doc.LineaActual.getId_articulo(),
                        doc.LineaActual.descripcion,
                        doc.LineaActual.getVariedad());
                // show returns without waiting for the dialog, so the link is set before either
                // button can run.
                xItem.setIddoclin(doc.LineaActual.id_lineasdoc);
            }
            catch (Exception ep) {
                app.Mensaje(vContext, "error en ArtiSeleccionado", ep.getMessage());
            }
        }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the search panel is open refreshes the list to show lines added there,
        // restores the document panel, and consumes the event.
        if(keyCode==KeyEvent.KEYCODE_BACK && artvisible) {
            artvisible=false;
            RefrescarLst();
            layPanelArt.setVisibility(View.GONE);
            layPanelDoc.setVisibility(View.VISIBLE);
            return(true);
        }else {
            // Any other Back saves the document before the default handling closes the screen.
            if (keyCode==KeyEvent.KEYCODE_BACK) Guardar();
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Deletes the lines and then the header with the same id, empties the in-memory document, and
     * calls IrADoc, which then creates a new class-40 document.
     */
    private void BorrarDoc() {
        db = app.BaseDatos(vContext);
        try {
            Object[] args=new Object[]{doc.iddoc};
            db.execSQL("delete from lineasdoc where id_documento=?",args);
            db.execSQL("delete from documentos where id_documento=?",args);
            doc.VaciarDoc();
            IrADoc();
        }
        catch(Exception ep){
            app.Mensaje(vContext,"error", ep.getMessage());
        }
    }

    /**
     * Saving follows a fixed order: the header fields, then the deletions queued in lineas_del,
     * then an insert or update for each line flagged modi. Errors are reported and the connection
     * is still closed at the end.
     */
    private void Guardar(){
        db = app.BaseDatos(vContext);
        try {
            // Values are listed in placeholder order: year, destination, date in yyyy-MM-dd form,
            // and the document id for the where clause.
            Object[] args=new Object[]{doc.fecha.get(Calendar.YEAR),doc.getIddes(),dtdb.format(doc.fecha.getTime()),doc.iddoc};
            db.execSQL("update Documentos set ano=?,id_entidad_destino=?,fecha=? where id_documento=?",args);

            for (int i = 0; i < doc.lineas_del.size(); i++) {
                Object[] argdel = new Object[]{doc.lineas_del.get(i), doc.iddoc};
                db.execSQL("delete from lineasdoc where id_lineasdoc=? and id_documento=?", argdel);
            }
            // Empties the queue so the same deletions are not run again on the next save.
            for (; doc.lineas_del.size()>0; ) doc.lineas_del.remove(0);

            // One timestamp per save, shared by every line written in this call and stored in the
            // modi column.
            long time= System.currentTimeMillis();
            java.sql.Timestamp tmestamp=new java.sql.Timestamp(time);

            for (int i=0;i<doc.lineas.size();i++){
                doc.LineaActual=doc.lineas.get(i);
                if (doc.LineaActual.modi) {
                    // orden_en_doc is set from the position i in doc.lineas. id_lineasdoc comes
                    // last, which fits both the update's where clause and the insert's last
                    // column, so one array serves both statements.
                    args = new Object[]{doc.LineaActual.id_documento, i, doc.LineaActual.getId_articulo(),
                            doc.LineaActual.tipo_item, doc.LineaActual.descripcion, doc.LineaActual.bruto,
                            doc.LineaActual.dto_euro, doc.LineaActual.dto1, doc.LineaActual.dto2, doc.LineaActual.neto,
                            doc.LineaActual.cantidad, doc.LineaActual.importe, doc.LineaActual.iva,
                            doc.LineaActual.cantidad_liberado, doc.LineaActual.id_doc_libera, doc.LineaActual.id_lineadoc_libera,
                            doc.LineaActual.imprimible, doc.LineaActual.deducible, doc.LineaActual.getId_variedad(), doc.LineaActual.ncantidad,
                            doc.LineaActual.tipo_unidad, doc.LineaActual.num_piezas, doc.LineaActual.largo, doc.LineaActual.ancho,
                            doc.LineaActual.grueso, doc.LineaActual.minimo, doc.LineaActual.multiplo_l, doc.LineaActual.multiplo_a,
                            doc.LineaActual.costo, doc.LineaActual.comision,tmestamp.toString(), doc.LineaActual.id_lineasdoc};
                    // Whether a row with this line id already exists decides between update and
                    // insert.
                    Cursor Datos = db.rawQuery("select id_lineasdoc from lineasdoc where id_lineasdoc=" + Integer.toString(doc.LineaActual.id_lineasdoc), null);
                    if (Datos.moveToFirst()) {
                        db.execSQL("update LineasDoc set id_documento=?,orden_en_doc=?,id_articulo=?,tipo_item=?,descripcion=?, bruto=?,dto_euro=?,dto1=?,dto2=?,neto=?,cantidad=?,importe=?,iva=?,cantidad_liberado=?, id_doc_libera=?,id_lineadoc_libera=?,imprimible=?,deducible=?,id_variedad=?,ncantidad=?, tipo_unidad=?,num_piezas=?,largo=?,ancho=?,grueso=?,minimo=?,multiplo_l=?,multiplo_a=?, costo=?,comision=?,modi=? where id_lineasdoc=?", args);
                    } else
                        db.execSQL("insert into LineasDoc ( id_documento,orden_en_doc,id_articulo,tipo_item,descripcion, bruto,dto_euro,dto1,dto2,neto,cantidad,importe,iva,cantidad_liberado, id_doc_libera,id_lineadoc_libera,imprimible,deducible,id_variedad,ncantidad, tipo_unidad,num_piezas,largo,ancho,grueso,minimo,multiplo_l,multiplo_a, costo,comision,modi,id_lineasdoc) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", args);
                    Datos.close();
                }
            }
            // A document with no lines is removed, so the next IrADoc creates a fresh one. The
            // delete matches every class-40 document, not only this one.
            if (doc.lineas.size() == 0)
                db.execSQL("delete from documentos where id_clase_documento=40");
        }
        catch(Exception ep){
            app.Mensaje(vContext,"Error guardar", ep.getMessage());
        }
        db.close();
    }

    private void IrADoc() {
        try {
            db = app.BaseDatos(vContext);
            // Only the first returned row is used. The query has no ORDER BY, so if several
            // class-40 documents exist, SQLite decides which one is loaded.
            Cursor datos = db.rawQuery("select empresa,ano,id_entidad_origen,id_entidad_destino,serie,numero,fecha,id_documento from documentos where id_clase_documento=40", null);
            // With no class-40 document, a new one is created for the current company, using the
            // company id as its origin.
            if (!datos.moveToFirst()) { //no hay documento ==> creo nuevo
                doc = new Documento(app, vContext, app.getIdempre());
                doc.setClasedoc(40);
                if (doc.Nuevo(doc.getClasedoc(), app.getIdempre())) {
                    doc.setIdori(app.getIdempre());
                    long time= System.currentTimeMillis();
                    java.sql.Timestamp tmestamp=new java.sql.Timestamp(time);
                    Object[] args = new Object[]{doc.getEmpresa(), doc.fecha.get(Calendar.YEAR), doc.getClasedoc(), doc.getIdori(),
                            doc.getIddes(), doc.serie, doc.numero, dtdb.format(doc.fecha.getTime()), doc.iddoc,tmestamp.toString()};
                    db.execSQL("insert into Documentos (empresa,ano,id_clase_documento,id_entidad_origen,id_entidad_destino,serie ,numero ,fecha , id_documento,modi) values (?,?,?,?,?,?,?,?,?,?)", args);
                    // Clears any line rows already stored under the new document id, so they are
                    // not loaded as its lines.
                    db.execSQL("delete from LineasDoc where id_documento=" + Integer.toString(doc.iddoc));
                } else {
                    // When Nuevo fails, its reason is shown and OK closes the screen.
                    Dialogo dialogo = new Dialogo(vContext);
                    dialogo.setTitulo("Error al crear nuevo documento");
                    dialogo.setMensaje(doc.motivo);
                    dialogo.setPositivo("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityInventario.this.finish();
                        }
                    });
                    dialogo.show();
                }
                datos.close();
                db.close();
            } else {
                // Reads columns by name; the company and id are enough for Documento.IrADoc to
                // load the rest.
                MiCursor cDatos = new MiCursor(datos);
                doc = new Documento(app, vContext, cDatos.getInt("empresa"));
                int iddoc = cDatos.getInt("id_documento");
                // The cursor and connection are closed before doc.IrADoc, which loads the header
                // and lines itself.
                datos.close();
                db.close();
                doc.IrADoc(iddoc);
            }
            edtFec.setText(dt.format(doc.fecha.getTime()));
            // Linear search for the destination id. With idalm {7,12,15} and destination 12, the
            // loop stops at i=1 and the spinner selects position 1. If the id is absent, the
            // selection is left as it was.
            boolean encontrado=false;
            int i;
            i=0;
            while (i<Almacenes.idalm.length && !encontrado)
                if (Almacenes.idalm[i]==doc.getIddes())
                    encontrado=true;
                else
                    i++;
            if (encontrado)
                spiAlm.setSelection(i);
            // The fragment gets the same Documento, so lines it adds go to the same list that
            // Guardar writes.
            fraBusArt.setDocumento(doc);
            RefrescarLst();
        }
        catch(Exception ep){
            app.Mensaje(vContext,"Error IrADoc", ep.getMessage());
        }
    }

    /**
     * Rebuilds the list from doc.lineas with a new adapter, so added, edited and removed lines all
     * show.
     */
    private void RefrescarLst(){
        try {
            lstInven.setAdapter(null);
            // Copies the list into an array because AdaptadorInvenLin takes an array; later
            // changes to doc.lineas are not seen until the next refresh.
            doc_lin =new Documento.Linea[doc.lineas.size()];
            for (int i=0;i<doc_lin.length;i++) {
                doc_lin[i] = doc.lineas.get(i);
            }
            final AdaptadorInvenLin lin = new AdaptadorInvenLin(vContext,doc_lin);
            lstInven.setAdapter(lin);
        }
        catch(Exception ep){
            app.Mensaje(vContext,"error refrescardoc" , ep.getMessage());
        }
    }

    /**
     * Holder for the spinner data; all three arrays share one index per entity.
     */
    private class ItemSpiAlm{
        public int[] idalm=null;
        public String[] item=null;
        public int[] codalm=null;
    }

    /**
     * Upload task whose only added step runs after it finishes: empty the document and reload it.
     * That step runs whatever the result flag is.
     */
    private class WebUpload2 extends WebUpload {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean valido) {
            super.onPostExecute(valido);
            // IrADoc then loads whichever class-40 document remains, or creates a new one if none
            // is left.
            doc.VaciarDoc();
            IrADoc();
        }

        @Override
        protected void onProgressUpdate(String... item) {
            super.onProgressUpdate(item);
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView Codigo,Nombre,Cant,Variedad;
        LinearLayout layLin2;
    }

    /**
     * Row adapter over the lines array; it shows code, description, variety and quantity.
     */
    class AdaptadorInvenLin extends ArrayAdapter<Documento.Linea> {

        private Documento.Linea[] vItemInvenLin;

        public AdaptadorInvenLin(Context context, Documento.Linea[] xItemInvenLin) {
            super(context, R.layout.item_inven_lin, xItemInvenLin);
            this.vItemInvenLin=xItemInvenLin;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vholder;
            View item=convertView;
            try {
                // Views are inflated and looked up only for new rows; recycled rows get their
                // holder back from the tag.
                if(item==null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item=inflater.inflate(R.layout.item_inven_lin,null);

                    vholder = new ViewHolder();
                    vholder.Codigo = (TextView) item.findViewById(R.id.LblItemInvenLin_codigo);
                    vholder.Nombre = (TextView) item.findViewById(R.id.LblItemInvenLin_nombre);
                    vholder.Cant= (TextView) item.findViewById(R.id.LblItemInvenLin_cantidad);
                    vholder.Variedad = (TextView) item.findViewById(R.id.LblItemInvenLin_variedad);
                    vholder.layLin2 = (LinearLayout) item.findViewById(R.id.LayItemInvenLin_lin2);
                    item.setTag(vholder);
                }
                else{
                    vholder=(ViewHolder)item.getTag();
                }
                // Visibility and text colour are set on every call, so a recycled row always
                // starts from the same look.
                vholder.layLin2.setVisibility(View.VISIBLE);
                vholder.Nombre.setTextColor(ActivityInventario.this.getResources().getColor(R.color.negro));

                vholder.Codigo.setText(vItemInvenLin[position].codigo);
                vholder.Nombre.setText(vItemInvenLin[position].descripcion);
                vholder.Variedad.setText(vItemInvenLin[position].getVariedad());
                // Four decimals with locale grouping; with comma grouping and a dot decimal
                // separator, 1234.5 shows as "1,234.5000".
                vholder.Cant.setText(String.format("%,.4f",vItemInvenLin[position].cantidad));
            }

            catch(Throwable ep){
                // Any failure is reported with the row position; the possibly half-filled view is
                // still returned.
                app.Mensaje(vContext,String.format("Error(%s):",position) , ep.getMessage());
            }

            return (item);
        }//Fin getview
    }
}
