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
import android.view.View.OnClickListener;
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

public class ActivityExtractoCli extends Activity {
	private MiAplicacion app;
	private SQLiteDatabase db;
	private Context vContext; 
	private ImageView imgExtractoCli;
	private ImageView imgImpresora;
	private ListView lstExtractoCli;
	private TextView lblExtractoCli_tit;
	private TextView lblTit2;
	private LinearLayout layFitlro;
	private LinearLayout layCabdoc;
	private LinearLayout layCabdetlin1;
	private LinearLayout layCabdetlin2;
	private LinearLayout layCabdetlin3;
	private EditText edtDesde;
	private EditText edtHasta;
	private Button btn5doc;
	private Button btnBuscar;
	private ItemExtractoCli datosList[];
	private int idcli;
	private int iddoc = -1;
	private int quedocs;
	private Calendar Fec1;
	private Calendar Fec2;
	/**
	 * dt is the format shown in the date boxes. dtdb is the format sent to the server, so both
	 * must be kept in step with Fec1 and Fec2.
	 */
	private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
	private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");
	private Integer EsMesa = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Se crea la actividad y se prepara todo necesario 
		//para gestionarla. Es decir los enlaces de lo 
		//objetos, sus eventos, etc.
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_extractocli);
		app =(MiAplicacion)getApplicationContext();
		//seccion similar para todas las actividades que permite la gestion manual de la orientacion
		//y asi poder realizar un giro de orientacion sin perder la actividad
		if (app.getEnHorizontal()==0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		//Asocia a cada objeto grafico una referencia en Java.
		//Definira un boton como objeto boton osea con las
		//caracteristicas y 'metodos' del control button.
		imgExtractoCli=(ImageView)findViewById(R.id.ImgExtractoCli);
		imgImpresora=(ImageView)findViewById(R.id.ImgExtractoCli_mesa);
		lstExtractoCli =(ListView)findViewById(R.id.LstExtractoCli);
		lblExtractoCli_tit=(TextView)findViewById(R.id.LblExtractoCli_tit);
		lblTit2=(TextView)findViewById(R.id.LblExtractoCli_tit2);
		layFitlro=(LinearLayout)findViewById(R.id.LayExtractoCli_filtro); 
		edtDesde=(EditText)findViewById(R.id.EdtExtractoCli_desde);
		edtHasta=(EditText)findViewById(R.id.EdtExtractoCli_hasta);
		btn5doc=(Button)findViewById(R.id.BtnExtractoCli_5doc);
		btnBuscar=(Button)findViewById(R.id.BtnExtractoCli_buscar);
		layCabdoc=(LinearLayout)findViewById(R.id.LayExtractoCli_cabdoc);
		layCabdetlin1=(LinearLayout)findViewById(R.id.LayExtractoCli_cabdetlin1);
		layCabdetlin2=(LinearLayout)findViewById(R.id.LayExtractoCli_cabdetlin2);
		layCabdetlin3=(LinearLayout)findViewById(R.id.LayExtractoCli_cabdetlin3);
		vContext=this;
		try{
			//Lee parametros pasados a la actividad 
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getInt returns 0 when a key is absent, so a missing FROMCLI or QUEDOCS is sent
				// as 0.
				idcli=getIntent().getExtras().getInt("FROMCLI");
				quedocs=getIntent().getExtras().getInt("QUEDOCS");
				// iddoc and EsMesa stay at -1 unless their keys are passed. That value means
				// neither single-document nor table mode.
				if (extras.containsKey("1DOC"))
					iddoc=getIntent().getExtras().getInt("1DOC");
				if (extras.containsKey("MESA"))
					EsMesa=getIntent().getExtras().getInt("MESA");
			}
			Fec1=Calendar.getInstance();
			Fec2=Calendar.getInstance();
			// The start date defaults to January 1 of the current year (month 0 is January in
			// Calendar). The end date defaults to today.
			Fec1.set(Fec2.get(Calendar.YEAR),0,1);
			edtDesde.setText(dt.format(Fec1.getTime()));
			edtHasta.setText(dt.format(Fec2.getTime()));
			
			// In table mode the title shows the table number, and no client is looked up in the
			// database.
			if (EsMesa>-1){
				lblExtractoCli_tit.setText("Mesa "+EsMesa.toString());
				// The print icon is only made visible in table mode, since the print request sends
				// EsMesa.
				imgImpresora.setVisibility(View.VISIBLE);
			}else{
				//nos conectamos con la base de datos
				db = app.BaseDatos(vContext);
				//leemos el registro del cliente seleccionado
				Cursor c = db.rawQuery("select CODCLI,nombre from Clientes where idcliente="+Integer.toString(idcli) , null);
				//si lo encuentra muestra los datos en los correspondientes objetos
				if (c.moveToFirst()) {
					// The title shows the client code and name. If there is no row, only the id is
					// shown.
					lblExtractoCli_tit.setText(c.getString(0)+" - "+ c.getString(1));
				}else{
					//si no lo encuentra se muestra el id del cliente
					lblExtractoCli_tit.setText(Integer.toString(idcli));
				}
				c.close();
				db.close();
			}
			// With a document id the date filter is hidden and the extract loads at once. In table
			// mode only the third header line is kept.
			if (iddoc>0){
				layFitlro.setVisibility(View.GONE);
				if (EsMesa>-1){
					layCabdoc.setVisibility(View.GONE);
					layCabdetlin1.setVisibility(View.GONE);
					layCabdetlin2.setVisibility(View.GONE);
					layCabdetlin3.setVisibility(View.VISIBLE);
				}
				CargarExtracto(true);
			}
		}catch(Exception e){
			app.Mensaje(vContext, "Error onCreate" , e.getMessage());
		}

		
		// Printing sends the table number to impmesa.php. Errors building the request are ignored
		// silently.
		imgImpresora.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					//si toca el boton para imprimir la mesa
					WebImprimeMesa w= new WebImprimeMesa();
					JSONObject jsArgs = new JSONObject();
					jsArgs.put("IDBD", app.idbd);
					jsArgs.put("ORDEN", "IMPMESA");
					jsArgs.put("EMPLEADO", app.getEmpleado());
					jsArgs.put("PASSWORD", app.getPass());
					jsArgs.put("MESA", EsMesa);
	
					w.setDato(jsArgs);
					w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/impmesa.php");
				}catch(Exception e){
				}
			}
		});
		
		
		btnBuscar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CargarExtracto(false);
			}
		});

		edtDesde.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					//si toca la caja para cambiar la fecha
					new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int anyo, int mes, int dia){
							// The month from DatePickerDialog is zero-based, like Calendar, so it
							// can be set directly. The date is only sent on the next search.
							Fec1.set(anyo, mes, dia);
							edtDesde.setText(dt.format(Fec1.getTime()));
						}
					},Fec1.get(Calendar.YEAR),Fec1.get(Calendar.MONTH), Fec1.get(Calendar.DAY_OF_MONTH) ).show();
				}catch(Exception e){
					app.Mensaje(vContext,"Error onclic(Desde)" , e.getMessage());
				}
			}
		});
		edtHasta.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					//si toca la caja para cambiar la fecha
					new DatePickerDialog(vContext, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int anyo, int mes, int dia){
							Fec2.set(anyo, mes, dia);
							edtHasta.setText(dt.format(Fec2.getTime()));
						}
					},Fec2.get(Calendar.YEAR),Fec2.get(Calendar.MONTH), Fec2.get(Calendar.DAY_OF_MONTH) ).show();
				}catch(Exception e){
					app.Mensaje(vContext,"Error onclic(hasta)" , e.getMessage());
				}
			}
		});
		
		btn5doc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CargarExtracto(true);
			}
		});
		
		imgExtractoCli.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	app.SelecRed(vContext);
            }
        });

	}

	//vamos a hacer un objeto web conexion 
	private class WebExtractoCli extends WebConexion {
		//creamos unos de los objetos de la barra de progresion 
		//para indicar que estamos expecutando algo y de paso 
		//esperar el resultado de la ejecucion
		ProgressDialog pDialog;	
		@Override
		protected void onPreExecute() {
			//se pone el icono de la red como descarga en color verde
			//que significa que se va a conectar
			imgExtractoCli.setImageResource(R.drawable.ic_download);
			imgExtractoCli.setBackgroundResource(R.color.conexing);
			//se crea el objeto barra de progreso y se ejecuta
			pDialog = new ProgressDialog(vContext);
			//se le indica que tipo de barra tendra y que texto
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Pidiendo extracto ...");
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			pDialog.setCancelable(false);
		    pDialog.show();
		}    

		@Override
		protected void onProgressUpdate(String... values) {
			// Progress updates are used only to carry error text from the background work to the
			// UI thread, where the message can be shown.
			app.Mensaje(vContext, "Error doInBackground (ExtractoCli)" , values[0]);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success){
				//no hubo un fallo fatal en la conexcion por internet
				//o algo peor que no sabemos 
				try{
					// The server state in correcto is one of "0", "NO", "SI" or "VACIO". Any other
					// value leaves the icon at its connecting colour and the list as it was.
					if (correcto.contentEquals("0")){
						//En caso de que el servidor responda que no lo autoriza
						//se pone el icono en color rojo
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexerror);
						//y se avisa que ha respondido que no lo autoriza
						app.Mensaje(vContext,"AVISO", "No hay acceso al servidor. No se puede mostrar extracto cliente");
					}else if (correcto.contentEquals("NO")){
						//En caso de que el servidor responda que no lo autoriza
						//se pone el icono en color rojo
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexerror);
						//y se avisa que ha respondido que no lo autoriza
						app.Mensaje(vContext,"SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
					}else if (correcto.contentEquals("SI")){
						int i, n, offset;
						//Se coloca la imagen de red segun los datos sean recibidos de forma corecta		 
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexok);
						// In table mode the first row of the response only carries the table total
						// in IMPDOC. It is shown in lblTit2 and left out of the list, so the array
						// is one shorter than the response.
						if (EsMesa>-1){
							//la primera fila trae el total de la mesa y no entra en el array
							respJSON=respuesta.getJSONObject(0);
							lblTit2.setText(String.format("%,.2f",respJSON.getDouble("IMPDOC"))+" €   ");
							// This assumes the table response has at least the total row. With an
							// empty response the length would be -1.
							datosList= new ItemExtractoCli[respuesta.length()-1];
							i=1;
							n=respuesta.length();
							offset=1;
						}else{
							datosList= new ItemExtractoCli[respuesta.length()];
							i=0;
							n=respuesta.length();
							offset=0;
						}
						// Rows are read from i to n and stored at i-offset, so skipping the header
						// row does not leave a gap. For example, 5 rows in table mode give an
						// array of 4, where row 1 goes to index 0 and row 4 to index 3.
						for(i = i ; i < n; i++){
							//localizo la fila q vamos  a recoger
							respJSON=respuesta.getJSONObject(i);
							//asignamos los datos recibidos a sus correspondientes posiciones geograficas
							datosList[i-offset]=new ItemExtractoCli();
							datosList[i-offset].doc=respJSON.getString("DOC");
							if (respJSON.getString("FEC").contentEquals(""))
								datosList[i-offset].fec="";
							else
								datosList[i-offset].fec=app.Fecddmmaa(vContext,respJSON.getString("FEC"),4);
							datosList[i-offset].num=respJSON.getString("NUM");
							datosList[i-offset].impdoc=respJSON.getDouble("IMPDOC");
							datosList[i-offset].arti=respJSON.getString("ARTI");
							datosList[i-offset].vari=respJSON.getString("VARI");
							datosList[i-offset].canti=respJSON.getDouble("CANT");
							datosList[i-offset].pvp=respJSON.getDouble("PVP");
							datosList[i-offset].implin=respJSON.getDouble("IMPLIN");
							datosList[i-offset].resaltar=respJSON.getBoolean("RESALTAR");
						}
						// subapp 1 uses the reduced layout with article, quantity, price and line
						// amount only. Any other value uses the full layout.
						if (app.subapp==1){
							//creamos el objeto 'adaptador' que 'rellenara' los datos del listview 
							AdaptadorItemExtractoCli2 itemList=new AdaptadorItemExtractoCli2(vContext, datosList);
							//Se 'inyecta' los datos al listviw 
							lstExtractoCli.setAdapter(itemList);
						}else{
							//creamos el objeto 'adaptador' que 'rellenara' los datos del listview 
							AdaptadorItemExtractoCli itemList=new AdaptadorItemExtractoCli(vContext, datosList);
							//Se 'inyecta' los datos al listviw 
							lstExtractoCli.setAdapter(itemList);
						}
						
					}else if (correcto.contentEquals("VACIO")){
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexok);
					}
				}catch(Exception e){
					lstExtractoCli.setAdapter(null);
					app.Mensaje(vContext,"Error onPostExecute(WebExtractoCli)" , e.getMessage());
				}
			}else{
				//En caso de que algo fue muy  muy mal se pone el icono en color rojo
				//indicando sin acceso y se vacia la lista
				imgExtractoCli.setImageResource(R.drawable.ic_download);
				imgExtractoCli.setBackgroundResource(R.color.conexerror);
				lstExtractoCli.setAdapter(null);
			}
			//Sea como fuere, al acabar la sincronizacion, cuando ya estamos leyendo los datos 
			//o hubo un fallo total se cierra la ventana de progreso
			pDialog.dismiss();
		}
	}	

	//vamos a hacer un objeto web conexion para imprimir lo que fundamentalmente es ir a web y ver en texto
	//si termino la impresion
	private class WebImprimeMesa extends WebConexion {
		//creamos unos de los objetos de la barra de progresion 
		//para indicar que estamos expecutando algo y de paso 
		//esperar el resultado de la ejecucion
		ProgressDialog pDialog;	
		@Override
		protected void onPreExecute() {
			//se pone el icono de la red como descarga en color verde
			//que significa que se va a conectar
			imgExtractoCli.setImageResource(R.drawable.ic_download);
			imgExtractoCli.setBackgroundResource(R.color.conexing);
			//se crea el objeto barra de progreso y se ejecuta
			pDialog = new ProgressDialog(vContext);
			//se le indica que tipo de barra tendra y que texto
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("Imprimiendo mesa ...");
			pDialog.setCancelable(false);
		    pDialog.show();
		}    

		@Override
		protected void onProgressUpdate(String... values) {
			app.Mensaje(vContext, "Error doInBackground (imprimiendo mesa)" , values[0]);
		}

		/**
		 * Here the dialog is closed before the result is handled, so a message box is not hidden
		 * behind it.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			//cuando se recibe la respuesta se cierra la ventana de progreso.
			pDialog.dismiss();
			if (success){
				//no hubo un fallo fatal en la conexcion por internet
				//o algo peor que no sabemos 
				try{
					if (correcto.contentEquals("0")){
						//En caso de que el servidor responda que no lo autoriza
						//se pone el icono en color rojo
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexerror);
						//y se avisa que ha respondido que no lo autoriza
						app.Mensaje(vContext,"AVISO", "No hay acceso al servidor. No se puede mostrar extracto cliente");
					}else if (correcto.contentEquals("NO")){
						//En caso de que el servidor responda que no lo autoriza
						//se pone el icono en color rojo
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexerror);
						//y se avisa que ha respondido que no lo autoriza
						app.Mensaje(vContext,"SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
					}else if (correcto.contentEquals("SI")){
						//Se coloca la imagen de red segun los datos sean recibidos de forma corecta		 
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexok);
						// "SI" means the server finished printing. Nothing is loaded into the
						// list.
						app.Mensaje(vContext,"AVISO", "IMPRESION TERMINADA");
					}else if (correcto.contentEquals("VACIO")){
						imgExtractoCli.setImageResource(R.drawable.ic_download);
						imgExtractoCli.setBackgroundResource(R.color.conexok);
					}
				}catch(Exception e){
					lstExtractoCli.setAdapter(null);
					app.Mensaje(vContext,"Error onPostExecute(WebExtractoCli)" , e.getMessage());
				}
			}else{
				//En caso de que algo fue muy  muy mal se pone el icono en color rojo
				//indicando sin acceso y se vacia la lista
				imgExtractoCli.setImageResource(R.drawable.ic_download);
				imgExtractoCli.setBackgroundResource(R.color.conexerror);
				lstExtractoCli.setAdapter(null);
			}
		}
	}

	/**
	 * Clears the list first so old rows never stay visible while the new request is running. Todas
	 * is sent only in the client-wide request.
	 */
	private void CargarExtracto(boolean Todas){
		//nos conectamos con la base de datos
		db = app.BaseDatos(vContext);
		try{
			lstExtractoCli.setAdapter(null);
			// A positive iddoc asks for one document only, and the date range is not sent.
			// Otherwise the extract is for the whole client between FEC1 and FEC2.
			if (iddoc>0){	
				WebExtractoCli w= new WebExtractoCli();
				//creamos un objeto tipo JSONObject
				JSONObject jsArgs = new JSONObject();
				//le agregamos los datos
				jsArgs.put("IDBD", app.idbd);
				jsArgs.put("ORDEN", "1DOC");
				jsArgs.put("EMPLEADO", app.getEmpleado());
				jsArgs.put("PASSWORD", app.getPass());
				jsArgs.put("IDDOC", iddoc);
				jsArgs.put("QUEDOCS", quedocs);
				//y los enviamos a la webconexion como parametros
				w.setDato(jsArgs);
				w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/extractocli.php");
			}else{
				WebExtractoCli w= new WebExtractoCli();
				//creamos un objeto tipo JSONObject
				JSONObject jsArgs = new JSONObject();
				//le agregamos los datos
				jsArgs.put("IDBD", app.idbd);
				jsArgs.put("ORDEN", "TOTAL");
				jsArgs.put("EMPLEADO", app.getEmpleado());
				jsArgs.put("PASSWORD", app.getPass());
				jsArgs.put("IDCLI", idcli);
				jsArgs.put("IDDOC", iddoc);
				jsArgs.put("QUEDOCS", quedocs);
				// The dates are sent in yyyy-MM-dd form, not the dd-MM-yyyy form shown on screen.
				jsArgs.put("FEC1", dtdb.format(Fec1.getTime()));
				jsArgs.put("FEC2", dtdb.format(Fec2.getTime()));
				// 5DOC is true from btn5doc and from the automatic load, and false from btnBuscar.
				jsArgs.put("5DOC", Todas);
				//y los enviamos a la webconexion como parametros
				w.setDato(jsArgs);
				w.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb()+"/extractocli.php");
			}
		}catch(Exception e){
			app.Mensaje(vContext, "Error en CargarExtracto", e.getMessage());
		}
		//antes de acabar cerramos la base de datos.
		db.close();
	}

	//vistas de cada elemento de la listview, compartidas por los dos adaptadores
	static class ViewHolder{
		public TextView doc,docfac,fec,num,arti,vari;
		public TextView impdoc,cant,pvp,implin;
		LinearLayout lay1,lay2;
	}
	
	//y se hace el 'adaptador' que monta cada elemento de la listview
	class AdaptadorItemExtractoCli extends ArrayAdapter<ItemExtractoCli>{
		private ItemExtractoCli[] vItemExtractoCli;
		public AdaptadorItemExtractoCli(Context context, ItemExtractoCli[]data) {
			super(context, R.layout.item_extractocli,data);
			this.vItemExtractoCli = (ItemExtractoCli[])data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item=convertView;
			final MiAplicacion app;
			app =(MiAplicacion)getApplicationContext();
			try{
				ViewHolder holder;
				// A recycled view already has its holder in the tag. Only new views are inflated
				// and looked up.
				if(item==null){
					LayoutInflater inflater=LayoutInflater.from(getContext());
					item=inflater.inflate(R.layout.item_extractocli, null);
					
					holder = new ViewHolder();
					holder.doc=(TextView)item.findViewById(R.id.LblItemExtractoCli_doc);
					holder.fec=(TextView)item.findViewById(R.id.LblItemExtractoCli_fec);
					holder.num=(TextView)item.findViewById(R.id.LblItemExtractoCli_num);
					holder.impdoc=(TextView)item.findViewById(R.id.LblItemExtractoCli_impdoc);
					holder.arti=(TextView)item.findViewById(R.id.LblItemExtractoCli_art);
					holder.vari=(TextView)item.findViewById(R.id.LblItemExtractoCli_var);
				    holder.cant=(TextView)item.findViewById(R.id.LblItemExtractoCli_cant); 
                    holder.pvp=(TextView)item.findViewById(R.id.LblItemExtractoCli_pvp);
                    holder.implin=(TextView)item.findViewById(R.id.LblItemExtractoCli_implin);
                    holder.lay1=(LinearLayout)item.findViewById(R.id.LayItemExtractoCli1);
                    holder.lay2=(LinearLayout)item.findViewById(R.id.LayItemExtractoCli2);
                    item.setTag(holder);
				}else{
					holder=(ViewHolder)item.getTag();
				}
				
                holder.doc.setText(vItemExtractoCli[position].doc);
                holder.fec.setText(vItemExtractoCli[position].fec);
                holder.num.setText(vItemExtractoCli[position].num);
                // Zero amounts are shown as blank text instead of 0,00. The text must be cleared
                // because recycled views still hold the previous row's values.
                if (vItemExtractoCli[position].impdoc==0)
                	holder.impdoc.setText(null);
                else
                	holder.impdoc.setText(String.format("%,.2f",vItemExtractoCli[position].impdoc));
                holder.arti.setText(vItemExtractoCli[position].arti);
                holder.vari.setText(vItemExtractoCli[position].vari);
				
				if (vItemExtractoCli[position].canti==0)
					holder.cant.setText(null);
				else
					holder.cant.setText(String.format("%,."+app.getDeccant(false).toString()+"f",vItemExtractoCli[position].canti));
				if (vItemExtractoCli[position].pvp==0)
					holder.pvp.setText(null);
				else
					holder.pvp.setText(String.format("%,."+app.getDecart(false).toString()+"f",vItemExtractoCli[position].pvp));
                if (vItemExtractoCli[position].implin==0)
                	holder.implin.setText(null);
                else
                	holder.implin.setText(String.format("%,.2f",vItemExtractoCli[position].implin));
                
                // Highlighted rows show lay1 and hide lay2, and others the reverse. Both must be
                // set every time because views are reused.
                if (vItemExtractoCli[position].resaltar){
                	
                	holder.lay1.setVisibility(View.VISIBLE);
                	holder.lay2.setVisibility(View.GONE);
                }else{
                	
                	holder.lay1.setVisibility(View.GONE);
                	holder.lay2.setVisibility(View.VISIBLE);
                }
                
			}catch(Exception e){
				// An error in one row is reported with its position, and the row is still returned
				// so the list keeps drawing.
				app.Mensaje(vContext, String.format("Error:%s", position), e.getMessage());
			}
			return(item);
		}
	}

	/**
	 * Reduced adapter for item_extractocli2. It only fills article, quantity, price and line
	 * amount, so the other ViewHolder fields stay null here.
	 */
	class AdaptadorItemExtractoCli2 extends ArrayAdapter<ItemExtractoCli>{
		private ItemExtractoCli[] vItemExtractoCli;
		public AdaptadorItemExtractoCli2(Context context, ItemExtractoCli[]data) {
			super(context, R.layout.item_extractocli2,data);
			this.vItemExtractoCli = (ItemExtractoCli[])data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item=convertView;
			final MiAplicacion app;
			app =(MiAplicacion)getApplicationContext();
			try{
				ViewHolder holder;
				if(item==null){
					LayoutInflater inflater=LayoutInflater.from(getContext());
					item=inflater.inflate(R.layout.item_extractocli2, null);
					
					holder = new ViewHolder();
					holder.arti=(TextView)item.findViewById(R.id.LblItemExtractoCli_art);
				    holder.cant=(TextView)item.findViewById(R.id.LblItemExtractoCli_cant); 
                    holder.pvp=(TextView)item.findViewById(R.id.LblItemExtractoCli_pvp);
                    holder.implin=(TextView)item.findViewById(R.id.LblItemExtractoCli_implin);
                    holder.lay2=(LinearLayout)item.findViewById(R.id.LayItemExtractoCli2);
                    item.setTag(holder);
				}else{
					holder=(ViewHolder)item.getTag();
				}
				
                holder.arti.setText(vItemExtractoCli[position].arti);
				
				if (vItemExtractoCli[position].canti==0)
					holder.cant.setText(null);
				else
					holder.cant.setText(String.format("%,."+app.getDeccant(false).toString()+"f",vItemExtractoCli[position].canti));
				if (vItemExtractoCli[position].pvp==0)
					holder.pvp.setText(null);
				else
					holder.pvp.setText(String.format("%,."+app.getDecart(false).toString()+"f",vItemExtractoCli[position].pvp));
                if (vItemExtractoCli[position].implin==0)
                	holder.implin.setText(null);
                else
                	holder.implin.setText(String.format("%,.2f",vItemExtractoCli[position].implin));
                                
			}catch(Exception e){
				app.Mensaje(vContext, String.format("Error:%s", position), e.getMessage());
			}
			return(item);
		}
	}
	
}
