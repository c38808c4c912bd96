/*
 * Lets the user choose a client code and a date range, asks a web service for that client's
 * account entries, and lists them with summed amount and pending totals. onCreate wires the fields
 * and buttons. OnClickBuscar builds a JSON request and runs WebLisEntCta off the UI thread. Its
 * onPostExecute reads the status left by WebConexion, fills datosList, binds it through
 * AdaptadorItemLisEntCta and prints the totals. The client code comes back from ActivityBusCli
 * through onActivityResult, and the date pickers and the request share the two dates in Fec1 and
 * Fec2.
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

public class ActivityLisEntCta extends Activity {

    private MiAplicacion app;
    private SQLiteDatabase db;

    private Context vContext;
    private ImageView img;
    private EditText edtCliente;
    private EditText edtFec1;
    private EditText edtFec2;
    private Button btnBuscar;
    private Button btnCliente;
    private ListView lst;
    private ItemLisEntCta[] datosList;
    private TextView lblTotpend;
    private TextView lblTotimp;

    /**
     * Search range bounds; the pickers write into these same instances and OnClickBuscar reads
     * them, so the text fields only display their values.
     */
    private Calendar Fec1;
    private Calendar Fec2;

    /**
     * Display format for the date fields; day 5 of March of year Y shows as 05-03-Y.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Format sent to the server; the same day goes out as Y-03-05.
     */
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Running sums of the PEND and IMP values of the listed rows; they are printed after each
     * search and forced back to zero whenever the list ends up with no adapter.
     */
    private double totpend=0;
    private double totimp=0;

    /**
     * Caches the four row labels in the row view's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView nota;
        TextView fec;
        TextView imp;
        TextView pend;
    }

    /**
     * Binds fetched rows to item_lis_entcta, indexing the array it was given directly by list
     * position.
     */
    class AdaptadorItemLisEntCta extends ArrayAdapter<ItemLisEntCta> {
        private ItemLisEntCta[] vItemLisEntCta;

        public AdaptadorItemLisEntCta(Context context, ItemLisEntCta[] itemlisentcta) {
            super(context, R.layout.item_lis_entcta, itemlisentcta);
            vItemLisEntCta = itemlisentcta;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;

            try {
                // A null convertView means there is no recycled row, so one is inflated and its
                // holder attached; otherwise the holder stored earlier is reused.
                if (item == null) {
                    LayoutInflater vInflate = LayoutInflater.from(getContext());
                    item = vInflate.inflate(R.layout.item_lis_entcta, null);

                    holder = new ViewHolder();
                    holder.nota = item.findViewById(R.id.LblItemLisEntCta_nota);
                    holder.fec = item.findViewById(R.id.LblItemLisEntCta_fec);
                    holder.pend = item.findViewById(R.id.LblItemLisEntCta_pendiente);
                    holder.imp = item.findViewById(R.id.LblItemLisEntCta_importe);
                    item.setTag(holder);
                } else {
                    holder = (ViewHolder) item.getTag();
                }

                holder.nota.setText(vItemLisEntCta[position].nota);
                holder.fec.setText(vItemLisEntCta[position].fec);
                // Two decimals with grouping from the default locale, so 1234.5 shows as 1,234.50
                // in an English locale.
                holder.pend.setText(String.format("%,.2f",vItemLisEntCta[position].pend));
                holder.imp.setText(String.format("%,.2f",vItemLisEntCta[position].imp));

            } catch (Exception ex) {
                app.Mensaje(vContext, String.format("Error:%s", position), ex.getMessage());
            }

            return item;
        }
    }
    /**
     * Runs the listing request in the background through WebConexion, whose correcto, respuesta
     * and respJSON fields hold the reply read here once the task ends.
     */
    private class WebLisEntCta extends WebConexion {
        private ProgressDialog pDialog;

        /**
         * Marks the connection icon as busy and shows a spinner that can't be cancelled, so no
         * second search starts until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexing);
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo listado ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Receives error text raised while the request runs and shows it in a dialog.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            //si error al acceder al web se captura el error
            app.Mensaje(vContext, "Error doInBackground (LisEntCta)", values[0]);
        }

        /**
         * A false result means no connection; otherwise correcto picks the branch: "0" no network,
         * "NO" a server refusal with its MOTIVO, "SI" rows to show, "VACIO" no rows.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    // The "0" and "NO" branches leave the adapter alone; OnClickBuscar already set
                    // it to null, so the check after the dismiss zeroes the totals for them too.
                    if(correcto.contentEquals("0")) {
                        //si no hay red
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");
                    } else if(correcto.contentEquals("NO")) {
                        //si el servidor responde que hay algún error
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                    } else if(correcto.contentEquals("SI")) {
                        //si no hay error entonces proceso los apuntes
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);
                        // One slot per JSON object in respuesta, so an empty array gives an empty
                        // list with zero totals.
                        datosList = new ItemLisEntCta[respuesta.length()];
                        // Totals are reset before summing so a second search does not add onto the
                        // previous one. Every branch that clears the list, and every error, sets
                        // the totals back to zero below before they are printed.
                        totpend=0;
                        totimp=0;
                        for (int i = 0; i < respuesta.length(); i++) {
                            // respJSON is reused for the current row, replacing the top-level
                            // reply object.
                            respJSON = respuesta.getJSONObject(i);
                            datosList[i] = new ItemLisEntCta();
                            // An empty FEC stays blank instead of going through Fecddmmaa.
                            if (respJSON.getString("FEC").contentEquals("")) {
                                datosList[i].fec = "";
                            } else {
                                datosList[i].fec = app.Fecddmmaa(vContext, respJSON.getString("FEC"), 2);
                            }
                            datosList[i].nota=respJSON.getString("NOTA");
                            // getDouble throws if IMP or PEND is missing or not numeric; the catch
                            // then clears the list, and the null-adapter check discards the
                            // partial sums.
                            datosList[i].imp =respJSON.getDouble("IMP");
                            datosList[i].pend = respJSON.getDouble("PEND");
                            totpend = totpend + datosList[i].pend;
                            totimp = totimp + datosList[i].imp;
                         }
                        AdaptadorItemLisEntCta adaptador = new AdaptadorItemLisEntCta(vContext, datosList);
                        lst.setAdapter(adaptador);
                    } else if(correcto.contentEquals("VACIO")) {
                        //si no hay apuntes
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);
                        // The totals are not touched here; the null adapter makes the check below
                        // reset them.
                        lst.setAdapter(null);
                    }

                } catch (Exception ex) {
                    lst.setAdapter(null);
                    app.Mensaje(vContext, "Error onPostExecute(WebLisEntCta)", ex.getMessage());
                }
            } else {
                //si no conexión
                img.setImageResource(R.drawable.ic_download);
                img.setBackgroundResource(R.color.conexerror);
                lst.setAdapter(null);
            }
            // The dialog is closed on every path, including errors, so the screen is not left
            // blocked after a reply.
            pDialog.dismiss();
            if (lst.getAdapter() == null) {
                totpend=0;
                totimp=0;
            }
            lblTotimp.setText(String.format("%,.2f",totimp));
            lblTotpend.setText(String.format("%,.2f",totpend));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lis_entcta);

        app = (MiAplicacion) getApplicationContext();

        // The orientation is fixed from the app setting: 0 locks portrait, any other value
        // landscape.
        if (app.getEnHorizontal()==0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        vContext = this;

        try {
            img = (ImageView) findViewById(R.id.ImgLisEntCta);
            edtCliente=(EditText) findViewById(R.id.EdtLisEntCta_cliente);
            edtFec1=(EditText)findViewById(R.id.EdtLisEntCta_desde);
            edtFec2=(EditText)findViewById(R.id.EdtLisEntCta_hasta);
            btnBuscar=(Button)findViewById(R.id.BtnLisEntCta_buscar);
            btnCliente=(Button)findViewById(R.id.BtnLisEntCta_cliente);
            lst=(ListView) findViewById(R.id.LstLisEntCta);
            lblTotpend=(TextView) findViewById(R.id.LblLisEntCta_totpend);
            lblTotimp=(TextView) findViewById(R.id.LblLisEntCta_totimp);

            // Both bounds start in the current year, Fec1 on January 1 and Fec2 on December 31,
            // keeping the current time of day.
            Fec1=Calendar.getInstance();
            Fec2=Calendar.getInstance();
            Fec1.set(Fec1.get(Calendar.YEAR),Calendar.JANUARY,1);
            // Uses Fec1's year so both bounds fall in the same year.
            Fec2.set(Fec1.get(Calendar.YEAR),Calendar.DECEMBER,31);
            edtFec1.setText(dt.format(Fec1.getTime()));
            edtFec2.setText(dt.format(Fec2.getTime()));

            lblTotimp.setText(String.format("%,.2f",totimp));
            lblTotpend.setText(String.format("%,.2f",totpend));

            img.setOnClickListener(new View.OnClickListener() {
                // seleccionar la red
                @Override
                public void onClick(View v) {
                    app.SelecRed(vContext);
                }
            });

            btnBuscar.setOnClickListener(new View.OnClickListener() {
                // buscar apuntes
                @Override
                public void onClick(View v) {
                    OnClickBuscar();
                }
            });

            btnCliente.setOnClickListener(new View.OnClickListener() {
                // buscar para cliente
                @Override
                public void onClick(View v) {
                    OnClickCliente();
                }
            });
            edtFec1.setOnClickListener(new View.OnClickListener() {
                // calendario desde fecha
                @Override
                public void onClick(View v) {
                    OnClickFec1();
                }
            });

            edtFec2.setOnClickListener(new View.OnClickListener() {
                // calendario hasta fecha
                @Override
                public void onClick(View v) {
                    OnClickFec2();
                }
            });

        } catch (Exception ex) {
            app.Mensaje(this, "Error LisEntCta.OnCreate", ex.getMessage());
        }

    }

    /**
     * Receives the code picked in ActivityBusCli; request code 1 matches the one OnClickCliente
     * starts it with, and a cancelled pick leaves the field unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent datos) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = datos.getExtras();
                    // CODCLI is read as an int, so if it is absent getInt gives 0 and the field
                    // shows "0".
                    edtCliente.setText(Integer.toString(bundle.getInt("CODCLI")));
                } catch (Exception ex) {
                    app.Mensaje(vContext, "error OnActivityResult", ex.getMessage());
                }
            }
        }

    }

    private void OnClickBuscar() {
        // llama a web para obtener el listado
        try {
            // Clearing the list first makes the totals reset after any reply that does not load
            // rows.
            lst.setAdapter(null);
            WebLisEntCta c = new WebLisEntCta();
            JSONObject parametros = new JSONObject();
            parametros.put("IDBD", app.idbd);
            parametros.put("ORDEN", "TOTAL");

            parametros.put("EMPLEADO", app.getEmpleado());
            parametros.put("PASSWORD", app.getPass());
            parametros.put("EMPRESA", app.getIdempre());
            parametros.put("CLIENTE", edtCliente.getText().toString());
            // The dates come from the Calendar fields, not from the displayed text.
            parametros.put("FEC1", dtdb.format(Fec1.getTime()));
            parametros.put("FEC2", dtdb.format(Fec2.getTime()));

            c.setDato(parametros);
            // The thread-pool executor keeps the task from queuing behind other AsyncTasks on the
            // default serial executor; the URL is the configured service base plus lisentcta.php.
            c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/lisentcta.php");

        } catch (Exception ex) {
            app.Mensaje(vContext, "Error en CargarExtracto", ex.getMessage());
        }
    }

    private void OnClickCliente() {
        // Selecciona el cliente
        Intent cliente = new Intent(vContext, ActivityBusCli.class);
        // FROMDOC 1 goes to ActivityBusCli, and request code 1 routes its answer to
        // onActivityResult.
        cliente.putExtra("FROMDOC", 1);
        startActivityForResult(cliente,  1);

    }
    private void OnClickFec1() {

        try {
            DatePickerDialog dpDialog;
            // The picker opens on the current Fec1; its zero-based month matches Calendar's, so it
            // goes back into Fec1.set unchanged.
            dpDialog=new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    Fec1.set(year,month,dayOfMonth);
                    edtFec1.setText(dt.format(Fec1.getTime()));
                }
            }, Fec1.get(Calendar.YEAR), Fec1.get(Calendar.MONTH), Fec1.get(Calendar.DAY_OF_MONTH));

            dpDialog.show();
        } catch (Exception e) {
            app.Mensaje(vContext,"Error onclic(Desde fecha)",e.getMessage());
        }

    }

    private void OnClickFec2() {

        try {
            DatePickerDialog dpDialog;
            dpDialog=new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Fec2 changes only when the user confirms a date; cancelling the dialog
                    // leaves it and the field as they were.
                    Fec2.set(year,month,dayOfMonth);
                    edtFec2.setText(dt.format(Fec2.getTime()));
                }
            }, Fec2.get(Calendar.YEAR), Fec2.get(Calendar.MONTH), Fec2.get(Calendar.DAY_OF_MONTH));

            dpDialog.show();
        } catch (Exception e) {
            app.Mensaje(vContext,"Error onclic(hasta fecha)",e.getMessage());
        }

    }

}
