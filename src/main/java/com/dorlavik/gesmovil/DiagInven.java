/*
 * Shows a modal dialog for entering the counted quantity and, for some article types, the variety
 * of one inventory line. Callers attach button handlers with setPositivo and setNegativo, then
 * call show, which loads the line through CargarLinea and builds a fresh dialog from the kept
 * builder. CargarLinea stores the article id and type: the variety focus listener uses the id to
 * query the variedades table, and ValidoLinea uses the type to pick its rule. GuardarLinea copies
 * the edited values into the public Cantidad and Variedad fields for the caller to read.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

//***************************************************************************************
//***************************************************************************************
public class DiagInven {
	private AlertDialog.Builder diag;
	private AlertDialog dialog;
	private Context vContext;
	private View view;
	private Calendar Fecha = Calendar.getInstance();
	private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Quantity read from the edit by GuardarLinea; it stays null until GuardarLinea has run.
	 */
	public Double Cantidad;
	private Button btnPos;
	private Button btnNeg;
	private TextView lblArt;
	private EditText edtCantidad;
	private EditText edtVariedad;
	private LinearLayout layVariedad;
	private MiAplicacion app;
	/**
	 * Article type set by CargarLinea; it decides whether the variety row is shown and which rule
	 * ValidoLinea applies.
	 */
	public int TipoArt;
	/**
	 * Article id set by CargarLinea and used as the filter of the variety query.
	 */
	private int idart;
	public String Variedad; // variedad introducida (null si se deja vacía)

	//---------------------------------------------------------------------------------------------------------
	public DiagInven(Context context) {
		this.vContext = context;
		diag = new AlertDialog.Builder(context);
		view = LayoutInflater.from(vContext).inflate( R.layout.dialog_inven, null);
		diag.setView(view);
		// The back key and outside touches do not close the dialog, so it closes only when dismiss
		// is called.
		diag.setCancelable(false);
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				// Returning false leaves every key to the dialog's default handling.
				return false;
			}
		});
		btnPos = (Button) view.findViewById(R.id.BtnInven_pos);
		btnNeg = (Button) view.findViewById(R.id.BtnInven_neg);
		lblArt = (TextView) view.findViewById(R.id.LblInven_art);
		lblArt.setText("");
		edtCantidad = (EditText) view.findViewById(R.id.EdtInven_cantidad);
		edtVariedad = (EditText) view.findViewById(R.id.EdtInven_variedad);
		layVariedad = (LinearLayout) view.findViewById(R.id.LayInven_variedad);
		// The application object must be a MiAplicacion, otherwise this cast throws; it supplies
		// the database and message helpers.
		app = (MiAplicacion) vContext.getApplicationContext();
		//------------------------------------------------------------------------
		// cuando se pone el foco en el edit de la variedad se abre el diálogo con
		// la lista de variedades para ese artículo (si las tiene)
		// después el foco pasa directamente al edit de la cantidad
		//------------------------------------------------------------------------
		edtVariedad.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs only when the field gains focus, not when it loses it.
				if (hasFocus){
					SQLiteDatabase db = app.BaseDatos(vContext);
					Cursor c = db.rawQuery("select variedad from variedades where id_articulo=" + Integer.toString(idart) + " order by variedad", null);
					// With no rows the picker is skipped and only the focus jump below happens.
					if (c.getCount() > 0) {
						// SI ES ARTICULO CON VARIEDADES
						final String[] itemsfijo = new String[c.getCount()];
						// Copies each row, in query order, into the array that backs the picker
						// items; the array is final so the click handler can index it.
						for (int i = 0; i <= itemsfijo.length - 1; i++) {
							c.moveToPosition(i);
							itemsfijo[i] = c.getString(0);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(vContext);
						View dialogView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_tit, null);
						TextView tit = (TextView) dialogView.findViewById(R.id.DialogTit);
						tit.setText("SELECCIONE VARIEDAD:");
						builder.setCustomTitle(dialogView);
						builder.setItems(itemsfijo, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the tapped item's index in itemsfijo, so the chosen
								// variety becomes the field text.
								edtVariedad.setText(itemsfijo[which]);
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("SALIR", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
						});
						builder.setCancelable(true);
						// show returns at once without waiting for a choice, so the cleanup and
						// focus move below run while the picker is still open.
						builder.show();
					}
					// The picker reads only itemsfijo, so the cursor and database are no longer
					// needed.
					c.close();
					db.close();
					// Focus leaves the variety field at once, whether or not a picker opened, so
					// that field does not keep focus and its text normally comes from the picker
					// or from CargarLinea.
					edtCantidad.requestFocus();
				}
			}
		});
	}
	//---------------------------------------------------------------------------------------------------------
	public void setPositivo(android.view.View.OnClickListener listen) {
		// The listener stays on the button across later shows because the same inflated view is
		// reused.
		btnPos.setOnClickListener(listen);
	}
	//---------------------------------------------------------------------------------------------------------
	public void setNegativo(android.view.View.OnClickListener listen) {
		btnNeg.setOnClickListener(listen);
	}
	//---------------------------------------------------------------------------------------------------------
	public void show(Double cantidad, int tipo, int idtipo, String desc, String Variedad) {
		try {
			CargarLinea( cantidad, tipo, idtipo, desc, Variedad);
			// The builder keeps one inflated view, which after an earlier show still has the old
			// dialog as parent; it must be detached before a new dialog can take it, since a view
			// can have only one parent.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			// Each call builds a new AlertDialog from the builder and keeps it for dismiss.
			dialog = diag.show();
			edtCantidad.requestFocus();   // con esto hacemos que al empezar el primer click seleccione el texto del edt cantidad
			edtCantidad.selectAll();
			// Keeps the soft keyboard open so the quantity can be typed at once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} catch (Exception e) {
			// Any failure while loading or showing is reported in a message instead of reaching
			// the caller.
			app.Mensaje(vContext, "en show", e.getMessage());
		}
	}
	//---------------------------------------------------------------------------------------------------------
	public void dismiss() {
		// Requires a prior show; until then dialog is null.
		dialog.dismiss();
	}
	//---------------------------------------------------------------------------------------------------------
	private void CargarLinea( Double cantidad, int tipo, int idtipo, String desc, String Variedad) {
		try {
			idart = idtipo;
			TipoArt = tipo;
			lblArt.setText(desc);
			// A null cantidad throws here and the catch reports it; for example 2.5 is shown as
			// "2.5".
			edtCantidad.setText(cantidad.toString());
			// Only types 3, 4, 5, 7 and 10 use a variety, the same types for which ValidoLinea
			// demands one.
			if (TipoArt == 3 || TipoArt == 5 || TipoArt == 4 || TipoArt == 10 || TipoArt == 7) {
				layVariedad.setVisibility(View.VISIBLE); //es ver la variedad
				edtVariedad.setText(Variedad);
			} else {
				layVariedad.setVisibility(View.GONE); //se oculta la variedad
				// Clearing the hidden field makes GuardarLinea store a null Variedad and stops a
				// value from a previous line carrying over.
				edtVariedad.setText(null);
				// SINO NADA para que no muestre ninguna lista
			}
		} catch (Exception e) {
			app.Mensaje(vContext, "error en inven.CargarLinea", e.getMessage());
		}
	}
	//---------------------------------------------------------------------------------------------------------
	//**********************************
	// guarda los datos de la linea en Cantidad y Variedad
	//**********************************
	public void GuardarLinea() {
		try {
			Cantidad = app.StrToDouble(edtCantidad.getText().toString());
			// Only a truly empty field maps to null; a field holding only spaces is stored as
			// typed.
			if (edtVariedad.getText().toString().isEmpty()) {
				this.Variedad = null;
			} else {
				this.Variedad = edtVariedad.getText().toString();
			}
		} catch (Exception e) {
			app.Mensaje(vContext, "error en seriecadu.GuardarLinea", e.getMessage());
		}
	}
	//---------------------------------------------------------------------------------------------------------
	public boolean ValidoLinea() {
		// Starts true so types not listed below fall to the default branch and pass without
		// checks.
		boolean correcto = true;
		try {
			// Types 2, 8 and 9 are always refused; types 3, 4, 5, 7 and 10 need a non-empty
			// variety; each refusal shows its own warning. The edit text is read directly, so this
			// can run before GuardarLinea.
			switch (TipoArt) {
			case 2:
				correcto = false;
				app.Mensaje(vContext, "AVISO", "Un artículo tipo ropa no puede usarse desde la app");
				break;
			case 9:
				correcto = false;
				app.Mensaje(vContext, "AVISO", "Un artículo tipo MENU no se puede modificar/añadir en esta aplicación.");
				break;
			case 5:
				// SERIE POR CADU
				if (edtVariedad.getText().toString().isEmpty()) {
					correcto = false;
					app.Mensaje(vContext, "AVISO", "Un artículo tipo cadu/lote debe contener variedad para ser válido.");
				} else {
					correcto = true;
				}
				break;
			case 4:
				if (edtVariedad.getText().toString().isEmpty()) {
					correcto = false;
					app.Mensaje(vContext, "AVISO", "Un artículo tipo con variedades no se puede dejar vacio el campo variedad.");
				} else {
					correcto = true;
				}
				break;
			case 10:
				// series simples
				if (edtVariedad.getText().toString().isEmpty()) {
					correcto = false;
					app.Mensaje(vContext, "AVISO", "Un artículo tipo serie debe contener variedad (nºde serie) para ser válido.");
				} else {
					correcto = true;
				}
				break;
			case 3:
				if (edtVariedad.getText().toString().isEmpty()) {
					correcto = false;
					app.Mensaje(vContext, "AVISO", "Un artículo tipo serie debe contener variedad (nºde serie) para ser válido.");
				} else {
					correcto = true;
				}
				break;
			case 7:
				if (edtVariedad.getText().toString().isEmpty()) {
					correcto = false;
					app.Mensaje(vContext, "AVISO", "Un artículo tipo con variedades no se puede dejar vacio el campo variedad.");
				} else {
					correcto = true;
				}
				break;
			case 8:
				correcto = false;
				app.Mensaje(vContext, "AVISO", "Un artículo tipo MADERA no se puede modificar/añadir en esta aplicación.");
				break;

			default:
			}
		} catch (Exception e) {
			app.Mensaje(vContext, "Error en ValidoLinea", e.getMessage());
		}
		return correcto;
	}

}
//***************************************************************************************
