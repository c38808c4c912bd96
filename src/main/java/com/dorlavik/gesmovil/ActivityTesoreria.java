/*
 * Shows the treasury menu and opens the matching screen when an entry is tapped. Two entries,
 * deliveries and the delivery report, start other activities. The cash-in, cash-out, cash-close
 * and close-report entries get empty listeners and are hidden.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ActivityTesoreria extends Activity{
    private SQLiteDatabase db;
    private MiAplicacion app;
    private LinearLayout layEntregas,layIngresoCaja,layPagoCaja,layCierreCaja,layInfEntregas,layInformeCierre;
    /**
     * Holds the activity so the anonymous listeners can build intents, since "this" inside them
     * refers to the listener.
     */
    private Context vContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tesoreria);
        app=(MiAplicacion)getApplicationContext();

        //-- Orientación según la configuración de la aplicación
        if (app.getEnHorizontal()==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        vContext=this;
        try {
            layEntregas=(LinearLayout)findViewById(R.id.LayTesoreria_entregas);
            // Each entry is a LinearLayout used as a button, and a click starts its activity with
            // no extras.
            layEntregas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent creaIntent= new Intent(vContext, ActivityBusEntregaCta.class);
                    startActivity(creaIntent);
                }
            });
            layInfEntregas=(LinearLayout)findViewById(R.id.LayTesoreria_informeEntregas);
            layInfEntregas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent creaIntent= new Intent(vContext, ActivityLisEntCta.class);
                    startActivity(creaIntent);
                }
            });
            layIngresoCaja=(LinearLayout)findViewById(R.id.LayTesoreria_ingresocaja);
            layIngresoCaja.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // GONE hides the entry so that it takes no space in the layout and cannot be tapped.
            layIngresoCaja.setVisibility(View.GONE);
            layPagoCaja=(LinearLayout)findViewById(R.id.LayTesoreria_pagocaja);
            layPagoCaja.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            layPagoCaja.setVisibility(View.GONE);
            layCierreCaja=(LinearLayout)findViewById(R.id.LayTesoreria_cierrecaja);
            layCierreCaja.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            layCierreCaja.setVisibility(View.GONE);
            layInformeCierre=(LinearLayout)findViewById(R.id.LayTesoreria_infcierrecaja);
            layInformeCierre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            layInformeCierre.setVisibility(View.GONE);
        } catch (Exception ex) {
            app.Mensaje(this,"Error Informes.OnCreate",ex.getMessage());
        }
    }
}
