/*
 * Lets the user pick a client code range and a date range, asks the central web service
 * lissegcli.php for a call follow-up listing, and shows the returned rows in a list with the
 * summed call time underneath. The detail and summary buttons and a tap on an undated row all go
 * through OnClickInforme, which builds the JSON request and starts a WebLisSegCli task. When that
 * task finishes, onPostExecute fills datosList, binds it through AdaptadorItemLisSegCli and
 * updates the total. The two Calendar fields are the shared state: the date buttons and pickers
 * change them and the request reads them.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Segumiento por cliente de las llamadas
 */
public class ActivityLisSegcli extends Activity {
    private Context vContext;
    private MiAplicacion app;
    private SQLiteDatabase db;

    private ImageView img;
    private Button btnDetalle,btnResumen;
    private EditText edtCli1,edtFec1,edtCli2,edtFec2;
    private Button btnBuscli1,btnMenosDesde,btnMasDesde;
    private Button btnBuscli2,btnMenosHasta,btnMasHasta;
    private ListView lst;
    /**
     * Rows of the last "SI" reply. The same array is handed to the adapter, so a list position
     * indexes it directly in the item click listener.
     */
    private ItemLisSegCli[] datosList;
    private TextView lblTotal;

    /**
     * These calendars, not the text in edtFec1 and edtFec2, are what the request sends. The edit
     * texts only mirror them after each change.
     */
    private Calendar Fec1,Fec2;
    /**
     * The same day is shown as dd-MM-yyyy in the fields and sent as yyyy-MM-dd through dtdb, so
     * the two formats must stay paired with their uses.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat dtdb= new SimpleDateFormat("yyyy-MM-dd");

    private int totTiempo=0; //acumulado de tiempo de llamadas

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lis_segcli);

        app = (MiAplicacion) getApplicationContext();
        // An app-level setting fixes the orientation: 0 means portrait and any other value means
        // landscape.
        if(app.getEnHorizontal()==0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        vContext=this;
        try{
            img=(ImageView)findViewById(R.id.ImgLisSegCli);
            btnDetalle=(Button)findViewById(R.id.BtnLisSegCli_detalle);
            btnResumen=(Button)findViewById(R.id.BtnLisSegCli_resumen);
            edtCli1=(EditText)findViewById(R.id.EdtLisSegCli_cli1);
            btnBuscli1=(Button)findViewById(R.id.BtnLisSegCli_buscli1);
            edtCli2=(EditText)findViewById(R.id.EdtLisSegCli_cli2);
            btnBuscli2=(Button)findViewById(R.id.BtnLisSegCli_buscli2);

            edtFec1=(EditText)findViewById(R.id.EdtLisSegCli_fecdesde);
            btnMenosDesde=(Button)findViewById(R.id.BtnLisSegCli_menosDesde);
            btnMasDesde=(Button)findViewById(R.id.BtnLisSegCli_masDesde);
            edtFec2=(EditText)findViewById(R.id.EdtLisSegCli_fechasta);
            btnMenosHasta=(Button)findViewById(R.id.BtnLisSegCli_menosHasta);
            btnMasHasta=(Button)findViewById(R.id.BtnLisSegCli_masHasta);

            lst=(ListView)findViewById(R.id.LstLisSegCli);
            lblTotal=(TextView)findViewById(R.id.LblLisSegCli_tot);

            // Both ends start at the current day, so the first request without changes covers a
            // single day.
            Fec1=Calendar.getInstance();
            Fec2=Calendar.getInstance();
            edtFec1.setText(dt.format(Fec1.getTime()));
            edtFec2.setText(dt.format(Fec2.getTime()));

            lblTotal.setText(String.format("%d",totTiempo));

            // Tapping the connection icon passes this activity's context to app.SelecRed; the same
            // icon shows the request state through its background colour.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.SelecRed(vContext);
                }
            });

            // Detail and summary differ only in the ORDEN value that OnClickInforme puts in the
            // request.
            btnDetalle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickInforme(true);
                }
            });

            btnResumen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickInforme(false);
                }
            });

            btnBuscli1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickBusCli1();
                }
            });

            btnBuscli2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickBusCli2();
                }
            });

            edtFec1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickFec1();

                }
            });

            edtFec2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickFec2();
                }
            });

            btnMenosDesde.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickMenosDesde();
                }
            });

            btnMasDesde.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickMasDesde();
                }
            });

            btnMenosHasta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickMenosHasta();
                }
            });

            btnMasHasta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    OnClickMasHasta();
                }
            });

            // A row with an empty date opens the detail for that row's client by putting its code
            // in both range fields. Rows that carry a date do nothing when tapped.
            lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        if (datosList[position].fecha.equals("")) {
                            edtCli1.setText(datosList[position].cod);
                            edtCli2.setText(datosList[position].cod);
                            OnClickInforme(true);
                            // Clearing is safe right after the call because OnClickInforme copies
                            // the field texts into the JSON before the task starts. The user is
                            // left with empty client fields afterwards.
                            edtCli1.setText("");
                            edtCli2.setText("");
                        }
                    }
                    catch (Exception e) {
                        app.Mensaje(vContext, "error", e.getMessage());
                    }
                }
            });
        }//fin try
        catch (Exception e) {
            app.Mensaje(this, "Error LisSegCli.OnCreate", e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 comes from the first client search and fills both ends, so picking one
        // client gives a one-client range. Request code 2 changes only the upper end.
        // Bundle.getInt returns 0 when CODCLI is absent.
        try {
            //desde ButCli1
            if (requestCode == 1 && resultCode == RESULT_OK) {
                edtCli1.setText(Integer.toString(data.getExtras().getInt("CODCLI")));
                edtCli2.setText(Integer.toString(data.getExtras().getInt("CODCLI")));
            }
            if (requestCode == 2 && resultCode == RESULT_OK) {
                edtCli2.setText(Integer.toString(data.getExtras().getInt("CODCLI")));
            }
        }
        catch (Exception e) {
            app.Mensaje(vContext, "error OnActivityResult", e.getMessage());
        }
    }

    //Tarea web ASyncrona, que pide los datos a la BD central en el servidor web
    private class WebLisSegCli extends WebConexion {
        /**
         * Created in onPreExecute and dismissed at the end of onPostExecute on every branch, so
         * each task owns exactly one dialog.
         */
        private ProgressDialog pDialog;

