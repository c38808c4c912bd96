/*
 * Lists sales, purchase or restaurant-table documents in a grid and opens the chosen one in
 * ActivityDocumento. The TIPODOCS extra and app.subapp choose the mode. When subapp is 1 the mode
 * is forced to MESAS, and ClickBuscar first runs WebUpload2 to push pending documents. Only when
 * that finishes does BuscarDocs run, and it then asks the web service for open tables through
 * WebLisMesas and places them after the local Documentos rows. In the other modes BuscarDocs reads
 * only the local SQLite database through CargaLocal, filtered by the text box. The shared array
 * datosList holds the rows on screen: CargaLocal sizes it and fills its head, WebLisMesas fills
 * its tail, and the two adapters read it.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Every document screen is started with request code 1, so returning from any of them reloads the
 * list through onActivityResult.
 */
public class ActivityBusDocumento extends Activity {

    private EditText edtBusDoc_filtro;
    private GridView lstBusDoc;
    private LinearLayout layBus, layDocs;
    private LinearLayout layBusDoc_p, layBusDoc_f;
    private ImageView imgBusDoc, imgBusDoc_del;
    private Spinner spiBusDoc;
    private TextView lblBusDoc_cont, lblBusDoc_tit;
    private Button btnBusDoc_filtro, btnBusDoc_alta, btnBusDoc_buscar, btnBusca2;
    /**
     * Application object that supplies the database, privileges, employee credentials, web service
     * address and the subapp mode used throughout.
     */
    private MiAplicacion app;
    private Context vContext;
    /**
     * Holds "VENTA", "MESAS" or any other value, which is treated as purchases; it picks the
     * spinner array, the title, the class number in DameClaseDoc and the query in CargaLocal.
     */
    private String tipodocs;
    /**
     * Rows currently shown. BuscarDocs sets it to null, CargaLocal allocates it with room for
     * local rows plus remote tables, and WebLisMesas writes the remote entries after the local
     * ones.
     */
    private ItemBusVenta[] datosList = null;
    private TextView prueba;
    /**
     * Toggled by the filter button; when true both horizontal panes get layout weight 1, otherwise
     * weight 0.
     */
    private boolean veofiltro = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_documento);

        // get the application object
        app = (MiAplicacion) getApplicationContext();

        // An app setting of 0 locks the screen to portrait; any other value locks it to landscape.
        if (app.getEnHorizontal() == 0)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        vContext = this;

        //recojo parametros de la actividad
        Bundle recogerParametros = getIntent().getExtras();
        // The caller must pass TIPODOCS, because the later contentEquals calls dereference this
        // value.
        tipodocs = recogerParametros.getString("TIPODOCS");
        // Table mode overrides whatever type the caller asked for.
        if ( app.subapp==1 ) tipodocs="MESAS";

        lblBusDoc_tit = (TextView) findViewById(R.id.LblBusDoc_tit);
        spiBusDoc = (Spinner) findViewById(R.id.SpiBusDoc);
        ArrayAdapter<CharSequence> adapter;
        // The order of entries in each string array matters, because DameClaseDoc turns the
        // selected spinner position into a document class number.
        if (tipodocs.contentEquals("VENTA")) {
            // Cargamos el combo con las series iniciales.
            adapter = ArrayAdapter.createFromResource(this, R.array.docventas_array, android.R.layout.simple_spinner_item);
            lblBusDoc_tit.setText("Ventas");
        } else if (tipodocs.contentEquals("MESAS")) {
            adapter = ArrayAdapter.createFromResource(this, R.array.docmesas_array, android.R.layout.simple_spinner_item);
            lblBusDoc_tit.setText("Mesas");
        } else {
            adapter = ArrayAdapter.createFromResource(this, R.array.doccompras_array, android.R.layout.simple_spinner_item);
            lblBusDoc_tit.setText("Compras");
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiBusDoc.setAdapter(adapter);

        //layouts
        this.layBus = (LinearLayout) findViewById(R.id.LayBusdoc_bus);
        this.layDocs = (LinearLayout) findViewById(R.id.LayBusDoc_docs);
        this.layBusDoc_f = (LinearLayout) findViewById(R.id.LayBusDoc_f);
        this.layBusDoc_p = (LinearLayout) findViewById(R.id.LayBusDoc_p);

        //buttons
        this.btnBusDoc_filtro = (Button) findViewById(R.id.BtnBusDoc_filtro);
        this.btnBusDoc_alta = (Button) findViewById(R.id.BtnBusDoc_alta);
        this.btnBusDoc_buscar = (Button) findViewById(R.id.BtnBusDoc_buscar);
        this.btnBusca2 = (Button) findViewById(R.id.BtnBusDoc_busca2);
        this.imgBusDoc = (ImageView) findViewById(R.id.ImgBusDoc);
        this.lstBusDoc = (GridView) findViewById(R.id.GridBusDoc);
        this.edtBusDoc_filtro = (EditText) findViewById(R.id.EdtBusDoc_filtro);
        this.imgBusDoc_del = (ImageView) findViewById(R.id.ImgBusDoc_del);
        this.lblBusDoc_cont = (TextView) findViewById(R.id.LblBusDoc_cont);
        this.prueba = (TextView) findViewById(R.id.prueba);

        // que botones/fila veo
        if ( app.subapp==1 ) {
            this.layDocs.setVisibility(View.GONE);
            this.layBus.setVisibility(View.GONE);
        }else{
            this.btnBusca2.setVisibility(View.GONE);
        }

        //lanzo la busqueda
        ClickBuscar();

        if (tipodocs.contentEquals("VENTA")) {
            //si no puede ver todos los documentos se bloquea el spinner
            spiBusDoc.setSelection(Integer.valueOf(app.getPrivilegios(5,6))-1);
            // When this privilege returns "S", the user stays locked on the document type chosen
            // from the privilege above.
            if (app.getPrivilegios(37, 38).contentEquals("S")) {
                spiBusDoc.setEnabled(false);
            }
        }else{
            spiBusDoc.setSelection(0);
        }

        //listeners
        spiBusDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BuscarDocs();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnBusDoc_filtro.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View vista) {

                //cerrar teclado
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtBusDoc_filtro.getWindowToken(), 0);

                // A single params object is given to both panes, so they always share the same
                // weight. Weight 0 with WRAP_CONTENT shrinks each pane to its content, while
                // weight 1 splits the free height equally between them.
                LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);

                if (veofiltro){
                    veofiltro=false;
                    mparams.weight = 0;
                }else{
                    veofiltro=true;
                    mparams.weight = 1;
                }

                //ponemos el peso que le damos a cada capa horizontal
                layBusDoc_p.setLayoutParams(mparams);
                layBusDoc_f.setLayoutParams(mparams);
                // Debug label that shows the class number DameClaseDoc currently returns.
                prueba.setText("documento seleccionado: " + Integer.toString(DameClaseDoc()));
            }
        });
        btnBusDoc_alta.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // In table mode a new table starts from a number typed into a dialog. In the other
                // modes a blank document of the selected class opens straight away, marked by
                // IDDOC -1.
                if ( app.subapp==1 ) {
                    try {
                        final DiagNumero diag_num=new DiagNumero(ActivityBusDocumento.this);
                        diag_num.setNegativo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                diag_num.dismiss();
                            }
                        });
                        diag_num.setPositivo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Runs before Numero is read below.
                                diag_num.GuardarLinea(true);
                                //me compruebo que está en el dispositivo
                                try {
                                    SQLiteDatabase db = app.BaseDatos(ActivityBusDocumento.this);
                                    // Checks whether a class-69 document with the typed number
                                    // already exists locally. A non-numeric entry makes parseInt
                                    // throw, and the catch reports it as a message.
                                    Cursor c = db.rawQuery("SELECT d.id_documento FROM Documentos d " +
                                            " WHERE d.id_clase_documento=69" +
                                            " and numero=" + Integer.parseInt(diag_num.Numero.toString().trim()), null);
                                    c.moveToFirst();
                                    // An existing local table opens by its id, so a second local
                                    // document is not created for the same number.
                                    if (c.getCount()>0){
                                        // lo tengo llamo a pantalla de documentos mesas y le paso el iddoc
                                        Intent i=new Intent(ActivityBusDocumento.this,ActivityDocumento.class);
                                        i.putExtra("IDDOC",c.getInt(0));
                                        i.putExtra("IMPORTE","0");
                                        // The cursor and the database are closed in both branches
                                        // before the next activity starts.
                                        c.close();
                                        db.close();
                                        startActivityForResult(i, 1);
                                    }else{
                                        c.close();
                                        db.close();
                                        // no lo tengo llamo a pantalla de documentos mesas con Iddoc=-1, clasedoc y le paso el numero de documento.
                                        Intent i=new Intent(ActivityBusDocumento.this,ActivityDocumento.class);
                                        // Here no local document exists, so ActivityDocumento gets
                                        // IDDOC -1 together with the class and the typed table
                                        // number.
                                        i.putExtra("IDDOC",-1);
                                        i.putExtra("CLASEDOC",DameClaseDoc());
                                        i.putExtra("NUMERODOC",diag_num.Numero);
                                        startActivityForResult(i, 1);
                                    }
                                }catch (Exception e) {
                                    app.Mensaje(ActivityBusDocumento.this,"error",e.getMessage());
                                }
                                // The dialog is dismissed after both the success path and the
                                // error path.
                                diag_num.dismiss();
                            }
                        });
                        diag_num.show("Alta de mesa");

                    }catch (Exception e){
                        app.Mensaje(ActivityBusDocumento.this,"Error",e.getMessage());
                    }
                }else {
                    Intent i = new Intent(ActivityBusDocumento.this, ActivityDocumento.class);
                    i.putExtra("IDDOC", -1);
                    i.putExtra("CLASEDOC", DameClaseDoc());
                    startActivityForResult(i, 1);
                }
            }
        });

        imgBusDoc_del.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // This only empties the filter box; the list is not reloaded until a search button
                // is pressed.
                edtBusDoc_filtro.setText(null);
            }
        });

        lstBusDoc.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                try {
                        // si es una mesa nueva hay que mirar si esta en el dispositivo movil antes de abrirla
                    if (tipodocs.contentEquals("MESAS") && ((ItemBusVenta) a.getItemAtPosition(position)).Iddoc==-1){
                        SQLiteDatabase db = app.BaseDatos(ActivityBusDocumento.this);
                        Cursor c = db.rawQuery("SELECT d.id_documento FROM Documentos d " +
                                " WHERE d.id_clase_documento=69" +
                                " and numero=" + Integer.parseInt(((ItemBusVenta) a.getItemAtPosition(position)).Numero.trim()), null);
                        c.moveToFirst();
                        if (c.getCount()>0){
                            //mesa en el dispositivo hay que obligar a llamar con el iddoc -.-
                            Intent i = new Intent(ActivityBusDocumento.this, ActivityDocumento.class);
                            // A local copy takes priority, so the screen opens with its local id
                            // instead of as a new document.
                            i.putExtra("IDDOC",c.getInt(0));
                            c.close();
                            db.close();
                            startActivityForResult(i, 1);
                        }else {
                            c.close();
                            db.close();
                            //mesa de enpc se manda a pantalla de mesas con el iddoc a -1 y el numero de mesa
                            Intent i = new Intent(ActivityBusDocumento.this, ActivityDocumento.class);
                            // No local copy exists, so the table opens as a new class-69 document
                            // carrying the remote row's number. Integer.valueOf throws on a
                            // non-numeric number, and the catch below shows the error.
                            i.putExtra("IDDOC", -1);
                            i.putExtra("CLASEDOC", DameClaseDoc());
                            i.putExtra("NUMERODOC", Integer.valueOf(((ItemBusVenta) a.getItemAtPosition(position)).Numero));
                            startActivityForResult(i, 1);
                        }
                    }else {
                        //normal
                        Intent i = new Intent(ActivityBusDocumento.this, ActivityDocumento.class);
                        // Local rows, and all rows outside table mode, open by their stored
                        // document id.
                        i.putExtra("IDDOC", ((ItemBusVenta) a.getItemAtPosition(position)).Iddoc);
                        startActivityForResult(i, 1);
                    }
                } catch (Exception e) {
                    app.Mensaje(vContext,"Error",e.getMessage());
                }
            }
        });

        btnBusDoc_buscar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ClickBuscar();
            }
        });

        btnBusca2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ClickBuscar();
            }
        });

        imgBusDoc.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                app.SelecRed(ActivityBusDocumento.this);
            }
        });

    } //oncreate

    /**
     * The result code is not checked, so a cancelled document screen also triggers a full reload,
     * including the upload step in table mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //llamo al listener cuando se cierra la actividad...
        if (requestCode == 1) {
            //refresco la lista
            ClickBuscar();
        }
    }

/**
 * Asynchronous request for the open tables on the server. The fields correcto, respJSON and
 * respuesta are inherited from WebConexion and read here once the request is done.
 */
