/*
 * Shows a cancelable form for a digitized document with its description, its extension and a date
 * that the user can change through a date picker. The caller sets the three button listeners, then
 * calls show with the current values and ids. show fills the fields, turns the last-modified text
 * into the Calendar fec and opens the dialog. The picker writes back into fec, so Fecha gives the
 * chosen date as year-month-day while the field shows day-month-year. dismiss relies on show
 * having run, since only show assigns dialog.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DiagDocDigi {

    //DIALOGO PARA AVISAR SOBRE UN DOCUMENTO DIGITALIZADO

    public int iddoc;
    /**
     * Filled by show with the id passed in, like iddoc; the class itself only stores them for the
     * caller.
     */
    public int idpdf;
    /**
     * Null until show builds it; the picker handler and Fecha then read and change this same
     * instance.
     */
    public Calendar fec;
    /**
     * Format used for the visible date field.
     */
    private SimpleDateFormat dt = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Format used only by Fecha, for the value handed back to the caller.
     */
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");
    private Context vContext;
    private MiAplicacion app;
    private AlertDialog dialog;
    private AlertDialog.Builder diag;
    private View view;
    private Button btnPos;
    private Button btnNeu;
    private Button btnNeg;
    public EditText edtDescri;
    public EditText edtExt;
    public EditText edtFec;

    public DiagDocDigi(Context context){

        vContext = context;

        app = (MiAplicacion) vContext.getApplicationContext();

        diag = new AlertDialog.Builder(vContext);

        view = LayoutInflater.from(vContext).inflate(R.layout.dialog_docdigi,null); //usa la layout donde esta el formulario
        diag.setView(view);
        diag.setCancelable(true);
        diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                return false;
            }
        });

        btnPos = (Button) view.findViewById(R.id.BtnDiagDocDigi_pos);
        btnNeu = (Button) view.findViewById(R.id.BtnDiagDocDigi_neu);
        btnNeg = (Button) view.findViewById(R.id.BtnDiagDocDigi_neg);
        edtDescri = (EditText) view.findViewById(R.id.EdtDiagDocDigi_descri);
        edtExt = (EditText) view.findViewById(R.id.EdtDiagDocDigi_ext);
        edtFec = (EditText) view.findViewById(R.id.EdtDiagDocDigi_fec);

        //cada vez que se da clic sobre la fecha se mostrará una ventana para escogerla.
        edtFec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener(){
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // The picker's month is zero-based like Calendar's, so it is stored
                            // without adjustment.
                            fec.set(year,monthOfYear,dayOfMonth);
                            edtFec.setText(dt.format(fec.getTime()));
                        }
                    };
                    // The picker opens on the date currently held in fec, so it starts from the
                    // last value shown or chosen.
                    new DatePickerDialog(vContext, date,fec.get(Calendar.YEAR),
                            fec.get(Calendar.MONTH),
                            fec.get(Calendar.DAY_OF_MONTH)).show();
                }catch (Exception e){
                    app.Mensaje(vContext,"Error",e.getMessage());
                }
            }
        });

    }

    public void setPositivo(View.OnClickListener escucha) {
        btnPos.setOnClickListener(escucha);
    }

    public void setNeutro(View.OnClickListener escucha) {
        btnNeu.setOnClickListener(escucha);
    }

    public void setNegativo(View.OnClickListener escucha) {
        btnNeg.setOnClickListener(escucha);
    }


    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Returns whatever fec holds now, including a date picked after show, for example 2024-03-15.
     */
    public String Fecha() {
        return dtdb.format(fec.getTime());
    }

    public void show(String descri, String ext,String ultmodlocal, int id, int idpdf) {
        try{
            this.iddoc = id;
            this.idpdf = idpdf;
            edtDescri.setText(descri);
            edtExt.setText(ext);
            //separando la última fecha de modificación local
            String hora = ultmodlocal.substring(0,ultmodlocal.indexOf("-"));//obtiene primera parte
            String tempfec = ultmodlocal.substring(ultmodlocal.indexOf("-")+1);
            String fecha = tempfec.substring(0,tempfec.indexOf("-")) + "-" +hora; //obtiene la fecha
            String totfecha = "20"+tempfec.substring(tempfec.indexOf("-")+1) +"-"+fecha;
            //asignando a la variable de tipo Calendar para la fecha
            fec = Calendar.getInstance();
            // Calendar months run from 0, so the month parsed from the text is reduced by one.
            fec.set(app.FecAno(vContext,totfecha),app.FecMes(vContext,totfecha)-1,app.FecDia(vContext,totfecha));
            edtFec.setText(dt.format(fec.getTime()));
            //se muestra el dialogo
            dialog = diag.show();
            edtDescri.setFocusable(true);
            edtExt.setFocusable(true);
        }catch (Exception ex){
            app.Mensaje(this.vContext,"en show",ex.getMessage());
        }
    }

}
