package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

/**
 * Read-only supplier/creditor card. The "ID" extra is Proveedores.id_entidad (ActivityBusProv puts
 * an Integer, ActivityDocumento an int; getInt reads both). No result is returned. Proveedores is
 * never uploaded (no modi column, WebUpload skips it), so there is no editing here. The three
 * buttons open the supplier account, the pending items and the statement in its date-range mode.
 */
public class ActivityProveedor extends Activity
{
	private Context vContext = null;
	private MiAplicacion app;
	private SQLiteDatabase db;

	private TextView lblProveedor_tit;
	private TextView lblProveedor_nomcomer;
	private TextView lblProveedor_nombre;
	private TextView lblProveedor_cif;
	private TextView lblProveedor_domicilio;
	private TextView lblProveedor_poblacion;
	private TextView lblProveedor_cp;
	private TextView lblProveedor_provincia;
	private TextView lblProveedor_tlf;
	private TextView lblProveedor_movil;
	private TextView lblProveedor_email;
	private TextView lblProveedor_contacto;
	private TextView lblProveedor_iban;
	private TextView lblProveedor_notas;
	private Button btnProveedor_cuenta;
	private Button btnProveedor_pend;
	private Button btnProveedor_extra;

	/** Proveedores.id_entidad of the card shown. */
	private int idpro;

	/**
	 * Orientation is read once here, not on resume, so a setting changed while this card is open
	 * applies only to the next card opened.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proveedor);
		app = (MiAplicacion)getApplicationContext();

		if (app.getEnHorizontal() == 0)setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else                           setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		lblProveedor_tit       = (TextView)findViewById(R.id.LblProveedor_tit);
		lblProveedor_nomcomer  = (TextView)findViewById(R.id.LblProveedor_nomcomer);
		lblProveedor_nombre    = (TextView)findViewById(R.id.LblProveedor_nombre);
		lblProveedor_cif       = (TextView)findViewById(R.id.LblProveedor_cif);
		lblProveedor_domicilio = (TextView)findViewById(R.id.LblProveedor_domicilio);
		lblProveedor_poblacion = (TextView)findViewById(R.id.LblProveedor_poblacion);
		lblProveedor_cp        = (TextView)findViewById(R.id.LblProveedor_cp);
		lblProveedor_provincia = (TextView)findViewById(R.id.LblProveedor_provincia);
		lblProveedor_tlf       = (TextView)findViewById(R.id.LblProveedor_tlf);
		lblProveedor_movil     = (TextView)findViewById(R.id.LblProveedor_movil);
		lblProveedor_email     = (TextView)findViewById(R.id.LblProveedor_email);
		lblProveedor_contacto  = (TextView)findViewById(R.id.LblProveedor_contacto);
		lblProveedor_iban      = (TextView)findViewById(R.id.LblProveedor_iban);
		lblProveedor_notas     = (TextView)findViewById(R.id.LblProveedor_notas);
		btnProveedor_cuenta    = (Button)findViewById(R.id.BtnProveedor_cuenta);
		btnProveedor_pend      = (Button)findViewById(R.id.BtnProveedor_pend);
		btnProveedor_extra     = (Button)findViewById(R.id.BtnProveedor_extra);

		try
		{
			// This is assigned before anything in the try can throw, so the catch always reports
			// with a context.
			vContext = this;
			// The extra is mandatory, as CODCLI is for ActivityCliente: without extras the NPE
			// is reported as a message.
			idpro = getIntent().getExtras().getInt("ID");
			IrProveedorLocal();
		}
		catch (Exception e)
		{
			app.Mensaje(vContext,"Error",e.getMessage());
		}

		// The listeners are set even when loading failed. With no "ID" extra, idpro keeps its
		// default 0 and the buttons pass that.
		btnProveedor_cuenta.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Cuenta(1);
			}
		});

		btnProveedor_pend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Cuenta(2);
			}
		});

		btnProveedor_extra.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No "1DOC" extra: ActivityExtractoPro opens in its date-range mode.
				Intent Dato = new Intent(vContext,ActivityExtractoPro.class);
				Dato.putExtra("FROMPRO",idpro);
				startActivity(Dato);
			}
		});
	}

	/**
	 * Account and pending share ActivityCuentaPro. Both are keyed by FROMPRO, which is
	 * Proveedores.id_entidad and not codpro.
	 */
	private void Cuenta(int tipocuenta) {  // 1 cuenta, 2 pendiente
		Intent Dato = new Intent(vContext,ActivityCuentaPro.class);
		Dato.putExtra("FROMPRO",idpro);
		Dato.putExtra("TIPOCUENTA",tipocuenta);
		startActivity(Dato);
	}

	/**
	 * Shows the Proveedores row with id_entidad = idpro. As in ActivityCliente, a missing row
	 * closes the screen (e.g. a class 56 document, whose origin is the company itself, or a
	 * device that never downloaded suppliers).
	 */
	private void IrProveedorLocal()
	{
		// A connection is opened on each call. It is closed at the end, outside the try, so it
		// closes whether the query worked or not.
		db = app.BaseDatos(vContext);
		try
		{
			// rawQuery binds only strings, so the id goes in as text. The CAST makes the
			// comparison with the integer id_entidad numeric.
			Cursor Lectura = db.rawQuery("select codpro,nombre,nombre_comer,cif,domicilio,poblacion,cp,provincia,telefono,movil,email,contacto,iban,notas,esproveedor from Proveedores where id_entidad = CAST(? AS INTEGER)",
					new String[]{Integer.toString(idpro)});
			MiCursor fila = new MiCursor(Lectura);
			// Only the first row is read, taking id_entidad to identify a single supplier.
			if (Lectura.moveToFirst())
			{
				// esproveedor 1 = Proveedor, anything else = Acreedor (as ActivityBusProv shows it).
				String tipo = (fila.getInt("esproveedor") == 1) ? "Proveedor" : "Acreedor";
				lblProveedor_tit.setText(tipo + ": " + fila.getString("codpro"));
				lblProveedor_nomcomer.setText(fila.getString("nombre_comer"));
				lblProveedor_nombre.setText(fila.getString("nombre"));
				lblProveedor_cif.setText(fila.getString("cif"));
				lblProveedor_domicilio.setText(fila.getString("domicilio"));
				lblProveedor_poblacion.setText(fila.getString("poblacion"));
				lblProveedor_cp.setText(fila.getString("cp"));
				lblProveedor_provincia.setText(fila.getString("provincia"));
				lblProveedor_tlf.setText(fila.getString("telefono"));
				lblProveedor_movil.setText(fila.getString("movil"));
				lblProveedor_email.setText(fila.getString("email"));
				lblProveedor_contacto.setText(fila.getString("contacto"));
				lblProveedor_iban.setText(fila.getString("iban"));
				lblProveedor_notas.setText(fila.getString("notas"));
			}
			else finish();
			Lectura.close();
		}
		catch (Exception e)
		{
			app.Mensaje(vContext,"Error IrProveedorLocal",e.getMessage());
		}
		db.close();
	}
}
