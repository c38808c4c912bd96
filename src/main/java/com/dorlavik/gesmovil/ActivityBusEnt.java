/*
 * Lets the user pick one entity of a given class from the local Entidades table and hands its
 * code, name and id back to the caller as the activity result. The caller passes the class in the
 * CLASEENT extra. The result starts as cancelled and becomes RESULT_OK only when a row is tapped,
 * after which the activity finishes. The filter button switches between an exact code match and a
 * description substring match. The search button hides the keyboard and calls BuscarEntidades,
 * which clears the list and then calls CargaLocal to query the database and fill the list through
 * AdaptadorItemBusEnt.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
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

public class ActivityBusEnt extends Activity {

    private Integer fromDoc=0;
    /**
     * Search mode shared by the filter button and CargaLocal. False, the start value, matches the
     * text anywhere in nombre. True matches codigo exactly and switches the keyboard to numbers.
     */
    private boolean filtrocod=false;
    /**
     * Entity class read from the CLASEENT extra and concatenated into every query. If the extras
     * are missing, the exception is caught and this stays 0.
     */
    private int claseent;

    private MiAplicacion app;
    private Button btnBuscar, btnFil;
    private TextView lblCod,lblCont,lblTit;
    private ImageView img;
    private ListView lst;
    private EditText edt;
    private ItemBusEnt[] datosList;
    private Context vContext;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_entidad);

        app = (MiAplicacion) getApplicationContext();
        if (app.getEnHorizontal() == 0) {
            //Vertical
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //Horizontal
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        btnBuscar=(Button) findViewById(R.id.BtnBusEnt_buscar);
        img=(ImageView) findViewById(R.id.ImgBusEnt);
        lst=(ListView) findViewById(R.id.LstBusEnt);
        edt=(EditText) findViewById(R.id.EtxtBusEnt_filtro);
        lblCod=(TextView) findViewById(R.id.LblBusEnt_codigo);
        btnFil=(Button) findViewById(R.id.BtnBusEnt_fil);
        lblCont=(TextView) findViewById(R.id.LblBusEnt_cont);
        lblTit=(TextView) findViewById(R.id.LblBusEnt_tit);

        vContext=this;

        try {
            Bundle bundle = this.getIntent().getExtras();
            claseent =bundle.getInt("CLASEENT"); // (5=caja)

            // Any class other than 5 keeps this title.
            String tit="Elegir Cta. Corriente";
            if (claseent == 5) {//caja
                tit="Elegir Caja";
            }
            lblTit.setText(tit);

            // Backing out without tapping a row leaves this cancelled result, so the caller gets
            // no CODIGO, NOMBRE or ID.
            setResult(RESULT_CANCELED);

        } catch (Exception ex) {
            app.Mensaje(this,"Error onCreate",ex.getMessage());
        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.SelecRed(ActivityBusEnt.this);
            }
        });

        btnFil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the input type and label change here. The list is not queried again until
                // the search button is pressed.
                filtrocod=!filtrocod;
                if (filtrocod) {
                    edt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    lblCod.setText("Filtro: Código");
                } else {
                    edt.setInputType(InputType.TYPE_CLASS_TEXT);
                    lblCod.setText("Filtro: Descripción");
                }
            }
        });

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                // Reads the tapped ItemBusEnt from the adapter and copies its three fields into
                // the result extras before finishing.
                returnIntent.putExtra("CODIGO", ((ItemBusEnt) parent.getItemAtPosition(position)).Cod);
                returnIntent.putExtra("NOMBRE", ((ItemBusEnt) parent.getItemAtPosition(position)).Nombre);
                returnIntent.putExtra("ID", ((ItemBusEnt) parent.getItemAtPosition(position)).Id);
                setResult(RESULT_OK,returnIntent);
                finish();

            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt.getWindowToken(),0);

                BuscarEntidades();
            }
        });
    }

    private void CargaLocal() {
        db = app.BaseDatos(this);
        try {
            Cursor cursor;
            // Skips the query when code mode has empty text, which leaves the list that
            // BuscarEntidades already cleared. In description mode an empty filter becomes %%,
            // which matches every non-null nombre.
            if (!(edt.getText().toString()).contentEquals("") || filtrocod==false) {
                String consulta="";
                String[] args;
                if (filtrocod) {
                    // The class number goes into the SQL as text, while the user's input is a
                    // bound argument. Code mode needs an exact match, so filter 12 finds codigo 12
                    // but not 120.
                    consulta="SELECT CODIGO,nombre,id_entidad FROM Entidades WHERE id_clase_entidad="+Integer.toString(claseent)+" and (codigo = ?) ORDER BY codigo";
                    args=new String[] {edt.getText().toString()};
                } else {
                    consulta="SELECT codigo,nombre,id_entidad FROM Entidades WHERE id_clase_entidad="+Integer.toString(claseent)+" and (nombre like ? ) ORDER BY nombre";
                    // Wrapping the text in % gives a substring match: filter ana finds Banana, and
                    // with SQLite's default LIKE also ANA, since ASCII case is ignored.
                    args=new String[] {"%"+edt.getText().toString()+"%"};
                }
                cursor = db.rawQuery(consulta, args);

                // With no rows the list stays empty and the counter blank, because BuscarEntidades
                // cleared both beforehand.
                if (cursor.getCount()>0){
                    datosList=new ItemBusEnt[cursor.getCount()];
                    lblCont.setText(" R:"+String.valueOf(cursor.getCount()));
                    String nombre;

                    for(int x=0; x < cursor.getCount(); x++) {
                        // Every position below getCount exists, so each array slot gets an item.
                        // Columns follow the SELECT order: code, name, id.
                        if (cursor.moveToPosition(x)) {
                            nombre=cursor.getString(1);
                            datosList[x]= new ItemBusEnt();
                            datosList[x].Cod=cursor.getInt(0);
                            datosList[x].Nombre=nombre;
                            datosList[x].Id=cursor.getInt(2);
                        }
                    }
                    AdaptadorItemBusEnt adaptador = new AdaptadorItemBusEnt(vContext,datosList);
                    lst.setAdapter(adaptador);
                }
                cursor.close();
                db.close();
            }
        } catch (Exception ex) {
            app.Mensaje(vContext,"Error CargaLocal:"+"",ex.getMessage());
        }
    }

    private void BuscarEntidades() {
        try {
            // Clears the previous rows and counter first, so a search that finds nothing shows an
            // empty list rather than old results.
            lst.setAdapter(null);
            lblCont.setText("");
            // Sets the download icon on the conexerror background each time a search starts.
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexerror);
            CargaLocal();

        } catch (Exception ex) {
            app.Mensaje(this,"Error en Buscar",ex.getMessage());
        }
    }

    /**
     * Keeps a row's two TextViews in the view's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView Codigo;
        TextView Nombre;
    }

    class AdaptadorItemBusEnt extends ArrayAdapter<ItemBusEnt> {
        private ItemBusEnt [] vItemBusEnt;

        public AdaptadorItemBusEnt(Context context, ItemBusEnt[] vItemBusEnt) {
            super(context, R.layout.item_bus_entidad, vItemBusEnt);
            this.vItemBusEnt=vItemBusEnt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;

            try {
                if (item == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_entidad, null);

                    holder = new ViewHolder();
                    holder.Codigo = (TextView) item.findViewById(R.id.LblItemBusEnt_cod);
                    holder.Nombre = (TextView) item.findViewById(R.id.LblItemBusEnt_nombre);

                    item.setTag(holder);
                } else {
                    holder = (ViewHolder) item.getTag();
                }

                // Any exception while filling a row is reported with its position, and the row
                // view is still returned, possibly still showing a recycled row's text.
                holder.Codigo.setText(vItemBusEnt[position].Cod.toString());
                holder.Nombre.setText(vItemBusEnt[position].Nombre);
            } catch (Exception ex) {
                app.Mensaje(vContext, String.format("Error:%s", position),ex.getMessage());
            }
            return (item);
        }
    }
}
