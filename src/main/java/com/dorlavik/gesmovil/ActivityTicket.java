/*
 * Lets the user edit the ticket-printing layout stored in the Config table of the local SQLite
 * database, and manage the logo printed on the ticket. onCreate opens the database through the
 * application object, reads one row into the text fields and checkboxes, and fills in a default
 * wherever a column is NULL. Accept writes every field back in one UPDATE and closes the screen.
 * Loading a logo runs a WebLogotic request to the web service and saves the returned file in
 * Config.logotic, while delete clears that column; both then call RefresLogo to redraw the image.
 * The same db handle is shared by the listeners, the background task and RefresLogo, and onDestroy
 * closes it.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;

public class ActivityTicket extends Activity {
private Button btnAceptar, btnCancelar, btnCargarLogo, btnDelLogo;
private EditText eFuente, eSize, eNumcol, eNumlin, eDatosext, eUdescol, eUdesdec, eIva,
   eBrutocol, eBrutodec, eDtocol, eDtodec, eNetocol, eNetodec, eImpcol, eNumColTic, eAscii;
private CheckBox cbNegrita,cbNombre,cbRaz,cbCif,cbDom,cbPob,cbPro,cbTlf,cbEma;
/**
 * Load state set in onCreate: 0 before the database is obtained, 1 once a handle exists, 2 once a
 * Config row was found.
 */
private Integer HayReg;
private SQLiteDatabase db;
/**
 * Last logo decoded from Config.logotic, as shown in imgLogotic.
 */
private Bitmap bitmap;
private ImageView imgLogotic;
private MiAplicacion app;

	@Override
