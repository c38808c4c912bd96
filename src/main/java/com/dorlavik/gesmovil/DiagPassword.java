/*
 * Shows a password prompt that back and outside taps cannot cancel, then checks the typed text
 * against the password held by the application object. The caller attaches the button listeners,
 * calls show, and in its positive handler calls ValidoPass and then dismiss.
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

public class DiagPassword {
		
	private Context vContext;
	private AlertDialog.Builder diag;
	private View view;
	private AlertDialog dialog;
	
	private Button btnPos;
	private Button btnNeg;
	private EditText edtPassword;
	
	private MiAplicacion app;
	

	public DiagPassword(Context pContext) {
        vContext = pContext;
		
		diag = new AlertDialog.Builder(vContext);
		view = LayoutInflater.from(vContext).inflate(R.layout.dialog_password, null);
		
		diag.setView(view);
		diag.setCancelable(false);
		diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                return false;
            }
        });
		
		btnPos = (Button) view.findViewById(R.id.BtnPassword_pos);
		btnNeg = (Button) view.findViewById(R.id.BtnPassword_neg);
		edtPassword = (EditText) view.findViewById(R.id.EdtPassword);
		app = (MiAplicacion) vContext.getApplicationContext();
	}
	
	public void setPositivo(View.OnClickListener listener) {
		btnPos.setOnClickListener(listener);
	}
		
	public void setNegativo(View.OnClickListener listener) {
		btnNeg.setOnClickListener(listener);
	}
	
	public void show() {
		try {			
			dialog = diag.show();
			edtPassword.requestFocus();
			// Selecting the field's text means typing replaces whatever it already holds.
			edtPassword.selectAll();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} catch (Exception e) {
			app.Mensaje(vContext,"en show",e.getMessage());
		}
	}
	
	public void dismiss() {
		// dialog is only assigned in show, so show must come first.
		dialog.dismiss();
	}
	
	public boolean ValidoPass() {
		// Exact, case-sensitive match against the text of app.getPass(). Any difference, even
		// trailing spaces, returns false.
		if (edtPassword.getText().toString().contentEquals(app.getPass().toString())) return true;
		else return false;
	}

}
