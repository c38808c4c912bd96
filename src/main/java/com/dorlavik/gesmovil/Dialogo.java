/*
 * Builds a general message dialog from the dialogo layout, with a title, a message and up to three
 * buttons. All buttons start hidden, and each of setPositivo, setNegativo and setNeutral makes its
 * button visible with a text and a listener. show opens a dialog, and dismiss closes the one
 * opened most recently.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Dialogo {

	private AlertDialog dialog;
	private AlertDialog.Builder diag;
	private View view;
	private TextView lblTit;
	private TextView lblMsg;
	private Button btnPos;
	private Button btnNeg;
	private Button btnNeu;
	private TextView lblPos;
	private TextView lblNeg;
	private TextView lblNeu;
	private FrameLayout layPos;
	private FrameLayout layNeg;
	private FrameLayout layNeu;
	
	public Dialogo(Context vContext)
	{
		diag = new AlertDialog.Builder(vContext);
		// The layout is inflated with the builder's context, so it takes the dialog theme.
		view = LayoutInflater.from(diag.getContext()).inflate(R.layout.dialogo, null);
		lblTit=(TextView) view.findViewById(R.id.LblDialogo_Tit);
		lblTit.setText("");
		lblMsg=(TextView) view.findViewById(R.id.LblDialogo_msg);
		lblMsg.setText("");
    	btnPos=(Button) view.findViewById(R.id.BtnDialogo_pos);		
    	btnPos.setVisibility(View.GONE);
    	btnNeg=(Button) view.findViewById(R.id.BtnDialogo_neg);
    	btnNeg.setVisibility(View.GONE);
    	btnNeu=(Button) view.findViewById(R.id.BtnDialogo_neu);
    	btnNeu.setVisibility(View.GONE);
    	diag.setView(view);
    	diag.setCancelable(true);
	}

	public void setTitulo(String pTitulo) {
		lblTit.setText(pTitulo);
	}
    
    public void setMensaje(String pMsg) {
    	lblMsg.setText(pMsg);
    }
    public void setPositivo(String pPos,View.OnClickListener lisPosi) {
    	btnPos.setVisibility(View.VISIBLE);
    	btnPos.setText(pPos);
    	btnPos.setOnClickListener(lisPosi);
    }
    
    public void setNegativo(String pNega,View.OnClickListener lisNega) {
    	btnNeg.setVisibility(View.VISIBLE);
    	btnNeg.setText(pNega);
    	btnNeg.setOnClickListener(lisNega);
    }

    public void setNeutral(String pNeut,View.OnClickListener lisNeut) {
    	btnNeu.setVisibility(View.VISIBLE);
    	btnNeu.setText(pNeut);
    	btnNeu.setOnClickListener(lisNeut);
    }
    
    /**
     * The same view is reused for every dialog, and a view can have only one parent. It is
     * therefore detached from the previous dialog before the builder creates a new one, which lets
     * show be called more than once.
     */
    public void show()
    {
    	if (view.getParent() != null) {
    		((ViewGroup) view.getParent()).removeView(view);
    	}
    	dialog = diag.show();
    }
    public void dismiss()
    {
    	dialog.dismiss();
    }

}