private class WebLisMesas extends WebConexion {
    private ProgressDialog pDialog;
    @Override
    protected void onPreExecute(){
        // Sets the status icon to the connecting colour and shows a progress dialog that cannot be
        // cancelled until onPostExecute dismisses it.
        imgBusDoc.setImageResource(R.drawable.ic_download);
        imgBusDoc.setBackgroundResource(R.color.conexing);
        pDialog = new ProgressDialog(vContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage("Pidiendo listado de mesas abiertas ...");
        pDialog.setCancelable(false);
        pDialog.show();
    }
    @Override
    protected void onProgressUpdate(String... valores) {
        // Progress updates are used only to report background errors, and just the first value is
        // shown.
        app.Mensaje(vContext,"Error doInBackground (Weblismesas)",valores[0]);
    }
    @Override
    protected void onPostExecute(Boolean conex_ok) {

        int i;
        boolean hay_conexion = false;

        // The server status string is one of "0", "NO" (with a MOTIVO reason), "SI" or "VACIO".
        // Only "SI" sets hay_conexion; every other outcome, including an unknown status, falls
        // back to the local-only load below.
        if (conex_ok) {
            try {
                if (correcto.contentEquals("0")) {
                    imgBusDoc.setImageResource(R.drawable.ic_download);
                    imgBusDoc.setBackgroundResource(R.color.conexerror);
                    app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");
                } else if (correcto.contentEquals("NO")) {
                    imgBusDoc.setImageResource(R.drawable.ic_download);
                    imgBusDoc.setBackgroundResource(R.color.conexerror);
                    app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                } else if (correcto.contentEquals("SI")) {

                    imgBusDoc.setImageResource(R.drawable.ic_download);
                    imgBusDoc.setBackgroundResource(R.color.conexok);

                    // cargo los datos locales y luego coloco las mesas de enpc al final.
                    i = CargaLocal(respuesta.length());

                    // hay que ir rellenando el array con la respuesta del enpc.
                    for (int f = i; f < respuesta.length() + i; f++) {
                        respJSON = respuesta.getJSONObject(f - i);
                        // Remote tables are stored with class 69 and Iddoc -1; that -1 is what the
                        // grid click and AdaptadorItemBusVenta2 use to tell them apart from local
                        // documents.
                        datosList[f] = new ItemBusVenta(respJSON.getString("NUMERO"), ""
                                , respJSON.getString("IMPORTE"), ""
                                , ""
                                , 69
                                , -1);
                        // The server's document and client ids are kept for FotoListener, which
                        // opens the client statement.
                        datosList[f].IddocEnpc = respJSON.getInt("IDDOC");
                        datosList[f].IdCliEnpc = respJSON.getInt("IDCLI");
                    }

                    AdaptadorItemBusVenta2 adaptador2 = new AdaptadorItemBusVenta2(ActivityBusDocumento.this, datosList);
                    // Tables are shown as two-column tiles, while the local list adapter leaves
                    // the column count unchanged.
                    lstBusDoc.setNumColumns(2);
                    lstBusDoc.setAdapter(adaptador2);

                    hay_conexion = true;

                } else if (correcto.contentEquals("VACIO")){
                    imgBusDoc.setImageResource(R.drawable.ic_download);
                    imgBusDoc.setBackgroundResource(R.color.conexok);
                }
            } catch (Exception e) {
                app.Mensaje(vContext,"Error onPostExecute(WebLisMesas)",e.getMessage());
            }
        } else { // La conexion dio resultado false
            imgBusDoc.setImageResource(R.drawable.ic_download);
            imgBusDoc.setBackgroundResource(R.color.conexerror);
            app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");
        }

        // rellenado del array cuando el enpc no responde
        pDialog.dismiss();
        // CargaLocal sets an adapter only outside table mode, so this block has to attach the tile
        // adapter itself.
        if (!hay_conexion) {
            CargaLocal(0);
            // datosList stays null when there are neither local rows nor reserved remote slots,
            // and in that case no adapter is attached.
            if (datosList != null) {
                AdaptadorItemBusVenta2 adaptador2 = new AdaptadorItemBusVenta2(ActivityBusDocumento.this, datosList);
                lstBusDoc.setNumColumns(2);
                lstBusDoc.setAdapter(adaptador2);
            }
        }
    }
}

