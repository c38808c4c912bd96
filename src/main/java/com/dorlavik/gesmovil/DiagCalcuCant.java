package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DiagCalcuCant {

    public double cantidad = 0;//resultado
    public Integer piezas=1; //piezas de la linea
    public int tipounidad; //tipo de calculo
    public Double largo;
    public Double ancho;
    public Double grueso;
    public Integer multiplo_l;
    public Integer multiplo_a;
    public Double minimo;

    //para manejar los objetos del cuadro de dialogo
    private AlertDialog dialog;
    private Context vContext;
    private AlertDialog.Builder diag;
    private View view;
    private Button btnPos;
    private Button btnNeg;
    private TextView lblUnidad;
    private TextView lblPiezas;
    private EditText edtPiezas;
    private TextView lblLargo;
    private EditText edtLargo;
    private LinearLayout layLargo;
    private TextView lblAncho;
    private EditText edtAncho;
    private LinearLayout layAncho;
    private TextView lblGrueso;
    private EditText edtGrueso;
    private LinearLayout layGrueso;

    private MiAplicacion app;


    public DiagCalcuCant(Context context){
        vContext = context;

        //creamos el cuadro de dialogo que se utiliza para editar un item
        diag = new AlertDialog.Builder(vContext);
        view = LayoutInflater.from(vContext).inflate(R.layout.dialog_calcucant,null); //usa la layout donde esta el formulario
        diag.setView(view);
        // Not cancelable, so the dialog is closed only through the button listeners calling
        // dismiss.
        diag.setCancelable(false);
        diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                return false;
            }
        });

        //para manejar los objetos del cuadro de dialogo
        btnPos = (Button) view.findViewById(R.id.BtnCalcuCant_pos);
        btnNeg = (Button) view.findViewById(R.id.BtnCalcuCant_neg);
        lblUnidad = (TextView) view.findViewById(R.id.LblCalcuCant_unidad);
        lblUnidad.setText("");
        lblPiezas = (TextView) view.findViewById(R.id.LblCalcuCant_piezas);
        edtPiezas = (EditText) view.findViewById(R.id.EdtCalcuCant_piezas);
        lblLargo = (TextView)view.findViewById(R.id.LblCalcuCant_largo);
        edtLargo = (EditText) view.findViewById(R.id.EdtCalcuCant_largo);
        layLargo = (LinearLayout) view.findViewById(R.id.LayCalcuCant_largo);
        lblAncho = (TextView)view.findViewById(R.id.LblCalcuCant_ancho);
        edtAncho = (EditText) view.findViewById(R.id.EdtCalcuCant_ancho);
        layAncho = (LinearLayout) view.findViewById(R.id.LayCalcuCant_ancho);
        lblGrueso = (TextView)view.findViewById(R.id.LblCalcuCant_grueso);
        edtGrueso = (EditText) view.findViewById(R.id.EdtCalcuCant_grueso);
        layGrueso = (LinearLayout) view.findViewById(R.id.LayCalcuCant_grueso);

        app = (MiAplicacion) vContext.getApplicationContext();
    }

    public void setPositivo(View.OnClickListener escucha) {
        btnPos.setOnClickListener(escucha);
    }

    public void setNegativo(View.OnClickListener escucha) {
        btnNeg.setOnClickListener(escucha);
    }

    /**
     * The fields must be filled before show, and piezas gets focus with its text selected so that
     * typing replaces it.
     */
    public void show() {
        try{
            CargarLinea();
            //se muestra el dialogo
            dialog = diag.show();
            edtPiezas.requestFocus();
            edtPiezas.selectAll();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }catch (Exception ex){
            app.Mensaje(this.vContext,"en show",ex.getMessage());
        }
    }

    /**
     * Only valid after show, since dialog is null until then.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Reads the fields for the current tipounidad and leaves the quantity to bill in cantidad.
     * Codes not listed in the switch leave cantidad unchanged, but it is still subject to the
     * minimum, the piece count and rounding.
     */
    public void GuardarLinea() {
        try{
            switch(tipounidad) {
                case 1: //metro lineal
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    double m1 = largo;
                    if (multiplo_l!=null && multiplo_l>0 && EsMultiplo(m1,multiplo_l)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m1 = multiplo_l*(Math.floor(m1/multiplo_l)+1);
                    }
                    //calculos
                    cantidad = m1/100;//lo trasladamos de centimetros a metros para utilizar en la tarifa
                    break;
                case 2: //metro cuadrado
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    ancho = app.StrToDouble(edtAncho.getText().toString());
                    double m2 = largo;
                    if (multiplo_l!=null && multiplo_l>0 && EsMultiplo(m2,multiplo_l)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m2 = multiplo_l*(Math.floor(m2/multiplo_l)+1);
                    }
                    double m3 = ancho;
                    if (multiplo_a!=null && multiplo_a>0 && EsMultiplo(m3,multiplo_a)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m3 = multiplo_a*(Math.floor(m3/multiplo_a)+1);
                    }
                    //calculos
                    cantidad = (m2*m3)/10000; //lo trasladamos de cm2 a m2 para utilizar en la tarifa
                    break;
                case 3: //metro cúbico
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    ancho = app.StrToDouble(edtAncho.getText().toString());
                    grueso = app.StrToDouble(edtGrueso.getText().toString());
                    double m4 = largo;
                    if (multiplo_l!=null && multiplo_l>0 && EsMultiplo(m4,multiplo_l)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m4 = multiplo_l*(Math.floor(m4/multiplo_l)+1);
                    }
                    double m5 = ancho;
                    if (multiplo_a!=null && multiplo_a>0 && EsMultiplo(m5,multiplo_a)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m5 = multiplo_a*(Math.floor(m5/multiplo_a)+1);
                    }
                    //calculos
                    cantidad = (m4*m5*grueso)/1000000; //lo trasladamos de cm3 a m3 para utilizar en la tarifa
                    break;
                case 4: //perimetro
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    ancho = app.StrToDouble(edtAncho.getText().toString());
                    double m7 = largo;
                    if (multiplo_l!=null && multiplo_l>0 && EsMultiplo(m7,multiplo_l)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m7 = multiplo_l*(Math.floor(m7/multiplo_l)+1);
                    }
                    double m8 = ancho;
                    if (multiplo_a!=null && multiplo_a>0 && EsMultiplo(m8,multiplo_a)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m8 = multiplo_a*(Math.floor(m8/multiplo_a)+1);
                    }
                    //calculos
                    cantidad = ((m7*2)/100)+((m8*2)/100);
                    break;
                case 5: //kilos/pieza
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    // In this mode largo holds grams, matching the "Gramos" label set in
                    // CargarLinea, so 500 gives 0.5 kg per piece.
                    cantidad = largo/1000;
                    break;
                case 6: //kilos/metro
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    grueso = app.StrToDouble(edtGrueso.getText().toString()); //lo usamos como gramos
                    //calculos
                    cantidad = (largo*grueso)/100000;//lo trasladamos de centimetros a metros y de gramos a kilos para utilizar en la tarifa
                    break;
                case 7: //kilos/m2
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    ancho = app.StrToDouble(edtAncho.getText().toString());
                    grueso = app.StrToDouble(edtGrueso.getText().toString()); //lo usamos como gramos
                    //calculos
                    cantidad = (largo*ancho*grueso)/10000000;//lo trasladamos de centimetros a metros y de gramos a kilos para utilizar en la tarifa
                    break;
                case 9: //unidades/caja
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    cantidad = largo;
                    break;
                case 10: //m2/gramos
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    ancho = app.StrToDouble(edtAncho.getText().toString());
                    // grueso is read and stored, but the result depends only on the rounded
                    // surface.
                    grueso = app.StrToDouble(edtGrueso.getText().toString());
                    //PRIMERO CACULAMOS LA SUPERFICIE
                    double m5_1 = largo;
                    if (multiplo_l!=null && multiplo_l>0 && EsMultiplo(m5_1,multiplo_l)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m5_1 = multiplo_l*(Math.floor(m5_1/multiplo_l)+1);
                    }
                    double m5_2 = ancho;
                    if (multiplo_a!=null && multiplo_a>0 && EsMultiplo(m5_2,multiplo_a)==false) { //se indico multiplo y no es exacto
                        //buscamos multiplo mayor aunque sea
                        m5_2 = multiplo_a*(Math.floor(m5_2/multiplo_a)+1);
                    }
                    //calculos
                    cantidad = (m5_1*m5_2)/10000; //lo trasladamos de cm2 a m2 para utilizar en la tarifa
                    break;
                case 12: //Packing
                    //leer los campos
                    piezas = app.StrToInt(edtPiezas.getText().toString());
                    largo = app.StrToDouble(edtLargo.getText().toString());
                    ancho = app.StrToDouble(edtAncho.getText().toString());
                    // largo is truncated to whole pieces per pack. Any value below 1 gives max 0,
                    // which the next check turns into a zero quantity.
                    int max = (int)Math.round(Math.floor(largo));
                    double div = ancho;
                    // Guards both the modulo and the divisions against zero.
                    if (max==0 || div==0) {
                        cantidad = 0;
                    }else{
                        // piezas is an Integer, so piezas/max is integer division, and partial
                        // packs are handled through resto.
                        int resto = piezas%max;
                        cantidad = piezas/max;
                        if (resto==0) {
                            // When the pieces fill whole packs exactly, the result is pieces/div.
                            // For example, 12 pieces with packing 6 and divisor 2 gives 6.
                            cantidad = piezas;
                            cantidad = cantidad/div;
                        }else {
                            cantidad += 1;
                            // A partial pack is rounded up to a full pack, and the pack contents
                            // are then divided. For example, 13 pieces with packing 6 gives
                            // (2+1)*6 = 18, and with divisor 2 that gives 9.
                            cantidad = (cantidad*largo)/div;
                        }
                    }
                    break;
            }
            // Packing already includes the piece count, so applying the minimum and multiplying by
            // piezas again would count it twice.
            if (tipounidad!=12) { //no se aplica al Packing
                //minimo por pieza
                if (minimo!=null && minimo>0) {
                    //si el calculo es menor al minimo, se aplica el minimo
                    if (cantidad < minimo) {
                        cantidad = minimo;
                    }
                }
                //por las piezas
                cantidad *= piezas;
            }
            //redondear a lo que se indica
            cantidad = app.Redon(cantidad, app.getDeccant(false));

        }catch (Exception ex){
            app.Mensaje(vContext,"error en calcucant.GuardarLinea",ex.getMessage());
        }
    }

    /**
     * Fills the fields and hides the rows the current tipounidad does not use. The fields needed
     * for that mode must be non-null, or toString throws and only a message is shown.
     */
    private void CargarLinea() {
        try{
            switch(tipounidad) {
                case 1: //metro lineal
                    lblUnidad.setText("Tipo Unidad: Metro Lineal");
                    // Rows are only ever hidden here, never shown again, so reusing one instance
                    // with a different tipounidad keeps the rows hidden earlier.
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    layAncho.setVisibility(View.GONE);
                    layGrueso.setVisibility(View.GONE);
                    break;
                case 2: //metro cuadrado
                    lblUnidad.setText("Tipo Unidad: Metro Cuadrado");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    edtAncho.setText(ancho.toString());
                    layGrueso.setVisibility(View.GONE);
                    break;
                case 3: //metro cúbico
                    lblUnidad.setText("Tipo Unidad: Metro Cúbico");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    edtAncho.setText(ancho.toString());
                    edtGrueso.setText(grueso.toString());
                    break;
                case 4: //perimetro
                    lblUnidad.setText("Tipo Unidad: Perímetro");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    edtAncho.setText(ancho.toString());
                    layGrueso.setVisibility(View.GONE);
                    break;
                case 5: //kilos/pieza
                    lblUnidad.setText("Tipo Unidad: Kilos/pieza");
                    lblLargo.setText("Gramos");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    layAncho.setVisibility(View.GONE);
                    layGrueso.setVisibility(View.GONE);
                    break;
                case 6: //kilos/metro
                    lblUnidad.setText("Tipo Unidad: Kilos/metro");
                    lblGrueso.setText("Gramos");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    edtGrueso.setText(grueso.toString());
                    layAncho.setVisibility(View.GONE);
                    break;
                case 7: //kilos/m2
                    lblUnidad.setText("Tipo Unidad: Kilos/m2");
                    lblGrueso.setText("Gramos");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    edtAncho.setText(ancho.toString());
                    edtGrueso.setText(grueso.toString());
                    break;
                case 9: //unidades/caja
                    lblUnidad.setText("Tipo Unidad: Unidades/caja");
                    lblPiezas.setText("Cajas");
                    lblLargo.setText("Unidades");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    layAncho.setVisibility(View.GONE);
                    layGrueso.setVisibility(View.GONE);
                    break;
                case 10: //m2/gramos
                    lblUnidad.setText("Tipo Unidad: Metro Cuadrado /gramos");
                    lblGrueso.setText("Gramos");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    edtAncho.setText(ancho.toString());
                    edtGrueso.setText(grueso.toString());
                    break;
                case 12: //Packing
                    lblUnidad.setText("Tipo Unidad: Packing");
                    lblLargo.setText("Packing");
                    lblAncho.setText("Divisor");
                    edtPiezas.setText(piezas.toString());
                    edtLargo.setText(largo.toString());
                    edtAncho.setText(ancho.toString());
                    layGrueso.setVisibility(View.GONE);
                    break;
            }
        }catch (Exception ex){
            app.Mensaje(vContext,"error en calcucant.CargarLinea",ex.getMessage());
        }
    }

    //indica si el valor es un multiplo exacto del divisor
    private boolean EsMultiplo(double valor, int divisor) {
        // This is an exact floating-point comparison, so a value like 30.000000001 with divisor 10
        // counts as not a multiple and is rounded up to 40.
        double cociente = valor/divisor;
        return cociente == Math.floor(cociente);
    }

}
