/*
 * Builds a modal text-entry dialog from the dialog_cadena layout. The caller fills the public
 * title, label and edit fields, attaches button listeners, and then calls show(). dismiss() works
 * only after show(), because the AlertDialog is created there.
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

public class DiagCadena {
	private View view;
	private Button btnPos,btnNeg;
    private AlertDialog.Builder diag;
    private AlertDialog dialog;
    private Context vContext;
    public EditText edtCadena;
    public TextView Titulo;
    public TextView cadena;
    private MiAplicacion app;

	public DiagCadena(Context context) {
		vContext=context;
	    diag = new AlertDialog.Builder(vContext);
        view = LayoutInflater.from(vContext).inflate(R.layout.dialog_cadena,null);
        diag.setView(view);
        diag.setCancelable(false);
		// Returning false leaves every key to default handling, and setCancelable(false) stops
		// Back or an outside tap from closing the dialog.
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) { return false;
			}
		});

		btnPos=(Button)view.findViewById(R.id.BtnCadena_pos);
        btnNeg=(Button)view.findViewById(R.id.BtnCadena_neg);
        edtCadena=(EditText)view.findViewById(R.id.EdtCadena);
        Titulo=(TextView)view.findViewById(R.id.LblCadena_tit);
        cadena=(TextView)view.findViewById(R.id.LblCadena);
        // The application context is cast to MiAplicacion and is used only to report errors from
        // show().
        app=(MiAplicacion)vContext.getApplicationContext();
	}
    
	/**
	 * The buttons belong to the inflated view, not to the AlertDialog, so a click does not close
	 * anything. The listener has to call dismiss() itself.
	 */
	public void setPositivo(View.OnClickListener listener){
        btnPos.setOnClickListener(listener);
	}  
	
	public void setNegativo(View.OnClickListener listener){
        btnNeg.setOnClickListener(listener);
	}  
        
	public void show() {
		try {
	        // Each call builds and shows a new AlertDialog from the same builder. Only the latest
	        // one is kept for dismiss().
	        dialog=diag.show();
            edtCadena.requestFocus();
            edtCadena.selectAll();
	        // The keyboard is forced open so the selected text can be typed over at once.
	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
			app.Mensaje(vContext, "en show", e.getMessage()); }
	}
		
	/**
	 * dialog stays null until show() has succeeded.
	 */
	public void dismiss() {
		dialog.dismiss();
	}
}
