/*
 * Shows, edits and saves the collection or payment lines held in the PagosDoc table for one
 * document, whose id, class, parties and amount arrive as intent extras. cargarpagos reads the
 * document's lines, and recursively the lines that hang from each of them, into lineaspag;
 * RefrescarLst then builds the adapter array and the three totals from that list. Adding,
 * modifying and deleting through menu only change lineaspag and lineaspag_del in memory. Nothing
 * reaches the database until guardar deletes the removed rows, writes the flagged ones and
 * reloads. The editando flag, switched by setEditando, gates the menu and the back key, and the
 * shared field itemactu carries the line being worked on between these methods.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityPagos extends Activity {

    /**
     * Application object cast from getApplicationContext; every database handle, message dialog
     * and default entity code used here comes through it.
     */
    private MiAplicacion app;
    private ListView lst;
    private ImageView img;
    private TextView lbl_tit;
    /**
     * Holds the activity itself so that the anonymous listeners and dialogs below can pass a
     * Context, since inside a listener this refers to the listener.
     */
    private Context vContext;
    private Button btn_guardar;
    private Button btn_cancelar;
    private Button btn_alta;
    private Button btn_editar;
    /**
     * Document amount read from the IMPORTE extra and passed through app.Redon with 2;
     * RefrescarLst subtracts the top-level lines from it to get impPorlib.
     */
    private Double docimp = 0.0;
    /**
     * These three totals stay null until the first RefrescarLst. cargarpagos calls that refresh at
     * the end of every run, even after a caught error, so they are set once onCreate has loaded
     * the lines and before menu reads impPorlib.
     */
    private Double impCob;
    private Double impLib;
    private Double impPorlib;
    private TextView lblLib;
    private TextView lblCob;
    private TextView lblPorlib;

    /**
     * Display format for the dates shown in each row.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Storage format used by guardar when writing fecha and fecha_doc to PagosDoc.
     */
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * docid is the id_doc_lib of the top-level lines and the id_documento that guardar updates in
     * Documentos.
     */
    private Integer docid;
    /**
     * Classes 4 and 56 take the collect branch here and in menu; any other value is treated as a
     * payment.
     */
    private Integer docidclase;
    /**
     * Used as the client side of new collect lines and looked up in Clientes by idcliente.
     */
    private Integer dociddes;
    /**
     * Used as the provider side of new payment lines and looked up in Proveedores by id_entidad.
     */
    private Integer docidori;
    /**
     * True only between pressing edit and a save or a confirmed cancel; menu and onKeyDown both
     * check it.
     */
    private Boolean editando=false;
    /**
     * Written by PregSalir and read by its confirm listener to decide whether the screen closes
     * after discarding changes.
     */
    private Boolean esatras;

    /**
     * Lines in display order, each parent followed by its nested lines. RefrescarLst copies it
     * into datoslst in the same order, so a ListView position indexes both.
     */
    public ArrayList<ItemPagos> lineaspag = new ArrayList<ItemPagos>();
    /**
     * id_doc values of stored lines removed in this edit session. guardar deletes them and then
     * empties the list; VaciarDoc also empties it, so any reload drops pending deletions.
     */
    public ArrayList<Integer> lineaspag_del = new ArrayList<Integer>();

    /**
     * Shared scratch reference reassigned by cargarpagos, BorrarItem, menu and guardar. The add
     * dialog's confirm listener reads it at tap time, so it adds whatever the field holds then.
     */
    private ItemPagos itemactu;
    /**
     * Array handed to the adapter. It is null whenever lineaspag is empty, and menu indexes it by
     * list position.
     */
    private ItemPagos[] datoslst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagos);

        app = (MiAplicacion) getApplicationContext();
        // A value of 0 from getEnHorizontal locks portrait; any other value locks landscape.
        if (app.getEnHorizontal()==0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        try {
            vContext=this;

            lbl_tit=(TextView) findViewById(R.id.LblPagos_tit);
            img = (ImageView) findViewById(R.id.ImgPagos);
            btn_guardar = (Button) findViewById(R.id.BtnPagos_guardar);
            btn_cancelar = (Button) findViewById(R.id.BtnPagos_cancelar);
            btn_editar = (Button) findViewById(R.id.BtnPagos_editar);
            btn_alta = (Button) findViewById(R.id.BtnPagos_alta);
            lst= (ListView) findViewById(R.id.LstPagos_lin);
            lblLib= (TextView) findViewById(R.id.LblPagos_lib);
            lblCob= (TextView) findViewById(R.id.LblPagos_cobrado);
            lblPorlib= (TextView) findViewById(R.id.LblPagos_porlib);

            // Only the edit button starts visible. setEditando(true) later swaps it for the add,
            // save and cancel buttons.
            btn_alta.setVisibility(View.GONE);
            btn_guardar.setVisibility(View.GONE);
            btn_cancelar.setVisibility(View.GONE);

            // getInt and getDouble on a Bundle return 0 and 0.0 for a missing key, so a missing
            // IDDOC loads the lines whose id_doc_lib is 0 instead of failing here.
            docid=getIntent().getExtras().getInt("IDDOC");
            docidclase=getIntent().getExtras().getInt("IDCLASEDOC");
            dociddes=getIntent().getExtras().getInt("IDDES");
            docidori=getIntent().getExtras().getInt("IDORI");
            docimp=app.Redon(getIntent().getExtras().getDouble("IMPORTE"),2);

            // The title states the document amount as an amount to collect for classes 4 and 56
            // and as an amount to pay for every other class.
            if (docidclase==4 || docidclase==56) {
                lbl_tit.setText("Importe a cobrar: "+String.format("%.2f",docimp));
            } else {
                lbl_tit.setText("Importe a pagar: "+String.format("%.2f",docimp));
            }

            // Level 1 empties both lists first, then loads the top-level lines and their nested
            // ones and refreshes the list and totals.
            cargarpagos(docid,1);

        }  catch (Exception e) {
            // A failure shows a message but does not stop setup, so the listeners below are still
            // attached.
            app.Mensaje(vContext,"Error",e.getMessage());

        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image hands the activity context to app.SelecRed.
                app.SelecRed(vContext);
            }
        });

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false means a confirmed cancel reloads the stored lines and leaves edit
                // mode without closing the screen.
                PregSalir(false);



            }
        });


        btn_editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enters edit mode; nothing is written until the save button runs guardar.
                setEditando(true);

            }
        });

        btn_alta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells menu to offer the four new-line types instead of modify or delete.
                menu(-1);

            }
        });

        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();

            }
        });

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes datoslst and lineaspag; menu ignores the tap unless the
                // screen is in edit mode.
                menu(position);
            }
        });


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // while editing, back asks before discarding the changes
        if (editando) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                PregSalir(true);
                // Returning true consumes the back key, so the activity stays open until the
                // confirm dialog decides; outside edit mode back behaves normally.
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {

            return super.onKeyDown(keyCode,event);
        }

    }



    private void PregSalir(Boolean esatras){
        // The parameter shadows the field of the same name, so it is copied into the field where
        // the confirm listener can read it after this method returns.
        this.esatras=esatras;
        try {

            final Dialogo dialogo=new Dialogo(vContext);
            dialogo.setTitulo("CANCELAR");
            dialogo.setMensaje("¿Desea cancelar los cambios?");
            dialogo.setNegativo("No",new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialogo.dismiss();

                }
            });
            dialogo.setPositivo("Si",new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                    // cancelar leaves edit mode and reloads from the database, which throws away
                    // unsaved new, modified and deleted lines.
                    cancelar();
                    // Only the back-key path passes true, so only it closes the screen after
                    // discarding; the cancel button keeps the screen open in view mode.
                    if (ActivityPagos.this.esatras) {
                        finish();
                    }
                }
            });
            dialogo.show();

        }  catch (Exception e) {
            app.Mensaje(vContext,"error",e.getMessage());

        }

    }

    /**
     * Removes the line at position numitem, which must be a valid index into lineaspag. A stored
     * line (non-null id_doc) is queued in lineaspag_del for guardar to delete, while a line that
     * was never saved simply disappears. Only this one entry is removed, so any nested lines
     * listed under it stay in lineaspag.
     */
    private void BorrarItem(int numitem) {

        itemactu=lineaspag.get(numitem);
        if (itemactu.id_doc!=null) {
            lineaspag_del.add(itemactu.id_doc);
        }
        lineaspag.remove(numitem);
        RefrescarLst();


    }

    private void cancelar() {

        // Hiding the edit buttons first keeps a reload from landing while add, save and cancel are
        // still shown.
        setEditando(false);
        cargarpagos(docid,1);

    }

    private void cargarpagos(Integer id_doc_lib, Integer nivel) {

        // Every call, recursive ones included, opens its own handle and closes it on both the
        // normal and the error path.
        SQLiteDatabase BD= app.BaseDatos(vContext);

        try {
            // Only the top-level call clears the lists; deeper calls append to what the outer
            // levels have already added.
            if (nivel==1) {
                VaciarDoc();
            }

            // Each line is joined three times to entidades to get the "codigo - nombre" labels for
            // origin, destination and agent. Left joins keep lines whose party has no match, with
            // a null label. Siblings are ordered by fecha and then id_doc.
            Cursor c = BD.rawQuery("select id_doc,id_clase_doc, id_ent_ori, id_ent_des, id_ent_age, " +
                    "fecha,fecha_doc,importe,importe_liberado,numero_doc,nota,iban, " +
                    "(ori.codigo||' - '||ori.nombre) as entori, " +
                    "(des.codigo||' - '||des.nombre) as entdes, " +
                    "(age.codigo||' - '||age.nombre) as entage " +
                    "from PagosDoc p "+
                    "left join entidades ori on (ori.id_entidad=p.id_ent_ori) "+
                    "left join entidades des on (des.id_entidad=p.id_ent_des) "+
                    "left join entidades age on (age.id_entidad=p.id_ent_age)"+
                    "where id_doc_lib=" + id_doc_lib.toString() + " order by fecha,id_doc",null);


            MiCursor mic=new MiCursor(c);
            while (c.moveToNext()) {

                itemactu=new ItemPagos();
                // The parent id is set from the argument, which is how RefrescarLst later tells
                // top-level lines (equal to docid) from nested ones.
                itemactu.id_doc_lib=id_doc_lib;
                itemactu.id_doc=mic.getInt("id_doc");
                itemactu.id_clase_doc=mic.getInt("id_clase_doc");
                itemactu.importe=mic.getDouble("importe");
                itemactu.fecha=Calendar.getInstance();
                String fec=mic.getString("fecha");
                // The three app helpers supply year, month and day to Calendar.set, and the month
                // is reduced by one because Calendar months start at 0.
                itemactu.fecha.set(app.FecAno(vContext,fec),app.FecMes(vContext,fec)-1,app.FecDia(vContext,fec));
                // fecha_doc stays null when the column is null; getView formats it for the classes
                // that show a due date.
                if (mic.getType("fecha_doc")!=Cursor.FIELD_TYPE_NULL) {
                    itemactu.fecha_doc=Calendar.getInstance();
                    fec=mic.getString("fecha_doc");
                    itemactu.fecha_doc.set(app.FecAno(vContext,fec),app.FecMes(vContext,fec)-1,app.FecDia(vContext,fec));
                }
                // A party id is copied only when its joined label is non-null, so an id with no
                // matching entidades row is left unset on the item.
                if (mic.getType("entori")!=Cursor.FIELD_TYPE_NULL) {
                    itemactu.id_ent_ori=mic.getInt("id_ent_ori");
                    itemactu.entori=mic.getString("entori");
                }
                if (mic.getType("entdes")!=Cursor.FIELD_TYPE_NULL) {
                    itemactu.id_ent_des=mic.getInt("id_ent_des");
                    itemactu.entdes=mic.getString("entdes");
                }
                if (mic.getType("entage")!=Cursor.FIELD_TYPE_NULL) {
                    itemactu.id_ent_age=mic.getInt("id_ent_age");
                    itemactu.entage=mic.getString("entage");
                }
                itemactu.numero_doc=mic.getString("numero_doc");
                itemactu.nota=mic.getString("nota");
                itemactu.iban=mic.getString("iban");
                // A null released amount is kept as null rather than 0 so that the impCob sum in
                // RefrescarLst can skip it.
                if (mic.getType("importe_liberado")!=Cursor.FIELD_TYPE_NULL) {
                    itemactu.importe_liberado=mic.getDouble("importe_liberado");
                } else {
                    itemactu.importe_liberado=null;
                }
                // indent child payments according to their nesting level
                if (nivel>1) {
                    // Worked example: nivel 2 skips the loop and appends "-->" once; nivel 3
                    // appends one "---" and then "-->"; nivel 4 appends two "---" and then "-->".
                    for(int i=nivel; i > 2; i--){
                        itemactu.desplaza=itemactu.desplaza+"---";
                    }
                    itemactu.desplaza=itemactu.desplaza+"-->";
                }


                lineaspag.add(itemactu);
                // The recursion runs while this call's cursor c is still open, so the number of
                // open handles grows with the nesting depth of the lines.
                cargarpagos(itemactu.id_doc,nivel+1);

            }
            c.close();
            BD.close();


        } catch (Exception e) {
            try {
                BD.close();
            } catch (Exception e1) {

            }
            // On a failure the lists keep the rows read before it, and the refresh below still
            // shows them and their totals.
            app.Mensaje(vContext,"Error en cargardatos", e.getMessage());
        }
        // Runs at the end of every call, nested ones included; the last run is the top-level one,
        // after every row has been added.
        RefrescarLst();
    }

    /**
     * prNumitem is -1 for a new line from the add button, or a list position for modify or delete.
     * Outside edit mode it returns at once.
     */
    private void menu(final Integer prNumitem) {

        if (!editando) {
            return;
        }

        if (prNumitem!=-1) {
            // datoslst has the same order as lineaspag, so the position picks the same line in
            // both. A line whose editable flag is false only gets a notice.
            if (!datoslst[prNumitem].editable) {
                app.Mensaje(vContext,"AVISO","Este movimiento solo se puede modificar en la central");
                return;
            }
        }

        String[] lstop;

       // The option order matters: the dialog's which index 0 to 3 selects the matching branch
       // below.
       if (prNumitem==-1) {
           lstop=new String[] {"Metálico","Tarjeta","Transferencia","Talón/cheque"};
       } else {
           lstop=new String[] {"Modificar","Borrar"};
       }

        AlertDialog.Builder builder = new AlertDialog.Builder(vContext);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View v =  inflater.inflate(R.layout.dialog_tit, null);
        TextView tv= (TextView) v.findViewById(R.id.DialogTit);
        tv.setText("AÑADIR");
        builder.setCustomTitle(v);

        builder.setItems(lstop, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {

                String step="0";
                try {
                    // New-line path: a fresh itemactu is tied to this document with today's date,
                    // and then its class and parties are chosen from the option and from whether
                    // the document is collect or pay.
                    if (prNumitem==-1) {

                        SQLiteDatabase BD = app.BaseDatos(vContext);
                        itemactu=new ItemPagos();
                        itemactu.id_doc_lib=docid;
                        itemactu.fecha=Calendar.getInstance();

                        step="";
                        // For collect documents, options 0 to 3 give classes 10 to 13 with the
                        // client (dociddes) as origin; for payments they give 22 to 25 with the
                        // provider (docidori) as destination. The own side comes from Entidades
                        // with id_clase_entidad 5 and app.getCajaDefecto, or 7 and
                        // app.getCCDefecto.
                        if (which==0) {


                            if (docidclase==4 || docidclase==56) {
                                itemactu.id_clase_doc=10;
                                itemactu.id_ent_ori=dociddes;
                                Cursor c = BD.rawQuery("select (codcli||' - '||nombre) as entidad "+
                                        "from Clientes "+
                                        "where idcliente="+itemactu.id_ent_ori.toString(),null);
                                // moveToFirst's result is not checked, so a matching row must
                                // exist; otherwise getString throws and the catch at the end
                                // reports it.
                                c.moveToFirst();
                                itemactu.entori=c.getString(0);
                                c.close();
                                // The cash destination is the Entidades row of class 5 whose
                                // codigo equals app.getCajaDefecto; getView shows entdes as "caja"
                                // for class 10.
                                c = BD.rawQuery("select id_entidad, (codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=5 and codigo="+Integer.toString(app.getCajaDefecto()),null);
                                c.moveToFirst();
                                itemactu.id_ent_des=c.getInt(0);
                                itemactu.entdes=c.getString(1);
                                c.close();
                            } else {
                                itemactu.id_clase_doc=22;
                                Cursor c = BD.rawQuery("select id_entidad,(codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=5 and codigo="+Integer.toString(app.getCajaDefecto()),null);
                                c.moveToFirst();

                                // For a cash payment the same default class-5 entity becomes the
                                // origin, which getView shows from entori for class 22.
                                itemactu.entori=c.getString(1);
                                itemactu.id_ent_ori=c.getInt(0);
                                c.close();

                                itemactu.id_ent_des=docidori;
                                c = BD.rawQuery("select (codpro||' - '||nombre) as entidad "+
                                        "from Proveedores "+
                                        "where id_entidad="+itemactu.id_ent_des.toString() ,null);
                                c.moveToFirst();
                                itemactu.entdes=c.getString(0);
                                c.close();
                            }


                        } else if (which==1) {

                            // A card collect line fills all three parties: client as origin, the
                            // class-7 default as destination and the class-5 default as agent;
                            // getView class 11 shows destination and agent.
                            if (docidclase==4 || docidclase==56) {
                                itemactu.id_clase_doc=11;
                                itemactu.id_ent_ori=dociddes;
                                Cursor c = BD.rawQuery("select (codcli||' - '||nombre) as entidad "+
                                        "from Clientes "+
                                        "where idcliente="+itemactu.id_ent_ori.toString(),null);
                                c.moveToFirst();
                                itemactu.entori=c.getString(0);
                                c.close();

                                // Column 0 is id_entidad and column 1 the combined label in this
                                // query, unlike the single-column Clientes query above.
                                c = BD.rawQuery("select id_entidad,(codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=7 and codigo="+Integer.toString(app.getCCDefecto()),null);
                                c.moveToFirst();
                                itemactu.entdes=c.getString(1);
                                itemactu.id_ent_des=c.getInt(0);
                                c.close();

                                c = BD.rawQuery("select id_entidad,(codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=5 and codigo="+Integer.toString(app.getCajaDefecto()),null);
                                c.moveToFirst();
                                itemactu.entage=c.getString(1);
                                itemactu.id_ent_age=c.getInt(0);
                                c.close();
                            } else {
                                itemactu.id_clase_doc=23;
                                Cursor c = BD.rawQuery("select id_entidad,(codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=7 and codigo="+Integer.toString(app.getCCDefecto()),null);
                                c.moveToFirst();

                                itemactu.entori=c.getString(1);
                                itemactu.id_ent_ori=c.getInt(0);
                                c.close();

                                itemactu.id_ent_des=docidori;
                                c = BD.rawQuery("select (codpro||' - '||nombre) as entidad "+
                                        "from Proveedores "+
                                        "where id_entidad="+itemactu.id_ent_des.toString() ,null);
                                c.moveToFirst();
                                itemactu.entdes=c.getString(0);
                                c.close();
                            }



                        } else if (which==2) {
                            // A transfer collect line uses the class-7 default as destination and
                            // sets no agent.
                            if (docidclase==4 || docidclase==56) {
                                itemactu.id_clase_doc=12;
                                itemactu.id_ent_ori=dociddes;
                                Cursor c = BD.rawQuery("select (codcli||' - '||nombre) as entidad "+
                                        "from Clientes "+
                                        "where idcliente="+itemactu.id_ent_ori.toString(),null);
                                c.moveToFirst();
                                itemactu.entori=c.getString(0);
                                c.close();

                                c = BD.rawQuery("select id_entidad,(codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=7 and codigo="+Integer.toString(app.getCCDefecto()),null);
                                c.moveToFirst();
                                itemactu.entdes=c.getString(1);
                                itemactu.id_ent_des=c.getInt(0);
                                c.close();
                            } else {
                                itemactu.id_clase_doc=24;
                                Cursor c = BD.rawQuery("select id_entidad,(codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=7 and codigo="+Integer.toString(app.getCCDefecto()),null);
                                c.moveToFirst();

                                itemactu.entori=c.getString(1);
                                itemactu.id_ent_ori=c.getInt(0);
                                c.close();

                                itemactu.id_ent_des=docidori;
                                c = BD.rawQuery("select (codpro||' - '||nombre) as entidad "+
                                        "from Proveedores "+
                                        "where id_entidad="+itemactu.id_ent_des.toString() ,null);
                                c.moveToFirst();
                                itemactu.entdes=c.getString(0);
                                c.close();
                            }

                        } else {
                            // A cheque collect line has the client on both sides, so the one label
                            // read from Clientes fills both entori and entdes.
                            if (docidclase==4 || docidclase==56) {
                                itemactu.id_clase_doc=13;
                                itemactu.id_ent_ori=dociddes;
                                itemactu.id_ent_des=dociddes;
                                Cursor c = BD.rawQuery("select (codcli||' - '||nombre) as entidad "+
                                        "from Clientes "+
                                        "where idcliente="+itemactu.id_ent_ori.toString(),null);
                                c.moveToFirst();
                                itemactu.entori=c.getString(0);
                                itemactu.entdes=c.getString(0);
                                c.close();
                            } else {
                                // A cheque payment line takes the class-7 default as origin and
                                // the provider as destination, the same parties as the card and
                                // transfer payment branches.
                                itemactu.id_clase_doc=25;
                                Cursor c = BD.rawQuery("select id_entidad,(codigo||' - '||nombre) as entidad "+
                                        "from Entidades "+
                                        "where id_clase_entidad=7 and codigo="+Integer.toString(app.getCCDefecto()),null);
                                c.moveToFirst();

                                itemactu.entori=c.getString(1);
                                itemactu.id_ent_ori=c.getInt(0);
                                c.close();

                                itemactu.id_ent_des=docidori;
                                c = BD.rawQuery("select (codpro||' - '||nombre) as entidad "+
                                        "from Proveedores "+
                                        "where id_entidad="+itemactu.id_ent_des.toString() ,null);
                                c.moveToFirst();
                                itemactu.entdes=c.getString(0);
                                c.close();
                            }

                        }
                        // The handle is closed before the dialog opens; from here on the new line
                        // exists only in memory.
                        BD.close();

                        final DiagLineaPag diaglineapag=new DiagLineaPag(vContext);
                        diaglineapag.setNegativo(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Cancelling adds nothing and just redraws the list and totals.
                                diaglineapag.dismiss();
                                RefrescarLst();

                            }
                        });

                        diaglineapag.setPositivo(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The new item joins lineaspag only after EsValida returns true,
                                // and it takes its place at the end of the list.
                                if (diaglineapag.EsValida()) {
                                    diaglineapag.GuardarLinea();
                                    diaglineapag.dismiss();
                                    lineaspag.add(itemactu);
                                    RefrescarLst();
                                }
                            }
                        });
                        // The new line starts with the pending amount. Example: docimp 100.00 with
                        // a 60.00 line stored gives impPorlib 40.00, so the line is prefilled with
                        // 40.00 and TotALiberar is 40.00.
                        itemactu.importe=impPorlib;
                        diaglineapag.TotALiberar=impPorlib;
                        diaglineapag.show(itemactu,true);

                    } else {
                        if (which==0) {
                            final DiagLineaPag diaglineapag=new DiagLineaPag(vContext);
                            diaglineapag.setNegativo(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    diaglineapag.dismiss();
                                    RefrescarLst();

                                }
                            });

                            diaglineapag.setPositivo(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (diaglineapag.EsValida()) {
                                        diaglineapag.GuardarLinea();
                                        diaglineapag.dismiss();
                                        RefrescarLst();
                                    }
                                }
                            });
                            // Modify path: the item comes from lineaspag itself, so the dialog
                            // works on the listed object. guardar writes it only if its modi flag
                            // is true.
                            itemactu=lineaspag.get(prNumitem);

                            // The line's own amount is added back to the pending total. Example: a
                            // 30.00 line with 24.50 still pending gives TotALiberar 54.50.
                            diaglineapag.TotALiberar=app.Redon(itemactu.importe+impPorlib,2);
                            diaglineapag.show(itemactu,true);

                        } else {
                            // The delete path asks for confirmation first, and BorrarItem then
                            // removes the line at the same position.
                            final Dialogo dialogo=new Dialogo(vContext);
                            dialogo.setTitulo("BORRAR");
                            dialogo.setMensaje("¿Desea borrar el cobro/pago?");
                            dialogo.setNegativo("No",new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    dialogo.dismiss();

                                }
                            });
                            dialogo.setPositivo("Si",new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogo.dismiss();
                                    BorrarItem(prNumitem);
                                }
                            });
                            dialogo.show();
                        }
                    }

                } catch (Exception e) {
                    // Any failure while building a line, such as a missing Clientes, Proveedores
                    // or Entidades row, ends here with the step text in the title.
                    app.Mensaje(vContext,"Error añadir linea("+step+")",e.getMessage());
                };

            }});

        // Dismissing the option list without a choice leaves lineaspag as it was.
        builder.setCancelable(true);
        builder.show();



    }

    private void setEditando(Boolean prEdit) {
        // The four buttons are always toggled together, so edit is visible exactly when add, save
        // and cancel are hidden.
        editando=prEdit;
        if (editando) {
            btn_editar.setVisibility(View.GONE);
            btn_alta.setVisibility(View.VISIBLE);
            btn_guardar.setVisibility(View.VISIBLE);
            btn_cancelar.setVisibility(View.VISIBLE);

        } else {
            btn_editar.setVisibility(View.VISIBLE);
            btn_alta.setVisibility(View.GONE);
            btn_guardar.setVisibility(View.GONE);
            btn_cancelar.setVisibility(View.GONE);
        }

    }

    /**
     * Order of steps: delete pending lines, write lines flagged modi, leave edit mode, reload,
     * then store the top-level total in Documentos.importe_liberado, or null when no lines remain.
     */
    private void guardar() {

        SQLiteDatabase BD= app.BaseDatos(vContext);

        try {

            // One timestamp is shared by every row written in this save, and its text goes into
            // the modi column.
            long d=System.currentTimeMillis();
            Timestamp ts=new Timestamp(d);

            for(int i=0; i < lineaspag_del.size(); i++){

                BD.execSQL("delete from PagosDoc where id_doc=?", new Object[] {lineaspag_del.get(i)});

            }
            // Emptying the list after the deletes keeps a second save from deleting the same ids
            // again.
            while (lineaspag_del.size()>0) {
                lineaspag_del.remove(0);
            }

            Cursor c;

            for(int i=0; i < lineaspag.size(); i++){
                itemactu=lineaspag.get(i);
                // Lines without the modi flag, such as untouched loaded lines, are not written.
                if (itemactu.modi) {
                    // The order of values matches the placeholders of both the update and the
                    // insert. The last slot (index 13) is filled below, as the where key for an
                    // update or as the new id_doc for an insert.
                    Object[] values = new Object[]{
                            itemactu.id_doc_lib,
                            itemactu.id_clase_doc,
                            itemactu.id_ent_ori,
                            itemactu.id_ent_des,
                            itemactu.id_ent_age,
                            itemactu.fecha!=null?dtdb.format(itemactu.fecha.getTime()):null,
                            itemactu.fecha_doc!=null?dtdb.format(itemactu.fecha_doc.getTime()):null,
                            itemactu.importe,
                            itemactu.importe_liberado,
                            itemactu.numero_doc,
                            itemactu.nota,
                            itemactu.iban,
                            ts.toString(),
                            null
                    };

                    // A line with an id_doc is already stored and is updated in place; a null
                    // id_doc marks a line added in this session.
                    if (itemactu.id_doc!=null) {
                        values[13]=itemactu.id_doc;
                        BD.execSQL("update PagosDoc set id_doc_lib=?,id_clase_doc=?,id_ent_ori=?,id_ent_des=?,id_ent_age=?, "+
                                   "fecha=?,fecha_doc=?,importe=?,importe_liberado=?,numero_doc=?,nota=?,iban=?,modi=? "+
                                   "where id_doc=?", values);
                    } else {
                        // new rows get a negative id below the lowest one in use
                        Integer menor=-100000;
                        // Example: if the lowest id_doc is -100005 the new row gets -100006; if it
                        // is -5 the row gets -6; if it is not negative the row gets -100000. The
                        // minimum is read again for each insert, so two new lines in one save get
                        // consecutive ids.
                        c = BD.rawQuery("select min(id_doc) as minimo from PagosDoc", null);
                        if (c.moveToFirst()) {
                            if (c.getInt(0)<0) {
                                menor=c.getInt(0)-1;
                            }
                        }
                        c.close();

                        values[13]=menor;
                        BD.execSQL("insert into PagosDoc ( id_doc_lib,id_clase_doc,id_ent_ori,id_ent_des,id_ent_age, "+
                                "fecha,fecha_doc,importe,importe_liberado,numero_doc,nota,iban,modi,id_doc ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values);
                    }
                }
            }
            setEditando(false);
            // The reload must come before the Documentos update, because it recomputes lineaspag
            // and impLib from the rows just written.
            cargarpagos(docid,1);

            if (lineaspag.size()==0) {
                BD.execSQL("update Documentos set importe_liberado=null where id_documento=?", new Object[] {docid});
            } else {
                // impLib counts only lines whose id_doc_lib equals docid, so nested lines do not
                // add to the document's released amount.
                BD.execSQL("update Documentos set importe_liberado=? where id_documento=?", new Object[] {impLib, docid});
            }


            BD.close();


        } catch (Exception e) {
            // A failure before setEditando(false) leaves the screen in edit mode, with the
            // in-memory lines as they were.
            BD.close();
            String txt = e.getMessage();
            app.Mensaje(vContext,"Error guardar",txt.toString());


        }

    }

    /**
     * Rebuilds the adapter array and the three totals from lineaspag. impLib sums the amounts of
     * the document's own lines, impCob sums only non-null released amounts, and all three are rounded to 2 decimals
     * before display.
     */
    private void RefrescarLst(){

        try {


            // The adapter is cleared first so that an empty lineaspag leaves the list blank
            // instead of showing stale rows.
            lst.setAdapter(null);
            datoslst=null;
            impCob=0.0;
            impLib=0.0;
            impPorlib=0.0;
            if (lineaspag.size()>0) {
                datoslst=new ItemPagos[lineaspag.size()];

                for(int i=0; i < lineaspag.size(); i++){
                    datoslst[i]=lineaspag.get(i);
                    // equals compares the Integer values, and nested lines fail this test because
                    // their id_doc_lib is their parent line's id_doc.
                    if (docid.equals(lineaspag.get(i).id_doc_lib)) {
                        impLib=impLib+lineaspag.get(i).importe;
                    }
                    if (lineaspag.get(i).importe_liberado!=null) {
                        impCob=impCob+lineaspag.get(i).importe_liberado;
                    }
                }

                AdaptadorItemPagos adapter=new AdaptadorItemPagos(vContext,datoslst);
                lst.setAdapter(adapter);
            }

            // Example: docimp 100.00 with top-level lines of 30.00 and 45.50 gives impLib 75.50
            // and impPorlib 24.50; lines totalling more than docimp make impPorlib negative.
            impPorlib=docimp-impLib;

            impLib=app.Redon(impLib,2);
            impCob=app.Redon(impCob,2);
            impPorlib=app.Redon(impPorlib,2);
            // The "," flag adds grouping separators for the default locale, unlike the plain
            // "%.2f" in the title.
            lblLib.setText(String.format("%,.2f",impLib));
            lblCob.setText(String.format("%,.2f",impCob));
            lblPorlib.setText(String.format("%,.2f",impPorlib));


        } catch (Exception e) {
            app.Mensaje(vContext,"error refrescardoc",e.getMessage());

        }

    }


    /**
     * Empties the shown lines and the pending deletions together. Because the top-level
     * cargarpagos calls it, every reload discards both.
     */
    private void VaciarDoc() {

        try {
            while (lineaspag.size()>0) {
                lineaspag.remove(0);
            }
            while (lineaspag_del.size()>0) {
                lineaspag_del.remove(0);
            }

        } catch (Exception e) {
            app.Mensaje(vContext,"Error en VaciarDoc",e.getMessage());
        }
    }

    /**
     * Adapter over datoslst whose getView lays out each row by the line's id_clase_doc: labels,
     * which date rows are visible and which party or document field is shown.
     */
    class AdaptadorItemPagos extends ArrayAdapter<ItemPagos> {

        private ItemPagos[] vItemPagos;


        /**
         * The same array is kept in vItemPagos so getView can read the fields of each item by
         * position.
         */
        public AdaptadorItemPagos(Context context, ItemPagos[] datos) {
            super(context, R.layout.item_pagos, datos);
            vItemPagos=datos;
        }


        public View getView(int position, View converView, ViewGroup parent ) {
            View item=converView;
            ViewHolder holder;
            // This local shadows the activity field but refers to the same application object.
            MiAplicacion app= (MiAplicacion) getApplicationContext();


            try {


                // A recycled row already carries its ViewHolder as its tag, so the layout is
                // inflated and its views looked up only for new rows.
                if (converView!=null) {
                    holder = (ViewHolder) item.getTag();
                } else {
                    LayoutInflater inflater= LayoutInflater.from(getContext());
                    item= inflater.inflate(R.layout.item_pagos,null);
                    holder=new ViewHolder();

                    holder.clasedoc= (TextView) item.findViewById(R.id.LblPagos_clasedoc);
                    holder.titfec= (TextView) item.findViewById(R.id.LblPagos_titfec);
                    holder.fecha= (TextView) item.findViewById(R.id.LblPagos_fec);
                    holder.titfecdoc= (TextView) item.findViewById(R.id.LblPagos_titfecdoc);
                    holder.fecha_doc= (TextView) item.findViewById(R.id.LblPagos_fecdoc);
                    holder.importe= (TextView) item.findViewById(R.id.LblPagos_importe);
                    holder.layFec= (LinearLayout) item.findViewById(R.id.LayPagos_fec);
                    holder.layFecdoc= (LinearLayout) item.findViewById(R.id.LayPagos_fecdoc);
                    holder.layLin3= (LinearLayout) item.findViewById(R.id.LayPagos_lin3);
                    holder.tit1= (TextView) item.findViewById(R.id.LblPagos_tit1);
                    holder.dato1= (TextView) item.findViewById(R.id.LblPagos_dato1);
                    holder.tit2= (TextView) item.findViewById(R.id.LblPagos_tit2);
                    holder.dato2= (TextView) item.findViewById(R.id.LblPagos_dato2);
                    holder.desplaza= (TextView) item.findViewById(R.id.LblPagos_desplaza);
                    item.setTag(holder);
                }

                // The indent prefix built by cargarpagos shows how deeply the line is nested.
                holder.desplaza.setText(vItemPagos[position].desplaza);

                // Collect classes 10 to 13 show the destination (caja or cc) or the document
                // number, and payment classes 22 to 25 show the origin, matching how menu fills
                // the parties. The other classes come only from stored rows.
                if (vItemPagos[position].id_clase_doc==10) {

                    holder.layFec.setVisibility(View.VISIBLE);
                    holder.layFecdoc.setVisibility(View.GONE);
                    holder.layLin3.setVisibility(View.GONE);
                    holder.clasedoc.setText("Metálico");
                    holder.titfec.setText("Fec:");
                    holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                    holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                    holder.tit1.setText("caja:");
                    holder.dato1.setText(vItemPagos[position].entdes);

                } else   if (vItemPagos[position].id_clase_doc==11) {
                    holder.layFec.setVisibility(View.VISIBLE);
                    holder.layFecdoc.setVisibility(View.GONE);
                    holder.layLin3.setVisibility(View.VISIBLE);
                    holder.clasedoc.setText("Tarjeta");
                    holder.titfec.setText("Fec:");
                    holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                    holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                    holder.tit1.setText("cc:");
                    holder.dato1.setText(vItemPagos[position].entdes);
                    holder.tit2.setText("caja:");
                    holder.dato2.setText(vItemPagos[position].entage);
                } else   if (vItemPagos[position].id_clase_doc==12) {
                    holder.layFec.setVisibility(View.VISIBLE);
                    holder.layFecdoc.setVisibility(View.GONE);
                    holder.layLin3.setVisibility(View.GONE);
                    holder.clasedoc.setText("Transferencia");
                    holder.titfec.setText("Fec:");
                    holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                    holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                    holder.tit1.setText("cc:");
                    holder.dato1.setText(vItemPagos[position].entdes);
                } else   if (vItemPagos[position].id_clase_doc==13) {
                    holder.layFec.setVisibility(View.VISIBLE);
                    holder.layFecdoc.setVisibility(View.GONE);
                    holder.layLin3.setVisibility(View.GONE);
                    holder.clasedoc.setText("Talón/cheque");
                    holder.titfec.setText("Fec:");
                    holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                    holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                    holder.tit1.setText("doc:");
                    holder.dato1.setText(vItemPagos[position].numero_doc);
                } else   if (vItemPagos[position].id_clase_doc==20 ||
                        vItemPagos[position].id_clase_doc==21){

                } else   if (vItemPagos[position].id_clase_doc==15 ||
                            vItemPagos[position].id_clase_doc==16) {
                        // Classes 15 and 16 format fecha_doc, so it must be non-null. A null due
                        // date throws into the catch below, which reports the row position.
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.VISIBLE);
                        holder.layLin3.setVisibility(View.GONE);
                        // Within the shared layout only the label differs: 15 is shown as a bill
                        // and 16 as a promissory note.
                        if (vItemPagos[position].id_clase_doc==15) {
                            holder.clasedoc.setText("Letra");
                        } else {
                            holder.clasedoc.setText("Pagaré");
                        }
                        holder.titfec.setText("Emi:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.titfecdoc.setText("Venc:");
                        holder.fecha_doc.setText(dt.format(vItemPagos[position].fecha_doc.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("doc:");
                        holder.dato1.setText(vItemPagos[position].numero_doc);
                    } else   if (vItemPagos[position].id_clase_doc==17) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Devolución");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("");
                        holder.dato1.setText("");

                    } else   if (vItemPagos[position].id_clase_doc==18) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Ingreso");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("cc:");
                        holder.dato1.setText(vItemPagos[position].entdes);
                    } else   if (vItemPagos[position].id_clase_doc==19) {
                        // Class 19 shows the iban in the detail row, while the payment-side class
                        // 26 below shows the origin in that row.
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.VISIBLE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Recibo");
                        holder.titfec.setText("Emi:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.titfecdoc.setText("Venc:");
                        holder.fecha_doc.setText(dt.format(vItemPagos[position].fecha_doc.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("iban:");
                        holder.dato1.setText(vItemPagos[position].iban);
                    } else   if (vItemPagos[position].id_clase_doc==31) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Agrupación");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("");
                        holder.dato1.setText("");
                    } else   if (vItemPagos[position].id_clase_doc==48) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Vale");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("caja:");
                        holder.dato1.setText(vItemPagos[position].entage);
                    } else   if (vItemPagos[position].id_clase_doc==67) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Cancelación");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("");
                        holder.dato1.setText("");

                    } else   if (vItemPagos[position].id_clase_doc==72) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Transf.futura");
                        holder.titfec.setText("Fec:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("cc:");
                        holder.dato1.setText(vItemPagos[position].entdes);
                    } else   if (vItemPagos[position].id_clase_doc==22) {

                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Metálico");
                        holder.titfec.setText("Fec:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("caja:");
                        holder.dato1.setText(vItemPagos[position].entori);

                    } else   if (vItemPagos[position].id_clase_doc==23) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        // Class 23 makes the third line visible like class 11, but this branch
                        // sets only tit1 and dato1.
                        holder.layLin3.setVisibility(View.VISIBLE);
                        holder.clasedoc.setText("Tarjeta");
                        holder.titfec.setText("Fec:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("cc:");
                        holder.dato1.setText(vItemPagos[position].entori);
                    } else   if (vItemPagos[position].id_clase_doc==24) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Transferencia");
                        holder.titfec.setText("Fec:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("cc:");
                        holder.dato1.setText(vItemPagos[position].entori);
                    } else   if (vItemPagos[position].id_clase_doc==25) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Talón/cheque");
                        holder.titfec.setText("Fec:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("doc:");
                        holder.dato1.setText(vItemPagos[position].numero_doc);
                        // The cheque payment row is the only one of classes 22 to 25 that fills
                        // the second detail pair, showing the cc after the document number.
                        holder.tit2.setText("cc:");
                        holder.dato2.setText(vItemPagos[position].entori);
                    } else   if (vItemPagos[position].id_clase_doc==26) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.VISIBLE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Recibo");
                        holder.titfec.setText("Emi:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.titfecdoc.setText("Venc:");
                        holder.fecha_doc.setText(dt.format(vItemPagos[position].fecha_doc.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("cc:");
                        holder.dato1.setText(vItemPagos[position].entori);
                    } else   if (vItemPagos[position].id_clase_doc==27 ||
                            vItemPagos[position].id_clase_doc==28) {
                        // Classes 27 and 28 are the payment-side twins of 15 and 16 and also need
                        // a non-null fecha_doc.
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.VISIBLE);
                        holder.layLin3.setVisibility(View.GONE);
                        if (vItemPagos[position].id_clase_doc==27) {
                            holder.clasedoc.setText("Letra");
                        } else {
                            holder.clasedoc.setText("Pagaré");
                        }
                        holder.titfec.setText("Emi:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.titfecdoc.setText("Venc:");
                        holder.fecha_doc.setText(dt.format(vItemPagos[position].fecha_doc.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("doc:");
                        holder.dato1.setText(vItemPagos[position].numero_doc);
                        holder.tit2.setText("cc:");
                        holder.dato2.setText(vItemPagos[position].entori);
                    } else   if (vItemPagos[position].id_clase_doc==29) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Ingreso");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("");
                        holder.dato1.setText("");

                    } else   if (vItemPagos[position].id_clase_doc==30) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Ingreso");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("");
                        holder.dato1.setText("");

                    } else   if (vItemPagos[position].id_clase_doc==32) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Agrupación");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("");
                        holder.dato1.setText("");

                    } else   if (vItemPagos[position].id_clase_doc==68) {
                        holder.layFec.setVisibility(View.VISIBLE);
                        holder.layFecdoc.setVisibility(View.GONE);
                        holder.layLin3.setVisibility(View.GONE);
                        holder.clasedoc.setText("Cancelación");
                        holder.titfec.setText("Fecha:");
                        holder.fecha.setText(dt.format(vItemPagos[position].fecha.getTime()));
                        holder.importe.setText(String.format("%,.2f",vItemPagos[position].importe));
                        holder.tit1.setText("");
                        holder.dato1.setText("");

                    }
                return item;
            } catch (Exception e){

                // The title carries the row position, for example "Error:3-" for the fourth row,
                // and the row view is still returned so the list can draw it.
                app.Mensaje(vContext,String.format("Error:%s-",position).concat(""),e.getMessage());
                return item;
            }
        }
    }

    /**
     * Holds the views of one inflated row, looked up once and stored as the row's tag so that
     * recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView clasedoc;
        LinearLayout layFec;
        TextView titfec;
        TextView fecha;
        LinearLayout layFecdoc;
        TextView titfecdoc;
        TextView fecha_doc;
        TextView importe;
        LinearLayout layLin3;
        TextView tit1;
        TextView dato1;
        TextView tit2;
        TextView dato2;
        TextView desplaza;
    }
}
