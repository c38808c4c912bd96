/*
 * Shows, creates, edits, deletes and prints one commercial document held in a Documento: sales
 * classes below 6, purchase classes 6 to 8, creditor classes from 9 up (33 and 34 among them) and
 * table orders with class 69. onCreate wires the views and then either starts a new document
 * through AltaDocLocal or loads a stored one through IrDocLocal. Every handler then works on the
 * shared doc field, and RefrescarLst with PieDoc redraws the line list and totals after each
 * change. DocumentoEditable switches edit mode, which decides which buttons show and whether
 * tapping a line opens an edit dialog. Child activities report back to onActivityResult by request
 * code, and two AsyncTask subclasses fetch lines or open tables from the web service. Printing
 * either writes a PDF shared through FileProvider, or has impresion build ticket text sent over
 * the Bluetooth socket that findBT and openBT open.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.itextpdf.text.Paragraph;
import com.dorlavik.gesmovil.Documento.Linea;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class ActivityDocumento extends AppCompatActivity implements FragmentBusArt.BusArtListener {

    /**
     * Three parallel arrays indexed by spinner position: idalm holds the entity id stored on the
     * document, item the "codigo-nombre" text shown, and codalm the numeric code. onCreate fills
     * them once from the entities table; if that query returns no rows all three stay null.
     */
    private class ItemSpiAlm{
        public int[] idalm = null;
        public String[] item = null;
        public int[]  codalm= null;
    }
    private MiAplicacion app;
    private SQLiteDatabase db;
    private Button BtnDoc_cancelar;
    private Button BtnDoc_guardar;
    private Button BtnDoc_editar;
    private Button BtnDoc_alta;
    private Button BtnDoc_cabcli;
    private EditText EdtDoc_cabserie;
    private EditText EdtDoc_cabfec;
    private EditText EdtDoc_cabcliente;
    private EditText EdtDoc_cabnum;
    private EditText EdtDoc_nota;
    private Spinner SpiDoc_alm;
    private TextView LblDoc_tit;
    private TextView LblDoc_subtit;
    private LinearLayout LayDoc_panelArt;
    private LinearLayout Laydoc_panelDoc;
    private LinearLayout LayDoc_serie;

    private FragmentBusArt FraDocBusArt;
    private Button BtnDoc_comen;
    private Button BtnDoc_pdf;
    private Button BtnDoc_mail;
    private Button BtnDoc_ant;
    private Button BtnDoc_sig;
    private ImageView ImgDoc;
    private ImageView ImgMesa;
    private TextView LblDoc_cabtari;
    private TextView LblDoc_impuestos;
    private TextView LblDoc_base;
    private TextView LblDoc_cabcliente;
    private LinearLayout LayDoc_titclitar;
    private TextView LblDoc_importe;
    private LinearLayout LayPie;
    private Button BtnDoc_borrar;
    /**
     * The document on screen. AltaDocLocal and IrDocLocal replace it with a new Documento, so
     * listeners and adapters must read this field each time instead of keeping their own
     * reference.
     */
    private Documento doc=null;
    /**
     * Advance-payment document (class 56) built or reused when the total is tapped on an order or
     * delivery note. It is kept in a field so that onActivityResult, for request 4, can reload it
     * and either update it or delete it after the payments screen returns.
     */
    private Documento docentcta=null;
    /**
     * Snapshot of doc.lineas copied into an array by RefrescarLst, because the list adapters take
     * an array rather than the live list.
     */
    private Linea[] doc_lin;
    private ListView LstDoc_lin;
    private ItemSpiAlm Almacenes=new ItemSpiAlm();
    /**
     * dtt gives a two-digit year and is used in the ticket heading; dt gives a four-digit year and
     * is used for the on-screen date field and titles.
     */
    private SimpleDateFormat dtt = new SimpleDateFormat("dd-MM-yy");
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * True while the article search panel replaces the document panel; PregSalir uses it so that
     * the first Back or Cancel closes that panel instead of leaving the document.
     */
    private boolean artvisible=false;
    /**
     * Mirrors the last value passed to DocumentoEditable. ClickAlta uses it to choose between
     * adding lines and starting a new document, and the total label opens payments only while it
     * is false.
     */
    private boolean editandodoc=false;
    /**
     * Document to return to when editing is cancelled. -1 means there is none, and then Cancelar
     * closes the activity instead of reloading.
     */
    private int iddocAnt=-1;
    /**
     * Makes ClickAlta call FraDocBusArt.setDocumento only once per loaded document; AltaDocLocal
     * and IrDocLocal reset it whenever doc is replaced, so the fragment is then pointed at the new
     * one.
     */
    private boolean ActivadaBusquedaArti=false;
    /**
     * Set by AltaDocLocal and cleared by the next GuardarDoc. If that first save is of a sales
     * invoice (class 4), the payments screen opens straight away.
     */
    private boolean esdocnuevo=false;
    /**
     * onItemLongClick returns false, so the ListView also delivers the normal click after a long
     * press. This flag makes that click do nothing, and onItemClick clears it again.
     */
    private boolean  longpulsado=false;
    /**
     * Four VAT slots (taxable base, VAT rate, surcharge rate) that JuntarBases fills just before
     * the ticket tax breakdown is printed.
     */
    private double[] base={0.0,0.0,0.0,0.0};
    private double[] iva={0.0,0.0,0.0,0.0};
    private double[] rec={0.0,0.0,0.0,0.0};
    String TAG="TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documento);
        app=(MiAplicacion) getApplicationContext();
        // Screen orientation is fixed from the application setting: 0 means portrait, and any
        // other value means landscape.
        if(app.getEnHorizontal()==0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        BtnDoc_ant=(Button) findViewById(R.id.BtnDoc_ant);
        BtnDoc_sig=(Button) findViewById(R.id.BtnDoc_sig);
        BtnDoc_editar=(Button) findViewById(R.id.BtnDoc_editar);
        BtnDoc_alta=(Button) findViewById(R.id.BtnDoc_alta);
        BtnDoc_borrar=(Button) findViewById(R.id.BtnDoc_borrar);
        BtnDoc_guardar=(Button) findViewById(R.id.BtnDoc_guardar);
        BtnDoc_cancelar=(Button) findViewById(R.id.BtnDoc_cancelar);
        BtnDoc_cabcli=(Button) findViewById(R.id.BtnDoc_cabcli);
        BtnDoc_comen=(Button) findViewById(R.id.BtnDoc_comen);
        BtnDoc_pdf=(Button) findViewById(R.id.BtnDoc_pdf);
        BtnDoc_mail=(Button) findViewById(R.id.BtnDoc_mail);
        EdtDoc_cabserie=(EditText) findViewById(R.id.EdtDoc_cabserie);
        EdtDoc_cabnum=(EditText) findViewById(R.id.EdtDoc_cabnum);
        EdtDoc_cabcliente=(EditText)findViewById(R.id.EdtDoc_cabcliente);
        EdtDoc_cabfec=(EditText)findViewById(R.id.EdtDoc_cabfec);
        EdtDoc_nota=(EditText)findViewById(R.id.EdtDoc_nota);
        SpiDoc_alm=(Spinner) findViewById(R.id.SpiDoc_alm);
        LblDoc_tit=(TextView) findViewById(R.id.LblDoc_tit);
        LblDoc_subtit=(TextView) findViewById(R.id.LblDoc_subtit);
        LblDoc_cabtari=(TextView) findViewById(R.id.LblDoc_cabtari);
        LblDoc_cabcliente=(TextView)findViewById(R.id.LblDoc_cabcliente);
        LayDoc_panelArt=(LinearLayout) findViewById(R.id.LayDoc_panelArt);
        Laydoc_panelDoc=(LinearLayout) findViewById(R.id.Laydoc_panelDoc);
        LayDoc_serie=(LinearLayout)findViewById(R.id.LayDoc_serie);
        LayPie=(LinearLayout)findViewById(R.id.LayDoc_pie);
        LayDoc_titclitar=(LinearLayout) findViewById(R.id.LayDoc_titclitar);
        // The article search fragment lives in LayDoc_panelArt, which is hidden just below;
        // ClickAlta shows it, and its choices come back through onArtiSeleccionado.
        FraDocBusArt=(FragmentBusArt) getSupportFragmentManager().findFragmentById(R.id.FraDoc_art);
        ImgDoc=(ImageView) findViewById(R.id.ImgDoc);
        ImgMesa=(ImageView) findViewById(R.id.ImgDoc_mesa);
        LstDoc_lin=(ListView) findViewById(R.id.LstDoc_lin);
        LblDoc_base=(TextView) findViewById(R.id.LblDoc_base);
        LblDoc_impuestos=(TextView) findViewById(R.id.LblDoc_impuestos);
        LblDoc_importe=(TextView) findViewById(R.id.LblDoc_importe);
        LayDoc_panelArt.setVisibility(LinearLayout.GONE);
        try {
            // vContext is set before anything else in the try block, because every message, dialog
            // and database call below takes it as its Context.
            vContext=this;
            db= app.BaseDatos(vContext);
            TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
            tabHost.setup();
            setNewTab(this, tabHost, "tabDocLineas", "Lineas", R.id.LayDoc_lineas);
            setNewTab(this, tabHost, "tabDocCab", "Cabecera/Pie", R.id.ScrDoc_cab);
            // rellenar spinners
            String sql="select id_entidad,codigo,nombre from entidades where id_clase_entidad=1 order by codigo";
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                Almacenes.idalm=new int[c.getCount()];
                Almacenes.item=new String[c.getCount()];
                Almacenes.codalm=new int[c.getCount()];
                // Each row is visited by index with moveToPosition, so position i in all three
                // arrays matches spinner position i.
                for (int i=0;i<c.getCount();i++){
                    c.moveToPosition(i);
                    Almacenes.idalm[i]=c.getInt(0);
                    Almacenes.codalm[i]=c.getInt(1);
                    Almacenes.item[i]=c.getString(1)+"-"+c.getString(2);
                }
            }
            ArrayAdapter<String> adaptador_alm = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Almacenes.item);
            adaptador_alm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            SpiDoc_alm.setAdapter(adaptador_alm);
            c.close();
            // The database is closed here; later methods reopen it with app.BaseDatos whenever
            // they need it.
            db.close();

            // An IDDOC of -1 asks for a new document of class CLASEDOC; any other value is the id
            // of a stored document, which is opened read-only.
            if(this.getIntent().getExtras().getInt("IDDOC")==-1) {
                AltaDocLocal(-1,this.getIntent().getExtras().getInt("CLASEDOC"),app.getIdempre());
                // A NUMERODOC extra marks a table order: the number is put on the document and in
                // the title before any save, so GuardarDoc finds it already filled in.
                if(this.getIntent().getExtras().containsKey("NUMERODOC")){
                    // es una mesa
                    EdtDoc_cabnum.setText(Integer.toString(this.getIntent().getExtras().getInt("NUMERODOC")));
                    doc.numero=this.getIntent().getExtras().getInt("NUMERODOC");
                    LblDoc_tit.setText("Mesa " + Integer.toString(this.getIntent().getExtras().getInt("NUMERODOC")));
                }
            } else {
                IrDocLocal(this.getIntent().getExtras().getInt("IDDOC"));
                DocumentoEditable(false);
            }
            // In subapp 1 the screen always opens in edit mode, with a numeric-only number field,
            // and ClickAlta shows the article panel at once. In other modes the table lookup icon
            // is hidden.
            if(app.subapp==1){
                EdtDoc_cabnum.setInputType(InputType.TYPE_CLASS_NUMBER);
                DocumentoEditable(true);
                ClickAlta();

            }else{ImgMesa.setVisibility(LinearLayout.GONE);}
        } catch ( Exception ex ) {
            app.Mensaje(vContext,"error",ex.getMessage());
        }
        ImgDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.SelecRed(vContext);
            }
        });
        // Long press duplicates a line, but only on table orders (class 69) while editing. The
        // save button being visible is used as the edit-mode test.
        LstDoc_lin.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (BtnDoc_guardar.getVisibility() == LinearLayout.VISIBLE && doc.getClasedoc()==69) {
                        longpulsado=true;
                        doc.LineaActual = (Linea) parent.getItemAtPosition(position);
                        Integer idart=doc.LineaActual.getId_articulo();
                        Integer tipo =doc.LineaActual.tipo_item;
                        // The new line takes only the item type and article of the pressed line;
                        // its other values come from NuevaLinea and setId_articulo, not from the
                        // pressed line.
                        doc.NuevaLinea(tipo,-1);
                        doc.LineaActual.setId_articulo(idart);
                        RefrescarLst();
                    }
                } catch (Exception ex){
                    app.Mensaje(vContext,"error en OnItemLongClick",ex.getMessage());
                }
                return false;
            }
        });
        // Tapping a line edits it only while the document is editable, and is ignored right after
        // a long press (see longpulsado).
        LstDoc_lin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                try {
                    if (BtnDoc_guardar.getVisibility() == LinearLayout.VISIBLE && longpulsado==false) {
                        // Classes above 8 other than 69 use the DiagLineaGas line dialog; sales,
                        // purchases and table orders use DiagLineaDoc.
                        if (doc.getClasedoc()>8 && doc.getClasedoc()!=69){
                            final DiagLineaGas lineagas = new DiagLineaGas(vContext);
                            doc.LineaActual = (Linea) parent.getItemAtPosition(position);
                            lineagas.setNegativo(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doc.BorrarLinea(doc.LineaActual.id_lineasdoc);
                                    lineagas.dismiss();
                                    RefrescarLst();
                                }
                            });
                            lineagas.setPositivo(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // GuardarLinea returns false when the entry is rejected; the
                                    // dialog then stays open so it can be corrected.
                                    if (lineagas.GuardarLinea()) {
                                        lineagas.dismiss();
                                        RefrescarLst();
                                    }
                                }
                            });
                            boolean nuevalinea = false;
                            lineagas.show(doc.LineaActual, nuevalinea);
                        } else {
                            final DiagLineaDoc lineadoc = new DiagLineaDoc(vContext);
                            doc.LineaActual = (Linea) parent.getItemAtPosition(position);
                            lineadoc.setNegativo(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doc.BorrarLinea(doc.LineaActual.id_lineasdoc);
                                    lineadoc.dismiss();
                                    RefrescarLst();
                                }
                            });
                            // Neutral button. In subapp 1 it opens addlin with this list position,
                            // so a comment or ingredient is added at that position. Otherwise it
                            // copies the line to a new one with the same article.
                            lineadoc.setNeutro(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(lineadoc.ValidoLinea()) {
                                        if (app.subapp==1){
                                            lineadoc.dismiss();
                                            addlin(position);
                                        }else {
                                            Integer idart = doc.LineaActual.getId_articulo();
                                            Integer tipo = doc.LineaActual.tipo_item;
                                            doc.NuevaLinea(tipo, -1);
                                            doc.LineaActual.setId_articulo(idart);
                                            // setLin switches the dialog to the new copy before
                                            // GuardarLinea is called, while the pressed line keeps
                                            // what it had.
                                            lineadoc.setLin(doc.LineaActual);
                                            lineadoc.GuardarLinea();
                                            lineadoc.dismiss();
                                            RefrescarLst();
                                        }
                                    }
                                }
                            });
                            lineadoc.setPositivo(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(lineadoc.ValidoLinea()) {
                                        lineadoc.GuardarLinea();
                                        lineadoc.dismiss();
                                        RefrescarLst();
                                    }
                                }
                            });
                            boolean nuevalinea = false;
                            lineadoc.show(doc.LineaActual, nuevalinea);
                        }
                    }
                    // Cleared on every click, so only the one click that follows a long press is
                    // skipped.
                    longpulsado=false;
                } catch (Exception ex){
                    app.Mensaje(vContext,"error en OnItemClick",ex.getMessage());
                }
                return;
            }
        });
        BtnDoc_alta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClickAlta();
            }
        });
        BtnDoc_cabcli.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                // Sales classes and table orders open the customer record by customer code;
                // purchase and creditor classes open the supplier record by the origin id.
                if(doc.getClasedoc()<6 || doc.getClasedoc()==69) {
                    intent = new Intent(vContext, ActivityCliente.class);
                    intent.putExtra("CODCLI", doc.getCoddes());
                    startActivity(intent);
                } else {
                    intent = new Intent(vContext, ActivityProveedor.class);
                    intent.putExtra("ID", doc.getIdori());
                    startActivity(intent);
                }
            }
        });
        BtnDoc_cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PregSalir(false);
            }
        });
        BtnDoc_guardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 // Classes above 6, table orders included, cannot be saved without a typed number.
                 // For the other classes GuardarDoc is called even with the field empty.
                 if(doc.getClasedoc()>6 && EdtDoc_cabnum.getText().toString().isEmpty()){
                    app.Mensaje(vContext,"AVISO","Debe rellenar número de documento");
                } else {
                    if(GuardarDoc(0)) {
                        DocumentoEditable(false);
                        // In subapp 1 a successful save also closes the screen.
                        if (app.subapp==1){finish();}
                    }
                }
            }
        });
        BtnDoc_editar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Remembers the current id so that Cancel can reload this document unchanged
                    // through Cancelar.
                    iddocAnt = doc.iddoc;
                    DocumentoEditable(true);
                } catch (Exception ex) {
                    app.Mensaje(vContext, "error", ex.getMessage());
                }
            }
        });
        BtnDoc_pdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Apdfcopias();
            }
        });
        BtnDoc_mail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In subapp 1 this button saves with GuardarDoc(1), after the same number check as
                // the save button, and closes on success; otherwise it emails the document as a
                // PDF.
                if(app.subapp==1){
                    if(doc.getClasedoc()>6 && EdtDoc_cabnum.getText().toString().isEmpty()){
                        app.Mensaje(vContext,"AVISO","Debe rellenar número de documento");
                    } else {
                        if(GuardarDoc(1)) {
                            DocumentoEditable(false);
                            if (app.subapp == 1) {
                                finish();
                            }
                        }
                    }
                } else Amail();
            }
        });
        EdtDoc_cabcliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number field being enabled is used as the edit-mode test. Table orders keep
                // the customer set by AltaDocLocal, so the search is not offered for them.
                if(EdtDoc_cabnum.isEnabled() && doc.getClasedoc()!=69) {
                    Intent intent;
                    // Request codes tell onActivityResult what came back: 1 a customer, 2 a
                    // supplier (ESPROV true), 3 a creditor (ESPROV false).
                    if (doc.getClasedoc() < 6) {
                        intent = new Intent(vContext, ActivityBusCli.class);
                        intent.putExtra("FROMDOC", 2);
                        startActivityForResult(intent, 1);
                        EdtDoc_cabserie.requestFocus();
                    } else {
                        if (doc.getClasedoc() < 9) {
                            intent = new Intent(vContext, ActivityBusProv.class);
                            intent.putExtra("FROMDOC", 2);
                            intent.putExtra("ESPROV", true);
                            startActivityForResult(intent, 2);
                            EdtDoc_cabserie.requestFocus();
                        } else {
                            intent = new Intent(vContext, ActivityBusProv.class);
                            intent.putExtra("FROMDOC", 2);
                            intent.putExtra("ESPROV", false);
                            startActivityForResult(intent, 3);
                            EdtDoc_cabserie.requestFocus();
                        }
                    }
                }
            }
        });
        EdtDoc_cabfec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (EdtDoc_cabnum.isEnabled()) {
                    try {
                        DatePickerDialog d = new DatePickerDialog(vContext,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        // Calendar months are 0-based, like DatePicker's
                                        // monthOfYear, so the picked values go to doc.fecha
                                        // unchanged.
                                        doc.fecha.set(year, monthOfYear, dayOfMonth);
                                        EdtDoc_cabfec.setText(dt.format(doc.fecha.getTime()));
                                    }
                                },
                                doc.fecha.get(Calendar.YEAR), doc.fecha.get(Calendar.MONTH), doc.fecha.get(Calendar.DAY_OF_MONTH));
                        d.show();
                    } catch (Exception ex) {
                        app.Mensaje(vContext, "Error onclic(cabfec)", ex.getMessage());
                    }
                    EdtDoc_cabserie.requestFocus();
                }
            }
        });
        SpiDoc_alm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For sales and table orders the chosen entity is the document's origin; for
                // purchase and creditor classes it is the destination. This listener also runs
                // when the code calls setSelection.
                if(doc.getClasedoc()<6 || doc.getClasedoc()==69){
                    doc.setIdori(Almacenes.idalm[position]);
                } else {
                    doc.setIddes(Almacenes.idalm[position]);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        BtnDoc_comen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is the list position passed on, the same value the other new-line calls use
                // when no position has been chosen.
                addlin(-1);
            }
        });
        BtnDoc_ant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IrDocAnterior();
            }
        });
        BtnDoc_sig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IrDocSiguiente();
            }
        });
        BtnDoc_borrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialogo dialogo = new Dialogo(vContext);
                dialogo.setTitulo("BORRAR DOCUMENTO");
                dialogo.setMensaje("¿Desea borrar?");
                dialogo.setNegativo("No", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogo.dismiss();
                    }
                });
                dialogo.setPositivo("Si", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogo.dismiss();
                        BorrarDoc();
                    }
                });
                dialogo.show();
            }
        });
        LblDoc_importe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payments can be opened only when getPrivilegios(21,22) returns "S", and never
                // for table orders.
                if(app.getPrivilegios(21,22).contentEquals("S")) {
                    if (doc.getClasedoc() != 69){
                        // Invoices (class 4) and classes above 7 record payments against the
                        // document itself. Request 5 makes onActivityResult reload it, so the
                        // totals and status show the result.
                        if (editandodoc == false && (doc.getClasedoc() == 4 || doc.getClasedoc() > 7)) {
                            Intent intent = new Intent(vContext, ActivityPagos.class);
                            intent.putExtra("IDDOC", doc.iddoc);
                            intent.putExtra("IMPORTE", doc.Importe);
                            intent.putExtra("IDCLASEDOC", doc.getClasedoc());
                            intent.putExtra("IDDES", doc.getIddes());
                            intent.putExtra("IDORI", doc.getIdori());
                            startActivityForResult(intent, 5);
                        } else if(editandodoc==false && (doc.getClasedoc()==2 || doc.getClasedoc()==3) ) {
                            db= app.BaseDatos(vContext);
                            String xtd;
                            if(doc.getClasedoc()==2){xtd="PEDIDO";}else{xtd="ALBARAN";}
                            // For a delivery note A-15 the patterns are "*ALBARAN*A-15" and
                            // "*ALBARAN*A-15[^0-9]*". Notes ending in A-15, or going on after it
                            // with a non-digit, match; A-150 matches neither. upper() on both
                            // sides makes the match ignore case.
                            String xpatron = "*" + xtd + "*" + doc.serie + "-" + Integer.toString(doc.numero);
                            String[] xlike = {xpatron, xpatron + "[^0-9]*"};
                            Cursor c = db.rawQuery("select id_documento from Documentos where upper(nota) glob upper(?) or upper(nota) glob upper(?)", xlike);
                            if (c.moveToFirst()) {
                                docentcta=new Documento(app,vContext,app.getIdempre());
                                docentcta.IrADoc(c.getInt(0));
                                // An advance document already exists, so its current line gets the
                                // present total of this document, and it is recalculated and saved
                                // before payments open.
                                docentcta.LineaActual.neto=doc.Importe;
                                docentcta.LineaActual.importe=doc.Importe;
                                docentcta.CalcularTotales();
                                docentcta.Guardar(0);
                            } else {
                                docentcta = new Documento(app,vContext,app.getIdempre());
                                docentcta.Nuevo(56, app.getIdempre());
                                docentcta.setIddes(doc.getIddes());
                                // The new note reads "...PEDIDO número A-15" or "...ALBARAN número
                                // A-15", so it matches the glob search above the next time the
                                // total is tapped.
                                docentcta.nota="Entrega a cuenta para el "+xtd+" número " + doc.serie + "-"+Integer.toString(doc.numero);
                                // One line of type 3 carries the whole amount, with bruto, neto
                                // and importe all equal to this document's total.
                                docentcta.NuevaLinea(3,-1);
                                docentcta.LineaActual.bruto=doc.Importe;
                                docentcta.LineaActual.neto=doc.Importe;
                                docentcta.LineaActual.importe=doc.Importe;
                                docentcta.LineaActual.modi=true;
                                docentcta.CalcularTotales();
                                docentcta.Guardar(0);
                            }
                            Intent intent = new Intent(vContext, ActivityPagos.class);
                            intent.putExtra("IDDOC", docentcta.iddoc);
                            intent.putExtra("IMPORTE", docentcta.Importe);
                            intent.putExtra("IDCLASEDOC", docentcta.getClasedoc());
                            intent.putExtra("IDDES", docentcta.getIddes());
                            intent.putExtra("IDORI", docentcta.getIdori());
                            // Request 4 tells onActivityResult to keep or remove docentcta
                            // depending on what the payments screen recorded.
                            startActivityForResult(intent, 4);
                        }
                    }
                }
            }
        });
        ImgMesa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    WebLisMesas tarea1 = new ActivityDocumento.WebLisMesas();
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("IDBD", app.idbd);
                    jsonParam.put("EMPLEADO", app.getEmpleado());
                    jsonParam.put("PASSWORD", app.getPass());
                    jsonParam.put("ORDEN", "UNA");
                    // Integer.valueOf throws on an empty or non-numeric table number; the catch
                    // below shows that as an error message and no request is sent.
                    jsonParam.put("MESA",Integer.valueOf(EdtDoc_cabnum.getText().toString()));
                    tarea1.setDato(jsonParam);
                    tarea1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/lismesasabiertas.php");
                } catch (Exception ex) {
                    app.Mensaje(vContext,"Error",ex.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            String s;
            // Requests 1 to 3 come from the customer, supplier and creditor searches started by
            // AltaDocLocal or by tapping the customer field.
            if(requestCode>=1 && requestCode<4) {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 1) {
                        // A customer sets the destination. A tarifacli of -1 means the principal
                        // sale price list is used.
                        doc.setIddes(data.getExtras().getInt("IDCLI"));
                        s = Integer.toString(doc.getCoddes()) + "-" + doc.getNomdes();
                        if (doc.tarifacli == -1) {
                            LblDoc_cabtari.setText("Tarifa: PVP Pincipal");
                        } else {
                            LblDoc_cabtari.setText("Tarifa: " + Integer.toString(doc.tarifacli));
                        }
                    } else {
                        // A supplier or creditor sets the origin, and no price list label is
                        // shown.
                        doc.setIdori(data.getExtras().getInt("ID"));
                        s = Integer.toString(doc.getCodori()) + "-" + doc.getNomori();
                        LblDoc_cabtari.setText(null);
                    }
                    EdtDoc_cabcliente.setText(s);
                    LblDoc_subtit.setText(s);
                    // With ivainc equal to 1 prices include tax, so the separate base and tax
                    // labels are cleared and only the total is shown.
                    if(doc.ivainc==1) {
                        LblDoc_base.setText(null);
                        LblDoc_impuestos.setText(null);
                    } else {
                        LblDoc_base.setText("Base: " + String.format("%.2f",doc.totBase));
                        LblDoc_impuestos.setText("Imp: " + String.format("%.2f",doc.totIva + doc.totRecargo));
                    }
                    LblDoc_importe.setText("Total: " + String.format("%.2f",doc.Importe));

                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Any cancel from these searches closes the screen through Cancelar(true),
                    // including the first search started for a brand new document.
                    Cancelar(true);
                }
            } else if (requestCode==4){
                // The advance document is read again to get the state the payments screen saved.
                // With a nonzero Importe_lib the line amount is set to it; otherwise its payments,
                // lines and header are deleted.
                docentcta.IrADoc(docentcta.iddoc);
                if(docentcta.Importe_lib!=null && docentcta.Importe_lib!=0) {
                    docentcta.LineaActual.bruto = docentcta.Importe_lib;
                    docentcta.LineaActual.neto = docentcta.Importe_lib;
                    docentcta.LineaActual.importe = docentcta.Importe_lib;
                    docentcta.CalcularTotales();
                    docentcta.Guardar(0);
                } else {
                    db= app.BaseDatos(vContext);
                    Object[] args = new Object[1];
                    args[0]=docentcta.iddoc;
                    db.execSQL("delete from PagosDoc where id_doc_lib=?",args);
                    db.execSQL("delete from LineasDoc where id_documento=?", args);
                    db.execSQL("delete from Documentos where id_documento=?", args);
                    db.close();
                }
            }
            else if (requestCode==5){
                // After the invoice's payments screen, the document is reloaded so the totals and
                // labels show what was recorded. Request 0 (the Bluetooth enable request) reaches
                // none of these branches.
                IrDocLocal(doc.iddoc);
            }
        }catch (Exception ex){
            app.Mensaje(vContext,"error OnActivityResult",ex.getMessage());
        }
    }

    @Override
    public void onArtiSeleccionado(final ItemBusArt xItem) {
        // cs records which step was reached, so the error message in the catch shows where an
        // exception happened.
        String cs="0";
        try {
            // In subapp 1 each tap on an article adds one unit with no dialog; in other modes a
            // line dialog opens.
            if(app.subapp==1) {
                boolean found = false;
                for (int i = 0; i < doc.lineas.size() && found == false; i++) {
                    if (xItem.getIddoclin() != null) {
                        Linea linea = doc.lineas.get(i);
                        // The line id stored in the item finds its line; the tapaextra flag must
                        // also match, so the same article as an extra and at normal price stays on
                        // separate lines.
                        if (xItem.getIddoclin().intValue() == linea.id_lineasdoc && linea.tapaextra==FraDocBusArt.tapaextraactiva){
                            found=true;
                            doc.LineaActual = linea;
                            doc.LineaActual.cantidad++;
                            // The amount is recalculated by hand from quantity times net price,
                            // for example 3 units at 2.50 give 7.50, before PieDoc updates the
                            // totals.
                            doc.LineaActual.importe = doc.LineaActual.cantidad * doc.LineaActual.neto;
                            PieDoc();
                            xItem.Cantidad=doc.LineaActual.cantidad;
                        }
                    }
                }
                if(found==false){
                    doc.NuevaLinea(0,-1);
                    doc.LineaActual.setId_articulo(xItem.getIdArt());
                    // An article that already has a nonzero price switches the fragment's extra
                    // mode off through setTapaextra before the check below.
                    if(doc.LineaActual.neto!=0 && FraDocBusArt.tapaextraactiva){
                        FraDocBusArt.setTapaextra(false);
                    }
                    if(FraDocBusArt.tapaextraactiva){
                        // In extra mode the line takes the fixed price app.tapaextra as gross and
                        // net and is marked tapaextra, so later taps on the same item match this
                        // line.
                        doc.LineaActual.bruto=app.tapaextra;
                        doc.LineaActual.neto=app.tapaextra;
                        doc.LineaActual.importe=doc.LineaActual.cantidad*doc.LineaActual.neto;
                        doc.LineaActual.tapaextra=true;
                        xItem.Pvp=app.tapaextra;
                    }
                    xItem.Cantidad=doc.LineaActual.cantidad;
                    doc.LineaActual.importe=doc.LineaActual.cantidad*doc.LineaActual.neto;
                    PieDoc();
                }
                // The line id is written back into the search item, so the next tap on it finds
                // this line instead of adding a new one.
                xItem.setIddoclin(doc.LineaActual.id_lineasdoc);
            } else {
                final DiagLineaDoc lineadoc = new DiagLineaDoc(vContext);
                lineadoc.setNegativo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting the line also unlinks the item and clears its quantity and
                        // price, so the search list no longer shows it as ordered.
                        doc.BorrarLinea(xItem.getIddoclin());
                        xItem.setIddoclin(null);
                        xItem.Cantidad=0.0;
                        xItem.Pvp=null;
                        lineadoc.dismiss();
                        FraDocBusArt.ocultarTeclado(true);
                    }
                });
                // Neutral button adds a second line for the same article with the values in the
                // dialog and leaves the existing line as it was.
                lineadoc.setNeutro(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (lineadoc.ValidoLinea()) {
                            doc.NuevaLinea(0, -1);
                            doc.LineaActual.setId_articulo(xItem.getIdArt());
                            lineadoc.setLin(doc.LineaActual);
                            lineadoc.GuardarLinea();
                            lineadoc.dismiss();
                            FraDocBusArt.ocultarTeclado(true);
                        }
                    }
                });
                lineadoc.setPositivo(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(lineadoc.ValidoLinea()) {
                            lineadoc.GuardarLinea();
                            lineadoc.dismiss();
                            // After a save the item shows the line's quantity and net price, so
                            // the search list reflects what is on the document.
                            xItem.Cantidad=doc.LineaActual.cantidad;
                            xItem.Pvp=doc.LineaActual.neto;
                            FraDocBusArt.ocultarTeclado(true);
                        }
                    }
                });
                boolean found = false;
                cs="1";
                // The loop ends as soon as a line with the item's stored line id is found; that
                // line is opened for editing, otherwise a new line opens in add mode.
                for (int i = 0; i < doc.lineas.size() && found == false; i++) {
                    cs="2";
                    if (xItem.getIddoclin() != null && xItem.getIddoclin().intValue() == doc.lineas.get(i).id_lineasdoc){
                        cs="3";
                        found=true;
                        doc.LineaActual = doc.lineas.get(i);
                        lineadoc.show(doc.LineaActual, false);
                    }
                }
                if(found==false){
                    cs="4";
                    doc.NuevaLinea(0, -1);
                    cs="5";
                    doc.LineaActual.setId_articulo(xItem.getIdArt());
                    cs="6";
                    lineadoc.show(doc.LineaActual, true);
                }
                xItem.setIddoclin(doc.LineaActual.id_lineasdoc);
            }
        }  catch (Exception ex){
            app.Mensaje(vContext,"error en ArtiSeleccionado("+cs+")",ex.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While editing, Back asks before discarding changes (or closes the article panel first);
        // when not editing, the platform's default Back handling applies.
        if(EdtDoc_cabnum.isEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                PregSalir(true);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
            }
    }

    private void addlin(final int prlin){
        String[] itemscomen = null;
        // Sales delivery notes (3) and invoices (4) offer copying lines from a quotation or an
        // order in the last two slots; other classes offer adding or removing ingredients there.
        if(doc.getClasedoc()!=4 && doc.getClasedoc()!=3) {
            String[] items={"Comentarios","Comentarios Libres","Artículos Libres","Poner Ingredientes","Quitar Ingredientes"};
            itemscomen=items;
        } else {
            String[] items={"Comentarios","Comentarios Libres","Artículos Libres","añadir un presupuesto","añadir un pedido"};
            itemscomen=items;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(vContext);
        LayoutInflater inflateras = LayoutInflater.from(builder.getContext());
        View vistaa = inflateras.inflate(R.layout.dialog_tit, null);
        TextView Tituloa = (TextView) vistaa.findViewById(R.id.DialogTit);
        Tituloa.setText("AÑADIR LINEA");
        builder.setCustomTitle(vistaa);
        builder.setItems(itemscomen, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // which 3 and 4 become 1 and 2 in SerieNum.show, the same numbers AltaDocLocal
                    // uses for a sales quotation and a sales order. The source document is then
                    // chosen by series and number.
                    if(which>2 && (doc.getClasedoc()==4 || doc.getClasedoc()==3)){
                        final DiagSerieNumdoc SerieNum = new DiagSerieNumdoc(vContext);
                        SerieNum.setNegativo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SerieNum.dismiss();
                            }
                        });
                        SerieNum.setPositivo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SerieNum.GuardarLinea();
                                try {
                                    WebLineas tarea1 = new WebLineas();
                                    JSONObject jsonParam = new JSONObject();
                                    jsonParam.put("IDBD", app.idbd);
                                    jsonParam.put("ORDEN", "LINEASDOC");
                                    jsonParam.put("EMPLEADO", app.getEmpleado());
                                    jsonParam.put("PASSWORD", app.getPass());
                                    jsonParam.put("IDCLIENTE", doc.getIddes());
                                    jsonParam.put("CLASEDOC", SerieNum.tipodoc);
                                    jsonParam.put("EMPRESA", doc.getEmpresa());
                                    jsonParam.put("ANO", SerieNum.ano);
                                    jsonParam.put("SERIE", SerieNum.Serie);
                                    jsonParam.put("NUMERO", SerieNum.Numero);
                                    tarea1.setDato(jsonParam);
                                    // The lines come back asynchronously from lineasdoc.php, and
                                    // WebLineas adds them to doc; the dialog closes before they
                                    // arrive.
                                    tarea1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/lineasdoc.php");
                                }catch (Exception ex){
                                    app.Mensaje(vContext,"error",ex.getMessage());
                                }
                                SerieNum.dismiss();
                            }
                        });
                        SerieNum.show(which-2, doc.fecha.get(Calendar.YEAR), app.getIdempre());
                    } else {
                        final DiagLineaDoc lineadoc =new DiagLineaDoc(vContext);
                        lineadoc.setNegativo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doc.BorrarLinea(doc.LineaActual.id_lineasdoc);
                                lineadoc.dismiss();
                                RefrescarLst();
                            }
                        });
                        lineadoc.setNeutro(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lineadoc.dismiss();
                            }
                        });
                        lineadoc.setPositivo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lineadoc.GuardarLinea();
                                lineadoc.dismiss();
                                RefrescarLst();
                            }
                        });
                        // Options 0, 3 and 4 first show a list: stored comments for 0, ingredients
                        // for the other two.
                        if(which==0 || which==3 || which==4){
                            db= app.BaseDatos(vContext);
                            Cursor x;
                            if(which==0) {
                                x = db.rawQuery("select count(*) from Comentarios",null);
                            } else {
                                x = db.rawQuery("select count(*) from Ingredientes",null);
                            }
                            x.moveToFirst();
                            // The array is sized from count(*) and then filled by a second query,
                            // so both must read the same table without filtering.
                            final String[] itemscomen=new String[x.getInt(0)];
                            if(which==0) {
                                x = db.rawQuery("select comentario from Comentarios order by comentario",null);
                            } else {
                                x = db.rawQuery("select ingrediente from Ingredientes order by ingrediente",null);
                            }
                            int i=0;
                            while (x.moveToNext()) {
                                itemscomen[i]=x.getString(0);
                                i++;
                            }
                            x.close();
                            db.close();
                            AlertDialog.Builder builder4 = new AlertDialog.Builder(vContext);
                            LayoutInflater inflateras = LayoutInflater.from(builder4.getContext());
                            View vistaa=inflateras.inflate(R.layout.dialog_tit,null);
                            TextView Tituloa = (TextView)vistaa.findViewById(R.id.DialogTit);
                            // xtipocomen gives the text prefix: 0 none, 1 "Poner ", 2 "Quitar ".
                            // For example, ingredient Tomate with option 4 gives the line "Quitar
                            // Tomate".
                            final int xtipocomen;
                            if(which==0){Tituloa.setText("Comentarios");xtipocomen=0;}
                            else if(which==3){Tituloa.setText("Poner Ingredientes");xtipocomen=1;}
                            else {Tituloa.setText("Quitar Ingredientes");xtipocomen=2;}
                            builder4.setCustomTitle(vistaa);
                            builder4.setItems(itemscomen, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Comment lines are type 2 with quantity 1, inserted at
                                        // prlin, which is -1 from the button or a list position
                                        // from the line dialog.
                                        doc.NuevaLinea(2,prlin);
                                        doc.LineaActual.cantidad = 1.;
                                        if(xtipocomen==1){
                                            doc.LineaActual.descripcion = "Poner " + itemscomen[which];
                                        } else if (xtipocomen==2){
                                            doc.LineaActual.descripcion = "Quitar " + itemscomen[which];
                                        } else {
                                            doc.LineaActual.descripcion = itemscomen[which];
                                        }

                                        lineadoc.show(doc.LineaActual, true);
                                    } catch (Exception ex) {
                                        app.Mensaje(vContext, "Error en comentarios", ex.getMessage());
                                    }
                                }
                            });
                            builder4.setCancelable(true);
                            builder4.show();
                        } else {
                            if(which==1){
                                // Option 1 opens an empty comment line for free text; option 2
                                // adds a free article line of type 3, not linked to a stored
                                // article.
                                doc.NuevaLinea(2,prlin);
                                doc.LineaActual.cantidad = 1.;
                                lineadoc.show(doc.LineaActual, true);
                            } else{
                                doc.NuevaLinea(3,prlin);
                                lineadoc.show(doc.LineaActual, true);
                            }
                        }
                    }
                } catch (Exception ex){
                    app.Mensaje(vContext,"Error añadir linea",ex.getMessage());
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void Apdfcopias() {
        final DiagNumero diagNum = new DiagNumero(vContext);
        // One configured CIF gets 3 copies by default on sales orders; every other case starts at
        // 1.
        if(app.getCif().contentEquals("B12345678") && doc.getClasedoc()==2){
            diagNum.edtNum.setText("3");
        } else {
            diagNum.edtNum.setText("1");
        }
        diagNum.setNegativo(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diagNum.dismiss();
            }
        });
        diagNum.setPositivo(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diagNum.GuardarLinea(false);
                try {
                    String[] items = {"PDF A4", "TICKETS"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(vContext);
                    LayoutInflater inflateras = LayoutInflater.from(builder.getContext());
                    View vistaa = inflateras.inflate(R.layout.dialog_tit, null);
                    TextView Tituloa = (TextView) vistaa.findViewById(R.id.DialogTit);
                    Tituloa.setText("TIPO IMPRESION");
                    builder.setCustomTitle(vistaa);
                    int select;
                    // Tickets are preselected when a printer name is configured, and PDF
                    // otherwise.
                    if (app.impresora == null || app.impresora.isEmpty()) {
                        select = 0;
                    } else {
                        select = 1;
                    }
                    builder.setSingleChoiceItems(items, select, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // diagNum.Valor holds the copy count confirmed in the number
                                // dialog; the chosen output gets it and the dialog closes.
                                Apdf(diagNum.Valor.intValue());
                            } else {
                                Aticket(diagNum.Valor.intValue());
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } catch (Exception ex) {
                    app.Mensaje(vContext, "Error tipo impresion", ex.getMessage());
                }
                diagNum.dismiss();
            }
        });
        diagNum.show("Nº copias");
    }

    private void Apdf(int copias) {
        // PDFdoc gets the path, document and copy count; the file at that same path is then opened
        // in a viewer. The FileProvider authority is the package name plus ".provider", which must
        // match the provider declared for the app.
        try {
            String urlpdf=Environment.getExternalStorageDirectory()+File.separator+"GesMovil"+File.separator+"temporal"+".pdf";
            PDFdoc imprimir = new PDFdoc(urlpdf, doc, app, vContext,copias);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal" + ".pdf");
            Uri uri = FileProvider.getUriForFile(vContext,vContext.getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            vContext.startActivity(intent);

        } catch (Exception ex) {
            app.Mensaje(vContext, "Error", ex.getMessage());
        }
    }

    private void Amail() {
        try {
            // The PDF is always built with one copy. PDFdoc also supplies mailcli, which is used
            // as the recipient below.
            PDFdoc imprimir = new PDFdoc(Environment.getExternalStorageDirectory()+File.separator+"GesMovil"+File.separator+"temporal"+".pdf", doc, app, vContext,1);

            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal" + ".pdf");

            Uri uri = FileProvider.getUriForFile(vContext,
                    vContext.getApplicationContext().getPackageName() + ".provider", file);
            Intent email = new Intent(Intent.ACTION_SEND);
            // The subject is the document class name, and the PDF goes in EXTRA_STREAM with read
            // permission granted to the mail app.
            email.putExtra(Intent.EXTRA_SUBJECT, doc.clasedocNombre);
            email.putExtra(Intent.EXTRA_TEXT, "Adjunto Documento");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{imprimir.mailcli});
            //Attach your file
            email.putExtra(Intent.EXTRA_STREAM, uri);
            email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            email.setType("application/pdf");
            vContext.startActivity(email);
        } catch (Exception ex) {
            app.Mensaje(vContext, "Error", ex.getMessage());
        }
    }

    /**
     * Centers tx in largo columns. The left padding is half the spare space, rounded down, and
     * Completar then pads the right. For "ABC" in 8: 5 spare, 2 spaces, then "  ABC" is padded to
     * "  ABC   ". Text longer than largo is cut, or with viudas true wrapped in largo-sized pieces
     * through Completar starting at index largo+1.
     */
    private String Centrar(String tx,int largo,boolean viudas) {
        if(tx.length()>largo){
            if(viudas){return tx.substring(0,largo)+Completar(tx.substring(largo+1,tx.length()),largo,true);}
            else{return tx.substring(0,largo);}
        } else {
            if(tx.length()==largo){
                return tx;
            } else {
                int numcom = largo - tx.length();
                String blancos = "";
                for (int i = 0; i < numcom / 2; i++) {
                    blancos = blancos.concat(" ");
                }
                tx = blancos + tx;
                return Completar(tx, largo,false);
            }
        }
    }

    /**
     * Left-aligns tx in largo columns by adding spaces on the right, or cuts it to largo. With
     * viudas true, long text is cut into a largo-sized piece followed by the rest from index
     * largo+1, handled the same way, so each piece fills a full ticket width.
     */
    private String Completar(String tx,int largo, boolean viudas) {
        if(tx.length()>largo){
            if(viudas){return tx.substring(0,largo)+Completar(tx.substring(largo+1,tx.length()),largo,true);}
            else{return tx.substring(0,largo);}
        } else {
            if(tx.length()==largo){
                return tx;
            } else {
                int numcom = largo - tx.length();
                String blancos = "";
                for (int i = 0; i < numcom; i++) {
                    blancos = blancos.concat(" ");
                }
                tx = tx + blancos;
                return tx;
            }
        }
    }

    /**
     * Right-aligns tx in largo columns by adding spaces on the left, or keeps only the first largo
     * characters. For example Ajustar("UD",6) gives "    UD". It is used for number columns and
     * the totals block.
     */
    private String Ajustar(String tx,int largo){
        if(tx.length()>largo){
            return tx.substring(0,largo);
        } else {
            if(tx.length()==largo){
                return tx;
            } else {
                int numcom = largo - tx.length();
                String blancos = "";
                for (int i = 0; i < numcom; i++) {
                    blancos = blancos.concat(" ");
                }
                tx = blancos + tx;
                return tx;
            }
        }
    }

    /**
     * Turns Spanish accented letters and inverted marks into plain ASCII, and three Latin-1 symbol
     * characters, given by code, into spaces. It is used when the printer font setting is 0 or the
     * character set setting is 1.
     */
    private String LimpiarCaracteres(String str){
        return str.replaceAll("Ñ","N")
                .replaceAll("ñ","n")
                .replaceAll("Á","A")
                .replaceAll("É","E")
                .replaceAll("Í","I")
                .replaceAll("Ó","O")
                .replaceAll("Ú","U")
                .replaceAll("á","a")
                .replaceAll("é","e")
                .replaceAll("í","i")
                .replaceAll("ó","o")
                .replaceAll("ú","u")
                .replaceAll("¡","!")
                .replaceAll("¿","?")
                .replaceAll("Ç","c")
                .replaceAll("Ü","U")
                .replaceAll("ü","u")
                .replaceAll(String.valueOf((char) 0xB0), " ")
                .replaceAll(String.valueOf((char) 0xBA), " ")
                .replaceAll(String.valueOf((char) 0xAA), " ");
    }

    /**
     * Replaces accented letters with characters whose codes appear beside each line. sendData
     * encodes text as ISO-8859-1, so each of those characters reaches the printer as that single
     * byte. Capital accented vowels become plain letters.
     */
    private String Spain(String str){
        return str.replaceAll("Ñ","¥")//0xA5
                .replaceAll("ñ","¤")//0xA4
                .replaceAll("Á","A")
                .replaceAll("É","E")
                .replaceAll("Í","I")
                .replaceAll("Ó","O")
                .replaceAll("Ú","U")
                .replaceAll("á","\240")//0xA0
                .replaceAll("é","\202")//0x82
                .replaceAll("í","\241")//0xA1
                .replaceAll("ó","\242")//0xA2
                .replaceAll("ú","\243")//0xA3
                .replaceAll("¿","\250")//0xA8
                .replaceAll("¡","\255")//0xAD
                .replaceAll("Ç","\200")//0x80
                .replaceAll("Ü","\232")//0x9A
                .replaceAll("ü","\201")//0x81
                .replaceAll(String.valueOf((char) 0xBA), String.valueOf((char) 0xA7))
                .replaceAll(String.valueOf((char) 0xAA), String.valueOf((char) 0xA6))
                .replaceAll(String.valueOf((char) 0xB0), String.valueOf((char) 0xF8));
    }

    /**
     * Prints one ticket, then asks before each further copy. With copies 3: print, confirm,
     * Aticket(2) prints, confirm, Aticket(1) prints, and no dialog is shown after the last.
     */
    private void Aticket(final int copias) {
        try {
            impresion(app.emulacion);
            final int xc=copias-1;
            if (xc>0) {
                final Dialogo dialogo=new Dialogo(vContext);
                dialogo.setTitulo("CORTE TICKECT");
                dialogo.setMensaje("PULSE OK PARA CONTINUAR");
                dialogo.setPositivo("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Aticket(xc);
                        dialogo.dismiss();
                    }
                });
                dialogo.show();
            }
        } catch (Exception ex) {
            app.Mensaje(vContext, "Error aticket", ex.getMessage());
        }
    }

    /**
     * Builds the ESC/POS print-mode command ESC ! followed by one mode byte. Any type not listed
     * falls back to the same byte as type 1. impresion passes the configured font number straight
     * in for format 2.
     */
    private String Fuente(int tipo){
        if (tipo==1) {
            return String.valueOf((char) 0x1B)+ "!"+String.valueOf((char)0x01);//numero 1 sin negrita ni rayas
        }else if (tipo==2) {
            return String.valueOf((char) 0x1B)+ "!"+String.valueOf((char)0x00);//texto normal ni negrita
        } else if (tipo==3){//texto 2 normal
            return String.valueOf((char) 0x1B)+ "!"+String.valueOf((char)0x21);
        } else if (tipo==4){//texto 1 normal
            return String.valueOf((char) 0x1B)+ "!"+String.valueOf((char)0x20);
        } else {//letra2
            return String.valueOf((char) 0x1B)+ "!"+String.valueOf((char)0x01);
        }
    }

    // prFormato 1: impresora con comandos "! U1"; 2: impresora ESC/POS
    private void impresion(int prFormato) {
        // Format 2 ends lines with CR LF, formats 0 and 1 with CR only; ESC @ is the ESC/POS
        // printer reset and ESC G toggles double-strike.
        String xSaltoCarro=String.valueOf((char) 0x0D);
        String xTitulo1=String.valueOf((char)0x1B)+"G1";
        String xTitulo0=String.valueOf((char)0x1B)+"G0";
        String xLetrachica=String.valueOf((char)0x1B)+"-2";
        String xLetranormal=String.valueOf((char)0x1B)+"-0";
        String xiniciarimpresora=String.valueOf((char)0x1b)+"@";

        if(prFormato==2){xSaltoCarro=String.valueOf((char) 0x0D)+String.valueOf((char) 0x0A);}

        String xTexto = "";
        // Only format 1 connects before building the ticket and then sends it in pieces as it
        // goes; formats 0 and 2 build the whole ticket in one string and connect at the end.
        boolean bluetooth=true;
        try {
            if(prFormato==1) {
                if (findBT()) {
                    if (!openBT()) {
                        app.Mensaje(vContext, "Aviso", "No se ha podido conectar con " + app.impresora);
                        bluetooth = false;
                    } else {
                        synchronized (this) {
                            // Object.wait needs the object's monitor, hence the synchronized
                            // block; this only pauses 500 ms after connecting, before the first
                            // command.
                            this.wait(500);
                        }
                    }
                }
            }
            if(bluetooth) {
                int xFuente, xTamTexto, impnegrita;
                int impcartab,impdes,impunidad,impunidades,impbruto,impbrutodec,impdto,impdtodec,impneto,impnetodec,impimporte,impiva;
                int anchoticket, impjuegoascii;
                int impnomcom, impraz, impcif, impdir, imppob, imppro, imptlf, impmail;

                // The settings are read by column index, so the order of this select list must
                // stay in step with the getInt calls below; column 5 is selected but never read.
                db = app.BaseDatos(vContext);
                String sql = "SELECT cuefuente,cuesize,cuenegro,cuenumcol,cueudesnumlin,cuedatosext," ;
                sql =  sql +"cueudescol,cueudesdec,cuebrutocol,cuebrutodec,cuedtocol,cuedtodec,";
                sql =  sql +"cuenetocol,cuenetodec,cueimpcol,cueiva, ticnumcol,juegoascii,";
                sql =  sql +"impNomComer,impRaz, impCid,impDom,impPob,impPro,impTlf,impEma,logotic FROM Config";

                Cursor x = db.rawQuery(sql,null);
                x.moveToFirst();
                xFuente = x.getInt(0);
                xTamTexto = x.getInt(1);
                impnegrita = x.getInt(2);
                impcartab = x.getInt(3);
                impdes = x.getInt(4);
                impunidad = x.getInt(6);
                impunidades = x.getInt(7);
                impbruto = x.getInt(8);
                impbrutodec = x.getInt(9);
                impdto = x.getInt(10);
                impdtodec = x.getInt(11);
                impneto = x.getInt(12);
                impnetodec = x.getInt(13);
                impimporte = x.getInt(14);
                impiva = x.getInt(15);
                anchoticket = x.getInt(16);
                impjuegoascii = x.getInt(17);
                impnomcom = x.getInt(18);
                impraz =       x.getInt(19);
                impcif =       x.getInt(20);
                impdir =       x.getInt(21);
                imppob =       x.getInt(22);
                imppro =       x.getInt(23);
                imptlf  =      x.getInt(24);
                impmail =      x.getInt(25);

                if (prFormato==1) {
                    // Format 1 opens a page and sets a large bold title style for the company
                    // lines; later SETLP and SETBOLD commands switch styles between sections.
                    sendData("! U1 BEGIN-PAGE");
                    sendData("! U1 SETLP 7 1 48");
                    sendData("! U1 SETBOLD 2");
                } else if (prFormato==2)   {
                    // logo guardado en base64
                    if(x.getType(26)!=Cursor.FIELD_TYPE_NULL) {
                        byte[] decodedString = Base64.decode(x.getBlob(26), Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        print_image(decodedByte);
                    }

                    xTexto  =  xTexto  + xiniciarimpresora;
                    xTexto  =  xTexto  + Completar(" ",anchoticket,false) + xSaltoCarro;
                    xTexto  =  xTexto  + Fuente(4);
                    xTexto  =  xTexto  +xTitulo1;
                }

                String sql1 = "select nombre_comercial,empresa,cif,domicilio,cod_postal,poblacion," ;
                sql1=sql1+"provincia,telefono,email from Config";

                Cursor t = db.rawQuery(sql1,null);
                t.moveToFirst();

                boolean trasLogo=false;
                String tr;
                // The trade name is printed only when enabled and not blank. Format 2 allows 16
                // characters in the large title font on tickets up to 32 wide and 24 on wider
                // ones; a longer name drops to the normal font and is centered and wrapped over
                // the full width.
                if (impnomcom == 1 && t.getType(0)!=Cursor.FIELD_TYPE_NULL && !t.getString(0).trim().equals("") && !t.getString(0).trim().equals(" ")) {
                    tr=t.getString(0).trim();
                    if (prFormato==2){
                        if (anchoticket<=32){
                            if (tr.length()>16){
                                xTexto  =  Fuente(2) + xTitulo1 + Centrar(tr,anchoticket,true)+xSaltoCarro;
                            } else {
                                xTexto  =  xTexto  + Centrar(tr,16,false)+xSaltoCarro;
                            }
                        } else {
                            if (tr.length()>24){
                                xTexto  =  Fuente(2) + xTitulo1 + Centrar(tr,anchoticket,true)+xSaltoCarro;
                            } else {
                                xTexto  =  xTexto  + Centrar(tr,24,false)+xSaltoCarro;
                            }
                        }
                    } else {
                        xTexto  =  xTexto  + Centrar(tr,anchoticket,false)+xSaltoCarro;
                    }
                    // Format 1 sends the title as soon as it is built, then switches to smaller
                    // line spacing for the rest of the heading.
                    if (prFormato==1) {
                        if (xFuente==0){xTexto = LimpiarCaracteres(xTexto);}
                        sendData(xTexto);
                        xTexto="";
                        sendData("! U1 SETLP 7 0 24");
                    }
                    // trasLogo records that a title line was printed, so the company name below is
                    // printed at normal size instead of as a second title.
                    trasLogo=true;
                }
                if (trasLogo && prFormato==2){
                    xTexto  =  xTexto  + Fuente(2) ;
                    xTexto  =  xTexto  +xTitulo1;
                }
                tr="";
                if (t.getType(1)!=Cursor.FIELD_TYPE_NULL){tr=t.getString(1).trim();}

                // The company name gets the same large-title rules as the trade name only in
                // format 2 and only when no trade name was printed; otherwise it is centered and
                // wrapped at full width.
                if (impraz == 1) {
                    if (trasLogo==false && prFormato==2) {
                        if (anchoticket<=32){
                            if (tr.length()>16){
                                xTexto  =  Fuente(2) + xTitulo1 + Centrar(tr,anchoticket,true)+xSaltoCarro;
                            } else {
                                xTexto  =  xTexto  + Centrar(tr,16,false)+xSaltoCarro;
                            }
                        } else {
                            if (tr.length()>24){
                                xTexto  =  Fuente(2) + xTitulo1 + Centrar(tr,anchoticket,true)+xSaltoCarro;
                            } else {
                                xTexto  =  xTexto  + Centrar(tr,24,false)+xSaltoCarro;
                            }
                        }
                    } else  {
                        xTexto  =  xTexto  + Centrar(tr, anchoticket,true)+xSaltoCarro;
                    }
                }
                if (prFormato==1 && trasLogo==false  ) {
                    if (xFuente==0){xTexto = LimpiarCaracteres(xTexto);}
                    sendData(xTexto);
                    xTexto="";
                    sendData("! U1 SETLP 7 0 24");
                }
                if (prFormato==2){
                    xTexto  =  xTexto  + Fuente(2) ;
                    xTexto  =  xTexto  +xTitulo1;
                }

                tr=""; if (t.getType(2)!=Cursor.FIELD_TYPE_NULL){tr=t.getString(2).trim();}
                if (impcif == 1) {xTexto  =  xTexto  + Centrar(tr,anchoticket,true) +xSaltoCarro;}

                tr="";if (t.getType(3)!=Cursor.FIELD_TYPE_NULL){tr=t.getString(3).trim();}
                if (impdir == 1) {xTexto  =  xTexto  + Centrar(tr,anchoticket,true) +xSaltoCarro;}

                String tc="";String tp="";
                if (imppob == 1) {
                    if (t.getType(4)!=Cursor.FIELD_TYPE_NULL && t.getType(5)!=Cursor.FIELD_TYPE_NULL){
                        tc="("+t.getString(4).trim()+") "+t.getString(5).trim();
                    }
                }
                if (imppro == 1) {if (t.getType(6)==Cursor.FIELD_TYPE_NULL){tp="";}else{tp=t.getString(6).trim();}}
                // Postal code with town, and province, share one line when their lengths add up to
                // less than the width, otherwise each gets its own line. For example 15 + 10
                // characters on a 32-column ticket fit on one line.
                if ((tc.length()+tp.length())>0) {
                    if ((tc.length()+tp.length())<anchoticket) {
                        xTexto  =  xTexto  + Centrar(tc+" "+tp,anchoticket,true) + xSaltoCarro;
                    } else {
                        xTexto  =  xTexto  + Centrar(tc,anchoticket,true) + xSaltoCarro;
                        xTexto  =  xTexto  + Centrar(tp,anchoticket,true) + xSaltoCarro;
                    }
                }

                tr="";if (t.getType(7)!=Cursor.FIELD_TYPE_NULL){tr=t.getString(7).trim();}
                if (imptlf == 1) {xTexto  =  xTexto  + Centrar(tr,anchoticket,true)+xSaltoCarro;}
                tr="";if (t.getType(8)!=Cursor.FIELD_TYPE_NULL){tr=t.getString(8).trim();}
                if (impmail == 1) {xTexto  =  xTexto  + Centrar(tr,anchoticket,true) + xSaltoCarro;}
                t.close();

                if (prFormato == 1) {
                    if (xFuente==0){
                        xTexto = LimpiarCaracteres(xTexto);
                    }
                    sendData(xTexto);
                    xTexto="";

                    sendData("! U1 SETBOLD 0");
                    sendData("! U1 SETLP 7 0 24");
                }

                if (prFormato==2) {xTexto=xTexto+ xTitulo0;}

                xTexto  =  xTexto + Completar(" ",anchoticket,false)+xSaltoCarro;
                xTexto  =  xTexto + Centrar("CLIENTE",anchoticket,false)+xSaltoCarro;

                // The customer row is read for doc.getIddes(), and each missing field prints as a
                // blank centered line.
                Cursor s = db.rawQuery("select nombre_comer,nombre,nif,domicilio,cp,poblacion,provincia from Clientes where idcliente="+Integer.toString(doc.getIddes()),null);
                s.moveToFirst();
                if (s.getType(1)==Cursor.FIELD_TYPE_NULL){
                    tr="";
                }else{
                    tr=s.getString(1).trim();
                }
                xTexto  =  xTexto  + Centrar(tr,anchoticket,true)+xSaltoCarro;

                if (s.getType(2)==Cursor.FIELD_TYPE_NULL){
                    tr="";
                }else{
                    tr=s.getString(2).trim();
                }
                xTexto  =  xTexto  + Centrar(tr,anchoticket,true)+xSaltoCarro;

                if (s.getType(3)==Cursor.FIELD_TYPE_NULL){
                    tr="";
                }else{
                    tr=s.getString(3).trim();
                }
                xTexto  =  xTexto  + Centrar(tr,anchoticket,true)+xSaltoCarro;

                if (s.getType(4)==Cursor.FIELD_TYPE_NULL || s.getType(5)==Cursor.FIELD_TYPE_NULL) {
                    tc="";
                }else {
                    tc="("+s.getString(4).trim()+") "+s.getString(5).trim();
                }
                if (s.getType(6)==Cursor.FIELD_TYPE_NULL) {
                    tp="";
                }else {
                    tp=s.getString(6).trim();
                }
                if (tc.length()+tp.length()<anchoticket) {
                    xTexto  =  xTexto  + Centrar(tc+" "+tp,anchoticket,true) +xSaltoCarro;
                } else {
                    xTexto  =  xTexto  + Centrar(tc,anchoticket,true)+xSaltoCarro;
                    xTexto  =  xTexto  + Centrar(tp,anchoticket,true) +xSaltoCarro;
                }
                s.close();

                xTexto  =  xTexto  + Completar(" ",anchoticket,false) + xSaltoCarro;

                // Classes below 7 print series-number; purchase and creditor classes print the
                // document number text numdoc.
                if (doc.getClasedoc() <7) {
                    tr=doc.serie+"-"+Integer.toString(doc.numero);
                } else {
                    tr=doc.numdoc;
                }

                if (prFormato==2) {
                    xTexto  =  xTexto + Fuente(xFuente);
                    xTexto  =  xTexto +xTitulo0;
                }

                // The heading line is the class name, the number and the date in dd-MM-yy; it is
                // centered and wraps if longer than the width.
                tp=doc.clasedocNombre+" "+tr+" DE "+dtt.format(doc.fecha.getTime());
                xTexto  =  xTexto  + Centrar(tp,anchoticket,true) ;

                // cabecera de columnas de las lineas
                int parcial=0;
                String tunid="";
                if (impunidad >0 ){
                    if (impunidades >0 ){
                        parcial=impunidad+1+impunidades;
                    } else {
                        parcial=impunidad;
                    }
                    tunid=Ajustar("UD",parcial);
                }
                tc="";
                if (impbruto >0 ){
                    if (impbrutodec >0 ){
                        tc=" "+Ajustar("BRUTO",impbruto+1+impbrutodec);
                        parcial=parcial+1+impbruto+1+impbrutodec;
                    } else {
                        tc=" "+Ajustar("BRUTO",impbruto);
                        parcial=parcial+1+impbruto;
                    }
                }
                if (impdto >0 ){
                    if (impdtodec >0 ){
                        tc=tc+" "+Ajustar("DTO",impdto+1+impdtodec);
                        parcial=parcial+1+impdto+1+impdtodec;
                    } else {
                        tc=tc+" "+Ajustar("DTO",impdto);
                        parcial=parcial+1+impdto;
                    }
                }

                if (impneto >0 ){
                    if (impnetodec >0 ){
                        tc=tc+" "+Ajustar("NETO",impneto+1+impnetodec);
                        parcial=parcial+1+impneto+1+impnetodec;
                    } else {
                        tc=tc+" "+Ajustar("NETO",impneto);
                        parcial=parcial+1+impneto;
                    }
                }

                if (impimporte >0){
                    // The amount column is always given 2 decimals, so it gets 3 extra places over
                    // impimporte; the line loop uses the same width.
                    tc=tc+" "+Ajustar("IMPORTE",impimporte+3);
                    parcial=parcial+1+impimporte+3;
                }
                if (impiva  >0 ){
                    tc=tc+" "+Ajustar("IV",impiva);
                    parcial=parcial+1+impiva;
                }

                String tcab;
                // With impdes 1 the description sits between the units and the numbers, with width
                // impcartab - parcial - 1; for example 42 - 25 - 1 leaves 16 columns. Other values
                // print the description on its own line above the numbers.
                if (impdes==1){
                    tcab=tunid+" "+
                            Completar("ARTICULO",impcartab-parcial-1,false)
                            +tc;
                } else {
                    tcab=tunid+tc;
                }
                if (prFormato==1) {
                    if (xFuente==0){
                        xTexto = LimpiarCaracteres(xTexto);
                    }

                    sendData(xTexto);
                    if (impnegrita==1){sendData("! U1 SETBOLD 2");}
                    // The line spacing sent follows the font: font 0 gets 24 at size 2 and 18
                    // otherwise; other fonts get 24 at size 0 and 48 otherwise.
                    sendData("! U1 SETLP "+Integer.toString(xFuente)+" "+Integer.toString(xTamTexto)+" "
                            +(xFuente==0?(xTamTexto==2?"24":"18"):(xTamTexto==0?"24":"48")));
                    xTexto="";
                }
                String tlin;
                if (prFormato==2)  {
                    // In format 2 the column header line is printed double-struck and underlined,
                    // then both styles are turned off.
                    tlin=xTexto+xTitulo1+xLetrachica;
                } else {
                    tlin=xTexto;
                }
                tlin=tlin+Completar(tcab,impcartab,false)+xSaltoCarro;
                if (prFormato==2) {
                    tlin=tlin+xLetranormal+xTitulo0;
                }else {
                    // Format 1 has no underline here, so a row of dashes of print width goes under
                    // the header.
                    tr="";for (int i=1;i<=impcartab;i++){tr=tr+"-";}
                    tlin=tlin+tr+xSaltoCarro;
                }

                for(int i=0;i<doc.lineas.size();i++) {
                    // The loop moves doc.LineaActual to each line in turn, so after printing the
                    // document's current line is its last line.
                    doc.LineaActual = doc.lineas.get(i);
                    // Comment lines (type 2) print only their description, padded to the print
                    // width, with no numbers.
                    if (doc.LineaActual.tipo_item == 2) {
                        tlin = tlin + Completar(doc.LineaActual.descripcion, impcartab, false) + xSaltoCarro;
                    } else {
                        double dto=0;
                        // The discount is worked out from gross and net: gross 10 and net 8 give
                        // (1 - 0.8) * 100 = 20. A gross of zero leaves it at 0.
                        if (doc.LineaActual.bruto!=0){dto=(1.0-(doc.LineaActual.neto/doc.LineaActual.bruto))*100;}
                        // impdes 2 prints the description cut to one line, and impdes 3 wraps it
                        // over several lines, in both cases above the numbers.
                        if (impdes > 1) {
                            if (impdes == 3) {
                                tlin=tlin+Completar(doc.LineaActual.descripcion, impcartab, true) + xSaltoCarro;
                            } else {
                                tlin=tlin+Completar(doc.LineaActual.descripcion, impcartab, false) + xSaltoCarro;
                            }

                        }
                        tr = "";
                        if (impunidad > 0) {
                            // The configured widths become a printf pattern; for example 3 and 2
                            // give "%3.2f", so 2 prints as "2.00" before Ajustar right-aligns it
                            // in 6 columns.
                            tp = String.format("%" + impunidad + "." + impunidades + "f", doc.LineaActual.cantidad);
                            if (impunidades > 0) {
                                tr = Ajustar(tp, impunidad + 1 + impunidades);
                            } else {
                                tr = Ajustar(tp, impunidad);
                            }
                        }
                        if (impdes == 1) {
                            tr = tr + " " + Completar(doc.LineaActual.descripcion, impcartab - parcial - 1, false);
                        }
                        if (impbruto > 0) {
                            tp = "%" + impbruto+"."+impbrutodec+"f";
                            tp = String.format(tp,doc.LineaActual.bruto);
                            if (impbrutodec > 0) {
                                tr = tr + " " + Ajustar(tp, impbruto + 1 + impbrutodec);
                            } else {
                                tr = tr + " " + Ajustar(tp, impbruto);
                            }
                        }
                        if (impdto > 0) {
                            tp = "%" + impdto+"."+impdtodec+"f";
                            tp = String.format(tp,dto);
                            if (impdtodec > 0) {
                                tr = tr + " " + Ajustar(tp, impdto + 1 + impdtodec);
                            } else {
                                tr = tr + " " + Ajustar(tp, impdto);
                            }
                        }
                        //Neto
                        if (impneto > 0) {
                            tp = "%" + impneto+"."+impnetodec+"f";
                            tp = String.format(tp,doc.LineaActual.neto);
                            if (impnetodec > 0) {
                                tr = tr + " " + Ajustar(tp, impneto + 1 + impnetodec);
                            } else {
                                tr = tr + " " + Ajustar(tp, impneto);
                            }
                        }
                        //importe
                        if (impimporte > 0) {
                            tp = "%" + impimporte + ".2f";
                            tr = tr + " " + Ajustar(String.format(tp,doc.LineaActual.importe),impimporte+3);
                        }
                        //Iva
                        if (impiva > 0) {
                            tp = "%" + impiva + ".0f";
                            tr = tr + " " + Ajustar(String.format(tp,doc.LineaActual.iva),impiva);
                        }
                        tlin = tlin + tr + xSaltoCarro;
                    }
                }


                if (doc.ivainc==1){
                    tlin=tlin+Completar(" ",impcartab,false)+xSaltoCarro;
                    tlin=tlin+Centrar("***  Importes iva incluido  ***",impcartab,false)+xSaltoCarro;
                }

                if (prFormato == 1) {
                    if (xFuente==0){
                        tlin = LimpiarCaracteres(tlin);
                    }

                    sendData(tlin);
                    tlin="";
                    sendData("! U1 SETBOLD 0");
                    sendData("! U1 SETLP 7 0 24");
                }

                // numdif counts VAT slots with a nonzero base. displ and ddrec end up holding the
                // rates of the last such slot and are used only when there is a single slot.
                JuntarBases();
                int numdif=0;
                double displ=0;
                double ddrec=0;
                for(int i=0;i<4;i++){
                    if(base[i]!=0){
                        displ=iva[i];
                        ddrec=rec[i];
                        numdif=numdif+1;
                    }
                }

                // With more than one rate, a table lists base, rate, VAT and surcharge for each
                // slot. For example base 100 at 21 gives VAT 21.00; the surcharge column is left
                // blank when the document has no surcharge.
                if (numdif>1){
                    if (prFormato==2) {tlin=tlin+ Fuente(2);}
                    tr="";
                    for (int i=1;i<=anchoticket;i++){tr=tr+"-";}
                    tlin=tlin+tr;

                    tlin=tlin+Centrar("     BASE %IV       IVA  RECARGO",anchoticket,false);
                    for(int i=0;i<4;i++){
                        if(base[i]!=0){
                            tr=Ajustar(String.format("%,.2f",base[i]),9)+"  "+Ajustar(String.format("%,2.0f",iva[i]),2);
                            tr=tr+" "+Ajustar(String.format("%,.2f",base[i]*iva[i]/100),9);
                            if (doc.dameTotRecargo()==0) {
                                tr=tr+" "+ Completar(" ",8,false);
                            } else {
                                tr=tr+" "+ Ajustar(String.format("%,.2f",base[i]*rec[i]/100),8);
                            }
                            tlin=tlin+Centrar(tr,anchoticket,false)+xSaltoCarro;
                        }
                    }
                }
                if (prFormato==2) {tlin=tlin+ Fuente(2)+xTitulo0;}
                tr="";
                for (int i=1;i<=anchoticket;i++){tr=tr+"=";}
                tlin=tlin+tr;


                // The totals lines get no line break; each is padded or cut to exactly anchoticket
                // characters.
                tlin=tlin+Ajustar(" BASE: "+String.format("%,12.2f",doc.dameTotBase()),anchoticket);

                if(numdif>1) {
                    tlin=tlin+Ajustar("  IVA: "+String.format("%,12.2f",doc.dameTotIva()),anchoticket) ;
                } else {
                    // With a single rate the VAT label shows it, for example "IVA(21%):", using
                    // the rate kept in displ.
                    tlin=tlin+Ajustar("IVA("+String.format("%,2.0f",displ)+"%): "+String.format("%,12.2f",doc.dameTotIva()),anchoticket);
                }
                if(doc.dameTotRecargo()!=0) {
                    if(numdif>1) {
                        tlin = tlin + Ajustar("  REC: " +
                                    String.format("%,12.2f", doc.dameTotRecargo()), anchoticket);
                    } else {
                        tlin = tlin + Ajustar("REC(" +
                                String.format("%,2.2f", ddrec) + "%): " +
                                String.format("%,12.2f", doc.dameTotRecargo()), anchoticket);
                    }
                }
                if(doc.dameTotIrpf()!=0) {
                    tlin = tlin + Ajustar("IRPF: " +
                            String.format("%,12.2f", doc.dameTotIrpf()), anchoticket);
                }
                if (prFormato == 1) {
                    if (xFuente==0){
                        tlin = LimpiarCaracteres(tlin);
                    }

                    sendData(tlin+xSaltoCarro);
                    tlin="";

                    sendData("! U1 SETBOLD 2");
                    sendData("! U1 SETLP 7 1 48");
                }

                if (prFormato ==2 ) {
                    tlin=tlin+ Fuente(4)+xTitulo1;
                    // The total is printed in the large font. Tickets narrower than 32 use a
                    // 10-column number field, others 18.
                    if( anchoticket<32) {
                        tlin = tlin + "TOTAL:" + Ajustar(String.format("%,8.2f", doc.Importe), 10);
                    } else {
                        tlin = tlin + "TOTAL:" + Ajustar(String.format("%,12.2f", doc.Importe), 18);
                    }
                    tlin=tlin+Fuente(2)+xTitulo0;

                } else {
                    tlin=tlin+Ajustar("TOTAL: "+String.format("%,12.2f",doc.Importe),anchoticket)  ;
                }
                if (prFormato == 1) {
                    if (xFuente==0){
                        tlin = LimpiarCaracteres(tlin);
                    }

                    sendData(tlin+xSaltoCarro);

                    tlin="";
                    sendData("! U1 SETBOLD 0");
                    sendData("! U1 SETLP 7 0 24");
                }
                tr="";
                for (int i=1;i<=anchoticket;i++){tr=tr+"=";}
                tlin=tlin+tr+xSaltoCarro;

                //DIFERENTES PAGOS
                if(doc.getClasedoc()<=4){
                    db = app.BaseDatos(vContext);
                    Integer iddocOriLib=0;
                    Cursor p;
                    if(doc.getClasedoc()<4){
                        String xtd;
                        if(doc.getClasedoc()==2){xtd="PEDIDO";}else{xtd="ALBARAN";}
                        String xpatron = "*" + xtd + "*" + doc.serie + "-" + Integer.toString(doc.numero);
                        String[] xlike = {xpatron, xpatron + "[^0-9]*"};
                        p = db.rawQuery("select id_documento from Documentos where upper(nota) glob upper(?) or upper(nota) glob upper(?)", xlike);
                        if (p.moveToFirst()) {
                            iddocOriLib=p.getInt(0);
                        }
                        p.close();
                        sql="select id_clase_doc,importe,fecha from PagosDoc p ";
                        sql=sql+" left join entidades ori on (ori.id_entidad=p.id_ent_ori) ";
                        sql=sql+" left join entidades des on (des.id_entidad=p.id_ent_des) ";
                        sql=sql+" left join entidades age on (age.id_entidad=p.id_ent_age)";
                        // iddocOriLib stays 0 when no advance document matches, and that id is
                        // still used in this query.
                        sql=sql+" where id_doc_lib="+iddocOriLib.toString()+" order by fecha,id_doc";
                        p = db.rawQuery(sql,null);
                    } else {
                        // Invoices list the payments made against their own id.
                        sql="select id_clase_doc,importe,fecha from PagosDoc where id_doc_lib="+Integer.toString(doc.iddoc);
                        p = db.rawQuery(sql,null);
                    }
                    if (p.getCount()>0) {
                        Double tpag=0.0;
                        boolean xprimero=true;
                        if(doc.getClasedoc()<4){tp="Ent.cta: ";} else {tp="Pago: ";}
                        for (int i=0;i<p.getCount();i++){
                            p.moveToPosition(i);
                            // Only payment classes 10 to 13 are printed; any other class is
                            // skipped by continue, which also leaves xprimero unchanged, so no
                            // separator is added for it.
                            if (p.getInt(0)==10) {//metalico
                                if(xprimero==false){tp=tp+"| ";}
                                tp=tp+app.Fecddmmaa(vContext,p.getString(2),2)+" Metalico: "+String.format("%,.2f",p.getDouble(1));
                                tpag=tpag+p.getDouble(1);
                            } else if (p.getInt(0)==11){//tarjeta
                                if(xprimero==false){tp=tp+"| ";}
                                tp=tp+app.Fecddmmaa(vContext,p.getString(2),2)+" Tarjeta: "+String.format("%,.2f",p.getDouble(1));
                                tpag=tpag+p.getDouble(1);
                            } else if (p.getInt(0)==12){//transferencia
                                if(xprimero==false){tp=tp+"| ";}
                                tp=tp+app.Fecddmmaa(vContext,p.getString(2),2)+" Transferencia:"+String.format("%,.2f",p.getDouble(1));
                                tpag=tpag+p.getDouble(1);
                            } else if (p.getInt(0)==13){
                                if(xprimero==false){tp=tp+"| ";}
                                tp=tp+app.Fecddmmaa(vContext,p.getString(2),2)+" Talon/cheque:"+String.format("%,.2f",p.getDouble(1));
                                tpag=tpag+p.getDouble(1);
                            } else {
                                continue;
                            }
                            xprimero=false;
                        }
                        // Classes 1 to 3 also show what is still owed, for example a total of 100
                        // less 30 paid prints 70.00.
                        if(doc.getClasedoc()<4){tp=tp+" resta por pagar: "+String.format("%,.2f",doc.Importe-tpag);}
                        tlin=tlin + Completar(tp,anchoticket,true);
                    }
                }
                if (doc.nota!=null){
                    tlin=tlin+Completar("Nota: "+doc.nota,anchoticket,true);
                }

                tr="";
                for (int i=1;i<=anchoticket;i++){tr=tr+"-";}
                tlin=tlin+tr+xSaltoCarro;

                tr="";
                for (int i=1;i<=anchoticket;i++){tr=tr+" ";}
                tlin=tlin+tr+xSaltoCarro;

                // Formats 0 and 2 send the whole ticket at once. Format 2 always maps characters
                // with Spain; format 0 maps them with LimpiarCaracteres or Spain depending on the
                // character set setting. The connection is opened, used and closed here.
                if (prFormato == 0 || prFormato == 2) {
                    if (prFormato==2){
                        tlin=Spain(tlin);
                    } else {
                        if (impjuegoascii==1) {
                            tlin = LimpiarCaracteres(tlin);
                        }
                        if (impjuegoascii==2) {
                            tlin = Spain(tlin);
                        }
                    }

                    tlin = tlin + Completar(" ", anchoticket, false) + xSaltoCarro;

                    tlin = tlin + xiniciarimpresora;
                    if(findBT()==true) {
                        if (!openBT()) {
                            app.Mensaje(vContext, "Aviso", "No se ha podido conectar con " + app.impresora);
                        } else {
                            synchronized (this) {
                                this.wait(500);
                            }
                            sendData(tlin);
                        }
                        closeBT();
                    }
                } else {
                    // Format 1 sends the last piece, ends the page and closes the connection
                    // opened at the start.
                    if (xFuente==0){
                        tlin = LimpiarCaracteres(tlin);
                    }
                    sendData(tlin);
                    sendData(xSaltoCarro);
                    sendData("! U1 END-PAGE");
                    closeBT();
                }
            }
        }
        catch (Exception ex)
        {
            app.Mensaje(vContext,"Error aticket",ex.getMessage());
        }

    }

    /**
     * Prints the bitmap with the ESC/POS 24-dot bit-image mode, one band of 24 pixel rows at a
     * time, each band followed by a line feed. convertBitmap must run first because it fills dots.
     * The connection is opened and closed here, apart from the text that follows.
     */
    private void print_image(Bitmap bmpOrg) throws IOException {
        convertBitmap(bmpOrg);
        if (findBT() == true) {
            if (openBT()) {

                synchronized (this) {
                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mmOutputStream.write(PrinterCommands.SET_LINE_SPACING_24);
                int offset = 0;
                while (offset < bmpOrg.getHeight()) {
                    mmOutputStream.write(PrinterCommands.SELECT_BIT_IMAGE_MODE);
                    // The image width is sent as two bytes, low byte first; for example 384 is
                    // sent as 0x80 and 0x01.
                    mmOutputStream.write(new byte[]{(byte) (bmpOrg.getWidth() & 0xFF), (byte) ((bmpOrg.getWidth() & 0xFF00) >> 8)});
                    for (int x = 0; x < bmpOrg.getWidth(); ++x) {
                        for (int k = 0; k < 3; ++k) {
                            byte slice = 0;
                            for (int b = 0; b < 8; ++b) {
                                // For column x, byte k of the band holds rows ((offset/8)+k)*8 to
                                // that plus 7, top row in the highest bit. With offset 24, k 1 and
                                // b 3, y is (3+1)*8+3 = 35.
                                int y = (((offset / 8) + k) * 8) + b;
                                int i = (y * bmpOrg.getWidth()) + x;
                                boolean v = false;
                                // BitSet.length() is the highest set bit plus one, so pixels past
                                // it, including those below the image in the last band, print
                                // white.
                                if (i < dots.length()) {
                                    v = dots.get(i);
                                }
                                slice |= (byte) ((v ? 1 : 0) << (7 - b));
                            }
                            mmOutputStream.write(slice);
                        }
                    }
                    offset += 24;
                    mmOutputStream.write(PrinterCommands.FEED_LINE);
                }
                mmOutputStream.write(PrinterCommands.SET_LINE_SPACING_30);
                // Line spacing is set back and the printer reset before the pauses and closeBT, so
                // the text printed next starts from default settings.
                mmOutputStream.write(PrinterCommands.INIT);
                synchronized (this) {
                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                closeBT();
                synchronized (this) {
                    try {
                        this.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    int mWidth;
    int mHeight;
    String mStatus;

    /**
     * Stores the bitmap size in mWidth and mHeight, fills dots through convertArgbToGrayscale and
     * always returns "ok".
     */
    public String convertBitmap(Bitmap inputBitmap) {

        mWidth = inputBitmap.getWidth();
        mHeight = inputBitmap.getHeight();

        convertArgbToGrayscale(inputBitmap, mWidth, mHeight);
        mStatus = "ok";

        return mStatus;

    }

    BitSet dots;

    /**
     * Sets one bit per dark pixel in row-major order (index = row * width + column), which is the
     * order print_image reads. Brightness is 0.299 R + 0.587 G + 0.114 B; for example (40, 60, 30)
     * gives 50, which is below 55 and so prints as a dot.
     */
    private void convertArgbToGrayscale(Bitmap bmpOriginal, int width, int height) {
        int pixel;

        dots = new BitSet();
        try {
            int k = 0;
            for (int i = 0; i < height; i++) {

                for (int j = 0; j < width; j++) {
                    pixel = bmpOriginal.getPixel(j, i);
                    int color = (int) (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
                    if (color < 55) {
                        dots.set(k);
                    }
                    k++;
                }
            }


        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Adds number blank paragraphs to an iText Paragraph; a number of 0 or less adds none.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * previd becomes iddocAnt, the document Cancel returns to (-1 when there is none). The screen
     * is cleared and doc replaced before doc.Nuevo prepares the new document.
     */
    private void AltaDocLocal(int previd,int xClaseDoc,int xId_empresa) {
        try {
            ActivadaBusquedaArti=false;
            iddocAnt=previd;
            VaciarDoc();
            esdocnuevo=true;
            doc=new Documento(app,vContext,xId_empresa);
            doc.setClasedoc(xClaseDoc);
            DocumentoEditable(true);

            if (doc.getClasedoc()==1) {
                LblDoc_tit.setText("Nuevo presupuesto de ventas");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==2) {
                LblDoc_tit.setText("Nuevo pedido de ventas");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==3) {
                LblDoc_tit.setText("Nuevo albarán de ventas");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==4) {
                LblDoc_tit.setText("Nueva factura de ventas");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==6) {
                LblDoc_tit.setText("Nuevo pedido de compras");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==7) {
                LblDoc_tit.setText("Nuevo albarán de compras");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==8) {
                LblDoc_tit.setText("Nueva factura de compras");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==33) {
                LblDoc_tit.setText("Nueva factura de gastos");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==34) {
                LblDoc_tit.setText("Nueva factura de inversión");
                LblDoc_subtit.setText("");
            } else if (doc.getClasedoc()==69) {
                LblDoc_tit.setText("Mesa");
                LblDoc_subtit.setText("");
            }

            Interface();
            // Nuevo reports whether the document could be started. On failure doc.motivo gives the
            // reason, shown in a dialog whose OK button closes the screen.
            boolean correcto=doc.Nuevo(doc.getClasedoc(),xId_empresa);

            if (correcto) {
                if (doc.getClasedoc()>=6 && doc.getClasedoc()!=69) {
                    if (doc.getClasedoc()<9) {
                        LblDoc_subtit.setText("EL PROVEEDOR QUE SE ELIJA");
                    } else {
                        LblDoc_subtit.setText("EL ACREEDOR QUE SE ELIJA");
                    }
                } else {
                    LblDoc_subtit.setText("EL CLIENTE QUE SE ELIJA");
                }

                EdtDoc_cabserie.setText(doc.serie);
                EdtDoc_cabfec.setText(dt.format(doc.fecha.getTime()));

                // Finds the spinner position whose id matches the document's warehouse: the
                // destination for purchase classes, the origin otherwise. If none matches, i ends
                // equal to the array length.
                int i=0;boolean encontrado=false;
                while (i<Almacenes.idalm.length && encontrado==false ) {
                    if (doc.getClasedoc()>=6 && doc.getClasedoc()!=69) {
                        if (Almacenes.idalm[i]==doc.getIddes()){encontrado=true;}
                    } else {
                        if (Almacenes.idalm[i]==doc.getIdori()){encontrado=true;}
                    }
                    if (encontrado==false){i++;}
                }
                SpiDoc_alm.setSelection(i);
                // Table orders are assigned to the customer with code 0 without asking, and the
                // labels are filled the same way onActivityResult does after a customer search.
                if(doc.getClasedoc()==69){//CONSUMIDOR FINAL
                    db= app.BaseDatos(vContext);
                    Cursor s = db.rawQuery("select idcliente from Clientes where codcli=0",null);
                    s.moveToFirst();
                    int tidcli=s.getInt(0);
                    s.close();
                    db.close();
                    doc.setIddes(tidcli);
                    String scl=Integer.toString(doc.getCoddes())+"-"+doc.getNomdes();
                    if(doc.tarifacli==-1){LblDoc_cabtari.setText("Tarifa: PVP Pincipal");}
                    else{LblDoc_cabtari.setText("Tarifa: "+Integer.toString(doc.tarifacli));}
                    EdtDoc_cabcliente.setText(scl);
                    LblDoc_subtit.setText(scl);
                    if(doc.ivainc==1){
                        LblDoc_base.setText(null);
                        LblDoc_impuestos.setText(null);
                    }else{
                        LblDoc_base.setText("Base: "+String.format("%.2f",doc.totBase));
                        LblDoc_impuestos.setText("Imp: "+String.format("%.2f",doc.totIva+doc.totRecargo));
                    }
                    LblDoc_importe.setText("Total: "+String.format("%.2f",doc.Importe));
                } else {
                    Intent intent;
                    if (doc.getClasedoc() < 6) {
                        intent = new Intent(vContext, ActivityBusCli.class);
                        // FROMDOC 1 marks a search opened for a document started with no previous
                        // one, and 2 one started while another document was shown. Cancelling
                        // either closes this screen through onActivityResult.
                        if(previd==-1){
                            intent.putExtra("FROMDOC", 1);
                        } else {
                            intent.putExtra("FROMDOC", 2);
                        }
                        startActivityForResult(intent, 1);
                    } else {
                        if (doc.getClasedoc() < 9) {
                            intent = new Intent(vContext, ActivityBusProv.class);
                            if(previd==-1){
                                intent.putExtra("FROMDOC", 1);
                            } else {
                                intent.putExtra("FROMDOC", 2);
                            }
                            intent.putExtra("ESPROV", true);
                            startActivityForResult(intent, 2);
                        } else {
                            intent = new Intent(vContext, ActivityBusProv.class);
                            if(previd==-1){
                                intent.putExtra("FROMDOC", 1);
                            } else {
                                intent.putExtra("FROMDOC", 2);
                            }
                            intent.putExtra("ESPROV", false);
                            startActivityForResult(intent, 3);
                        }
                    }
                }
            } else {
                final Dialogo dialogo=new Dialogo(vContext);
                dialogo.setTitulo("Error al crear nuevo documento");
                dialogo.setMensaje(doc.motivo);
                dialogo.setPositivo("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                dialogo.show();
            }
            RefrescarLst();

        } catch ( Exception ex ) {
            app.Mensaje(vContext,"Error altadoclocal()",ex.getMessage());
        }
        return;
    }

    private void BorrarDoc(){
        // cs records the last step reached, and the catch reports it as "borrardoc(n)".
        String cs="0";
        try {
            if(doc.Importe_lib!=null && (doc.getClasedoc()==3 || doc.getClasedoc()==7 || doc.getClasedoc()==4)){
                // The documento_del, counter and navigation steps only run when the document is
                // neither an invoiced albarán (3 or 7) nor an invoice with payments (4). Other
                // classes are always deletable, even if Importe_lib is set.
                cs="1";
                if(doc.getClasedoc()==3 || doc.getClasedoc()==7){
                    app.Mensaje(vContext,"AVISO","No se permite borrar documento.\n Esta facturado");
                }else if(doc.getClasedoc()==4){
                    app.Mensaje(vContext,"AVISO","No se permite borrar documento.\n Tiene pagos anotados");
                }
            }else{
                cs="3";
                // The key fields are copied first, because the clears below empty the screen and
                // the document before the deletes and the navigation need these values.
                int iddoc = doc.iddoc;
                cs="4";
                Integer xnumero;
                if(doc.numero==null){
                    xnumero=-1;
                }else{xnumero=doc.numero;}
                cs="5";
                int xejercicio = doc.fecha.get(Calendar.YEAR);
                cs="6";
                String xserie=doc.serie;
                cs="7";
                int xempresa=doc.getEmpresa();
                cs="8";
                int xclasedoc=doc.getClasedoc();
                cs="9";

                VaciarDoc();
                doc.VaciarDoc();
                db = app.BaseDatos(vContext);
                Object[] args = new Object[1];
                args[0] = iddoc;
                db.execSQL("delete from lineasdoc where id_documento=?", args);
                db.execSQL("delete from documentos where id_documento=?", args);
                // Only ids above -1, documents that had been stored, are recorded in
                // documentos_del.
                if(iddoc>-1) {db.execSQL("insert into documentos_del (id_documento) values (?)", args);}
                // Sales classes roll the counter back when the deleted number is the last one
                // issued: a counter of 16 and a deleted number 15 make the counter 15. Any other
                // number leaves the counter as it is.
                if (xclasedoc<6) {
                    //recolocar contador
                    String[] xwhere = {Integer.toString(xempresa),Integer.toString(xejercicio),Integer.toString(xclasedoc),xserie};
                    Cursor y = db.rawQuery("select numero from Contadores_doc where empresa=? and ano=? and id_clase_documento=? and serie=?",xwhere);
                    if (y.moveToFirst()) {
                        if((y.getInt(0)-1)==xnumero) {
                            Object[] xargs = {xnumero, xempresa, xejercicio,xclasedoc,xserie};
                            db.execSQL("update Contadores_doc set numero = ? where empresa=? and ano=? and id_clase_documento=? and serie=?", xargs);
                        }
                    }
                }

                //--- MIRAR PARA IR AL DOCUMENTO ANTERIOR O SIGUIENTE ---//
                int xIddocAI=-1;
                String[] xargs = {Integer.toString(xempresa),Integer.toString(xclasedoc),xserie,Integer.toString(xnumero)};
                Cursor x;

                // After a delete the screen moves to the nearest lower number of the same company,
                // class and series, else the nearest higher one, else closes. A null number was
                // turned into -1, so only higher numbers can match then.
                x = db.rawQuery("select id_documento  from documentos where empresa=? and id_clase_documento=? and serie=? and numero<? order by numero desc limit 1",xargs);
                if (x.moveToFirst()) {
                    xIddocAI=x.getInt(0);
                    x.close();
                    db.close();
                    IrDocLocal(xIddocAI);
                } else {
                    xargs[0]=Integer.toString(xempresa);
                    xargs[1]=Integer.toString(xclasedoc);
                    xargs[2]=xserie;
                    xargs[3]=Integer.toString(xnumero);
                    x = db.rawQuery("select id_documento  from documentos where empresa=? and id_clase_documento=? and serie=? and numero>? order by numero asc limit 1",xargs);
                    if (x.moveToFirst()) {
                        xIddocAI=x.getInt(0);
                        x.close();
                        db.close();
                        IrDocLocal(xIddocAI);
                    } else {
                        finish();
                        x.close();
                        db.close();
                    }
                }

            }
        } catch ( Exception ex ) {
            app.Mensaje(vContext,"Error borrardoc("+cs+")",ex.getMessage());
        }
        return;
    }

    private void Cancelar(boolean esatras){
        // esatras true, used after a cancelled search, always closes. Otherwise the screen closes
        // only when there is no previous document to reload read-only.
        if (esatras){
            finish();
        } else{
            if (iddocAnt==-1){
                finish();
            } else {
                DocumentoEditable(false);
                IrDocLocal(iddocAnt);
            }
        }
    }

    private void ClickAlta(){
        try {
            if(editandodoc){
                // Classes above 8 other than 69 add lines through DiagLineaGas and allow at most 4
                // lines, matching the message about four VAT types.
                if(doc.getClasedoc()>8 && doc.getClasedoc()!=69) {
                    if (doc.lineas.size() < 4) {
                        final DiagLineaGas lineagas = new DiagLineaGas(vContext);
                        lineagas.setNegativo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doc.BorrarLinea(doc.LineaActual.id_lineasdoc);
                                lineagas.dismiss();
                                RefrescarLst();
                            }
                        });
                        lineagas.setPositivo(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (lineagas.GuardarLinea()) {
                                    lineagas.dismiss();
                                    RefrescarLst();
                                }
                            }
                        });
                        boolean nuevalinea = true;
                        doc.NuevaLinea(3,-1);
                        lineagas.show(doc.LineaActual,  nuevalinea);
                    }else{
                        app.Mensaje(vContext,"aviso","No se puede tener mas de 4 tipos de iva en un documento");
                        }
                } else {
                    // The fragment is pointed at the current doc only the first time after each
                    // load; after that the panel is just shown, with extra mode off and the
                    // listing refreshed.
                    if(ActivadaBusquedaArti==false) {
                        ActivadaBusquedaArti=true;
                        FraDocBusArt.setDocumento(doc);
                    }
                    LayDoc_panelArt.setVisibility(LinearLayout.VISIBLE);
                    Laydoc_panelDoc.setVisibility(LinearLayout.GONE);
                    artvisible = true;
                    FraDocBusArt.setTapaextra(false);
                    FraDocBusArt.RefrescarListado(true);
                }
            } else { AltaDocLocal(doc.iddoc,doc.getClasedoc(),app.getIdempre());}
        } catch (Exception ex) {
            app.Mensaje(vContext,"ERROR alta",ex.getMessage());
        }
    }

    private void DocumentoEditable(Boolean es){
        try {
            // The header fields follow es. The comments button shows only for classes below 9 and
            // table orders. In subapp 1 the mail button stays visible while editing because it
            // acts as save and send there.
            editandodoc= es;
            SpiDoc_alm.setEnabled(es);
            EdtDoc_cabnum.setEnabled(es);
            EdtDoc_nota.setEnabled(es);
            EdtDoc_cabserie.setEnabled(es);
            EdtDoc_cabfec.setEnabled(es);
            EdtDoc_cabcliente.setEnabled(es);
            if (editandodoc){
                if (doc.getClasedoc()<9 || doc.getClasedoc()==69){
                    BtnDoc_comen.setVisibility(LinearLayout.VISIBLE);
                }
                BtnDoc_cancelar.setVisibility(LinearLayout.VISIBLE);
                BtnDoc_guardar.setVisibility(LinearLayout.VISIBLE);
                BtnDoc_ant.setVisibility(LinearLayout.GONE);
                BtnDoc_sig.setVisibility(LinearLayout.GONE);
                BtnDoc_editar.setVisibility(LinearLayout.GONE);
                BtnDoc_borrar.setVisibility(LinearLayout.GONE);
                BtnDoc_pdf.setVisibility(LinearLayout.GONE);
                if (app.subapp==1){
                    BtnDoc_mail.setVisibility(LinearLayout.VISIBLE);
                } else {
                    BtnDoc_mail.setVisibility(LinearLayout.GONE);
                }
            } else {
                BtnDoc_cancelar.setVisibility(LinearLayout.GONE);
                BtnDoc_guardar.setVisibility(LinearLayout.GONE);
                BtnDoc_comen.setVisibility(LinearLayout.GONE);
                if (app.subapp==1){
                    BtnDoc_ant.setVisibility(LinearLayout.GONE);
                    BtnDoc_sig.setVisibility(LinearLayout.GONE);
                } else {
                    BtnDoc_ant.setVisibility(LinearLayout.VISIBLE);
                    BtnDoc_sig.setVisibility(LinearLayout.VISIBLE);
                }
                BtnDoc_editar.setVisibility(LinearLayout.VISIBLE);
                // When not editing, PDF and mail are offered only for sales classes 1 to 5; table
                // orders, with class 69, do not get them.
                if(doc.getClasedoc()>5) {
                    BtnDoc_pdf.setVisibility(LinearLayout.GONE);
                    BtnDoc_mail.setVisibility(LinearLayout.GONE);
                } else {
                    BtnDoc_pdf.setVisibility(LinearLayout.VISIBLE);
                    BtnDoc_mail.setVisibility(LinearLayout.VISIBLE);
                }
                BtnDoc_borrar.setVisibility(LinearLayout.VISIBLE);
            }
        } catch (Exception ex) {
            app.Mensaje(vContext,"error documentoeditable",ex.getMessage());
        }
    }

    /**
     * Inflates tab_layout with the title; returns null if the inflate fails, after showing the
     * error.
     */
    private View getTabIndicator(Context context, String title) {
        try {
            LayoutInflater inflater= LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.tab_layout, null);
            TextView tv = (TextView) view.findViewById(R.id.textView);
            tv.setText(title);
            return view;
        } catch (Exception ex) {
            app.Mensaje(context,"error gettabindicator",ex.getMessage());
        }
        return null;
    }

    private boolean GuardarDoc(int xenviarmail){
        boolean correcto= false;
        // Empty notes are stored as null. Classes above 6 other than table orders also store the
        // typed number as text in numdoc.
        doc.serie=EdtDoc_cabserie.getText().toString();
        if (doc.getClasedoc()>6  && doc.getClasedoc()!=69){
            doc.numdoc=EdtDoc_cabnum.getText().toString();
        }
        if (EdtDoc_nota.getText().length()==0) {
            doc.nota=null;
        }else{
            doc.nota=EdtDoc_nota.getText().toString();
        }
        if (EdtDoc_cabnum.getText().toString().isEmpty()) {
            doc.numero=null;
        } else {
            try {
                doc.numero=Integer.valueOf(EdtDoc_cabnum.getText().toString());
            } catch (NumberFormatException ex) {
                // Supplier document numbers with letters are kept only in numdoc.
                if (doc.getClasedoc()<=6 || doc.getClasedoc()==69) {throw ex;}
            }
        }
        // The value passed on is the mail flag; the save button passes 0 and the subapp 1 mail
        // button passes 1.
        correcto = doc.Guardar(xenviarmail);
        // Classes below 7 show doc.numero as it stands after Guardar, and the titles below are
        // rebuilt from the saved values.
        if (doc.getClasedoc()<7) {EdtDoc_cabnum.setText(Integer.toString(doc.numero));}
        if(doc.getClasedoc()>=6 && doc.getClasedoc()!=69) {
            if (doc.getClasedoc()==6){
                LblDoc_tit.setText("pedido de compras:");
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.serie+"-"+Integer.toString(doc.numero)+"  "+dt.format(doc.fecha.getTime()));
            }else if (doc.getClasedoc()==7){
                LblDoc_tit.setText("albarán de compras:");
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.numdoc+"  "+dt.format(doc.fecha.getTime()));
            }else if (doc.getClasedoc()==8){
                LblDoc_tit.setText("factura de compras:");
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.numdoc+"  "+dt.format(doc.fecha.getTime()));
            }else if (doc.getClasedoc()==33){
                LblDoc_tit.setText("factura de gastos:");
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.numdoc+"  "+dt.format(doc.fecha.getTime()));
            }else if (doc.getClasedoc()==34){
                LblDoc_tit.setText("factura de inversión:");
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.numdoc+"  "+dt.format(doc.fecha.getTime()));
            }
        }else {
            EdtDoc_cabnum.setText(Integer.toString(doc.numero));
            if (doc.getClasedoc()==1){
                LblDoc_tit.setText("presupuesto de ventas:");
            } else if (doc.getClasedoc()==2){
                LblDoc_tit.setText("pedido de ventas:");
            } else if (doc.getClasedoc()==3){
                LblDoc_tit.setText("albarán de ventas:");
            } else if (doc.getClasedoc()==4){
                LblDoc_tit.setText("factura de ventas:");
            } else if (doc.getClasedoc()==69){
                LblDoc_tit.setText("Mesa:");
            }
            if (doc.getClasedoc()==69) {
                LblDoc_tit.setText(LblDoc_tit.getText().toString() +" "+Integer.toString(doc.numero));
            } else {
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.serie+"-"+Integer.toString(doc.numero)+"  "+dt.format(doc.fecha.getTime()));
            }
        }
        // Only the first save of a new sales invoice opens payments, and only with the same
        // privilege the total label checks; esdocnuevo is cleared on every save.
        if (esdocnuevo && doc.getClasedoc()==4) {
            esdocnuevo = false;
            if (app.getPrivilegios(21,22).contentEquals("S")) {
                Intent intent = new Intent(vContext, ActivityPagos.class);
                intent.putExtra("IDDOC", doc.iddoc);
                intent.putExtra("IMPORTE", doc.Importe);
                intent.putExtra("IDCLASEDOC", doc.getClasedoc());
                intent.putExtra("IDDES", doc.getIddes());
                intent.putExtra("IDORI", doc.getIdori());
                startActivityForResult(intent, 5);
            }
        }
        else {esdocnuevo = false;}

        return correcto;
    }

    private void Interface(){
        try {
            // Table orders hide the customer, price list, footer and series areas. Purchase
            // classes hide only the series and relabel the customer field as supplier (below 9) or
            // creditor.
            if (doc.getClasedoc()==69) {
                LblDoc_subtit.setVisibility(LinearLayout.GONE);
                LayDoc_titclitar.setVisibility(LinearLayout.GONE);
                LayPie.setVisibility(LinearLayout.GONE);
                BtnDoc_cabcli.setVisibility(LinearLayout.GONE);
                LayDoc_serie.setVisibility(LinearLayout.GONE);
                EdtDoc_cabcliente.setVisibility(LinearLayout.GONE);
            } else if (doc.getClasedoc() >= 6) {
                LayDoc_serie.setVisibility(LinearLayout.GONE);
                if (doc.getClasedoc() < 9 ) {
                    LblDoc_cabcliente.setText("Proveedor");
                    BtnDoc_cabcli.setText("FICHA PROV.");
                } else {
                    LblDoc_cabcliente.setText("Acreedor");
                    BtnDoc_cabcli.setText("FICHA ACREE.");
                }
            } else {
                LblDoc_cabcliente.setText("Cliente");
                LayDoc_serie.setVisibility(LinearLayout.VISIBLE);
                BtnDoc_cabcli.setText("FICHA CLIENTE");
            }
        } catch ( Exception ex ) {
            app.Mensaje(vContext,"error interface",ex.getMessage());
        }
        return;
    }

    /**
     * Opens the document with the next lower number in the same company, class and series, for
     * example 12 from 15 when 13 and 14 do not exist; with none it stays where it is.
     */
    private void IrDocAnterior () {
        try {
            int xIddoc=-1;
            db = app.BaseDatos(vContext);
            String[] xargs = {Integer.toString(doc.getEmpresa()),Integer.toString(doc.getClasedoc()),doc.serie,Integer.toString(doc.numero)};
            Cursor x;
            x = db.rawQuery("select id_documento  from documentos where empresa=? and id_clase_documento=? and serie=? and numero<? order by numero desc limit 1",xargs);
            if (x.moveToFirst()) {
                xIddoc=x.getInt(0);
                x.close();
                db.close();
                IrDocLocal(xIddoc);
            } else {
                x.close();
                db.close();
            }
        } catch ( Exception ex ) {
            app.Mensaje(vContext,"Error irdocanterior",ex.getMessage());
        }
    }

    /**
     * The same search upwards: the lowest number above the current one in the same company, class
     * and series.
     */
    private void IrDocSiguiente () {
        try {
            int xIddoc=-1;
            db= app.BaseDatos(vContext);
            String[] xargs = {Integer.toString(doc.getEmpresa()),Integer.toString(doc.getClasedoc()),doc.serie,Integer.toString(doc.numero)};
            Cursor x;
            x = db.rawQuery("select id_documento  from documentos where empresa=? and id_clase_documento=? and serie=? and numero>? order by numero asc limit 1",xargs);
            if (x.moveToFirst()) {
                xIddoc=x.getInt(0);
                x.close();
                db.close();
                IrDocLocal(xIddoc);
            } else {
                x.close();
                db.close();
            }
        } catch ( Exception ex ) {
            app.Mensaje(vContext,"Error irdocsiguiente",ex.getMessage());
        }
    }

    private void IrDocLocal(Integer xiddoc) {
        VaciarDoc();
        doc=new Documento(app,vContext,app.getIdempre());
        doc.IrADoc(xiddoc);
        ActivadaBusquedaArti=false;
        // The title is the class name and subclass, followed by the series-number or numdoc and
        // the date, except for table orders, which show only "Mesa" and the number.
        LblDoc_tit.setText(doc.clasedocNombre+" de "+doc.clasedocSubClase+":");
        // CABECERA
        String scl;
        if (doc.getClasedoc()<6) {
            LblDoc_tit.setText(LblDoc_tit.getText().toString()+" "+doc.serie+"-"+Integer.toString(doc.numero)+"  "+dt.format(doc.fecha.getTime()));
            scl=Integer.toString(doc.getCoddes())+"-"+doc.getNomdes();
            if(doc.tarifacli==-1){LblDoc_cabtari.setText("Tarifa: PVP Pincipal");}
            else{LblDoc_cabtari.setText("Tarifa: "+Integer.toString(doc.tarifacli));}
        }else if (doc.getClasedoc()==69) {
            LblDoc_tit.setText("Mesa "+doc.numero.toString());
            scl=Integer.toString(doc.getCoddes())+"-"+doc.getNomdes();
            if(doc.tarifacli==-1){LblDoc_cabtari.setText("Tarifa: PVP Pincipal");}
            else{LblDoc_cabtari.setText("Tarifa: "+Integer.toString(doc.tarifacli));}
        } else {
            if(doc.getClasedoc()==6) {
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.serie+"-"+Integer.toString(doc.numero)+"  "+dt.format(doc.fecha.getTime()));
            } else  {
                LblDoc_tit.setText(LblDoc_tit.getText().toString() + " "+doc.numdoc +"  "+dt.format(doc.fecha.getTime()));
            }
            LblDoc_cabtari.setText(null);
            scl=Integer.toString(doc.getCodori())+"-"+doc.getNomori();
        }
        EdtDoc_cabcliente.setText(scl);
        LblDoc_subtit.setText(scl);
        if(doc.ivainc==1){
            LblDoc_base.setText(null);
            LblDoc_impuestos.setText(null);
        }else{
            LblDoc_base.setText("Base: "+String.format("%.2f",doc.totBase));
            LblDoc_impuestos.setText("Imp: "+String.format("%.2f",doc.totIva+doc.totRecargo));
        }
        LblDoc_importe.setText("Total: "+String.format("%.2f",doc.Importe));

        EdtDoc_cabserie.setText(doc.serie);
        // Classes 7 and above show the text number numdoc in the number field; the others show the
        // numeric numero.
        if (doc.getClasedoc()>=7 && doc.getClasedoc()!=69) {
            EdtDoc_cabnum.setText(doc.numdoc);
        } else {
            EdtDoc_cabnum.setText(Integer.toString(doc.numero));
        }
        EdtDoc_cabfec.setText(dt.format(doc.fecha.getTime()));
        if(doc.nota==null){
            EdtDoc_nota.setText(null);
        }else{
            EdtDoc_nota.setText(doc.nota);
        }
        int i=0;
        boolean encontrado=false;
        while (i<Almacenes.idalm.length && encontrado==false ) {
            if (doc.getClasedoc()>=6 && doc.getClasedoc()!=69) {
                if (Almacenes.idalm[i]==doc.getIddes()){encontrado=true;}
            } else {
                if (Almacenes.idalm[i]==doc.getIdori()){encontrado=true;}
            }
            if (encontrado==false){i++;}
        }
        SpiDoc_alm.setSelection(i);


        Interface();
        RefrescarLst();
    }

    /**
     * Recalculates the document totals, then updates the labels; only the total uses thousands
     * grouping.
     */
    private void PieDoc(){
        doc.CalcularTotales();
        if(doc.ivainc==1){
            LblDoc_base.setText(null);
            LblDoc_impuestos.setText(null);
        }else{
            LblDoc_base.setText("Base: "+String.format("%.2f",doc.totBase));
            LblDoc_impuestos.setText("Imp: "+String.format("%.2f",doc.totIva+doc.totRecargo));
        }
        LblDoc_importe.setText("Total: "+String.format("%,.2f",doc.Importe));
    }

    private void PregSalir(final Boolean prEsatras) {
      try {
          // While the article panel is open, Back or Cancel only returns to the document view and
          // refreshes the lines.
          if(artvisible){
              artvisible = false;
              RefrescarLst();
              LayDoc_panelArt.setVisibility(LinearLayout.GONE);
              Laydoc_panelDoc.setVisibility(LinearLayout.VISIBLE);
          }else{
              final Dialogo dialogo = new Dialogo(vContext);
              if (app.subapp==1) {
                  // In subapp 1 an order with no lines is deleted and closed without asking;
                  // otherwise deleting it needs confirmation.
                  if (doc.lineas.size()<1) {
                      BorrarDoc();
                      finish();
                  } else {
                      dialogo.setTitulo("BORRAR COMANDA");
                      dialogo.setMensaje("¿Desea salir y borrar la comanda?");
                      dialogo.setNegativo("No", new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              dialogo.dismiss();
                          }
                      });
                      dialogo.setPositivo("Si", new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              dialogo.dismiss();
                              BorrarDoc();
                              finish();
                          }
                      });
                      dialogo.show();
                  }
              } else {
                  dialogo.setTitulo("CANCELAR");
                  dialogo.setMensaje("¿Desea cancelar los cambios?");
                  dialogo.setNegativo("No", new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          dialogo.dismiss();
                      }
                  });
                  dialogo.setPositivo("Si", new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Cancelar(prEsatras);
                          dialogo.dismiss();
                      }
                  });
                  dialogo.show();
              }
          }
      } catch ( Exception ex ) {
          app.Mensaje(vContext,"error",ex.getMessage());
      }
    }

    private void RefrescarLst() {
        try {
            // The adapter is detached before the snapshot is rebuilt, so the list never shows an
            // array that no longer matches doc.lineas; subapp 1 uses the compact row layout.
            LstDoc_lin.setAdapter(null);
            doc_lin = new Linea[doc.lineas.size()];
            for (int i=0;i<doc_lin.length;i++){doc_lin[i]=doc.lineas.get(i);}
            //listado lineas
            if(app.subapp==1) {
                AdaptadorDocLin2 adapter = new AdaptadorDocLin2(vContext, doc_lin);
                LstDoc_lin.setAdapter(adapter);

            } else {
                AdaptadorDocLin adapter = new AdaptadorDocLin(vContext, doc_lin);
                LstDoc_lin.setAdapter(adapter);
            }
            PieDoc();
        } catch (Exception ex) {
            app.Mensaje(vContext,"error refrescardoc",ex.getMessage());
        }
    }

    private void setNewTab(Context context, TabHost tabHost, String tag, String title, int contentID) {
        try {
            // Each tab uses a custom indicator view from getTabIndicator and shows the layout
            // given by contentID.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
            tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), title));
            tabSpec.setContent(contentID);
            tabHost.addTab(tabSpec);
        } catch (Exception ex) {
            app.Mensaje(context,"error setnewtab",ex.getMessage());
        }
        return;
    }

    /**
     * Clears only the screen fields and the line list; doc itself is not changed here.
     */
    public void VaciarDoc() {
        try {
            LblDoc_tit.setText(null);            LblDoc_subtit.setText(null);            LblDoc_importe.setText(null);
            LblDoc_cabtari.setText(null);            LblDoc_impuestos.setText(null);            LblDoc_base.setText(null);
            EdtDoc_cabnum.setText(null);            EdtDoc_nota.setText(null);            EdtDoc_cabcliente.setText(null);
            EdtDoc_cabfec.setText(null);            EdtDoc_cabserie.setText(null);
            LstDoc_lin.setAdapter(null);
        } catch ( Exception ex ) {
            app.Mensaje(vContext,"error vaciardoc",ex.getMessage());
        }
    }

    private Context vContext;
    /**
     * Bluetooth state shared by findBT, openBT, sendData, closeBT and print_image. Each print job
     * sets these fields again, and sendData needs the stream openBT opened.
     */
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because the UI thread sets it to stop the reader thread started by
     * beginListenForData.
     */
    volatile boolean stopWorker;

    /**
     * Picks the paired device whose name equals app.impresora exactly. If Bluetooth is off, an
     * enable request is started, but the search goes on at once with the bonded devices the
     * adapter reports.
     */
    boolean findBT() {
        boolean encontrado=false;
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                app.Mensaje(vContext, "Aviso", "No se detecta dispositivo bluetooth");
            }else {
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetooth, 0);
                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        if (device.getName().contentEquals(app.impresora)){
                            mmDevice = device;
                            encontrado=true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every failure, including no adapter, shows the "not paired" message, so two messages can
        // appear when there is no adapter.
        if(encontrado==false){
            app.Mensaje(vContext, "Aviso", "No esta vinculado "+app.impresora);
        }

        return encontrado;
    }

    boolean openBT() throws IOException {
        boolean conectado=true;
        try {

            // The standard Serial Port Profile UUID, used to open an RFCOMM link to the printer.
            // Any exception makes the method return false instead of throwing.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");


            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            beginListenForData();

        } catch (Exception e) {
            e.printStackTrace();
            conectado=false;
        }
        return conectado;
    }

    /**
     * Starts a thread that reads from the socket and collects bytes in a 1024-byte buffer until a
     * newline. Each complete line resets the buffer position and posts a runnable to the Handler
     * of the calling thread.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop ends when the thread is interrupted, when closeBT sets stopWorker,
                    // or when a read error sets it.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendData(String msg) throws IOException {
        try {
            // A newline is added to every message. ISO-8859-1 turns each character up to 0xFF into
            // one byte, which is why Spain maps accented letters to single characters.
            msg += "\n";
            byte[] mens = msg.getBytes("ISO-8859-1");
            mmOutputStream.write(mens);
        } catch ( Exception ex ) {
            app.Mensaje(vContext,"Error sendData",ex.getMessage());
        }


    }

    /**
     * Stops the reader loop before closing the streams and socket, so the read error caused by
     * closing ends the thread.
     */
    void closeBT() throws IOException {
        try {
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Starts each of the four slots from the document's base, VAT and surcharge arrays, then
     * merges doc.basen into the slot with the same rate, or puts it in the first slot whose rate
     * is 0. For example slots {21,10,0,0} with a line rate of 4 put it in slot 2.
     */
    private void JuntarBases(){
        for(int i=0;i<4;i++){
            base[i]=doc.dameBase(i);
            iva[i]=doc.iva[i];
            rec[i]=doc.rec[i];
        }
        for(int i=0;i<4;i++) {// recorre las bases de la linea
            if (doc.ivan[i] == iva[0]) { // iva base igual al de iva acumulado
                base[0] = base[0] + doc.basen[i];
            } else if (doc.ivan[i] == iva[1]) { // iva base igual al de iva acumulado
                base[1] = base[1] + doc.basen[i];
            } else if (doc.ivan[i] == iva[2]) { // iva base igual al de iva acumulado
                base[2] = base[2] + doc.basen[i];
            } else if (doc.ivan[i] == iva[3]) { // iva base igual al de iva acumulado
                base[3] = base[3] + doc.basen[i];
            } else if (iva[0] == 0) {
                iva[0] = doc.ivan[i]; rec[0] = doc.recn[i]; base[0] = doc.basen[i];
            } else if (iva[1] == 0) {
                iva[1] = doc.ivan[i]; rec[1] = doc.recn[i]; base[1] = doc.basen[i];
            } else if (iva[2] == 0) {
                iva[2] = doc.ivan[i]; rec[2] = doc.recn[i]; base[2] = doc.basen[i];
            } else {
                iva[3] = doc.ivan[i]; rec[3] = doc.recn[i]; base[3] = doc.basen[i];
            }
        }
    }



/**
 * Receives the lines of the quotation or order chosen in addlin from lineasdoc.php. correcto,
 * respJSON and respuesta are inherited and hold the server's reply.
 */
private class WebLineas extends WebConexion {
    private ProgressDialog pDialog;
    @Override
    protected void onPreExecute() {
        pDialog = new ProgressDialog(vContext);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage("Pidiendo lineas al servidor ...");
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Progress updates carry errors from the background request, and each one is shown as a
        // message.
        app.Mensaje(vContext, "Error doInBackground (DiagLineaDoc.WebStock)",progress[0]);
    }
    @Override
    protected void onPostExecute(Boolean result) {
            if (result == true) {
                try {
                    // "0" means the server could not be reached and nothing is shown; "NO" shows
                    // the server's reason; "SI" adds each returned object as a new line.
                    if (!correcto.contentEquals("0")) {
                        if (correcto.contentEquals("NO")) {
                            app.Mensaje(vContext, "AVISO SERVIDOR", respJSON.getString("MOTIVO"));
                        } else if (correcto.contentEquals("SI")) {
                            if (respuesta.length()>0) {
                                for (int i = 0; i < respuesta.length(); i++) {// recorro las lineas
                                    respJSON = respuesta.getJSONObject(i);
                                    doc.NuevaLinea(respJSON.getInt("TIPO_ITEM"), -1);

                                    // Empty-string fields are skipped, so the values set by
                                    // NuevaLinea stay in place for them.
                                    if(!respJSON.getString("ID_ARTICULO").contentEquals("")){
                                        doc.LineaActual.setId_articulo(respJSON.getInt("ID_ARTICULO"));
                                    }
                                    doc.LineaActual.descripcion=respJSON.getString("DESCRIPCION");

                                    if(!respJSON.getString("ID_VARIEDAD").contentEquals("")){
                                        doc.LineaActual.setId_variedad(respJSON.getInt("ID_VARIEDAD"));
                                    }
                                    doc.LineaActual.cantidad=respJSON.getDouble("CANTIDAD");
                                    doc.LineaActual.bruto=respJSON.getDouble("BRUTO");
                                    doc.LineaActual.dto1=respJSON.getDouble("DTO1");
                                    doc.LineaActual.dto2=respJSON.getDouble("DTO2");
                                    doc.LineaActual.dto_euro=respJSON.getDouble("DTO_EURO");
                                    doc.LineaActual.neto=respJSON.getDouble("NETO");
                                    doc.LineaActual.importe=respJSON.getDouble("IMPORTE");
                                    doc.LineaActual.iva=respJSON.getDouble("IVA");
                                    if(!respJSON.getString("TIPO_UNIDAD").contentEquals("")){
                                        doc.LineaActual.tipo_unidad=respJSON.getInt("TIPO_UNIDAD");
                                    }
                                    // Piece count, sizes, minimum and multiples are read only when
                                    // the unit type is not 0.
                                    if(doc.LineaActual.tipo_unidad!=0){
                                        if(!respJSON.getString("NUM_PIEZAS").contentEquals("")){
                                            doc.LineaActual.num_piezas=respJSON.getInt("NUM_PIEZAS");
                                        }
                                        if(!respJSON.getString("LARGO").contentEquals("")){
                                            doc.LineaActual.largo=respJSON.getDouble("LARGO");
                                        }
                                        if(!respJSON.getString("ANCHO").contentEquals("")){
                                            doc.LineaActual.ancho=respJSON.getDouble("ANCHO");
                                        }
                                        if(!respJSON.getString("GRUESO").contentEquals("")){
                                            doc.LineaActual.grueso=respJSON.getDouble("GRUESO");
                                        }
                                        if(!respJSON.getString("MINIMO").contentEquals("")){
                                            doc.LineaActual.minimo=respJSON.getDouble("MINIMO");
                                        }
                                        if(!respJSON.getString("MULTIPLO_A").contentEquals("")){
                                            doc.LineaActual.multiplo_a=respJSON.getInt("MULTIPLO_A");
                                        }
                                        if(!respJSON.getString("MULTIPLO_L").contentEquals("")){
                                            doc.LineaActual.multiplo_l=respJSON.getInt("MULTIPLO_L");
                                        }
                                    }
                                    // Each new line keeps the server's source line id in
                                    // id_lineadoc_libera.
                                    doc.LineaActual.id_lineadoc_libera = respJSON.getInt("ID_LINEASDOC");

                                }
                                RefrescarLst();
                            }
                        }
                    }
                } catch (Exception ex) {
                    app.Mensaje(vContext, "Error onPostExecute(WebLineas)", ex.getMessage());
                    RefrescarLst();
                }
        }
        pDialog.dismiss();
    }
}

    private class WebLisMesas extends WebConexion {
        private ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            // The network icon turns to the connecting colour during the request, then to an error
            // or OK colour depending on the reply.
            ImgDoc.setImageResource(R.drawable.ic_download);
            ImgDoc.setBackgroundResource(R.color.conexing);
            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo mesa ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            app.Mensaje(vContext, "Error doInBackground (Weblismesas)",progress[0]);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result == true) {
                try {
                    if (correcto.contentEquals("0")) {
                        ImgDoc.setImageResource(R.drawable.ic_download);
                        ImgDoc.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");
                    } else {
                        if (correcto.contentEquals("NO")) {
                            ImgDoc.setImageResource(R.drawable.ic_download);
                            ImgDoc.setBackgroundResource(R.color.conexerror);
                            app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                        } else if (correcto.contentEquals("SI")) {
                            ImgDoc.setImageResource(R.drawable.ic_download);
                            ImgDoc.setBackgroundResource(R.color.conexok);

                            Intent intent=new Intent(vContext, ActivityExtractoCli.class);
                            intent.putExtra("FROMCLI", respJSON.getInt("IDCLI"));
                            intent.putExtra("1DOC", respJSON.getInt("IDDOC"));
                            intent.putExtra("MESA", respJSON.getInt("NUMERO"));
                            startActivity(intent);
                        } else if (correcto.contentEquals("VACIO")) {
                            ImgDoc.setImageResource(R.drawable.ic_download);
                            ImgDoc.setBackgroundResource(R.color.conexok);
                            app.Mensaje(vContext, "AVISO", "No existe la mesa en el TPV");
                        }
                    }
                } catch (Exception ex) {
                    app.Mensaje(vContext, "Error onPostExecute(WebLisMesas)", ex.getMessage());
                }

            } else {
                ImgDoc.setImageResource(R.drawable.ic_download);
                ImgDoc.setBackgroundResource(R.color.conexerror);
                app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");
            }
            pDialog.dismiss();
        }
    }

