/*
 * Shows a filtered list of purchase documents fetched from a web service, with footer sums of the
 * base, imp, irpf and total amounts. The screen keeps provider, creditor and two date ranges as
 * filter state. Picker activities and date dialogs fill that state, and the search button packs it
 * into a JSON request that WebLisFacCompras sends on a background executor. When the reply
 * arrives, onPostExecute turns its rows into ItemLisFacCompras entries, sums them and hands the
 * array to AdaptadorItemLisFacCompras. Tapping a row opens a product extract, and the tipodoc
 * extra sets the title and whether the second filter block can be shown.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ActivityLisFacCompras extends Activity {

    private MiAplicacion app;
    /**
     * Holds this activity for the dialogs, intents and messages created inside listeners and the
     * inner task, where "this" would be the anonymous object.
     */
    private Context vContext;

    private ImageView img;
    private TextView lblBase,lblImp,lblIrpf,lblTotal, lblTit;
    private ListView lstFacCompras;
    private EditText edtPro1,edtPro2, edtAcre1,edtAcre2,edtFecdoc1,edtFecdoc2,edtFecent1,edtFecent2;
    private Button btnBuscar,btnBuspro1,btnBuspro2,btnBusacre1,btnBusacre2,btnFiltro;
    private LinearLayout layFiltro1,layFiltro2;

    /**
     * These Calendars hold the two date ranges that a search sends; the edit texts only show them
     * formatted, and a search never reads the typed text back.
     */
    private Calendar Fecdoc1,Fecdoc2,Fecent1,Fecent2;
    /**
     * dt formats dates for the screen as dd-MM-yyyy, while dtdb formats the same Calendars as
     * yyyy-MM-dd for the request.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Rows of the last "SI" reply; item clicks index into it by list position, which stays in step
     * because the adapter is built from this same array.
     */
    private ItemLisFacCompras[] datosList;
    /**
     * Sums of the rows in datosList, recomputed on every "SI" reply and shown with two decimals in
     * the footer labels.
     */
    private double totbase=0,totimp=0,totirpf=0, tottotal=0;
    /**
     * Document kind from the TIPODOCS extra: 1 keeps the second filter block available, while 2
     * and 3 hide it; the value is also sent as TIPODOC.
     */
    private int tipodoc=1;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lis_faccompras);

        // orientación de pantalla
        app = ((MiAplicacion)getApplicationContext());
        // A getEnHorizontal value of 0 locks portrait, and any other value locks landscape.
        if (app.getEnHorizontal() == 0) {setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        else {setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}

        vContext = this;

        // All view lookups and listener registrations share this try, so an exception part way
        // through, such as a missing extras bundle, leaves the later listeners unattached and is
        // only reported through Mensaje.
        try {
            //  parametros
            Bundle bundle = this.getIntent().getExtras();
            // getInt returns 0 when the key is absent, which matches no case in the switch below
            // and leaves the layout's title and filters unchanged.
            tipodoc = bundle.getInt("TIPODOCS");

                //	conexion
            img = (ImageView) findViewById(R.id.ImgLisFacCompras);
                //  parametros
            edtPro1 =(EditText)findViewById(R.id.EdtLisFacCompras_pro1);
            edtPro2 =(EditText)findViewById(R.id.EdtLisFacCompras_pro2);
            edtAcre1 =(EditText)findViewById(R.id.EdtLisFacCompras_acre1);
            edtAcre2 =(EditText)findViewById(R.id.EdtLisFacCompras_acre2);
            edtFecdoc1= (EditText)findViewById(R.id.EdtLisFacCompras_fecdesde);
            edtFecdoc2= (EditText)findViewById(R.id.EdtLisFacCompras_fechasta);
            edtFecent1= (EditText)findViewById(R.id.EdtLisFacCompras_entdesde);
            edtFecent2= (EditText)findViewById(R.id.EdtLisFacCompras_enthasta);

            btnBuscar=(Button)findViewById(R.id.BtnLisFacCompras_buscar);
            btnBuspro1=(Button)findViewById(R.id.BtnLisFacCompras_buspro1);
            btnBuspro2=(Button)findViewById(R.id.BtnLisFacCompras_buspro2);
            btnBusacre1=(Button)findViewById(R.id.BtnLisFacCompras_busacre1);
            btnBusacre2=(Button)findViewById(R.id.BtnLisFacCompras_busacre2);
            btnFiltro=(Button)findViewById(R.id.BtnLisFacCompras_filtro);
            lstFacCompras = (ListView)findViewById(R.id.LstLisFacCompras);

                //	textos
            lblBase=(TextView)findViewById(R.id.LblLisFacCompras_base);
            lblImp=(TextView)findViewById(R.id.LblLisFacCompras_imp);
            lblIrpf=(TextView)findViewById(R.id.LblLisFacCompras_irpf);
            lblTotal=(TextView)findViewById(R.id.LblLisFacCompras_tot);
            lblTit=(TextView)findViewById(R.id.LblLisFacCompras_tit);
            layFiltro1=(LinearLayout)findViewById(R.id.LayLisFacCompras_filtro1);
            layFiltro2=(LinearLayout)findViewById(R.id.LayLisFacCompras_filtro2);

                //  parametros de pantalla
            Fecdoc1= Calendar.getInstance();
            Fecdoc2= Calendar.getInstance();
            Fecent1= Calendar.getInstance();
            Fecent2= Calendar.getInstance();

            // Calendar months are zero based, so 0 and 11 give the first and last day of the
            // current year, keeping the time of day from getInstance. All four dates take their
            // year from Fecdoc1.
            Fecdoc1.set(Fecdoc1.get(Calendar.YEAR),0,1);
            Fecdoc2.set(Fecdoc1.get(Calendar.YEAR),11,31);
            Fecent1.set(Fecdoc1.get(Calendar.YEAR),0,1);
            Fecent2.set(Fecdoc1.get(Calendar.YEAR),11,31);

            edtFecdoc1.setText(dt.format(Fecdoc1.getTime()));
            edtFecdoc2.setText(dt.format(Fecdoc2.getTime()));
            edtFecent1.setText(dt.format(Fecent1.getTime()));
            edtFecent2.setText(dt.format(Fecent2.getTime()));

            // The totals are still zero here; "%,.2f" gives two decimals with grouping from the
            // default locale, so 1234.5 shows as 1,234.50 in an English locale.
            lblBase.setText(String.format("%,.2f", totbase));
            lblImp.setText(String.format("%,.2f", totimp));
            lblIrpf.setText(String.format("%,.2f", totirpf));
            lblTotal.setText(String.format("%,.2f", tottotal));

            // Types 2 and 3 hide the second filter block here, and OnClickFiltro only reopens it
            // for type 1.
            switch (tipodoc) {
                case 1:
                    lblTit.setText("Libro facturas recibidas");
                    break;
                case 2:
                    lblTit.setText("Albaranes de compras");
                    layFiltro2.setVisibility(View.GONE);
                    break;
                case 3:
                    lblTit.setText("Pedidos de compras");
                    layFiltro2.setVisibility(View.GONE);
                    break;
            }

            //  click
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the connection icon hands network selection to the application
                    // object.
                    app.SelecRed(vContext);
                }
            });

            btnBuscar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickBuscar();
                }
            });

            btnBuspro1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickBusPro1();
                }
            });
            btnBuspro2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickBusPro2();
                }
            });

            btnBusacre1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickBusAcre1();
                }
            });
            btnBusacre2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickBusAcre2();
                }
            });

            btnFiltro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickFiltro();
                }
            });


            // Clicking a date field opens its picker, which writes the chosen date into the
            // matching Calendar before reformatting the field.
            edtFecdoc1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickFecdoc1();
                }
            });
            edtFecdoc2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickFecdoc2();
                }
            });
            edtFecent1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickFecent1();
                }
            });
            edtFecent2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickFecent2();
                }
            });


            //  pulsación larga en el título: marca/desmarca con '#'
            lblTit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    OnClickLongTit();
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });


            lstFacCompras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    try {
                        //  extacto de productos
                        Intent i = new Intent(vContext,ActivityExtractoPro.class);
                        // idpro and iddoc go to ActivityExtractoPro as FROMPRO and 1DOC. The
                        // position falls inside datosList because the only non-null adapter ever
                        // set is built from that array.
                        i.putExtra("FROMPRO", datosList[position].idpro);
                        i.putExtra("1DOC", datosList[position].iddoc);
                        startActivity(i);
                    }
                    catch (Exception ex)
                    {
                        app.Mensaje(vContext, "error", ex.getMessage());
                    }
                }
        });


        }
        catch (Exception ex)
        {
            app.Mensaje(this,"Error LisFacCompras.OnCreate", ex.getMessage());
        }
    };

    /**
     * Receives the code chosen in ActivityBusProv. Request codes 1 and 2 come from the provider
     * start and end buttons, and 3 and 4 from the creditor ones; each reads the code from the
     * CODPRO extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            if (requestCode == 1)
            {
                if (resultCode == RESULT_OK)
                {
                    // Choosing the start provider also copies the code into the end field, so one
                    // pick gives a single-provider range, and the end picker changes only edtPro2.
                    // Example: picking 12 with code 1 gives 12 to 12, and then picking 30 with
                    // code 2 gives 12 to 30.
                    edtPro1.setText(Integer.toString(data.getExtras().getInt("CODPRO")));
                    edtPro2.setText(Integer.toString(data.getExtras().getInt("CODPRO")));
                }
            }
            if (requestCode == 2)
            {
                if (resultCode == RESULT_OK)
                {
                    edtPro2.setText(Integer.toString(data.getExtras().getInt("CODPRO")));
                }
            }

            if (requestCode == 3)
            {
                if (resultCode == RESULT_OK)
                {
                    // Same rule for creditors: code 3 fills both ends, and code 4 fills only the
                    // end.
                    edtAcre1.setText(Integer.toString(data.getExtras().getInt("CODPRO")));
                    edtAcre2.setText(Integer.toString(data.getExtras().getInt("CODPRO")));
                }
            }
            if (requestCode == 4)
            {
                if (resultCode == RESULT_OK)
                {
                    edtAcre2.setText(Integer.toString(data.getExtras().getInt("CODPRO")));
                }
            }
        }
        catch (Exception ex)
        {
            // A reply with a code other than RESULT_OK leaves the fields as they were; an
            // exception while reading the extras is reported here.
            app.Mensaje(vContext,"error OnActivityResult",  ex.getMessage());
        }

    }/* onActivityResult */


    /**
     * Background request for the list. It relies on WebConexion to send the JSON given to setDato
     * and to fill correcto, respuesta and respJSON, which onPostExecute reads.
     */
    private class WebLisFacCompras extends WebConexion
    {

        private ProgressDialog pDialog;


        @Override
        protected void onPreExecute() {
            // The icon switches to the connecting colour, and a non-cancellable spinner blocks the
            // screen until onPostExecute dismisses it.
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexing);

            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo listado ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }


        /**
         * Each published progress value is treated as an error text, and only its first element is
         * shown.
         */
        @Override
        protected void onProgressUpdate(String... error) {

            // mensaje error
            app.Mensaje(vContext, "Error doInBackground (LisFacCompras)", error[0]);
        }



        @Override
        protected void onPostExecute(Boolean result) {

            // When result is true, correcto picks the branch: "0" means no server access, "NO" a
            // refusal with a MOTIVO, "SI" rows in respuesta and "VACIO" no rows. A false result
            // goes to the else branch at the end.
            if (result) {
                try {

                    if (correcto.contentEquals("0")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");

                    } else {
                        if (correcto.contentEquals("NO")) {
                            img.setImageResource(R.drawable.ic_download);
                            img.setBackgroundResource(R.color.conexerror);
                            // MOTIVO is read from respJSON before the "SI" branch reuses that
                            // field for each row.
                            app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                        } else {
                            if (correcto.contentEquals("SI")) {
                                //   recorremos el json
                                img.setImageResource(R.drawable.ic_download);
                                img.setBackgroundResource(R.color.conexok);

                                // The array is sized to the reply, so an empty "SI" reply sets an
                                // adapter with no rows instead of null, and the totals stay at the
                                // zero set just below.
                                datosList = new ItemLisFacCompras[respuesta.length()];
                                // Totals are summed only on a "SI" response. For "0", "NO", "VACIO",
                                // an exception or a false result, the list is left empty and the
                                // totals are zeroed below.
                                totbase=0;totimp=0;totirpf=0; tottotal=0;

                                for (int jj = 0; jj < respuesta.length(); jj++) {
                                    respJSON = respuesta.getJSONObject(jj);
                                    datosList[jj] = new ItemLisFacCompras();
                                    datosList[jj].doc= respJSON.getString("DOC");
                                    // An empty FEC stays empty, and any other value goes through
                                    // Fecddmmaa with mode 2 for display.
                                    if(respJSON.getString("FEC").contentEquals(""))
                                    {
                                        datosList[jj].fec= "";
                                    }
                                    else
                                    {
                                        datosList[jj].fec = app.Fecddmmaa(vContext,respJSON.getString("FEC"),2);
                                    }
                                    datosList[jj].proveedor= respJSON.getString("PROVEEDOR");
                                    // getDouble and getInt throw when a field is missing or not
                                    // numeric, which stops the loop and sends control to the catch
                                    // that clears the list.
                                    datosList[jj].base= respJSON.getDouble("BASE");
                                    datosList[jj].imp= respJSON.getDouble("IMP");
                                    datosList[jj].irpf= respJSON.getDouble("IRPF");
                                    datosList[jj].total= respJSON.getDouble("TOTAL");
                                    datosList[jj].iddoc= respJSON.getInt("IDDOC");
                                    datosList[jj].idpro= respJSON.getInt("IDPRO");

                                    // Example: rows with BASE 100.00 and 50.50 leave totbase at
                                    // 150.50, and the footer shows 150.50.
                                    totbase=totbase + datosList[jj].base;
                                    totimp=totimp + datosList[jj].imp;
                                    totirpf=totirpf + datosList[jj].irpf;
                                    tottotal=tottotal + datosList[jj].total;
                                }
                                //	actualizamos el listview
                                AdaptadorItemLisFacCompras adapter = new AdaptadorItemLisFacCompras(vContext,datosList);
                                lstFacCompras.setAdapter(adapter);

                            }
                            else
                                if (correcto.contentEquals("VACIO"))
                                {
                                    img.setImageResource(R.drawable.ic_download);
                                    img.setBackgroundResource(R.color.conexok);
                                    // VACIO keeps the connected colour but shows no rows; the null
                                    // adapter then makes the footer show zeros.
                                    lstFacCompras.setAdapter(null);
                                }
                        }
                    }

                } catch (Exception ex) {
                    // Clearing the adapter here makes the check after the try zero the totals, so
                    // a reply that was only partly summed never reaches the footer.
                    lstFacCompras.setAdapter(null);
                    app.Mensaje(vContext, "Error onPostExecute(WebLisFacVentas)", ex.getMessage());
                }

            }
            else
            {
                img.setImageResource(R.drawable.ic_download);
                img.setBackgroundResource(R.color.conexerror);
                lstFacCompras.setAdapter(null);
            }
            // The spinner is dismissed on every path, since any exception inside the inner try is
            // caught before this line.
            pDialog.dismiss();
            // The labels are refreshed only after this check, so a sum from an earlier search is
            // never shown beside an empty list.
            if (lstFacCompras.getAdapter() == null) { totbase=0;totimp=0;totirpf=0; tottotal=0; }
            lblBase.setText(String.format("%,.2f", totbase));
            lblImp.setText(String.format("%,.2f", totimp));
            lblIrpf.setText(String.format("%,.2f", totirpf));
            lblTotal.setText(String.format("%,.2f", tottotal));
        }
    }



    /**
     * Builds the search request from the current filter state and starts WebLisFacCompras. The
     * list is cleared first so old rows are hidden while the reply is pending.
     */
    private void OnClickBuscar()
    {
        try {

            lstFacCompras.setAdapter(null);

            WebLisFacCompras consul = new WebLisFacCompras();

            JSONObject datos = new JSONObject();
            // Database id and credentials are read from the application object on every search, so
            // changes made elsewhere are picked up.
            datos.put("IDBD", this.app.idbd);
            datos.put("ORDEN", "TOTAL");
            datos.put("EMPLEADO", this.app.getEmpleado());
            datos.put("PASSWORD", this.app.getPass());

            lblTit.getText().toString();
            datos.put("EMPRESA", this.app.getIdempre());
            // Provider and creditor codes are sent as the raw field text, which may be empty.
            datos.put("PRO1", edtPro1.getText().toString());
            datos.put("PRO2", edtPro2.getText().toString());
            datos.put("ACRE1", edtAcre1.getText().toString());
            datos.put("ACRE2", edtAcre2.getText().toString());
            // Dates go out as yyyy-MM-dd from the Calendars; for the default range that is the
            // first and last day of the current year.
            datos.put("FECDOC1",dtdb.format(Fecdoc1.getTime()));
            datos.put("FECDOC2",dtdb.format(Fecdoc2.getTime()));
            datos.put("FECENT1",dtdb.format(Fecent1.getTime()));
            datos.put("FECENT2",dtdb.format(Fecent2.getTime()));
            datos.put("TIPODOC", tipodoc);
            consul.setDato(datos);
            // The request runs on the shared thread pool, and the URL is the configured service
            // base followed by /lisfaccompras.php.
            consul.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,app.getServicioweb()+"/lisfaccompras.php");


        } catch (Exception ex) {
            app.Mensaje(vContext, "Error en Buscar", ex.getMessage());
        }
    }

    /**
     * Opens ActivityBusProv with ESPROV false to pick a creditor. Request code 3 fills both
     * creditor fields on return, while code 4 below fills only the end one.
     */
    private void OnClickBusAcre1()
    {
        Intent i = new Intent(vContext, ActivityBusProv.class);
        i.putExtra("FROMDOC",1);
        i.putExtra("ESPROV", false);
        startActivityForResult(i, 3);
    }

    private void OnClickBusAcre2()
    {
        Intent i = new Intent(vContext, ActivityBusProv.class);
        i.putExtra("FROMDOC",1);
        i.putExtra("ESPROV", false);
        startActivityForResult(i, 4);
    }
    /**
     * Provider pickers pass ESPROV true with request codes 1 and 2, and all four pickers send
     * FROMDOC 1.
     */
    private void OnClickBusPro1()
    {
        Intent i = new Intent(vContext, ActivityBusProv.class);
        i.putExtra("FROMDOC",1);
        i.putExtra("ESPROV", true);
        startActivityForResult(i, 1);
    }
    private void OnClickBusPro2()
    {
        Intent i = new Intent(vContext, ActivityBusProv.class);
        i.putExtra("FROMDOC",1);
        i.putExtra("ESPROV", true);
        startActivityForResult(i, 2);
    }

    /**
     * The dialog opens on the stored date, and on confirmation the listener writes year,
     * zero-based month and day straight into Fecdoc1 before redisplaying it. Example: day 5 with
     * month index 2 shows as 05-03 followed by the year.
     */
    private void OnClickFecdoc1()
    {
        try {
            DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                    Fecdoc1.set(i,i1,i2);
                    edtFecdoc1.setText(dt.format(Fecdoc1.getTime()));
                }
            };

            DatePickerDialog mDatePickerDialog = new DatePickerDialog(
                    vContext, mDateSetListener, Fecdoc1.get(Calendar.YEAR),Fecdoc1.get(Calendar.MONTH),Fecdoc1.get(Calendar.DAY_OF_MONTH));
            mDatePickerDialog.show();

        }
        catch (Exception ex)
        {
            app.Mensaje(vContext, "Error onclic(Desde fecha doc)", ex.getMessage());
        }
    }
    /**
     * Same flow for the end of the document date range, which is stored in Fecdoc2 and sent as
     * FECDOC2.
     */
    private void OnClickFecdoc2()
    {
        try {
            DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

                    Fecdoc2.set(i,i1,i2);
                    edtFecdoc2.setText(dt.format(Fecdoc2.getTime()));

                }
            };

            DatePickerDialog mDatePickerDialog = new DatePickerDialog(
                    vContext, mDateSetListener, Fecdoc2.get(Calendar.YEAR),Fecdoc2.get(Calendar.MONTH),Fecdoc2.get(Calendar.DAY_OF_MONTH));
            mDatePickerDialog.show();

        }
        catch (Exception ex)
        {
            app.Mensaje(vContext, "Error onclic(hasta fecha doc)", ex.getMessage());
        }
    }
    /**
     * Same flow for the start of the second date range, which is stored in Fecent1 and sent as
     * FECENT1.
     */
    private void OnClickFecent1()
    {
        try {
            DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

                    Fecent1.set(i,i1,i2);
                    edtFecent1.setText(dt.format(Fecent1.getTime()));

                }
            };

            DatePickerDialog mDatePickerDialog = new DatePickerDialog(
                    vContext, mDateSetListener, Fecent1.get(Calendar.YEAR),Fecent1.get(Calendar.MONTH),Fecent1.get(Calendar.DAY_OF_MONTH));
            mDatePickerDialog.show();

        }
        catch (Exception ex)
        {
            app.Mensaje(vContext, "Error onclic(Desde fecha ent)", ex.getMessage());
        }
    }
    /**
     * Same flow for the end of the second date range, which is stored in Fecent2 and sent as
     * FECENT2.
     */
    private void OnClickFecent2()
    {
        try {
            DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

                    Fecent2.set(i,i1,i2);
                    edtFecent2.setText(dt.format(Fecent2.getTime()));

                }
            };

            DatePickerDialog mDatePickerDialog = new DatePickerDialog(
                vContext, mDateSetListener, Fecent2.get(Calendar.YEAR),Fecent2.get(Calendar.MONTH),Fecent2.get(Calendar.DAY_OF_MONTH));
            mDatePickerDialog.show();

        }
        catch (Exception ex)
        {
            app.Mensaje(vContext, "Error onclic(hasta fecha ent)", ex.getMessage());
        }
    }
    /**
     * Toggles the filter area. Showing it opens the first block and, only for tipodoc 1, the
     * second; hiding it closes both.
     */
    private void OnClickFiltro()
    {
        try {

            if (layFiltro1.getVisibility()== View.GONE){
                layFiltro1.setVisibility(View.VISIBLE);

                if (tipodoc==1)
                {
                    layFiltro2.setVisibility(View.VISIBLE);
                }

            }else{
                layFiltro1.setVisibility(View.GONE);
                layFiltro2.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            app.Mensaje(vContext, "Error onclic(F)", ex.getMessage());
        }
    }

    /**
     * A long press on the title adds a leading '#' or removes one, and then clears the list and
     * the footer labels.
     */
    private void OnClickLongTit()
    {
        try {

            String tit=lblTit.getText().toString();
            if (tit.charAt(0)== '#')
            {
                lblTit.setText(tit.subSequence(1, tit.length()));
            }
            else
            {
                lblTit.setText("#" + tit);
            }
            // Toggling the mark clears the displayed totals and the list, but not the totbase
            // fields. A later search that leaves the list empty zeroes those held values.
            lblBase.setText(String.format("%,.2f", 0.0));
            lblImp.setText(String.format("%,.2f", 0.0));
            lblIrpf.setText(String.format("%,.2f", 0.0));
            lblTotal.setText(String.format("%,.2f",0.0));
            lstFacCompras.setAdapter(null);

        }
        catch (Exception ex)
        {
            app.Mensaje(vContext, "Error)", ex.getMessage());
        }
    }




    /**
     * Caches a row's TextViews in the view's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView fec;
        TextView doc;
        TextView proveedor;
        TextView base;
        TextView imp;
        TextView irpf;
        TextView total;
    }

    /**
     * Adapter over the rows of one reply, which keeps its own reference to the array for lookups
     * by position.
     */
    class AdaptadorItemLisFacCompras extends ArrayAdapter<ItemLisFacCompras> {
        private  ItemLisFacCompras[]  vItemLisFacCompras;

        public AdaptadorItemLisFacCompras(Context context, ItemLisFacCompras[] itemLisFacCompras) {
            super(context, R.layout.item_lis_faccompras, itemLisFacCompras);
            vItemLisFacCompras=itemLisFacCompras;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View item = convertView;
            try {

                // A null convertView means no recycled row is available, so a new row is inflated
                // and its holder is built once. Recycled rows reuse the holder from their tag.
                if (item == null) {
                    item = LayoutInflater.from(getContext()).inflate(R.layout.item_lis_faccompras, null);

                    holder = new ViewHolder();
                    holder.fec= (TextView)item.findViewById(R.id.LblItemLisFacCompras_fec);
                    holder.doc = (TextView)item.findViewById(R.id.LblItemLisFacCompras_doc);
                    holder.proveedor = (TextView)item.findViewById(R.id.LblItemLisFacCompras_pro);
                    holder.base= (TextView)item.findViewById(R.id.LblItemLisFacCompras_base);
                    holder.imp= (TextView)item.findViewById(R.id.LblItemLisFacCompras_imp);
                    holder.irpf= (TextView)item.findViewById(R.id.LblItemLisFacCompras_irpf);
                    holder.total= (TextView)item.findViewById(R.id.LblItemLisFacCompras_tot);
                    item.setTag(holder);
                }

                holder = (ViewHolder) item.getTag();

                // Amounts use the same "%,.2f" format as the footer, so row values and totals read
                // alike.
                holder.doc.setText(vItemLisFacCompras[position].doc);
                holder.fec.setText(vItemLisFacCompras[position].fec);
                holder.proveedor.setText(vItemLisFacCompras[position].proveedor);
                holder.base.setText(String.format("%,.2f", vItemLisFacCompras[position].base));
                holder.imp.setText(String.format("%,.2f", vItemLisFacCompras[position].imp));
                holder.irpf.setText(String.format("%,.2f", vItemLisFacCompras[position].irpf));
                holder.total.setText(String.format("%,.2f", vItemLisFacCompras[position].total));
            }
            catch (Exception ex)
            {
                // A failure while filling a row is reported with its position, and the row is
                // still returned.
                app.Mensaje(vContext, String.format("Error:%s",position), ex.getMessage());
            }
            return(item);
        }
    }

}  /* LisFacCompras */