    /**
     * Shared by both adapters: the tile adapter uses only Numero, Importe, img and lay, and the
     * list adapter uses the five text views.
     */
    static class ViewHolder {
        TextView Numero;
        TextView Fecha;
        TextView Importe;
        TextView Cliente;
        TextView Estado;
        LinearLayout lay;
        ImageView img;
    }

    /**
     * Click handler for the image on a remote table tile; it captures one row at bind time.
     */
    public class FotoListener implements View.OnClickListener{

        private ItemBusVenta vItemBusVenta;

        public FotoListener (ItemBusVenta itemBusVenta) {
            this.vItemBusVenta = itemBusVenta;
        }

        public void onClick(View view) {
            try {
                // Se abre el extracto del cliente de la mesa:
                Intent i=new Intent(vContext, ActivityExtractoCli.class);
                i.putExtra("FROMCLI",vItemBusVenta.IdCliEnpc);
                i.putExtra("1DOC",vItemBusVenta.IddocEnpc);
                // The table number must parse as an integer; if it does not, the throw is caught
                // and shown as a message.
                i.putExtra("MESA",Integer.valueOf(vItemBusVenta.Numero));
                startActivity(i);
            } catch (Throwable t) {
                app.Mensaje(ActivityBusDocumento.this,"Error",t.getMessage());
            }
        }
    }

