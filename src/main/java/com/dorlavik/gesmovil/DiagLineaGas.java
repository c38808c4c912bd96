/*
 * Shows a dialog to edit the VAT rate and amount of one expense line of a document. Callers wire
 * the buttons with setPositivo and setNegativo and open it with show, which stores the line and
 * fills the two fields from it through CargarLinea. GuardarLinea then checks that no other line of
 * the same document already uses that VAT rate and, if none does, writes the amount and rate back
 * into the line, resetting the other pricing fields; it returns whether the line was written.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

public class DiagLineaGas {
    private Documento.Linea lin;
    private Context context;
    private AlertDialog.Builder diag;
    private AlertDialog dialog;
    private EditText edtIva;
    private EditText edtImporte;
    private Button btnPos;
    private Button btnNeg;
    private View view;
    private MiAplicacion app;
    /**
     * Set by show; when true the dialog cannot be cancelled and the negative button reads
     * CANCELAR.
     */
    private boolean esLineaNueva;

    public DiagLineaGas(Context context) {
        this.context = context;
        this.diag = new AlertDialog.Builder(context);
        View localView = LayoutInflater.from(this.context).inflate(R.layout.dialog_lineagas, null);
        this.view = localView;
        this.diag.setView(localView);
        // Back and outside touches close the dialog by default; show turns this off for a new
        // line.
        this.diag.setCancelable(true);
        this.diag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        this.btnPos = (Button) this.view.findViewById(R.id.BtnLineagas_pos);
        this.btnNeg = (Button) this.view.findViewById(R.id.BtnLineagas_neg);
        this.edtIva = (EditText) this.view.findViewById(R.id.EdtLineagas_iva);
        this.edtImporte = (EditText) this.view.findViewById(R.id.EdtLineagas_importe);
        this.app = (MiAplicacion) this.context.getApplicationContext();
    }

    /**
     * Stores the line without showing it; show also sets it.
     */
    public void setLin(Documento.Linea linea) {
        this.lin = linea;
    }

    public void setPositivo(View.OnClickListener listen) {
        this.btnPos.setOnClickListener(listen);
    }

    public void setNegativo(View.OnClickListener listen) {
        this.btnNeg.setOnClickListener(listen);
    }

    public void show(Documento.Linea myLin, boolean esNuevo) {
        try {
            this.esLineaNueva = esNuevo;
            this.lin = myLin;
            if (this.esLineaNueva) {
                // A new line must be closed through a button, not by back or an outside touch.
                this.diag.setCancelable(false);
                this.btnNeg.setText("CANCELAR");
            }
            CargarLinea();
            // The builder reuses one view, which after an earlier show still has the old dialog as
            // parent; it must be detached before a new dialog can take it.
            if (this.view.getParent() != null) {
                ((ViewGroup) this.view.getParent()).removeView(this.view);
            }
            this.dialog = this.diag.show();
            // Keeps the soft keyboard open for typing the values.
            this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {
            this.app.Mensaje(this.context, "en show", e.getMessage());
        }
    }

    public void dismiss() {
        // Requires a prior show; until then dialog is null.
        this.dialog.dismiss();
    }

    public boolean GuardarLinea() {
        try {
            // no puede haber otra linea del documento con el mismo iva
            boolean cabe = true;
            // Scans every line of the owning document, including this one, which is skipped by
            // comparing id_lineasdoc; the loop does not stop at the first clash.
            for (int i = 0; i <= this.lin.doc.lineas.size() - 1; i++) {
                // Compares the typed rate with each other line's iva as exact doubles: typing 21
                // clashes with a line whose iva is 21.0, while 21 and 21.5 do not. A null iva on
                // another line throws and is reported by the catch.
                if (this.lin.id_lineasdoc != this.lin.doc.lineas.get(i).id_lineasdoc && this.app.StrToDouble(this.edtIva.getText().toString()).doubleValue() == this.lin.doc.lineas.get(i).iva.doubleValue()) {
                    cabe = false;
                }
            }
            if (cabe) {
                this.lin.descripcion = "importe";
                // Rounds the amount to two decimals with a dot separator, whatever the device
                // locale, and writes it back so the field and the stored value agree; for example
                // 7.5 becomes "7.50" and is read back as 7.5.
                this.edtImporte.setText(String.format(Locale.ENGLISH, "%.2f", this.app.StrToDouble(this.edtImporte.getText().toString())));
                this.lin.importe = this.app.StrToDouble(this.edtImporte.getText().toString());
                // With quantity 1 and all discounts zero, gross and net both equal the amount.
                this.lin.bruto = this.lin.importe;
                this.lin.neto = this.lin.importe;
                this.lin.dto_euro = 0.0;
                this.lin.dto1 = 0.0;
                this.lin.dto2 = 0.0;
                this.lin.cantidad = 1.0;
                this.lin.iva = this.app.StrToDouble(this.edtIva.getText().toString());
                this.lin.modi = true;
                return true;
            }
            // Reached when the typed rate matches another line; the line is left untouched and
            // false is returned.
            this.app.Mensaje(this.context, "aviso", "el iva ya esta usado (no puede haber 2 lineas del mismo iva). Modifique el iva o borre esta linea y modifique la otra.");
            return false;
        } catch (Exception e) {
            this.app.Mensaje(this.context, "error lineagas.GuardarLinea(" + "1" + ")", e.getMessage());
            // Any exception is reported and counts as not saved.
            return false;
        }
    }

    private void CargarLinea() {
        try {
            // A null iva or importe throws here and is reported by the catch, leaving the fields
            // as they were.
            this.edtIva.setText(this.lin.iva.toString());
            this.edtImporte.setText(this.lin.importe.toString());
        } catch (Exception e) {
            this.app.Mensaje(this.context, "error en lineagas.CargarLinea", e.getMessage());
        }
    }
}
