/*
 * Wires each tile once in onCreate to the screen it opens. Ventas, Compras and Mesas all go to the
 * document search, and only the TIPODOCS extra tells them apart. Settings, orientation and tile
 * visibility are applied in onResume instead. Because onResume also runs whenever the user comes
 * back from another screen, settings saved elsewhere take effect on return without rebuilding the
 * activity.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Launcher menu. It creates the GesMovil folder where every database and PDF lives, loads the
 * settings on each resume (opening the web-service setup while there are none) and shows the tiles
 * of the current mode: gestión (subapp 0) or camarero (subapp 1).
 */
public class ActivityPrincipal extends Activity {
    /**
     * The application object, cast from getApplicationContext. It holds the loaded settings
     * (subapp, orientation) that onResume reads.
     */
    private MiAplicacion app;
    /**
     * Holds the activity so the anonymous click listeners can build Intents; inside them, this
     * would be the listener, not a Context.
     */
    private Context vContext;
    private LinearLayout layVentas,layCompras,layClientes,layProveedores,layArticulos,layInformes,layTesoreria,layMesas,layOpciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        app = (MiAplicacion)getApplicationContext();
        vContext=this;
        // mkdirs does nothing when the folder already exists, and its boolean result is ignored,
        // so this runs harmlessly on every create.
        new File(Environment.getExternalStorageDirectory(), "GesMovil").mkdirs();

        layVentas = (LinearLayout) findViewById(R.id.LayPrincipal_ventas);
        layVentas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Documentos("VENTA");
            }
        });
        layCompras = (LinearLayout) findViewById(R.id.LayPrincipal_compras);
        layCompras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Documentos("COMPRA");
            }
        });
        layMesas = (LinearLayout) findViewById(R.id.LayPrincipal_mesas);
        layMesas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Documentos("MESAS");
            }
        });
        layClientes = (LinearLayout) findViewById(R.id.LayPrincipal_clientes);
        layClientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(vContext, ActivityBusCli.class));
            }
        });
        layProveedores = (LinearLayout) findViewById(R.id.LayPrincipal_proveedores);
        layProveedores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(vContext, ActivityBusProv.class));
            }
        });
        layArticulos = (LinearLayout) findViewById(R.id.LayPrincipal_articulos);
        layArticulos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(vContext, ActivityBusArt.class));
            }
        });
        layInformes = (LinearLayout) findViewById(R.id.LayPrincipal_informes);
        layInformes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(vContext, ActivityInformes.class));
            }
        });
        layTesoreria = (LinearLayout) findViewById(R.id.LayPrincipal_tesoreria);
        layTesoreria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(vContext, ActivityTesoreria.class));
            }
        });
        layOpciones = (LinearLayout) findViewById(R.id.LayPrincipal_opciones);
        layOpciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(vContext, ActivityOpciones.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the settings cannot be loaded, the web-service setup is opened and the tiles keep
        // their layout defaults. The check repeats on every resume, so returning without saving
        // opens the setup again.
        if (!app.CargarProperties(this)) {
            startActivity(new Intent(vContext, ActivityServicioWeb.class));
            return;
        }
        // A value of 0 means portrait; any other value means landscape.
        if (app.getEnHorizontal()==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // subapp 0 shows the seven gestión tiles and hides Mesas; subapp 1 shows only Mesas. Any
        // other value hides both groups. Opciones is never hidden, so the settings stay reachable
        // in every mode.
        int gestion = (app.subapp==0) ? View.VISIBLE : View.GONE;
        layVentas.setVisibility(gestion);
        layCompras.setVisibility(gestion);
        layClientes.setVisibility(gestion);
        layProveedores.setVisibility(gestion);
        layArticulos.setVisibility(gestion);
        layInformes.setVisibility(gestion);
        layTesoreria.setVisibility(gestion);
        layMesas.setVisibility((app.subapp==1) ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the document search with TIPODOCS set to "VENTA", "COMPRA" or "MESAS", one value per
     * tile.
     */
    private void Documentos(String tipodocs) {
        Intent intent = new Intent(vContext, ActivityBusDocumento.class);
        intent.putExtra("TIPODOCS", tipodocs);
        startActivity(intent);
    }
}
