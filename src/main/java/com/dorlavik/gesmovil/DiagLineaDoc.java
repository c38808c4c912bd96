/*
 * Shows an editable dialog for one line of a Documento and writes the edited quantity, prices,
 * discounts, VAT, variety and measurements back into that Documento.Linea. The caller sets the
 * three button handlers and calls show with the line, which loads every field through CargarLinea
 * before the dialog appears. ValidoLinea and GuardarLinea are public so the caller can check and
 * store the values. Text watchers on the numeric fields send each edit to CalcularLinea, which
 * recomputes the dependent fields. The shared flag SaltarCalculoLinea is raised around every
 * programmatic setText so those writes do not re-enter the calculation. Focus listeners reformat
 * amounts when a field is left and open helper dialogs when the quantity or variety field is
 * entered, while two WebConexion tasks fetch stock and recent movements from the web service.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One instance wraps one AlertDialog.Builder and one inflated view. Each show call builds a new
 * AlertDialog from that builder and keeps the latest one in dialog.
 */
public class DiagLineaDoc {

    private Context context;
    /**
     * Null until show has run; dismiss and the quantity focus listener dereference it, so both
     * rely on show having been called first.
     */
    private AlertDialog dialog;

    private AlertDialog.Builder diag;
    private MiAplicacion app;

    /**
     * Set only in show; it decides whether the neutral button is hidden and the dialog made
     * non-cancelable.
     */
    private boolean esLineaNueva;
    /**
     * The line being edited. Every listener and calculation reads lin and lin.doc, so it must be
     * set through show or setLin before the user can touch any field.
     */
    private Documento.Linea lin;

    private View view;
    private Button btnPos;
    private Button btnNeg;
    private Button btnNeu;
    private Button btnStock;
    private Button btnF9;
    private Button btnArti;
    private EditText edtTit;
    private TextView lblCod;
    private EditText edtBruto;
    private EditText edtCantidad;
    private EditText edtDto1;
    private EditText edtDto2;
    private EditText edtDtoe;
    private EditText edtIva;
    private EditText edtVariedad;
    private EditText edtNeto;
    private EditText edtImporte;
    private LinearLayout layCuerpo;
    private LinearLayout layPrecio;

    /**
     * Measurements and piece count kept between the measures dialog and GuardarLinea. They are
     * loaded from the line in CargarLinea and replaced only when the measures dialog is accepted.
     */
    private Double xLargo = null;
    private Double xAncho =null;
    private Double xGrueso =null;
    private Integer xPiezas =null;
    /**
     * Starts true so the text watchers ignore every change until CargarLinea finishes. Any code
     * that writes a field with setText sets it true first and false afterwards, because setText
     * fires afterTextChanged synchronously and would otherwise start a nested CalcularLinea.
     */
    private Boolean SaltarCalculoLinea =true;


    //-----------------------------
    //--------- CONSTRUCTOR -------
    //-----------------------------