    /**
     * Clears the grid, the counter and the row array before each load, so an earlier result never
     * mixes with the new one. The status icon starts in the error colour, and only a successful
     * request changes it.
     */
    public void BuscarDocs(){

        try {
            // quito el contenido que puede haberse cargado en el listview anterior.
            lstBusDoc.setAdapter(null);
            datosList=null;
            lblBusDoc_cont.setText("");
            imgBusDoc.setImageResource(R.drawable.ic_download);
            imgBusDoc.setBackgroundResource(R.color.conexerror);

            if (app.subapp==1) {
                //listado de mesas abiertas antes de cargar los datos propios
                final WebLisMesas pedirRed = new WebLisMesas();
                JSONObject params = new JSONObject();
                // Request body with the database id and the employee's credentials, asking for all
                // open tables.
                params.put("IDBD",app.idbd);
                params.put("EMPLEADO",app.getEmpleado());
                params.put("PASSWORD",app.getPass());
                params.put("ORDEN","TODAS");

                pedirRed.setDato(params);
                // The thread-pool executor lets this request run in parallel with other AsyncTasks
                // instead of waiting on the default serial executor.
                pedirRed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/lismesasabiertas.php");
            }else{
                CargaLocal(0);
            }
        }catch (Exception e) {
            app.Mensaje(this,"Error en Buscar",e.getMessage());
        }
    }