        /**
         * Runs on the UI thread before the request. It sets the icon to the connecting colour and
         * blocks the screen with a spinner that cannot be cancelled.
         */
        @Override
        protected void onPreExecute() {
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexing);
            //inicia progressdialog
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo listado ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Progress values are used here as a channel for error text from the background work, and
         * the first value is shown as a message.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            app.Mensaje(vContext, "Error doInBackground (LisSegCli)", values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The reply code in correcto selects the branch: "0" (no server access) and "NO"
            // (refused, with MOTIVO) only show a message, "SI" builds the rows, and "VACIO" clears
            // the list.
            if (result == true) {     //comunicación con servidor OK y lee JSONObject general
                try {
                    // The "0" and "NO" branches leave the adapter alone, but OnClickInforme
                    // already set it to null, so the list stays empty and the total is zeroed
                    // below.
                    if (correcto.contentEquals("0")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");
                    }
                    else if (correcto.contentEquals("NO")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                    }
                    else if (correcto.contentEquals("SI")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);

                        // There is one row per element of respuesta, so an empty array yields an
                        // empty list with a total of 0.
                        datosList=new ItemLisSegCli[respuesta.length()];

                        // The total is reset here before the rows are summed; every other reply,
                        // and an exception, leaves the list empty and the total is zeroed below.
                        totTiempo=0;
                        for (int i = 0; i < respuesta.length(); i++) {
                            respJSON=respuesta.getJSONObject(i);
                            datosList[i]=new ItemLisSegCli();
                            datosList[i].cod=respJSON.getString("COD");
                            // A blank FEC stays blank instead of going through app.Fecddmmaa, and
                            // that blank is what the row click listener tests for.
                            if (respJSON.getString("FEC").contentEquals(""))
                                datosList[i].fecha="";
                            else
                                datosList[i].fecha=app.Fecddmmaa(vContext,respJSON.getString("FEC"),2);
                            datosList[i].nombre=respJSON.getString("NOMBRE");
                            datosList[i].tiempo=respJSON.getInt("TIEMPO");
                            datosList[i].detalle=respJSON.getString("DETALLE");
                            totTiempo+=datosList[i].tiempo;
                        }

                        // The adapter and datosList share one array, so positions seen by the
                        // click listener match the rows shown.
                        AdaptadorItemLisSegCli adaptador = new AdaptadorItemLisSegCli(vContext,datosList);
                        lst.setAdapter(adaptador);
                    }
                    else if (correcto.contentEquals("VACIO")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);
                        lst.setAdapter(null);
                    }

                }
                catch (Exception e) {
                    // A failure while reading the reply drops any half-built list, so the total
                    // falls back to 0 below.
                    lst.setAdapter(null);
                    app.Mensaje(vContext, "Error onPostExecute(WebLisSegCli)", e.getMessage());
                }
            }
            else {    //error conexion
                img.setImageResource(R.drawable.ic_download);
                img.setBackgroundResource(R.color.conexerror);
                lst.setAdapter(null);
            }
            //fin progressdialog
            pDialog.dismiss();
            // For example, if a "SI" reply summed 120 and a later reply fails with no adapter set,
            // the label shows 0 rather than the stale 120.
            if (lst.getAdapter() == null) totTiempo=0;

            lblTotal.setText(String.format("%d",totTiempo));
        }
    }

    //-----------------------------------------------------------------------------Botones y otros
    private void OnClickInforme(boolean concli){

        try{
            // Clearing first removes the previous rows while the request is running, and it leaves
            // the adapter null for any reply that is not "SI".
            lst.setAdapter(null);

            //llama al webservice lissegcli.php
            WebLisSegCli ws=new WebLisSegCli();
            // IDBD and the stored employee and password go with every request, so the server can
            // check who is asking.
            JSONObject vdato=new JSONObject();
            vdato.put("IDBD", app.idbd);
            if (concli)
                vdato.put("ORDEN", "DETALLE");
            else
                vdato.put("ORDEN", "RESUMEN");

            vdato.put("EMPLEADO",app.getEmpleado());
            vdato.put("PASSWORD",app.getPass());

            // Client codes are sent as typed, so an empty field reaches the server as an empty
            // string.
            vdato.put("CLI1", edtCli1.getText().toString());

            vdato.put("CLI2", edtCli2.getText().toString());

            vdato.put("FEC1", dtdb.format(Fec1.getTime()));
            vdato.put("FEC2", dtdb.format(Fec2.getTime()));
            ws.setDato(vdato);
            // The thread pool executor lets this task run at the same time as other AsyncTasks
            // instead of waiting in the default serial queue.
            ws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,app.getServicioweb() + "/lissegcli.php");

        }//fin try
        catch (Exception e) {
            app.Mensaje(vContext,"Error en Buscar", e.getMessage());
        }
    }

    /**
     * Request code 1 makes onActivityResult fill both client fields.
     */
    private void OnClickBusCli1() {
        Intent vBusCli = new Intent(vContext, ActivityBusCli.class);
        vBusCli.putExtra("FROMDOC", 1);
        startActivityForResult(vBusCli, 1);
    }
    /**
     * Request code 2 makes onActivityResult fill only the upper client field.
     */
    private void OnClickBusCli2(){
        Intent vBusCli = new Intent(vContext, ActivityBusCli.class);
        vBusCli.putExtra("FROMDOC", 1);
        startActivityForResult(vBusCli, 2);
    }


    /**
     * The picker opens on the current Fec1 value and only writes back when a date is confirmed.
     */
    private void OnClickFec1() {
        try {
            DatePickerDialog.OnDateSetListener listener =
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view,int year, int month, int day) {
                            // DatePicker and Calendar both count months from zero, so the month is
                            // passed through unchanged. The time of day in Fec1 is kept, which
                            // does not matter because only the date is formatted.
                            Fec1.set(year, month, day);
                            edtFec1.setText(dt.format(Fec1.getTime()));
                        }
                    };
            DatePickerDialog dpDialog = new DatePickerDialog(vContext, listener, Fec1.get(Calendar.YEAR), Fec1.get(Calendar.MONTH), Fec1.get(Calendar.DAY_OF_MONTH));
            dpDialog.show();
        }
        catch (Exception e){
            app.Mensaje(vContext,"Error onclic(Desde fecha doc)",e.getMessage());
        }
    }
    private void OnClickFec2(){
        try {
            DatePickerDialog.OnDateSetListener listener =
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view,int year, int month, int day) {
                            Fec2.set(year, month, day);
                            edtFec2.setText(dt.format(Fec2.getTime()));
                        }
                    };
            DatePickerDialog dpDialog = new DatePickerDialog(vContext, listener, Fec2.get(Calendar.YEAR), Fec2.get(Calendar.MONTH), Fec2.get(Calendar.DAY_OF_MONTH));
            dpDialog.show();
        }
        catch (Exception e){
            app.Mensaje(vContext,"Error onclic(hasta fecha doc)",e.getMessage());
        }
    }

    /**
     * Calendar.add carries over, so adding a day to the last day of a month moves to the first of
     * the next month and the field shows that new date.
     */
    private void OnClickMasDesde() {
        Fec1.add(Calendar.DAY_OF_YEAR, 1);
        edtFec1.setText(dt.format(Fec1.getTime()));
    }
    private void OnClickMasHasta() {
        Fec2.add(Calendar.DAY_OF_YEAR, 1);
        edtFec2.setText(dt.format(Fec2.getTime()));
    }
    private void OnClickMenosDesde() {
        Fec1.add(Calendar.DAY_OF_YEAR, -1);
        edtFec1.setText(dt.format(Fec1.getTime()));
    }
    private void OnClickMenosHasta() {
        Fec2.add(Calendar.DAY_OF_YEAR, -1);
        edtFec2.setText(dt.format(Fec2.getTime()));
    }

    //-----------------------------------------------------------------------------Adaptador con ViewHolder
    static class ViewHolder{
        TextView cod;
        TextView nom;
        TextView fec;
        TextView tiempo;
        TextView detalle;
    }

    /**
     * Binds each ItemLisSegCli to the item_lis_segcli layout and fills its labels from the array
     * passed at construction.
     */
    class AdaptadorItemLisSegCli extends ArrayAdapter<ItemLisSegCli> {
        private ItemLisSegCli[] vItemLisSegClis;

        public AdaptadorItemLisSegCli(Context context, ItemLisSegCli[] items) {
            super(context, R.layout.item_lis_segcli, items);
            vItemLisSegClis = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;
            try {
                // A new view is inflated only when the list has none to recycle, and its holder is
                // stored as the tag for later reuse.
                if(item == null){
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_lis_segcli, null);

                    holder = new ViewHolder();
                    holder.cod = (TextView)item.findViewById(R.id.LblItemLisSegCli_cod);
                    holder.nom = (TextView)item.findViewById(R.id.LblItemLisSegCli_nom);
                    holder.tiempo = (TextView)item.findViewById(R.id.LblItemLisSegCli_tiempo);
                    holder.fec = (TextView)item.findViewById(R.id.LblItemLisSegCli_fec);
                    holder.detalle = (TextView)item.findViewById(R.id.LblItemLisSegCli_det);
                    item.setTag(holder);
                }
                else{
                    holder = (ViewHolder)item.getTag();
                }

                holder.cod.setText(vItemLisSegClis[position].cod);
                holder.nom.setText(vItemLisSegClis[position].nombre);
                // The time is formatted as a whole number, the same way as the total label, so
                // rows and total read alike.
                holder.tiempo.setText(String.format("%d",vItemLisSegClis[position].tiempo));
                holder.fec.setText(vItemLisSegClis[position].fecha);
                holder.detalle.setText(vItemLisSegClis[position].detalle);

            }
            catch (Exception e){
                // A failing row only shows a message with its position, and the view is still
                // returned so the list keeps drawing.
                app.Mensaje(vContext,String.format("Error:%s", position),e.getMessage());
            }
            return(item);
        }
    }
    //fin adaptador

}