    public DiagLineaDoc(final Context contexto) {
        this.context = contexto;
        // The application context is cast to MiAplicacion, which supplies the database, number
        // helpers, privileges and web service settings used throughout the class.
        app=(MiAplicacion) context.getApplicationContext();

        this.diag= new AlertDialog.Builder(contexto);

        // subapp 1 selects the second layout. Both layouts are searched for the same ids below,
        // and in subapp 1 the stock and article buttons act as minus and plus quantity buttons.
        if (app.subapp==1) {
            this.view=LayoutInflater.from(this.context).inflate(R.layout.dialog_lineadoc2,null);
        } else {
            this.view=LayoutInflater.from(this.context).inflate(R.layout.dialog_lineadoc,null);
        }

        this.diag.setView(view);
        this.diag.setCancelable(true);
        // Returning false lets every key event fall through to the dialog's default handling, so
        // back still closes the dialog while the builder is cancelable.
        this.diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        //VINCULACION CONTROLES
        btnPos=(Button)view.findViewById(R.id.BtnLineadoc_pos);
        btnNeg=(Button)view.findViewById(R.id.BtnLineadoc_neg);
        btnNeu=(Button)view.findViewById(R.id.BtnLineadoc_neu);
        btnStock=(Button)view.findViewById(R.id.BtnLineadoc_stock);
        btnF9=(Button)view.findViewById(R.id.BtnLineadoc_f9);
        btnArti=(Button)view.findViewById(R.id.BtnLineadoc_arti);
        edtTit=(EditText) view.findViewById(R.id.EdtLineadoc_Tit);
        // Title and code start blank and are filled by CargarLinea when show runs.
        edtTit.setText("");
        lblCod=(TextView)view.findViewById(R.id.LblLineadoc_cod);
        lblCod.setText("");
        edtBruto=(EditText) view.findViewById(R.id.EdtLineadoc_bruto);
        edtCantidad=(EditText) view.findViewById(R.id.EdtLineadoc_cantidad);
        edtDto1=(EditText) view.findViewById(R.id.EdtLineadoc_dto1);
        edtDto2=(EditText) view.findViewById(R.id.EdtLineadoc_dto2);
        edtDtoe=(EditText) view.findViewById(R.id.EdtLineadoc_dtoe);
        edtIva=(EditText) view.findViewById(R.id.EdtLineadoc_iva);
        edtVariedad=(EditText) view.findViewById(R.id.EdtLineadoc_variedad);
        edtNeto=(EditText) view.findViewById(R.id.EdtLineadoc_neto);
        edtImporte=(EditText) view.findViewById(R.id.EdtLineadoc_importe);
        layCuerpo=(LinearLayout) view.findViewById(R.id.LayLineadoc_cuerpo);
        layPrecio=(LinearLayout) view.findViewById(R.id.LayLineadoc_precio);

        // AL ENTRAR EN VARIEDAD LANZO OTRA CAJA PARA SELECCION DE VARIEDAD
        edtVariedad.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when the field gains focus; leaving the field does nothing here.
                if (hasFocus){
                    SQLiteDatabase bd;
                    // With clasedoc above 5 and article type 3 or 5, the value comes from
                    // DiagSerieCadu seeded with the current text. Every other case picks from the
                    // local variedades table.
                    if (lin.doc.getClasedoc() > 5 && (lin.tipoArti==3 || lin.tipoArti==5)) {
                        // SI ARTICULO SERIE O CADU.LOTE EN DOCUMENTO COMPRA USO DIALOGO DE SERIE/CADUCIDAD
                        final DiagSerieCadu serieCadu = new DiagSerieCadu(context);
                        serieCadu.setNegativo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                serieCadu.dismiss();
                            }
                        });
                        serieCadu.setPositivo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // GuardarLinea runs on the helper dialog before its Serie is read,
                                // so the accepted value is what lands in the field.
                                serieCadu.GuardarLinea();
                                edtVariedad.setText(serieCadu.Serie);
                                serieCadu.dismiss();
                                // Focus moves to the first enabled of bruto, neto or title.
                                // Leaving the variety field keeps the picker from reopening at
                                // once.
                                if (edtBruto.isEnabled()) {
                                    edtBruto.requestFocus();
                                } else if (edtNeto.isEnabled()){
                                    edtNeto.requestFocus();
                                } else {
                                    edtTit.requestFocus();
                                }
                            }
                        });
                        serieCadu.show(lin.tipoArti,edtVariedad.getText().toString());
                    } else {
                        //CARGO VARIEDADES DE ESTE ARTICULO DESDE SQLITE
                        bd = app.BaseDatos(context);
                        // Reads the article's varieties in alphabetical order. With no rows no
                        // dialog is shown and the field keeps its current text.
                        Cursor c = bd.rawQuery("select variedad from variedades where id_articulo=" + lin.getId_articulo().toString() + " order by variedad", null);
                        if (c.getCount() > 0) {
                            // SI ARMO DIALOGO CON SELECCION ==========================
                            final String[] itemsfijo = new String[c.getCount ()];
                            for (int w = 0; w < itemsfijo.length; w++) {
                                c.moveToPosition(w);
                                itemsfijo[w] = c.getString(0);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
                            View v2 = inflater.inflate(R.layout.dialog_tit, null);
                            TextView textView = (TextView) v2.findViewById(R.id.DialogTit);
                            textView.setText("SELECCIONE VARIEDAD:");
                            builder.setCustomTitle(v2);

                            builder.setItems(itemsfijo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    edtVariedad.setText(itemsfijo[which]);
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
                        // Cursor and database are closed right after copying; the list dialog only
                        // holds the copied strings.
                        c.close();
                        bd.close();

                        // Focus leaves the field as soon as the picker is shown or skipped, so in
                        // this branch the field does not keep focus for typing.
                        if (edtBruto.isEnabled()) {
                            edtBruto.requestFocus();
                        } else if (edtNeto.isEnabled()){
                            edtNeto.requestFocus();
                        } else {
                            edtTit.requestFocus();
                        }
                    }
                }
            }
        });

        //LOS EVENTOS LEVANTAN PROCEDIMIENTO PARA CALCULOS CUANDO CAMBIA ALGUN VALOR DE LAS CAJAS
        edtCantidad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("C");
            }
        });
        edtBruto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("B");
            }
        });
        edtNeto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("N");
            }
        });
        edtImporte.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("I");
            }
        });
        edtDto1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("D1");
            }
        });
        edtDto2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("D2");
            }
        });
        edtDtoe.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("DE");
            }
        });

        // AL ENTRAR EN CANTIDAD, SI EL TIPO DE UNIDAD LO PIDE, MUESTRO EL DIALOGO DE MEDIDAS
        edtCantidad.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Unit types other than 0, 8 and 11 take their quantity from DiagCalcuCant,
                    // seeded with the saved pieces and measurements plus the line's minimum and
                    // multiples.
                    if (lin.tipo_unidad!=0 && lin.tipo_unidad!=8 && lin.tipo_unidad != 11) {
                        final DiagCalcuCant calcuCant = new DiagCalcuCant(context);
                        // A missing piece count defaults to 1 before it reaches the measures
                        // dialog, and that default is also what GuardarLinea will store.
                        if (xPiezas==null) {xPiezas=1;}
                        calcuCant.tipounidad = lin.tipo_unidad;
                        calcuCant.piezas = xPiezas;
                        calcuCant.largo = xLargo;
                        calcuCant.ancho = xAncho;
                        calcuCant.grueso = xGrueso;
                        calcuCant.minimo = lin.minimo;
                        calcuCant.multiplo_l = lin.multiplo_l;
                        calcuCant.multiplo_a = lin.multiplo_a;

                        calcuCant.setNegativo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { //PULSACION NO
                                calcuCant.dismiss();
                                // Cancelling also moves focus off the quantity field, so the
                                // measures dialog does not reopen straight away.
                                if (edtBruto.isEnabled()) {
                                    edtBruto.requestFocus();
                                } else if (edtNeto.isEnabled()){
                                    edtNeto.requestFocus();
                                } else {
                                    edtTit.requestFocus();
                                }
                            }
                        });
                        calcuCant.setPositivo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {//PULSACION SI
                                // Writing the computed quantity fires the quantity watcher, so
                                // importe is recalculated from it. The dialog's pieces and
                                // measurements are then kept for GuardarLinea.
                                calcuCant.GuardarLinea();
                                edtCantidad.setText(Double.toString(calcuCant.cantidad));

                                xPiezas=calcuCant.piezas;
                                xLargo=calcuCant.largo;
                                xAncho=calcuCant.ancho;
                                xGrueso=calcuCant.grueso;

                                calcuCant.dismiss();
                                if (edtBruto.isEnabled()) {
                                    edtBruto.requestFocus();
                                } else if (edtNeto.isEnabled()){
                                    edtNeto.requestFocus();
                                } else {
                                    edtTit.requestFocus();
                                }
                            }
                        });
                        calcuCant.show();
                    }else {
                        // For plain quantities the soft keyboard is forced visible so the user can
                        // type at once.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                } else {
                    // AJUSTO LOS DECIMALES DE LA CANTIDAD
                    SaltarCalculoLinea=true;
                    // On leaving, the quantity goes through app.Redon with the quantity decimals
                    // chosen by clasedoc above 5. The flag is up, so the reformat does not
                    // recompute importe.
                    edtCantidad.setText(app.Redon(app.StrToDouble(edtCantidad.getText().toString()),app.getDeccant(lin.doc.getClasedoc() > 5)).toString());
                    SaltarCalculoLinea=false;
                }
            }
        });

        // + Y - //////////////////////////////
        btnArti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In subapp 1 this adds one to the quantity, and the new text fires the quantity
                // watcher, which updates importe. Otherwise it opens ActivityArticulo with the
                // line's article code.
                if (app.subapp == 1){
                    try {
                        Double cant=app.StrToDouble(edtCantidad.getText().toString())+1;
                        edtCantidad.setText(app.Redon(cant,app.getDeccant(lin.doc.getClasedoc() > 5 )).toString());
                    } catch (Exception e) {
                        // Any exception while adding is shown as a message and the quantity field
                        // keeps its previous text.
                        app.Mensaje(context,"Error",e.getMessage());
                    }
                } else {
                    Intent intent = new Intent(v.getContext(), ActivityArticulo.class);
                    intent.putExtra("CODART", lin.codigo);
                    v.getContext().startActivity(intent);
                }
            }
        });//btnArti
        
        btnStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.subapp == 1){
                    try {
                        // Subtracts one, with the same recalculation path as the plus button.
                        Double cant=app.StrToDouble(edtCantidad.getText().toString())-1;
                        edtCantidad.setText(app.Redon(cant,app.getDeccant(lin.doc.getClasedoc() > 5 )).toString());
                    } catch (Exception e) {
                        app.Mensaje(context,"Error",e.getMessage());
                    }
                } else {
                    try {
                        // Builds the STOCK request with the session credentials and the article
                        // id, then runs WebStock, whose onPostExecute shows the result.
                        WebStock webService = new WebStock();
                        JSONObject remitente = new JSONObject();
                        remitente.put("IDBD", app.idbd);
                        remitente.put("ORDEN", "STOCK");
                        remitente.put("EMPLEADO", app.getEmpleado());
                        remitente.put("PASSWORD", app.getPass());
                        remitente.put("IDART", lin.getId_articulo());
                        // The warehouse is getIddes when clasedoc is 6 or above and not 69, and
                        // getIdori otherwise. For example clasedoc 7 sends getIddes, while
                        // clasedoc 69 and clasedoc 2 send getIdori.
                        remitente.put("ALMA", lin.doc.getClasedoc() >= 6 && lin.doc.getClasedoc() != 69 ? lin.doc.getIddes() : lin.doc.getIdori());
                        webService.setDato(remitente);
                        // executeOnExecutor with THREAD_POOL_EXECUTOR lets the request run in
                        // parallel instead of waiting on the default serial AsyncTask executor.
                        webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/stock.php");
                    } catch (Exception e) {
                        app.Mensaje(context,"error", e.getMessage());
                    }
                }
            }
        });
        
        btnF9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // VENTAS PIDEN ULTIMOS MOVIMIENTOS DEL CLIENTE, COMPRAS LOS DEL PROVEEDOR
                    if (app.subapp!=1) {
                        WebF9 webService = new WebF9();
                        JSONObject remitente = new JSONObject();
                        remitente.put("IDBD", app.idbd);
                        remitente.put("EMPRESA", lin.doc.getEmpresa());
                        remitente.put("EMPLEADO", app.getEmpleado());
                        remitente.put("PASSWORD", app.getPass());
                        remitente.put("IDART", lin.getId_articulo());
                        // Clasedoc below 6 sends ORDEN VENTA with getIddes as IDCLI, otherwise
                        // COMPRA with getIdori as IDPRO. For example clasedoc 2 gives VENTA and
                        // clasedoc 6 gives COMPRA.
                        if (lin.doc.getClasedoc() <6) {
                            remitente.put("ORDEN", "VENTA");
                            remitente.put("IDCLI", lin.doc.getIddes());
                        } else {
                            remitente.put("ORDEN", "COMPRA");
                            remitente.put("IDPRO", lin.doc.getIdori());
                        }
                        webService.setDato(remitente);
                        webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/f9.php");
                    }
                } catch (Exception e) {
                    app.Mensaje(context,"error", e.getMessage());
                }
            }
        });
        

        ////////////////////////////////////////////////////////////////////////////////
        //  PARA CAMPOS IMPORTES REDONDEANDO DECIMALES AL SALIR DE CAJA
        ////////////////////////////////////////////////////////////////////////////////
        edtBruto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SaltarCalculoLinea = true;
                    edtBruto.setText(app.Redon(app.StrToDouble(edtBruto.getText().toString()), app.getDecart(lin.doc.getClasedoc() > 5)).toString());
                    SaltarCalculoLinea = false;
                }
            }
        });
        edtNeto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SaltarCalculoLinea = true;
                    edtNeto.setText(app.Redon(app.StrToDouble(edtNeto.getText().toString()), app.getDecart(lin.doc.getClasedoc() > 5)).toString());
                    SaltarCalculoLinea = false;
                }
            }
        });
        edtDtoe.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SaltarCalculoLinea = true;
                    edtDtoe.setText(app.Redon(app.StrToDouble(edtDtoe.getText().toString()), app.getDecart(lin.doc.getClasedoc() > 5)).toString());
                    SaltarCalculoLinea = false;
                }
            }
        });
        edtImporte.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SaltarCalculoLinea = true;
                    edtImporte.setText(app.Redon(app.StrToDouble(edtImporte.getText().toString()), app.getDecart(lin.doc.getClasedoc() > 5)).toString());
                    SaltarCalculoLinea = false;
                }
            }
        });

        ////////////////////////////////////////////////////////////////////////////////
        //  PARA CAMPOS PORCENTAJES REDONDEANDO DECIMALES AL SALIR DE CAJA
        ////////////////////////////////////////////////////////////////////////////////
        edtIva.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SaltarCalculoLinea = true;
                    edtIva.setText(app.Redon(app.StrToDouble(edtIva.getText().toString()), app.getDecpor()).toString());
                    SaltarCalculoLinea = false;
                }
            }
        });
        edtDto1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SaltarCalculoLinea = true;
                    edtDto1.setText(app.Redon(app.StrToDouble(edtDto1.getText().toString()), app.getDecpor()).toString());
                    SaltarCalculoLinea = false;
                }
            }
        });
        edtDto2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    SaltarCalculoLinea = true;
                    edtDto2.setText(app.Redon(app.StrToDouble(edtDto2.getText().toString()), app.getDecpor()).toString());
                    SaltarCalculoLinea = false;
                }
            }
        });



    }

    /**
     * Replaces the line without reloading the fields; only show loads them.
     */
    public void setLin(Documento.Linea lineaDoc){
        this.lin=lineaDoc;
    }
    /**
     * The caller supplies the handlers for the three buttons. These are plain buttons inside the
     * view, so clicking them does not close the dialog and each handler must call dismiss itself.
     */
    public void setPositivo(View.OnClickListener clk){
        btnPos.setOnClickListener(clk);
    }
    public void setNeutro(View.OnClickListener clk){
        btnNeu.setOnClickListener(clk);
    }
    public void setNegativo(View.OnClickListener clk){
        btnNeg.setOnClickListener(clk);
    }

    /**
     * Sets the line, adapts the buttons for new lines, loads the fields and shows the dialog, then
     * sets focus and enabled states from the item type and privileges. Any exception is reported
     * through app.Mensaje.
     */
    public void show(Documento.Linea lineaDoc, boolean lineaNueva){
        try {
            this.esLineaNueva = lineaNueva;
            this.lin = lineaDoc;
            // VISIBILIDAD SEGUN SI ES LINEA NUEVA
            if (this.esLineaNueva){
                btnNeu.setVisibility(View.GONE);
                this.diag.setCancelable(false);
                btnNeg.setText("CANCELAR");
            }

            // F9 is offered only for tipo_item 0. For those lines, clasedoc above 5 with subapp 0
            // relabels it.
            if (this.lin.tipo_item!=0) {
                btnF9.setVisibility(View.GONE);
            }else{
                if (lin.doc.getClasedoc()>5 && app.subapp==0) {
                    btnF9.setText("ULT. COMPRAS");
                }
            }
            //CARGAR LINEA
            CargarLinea();

            dialog = this.diag.show();
            // tipo_item 0 starts on the quantity with the keyboard shown and enables the article
            // and stock buttons. 2 starts on the title and hides the price block, and 3 starts on
            // the title and disables both buttons. Other values get no focus change.
            switch (this.lin.tipo_item) {
                case 0:
                    edtCantidad.requestFocus();
                    edtCantidad.selectAll();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    btnArti.setEnabled(true);
                    btnStock.setEnabled(true);
                    break;
                case 2:
                    edtTit.requestFocus();
                    edtTit.selectAll();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    layPrecio.setVisibility(View.GONE);
                    break;
                case 3:
                    edtTit.requestFocus();
                    edtTit.selectAll();
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    btnArti.setEnabled(false);
                    btnStock.setEnabled(false);
                    break;
            }

            // VAT is disabled for tipo_item 0 on every call, whatever the privileges.
            if (lin.tipo_item==0) {
                edtIva.setEnabled(false);
            }

            // Privilege pair 38,39 equal to S locks every price field of a tipo_item 0 line.
            // Otherwise bruto and the euro discount depend on pair 20,21 for tipo_item 0 and are
            // enabled for other items, while the remaining fields keep the state set by the layout
            // or an earlier call.
            if (lin.tipo_item==0 && app.getPrivilegios(38, 39).contentEquals("S")){
                edtBruto.setEnabled(false);
                edtNeto.setEnabled(false);
                edtDtoe.setEnabled(false);
                edtDto1.setEnabled(false);
                edtDto2.setEnabled(false);
                edtIva.setEnabled(false);
                edtImporte.setEnabled(false);
            } else {
                edtBruto.setEnabled(lin.tipo_item!=0 || app.getPrivilegios(20,21).contentEquals("S"));
                edtDtoe.setEnabled(lin.tipo_item!=0 || app.getPrivilegios(20,21).contentEquals("S"));
            }


        } catch (Exception e) {
            app.Mensaje(context,"en show",e.getMessage());
        }
    }

    /**
     * Closes only the most recent dialog built by show.
     */
    public void dismiss(){
        dialog.dismiss();
    }

    /**
     * Copies every field into lin, marks it modified and stores the measurements. It does no
     * validation, so ValidoLinea has to be called separately.
     */
    public void GuardarLinea() {
        // p records the last step reached, and the error message includes it to show which
        // assignment failed. For example a failure reading cantidad reports 7.
        String p="1";
        try {
            // Moving focus to the title first fires the focus-loss handler of whichever amount or
            // percentage field was active, so its reformatted value is what gets read.
            edtTit.requestFocus();
            lin.descripcion = edtTit.getText().toString();
            p="2";
            lin.bruto = app.StrToDouble(edtBruto.getText().toString());
            p="3";
            lin.neto = app.StrToDouble(edtNeto.getText().toString());
            p="4";
            lin.dto_euro = app.StrToDouble(edtDtoe.getText().toString());
            p="5";
            lin.dto1 = app.StrToDouble(edtDto1.getText().toString());
            p="6";
            lin.dto2 = app.StrToDouble(edtDto2.getText().toString());
            p="7";
            lin.cantidad = app.StrToDouble(edtCantidad.getText().toString());
            p="8";
            lin.importe = app.StrToDouble(edtImporte.getText().toString());
            p="9";
            lin.iva = app.StrToDouble(edtIva.getText().toString());
            p="10";
            // modi is set even when no value has changed.
            lin.modi = true;
            p="11";
            // Pieces and measurements come from the x fields, not from widgets, so they reflect
            // the last accepted measures dialog or the values loaded in CargarLinea.
            lin.num_piezas=xPiezas;
            p="12";
            lin.largo = xLargo;
            p="13";
            lin.ancho = xAncho;
            p="14";
            lin.grueso = xGrueso;
            p="15";
            lin.setVariedad(edtVariedad.getText().toString());

        } catch (Exception e) {
            app.Mensaje(context, "error lineadoc.GuardarLinea(" + p + ")", e.getMessage());
        }
    }


    /**
     * Fills every widget from lin and copies its measurements into the x fields. It is called only
     * from show, before the dialog is displayed.
     */
    private void CargarLinea() {
        try{
            // The flag stays up for the whole load, so filling cantidad, bruto and the rest
            // neither triggers CalcularLinea nor overwrites the stored neto and importe.
            SaltarCalculoLinea=true;
            edtTit.setText(lin.descripcion);
            lblCod.setText(lin.codigo);

            // The variety is cleared first; only article types 2, 3, 4, 5, 7 and 10 get it
            // reloaded below.
            edtVariedad.setText(null);

            edtBruto.setText(Double.toString(lin.bruto));
            edtCantidad.setText(lin.cantidad.toString());
            edtDto1.setText(Double.toString(lin.dto1));
            edtDto2.setText(Double.toString(lin.dto2));
            edtDtoe.setText(Double.toString(lin.dto_euro));
            edtIva.setText(lin.iva.toString());
            edtNeto.setText(Double.toString(lin.neto));
            edtImporte.setText(lin.importe.toString());

            xPiezas=lin.num_piezas;
            xLargo = lin.largo;
            xAncho = lin.ancho;
            xGrueso = lin.grueso;

            // Types 3, 5 and 10 in clasedoc 6 or below 3 get a disabled, empty field. The other
            // listed types, or other classes, get it enabled and filled from the line. For example
            // type 3 with clasedoc 1 is disabled, while type 3 with clasedoc 4 is enabled.
            if (lin.tipoArti == 2 || lin.tipoArti == 3 || lin.tipoArti==5 || lin.tipoArti == 4 || lin.tipoArti == 7 || lin.tipoArti == 10) {
                // CON VARIEDADES
                if ((lin.tipoArti == 3 || lin.tipoArti == 5 || lin.tipoArti == 10) && (lin.doc.getClasedoc()==6 || lin.doc.getClasedoc()<3)) {
                    // EN ESTOS TIPOS DE DOCUMENTO NO COGO VARIEDADES AUTOMATICAS
                    edtVariedad.setEnabled(false);
                    edtVariedad.setText(null);
                } else {
                    // EN OTROS TIPO DOCUMENTOS SI RECUPERO DE LA LINEA DE DOCUMENTO
                    edtVariedad.setEnabled(true);
                    edtVariedad.setText(lin.getVariedad());
                }
            }
            SaltarCalculoLinea=false;
        } catch (Exception e){
            app.Mensaje(context,"error en lineadoc.CargarLinea", e.getMessage());
        }
    }

    /**
     * Recomputes the dependent fields from the one just edited and does nothing while
     * SaltarCalculoLinea is true. Each of its own writes is wrapped in the flag, so one keystroke
     * gives one pass. Errors are shown through app.Mensaje.
     */
    private void CalcularLinea(String campo) {

        if (!SaltarCalculoLinea) {

            try {
                // Unknown codes leave nCampo at -1, which matches no case below, so nothing is
                // recalculated.
                int nCampo=-1;
                switch (campo) {
                    case "C":
                        nCampo=0;
                        break;
                    case "B":
                        nCampo=1;
                        break;
                    case "N":
                        nCampo=2;
                        break;
                    case "I":
                        nCampo=3;
                        break;
                    case "D1":
                        nCampo=4;
                        break;
                    case "D2":
                        nCampo=5;
                        break;
                    case "DE":
                        nCampo=6;
                        break;
                }
                switch (nCampo) {
                    case 0: //Introduccion de Cantidad  PrecioDto*Cantidad=Importe
                        // Importe is quantity times neto. With two article decimals, quantity 3
                        // and neto 12.5 write 37.50.
                        Double pre0 = app.Redon(app.StrToDouble(edtCantidad.getText().toString()),app.getDeccant(lin.doc.getClasedoc() > 5));
                        Double pre1 = app.StrToDouble(edtNeto.getText().toString());
                        SaltarCalculoLinea = true;
                        edtImporte.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() >5).toString() + "f", pre0 * pre1));
                        SaltarCalculoLinea = false;
                        break;
                    case 1: //Introduccion de Bruto
                        Double bvp = app.StrToDouble(edtCantidad.getText().toString());
                        Double bbv1 = app.Redon(app.StrToDouble(edtBruto.getText().toString()),app.getDecart(lin.doc.getClasedoc() > 5));
                        Double bde = app.StrToDouble(edtDtoe.getText().toString());
                        Double bdt =app.StrToDouble(edtDto1.getText().toString());
                        // Discount percentages above 100 are clamped to 100 both in the
                        // calculation and in the field, so a full discount gives neto 0 rather
                        // than a negative price.
                        if (bdt>100) {
                            bdt=100d;
                            SaltarCalculoLinea = true;
                            edtDto1.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        Double bdt2 = app.StrToDouble(edtDto2.getText().toString());
                        if (bdt2>100) {
                            bdt2=100d;
                            SaltarCalculoLinea = true;
                            edtDto2.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        // The euro discount is taken off bruto before the two percentages are
                        // applied in turn. With bruto 20, euro discount 0, dto1 10 and dto2 5,
                        // neto is 20 x 0.9 x 0.95 = 17.10, and quantity 3 gives importe 51.30.
                        Double bpre = (bbv1 - bde) * (1 - bdt / 100) * (1 - bdt2 / 100);
                        SaltarCalculoLinea = true;
                        edtNeto.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", bpre));
                        edtImporte.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", bvp * bpre));
                        SaltarCalculoLinea = false;
                        break;
                    case 2: //Introduccion de Precio
                        Double pvp = app.StrToDouble(edtCantidad.getText().toString());
                        Double pre = app.Redon(app.StrToDouble(edtNeto.getText().toString()),app.getDecart(lin.doc.getClasedoc() > 5));
                        Double bv1 = app.StrToDouble(edtBruto.getText().toString());
                        // Entering neto derives dto1 from bruto. With bruto 20 and neto 15, dto1
                        // is (1 - 15/20) x 100 = 25.
                        Double dt = (1-pre/bv1)*100;
                        SaltarCalculoLinea = true;
                        // A neto above bruto is not taken as a negative discount. dto1 becomes 0
                        // and neto is reset to bruto, so neto 25 against bruto 20 is rewritten as
                        // 20.
                        if (pre <= bv1) {
                            edtDto1.setText(String.format(Locale.ENGLISH, "%." + app.getDecpor().toString() + "f", dt));
                        } else {
                            edtDto1.setText("0");
                            edtNeto.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", bv1));
                            pre=bv1;
                        }
                        edtImporte.setText(String.format(Locale.ENGLISH, "%."+app.getDecart(lin.doc.getClasedoc() > 5).toString()+"f", pvp * pre));
                        // Reverse entry always zeroes dto2 and the euro discount, so the whole
                        // reduction is held in dto1.
                        edtDto2.setText("0");
                        edtDtoe.setText("0");
                        SaltarCalculoLinea = false;
                        break;
                    case 3: //Introduccion de Importe
                        Double impvp = app.StrToDouble(edtCantidad.getText().toString());
                        // Importe is rounded with a fixed 2 decimals and divided by the quantity
                        // to get the unit price, which is then treated like an entered neto. With
                        // quantity 4, importe 60 and bruto 20, the unit price is 15, dto1 25 and
                        // neto 15.
                        Double imimp = app.Redon(app.StrToDouble(edtImporte.getText().toString()),2);
                        imimp = imimp / impvp;
                        Double imbv1 = app.StrToDouble(edtBruto.getText().toString());
                        Double imdt = (1-imimp/imbv1)*100;
                        SaltarCalculoLinea = true;
                        // If the unit price exceeds bruto, importe is rewritten as quantity times
                        // bruto and neto becomes bruto, with dto1 0.
                        if (imimp <= imbv1) {
                            edtDto1.setText(String.format(Locale.ENGLISH, "%." + app.getDecpor().toString() + "f", imdt));
                        } else {
                            edtDto1.setText("0");
                            edtImporte.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", impvp * imbv1));
                            imimp=imbv1;
                        }
                        edtNeto.setText(String.format(Locale.ENGLISH, "%."+app.getDecart(lin.doc.getClasedoc() > 5).toString()+"f", imimp));
                        edtDto2.setText("0");
                        edtDtoe.setText("0");
                        SaltarCalculoLinea = false;
                        break;
                    case 4: //Introduccion de dto1
                        Double dto1vp = app.StrToDouble(edtCantidad.getText().toString());
                        Double dtobv1 = app.StrToDouble(edtBruto.getText().toString());
                        Double dto1de =app.StrToDouble(edtDtoe.getText().toString());
                        // Only the edited dto1 is rounded with the percentage decimals; the other
                        // inputs are read as typed. Neto and importe then follow the same formula
                        // as a bruto entry.
                        Double dto1dt1 = app.Redon(app.StrToDouble(edtDto1.getText().toString()),app.getDecpor());
                        if (dto1dt1>100) {
                            dto1dt1=100d;
                            SaltarCalculoLinea = true;
                            edtDto1.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        Double dto1dt2 = app.StrToDouble(edtDto2.getText().toString());
                        if (dto1dt2>100) {
                            dto1dt2=100d;
                            SaltarCalculoLinea = true;
                            edtDto2.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        Double dto1dto1 = (dtobv1 - dto1de) * (1 - dto1dt1 / 100) * (1 - dto1dt2 / 100);
                        SaltarCalculoLinea = true;
                        edtNeto.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", dto1dto1));
                        edtImporte.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", dto1vp * dto1dto1));
                        SaltarCalculoLinea = false;
                        break;
                    case 5: //Introduccion de dto2
                        Double dto2vp = app.StrToDouble(edtCantidad.getText().toString());
                        Double dtvbv1 = app.StrToDouble(edtBruto.getText().toString());
                        Double dtvde =app.StrToDouble(edtDtoe.getText().toString());
                        Double dtvdt1 = app.StrToDouble(edtDto1.getText().toString());
                        if (dtvdt1>100) {
                            dtvdt1=100d;
                            SaltarCalculoLinea = true;
                            edtDto1.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        // Here only dto2 is rounded before use, mirroring the dto1 case.
                        Double dtvdt2 = app.Redon(app.StrToDouble(edtDto2.getText().toString()),app.getDecpor());
                        if (dtvdt2>100) {
                            dtvdt2=100d;
                            SaltarCalculoLinea = true;
                            edtDto2.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        Double dtvdto2= (dtvbv1 - dtvde) * (1 - dtvdt1 / 100) * (1 - dtvdt2 / 100);
                        SaltarCalculoLinea = true;
                        edtNeto.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", dtvdto2));
                        edtImporte.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", dto2vp * dtvdto2));
                        SaltarCalculoLinea = false;
                        break;
                    case 6: //Introduccion de Dto Euro
                        Double dtevp = app.StrToDouble(edtCantidad.getText().toString());
                        Double dtebv1 = app.StrToDouble(edtBruto.getText().toString());
                        // The euro discount is rounded with the article decimals. With bruto 20,
                        // euro discount 2, dto1 10 and dto2 0, neto is 18 x 0.9 = 16.20, and
                        // quantity 2 gives importe 32.40.
                        Double dtede =app.Redon(app.StrToDouble(edtDtoe.getText().toString()),app.getDecart(lin.doc.getClasedoc() > 5));
                        Double dtedt1 = app.StrToDouble(edtDto1.getText().toString());
                        if (dtedt1>100) {
                            dtedt1=100d;
                            SaltarCalculoLinea = true;
                            edtDto1.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        Double dtedt2 = app.StrToDouble(edtDto2.getText().toString());
                        if (dtedt2>100) {
                            dtedt2=100d;
                            SaltarCalculoLinea = true;
                            edtDto2.setText("100");
                            SaltarCalculoLinea = false;
                        }
                        Double dtedto = (dtebv1 - dtede) * (1 - dtedt1 / 100) * (1 - dtedt2 / 100);
                        SaltarCalculoLinea = true;
                        edtNeto.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", dtedto));
                        edtImporte.setText(String.format(Locale.ENGLISH, "%." + app.getDecart(lin.doc.getClasedoc() > 5).toString() + "f", dtevp * dtedto));
                        SaltarCalculoLinea = false;
                        break;
                } //del switch
            } catch (Exception e){
                app.Mensaje(context,"Error en CalcularLinea", e.getMessage());
            }
        }
    } // FIN DE LA FUNCION

    // VALIDACIONES PARA ARTICULOS TIPO MADERA/MENU/SERIE/CADU/VARIEDADES
    public boolean ValidoLinea (){
        String aviso;
        try {
            // SI NO ES ARTICULO ES VALIDO
            if (lin.tipo_item != 0){ return true;}

            switch (lin.tipoArti){
                case 2: // ARTICULO TIPO ROPA
                    // Types 2, 4, 7 and 10 pass only when the variety field is not empty.
                    if (!(edtVariedad.getText().toString().isEmpty())){ return true;}
                    aviso = "Un artículo tipo ropa debe contener variedad (talla y color) para ser válido.";
                    break;
                case 3: // ARTICULO TIPO SERIE
                    // Types 3 and 5 also pass with an empty variety when clasedoc is 6 or lower.
                    // For example clasedoc 7 with an empty field fails.
                    if (!(edtVariedad.getText().toString().isEmpty()) || lin.doc.getClasedoc()<=6){ return true;}
                    aviso = "Un artículo tipo serie debe contener variedad (nºde serie) para ser válido.";
                    break;
                case 4: // ARTICULO CON VARIEDADES
                    if (!(edtVariedad.getText().toString().isEmpty())){ return true;}
                    aviso = "Un artículo tipo con variedades no se puede dejar vacio el campo variedad.";
                    break;
                case 5: // ARTICULO TIPO CADU/LOTE
                    if (!(edtVariedad.getText().toString().isEmpty()) || lin.doc.getClasedoc()<=6){ return true;}
                    aviso = "Un artículo tipo cadu/lote debe contener variedad para ser válido.";
                    break;
                case 7: // ARTICULO CON VARIEDADES
                    if (!(edtVariedad.getText().toString().isEmpty())){ return true;}
                    aviso = "Un artículo tipo con variedades no se puede dejar vacio el campo variedad.";
                    break;
                // Types 8 and 9 always fail, whatever the field holds.
                case 8: // MADERA
                    aviso = "Un artículo tipo MADERA no se puede modificar/añadir en esta aplicación.";
                    break;
                case 9: // MENU
                    aviso = "Un artículo tipo MENU no se puede modificar/añadir en esta aplicación.";
                    break;
                case 10: // ARTICULO TIPO SERIE
                    if (!(edtVariedad.getText().toString().isEmpty())){ return true;}
                    aviso = "Un artículo tipo serie debe contener variedad (nºde serie) para ser válido.";
                    break;
                // Any other article type passes.
                default:
                    return true;
            }
        }catch (Exception e) {
            app.Mensaje(context,"Error en ValidoLinea",e.getMessage());
            return true;
        }
        //SI LLEGO AQUI LA LINEA NO ES VALIDA
        try {
            app.Mensaje(context,"AVISO",aviso);
        }catch (Exception e) {
            app.Mensaje(context,"Error en ValidoLinea",e.getMessage());
        }
        return false;
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    /////////// TAREA CONECTAR CON WEBSTOCK///////////
    ///////////////////////////////////////////////////////////////////////////////////////
    private class WebStock extends WebConexion {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute(){
            // The spinner cannot be cancelled and is closed at the end of onPostExecute in every
            // case.
            pDialog = new ProgressDialog(context);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo Stock al servidor ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... errores){
            app.Mensaje(context,"Error doInBackground (DiagLineaDoc.WebStock)",errores[0]);
        }

        @Override
        protected void onPostExecute(Boolean result){
            if (result){
                try {
                    // correcto 0 shows nothing, NO shows the server's MOTIVO from respJSON, and SI
                    // with at least one row opens DiagStock. Any other value, or SI with no rows,
                    // shows nothing.
                    if (!correcto.contentEquals("0")){
                        if (correcto.contentEquals("NO")) {
                            app.Mensaje(context, "Error onPostExe(DiagLineaDoc.WebStock)", respJSON.getString("MOTIVO"));
                        } else {
                            if (correcto.contentEquals("SI") && respuesta.length()>0) {
                                // TENGO DATOS => RELLENAR DIALOGO
                                final DiagStock dialogo = new DiagStock(context);
                                // One extra slot is allocated because index 0 holds the totals,
                                // and each server row i goes to slot i + 1.
                                dialogo.datosList = new ItemStock[respuesta.length()+1];
                                double sumasto=0,sumadispo=0;
                                for (int i=0;i<respuesta.length();i++) {
                                    // respJSON is overwritten with each row, so after the loop it
                                    // holds the last row rather than the original reply.
                                    respJSON = respuesta.getJSONObject(i);

                                    // Totals add up every row. Two warehouses with stock 5 and 3
                                    // and available 4 and 1 give a first row of stock 8 and
                                    // available 5.
                                    sumasto+=respJSON.getDouble("STOCK");
                                    sumadispo+=respJSON.getDouble("DISPONIBLE");

                                    // LA POSICION 0 QUEDA PARA LA SUMA DE ALMACENES
                                    dialogo.datosList[i + 1] = new ItemStock();
                                    dialogo.datosList[i + 1].almac = respJSON.getString("COD")+"-"+respJSON.getString("NOMBRE");
                                    dialogo.datosList[i + 1].sto = respJSON.getDouble("STOCK");
                                    dialogo.datosList[i + 1].dispo = respJSON.getDouble("DISPONIBLE");

                                }
                                dialogo.datosList[0] = new ItemStock();
                                dialogo.datosList[0].almac = "SUMA ALMACENES";
                                dialogo.datosList[0].sto = sumasto;
                                dialogo.datosList[0].dispo = sumadispo;

                                dialogo.setPositivo(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogo.dismiss();
                                    }
                                });
                                dialogo.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    app.Mensaje(context, "Error onPostExecute(DiagLineaDoc.WebStock)", e.getMessage());
                }
            }
            // Runs after the result handling, including when result is false or an exception was
            // caught.
            pDialog.dismiss();
        }
    } //////////////FIN_DE_WebStock /////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////// TAREA CONECTAR CON WEBF9///////////
    ///////////////////////////////////////////////////////////////////////////////////////
    private class WebF9 extends WebConexion {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute(){
            pDialog = new ProgressDialog(context);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo Ultimos movimientos al servidor ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... errores){
            app.Mensaje(context,"Error doInBackground (DiagLineaDoc.WebF9)",errores[0]);
        }

        @Override
        protected void onPostExecute(Boolean result){
            if (result){
                try {
                    // The same correcto values are handled as in WebStock; only SI with at least
                    // one row opens DiagF9.
                    if (!correcto.contentEquals("0")){
                        if (correcto.contentEquals("NO")) {
                            app.Mensaje(context, "Error onPostExe(DiagLineaDoc.WebF9)", respJSON.getString("MOTIVO"));
                        } else {
                            if (correcto.contentEquals("SI") && respuesta.length()>0) {
                                // TENGO DATOS => RELLENAR DIALOGO
                                final DiagF9 dialogo = new DiagF9(context);
                                // DiagF9 receives the document class along with the rows.
                                dialogo.Clasedoc=lin.doc.getClasedoc();
                                // There is no totals row here, so server rows map one to one onto
                                // the list.
                                dialogo.datosList = new ItemF9[respuesta.length()];
                                for (int i=0;i<respuesta.length();i++) {
                                    respJSON = respuesta.getJSONObject(i);

                                    dialogo.datosList[i] = new ItemF9();
                                    // FEC is reformatted through app.Fecddmmaa with mode 4 before
                                    // it is shown.
                                    dialogo.datosList[i].fec = app.Fecddmmaa(context,respJSON.getString("FEC"),4);
                                    dialogo.datosList[i].doc = respJSON.getString("DOC");
                                    dialogo.datosList[i].can = respJSON.getDouble("CAN");
                                    dialogo.datosList[i].pvp = respJSON.getDouble("PVP");
                                    dialogo.datosList[i].pvpiva = respJSON.getDouble("PVPIVA");
                                }

                                dialogo.setPositivo(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogo.dismiss();
                                    }
                                });
                                dialogo.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    app.Mensaje(context, "Error onPostExecute(DiagLineaDoc.WebStock)", e.getMessage());
                }
            }
            // Runs after the result handling, including when result is false or an exception was
            // caught.
            pDialog.dismiss();
        }
    } //////////////FIN_DE_WebF9 /////////////////////////////////////////////

}
