/*
 * Shows a supplier's document statement fetched from the server. onCreate reads the supplier id,
 * and optionally a single document id, from the intent extras. It then takes the title from the
 * local Proveedores table and presets the date range from the first day of the current year to
 * today. CargarExtracto builds a JSON request and runs WebExtractoPro against extractopro.php, and
 * that task's onPostExecute turns the reply array into ItemExtractoCli rows shown by
 * AdaptadorItemExtractoPro. Fec1 and Fec2 are shared by the date pickers and the request, and
 * iddoc decides which kind of request is sent.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ActivityExtractoPro extends Activity {
    private SQLiteDatabase     db;
    private Context            vContext;
    private MiAplicacion       app;
    private ImageView          imgExtractoPro;
    private TextView           lblExtractoPro_tit;
    private ListView           lstExtractoPro;
    private EditText           edtDesde,edtHasta;
    private LinearLayout       layFitlro;
    private Button             btn5doc,btnBuscar;
    /**
     * Fec1 is the range start and Fec2 the range end; the date pickers change them and
     * CargarExtracto reads them only when it builds a request.
     */
    private Calendar           Fec1,Fec2;

    private int                idpro;
    /**
     * -1 means no single document was passed; only a value above 0 switches the screen to
     * single-document mode.
     */
    private int                iddoc = -1;
    /**
     * dt formats the date shown in the edit boxes day-first, while dtdb turns the same Calendar
     * value into the year-first form sent to the server as FEC1 and FEC2.
     */
    private SimpleDateFormat   dt = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat   dtdb = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Rows of the last SI reply, rebuilt from scratch on each such reply and handed to the
     * adapter.
     */
    private ItemExtractoCli[]  datosList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extractopro);//llama a la vista de activity_extractopro.xml
        app        = (MiAplicacion) getApplicationContext();
        // Orientation follows the app-wide setting: 0 locks portrait, any other value locks
        // landscape.
        if (app.getEnHorizontal()==0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }        imgExtractoPro         = (ImageView) findViewById(R.id.ImgExtractoPro);
        lstExtractoPro         = (ListView) findViewById(R.id.LstExtractoPro);
        edtDesde     = (EditText) findViewById(R.id.EdtExtractoPro_desde);
        edtHasta     = (EditText) findViewById(R.id.EdtExtractoPro_hasta);
        btn5doc      = (Button)   findViewById(R.id.BtnExtractoPro_5doc);
        btnBuscar               = (Button)   findViewById(R.id.BtnExtractoPro_buscar);
        lblExtractoPro_tit      = (TextView)  findViewById(R.id.LblExtractoPro_tit);
        layFitlro    = (LinearLayout) findViewById(R.id.LayExtractoPro_filtro);
        vContext                = this;

        try {   // Parametros recibidos: proveedor y, opcionalmente, un documento
            Bundle bundle=getIntent().getExtras();
            if (bundle!=null) {
                // FROMPRO is read only when extras exist; without extras idpro stays 0 and the
                // title falls back to showing 0.
                idpro=getIntent().getExtras().getInt("FROMPRO");
                // The containsKey guard keeps iddoc at -1 when the extra is absent, because getInt
                // would otherwise return 0.
                if (bundle.containsKey("1DOC"))  iddoc=getIntent().getExtras().getInt("1DOC");
            }

            // CARGA DE FECHAS
            Fec1=Calendar.getInstance();
            Fec2=Calendar.getInstance();
            // Calendar months start at 0, so Fec1 becomes January 1 of the current year, while
            // Fec2 keeps the current date.
            Fec1.set(Fec2.get(Calendar.YEAR),0,1);
            edtDesde.setText(dt.format(Fec1.getTime()));
            edtHasta.setText(dt.format(Fec2.getTime()));

            db = app.BaseDatos(vContext);
            // If no supplier row has this id_entidad, the title shows the bare id instead of code
            // and name.
            Cursor mfila = db.rawQuery("select codpro,nombre from Proveedores where id_entidad="+Integer.toString(idpro), null);
            if (mfila.moveToFirst()){
                lblExtractoPro_tit.setText(mfila.getString(0) +" - "+mfila.getString(1));
            } else { lblExtractoPro_tit.setText(Integer.toString(idpro));}
            mfila.close();
            db.close();

            // Single-document mode hides the date filter and requests at once; otherwise nothing
            // loads until Buscar or 5doc is pressed.
            if (iddoc>0) {
                layFitlro.setVisibility(View.GONE);
                CargarExtracto(true);
            }
        } catch (Exception e) { app.Mensaje(vContext, "Error onCreate",e.getMessage()); }

        // Buscar sends the chosen date range with the 5DOC flag set to false.
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CargarExtracto(false);
            }});

        // Each picker opens on the stored date and writes the chosen date back to both the
        // Calendar and the box, so the next request uses it.
        edtDesde.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Fec1.set(year,monthOfYear,dayOfMonth);
                            edtDesde.setText(dt.format(Fec1.getTime()));
                        }
                    },Fec1.get(Calendar.YEAR), Fec1.get(Calendar.MONTH), Fec1.get(Calendar.DAY_OF_MONTH)).show();
                } catch (Exception e) { app.Mensaje(vContext, "Error onclic(Desde)",e.getMessage()); }
            }
        });

        edtHasta.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Fec2.set(year,monthOfYear,dayOfMonth);
                            edtHasta.setText(dt.format(Fec2.getTime()));
                        }
                    },Fec2.get(Calendar.YEAR), Fec2.get(Calendar.MONTH), Fec2.get(Calendar.DAY_OF_MONTH)).show();
                } catch (Exception e) { app.Mensaje(vContext, "Error onclic(hasta)",e.getMessage()); }
            }
        });

        // This is the same request as Buscar except that 5DOC is true; in single-document mode
        // both buttons send the identical 1DOC request, because CargarExtracto ignores the flag
        // there.
        btn5doc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CargarExtracto(true);
            }});

        imgExtractoPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.SelecRed(vContext);
            }});
    }

    /**
     * Only starts the request and returns; the list is filled later in
     * WebExtractoPro.onPostExecute. A 1DOC request carries IDDOC and no dates, while a TOTAL
     * request carries the supplier, both dates and the 5DOC flag. An exception while building the
     * JSON shows a message and no task runs.
     */
    private void CargarExtracto(boolean cincoDoc) {
        db = app.BaseDatos(vContext);

        try {
            // Clearing the adapter first makes the old rows disappear while the new request is in
            // flight, and keeps them gone if it fails.
            lstExtractoPro.setAdapter(null);
            if (iddoc >0) {
                WebExtractoPro vwebclientepage = new WebExtractoPro();
                // Añadir Parametros de enviar
                JSONObject parametros = new JSONObject();
                parametros.put("IDBD", app.idbd);
                parametros.put("ORDEN", "1DOC");
                parametros.put("EMPLEADO", app.getEmpleado());
                parametros.put("PASSWORD", app.getPass());
                parametros.put("IDDOC",iddoc);
                vwebclientepage.setDato(parametros);
                // The thread pool executor lets this task run without waiting behind other
                // AsyncTasks on the default serial executor.
                vwebclientepage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/extractopro.php");
            }else{
                WebExtractoPro vwebclientepage = new WebExtractoPro();
                // Añadir Parametros de enviar
                JSONObject parametros = new JSONObject();
                parametros.put("IDBD", app.idbd);
                parametros.put("ORDEN", "TOTAL");
                parametros.put("EMPLEADO", app.getEmpleado());
                parametros.put("PASSWORD", app.getPass());
                parametros.put("IDPRO",idpro);
                parametros.put("FEC1",dtdb.format(Fec1.getTime()));
                parametros.put("FEC2",dtdb.format(Fec2.getTime()));
                parametros.put("5DOC",cincoDoc);
                vwebclientepage.setDato(parametros);
                vwebclientepage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/extractopro.php");
            }
        }catch(Exception e ) {
            app.Mensaje(vContext, "Error en CargarExtracto", e.getMessage());
        }
        db.close();
    }

    /**
     * Result handling reads correcto, respuesta and respJSON inherited from WebConexion. The
     * status icon background goes to conexing at start, then to conexerror or conexok at the end.
     */
    private class WebExtractoPro extends WebConexion {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() { //*** ANTES
            imgExtractoPro.setImageResource(R.drawable.ic_download);
            imgExtractoPro.setBackgroundResource(R.color.conexing);
            // Muestra el mensaje de dialogo
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo extracto ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Progress strings serve as error reports from the background step and are shown as
         * messages.
         */
        @Override
        protected void onProgressUpdate(String... progreso) {
            app.Mensaje(vContext, "Error doInBackground (ExtractoPro)",progreso[0]);
        }

        @Override
        protected void onPostExecute(Boolean resul) {
            // resul false ends in the error colour with an empty list. On true, correcto picks the
            // case: 0 means no server access, NO shows the server's MOTIVO, SI fills the list, and
            // VACIO only marks success and leaves the list empty.
            if (resul) {
                try {
                    if (correcto.contentEquals("0")) {
                        imgExtractoPro.setImageResource(R.drawable.ic_download);
                        imgExtractoPro.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar extracto proveedores");
                    } else if (correcto.contentEquals("NO")) {
                        imgExtractoPro.setImageResource(R.drawable.ic_download);
                        imgExtractoPro.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                    } else if (correcto.contentEquals("SI")) {
                        imgExtractoPro.setImageResource(R.drawable.ic_download);
                        imgExtractoPro.setBackgroundResource(R.color.conexok);

                        // The array is sized to the reply, so a reply of 3 objects gives rows 0 to
                        // 2 in server order; respJSON is overwritten by each element in turn.
                        datosList = new ItemExtractoCli[respuesta.length()];
                        for (int i = 0; i < respuesta.length(); i++) {
                            respJSON = respuesta.getJSONObject(i);
                            datosList[i] = new ItemExtractoCli();
                            datosList[i].doc  = respJSON.getString("DOC");
                            // An empty FEC stays empty without going through Fecddmmaa; any other
                            // value is reformatted with mode 4.
                            if (respJSON.getString("FEC").contentEquals("")) {
                                datosList[i].fec = "";
                            }else{
                                datosList[i].fec  = app.Fecddmmaa(vContext,respJSON.getString("FEC"),4);
                            }
                            datosList[i].num    = respJSON.getString("NUM");
                            datosList[i].impdoc = respJSON.getDouble("IMPDOC");
                            datosList[i].arti = respJSON.getString("ARTI");
                            datosList[i].vari = respJSON.getString("VARI");
                            datosList[i].canti = respJSON.getDouble("CANT");
                            datosList[i].pvp = respJSON.getDouble("PVP");
                            datosList[i].implin = respJSON.getDouble("IMPLIN");
                            // RESALTAR decides which of the two row layouts the adapter shows for
                            // this row.
                            datosList[i].resaltar = respJSON.getBoolean("RESALTAR");
                        }
                        AdaptadorItemExtractoPro adaptador = new AdaptadorItemExtractoPro(vContext, datosList);
                        lstExtractoPro.setAdapter(adaptador);

                    } else if (correcto.contentEquals("VACIO")) {
                        imgExtractoPro.setImageResource(R.drawable.ic_download);
                        imgExtractoPro.setBackgroundResource(R.color.conexok);
                    }
                } catch (Exception e) {
                    // A missing key or wrong type in any element lands here and empties the list,
                    // even if earlier rows were already parsed.
                    lstExtractoPro.setAdapter(null);
                    app.Mensaje(vContext, "Error onPostExecute(WebExtractoPro)", e.getMessage());
                }
            } else {
                imgExtractoPro.setImageResource(R.drawable.ic_download);
                imgExtractoPro.setBackgroundResource(R.color.conexerror);
                lstExtractoPro.setAdapter(null);
            }
            // Dismiss is reached on every path, because parse errors are caught inside the resul
            // branch.
            pDialog.dismiss();
        }
    }

    /**
     * Keeps a row's child views in the item's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder{
        TextView  doc,fec,num,impdoc,arti,vari,cant,pvp,implin,docfac;
        LinearLayout lay1,lay2;
    }

    // EL ADAPTADOR
    class AdaptadorItemExtractoPro extends ArrayAdapter<ItemExtractoCli> {
        private ItemExtractoCli[] vItemExtractoCli;

        /**
         * The adapter keeps its own reference to the array and reads each row from it by position.
         */
        public AdaptadorItemExtractoPro(Context context,ItemExtractoCli[] datos) {
            super(context, R.layout.item_extractocli, datos);
            vItemExtractoCli=datos;
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            MiAplicacion vapp = (MiAplicacion) getApplicationContext();

            ViewHolder viewHolder;
            try {
                // A recycled itemView already carries its ViewHolder in the tag; only new views
                // are inflated and have their children looked up.
                if (itemView!=null) {
                    viewHolder = (ViewHolder) itemView.getTag();
                } else {
                    LayoutInflater inflate= LayoutInflater.from(getContext());
                    itemView=inflate.inflate(R.layout.item_extractocli, null);
                    viewHolder = new ViewHolder();
                    viewHolder.doc   =(TextView)itemView.findViewById(R.id.LblItemExtractoCli_doc);
                    viewHolder.fec   =(TextView)itemView.findViewById(R.id.LblItemExtractoCli_fec);
                    viewHolder.num   =(TextView)itemView.findViewById(R.id.LblItemExtractoCli_num);
                    viewHolder.impdoc=(TextView)itemView.findViewById(R.id.LblItemExtractoCli_impdoc);
                    viewHolder.arti  =(TextView)itemView.findViewById(R.id.LblItemExtractoCli_art);
                    viewHolder.vari  =(TextView)itemView.findViewById(R.id.LblItemExtractoCli_var);
                    viewHolder.cant  =(TextView)itemView.findViewById(R.id.LblItemExtractoCli_cant);
                    viewHolder.pvp   =(TextView)itemView.findViewById(R.id.LblItemExtractoCli_pvp);
                    viewHolder.implin=(TextView)itemView.findViewById(R.id.LblItemExtractoCli_implin);
                    viewHolder.lay1  =(LinearLayout)itemView.findViewById(R.id.LayItemExtractoCli1);
                    viewHolder.lay2  =(LinearLayout)itemView.findViewById(R.id.LayItemExtractoCli2);
                    itemView.setTag(viewHolder);
                }
                // A los TextView dentro del LinearLayout del ListView se les asigna un valor
                viewHolder.doc.setText(vItemExtractoCli[position].doc);
                viewHolder.fec.setText(vItemExtractoCli[position].fec);
                viewHolder.num.setText(vItemExtractoCli[position].num);
                // A zero amount shows blank instead of 0.00. Non-zero amounts use the default
                // locale with grouping and 2 decimals, e.g. 1234.5 shows as 1,234.50 where commas
                // group thousands.
                if (vItemExtractoCli[position].impdoc==0){
                    viewHolder.impdoc.setText(null);
                }else{
                    viewHolder.impdoc.setText(String.format("%,.2f",vItemExtractoCli[position].impdoc));
                }
                viewHolder.arti.setText(vItemExtractoCli[position].arti);
                viewHolder.vari.setText(vItemExtractoCli[position].vari);
                // Quantity and price use 4 decimals, e.g. 2.5 shows as 2.5000; zero again shows
                // blank.
                if (vItemExtractoCli[position].canti==0){
                    viewHolder.cant.setText(null);
                }else{
                    viewHolder.cant.setText(String.format("%,.4f",vItemExtractoCli[position].canti));
                }

                if (vItemExtractoCli[position].pvp==0){
                    viewHolder.pvp.setText(null);
                }else {
                    viewHolder.pvp.setText(String.format("%,.4f",vItemExtractoCli[position].pvp));
                }

                if (vItemExtractoCli[position].implin==0){
                    viewHolder.implin.setText(null);
                }else{
                    viewHolder.implin.setText(String.format("%,.2f",vItemExtractoCli[position].implin));
                }

                // Si es linea resaltada muestra lay1 y oculta lay2, si no al reves
                if (vItemExtractoCli[position].resaltar) {viewHolder.lay1.setVisibility(View.VISIBLE);viewHolder.lay2.setVisibility(View.GONE);}
                else                                     {viewHolder.lay1.setVisibility(View.GONE);viewHolder.lay2.setVisibility(View.VISIBLE);}
            } catch (Exception e) { vapp.Mensaje(vContext, String.format("Error:%s",position), e.getMessage());}
            // The view is returned even after a caught error, so a row may keep only the fields
            // set before the failure.
            return(itemView);
        }
    }
}