    /**
     * The search entry point for the buttons, the first load and returns from document screens.
     */
    private void ClickBuscar() {
        //cerrar teclado
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtBusDoc_filtro.getWindowToken(), 0);

        if ( app.subapp==1 ) {
            //ahora compruebo si hay documentos que subir, si los hay los intento subir y al final busco documentos en el dispositivo y en el enpc internet
            WebUpload2 subirDocs = new WebUpload2();
            // WebUpload2 calls BuscarDocs from onPostExecute whatever the upload result, so in
            // table mode the list reloads only after the upload attempt has ended.
            subirDocs.Inicializo("TODO", this, app.BaseDatos(this), app.getServicioweb(), Integer.valueOf(app.getEmpleado()), app.getPass(), app.HayPendiente(this), false);
            subirDocs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            // directamente busco en la local que es donde estaran todos.
            BuscarDocs();
        }
    }

    /**
     * Loads local documents of the current class into datosList and reserves NumMesas more slots
     * at the end for remote tables. It returns the number of local rows written, which is 0 when
     * there are none or when an error is caught.
     */
    private int CargaLocal(Integer NumMesas){
        Cursor c;
        String cli, Estado;
        int i = 0;
        String SQL = "";
        String f1;
        String condemp="";
        // Stage marker ("0" to "4") added to the error title, so a failure shows how far the load
        // got.
        String se="0";

        SQLiteDatabase db = app.BaseDatos(this);
        try {
            Integer Clasedoc=DameClaseDoc();
            se="1";

            // Sales are limited to clients whose agent is the current employee unless the
            // privilege returns "T" or an application flag is set. This prefix goes into the WHERE
            // clause before the filter group.
            if ( tipodocs.contentEquals("VENTA") && (!app.getPrivilegios(1, 2).contentEquals("T") && !app.CliAlvarez) )
                condemp=" (c.idage=" + app.getIdemp() + ") and ";
            se="2";

            if (tipodocs.contentEquals("VENTA")) {
                SQL="SELECT d.serie,d.numero,d.fecha,d.importe,d.importe_liberado,c.nombre,c.nombre_comer,d.id_documento,d.empresa FROM Documentos d left join Clientes c on (c.idcliente=d.id_entidad_destino) WHERE d.id_clase_documento=? and "+condemp+" (c.nombre like ? "+
                        "                      or c.nombre_comer like ? "+
                        "                      or d.numero like ? "+
                        "                      or d.importe like ? "+
                        "                      or d.fecha like ? "+
                        "                      or d.serie like ? "+
                        "                      ) ORDER BY d.fecha desc,d.serie desc,d.numero desc";

                // The same filter text fills every LIKE placeholder, wrapped in % for substring
                // matching, so "12" matches number 120 or a client name containing 12. An empty
                // box gives "%%", which matches any non-null value.
                String[] argumentos = new String[] {Clasedoc.toString(),"%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%"};

                // A group filter of -1 means no group. Any other value adds a join on
                // Entidades_grupos and keeps only clients in that group, using the same arguments.
                if ( app.getFiltrogrupo()==-1 ) {
                    c = db.rawQuery(SQL, argumentos);
                }else{
                    SQL="SELECT d.serie,d.numero,d.fecha,d.importe,d.importe_liberado,c.nombre,c.nombre_comer,d.id_documento,d.empresa FROM Documentos d " +
                            "left join Clientes c on (c.idcliente=d.id_entidad_destino) " +
                            "left join Entidades_grupos e on (e.id_entidad=c.idcliente) " +
                            "WHERE d.id_clase_documento=? and "+condemp+" e.id_grupo="+Integer.toString(app.getFiltrogrupo()) +
                            "                 and  (c.nombre like ? "+
                            "                      or c.nombre_comer like ? "+
                            "                      or d.numero like ? "+
                            "                      or d.importe like ? "+
                            "                      or d.fecha like ? "+
                            "                      or d.serie like ? "+
                            "                      ) ORDER BY d.fecha desc,d.serie desc,d.numero desc";
                    c = db.rawQuery(SQL, argumentos);

                }
            }else if (tipodocs.contentEquals("MESAS")) {
                // Table mode ignores the filter box and the spinner and lists every local class-69
                // document in number order.
                SQL="SELECT d.serie,d.numero,d.fecha,d.importe,d.importe_liberado,c.nombre,c.nombre_comer,d.id_documento,d.empresa FROM Documentos d left join Clientes c on (c.idcliente=d.id_entidad_destino) WHERE d.id_clase_documento=69 ORDER BY d.numero";
                c = db.rawQuery(SQL, null);
            }
            else {
                // Purchases join suppliers through the origin entity, search and sort on the
                // supplier's document number and date, and select numero_doc as column 9 for
                // display. condemp is always empty here because only sales set it.
                SQL="SELECT d.serie,d.numero,d.fecha_doc,d.importe,d.importe_liberado,p.nombre,p.nombre_comer,d.id_documento,d.empresa,d.numero_doc FROM Documentos d left join Proveedores p on (p.id_entidad=d.id_entidad_origen) WHERE d.id_clase_documento=? and "+condemp+" (p.nombre like ? "+
                        "                      or p.nombre_comer like ? "+
                        "                      or d.numero_doc like ? "+
                        "                      or d.importe like ? "+
                        "                      or d.fecha_doc like ? "+
                        "                      ) ORDER BY d.fecha_doc desc,d.numero_doc desc";

                String[] argumentos = new String[] {Clasedoc.toString(),"%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%",
                        "%"+edtBusDoc_filtro.getText().toString()+"%"};

                c = db.rawQuery(SQL, argumentos);
            }
            se="3";
            // nos situamos en el primer registro de la consulta
            c.moveToFirst();

            if (app.subapp==1) {
                lblBusDoc_tit.setText("Total Mesas: 0");
            }
            // With no local rows, the array is allocated only when remote slots are requested;
            // otherwise datosList stays as BuscarDocs left it (null), and the method returns 0.
            if ( c.getCount() <=0) {
                if ( NumMesas>0) {
                    if ( app.subapp==1 )lblBusDoc_tit.setText("Total Mesas: "+NumMesas);
                    datosList = new ItemBusVenta[NumMesas];
                }
            } else {

                // numero de documentos locales; las mesas de enpc se colocan detras
                i = c.getCount();

                // Local rows fill indexes 0 to count-1, and the NumMesas slots after them are left
                // for WebLisMesas.
                datosList = new ItemBusVenta[c.getCount() + NumMesas];
                lblBusDoc_cont.setText(" R:" + String.valueOf(c.getCount() + NumMesas));

                if ( app.subapp==1 )lblBusDoc_tit.setText("Total Mesas: "+String.valueOf(c.getCount() + NumMesas));

                int pos = 0;

                do {
                    // Each position is visited explicitly with moveToPosition, so pos always
                    // matches the array index.
                    if ( c.moveToPosition(pos) ) {

                        // nombre de cliente
                        if (c.getType(6)==Cursor.FIELD_TYPE_NULL)
                            cli="";
                        else
                            cli = c.getString(6);

                        if (cli.isEmpty())
                            if (c.getType(5)==Cursor.FIELD_TYPE_NULL)
                                cli="";
                            else
                                cli = c.getString(5);

                        // Estado segun lo liberado frente al importe del documento
                        if (c.getType(4)==Cursor.FIELD_TYPE_NULL) {
                            Estado="Pendiente";
                        } else if (c.getDouble(4)==c.getDouble(3)) {
                            if (Clasedoc==4 || Clasedoc==8 || Clasedoc==33 || Clasedoc==34)
                                Estado="Cobrada";
                            else if (Clasedoc==3 || Clasedoc==7)
                                Estado="Facturado";
                            else
                                Estado="Cerrado";
                        } else
                            Estado="Parcial";

                        // Formateo la fecha
                        f1 = app.Fecddmmaa(this,c.getString(2),4);

                        // Sales and class 6 show "serie-numero", so serie A with number 15 appears
                        // as "A-15". Class 69 shows the bare number, and other purchases show
                        // numero_doc from column 9.
                        if (tipodocs.contentEquals("VENTA") || Clasedoc==6) {
                            // The amount uses the default locale with grouping and two decimals,
                            // so 1234.5 shows as 1,234.50 in an English locale.
                            datosList[pos] = new ItemBusVenta(c.getString(0)+"-"+c.getString(1), f1
                                , String.format("%,.2f", c.getDouble(3)), cli, Estado, Clasedoc, c.getInt(7));
                        } else if (Clasedoc==69) {
                            // Mesa de restaurante
                            datosList[pos] = new ItemBusVenta(c.getString(1), f1
                                , String.format("%,.2f", c.getDouble(3)), cli, Estado, Clasedoc, c.getInt(7));
                        } else {
                            // Documento de compra: se muestra numero_doc
                            datosList[pos] = new ItemBusVenta(c.getString(9), f1
                                , String.format("%,.2f", c.getDouble(3)), cli, Estado, Clasedoc, c.getInt(7));
                        }

                    }
                    pos++;
                } while(pos < c.getCount());
                se="4";
                // In table mode the adapter is left to WebLisMesas, because remote rows still have
                // to be added to the array.
                if (app.subapp!=1) {
                    AdaptadorItemBusVenta adaptador = new AdaptadorItemBusVenta(this, datosList);
                    lstBusDoc.setAdapter(adaptador);
                }
            }
            c.close();
            db.close();
        } catch (Exception e) {
            app.Mensaje(this,"Error CargaLocal:" + se,e.getMessage());
        }
        // The caller uses this as the first free index in datosList.
        return i;

    }

    /**
     * Maps the mode and spinner position to a document class. Sales use position + 1, so position
     * 0 gives class 1, and tables always use 69. Purchases use position + 6, with 9 and 10
     * remapped to 33 and 34, so position 3 gives class 33.
     */
    private int DameClaseDoc(){
        int clase;
        if (tipodocs.contentEquals("VENTA")) {
            clase=spiBusDoc.getSelectedItemPosition()+1;
        }else if (tipodocs.contentEquals("MESAS")) {
            clase=69;
        }else{
            clase=spiBusDoc.getSelectedItemPosition()+6;
            if (clase==9)  clase=33;
            if (clase==10)  clase=34;
        }
        return clase;
    }

    /**
     * Runs the parent's upload handling unchanged and adds only the reload once the upload has
     * finished.
     */
    private class WebUpload2 extends WebUpload {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(String... valores) {
            super.onProgressUpdate(valores);
        }
        @Override
        protected void onPostExecute(Boolean conex_ok) {
            super.onPostExecute(conex_ok);
            // Running after super.onPostExecute means the list reflects whatever the upload has
            // just changed.
            BuscarDocs();
        }
    }

    // clase usada para colocar los evento de la línea en el caso de estar conectado al servidor de enpc
    class AdaptadorItemBusVenta2 extends ArrayAdapter<ItemBusVenta> {
        private ItemBusVenta[] vItemBusVenta;
        public AdaptadorItemBusVenta2(Context context, ItemBusVenta[] itemBusVenta) {
            super(context, R.layout.item_bus_venta2, itemBusVenta);
            vItemBusVenta = itemBusVenta;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;
            try {

                if(item==null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // Views are inflated without a parent and then reused through the ViewHolder
                    // stored in the tag.
                    item = inflater.inflate(R.layout.item_bus_venta2, null);

                    holder = new ViewHolder();
                    holder.Numero = (TextView)item.findViewById(R.id.LblItemBusVenta2_num);
                    holder.Importe = (TextView)item.findViewById(R.id.LblItemBusVenta2_imp);
                    holder.img =(ImageView)item.findViewById(R.id.ImgItemBusVenta2);
                    holder.lay  = (LinearLayout)item.findViewById(R.id.LayItemBusVenta2);
                    item.setTag(holder);
                } else {
                    holder = (ViewHolder)item.getTag();
                }

                holder.Numero.setText(vItemBusVenta[position].Numero);
                holder.Importe.setText(vItemBusVenta[position].Importe);

                // A new listener is set on every bind, so a recycled tile always points at the row
                // currently shown.
                holder.img.setOnClickListener(new FotoListener(vItemBusVenta[position]));

                // Both branches set the background and the visibility, so a recycled tile never
                // keeps the look of its previous row.
                if (vItemBusVenta[position].Iddoc==-1){
                    holder.lay.setBackgroundResource(R.color.grisClaro);
                    holder.img.setVisibility(View.VISIBLE);
                }else{
                    holder.lay.setBackgroundResource(R.color.fondo);
                    holder.img.setVisibility(View.GONE);
                }

            }  catch (Exception e) {
                app.Mensaje(ActivityBusDocumento.this, String.format("Error:%s", position), e.getMessage());
            }
            return item;
        }
    }

    /**
     * List adapter for local documents outside table mode, showing number, date, amount, client
     * and state.
     */
    class AdaptadorItemBusVenta extends ArrayAdapter<ItemBusVenta> {

        private ItemBusVenta[] vItemBusVenta;
        public AdaptadorItemBusVenta(Context context, ItemBusVenta[] itemBusVenta) {
            super(context, R.layout.item_bus_venta, itemBusVenta);
            vItemBusVenta = itemBusVenta;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;
            try {
                if(item==null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_venta, null);

                    holder = new ViewHolder();
                    holder.Numero = (TextView)item.findViewById(R.id.LblItemBusVenta_num);
                    holder.Fecha = (TextView)item.findViewById(R.id.LblItemBusVenta_fec);
                    holder.Importe = (TextView)item.findViewById(R.id.LblItemBusVenta_imp);
                    holder.Cliente =(TextView)item.findViewById(R.id.LblItemBusVenta_cliente);
                    holder.Estado =(TextView)item.findViewById(R.id.LblItemBusVenta_estado);

                    item.setTag(holder);
                } else {
                    holder = (ViewHolder)item.getTag();
                }

                holder.Numero.setText(vItemBusVenta[position].Numero);
                holder.Fecha.setText(vItemBusVenta[position].Fecha);
                holder.Importe.setText(vItemBusVenta[position].Importe);
                holder.Cliente.setText(vItemBusVenta[position].Cliente);
                holder.Estado.setText(vItemBusVenta[position].Estado);

                // The state gets a colour only for classes 1 to 4: classes 1 and 2 colour
                // Pendiente, Parcial and Cerrado; class 3 colours Pendiente and Facturado; class 4
                // colours Pendiente, Parcial and Cobrada. Other classes and states get no colour
                // call here.
                if (vItemBusVenta[position].Clasedoc==1 || vItemBusVenta[position].Clasedoc==2 ) {
                    if (vItemBusVenta[position].Estado.contentEquals("Pendiente")) {            	// Naranja
                        holder.Estado.setBackgroundResource(R.color.naranja);
                    } else if (vItemBusVenta[position].Estado.contentEquals("Parcial")) {  // Amarillo
                        holder.Estado.setBackgroundResource(R.color.amarillo);
                    } else if (vItemBusVenta[position].Estado.contentEquals("Cerrado")) {  // Verde
                        holder.Estado.setBackgroundResource(R.color.verde);
                    }
                } else if (vItemBusVenta[position].Clasedoc==3) {
                    if (vItemBusVenta[position].Estado.contentEquals("Pendiente")) {            	// Amarillo
                        holder.Estado.setBackgroundResource(R.color.amarillo);
                    } else if (vItemBusVenta[position].Estado.contentEquals("Facturado")) {  // Verde
                        holder.Estado.setBackgroundResource(R.color.verde);
                    }
                } else if (vItemBusVenta[position].Clasedoc==4) {
                    if (vItemBusVenta[position].Estado.contentEquals("Pendiente")) {            	// Naranja
                        holder.Estado.setBackgroundResource(R.color.naranja);
                    } else if (vItemBusVenta[position].Estado.contentEquals("Parcial")) {  // Amarillo
                        holder.Estado.setBackgroundResource(R.color.amarillo);
                    } else if (vItemBusVenta[position].Estado.contentEquals("Cobrada")) {  // Verde
                        holder.Estado.setBackgroundResource(R.color.verde);
                    }
                }



            } catch (Exception e) {
                app.Mensaje(ActivityBusDocumento.this, String.format("Error:%s", position), e.getMessage());
            }
            return item;
        }
    }

}
