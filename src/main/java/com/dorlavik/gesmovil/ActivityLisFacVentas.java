/*
 * Lists sales documents of the kind given by the TIPODOCS extra (invoices, delivery notes, orders
 * or quotes) for a client-code range and a date range, fetched from a web service, and shows their
 * summed base, tax, IRPF and total. onCreate binds the views, sets the range to the whole current
 * year and wires the listeners. The client buttons and date pickers fill the range fields. Buscar
 * builds a JSON request and runs WebLisFacVentas, whose onPostExecute fills datosList, sums the
 * totals and installs the adapter. Tapping a row maps the server client code to the local client
 * id through SQLite and opens ActivityExtractoCli for that document.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class ActivityLisFacVentas extends Activity 
{	private ItemLisFacVentas[] datosList;
	private ImageView img;
	private Button btnBuscar, btnBuscli1, btnBuscli2;
	private EditText edtCli1, edtCli2, edtFec1, edtFec2;
	private ListView lstFacVentas;
	private MiAplicacion app;
	private TextView lblBase, lblImp, lblIrpf, lblTotal, lblTit;
	private SQLiteDatabase db;
	private Context vContext;
	
	/**
	 * Hold the search range; they are shown as dd-MM-yyyy and sent to the server as yyyy-MM-dd.
	 */
	private Calendar Fec1, Fec2;
	
	private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
	private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Running sums over datosList, recomputed on each reply and shown in the four total labels.
	 */
	private double totbase=0, totimp=0, totirpf=0, tottotal=0;
	/**
	 * Selects the document kind and title; it is replaced by the TIPODOCS extra in onCreate.
	 */
	private int tipodoc=1;
	

   
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{   super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_lis_facventas);
	    app = (MiAplicacion)getApplicationContext();
		if (app.getEnHorizontal()==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		         else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);		
		vContext=this;
		try
		{ tipodoc=getIntent().getExtras().getInt("TIPODOCS");
			
		  img = (ImageView)findViewById(R.id.ImgLisFacVentas);
		  edtCli1 = (EditText)findViewById(R.id.EdtLisFacVentas_cli1);
		  edtCli2 = (EditText)findViewById(R.id.EdtLisFacVentas_cli2);
		  edtFec1 = (EditText)findViewById(R.id.EdtLisFacVentas_desde);
		  edtFec2 = (EditText)findViewById(R.id.EdtLisFacVentas_hasta);
		  btnBuscar = (Button)findViewById(R.id.BtnLisFacVentas_buscar);
		  btnBuscli1 = (Button)findViewById(R.id.BtnLisFacVentas_buscli1);
		  btnBuscli2 = (Button)findViewById(R.id.BtnLisFacVentas_buscli2);
		  lstFacVentas = (ListView)findViewById(R.id.LstLisFacVentas);
		  lblBase = (TextView)findViewById(R.id.LblLisFacVentas_base);
		  lblImp = (TextView)findViewById(R.id.LblLisFacVentas_imp);
		  lblIrpf = (TextView)findViewById(R.id.LblLisFacVentas_irpf);
		  lblTotal = (TextView)findViewById(R.id.LblLisFacVentas_tot);
		  lblTit = (TextView)findViewById(R.id.LblLisFacVentas_tit);
		  
		  // A value outside 1 to 4 leaves the layout's own title text.
		  switch (tipodoc)
		         {case 1: lblTit.setText("Libro facturas emitidas");break;
		          case 2: lblTit.setText("Albaranes de ventas"); break;
		          case 3: lblTit.setText("Pedidos de ventas"); break;
		          case 4: lblTit.setText("Presupuestos de ventas"); break;
		         }
		  
		  // Both calendars start as now, and only year, month and day are set, so the time of day
		  // is kept. For year Y the range becomes 01-01-Y to 31-12-Y.
		  Fec1 = Calendar.getInstance(); Fec2=Calendar.getInstance();
		  Fec1.set(Fec1.get(Calendar.YEAR), Calendar.JANUARY, 1);
		  Fec2.set(Fec1.get(Calendar.YEAR), Calendar.DECEMBER, 31);
		  
		  edtFec1.setText(dt.format(Fec1.getTime()));
		  edtFec2.setText(dt.format(Fec2.getTime()));
		  // The totals are still zero here, so the labels start at 0.00.
		  lblBase.setText((String.format("%,.2f", totbase)));
		  lblImp.setText(String.format("%,.2f", totimp));
		  lblIrpf.setText(String.format("%,.2f", totirpf));
		  lblTotal.setText(String.format("%,.2f", tottotal));
		  

		  
		  img.setOnClickListener(new OnClickListener() 
		  {@Override
		   public void onClick(View v) {app.SelecRed(vContext); }});
		  
		  btnBuscar.setOnClickListener(new OnClickListener() 
		  {@Override
		   public void onClick(View v) {OnClickBuscar(); }});
		  
		  btnBuscli1.setOnClickListener(new OnClickListener() 
		  {@Override
		   public void onClick(View v) {OnClickBusCli1(); }});
		  
		  btnBuscli2.setOnClickListener(new OnClickListener() 
		  {@Override
		   public void onClick(View v) {OnClickBusCli2(); }});
		  
		  edtFec1.setOnClickListener(new OnClickListener() 
		  {@Override
		   public void onClick(View v) {OnClickFec1(); }});
		  
		  edtFec2.setOnClickListener(new OnClickListener() 
		  {@Override
		   public void onClick(View v) {OnClickFec2(); }});
		  
		  // Returning false leaves the long click unconsumed.
		  lblTit.setOnLongClickListener(new OnLongClickListener() 
		  {@Override
		  public boolean onLongClick(View v) {OnClickLongTit();return false;}});
		  
		  
		  lstFacVentas.setOnItemClickListener(new OnItemClickListener() 
		  {@Override 
		   public void onItemClick(AdapterView<?> parent,View view,int position, long id) 
		   {try { db=app.BaseDatos(vContext);
		          // The row's idcli is matched against codcli to get the local idcliente. If no
		          // client matches, the cursor is empty, getInt throws and the error is shown
		          // instead of opening the statement.
		          Cursor vCursor=db.rawQuery("select idcliente from clientes where codcli="+datosList[position].idcli.toString(), null);
		          vCursor.moveToFirst();
		          Intent intent = new Intent(vContext, ActivityExtractoCli.class);
		          intent.putExtra("FROMCLI", vCursor.getInt(0));
		          // The id is read before the cursor and database are closed, because a closed
		          // cursor can no longer be read.
		          vCursor.close();db.close();
		          // The document id is passed with the client so the statement screen can locate
		          // that document.
		          intent.putExtra("1DOC", datosList[position].iddoc);
		          startActivity(intent);
		        }
			 catch (Exception e){app.Mensaje(vContext,"error", e.getMessage());}
		   }});
	}
		 
	 catch (Exception e){ app.Mensaje(this, "Error LisFacVentas.OnCreate",e.getMessage());}}
	
	   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{try { if (requestCode==1&&resultCode==RESULT_OK) 
               {edtCli1.setText(Integer.toString(data.getExtras().getInt("CODCLI")));
                edtCli2.setText(Integer.toString(data.getExtras().getInt("CODCLI")));}
		   if (requestCode==2&&resultCode==RESULT_OK) 
              edtCli2.setText(Integer.toString(data.getExtras().getInt("CODCLI")));}
	 catch (Exception e){app.Mensaje(vContext, "error OnActivityResult", e.getMessage());}
	}
	
	   
	   private void OnClickBuscar()
	    {try {lstFacVentas.setAdapter(null);	     
	          WebLisFacVentas vWeb = new WebLisFacVentas();
		      JSONObject vJSON = new JSONObject();
		      vJSON.put("IDBD",app.idbd);
		      vJSON.put("ORDEN", "TOTAL");
		      vJSON.put("EMPLEADO", app.getEmpleado());
		      vJSON.put("PASSWORD", app.getPass());
		      lblTit.getText().toString();
		      vJSON.put("EMPRESA",app.getIdempre());
		      vJSON.put("CLI1", edtCli1.getText().toString());
		      vJSON.put("CLI2", edtCli2.getText().toString());
		      // The server receives the range in yyyy-MM-dd whatever the on-screen format is.
		      vJSON.put("FEC1",dtdb.format(Fec1.getTime()));
		      vJSON.put("FEC2",dtdb.format(Fec2.getTime()));
		      vJSON.put("TIPODOC", tipodoc);
		      vWeb.setDato(vJSON);   
		      // The thread pool lets this request run alongside other AsyncTasks instead of
		      // queuing behind them; results come back in onPostExecute.
		      vWeb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/lisfacventas.php");}
		 catch (Exception e) {app.Mensaje(vContext,"Error en CargarExtracto", e.getMessage());}
	    }

	  /**
	   * Both client buttons open the same search screen with FROMDOC 1; only the request code
	   * tells onActivityResult which bound to fill.
	   */
	  private void OnClickBusCli1()
	    {Intent intent = new Intent(vContext, ActivityBusCli.class);
	     intent.putExtra("FROMDOC", 1);
	     startActivityForResult(intent, 1);
	     }
	   
	   private void OnClickBusCli2()
	    {Intent intent = new Intent(vContext, ActivityBusCli.class);
	     intent.putExtra("FROMDOC", 1);
	     startActivityForResult(intent, 2);
	     }
	   
	   /**
	    * The picker opens on the current Fec1, and a chosen date updates both the calendar that is
	    * sent and the field that is shown.
	    */
	   private void OnClickFec1()
	    {try {DatePickerDialog E1 = new DatePickerDialog(vContext, 
	                 new DatePickerDialog.OnDateSetListener() 
	                 {@Override
	                  public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
	                  {Fec1.set(year, monthOfYear, dayOfMonth); edtFec1.setText(dt.format(Fec1.getTime())); }   
	                 },
	                 Fec1.get(Calendar.YEAR),Fec1.get(Calendar.MONTH),Fec1.get(Calendar.DAY_OF_MONTH));
	                 E1.show();
	        }
	    catch(Exception e){app.Mensaje(vContext,"Error onclic(Desde fecha)", e.getMessage());}
	 }
	   
	   private void OnClickFec2()
	    {try {DatePickerDialog E2 = new DatePickerDialog(vContext, 
	                 new DatePickerDialog.OnDateSetListener() 
	                    {@Override
	                     public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
	                     {Fec2.set(year, monthOfYear, dayOfMonth); edtFec2.setText(dt.format(Fec2.getTime())); }
	                    },
	                 Fec2.get(Calendar.YEAR),Fec2.get(Calendar.MONTH), Fec2.get(Calendar.DAY_OF_MONTH));
	                 E2.show();
	        }
	    catch(Exception e){app.Mensaje(vContext,"Error onclic(hasta fecha)", e.getMessage());}
	    }
	   
	    /**
	     * A long press toggles a leading '#' on the title and blanks the list and total labels; an
	     * empty title makes charAt(0) throw and only the error message appears.
	     */
	    private void OnClickLongTit()
		 {try {String vEmpre=lblTit.getText().toString();
			   if (vEmpre.charAt(0)=='#') lblTit.setText(vEmpre.subSequence(1, vEmpre.length()));
			                         else lblTit.setText("#"+vEmpre);
		   	   lblBase.setText(String.format("%,.2f", 0.0));
           	   lblImp.setText(String.format("%,.2f", 0.0));
			   lblIrpf.setText(String.format("%,.2f", 0.0));
			   lblTotal.setText(String.format("%,.2f", 0.0));
               lstFacVentas.setAdapter(null);
		 }	
		 catch(Exception e){app.Mensaje(vContext,"Error)", e.getMessage());}	
		}

//************************* LLAMADA A LA WEB ******************************************************
	   private class WebLisFacVentas extends WebConexion
	    {private ProgressDialog pDialog;
	     
	    	/**
	    	 * Runs on the UI thread before the request: the icon turns to the connecting colour
	    	 * and a non-cancelable spinner blocks the screen until onPostExecute dismisses it.
	    	 */
	    	@Override
	        protected void onPreExecute() 
	    	{img.setImageResource(R.drawable.ic_download); img.setBackgroundResource(R.color.conexing);
	         pDialog = new ProgressDialog(vContext);
	        // Set progress dialog style spinner
        	 pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	         pDialog.setMessage("Pidiendo listado ...");
	         pDialog.setCancelable(false);
	         pDialog.show();}

	    	/**
	    	 * Any progress value is shown as an error message, with values[0] as its text.
	    	 */
	    	@Override
	        protected void onProgressUpdate(String... values) 
	        {app.Mensaje(vContext,"Error doInBackground (LisFacVentas)",values[0]);}
	       
	        // Una vez terminada la descarga se llama al metodo
	      	@Override
	        protected void onPostExecute(Boolean descargaOK) 
	        {if (descargaOK)	          
	          {try { if(correcto.contentEquals("0"))
	                	  {img.setImageResource(R.drawable.ic_download); img.setBackgroundResource(R.color.conexerror);
	                	   app.Mensaje(vContext,"AVISO", "No hay acceso al servidor. No se puede mostrar listado");
	                	  }
	                else if (correcto.contentEquals("NO"))//RESPUESTA DEL SERVIDOR CORRECTA PERO KO 
	          	         {img.setImageResource(R.drawable.ic_download); img.setBackgroundResource(R.color.conexerror);
	          	          app.Mensaje(vContext,"SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));}
	          	    else if (correcto.contentEquals("SI"))//RESPUESTA DEL SERVIDOR CORRECTA
	          	         {img.setImageResource(R.drawable.ic_download); img.setBackgroundResource(R.color.conexok);
	          	          // The array is sized from the reply, so a reply with no rows gives an
	          	          // empty array and an adapter with nothing in it.
	          	          datosList= new ItemLisFacVentas[respuesta.length()];
	          	          // Totals restart at zero before summing; without this a second search
	          	          // would add onto the previous figures. Every other reply leaves the list
	          	          // empty, and the totals are zeroed below.
	          	          totbase=0;totimp=0;totirpf=0;tottotal=0;
	          	          for (int i=0; i<respuesta.length();i++)
	          	            {respJSON = respuesta.getJSONObject(i);
                             datosList[i] = new ItemLisFacVentas();
                             datosList[i].doc=respJSON.getString("DOC");
                             // An empty FEC stays empty instead of being passed to Fecddmmaa.
                             if (respJSON.getString("FEC").contentEquals("")) datosList[i].fec="";
                               else datosList[i].fec=app.Fecddmmaa(vContext, respJSON.getString("FEC"), 2);
                             datosList[i].cliente=respJSON.getString("CLIENTE");
                             datosList[i].base=respJSON.getDouble("BASE");
                             datosList[i].imp=respJSON.getDouble("IMP");
                             datosList[i].irpf=respJSON.getDouble("IRPF");
                             datosList[i].total=respJSON.getDouble("TOTAL");
                             datosList[i].iddoc=respJSON.getInt("IDDOC");
            	             datosList[i].idcli=respJSON.getInt("IDCLI");
	          	             // Example: rows with BASE 100.00 and 50.50 leave totbase at 150.50,
	          	             // shown as 150.50 in the base label.
	          	             totbase=totbase+datosList[i].base;
            	             totimp=totimp+datosList[i].imp;
            	             totirpf=totirpf+datosList[i].irpf;
            	             tottotal=tottotal+datosList[i].total;
	          	            }
                          // Passing datosList itself keeps adapter positions and datosList indices
                          // the same for the row click handler.
                          AdaptadorItemLisFacVentas adaptador = new AdaptadorItemLisFacVentas(vContext, datosList);
                          lstFacVentas.setAdapter(adaptador);
	          	         }
	          	    else if(correcto.contentEquals("VACIO"))
  	                        {img.setImageResource(R.drawable.ic_download); img.setBackgroundResource(R.color.conexok);
  	                         // With no rows the adapter is removed, and the check after dismiss
  	                         // zeroes the totals.
  	                         lstFacVentas.setAdapter(null);
  	                        }
	          	   }
	       
	             catch (Exception e) 
	                   {lstFacVentas.setAdapter(null);
	                	app.Mensaje(vContext,"Error onPostExecute(WebLisFacVentas)", e.getMessage());}
	             }
	        
           else {img.setImageResource(R.drawable.ic_download); img.setBackgroundResource(R.color.conexerror);
        	     lstFacVentas.setAdapter(null);}
           // Dismissed after every branch, success or failure, so the screen is never left
           // blocked.
           pDialog.dismiss();
           // A missing adapter covers the failed, refused, unreachable, empty and exception cases,
           // so the totals always match the rows on screen.
           if (lstFacVentas.getAdapter() == null) {totbase=0;totimp=0;totirpf=0;tottotal=0;}
           
           // These labels are written after every response, whichever branch ran, so they show the
           // totals of the list shown, or zero when it is empty.
           lblBase.setText(String.format("%,.2f", totbase));
           lblImp.setText(String.format("%,.2f", totimp));
           lblIrpf.setText(String.format("%,.2f", totirpf));
           lblTotal.setText(String.format("%,.2f", tottotal));
	        }
	    }
	   
	   /**
	    * Caches the row's TextViews in the row view's tag, so a recycled row skips the
	    * findViewById lookups.
	    */
	   static class ViewHolder 
	     {
		  TextView fec;
		  TextView doc;
		  TextView cliente;
		  TextView base;
		  TextView imp;
		  TextView irpf;
		  TextView total;
	     }

	   /**
	    * Binds each ItemLisFacVentas to one item_lis_facventas row; it indexes its own array,
	    * which is the array given to the base class.
	    */
	   class AdaptadorItemLisFacVentas extends ArrayAdapter<ItemLisFacVentas>  
	    {
		 private ItemLisFacVentas[] vItemLisFacVentas;
		  
		 public AdaptadorItemLisFacVentas(Context context, ItemLisFacVentas[] pDatos) 
	        {super(context, R.layout.item_lis_facventas, pDatos);
		     vItemLisFacVentas=pDatos; }
		  
		  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) 
		   {ViewHolder holder;
		    // A recycled view already carries its holder; only a new view is inflated, with no
		    // parent, and gets a holder.
		    try {if (convertView!=null) { holder = (ViewHolder) convertView.getTag(); }			  
		   	 	 else 
				     {convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lis_facventas, null);
		   	 	      holder = new ViewHolder();
				      holder.fec = (TextView) convertView.findViewById(R.id.LblItemLisFacVentas_fec);
				      holder.doc = (TextView) convertView.findViewById(R.id.LblItemLisFacVentas_doc);
				      holder.cliente = (TextView) convertView.findViewById(R.id.LblItemLisFacVentas_cli);
				      holder.base = (TextView) convertView.findViewById(R.id.LblItemLisFacVentas_base);
				      holder.imp = (TextView) convertView.findViewById(R.id.LblItemLisFacVentas_imp);
				      holder.irpf = (TextView) convertView.findViewById(R.id.LblItemLisFacVentas_irpf);
				      holder.total = (TextView) convertView.findViewById(R.id.LblItemLisFacVentas_tot);
				      convertView.setTag(holder);
				     }			     
			     holder.doc.setText(vItemLisFacVentas[position].doc);
			     holder.fec.setText(vItemLisFacVentas[position].fec);
			     holder.cliente.setText(vItemLisFacVentas[position].cliente);
			     // "%,.2f" uses the default locale, so 1234.5 shows as 1,234.50 under English
			     // settings, with separators that change with the locale.
			     holder.base.setText(String.format("%,.2f", vItemLisFacVentas[position].base));
			     holder.imp.setText(String.format("%,.2f", vItemLisFacVentas[position].imp));
			     holder.irpf.setText(String.format("%,.2f", vItemLisFacVentas[position].irpf));
			     holder.total.setText(String.format("%,.2f", vItemLisFacVentas[position].total));
			     }
			    catch (Exception e){app.Mensaje(vContext, String.format ("Error:%s",position),e.getMessage());}
		        return(convertView);
		        }
	    }
	

}
