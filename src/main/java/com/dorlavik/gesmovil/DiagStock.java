/*
 * Shows a read-only list of ItemStock rows in a cancelable dialog. The caller assigns datosList
 * and then calls show, which wraps the array in AdaptadorItemStock, attaches it to the ListView
 * and opens the dialog. Each row shows almac, sto and dispo, with the quantities formatted to the
 * number of decimals given by app.getDeccant(false).
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class DiagStock {
	
	private AlertDialog.Builder diag;
	private View view;
	private AlertDialog dialog;
    private Button btnOk;
    private ListView lstStock;
    
    /**
     * Must be set before show(); if it is null, the adapter constructor throws, and the error is
     * reported by show's catch.
     */
    public ItemStock[] datosList;
	private Context vContext;
	private MiAplicacion app;

	public DiagStock(Context psContext)
	{
		vContext=psContext;
		diag = new AlertDialog.Builder(vContext);
		view = LayoutInflater.from(vContext).inflate(R.layout.dialog_stock, null);
    	diag.setView(view);
    	// Unlike the entry dialogs, this one can be closed with back or an outside touch.
    	diag.setCancelable(true);
    	diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode,
		            KeyEvent event) {
		        return false; //Permito ejecutar todos los eventos
		    }
		});
		btnOk=(Button) view.findViewById(R.id.BtnStock_ok);
		lstStock=(ListView) view.findViewById(R.id.LstStock);
		app = (MiAplicacion) vContext.getApplicationContext();
	}

    public void setPositivo(View.OnClickListener lisok) {
    	btnOk.setOnClickListener(lisok);
    }
    
    public void show()
    {
    	try {
    		AdaptadorItemStock adaptador = new AdaptadorItemStock(vContext,datosList );
        	lstStock.setAdapter(adaptador);
        	dialog = diag.show();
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
	 * Caches the three labels of a row through setTag, so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		TextView alma;
		TextView stock;
		TextView dispo;
	}
    /**
     * Keeps its own reference to the array and reads rows from it by position.
     */
    class AdaptadorItemStock extends ArrayAdapter<ItemStock>
    {
    	private ItemStock[] vItemStock;
    	
    	public AdaptadorItemStock(Context context,ItemStock[] stock) {
    		super(context,R.layout.item_stock, stock);
    		vItemStock=stock;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View vi=convertView;
    		ViewHolder ho;
    		try {
    			// A new row is inflated only when the ListView has no recycled view to offer.
    			if (convertView == null){
    				vi = LayoutInflater.from(getContext()).inflate( R.layout.item_stock,null);
    				ho = new ViewHolder();
    				ho.alma=(TextView) vi.findViewById(R.id.LblItemStock_alma);
    				ho.stock=(TextView) vi.findViewById(R.id.LblItemStock_sto);
    				ho.dispo=(TextView) vi.findViewById(R.id.LblItemStock_dis);
    				vi.setTag(ho);
    			}
    			else
    			{
    				ho = (ViewHolder) convertView.getTag();
    			}
    			ho.alma.setText(vItemStock[position].almac);
    			// The format is built at run time; for example, 2 decimals give "%,.2f", which
    			// turns 1234.5 into 1,234.50, with grouping and separators from the default
    			// locale.
    			ho.stock.setText(String.format("%,." + app.getDeccant(false).toString() +"f",vItemStock[position].sto));
    			ho.dispo.setText(String.format("%,." + app.getDeccant(false).toString() +"f",vItemStock[position].dispo));
    		} catch (Exception e) {
    	    	// The title carries the row position, so the failing row can be identified.
    	    	app.Mensaje(vContext, String.format("Error:%s", position), e.getMessage());
   			}		
    		return vi;	
    	}
    }
}
