/*
 * Shows one client from the local SQLite `Clientes` table and lets the user view, create or edit
 * it, move between clients and manage the client's groups. `ClienteEditable` switches the screen
 * between view mode and edit mode. A new client is written at once as a row with negative codes by
 * `AltaClienteLocal`; `Cancelar` deletes that row if the user abandons it, and the save button
 * fills the row in with an `UPDATE` on `codcli`. `IrClienteLocal` is the one loader: the create
 * path, the navigation methods and the group actions all end by calling it to refresh the fields
 * and the group list. The fields `codcli`, `idcli`, `esalta` and `esatras` carry the current
 * record and mode between these calls. Each database action opens `db` through `app.BaseDatos` and
 * closes it when done.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ActivityCliente extends Activity
{
	/**
	 * Set to this activity in `onCreate`. Every listener uses it for dialogs, messages and opening
	 * the database.
	 */
	private Context vContext = null;
	private MiAplicacion app;
	
	/**
	 * Reassigned from `app.BaseDatos` by each action and closed at the end of it, so it is not
	 * held open between user actions.
	 */
	private SQLiteDatabase db;
	/**
	 * Shared result cursor. `IrClienteLocal` and the navigation methods assign it, and
	 * `IrClienteLocal` also reuses it for the group query.
	 */
	private Cursor Lectura;
	

	//pantalla
	private TextView lblCliente_tit;
	private ImageView imgCliente;
	private Button btnCliente_ant;
	private Button btnCliente_sig;
	private Button btnCliente_cuenta;
	private Button btnCliente_pend;
	private Button btnCliente_extra;
	private Button btnCliente_guardar;
	private Button btnCliente_cancelar;
	private Button btnCliente_editar;
	private Button btnCliente_alta;
	private Button btnCliente_tlf;
	private Button btnCliente_movil;
	private Button btnCliente_email;
	private Button btnCliente_newgrupo;
    private Button btnCliente_docdigi;
	private EditText etxtCliente_nomcomer;
	private EditText etxtCliente_nombre;
	private EditText etxtCliente_nif;
	private EditText etxtCliente_domicilio;
	private EditText etxtCliente_poblacion;
	private EditText etxtCliente_cp;
	private EditText etxtCliente_provincia;
	private EditText etxtCliente_tlf;
	private EditText etxtCliente_movil;
	private EditText etxtCliente_email;
	private EditText etxtCliente_contacto;
	private EditText etxtCliente_iban;
	private EditText etxtCliente_notas;
	private CheckBox chkRecargo;
	private CheckBox chkExento;
	private CheckBox chkF9;
	private ListView lstCliente_grupos;
    private Spinner spiTar;
    /**
     * Parallel arrays that back the tariff spinner. Spinner position p maps to `numtar[p]`. Slot 0
     * is always "Ninguna" with number -1, so tariff row r of the query sits at index r+1.
     */
    private ItemSpiTar Tarifas = new ItemSpiTar();
	

	/**
	 * Groups of the current client as shown in `lstCliente_grupos`, rebuilt by `IrClienteLocal`.
	 * Array index equals list position, which the delete listener relies on.
	 */
	private ItemGrupo[] datosList;
    /**
     * `codcli` is the code of the row on screen; clients created here get negative codes.
     * `codcliold` keeps the code that was current before a creation, so `Cancelar` can return to
     * it.
     */
    private Integer codcli, codcliold;
    /**
     * `idcliente` of the current row. It is used as `id_entidad` in the group tables and passed to
     * the other activities.
     */
    private Integer idcli;
    /**
     * Set by `PregSalir`. True when the cancel came from the back key: `Cancelar` then skips
     * reloading because the activity is about to finish.
     */
    private Boolean esatras;
    /**
     * True from the moment `AltaClienteLocal` inserts a row until the user saves or cancels.
     */
    private boolean esalta;
    /**
     * List position chosen for deletion, kept in a field because the confirm listener runs later.
     */
    private int opcionDatosList;
    /**
     * Each entry is {root group id, deepest group id on the path}. The available list is
     * index-aligned with the items of the add-group dialog.
     */
    private ArrayList<Integer[]> gruposDisponibles;
	/**
	 * Same pair layout, for paths whose deepest group the client already belongs to.
	 */
	private ArrayList<Integer[]> gruposMarcados;

    /**
     * Holds the tariff numbers and spinner labels at matching indices.
     */
    private class ItemSpiTar
    {
        public int[] numtar = null;
        public String[] item = null;
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cliente);
		app = (MiAplicacion)getApplicationContext();
		
		// Orientation is fixed by the app setting: 0 means portrait, any other value landscape.
		if (app.getEnHorizontal() == 0)setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else                           setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		lblCliente_tit     = (TextView) findViewById(R.id.LblCliente_tit);
		imgCliente         = (ImageView)findViewById(R.id.ImgCliente);
		btnCliente_ant     = (Button)findViewById(R.id.BtnCliente_ant);
		btnCliente_sig     = (Button)findViewById(R.id.BtnCliente_sig);
		btnCliente_cuenta  = (Button)findViewById(R.id.BtnCliente_cuenta);
		btnCliente_pend    = (Button)findViewById(R.id.BtnCliente_pend);
		btnCliente_extra   = (Button)findViewById(R.id.BtnCliente_extra);
		btnCliente_guardar = (Button)findViewById(R.id.BtnCliente_guardar);        
		btnCliente_cancelar = (Button)findViewById(R.id.BtnCliente_cancelar);        
		btnCliente_editar  = (Button)findViewById(R.id.BtnCliente_editar);
		btnCliente_alta    = (Button)findViewById(R.id.BtnCliente_alta);
		btnCliente_tlf     = (Button)findViewById(R.id.BtnCliente_tlf);
		btnCliente_movil   = (Button)findViewById(R.id.BtnCliente_movil);
		btnCliente_email   = (Button)findViewById(R.id.BtnCliente_email);
		btnCliente_newgrupo = (Button)findViewById(R.id.BtnCliente_newgrupo);
        btnCliente_docdigi  = (Button)findViewById(R.id.BtnCliente_docdigi);
		etxtCliente_nomcomer = (EditText)findViewById(R.id.EtxtCliente_nomcomer);
		etxtCliente_nombre = (EditText)findViewById(R.id.EtxtCliente_nombre);
		etxtCliente_nif = (EditText)findViewById(R.id.EtxtCliente_nif);
		etxtCliente_domicilio = (EditText)findViewById(R.id.EtxtCliente_domicilio);
		etxtCliente_poblacion = (EditText)findViewById(R.id.EtxtCliente_poblacion);
		etxtCliente_cp = (EditText)findViewById(R.id.EtxtCliente_cp);
		etxtCliente_provincia = (EditText)findViewById(R.id.EtxtCliente_provincia);
		etxtCliente_tlf = (EditText)findViewById(R.id.EtxtCliente_tlf);
		etxtCliente_movil = (EditText)findViewById(R.id.EtxtCliente_movil);
		etxtCliente_email = (EditText)findViewById(R.id.EtxtCliente_email);
		etxtCliente_contacto = (EditText)findViewById(R.id.EtxtCliente_contacto);
		etxtCliente_iban = (EditText)findViewById(R.id.EtxtCliente_iban);
		etxtCliente_notas = (EditText)findViewById(R.id.EtxtCliente_notas);
		lstCliente_grupos = (ListView)findViewById(R.id.LstCliente_grupos);
		chkRecargo = (CheckBox)findViewById(R.id.ChkCliente_recargo);
		chkExento = (CheckBox)findViewById(R.id.ChkCliente_exentoiva);
		chkF9 = (CheckBox)findViewById(R.id.ChkCliente_f9);
        spiTar   = (Spinner)findViewById(R.id.SpiCliente_tar);

		try
        {
        	vContext = this;
        	db=app.BaseDatos(vContext);

            // Each array is made one longer than the row count to reserve slot 0 for "no tariff".
            Cursor Lectura=db.rawQuery("select num_tarifa,descripcion from Tarifas order by num_tarifa",null);
            if (Lectura.moveToFirst())
            {
				// With tariffs 1 and 3, `numtar` becomes {-1,1,3} and `item` becomes
				// {"Ninguna","1-…","3-…"}.
				Tarifas.numtar = new int[Lectura.getCount() + 1];
				Tarifas.item = new String[Lectura.getCount() + 1];
				Tarifas.numtar[0] = -1;
				Tarifas.item[0] = "Ninguna";
				for (int x = 0; x < Lectura.getCount(); x++)
				{
					Lectura.moveToPosition(x);
					Tarifas.numtar[x + 1] = Lectura.getInt(0);
					Tarifas.item[x + 1] = Lectura.getString(0) +
								"-" +
								Lectura.getString(1);
				}
            }
            else
            {
				// No tariffs: the spinner offers only "Ninguna".
				Tarifas.numtar = new int[1];
				Tarifas.item = new String[1];
				Tarifas.numtar[0] = -1;
				Tarifas.item[0] = "Ninguna";
            }

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Tarifas.item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spiTar.setAdapter(adapter);
           
            esalta = false;
            // A `CODCLI` extra of -1 opens the screen to create a client; any other code is loaded
            // in view mode.
            if (getIntent().getExtras().getInt("CODCLI") == -1)
        	{
            	// Setting -1 first makes `AltaClienteLocal` store -1 in `codcliold`, so cancelling
            	// this creation later falls back to `PrimeroLocal`.
            	codcli = -1;
            	AltaClienteLocal();
        	}
            else
        	{
            	IrClienteLocal(getIntent().getExtras().getInt("CODCLI"));
            	ClienteEditable(false);
        	}
        }
		catch (Exception e)
        {
			// A failure here is only reported; the listeners below are still attached.
			app.Mensaje(vContext,"Error",e.getMessage());
        }

        imgCliente.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				// The image click is handed to `app.SelecRed`.
				app.SelecRed(vContext);
			}    
		});
		
        btnCliente_docdigi.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the digital-document search for this client: `ID` is `idcliente` and
                // `TIPOENLACE` 1, with the client name as title.
                Intent Dato = new Intent(vContext,ActivityBusDocDigi.class );
                Dato.putExtra("ID",idcli);
                Dato.putExtra("TITULO",etxtCliente_nombre.getText().toString());
                Dato.putExtra("TIPOENLACE",1);
                startActivity(Dato);
            }
        });

		btnCliente_tlf.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				try
				{
			        // Dials only when the field has text. `ACTION_DIAL` opens the dialer with the
			        // number filled in and does not place the call.
			        if(etxtCliente_tlf.length()>0)
			        {
			        	Uri uri = Uri.parse("tel:"+etxtCliente_tlf.getText());
			        	Intent intent = new Intent(Intent.ACTION_DIAL,uri);
			        	startActivity(intent);
			        }
				}
				catch (Exception e)
				{
					app.Mensaje(vContext,"Error llamada tlf",e.getMessage());
				}
			}    
		});

		btnCliente_movil.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				try
				{
			        // Same as the phone button, using the mobile field.
			        if(etxtCliente_movil.length()>0)
			        {
			        	Uri uri = Uri.parse("tel:"+etxtCliente_movil.getText());
			        	Intent intent = new Intent(Intent.ACTION_DIAL,uri);
			        	startActivity(intent);
			        }
				}
				catch (Exception e)
				{
					app.Mensaje(vContext,"Error llamada tlf",e.getMessage());
				}
			}    
		});

		btnCliente_email.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				try
				{
			        if(etxtCliente_email.length()>0)
			        {
				        // A plain-text send intent with the address in `EXTRA_EMAIL` as a
				        // one-element array; the system picks the app.
				        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				        sendIntent.setType("text/plain");
				        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { etxtCliente_email.getText().toString() });
				        startActivity(sendIntent);
					}
				}
				catch (Exception e)
				{
					app.Mensaje(vContext,"Error llamada mail",e.getMessage());
				}
			}    
		});

		btnCliente_cancelar.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				// false: the cancel button keeps the activity open, so `Cancelar` reloads the
				// screen and returns it to view mode.
				PregSalir(false);
			}    
		});

		btnCliente_editar.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				ClienteEditable(true);
			}    
		});
		
		btnCliente_alta.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				AltaClienteLocal();
			}    
		});
		
		btnCliente_guardar.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				// The name is the only field required before saving.
				if (etxtCliente_nombre.getText().toString().isEmpty())
				{
					app.Mensaje(vContext,"AVISO","debe rellenar el nombre del cliente");
				}
				else
				{
					// Cleared before the update runs, so from here on `Cancelar` reloads the row
					// instead of deleting it.
					esalta = false;
                	db=app.BaseDatos(vContext);

                	try
					{
						long nuevaFec = System.currentTimeMillis();
		                Timestamp timestamp = new Timestamp(nuevaFec);
			        	// The order must match the placeholders: indices 0–17 fill the 18 `SET`
			        	// columns and index 18 is the `codcli` in the `WHERE` clause.
			        	Object[] Datos = new Object[19];
						Datos[0]  = etxtCliente_nombre.getText().toString();
						Datos[1]  = etxtCliente_nomcomer.getText().toString();
						Datos[2]  = etxtCliente_nif.getText().toString();
						Datos[3]  = etxtCliente_domicilio.getText().toString();
						Datos[4]  = etxtCliente_poblacion.getText().toString();
						Datos[5]  = etxtCliente_cp.getText().toString();
						Datos[6]  = etxtCliente_provincia.getText().toString();
						Datos[7]  = etxtCliente_tlf.getText().toString();
						Datos[8]  = etxtCliente_movil.getText().toString();
						Datos[9]  = etxtCliente_email.getText().toString();
						Datos[10] = etxtCliente_contacto.getText().toString();
						Datos[11] = etxtCliente_iban.getText().toString();
						Datos[12] = etxtCliente_notas.getText().toString();
						// `modi` is stored in `Timestamp.toString()` form (yyyy-mm-dd
						// hh:mm:ss.fffffffff).
						Datos[13] = timestamp.toString();
						if (chkRecargo.isChecked()) Datos[14] = 1; else Datos[14] = 0;
						if (chkExento.isChecked())  Datos[15] = 1; else Datos[15] = 0;
						if (chkF9.isChecked())      Datos[16] = 1; else Datos[16] = 0;
						// Position 0 ("Ninguna") stores NULL. Any other position is mapped through
						// `numtar`; for example, position 2 with `numtar` {-1,1,3} stores 3.
						if (spiTar.getSelectedItemPosition() == 0)
							Datos[17] = null;
						else
							Datos[17] = Tarifas.numtar[spiTar.getSelectedItemPosition()];
						Datos[18] = codcli;
	        			db.execSQL("UPDATE Clientes SET nombre=?,nombre_comer=?,nif=?,domicilio=?,poblacion=?,cp=?,provincia=?,telefono=?,movil=?,email=?,contacto=?,iban=?,notas=?,modi=?,recargo=?,exento_iva=?,aplicarf9=?,tarifa=? WHERE codcli=?",Datos);
	        			db.close();
						ClienteEditable(false);
						// The caller receives the saved name under `NOMCLI` with `RESULT_OK`; the
						// activity stays open in view mode.
						Intent returnIntent = new Intent();
						returnIntent.putExtra("NOMCLI",etxtCliente_nombre.getText().toString());
						setResult(RESULT_OK,returnIntent);
	        		}
		    		catch (Exception e)
					{
				   		db.close();
				   		app.Mensaje(vContext,"Error Guardar",e.getMessage());
					}
				}	        		
			}    
		});

		btnCliente_newgrupo.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				try
				{
                	db=app.BaseDatos(vContext);
					// Lists every top-level group of `clase` 4 with up to three levels of children
					// through left joins. Each row is one path from the root down to a leaf, or a
					// shorter path where children run out.
					Cursor cursor = db.rawQuery("SELECT g1.id_grupo," +
													  "g1.grupo       ," +
													  "g2.id_grupo,"+
													  "g2.grupo       ,"+
													  "g3.id_grupo,"+
													  "g3.grupo       ,"+
													  "g4.id_grupo,"+
													  "g4.grupo "+
												"FROM Grupos_ent G1 LEFT JOIN Grupos_ent G2 ON (G2.id_padre=G1.id_grupo and g2.id_padre is not null) "+
													  "LEFT JOIN Grupos_ent G3 ON (G3.id_padre=G2.id_grupo and g3.id_padre is not null) "+
													  "LEFT JOIN Grupos_ent G4 ON (G4.id_padre=G3.id_grupo and g4.id_padre is not null) "+
													  "WHERE g1.clase=4 and g1.id_padre is null", null);
					if (cursor.getCount() > 0)
					{
						ArrayList<String> list = new ArrayList<>();
						gruposDisponibles = new ArrayList<>();
						gruposMarcados    = new ArrayList<>();
						for (int x=0;x<cursor.getCount();x++)
						{
							if (cursor.moveToPosition(x))
							{
								String TemGrupo = new String(cursor.getString(1));
								// Both slots start as the root id; slot 1 moves down to the
								// deepest non-null level. Example: root A(10) with child B(11) and
								// no deeper levels gives the label "A | B" and {10,11}.
								Integer TemCodgr[] = {cursor.getInt(0),cursor.getInt(0)};

								if (cursor.getType(2)!= Cursor.FIELD_TYPE_NULL)
								{
									TemGrupo = TemGrupo+" | "+cursor.getString(3);
									TemCodgr[1]=cursor.getInt(2);
								}
								if (cursor.getType(4)!= Cursor.FIELD_TYPE_NULL)
								{
									TemGrupo = TemGrupo+" | "+cursor.getString(5);
									TemCodgr[1]=cursor.getInt(4);
								}
								if (cursor.getType(6)!= Cursor.FIELD_TYPE_NULL)
								{
									TemGrupo = TemGrupo+" | "+cursor.getString(7);
									TemCodgr[1]=cursor.getInt(6);
								}
								// The path counts as already assigned when the client belongs to
								// its deepest group; only unassigned paths are offered.
								String[] cond={TemCodgr[1].toString(),idcli.toString()};
								Cursor curtemporal=db.rawQuery("SELECT id_grupo FROM Entidades_grupos WHERE id_grupo=? and id_entidad=?",cond);
								if (curtemporal.moveToFirst())
								{
									gruposMarcados.add(TemCodgr);
								}
								else
								{
									gruposDisponibles.add(TemCodgr);
									list.add(TemGrupo);
								}
							}
						}

						// Items come only from unassigned paths, so dialog index i selects
						// `gruposDisponibles.get(i)`.
						String[] items = new String[list.size()];
						for (int x=0;x<list.size();x++) items[x] = list.get(x);

						AlertDialog.Builder builder = new AlertDialog.Builder(vContext);
						LayoutInflater inflater = LayoutInflater.from(builder.getContext());
						View dialogTitle = inflater.inflate(R.layout.dialog_tit, null);
						((TextView) dialogTitle.findViewById(R.id.DialogTit)).setText("Elija el grupo al que pertenece");
						builder.setCustomTitle(dialogTitle);

						builder.setItems(items,new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int i)
							{
								long nuevaFec= System.currentTimeMillis();
                				try
								{
                					Timestamp timestamp = new Timestamp(nuevaFec);
									db=app.BaseDatos(vContext);
									Object[] Borrar = new Object[2];
				        			Borrar[0] = idcli;
				        			Borrar[1] = gruposDisponibles.get(i)[1];
			                		// Drops any pending deletion record for this client and group
			                		// before re-adding it, so the pair is not both linked and
			                		// marked deleted.
			                		db.execSQL("DELETE FROM Entidades_grupos_del WHERE id_entidad=? and id_grupo=?",Borrar);
									// Quita los grupos ya marcados de la misma rama raíz
									for (int x=0;x<gruposMarcados.size();x++)
									{
										// After the add, the client keeps only the chosen group
										// under that root. Every other assigned group with the
										// same root is unlinked and recorded in
										// `Entidades_grupos_del`.
										if (gruposMarcados.get(x)[0].equals(gruposDisponibles.get(i)[0]))
										{
											Borrar[0] = idcli;
				        					Borrar[1] = gruposMarcados.get(x)[1];
				        					db.execSQL("DELETE FROM Entidades_grupos WHERE id_entidad=? and id_grupo=?",Borrar);
                							db.execSQL("INSERT INTO Entidades_grupos_del (id_entidad,id_grupo) VALUES (?,?)",Borrar);
				        				}
									}
			                		Object[] Datos = new Object[3];
				        			Datos[0] = idcli;
				        			Datos[1] = gruposDisponibles.get(i)[1];
						        	Datos[2] = timestamp.toString();
			                		// Links the client to the deepest group of the chosen path
			                		// with a `modi` stamp. `IrClienteLocal` then rebuilds the
			                		// list.
			                		db.execSQL("INSERT INTO Entidades_grupos (id_entidad,id_grupo,modi) VALUES (?,?,?)",Datos);
									db.close();												
	                				IrClienteLocal(codcli);
								}
								catch (Exception e)
								{
							   		app.Mensaje(vContext,"Error alta grupo",e.getMessage());
								}
							}
						});
						builder.setCancelable(true);
						builder.show();
					}
					// Closed while the dialog may still be open; the item listener reopens the
					// database itself.
					db.close();												
				}
				catch (Exception e)
				{
					app.Mensaje(vContext,"Error alta grupo",e.getMessage());
				}
			}    
		});

        lstCliente_grupos.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
        		// The add-group button is only visible in view mode, so groups cannot be deleted
        		// from the list while editing.
        		if (btnCliente_newgrupo.getVisibility() == View.VISIBLE)
        		{
                	// `btnCliente_newgrupo` is visible only in view mode, so this block runs only
                	// there.
                	opcionDatosList = position;
                	
                	try
					{
                    	Dialogo dialogo=new Dialogo(vContext);
						CharSequence texto = (CharSequence)datosList[opcionDatosList].getTexto();
						dialogo.setTitulo("¿Desea borrar el grupo?");
						dialogo.setMensaje(texto.toString());
						dialogo.setPositivo("Si",new View.OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
				                	db=app.BaseDatos(vContext);
			                		Object[] Datos = new Object[2];
			                		// The entity id stored in the item, which is the `idcli`
			                		// current when `IrClienteLocal` built the list.
			                		Datos[0] = datosList[opcionDatosList].getId();
			                		Datos[1] = datosList[opcionDatosList].getIdGrupo();
			                		db.execSQL("DELETE FROM Entidades_grupos WHERE id_entidad=? and id_grupo=?",Datos);
                					// The deletion is also recorded in `Entidades_grupos_del`.
                					db.execSQL("INSERT INTO Entidades_grupos_del (id_entidad,id_grupo) VALUES (?,?)",Datos);
		                			db.close();
		                			IrClienteLocal(codcli);
								}
								catch (Exception e)
								{
							   		app.Mensaje(vContext,"Error borrando grupo",e.getMessage());
								}
								// The dialog closes whether or not the delete succeeded.
								dialogo.dismiss();
							}
						});
						dialogo.setNegativo("No",new View.OnClickListener()
						{
							public void onClick(View v)
							{
								dialogo.dismiss();
							}
						});
						dialogo.show();
					}
					catch (Exception e)
					{
						app.Mensaje(vContext, "error", e.getMessage());
					}							
                }
            }
        });



		btnCliente_ant.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				try
				{
                	// Navigation acts only when `app.getOnline()` is not 1. The image is first
                	// switched to the download icon on the `conexerror` colour.
                	if (app.getOnline() != 1)
					{
                		imgCliente.setImageResource(R.drawable.ic_download);
                		imgCliente.setBackgroundResource(R.color.conexerror);
                		// `AnteriorLocal` either loads the previous client or reloads the current
                		// one.
                		AnteriorLocal(codcli);
					}
				}
				catch (Exception e)
				{
					app.Mensaje(vContext,"Error btnMain_anterior",e.getMessage());
				}
			}
		});
		
		btnCliente_sig.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				try
				{
                	if (app.getOnline() != 1)
					{
                		imgCliente.setImageResource(R.drawable.ic_download);
                		imgCliente.setBackgroundResource(R.color.conexerror);
                		SiguienteLocal(codcli);
					}
				}
				catch (Exception e)
				{
					app.Mensaje(vContext,"Error btnMain_siguiente",e.getMessage());
				}
			}
		});

		btnCliente_cuenta.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				Intent Dato = new Intent(vContext,ActivityCuentaCli.class);
                // The account screen is opened for this `idcliente`; `TIPOCUENTA` 1 here and 2 for
                // the pending button.
                Dato.putExtra("FROMCLI",idcli);
                Dato.putExtra("TIPOCUENTA",1);
                startActivity(Dato);
			}
		});
		
		btnCliente_pend.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				// Same account activity, opened with `TIPOCUENTA` 2.
				Intent Dato = new Intent(vContext,ActivityCuentaCli.class);
                Dato.putExtra("FROMCLI",idcli);
                Dato.putExtra("TIPOCUENTA",2);
                startActivity(Dato);
			}
		});

		btnCliente_extra.setOnClickListener(new OnClickListener()
		{
			@Override
			 public void onClick(View v)
			{
				//Dialogo para elegir ficha
				String[]listadocs={"FACTURAS/ALBARANES","PRESUPUESTOS/PEDIDOS"};
				
				// The dialog title comes from the shared `dialog_tit` layout.
				AlertDialog.Builder builder = new AlertDialog.Builder(vContext);
				LayoutInflater inflater = LayoutInflater.from(builder.getContext());
				View dialogTitle = inflater.inflate(R.layout.dialog_tit, null);
				((TextView) dialogTitle.findViewById(R.id.DialogTit)).setText("ELIJA");
				builder.setCustomTitle(dialogTitle);

				builder.setItems(listadocs,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						try
						{
			                // The first option opens the statement with `QUEDOCS` 6; the second
			                // with `QUEDOCS` 3.
			                if (i == 0)
			                {
			    				Intent Dato = new Intent(vContext,ActivityExtractoCli.class);
			                    Dato.putExtra("FROMCLI",idcli);
			                    Dato.putExtra("QUEDOCS",6);
			                    startActivity(Dato);
			                }
			                else
			                {
			    				Intent Dato = new Intent(vContext,ActivityExtractoCli.class);
			                    Dato.putExtra("FROMCLI",idcli);
			                    Dato.putExtra("QUEDOCS",3);
			                    startActivity(Dato);
			                }
	        			}
		        		catch (Exception e)
		        		{
		        			app.Mensaje(vContext,"Error añadir linea",e.getMessage());
		        		}
					}
				});

				builder.setCancelable(true);
				builder.show();

			}
		});
		
		//Recargo y exento iva no pueden ser a la vez
		chkRecargo.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Only checking clears the other box; unchecking leaves both off. `IrClienteLocal`
				// sets both boxes straight from the database without this rule.
				if (chkRecargo.isChecked()) chkExento.setChecked(false);
			}
		});
		// Mirror of the surcharge listener.
		chkExento.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (chkExento.isChecked()) chkRecargo.setChecked(false);
			}
		});
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back only asks for confirmation while the form is editable, detected by whether the trade
		// name field is enabled.
		if (etxtCliente_nomcomer.isEnabled())
		{
		    // In edit mode the back key is consumed and routed through the cancel question; other
		    // keys, and all keys in view mode, keep default handling.
		    if (keyCode == KeyEvent.KEYCODE_BACK)
		    {
		    	PregSalir(true);
		        return true;
		    }
		    return super.onKeyDown(keyCode, event);
		}
		else return super.onKeyDown(keyCode, event);
    }

	private void PregSalir(Boolean atras)
	{
		// Kept in a field because the "Si" listener runs after this method has returned.
		esatras = atras;
	    try
	    {
	    	Dialogo dialogo=new Dialogo(vContext);
	    	dialogo.setTitulo("CANCELAR");
	    	dialogo.setMensaje("¿Desea cancelar los cambios?");
	    	dialogo.setNegativo("No",new View.OnClickListener()
	    	{
	    		public void onClick(View v)
	    		{
	    			dialogo.dismiss();
	    		}
	    	});
	    	dialogo.setPositivo("Si",new View.OnClickListener()
	    	{
	    		public void onClick(View v)
	    		{
                    dialogo.dismiss();
					// `Cancelar` runs before `finish`. With `esatras` true it still deletes a new
					// client's row but skips reloading the screen.
					Cancelar();
					if (esatras) finish();
	    		}
	    	});
	    	dialogo.show();
	    }
	    catch (Exception e)
	    {
	    	app.Mensaje(vContext, "error", e.getMessage());
	    }							
	}

	private void Cancelar()
	{
		if (esalta) //Si era una alta en curso se borra
		{
			esalta = false;
			db=app.BaseDatos(vContext);
			try
			{
				Object[] Borrar = new Object[1];
				Borrar[0] = codcli;
				// Removes the row created by `AltaClienteLocal` by code, then any group links
				// added under its `idcliente`.
				db.execSQL("delete from Clientes where codcli=?",Borrar);
				Borrar[0] = idcli;
				db.execSQL("delete from Entidades_grupos where id_entidad=?",Borrar);
				db.close();
	        }
	        catch (Exception e)
	        {
	           app.Mensaje(vContext,"error onResult(2)",e.getMessage());
	        }	        			
			// Returns to the code that was current before creation; -1 means the screen was opened
			// to create, so the first client is shown instead.
			codcli = codcliold;
		   	if (!esatras)
			    if (codcli == -1)
			    {
			   		PrimeroLocal();
			    }
			    else
			    {
			    	IrClienteLocal(codcli);
			    }
		}
		else //Si no era una alta en curso se recarga
		{
            if (!esatras) IrClienteLocal(codcli);
		}
        // Back to view mode only when the activity stays open.
        if (!esatras) ClienteEditable(false);
	}
	
	private void ClienteEditable(Boolean editable)
	{
		etxtCliente_nomcomer.setEnabled(editable);
		// Name and NIF stay locked for existing clients, meaning codes 0 or above. They can be
		// edited only for the negative codes of new clients.
		if (codcli >= 0)
		{
			etxtCliente_nombre.setEnabled(false);
			etxtCliente_nif.setEnabled(false);
		}
		else
		{
			etxtCliente_nombre.setEnabled(editable);
			etxtCliente_nif.setEnabled(editable);
		}
		etxtCliente_domicilio.setEnabled(editable);
		etxtCliente_poblacion.setEnabled(editable);
		etxtCliente_cp.setEnabled(editable);
		etxtCliente_provincia.setEnabled(editable);
		etxtCliente_tlf.setEnabled(editable);
		etxtCliente_movil.setEnabled(editable);
		etxtCliente_email.setEnabled(editable);
		etxtCliente_contacto.setEnabled(editable);
        etxtCliente_iban.setEnabled(editable);
        etxtCliente_notas.setEnabled(editable);
        chkExento.setEnabled(editable);
        chkRecargo.setEnabled(editable);
        chkF9.setEnabled(editable);
        spiTar.setEnabled(editable);

        // Edit mode shows only save and cancel; view mode shows the navigation, account, group and
        // create buttons.
        if (editable)
		{
			btnCliente_editar.setVisibility(View.GONE);
			btnCliente_cuenta.setVisibility(View.GONE);
			btnCliente_pend.setVisibility(View.GONE);
			btnCliente_extra.setVisibility(View.GONE);
			btnCliente_newgrupo.setVisibility(View.GONE);
			btnCliente_ant.setVisibility(View.GONE);
			btnCliente_sig.setVisibility(View.GONE);
			btnCliente_alta.setVisibility(View.GONE);
			btnCliente_guardar.setVisibility(View.VISIBLE);
			btnCliente_cancelar.setVisibility(View.VISIBLE);

			// Edit mode sets `TYPE_TEXT_FLAG_CAP_CHARACTERS` on these fields. Notes are not
			// changed here or in the view branch.
			etxtCliente_nomcomer.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_nombre.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_nif.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_domicilio.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_poblacion.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_cp.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_provincia.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_tlf.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_movil.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_email.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_contacto.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			etxtCliente_iban.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		}
		else
		{
			btnCliente_editar.setVisibility(View.VISIBLE);
			btnCliente_cuenta.setVisibility(View.VISIBLE);
			btnCliente_pend.setVisibility(View.VISIBLE);
			btnCliente_extra.setVisibility(View.VISIBLE);
			btnCliente_newgrupo.setVisibility(View.VISIBLE);
			btnCliente_ant.setVisibility(View.VISIBLE);
			btnCliente_sig.setVisibility(View.VISIBLE);
			btnCliente_alta.setVisibility(View.VISIBLE);
			btnCliente_guardar.setVisibility(View.GONE);
			btnCliente_cancelar.setVisibility(View.GONE);

			etxtCliente_nomcomer.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_nombre.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_nif.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_domicilio.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_poblacion.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_cp.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_provincia.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_tlf.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_movil.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_email.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_contacto.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etxtCliente_iban.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}
    }

	private void AltaClienteLocal()
    {
    	db=app.BaseDatos(vContext);
    	codcliold = codcli;
        try
		{
        	// The new code is one below the smallest negative code, or -2 when the smallest is not
        	// negative. Example: a minimum of -5 gives -6; a minimum of 12 gives -2.
        	Cursor cCli=db.rawQuery("SELECT min(codcli) FROM Clientes",null);
            cCli.moveToFirst();
            if (cCli.getInt(0) < 0) codcli = cCli.getInt(0)-1;
            else                    codcli = -2;
        	cCli.close();
        	cCli=db.rawQuery("SELECT min(idcliente) FROM Clientes",null);
            cCli.moveToFirst();
            // Same rule for `idcliente`, falling back to -1. Example: a minimum of -3 gives -4.
            idcli=cCli.getInt(0);
            if (idcli < 0) idcli = idcli - 1;
        	else idcli = -1;
        	cCli.close();
        	
        	long nuevaFec= System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(nuevaFec);         	     
         	Object[] Datos = new Object[4];
         	Datos[0]=idcli;
         	Datos[1]=codcli;
         	Datos[2]=timestamp.toString();
         	Datos[3]=app.getIdemp();
			// Only the ids, `modi` and `idage` are written now; the rest is filled in by the save
			// `UPDATE`.
			db.execSQL("INSERT INTO Clientes (idcliente,codcli,modi,idage) VALUES (?,?,?,?)",Datos);
         	db.close();
		}
		catch (Exception e)
		{
	   		db.close();
	   		app.Mensaje(vContext,"Error",e.getMessage());
		}
        // Marked as a creation before switching to edit mode, so a cancel deletes this row.
        esalta = true;
        ClienteEditable(true);
		IrClienteLocal(codcli);
    }

    private void IrClienteLocal(Integer codigo)
    {
    	// The requested code becomes current before the query. If no row has that code, the
    	// activity finishes.
    	codcli = codigo;
		try
		{
        	db=app.BaseDatos(vContext);
			Lectura=db.rawQuery("select idcliente, codcli, nombre, nombre_comer, nif, domicilio, poblacion, cp, provincia, telefono, movil, email, contacto, idage, iban, notas,recargo,exento_iva,aplicarf9,tarifa from Clientes where codcli="+codcli,null);
			if (Lectura.moveToFirst())
			{
				idcli = Lectura.getInt(0);
				NumberFormat formato= NumberFormat.getCurrencyInstance();
				etxtCliente_nomcomer.setText(Lectura.getString(3));
				etxtCliente_nombre.setText(Lectura.getString(2));
				etxtCliente_nif.setText(Lectura.getString(4));
				etxtCliente_domicilio.setText(Lectura.getString(5));
				etxtCliente_poblacion.setText(Lectura.getString(6));
				etxtCliente_cp.setText(Lectura.getString(7));
				etxtCliente_provincia.setText(Lectura.getString(8));
				etxtCliente_tlf.setText(Lectura.getString(9));
				etxtCliente_movil.setText(Lectura.getString(10));
				etxtCliente_email.setText(Lectura.getString(11));
				etxtCliente_contacto.setText(Lectura.getString(12));
				etxtCliente_iban.setText(Lectura.getString(14));
				etxtCliente_notas.setText(Lectura.getString(15));
				// A flag is checked only when stored as 1; any other value unchecks it.
				if (Lectura.getInt(16) == 1) chkRecargo.setChecked(true); else chkRecargo.setChecked(false);
				if (Lectura.getInt(17) == 1) chkExento.setChecked(true);  else chkExento.setChecked(false);
				if (Lectura.getInt(18) == 1) chkF9.setChecked(true);      else chkF9.setChecked(false);
                boolean correcto = false;
                // The search starts at 1 because slot 0 is "Ninguna". A tariff not found in
                // `numtar` selects position 0.
                int x = 1;
                while ((x < Tarifas.numtar.length) && !correcto)
                {
                    if (Tarifas.numtar[x] == Lectura.getInt(19))
                        correcto = true;
                    else
                        x++;
                }
                if (correcto == false) spiTar.setSelection(0); else spiTar.setSelection(x);
            }
			else finish();

			Lectura.close();
			// Fetches each assigned group together with up to three ancestors. Column 4 is the
			// group itself and column 1 the most distant ancestor reached; rows are sorted by
			// ancestor names, then by group name.
			Lectura=db.rawQuery("SELECT EG.id_grupo,G4.grupo,G3.grupo,g2.grupo,g1.grupo "+
					"FROM Entidades_grupos EG JOIN Grupos_ent G1 ON (G1.id_grupo=EG.id_grupo) "+
					"LEFT JOIN Grupos_ent G2 ON (G2.id_grupo=G1.id_padre and g1.id_padre is not null) "+
					"LEFT JOIN Grupos_ent G3 ON (G3.id_grupo=G2.id_padre and g2.id_padre is not null) "+
					"LEFT JOIN Grupos_ent G4 ON (G4.id_grupo=G3.id_padre and g3.id_padre is not null) "+
					"WHERE EG.id_entidad="+idcli+" " +
					"ORDER BY g4.grupo,g3.grupo,g2.grupo, g1.grupo", null);

			if (Lectura.getCount()>0)
			{
			 	datosList = new ItemGrupo[Lectura.getCount()];
			 	for (int x=0;x<Lectura.getCount();x++)
					if (Lectura.moveToPosition(x))
					{
						// The label is built outward from the group, so it reads root first.
						// Example: group "C" with parent "B" and no higher level gives "B | C".
						String TemGrupo = Lectura.getString(4);
 						if (Lectura.getType(3)!= Cursor.FIELD_TYPE_NULL) TemGrupo = Lectura.getString(3)+" | "+TemGrupo;
 						if (Lectura.getType(2)!= Cursor.FIELD_TYPE_NULL) TemGrupo = Lectura.getString(2)+" | "+TemGrupo;
 						if (Lectura.getType(1)!= Cursor.FIELD_TYPE_NULL) TemGrupo = Lectura.getString(1)+" | "+TemGrupo;
						// Each item stores the client's `idcliente` and the group id that the
						// delete listener later uses.
						datosList[x] = new ItemGrupo(Boolean.TRUE, idcli,Lectura.getInt(0),TemGrupo);
					}
				AdaptadorItemGrupo adaptador = new AdaptadorItemGrupo(vContext, datosList);
	        	lstCliente_grupos.setAdapter(adaptador);
			}
			else lstCliente_grupos.setAdapter(null);
			db.close();
		}
		catch (Exception e)
        {
			app.Mensaje(this,"Error onCreate",e.getMessage());
        }
    }

    private void AnteriorLocal(Integer codigo)
    {
    	db=app.BaseDatos(vContext);
    	codcli = codigo;
        try
		{
        	// A filter of -1 means no group filter: the previous client is the highest code below
        	// the current one. It is limited to `idage` equal to `app.getIdemp()` unless privilege
        	// (1,2) is "T" or the app flag allows all.
        	if (app.getFiltrogrupo()==-1)
			{
				if (app.getPrivilegios(1, 2).contentEquals("T") || app.CliAlvarez)
                    Lectura=db.rawQuery("SELECT max(codcli) FROM Clientes where codcli<"+codcli,null);
				else
				{
                    String[] cond={String.valueOf(app.getIdemp()), String.valueOf(codcli)};
                    Lectura=db.rawQuery("SELECT max(codcli) FROM Clientes where idage=? and codcli<?",cond);
                }
            }
			else
			{
				//Obtengo el orden del actual
				String[] condorden={codcli.toString(),Integer.toString(app.getFiltrogrupo())};
				// Position of the current client inside the filtered group; 0 when the client is
				// not in it.
				Cursor LecturaTemporal=db.rawQuery("select orden from Entidades_grupos join clientes on (entidades_grupos.id_entidad=clientes.idcliente)where clientes.codcli=? and id_grupo=?",condorden);
				Integer elorden;
				if (LecturaTemporal.moveToFirst()) elorden = LecturaTemporal.getInt(0); else elorden = 0;

				if (!app.getPrivilegios(1, 2).contentEquals("T") && !app.CliAlvarez)
				{
					String[] cond={Integer.toString(app.getFiltrogrupo()),
								   String.valueOf(app.getIdemp()),
								   String.valueOf(elorden),
								   String.valueOf(elorden),
								   String.valueOf(codcli)};
					// Previous in (orden, codcli) order, restricted to this agent. Example:
					// current (5,20) with candidates (5,18) and (4,30) picks (5,18), because same
					// orden with a lower code sorts first in descending order.
					Lectura=db.rawQuery("SELECT codcli FROM Clientes C JOIN Entidades_grupos E on (C.idcliente=E.id_entidad) where E.id_grupo=? and idage=? and (e.orden<? or (e.orden=? and c.codcli<?)) ORDER BY e.orden desc,c.codcli desc LIMIT 1",cond);
				}
				else 
				{
					String[] cond={Integer.toString(app.getFiltrogrupo()),
								   String.valueOf(elorden),
								   String.valueOf(elorden),
								   String.valueOf(codcli)};
					// Same ordering without the agent restriction.
					Lectura=db.rawQuery("SELECT codcli FROM Clientes C  JOIN Entidades_grupos E on (C.idcliente=E.id_entidad) where (E.id_grupo=?) and ((e.orden<? or (e.orden=? and c.codcli<?))) ORDER BY e.orden desc,c.codcli desc LIMIT 1",cond);
				}
			}
			if (Lectura.moveToFirst())
			{
				// `max()` returns one row holding NULL when nothing is lower, so both that and an
				// empty result reload the current client.
				if (Lectura.getType(0)==Cursor.FIELD_TYPE_NULL)
					IrClienteLocal(codcli);
				else
					IrClienteLocal(Lectura.getInt(0));
			}
			else IrClienteLocal(codcli);
			Lectura.close();
			db.close();
		}
		catch (Exception e)
		{
	   		db.close();
	   		app.Mensaje(vContext,"Error AnteriorLocal",e.getMessage());
		}
    }

    private void SiguienteLocal(Integer codigo)
    {
    	codcli = codigo;
    	db=app.BaseDatos(vContext);

		try
		{
        	// No group filter: the next client is the lowest code above the current one, with the
        	// same agent rule as `AnteriorLocal`.
        	if (app.getFiltrogrupo()==-1)
			{
				if (app.getPrivilegios(1, 2).contentEquals("T") || app.CliAlvarez)
                    Lectura=db.rawQuery("SELECT min(codcli) FROM Clientes where codcli>"+codcli,null);
				else
				{
                    String[] cond={String.valueOf(app.getIdemp()), String.valueOf(codcli)};
                    Lectura=db.rawQuery("SELECT min(codcli) FROM Clientes where idage=? and codcli>?",cond);
				}
			}
			else
			{
				//Obtengo el orden del actual
				String[] condorden={codcli.toString(),Integer.toString(app.getFiltrogrupo())};
				// Same lookup of the current client's `orden` as in `AnteriorLocal`, 0 when the
				// client is absent from the group.
				Cursor LecturaTemporal=db.rawQuery("select orden from Entidades_grupos join clientes on (entidades_grupos.id_entidad=clientes.idcliente)where clientes.codcli=? and id_grupo=?",condorden);
				Integer elorden;
				if (LecturaTemporal.moveToFirst()) elorden = LecturaTemporal.getInt(0); else elorden = 0;

				if (!app.getPrivilegios(1, 2).contentEquals("T") && !app.CliAlvarez)
				{
				    String[] cond={Integer.toString(app.getFiltrogrupo()),
							    	   String.valueOf(app.getIdemp()),
								       String.valueOf(elorden),
							    	   String.valueOf(elorden),
							    	   String.valueOf(codcli)};
					// Next in ascending (orden, codcli) order. Example: current (5,20) with
					// candidates (5,22) and (6,1) picks (5,22).
					Lectura=db.rawQuery("SELECT codcli FROM Clientes C JOIN Entidades_grupos E on (C.idcliente=E.id_entidad) where E.id_grupo=? and idage=? and (e.orden>? or (e.orden=? and c.codcli>?)) ORDER BY e.orden asc,c.codcli asc LIMIT 1",cond);
				}
				else
				{	           
					String[] cond={Integer.toString(app.getFiltrogrupo()),
							    	   String.valueOf(elorden), 
							    	   String.valueOf(elorden), 
							    	   String.valueOf(codcli)};
					Lectura=db.rawQuery("SELECT codcli FROM Clientes C  JOIN Entidades_grupos E on (C.idcliente=E.id_entidad) where (E.id_grupo=?) and (e.orden>? or (e.orden=? and c.codcli>?)) ORDER BY e.orden asc,c.codcli asc LIMIT 1",cond);
				}
			}
			// No next client keeps the current one on screen.
			if (Lectura.moveToFirst())
			{
				if (Lectura.getType(0)==Cursor.FIELD_TYPE_NULL)
					IrClienteLocal(codcli);
				else
					IrClienteLocal(Lectura.getInt(0));
			}
			else IrClienteLocal(codcli);
			Lectura.close();
			db.close();
		}
		catch (Exception e)
		{
	   		db.close();
		    app.Mensaje(vContext,"Error siguientelocal",e.getMessage());
		}
    }

    private void PrimeroLocal()
    {
        // Loads the first client under the same filter and agent rules as the navigation methods.
        db = null;
        try
		{
            db=app.BaseDatos(vContext);
            if (app.getPrivilegios(1, 2).contentEquals("T") || app.CliAlvarez)
            {
                if (app.getFiltrogrupo()==-1)
                {
                    Lectura=db.rawQuery("SELECT min(codcli) FROM Clientes",null);
                }
                else
                {
                    String[] cond={Integer.toString(app.getFiltrogrupo())};
                    Lectura=db.rawQuery("SELECT c.codcli FROM Clientes C JOIN Entidades_grupos E  on (c.idcliente=e.id_entidad) WHERE (e.id_grupo=?)  ORDER BY e.orden asc,c.codcli asc LIMIT 1",cond);
                }
            }
            else
            {
                if (app.getFiltrogrupo()==-1)
                {
                    String[] cond={String.valueOf(app.getIdemp())};
                    Lectura=db.rawQuery("SELECT min(codcli) FROM Clientes where idage=?",cond);
	            }
                else
        		{	           
                    String[] cond={Integer.toString(app.getFiltrogrupo()),
                    		       String.valueOf(app.getIdemp())};
                	Lectura=db.rawQuery("SELECT codcli FROM Clientes C JOIN Entidades_grupos E  on (c.idcliente=e.id_entidad) WHERE (e.id_grupo=?) and (idage=?) ORDER BY e.orden asc,c.codcli asc LIMIT 1",cond);
                }
            }				
			if (Lectura.moveToFirst())
			{
				// With no client found, `IrClienteLocal(-1)` is called; it finishes the activity
				// unless a row with code -1 exists.
				if (Lectura.getType(0)==Cursor.FIELD_TYPE_NULL)
					IrClienteLocal(-1);
				else
				{
					codcli = Lectura.getInt(0);			
					IrClienteLocal(codcli);
				}
			}
			else IrClienteLocal(-1);
			Lectura.close();
		}
		catch (Exception e)
		{
			app.Mensaje(vContext,"PrimeroLocal",e.getMessage());
		}

    }
    
	/**
	 * Caches the row's `TextView` in its tag so recycled rows skip `findViewById`.
	 */
	static class ViewHolder 
	{
    	TextView Texto;
	} 

    class AdaptadorItemGrupo extends ArrayAdapter<ItemGrupo>
    {
    	/**
    	 * The same array handed to the superclass, read by position in `getView`.
    	 */
    	private ItemGrupo[] vItemGrupo = null;
    	
		public AdaptadorItemGrupo(Context context, ItemGrupo[] itemgrupo)
			{
				super(context,R.layout.item_grupo, itemgrupo);
				this.vItemGrupo = itemgrupo;
			}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View item = convertView;

			try
			{
				ViewHolder holder;

				// A new row is inflated only when no recycled view is supplied.
				if(item == null)
				{
					LayoutInflater inflater = LayoutInflater.from(getContext());
					item = inflater.inflate(R.layout.item_grupo,null);
					holder = new ViewHolder();
					holder.Texto = (TextView)item.findViewById(R.id.LblItemGrupo);
					item.setTag(holder);			
	        	}
		       	holder = (ViewHolder)item.getTag();
		       	holder.Texto.setText(vItemGrupo[position].getTexto());
			}
			catch (Exception e)
			{
				// A failure is reported with the row position in the title, and the view is still
				// returned.
				app.Mensaje(vContext, String.format("Error:%s", position), e.getMessage());
			}
			
			return(item);
		}	

    }

}
