/*
 * Shows a customer's account or pending statement. onCreate reads the customer id and the account
 * type from the intent. CargarCuenta then puts the customer code and name in the title from the
 * local Clientes table and sends a JSON request to the server's cuentacli.php through
 * WebCuentaCli. When the reply comes back on the UI thread, onPostExecute fills the three total
 * labels, turns each element after the first into an ItemCuentaCli, and hands the array to
 * AdaptadorItemCuentaCli, which draws each row through a ViewHolder. The image button also works
 * as a connection indicator: the task changes its background colour while the request runs and
 * again when it ends.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActivityCuentaCli extends Activity{

    /**
     * Both stay 0 when the intent has no extras. A tipocuenta of 1 gives the "Cuenta:" title and
     * any other value gives "Pend.:"; both values are also sent to the server.
     */
    private int idcli, tipocuenta;
    private TextView lblCuentaCli_tit, lblCuentaCli_totvend, lblCuentaCli_totcob, lblCuentaCli_totpend;
    private ImageView imgCuentaCli;
    private ListView lstCuentaCli;
    private Context vContext;
    private MiAplicacion app; // Variable aplicación
    private SQLiteDatabase db; // BBDD
    /**
     * Rebuilt from scratch on every "SI" reply; the adapter indexes this same array by row
     * position.
     */
    private ItemCuentaCli[] datosList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuentacli);
        app = ((MiAplicacion)getApplicationContext());

        // Comprobar la posición horizontal o vertical del móvil
        if (app.getEnHorizontal().intValue() == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        imgCuentaCli = findViewById(R.id.ImgCuentaCLi);
        lstCuentaCli = findViewById(R.id.LstCuentaCli);
        lblCuentaCli_tit = findViewById(R.id.LblCuentaCli_tit);
        lblCuentaCli_totvend = findViewById(R.id.LblCuentaCli_totvend);
        lblCuentaCli_totcob = findViewById(R.id.LblCuentaCli_totcob);
        lblCuentaCli_totpend = findViewById(R.id.LblCuentaCli_totpend);

        // Variable de contexto
        vContext = this;

        // Any exception from reading the extras or from CargarCuenta is shown through app.Mensaje,
        // and the click listener below is still registered.
        try {
            // Recoge parámetros del intent
            if (getIntent().getExtras() != null) {
                idcli = getIntent().getExtras().getInt("FROMCLI");
                tipocuenta = getIntent().getExtras().getInt("TIPOCUENTA");
            }

            // Cargar la cuenta del cliente
            CargarCuenta();
        }
        catch (Exception e) {
            app.Mensaje(vContext,"Error onCreate",e.getMessage());
        }

        imgCuentaCli.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
                // Ver si hay red
                app.SelecRed(vContext);
            }
        });

    } // Fin OnCreate

    // Carga los datos de la cuenta del cliente
    private void CargarCuenta() {
        Cursor row;

        // Carga la BD
        db = app.BaseDatos(vContext);

        try {

            // Mostrar el nombre del cliente
            row = db.rawQuery("select CODCLI,nombre from Clientes where idcliente=" +
                    Integer.toString(idcli),null);
            if (row.moveToFirst()) {
                if (tipocuenta==1)
                    lblCuentaCli_tit.setText("Cuenta: " + row.getString(0) + " - " + row.getString(1));
                else
                    lblCuentaCli_tit.setText("Pend.: " + row.getString(0) + " - " + row.getString(1));
            }
            else
                lblCuentaCli_tit.setText(Integer.toString(idcli));
            row.close();

            // Clearing the adapter empties the list first, so an earlier statement is not left on
            // screen while the new one loads or if it fails.
            lstCuentaCli.setAdapter(null);
            // Pide los datos
            WebCuentaCli dwnTodos = new WebCuentaCli();

            // The server order, the credentials, the customer and the account type form the
            // request body, which is given to the task through setDato before it runs.
            JSONObject dato = new JSONObject();
            dato.put("IDBD",app.idbd);
            dato.put("ORDEN","TOTAL");
            dato.put("EMPLEADO",app.getEmpleado());
            dato.put("PASSWORD",app.getPass());
            dato.put("IDCLI",idcli);
            dato.put("TIPOCUENTA",tipocuenta);

            dwnTodos.setDato(dato);
            // Using the thread pool lets this download run alongside other AsyncTasks instead of
            // waiting on the default serial executor. The single argument is the full URL.
            dwnTodos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/cuentacli.php");
        }
        catch (Exception e) {
            app.Mensaje(vContext,"Error en CargarCuenta",e.getMessage());
        }

        // Cierra la BD
        db.close();
    }


    // Adaptador de cada línea de la lista de cuenta
    class AdaptadorItemCuentaCli extends ArrayAdapter<ItemCuentaCli> {
        /**
         * Kept so that getView can read the item at each position directly.
         */
        private ItemCuentaCli[] vItemCuentaCli;

        public AdaptadorItemCuentaCli(Context context, ItemCuentaCli[] datos) {
            super(context, R.layout.item_cuentacli, datos);
            vItemCuentaCli = datos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Used only to report errors raised while drawing a row.
            MiAplicacion t = ((MiAplicacion) getApplicationContext()); // Para Toast

            View item = convertView;
            ViewHolder holder;

            try {
                // A recycled row keeps its ViewHolder in its tag, so the findViewById lookups
                // below run once per inflated row, not once per bind.
                if(item != null) {
                    // Recuperar el holder del view
                    holder = (ViewHolder) item.getTag();
                }
                else {
                    // inflar el layout modelo
                    item = LayoutInflater.from(getContext()).inflate(R.layout.item_cuentacli, null);
                    holder = new ViewHolder();

                    holder.fecha1 = item.findViewById(R.id.LblItemCuentaCli_fec1);
                    holder.fecha2 = item.findViewById(R.id.LblItemCuentaCli_fec2);
                    holder.doc1 = item.findViewById(R.id.LblItemCuentaCli_doc1);
                    holder.doc2 = item.findViewById(R.id.LblItemCuentaCli_doc2);
                    holder.importe = item.findViewById(R.id.LblItemCuentaCli_imp);
                    holder.cobrado = item.findViewById(R.id.LblItemCuentaCli_cob);
                    holder.pend1 = item.findViewById(R.id.LblItemCuentaCli_pend1);
                    holder.pend2 = item.findViewById(R.id.LblItemCuentaCli_pend2);
                    holder.devuelto = item.findViewById(R.id.LblItemCuentaCli_dev);
                    holder.layItemCuentacli_1 = item.findViewById(R.id.LayItemCuentaCli_1);
                    holder.layItemCuentacli_2 = item.findViewById(R.id.LayItemCuentaCli_2);

                    item.setTag(holder);
                }

                // Each of the two layouts has its own date, document and pending labels, so these
                // values are written twice and the visible layout always shows them.
                holder.fecha1.setText(vItemCuentaCli[position].Fecha);
                holder.fecha2.setText(vItemCuentaCli[position].Fecha);
                holder.doc1.setText(vItemCuentaCli[position].Documento);
                holder.doc2.setText(vItemCuentaCli[position].Documento);

                // A zero sale shows Agrupado if that is non-zero, otherwise blank. For example,
                // Vendido 0 and Agrupado 1234.5 give "1,234.50" in an English locale, because
                // %,.2f uses the locale's grouping and decimal marks.
                if (vItemCuentaCli[position].Vendido == 0)
                {
                    holder.importe.setText(null);
                    if (vItemCuentaCli[position].Agrupado != 0) {
                        holder.importe.setText(String.format("%,.2f", vItemCuentaCli[position].Agrupado));
                    }
                }
                else
                    holder.importe.setText(String.format("%,.2f", vItemCuentaCli[position].Vendido));


                // Same rule for the collected column, so a row with zero sale and zero collected
                // shows Agrupado in both columns.
                if (vItemCuentaCli[position].Cobrado==0) {
                    holder.cobrado.setText(null);
                    if (vItemCuentaCli[position].Agrupado != 0) {
                        holder.cobrado.setText(String.format("%,.2f", vItemCuentaCli[position].Agrupado));
                    }
                }
                else
                    holder.cobrado.setText(String.format("%,.2f", vItemCuentaCli[position].Cobrado));

                // Zero shows as blank rather than "0.00". pend2 then copies pend1's text so both
                // layouts agree.
                if (vItemCuentaCli[position].Pendiente==0)
                    holder.pend1.setText(null);
                else
                    holder.pend1.setText(String.format("%,.2f", vItemCuentaCli[position].Pendiente));
                holder.pend2.setText(holder.pend1.getText());

                if (vItemCuentaCli[position].Devuelto==0)
                    holder.devuelto.setText(null);
                else
                    holder.devuelto.setText(String.format("%,.2f", vItemCuentaCli[position].Devuelto));

                // Resaltar decides which of the two layouts is shown; the other one is GONE and
                // takes no space in the row.
                if (vItemCuentaCli[position].Resaltar) {
                    holder.layItemCuentacli_1.setVisibility(View.VISIBLE);
                    holder.layItemCuentacli_2.setVisibility(View.GONE);
                }
                else {
                    holder.layItemCuentacli_1.setVisibility(View.GONE);
                    holder.layItemCuentacli_2.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                // The message includes the row position, and the view is returned however far it
                // got filled.
                t.Mensaje(vContext, String.format("Error:%s",position), ex.getMessage());
            }
            return(item);
        }

    }
    /**
     * Caches the text views and both layouts of one inflated row so that getView can rebind them
     * without searching again.
     */
    static class ViewHolder {
        TextView fecha1, doc1, importe, cobrado, pend1, devuelto;
        TextView fecha2, doc2, pend2;
        LinearLayout layItemCuentacli_1, layItemCuentacli_2;
    }

    // Pide al servidor la cuenta del cliente y la muestra en la lista
    private class WebCuentaCli extends WebConexion {
        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        private ProgressDialog pDialog;

        @Override
        protected  void onPreExecute(){
            // Cambiar imagenes
            imgCuentaCli.setImageResource(R.drawable.ic_download);
            // The conexing background marks the request as in progress; onPostExecute replaces it
            // with conexok or conexerror.
            imgCuentaCli.setBackgroundResource(R.color.conexing);

            // Demora - Espera
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo cuentas ...");
            // Not cancelable, so the user cannot dismiss the spinner before the reply has been
            // handled.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate (String... textos){
            // Shows the first published text in an error dialog.
            app.Mensaje(vContext, "Error doInBackground (CuentaCli)", textos[0]);
        }

        @Override
        protected  void onPostExecute(Boolean result){
            // A false result paints the error colour and leaves the list empty.
            if(result)
            {
                try {
                    // "0" means no server access, "NO" a refusal with its MOTIVO, "SI" data to
                    // show, and "VACIO" nothing to show. Any other value leaves the icon as
                    // onPreExecute set it.
                    if (correcto.contentEquals("0")) {
                        imgCuentaCli.setImageResource(R.drawable.ic_download);
                        imgCuentaCli.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO",
                                "No hay acceso al servidor. No se puede mostrar cuenta cliente");
                    } else if (correcto.contentEquals("NO")) {
                        imgCuentaCli.setImageResource(R.drawable.ic_download);
                        imgCuentaCli.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                    } else if (correcto.contentEquals("SI")) {

                        imgCuentaCli.setImageResource(R.drawable.ic_download);
                        imgCuentaCli.setBackgroundResource(R.color.conexok);

                        // Carga los datos que se han recibido en un arrayItemCuentaCli
                        datosList = new ItemCuentaCli[(this.respuesta.length() - 1)];

                        // Totales
                        double totven = respJSON.getDouble("TOTVEN");
                        double totcob = respJSON.getDouble("TOTCOB");
                        double totpend = respJSON.getDouble("TOTPEN");

                        lblCuentaCli_totvend.setText(String.format("%,.2f", totven));
                        lblCuentaCli_totcob.setText(String.format("%,.2f", totcob));
                        lblCuentaCli_totpend.setText(String.format("%,.2f", totpend));


                        // Rotar por el JSON para obtener el dato
                        for (int i = 0; i < this.respuesta.length() - 1; i++) {
                            // Element i+1 goes to datosList[i], so the totals line never becomes a
                            // row.
                            respJSON = this.respuesta.getJSONObject(i + 1);  // Los movimientos van tras la línea de totales

                            datosList[i] = new ItemCuentaCli();

                            // FECHA is reformatted through app.Fecddmmaa, mode 2, before it is
                            // stored for display.
                            String fecddmmaa = app.Fecddmmaa(vContext, respJSON.getString("FECHA"), 2);
                            datosList[i].Fecha = fecddmmaa;
                            datosList[i].Documento = respJSON.getString("DOCUMENTO");
                            datosList[i].iddoc = respJSON.getInt("IDDOC");
                            datosList[i].Vendido = respJSON.getDouble("VENDIDO");
                            datosList[i].Cobrado = respJSON.getDouble("COBRADO");
                            datosList[i].Agrupado = respJSON.getDouble("AGRUPADO");
                            datosList[i].Pendiente = respJSON.getDouble("PENDIENTE");
                            datosList[i].Devuelto = respJSON.getDouble("DEVUELTO");
                            datosList[i].Resaltar = respJSON.getBoolean("RESALTAR");
                            datosList[i].TipoDoc = respJSON.getString("TIPODOC");

                        }

                        // Cargar el array en el listadapter
                        AdaptadorItemCuentaCli adaptador = new AdaptadorItemCuentaCli(vContext, datosList);
                        // A new adapter is built for each reply rather than updating the previous
                        // one.
                        lstCuentaCli.setAdapter(adaptador);

                    } else if (correcto.contentEquals("VACIO")) {
                        imgCuentaCli.setImageResource(R.drawable.ic_download);
                        imgCuentaCli.setBackgroundResource(R.color.conexok);
                    }
                }
                catch (Exception e) {
                    // A parse failure clears the list; totals already written before the failure
                    // stay on screen.
                    lstCuentaCli.setAdapter(null);
                    app.Mensaje(vContext, "Error onPostExecute(WebCuentaCli)", e.getMessage());
                }
            }
            else
            {
                imgCuentaCli.setImageResource(R.drawable.ic_download);
                imgCuentaCli.setBackgroundResource(R.color.conexerror);
                lstCuentaCli.setAdapter(null);
            }

            // Reached on every path, including after a caught exception, so the non-cancelable
            // spinner always closes.
            pDialog.dismiss();
        }
    }

}
