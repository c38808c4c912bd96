/*
 * Shows a sales listing screen. The user sets ranges of article, client and agent codes, a date
 * range, a warehouse and a grouping, and the search sends them as JSON to the server's
 * lisventas.php through a background WebLisVentas task. onCreate loads the warehouse spinner from
 * the local entidades table, sets the dates to the whole current year and wires the buttons, while
 * onActivityResult copies codes picked in the article and client search screens back into the
 * range fields. When the task finishes, onPostExecute builds an ItemLisVentas array from the
 * reply, sums it into the tot* fields and hands it to AdaptadorItemLisVentas for the list. Fec1
 * and Fec2 hold the dates that are sent, and the date fields only display them.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ActivityLisVentas extends Activity {
    private EditText edtArt1;
    private EditText edtArt2;
    private Button btnBusart1;
    private Button btnBusart2;

    private EditText edtCli1;
    private EditText edtCli2;

    private EditText edtAge1;
    private EditText edtAge2;

    private EditText edtFec1;
    private EditText edtFec2;

    private Button btnBuscar;
    private Button btnBuscli1;
    private Button btnBuscli2;
    private Button btnBusage1;
    private Button btnBusage2;
    private Button btnFiltro;

    private ListView lstVentas;

    private TextView lblCant;
    private TextView lblBruto;
    private TextView lblDto;
    private TextView lblNeto;
    private TextView lblTit;
    private Spinner spiAlm;

    private LinearLayout layFiltro1;
    private LinearLayout layFiltro2;
    private LinearLayout layFiltro3;
    private LinearLayout layFiltro4;
    private CheckBox chkPvp;

    private RadioButton rbtAge;
    private RadioButton rbtCli;
    private RadioButton rbtArt;

    private Context vContext;
    /**
     * dt formats dates for display as day, month and year separated by dashes, while dtdb formats
     * the same Calendar as year-month-day for the FEC1 and FEC2 request parameters.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Start and end of the range sent to the server. The date pickers change these and then
     * rewrite the text fields, so text typed into the fields does not reach the request.
     */
    private Calendar Fec1, Fec2;

    private ImageView img;

    private MiAplicacion app;

    /**
     * Rows of the last "SI" reply, rebuilt on each such reply and passed to a new adapter.
     */
    private ItemLisVentas datosList[];
    private ItemSpiAlm Almacenes = new ItemSpiAlm();

    /**
     * Totals filled in onPostExecute and shown in the four labels.
     */
    private double totcant=0;
    private double totbruto=0;
    private double totdto=0;
    private double totneto=0;
    /**
     * These two sum only rows whose cant is zero or more and serve only to compute totdto.
     */
    private double totbrutopos=0;
    private double totnetopos=0;

    /**
     * Handle obtained from the application object in onCreate and used here only to read the
     * warehouse list.
     */
    private SQLiteDatabase db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lis_ventas);
        app = (MiAplicacion) getApplicationContext();
        // Orientation follows the application setting: getEnHorizontal returning 0 locks portrait,
        // and any other value locks landscape.
        if(app.getEnHorizontal()==0)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        vContext = this;

        // All lookups and listeners below sit in one try, so an exception anywhere stops the
        // remaining setup and is only reported through app.Mensaje.
        try{
            img=(ImageView)findViewById(R.id.ImgLisVentas);

            edtArt1=(EditText)findViewById(R.id.EdtLisVentas_art1);
            edtArt2=(EditText)findViewById(R.id.EdtLisVentas_art2);

            edtCli1=(EditText)findViewById(R.id.EdtLisVentas_cli1);
            edtCli2=(EditText)findViewById(R.id.EdtLisVentas_cli2);

            edtAge1=(EditText)findViewById(R.id.EdtLisVentas_age1);
            edtAge2=(EditText)findViewById(R.id.EdtLisVentas_age2);


            edtFec1=(EditText)findViewById(R.id.EdtLisVentas_fecdesde);
            edtFec2=(EditText)findViewById(R.id.EdtLisVentas_fechasta);

            btnBuscar=(Button)findViewById(R.id.BtnLisVentas_buscar);

            btnBusart1=(Button)findViewById(R.id.BtnLisVentas_busart1);
            btnBusart2=(Button)findViewById(R.id.BtnLisVentas_busart2);

            btnBuscli1=(Button)findViewById(R.id.BtnLisVentas_buscli1);
            btnBuscli2=(Button)findViewById(R.id.BtnLisVentas_buscli2);

            btnBusage1=(Button)findViewById(R.id.BtnLisVentas_busage1);
            btnBusage2=(Button)findViewById(R.id.BtnLisVentas_busage2);

            btnFiltro=(Button)findViewById(R.id.BtnLisVentas_filtro);

            lstVentas=(ListView)findViewById(R.id.LstLisVentas);

            lblCant=(TextView)findViewById(R.id.LblLisVentas_cant);
            lblBruto=(TextView)findViewById(R.id.LblLisVentas_bruto);
            lblDto=(TextView)findViewById(R.id.LblLisVentas_dto);
            lblNeto=(TextView)findViewById(R.id.LblLisVentas_neto);
            lblTit=(TextView) findViewById(R.id.LblLisVentas_tit);

            layFiltro1=(LinearLayout)findViewById(R.id.LayLisVentas_filtro1);
            layFiltro2=(LinearLayout)findViewById(R.id.LayLisVentas_filtro2);
            layFiltro3=(LinearLayout)findViewById(R.id.LayLisVentas_filtro3);
            layFiltro4=(LinearLayout)findViewById(R.id.LayLisVentas_filtro4);

            rbtAge=(RadioButton)findViewById(R.id.RbtLisVentas_age);
            rbtCli=(RadioButton)findViewById(R.id.RbtLisVentas_cli);
            rbtArt=(RadioButton)findViewById(R.id.RbtLisVentas_art);
            chkPvp=(CheckBox)findViewById(R.id.ChkLisVentas_pvp);

            spiAlm = (Spinner)findViewById(R.id.SpiLisVentas_alm);
            // ************************Carga la base de datos
            db=app.BaseDatos(vContext);

            int a=0;
            // Reads entities of class 1 ordered by codigo. Column 0 is id_entidad, 1 is codigo and
            // 2 is nombre, and the three Almacenes arrays are filled from them in that order.
            Cursor c=db.rawQuery("select id_entidad,codigo,nombre from entidades where id_clase_entidad=1 order by codigo",null);
            // With no warehouse rows, the spinner gets an empty list while idalm stays null, and
            // the later lookup of Almacenes.idalm in OnClickBuscar throws, which is reported
            // as a search error.
            if(c.moveToFirst()){
                // The arrays are sized from the cursor count so that spinner position x indexes
                // the same warehouse in all three.
                Almacenes.idalm = new int[c.getCount()];
                Almacenes.item = new String[c.getCount()];
                Almacenes.codalm = new int[c.getCount()];
                for(int x=0;x<c.getCount();x++){
                    // moveToPosition is needed on each pass because the loop indexes by position
                    // instead of calling moveToNext.
                    c.moveToPosition(x);
                    Almacenes.idalm[x]=c.getInt(0);
                    Almacenes.codalm[x]=c.getInt(1);
                    // Spinner text joins code and name with a dash, so codigo 3 with nombre "A"
                    // shows as "3-A".
                    Almacenes.item[x]=c.getString(1) + "-" + c.getString(2);
                    // The trimmed value of app.getPrivilegios(16,18) is parsed on every row and
                    // compared with the warehouse code. A match remembers that position, a later
                    // match overrides an earlier one, and with no match position 0 stays selected.
                    // A value that is not an integer throws and ends the setup through the catch.
                    if(Integer.valueOf(app.getPrivilegios(16,18).trim()) ==Almacenes.codalm[x]){ a=x;}
                }
            } else Almacenes.item = new String[0];

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,Almacenes.item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiAlm.setAdapter(adapter);
            spiAlm.setSelection(a);



            // Both calendars start from the current moment and keep its time of day; only year,
            // month and day are changed below.
            Fec1=Calendar.getInstance();
            Fec2=Calendar.getInstance();
            Fec1.set(Fec1.get(Calendar.YEAR),Calendar.JANUARY,1);


            // Fec2 takes its year from Fec1, which is the same current year, so the default range
            // runs from the first of January to the thirty-first of December.
            Fec2.set(Fec1.get(Calendar.YEAR),Calendar.DECEMBER,31);
            edtFec1.setText(dt.format(Fec1.getTime()));
            edtFec2.setText(dt.format(Fec2.getTime()));

            // Totals are still 0 here, so the labels start at "0.00", with grouping and decimal
            // marks following the default locale.
            lblCant.setText(String.format("%,.2f",totcant));
            lblBruto.setText(String.format("%,.2f",totbruto));
            lblDto.setText(String.format("%,.2f",totdto));
            lblNeto.setText(String.format("%,.2f",totneto));

            // The status icon also acts as a button; a tap hands the current context to
            // app.SelecRed.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.SelecRed(vContext);
                }
            });

            btnBuscar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickBuscar();
                }
            });

            btnBusart1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickBusArt1();
                }
            });

            btnBusart2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickBusArt2();
                }
            });

            btnBuscli1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickBusCli1();
                }
            });

            btnBuscli2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickBusCli2();
                }
            });

            btnBusage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickBusAge1();
                }
            });

            btnBusage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickBusAge2();
                }
            });

            btnFiltro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickFiltro();
                }
            });

            edtFec1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickFec1();
                }
            });

            edtFec2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClickFec2();
                }
            });

            // A long press on the title toggles a leading '#' in OnClickLongTit. Returning false
            // leaves the event unconsumed.
            lblTit.setOnLongClickListener(new View.OnLongClickListener(){
                public boolean onLongClick(View v){
                    OnClickLongTit();
                    return false;
                }
            });

        }
        catch (Exception ex){
            app.Mensaje(this,"Error LisVentas.OnCreate",ex.getMessage());
        }


    }



    /**
     * Request codes match the search buttons: 1 and 2 come from the client search, and 3 and 4
     * from the article search. A canceled result or any other code changes nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            if((requestCode==1)&&(resultCode==RESULT_OK)){
                // A pick for the first client fills both ends of the range, so one selection
                // narrows the list to that client, and the second button then changes only the
                // upper end. The client code arrives as an int and is shown as decimal text.
                edtCli1.setText(Integer.toString(data.getExtras().getInt("CODCLI")));
                edtCli2.setText(Integer.toString(data.getExtras().getInt("CODCLI")));
            }
            if((requestCode==2)&&(resultCode==RESULT_OK)){
                edtCli2.setText(Integer.toString(data.getExtras().getInt("CODCLI")));
            }
            if((requestCode==3)&&(resultCode==RESULT_OK)){
                // Article codes arrive as strings and are copied as they are. As with clients,
                // request 3 fills both ends and request 4 only the upper end.
                edtArt1.setText(data.getExtras().getString("CODART"));
                edtArt2.setText(data.getExtras().getString("CODART"));
            }
            if((requestCode==4)&&(resultCode==RESULT_OK)){
                edtArt2.setText(data.getExtras().getString("CODART"));
            }

        }
        catch (Exception ex){
            app.Mensaje(vContext,"error OnActivityResult",ex.getMessage());
        }

    }


    /**
     * Builds the request from the current screen state and starts the task; the result arrives
     * later in WebLisVentas.onPostExecute, not here.
     */
    private void OnClickBuscar(){
        try{
            // The filter panels are hidden and the old list cleared before sending, so no earlier
            // list stays visible while the request runs.
            layFiltro1.setVisibility(View.GONE);
            layFiltro2.setVisibility(View.GONE);
            layFiltro3.setVisibility(View.GONE);
            layFiltro4.setVisibility(View.GONE);
            lstVentas.setAdapter(null);
            WebLisVentas AccesoWeb = new WebLisVentas();
            JSONObject parametros = new JSONObject();
            parametros.put("IDBD",app.idbd);
            parametros.put("ORDEN","TOTAL");
            parametros.put("EMPLEADO",app.getEmpleado());
            parametros.put("PASSWORD",app.getPass());
            parametros.put("ART1",edtArt1.getText().toString());
            parametros.put("ART2",edtArt2.getText().toString());
            parametros.put("CLI1",edtCli1.getText().toString());
            parametros.put("CLI2",edtCli2.getText().toString());
            parametros.put("AGE1",edtAge1.getText().toString());
            parametros.put("AGE2",edtAge2.getText().toString());
            // Dates go out in the dtdb year-month-day form, taken from Fec1 and Fec2 rather than
            // from the text fields.
            parametros.put("FEC1",dtdb.format(Fec1.getTime()));
            parametros.put("FEC2",dtdb.format(Fec2.getTime()));
            // The warehouse is sent as its id_entidad from idalm, not as the code shown in the
            // spinner, with the spinner position used as the index into the parallel arrays.
            parametros.put("ALM",Almacenes.idalm[spiAlm.getSelectedItemPosition() ]);

            // PVPIVAINC carries the checkbox state as 1 or 0.
            if(chkPvp.isChecked())parametros.put("PVPIVAINC",1); else parametros.put("PVPIVAINC",0);

            // AGRUPA is 1 when grouping by article, 2 by client, and 3 whenever neither of those
            // is checked, which covers the agent option.
            if(rbtArt.isChecked())parametros.put("AGRUPA",1);else{if(rbtCli.isChecked())parametros.put("AGRUPA",2);else parametros.put("AGRUPA",3);  }
            AccesoWeb.setDato(parametros);
            // The thread pool executor lets this request run alongside other AsyncTasks instead of
            // waiting in the serial queue. The single argument is the full URL built from the
            // application's service base.
            AccesoWeb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,app.getServicioweb() + "/lisventas.php");
        }
        catch (Exception ex){
            app.Mensaje(vContext,"Error en Buscar",ex.getMessage());
        }
    }


    /**
     * Opens the article search with SOLOCOD set to 1; its reply comes back to onActivityResult
     * with request code 3.
     */
    private void OnClickBusArt1(){
        Intent i = new Intent(vContext, ActivityBusArt.class);
        i.putExtra("SOLOCOD",1);
        startActivityForResult(i, 3);
    }

    /**
     * Same search as the first article button, but request code 4 makes the reply fill only the
     * upper article field.
     */
    private void OnClickBusArt2(){
        Intent i = new Intent(vContext, ActivityBusArt.class);
        i.putExtra("SOLOCOD",1);
        startActivityForResult(i,4);
    }

    /**
     * Opens the client search with FROMDOC set to 1; request code 1 routes the reply to both
     * client fields.
     */
    private void OnClickBusCli1(){
        Intent i = new Intent(vContext, ActivityBusCli.class);
        i.putExtra("FROMDOC",1);
        startActivityForResult(i,1);
    }

    /**
     * Request code 2 routes the chosen client only to the upper client field.
     */
    private void OnClickBusCli2(){
        Intent i = new Intent(vContext, ActivityBusCli.class);
        i.putExtra("FROMDOC",1);
        startActivityForResult(i,2);
    }


    private void OnClickBusAge1(){

    }

    private void OnClickBusAge2(){

    }

    /**
     * The picker opens on the current Fec1. On confirmation Fec1 is updated first and the field is
     * then rewritten from it, so field and calendar stay in step. DatePicker months are zero-based
     * like Calendar's, so they pass through unchanged.
     */
    private void OnClickFec1(){
        try{
            DatePickerDialog datepicker = new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener(){
                public void onDateSet(DatePicker view, int year, int month, int day){
                    Fec1.set(year,month,day);
                    edtFec1.setText(dt.format(Fec1.getTime()));
                }
            },Fec1.get(Calendar.YEAR), Fec1.get(Calendar.MONTH),Fec1.get(Calendar.DATE));
            datepicker.show();

        }
        catch (Exception ex){
            app.Mensaje(vContext,"Error onclic(Desde fecha)",ex.getMessage());
        }
    }

    /**
     * Mirrors OnClickFec1 for Fec2 and edtFec2.
     */
    private void OnClickFec2(){
        try{
            DatePickerDialog datepicker = new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener(){
                public void onDateSet(DatePicker view, int year, int month, int day){
                    Fec2.set(year,month,day);
                    edtFec2.setText(dt.format(Fec2.getTime()));
                }
            },Fec2.get(Calendar.YEAR), Fec2.get(Calendar.MONTH),Fec2.get(Calendar.DATE));
            datepicker.show();
        }
        catch (Exception ex){
            app.Mensaje(vContext,"Error onclic(hasta fecha)",ex.getMessage());
        }
    }

    /**
     * The state of layFiltro1 alone decides the direction, and all four panels are then set
     * together, so they share one visibility after each press.
     */
    private void OnClickFiltro(){
        try{
            if(layFiltro1.getVisibility()==View.GONE) {
                layFiltro1.setVisibility(View.VISIBLE);
                layFiltro2.setVisibility(View.VISIBLE);
                layFiltro3.setVisibility(View.VISIBLE);
                layFiltro4.setVisibility(View.VISIBLE);
            }else{
                layFiltro1.setVisibility(View.GONE);
                layFiltro2.setVisibility(View.GONE);
                layFiltro3.setVisibility(View.GONE);
                layFiltro4.setVisibility(View.GONE);
            }
        }
        catch (Exception ex){
            app.Mensaje(vContext,"Error onclic(F)",ex.getMessage());
        }
    }

    /**
     * Toggles a '#' prefix on the title, so "ABC" becomes "#ABC" and a second long press gives
     * "ABC" again, then clears the list. An empty title makes charAt(0) throw, which is reported
     * through app.Mensaje.
     */
    private void OnClickLongTit(){
        try{
            String a=lblTit.getText().toString();
            if(a.charAt(0)=='#')lblTit.setText(a.subSequence(1,a.length())); else lblTit.setText("#"+ a);
            // This zeroes the labels without resetting the tot* fields.
            lblCant.setText(String.format("%,.2f",0.0));
            lblBruto.setText(String.format("%,.2f",0.0));
            lblDto.setText(String.format("%,.2f",0.0));
            lblNeto.setText(String.format("%,.2f",0.0));

            lstVentas.setAdapter(null);
        }
        catch (Exception ex){
            app.Mensaje(vContext,"Error)",ex.getMessage());
        }
    }

    /**
     * Binds each ItemLisVentas to a row of item_lis_ventas. It keeps the array it was built with,
     * so each new reply gets a new adapter.
     */
    class AdaptadorItemLisVentas extends ArrayAdapter<ItemLisVentas>{
        private ItemLisVentas vItemLisVentas[];

        public AdaptadorItemLisVentas(Context context, ItemLisVentas[] itemLisVentas) {
            super(context, R.layout.item_lis_ventas, itemLisVentas);
            this.vItemLisVentas = itemLisVentas;
        }

        /**
         * A recycled row already carries its ViewHolder in the tag, so only the texts are reset. A
         * new row is inflated, and its six TextViews are looked up once and stored in the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView!=null){
                try{
                    ViewHolder viewHolder = (ViewHolder)convertView.getTag();
                    viewHolder.cod.setText(vItemLisVentas[position].cod);
                    viewHolder.descri.setText(vItemLisVentas[position].descri);
                    // Quantity, gross and net show two decimals with grouping, so 1234.5 appears
                    // as "1,234.50" in an English locale, while the discount percentage shows one
                    // decimal.
                    viewHolder.cant.setText(String.format("%,.2f",vItemLisVentas[position].cant));
                    viewHolder.bruto.setText(String.format("%,.2f",vItemLisVentas[position].bruto));
                    viewHolder.dto.setText(String.format("%,.1f",vItemLisVentas[position].dto));
                    viewHolder.neto.setText(String.format("%,.2f",vItemLisVentas[position].neto));

                }catch (Exception ex){
                    app.Mensaje(vContext,String.format("Error:%s",position),ex.getMessage());
                }
            }else {
                try {
                    View item = LayoutInflater.from(getContext()).inflate(R.layout.item_lis_ventas, null);
                    convertView=item;
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.cod = (TextView) item.findViewById(R.id.LblItemLisVentas_cod);
                    viewHolder.descri = (TextView) item.findViewById(R.id.LblItemLisVentas_des);
                    viewHolder.cant = (TextView) item.findViewById(R.id.LblItemLisVentas_cant);
                    viewHolder.bruto = (TextView) item.findViewById(R.id.LblItemLisVentas_bruto);
                    viewHolder.dto = (TextView) item.findViewById(R.id.LblItemLisVentas_dto);
                    viewHolder.neto = (TextView) item.findViewById(R.id.LblItemLisVentas_neto);
                    item.setTag(viewHolder);
                    viewHolder.cod.setText(vItemLisVentas[position].cod);
                    viewHolder.descri.setText(vItemLisVentas[position].descri);
                    viewHolder.cant.setText(String.format("%,.2f",vItemLisVentas[position].cant));
                    viewHolder.bruto.setText(String.format("%,.2f",vItemLisVentas[position].bruto));
                    viewHolder.dto.setText(String.format("%,.1f",vItemLisVentas[position].dto));
                    viewHolder.neto.setText(String.format("%,.2f",vItemLisVentas[position].neto));
                } catch (Exception ex) {
                    app.Mensaje(vContext, String.format("Error:%s", position), ex.getMessage());
                }
                }

            return(convertView);
        }
    }


    /**
     * Caches the six TextViews of a row so getView does not look them up again when a row is
     * reused.
     */
    static class ViewHolder {
        public TextView cod;
        public TextView descri;
        public TextView cant;
        public TextView bruto;
        public TextView dto;
        public TextView neto;

    }

    /**
     * The three arrays are parallel, indexed by spinner position. idalm and codalm stay null until
     * at least one warehouse row is loaded.
     */
    private class ItemSpiAlm{
        public int idalm[]=null;
        public String item[]=null;
        public int codalm[]=null;
    }

    /**
     * Runs the listing request. onPreExecute shows a busy icon and a blocking spinner dialog, and
     * onPostExecute reads the inherited correcto, respuesta and respJSON to pick one of the
     * outcomes below.
     */
    private class WebLisVentas extends WebConexion
    {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            // The icon background marks the connection state: conexing while the request runs,
            // conexok for "SI" and "VACIO", and conexerror for "0", "NO" and a false result.
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexing);
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo listado ...");
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... text){
            // Progress text is shown to the user as an error from the background step; only the
            // first string is used.
            app.Mensaje(vContext,"Error doInBackground (LisVentas)",text[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == true ) {
                try{
                    // correcto selects the outcome: "0" for no server access, "NO" for a refusal
                    // whose MOTIVO is read from respJSON, "SI" for rows in respuesta, and "VACIO"
                    // for no rows. Any other value leaves the list and icon as they are.
                    if(correcto.contentEquals("0")){
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext,"AVISO","No hay acceso al servidor. No se puede mostrar listado");
                    }
                    else if(correcto.contentEquals("NO")){
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext,"SERVIDOR RESPONDE NO, MOTIVO:",respJSON.getString("MOTIVO"));
                    }
                    else if (correcto.contentEquals("SI")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);
                        // The totals are reset here before the rows are summed. Every other reply,
                        // and an exception, leaves the list empty and the totals are zeroed below.
                        datosList = new ItemLisVentas[respuesta.length()];
                        totcant=0.0;
                        totbruto=0.0;
                        totdto=0.0;
                        totneto=0.0;
                        totbrutopos=0.0;
                        totnetopos=0.0;
                        for (int i = 0; i < respuesta.length(); i++) {
                            // respJSON is reassigned to each row object in turn, so after the loop
                            // it holds the last row.
                            respJSON = respuesta.getJSONObject(i);
                            datosList[i] = new ItemLisVentas();
                            datosList[i].cod = respJSON.getString("COD");
                            datosList[i].descri = respJSON.getString("DESCRI");
                            datosList[i].cant = respJSON.getDouble("CANT");
                            datosList[i].bruto = respJSON.getDouble("BRUTO");
                            datosList[i].neto = respJSON.getDouble("NETO");
                            // Row discount is the percentage by which neto falls short of bruto:
                            // bruto 200 and neto 150 give (1 - 0.75) * 100 = 25.0. A zero bruto
                            // gives 0 instead of a division by zero.
                            if(datosList[i].bruto==0)datosList[i].dto=0.0; else  datosList[i].dto = (1.0 - (datosList[i].neto  / datosList[i].bruto))*100.0;


                            // The quantity, gross and net totals take every row, including rows
                            // with a negative cant.
                            totcant = totcant + datosList[i].cant;
                            totbruto = totbruto + datosList[i].bruto;
                            totneto = totneto + datosList[i].neto;
                            // Only rows with cant zero or more feed the sums used for the total
                            // discount.
                            if(datosList[i].cant>=0) {
                                totbrutopos=totbrutopos+datosList[i].bruto;
                                totnetopos=totnetopos+datosList[i].neto;
                            }
                        }

                        // Total discount uses only the non-negative rows, so negative-quantity
                        // rows do not shift it. Rows (cant 5, bruto 100, neto 80) and (cant -1,
                        // bruto 50, neto 50) give totbruto 150 and totneto 130, but totdto 20.0.
                        // With no such gross it is 0.
                        if(totbrutopos==0)totdto=0.0; else totdto = (1.0 - (totnetopos  /totbrutopos))*100.0;


                        // A new adapter is built for each reply because the adapter holds the
                        // array it was given.
                        AdaptadorItemLisVentas adaptador = new AdaptadorItemLisVentas(vContext, datosList);
                        lstVentas.setAdapter(adaptador);
                    }
                    else if (correcto.contentEquals("VACIO")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);
                        // An empty reply clears the list, which also makes the totals zero below.
                        lstVentas.setAdapter(null);
                    }
                }
                catch (Exception ex){
                    // A failure while reading the reply clears the list, so the labels fall back
                    // to zero instead of showing partial sums.
                    lstVentas.setAdapter(null);
                    app.Mensaje(vContext,"Error onPostExecute(WebLisFacVentas)",ex.getMessage());
                }
            }else{
                // A false result marks a connection error on the icon and clears the list.
                img.setImageResource(R.drawable.ic_download);
                img.setBackgroundResource(R.color.conexerror);
                lstVentas.setAdapter(null);
            }
            // The dialog is dismissed after every branch, including errors caught above.
            pDialog.dismiss();
            // A null adapter covers every outcome except a successful "SI"; in that case the four
            // displayed totals are reset.
            if (lstVentas.getAdapter() == null) {totcant=0.0;totbruto=0.0;totdto=0.0;totneto=0.0;}

            // The labels are refreshed on every outcome, including errors, and show zero when
            // the list is empty.
            lblCant.setText(String.format("%,.2f",totcant));
            lblBruto.setText(String.format("%,.2f",totbruto));
            lblDto.setText(String.format("%,.2f",totdto));
            lblNeto.setText(String.format("%,.2f",totneto));

        }
    }

}
