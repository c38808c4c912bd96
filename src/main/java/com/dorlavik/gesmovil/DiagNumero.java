/*
 * Asks for a single number in a dialog that back and outside taps cannot cancel, so the caller's
 * button listeners must call dismiss. The caller sets listeners and calls show with a title. It
 * then calls GuardarLinea, which parses the text into Numero when an integer is wanted or into
 * Valor otherwise, and reads that public field.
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
import android.widget.TextView;

public class DiagNumero {
		
	private Context vContext;
	private AlertDialog.Builder diag;
	private View view;
	private AlertDialog dialog;
	
	private Button btnPos;
	private Button btnNeg;
	private TextView lblTit;
	public EditText edtNum;
	
	private MiAplicacion app;
	
	/**
	 * Results of GuardarLinea. Each stays null until a parse of its kind succeeds, and keeps its
	 * previous value after a failed one.
	 */
	public Integer Numero = null;
	public Double Valor = null;

	public DiagNumero(Context pContext) {
        vContext = pContext;
		
		diag = new AlertDialog.Builder(vContext);
		view = LayoutInflater.from(vContext).inflate(R.layout.dialog_numero, null);
		
		diag.setView(view);
		diag.setCancelable(false);
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                return false;
            }
        });
		
		btnPos = (Button) view.findViewById(R.id.BtnNumero_pos);
		btnNeg = (Button) view.findViewById(R.id.BtnNumero_neg);
		lblTit = (TextView) view.findViewById(R.id.LblNumero_tit);
		edtNum = (EditText) view.findViewById(R.id.EdtNumero_num);
		app = (MiAplicacion) vContext.getApplicationContext();
	}
	
	public void setPositivo(View.OnClickListener listener) {
		btnPos.setOnClickListener(listener);
	}
		
	public void setNegativo(View.OnClickListener listener) {
		btnNeg.setOnClickListener(listener);
	}
	
	public void show(String pTit) {
		try {			
			lblTit.setText(pTit);
			dialog = diag.show();
			edtNum.requestFocus();
			
			// Keeps the soft keyboard open for the number field while the dialog is shown.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} catch (Exception e) {
			app.Mensaje(vContext,"en show",e.getMessage());
		}
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	/**
	 * A parse failure is caught and reported through app.Mensaje, for example "1.5" with pEntero
	 * true, or an empty field.
	 */
	public void GuardarLinea(boolean pEntero) {
		try {			
			if (pEntero) Numero = Integer.valueOf(edtNum.getText().toString());
			else  Valor = Double.valueOf(edtNum.getText().toString());
		} catch (Exception e) {
			app.Mensaje(vContext,"error GuardarLinea",e.getMessage());
		}
	}	
	
}