/**
 * Holds the row views found once per inflated row and stored in its tag, so recycled rows skip
 * findViewById; the compact adapter fills only four of the fields.
 */
static class ViewHolder {
    TextView Codigo,Nombre,Bruto,Dto,Neto,Cant,Importe,Iva,Variedad;
    LinearLayout layLin2,layLin3;
}

/**
 * Compact line rows used in subapp 1: description, net price, quantity and amount.
 */
class AdaptadorDocLin2 extends ArrayAdapter<Linea> {

    private Linea[] vItemDocLin;

    public AdaptadorDocLin2(Context context, Linea[] itemAlm) {

        super(context, R.layout.item_doc_lin2, itemAlm);
        vItemDocLin = itemAlm;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        ViewHolder holder;

        try {
        if (item == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            item = inflater.inflate(R.layout.item_doc_lin2, null);
            holder = new ViewHolder();
            holder.Nombre = item.findViewById(R.id.LblItemDocLin_nombre);
            holder.Neto=item.findViewById(R.id.LblItemDocLin_neto);
            holder.Cant = item.findViewById(R.id.LblItemDocLin_cantidad);
            holder.Importe=item.findViewById(R.id.LblItemDocLin_importe);
            item.setTag(holder);
        }   else {
            holder = (ViewHolder) item.getTag();
        }

        // Comment lines are shown in dark green with their quantity and no prices. The number of
        // decimals depends on whether the document is a purchase (class above 5 and not 69).
        if (vItemDocLin[position].tipo_item==2){
            holder.Nombre.setTextColor(getResources().getColor(R.color.verdeoscuro));
            holder.Nombre.setText(vItemDocLin[position].descripcion);
            holder.Neto.setText("");
            holder.Cant.setText(String.format("%,."+app.getDeccant(doc.getClasedoc()>5 && doc.getClasedoc()!=69)+"f", vItemDocLin[position].cantidad));
            holder.Importe.setText("");
        } else {
            holder.Nombre.setTextColor(getResources().getColor(R.color.negro));
            holder.Nombre.setText(vItemDocLin[position].descripcion);
            holder.Neto.setText(String.format("%,." + app.getDecart(doc.getClasedoc() > 5 && doc.getClasedoc() != 69) + "f", vItemDocLin[position].neto));
            holder.Cant.setText(String.format("%,." + app.getDeccant(doc.getClasedoc() > 5 && doc.getClasedoc() != 69) + "f", vItemDocLin[position].cantidad));
            holder.Importe.setText(String.format("%,.2f", vItemDocLin[position].importe));
        }
        } catch (Throwable tw) {
            app.Mensaje(vContext, String.format("Error(%s):",position),tw.getMessage());
            }
            return item;
            }
        }

