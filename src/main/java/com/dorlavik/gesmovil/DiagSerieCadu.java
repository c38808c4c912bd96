/*
 * Collects a lot text for article type 3, or a date plus lot text for type 5, in a non-cancelable
 * AlertDialog built from the dialog_seriecadu layout. show passes the stored string to
 * CargarLinea, which fills the fields, and then opens the dialog. GuardarLinea reads the fields
 * back into the public Serie. Nothing in the class calls GuardarLinea or dismiss, so callers
 * invoke them, usually from the listeners given to setPositivo and setNegativo. For type 5 the
 * stored form is yyyyMMdd followed by the lot, while the field shows dd-MM-yyyy. The Calendar
 * Fecha links loading, the date picker and the display.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DiagSerieCadu {

	private Context vContext;
	private AlertDialog dialog;
	private AlertDialog.Builder diag;
	private View view;
	private Button btnPos;
	private Button btnNeg;
	private TextView lblArt;
	private EditText edtSerie;
	private EditText edtCadu;
	private LinearLayout layCadu;
	
	/**
	 * Only 3 and 5 are handled; any other value leaves the fields and Serie untouched in both
	 * CargarLinea and GuardarLinea.
	 */
	public int TipoArt;
	public String Serie;

	/**
	 * One Calendar is reused throughout: it starts at the current time, and both CargarLinea and
	 * the picker overwrite it, so the picker opens on the date shown last.
	 */
	private Calendar Fecha = Calendar.getInstance();
	/**
	 * GuardarLinea slices this exact dd-MM-yyyy layout by character position, so changing the
	 * pattern breaks it.
	 */
	private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");	
	private MiAplicacion app;

	public DiagSerieCadu(Context context)
	{
		this.vContext=context;
		diag = new AlertDialog.Builder(context);
		this.view = LayoutInflater.from(this.vContext).inflate(R.layout.dialog_seriecadu, null);
		diag.setView(this.view);
		// Back and outside touches do not close the dialog, so only dismiss() does.
		diag.setCancelable(false);
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode,
		            KeyEvent event) {
		        return false; //Permito ejecutar todos los eventos
		    }
		});		 
    	btnPos=(Button) this.view.findViewById(R.id.BtnSerieCadu_pos); 
    	btnNeg=(Button) this.view.findViewById(R.id.BtnSerieCadu_neg);
    	lblArt=(TextView) this.view.findViewById(R.id.LblSerieCadu_art);
    	lblArt.setText("");
    	edtSerie=(EditText) this.view.findViewById(R.id.EdtSerieCadu_serie);
    	edtCadu=(EditText) this.view.findViewById(R.id.EdtSerieCadu_cadu);
    	layCadu=(LinearLayout) this.view.findViewById(R.id.LaySerieCadu_cadu);
		app = (MiAplicacion) this.vContext.getApplicationContext();
	    // Tapping the date field opens a picker instead of accepting typed text; the chosen date
	    // is written into both Fecha and the field.
	    edtCadu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {			
					DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year, 
			                      int monthOfYear, int dayOfMonth) {
							Fecha.set(year, monthOfYear, dayOfMonth);
							edtCadu.setText(dt.format(Fecha.getTime()));
						}
					};
		            // Calendar months are 0-based, as DatePickerDialog expects, so no adjustment
		            // is needed here, unlike when parsing the stored string.
		            DatePickerDialog da = new DatePickerDialog(vContext, d, Fecha.get(Calendar.YEAR), Fecha.get(Calendar.MONTH),Fecha.get(Calendar.DAY_OF_MONTH));
		            da.show();
			    } catch(Exception e)
				{
					app.Mensaje(vContext, "Error onclic(cabfec)", e.getMessage());
				}
				// This runs as soon as the picker is opened, not after a date is picked, because
				// show() does not block.
				edtSerie.requestFocus();
		}});
	}
	
    public void setPositivo(View.OnClickListener lisPosi) {
    	btnPos.setOnClickListener(lisPosi);
    }
    
    public void setNegativo(View.OnClickListener lisNega) {
    	btnNeg.setOnClickListener(lisNega);
    }
    
    public void show(int pTipoArt,String pSerie)
    {
    	try {
        	CargarLinea(pTipoArt, pSerie);
        	// Builder.show() creates a new AlertDialog on every call and keeps it in dialog, so
        	// show must have run before dismiss.
        	dialog = diag.show();
        	edtSerie.requestFocus();
        	edtSerie.selectAll();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
        	app.Mensaje(vContext, "en show", e.getMessage());
        }
    }
    public void dismiss()
    {
		dialog.dismiss();
    }	
    /**
     * For type 5 the date field dd-MM-yyyy is reordered into yyyy, MM, dd, and the lot is
     * appended. If the field is shorter than 10 characters, subSequence throws; the error is
     * reported and Serie keeps its previous value.
     */
    public void GuardarLinea()
	{
	    try {
			switch (TipoArt) {
			case 3:
				Serie=edtSerie.getText().toString();
				break;
			case 5:
				Serie=edtCadu.getText().subSequence(6,10).toString()+edtCadu.getText().subSequence(3,5).toString()+edtCadu.getText().subSequence(0,2).toString()+ edtSerie.getText().toString();
				break;
			}
	    } catch (Exception e) {
	    	app.Mensaje(vContext, "error en seriecadu.GuardarLinea", e.getMessage());
	    }
	}
	/**
	 * Switches the shared layout to the given type and fills it from pSerie; any exception is
	 * reported instead of propagating, so show still opens the dialog.
	 */
	private void CargarLinea(int pTipoArt,String pSerie)
	{
	    try {
			TipoArt=pTipoArt;
			switch (TipoArt) {
			case 3:
	    		// Types 3 and 5 share one layout. Type 3 hides the caduca row, and type 5 shows
	    		// it again.
	    		layCadu.setVisibility(View.GONE);
	    		lblArt.setText("Tipo Artículo: Serie/Lote");
	    		edtSerie.setText(pSerie);
				break;
			case 5:
	    		layCadu.setVisibility(View.VISIBLE);
	    		lblArt.setText("Tipo Artículo: Caducidad/Lote");
				// With an empty stored value, the lot is cleared and Fecha's current date is
				// shown: today on first use, otherwise the date used last.
				if (pSerie.isEmpty())
				{
					edtSerie.setText(null);
		    		edtCadu.setText(dt.format(Fecha.getTime()));
				}
				else
				{
					// Characters 8 onward are the lot; 0-4, 4-6 and 6-8 are year, month and day,
					// and 1 is subtracted from the month for Calendar. A value that is short or
					// not numeric throws, and the error is reported.
					edtSerie.setText(pSerie.substring(8));
					Fecha.set(Integer.valueOf(pSerie.substring(0,4).toString()), Integer.valueOf(pSerie.substring(4,6).toString())-1, Integer.valueOf(pSerie.substring(6,8).toString()));
		    		edtCadu.setText(dt.format(Fecha.getTime()));
				}
				break;
			}
	    } catch (Exception e) {
	    	app.Mensaje(vContext, "error en seriecadu.CargarLinea", e.getMessage());
	    }
	}

}
