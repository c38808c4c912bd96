/*
 * Edits an existing article or creates a new one in a form whose price, VAT, margin and cost
 * fields keep each other in step, then sends the result to a web service and copies the server's
 * reply into the local Articulos table. onCreate reads ACCION and ID from the intent, fills the
 * form from the local database for "MODI" or with defaults otherwise, and then attaches listeners.
 * The watcher on each price or cost field calls CalcularLinea with a code naming the field that
 * changed, and CalcularLinea rewrites the fields that depend on it. SaltarCalculoLinea is state
 * shared by all of these paths: it turns recalculation off while code, rather than the user,
 * writes to fields. TipoUni shows the dimension inputs that fit the chosen unit type, and Guardar
 * sends those inputs through the WebArticulo task, whose onPostExecute saves the returned record
 * locally and closes the screen with the article code as its result.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity returns RESULT_OK with a CODART extra only after the server accepts the article and
 * the local table has been updated. Cancelling or failing leaves the result unset.
 */
public class ActivityArtimod extends Activity {

    /**
     * The application object supplies the database, the message dialogs, number parsing and
     * rounding, the decimal-place settings, the credentials and the service URL.
     */
    private MiAplicacion app;
    /**
     * Opened and closed several times: in onCreate, in CargarArticulo, and again after a
     * successful save. No connection is kept open between those steps.
     */
    private SQLiteDatabase db;
    private EditText  edtDescri,edtLargo,edtAncho,edtGrueso,edtMinimo,edtCod,edtIva,edtPvp,edtBen,edtDto,
            edtMulLargo,edtMulAncho,edtCosbru,edtCosdto1,edtCosdto2,edtCosnet,edtPvpIva,edtComen,edtRef,edtNotas;
    private TextView lblLargo,lblAncho,lblGrueso,lblMulLargo,lblMulAncho,lblMinimo,lblTit;
    private LinearLayout layUni1,layUni2,layUni3,layLargo,layAncho,layGrueso,layMulLargo,layMulAncho,layMinimo;
    private Button btnGuardar,btnCancel;
    private ImageView imgArtimod;
    /**
     * "MODI" means the article already exists and is edited. Any other value means a new article,
     * which is sent to the server with IDART -1.
     */
    private String accion;
    /**
     * Primary key of the article being edited. Used both for the local query and as IDART in the
     * request.
     */
    private Integer idart;
    private Spinner spiTipoart,spiTipouni;
    /**
     * Holds this activity so that the listeners and the inner task can show dialogs without
     * qualifying the outer instance.
     */
    private  Context vContext;
    /**
     * While true, CalcularLinea does nothing. It starts true so that no recalculation runs before
     * the form holds its first values. Each CalcularLinea branch sets it true around its own
     * setText calls, because those calls fire the other fields' watchers, which would otherwise
     * re-enter and overwrite values midway.
     */
    private Boolean SaltarCalculoLinea=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artimod);

        app =(MiAplicacion)getApplicationContext();
        // A setting of 0 locks the screen to portrait; any other value locks it to landscape.
        if (app.getEnHorizontal() == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        btnGuardar=(Button)findViewById(R.id.BtnArtimod_guardar);
        btnCancel=(Button)findViewById(R.id.BtnArtimod_cancel);
        imgArtimod=(ImageView)findViewById(R.id.ImgArtimod);
        layUni1=(LinearLayout)findViewById(R.id.LayArtimod_uni1);
        layUni2=(LinearLayout)findViewById(R.id.LayArtimod_uni2);
        layUni3=(LinearLayout)findViewById(R.id.LayArtimod_uni3);
        layLargo=(LinearLayout)findViewById(R.id.LayArtimod_largo);
        layAncho=(LinearLayout)findViewById(R.id.LayArtimod_ancho);
        layGrueso=(LinearLayout)findViewById(R.id.LayArtimod_grueso);
        layMulLargo=(LinearLayout)findViewById(R.id.LayArtimod_mullargo);
        layMulAncho=(LinearLayout)findViewById(R.id.LayArtimod_mulancho);
        layMinimo=(LinearLayout)findViewById(R.id.LayArtimod_minimo);
        lblLargo=(TextView)findViewById(R.id.LblArtimod_largo);
        lblAncho=(TextView)findViewById(R.id.LblArtimod_ancho);
        lblGrueso=(TextView)findViewById(R.id.LblArtimod_grueso);
        lblMulLargo=(TextView)findViewById(R.id.LblArtimod_mullargo);
        lblMulAncho=(TextView)findViewById(R.id.LblArtimod_mulancho);
        lblMinimo=(TextView)findViewById(R.id.LblArtimod_minimo);
        lblTit=(TextView)findViewById(R.id.LblArtimod_tit);
        edtLargo=(EditText)findViewById(R.id.EdtArtimod_largo);
        edtAncho=(EditText)findViewById(R.id.EdtArtimod_ancho);
        edtGrueso=(EditText)findViewById(R.id.EdtArtimod_grueso);
        edtMulLargo=(EditText)findViewById(R.id.EdtArtimod_mullargo);
        edtMulAncho=(EditText)findViewById(R.id.EdtArtimod_mulancho);
        edtMinimo=(EditText)findViewById(R.id.EdtArtimod_minimo);
        edtDescri=(EditText)findViewById(R.id.EdtArtimod_descri);
        edtCod=(EditText)findViewById(R.id.EdtArtimod_cod);
        edtIva=(EditText)findViewById(R.id.EdtArtimod_iva);
        edtPvp=(EditText)findViewById(R.id.EdtArtimod_pvp);
        edtPvpIva=(EditText)findViewById(R.id.EdtArtimod_pvpiva);
        edtDto=(EditText)findViewById(R.id.EdtArtimod_dto);
        edtBen=(EditText)findViewById(R.id.EdtArtimod_ben);
        edtCosbru=(EditText)findViewById(R.id.EdtArtimod_cosbru);
        edtCosdto1=(EditText)findViewById(R.id.EdtArtimod_cosdto1);
        edtCosdto2=(EditText)findViewById(R.id.EdtArtimod_cosdto2);
        edtCosnet=(EditText)findViewById(R.id.EdtArtimod_cosnet);
        edtComen=(EditText)findViewById(R.id.EdtArtimod_comen);
        edtRef=(EditText)findViewById(R.id.EdtArtimod_ref);
        edtNotas=(EditText)findViewById(R.id.EdtArtimod_notas);
        spiTipoart=(Spinner)findViewById(R.id.SpiArtimod_tipoart);
        spiTipouni=(Spinner)findViewById(R.id.SpiArtimod_tipouni);
        db = app.BaseDatos(this);
        vContext=this;
        try {
            // A missing ACCION or ID extra, or no extras at all, throws here. The catch below
            // turns that into a message and the form stays empty.
            accion=getIntent().getExtras().getString("ACCION");
            idart=getIntent().getExtras().getInt("ID");
            // Spinner positions are the stored codes themselves: CargarArticulo selects by the
            // tipo and tipo_unidad columns, and Guardar sends getSelectedItemPosition(). The order
            // of the string arrays must therefore match the codes, 0 to 12 for the unit types.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipoart_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiTipoart.setAdapter(adapter);

            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.tipouni_array, android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiTipouni.setAdapter(adapter2);
            // For an edit, CargarArticulo fills every field and, if it succeeds, turns
            // recalculation back on itself.
            if (accion.contentEquals("MODI")){
                lblTit.setText("Modificando articulo");
                CargarArticulo();
            } else {
                lblTit.setText("Alta de artículo");
                // A new article starts with the application's default VAT and zero in every price
                // and cost field. The text watchers are only attached further down, so these
                // writes trigger no recalculation.
                edtIva.setText(app.getIva_art().toString());
                edtPvp.setText("0");
                edtPvpIva.setText("0");
                edtBen.setText("0");
                edtDto.setText("0");
                edtCosbru.setText("0");
                edtCosdto1.setText("0");
                edtCosdto2.setText("0");
                edtCosnet.setText("0");
                // Recalculation is enabled only once the defaults are in place.
                SaltarCalculoLinea=false;
            }
        } catch (Exception exc) {
            app.Mensaje(this, String.format("Error OnCreate"), exc.getMessage());
        }
        // Runs whether or not loading failed.
        db.close();

        imgArtimod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the connection icon hands control to the application's network
                // selection, with this activity as context.
                app.SelecRed(ActivityArtimod.this);
            }
        });

        // Choosing a unit type only changes which dimension inputs are visible. The values typed
        // into the hidden inputs remain, but Guardar sends only the inputs that belong to the
        // selected type.
        spiTipouni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                TipoUni();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guardar();
            }
        });
        // The VAT, price, price-with-VAT and cost fields recalculate on every edit, including each
        // keystroke, through the code passed to CalcularLinea.
        edtIva.addTextChangedListener(new TextWatcher() {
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
        edtPvp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("P");
            }
        });
        edtPvpIva.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("PI");
            }
        });
        // The margin field recalculates on each keystroke only when a net cost is already present.
        // In that case CalcularLinea keeps the cost and changes the price. With a zero net cost,
        // branch "B" derives the cost from the price and writes it. If that ran on each keystroke,
        // the first digit would set a non-zero cost and later digits would switch to changing the
        // price. So that case waits until the field loses focus, handled below.
        edtBen.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (app.StrToDouble(edtCosnet.getText().toString())
                        != 0) CalcularLinea("B");
            }
        });
        edtBen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus loss (b false) with zero net cost runs the price-based calculation once,
                // on the finished value.
                if ((b == false) && (app.StrToDouble(edtCosnet.getText().toString()) == 0))
                    CalcularLinea("B");
            }
        });
        // Same deferral as for the margin field: with zero net cost the discount is applied only
        // when the user leaves the field.
        edtDto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if ((b == false) && (app.StrToDouble(edtCosnet.getText().toString()) == 0))
                    CalcularLinea("D");
            }
        });
        edtDto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (app.StrToDouble(edtCosnet.getText().toString()) != 0)
                    CalcularLinea("D");
            }
        });
        // Gross cost, the two cost discounts and net cost are kept in step by the "CB", "C1", "C2"
        // and "CN" codes. Each writes only the fields other than the one being typed in.
        edtCosbru.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("CB");
            }
        });
        edtCosnet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("CN");
            }
        });
        edtCosdto1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("C1");
            }
        });
        edtCosdto2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                CalcularLinea("C2");
            }
        });
    }

    private void CalcularLinea(String Tipo) {
        if (!SaltarCalculoLinea) {
            try {
                if (Tipo.contentEquals("I")) {
                    //El usuario cambia el iva,calculamos pvpiva en referencia al pvp
                    Double Iva = app.StrToDouble(edtIva.getText().toString());
                    Double Pvp = app.Redon(app.StrToDouble(edtPvp.getText().toString()),
                            app.getDecart(false));
                    // Example: VAT 21 and price 10 give 10 * 1.21 = 12.10 with two decimals.
                    Double PvpIva = app.Redon(Pvp * (1 + (Iva / 100)), app.getDecartiva());
                    SaltarCalculoLinea = true;
                    // Locale.ENGLISH forces a dot as the decimal separator whatever the device
                    // locale. The format width comes from the same decimal setting used for
                    // rounding.
                    edtPvpIva.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecartiva().toString() + "f", PvpIva));
                    SaltarCalculoLinea = false;
                } else if (Tipo.contentEquals("P")) {
                    //El usuario cambia el pvp,calculamos pvpiva,dto y beneficio en referencia al cosnet
                    Double Iva = app.StrToDouble(edtIva.getText().toString());
                    Double Pvp = app.Redon(app.StrToDouble(edtPvp.getText().toString()),
                            app.getDecart(false));
                    Double Pvpiva = app.Redon(Pvp * (1 + (Iva / 100)), app.getDecartiva());
                    Double Cosnet = app.Redon(app.StrToDouble(edtCosnet.getText().toString()),
                            app.getDecart(true));
                    Double Bpor = 0.0;
                    Double Dpor = 0.0;
                    // Each ratio is computed only when its divisor is non-zero. Otherwise it stays
                    // 0 and is shown as 0.
                    if (Pvp != 0) Bpor = (1 - (Cosnet / Pvp)) * 100;
                    if (Cosnet != 0) Dpor = ((Pvp / Cosnet) - 1) * 100;
                    SaltarCalculoLinea = true;
                    edtPvpIva.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecartiva().toString() + "f", Pvpiva));
                    // Bpor is the margin over price and goes to the discount field; Dpor is the
                    // markup over cost and goes to the margin field. This matches the formulas in
                    // the other branches.
                    edtDto.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Bpor));
                    edtBen.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Dpor));
                    SaltarCalculoLinea = false;
                } else if (Tipo.contentEquals("PI")) {
                    //El usuario cambia el pvpiva,
                    // calculamos pvp,dto y beneficio en referencia al cosnet
                    Double PvpIva = app.Redon(app.StrToDouble(edtPvpIva.getText().toString()),
                            app.getDecartiva());
                    Double Iva = app.StrToDouble(edtIva.getText().toString());
                    // Removes VAT from the entered gross price: 12.10 with VAT 21 gives 12.10 /
                    // 1.21 = 10.
                    Double Pvp = app.Redon(PvpIva / (1 + (Iva / 100)), app.getDecart(false));
                    Double Cosnet = app.Redon(app.StrToDouble(edtCosnet.getText().toString()),
                            app.getDecart(true));
                    Double Bpor = 0.0;
                    Double Dpor = 0.0;
                    if (Pvp != 0) Bpor = (1 - (Cosnet / Pvp)) * 100;
                    if (Cosnet != 0) Dpor = ((Pvp / Cosnet) - 1) * 100;
                    SaltarCalculoLinea = true;
                    edtPvp.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecart(false).toString() + "f", Pvp));
                    edtDto.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Bpor));
                    edtBen.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Dpor));
                    SaltarCalculoLinea = false;
                } else if (Tipo.contentEquals("D")) {
                    //El usuario cambia el descuento,
                    // calculamos costnet y pvp en referencia al pvp o cosnet dependiendo en que
                    // esté
                    Double Iva = app.StrToDouble(edtIva.getText().toString());
                    Double Dto = app.Redon(app.StrToDouble(edtDto.getText().toString()),
                            app.getDecpor());
                    Double CosNet = app.Redon(app.StrToDouble(edtCosnet.getText().toString()),
                            app.getDecart(true));
                    Double Dto1 = app.Redon(app.StrToDouble(edtCosdto1.getText().toString()),
                            app.getDecpor());
                    Double Dto2 = app.Redon(app.StrToDouble(edtCosdto2.getText().toString()),
                            app.getDecpor());
                    Double Pvp = app.Redon(app.StrToDouble(edtPvp.getText().toString()),
                            app.getDecart(false));
                    // A zero net cost means the price is the fixed side. The discount is applied
                    // to it to produce the cost, then gross cost is worked back through both cost
                    // discounts.
                    if (CosNet == 0) {
                        //Ha cambiado el dto con el Pvp escrito, cambiamos el CosNeto
                        CosNet = app.Redon(Pvp * (1 - (Dto / 100)), app.getDecart(true));
                        // Gross cost is not rounded here. Only its formatted text is limited to
                        // the cost decimals.
                        Double CosBru = (CosNet / ((1 - (Dto1 / 100)) * (1 - (Dto2 / 100))));
                        Double Ben = 0.0;
                        if (CosNet != 0) Ben = ((Pvp / CosNet) - 1) * 100;
                        SaltarCalculoLinea = true;
                        edtCosbru.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecart(true).toString() + "f", CosBru));
                        edtCosnet.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecart(true).toString() + "f", CosNet));
                        edtBen.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecpor().toString() + "f", Ben));
                        SaltarCalculoLinea = false;
                    } else {
                        //Ha cambiado el dto con Coste neto escrito, cambiamos el Pvp
                        Pvp = app.Redon(CosNet / (1 - (Dto / 100)), app.getDecart(false));
                        // The price with VAT is refreshed together with the new price so the two
                        // stay consistent.
                        Double PvpIva = app.Redon(Pvp * (1 + (Iva / 100)), app.getDecartiva());
                        Double Ben = 0.0;
                        if (CosNet != 0) Ben = ((Pvp / CosNet) - 1) * 100;
                        SaltarCalculoLinea = true;
                        edtPvp.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecart(false).toString() + "f", Pvp));
                        edtPvpIva.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecartiva().toString() + "f", PvpIva));
                        edtBen.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecpor().toString() + "f", Ben));
                        SaltarCalculoLinea = false;
                    }
                } else if (Tipo.contentEquals("B")) {
                    //El usuario cambia el beneficio,
                    // calculamos costnet y pvp en referencia al pvp o cosnet dependiendo en que
                    // esté
                    Double Iva = app.StrToDouble(edtIva.getText().toString());
                    Double Ben = app.Redon(app.StrToDouble(edtBen.getText().toString()),
                            app.getDecpor());
                    Double CosNet = app.Redon(app.StrToDouble(edtCosnet.getText().toString()),
                            app.getDecart(true));
                    Double Dto1 = app.Redon(app.StrToDouble(edtCosdto1.getText().toString()),
                            app.getDecpor());
                    Double Dto2 = app.Redon(app.StrToDouble(edtCosdto2.getText().toString()),
                            app.getDecpor());
                    Double Pvp = app.Redon(app.StrToDouble(edtPvp.getText().toString()),
                            app.getDecart(false));
                    if (CosNet == 0) {
                        //Ha cambiado el beneficio con el Pvp escrito, cambiamos el CosNeto
                        CosNet = app.Redon(Pvp / (1 + (Ben / 100)), app.getDecart(true));
                        Double CosBru = (CosNet / ((1 - (Dto1 / 100)) * (1 - (Dto2 / 100))));
                        Double Dto = 0.0;
                        if (Pvp != 0) Dto = (1 - (CosNet / Pvp)) * 100;
                        SaltarCalculoLinea = true;
                        edtCosbru.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecart(true).toString() + "f", CosBru));
                        edtCosnet.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecart(true).toString() + "f", CosNet));
                        edtDto.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecpor().toString() + "f", Dto));
                        SaltarCalculoLinea = false;
                    } else {
                        //Ha cambiado el beneficio con Coste neto escrito, cambiamos el Pvp
                        Pvp = app.Redon(CosNet * (1 + (Ben / 100)), app.getDecart(false));
                        Double PvpIva = app.Redon(Pvp * (1 + (Iva / 100)), app.getDecartiva());
                        Double Dto = 0.0;
                        if (Pvp != 0) Dto = (1 - (CosNet / Pvp)) * 100;
                        SaltarCalculoLinea = true;
                        edtPvp.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecart(false).toString() + "f", Pvp));
                        edtPvpIva.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecartiva().toString() + "f", PvpIva));
                        edtDto.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecpor().toString() + "f", Dto));
                        SaltarCalculoLinea = false;
                    }
                } else if (Tipo.contentEquals("CN")) {
                    //El usuario cambia el coste neto,
                    // calculamos descuento,beneficio en función del pvp y el coste bruto
                    Double Pvp = app.Redon(app.StrToDouble(edtPvp.getText().toString()),
                            app.getDecart(false));
                    Double Cosnet = app.Redon(app.StrToDouble(edtCosnet.getText().toString()),
                            app.getDecart(true));
                    Double Dto1 = app.Redon(app.StrToDouble(edtCosdto1.getText().toString()),
                            app.getDecpor());
                    Double Dto2 = app.Redon(app.StrToDouble(edtCosdto2.getText().toString()),
                            app.getDecpor());
                    // Gross cost is derived backwards from the typed net cost: net 8 with cost
                    // discounts 20 and 0 gives 8 / 0.8 = 10.
                    Double CosBru = app.Redon((Cosnet / ((1 - (Dto1 / 100)) * (1 - (Dto2 / 100)))),
                            app.getDecart(true));
                    Double Dto = 0.0;
                    Double Ben = 0.0;
                    if (Pvp != 0) Dto = (1.0 - (Cosnet / Pvp)) * 100;
                    if (Cosnet != 0) Ben = ((Pvp / Cosnet) - 1) * 100;
                    SaltarCalculoLinea = true;
                    edtDto.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Dto));
                    edtBen.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Ben));
                    // Net cost is not written back here, because the user is typing in it.
                    edtCosbru.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecart(true).toString() + "f", CosBru));
                    SaltarCalculoLinea = false;
                } else if ((Tipo.contentEquals("C2")) || (Tipo.contentEquals("C1"))
                        || (Tipo.contentEquals("CB"))) {
                    //El usuario cambia el coste bruto o los descuentos de coste,
                    // calculamos el coste neto y dto en funcion al pvp
                    Double Pvp = app.Redon(app.StrToDouble(edtPvp.getText().toString()),
                            app.getDecart(false));
                    Double CosBru = app.Redon(app.StrToDouble(edtCosbru.getText().toString()),
                            app.getDecart(true));
                    Double Dto1 = app.Redon(app.StrToDouble(edtCosdto1.getText().toString()),
                            app.getDecpor());
                    Double Dto2 = app.Redon(app.StrToDouble(edtCosdto2.getText().toString()),
                            app.getDecpor());
                    // Net cost is derived forwards: gross 10 with cost discounts 10 and 10 gives
                    // 10 * 0.9 * 0.9 = 8.10.
                    Double Cosnet = app.Redon((CosBru * (1 - (Dto1 / 100)) * (1 - (Dto2 / 100))),
                            app.getDecart(true));
                    Double Dto = 0.0;
                    Double Ben = 0.0;
                    if (Pvp != 0) Dto = (1.0 - (Cosnet / Pvp)) * 100;
                    if (Cosnet != 0) Ben = ((Pvp / Cosnet) - 1) * 100;
                    SaltarCalculoLinea = true;
                    edtDto.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Dto));
                    edtBen.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecpor().toString() + "f", Ben));
                    // Gross cost is reformatted only when a discount changed. When the user is
                    // typing gross cost, replacing its text would disturb their input.
                    if (!Tipo.contentEquals("CB"))
                        edtCosbru.setText(String.format(Locale.ENGLISH,
                                "%." + app.getDecart(true).toString() + "f", CosBru));
                    edtCosnet.setText(String.format(Locale.ENGLISH,
                            "%." + app.getDecart(true).toString() + "f", Cosnet));
                    SaltarCalculoLinea = false;
                }
            } catch (Exception exc) {
                // A failure shows a message without resetting the flag. A failure raised between
                // its true and false assignments leaves recalculation off.
                app.Mensaje(vContext, "Error en CalcularLinea", exc.getMessage());
            }
        }
    }

    /**
     * Fills the form from the local articulos row whose id_articulo equals idart, formatting
     * numbers with the configured decimals. Discount and margin are not stored in the row: they
     * are derived from pvp and costo with the same formulas CalcularLinea uses.
     */
    private void CargarArticulo() {
        try {
            // Keeps recalculation off while every field is written, so the loaded values are not
            // recomputed from half-filled neighbours.
            SaltarCalculoLinea = true;
            db = app.BaseDatos(vContext);
            String[] campos = {idart.toString()};
            // The id is bound as a query parameter rather than concatenated into the SQL.
            Cursor cArt = db.rawQuery("SELECT descripcion,codfab,comentario,pvp,iva,notas," +
                    "codigo,costo,costobruto," +
                    "costodto1,costodto2,tipo,tipo_unidad,largo,ancho,grueso,multiplo_l," +
                    "multiplo_a,minimo from articulos where id_articulo = ?", campos);

            MiCursor micArt = new MiCursor(cArt);
            // Only the first row is read. The fields are read by column name through the MiCursor
            // wrapper.
            cArt.moveToFirst();
            edtDescri.setText(micArt.getString("descripcion"));
            edtCod.setText(micArt.getString("codigo"));
            edtIva.setText(micArt.getString("iva"));
            edtPvp.setText(String.format(Locale.ENGLISH,
                    "%." + app.getDecart(false).toString() + "f", micArt.getDouble("pvp")));
            // The price with VAT is computed from the stored price and VAT and not stored itself.
            // Example: pvp 10 and iva 21 show 12.10.
            edtPvpIva.setText(String.format(Locale.ENGLISH, "%." + app.getDecartiva().toString() + "f",
                    micArt.getDouble("pvp") * (1 + (micArt.getDouble("iva") / 100))));
            // A zero cost shows a margin of 0 instead of dividing by zero. Otherwise, pvp 10 and
            // costo 8 give 25.
            if (micArt.getDouble("costo") == 0) edtBen.setText("0");
            else
                edtBen.setText(String.format(Locale.ENGLISH,
                        "%." + app.getDecpor().toString() + "f",
                        ((micArt.getDouble("pvp")) /
                                (micArt.getDouble("costo")) - 1) * 100));
            // A zero price shows a discount of 0. Otherwise, pvp 10 and costo 8 give 20.
            if (micArt.getDouble("pvp") == 0) edtDto.setText("0");
            else
                edtDto.setText(String.format(Locale.ENGLISH,
                        "%." + app.getDecpor().toString() + "f",
                        (1 - ((micArt.getDouble("costo")) /
                                (micArt.getDouble("pvp")))) * 100));
            edtCosbru.setText(String.format(Locale.ENGLISH,
                    "%." + app.getDecart(true).toString() + "f", micArt.getDouble("costobruto")));
            edtCosdto1.setText(String.format(Locale.ENGLISH,
                    "%." + app.getDecpor().toString() + "f", micArt.getDouble("costodto1")));
            edtCosdto2.setText(String.format(Locale.ENGLISH,
                    "%." + app.getDecpor().toString() + "f", micArt.getDouble("costodto2")));
            edtCosnet.setText(String.format(Locale.ENGLISH,
                    "%." + app.getDecart(true).toString() + "f", micArt.getDouble("costo")));
            edtComen.setText(micArt.getString("comentario"));
            edtRef.setText(micArt.getString("codfab"));
            edtNotas.setText(micArt.getString("notas"));
            spiTipoart.setSelection(micArt.getInt("tipo"));
            // Setting the selection lets the spinner's listener run TipoUni, which fits the
            // visible inputs to this type.
            spiTipouni.setSelection(micArt.getInt("tipo_unidad"));
            // Fills only the dimension inputs that belong to the stored unit type. These are the
            // same inputs that TipoUni shows and that Guardar sends for that type. Type 0 uses
            // none of them.
            switch (micArt.getInt("tipo_unidad")) {
                case 0:
                    break;
                case 1:
                    // Dimensions are written with Double.toString and Integer.toString, not with
                    // the decimal settings, so they appear in Java's default form such as "2.0".
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtMulLargo.setText(Integer.toString(micArt.getInt("multiplo_l")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 2:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtMulLargo.setText(Integer.toString(micArt.getInt("multiplo_l")));
                    edtAncho.setText(Double.toString(micArt.getDouble("ancho")));
                    edtMulAncho.setText(Integer.toString(micArt.getInt("multiplo_a")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 3:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtMulLargo.setText(Integer.toString(micArt.getInt("multiplo_l")));
                    edtAncho.setText(Double.toString(micArt.getDouble("ancho")));
                    edtMulAncho.setText(Integer.toString(micArt.getInt("multiplo_a")));
                    edtGrueso.setText(Double.toString(micArt.getDouble("grueso")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 4:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtMulLargo.setText(Integer.toString(micArt.getInt("multiplo_l")));
                    edtAncho.setText(Double.toString(micArt.getDouble("ancho")));
                    edtMulAncho.setText(Integer.toString(micArt.getInt("multiplo_a")));
                    break;
                case 5:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 6:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtGrueso.setText(Double.toString(micArt.getDouble("grueso")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 7:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtAncho.setText(Double.toString(micArt.getDouble("ancho")));
                    edtGrueso.setText(Double.toString(micArt.getDouble("grueso")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 8:
                    edtMulLargo.setText(Integer.toString(micArt.getInt("multiplo_l")));
                    edtMulAncho.setText(Integer.toString(micArt.getInt("multiplo_a")));
                    edtGrueso.setText(Double.toString(micArt.getDouble("grueso")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 9:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    break;
                case 10:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtMulLargo.setText(Integer.toString(micArt.getInt("multiplo_l")));
                    edtAncho.setText(Double.toString(micArt.getDouble("ancho")));
                    edtMulAncho.setText(Integer.toString(micArt.getInt("multiplo_a")));
                    edtGrueso.setText(Double.toString(micArt.getDouble("grueso")));
                    edtMinimo.setText(Double.toString(micArt.getDouble("minimo")));
                    break;
                case 11:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtMulLargo.setText(Integer.toString(micArt.getInt("multiplo_l")));
                    edtGrueso.setText(Double.toString(micArt.getDouble("grueso")));
                    break;
                case 12:
                    edtLargo.setText(Double.toString(micArt.getDouble("largo")));
                    edtAncho.setText(Double.toString(micArt.getDouble("ancho")));
                    break;
            }
            cArt.close();
            db.close();
            // Recalculation is re-enabled only after a full load. The catch below leaves it on
            // true.
            SaltarCalculoLinea=false;
        } catch (Exception exc) {
            app.Mensaje(vContext, "CargarArticulo", exc.getMessage());
            db.close();
        }
    }

    /**
     * Builds the save request as a JSON object and starts WebArticulo on the thread pool. The
     * result is handled in WebArticulo.onPostExecute, not here.
     */
    private void Guardar() {
        try {
            // Moving focus to the description makes the discount or margin field lose focus first.
            // Its focus handler then finishes any deferred recalculation before the values are
            // read below.
            edtDescri.requestFocus();
            WebArticulo WebArticulo = new WebArticulo();
            JSONObject oObj = new JSONObject();
            // Every request carries the database id, the order name "CAMBIOART" and the employee
            // credentials held by the application.
            oObj.put("IDBD", app.idbd);
            oObj.put("ORDEN", "CAMBIOART");
            oObj.put("EMPLEADO", app.getEmpleado());
            oObj.put("PASSWORD", app.getPass());
            // An edit sends the existing id; a new article sends -1.
            if (accion.contentEquals("MODI")) oObj.put("IDART", idart);
            else oObj.put("IDART", -1);
            // Prices and costs are sent as the text shown in the fields, already formatted by
            // CalcularLinea or CargarArticulo, not as parsed numbers.
            oObj.put("DESCRI", edtDescri.getText().toString());
            oObj.put("COD", edtCod.getText().toString());
            oObj.put("IVA", edtIva.getText().toString());
            oObj.put("PVP", edtPvp.getText().toString());
            oObj.put("COSBRU", edtCosbru.getText().toString());
            oObj.put("COSDTO1", edtCosdto1.getText().toString());
            oObj.put("COSDTO2", edtCosdto2.getText().toString());
            oObj.put("COSNET", edtCosnet.getText().toString());
            oObj.put("COMEN", edtComen.getText().toString());
            oObj.put("REF", edtRef.getText().toString());
            oObj.put("NOTA", edtNotas.getText().toString());
            oObj.put("TIPOART", spiTipoart.getSelectedItemPosition());
            oObj.put("TIPOUNI", spiTipouni.getSelectedItemPosition());
            // For each unit type, the dimension keys belonging to it get their input text and the
            // rest get an empty string. All six keys are always present for positions 0 to 12.
            switch (spiTipouni.getSelectedItemPosition()) {
                case 0:
                    oObj.put("LARGO", "");
                    oObj.put("MLARGO", "");
                    oObj.put("ANCHO", "");
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", "");
                    oObj.put("MINIMO", "");
                    break;
                case 1:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", edtMulLargo.getText().toString());
                    oObj.put("ANCHO", "");
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", "");
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 2:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", edtMulLargo.getText().toString());
                    oObj.put("ANCHO", edtAncho.getText().toString());
                    oObj.put("MANCHO", edtMulAncho.getText().toString());
                    oObj.put("GRUESO", "");
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 3:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", edtMulLargo.getText().toString());
                    oObj.put("ANCHO", edtAncho.getText().toString());
                    oObj.put("MANCHO", edtMulAncho.getText().toString());
                    oObj.put("GRUESO", edtGrueso.getText().toString());
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 4:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", edtMulLargo.getText().toString());
                    oObj.put("ANCHO", edtAncho.getText().toString());
                    oObj.put("MANCHO", edtMulAncho.getText().toString());
                    oObj.put("GRUESO", "");
                    oObj.put("MINIMO", "");
                    break;
                case 5:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", "");
                    oObj.put("ANCHO", "");
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", "");
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 6:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", "");
                    oObj.put("ANCHO", "");
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", edtGrueso.getText().toString());
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 7:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", "");
                    oObj.put("ANCHO", edtAncho.getText().toString());
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", edtGrueso.getText().toString());
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 8:
                    oObj.put("LARGO", "");
                    oObj.put("MLARGO", edtMulLargo.getText().toString());
                    oObj.put("ANCHO", "");
                    oObj.put("MANCHO", edtMulAncho.getText().toString());
                    oObj.put("GRUESO", edtGrueso.getText().toString());
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 9:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", "");
                    oObj.put("ANCHO", "");
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", "");
                    oObj.put("MINIMO", "");
                    break;
                case 10:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", edtMulLargo.getText().toString());
                    oObj.put("ANCHO", edtAncho.getText().toString());
                    oObj.put("MANCHO", edtMulAncho.getText().toString());
                    oObj.put("GRUESO", edtGrueso.getText().toString());
                    oObj.put("MINIMO", edtMinimo.getText().toString());
                    break;
                case 11:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", edtMulLargo.getText().toString());
                    oObj.put("ANCHO", "");
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", edtGrueso.getText().toString());
                    oObj.put("MINIMO", "");
                    break;

                case 12:
                    oObj.put("LARGO", edtLargo.getText().toString());
                    oObj.put("MLARGO", "");
                    oObj.put("ANCHO", edtAncho.getText().toString());
                    oObj.put("MANCHO", "");
                    oObj.put("GRUESO", "");
                    oObj.put("MINIMO", "");
                    break;
            }
            // setDato and executeOnExecutor come from WebConexion. The task sends oObj to
            // articulo.php under the configured service base URL.
            WebArticulo.setDato(oObj);
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
            // waiting in the default serial queue.
            WebArticulo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/articulo.php");
        } catch (Exception exc) {
            app.Mensaje(vContext, "Error", exc.getMessage());
        }
    }

    /**
     * Sets which dimension inputs are visible for the selected unit type and relabels them,
     * because the same inputs carry different meanings from one type to another. GONE removes a
     * whole row, while INVISIBLE hides one input but keeps its space so the rest of the row stays
     * aligned. A case sets only the labels it shows, so a hidden input keeps whatever label it had
     * before.
     */
    private void TipoUni(){
        try {
            // Positions 0 to 12 are handled. Any other position leaves the layout as it was.
            switch (spiTipouni.getSelectedItemPosition()) {
                case 0:
                    layUni1.setVisibility(View.GONE);
                    layUni2.setVisibility(View.GONE);
                    layUni3.setVisibility(View.GONE);
                    break;
                // Labels are set again on every selection because other cases, such as 5, 8 or 11,
                // change the same labels to other texts.
                case 1:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.VISIBLE);
                    lblLargo.setText("Largo");
                    lblMulLargo.setText("M.Largo");
                    layUni2.setVisibility(View.GONE);
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.INVISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblMinimo.setText("Minimo");
                    break;
                case 2:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.VISIBLE);
                    lblLargo.setText("Largo");
                    lblMulLargo.setText("M.Largo");
                    layUni2.setVisibility(View.VISIBLE);
                    layAncho.setVisibility(View.VISIBLE);
                    layMulAncho.setVisibility(View.VISIBLE);
                    lblAncho.setText("Ancho");
                    lblMulAncho.setText("M.Ancho");
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.INVISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblMinimo.setText("Minimo");
                    break;
                case 3:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.VISIBLE);
                    lblLargo.setText("Largo");
                    lblMulLargo.setText("M.Largo");
                    layUni2.setVisibility(View.VISIBLE);
                    layAncho.setVisibility(View.VISIBLE);
                    layMulAncho.setVisibility(View.VISIBLE);
                    lblAncho.setText("Ancho");
                    lblMulAncho.setText("M.Ancho");
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.VISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblGrueso.setText("Grueso");
                    lblMinimo.setText("Minimo");
                    break;
                case 4:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.VISIBLE);
                    lblLargo.setText("Largo");
                    lblMulLargo.setText("M.Largo");
                    layUni2.setVisibility(View.VISIBLE);
                    layAncho.setVisibility(View.VISIBLE);
                    layMulAncho.setVisibility(View.VISIBLE);
                    lblAncho.setText("Ancho");
                    lblMulAncho.setText("M.Ancho");
                    layUni3.setVisibility(View.GONE);
                    break;
                case 5:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.INVISIBLE);
                    lblLargo.setText("Gramo");
                    layUni2.setVisibility(View.GONE);
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.INVISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblMinimo.setText("Minimo");
                    break;
                case 6:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.INVISIBLE);
                    lblLargo.setText("Largo");
                    layUni2.setVisibility(View.GONE);
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.VISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblGrueso.setText("Gramo");
                    lblMinimo.setText("Minimo");
                    break;
                case 7:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.INVISIBLE);
                    lblLargo.setText("Largo");
                    layUni2.setVisibility(View.VISIBLE);
                    layAncho.setVisibility(View.VISIBLE);
                    layMulAncho.setVisibility(View.INVISIBLE);
                    lblAncho.setText("Ancho");
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.VISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblGrueso.setText("Gramo");
                    lblMinimo.setText("Minimo");
                    break;
                case 8:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.INVISIBLE);
                    layMulLargo.setVisibility(View.VISIBLE);
                    lblMulLargo.setText("1º o 2º");
                    layUni2.setVisibility(View.VISIBLE);
                    layAncho.setVisibility(View.INVISIBLE);
                    layMulAncho.setVisibility(View.VISIBLE);
                    lblMulAncho.setText("Cocina.1");
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.VISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblGrueso.setText("Monitor");
                    lblMinimo.setText("Monitor");
                    break;
                case 9:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.INVISIBLE);
                    lblLargo.setText("Unidad");
                    layUni2.setVisibility(View.GONE);
                    layUni3.setVisibility(View.GONE);
                    break;
                case 10:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.VISIBLE);
                    lblLargo.setText("Largo");
                    lblMulLargo.setText("M.Largo");
                    layUni2.setVisibility(View.VISIBLE);
                    layAncho.setVisibility(View.VISIBLE);
                    layMulAncho.setVisibility(View.VISIBLE);
                    lblAncho.setText("Ancho");
                    lblMulAncho.setText("M.Ancho");
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.VISIBLE);
                    layMinimo.setVisibility(View.VISIBLE);
                    lblGrueso.setText("Grueso");
                    lblMinimo.setText("Minimo");
                    break;
                case 11:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.VISIBLE);
                    lblLargo.setText("EnOfer");
                    lblMulLargo.setText("Minutos");
                    layUni2.setVisibility(View.GONE);
                    layUni3.setVisibility(View.VISIBLE);
                    layGrueso.setVisibility(View.VISIBLE);
                    layMinimo.setVisibility(View.INVISIBLE);
                    lblGrueso.setText("Temp");
                    break;
                case 12:
                    layUni1.setVisibility(View.VISIBLE);
                    layLargo.setVisibility(View.VISIBLE);
                    layMulLargo.setVisibility(View.INVISIBLE);
                    lblLargo.setText("Pack");
                    layUni2.setVisibility(View.VISIBLE);
                    layAncho.setVisibility(View.VISIBLE);
                    layMulAncho.setVisibility(View.INVISIBLE);
                    lblAncho.setText("Div");
                    layUni3.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception exc) {
            app.Mensaje(vContext, "error", exc.getMessage());
        }
    }

    /**
     * Runs the save request and applies its outcome on the UI thread. correcto and respJSON are
     * taken from WebConexion, which fills them from the server reply.
     */
    private class WebArticulo extends WebConexion {
        private ProgressDialog pDialog;
        @Override
        protected void onPreExecute(){
            imgArtimod.setImageResource(R.drawable.ic_download);
            imgArtimod.setBackgroundResource(R.color.conexing);
            pDialog = new ProgressDialog(ActivityArtimod.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Enviando datos al servidor ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected void onProgressUpdate(String... values) {
            // Muestra el mensaje de error recibido
            app.Mensaje(ActivityArtimod.this, "Error doInBackground (Articulo.WebFoto)", values[0]);
        }
        @Override
        protected void onPostExecute(Boolean ok) {
            // Decides the icon colour at the end: conexok only when the server answered "SI" and
            // the local write succeeded.
            boolean todoOK=false;
            // A false ok means the request did not complete. The user is told nothing was saved,
            // and the local table is not touched.
            if (ok) {
                try {
                    // correcto selects the outcome: "0" means no answer, "VACIO" means an empty
                    // answer, "NO" carries a reason in MOTIVO, and "SI" carries the saved record.
                    // Any other value is reported as a failed send.
                    if (correcto.contentEquals("0"))
                        app.Mensaje(vContext, "Error", "El servidor no responde");
                    else if (correcto.contentEquals("VACIO"))
                        app.Mensaje(vContext, "Error", "El servidor responde VACIO");
                    else if (correcto.contentEquals("NO")) {
                        app.Mensaje(vContext, "Error", respJSON.getString("MOTIVO"));
                        // When the reason is a duplicate article code, focus moves to the code
                        // field so it can be corrected.
                        if (respJSON.getString("MOTIVO").contentEquals("EL CODIGO DE ARTICULO YA EXISTE")){
                            edtCod.requestFocus();
                        }
                    } else if (correcto.contentEquals("SI")) {
                        // se ha guardado el registro
                        todoOK=true;
                        // Builds 26 values in the exact column order of both statements below. In
                        // the UPDATE the first 25 fill the SET list and ID_ARTICULO fills the
                        // WHERE clause; in the INSERT id_articulo is the last column. Reordering
                        // this array means reordering both SQL texts. The local row therefore
                        // takes the server's values, including the id it assigned to a new
                        // article.
                        Object[] campos={respJSON.getString("CODIGO"),
                                respJSON.getString("DESCRIPCION"),
                                respJSON.getDouble("PVP"),
                                respJSON.getDouble("COSTO"),
                                respJSON.getDouble("IVA"),
                                respJSON.get("NOTAS"),
                                respJSON.get("FOTO"),
                                respJSON.getInt("TIPO"),
                                respJSON.getInt("TIPO_UNIDAD"),
                                respJSON.getDouble("LARGO"),
                                respJSON.getDouble("ANCHO"),
                                respJSON.getDouble("GRUESO"),
                                respJSON.getInt("MULTIPLO_L"),
                                respJSON.getInt("MULTIPLO_A"),
                                respJSON.getDouble("MINIMO"),
                                respJSON.getString("COMENTARIO"),
                                respJSON.getDouble("DESC_EURO"),
                                respJSON.getDouble("DTO1"),
                                respJSON.getDouble("DTO2"),
                                respJSON.getDouble("COMISION"),
                                respJSON.getInt("BORRADO"),
                                respJSON.getString("CODFAB"),
                                respJSON.getDouble("COSTOBRUTO"),
                                respJSON.getDouble("COSTODTO1"),
                                respJSON.getDouble("COSTODTO2"),
                                respJSON.getInt("ID_ARTICULO")};
                        // A local connection opened only for this write. A failure in any getter
                        // above throws before it is opened, and nothing is written.
                        db = app.BaseDatos(vContext);
                        // The same ACCION that chose the request id also chooses between updating
                        // the existing row and inserting the new one.
                        if (accion.contentEquals("MODI"))
                            db.execSQL("UPDATE Articulos SET " +
                                    "codigo=? ," +
                                    "descripcion=?," +
                                    "pvp=? ," +
                                    "costo=? ," +
                                    "iva=? ," +
                                    "notas=? ," +
                                    "foto=? ," +
                                    "tipo=? ," +
                                    "tipo_unidad=? ," +
                                    "largo=? ," +
                                    "ancho=? ," +
                                    "grueso=? ," +
                                    "multiplo_l=? ," +
                                    "multiplo_a=? ," +
                                    "minimo=? ," +
                                    "comentario=? ," +
                                    "desc_euro=? ," +
                                    "dto1=? ," +
                                    "dto2=? ," +
                                    "comision=?,"+
                                    "borrado=?,"+
                                    "codfab=?,"+
                                    "costobruto=?,"+
                                    "costodto1=?,"+
                                    "costodto2=?"+
                                    " WHERE id_articulo=?",campos);
                        else
                            db.execSQL("INSERT INTO Articulos ("+
                                    "codigo ,descripcion,"+
                                    "pvp ," +
                                    "costo ," +
                                    "iva ," +
                                    "notas ," +
                                    "foto ," +
                                    "tipo ," +
                                    "tipo_unidad ," +
                                    "largo ," +
                                    "ancho ," +
                                    "grueso ," +
                                    "multiplo_l ," +
                                    "multiplo_a ," +
                                    "minimo ," +
                                    "comentario ," +
                                    "desc_euro ," +
                                    "dto1 ," +
                                    "dto2 ," +
                                    "comision,"+
                                    "borrado,"+
                                    "codfab,"+
                                    "costobruto,"+
                                    "costodto1,"+
                                    "costodto2,"+
                                    "id_articulo ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",campos);
                        // The caller receives the article code as returned by the server, not the
                        // text typed in the form.
                        Intent dato = new Intent();
                        dato.putExtra("CODART", respJSON.getString("CODIGO"));
                        setResult(RESULT_OK, dato);
                        finish();
                        todoOK=true;
                    } else {
                        app.Mensaje(vContext, "Aviso", "No se ha podido enviar articulo al servidor." +
                                "No hay conexión." +
                                "Los cambios no se han guardado");
                    }
                } catch (Exception exc) {
                    app.Mensaje(vContext, "Error (webarticulo)", exc.getMessage());
                }
            }
            else
                app.Mensaje(vContext,"Aviso","No se ha podido enviar articulo al servidor." +
                        "No hay conexión." +
                        "Los cambios no se han guardado");
            // The dialog is dismissed on every path, including after finish(), so the activity
            // does not close with it still showing.
            pDialog.dismiss();
            if (todoOK){
                imgArtimod.setImageResource(R.drawable.ic_download);
                imgArtimod.setBackgroundResource(R.color.conexok);
            } else {
                imgArtimod.setImageResource(R.drawable.ic_download);
                imgArtimod.setBackgroundResource(R.color.conexerror);
            }
        }
    }
}
