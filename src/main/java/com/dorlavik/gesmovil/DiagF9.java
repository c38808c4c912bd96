/*
 * Shows a cancelable list of ItemF9 summary rows, each with a date, a document, a quantity and two
 * prices, plus one button whose action the caller supplies. Callers set datosList and Clasedoc
 * before show. show wraps the array in a new adapter and opens the dialog, creating it on the
 * first call and reopening the same one after that. The adapter takes the decimal counts for its
 * numbers from the application, choosing them by whether Clasedoc is above 5.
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

public class DiagF9 {

	/**
	 * Read each time a row is drawn, where Clasedoc>5 picks which decimal settings app returns.
	 */
	public int Clasedoc;
	/**
	 * Read by show and handed straight to a new adapter, so set it before each show.
	 */
	public ItemF9[] datosList; //para guardar el resumen
	
	//para manejar los objetos del cuadro de dialogo
	private AlertDialog dialog;
	private Context vContext;
	private AlertDialog.Builder diag;
	private View view;
	private Button btnPos;
	private ListView lstF9;

	private MiAplicacion app;
	
	public DiagF9(Context context){
				
		vContext = context;
				
		diag = new AlertDialog.Builder(vContext);
		
	    view = LayoutInflater.from(vContext).inflate(R.layout.dialog_f9,null); //usa la layout donde esta el listview
	    diag.setView(view);
	    diag.setCancelable(true);
	    diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
		    	return false;
		    }
	    });
	    
	    //para manejar los objetos del cuadro de dialogo
		btnPos = (Button) view.findViewById(R.id.BtnF9_pos);
		lstF9 = (ListView) view.findViewById(R.id.LstF9);
		
	    app = (MiAplicacion) vContext.getApplicationContext();
	
	}
	
	public void setPositivo(View.OnClickListener escucha) {
		btnPos.setOnClickListener(escucha);
	}

	public void show() {
		try{ 
			//carga la informacion al listview
			AdaptadorItemF9 adaptador = new AdaptadorItemF9(vContext,datosList);
			lstF9.setAdapter(adaptador);
			//se muestra el dialogo
			if (dialog == null) dialog = diag.show(); else dialog.show();
			// Asks for the soft keyboard to stay visible while the list is shown.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}catch (Exception ex){
			app.Mensaje(this.vContext,"en show",ex.getMessage());
		}
	}

	public void dismiss() {
		dialog.dismiss();
	}

	
	class AdaptadorItemF9 extends ArrayAdapter<ItemF9> {
		private ItemF9[] vItemF9;
		public AdaptadorItemF9(Context context, ItemF9[] datos) {
	       super(context, R.layout.item_f9, datos);
	       vItemF9 = datos;
		}
		
		@Override //celda por celda, se crea el elemento en la pila de vista
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			ViewHolder holder; //aqui es la clase local
	        try{
		        // A recycled row already carries its ViewHolder in the tag, so the layout is
		        // inflated and its views looked up only for new rows.
		        if(item == null) {
		        	item = LayoutInflater.from(getContext()).inflate(R.layout.item_f9,null);
		           	holder = new ViewHolder();
		           	holder.fec = (TextView) item.findViewById(R.id.LblItemF9_fec);
		           	holder.doc = (TextView) item.findViewById(R.id.LblItemF9_doc);
		           	holder.can = (TextView) item.findViewById(R.id.LblItemF9_can);
		           	holder.pvp = (TextView) item.findViewById(R.id.LblItemF9_pvp);
		           	holder.pvpiva = (TextView) item.findViewById(R.id.LblItemF9_pvpiva);
		           	item.setTag(holder);
		        }
		        else
		        	holder = (ViewHolder)item.getTag();
		            
		        holder.fec.setText(vItemF9[position].fec);
		        holder.doc.setText(vItemF9[position].doc);
		        // The pattern is built at run time. With 2 decimals it becomes "%,.2f", and 1234.5
		        // prints with a grouping separator and two decimals, for example 1,234.50.
		        holder.can.setText(String.format("%,."+app.getDeccant(Clasedoc>5).toString()+"f",vItemF9[position].can));
		        holder.pvp.setText(String.format("%,."+app.getDecart(Clasedoc>5).toString()+"f",vItemF9[position].pvp));
		        holder.pvpiva.setText(String.format("%,."+app.getDecart(Clasedoc>5).toString()+"f",vItemF9[position].pvpiva));

	        } catch (Exception ex) {  
	            // A failure is reported together with the row position, and the row view is still
	            // returned.
	            app.Mensaje(vContext,String.format("Error:%s", position),ex.getMessage());
	        }  
	        return(item);  
		} 
	}

	/**
	 * Caches the five label views of one row so recycled rows skip the findViewById calls.
	 */
	static class ViewHolder {
		TextView fec;
		TextView doc;
        TextView can;
        TextView pvp;
        TextView pvpiva;
	}

	
}
