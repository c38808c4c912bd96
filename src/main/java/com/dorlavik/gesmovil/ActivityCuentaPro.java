/*
 * Shows a supplier's account statement, fetched from a web service, as totals plus a list of
 * document lines. onCreate reads the supplier id and account type from the launching intent and
 * calls CargarCuenta. CargarCuenta builds the title from the local SQLite supplier table, then
 * posts a JSON request through WebCuentaPro on the thread pool. When the reply arrives,
 * WebCuentaPro colours the status icon, fills the three total labels and builds datosList.
 * AdaptadorItemCuentaPro binds that list to rows, reusing row views through ViewHolder.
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

import org.json.JSONObject;

public class ActivityCuentaPro extends Activity {

	private MiAplicacion app;
	private SQLiteDatabase db;
	private Context vContext;
	private ImageView imgCuentaPro;
	private ListView lstCuentaPro;
	/**
	 * Supplier entity id from the FROMPRO extra; used both in the local title query and as IDPRO
	 * in the request.
	 */
	private int idpro;		
	private int tipocuenta;		// 1=cuenta completa, otro=pendiente
	private TextView lbl_tit,lbl_totvend,lbl_totcob,lbl_totpend;
	/**
	 * Rows built from the server reply; each element is bound to one list row by the adapter.
	 */
	private ItemCuentaCli[] datosList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cuentapro);
		
		app=(MiAplicacion)getApplicationContext();		
		//Comprobar orientación
		if (app.getEnHorizontal() == 0) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		imgCuentaPro = (ImageView) findViewById(R.id.ImgCuentaPro);
		lstCuentaPro = (ListView) findViewById(R.id.LstCuentaPro);
		lbl_tit = (TextView) findViewById(R.id.LblCuentaPro_tit);
		lbl_totvend = (TextView) findViewById(R.id.LblCuentaPro_totvend);
		lbl_totcob = (TextView) findViewById(R.id.LblCuentaPro_totcob);
		lbl_totpend = (TextView) findViewById(R.id.LblCuentaPro_totpend);
	
		vContext=this;
		
		try {
			// Without extras, idpro and tipocuenta stay 0, so the title falls back to "0" and the
			// pending label is used.
			if (getIntent().getExtras()!= null) {
				idpro=getIntent().getExtras().getInt("FROMPRO");
				tipocuenta=getIntent().getExtras().getInt("TIPOCUENTA");
			} 
			// Load errors are shown in a dialog instead of crashing; the click listener below is
			// still registered because it sits outside the try.
			CargarCuenta();

		} catch (Exception ex) {
			app.Mensaje(vContext, "Error onCreate", ex.getMessage());
		}
		//-----------------------------------------------------------------------------------------
		//******************************LLAMADAS DE EVENTOS******************************************
		//-----------------------------------------------------------------------------------------		
				
		//Al pulsar la imagen mostramos el conmutador de redes
		imgCuentaPro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.SelecRed(vContext);
			}
		});
	}
	/**
	 * Sets the title synchronously from the local database, then starts the asynchronous request;
	 * the list is filled only later, in onPostExecute.
	 */
	private void CargarCuenta() {
		db=app.BaseDatos(vContext);
		try {
			//Título con el código y nombre del proveedor
			Cursor c=db.rawQuery("select CODpro,nombre from proveedores where id_entidad="+Integer.toString(idpro),null);
			if (c.moveToFirst()){ 
				if (tipocuenta==1){
					lbl_tit.setText("Cuenta: "+c.getString(0)+" - "+c.getString(1));
				} else {
					lbl_tit.setText("Pend.: "+c.getString(0)+" - "+c.getString(1));	
				}
			} else {
				// No local supplier row, so only the numeric id is shown.
				lbl_tit.setText(Integer.toString(idpro));
			}
			c.close();
			// Empties the list before the request so rows from an earlier load are not left on
			// screen while waiting.
			lstCuentaPro.setAdapter(null);
			// Invocamos al webService para pedir la cuenta
			WebCuentaPro sendPostCuenta = new WebCuentaPro();
			JSONObject json=new JSONObject();

			json.put("IDBD", app.idbd);
			json.put("ORDEN","TOTAL");
			json.put("EMPLEADO", app.getEmpleado());	
			json.put("PASSWORD", app.getPass());
			json.put("IDPRO", idpro);
			json.put("TIPOCUENTA", tipocuenta);
			sendPostCuenta.setDato(json);	
			//Ejecutar conexión en PARALLEL
			sendPostCuenta.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/cuentapro.php");
		} catch (Exception ex) {
			app.Mensaje(vContext, "Error en CargarCuenta", ex.getMessage());
		}
		// The database is closed right after the task starts; nothing in this task reads db.
		db.close();
	}
	private class WebCuentaPro extends WebConexion	{
		private ProgressDialog pDialog=null;
		
		@Override
		protected void onPreExecute() {			
			// Progess dialog
			imgCuentaPro.setImageResource(R.drawable.ic_download);
			imgCuentaPro.setBackgroundResource(R.color.conexing);
			pDialog= new ProgressDialog(vContext);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Pidiendo cuentas ...");
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pDialog.setCancelable(false);			
			pDialog.show();			
		}
		@Override
		protected void onProgressUpdate(String... values) {
			// Shows the first message the background work publishes as progress.
			app.Mensaje(vContext, "Error doInBackground (CuentaPro)", values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result)	{		
			// Recepcionamos JSON
			if (result) {
				try {
					// correcto holds the reply status: "0" means no server, "NO" means refused
					// with a MOTIVO field, "SI" means data, and "VACIO" means nothing to show.
					if (correcto.contentEquals("0")) {				//no he encontrado servidor
						imgCuentaPro.setImageResource(R.drawable.ic_download);
						imgCuentaPro.setBackgroundResource(R.color.conexerror);						
						app.Mensaje(vContext,"AVISO", "No hay acceso al servidor. No se puede mostrar cuenta");
					} else if (correcto.contentEquals("NO")) {		//el servidor responde NO
						imgCuentaPro.setImageResource(R.drawable.ic_download);
						imgCuentaPro.setBackgroundResource(R.color.conexerror);					
						app.Mensaje(vContext,"SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));				
					} else if (correcto.contentEquals("SI")) {	//el servidor responde SI		
						imgCuentaPro.setImageResource(R.drawable.ic_download);
						imgCuentaPro.setBackgroundResource(R.color.conexok);	
						// Element 0 of respuesta carries the totals, so there is one row fewer; a
						// 4-element reply gives 3 rows, read from indexes 1 to 3.
						datosList= new ItemCuentaCli[respuesta.length()-1];
						// The totals are read from respJSON as it stands on entry, before the loop
						// below reassigns it.
						double totven=respJSON.getDouble("TOTVEN");		
						double totcob=respJSON.getDouble("TOTCOB");	
						double totpen=respJSON.getDouble("TOTPEN");
						// "%,.2f" adds grouping and two decimals in the default locale, e.g.
						// 1234.5 becomes "1,234.50" under English formatting.
						lbl_totvend.setText(String.format("%,.2f", totven));
						lbl_totcob.setText(String.format("%,.2f", totcob));
						lbl_totpend.setText(String.format("%,.2f", totpen));
						//Las líneas de la cuenta empiezan en el segundo elemento de la respuesta
						for (int i=0;i<respuesta.length()-1;i++){
							// respJSON is reused for each line, so after the loop it holds the
							// last line, not the totals.
							respJSON = respuesta.getJSONObject(i+1);
							datosList[i] = new ItemCuentaCli();
							String fecha=app.Fecddmmaa(vContext, respJSON.getString("FECHA"), 2);
							datosList[i].Fecha=fecha;
							datosList[i].Documento=respJSON.getString("DOCUMENTO");
							datosList[i].iddoc=respJSON.getInt("IDDOC");			
							datosList[i].Vendido=respJSON.getDouble("VENDIDO");						
							datosList[i].Cobrado=respJSON.getDouble("COBRADO");		
							datosList[i].Agrupado=respJSON.getDouble("AGRUPADO");		
							datosList[i].Pendiente=respJSON.getDouble("PENDIENTE");	
							datosList[i].Devuelto=respJSON.getDouble("DEVUELTO");							
							datosList[i].Resaltar=respJSON.getBoolean("RESALTAR");	
							datosList[i].TipoDoc=respJSON.getString("TIPODOC");
						}
						//Mostramos en el list
						AdaptadorItemCuentaPro adaptador =
								new AdaptadorItemCuentaPro(vContext, datosList);						
						lstCuentaPro.setAdapter(adaptador);		
					} else if (correcto.contentEquals("VACIO")) {			
						imgCuentaPro.setImageResource(R.drawable.ic_download);
						imgCuentaPro.setBackgroundResource(R.color.conexok);					
					}
				} catch (Exception ex) {	
					// Any parse error leaves the list empty rather than partly filled.
					lstCuentaPro.setAdapter(null);
					app.Mensaje(vContext, "Error onPostExecute(WebCuentaPro)",ex.getMessage());
				}			
			} else {
				imgCuentaPro.setImageResource(R.drawable.ic_download);
				imgCuentaPro.setBackgroundResource(R.color.conexerror);
				lstCuentaPro.setAdapter(null);
			}
			//Fin de proceso, ocultamos la barra de progreso
			pDialog.dismiss();
		}
	}
	/**
	 * Caches a row's views in the view tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		LinearLayout layItemCuentacli_1;
		LinearLayout layItemCuentacli_2;
		TextView fecha1,fecha2;
		TextView doc1,doc2;		
		TextView importe;
		TextView cobrado;
		TextView pend1,pend2;
		TextView devuelto;
	}
	class AdaptadorItemCuentaPro extends ArrayAdapter<ItemCuentaCli> {
		private ItemCuentaCli[] vItemCuentaCli;
		
		public AdaptadorItemCuentaPro(final Context pContext, final ItemCuentaCli[] vCuentaCli) {
			super(pContext, R.layout.item_cuentacli, vCuentaCli);		
			vItemCuentaCli=vCuentaCli;
		}
		@Override
		public View getView(final int pPosicion, final View pViewReciclada,final ViewGroup pAdaptador) {			
			// This local app shadows the activity field of the same name.
			MiAplicacion app=(MiAplicacion)getApplicationContext();
			View vareturn=pViewReciclada;
			
			try {	
				ViewHolder holder;
				// A recycled row already carries its holder in its tag, set when it was first
				// inflated.
				if (pViewReciclada != null) {
					holder = (ViewHolder) pViewReciclada.getTag();
				} else {
					vareturn = LayoutInflater.from(getContext()).inflate(R.layout.item_cuentacli, null);
					holder = new ViewHolder();					
					holder.fecha1 = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_fec1);
					holder.fecha2 = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_fec2);
					holder.doc1 = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_doc1);
					holder.doc2 = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_doc2);
					holder.importe = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_imp);
					holder.cobrado = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_cob);
					holder.pend1 = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_pend1);
					holder.pend2 = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_pend2);
					holder.devuelto = (TextView)vareturn.findViewById(R.id.LblItemCuentaCli_dev);
					holder.layItemCuentacli_1  = (LinearLayout)vareturn.findViewById(R.id.LayItemCuentaCli_1);
					holder.layItemCuentacli_2  = (LinearLayout)vareturn.findViewById(R.id.LayItemCuentaCli_2);
					vareturn.setTag(holder);		
				}
				
				holder.fecha1.setText(vItemCuentaCli[pPosicion].Fecha);
				holder.fecha2.setText(vItemCuentaCli[pPosicion].Fecha);
				holder.doc1.setText(vItemCuentaCli[pPosicion].Documento);
				holder.doc2.setText(vItemCuentaCli[pPosicion].Documento);
				//El importe puede ser compuesto
				if (vItemCuentaCli[pPosicion].Vendido==0) {			
					holder.importe.setText(null);
					if (vItemCuentaCli[pPosicion].Agrupado!=0) {holder.importe.setText(String.format("%,.2f", vItemCuentaCli[pPosicion].Agrupado));}
				} else {			
					holder.importe.setText(String.format("%,.2f", vItemCuentaCli[pPosicion].Vendido));
				}
				//El cobrado puede ser compuesto
				if (vItemCuentaCli[pPosicion].Cobrado==0) {			
					// Blanked first because a recycled row may still hold an old value.
					holder.cobrado.setText(null);
					if (vItemCuentaCli[pPosicion].Agrupado!=0) {holder.cobrado.setText(String.format("%,.2f", vItemCuentaCli[pPosicion].Agrupado));}
				} else {			
					holder.cobrado.setText(String.format("%,.2f", vItemCuentaCli[pPosicion].Cobrado));
				}
				//Pendiente
				if (vItemCuentaCli[pPosicion].Pendiente==0) {
					holder.pend1.setText(null);
				} else {
					holder.pend1.setText(String.format("%,.2f", vItemCuentaCli[pPosicion].Pendiente));
				}
				// Copies the pending text into the second layout so both variants show the same
				// figure.
				holder.pend2.setText(holder.pend1.getText());
				if (vItemCuentaCli[pPosicion].Devuelto==0) {
					holder.devuelto.setText(null);
				} else {
					holder.devuelto.setText(String.format("%,.2f", vItemCuentaCli[pPosicion].Devuelto));
				}

				// Each field is written to both layouts; Resaltar only decides which one is
				// visible and which is gone.
				if (vItemCuentaCli[pPosicion].Resaltar) {
					holder.layItemCuentacli_1.setVisibility(View.VISIBLE);
					holder.layItemCuentacli_2.setVisibility(View.GONE);
				} else {
					holder.layItemCuentacli_1.setVisibility(View.GONE);
					holder.layItemCuentacli_2.setVisibility(View.VISIBLE);					
				}
			} catch (Exception ex) {
				// A binding error is reported with the row position, and the view is still
				// returned, possibly half filled.
				app.Mensaje(vContext,  String.format("Error:%s", pPosicion),ex.getMessage());		
			}		
			return vareturn;
		}
	}//AdaptadorItemCuentaPro
}//Principal
