/*
 * Shows the digitized documents linked to one record, whose id and link type arrive as Intent
 * extras, and lets the user view, edit, delete or add them through requests to docsdigi.php.
 * CargarLista starts a WebBusDocDigi task, and its onPostExecute fills datosList and the ListView;
 * tapping a row calls ClickOnLista, which reads datosList to open a detail dialog. That dialog
 * starts WebDocDigi tasks that fetch a file, save metadata or delete. The camera, gallery and file
 * buttons return through onActivityResult to GuardoFoto or GuardoArchivo, which base64-encode the
 * content and send it with a WebDocDigi task. When that insert succeeds, the list reloads and
 * opens the new document, and the img icon's background colour shows the state of each request.
 */
package com.dorlavik.gesmovil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ActivityBusDocDigi extends Activity {
    private Button btnArchivo, btnGaleria, btnCamara;
    private ImageView img;
    private ListView lstDocDigi;
    private TextView lblTit;
    private SQLiteDatabase db;
    /**
     * Read from the Intent extras in onCreate and sent with every list and insert request; both
     * stay null when the activity starts without extras.
     */
    private Integer id, tipoenlace;
    private Context vContext;
    private MiAplicacion app;
    /**
     * Replaced on each successful list response; the adapter wraps this same array, so
     * ClickOnLista can index it with the ListView row position.
     */
    private ItemBusDocDigi[] datosList;

	/*
        ORDEN DE ACTIONS e INTENT
            TOTAL: lista de todos
            VERDOC: trae blob de documento (idpdf)
            INSFOTO: inserta foto
            INSFILE: inserta archivo
            SAVEDATOSDOC: salva datos descri, FEC, EXT
            BORRARDOC: borra doc
     */
    /*==========  Clase interna para catalogar responder consulta intent=======================  */
    private class WebBusDocDigi extends WebConexion {
        /**
         * Created in onPreExecute and dismissed at the end of onPostExecute, so the user cannot
         * act while the request is pending.
         */
        private ProgressDialog pDialog;
        /**
         * Set by CargarLista before execution: the IDPDF of the row to open automatically once the
         * list arrives, or -1.
         */
        public int idpdf;
        /**
         * Index of the row whose IDPDF matches idpdf; it stays -1 when no row matches, and then no
         * dialog opens.
         */
        private int posidpdf=-1;

        @Override
        protected void onPreExecute() {
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexing);

            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo información al servidor ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the error text that the background work publishes as values[0].
            app.Mensaje(vContext, "Error doInBackground", values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result means the request itself failed, so the else branch marks the icon
            // with the error colour and empties the list.
            if (result) {
                try {
                    // correcto holds the server status. "0" means no access, "NO" means a refusal
                    // with MOTIVO, "SI" means rows are in respuesta, and "VACIO" means no
                    // documents.
                    if (correcto.contentEquals("0")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO", "No hay acceso al servidor. No se puede mostrar listado");
                    } else if (correcto.contentEquals("NO")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        // Unlike the other tasks, a refusal of the listing closes the activity
                        // once the user presses OK.
                        MensajeFinish(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                    } else if (correcto.contentEquals("SI")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);

                        // The array is sized to the response, so row i matches JSON element i and
                        // list position i.
                        datosList = new ItemBusDocDigi[respuesta.length()];
                        for (int i = 0; i < respuesta.length(); i++) {
                            respJSON=respuesta.getJSONObject(i);
                            datosList[i] = new ItemBusDocDigi();
                            datosList[i].iddoc=respJSON.getInt("IDDOC");
                            datosList[i].idpdf=respJSON.getInt("IDPDF");
                            if (datosList[i].idpdf==idpdf){ posidpdf=i; };
                            // An empty FEC stays empty; any other value is reformatted by
                            // app.Fecddmmaa in mode 2 before it is shown.
                            if (respJSON.getString("FEC").contentEquals("")) {
                                datosList[i].fec = "";
                            } else { datosList[i].fec = app.Fecddmmaa(vContext, respJSON.getString("FEC"), 2); }
                            datosList[i].ext = respJSON.getString("EXT");
                            datosList[i].nom = respJSON.getString("NOM");
                        }

                        AdaptadorItemBusDocDigi adaptador = new AdaptadorItemBusDocDigi(vContext, datosList);
                        lstDocDigi.setAdapter(adaptador);
                        // Opens the dialog for a newly inserted document. For example, an insert
                        // answers IDPDF 57, CargarLista(57) runs, row 3 carries IDPDF 57, and
                        // ClickOnLista(3) follows.
                        if (posidpdf>-1) ClickOnLista(posidpdf);
                    } else if (correcto.contentEquals("VACIO")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexok);
                        // No documents: the connection is marked OK but the list is left empty.
                        lstDocDigi.setAdapter(null);
                    }
                } catch (Exception e) {
                    // Any JSON or formatting error during parsing leaves the list empty, so no
                    // stale rows stay tappable.
                    lstDocDigi.setAdapter(null);
                    app.Mensaje(vContext, "Error onPostExecute", e.getMessage());
                }
            } else {
                img.setImageResource(R.drawable.ic_download);
                img.setBackgroundResource(R.color.conexerror);
                lstDocDigi.setAdapter(null);
            }
            // Reached on every path, including after a caught exception, so the spinner never
            // stays open.
            pDialog.dismiss();
        }
    }

    /*==========  Clase interna para catalogar responder consulta intent=======================  */
    private class WebDocDigi extends WebConexion {
        // tipoOrden: 0=leer archivo; 1=salvar datos; 2=borrar doc; 3: guarda foto/archivo, solo lee id
        public int tipoOrden;
        /**
         * Shows a modal, non-cancelable spinner from onPreExecute until onPostExecute finishes.
         */
        private ProgressDialog pDialog;
        /**
         * Lowercase extension set by VerDoc; it is used only when tipoOrden is 0, for the
         * temporary file name and the MIME lookup.
         */
        public String extdoc;

        @Override
        protected void onPreExecute() {
            img.setImageResource(R.drawable.ic_download);
            img.setBackgroundResource(R.color.conexing);

            pDialog = new ProgressDialog(vContext);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Pidiendo información al servidor ...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            app.Mensaje(vContext, "Error doInBackground", values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    if (correcto.contentEquals("0")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        app.Mensaje(vContext, "AVISO", "No hay acceso al servidor.");
                    } else if (correcto.contentEquals("NO")) {
                        img.setImageResource(R.drawable.ic_download);
                        img.setBackgroundResource(R.color.conexerror);
                        // Here a refusal only shows MOTIVO and keeps the activity open.
                        app.Mensaje(vContext, "SERVIDOR RESPONDE NO, MOTIVO:", respJSON.getString("MOTIVO"));
                    } else if (correcto.contentEquals("SI")) {
                        if (tipoOrden==0) {
                            img.setImageResource(R.drawable.ic_download);
                            img.setBackgroundResource(R.color.conexok);

                            // ARCHIVO carries the file as base64; the decoded bytes go to
                            // GesMovil/docdigi.<ext> on external storage, replacing the last
                            // viewed document of that extension.
                            byte[] fileBytes = Base64.decode(respJSON.getString("ARCHIVO"), Base64.DEFAULT);
                            File tempFile = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "docdigi." + extdoc);
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            fos.write(fileBytes, 0, fileBytes.length);

                            // The FileProvider authority is the package name plus ".provider",
                            // which has to match a provider declared for the app.
                            Uri uri= FileProvider.getUriForFile(vContext, vContext.getApplicationContext().getPackageName()+".provider", tempFile);

                            // The MIME type comes from the extension, so "pdf" gives
                            // application/pdf; an unknown extension gives null.
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extdoc);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, mime);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //permite a la app visora leer el archivo
                            startActivity(intent);
                        }else if (tipoOrden==3) {CargarLista(respJSON.getInt("IDPDF"));
                        }else {
                            // After a save or a delete, the list reloads without opening any row.
                            CargarLista(-1);
                        }
                    }
                } catch (Exception e) {
                    app.Mensaje(vContext, "Error onPostExecute(DocDigi)", e.getMessage());
                }
            } else {
                img.setImageResource(R.drawable.ic_download);
                img.setBackgroundResource(R.color.conexerror);
            }
            // Dismissed whatever the outcome, including after a caught exception.
            pDialog.dismiss();
        }
    }

    /**
     * Caches the three TextViews of a row in the row's tag, so a recycled row needs no new
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView Fec;
        TextView Ext;
        TextView Nom;        
    }

    /**
     * Serves the rows from the same datosList array that ClickOnLista indexes.
     */
    class AdaptadorItemBusDocDigi extends ArrayAdapter<ItemBusDocDigi> {
        private ItemBusDocDigi[] items;

        public AdaptadorItemBusDocDigi(Context context, ItemBusDocDigi[] items) {
            super(context, R.layout.item_bus_docdigi, items);
            this.items=items;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup padre) {
            View item = convertView;
            ViewHolder holder;
            Exception e;

            try {
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    item = inflater.inflate(R.layout.item_bus_docdigi, null);
                    holder = new ViewHolder();
                    holder.Fec = (TextView)item.findViewById(R.id.LblItemBusDocDigi_fec);
                    holder.Ext = (TextView)item.findViewById(R.id.LblItemBusDocDigi_ext);
                    holder.Nom = (TextView)item.findViewById(R.id.LblItemBusDocDigi_nom);
                    item.setTag(holder);
                }
                holder.Fec.setText(items[i].fec);
                holder.Ext.setText(items[i].ext);
                holder.Nom.setText(items[i].nom);
            } catch (Exception ex) {
                e=ex;
                app.Mensaje(vContext, String.format("Error:%s",i), e.getMessage());
            }
            return item;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_docdigi);
        app=(MiAplicacion) getApplicationContext();

        if (app.getEnHorizontal()==0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        btnArchivo=(Button)findViewById(R.id.BtnBusDocDigi_archivo);
        btnGaleria=(Button)findViewById(R.id.BtnBusDocDigi_galeria);
        btnCamara=(Button)findViewById(R.id.BtnBusDocDigi_camara);
        img=(ImageView)findViewById(R.id.ImgBusDocDigi);
        lstDocDigi=(ListView)findViewById(R.id.LstBusDocDigi);
        lblTit=(TextView) findViewById(R.id.LblBusDocDigi_tit);
        vContext=this;

        try{
            // Without extras, id and tipoenlace stay null and the list is still requested.
            if (getIntent().getExtras() !=null) {
                id=getIntent().getExtras().getInt("ID");
                lblTit.setText(getIntent().getExtras().getString("TITULO"));
                tipoenlace=getIntent().getExtras().getInt("TIPOENLACE");
            }
            // Initial load with -1, so no row opens by itself unless a document's IDPDF is -1.
            CargarLista(-1);
        } catch (Exception e) {
            app.Mensaje(vContext, "Error onCreate", e.getMessage());
        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the status icon hands control to app.SelecRed.
                app.SelecRed(vContext);
            }
        });

        lstDocDigi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                ClickOnLista(position);
            }
        });

        btnCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera writes its full-size photo to GesMovil/temporal.jpg; request code 1
                // tells onActivityResult to read that path.
                Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg")));
                startActivityForResult(in, 1);				
            }
        });

        btnGaleria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 picks an image from the MediaStore gallery.
                Intent in = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(in, 2);				
            }
        });

        btnArchivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 3 accepts any file type through ACTION_GET_CONTENT.
                Intent in = new Intent(Intent.ACTION_GET_CONTENT);
                in.setType("*/*");
                startActivityForResult(in, 3);				
            }
        });
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Each result is dispatched by request code, and results other than RESULT_OK are ignored.
        // The camera result is read from its fixed path because EXTRA_OUTPUT was supplied, so no
        // data Uri is needed.
        if ((requestCode==1) && (resultCode==Activity.RESULT_OK)) {
            GuardoFoto(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");
        }
        if ((requestCode==2) && (resultCode==Activity.RESULT_OK) && (data!=null)) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Turns the gallery Uri into a filesystem path through the MediaStore DATA column,
            // because GuardoFoto decodes from a path.
            Cursor cursor = getContentResolver().query(selectedImage,  filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            GuardoFoto(filePath);
        }
        if ((requestCode==3) && (resultCode==Activity.RESULT_OK) && (data!=null)) {
            GuardoArchivo(data.getData());
        }        
    }

    /**
     * First decodes only the bounds, then picks a subsample factor from the height and corrects it
     * with the width. For 3000x4000 into 300x300, the height gives round(13.33)=13, and
     * 3000/13=230 is within 300, so the factor stays 13. For 4000x1000, the height gives 3, then
     * 1333 is over 300, so the width gives 13.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
	
    /**
     * Reads the whole picked content into memory, base64-encodes it, stores it in Config.auxblob
     * and reads it back cast to text to get the JSON string. It then sends INSFILE as tipoOrden 3,
     * so a successful reply reloads the list and opens the new document.
     */
    private void GuardoArchivo(Uri uri) {
        db=app.BaseDatos(vContext);
		try {
			// The picker hands back a content Uri, read through the content resolver.
			InputStream fis=getContentResolver().openInputStream(uri);
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, so content of any length is read in
            // full.
            for (int length; (length = fis.read(buffer)) != -1; ) leido.write(buffer, 0, length);
            fis.close();
            byte[] b = leido.toByteArray();
            // The update has no WHERE clause, so it sets auxblob in every Config row; the query
            // below takes the first row.
            db.execSQL("update Config set auxblob=?", new Object[] {Base64.encode(b, Base64.DEFAULT)});
            Cursor cConfig=db.rawQuery("select cast(auxblob as text) from Config", null);
            cConfig.moveToFirst();

            WebDocDigi wDocDigi=new WebDocDigi();
            wDocDigi.tipoOrden=3;

            JSONObject datoapasar=new JSONObject();
            datoapasar.put("IDBD", app.idbd);
            datoapasar.put("ORDEN", "INSFILE");
            datoapasar.put("FOTO", cConfig.getString(0));
            datoapasar.put("TIPOENLACE", tipoenlace);
            datoapasar.put("ID", id);
            // The Uri's path is sent as the file name.
            datoapasar.put("NOMBREFILE", uri.getPath());
            wDocDigi.setDato(datoapasar);
            // The thread-pool executor lets this request run alongside any other pending task.
            wDocDigi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/docsdigi.php");
            cConfig.close();
            // The database is closed once the task is queued, since the payload is already a
            // string inside datoapasar.
            db.close(); 
        }catch(Exception e){
        	app.Mensaje(vContext, "error", e.getMessage());
        }		
    }
	
    /**
     * Shrinks the photo to about 300x300, saves it as a JPEG at quality 90 over
     * GesMovil/temporal.jpg, and sends those bytes base64-encoded as INSFOTO. This is the same
     * Config.auxblob round trip as GuardoArchivo, but without a file name.
     */
    private void GuardoFoto(String rutafoto) {
        db=app.BaseDatos(vContext);        
		try {
            Bitmap imagenRedim = decodeSampledBitmapFromFile(rutafoto, 300, 300); //reducir tamaño foto
            File mifichero = new File(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");
            FileOutputStream fos = new FileOutputStream(mifichero);
            imagenRedim.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            imagenRedim =
                    BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "GesMovil" + File.separator + "temporal.jpg");

            FileInputStream fis=new FileInputStream(mifichero);
            // The buffer is sized to the compressed file's length and filled by a single read.
            byte[] b = new byte[(int) mifichero.length()];
            fis.read(b, 0, b.length);
            db.execSQL("update Config set auxblob=?", new Object[] {Base64.encode(b, Base64.DEFAULT)});
            Cursor cConfig=db.rawQuery("select cast(auxblob as text) from Config", null);
            cConfig.moveToFirst();

            WebDocDigi wDocDigi=new WebDocDigi();
            wDocDigi.tipoOrden=3;

            JSONObject datoapasar=new JSONObject();
            datoapasar.put("IDBD", app.idbd);
            datoapasar.put("ORDEN", "INSFOTO");
            datoapasar.put("FOTO", cConfig.getString(0));
            datoapasar.put("TIPOENLACE", tipoenlace);
            datoapasar.put("ID", id);
            wDocDigi.setDato(datoapasar);
            wDocDigi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/docsdigi.php");

            cConfig.close();
            db.close(); 
        } catch (Exception e) {
            app.Mensaje(vContext, "error", e.getMessage());
        }
    }


    private void CargarLista(int idpdf) {
        // Empties the list at once, so rows from the previous load cannot be tapped while the new
        // request is pending.
        try {
            lstDocDigi.setAdapter(null);

            WebBusDocDigi wBusDocDigi=new WebBusDocDigi();
            wBusDocDigi.idpdf=idpdf;

			/* param a pasar al servidor ---------------- */
            JSONObject datoapasar=new JSONObject();
            datoapasar.put("IDBD", app.idbd);
            datoapasar.put("ORDEN", "TOTAL");
            // The listing sends the record id under IDENT, while inserts send it under ID.
            datoapasar.put("IDENT", id);
            datoapasar.put("TIPOENLACE", tipoenlace);
            wBusDocDigi.setDato(datoapasar);
            wBusDocDigi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/docsdigi.php");
        } catch (Exception e) {
            app.Mensaje(vContext, "Error en CargarExtracto", e.getMessage());
        }		
    }

    private void ClickOnLista(int i) {
        // Creates a DiagDocDigi with three buttons: negative deletes after confirmation, neutral
        // opens the file, and positive saves the edited description, date and extension. Each
        // button dismisses the dialog after starting its action, and the dialog is filled from
        // datosList[i].
        final DiagDocDigi docdigi = new DiagDocDigi(vContext);
        docdigi.setNegativo(new View.OnClickListener() { //Borrar
            @Override
            public void onClick(View view) {
                // The current description text becomes the message of the delete confirmation.
                BorrarDoc(docdigi.iddoc, docdigi.edtDescri.getText().toString());
                docdigi.dismiss();
            }
        });
        docdigi.setNeutro(new View.OnClickListener() { //Ver
            @Override
            public void onClick(View view) {
                VerDoc(docdigi.idpdf, docdigi.edtExt.getText().toString());
                docdigi.dismiss();
            }
        });
        docdigi.setPositivo(new View.OnClickListener() { //Guardar
            @Override
            public void onClick(View view) {
                GuardarDoc(docdigi.edtDescri.getText().toString(), docdigi.Fecha(), docdigi.edtExt.getText().toString(),docdigi.iddoc);
                docdigi.dismiss();
            }
        });
        docdigi.show(datosList[i].nom, datosList[i].ext, datosList[i].fec, datosList[i].iddoc, datosList[i].idpdf);
    }

    /**
     * Sends SAVEDATOSDOC as tipoOrden 1; a SI reply reloads the list without opening a row.
     */
    public void GuardarDoc(String descri, String fec, String ext, int iddoc) {
        try {
            WebDocDigi wDDigi = new WebDocDigi();
            wDDigi.tipoOrden = 1;
            JSONObject datoapasar = new JSONObject();
            datoapasar.put("IDBD", app.idbd);
            datoapasar.put("ORDEN", "SAVEDATOSDOC");
            datoapasar.put("DESCRI", descri);
            datoapasar.put("FEC", fec);
            datoapasar.put("EXT", ext);
            datoapasar.put("IDDOC", iddoc);
            wDDigi.setDato(datoapasar);
            wDDigi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/docsdigi.php");
        } catch (Exception e) {
            app.Mensaje(vContext, "error GuardarDoc", e.getMessage());
        }
    }


    /**
     * Asks for confirmation first; only "Si" sends BORRARDOC as tipoOrden 2, and the dialog is
     * dismissed before the request starts.
     */
    public void BorrarDoc(final int iddoc, String mensaje) {
        try{
            final Dialogo dialogo=new Dialogo(vContext);
            dialogo.setTitulo("¿DESEA BORRAR EL DOCUMENTO?");
            dialogo.setMensaje(mensaje);
            dialogo.setNegativo("No",new View.OnClickListener(){
                @Override
                public void onClick(View btNo) {
                    dialogo.dismiss();
                }
            });
            dialogo.setPositivo("Si", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                    try {
                        WebDocDigi wDDigi = new WebDocDigi();
                        wDDigi.tipoOrden = 2;
                        JSONObject datoapasar = new JSONObject();
                        datoapasar.put("IDBD", app.idbd);
                        datoapasar.put("ORDEN", "BORRARDOC");
                        datoapasar.put("IDDOC", iddoc);
                        wDDigi.setDato(datoapasar);
                        wDDigi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/docsdigi.php");

                    } catch (Exception e) {
                        app.Mensaje(vContext, "error", e.getMessage());
                    }
                }
            });
            dialogo.show();

        } catch(Exception e) {
            app.Mensaje(vContext, "error BorrarDoc", e.getMessage());
        }
    }


    private void VerDoc(int idpdf, String extensiondoc) {
        try {
            WebDocDigi wVerdoc = new WebDocDigi();
            // Keeps the text after the first dot and lowercases it: ".PDF" gives "pdf", "PDF"
            // gives "pdf" because indexOf returns -1, and "a.b.jpg" gives "b.jpg".
            wVerdoc.extdoc=extensiondoc.substring(extensiondoc .indexOf(".") + 1).toLowerCase();
            // tipoOrden 0 makes onPostExecute decode ARCHIVO and open it in a viewer app.
            wVerdoc.tipoOrden=0;
            JSONObject datoapasar = new JSONObject();
            datoapasar.put("IDBD", app.idbd);
            datoapasar.put("ORDEN", "VERDOC");
            datoapasar.put("IDPDF", idpdf);
            wVerdoc.setDato(datoapasar);
            wVerdoc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getServicioweb() + "/docsdigi.php");
        } catch(Exception e) {
            app.Mensaje(vContext, "Error en Verdoc", e.getMessage());
        }
    } 

	/**
	 * Shows a single OK button that closes the dialog and then finishes the activity; the list
	 * task calls it when the server refuses the listing.
	 */
	public void MensajeFinish(Context context, String titulo, String mensaje) {
        final Dialogo dialogo =new Dialogo(context);
        dialogo.setTitulo(titulo);
        dialogo.setMensaje(mensaje);
        dialogo.setPositivo("OK",new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialogo.dismiss();
                finish();
            }
        });
        dialogo.show();
    }


}
