/*
 * Lets the user search articles and shows the results in a GridView. The search runs either on the
 * local SQLite tables, filtered by code or by description and optionally by one article group, or
 * on a web service for a pre-sale client. onCreateView wires the buttons. BuscarArticulos picks
 * the source, then CargaLocal or the WebBusArt task fills the shared datosList array, and one of
 * three adapters draws it. When setDocumento supplies a document, results are matched against its
 * lines so articles already on it show their quantity, price and a highlighted row. A tap on an
 * item is passed to the host Activity through BusArtListener, which onAttach requires the host to
 * implement.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentBusArt extends Fragment {
    /**
     * Its text is wrapped in % signs and used as the LIKE pattern against either codigo or
     * descripcion, depending on filtrocod.
     */
    public EditText etxtBusArt_filtro;
    private ArrayList<Integer> gruposDisponibles;
    private ImageView imgBusArtDel;
    private TextView lblBusArt_cont;

    private Button btnBusArt_buscar;
    private Button btnBusArt_inven;
    private Button btnBusArt_alta;
    private Button btnGrupo;
    private Button btnPreventa;
    private ImageView imgBusArt;
    private GridView lstBusArt;
    private TextView lblBusArt_codigo;
    private Button btnBusArt_fil;
    private TextView lblGrupo;
    private TextView lblTit;
    private Context context;
    private MiAplicacion app;
    private SQLiteDatabase db;
    private Integer opciongrupo;
    /**
     * Results of the last search, in grid order. The item click handler reads datosList[position],
     * so CargaLocal and WebBusArt both assign it before they set the adapter built on it.
     */
    private ItemBusArt[] datosList;
    /**
     * Flips between 0 and 1 in FotoListener, so two temporary image files are used in turn.
     */
    private Integer contador=0;
    /**
     * Document being edited, or null when articles are only browsed. It decides cost versus sale
     * price, the decimals shown, and which results are marked as already on a line.
     */
    private Documento doc;
    private BusArtListener listener;
    /**
     * When true, BuscarArticulos asks the server instead of the local tables. setDocumento(null)
     * turns it back off, so a server search always has a document to take the client id from.
     */
    private boolean preventa = false;
    /**
     * Only document lines whose tapaextra flag equals this value are matched to results, in both
     * CargaLocal and RefrescarListado.
     */
    public boolean tapaextraactiva = false;

    // Container Activity must implement this interface
    public interface BusArtListener {
        /**
         * Receives the ItemBusArt at the tapped grid position, or the item whose photo was tapped
         * when subapp is 1.
         */
        void onArtiSeleccionado(ItemBusArt elegido);
    }

    /**
     * Takes the host Activity as the listener. A host that does not implement BusArtListener fails
     * at attach time with a message naming it, not later at the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (BusArtListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " no implementó BusArtListener");
        }
    }

    /**
     * Clearing the listener makes doArtiSeleccionado do nothing once the fragment is no longer
     * attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }


    /**
     * Finds every view, adjusts the buttons for subapp 1, shows the name of the saved group
     * filter, and installs all click handlers. No search runs here; onStart or a button press
     * starts it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_bus_art, container, false);

        btnBusArt_buscar = v.findViewById(R.id.BtnBusArt_buscar);
        btnBusArt_inven = v.findViewById(R.id.BtnBusArt_inven);
        btnBusArt_alta = v.findViewById(R.id.BtnBusArt_alta);
        btnGrupo = v.findViewById(R.id.BtnBusArt_grupos);
        btnPreventa = v.findViewById(R.id.BtnBusArt_prev);
        imgBusArt = v.findViewById(R.id.ImgBusArt);
        imgBusArtDel = v.findViewById(R.id.ImgBusArt_del);
        lstBusArt = v.findViewById(R.id.GridBusArt);
        etxtBusArt_filtro = v.findViewById(R.id.EtxtBusArt_filtro);
        lblBusArt_codigo = v.findViewById(R.id.LblBusArt_codigo);
        btnBusArt_fil = v.findViewById(R.id.BtnBusArt_fil);
        lblBusArt_cont = v.findViewById(R.id.LblBusArt_cont);
        lblGrupo = v.findViewById(R.id.LblBusArt_grupo);
        lblTit = v.findViewById(R.id.LblBusArt_tit);
        // A new view starts with no document until the host calls setDocumento.
        doc=null;

        context = v.getContext();
        app = (MiAplicacion) context.getApplicationContext();

        // With subapp 1 the create and inventory buttons are hidden, and the filter button toggles
        // extra tapas instead of code/description filtering, which is why its label becomes "E".
        if (app.subapp==1){
            btnBusArt_alta.setVisibility(View.GONE); //web ni alta articulo ni inventario
            btnBusArt_inven.setVisibility(View.GONE);
            lblBusArt_codigo.setText("");
            btnBusArt_fil.setText("E");
        }


        // Cargar filtro por grupo
        if (app.filtrogruart != -1) {
            // A filtrogruart of -1 means no group filter. Any other value is looked up so the
            // label shows the group name. On failure the label is left as it was and only the
            // database is closed.
            SQLiteDatabase bd = app.BaseDatos(context);
            try {
                Cursor c = bd.rawQuery("SELECT grupo from grupos_art where id_grupo=" + app.filtrogruart.toString(), null);
                if (c.moveToFirst()) lblGrupo.setText(c.getString(0));
                c.close();
                bd.close();

            } catch (Exception e) {
                bd.close();
            }
        }


        //pulsa refresh
        imgBusArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh image only calls app.SelecRed; it does not rerun the article search.
                app.SelecRed(context);
            }
        });


        imgBusArtDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etxtBusArt_filtro.setText("");
                etxtBusArt_filtro.requestFocus();
            }
        });

        // The inventory button is enabled only when the privilege pair 23/24 returns "S".
        // SoloElegir later recomputes this same condition.
        btnBusArt_inven.setEnabled(app.getPrivilegios(23, 24).contentEquals("S"));
        btnBusArt_inven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intento = new Intent(context,ActivityInventario.class);
                startActivity(intento);
            }
        });

        btnBusArt_alta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intento = new Intent(context,ActivityArticulo.class);
                // Passes CODART as "-1" instead of the code of an existing article.
                intento.putExtra("CODART", "-1");
                startActivity(intento);
            }
        });

        btnBusArt_fil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In subapp 1 the button switches extra tapas, which redraws quantities. Otherwise
                // it flips filtrocod and changes the keyboard type. It does not rerun the search;
                // the new filter applies at the next search.
                if (app.subapp==1)  setTapaextra(!tapaextraactiva);
                else {
                    filtrocod = !filtrocod;
                    if (filtrocod) {
                        // When app.CliAlvarez is set, code filtering gets a numeric keyboard.
                        // Otherwise codes are typed as upper-case text, like descriptions.
                        if (app.CliAlvarez) etxtBusArt_filtro.setInputType(InputType.TYPE_CLASS_NUMBER);
                        else etxtBusArt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        lblBusArt_codigo.setText("Filtro: Código");
                    } else {
                        etxtBusArt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        lblBusArt_codigo.setText("Filtro: Descripción");
                    }
                }
            }
        });

        lstBusArt.setOnItemClickListener(new AdapterView.OnItemClickListener() {  //en web ventas detecta cual art elegido
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into datosList because every adapter is built on that
                // same array.
                doArtiSeleccionado(datosList[position]);
            }
        });

        //pulsa En Buscar
        btnBusArt_buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuscarArticulos();
            }
        });

        btnGrupo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a single-choice dialog of groups from the local table. Choosing one
                // stores its id in app.filtrogruart and saves it, so later searches join on
                // Articulos_grupos for that group.
                SQLiteDatabase bd = app.BaseDatos(context);
                try {
                    // Walks down from each top-level group (id_padre null) through up to three
                    // child levels with LEFT JOINs. Each root-to-leaf path up to four levels deep
                    // gives one row, sorted by root name.
                    Cursor c = bd.rawQuery("SELECT g1.id_grupo as id1,g1.grupo as gr1 " +
                            "      ,g2.id_grupo as id2,g2.grupo as gr2 " +
                            "      ,g3.id_grupo as id3,g3.grupo as gr3 " +
                            "      ,g4.id_grupo as id4,g4.grupo as gr4 " +
                            "FROM Grupos_art G1 " +
                            "LEFT JOIN Grupos_art G2 ON (G2.id_padre=G1.id_grupo and g2.id_padre is not null) " +
                            "LEFT JOIN Grupos_art G3 ON (G3.id_padre=G2.id_grupo and g3.id_padre is not null) " +
                            "LEFT JOIN Grupos_art G4 ON (G4.id_padre=G3.id_grupo and g4.id_padre is not null) " +
                            "WHERE g1.id_padre is null order by g1.grupo", null);
                    if (c.getCount() > 0) {
                        String[] itemsfijo;
                        String[] items;
                        String u;
                        ArrayList<String> Lista = new ArrayList();
                        gruposDisponibles = new ArrayList();
                        opciongrupo = 0;

                        // Keeps the deepest non-null level of each row. For root A, child B and
                        // grandchild C, the row's id2/gr2 and id3/gr3 are filled, so C's id and
                        // name are listed. A root with no children lists itself.
                        for (int x = 0; x < c.getCount(); x++) {
                            if (c.moveToPosition(x)) {
                                u = new String(c.getString(1));
                                Integer z = new Integer(c.getInt(0));
                                //buscar grupo mas bajo
                                if (c.getType(2) != Cursor.FIELD_TYPE_NULL) {
                                    u = c.getString(3);
                                    z = c.getInt(2);
                                }
                                if (c.getType(4) != Cursor.FIELD_TYPE_NULL) {
                                    u = c.getString(5);
                                    z = c.getInt(4);
                                }
                                if (c.getType(6) != Cursor.FIELD_TYPE_NULL) {
                                    u = c.getString(7);
                                    z = c.getInt(6);
                                }
                                gruposDisponibles.add(z);
                                Lista.add(u);
                            }
                        }

                        // Slot 0 is the "all groups" entry, so group names are shifted one place.
                        // Dialog index n maps to gruposDisponibles index n - 1.
                        items = new String[Lista.size() + 1];
                        items[0] = "TODOS LOS GRUPOS";
                        itemsfijo = items;
                        for (int i = 1; i < Lista.size() + 1; i++) {
                            itemsfijo[i] = Lista.get(i - 1);
                        }


                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
                        View tit = inflater.inflate(R.layout.dialog_tit, null);
                        ((TextView) tit.findViewById(R.id.DialogTit)).setText("SELECCIONE GRUPO:");
                        builder.setCustomTitle(tit);

                        builder.setSingleChoiceItems(itemsfijo, opciongrupo,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing "all groups" stores -1, saves it and clears the
                                        // grid and count, so old filtered results do not stay on
                                        // screen.
                                        if (which == 0) {
                                            app.filtrogruart = -1;
                                            lblGrupo.setText("");
                                            app.SalvarProperties(context);
                                            lstBusArt.setAdapter(null);
                                            lblBusArt_cont.setText("");
                                        } else {
                                            // For example, the third dialog entry (which = 3)
                                            // takes gruposDisponibles.get(2), the id of the
                                            // deepest group in the second query row.
                                            app.filtrogruart = gruposDisponibles.get(which - 1);
                                            lblGrupo.setText(itemsfijo[which]);
                                            app.SalvarProperties(context);
                                            // In subapp 1 a new group searches at once. Otherwise
                                            // the grid is emptied and the user must press search.
                                            if (app.subapp==1) BuscarArticulos();
                                            else { lstBusArt.setAdapter(null); lblBusArt_cont.setText(""); }
                                        }
                                        dialog.dismiss();
                                    }
                                }
                        );
                        builder.setNegativeButton("SALIR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
                    // When the query returns no groups, no dialog is shown and the cursor and
                    // database are just closed.
                    c.close();
                    bd.close();

                } catch (Exception e) {
                    bd.close();
                    app.Mensaje(context, "Error", e.getMessage());
                }
            }
        });

        // Creating articles requires the privilege pair 40/41 to return "S". This is checked again
        // in SoloElegir.
        if (!app.getPrivilegios(40, 41).contentEquals("S")) {
            btnBusArt_alta.setEnabled(false);
        }

        /*PREVENTA para que busque filtrando clientes de preventa*/
        btnPreventa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning pre-sale on clears and saves the group filter, because the server search
                // takes no group, and then searches at once. Turning it off only empties the grid;
                // the next search is local.
                preventa = !preventa;
                if (preventa) {
                    lblGrupo.setText("No grupos preventa activa");
                    app.filtrogruart = -1;
                    app.SalvarProperties(context);
                    BuscarArticulos();
                } else {
                    lstBusArt.setAdapter(null);
                    lblGrupo.setText("");
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // In subapp 1 a search starts by itself 500 ms after the fragment becomes visible.
        // RetardoHilo waits off the UI thread and then calls BuscarArticulos on it.
        if (app.subapp==1){
            RetardoHilo retardo=new RetardoHilo();
            retardo.QueHago=1;
            retardo.Retardo=500;
            retardo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
        }
    }

    /**
     * With RetardoBot the keyboard is hidden 200 ms later through RetardoHilo. Otherwise it is
     * hidden at once using the filter field's window token.
     */
    public void ocultarTeclado(boolean RetardoBot) {
        if (RetardoBot) {
            RetardoHilo retardo=new RetardoHilo();
            retardo.QueHago=2;
            retardo.Retardo=200;
            retardo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
        }
        else{
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etxtBusArt_filtro.getWindowToken(), 0);
        }
    }

    /**
     * A null document resets pre-sale mode, the grid, count and title, and hides the pre-sale
     * button. A document shows that button only for class values below 5, and re-enables the
     * buttons according to privileges.
     */
    public void setDocumento(Documento docremoto){
        doc=docremoto;
        if (doc == null) {
            preventa = false;
            lstBusArt.setAdapter(null);
            lblBusArt_cont.setText("");
            lblTit.setText("Buscar Artículos");
            btnPreventa.setVisibility(View.GONE);
        }else {
            if (doc.getClasedoc() < 5) btnPreventa.setVisibility(View.VISIBLE);
            SoloElegir(false);
            if (app.subapp==1) lblTit.setText("Buscar Art. Mesa " + doc.numero.toString());
        }
    }

    /**
     * Hides the keyboard and clears the grid and count before either search, so a failed or empty
     * search leaves an empty grid. Any exception is shown in a message and not rethrown.
     */
    public void BuscarArticulos() {
        try {

            ocultarTeclado(false);
            lstBusArt.setAdapter(null);
            lblBusArt_cont.setText("");

            // The pre-sale path sends credentials, the document's client (getIddes) and the
            // VAT-included setting as JSON. WebBusArt then posts it in the background to the web
            // service base URL plus "/preventa.php".
            if (preventa) {
                WebBusArt bus = new WebBusArt();
                JSONObject p = new JSONObject();
                p.put("IDBD", app.idbd);
                p.put("ORDEN", "BUSQUEDA");
                p.put("EMPLEADO", app.getEmpleado());
                p.put("PASSWORD", app.getPass());
                p.put("IDCLI", doc.getIddes());
                p.put("IVAINC", app.ventasivainc);

                bus.setDato(p);
                bus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,app.getServicioweb()+"/preventa.php");
            }else {
                // Before a local load the refresh image gets the conexerror background. Only
                // WebBusArt changes it again.
                imgBusArt.setImageResource(R.drawable.ic_download);
                imgBusArt.setBackgroundResource(R.color.conexerror);
                CargaLocal();
            }
        }catch (Exception e){app.Mensaje(context,"Error en Buscar",e.getMessage());}
    }

    private boolean filtrocod=false;
    /**
     * Loads matching articles from the local database into datosList. It first decides whether
     * photos are loaded, then queries with or without the group join, marks articles already on
     * the document, and picks the adapter. dondeestoy records the last step reached, so the error
     * message says how far it got.
     */
    private void CargaLocal(){
        String dondeestoy="0";
        Cursor c;
        db = app.BaseDatos(context);
        try{
            int buscarfoto=0; //1-si, 0-no
            String buscarFotoSQL="";

            dondeestoy="1";
            // el texto del filtro va como parametro de la consulta
            String[] filtroArgs = new String[]{"%" + etxtBusArt_filtro.getText().toString() + "%"};
            // getFotoart() acts as a size budget; 0 never loads photos. The total text length of
            // all matching photos is summed first, and photos are fetched only when that total is
            // within the budget.
            if (app.getFotoart()!=0){
                if (app.filtrogruart == -1) {  //NO HAY FILTRO POR GRUPOS
                    if (filtrocod) c = db.rawQuery("SELECT sum(length(cast(foto as text))) FROM Articulos WHERE (borrado=0) and (codigo like ?) ORDER BY codigo", filtroArgs);
                    else c = db.rawQuery("SELECT sum(length(cast(foto as text))) FROM Articulos WHERE (borrado=0) and (descripcion like ?) ORDER BY descripcion", filtroArgs);
                } else {

                    if (filtrocod) c = db.rawQuery("SELECT sum(length(cast(foto as text))) FROM Articulos join Articulos_grupos on (Articulos_grupos.id_articulo=Articulos.id_articulo) WHERE (articulos_grupos.id_grupo=" + app.filtrogruart.toString() + ") and (borrado=0) and (codigo like ?) ORDER BY codigo", filtroArgs);
                    else c = db.rawQuery("SELECT sum(length(cast(foto as text))) FROM Articulos join Articulos_grupos on (Articulos_grupos.id_articulo=Articulos.id_articulo) WHERE (articulos_grupos.id_grupo=" + app.filtrogruart.toString() + ") and (borrado=0) and (descripcion like ?) ORDER BY descripcion", filtroArgs);

                }
                // With no matching rows SUM gives NULL, which getInt reads as 0. Any positive
                // budget therefore enables photos for an empty result.
                c.moveToFirst();
                // For example, a budget of 500000 with photos totalling 300000 adds ",foto" as
                // column 6 and loads bitmaps. A total of 600000 lists the same rows without
                // photos.
                if (app.getFotoart()>=c.getInt(0)) {
                    buscarFotoSQL=",foto";
                    buscarfoto=1;
                }
            }

            // Columns are 0 codigo, 1 descripcion, 2 pvp, 3 id_articulo, 4 costo, 5 iva and, when
            // enabled, 6 foto. The loop below reads them by these positions.
            if (app.filtrogruart == -1)    {  //NO HAY FILTRO POR GRUPOS
                if (filtrocod) c = db.rawQuery("SELECT codigo,descripcion,pvp,id_articulo,costo,iva"+buscarFotoSQL+" FROM Articulos WHERE (borrado=0) and (codigo like ?) ORDER BY codigo", filtroArgs);
                else c = db.rawQuery("SELECT codigo,descripcion,pvp,id_articulo,costo,iva"+buscarFotoSQL+" FROM Articulos WHERE (borrado=0) and (descripcion like ?) ORDER BY descripcion", filtroArgs);
            }else{
                if (filtrocod) c = db.rawQuery("SELECT codigo,descripcion,pvp,Articulos.id_articulo,costo,iva"+buscarFotoSQL+" FROM Articulos join Articulos_grupos on (Articulos_grupos.id_articulo=Articulos.id_articulo) WHERE (articulos_grupos.id_grupo=" + app.filtrogruart.toString() + ") and (borrado=0) and (codigo like ?) ORDER BY codigo", filtroArgs);
                else c = db.rawQuery("SELECT codigo,descripcion,pvp,Articulos.id_articulo,costo,iva"+buscarFotoSQL+" FROM Articulos join Articulos_grupos on (Articulos_grupos.id_articulo=Articulos.id_articulo) WHERE (articulos_grupos.id_grupo=" + app.filtrogruart.toString() + ") and (borrado=0) and (descripcion like ?) ORDER BY descripcion", filtroArgs);
            }
            dondeestoy="3";
            c.moveToFirst();
            // No rows returns early, leaving the grid and count empty as BuscarArticulos left
            // them.
            if (c.getCount()<=0) return;
            datosList = new ItemBusArt[c.getCount()];
            lblBusArt_cont.setText(" R:" + String.valueOf(c.getCount()));

            for (int i=0;i<c.getCount();i++){
                if (c.moveToPosition(i)) {
                    // Price choice: a document of class above 5 other than 69 shows costo.
                    // Otherwise pvp is shown, with VAT added when ventasivainc is 1. For example,
                    // pvp 10.0 with iva 21 shows 10.0 × 1.21 = 12.1.
                    if (buscarfoto==0) {
                        //documentos de compra: costo
                        if (doc!=null && doc.getClasedoc()>5 && doc.getClasedoc()!=69) datosList[i] = new ItemBusArt(context, c.getString(0), c.getString(1), c.getDouble(4), null,c.getInt(3));
                        else if (app.ventasivainc==1) datosList[i] = new ItemBusArt(context, c.getString(0), c.getString(1),c.getDouble(2)*(c.getDouble(5)/100.0+1.0), null,c.getInt(3));
                        else datosList[i] = new ItemBusArt(context, c.getString(0), c.getString(1),c.getDouble(2), null,c.getInt(3));
                    }
                    else {

                        // Photos are stored Base64-encoded and decoded to bytes first. A NULL
                        // photo gives an empty array, which BitmapFactory cannot decode, so the
                        // item gets a null bitmap.
                        byte[] byF = c.isNull(6) ? new byte[0] : Base64.decode(c.getBlob(6), Base64.DEFAULT);

                        //documentos de compra: costo
                        if (doc!=null && doc.getClasedoc()>5  && doc.getClasedoc()!=69) datosList[i] = new ItemBusArt(context, c.getString(0), c.getString(1), c.getDouble(4), BitmapFactory.decodeByteArray(byF, 0, byF.length),c.getInt(3));
                        else if (app.ventasivainc==1) datosList[i] = new ItemBusArt(context, c.getString(0), c.getString(1),c.getDouble(2)*(c.getDouble(5)/100.0+1.0), BitmapFactory.decodeByteArray(byF, 0, byF.length),c.getInt(3));
                        else datosList[i] = new ItemBusArt(context, c.getString(0), c.getString(1),c.getDouble(2), BitmapFactory.decodeByteArray(byF, 0, byF.length),c.getInt(3));

                    }
                }
            }

            dondeestoy="4";
            //marcar articulos ya incluidos en el documento
            if (doc!=null && doc.lineas!=null){
                for (int i=0;i<datosList.length;i++){
                    for (int x=0;x<doc.lineas.size();x++){
                        Documento.Linea l=doc.lineas.get(x);
                        if(l.getId_articulo()!=null){
                            if(datosList[i].getIdArt().intValue()==l.getId_articulo().intValue() && tapaextraactiva==l.tapaextra){
                                datosList[i].setIddoclin(doc.lineas.get(x).id_lineasdoc);
                                datosList[i].Cantidad=doc.lineas.get(x).cantidad;
                                datosList[i].Pvp=doc.lineas.get(x).neto;
                            }
                        }
                    }
                }
            }
            // With photos the grid uses two columns and a photo layout, chosen by subapp. Without
            // photos it uses one text-only column.
            if (buscarfoto!=0){ //carga adaptador adecuado
                lstBusArt.setNumColumns(2);
                if (app.subapp==1){
                    AdaptadorItemBusArt3 adaptador = new AdaptadorItemBusArt3(context, datosList);
                    lstBusArt.setAdapter(adaptador);
                }
                else{
                    AdaptadorItemBusArt adaptador = new AdaptadorItemBusArt(context, datosList);
                    lstBusArt.setAdapter(adaptador);
                }
            }
            else{
                lstBusArt.setNumColumns(1);
                AdaptadorItemBusArt2 adaptador = new AdaptadorItemBusArt2(context, datosList);
                lstBusArt.setAdapter(adaptador);
            }

        }catch (Exception e){
            app.Mensaje(context,"Error CargaLocal:"+dondeestoy,e.getMessage());
        }
    }

    /**
     * Holds a row's views, looked up once when the row is inflated and kept in its tag. Recycled
     * rows skip findViewById. AdaptadorItemBusArt2 fills every field except Foto.
     */
    static class ViewHolder {
        TextView Codigo;
        TextView Nombre;
        TextView Pvp;
        ImageView Foto;
        LinearLayout LayItem;
    }

    /**
     * Photo row adapter used when photos were loaded and subapp is not 1. It keeps its own
     * reference to the array so getView can read fields beyond ArrayAdapter's getItem.
     */
    class AdaptadorItemBusArt extends ArrayAdapter<ItemBusArt> {
        private ItemBusArt[] vItemBusArt;

        public AdaptadorItemBusArt(Context context, ItemBusArt[] vItemBusArt) {
            super(context, R.layout.item_bus_art, vItemBusArt);
            this.vItemBusArt = vItemBusArt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;
            try {
                // Inflates a row only when the grid offers no recycled one. Otherwise it reuses
                // the holder stored in the recycled row's tag.
                if (item == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_art, null);


                    holder = new ViewHolder();
                    holder.Codigo = (TextView) item.findViewById(R.id.LblItemBusArt_codigo);
                    holder.Nombre = (TextView) item.findViewById(R.id.LblItemBusArt_nombre);
                    holder.Pvp = (TextView) item.findViewById(R.id.LblItemBusArt_pvp);
                    holder.Foto = (ImageView) item.findViewById(R.id.ImgItemBusArt);
                    holder.LayItem = (LinearLayout) item.findViewById(R.id.LayItemBusArt);

                    item.setTag(holder);
                }else {
                    holder = (ViewHolder) item.getTag();
                }
                // Subapp 1 shows the quantity already on the document, rounded to the app's
                // quantity decimals, where the code would otherwise appear.
                if (app.subapp==1) holder.Codigo.setText("Can: " + app.Redon(vItemBusArt[position].Cantidad, app.getDeccant(false)).toString());
                else holder.Codigo.setText(vItemBusArt[position].getCodArt());

                holder.Nombre.setText(vItemBusArt[position].getNombre());
                holder.Foto.setAdjustViewBounds(false);
                holder.Foto.setImageBitmap(vItemBusArt[position].getFoto());

                // The number of decimals comes from getDecart, passing true for purchase-class
                // documents. With 2 decimals, 1234.5 prints as "1,234.50" in a locale whose group
                // separator is a comma.
                if (doc==null) holder.Pvp.setText(String.format("%,."+app.getDecart(false).toString()+"f", vItemBusArt[position].getPvp()));
                else holder.Pvp.setText(String.format("%,."+app.getDecart((doc.getClasedoc()>5  && doc.getClasedoc()!=69)).toString()+"f", vItemBusArt[position].getPvp()));

                // Listeners are set again on every bind because rows are recycled. Clearing the
                // click for items without a photo stops a reused view from opening a previous
                // item's picture.
                if (app.subapp==1) holder.Foto.setOnClickListener(new FotoListener(vItemBusArt[position]));
                else{
                    holder.Foto.setOnLongClickListener(new FotoLongListener(vItemBusArt[position]));
                    if(vItemBusArt[position].getFoto()!=null) holder.Foto.setOnClickListener(new FotoListener(vItemBusArt[position]));
                    else holder.Foto.setOnClickListener(null);
                }

                // Rows matched to a document line get the mocasin background. Each bind resets the
                // others to blanco, so recycled rows lose old highlights.
                if (vItemBusArt[position].getIddoclin()!=null) holder.LayItem.setBackgroundResource(R.color.mocasin);
                else holder.LayItem.setBackgroundResource(R.color.blanco);

            }catch (Throwable e) {
                // A failure in one row is shown with its position and the row is still returned,
                // so the grid keeps drawing the rest.
                app.Mensaje(context,String.format("Error(%s):",position),e.getMessage());
            }
            return (item);
        }
    }



    /**
     * Same binding as AdaptadorItemBusArt but with the item_bus_art3 layout. CargaLocal uses it
     * for photo results when subapp is 1.
     */
    class AdaptadorItemBusArt3 extends ArrayAdapter<ItemBusArt> {
        private ItemBusArt[] vItemBusArt;

        public AdaptadorItemBusArt3(Context context, ItemBusArt[] vItemBusArt) {
            super(context, R.layout.item_bus_art3, vItemBusArt);
            this.vItemBusArt = vItemBusArt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;
            try {
                if(item == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_art3, null);

                    holder = new ViewHolder();
                    holder.Codigo = (TextView) item.findViewById(R.id.LblItemBusArt_codigo);
                    holder.Nombre = (TextView) item.findViewById(R.id.LblItemBusArt_nombre);
                    holder.Pvp = (TextView) item.findViewById(R.id.LblItemBusArt_pvp);
                    holder.Foto = (ImageView) item.findViewById(R.id.ImgItemBusArt);
                    holder.LayItem = (LinearLayout) item.findViewById(R.id.LayItemBusArt);

                    item.setTag(holder);
                }else {
                    holder = (ViewHolder) item.getTag();
                }
                if (app.subapp==1) holder.Codigo.setText("Can: "+ app.Redon(vItemBusArt[position].Cantidad,app.getDeccant(false)).toString());
                else holder.Codigo.setText(vItemBusArt[position].getCodArt());
                holder.Nombre.setText(vItemBusArt[position].getNombre());
                holder.Foto.setAdjustViewBounds(false);
                holder.Foto.setImageBitmap(vItemBusArt[position].getFoto());

                if (doc==null) holder.Pvp.setText(String.format("%,."+app.getDecart(false).toString()+"f", vItemBusArt[position].getPvp()));
                else holder.Pvp.setText(String.format("%,."+app.getDecart((doc.getClasedoc()>5  && doc.getClasedoc()!=69)).toString()+"f", vItemBusArt[position].getPvp()));

                if (app.subapp==1) holder.Foto.setOnClickListener(new FotoListener(vItemBusArt[position]));
                else{
                    holder.Foto.setOnLongClickListener(new FotoLongListener(vItemBusArt[position]));
                    if(vItemBusArt[position].getFoto()!=null) holder.Foto.setOnClickListener(new FotoListener(vItemBusArt[position]));
                    else holder.Foto.setOnClickListener(null);
                }

                if (vItemBusArt[position].getIddoclin()!=null) holder.LayItem.setBackgroundResource(R.color.mocasin);
                else holder.LayItem.setBackgroundResource(R.color.blanco);

            }catch (Throwable e) {
                app.Mensaje(context,String.format("Error(%s):",position),e.getMessage());
            }
            return (item);
        }
    }



    /**
     * One-column text row adapter with no photo. It is used for local results without photos and
     * for every server result.
     */
    class AdaptadorItemBusArt2 extends ArrayAdapter<ItemBusArt> {
        private ItemBusArt[] vItemBusArt;

        public AdaptadorItemBusArt2(Context context, ItemBusArt[] vItemBusArt) {
            super(context, R.layout.item_bus_art2, vItemBusArt);
            this.vItemBusArt = vItemBusArt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            ViewHolder holder;
            try {
                if(item == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_art2, null);

                    holder = new ViewHolder();
                    holder.Codigo = (TextView) item.findViewById(R.id.LblItemBusArt2_codigo);
                    holder.Nombre = (TextView) item.findViewById(R.id.LblItemBusArt2_nombre);
                    holder.Pvp = (TextView) item.findViewById(R.id.LblItemBusArt2_pvp);
                    holder.LayItem = (LinearLayout) item.findViewById(R.id.LayItemBusArt2);

                    item.setTag(holder);
                }else {
                    holder = (ViewHolder) item.getTag();
                }
                if (app.subapp==1) holder.Codigo.setText("Can: " + app.Redon(vItemBusArt[position].Cantidad,app.getDeccant(false)).toString());
                else holder.Codigo.setText(vItemBusArt[position].getCodArt());
                holder.Nombre.setText(vItemBusArt[position].getNombre());

                if (doc==null) holder.Pvp.setText(String.format("%,."+app.getDecart(false).toString()+"f", vItemBusArt[position].getPvp()));
                else holder.Pvp.setText(String.format("%,."+app.getDecart((doc.getClasedoc()>5  && doc.getClasedoc()!=69)).toString()+"f", vItemBusArt[position].getPvp()));

                if (vItemBusArt[position].getIddoclin()!=null) holder.LayItem.setBackgroundResource(R.color.mocasin);
                else holder.LayItem.setBackgroundResource(R.color.blanco);

            }catch (Throwable e) {
                app.Mensaje(context,String.format("Error(%s):",position),e.getMessage());
            }
            return (item);
        }
    }

    /**
     * Passes the item to the host, then redraws the grid without re-matching against document
     * lines. Nothing happens after onDetach, because the listener is then null.
     */
    private void doArtiSeleccionado(ItemBusArt miitem){
        if(listener!=null){
            listener.onArtiSeleccionado(miitem);
            RefrescarListado(false);
        }
    }


    /**
     * With totalcola true each result is cleared and matched again against the document lines:
     * line id, quantity and, here, the line's bruto as price. With false the grid is only redrawn
     * from the current items. It does nothing without a document, its lines, or a result array.
     */
    public void RefrescarListado(boolean totalcola){
        if (doc!=null && doc.lineas!=null && datosList != null) {
            if(totalcola){
                for (int i=0;i<datosList.length;i++){
                    datosList[i].setIddoclin(null);
                    datosList[i].Cantidad=0.0;
                    // Reset first so that articles no longer on the document, or on lines with the
                    // other tapa flag, lose their old marking.
                    datosList[i].Pvp=null;

                    for (int x=0;x<doc.lineas.size();x++){
                        Documento.Linea l=doc.lineas.get(x);
                        if(l.getId_articulo()!= null) {
                            if (datosList[i].getIdArt().intValue() == l.getId_articulo().intValue() && tapaextraactiva == l.tapaextra) {
                                datosList[i].setIddoclin(l.id_lineasdoc);
                                datosList[i].Cantidad = l.cantidad;
                                datosList[i].Pvp = l.bruto;
                            }
                        }
                    }
                }
            }
                // invalidateViews rebinds the visible rows, so the new quantities and backgrounds
                // show without building a new adapter.
                lstBusArt.invalidateViews();
        }
    }


    /**
     * In subapp 1 a photo tap selects the article. Otherwise the bitmap is written as a JPEG
     * (quality 100) under the external storage "GesMovil" folder and opened in an image viewer
     * through a content URI. Errors, including a missing bitmap, are shown in a message.
     */
    public class FotoListener implements View.OnClickListener {
        private  ItemBusArt objeto_fotoart;
        public FotoListener(ItemBusArt vfotoart){
            objeto_fotoart=vfotoart;
        }

        @Override
        public void onClick(View v) {
            try{

                if (app.subapp==1) doArtiSeleccionado(objeto_fotoart);
                else{
                    // Alternates between temporal0.jpg and temporal1.jpg, so opening a new photo
                    // does not overwrite the file the previous viewer was handed.
                    contador = (contador + 1) % 2;

                    File img = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal" + contador.toString() + ".jpg");
                    OutputStream out1 = new FileOutputStream(img);
                    objeto_fotoart.getFoto().compress(Bitmap.CompressFormat.JPEG, 100, out1);
                    out1.close();

                    // The FileProvider authority is the package name plus ".provider". It must
                    // match the provider the app declares, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", img);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(photoURI, "image/*");

                    intent.setFlags(1<<30);
                    // Grants the receiving viewer read access to the content URI, which it needs
                    // to open the file.
                    intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                }
            } catch (Throwable e) {
                app.Mensaje(context,"Error",e.getMessage());
            }

        }
    }

    /**
     * A long press on a photo opens ActivityBusDocDigi with the article id, its name as title and
     * TIPOENLACE 0. It returns true even after an error, so the long press is always consumed and
     * no click follows.
     */
    public class FotoLongListener implements View.OnLongClickListener {
        private  ItemBusArt objeto_fotoart;
        public FotoLongListener(ItemBusArt vfotoart){
            objeto_fotoart=vfotoart;
        }

        @Override
        public boolean onLongClick(View view) {
            try {
                Intent intento = new Intent(context,ActivityBusDocDigi.class);
                intento.putExtra("ID",objeto_fotoart.getIdArt());
                intento.putExtra("TITULO", objeto_fotoart.getNombre().toString());
                intento.putExtra("TIPOENLACE", 0);
                startActivity(intento);
                return true;
            } catch (Throwable e) {
                app.Mensaje(context, "Error",e.getMessage());
            }
            return true;
        }
    }


    /**
     * Server search for pre-sale mode. The response fields correcto, respStr, respJSON and
     * respuesta come from WebConexion. Status "0" or "NO" shows an error, "SI" fills datosList
     * from the array, and "VACIA" reports that there are no previous sales.
     */
    private class WebBusArt extends WebConexion {
        private ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            imgBusArt.setImageResource(R.drawable.ic_download);
            imgBusArt.setBackgroundResource(R.color.conexing);

            // The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pDialog = new ProgressDialog(context);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo artículos al servidor...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Progress updates carry background error text, which is shown as a message on the UI
            // thread.
            app.Mensaje(context,"Error doInBackground (Main.WebBusArt)",values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            db = app.BaseDatos(context);
            if (result){
                try{
                    if(correcto.contentEquals("0")) {
                            imgBusArt.setImageResource(R.drawable.ic_download);
                            imgBusArt.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(context,"Error",respStr);
                    }else if(correcto.contentEquals("NO")) { //manda mensaje de servidor
                            imgBusArt.setImageResource(R.drawable.ic_download);
                            imgBusArt.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(context,"Servidor responde no",respJSON.getString("MOTIVO"));
                    }else if(correcto.contentEquals("SI")) {

                        // Each server item supplies CODIGO, DESCRIPCION, PVP and IDART, and gets
                        // no photo. The list is always shown in the one-column text adapter.
                        datosList = new ItemBusArt[respuesta.length()];
                        lblBusArt_cont.setText(" R:" + String.valueOf(respuesta.length()));
                        for (int i = 0; i < respuesta.length(); i++) {
                            respJSON = respuesta.getJSONObject(i);
                            datosList[i] = new ItemBusArt(context, respJSON.getString("CODIGO"), respJSON.getString("DESCRIPCION"), respJSON.getDouble("PVP"), null,respJSON.getInt("IDART"));
                        }

                        lstBusArt.setNumColumns(1);
                        AdaptadorItemBusArt2 adaptador;
                        adaptador = new AdaptadorItemBusArt2(context, datosList);
                        lstBusArt.setAdapter(adaptador);

                    }else if (correcto.contentEquals("VACIA")){
                        // An empty server answer also clears the grid, so no earlier results stay
                        // visible.
                        app.Mensaje(context,"Aviso","no hay registros de ventas previas");
                        lstBusArt.setAdapter(null);
                    }

                        imgBusArt.setImageResource(R.drawable.ic_download);
                        imgBusArt.setBackgroundResource(R.color.conexok);

                }catch (Exception e) {
                        imgBusArt.setImageResource(R.drawable.ic_download);
                        imgBusArt.setBackgroundResource(R.color.conexerror);
                    app.Mensaje(context,"Error onPostExecute(WebBusArt)",e.getMessage());
                }
            }else {
                    imgBusArt.setImageResource(R.drawable.ic_download);
                    imgBusArt.setBackgroundResource(R.color.conexerror);
            }
            db.close();
            pDialog.dismiss();
        }
    }

    /**
     * With soloelegir true both buttons are disabled. With false each depends on its privilege
     * pair, as in onCreateView.
     */
    public void SoloElegir(boolean soloelegir){
        btnBusArt_inven.setEnabled(!soloelegir && app.getPrivilegios(23, 24).contentEquals("S"));
        btnBusArt_alta.setEnabled(!soloelegir && app.getPrivilegios(40, 41).contentEquals("S"));
    }

    /**
     * A delayed action: doInBackground waits Retardo ms on a pool thread, then onPostExecute runs
     * on the UI thread. QueHago 1 runs the search and 2 hides the keyboard.
     */
    private class RetardoHilo extends AsyncTask<String, String, Boolean> {
        public long Retardo=0;
        public int QueHago=0;

        @Override
        protected Boolean doInBackground(String... params) {
            try{
                // Waits only when a delay and an action are both set. An interruption ends the
                // wait early and is ignored.
                if (Retardo > 0 && QueHago > 0) {
                    synchronized (this) {
                        wait(Retardo);
                    }
                }
            }catch (Exception e){}
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            try{
                // Runs on the UI thread, as the views touched by BuscarArticulos and
                // ocultarTeclado require. Exceptions are swallowed.
                if(QueHago==1) BuscarArticulos();
                else if (QueHago==2) ocultarTeclado(false);
            }catch (Exception e){

            }
        }
    }

    /**
     * Switches between extra-tapa and normal lines. It updates the label and button text ("N" when
     * on; "E" or "F" when off, by subapp), then re-matches all results so the shown quantities
     * belong to the chosen kind of line.
     */
    public void setTapaextra(boolean activa){
        tapaextraactiva = activa;
        if (tapaextraactiva) {
            lblBusArt_codigo.setText("TAPAS EXTRA");
            btnBusArt_fil.setText("N");
        }else{
            lblBusArt_codigo.setText("");
            if (app.subapp==1) btnBusArt_fil.setText("E");
            else btnBusArt_fil.setText("F"); //Filtros
        }
        //refrescar cantidades del listado
        RefrescarListado(true);
    }

}
