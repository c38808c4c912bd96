/*
 * Report menu where each tile opens a listing screen. Purchase tiles open ActivityLisFacCompras
 * and sales tiles open ActivityLisFacVentas, each passing the document type in the TIPODOCS extra.
 * The sales and client follow-up tiles start their screens with no extras. The app setting locks
 * orientation before any tile is wired.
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

public class ActivityInformes extends Activity {
    private MiAplicacion app;
    private SQLiteDatabase db;
    private Context vContext;
    private LinearLayout layAlbCompras,layFacCompras,layPedCompras;
    private LinearLayout layAlbVentas,layFacVentas,layPedVentas,layPreVentas,laySegcli,layVentas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informes);
        app = (MiAplicacion)getApplicationContext();

        // Same rule as the statement screen: 0 locks portrait, any other value locks landscape.
        if (app.getEnHorizontal()==0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        vContext=this;
        // Lookups and listeners share one try, so a failure on one tile stops the wiring of the
        // tiles after it and shows an error message.
        try {
            layFacCompras = (LinearLayout) findViewById(R.id.LayInformes_FacCompras);
            layFacCompras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Purchase tiles pass codes 1, 2 and 3, in the order invoices, delivery notes
                    // and orders.
                    FacCompras(1);
                }
            });

            layAlbCompras = (LinearLayout)findViewById(R.id.LayInformes_AlbCompras);
            layAlbCompras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FacCompras(2);
                }
            });

            layPedCompras = (LinearLayout)findViewById(R.id.LayInformes_PedCompras);
            layPedCompras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FacCompras(3);
                }
            });

            // Sales tiles reuse codes 1 to 3 in the same order and add 4 for quotes.
            layFacVentas = (LinearLayout) findViewById(R.id.LayInformes_FacVentas);
            layFacVentas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FacVentas(1);
                }
            });

            layAlbVentas = (LinearLayout)findViewById(R.id.LayInformes_AlbVentas);
            layAlbVentas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FacVentas(2);
                }
            });

            layPedVentas = (LinearLayout) findViewById(R.id.LayInformes_PedVentas);
            layPedVentas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FacVentas(3);
                }
            });

            layPreVentas = (LinearLayout) findViewById(R.id.LayInformes_PreVentas);
            layPreVentas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Code 4 appears only on the sales side; FacCompras never receives it from
                    // this screen.
                    FacVentas(4);
                }
            });

            layVentas = (LinearLayout) findViewById(R.id.LayInformes_ventas);
            layVentas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Ventas();
                }
            });

            laySegcli = (LinearLayout) findViewById(R.id.LayInformes_SegClientes);
            laySegcli.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    SegCli();
                }
            });
        }catch(Exception e){
            app.Mensaje(this, "Error Informes.OnCreate", e.getMessage());
        }
    }

    private void FacCompras(int tipodoc) {  // 1Factura,2Albaran,3Pedido
        // The code travels as an int extra under TIPODOCS; the purchase list screen is the same
        // for all three codes.
        Intent intent= new Intent(vContext,ActivityLisFacCompras.class);
        intent.putExtra("TIPODOCS",tipodoc);
        startActivity(intent);
    }

    private void FacVentas(int tipodoc) {  // 1Factura,2Albaran,3Pedido,4Presupuesto
        // One sales list screen serves all four codes, told apart only by the TIPODOCS extra.
        Intent intent= new Intent(vContext,ActivityLisFacVentas.class);
        intent.putExtra("TIPODOCS",tipodoc);
        startActivity(intent);
    }

    private void SegCli() {  // SEGUIMIENTO A CLIENTES
        startActivity(new Intent(vContext,ActivityLisSegcli.class));
    }

    private void Ventas() {  // VENTAS
        startActivity(new Intent(vContext,ActivityLisVentas.class));
    }
}
