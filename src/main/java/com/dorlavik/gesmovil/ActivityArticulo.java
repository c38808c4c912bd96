/*
 * Shows one article from the local SQLite database: its codes, description, photo, principal and
 * per-tariff prices, costs and the groups it belongs to. Buttons are wired or hidden according to
 * privilege values from MiAplicacion. IrArticuloLocal fills the labels and the group list from an
 * article code; onCreate, onActivityResult and WebArti's result handler each call it again after a
 * change. Server work (stock, photo upload, delete, adding and removing groups) goes through
 * WebConexion subclasses, which post JSON with the employee credentials and then update the local
 * tables and the imgArticulo status colour. Photos pass through one shared temporary JPEG in the
 * GesMovil folder on external storage.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityArticulo extends Activity {
    private MiAplicacion app;
    /**
     * Shared handle that several methods reopen and close. onCreate closes it before it returns,
     * so the new-group button and WebArti.onPostExecute each assign a fresh app.BaseDatos
     * connection to it before use.
     */
    private SQLiteDatabase db;

    private ScrollView scrArticulo;
    private ImageView imgArticulo;
    private ImageView imgArticulo_art;
    private TextView lblArticulo_nombre;
    private TextView lblArticulo_codigo;
    private TextView lblArticulo_codpro;
    private TextView lblArticulo_comen;
    private TextView lblArticulo_notas;
    private TextView lblArticulo_titpvp;
    private TextView lblArticulo_pvp;
    private TextView lblArticulo_costo;
    private TextView lblArticulo_pvpiva;
    private TextView lblArticulo_costoiva;
    private TextView lblArticulo_dto;
    private LinearLayout layArticulo_alva;
    private LinearLayout layArticulo_alm1;
    private LinearLayout layArticulo_alm2;

    private TextView lblArticulo_dtoe;
    private TextView lblArticulo_dto1;
    private TextView lblArticulo_dto2;
    private TextView lblArticulo_comi;

    private Button btnArticulo_stock;
    private Button btnArticulo_foto;
    private Button btnArticulo_galeria;
    private Button btnArticulo_docdigi;

    private LinearLayout layArticulo_tar1, layArticulo_tar2, layArticulo_tar3;
    /**
     * Parallel arrays with numtari entries each, one view per shown tariff, added to the three
     * tariff layouts in the same order. taris holds the num_tarifa of each, which is what
     * IrArticuloLocal passes to the price calculation.
     */
    private TextView[] tartit, tarpvp, tariva;
    private int[] taris;

    /**
     * Stays 0 when the tariff privilege does not allow tariffs or the tarifas table is empty; the
     * price loop in IrArticuloLocal then does nothing.
     */
    private int numtari;

    private Button btnEditar, btnBorrar, btnAlta, btnNewGrupo;

    /**
     * Photo shown in imgArticulo_art; null when the article has none. The viewer click handler
     * compresses this object, so it only works once a photo has been loaded or taken.
     */
    private Bitmap bitmap;

    private ListView lstGrupos;
    /**
     * Rebuilt by IrArticuloLocal on every load; the list click reads the tapped entry's text and
     * group id from it.
     */
    private ItemGrupo[] datosList;
    /**
     * Filled by the new-group button. Each entry is {root group id, deepest group id} for one path
     * down from a root group. gruposMarcados holds paths whose deepest group the article is
     * already linked to; gruposDisponibles holds the rest, in the same order as the dialog items.
     */
    private ArrayList<Integer[]> gruposMarcados, gruposDisponibles;
    /**
     * -1 means no article is loaded; onActivityResult closes the screen in that state, and the
     * value is sent as IDART in every request.
     */
    private Integer idart = -1;        // Id del articulo
    private String codart; // Codigo del articulo
    /**
     * The tapped position is kept in a field so the confirmation callback, which runs later, reads
     * the same datosList entry.
     */
    private int opcionDatosList;        // Opcion del Datoslist

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articulo);

        app = (MiAplicacion) getApplicationContext();
        // getEnHorizontal 0 locks the screen to portrait; any other value locks it to landscape.
        if (app.getEnHorizontal() == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        scrArticulo = (ScrollView) findViewById(R.id.ScrArticulo);

        imgArticulo = (ImageView) findViewById(R.id.ImgArticulo);
        imgArticulo_art = (ImageView) findViewById(R.id.ImgArticulo_art);
        lblArticulo_codigo = (TextView) findViewById(R.id.LblArticulo_codigo);
        lblArticulo_codpro = (TextView) findViewById(R.id.LblArticulo_codpro);
        lblArticulo_comen = (TextView) findViewById(R.id.LblArticulo_comen);
        lblArticulo_nombre = (TextView) findViewById(R.id.LblArticulo_nombre);
        lblArticulo_titpvp = (TextView) findViewById(R.id.LblArticulo_titpvp);
        lblArticulo_pvp = (TextView) findViewById(R.id.LblArticulo_pvp);
        lblArticulo_pvpiva = (TextView) findViewById(R.id.LblArticulo_pvpiva);
        lblArticulo_dto = (TextView) findViewById(R.id.LblArticulo_dto);
        lblArticulo_costo = (TextView) findViewById(R.id.LblArticulo_costo);

        lblArticulo_dtoe = (TextView) findViewById(R.id.LblArticulo_dtoe);
        lblArticulo_dto1 = (TextView) findViewById(R.id.LblArticulo_dto1);
        lblArticulo_dto2 = (TextView) findViewById(R.id.LblArticulo_dto2);
        lblArticulo_comi = (TextView) findViewById(R.id.LblArticulo_comi);

        lblArticulo_costoiva = (TextView) findViewById(R.id.LblArticulo_costoiva);
        btnArticulo_stock = (Button) findViewById(R.id.BtnArticulo_stock);
        btnArticulo_foto = (Button) findViewById(R.id.BtnArticulo_foto);
        btnArticulo_galeria = (Button) findViewById(R.id.BtnArticulo_galeria);
        btnArticulo_docdigi = (Button) findViewById(R.id.BtnArticulo_docdigi);
        lblArticulo_notas = (TextView) findViewById(R.id.LblArticulo_notas);
        layArticulo_alm1 = (LinearLayout) findViewById(R.id.LayArticulo_alm1);
        layArticulo_alm2 = (LinearLayout) findViewById(R.id.LayArticulo_alm2);
        layArticulo_tar1 = (LinearLayout) findViewById(R.id.LayArticulo_tar1);
        layArticulo_tar2 = (LinearLayout) findViewById(R.id.LayArticulo_tar2);
        layArticulo_tar3 = (LinearLayout) findViewById(R.id.LayArticulo_tar3);
        layArticulo_alva = (LinearLayout) findViewById(R.id.LayArticulo_alva);
        btnEditar = (Button) findViewById(R.id.BtnArticulo_editar);
        btnBorrar = (Button) findViewById(R.id.BtnArticulo_del);
        btnAlta = (Button) findViewById(R.id.BtnArticulo_alta);
        btnNewGrupo = (Button) findViewById(R.id.BtnArticulo_newgrupo);
        lstGrupos = (ListView) findViewById(R.id.LstArticulo_grupos);

        // This connection serves only the privilege and tariff setup below and is closed right
        // after, before the article is loaded.
        db = app.BaseDatos(this);
        // Only "S" from getPrivilegios(40, 41) wires the edit, add and delete buttons; any other
        // value hides those three and the new-group button. The same test guards group deletion in
        // the list click handler.
        try {
            // DESACTIVAMOS LOS BOTONES EN FUNCION DE LOS PRIVILEGIOS
            if (app.getPrivilegios(40, 41).contentEquals("S")) {
                // Botones: editar articulo
                btnEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClickEditar();
                    }
                });
                btnAlta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClickAlta();
                    }
                });
                btnBorrar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClickBorrar();
                    }
                });
            } else {
                btnEditar.setVisibility(View.GONE);
                btnBorrar.setVisibility(View.GONE);
                btnAlta.setVisibility(View.GONE);
                btnNewGrupo.setVisibility(View.GONE);
            }
            // Tarifas extra
            if ("T123456789".contains(app.getPrivilegios(19, 20))) {
                // Tariffs are shown only when the privilege value appears in "T123456789". "T"
                // shows every row of tarifas; a number n shows the first min(count, n). For
                // example, 5 tariffs with privilege "3" give numtari 3, and with "T" they give 5.
                Cursor c1 = db.rawQuery("select num_tarifa,descripcion from tarifas order by num_tarifa", null);
                if (c1.getCount() > 0) {
                    numtari = c1.getCount();
                    if (!app.getPrivilegios(19, 20).contentEquals("T"))
                        numtari = Math.min(c1.getCount(), Integer.valueOf(app.getPrivilegios(19, 20)));
                    taris = new int[numtari];
                    tartit = new TextView[numtari];
                    tarpvp = new TextView[numtari];
                    tariva = new TextView[numtari];
                    // lp1 aligns tariff titles to the left and lp2 aligns the amounts to the
                    // right; weight 1 lets them share the row width.
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp1.gravity = Gravity.LEFT;
                    lp1.weight = 1;
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.gravity = Gravity.RIGHT;
                    lp2.weight = 1;
                    for (int t = 0; t < numtari; t++) {
                        // Rows are read in num_tarifa order, so a cap keeps the lowest-numbered
                        // tariffs. Each pass adds one view to each of the three layouts, so a
                        // tariff's title, net amount and amount with IVA line up by index.
                        c1.moveToPosition(t);
                        taris[t] = c1.getInt(0);
                        tartit[t] = new TextView(this);
                        tartit[t].setTextColor(getResources().getColor(R.color.Campo));
                        tartit[t].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textonormal));
                        tartit[t].setText(c1.getString(1));
                        tartit[t].setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        tarpvp[t] = new TextView(this);
                        tarpvp[t].setTextColor(getResources().getColor(R.color.Campo));
                        tarpvp[t].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.textonormal));
                        tariva[t] = new TextView(this);
                        tariva[t].setTextColor(getResources().getColor(R.color.Campo));
                        tariva[t].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textonormal));
                        layArticulo_tar1.addView(tartit[t], lp1);
                        layArticulo_tar2.addView(tarpvp[t], lp2);
                        layArticulo_tar3.addView(tariva[t], lp2);
                    }
                } else numtari = 0;
                c1.close();
            } else numtari = 0;
        } catch (Exception ex) {
            // A failure here is only reported; setup continues and the article is still loaded
            // below.
            app.Mensaje(this, String.format("Error OnCreate"), ex.getMessage());
        }

        db.close();

        // Inicializamos
        Bundle parBundle = getIntent().getExtras();
        // CODART "-1" opens the add screen at once, leaving idart at -1. If that screen returns
        // without success, onActivityResult finishes this activity. Any other code loads that
        // article from the local database.
        String codart = parBundle.getString("CODART");
        if ("-1".equals(codart))
            ClickAlta();
        else
            IrArticulo(codart);

        // Botones documentacion digitalizada
        btnArticulo_docdigi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the digitised documents for this article: ID is idart, TITULO the shown
                // description and TIPOENLACE 0.
                Intent intent = new Intent(ActivityArticulo.this, ActivityBusDocDigi.class);
                intent.putExtra("ID", idart);
                intent.putExtra("TITULO", lblArticulo_nombre.getText().toString());
                intent.putExtra("TIPOENLACE",0);
                startActivity(intent);
            }
        });

        // Botones de stock
        btnArticulo_stock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Requests this article's stock from stock.php; WebStock.onPostExecute builds
                    // the per-warehouse dialog from the reply.
                    WebStock dato = new WebStock();
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("IDBD", app.idbd);
                    jsonParam.put("ORDEN", "STOCK");
                    jsonParam.put("EMPLEADO", app.getEmpleado());
                    jsonParam.put("PASSWORD", app.getPass());
                    jsonParam.put("IDART", idart);
                    dato.setDato(jsonParam);
                    dato.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/stock.php");
                } catch (Exception ex) {
                    app.Mensaje(ActivityArticulo.this, "error", ex.getMessage());
                }
            }
        });

        // Ver foto articulo
        imgArticulo_art.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Writes the in-memory photo back to the shared temporary JPEG at quality 100.
                    // It then opens the file through the FileProvider authority formed from the
                    // package name plus ".provider". With no photo loaded, bitmap is null and the
                    // resulting exception reaches the Throwable handler as a message.
                    File file2 = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");
                    //salvo la imagen en un jpg
                    OutputStream fOut2 = new FileOutputStream(file2);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut2);
                    fOut2.close();
                    Uri outputFileUri = FileProvider.getUriForFile(ActivityArticulo.this, getApplicationContext().getPackageName() + ".provider", file2);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(outputFileUri, "image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Throwable throwable) {
                    app.Mensaje(ActivityArticulo.this, "Error", throwable.getMessage());
                }
            }
        });

        imgArticulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.SelecRed(ActivityArticulo.this);
            }
        });

        // Botones foto y galeria
        btnArticulo_foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is told to write straight into the shared temporary JPEG. Request
                // code 1 makes onActivityResult read that same fixed path.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent, 1);//Hay que enviar un entero que identifica al intent a esa respuesta
            }
        });//boton foto

        btnArticulo_galeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2; the result carries a content URI that onActivityResult turns
                // into a file path.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);//Seleccionamos de la galeria
                startActivityForResult(intent, 2);//Hay que enviar un entero que identifica al intent a esa respuesta
            }
        });//boton galeria

        lstGrupos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int posicion, long i) {
                // Without the "S" privilege a tap does nothing, so groups cannot be removed.
                if (app.getPrivilegios(40, 41).contentEquals("S")) {
                    opcionDatosList = posicion;
                    try {
                        String opcionVector = datosList[opcionDatosList].getTexto();
                        final Dialogo dialogo = new Dialogo(ActivityArticulo.this);
                        dialogo.setTitulo("¿Desea borrar el grupo?");
                        dialogo.setMensaje(opcionVector.toString());
                        dialogo.setPositivo("Si", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Sends DEL_ARTI_GRUPO with the tapped entry's group id. The
                                    // local Articulos_grupos row is removed only after an SI
                                    // reply, in WebArti.onPostExecute.
                                    WebArti dato = new WebArti();
                                    JSONObject jsonParam = new JSONObject();
                                    dato.Orden = "DEL_ARTI_GRUPO";
                                    jsonParam.put("IDBD", app.idbd);
                                    jsonParam.put("ORDEN", dato.Orden);
                                    jsonParam.put("EMPLEADO", app.getEmpleado());
                                    jsonParam.put("PASSWORD", app.getPass());
                                    jsonParam.put("IDART", idart);
                                    jsonParam.put("IDGRUPO", datosList[opcionDatosList].getIdGrupo());
                                    dato.setDato(jsonParam);
                                    dato.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/articulo.php");
                                } catch (Exception ex) {
                                    app.Mensaje(ActivityArticulo.this, "error", ex.getMessage());
                                }
                                // The dialog closes whether the request started or threw.
                                dialogo.dismiss();
                            }
                        });
                        dialogo.setNegativo("No", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogo.dismiss();
                            }
                        });
                        dialogo.show();
                    } catch (Exception ex) {
                        app.Mensaje(ActivityArticulo.this, "error", ex.getMessage());
                    }
                }
            }
        });

        btnNewGrupo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Reopened because onCreate closed the shared handle. It is closed again once
                    // the dialog is shown; the item callback only sends a request and needs no
                    // database.
                    db = app.BaseDatos(ActivityArticulo.this);
                    // Each row is a path from a root group (id_padre null) down through children,
                    // at most four levels deep. Because the joins are LEFT JOINs, a root without
                    // children still gives one row, and a root with two children gives two rows.
                    Cursor c1 = db.rawQuery("SELECT g1.id_grupo,g1.grupo " +
                            "       ,g2.id_grupo,g2.grupo " +
                            "       ,g3.id_grupo,g3.grupo " +
                            "       ,g4.id_grupo,g4.grupo " +
                            "FROM Grupos_art G1 " +
                            "LEFT JOIN Grupos_art G2 ON (G2.id_padre=G1.id_grupo and g2.id_padre is not null) " +
                            "LEFT JOIN Grupos_art G3 ON (G3.id_padre=G2.id_grupo and g3.id_padre is not null) " +
                            "LEFT JOIN Grupos_art G4 ON (G4.id_padre=G3.id_grupo and g4.id_padre is not null) " +
                            "WHERE g1.id_padre is null", null);
                    if (c1.getCount() > 0) {
                        String[] areas = null;
                        ArrayList<String> D_Areas = new ArrayList<>();
                        // Grupos de la familia del articulo
                        gruposDisponibles = new ArrayList<>();
                        gruposMarcados = new ArrayList<>();
                        for (int x = 0; x < c1.getCount(); x++) {
                            if (c1.moveToPosition(x)) {
                                String secc = new String(c1.getString(1));
                                // For the path A(1) > B(5) > C(9), secc becomes "A | B | C" and
                                // sec becomes {1, 9}; a root 1 alone gives {1, 1}. Each deeper
                                // non-null level overwrites sec[1], so it ends at the deepest
                                // group of the path.
                                Integer[] sec = new Integer[]{c1.getInt(0), c1.getInt(0)};
                                if (c1.getType(2) != Cursor.FIELD_TYPE_NULL) {
                                    secc += " | " + c1.getString(3);
                                    sec[1] = c1.getInt(2);
                                }
                                if (c1.getType(4) != Cursor.FIELD_TYPE_NULL) {
                                    secc += " | " + c1.getString(5);
                                    sec[1] = c1.getInt(4);
                                }
                                if (c1.getType(6) != Cursor.FIELD_TYPE_NULL) {
                                    secc += " | " + c1.getString(7);
                                    sec[1] = c1.getInt(6);
                                }
                                // Comprobar si el articulo ya pertenece al grupo
                                String[] args = new String[]{sec[1].toString(), idart.toString()};
                                Cursor cursor = db.rawQuery("SELECT id_grupo FROM Articulos_grupos WHERE id_grupo=? and id_articulo=?", args);
                                if (cursor.moveToFirst())
                                    gruposMarcados.add(sec);
                                else {
                                    gruposDisponibles.add(sec);
                                    D_Areas.add(secc);
                                }
                            }
                        }
                        areas = new String[D_Areas.size()];
                        for (int x = 0; x < D_Areas.size(); x++) {
                            areas[x] = D_Areas.get(x);
                        }
                        // The title comes from the dialog_tit layout so it uses that layout's
                        // styling instead of the default title.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityArticulo.this);
                        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_tit, null);
                        TextView titulo = (TextView) view.findViewById(R.id.DialogTit);
                        titulo.setText("Elija el grupo al que pertenece");
                        builder.setCustomTitle(view);

                        // The chosen position indexes gruposDisponibles directly, which relies on
                        // the alignment kept while building D_Areas.
                        builder.setItems(areas, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int posicion) {
                                try {
                                    WebArti dato = new WebArti();
                                    JSONObject jsonParam = new JSONObject();
                                    dato.Orden = "INS_ARTI_GRUPO";
                                    jsonParam.put("IDBD", app.idbd);
                                    jsonParam.put("ORDEN", dato.Orden);
                                    jsonParam.put("EMPLEADO", app.getEmpleado());
                                    jsonParam.put("PASSWORD", app.getPass());
                                    // If a marked path shares the chosen path's root group, its
                                    // deepest group is sent as DELIDGRUPO; otherwise -1 is sent.
                                    // For example, marked {1, 9} and chosen {1, 12} send
                                    // DELIDGRUPO 9 and IDGRUPO 12. With several marked paths under
                                    // one root, the last match wins. WebArti then deletes the
                                    // DELGRUPO link locally and inserts INSGRUPO.
                                    boolean IDGrupo = false;
                                    for (int x = 0; x < gruposMarcados.size(); x++)
                                        if (gruposMarcados.get(x)[0].equals(gruposDisponibles.get(posicion)[0])) {
                                            jsonParam.put("DELIDGRUPO", gruposMarcados.get(x)[1]);
                                            IDGrupo = true;
                                        }
                                    if (!IDGrupo)
                                        jsonParam.put("DELIDGRUPO", -1);
                                    jsonParam.put("IDGRUPO", gruposDisponibles.get(posicion)[1]);
                                    jsonParam.put("IDART", idart);
                                    dato.setDato(jsonParam);
                                    dato.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/articulo.php");
                                } catch (Exception ex) {
                                    app.Mensaje(ActivityArticulo.this, "error", ex.getMessage());
                                }
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
                    db.close();
                } catch (Exception ex) {
                    app.Mensaje(ActivityArticulo.this, "Error alta grupo", ex.getMessage());
                }
            }
        });

    }//onCreate

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            GuardoFoto(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");
        }
        // The picked URI is queried for the MediaStore DATA column to get a file path, which
        // GuardoFoto decodes from disk.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri targetUri = data.getData();
                String[] filePath = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(targetUri, filePath, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                cursor.close();
                GuardoFoto(imagePath);
            }
        }
        // Only a successful return from ActivityArtimod reloads the article, using the CODART it
        // sends back. Every other result falls to the else branch, including successful photo
        // results, and that branch closes the screen when no article is loaded.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            Bundle parBundle = data.getExtras();
            String codart = parBundle.getString("CODART");
            IrArticuloLocal(codart);
        } else {
            if (idart == -1) finish();
        }
    }//onActivityResult

    /**
     * Opens ActivityArtimod with ACCION "ALTA" under request code 3, passing the current idart as
     * ID (-1 when nothing is loaded).
     */
    private void ClickAlta() {
        try {
            Intent intent = new Intent(ActivityArticulo.this, ActivityArtimod.class);
            intent.putExtra("ID", idart);
            intent.putExtra("ACCION", "ALTA");
            startActivityForResult(intent, 3);//Hay que enviar un entero que identifica al intent a esa respuesta
        } catch (Exception ex) {
            app.Mensaje(ActivityArticulo.this, "error", ex.getMessage());
        }
    }

    /**
     * Asks for confirmation showing the article name. On "Si" it sends BORRARART; once the server
     * replies, WebArti either deletes the local row or flags it as deleted.
     */
    private void ClickBorrar() {
        final Dialogo dialogo = new Dialogo(this);
        dialogo.setTitulo("¿Desea borrar el articulo?");
        dialogo.setMensaje(lblArticulo_nombre.getText().toString());
        dialogo.setPositivo("Si", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebArti dato = new WebArti();
                    JSONObject jsonParam = new JSONObject();
                    dato.Orden = "BORRARART";
                    jsonParam.put("IDBD", app.idbd);
                    jsonParam.put("ORDEN", dato.Orden);
                    jsonParam.put("EMPLEADO", app.getEmpleado());
                    jsonParam.put("PASSWORD", app.getPass());
                    jsonParam.put("IDART", idart);
                    dato.setDato(jsonParam);
                    dato.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/articulo.php");
                } catch (Exception ex) {
                    app.Mensaje(ActivityArticulo.this, "error", ex.getMessage());
                }
                dialogo.dismiss();
            }
        });
        dialogo.setNegativo("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogo.dismiss();
            }
        });
        dialogo.show();
    }//ClickBorrar

    /**
     * Same screen and request code as ClickAlta, but with ACCION "MODI", so onActivityResult
     * reloads the edited article the same way.
     */
    private void ClickEditar() {
        Intent intent = new Intent(ActivityArticulo.this, ActivityArtimod.class);
        intent.putExtra("ID", idart);
        intent.putExtra("ACCION", "MODI");
        startActivityForResult(intent, 3);//Hay que enviar un entero que identifica al intent a esa respuesta
    }//Click Editar

    /**
     * Decodes a file with a subsampling factor so the bitmap is roughly no larger than reqWidth by
     * reqHeight, instead of loading the full image into memory.
     */
    public static Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first pass only fills outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // Calculate inSampleSize
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The height ratio is tried first, and the width ratio replaces it when the width is still
        // too large. Example: a 4000x3000 image with a 300x300 target gives round(3000/300)=10;
        // 4000/10=400 is still over 300, so the factor becomes round(4000/300)=13. An image
        // already within bounds keeps 1.
        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }//decodeSampledBitmapFromFile

    /**
     * Scales the picture at imagePath, shows it, stores it Base64-encoded in the articulos.foto
     * column of the current article, and uploads the same text with WebFoto. The camera path is
     * also the output path, so the source file is overwritten.
     */
    private void GuardoFoto(String imagePath) {
        SQLiteDatabase database = app.BaseDatos(ActivityArticulo.this);
        try {
            final int REQUIRED_SIZE = 300;
            // Both limits are 300, so the larger side ends up near 300 pixels.
            bitmap = decodeSampledBitmapFromFile(imagePath, REQUIRED_SIZE, REQUIRED_SIZE);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");
            FileOutputStream fOut = new FileOutputStream(file);
            // The scaled bitmap is written as a quality-90 JPEG over the temporary file; those
            // bytes are what gets stored and sent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.close();

            // Decoding the file again makes the shown bitmap match the stored JPEG, including its
            // compression.
            bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");
            imgArticulo_art.setImageBitmap(bitmap);

            FileInputStream fIn = new FileInputStream(file);
            // The buffer is sized from the file length, so the whole JPEG is expected in one read.
            byte[] imagen = new byte[(int) file.length()];
            fIn.read(imagen, 0, imagen.length);
            // Base64.encode returns bytes, so foto holds Base64 text as a blob; IrArticuloLocal
            // decodes it with Base64.decode before BitmapFactory.
            database.execSQL("update articulos set foto=? where id_articulo=?", new Object[]{Base64.encode(imagen, Base64.DEFAULT), idart});
            // Leemos la foto codificada para enviarla al servidor
            Cursor c1 = database.rawQuery("select cast(foto as text) from articulos where id_articulo=" + idart, null);
            c1.moveToFirst();

            WebFoto dato = new WebFoto();
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("IDBD", app.idbd);
            jsonParam.put("ORDEN", "FOTO");
            jsonParam.put("EMPLEADO", app.getEmpleado());
            jsonParam.put("PASSWORD", app.getPass());
            jsonParam.put("IDART", idart);
            jsonParam.put("FOTO", c1.getString(0));
            dato.setDato(jsonParam);
            dato.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/articulo.php");
        } catch (Exception ex) {
            app.Mensaje(this, "error", ex.getMessage());
        }
    }//GuardoFoto

    //WebFoto
    private class WebFoto extends WebConexion {
        /**
         * The spinner is non-cancelable; onPreExecute shows it and onPostExecute always dismisses
         * it.
         */
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            imgArticulo.setImageResource(R.drawable.ic_download);
            imgArticulo.setBackgroundResource(R.color.conexing);
            pDialog = new ProgressDialog(ActivityArticulo.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            pDialog.setMessage("Enviando foto al servidor ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... result) {
            // Progress updates carry error text from the background step, shown as a message.
            app.Mensaje(ActivityArticulo.this, "Error doInBackground (Articulo.WebFoto)", result[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            SQLiteDatabase db = app.BaseDatos(ActivityArticulo.this);
            boolean hecho = false;
            // Only an "SI" reply sets hecho. A false result, "0", "NO" or any other value leaves
            // it false, which sets fotomodi=1 below. The reply is read from the inherited correcto
            // and respJSON fields.
            if (result == true)
                try {
                    if (correcto.contentEquals("0")) {// No responde
                        hecho = false;
                    } else if (correcto.contentEquals("NO")) {// Error
                        app.Mensaje(ActivityArticulo.this, "Error onPostExe(Articulo.WebFoto)", respJSON.getString("MOTIVO"));
                        hecho = false;
                    } else if (correcto.contentEquals("SI")) {// Ejecucion correcta
                        hecho = true;
                        app.Mensaje(ActivityArticulo.this, "Foto enviada", respJSON.getString("MOTIVO"));
                    }
                } catch (Exception ex) {
                    app.Mensaje(ActivityArticulo.this, "Error onPostExecute(Articulo.WebFoto)", ex.getMessage());
                }
            if (!hecho) // No ha terminado bien, se marca la foto como pendiente
                db.execSQL("update articulos set fotomodi=1 where id_articulo=" + idart.toString());
            db.close();
            pDialog.dismiss();

            if (hecho) {
                imgArticulo.setImageResource(R.drawable.ic_download);
                imgArticulo.setBackgroundResource(R.color.conexok);
            } else {
                imgArticulo.setImageResource(R.drawable.ic_download);
                imgArticulo.setBackgroundResource(R.color.conexerror);
            }

        }
    }

    //Web Borrar
    private class WebArti extends WebConexion {
        /**
         * One class handles three orders. Orden must be set before executeOnExecutor because
         * onPreExecute chooses the spinner text from it.
         */
        private ProgressDialog pDialog;
        public String Orden;

        @Override
        protected void onPreExecute() {
            imgArticulo.setImageResource(R.drawable.ic_download);
            imgArticulo.setBackgroundResource(R.color.conexing);
            pDialog = new ProgressDialog(ActivityArticulo.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (Orden.contentEquals("BORRARART"))
                pDialog.setMessage("Borrando articulo ...");
            else if (Orden.contentEquals("DEL_ARTI_GRUPO"))
                pDialog.setMessage("Borrando grupo ...");
            else if (Orden.contentEquals("INS_ARTI_GRUPO"))
                pDialog.setMessage("Agregando grupo ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... result) {
            app.Mensaje(ActivityArticulo.this, "Error doInBackground (Articulo.WebBorrar)", result[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean hecho = false;
            // Reassigns the shared db field; the group branches below assign and close it again,
            // and it is closed once more after the reply is handled.
            db = app.BaseDatos(ActivityArticulo.this);
            if (result == true)
                try {
                    // "0" and "VACIO" both report that the server gave no answer and leave hecho
                    // false.
                    if (correcto.contentEquals("0")) {// No responde
                        app.Mensaje(ActivityArticulo.this, "AVISO", "No hay respuesta del sevidor");
                        hecho = false;
                    } else if (correcto.contentEquals("VACIO")) {// No responde
                        app.Mensaje(ActivityArticulo.this, "AVISO", "No hay respuesta del sevidor");
                        hecho = false;
                    } else if (correcto.contentEquals("NO")) {
                        hecho = true;
                        app.Mensaje(ActivityArticulo.this, "Servidor responde NO", respJSON.getString("MOTIVO"));
                    } else if (correcto.contentEquals("SI")) {
                        hecho = true;
                        if (Orden.contentEquals("BORRARART")) {
                            // TOTAL "SI" removes the local row; any other value keeps the row with
                            // borrado=1.
                            if (respJSON.getString("TOTAL").contentEquals("SI")) {
                                db.execSQL("delete from Articulos where id_articulo=" + idart.toString());
                            } else {
                                db.execSQL("update Articulos set borrado=1 where id_articulo=" + idart.toString());
                            }
                        } else if (Orden.contentEquals("DEL_ARTI_GRUPO")) {
                            db = app.BaseDatos(ActivityArticulo.this);
                            // The article and group ids come from the server's reply, not from
                            // local fields.
                            Object[] argBoxs = new Object[]{
                                    respJSON.getString("IDART"),
                                    respJSON.getString("IDGRUPO")};
                            db.execSQL("DELETE FROM Articulos_grupos WHERE id_articulo=? and id_grupo=?", argBoxs);
                            db.close();
                        } else if (Orden.contentEquals("INS_ARTI_GRUPO")) {
                            Long tiempoi = System.currentTimeMillis();
                            try {
                                db = app.BaseDatos(ActivityArticulo.this);
                                // The old link (DELGRUPO) is deleted before the new one (INSGRUPO)
                                // is inserted, so choosing a path under a root that already has
                                // one replaces it locally. Both ids come from the reply.
                                Object[] argBoxs = new Object[]{
                                        idart,
                                        respJSON.getInt("DELGRUPO")};
                                db.execSQL("DELETE FROM Articulos_grupos WHERE id_articulo=? and id_grupo=?", argBoxs);
                                argBoxs = new Object[]{
                                        idart,
                                        respJSON.getInt("INSGRUPO")};
                                db.execSQL("INSERT INTO Articulos_grupos (id_articulo,id_grupo) VALUES (?,?)", argBoxs);
                                db.close();
                            } catch (Exception ex) {
                                app.Mensaje(ActivityArticulo.this, "Error alta grupo", ex.getMessage());
                            }
                        }
                    } else {
                        hecho = false;
                    }
                } catch (Exception ex) {
                    app.Mensaje(ActivityArticulo.this, "Error onPostExecute(Articulo.WebBorrar)", ex.getMessage());
                }
            db.close();
            pDialog.dismiss();
            // After a delete, RESULT_OK is returned and the screen closes. Group changes instead
            // reload the article from the local tables so the list shows the new links.
            if (hecho) {
                imgArticulo.setImageResource(R.drawable.ic_download);
                imgArticulo.setBackgroundResource(R.color.conexok);
                if (Orden.contentEquals("BORRARART")) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else
                    IrArticuloLocal(codart);
            } else {
                imgArticulo.setImageResource(R.drawable.ic_download);
                imgArticulo.setBackgroundResource(R.color.conexerror);
            }
        }
    }

    //Web Stock
    private class WebStock extends WebConexion {
        /**
         * Requests stock for idart and shows the reply in a DiagStock dialog; an empty reply array
         * shows nothing.
         */
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            imgArticulo.setImageResource(R.drawable.ic_download);
            imgArticulo.setBackgroundResource(R.color.conexing);
            pDialog = new ProgressDialog(ActivityArticulo.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo Stock al servidor ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... result) {
            app.Mensaje(ActivityArticulo.this, "Error doInBackground (Articulo.WebStock)", result[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            SQLiteDatabase db = app.BaseDatos(ActivityArticulo.this);
            if (result == true)
                try {
                    if (correcto.contentEquals("0")) {// No responde
                    } else if (correcto.contentEquals("NO")) {
                        app.Mensaje(ActivityArticulo.this, "Error onPostExe(Articulo.WebStock)", respJSON.getString("MOTIVO"));
                    } else if (correcto.contentEquals("SI")) {
                        if (respuesta.length() > 0) {
                            final DiagStock dialogo = new DiagStock(ActivityArticulo.this);
                            // The array has one extra slot: index 0 holds the totals and warehouse
                            // i of the reply goes to index i+1.
                            dialogo.datosList = new ItemStock[respuesta.length() + 1];
                            double sumsto = 0, sumdis = 0;
                            for (int i = 0; i < respuesta.length(); i++) {
                                respJSON = respuesta.getJSONObject(i);
                                // Totals add every warehouse's STOCK and DISPONIBLE; for example,
                                // warehouses with 5 and 3 in stock give 8 in the "SUMA ALMACENES"
                                // row.
                                sumsto += respJSON.getDouble("STOCK");
                                sumdis += respJSON.getDouble("DISPONIBLE");
                                dialogo.datosList[i + 1] = new ItemStock();
                                dialogo.datosList[i + 1].almac = respJSON.getString("COD") + "-" + respJSON.getString("NOMBRE");
                                dialogo.datosList[i + 1].sto = respJSON.getDouble("STOCK");
                                dialogo.datosList[i + 1].dispo = respJSON.getDouble("DISPONIBLE");

                            }
                            dialogo.datosList[0] = new ItemStock();
                            dialogo.datosList[0].almac = "SUMA ALMACENES";
                            dialogo.datosList[0].sto = sumsto;
                            dialogo.datosList[0].dispo = sumdis;
                            dialogo.setPositivo(new View.OnClickListener() {//close
                                @Override
                                public void onClick(View v) {
                                    dialogo.dismiss();
                                }
                            });
                            dialogo.show();

                        }
                    }
                } catch (Exception ex) {
                    app.Mensaje(ActivityArticulo.this, "Error onPostExecute(Articulo.WebStock)", ex.getMessage());
                }
            db.close();
            pDialog.dismiss();
            imgArticulo.setImageResource(R.drawable.ic_download);
            imgArticulo.setBackgroundResource(R.color.conexerror);
        }
    }

    /**
     * Stored in each row view's tag so a recycled row reuses its TextView without another
     * findViewById.
     */
    static class ViewHolder {
        TextView Texto;
    }//ViewHolder

    /**
     * Binds ItemGrupo entries to item_grupo rows, showing each entry's getTexto path.
     */
    class AdaptadorItemGrupo extends ArrayAdapter<ItemGrupo> {
        private ItemGrupo[] vItemGrupo;

        public AdaptadorItemGrupo(Context context, ItemGrupo[] objetos) {
            super(context, R.layout.item_grupo, objetos);
            this.vItemGrupo = objetos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null convertView means a new row is inflated and tagged; otherwise the tag from an
            // earlier inflation is reused.
            View item = convertView;
            ViewHolder holder;
            try {
                if (item == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_grupo, null);

                    holder = new ViewHolder();
                    holder.Texto = (TextView) item.findViewById(R.id.LblItemGrupo);
                    item.setTag(holder);
                } else {
                    holder = (ViewHolder) item.getTag();
                }
                holder.Texto.setText(vItemGrupo[position].getTexto());
            } catch (Exception ex) {
                // A failing row is reported with its position and still returned, so the list
                // keeps drawing.
                app.Mensaje(ActivityArticulo.this, String.format("Error:%s", position), ex.getMessage());
            }
            return (item);
        }
    }

    /**
     * Whatever getOnline returns, the indicator is set to conexerror and the article is loaded
     * from the local database; if anything throws, the local load is attempted again.
     */
    private void IrArticulo(String codart) {
        this.codart = codart;
        // Cargamos los datos del articulo desde la base local
        try {
            if (app.getOnline() == 1) {
                imgArticulo.setImageResource(R.drawable.ic_download);
                imgArticulo.setBackgroundResource(R.color.conexerror);
                IrArticuloLocal(this.codart);
            } else {
                imgArticulo.setImageResource(R.drawable.ic_download);
                imgArticulo.setBackgroundResource(R.color.conexerror);
                IrArticuloLocal(this.codart);
            }
        } catch (Exception ex) {
            app.Mensaje(this, "IrArticulo", ex.getMessage());
            IrArticuloLocal(this.codart);
        }
    }//IrArticulo

    /**
     * Loads the article whose codigo matches. It fills the labels, the photo, the tariff prices
     * and the group list, and sets idart, which every request and the group queries use. When no
     * row matches, the main labels are cleared and idart goes back to -1.
     */
    private void IrArticuloLocal(String codart) {
        this.codart = codart;
        SQLiteDatabase dblocal;
        dblocal = app.BaseDatos(ActivityArticulo.this);
        try {
            // Column indexes used below: 4 pvp, 5 iva, 7 id_articulo, 8 costo, 9 costobruto, 10 to
            // 13 the discount and commission fields.
            Cursor c1 = dblocal.rawQuery("SELECT descripcion,codfab,comentario,foto,pvp,iva,notas,id_articulo,costo,costobruto,desc_euro,dto1,dto2,comision from articulos where codigo = ?", new String[]{this.codart});
            // MiCursor wraps c1 so the description can be read by column name.
            MiCursor curs = new MiCursor(c1);
            if (c1.moveToFirst()) {
                idart = c1.getInt(7);
                lblArticulo_codigo.setText(this.codart);
                lblArticulo_codpro.setText(c1.getString(1));
                lblArticulo_comen.setText(c1.getString(2));
                lblArticulo_nombre.setText(curs.getString("descripcion"));
                // The foto column holds the picture as Base64 text stored by GuardoFoto, so it is
                // decoded before BitmapFactory; an article without a picture shows no image.
                if (c1.isNull(3)) {
                    bitmap = null;
                } else {
                    byte[] imagen = Base64.decode(c1.getBlob(3), Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
                }
                imgArticulo_art.setImageBitmap(bitmap);
                lblArticulo_titpvp.setText("PVP Principal");
                // The decimal count comes from the app settings. With 2 decimals, a pvp of 1234.5
                // shows as 1,234.50 (grouping follows the default locale). The amount with IVA
                // multiplies by 1 + iva/100, so pvp 100 at 21 shows 121.00.
                lblArticulo_pvp.setText(String.format("%,." + app.getDecart(false).toString() + "f", c1.getDouble(4)));
                lblArticulo_pvpiva.setText(String.format("%,." + app.getDecartiva().toString() + "f", c1.getDouble(4) * (1 + c1.getDouble(5) / 100)));
                lblArticulo_notas.setText(c1.getString(6));
                // Only when CliAlvarez is set is the extra block shown and filled with the euro
                // discount, the two percentage discounts and the commission.
                if (app.CliAlvarez) {
                    layArticulo_alva.setVisibility(View.VISIBLE);
                    lblArticulo_dtoe.setText(String.format("%,." + app.getDecart(false).toString() + "f", c1.getDouble(10)));
                    lblArticulo_dto1.setText(String.format("%." + app.getDecpor().toString() + "f", c1.getDouble(11)));
                    lblArticulo_dto2.setText(String.format("%." + app.getDecpor().toString() + "f", c1.getDouble(12)));
                    lblArticulo_comi.setText(String.format("%." + app.getDecpor().toString() + "f", c1.getDouble(13)));
                }
                // One SaTarifa is reused: each TarifaObtenerPrecio call fills it, and its neto is
                // read before the next tariff overwrites it.
                MiAplicacion.SaTarifa tarifa = new MiAplicacion.SaTarifa();
                for (int t = 0; t < numtari; t++) {
                    app.TarifaObtenerPrecio(this,
                            taris[t],
                            c1.getInt(7),   // Id del Articulo
                            null,
                            1.0,
                            c1.getDouble(4),    // PVP Articulo
                            c1.getDouble(8),    // Costo
                            c1.getDouble(9),    // Costo bruto
                            c1.getDouble(5),    // IVA
                            tarifa);
                    tarpvp[t].setText(String.format("%,." + app.getDecart(false).toString() + "f", tarifa.neto));
                    tariva[t].setText(String.format("%,." + app.getDecart(false).toString() + "f", tarifa.neto * (1 + c1.getDouble(5) / 100)));
                }
                // Only privilege "S" at getPrivilegios(3, 4) shows cost figures. The margin is
                // 100*(1 - costo/pvp), so cost 60 on pvp 100 shows 40. A pvp of 0 makes the double
                // division infinite or NaN rather than throwing.
                if (app.getPrivilegios(3, 4).contentEquals("S")) {
                    lblArticulo_dto.setText(String.format("%." + app.getDecpor().toString() + "f", 100 * (1 - c1.getDouble(8) / c1.getDouble(4))));
                    lblArticulo_costo.setText(String.format("%,." + app.getDecart(false).toString() + "f", c1.getDouble(8)));
                    lblArticulo_costoiva.setText(String.format("%,." + app.getDecartiva().toString() + "f", c1.getDouble(8) * (1 + c1.getDouble(5) / 100)));
                } else {
                    lblArticulo_dto.setText("");
                    lblArticulo_costo.setText("");
                    lblArticulo_costoiva.setText("");
                }
                c1.close();
            } else {
                // With no matching code, idart -1 makes the group query below find the article's
                // links by -1.
                idart = -1;
                lblArticulo_codigo.setText("");
                lblArticulo_codpro.setText("");
                lblArticulo_comen.setText("");
                lblArticulo_nombre.setText("");
                lblArticulo_titpvp.setText("");
                lblArticulo_pvp.setText("");
                lblArticulo_pvpiva.setText("");
                lblArticulo_notas.setText("");
                lblArticulo_dto.setText("");
                lblArticulo_costo.setText("");
                lblArticulo_costoiva.setText("");
                imgArticulo_art.setImageBitmap(null);
            }
            c1.close();
            // Grupos
            Cursor c2 = dblocal.rawQuery("SELECT EG.id_grupo,G4.grupo,G3.grupo,g2.grupo,g1.grupo " +
                    "FROM Articulos_grupos EG " +
                    "JOIN Grupos_art G1 ON (G1.id_grupo=EG.id_grupo) " +
                    "LEFT JOIN Grupos_art G2 ON (G2.id_grupo=G1.id_padre and g1.id_padre is not null) " +
                    "LEFT JOIN Grupos_art G3 ON (G3.id_grupo=G2.id_padre and g2.id_padre is not null) " +
                    "LEFT JOIN Grupos_art G4 ON (G4.id_grupo=G3.id_padre and g3.id_padre is not null) " +
                    "WHERE EG.id_articulo=" + idart + " " +
                    "ORDER BY g4.grupo,g3.grupo,g2.grupo, g1.grupo", null);
            // The joins climb from the article's group (G1) through its parents, so columns 1 to 4
            // run from the highest ancestor down to the group itself, with null where a level is
            // missing.
            if (c2.getCount() > 0) {
                datosList = new ItemGrupo[c2.getCount()];
                for (int i = 0; i < c2.getCount(); i++) {
                    if (c2.moveToPosition(i)) {
                        // The path is built from the group upwards by prepending each non-null
                        // ancestor. For example, group C with parent B and grandparent A becomes
                        // "A | B | C".
                        String secc = c2.getString(4);
                        if (c2.getType(3) != Cursor.FIELD_TYPE_NULL)
                            secc = c2.getString(3) + " | " + secc;
                        if (c2.getType(2) != Cursor.FIELD_TYPE_NULL)
                            secc = c2.getString(2) + " | " + secc;
                        if (c2.getType(1) != Cursor.FIELD_TYPE_NULL)
                            secc = c2.getString(1) + " | " + secc;
                        // Column 0 is the linked group id, which the list click later sends as
                        // IDGRUPO to remove the link.
                        datosList[i] = new ItemGrupo(false, idart, c2.getInt(0), secc);
                    }
                }
                AdaptadorItemGrupo lista = new AdaptadorItemGrupo(this, datosList);
                // Each load replaces the adapter; with no links the adapter is set to null, which
                // clears the list.
                lstGrupos.setAdapter(lista);
            } else
                lstGrupos.setAdapter(null);
            dblocal.close();
        } catch (Exception ex) {
            // On any failure the message is shown and the connection is still closed.
            app.Mensaje(ActivityArticulo.this, "IrArticuloLocal", ex.getMessage());
            dblocal.close();
        }
    }//IrArticuloLocal
}