/**
 * Full line rows with code, variety, gross, discount, net, quantity, amount and VAT, used outside
 * subapp 1.
 */
class AdaptadorDocLin extends ArrayAdapter<Linea> {

    private Linea[] vItemDocLin;

    public AdaptadorDocLin(Context context, Linea[] itemAlm) {

        super(context, R.layout.item_doc_lin, itemAlm);
        vItemDocLin = itemAlm;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        ViewHolder holder;

        try {
            if (item == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                item = inflater.inflate(R.layout.item_doc_lin, null);
                holder = new ViewHolder();
                holder.Codigo = item.findViewById(R.id.LblItemDocLin_codigo);
                holder.Nombre = item.findViewById(R.id.LblItemDocLin_nombre);
                holder.Bruto=item.findViewById(R.id.LblItemDocLin_bruto);
                holder.Dto = item.findViewById(R.id.LblItemDocLin_dto);
                holder.Neto=item.findViewById(R.id.LblItemDocLin_neto);
                holder.Cant = item.findViewById(R.id.LblItemDocLin_cantidad);
                holder.Importe = item.findViewById(R.id.LblItemDocLin_importe);
                holder.Iva = item.findViewById(R.id.LblItemDocLin_iva);
                holder.Variedad = item.findViewById(R.id.LblItemDocLin_variedad);
                holder.layLin2 = item.findViewById(R.id.LayItemDocLin_lin2);
                holder.layLin3 = item.findViewById(R.id.LayItemDocLin_lin3);
                item.setTag(holder);
            } else {
                holder = (ViewHolder) item.getTag();
            }

            if (vItemDocLin[position].tipo_item == 2) {
                holder.Nombre.setTextColor(getResources().getColor(R.color.verdeoscuro));
                // Comment lines hide the second and third rows and blank every number field, since
                // a recycled view may still hold an article's values.
                holder.layLin2.setVisibility(LinearLayout.GONE);
                holder.layLin3.setVisibility(LinearLayout.GONE);
                holder.Codigo.setText("");
                holder.Nombre.setText(vItemDocLin[position].descripcion);
                holder.Bruto.setText("");
                holder.Neto.setText("");
                holder.Dto.setText("");
                holder.Variedad.setText("");
                holder.Cant.setText("");
                holder.Importe.setText("");
                holder.Iva.setText("");
            } else {
                holder.layLin2.setVisibility(LinearLayout.VISIBLE);
                holder.layLin3.setVisibility(LinearLayout.VISIBLE);
                holder.Nombre.setTextColor(getResources().getColor(R.color.negro));
                holder.Codigo.setText(vItemDocLin[position].codigo);
                holder.Nombre.setText(vItemDocLin[position].descripcion);
                holder.Variedad.setText(vItemDocLin[position].getVariedad());
                holder.Bruto.setText(String.format("%,." + app.getDecart(doc.getClasedoc() > 5 && doc.getClasedoc() != 69) + "f", vItemDocLin[position].bruto));
                holder.Neto.setText(String.format("%,." + app.getDecart(doc.getClasedoc() > 5 && doc.getClasedoc() != 69) + "f", vItemDocLin[position].neto));
                holder.Cant.setText(String.format("%,." + app.getDeccant(doc.getClasedoc() > 5 && doc.getClasedoc() != 69) + "f", vItemDocLin[position].cantidad));
                holder.Importe.setText(String.format("%,.2f", vItemDocLin[position].importe));
                // The discount shown is worked out from net and gross: net 8 and gross 10 show 20,
                // with the decimals set by app.getDecpor().
                holder.Dto.setText(String.format("%,."+app.getDecpor()+"f", (1 - vItemDocLin[position].neto / vItemDocLin[position].bruto) * 100));
                holder.Iva.setText(vItemDocLin[position].iva.toString());
            }
        } catch (Throwable tw) {
            app.Mensaje(vContext, String.format("Error(%s):",position),tw.getMessage());
        }
        return item;
    }
  }

}
