/*
 * Opens a SQLite database kept as a file under the GesMovil folder of external storage and gives
 * it a starting schema. onCreate builds the tables for a new file, and onUpgrade adds the config
 * table when an older file is opened. Any SQL error is shown in a Dialogo built from the Context
 * saved by the constructor.
 */
package com.dorlavik.gesmovil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.view.View;

import java.io.File;

public class BDMain extends SQLiteOpenHelper {
    private Context contex;

	public BDMain(Context contexto, SQLiteDatabase.CursorFactory factory, int version) {
		// The path is built from the external storage root, so the file lives outside the app's
		// private database folder.
		super(contexto, Environment.getExternalStorageDirectory() + File.separator+"GesMovil" + File.separator + "Main.s3db", factory, version);
		contex=contexto;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
		    db.execSQL("CREATE TABLE bd (id INTEGER, nombre TEXT)");
		    // Each table starts with one seed row: id 0 with a single-space name, then id 0, then
		    // 'S'.
		    db.execSQL("INSERT INTO bd (id,nombre) VALUES (0,' ')");
		    db.execSQL("CREATE TABLE bdact (id INTEGER)");
		    db.execSQL("INSERT INTO bdact (id) VALUES (0)");
		    db.execSQL("CREATE TABLE config (datos TEXT)");
		    db.execSQL("INSERT INTO config (datos) VALUES ('S')");
		} catch (Exception ex) { 
			final Dialogo dlg=new Dialogo(contex);
			dlg.setTitulo("Error create B.D.Main");
			dlg.setMensaje(ex.getMessage());
			dlg.setPositivo("OK",new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0) {dlg.dismiss();	}
			});
			dlg.show();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int last, int nueva_version) {
		int version;
		version=last;
		try{
			// With last=0 and nueva_version=1 the config table is created. From version 1 upward
			// nothing runs, since onCreate already makes config for new files.
			if (version<1 && nueva_version>version) {
			    db.execSQL("CREATE TABLE config (datos TEXT)");
			    db.execSQL("INSERT INTO config (datos) VALUES ('S')");
			}
		
		} catch (Exception ex) { 
			final Dialogo dlg=new Dialogo(contex);
    		dlg.setTitulo("Error upgrade B.D.Main");
			dlg.setMensaje(ex.getMessage());
			dlg.setPositivo("Si",new View.OnClickListener() {
			    @Override
				public void onClick(View v) { dlg.dismiss();}
			});
			dlg.show();
		}
	}
}
