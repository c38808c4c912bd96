/*
 * Searches clients and lets the user either open a client's record or hand the chosen client back
 * to the screen that started this one. Pressing search clears the list and then takes one of two
 * routes. With the application online, WebBusCli posts the filter to cliente.php and fills
 * datosList from the JSON reply. Offline, or when the reply fails or reports no data, CargaLocal
 * queries the local Clientes table instead. Several pieces of state steer both routes: filtrocod
 * (match on code or on text), the group filter held by the application and chosen in the group
 * dialog, and fromDoc, which decides whether a tapped row returns a result or opens
 * ActivityCliente. Before a tap goes through, the client's debt and dated warning are read from
 * the database and shown.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Screen that looks up clients, works with or without a connection, and also serves as a picker
 * for document screens.
 */
public class ActivityBusCli extends Activity {

    // Controles
    private TextView lblBusCli_tit;
    /**
     * Shows the number of loaded rows as " R:n" after each successful load; it is blanked at the
     * start of every search.
     */
    private TextView lblBusCli_cont;
    private Button btnBusCli_alta;
    private Button btnBusCli_buscar;
    private Button btnBusCli_grupo;
    private ImageView imgBusCli;
    private ImageView imgBusCliDel;
    /**
     * Its text is the search filter for both the web request and the local query; its keyboard
     * type changes when filtrocod is toggled.
     */
    private EditText etxtBusCli_filtro;
    private ListView lstBusCli;
    // Filtro por código
    private TextView lblBusCli_codigo;
    /**
     * Toggles filtrocod and relabels lblBusCli_codigo to match.
     */
    private Button btnBusCli_fil;

