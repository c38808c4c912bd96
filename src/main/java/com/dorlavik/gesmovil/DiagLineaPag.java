/*
 * Edits one payment line (an ItemPagos) in a dialog. The constructor inflates the layout, loads
 * two entity lists from the database into the cash-box and CC spinners, and wires the date picker
 * and spinner listeners. A caller sets the button listeners, fills TotALiberar and calls show,
 * which loads the line's values into the widgets through CargarLinea and hides the rows the line's
 * id_clase_doc does not use. Date and spinner picks write straight into the shared lin object. On
 * confirm the caller can check EsValida and then call GuardarLinea to copy the amount and document
 * number back.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DiagLineaPag {
	
	/**
	 * Three parallel arrays filled from one query: ident holds id_entidad, codent holds codigo and
	 * item holds the "codigo-nombre" text shown in a spinner. A spinner position therefore indexes
	 * the same row in all three arrays. They stay null when the query returns no rows.
	 */
	private class ItemSpiEnt {		
		public int[] ident = null;
		public String[] item = null;
		public int[] codent = null;
	}
	
	private Context context;
	private AlertDialog.Builder diag;
	private View view;
	private AlertDialog dialog;
	
	private Button btnPos;
	private Button btnNeg;
	private TextView lblCod;
	private EditText edtFecha;
	private EditText edtImporte;
	private Spinner spiCaja;
	private Spinner spiCC;
	private EditText edtNumdoc;
	private LinearLayout layCaja;
	private LinearLayout layCC;
	private LinearLayout layNumdoc;
	private MiAplicacion app;
		
	private Double xLargo=null;
	private Double xAncho=null;
	private Double xGrueso=null;
	private Integer xPiezas=null;
	
	/**
	 * Day-month-year format, used both when the line is loaded and after a date is picked.
	 */
	private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
	
	private boolean esLineaNueva;
	
	/**
	 * The line being edited. The listeners, CargarLinea and GuardarLinea read and write it
	 * directly, so it must be set by show or setLin before any widget event fires.
	 */
	private ItemPagos lin;	
	private ItemSpiEnt Cajas = new ItemSpiEnt();
	private ItemSpiEnt CCs = new ItemSpiEnt();
	/**
	 * Limit checked in EsValida and shown after "Máximo" in the label. It must be set before show
	 * and EsValida, and its sign decides which way EsValida compares.
	 */
	public Double TotALiberar;
	
	public DiagLineaPag(Context vContext) {
		this.context = vContext;
		
		diag = new AlertDialog.Builder(context);
		view = LayoutInflater.from(context).inflate(R.layout.dialog_lineapag, null);	
		diag.setView(view);
		// Back or an outside tap can dismiss this dialog. Returning false from the key listener
		// below leaves every key to its default handling.
		diag.setCancelable(true);
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                return false;
            }
        });
		
		btnPos = (Button) view.findViewById(R.id.BtnLineapag_pos);
		btnNeg = (Button) view.findViewById(R.id.BtnLineapag_neg);
		lblCod = (TextView) view.findViewById(R.id.LblLineapag_clasedoc);
		lblCod.setText("");
		edtFecha = (EditText) view.findViewById(R.id.EdtLineapag_fecha);
		edtImporte = (EditText) view.findViewById(R.id.EdtLineapag_importe);
		spiCaja = (Spinner) view.findViewById(R.id.SpiLineapag_caja);
		spiCC = (Spinner) view.findViewById(R.id.SpiLineapag_cc);
		edtNumdoc = (EditText) view.findViewById(R.id.EdtLineapag_numdoc);
		layCaja = (LinearLayout) view.findViewById(R.id.LayLineapag_caja);
		layCC = (LinearLayout) view.findViewById(R.id.LayLineapag_cc);
		layNumdoc = (LinearLayout) view.findViewById(R.id.LayLineapag_numdoc);
		// The application object must be a MiAplicacion, or this cast throws ClassCastException.
		app = (MiAplicacion) context.getApplicationContext();
		
		// A failure while loading either list is reported through app.Mensaje and leaves the
		// remaining list unloaded. The listeners below are still attached.
		try {
			SQLiteDatabase db = app.BaseDatos(context);
			// Rows come ordered by codigo, so spinner positions follow code order. Entities of
			// class 5 fill Cajas.
			Cursor drAux = db.rawQuery("select id_entidad,codigo,nombre from Entidades where id_clase_entidad=5 order by codigo", null);
			if (drAux.moveToFirst()) {
				Cajas.ident = new int[drAux.getCount()];
				Cajas.item = new String[drAux.getCount()];
				Cajas.codent = new int[drAux.getCount()];
				// Each index is visited with moveToPosition, copying every row. For example, a row
				// with codigo 3 and nombre "Caja" becomes item "3-Caja".
				for (int iCaj=0;iCaj<drAux.getCount();iCaj++) {
					drAux.moveToPosition(iCaj);
					Cajas.ident[iCaj] = drAux.getInt(0);
					Cajas.codent[iCaj] = drAux.getInt(1);
					Cajas.item[iCaj] = drAux.getString(1) + "-" + drAux.getString(2);
				}
			}
			ArrayAdapter<CharSequence> spAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, Cajas.item);
			spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spiCaja.setAdapter(spAdapter);
			drAux.close();
			
			// The same steps load the class 7 entities into CCs and the CC spinner.
			drAux = db.rawQuery("select id_entidad,codigo,nombre from Entidades where id_clase_entidad=7 order by codigo", null);
			if (drAux.moveToFirst()) {
				CCs.ident = new int[drAux.getCount()];
				CCs.item = new String[drAux.getCount()];
				CCs.codent = new int[drAux.getCount()];
				for (int iCaj=0;iCaj<drAux.getCount();iCaj++) {
					drAux.moveToPosition(iCaj);
					CCs.ident[iCaj] = drAux.getInt(0);
					CCs.codent[iCaj] = drAux.getInt(1);
					CCs.item[iCaj] = drAux.getString(1) + "-" + drAux.getString(2);
				}
			}
			spAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, CCs.item);
			spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spiCC.setAdapter(spAdapter);
			drAux.close();
			// Closes the connection obtained from app.BaseDatos once both lists are built.
			db.close();
	    } catch (Exception e) {
	    	app.Mensaje(context, "Error DiagLineaPag", e.getMessage());
	    }
		
		// Opens a date picker preset to lin.fecha. Picking a date sets year, month and day on that
		// Calendar and rewrites edtFecha.
		edtFecha.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	try {
			    	new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							lin.fecha.set(year,monthOfYear,dayOfMonth);		 
							edtFecha.setText(dt.format(lin.fecha.getTime()));
						}
					}, lin.fecha.get(Calendar.YEAR), lin.fecha.get(Calendar.MONTH),
						lin.fecha.get(Calendar.DAY_OF_MONTH)).show();
		    	} catch (Exception e) {
		    		app.Mensaje(context, "Error onclic(cabfec)", e.getMessage());
		    	}	
		    	// DatePickerDialog.show does not block, so focus moves to the amount while the
		    	// picker is still open.
		    	edtImporte.requestFocus();
		    }
		});
		
		// The document class decides which field of lin a cash-box pick fills: 10 sets the
		// destination entity, 11 the agent entity and 22 the origin entity. Other classes ignore
		// the pick. Selections made in code, such as those from CargarLinea, also arrive here.
		spiCaja.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {				
				if (lin.id_clase_doc==10) {
					lin.id_ent_des = Cajas.ident[pos];
					lin.entdes = Cajas.item[pos];
				}
				if (lin.id_clase_doc==11) {
					lin.id_ent_age = Cajas.ident[pos];					
					lin.entage = Cajas.item[pos];
				}
				if (lin.id_clase_doc==22) {
					lin.id_ent_ori = Cajas.ident[pos];					
					lin.entori = Cajas.item[pos];
				}
			}
			public void onNothingSelected(AdapterView parent) { }
		});
		
		// Classes 11 and 12 take the CC as destination, and 23, 24 and 25 as origin. Class 11
		// therefore uses both spinners: the CC as destination and the cash box as agent.
		spiCC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {				
				if (lin.id_clase_doc==11 ||lin.id_clase_doc==12) {
					lin.id_ent_des = CCs.ident[pos];
					lin.entdes = CCs.item[pos];
				}
				if (lin.id_clase_doc==23 || lin.id_clase_doc==24 || lin.id_clase_doc==25) {
					lin.id_ent_ori = CCs.ident[pos];					
					lin.entori = CCs.item[pos];
				}
			}
			public void onNothingSelected(AdapterView parent) { }
		});
		
	}
	
	/**
	 * Replaces the line without reloading the widgets, unlike show.
	 */
	public void setLin(ItemPagos plin) {		
		lin = plin;
	}
	
	public void setPositivo(View.OnClickListener listener) {
		btnPos.setOnClickListener(listener);
	}	
	
	public void setNegativo(View.OnClickListener listener) {
		btnNeg.setOnClickListener(listener);
	}
	
	/**
	 * The order matters here. lin is set and CargarLinea runs before the dialog appears, so the
	 * widgets already hold the line's values. The amount field is then focused with its text
	 * selected, and the keyboard is forced visible.
	 */
	public void show(ItemPagos plin,boolean pLineaNueva) {
		try {
			// Built first so it can be appended to each class label. A TotALiberar of 12.5 gives "
			// Máximo:12.50", or 12,50 in locales that use a comma.
			String rMaximo = " Máximo:" + String.format("%.2f", TotALiberar);			
			esLineaNueva = pLineaNueva;			
			lin = plin;
			CargarLinea();
			// dismiss acts on the dialog stored here, so show must run first.
			dialog = diag.show();
			edtImporte.requestFocus();
			edtImporte.selectAll();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			// Class 10 and 22 keep only the cash box, 11 keeps cash box and CC, 12, 23 and 24 keep
			// only CC, 13 keeps only the document number, and 25 keeps CC and document number.
			// Visibility is only ever set to GONE, so a row hidden here stays hidden for later
			// show calls on the same instance.
			switch (lin.id_clase_doc) {
				case 10: {
					lblCod.setText("Metálico" + rMaximo);
					layNumdoc.setVisibility(View.GONE);
					layCC.setVisibility(View.GONE);
					break;
				} case 11: {
					lblCod.setText("Tarjeta" + rMaximo);
					layNumdoc.setVisibility(View.GONE);
					break;
				} case 12: {
					lblCod.setText("Transferencia" + rMaximo);
					layNumdoc.setVisibility(View.GONE);
					layCaja.setVisibility(View.GONE);
					break;
				} case 13: {
					lblCod.setText("Talón/Cheque" + rMaximo);
					layCaja.setVisibility(View.GONE);
					layCC.setVisibility(View.GONE);
					break;
				} case 22: {
					lblCod.setText("Metálico" + rMaximo);
					layNumdoc.setVisibility(View.GONE);
					layCC.setVisibility(View.GONE);
					break;
				} case 23: {
					lblCod.setText("Tarjeta" + rMaximo);
					layNumdoc.setVisibility(View.GONE);
					layCaja.setVisibility(View.GONE);
					break;
				} case 24: {
					lblCod.setText("Transferencia" + rMaximo);
					layNumdoc.setVisibility(View.GONE);
					layCaja.setVisibility(View.GONE);
					break;
				} case 25: {
					lblCod.setText("Talón/Cheque" + rMaximo);
					layCaja.setVisibility(View.GONE);
					break;
				}
			}		
		} catch (Exception e) {
			app.Mensaje(context,"ERROR en show",e.getMessage());
		}
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
			
	/**
	 * Fills amount and date, then for the line's class does a linear search for the index whose
	 * ident equals the stored entity id and selects it. When nothing matches, the spinner keeps
	 * its current selection. For example, Cajas.ident {4, 9} with id_ent_des 9 stops at i=1.
	 */
	private void CargarLinea() {
		try {
			edtImporte.setText(lin.importe.toString());
			edtFecha.setText(dt.format(lin.fecha.getTime()));			
			Integer i;
			Boolean encontrado;
			switch (lin.id_clase_doc) {
				case 10: {
					// CAJA
					i=0;
					encontrado = false;
					while (i < Cajas.ident.length && encontrado==false) {
						if (Cajas.ident[i]==lin.id_ent_des) encontrado = true;
						else i++;
					}
					if (encontrado) spiCaja.setSelection(i);
					break;
				} case 11: {
					// CC
					i=0;
					encontrado = false;
					while (i < CCs.ident.length && encontrado==false) {
						if (CCs.ident[i]==lin.id_ent_des) encontrado = true;
						else i++;
					}
					if (encontrado) spiCC.setSelection(i);
					// CAJA
					i=0;
					encontrado = false;
					while (i < Cajas.ident.length && encontrado==false) {
						if (Cajas.ident[i]==lin.id_ent_age) encontrado = true;
						else i++;
					}
					if (encontrado) spiCaja.setSelection(i);
					break;
				} case 12: {
					// CC
					i=0;
					encontrado = false;
					while (i < CCs.ident.length && encontrado==false) {
						if (CCs.ident[i]==lin.id_ent_des) encontrado = true;
						else i++;
					}
					if (encontrado) spiCC.setSelection(i);
					break;
				} case 13: {
					// Class 13 has no entity to select, only the document number.
					edtNumdoc.setText(lin.numero_doc);
					break;
				} case 22: {
					// CAJA
					i=0;
					encontrado = false;
					while (i < Cajas.ident.length && encontrado==false) {
						if (Cajas.ident[i]==lin.id_ent_ori) encontrado = true;
						else i++;
					}
					if (encontrado) spiCaja.setSelection(i);
					break;
				} case 23: {
					// CC
					i=0;
					encontrado = false;
					while (i < CCs.ident.length && encontrado==false) {
						if (CCs.ident[i]==lin.id_ent_ori) encontrado = true;
						else i++;
					}
					if (encontrado) spiCC.setSelection(i);
					break;
				} case 24: {
					// CC
					i=0;
					encontrado = false;
					while (i < CCs.ident.length && encontrado==false) {
						if (CCs.ident[i]==lin.id_ent_ori) encontrado = true;
						else i++;
					}
					if (encontrado) spiCC.setSelection(i);
					break;				
				} case 25: {
					// CC
					i=0;
					encontrado = false;
					while (i < CCs.ident.length && encontrado==false) {
						if (CCs.ident[i]==lin.id_ent_ori) encontrado = true;
						else i++;
					}
					if (encontrado) spiCC.setSelection(i);
					edtNumdoc.setText(lin.numero_doc);
					break;
				}
			}	
		} catch (Exception e) {
			app.Mensaje(context, "error en lineadoc.CargarLinea", e.getMessage());
		}
	}
	
	/**
	 * Compares the typed amount, after app.Redon(…, 2), against TotALiberar in the direction set
	 * by its sign: a non-negative limit is a ceiling and a negative one is a floor. For example,
	 * 60 against 50 fails, and -25 against -20 fails. Text that Double.valueOf cannot parse throws
	 * NumberFormatException out of this method.
	 */
	public boolean EsValida() {		
		if (TotALiberar >= 0) {
			if (app.Redon(Double.valueOf(edtImporte.getText().toString()),2) <= TotALiberar) return true;
			else {
				app.Mensaje(context,"AVISO","No se puede dar por cobrado/pagado más cantidad de "+String.format("%.2f", TotALiberar));
				return false;	
			}
		} else {
			if (app.Redon(Double.valueOf(edtImporte.getText().toString()),2) >= TotALiberar) return true;
			else {
				app.Mensaje(context,"AVISO","No se puede dar por cobrado/pagado más cantidad de "+String.format("%.2f", TotALiberar));
				return false;	
			}			
		}
		
	}
	
	/**
	 * Copies the amount into lin and marks it modified. Classes 13 and 25 also save the typed
	 * document number, while every other class sets importe_liberado to the new amount. If parsing
	 * fails, the error is reported and lin.importe and modi stay unchanged.
	 */
	public void GuardarLinea() {
		try {			
			// guarda
			lblCod.requestFocus();
			lin.importe = app.Redon(Double.valueOf(edtImporte.getText().toString()),2);			
			lin.modi = true;
			// num_doc
			if (lin.id_clase_doc==13 || lin.id_clase_doc==25) {
				lin.numero_doc = edtNumdoc.getText().toString();
			} else lin.importe_liberado = lin.importe;
		} catch (Exception e) {
			app.Mensaje(context, "error lineadoc.GuardarLinea(" + "1" + ")", e.getMessage());
		}
	}
}