protected void onDestroy() {
		// db stays null if BaseDatos returned null or threw, so the close is guarded.
		if (db != null)
			db.close();
		super.onDestroy();
	}
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_ticket);

	        app= (MiAplicacion)getApplicationContext();
	        // An app setting of 0 locks the screen to portrait; any other value locks it to
	        // landscape.
	        if (app.getEnHorizontal()==0) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	        else
	        {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	        
    		btnAceptar=(Button)findViewById(R.id.BtnTicket_aceptar);
    		btnCancelar=(Button)findViewById(R.id.BtnTicket_cancelar);
    		btnCargarLogo=(Button)findViewById(R.id.BtnLogotic_cargar);
    		btnDelLogo=(Button)findViewById(R.id.BtnLogotic_del);
        	eNumColTic = (EditText)findViewById(R.id.ETicket_numcoltic);
        	eAscii = (EditText)findViewById(R.id.ETicket_mapaascii);
        	eNumcol = (EditText)findViewById(R.id.ETicket_NumCol);
        	eFuente = (EditText)findViewById(R.id.ETicket_fuente);
        	eSize = (EditText)findViewById(R.id.ETicket_size);
        	eNumlin = (EditText)findViewById(R.id.ETicket_numlin);
        	eDatosext = (EditText)findViewById(R.id.ETicket_datosext);
        	eUdescol = (EditText)findViewById(R.id.ETicket_udescol);
        	eUdesdec = (EditText)findViewById(R.id.ETicket_udesdec);
        	eBrutocol = (EditText)findViewById(R.id.ETicket_brutocol);
        	eBrutodec = (EditText)findViewById(R.id.ETicket_brutodec);
        	eDtocol = (EditText)findViewById(R.id.ETicket_dtocol);
        	eDtodec = (EditText)findViewById(R.id.ETicket_dtodec);
        	eNetocol = (EditText)findViewById(R.id.ETicket_netocol);
        	eNetodec = (EditText)findViewById(R.id.ETicket_netodec);
        	eImpcol = (EditText)findViewById(R.id.ETicket_impcol);
        	eIva = (EditText)findViewById(R.id.ETicket_iva);
        	imgLogotic = (ImageView)findViewById(R.id.ImgLogoTic);
        	cbNegrita = (CheckBox)findViewById(R.id.CbTicket_Negrita);
        	cbNombre = (CheckBox)findViewById(R.id.CbTicket_NomComer);
        	cbRaz = (CheckBox)findViewById(R.id.CbTicket_Raz);
        	cbCif = (CheckBox)findViewById(R.id.CbTicket_Cif);
        	cbDom = (CheckBox)findViewById(R.id.CbTicket_dom);
        	cbPob = (CheckBox)findViewById(R.id.CbTicket_pob);
        	cbPro = (CheckBox)findViewById(R.id.CbTicket_pro);
        	cbTlf = (CheckBox)findViewById(R.id.CbTicket_tlf);
        	cbEma = (CheckBox)findViewById(R.id.CbTicket_ema);
	        HayReg=0;
	        try {	
	        db=app.BaseDatos(this);
	        if (db != null) {
				HayReg=1;
				// The column order here fixes the indexes 0 to 26 read below, so inserting a
				// column means renumbering every later getType/getString call.
				Cursor cursor = db.rawQuery("SELECT cuefuente,cuesize,cuenegro,cuenumcol,cueudesnumlin,cuedatosext,cueudescol "+
					",cueudesdec,cuebrutocol,cuebrutodec,cuedtocol,cuedtodec,cuenetocol,cuenetodec,cueimpcol,cueiva "+
					",ticnumcol,juegoascii,impNomComer,impRaz, impCid,impDom,impPob,impPro,impTlf,impEma,logotic FROM Config", null);
					// Only the first row is read; the UPDATE statements below have no WHERE, so
					// they change every row alike.
					if (cursor.moveToFirst()) {
						HayReg=2;
						// Each NULL column gets a fixed default instead of an empty field, e.g.
						// NULL cuefuente shows "2" and NULL cuenumcol shows "48", so a later
						// Accept parses a number rather than failing on empty text.
						if (cursor.getType(0)!=Cursor.FIELD_TYPE_NULL)
							eFuente.setText(cursor.getString(0));
						else
							eFuente.setText("2");
						if (cursor.getType(1)!=Cursor.FIELD_TYPE_NULL)
							eSize.setText(cursor.getString(1));
						else
							eSize.setText("0");
						// Bold is checked only when cuenegro is exactly 1; NULL or any other value
						// leaves it unchecked.
						if (cursor.getType(2)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(2)==1)
								cbNegrita.setChecked(true);
							else
								cbNegrita.setChecked(false);
						}
						else
							cbNegrita.setChecked(false);
						if (cursor.getType(3)!=Cursor.FIELD_TYPE_NULL)
							eNumcol.setText(cursor.getString(3));
						else
							eNumcol.setText("48");
						if (cursor.getType(4)!=Cursor.FIELD_TYPE_NULL)
							eNumlin.setText(cursor.getString(4));
						else
							eNumlin.setText("1");
						if (cursor.getType(5)!=Cursor.FIELD_TYPE_NULL)
							eDatosext.setText(cursor.getString(5));
						else
							eDatosext.setText("0");
						if (cursor.getType(6)!=Cursor.FIELD_TYPE_NULL)
							eUdescol.setText(cursor.getString(6));
						else
							eUdescol.setText("3");
						if (cursor.getType(7)!=Cursor.FIELD_TYPE_NULL)
							eUdesdec.setText(cursor.getString(7));
						else
							eUdesdec.setText("0");
						if (cursor.getType(8)!=Cursor.FIELD_TYPE_NULL)
							eBrutocol.setText(cursor.getString(8));
						else
							eBrutocol.setText("0");
						if (cursor.getType(9)!=Cursor.FIELD_TYPE_NULL)
							eBrutodec.setText(cursor.getString(9));
						else
							eBrutodec.setText("0");
						if (cursor.getType(10)!=Cursor.FIELD_TYPE_NULL)
							eDtocol.setText(cursor.getString(10));
						else
							eDtocol.setText("0");
						if (cursor.getType(11)!=Cursor.FIELD_TYPE_NULL)
							eDtodec.setText(cursor.getString(11));
						else
							eDtodec.setText("0");
						if (cursor.getType(12)!=Cursor.FIELD_TYPE_NULL)
							eNetocol.setText(cursor.getString(12));
						else
							eNetocol.setText("4");
						if (cursor.getType(13)!=Cursor.FIELD_TYPE_NULL)
							eNetodec.setText(cursor.getString(13));
						else
							eNetodec.setText("2");
						if (cursor.getType(14)!=Cursor.FIELD_TYPE_NULL)
							eImpcol.setText(cursor.getString(14));
						else
							eImpcol.setText("4");
						if (cursor.getType(15)!=Cursor.FIELD_TYPE_NULL)
							eIva.setText(cursor.getString(15));
						else
							eIva.setText("0");
						if (cursor.getType(16)!=Cursor.FIELD_TYPE_NULL)
							eNumColTic.setText(cursor.getString(16));
						else
							eNumColTic.setText("48");
						if (cursor.getType(17)!=Cursor.FIELD_TYPE_NULL)
							eAscii.setText(cursor.getString(17));
						else
							eAscii.setText("0");
						// Unlike bold, each of these print flags defaults to checked when its
						// column is NULL, and only the value 1 checks it when it is set.
						if (cursor.getType(18)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(18)==1)
								cbNombre.setChecked(true);
							else
								cbNombre.setChecked(false);
						}
						else
							cbNombre.setChecked(true);
						if (cursor.getType(19)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(19)==1)
								cbRaz.setChecked(true);
							else
								cbRaz.setChecked(false);
						}
						else
							cbRaz.setChecked(true);
						if (cursor.getType(20)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(20)==1)
								cbCif.setChecked(true);
							else
								cbCif.setChecked(false);
						}
						else
							cbCif.setChecked(true);
						if (cursor.getType(21)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(21)==1)
								cbDom.setChecked(true);
							else
								cbDom.setChecked(false);
						}
						else
							cbDom.setChecked(true);
						if (cursor.getType(22)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(22)==1)
								cbPob.setChecked(true);
							else
								cbPob.setChecked(false);
						}
						else
							cbPob.setChecked(true);
						if (cursor.getType(23)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(23)==1)
								cbPro.setChecked(true);
							else
								cbPro.setChecked(false);
						}
						else
							cbPro.setChecked(true);
						if (cursor.getType(24)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(24)==1)
								cbTlf.setChecked(true);
							else
								cbTlf.setChecked(false);
						}
						else
							cbTlf.setChecked(true);
						if (cursor.getType(25)!=Cursor.FIELD_TYPE_NULL) {
							if (cursor.getInt(25)==1)
								cbEma.setChecked(true);
							else
								cbEma.setChecked(false);
						}
						else
							cbEma.setChecked(true);
						
						// The logo is stored as Base64 text and decoded twice: first to raw bytes,
						// then to a bitmap. decodeByteArray returns null for bytes that are not an
						// image, which leaves the view empty.
						if (cursor.getType(26)!=Cursor.FIELD_TYPE_NULL) {
						byte[] result = Base64.decode(cursor.getBlob(26), Base64.DEFAULT);
				        bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
						imgLogotic.setImageBitmap(bitmap);
						} else
							imgLogotic.setImageBitmap(null);
												
						
					}
					else
					{
						// With no Config row the screen closes, but onCreate still runs on and
						// attaches the listeners below.
						app.Mensaje(this,"Aviso", "Debe configurar servicio antes de poder tocar ticket");
						finish();						
					}
			} /* db */
			else
			{
				// Here the activity stays open with empty fields.
				app.Mensaje(this,"Error Acceso BD", "No se puede acceder a la base de datos");
			}
    	} /* try */
		catch (Exception ex) {
    	   	// Any failure during the read, such as a missing column, is only reported, and the
    	   	// listeners below are still attached.
    	   	app.Mensaje(this,"Error Base de Datos:", ex.getMessage());
    	}

		btnCargarLogo.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			try
    			{
    				// Sends JSON with IDBD and ORDEN=LOGOTIC to logotic.php under the configured
    				// service URL. The thread-pool executor lets it run alongside other AsyncTasks
    				// instead of queueing behind them.
    				WebLogotic ec = new WebLogotic();
    				JSONObject dato;
    				dato = new JSONObject();
    				dato.put("IDBD", app.idbd);
					dato.put("ORDEN", "LOGOTIC");
					ec.setDato(dato);
					     	 //arranca la llamada http en segundo plano
					ec.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									app.getServicioweb()+"/logotic.php");
    			}
    			catch (Exception ex)
    			{
    				app.Mensaje(ActivityTicket.this, "error", ex.getMessage());
    			}
    		}
    	});
		btnDelLogo.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			try
    			{
    				// Clears the logo in every row at once and takes effect immediately, so Cancel
    				// does not bring it back.
    				db.execSQL("UPDATE Config SET logotic = null");
    				RefresLogo();    						
    			}
    			catch (Exception ex)
    			{
    				app.Mensaje(ActivityTicket.this, "Error dellogo", ex.getMessage());
    			}
    		}
    	});
		btnCancelar.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});
		btnAceptar.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			try
    			{
     				// The argument array must follow the placeholder order exactly.
     				// Integer.parseInt throws on an empty or non-numeric field; the catch then
     				// reports it, nothing is written, and the screen stays open. Checkboxes are
     				// stored as 1 or 0. logotic is left out because loading and deleting save it
     				// directly.
     				db.execSQL("UPDATE Config SET cuefuente=?,cuesize=?,cuenegro=?,cuenumcol=?,cueudesnumlin=?,cuedatosext=?,cueudescol=?"+
    				      ",cueudesdec=?,cuebrutocol=?,cuebrutodec=?,cuedtocol=?,cuedtodec=?,cuenetocol=?,cuenetodec=?,cueimpcol=?"+
    						",cueiva=?,ticnumcol=?,juegoascii=?,impNomComer=?,impRaz=?,impCid=?,impDom=?,impPob=?,impPro=?,"+
    				      "impTlf=?,impEma=?",
    						new Object[]{Integer.parseInt(eFuente.getText().toString()),Integer.parseInt(eSize.getText().toString()),
    						(cbNegrita.isChecked()?1:0),Integer.parseInt(eNumcol.getText().toString()),
    						Integer.parseInt(eNumlin.getText().toString()),Integer.parseInt(eDatosext.getText().toString()),
    						Integer.parseInt(eUdescol.getText().toString()),Integer.parseInt(eUdesdec.getText().toString()),
    			        	Integer.parseInt(eBrutocol.getText().toString()),Integer.parseInt(eBrutodec.getText().toString()),
							Integer.parseInt(eDtocol.getText().toString()),Integer.parseInt(eDtodec.getText().toString()),
							Integer.parseInt(eNetocol.getText().toString()),Integer.parseInt(eNetodec.getText().toString()),
							Integer.parseInt(eImpcol.getText().toString()),Integer.parseInt(eIva.getText().toString()),
							Integer.parseInt(eNumColTic.getText().toString()),Integer.parseInt(eAscii.getText().toString()),
							(cbNombre.isChecked()?1:0),(cbRaz.isChecked()?1:0),(cbCif.isChecked()?1:0),
							(cbDom.isChecked()?1:0),(cbPob.isChecked()?1:0),(cbPro.isChecked()?1:0),
							(cbTlf.isChecked()?1:0),(cbEma.isChecked()?1:0) });
                    // Reached only after the UPDATE succeeds.
                    finish();
    			}
    			catch (Exception ex)
    			{
    				app.Mensaje(ActivityTicket.this, "Error Aceptar", ex.getMessage());
    			}
    		}
    	});
}
 	/**
 	 * Background request for the logo. It relies on correcto, respStr and respJSON, which
 	 * WebConexion sets from the server's answer before onPostExecute runs.
 	 */
 	private class WebLogotic  extends WebConexion
	{ 
	 private ProgressDialog pDialog;
	 public String extdoc;
	  @Override
	  protected void onPreExecute() {
	         // The spinner cannot be cancelled and blocks the screen until onPostExecute dismisses
	         // it.
	         pDialog = new ProgressDialog(ActivityTicket.this);
	         pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	         pDialog.setMessage("Pidiendo información al servidor ...");
	         pDialog.setCancelable(false);
	         pDialog.show();
	    }
	    @Override
	    protected void onProgressUpdate(String... error) {
	    	// Progress updates carry error text from the background work, and the first element is
	    	// shown.
	    	app.Mensaje(ActivityTicket.this,"Error doInBackground", error[0]);
	    }
	    @Override
	    protected void onPostExecute (Boolean result)
	    {
	      // A false result shows no message here, but the dialog is still dismissed. correcto "0"
	      // reports no access together with the raw response, "NO" shows the server's MOTIVO, and
	      // "SI" stores the file. Any other value does nothing.
	      if (result)
	        try {
	        if (correcto.contentEquals("0"))
	            app.Mensaje(ActivityTicket.this,"AVISO","No hay acceso al servidor.["+respStr+"]");
	        else if (correcto.contentEquals("NO")) 
	            app.Mensaje(ActivityTicket.this,"SERVIDOR RESPONDE NO, MOTIVO:",respJSON.getString("MOTIVO"));
	        else if (correcto.contentEquals("SI")) 
			{
	        	// ARCHIVO is stored as received. RefresLogo Base64-decodes it, so it has to arrive
	        	// as Base64 text.
	        	db.execSQL("UPDATE Config SET logotic = ?",new Object[]{respJSON.get("ARCHIVO")}); 
	        	RefresLogo();
			}
	        }
	        catch (Exception ex)
	            {
	            	app.Mensaje(ActivityTicket.this, "Error onPostExecute(Logotic)", ex.getMessage());
	            }
	        // Kept outside the try so the spinner closes even when handling the response throws.
	        pDialog.dismiss();
	    }
	}
	/**
	 * Reloads logotic from the first Config row and redraws the image with the same two-step
	 * decode used in onCreate. If the table has no row, the current image is left unchanged.
	 */
	private void RefresLogo()
	{
		try
		{
			Cursor cursor = db.rawQuery("SELECT logotic FROM Config", null);
			if (cursor.moveToFirst()) {
				// A NULL column, as left by the delete button, clears the image.
				if (cursor.getType(0)!=Cursor.FIELD_TYPE_NULL) {
					byte[] result = Base64.decode(cursor.getBlob(0), Base64.DEFAULT);
			        bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
					imgLogotic.setImageBitmap(bitmap);
				} else
					imgLogotic.setImageBitmap(null);
			}
		}
		catch (Exception ex) {
	    	   	// Decode or query failures are only reported, and the image keeps its previous
	    	   	// content.
	    	   	app.Mensaje(this,"Error Refreslogo", ex.getMessage());
	    }		
	}
	}