    // Adaptador
    private ItemBusCli[] datosList;
    /**
     * Stays 0 unless the FROMDOC extra is present; any positive value puts the screen in picker
     * mode, where a tap returns the client instead of opening it.
     */
    private Integer fromDoc = 0;
    private MiAplicacion app;
    // Filtro por codigo True
    private boolean filtrocod = false;
    // Grupo Seleccionado
    private Integer opciongrupo;
    private ArrayList<Integer> gruposDisponibles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_bus_cli);

        // Instanciar mi aplicación
        app = (MiAplicacion) getApplicationContext();

        // Orientación de la pantalla
        if (app.getEnHorizontal() == 0) {
            // Orientation is fixed from the application setting: 0 means portrait, and any other
            // value means landscape.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Boton ALTA
        btnBusCli_alta = (Button) findViewById(R.id.BtnBusCli_alta);
        // Botón buscar
        btnBusCli_buscar = (Button) findViewById(R.id.BtnBusCli_buscar);
        // Botón grupos
        btnBusCli_grupo = (Button) findViewById(R.id.BtnBusCli_grupo);
        // Botón red
        imgBusCli = (ImageView) findViewById(R.id.ImgBusCLi);
        // Botón de borrar filtro
        imgBusCliDel = (ImageView) findViewById(R.id.ImgBusCli_del);
        // Lista
        lstBusCli = (ListView) findViewById(R.id.LstBusCli);
        // Filtro
        etxtBusCli_filtro = (EditText) findViewById(R.id.EtxtBusCli_filtro);
        // Filtro por código o descripción
        lblBusCli_codigo = (TextView) findViewById(R.id.LblBusCli_codigo);
        btnBusCli_fil = (Button) findViewById(R.id.BtnBusCli_fil);
        // Contador
        lblBusCli_cont = (TextView) findViewById(R.id.LblBusCli_cont);
        // Título
        lblBusCli_tit = (TextView) findViewById(R.id.LblBusCli_tit);


        // A failure while reading the extras is reported in a message and does not stop the
        // listeners below from being attached.
        try {
            // Comprobar si vengo de la pantalla de documento para elegir cliente
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("FROMDOC")) {
                    // The caller's FROMDOC value is kept in fromDoc and later decides how
                    // EnviarCli behaves.
                    fromDoc = getIntent().getExtras().getInt("FROMDOC");
                    // Cambiar Título
                    lblBusCli_tit.setText("Elegir Cliente");
                }
            }
            // Si he llegado aquí desde el documento, preparar al retorno
            if (fromDoc == 2) {
                // This sets the result the caller receives if the user leaves without choosing: 1
                // when fromDoc is 2, otherwise 0. EnviarCli replaces it with RESULT_OK once a
                // client is picked.
                setResult(1);
            } else {
                setResult(0);
            }

            app.getOnline();
        } catch (Exception ex) {
            // Any exception here is only shown to the user; the activity carries on with fromDoc
            // as far as it was set.
            app.Mensaje(this, "Error onCreate", ex.getMessage());
        }

        // A code of -1 opens ActivityCliente to create a client. Request code 1 makes
        // onActivityResult put the new name in the filter and search again.
        btnBusCli_alta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Llamar a ficha
                Intent intent = new Intent(ActivityBusCli.this, ActivityCliente.class);
                // Código a -1 (Alta)
                intent.putExtra("CODCLI", -1);
                startActivityForResult(intent, 1);
            }

        });

        // Filtro por Código o descripción
        btnBusCli_fil.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each press flips between matching on the exact code and matching on text, so the
                // next search uses the other mode.
                filtrocod = !filtrocod;
                if (filtrocod) {
                    // Code mode compares the filter with codcli for equality, so the numeric
                    // keyboard is offered; text mode goes back to a normal keyboard.
                    etxtBusCli_filtro.setInputType(InputType.TYPE_CLASS_NUMBER);
                    lblBusCli_codigo.setText("Filtro: Código");
                } else {
                    etxtBusCli_filtro.setInputType(InputType.TYPE_CLASS_TEXT);
                    lblBusCli_codigo.setText("Filtro: Descripción");
                }
            }
        });

        // A tap first gathers any warnings for the client, and the selection only goes ahead
        // immediately when there are none.
        lstBusCli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> lista, final View v, final int posicion, long id) {

                String msgAviso = "";
                final Dialogo dialogo;


                // Comprobar avisos
                SQLiteDatabase db = app.BaseDatos(ActivityBusCli.this);
                try {
                    // Reads riesgo, deuda, fec_aviso and aviso for the tapped row, looked up by
                    // the IdCli stored in its ItemBusCli.
                    Cursor c = db.rawQuery("SELECT riesgo,deuda,fec_aviso,aviso from Clientes where idcliente=" + ((ItemBusCli) lista.getItemAtPosition(posicion)).IdCli.toString(), null);
                    if (c.moveToFirst()) {
                        // The debt warning needs a positive riesgo that deuda exceeds. For
                        // example, riesgo 1000 and deuda 1500 gives "El cliente debe 1500.0",
                        // while riesgo 0 never gives a warning.
                        if (c.getDouble(0) > 0 && c.getDouble(1) > c.getDouble(0)) {
                            msgAviso = "El cliente debe " + Double.toString(c.getDouble(1)) + "\n";
                        }
                        // The dated warning is considered only when both fec_aviso and aviso are
                        // non-null and non-empty strings.
                        if (c.getType(2)!=Cursor.FIELD_TYPE_NULL && c.getType(3)!=Cursor.FIELD_TYPE_NULL ) {
                            if (!c.getString(2).contentEquals("") && !c.getString(3).contentEquals("") ){
                                // Verificar cumplimiento de la fecha
                                Calendar fecAviso = Calendar.getInstance();
                                Calendar fecAhora = Calendar.getInstance();
                                String sub = c.getString(2);
                                // The date parts come from the fec_aviso string through the
                                // application's FecAno, FecMes and FecDia; the month is lowered by
                                // one because Calendar months start at 0. Only year, month and day
                                // are set, so the time of day stays that of getInstance.
                                fecAviso.set(app.FecAno(ActivityBusCli.this, sub), (app.FecMes(ActivityBusCli.this, sub) - 1), app.FecDia(ActivityBusCli.this, sub));
                                // fecAviso was created just before fecAhora, so a warning dated
                                // today still counts as due. Its text is appended after any debt
                                // line.
                                if (fecAviso.compareTo(fecAhora) <= 0) msgAviso += c.getString(3);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // On failure the warnings gathered so far are kept, and the selection below
                    // still proceeds with them.
                    db.close();
                    app.Mensaje(ActivityBusCli.this, "Error", ex.getMessage());
                }

                // Mostrar avisos
                if (msgAviso.contentEquals("")) {
                    // With no warnings, the tap goes straight on to open or return the client.
                    EnviarCli(lista, posicion);
                } else {
                    // With warnings, EnviarCli is only reached from the dialog's OK handler, after
                    // the dialog is dismissed.
                    dialogo = new Dialogo(ActivityBusCli.this);
                    dialogo.setTitulo("AVISO");
                    dialogo.setMensaje(msgAviso);
                    dialogo.setPositivo("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogo.dismiss();
                            EnviarCli(lista, posicion);
                        }

                    });
                    dialogo.show();
                }


            }
        });

        btnBusCli_buscar.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The soft keyboard is hidden before the search so
                                                    // it does not cover the results.
                                                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    inputManager.hideSoftInputFromWindow(etxtBusCli_filtro.getWindowToken(), 0);
                                                    BuscarClientes();
                                                }
                                            }
        );

        imgBusCli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network icon hands control to the application's SelecRed with this activity
                // as context.
                app.SelecRed(ActivityBusCli.this);
            }
        });

        // Borrar filtro
        imgBusCliDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the filter and puts focus back in the field; it does not search again.
                etxtBusCli_filtro.setText("");
                etxtBusCli_filtro.requestFocus();
            }
        });

        // Builds the group picker from the Grupos_ent hierarchy and saves the choice as the
        // application's group filter.
        btnBusCli_grupo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Buscar Grupos
                SQLiteDatabase db = app.BaseDatos(ActivityBusCli.this);
                try {
                    // Starts from root groups of clase 4 and follows up to three child levels.
                    // LEFT JOINs keep roots that have no children, and each row is one path from a
                    // root to a descendant.
                    Cursor c = db.rawQuery("SELECT g1.id_grupo as id1,g1.grupo as gr1" +
                            "       ,g2.id_grupo as id2,g2.grupo as gr2" +
                            "       ,g3.id_grupo as id3,g3.grupo as gr3" +
                            "       ,g4.id_grupo as id4,g4.grupo as gr4" +
                            " FROM Grupos_ent G1" +
                            " LEFT JOIN Grupos_ent G2 ON (G2.id_padre=G1.id_grupo and g2.id_padre is not null)" +
                            " LEFT JOIN Grupos_ent G3 ON (G3.id_padre=G2.id_grupo and g3.id_padre is not null)" +
                            " LEFT JOIN Grupos_ent G4 ON (G4.id_padre=G3.id_grupo and g4.id_padre is not null)" +
                            " WHERE g1.clase=4 and g1.id_padre is null", null);
                    // When there are no groups, no dialog appears and the cursor is simply closed.
                    if (c.getCount()>0) {
                        ArrayList<String> opcionesgrupo = new ArrayList<>();
                        gruposDisponibles = new ArrayList<Integer>();
                        opciongrupo = 0;
                        for (int i = 0; i < c.getCount(); i++) {
                            if (c.moveToPosition(i)) {
                                String nombrerec;
                                Integer idrec;
                                // Each entry starts from the root's name and id.
                                nombrerec = new String(c.getString(1));
                                idrec = new Integer(c.getInt(0));
                                // Each deeper non-null level adds " | name" and replaces the id,
                                // so the deepest group on the path is the one that gets selected.
                                // For example, root A (3) with child B (7) gives "A | B" with id
                                // 7.
                                if (c.getType(2)!=Cursor.FIELD_TYPE_NULL) {
                                    nombrerec+=" | "+c.getString(3);
                                    idrec = c.getInt(2);
                                }
                                if (c.getType(4)!=Cursor.FIELD_TYPE_NULL) {
                                    nombrerec+=" | "+c.getString(5);
                                    idrec = c.getInt(4);
                                }
                                if (c.getType(6)!=Cursor.FIELD_TYPE_NULL) {
                                    nombrerec+=" | "+c.getString(7);
                                    idrec = c.getInt(6);
                                }
                                if (idrec.equals(app.getFiltrogrupo())){
                                    // One is added because index 0 of the dialog list is the
                                    // all-groups entry.
                                    opciongrupo = i + 1;
                                }
                                gruposDisponibles.add(idrec);
                                opcionesgrupo.add(nombrerec);
                            }
                        }
                        // Pasar a Array
                        String[] opciones = new String[ opcionesgrupo.size() + 1];

                        // The extra first entry clears the group filter; the group names follow it
                        // in cursor order.
                        opciones[0] =  "TODOS LOS GRUPOS";
                        for (int i = 1; i < opcionesgrupo.size() + 1; i++) {
                            opciones[i] =  (String) opcionesgrupo.get(i-1);
                        }

                        //Mostrar lista de opciones
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBusCli.this);
                        View view = LayoutInflater.from(builder.getContext())
                                .inflate(R.layout.dialog_tit, null);
                        TextView titulo = (TextView) view.findViewById(R.id.DialogTit);
                        titulo.setText("SELECCIONE GRUPO:");
                        builder.setCustomTitle(view);


                        // Choosing an entry stores the filter and closes the dialog. The list is
                        // not reloaded until the next search.
                        builder.setSingleChoiceItems(opciones, opciongrupo, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which==0) {
                                    // -1 means no group filter. CargaLocal tests for exactly -1,
                                    // and the web request sends it as "-1".
                                    app.setFiltrogrupo(-1);
                                    app.SalvarProperties(ActivityBusCli.this);
                                } else {
                                    // which-1 undoes the one-position shift caused by the
                                    // all-groups entry.
                                    app.setFiltrogrupo(gruposDisponibles.get(which-1));
                                    app.SalvarProperties(ActivityBusCli.this);
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("SALIR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(true);
                        builder.show();
                    }
                    // The cursor and database are closed after the dialog is built, since the
                    // dialog only uses the copied strings.
                    c.close();
                    db.close();

                } catch (Exception ex) {
                    db.close();
                    app.Mensaje(ActivityBusCli.this, "Error", ex.getMessage());
                }
            }
        });

    }

    /* ******************************
     * ****** ON ACTIVITY RESULT ****
	 * **************************** */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Chequea si alta o modificación
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // After creating or editing a client, the returned NOMCLI is placed in the filter and
            // the search is run again so that client shows up. A missing extra ends up in the
            // catch below.
            try {
                etxtBusCli_filtro.setText(data.getExtras().getString("NOMCLI"));
                BuscarClientes();
            } catch (Exception ex) {
                app.Mensaje(ActivityBusCli.this, "error OnActivityResult", ex.getMessage());
            }

        }
    }

    /* ****************************
     * * ENVIAR CLI A LA ANTERIOR *
     * ************************* */
    private void EnviarCli(final AdapterView<?> lista, final int posicion) {
        // Picker mode returns the client's code, display name and internal id to the caller and
        // closes this screen.
        if (fromDoc > 0) {
            Intent retorno = new Intent();
            retorno.putExtra("CODCLI", ((ItemBusCli) lista.getItemAtPosition(posicion)).CodCli);
            String comer = ((ItemBusCli) lista.getItemAtPosition(posicion)).NomComer;
            // The commercial name is preferred; the legal Nombre is used when NomComer is null or
            // empty.
            retorno.putExtra("NOMCLI", (comer == null || comer.isEmpty()) ? ((ItemBusCli) lista.getItemAtPosition(posicion)).Nombre : comer);
            retorno.putExtra("IDCLI", ((ItemBusCli) lista.getItemAtPosition(posicion)).IdCli);
            setResult(RESULT_OK, retorno);
            finish();
        } else {
            // Browsing mode opens the client's record by code and expects no result.
            Intent intent = new Intent(ActivityBusCli.this, ActivityCliente.class);
            // Enviamos el código de cliente con el que queremos que se abra la actividad
            intent.putExtra("CODCLI", ((ItemBusCli) lista.getItemAtPosition(posicion)).CodCli);
            startActivity(intent);
        }
    }

    /* *********************
     * * CARGA DE DDBB Mini*
     * ******************** */
    private void CargaLocal() {
        MiAplicacion appl = (MiAplicacion) getApplicationContext();
        // Abrir BBDD
        SQLiteDatabase db = appl.BaseDatos(this);
        try {
            // Runs when there is filter text or when in text mode. An empty filter in text mode
            // becomes "%%" and matches every client; an empty filter in code mode loads nothing,
            // and the list stays cleared.
            if (!etxtBusCli_filtro.getText().toString().contentEquals("") || !filtrocod) {
                Cursor c;
                String cond = "";
                // Sin privilegio total solo se ven los clientes del empleado
                if (!appl.getPrivilegios(1, 2).contentEquals("T") && !appl.CliAlvarez)
                    cond = " (idage=" +
                            appl.getIdemp() +
                            ") and ";

                // El texto del filtro se pasa como parámetro
                String filtro = etxtBusCli_filtro.getText().toString();
                // The pattern wraps the filter for a substring match. For example, "sur" becomes
                // "%sur%" and is tested against nombre, nombre_comer and domicilio.
                String patron = "%" + filtro + "%";

                // Without a group filter, Clientes is queried alone. With one, the join on
                // Entidades_grupos limits results to that group and sorts first by the group's
                // orden.
                if (appl.getFiltrogrupo()==-1) {
                    // Añadir a la consulta tb nombre_comer
                    if (filtrocod)
                        c = db.rawQuery("SELECT codcli,nombre,nombre_comer,telefono,movil,idcliente,domicilio FROM Clientes WHERE " + cond + " (codcli = ?) ORDER BY codcli", new String[]{filtro});
                    else
                        c = db.rawQuery("SELECT codcli,nombre,nombre_comer,telefono,movil,idcliente,domicilio FROM Clientes WHERE " + cond + " (nombre like ? or nombre_comer like ? or domicilio like ? ) ORDER BY nombre_comer,nombre", new String[]{patron, patron, patron});
                } else {
                    // Conexión con entidades grupos
                    if (filtrocod)
                        c = db.rawQuery("SELECT codcli,nombre,nombre_comer,telefono,movil,idcliente,domicilio FROM " +
                                "Clientes join Entidades_grupos on (Entidades_grupos.id_entidad=Clientes.idcliente) " +
                                "WHERE " + cond + " entidades_grupos.id_grupo=" +
                                Integer.toString(appl.getFiltrogrupo()) +
                                " and  (codcli = ?) " +
                                "ORDER BY Entidades_grupos.orden,codcli", new String[]{filtro});
                    else
                        c = db.rawQuery("SELECT codcli,nombre,nombre_comer,telefono,movil,idcliente,domicilio FROM " +
                                        "Clientes  join Entidades_grupos on (Entidades_grupos.id_entidad=Clientes.idcliente)" +
                                        "WHERE " + cond + " entidades_grupos.id_grupo=" +
                                        Integer.toString(appl.getFiltrogrupo()) +
                                        " and (nombre like ? " +
                                        " or nombre_comer like ? " +
                                        " or domicilio like ?) ORDER BY Entidades_grupos.orden,nombre_comer,nombre"
                                , new String[]{patron, patron, patron});
                }

                // When nothing matches, the list and counter stay as BuscarClientes left them,
                // that is, empty.
                if (c.getCount() > 0) {
                    datosList = new ItemBusCli[c.getCount()];
                    lblBusCli_cont.setText(" R:" + String.valueOf(c.getCount()));
                    for (int i = 0; i < c.getCount(); i++) {
                        if (c.moveToPosition(i)) {
                            // When telefono is empty, movil is shown as the phone instead.
                            String Tlf = c.getString(3);
                            if (Tlf.isEmpty()) Tlf = c.getString(4);
                            datosList[i] = new ItemBusCli();
                            datosList[i].CodCli = c.getInt(0);
                            datosList[i].Nombre = c.getString(1);
                            datosList[i].NomComer = c.getString(2);
                            datosList[i].Tlf = Tlf;
                            datosList[i].IdCli = c.getInt(5);
                            datosList[i].Domicilio = c.getString(6);
                        }
                    }
                    // Mostrar los datos en la lista
                    AdaptadorItemBusCli adapClis = new AdaptadorItemBusCli(ActivityBusCli.this, datosList);
                    lstBusCli.setAdapter(adapClis);
                }
                // The cursor and database are closed only inside the branch that opened the
                // cursor.
                c.close();
                db.close();
            }
        } catch (
                Exception ex)

        {
            // Query errors are shown in a message, and the list stays empty.
            appl.Mensaje(ActivityBusCli.this, "Error CargaLocal:" + "", ex.getMessage());
        }

    }

    /* ********************
     * * BUSCAR CLIENTES *
     * ****************** */
    private void BuscarClientes() {
        MiAplicacion appl = (MiAplicacion) getApplicationContext();
        try {
            // The old results are cleared first, so whichever route follows starts from an empty
            // list.
            lstBusCli.setAdapter(null);
            lblBusCli_cont.setText("");
            // Only an online value of 1 uses the web service; any other value goes to the local
            // data.
            if (appl.getOnline() == 1) {
                // Consulta al servicio web
                WebBusCli webBusCli = new WebBusCli();
                JSONObject datos = new JSONObject();
                datos.put("IDBD", appl.idbd);
                // The request names the operation, the user's credentials, the filter text, the
                // group filter, and in SOBRE whether the filter is a code or a name.
                datos.put("ORDEN", "BUSQUEDA");
                datos.put("EMPLEADO", appl.getEmpleado());
                datos.put("PASSWORD", appl.getPass());
                datos.put("FILTRO", etxtBusCli_filtro.getText());
                datos.put("FILTROGRUPO", Integer.toString(appl.getFiltrogrupo()));
                if (filtrocod) {
                    datos.put("SOBRE", "CODIGO");
                } else {
                    datos.put("SOBRE", "NOMBRE");
                }
                webBusCli.setDato(datos);
                // The request runs on the shared thread pool rather than the serial executor, so
                // it does not wait behind other AsyncTasks.
                webBusCli.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{appl.getServicioweb() + "/cliente.php"});
            } else {
                // Sin conexión: datos locales
                imgBusCli.setImageResource(R.drawable.ic_download);
                // The error color on the network icon signals that these results come from the
                // local database.
                imgBusCli.setBackgroundResource(R.color.conexerror);
                CargaLocal();
            }
        } catch (Exception ex) {
            appl.Mensaje(ActivityBusCli.this, "Error en Buscar", ex.getMessage());
        }
    }


    /* ****************
     * * Clase WEBCLI*
     * *************** */
    private class WebBusCli extends WebConexion {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request and marks the icon as connecting.
            imgBusCli.setImageResource(R.drawable.ic_download);
            imgBusCli.setBackgroundResource(R.color.conexing);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            ((MiAplicacion) getApplicationContext()).Mensaje(ActivityBusCli.this, "Error doInBackground (Main.WebBusCli)", values[0]);
        }

        @Override
        protected void onPostExecute(Boolean conectado) {
            // This handler opens its own database handle and closes it at the end; CargaLocal
            // opens and closes another one.
            MiAplicacion appl = (MiAplicacion) getApplicationContext();
            // Abrir BBDD
            SQLiteDatabase db = appl.BaseDatos(ActivityBusCli.this);
            // A false result means no connection was made, and the local data is loaded instead.
            if (conectado) {
                // Ha habido conexion
                try {

                    // The inherited correcto status decides the outcome: "0" and "NO" both fall
                    // back to local data, and "SI" means respuesta holds the client rows.
                    if (correcto.contentEquals("0")) {
                        imgBusCli.setImageResource(R.drawable.ic_download);
                        imgBusCli.setBackgroundResource(R.color.conexerror);
                        // Comprobar si hay info en local
                        CargaLocal();
                    } else if (correcto.contentEquals("NO")) {
                        imgBusCli.setImageResource(R.drawable.ic_download);
                        imgBusCli.setBackgroundResource(R.color.conexerror);
                        CargaLocal();
                    } else if (correcto.contentEquals("SI")) {
                        // Each JSON object becomes one ItemBusCli, read by the keys CODCLI,
                        // NOMBRE, NOMCOMER, TLF, IDCLIENTE and DOMICILIO. A missing key throws,
                        // which leads to the local fallback below.
                        datosList = new ItemBusCli[respuesta.length()];
                        lblBusCli_cont.setText(" R:" + String.valueOf(respuesta.length()));
                        for (int i = 0; i < respuesta.length(); i++) {
                            respJSON = respuesta.getJSONObject(i);
                            datosList[i] = new ItemBusCli();
                            datosList[i].CodCli = respJSON.getInt("CODCLI");
                            datosList[i].Nombre = respJSON.getString("NOMBRE");
                            datosList[i].NomComer = respJSON.getString("NOMCOMER");
                            datosList[i].Tlf = respJSON.getString("TLF");
                            datosList[i].IdCli = respJSON.getInt("IDCLIENTE");
                            datosList[i].Domicilio = respJSON.getString("DOMICILIO");
                        }
                        // Mostrar los datos en la lista
                        AdaptadorItemBusCli adapClis = new AdaptadorItemBusCli(ActivityBusCli.this, datosList);
                        lstBusCli.setAdapter(adapClis);
                    }
                    imgBusCli.setBackgroundResource(R.color.conexok);
                    imgBusCli.setImageResource(R.drawable.ic_download);

                } catch (Exception ex) {
                    // Any failure while reading the reply is reported and then the local data is
                    // loaded instead.
                    imgBusCli.setImageResource(R.drawable.ic_download);
                    imgBusCli.setBackgroundResource(R.color.conexerror);
                    appl.Mensaje(ActivityBusCli.this, "Error onPostExecute(WebBusCli)", ex.getMessage());
                    CargaLocal();

                }
            } else {
                // No ha habido conexión
                imgBusCli.setImageResource(R.drawable.ic_download);
                imgBusCli.setBackgroundResource(R.color.conexerror);
                // Comprobar si hay datos en local
                CargaLocal();

            }
            // Closes the handle opened at the start of this method, whichever branch ran.
            db.close();
        }
    }

    // Contenedor de las vistas de cada fila
    static class ViewHolder {
        /**
         * Caches the views of one row so findViewById runs only when a row is first inflated, not
         * every time it is reused.
         */
        FrameLayout FraComer;
        TextView NomComer;
        TextView Nombre;
        TextView Tlf;
        TextView Domicilio;
    }

    /* ****************************
	 * * ADAPTADOR lista clientes *
	 * *************************** */
    class AdaptadorItemBusCli extends ArrayAdapter<ItemBusCli> {

        /**
         * The same array handed to the superclass, read here by position to fill each row.
         */
        private ItemBusCli[] vItemBusCli;

        public AdaptadorItemBusCli(Context c, ItemBusCli[] c2) {
            super(c, R.layout.item_bus_cli, c2);
            vItemBusCli = c2;
        }

        @Override
        public View getView(final int posicion, View convertView, ViewGroup parent) {

            View item = convertView;
            ViewHolder holder;
            MiAplicacion appl = (MiAplicacion) getApplicationContext();

            try {

                // A null convertView means a new row must be inflated and its holder attached;
                // otherwise the recycled row's holder is reused.
                if (item == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_cli, null);

                    holder = new ViewHolder();
                    holder.NomComer = (TextView) item.findViewById(R.id.LblItemBusCli_nomcomer);
                    holder.Nombre = (TextView) item.findViewById(R.id.LblItemBusCli_nombre);
                    holder.Tlf = (TextView) item.findViewById(R.id.LblItemBusCli_tlf);
                    holder.Domicilio = (TextView) item.findViewById(R.id.LblItemBusCli_domi);
                    holder.FraComer = (FrameLayout) item.findViewById(R.id.FraBusCli_comer);
                    item.setTag(holder);
                } else {
                    holder = (ViewHolder) item.getTag();
                }

                // The commercial-name frame is hidden only when NomComer is null; an empty string
                // still leaves it visible.
                if (vItemBusCli[posicion].NomComer == null) { // Ocultar el nombre comercial si no hay
                    holder.FraComer.setVisibility(FrameLayout.GONE);
                } else {
                    holder.FraComer.setVisibility(FrameLayout.VISIBLE);
                }

                holder.NomComer.setText(vItemBusCli[posicion].NomComer);
                // The name line joins code and name. For example, code 125 and name "NOMBRE" gives
                // "125-NOMBRE".
                holder.Nombre.setText(vItemBusCli[posicion].CodCli.toString() + "-" + vItemBusCli[posicion].Nombre);
                holder.Tlf.setText(vItemBusCli[posicion].Tlf);
                holder.Domicilio.setText(vItemBusCli[posicion].Domicilio);

            } catch (Exception ex) {
                // An error while filling a row is reported along with its position, and the row
                // view is still returned so the list keeps drawing.
                appl.Mensaje(ActivityBusCli.this, String.format("Error:%s", posicion), ex.getMessage());
            }
            return (item);
        }
    }



}
