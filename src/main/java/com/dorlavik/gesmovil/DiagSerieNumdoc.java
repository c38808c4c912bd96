/*
 * Asks for a document's year, series and number in a non-cancelable AlertDialog built from
 * dialog_serienumdoc. show fills the year from its argument, titles the dialog "Presupuesto" when
 * the type is 1 and "Pedido" otherwise, and fetches the series text from app.getSerie.
 * GuardarLinea copies the three fields, as strings, into the public ano, Serie and Numero for the
 * caller to read, and dismiss closes the dialog opened by show.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DiagSerieNumdoc {

	private Context vContext;
	private AlertDialog dialog;
	private AlertDialog.Builder diag;
	private View view;
	private Button btnPos;
	private Button btnNeg;
	private TextView lblArt;
	private EditText edtAno;
	private EditText edtSerie;
	private EditText edtNumdoc;
	private LinearLayout layNumdoc;
	
	public int tipodoc;	
	public String ano;
	public String Serie;
	public String Numero;

	private MiAplicacion app;

	public DiagSerieNumdoc(Context context)
	{
		this.vContext=context;
		diag = new AlertDialog.Builder(context);
		this.view = LayoutInflater.from(this.vContext).inflate(R.layout.dialog_serienumdoc, null);
		diag.setView(this.view);
		// Back and outside touches are ignored, so the dialog closes only through dismiss().
		diag.setCancelable(false);
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode,
		            KeyEvent event) {
		        return false; //Permito ejecutar todos los eventos
		    }
		});		 
    	btnPos=(Button) this.view.findViewById(R.id.BtnSerieNumdoc_pos); 
    	btnNeg=(Button) this.view.findViewById(R.id.BtnSerieNumdoc_neg);
    	lblArt=(TextView) this.view.findViewById(R.id.LblSerieNumdoc_tit);
    	lblArt.setText("");
    	edtAno=(EditText) this.view.findViewById(R.id.EdtSerieNumdoc_ano);
    	edtSerie=(EditText) this.view.findViewById(R.id.EdtSerieNumdoc_serie);
    	edtNumdoc=(EditText) this.view.findViewById(R.id.EdtSerieNumdoc_num);
		app = (MiAplicacion) this.vContext.getApplicationContext();
	}
	
    public void setPositivo(View.OnClickListener lisPosi) {
    	btnPos.setOnClickListener(lisPosi);
    }
    
    public void setNegativo(View.OnClickListener lisNega) {
    	btnNeg.setOnClickListener(lisNega);
    }
    
    /**
     * The dialog is shown before its fields are filled; this works because the fields belong to
     * the single inflated view. A null ano throws here, and the error is reported.
     */
    public void show(int pTipo,Integer ano,int pIdSer)
    {
    	try {
    		dialog = diag.show();
    		tipodoc=pTipo;
    		edtAno.setText(ano.toString());
    		if (tipodoc==1)
    			lblArt.setText("Presupuesto");
    		else
    			lblArt.setText("Pedido");
    		// The series text comes from the application object, chosen by the document type and
    		// pIdSer.
    		edtSerie.setText(app.getSerie(tipodoc,pIdSer));
    		// Focus goes to the number field, because the year and the series are already
    		// prefilled.
    		edtNumdoc.requestFocus();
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
     * No check is made that the values are numeric; empty fields give empty strings.
     */
    public void GuardarLinea()
	{
	    try {
	    	Serie=edtSerie.getText().toString();
	    	Numero=edtNumdoc.getText().toString();
	    	ano=edtAno.getText().toString();
	    } catch (Exception e) {
	    	app.Mensaje(vContext, "error GuardarLinea", e.getMessage());
	    }
	}

}
