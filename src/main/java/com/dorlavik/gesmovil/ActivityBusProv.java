/*
 * Searches the local Proveedores table by exact code or by partial text and lists the matches;
 * tapping a row either returns that entry to the calling screen or opens its detail screen.
 * onCreate reads the FROMDOC and ESPROV extras into fromDoc and esprov, then wires the listeners.
 * The search button hides the keyboard and calls BuscarProveedores, which clears the previous
 * results and calls CargaLocal. CargaLocal builds the query from esprov and filtrocod, copies the
 * rows into datosList and binds them through AdaptadorItemBusProv. filtrocod is toggled by btnFil
 * and decides both the keyboard type and which query runs.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityBusProv extends Activity {

	private MiAplicacion app;
	private Button btnBuscar,btnFil;
	private ImageView img,imgBusProvDel;
	private ListView lstBus;
	private EditText etxtFiltro;
	private TextView lblCodigo,lblCont,lblTit;
	private ItemBusProv[] datosList;
	private Context vContext;
	private SQLiteDatabase db;
	/**
	 * At 0 a row tap opens the detail screen; any positive value makes a row tap return the chosen
	 * entry and finish; 2 also changes the default result code.
	 */
	private Integer fromDoc=0;
	/**
	 * 1 keeps rows with esproveedor=1, 0 keeps esproveedor=0, and 2 (the default, also used when
	 * ESPROV is absent) adds no restriction.
	 */
	private int esprov=2;
	/**
	 * True searches by exact code with a numeric keyboard; false searches by partial text in name,
	 * trade name or address.
	 */
	private boolean filtrocod=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_prov);	
		app = ((MiAplicacion)getApplicationContext());
		if (app.getEnHorizontal() == 0)
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		btnBuscar = (Button)findViewById(R.id.BtnBusProv_buscar);
		img = (ImageView)findViewById(R.id.ImgBusProv);
		imgBusProvDel = (ImageView)findViewById(R.id.ImgBusProv_del);
		lstBus = (ListView)findViewById(R.id.LstBusProv);
		etxtFiltro = (EditText)findViewById(R.id.EtxtBusProv_filtro);
		lblCodigo= (TextView)findViewById(R.id.LblBusProv_codigo);
		btnFil= (Button)findViewById(R.id.BtnBusProv_fil);
		lblCont = (TextView)findViewById(R.id.LblBusProv_cont);
		lblTit = (TextView)findViewById(R.id.LblBusProv_tit);

		this.vContext = this;

		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey("FROMDOC")) 
					fromDoc = getIntent().getExtras().getInt("FROMDOC");

				if (extras.containsKey("ESPROV")) {
					if ( getIntent().getExtras().getBoolean("ESPROV")) {
						esprov =1;
						lblTit.setText("Elegir Proveedor");	
					} else {
						esprov =0;
						lblTit.setText("Elegir Acreedor");
					}
				} else {
					lblTit.setText("Elegir Proveedor/Acreedor");
					esprov=2;
				}
			}

			// Sets the result before any selection, so leaving with Back returns 1 when fromDoc is
			// 2 and 0 otherwise; a row selection later replaces it with RESULT_OK and data.
			if (fromDoc==2) 
				setResult(1); else setResult(0);
		} catch (Exception e) {			
			app.Mensaje(this, "Error onCreate",e.getMessage());		
		}


		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The icon tap is handed to the application object with this activity.
				app.SelecRed(ActivityBusProv.this);
			}

		});
		
		
		imgBusProvDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Clearing the filter does not rerun the search; the old results stay listed.
				etxtFiltro.setText("");
				etxtFiltro.requestFocus();
			}

		});


		btnFil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Toggling only changes the input type and label; the next search button press
				// uses the new mode.
				filtrocod = !filtrocod;
				if (filtrocod) {
					etxtFiltro.setInputType(InputType.TYPE_CLASS_NUMBER);
					lblCodigo.setText("Filtro: Código");
				} else {
					etxtFiltro.setInputType(InputType.TYPE_CLASS_TEXT);
					lblCodigo.setText("Filtro: Descripción");
				}
			}

		});


		lstBus.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent, View view, 
							int posicion, long id) {          	           

						if (fromDoc>0) {
							Intent data = new Intent();
							data.putExtra("CODPRO", ((ItemBusProv) parent.getItemAtPosition(posicion)).Cod);//pasar el codigo prov	
							String nom = ((ItemBusProv) parent.getItemAtPosition(posicion)).NomComer;
							// NOMPRO falls back to Nombre when the trade name is empty.
							data.putExtra("NOMPRO", nom.isEmpty() ? ((ItemBusProv) parent.getItemAtPosition(posicion)).Nombre : nom);
							data.putExtra("ID", ((ItemBusProv) parent.getItemAtPosition(posicion)).Id);
							setResult(Activity.RESULT_OK, data);
							finish();
						} else {
							Intent intent = new Intent(vContext,ActivityProveedor.class);		
							intent.putExtra("ID", ((ItemBusProv) parent.getItemAtPosition(posicion)).Id);
							startActivity(intent);
						}					
					}                 
				}
				);


		btnBuscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before querying so the list is not covered.
				imm.hideSoftInputFromWindow(etxtFiltro.getWindowToken(), 0);
				BuscarProveedores();			
			}

		});
	}



	private void CargaLocal() {
		ItemBusProv elemento;
		String cadenaejec="";
		db = app.BaseDatos(this);

		try {
			// In code mode an empty filter skips the query entirely; in text mode an empty filter
			// becomes the pattern "%%", which matches any non-null value.
			if (!etxtFiltro.getText().toString().contentEquals("") || !filtrocod){    	

				// The fragment ends with "and" so it joins directly to the parenthesised
				// condition; with esprov 2 it is empty and only the condition remains.
				if (esprov==1 ) 
					cadenaejec = "esproveedor=1 and"; else 
						if (esprov==0 ) 
							cadenaejec = "esproveedor=0 and"; else
								cadenaejec="";

				String filtro = etxtFiltro.getText().toString();
				Cursor c;
				// el filtro se pasa como parámetro para no romper la consulta con comillas
				if (filtrocod == true) 
					c = db.rawQuery("SELECT codpro,nombre,nombre_comer,telefono,movil,id_entidad,domicilio,esproveedor FROM Proveedores WHERE " + cadenaejec +" (codpro = CAST(? AS INTEGER)" + 
							") ORDER BY codpro"  , new String[] { filtro });
				else 
					c = db.rawQuery("SELECT codpro,nombre,nombre_comer,telefono,movil,id_entidad,domicilio,esproveedor FROM Proveedores WHERE " + cadenaejec +" (nombre like ?" + 
							" or nombre_comer like ?" + 
							" or domicilio like ?" + 
							" ) ORDER BY nombre_comer,nombre"  , new String[] { "%" + filtro + "%", "%" + filtro + "%", "%" + filtro + "%" });

				// With no rows the adapter stays null from BuscarProveedores and the count label
				// stays empty.
				if (c.getCount() > 0) {

					datosList=new ItemBusProv[c.getCount()];

					lblCont.setText(" R:" + String.valueOf(c.getCount()));

					for (int i=0; i<c.getCount();i++) {
						if (c.moveToPosition(i)) {
							elemento = new ItemBusProv();
							String tlf = c.getString(3);
							// When telefono is empty the mobile number is shown instead.
							if (tlf.isEmpty()) tlf = c.getString(4);
							elemento.Cod=c.getInt(0);
							elemento.Nombre = c.getString(1);
							elemento.NomComer = c.getString(2);
							elemento.Tlf = tlf;
							elemento.Id = c.getInt(5);
							elemento.Domicilio = c.getString(6);
							// esproveedor 1 is shown as "P"; any other value is shown as "A".
							if (c.getInt(7) ==1) {
								elemento.EsProv = "P"; 
							} else {
								elemento.EsProv = "A";
							}
							datosList[i]= elemento;
						}
					}


					AdaptadorItemBusProv adaptador = new AdaptadorItemBusProv(vContext,datosList);
					lstBus.setAdapter(adaptador);
				} 
				// Closed after the rows are copied into datosList, because the adapter reads only
				// that array; each search reopens the database through app.BaseDatos.
				c.close();
				db.close();
			} 
		} catch (Exception ex) {
			app.Mensaje(vContext, "Error CargaLocal:", ex.getMessage());
		}
	}


	// adaptador
	class AdaptadorItemBusProv extends ArrayAdapter<ItemBusProv> {
		private ItemBusProv[] vItemBusProv;    		

		public AdaptadorItemBusProv(Context context,ItemBusProv[] datos) {
			super(context,R.layout.item_bus_prov,datos);
			vItemBusProv=datos;    			
		}


		/**
		 * Reuses convertView when given and fetches its cached ViewHolder from the tag, so
		 * findViewById runs only when a new row is inflated.
		 */
		public View getView(int posicion, View convertView, ViewGroup parent) {
			View item = convertView;
			ViewHolder holder;
			try  {

				if (item != null) 					 {
					holder = (ViewHolder)item.getTag();
				}
				else
				{
					LayoutInflater inflater=LayoutInflater.from(getContext());
					item=inflater.inflate(R.layout.item_bus_prov,null);

					holder = new ViewHolder();
					holder.EsProv = (TextView)item.findViewById(R.id.LblItemBusProv_esprov);
					holder.NomComer= (TextView)item.findViewById(R.id.LblItemBusProv_nomcomer);
					holder.Nombre= (TextView)item.findViewById(R.id.LblItemBusProv_nombre);
					holder.Tlf= (TextView)item.findViewById(R.id.LblItemBusProv_tlf);
					holder.Domicilio= (TextView)item.findViewById(R.id.LblItemBusProv_domi);

					item.setTag(holder);
				}

				holder.NomComer.setText(vItemBusProv[posicion].NomComer);
				// Joins code and name, so Cod 15 with Nombre "Ruiz" shows "15-Ruiz".
				holder.Nombre.setText(vItemBusProv[posicion].Cod.toString()+"-"+vItemBusProv[posicion].Nombre);
				holder.Tlf.setText(vItemBusProv[posicion].Tlf);
				holder.Domicilio.setText(vItemBusProv[posicion].Domicilio);
				holder.EsProv.setText(vItemBusProv[posicion].EsProv);
			}catch (Exception ex) {
				app.Mensaje(vContext, String.format("Error:%s", posicion), ex.getMessage());
			}
			return(item); 
		}

	}

	/**
	 * Holds one row's five labels, stored in the row's tag by getView.
	 */
	static class ViewHolder {
		TextView EsProv;
		TextView NomComer;
		TextView Nombre;
		TextView Tlf;
		TextView Domicilio;    		
	}  

	/**
	 * Clears the list and count before loading so stale results do not remain if the query finds
	 * nothing; the icon is set to the download image on the conexerror colour.
	 */
	private void BuscarProveedores() {
		try {
			lstBus.setAdapter(null);
			lblCont.setText("");
			img.setImageResource(R.drawable.ic_download);
			img.setBackgroundResource(R.color.conexerror);
			CargaLocal();
		} catch (Exception e) {			
			app.Mensaje(this, "Error en Buscar",e.getMessage());		
		}

	}


}
