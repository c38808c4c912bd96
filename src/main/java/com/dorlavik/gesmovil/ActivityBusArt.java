/*
 * Hosts the article-search fragment and handles the article it reports as chosen, with screen
 * orientation fixed from an application-wide setting. A nonzero SOLOCOD extra turns the screen
 * into a picker that returns the chosen code to its caller and closes. Otherwise the article opens
 * in a detail screen, and a RESULT_OK back from it makes the fragment search again.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ActivityBusArt extends AppCompatActivity implements FragmentBusArt.BusArtListener{
    private FragmentBusArt fraBusArt;
    private MiAplicacion app;
    /**
     * Zero selects browse mode; any other value selects picker mode.
     */
    private Integer solocod=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_art);
        app =(MiAplicacion) getApplicationContext();

        //Según la posición, modo retrato o horizont
        if( app.getEnHorizontal()==0){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        fraBusArt= (FragmentBusArt) getSupportFragmentManager().findFragmentById(R.id.FraBusArt);

        MiAplicacion app = (MiAplicacion) getApplicationContext();
        Bundle b = getIntent().getExtras();

        // Set up front so that leaving without choosing reports cancellation.
        setResult(RESULT_CANCELED);
        if(b!=null){
            if(b.containsKey("SOLOCOD")){
                solocod=getIntent().getExtras().getInt("SOLOCOD");
                // The fragment must already be looked up above, as it is used here.
                if(solocod!=0) fraBusArt.SoloElegir(true);
            }
        }
    }

    @Override
    public void onArtiSeleccionado(ItemBusArt pArt) {
        if(solocod==0){
            Intent i=new Intent(this,ActivityArticulo.class);
            i.putExtra("CODART",pArt.getCodArt());
            // Request code 1 is what onActivityResult matches.
            startActivityForResult(i,1);
        }else{
            Intent i=new Intent();
            i.putExtra("CODART",pArt.getCodArt());
            setResult(Activity.RESULT_OK,i);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1 && resultCode== Activity.RESULT_OK){
            fraBusArt.BuscarArticulos();
        }
    }

}
