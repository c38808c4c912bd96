/*
 * Lists documents of class 56 from the local Documentos table, joined to their client, and opens
 * ActivityEntregaCta to create or edit one. BuscarDocs clears the list and calls CargaLocal.
 * CargaLocal runs a filtered query and turns each row into an ItemBusEntCta with a formatted date,
 * amount, client name and status text. It then shows them through AdaptadorItemBusEntCta. The
 * search runs once in onCreate, again on the search button, and again whenever ActivityEntregaCta
 * returns on request code 1. The alta button opens the editor with IDDOC -1, and a tapped row
 * opens it with that document's id.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivityBusEntregaCta extends Activity {

    private Button btnAlta,btnBuscar;
    private ListView lst;
    private EditText edtFiltro;
    private TextView lblCont;
    private ItemBusEntCta[] datosList;
    private ImageView img,imgDel;

    private boolean veofiltro=false;

    private MiAplicacion app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_entrega);

        app = (MiAplicacion) getApplicationContext();
        if (app.getEnHorizontal() == 0) {
            //Vertical
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //Horizontal
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        btnAlta=(Button) findViewById(R.id.BtnBusEntCta_alta);
        btnBuscar=(Button) findViewById(R.id.BtnBusEntCta_buscar);
        img=(ImageView) findViewById(R.id.ImgBusEntCta);
        lst=(ListView) findViewById(R.id.LstBusEntCta);
        edtFiltro=(EditText) findViewById(R.id.EdtBusEntCta_filtro);
        imgDel=(ImageView) findViewById(R.id.ImgBusEntCta_del);
        lblCont=(TextView) findViewById(R.id.LblBusEntCta_cont);

        // Runs before the listeners are attached, so the list is already filled, using the current
        // filter text, when the screen opens.
        BuscarDocs();

        btnAlta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(ActivityBusEntregaCta.this, ActivityEntregaCta.class);
                    intent.putExtra("IDDOC", -1);   //Nuevo = -1
                    // Request code 1 makes onActivityResult reload the list when the editor
                    // closes.
                    startActivityForResult(intent, 1);
                } catch (Exception ex) {
                    app.Mensaje(ActivityBusEntregaCta.this,"Error",ex.getMessage());
                }
            }
        });

        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the text. The list keeps its rows until the next search.
                edtFiltro.setText(null);
            }
        });

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(ActivityBusEntregaCta.this, ActivityEntregaCta.class);
                    // Iddoc holds the row's id_documento, so the editor opens that existing
                    // document.
                    intent.putExtra("IDDOC", ((ItemBusEntCta) parent.getItemAtPosition(position)).Iddoc);
                    startActivityForResult(intent, 1);
            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtFiltro.getWindowToken(),0);

                BuscarDocs();
            }
        });

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.SelecRed(ActivityBusEntregaCta.this);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reloads on request code 1 whatever the result code, so cancelling the editor also
        // refreshes the list.
        switch(requestCode){
            case 1:
                BuscarDocs();
                break;
        }
    }

    public void BuscarDocs() {
        try {
            // Clears old rows and the counter first, so a search with no matches shows an empty
            // list.
            lst.setAdapter(null);
            lblCont.setText("");
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexerror);
            CargaLocal();

        } catch (Exception ex) {
            app.Mensaje(this,"Error en Buscar",ex.getMessage());
        }
    }

    private void CargaLocal() {
        SQLiteDatabase db=app.BaseDatos(this);
        Cursor cursor;
        // Tracks how far the load got, for the error message. It holds 1 while the query runs, 3
        // while rows are built, and 4 from creating the adapter through closing the database.
        String paso="0";

        try {
            paso="1";
            // The filter text is bound five times, each wrapped in %, so a document matches when
            // its client name, trade name, amount, date or note contains it. SQLite compares
            // numbers as text here, so filter 25 matches an importe of 1250.5. Under the left
            // join, a document with no client has null names, which never match, but it can still
            // match on amount, date or note. An empty filter becomes %%, which matches any
            // non-null column.
            cursor= db.rawQuery("SELECT d.serie," +
                    "d.numero," +
                    "d.fecha," +
                    "d.importe," +
                    "d.importe_liberado," +
                    "c.nombre," +
                    "c.nombre_comer," +
                    "d.id_documento," +
                    "d.empresa," +
                    "d.nota" +
                    " FROM Documentos d " +
                    "left join Clientes c on (c.idcliente=d.id_entidad_destino) " +
                    "WHERE d.id_clase_documento=? and " +
                    " (c.nombre like ? " +
                    "                      or c.nombre_comer like ? " +
                    "                      or d.importe like ? " +
                    "                      or d.fecha like ? " +
                    "                      or d.nota like ?" +
                    "                      ) ORDER BY d.fecha desc,d.nota asc,c.nombre_comer,c.nombre asc", new String[] {"56",
                                                                                    "%"+edtFiltro.getText().toString()+"%",
                                                                                    "%"+edtFiltro.getText().toString()+"%",
                                                                                    "%"+edtFiltro.getText().toString()+"%",
                                                                                    "%"+edtFiltro.getText().toString()+"%",
                                                                                    "%"+edtFiltro.getText().toString()+"%"});
            paso="3";
            if (cursor.getCount()>0){
                datosList=new ItemBusEntCta[cursor.getCount()];
                // The counter shows the row count, e.g. R:3 for three documents.
                lblCont.setText(" R:"+String.valueOf(cursor.getCount()));
                String cliente;
                String fecha;
                String estado;
                double importe=0;
                for(int x=0; x < cursor.getCount(); x++) {
                    if (cursor.moveToPosition(x)) {
                        cliente="";
                        // The trade name wins. The legal name is used only when the trade name is
                        // null or empty. The client stays empty when both are null or no client
                        // joined.
                        if (cursor.getType(6) != Cursor.FIELD_TYPE_NULL) {
                            cliente=cursor.getString(6);
                        }
                        if (cliente.isEmpty()) {
                            if (cursor.getType(5) != Cursor.FIELD_TYPE_NULL) {
                                cliente = cursor.getString(5);
                            }
                        }
                        // Status comes from importe_liberado: null gives Pendiente, a value equal
                        // to importe gives Cobrada, and any other value gives Parcial. For
                        // example, importe 100 with 100 released is Cobrada, while 40 or 0
                        // released is Parcial.
                        estado="Pendiente";
                        if (cursor.getType(4) != Cursor.FIELD_TYPE_NULL) {
                            if (cursor.getDouble(4) == cursor.getDouble(3)) {
                                estado = "Cobrada";
                            } else {
                                estado = "Parcial";
                            }
                        }

                        // The stored date text goes through app.Fecddmmaa with mode 4 before
                        // display.
                        fecha=app.Fecddmmaa(this,cursor.getString(2),4);

                        datosList[x]= new ItemBusEntCta();
                        // Every row gets class 56, the same class bound in the query.
                        datosList[x].Clasedoc=56;
                        datosList[x].Fecha=fecha;
                        importe=cursor.getDouble(3);
                        // Formatted with grouping and two decimals in the device's default locale,
                        // e.g. 1234.5 becomes 1,234.50 in an English locale.
                        datosList[x].Importe=String.format("%,.2f", importe);
                        datosList[x].Cliente=cliente;
                        datosList[x].Estado=estado;
                        datosList[x].Iddoc=cursor.getInt(7);
                        datosList[x].Nota=cursor.getString(9);
                    }
                }
                paso="4";
                // Only reached when the query returned rows. Otherwise the list stays cleared by
                // BuscarDocs.
                AdaptadorItemBusEntCta adaptador = new AdaptadorItemBusEntCta(this,datosList);
                lst.setAdapter(adaptador);
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            app.Mensaje(this,"Error CargaLocal:"+paso,ex.getMessage());
        }
    }

    /**
     * Keeps a row's five TextViews in the view's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView Nota;
        TextView Fecha;
        TextView Importe;
        TextView Cliente;
        TextView Estado;
    }

    class AdaptadorItemBusEntCta extends ArrayAdapter<ItemBusEntCta> {
        private ItemBusEntCta[] vItemBusEntCta;

        public AdaptadorItemBusEntCta(Context context, ItemBusEntCta[] vItem) {
            super(context, R.layout.item_bus_entcta, vItem);
            this.vItemBusEntCta=vItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;

            try {
                if (item == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_entcta, null);

                    holder = new ViewHolder();
                    holder.Nota = (TextView) item.findViewById(R.id.LblItemBusEntCta_nota);
                    holder.Fecha = (TextView) item.findViewById(R.id.LblItemBusEntCta_fec);
                    holder.Importe = (TextView) item.findViewById(R.id.LblItemBusEntCta_imp);
                    holder.Cliente = (TextView) item.findViewById(R.id.LblItemBusEntCta_cliente);
                    holder.Estado = (TextView) item.findViewById(R.id.LblItemBusEntCta_estado);
                    item.setTag(holder);
                } else {
                    holder = (ViewHolder) item.getTag();
                }

                holder.Nota.setText(vItemBusEntCta[position].Nota);
                holder.Fecha.setText(vItemBusEntCta[position].Fecha);
                holder.Importe.setText(vItemBusEntCta[position].Importe);
                holder.Cliente.setText(vItemBusEntCta[position].Cliente);
                holder.Estado.setText(vItemBusEntCta[position].Estado);
                // Every Estado built by CargaLocal is one of these three values, so each row, new
                // or recycled, gets its background overwritten and no color carries over from
                // another row.
                if (vItemBusEntCta[position].Estado.contentEquals("Pendiente")) {
                    holder.Estado.setBackgroundResource(R.color.naranja);
                } else if (vItemBusEntCta[position].Estado.contentEquals("Parcial")) {
                    holder.Estado.setBackgroundResource(R.color.amarillo);
                } else if (vItemBusEntCta[position].Estado.contentEquals("Cobrada")) {
                    holder.Estado.setBackgroundResource(R.color.verde);
                }

            } catch (Exception ex) {
                // Any exception while filling a row is reported with its position, and the row
                // view is still returned.
                app.Mensaje(ActivityBusEntregaCta.this, String.format("Error:%s", position),ex.getMessage());
            }
            return (item);
        }
    }

}
