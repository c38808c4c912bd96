/*
 * Builds and migrates the app's local SQLite database through the Android SQLiteOpenHelper hooks.
 * On first open, onCreate runs a fixed series of CREATE TABLE and CREATE INDEX statements and
 * seeds one ConfigExt row. On later opens with a higher version number, onUpgrade moves a local
 * version counter through a chain of if-blocks; each block applies one schema step and raises the
 * counter so the next block can run in the same call. Both hooks report an error in a Dialogo
 * built from the Context kept by the constructor; onCreate then returns normally, while onUpgrade
 * rethrows.
 */
package com.dorlavik.gesmovil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

public class BDGesMovil extends SQLiteOpenHelper {
	/**
	 * Held only so the error handlers in onCreate and onUpgrade can build a Dialogo; the
	 * SQLiteDatabase passed to those hooks does not provide a Context.
	 */
	private Context contex;
	
	/**
	 * Appends ".s3db" to the given name, so nombre "x" is stored as the file "x.s3db". The version
	 * passed here, compared with the version stored in the file, decides whether the framework
	 * calls onCreate, onUpgrade or neither when the database is first opened.
	 */
	public BDGesMovil(Context contexto, String nombre,SQLiteDatabase.CursorFactory factory, int version) {
		// SQLiteOpenHelper does not open the file here; onCreate or onUpgrade runs later, on the
		// first getWritableDatabase or getReadableDatabase call.
		super(contexto, nombre + ".s3db", factory, version);
		contex=contexto;
	}
	
	/**
	 * Runs once, when the file has no schema yet, and builds the full current schema directly
	 * rather than replaying the upgrade steps. The tables here must end up with the same columns
	 * as a database brought up to date by onUpgrade, or fresh and upgraded installs would differ.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A single try covers every statement, so the first failing statement skips all the
		// statements after it.
		try{
			// This column list, in this order, must stay identical to the Config1 table built in
			// onUpgrade, which rebuilds an upgraded Config to match this layout.
			db.execSQL("CREATE TABLE Config (empleado INTEGER, pass TEXT, privilegios TEXT,idemp INTEGER,idempre INTEGER,empresa TEXT, nombre_comercial TEXT,cif TEXT,domicilio TEXT,poblacion TEXT,cod_postal TEXT,provincia  TEXT, telefono TEXT,email TEXT,servicioweb TEXT,servicioweb2 TEXT,webactiva INTEGER,online INTEGER,filtrogrupo INTEGER,descuento REAL,tarifa INTEGER,redondeo INTEGER,cifra_redondeo REAL,tipo_redondeo INTEGER,sobre_redondeo INTEGER,decartiva INTEGER,decart INTEGER,deccant INTEGER,decpor INTEGER,fotoart INTEGER,orientacion INTEGER,ver_ofertas_como_dto integer,ver_cond_esp_como_dto integer,ver_tarifa_como_dto integer,iva_art real,modi TIMESTAMP,imac TEXT,auxblob BLOB,ventasivainc INTEGER,mesas INTEGER,filtrogruart INTEGER,tapaextra REAL,impresora TEXT,emulacion INTEGER,cuefuente INTEGER,cuesize INTEGER,cuenegro INTEGER,cuenumcol INTEGER,cueudesnumlin integer,cuedatosext integer, cueudescol integer,cueudesdec integer,cuebrutocol integer,cuebrutodec integer,cuedtocol integer,cuedtodec integer,cuenetocol integer,cuenetodec integer,cueimpcol integer,cueiva integer,ticnumcol integer,juegoascii integer,logotic BLOB,impNomComer integer,impRaz integer,impCid integer,impDom integer,impPob integer,impPro integer,impTlf integer,impEma integer)");
			// Clientes is keyed by codcli, not idcliente, so inserting a second row with the same
			// codcli fails; idcliente gets its own index further down.
			db.execSQL("CREATE TABLE Clientes (idcliente INTEGER, codcli INTEGER not null primary key,nombre TEXT, nombre_comer TEXT,nif TEXT,domicilio TEXT, poblacion TEXT, cp TEXT, provincia TEXT, telefono TEXT, movil TEXT,email TEXT,contacto TEXT, idage INTEGER, iban TEXT, notas BLOB, aviso BLOB,fec_aviso DATE,bloqventa INTEGER,modi TIMESTAMP, codcliold INTEGER,tarifa INTEGER,descuento REAL,recargo integer,exento_iva integer,irpf real,aplicarf9 integer,grupof9 integer,riesgo REAL,deuda REAL)");
			db.execSQL("create table Grupos_ent (id_grupo integer not null primary key,grupo text,id_padre integer,clase integer)");
			// The composite key allows each (id_entidad, id_grupo) pair only once; a duplicate
			// pair fails on insert.
			db.execSQL("create table Entidades_grupos (id_entidad integer not null,id_grupo integer not null,orden integer,modi TIMESTAMP, primary key(id_entidad,id_grupo))");
			// Same key as Entidades_grupos but without orden and modi, so it records only which
			// pairs exist.
			db.execSQL("create table Entidades_grupos_del (id_entidad integer not null,id_grupo integer not null, primary key(id_entidad,id_grupo))");
			// Articulos is keyed by the text column codigo; id_articulo is a separate column,
			// indexed below.
			db.execSQL("CREATE TABLE Articulos (id_articulo INTEGER,codigo TEXT not null primary key,descripcion text,codfab TEXT,pvp REAL,costo REAL,costobruto REAL,costodto1 REAL,costodto2 REAL, iva REAL,notas BLOB,foto BLOB,tipo INTEGER,tipo_unidad INTEGER,largo REAL,ancho REAL,grueso REAL,multiplo_l INTEGER,multiplo_a INTEGER,minimo REAL,comentario TEXT,desc_euro REAL,dto1 REAL,dto2 REAL,comision REAL,borrado INTEGER,fotomodi INTEGER)");
			db.execSQL("CREATE TABLE Variedades (id_variedad INTEGER not null primary key,id_articulo INTEGER,variedad TEXT)");
			db.execSQL("CREATE TABLE Iva_recargo (iva REAL,recargo REAL)");
			db.execSQL("CREATE TABLE Tarifas (num_tarifa INTEGER not null primary key,sobre_costo INTEGER,descuento REAL,descripcion TEXT,redondeo INTEGER,cifra_redondeo REAL,tipo_redondeo INTEGER,sobre_redondeo INTEGER)");
			db.execSQL("CREATE TABLE Tarifaslin (num_tarifa INTEGER,id_articulo INTEGER,id_variedad INTEGER,id_grupo_articulo INTEGER, dto_euros REAL,dto1 REAL,dto2 REAL,pvp REAL,sobre_costo INTEGER,cantidad_activacion integer)");
			db.execSQL("CREATE TABLE CondCli (id_cliente INTEGER,id_grupo_cliente INTEGER,id_articulo INTEGER,id_variedad INTEGER,id_grupo_articulo INTEGER, dto_euros REAL,dto1 REAL,dto2 REAL,pvp REAL,sobre_costo INTEGER,cantidad_activacion integer)");
			db.execSQL("CREATE TABLE Ofertas (fecha_inicio DATE,fecha_fin DATE,id_cliente INTEGER,id_grupo_cliente INTEGER,id_articulo INTEGER,id_variedad INTEGER,id_grupo_articulo INTEGER, dto_euros REAL,dto1 REAL,dto2 REAL,pvp REAL,sobre_costo INTEGER,cantidad_activacion integer)");
			db.execSQL("create table Grupos_art (id_grupo integer not null primary key,grupo text,id_padre integer)");
			db.execSQL("create table Articulos_grupos (id_articulo integer not null,id_grupo integer not null, primary key(id_articulo,id_grupo))");
			// Documentos and LineasDoc are linked only by the id_documento column; no foreign key
			// is declared, so SQLite itself does not check that a line's document exists.
			db.execSQL("create table Documentos (id_documento integer not null primary key,empresa INTEGER, ano INTEGER, id_clase_documento INTEGER,id_entidad_origen integer,id_entidad_destino integer,id_agente integer,serie text,numero integer,fecha date,numero_doc text,fecha_doc date,descuento real,base1 real,base2 real,base3 real,base4 real,iva1 real,iva2 real,iva3 real,iva4 real,rec1 real,rec2 real,rec3 real,rec4 real,basen1 real,basen2 real,basen3 real,basen4 real,ivan1 real,ivan2 real,ivan3 real,ivan4 real,recn1 real,recn2 real,recn3 real,recn4 real,importe real,importe_liberado real,exento_iva integer,nota text,recargo integer,base_exenta_irpf real,irpf real,modi timestamp,iva_incluido integer,stopacocina integer)");
			db.execSQL("create table LineasDoc (id_lineasdoc integer not null primary key,id_documento integer,orden_en_doc integer,id_articulo integer,tipo_item integer,descripcion text,bruto real,dto_euro real,dto1 real, dto2 real,neto real,cantidad real,importe real,iva real,cantidad_liberado real,id_doc_libera integer,id_lineadoc_libera integer,imprimible integer,deducible integer,id_variedad integer,ncantidad real,tipo_unidad integer,num_piezas integer,largo real,ancho real,grueso real,minimo real,multiplo_l integer,multiplo_a integer,costo real,comision real, modi timestamp)");
			// documentos_del and lineasdoc_del have no key, so the same id can be stored more than
			// once.
			db.execSQL("create table documentos_del (id_documento integer)");
			db.execSQL("create table lineasdoc_del (id_documento integer,id_lineasdoc integer)");
			db.execSQL("create table Contadores_doc (empresa integer,ano integer,id_clase_documento integer,serie text,numero integer)");
			db.execSQL("create table Entidades (id_entidad integer,id_clase_entidad integer,codigo integer,nombre text)");
			// Includes fecha from the start; an upgraded database gets the same column through a
			// separate ALTER step after creating the table without it.
			db.execSQL("create table Ultimopvp (id_entidad integer,id_articulo integer,bruto real,dto_euro real,dto1 real, dto2 real,neto real,fecha date)");
			// Same definition as the Proveedores table created in the upgrade step from version
			// 13.
			db.execSQL("CREATE TABLE Proveedores (id_entidad INTEGER not null primary key, codpro INTEGER,nombre TEXT, nombre_comer TEXT,cif TEXT,domicilio TEXT, poblacion TEXT, cp TEXT, provincia TEXT, telefono TEXT, movil TEXT,email TEXT,contacto TEXT, iban TEXT, notas BLOB, aviso BLOB,fec_aviso DATE,esproveedor INTEGER)");
			db.execSQL("create table PagosDoc (id_doc integer,id_doc_lib integer,id_clase_doc integer,id_ent_ori integer,id_ent_des integer,id_ent_age integer,fecha date,fecha_doc date,importe real,importe_liberado real,numero_doc text,nota text,iban text,modi timestamp)");
	        // ConfigExt gets exactly one row, with pdfsinsombra set to 0; the upgrade step from
	        // version 22 creates and seeds it the same way.
	        db.execSQL("create table ConfigExt (pdfsinsombra integer)");
	        db.execSQL("insert into  ConfigExt (pdfsinsombra) values (0)");
	        // Secondary indexes on id columns that are not the table's primary key: Articulos is
	        // keyed by codigo, Clientes by codcli and Proveedores by id_entidad.
	        db.execSQL("create index indartid ON Articulos (id_articulo)");
	        db.execSQL("create index indcliid ON Clientes (idcliente)");
	        db.execSQL("create index indprocod ON Proveedores (codpro)");
	        db.execSQL("create index indlindocart ON LineasDoc (id_articulo)");
	        // Single-column tables with no key, so duplicate entries are accepted.
	        db.execSQL("create table Comentarios (comentario text)");
	        db.execSQL("create table Ingredientes (ingrediente text)");
		} catch (Exception ex) { 
			// The dialog is final because the anonymous click listener below captures it to
			// dismiss itself.
			final Dialogo dlg=new Dialogo(contex);
			dlg.setTitulo("Error create B.D.");
			dlg.setMensaje(ex.getMessage());
			// The only button closes the dialog and does nothing else.
			dlg.setPositivo("OK",new View.OnClickListener() {
	    		@Override
				public void onClick(View arg0) {dlg.dismiss();	}
			});
			// The exception is not rethrown, so the framework sees onCreate return normally.
			dlg.show();
		}
	}

	/**
	 * Called with the version stored in the file (last) and the helper's version (nueva_version).
	 * Each block checks for one exact current version and a target above it, applies its step,
	 * then moves version forward, so blocks run in source order. For example, last=20 and
	 * nueva_version=23 runs the blocks for 20, 21 and 22 and ends at 23; the block for 23 is then
	 * skipped because 23 > 23 is false.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int last, int nueva_version) {
		// Local cursor through the steps; the framework records nueva_version itself once this
		// method returns without throwing.
		int version;
		try{
			version=last;
			// This first block tests < 11 rather than ==, so any stored version below 11 takes
			// this step and continues from 11.
			if (version<11 && nueva_version>version) {db.execSQL("alter table Config add modi TIMESTAMP");version=11;}
			if (version==11 && nueva_version>version) {db.execSQL("alter table Config add imac TEXT");version=12;}
			// Created without fecha; the step from version 32 adds that column, so the table ends
			// up matching the one onCreate builds.
			if (version==12 && nueva_version>version) {db.execSQL("create table Ultimopvp (id_entidad integer,id_articulo integer,bruto real,dto_euro real,dto1 real, dto2 real,neto real)");
			                                                                          version=13;}
			if (version==13 && nueva_version>version) {
				// One step combines a new table with two new Articulos columns, so all three
				// statements move the counter once, from 13 to 14.
				db.execSQL("CREATE TABLE Proveedores (id_entidad INTEGER not null primary key, codpro INTEGER,nombre TEXT, nombre_comer TEXT,cif TEXT,domicilio TEXT, poblacion TEXT, cp TEXT, provincia TEXT, telefono TEXT, movil TEXT,email TEXT,contacto TEXT, iban TEXT, notas BLOB, aviso BLOB,fec_aviso DATE,esproveedor INTEGER)");
				db.execSQL("alter table Articulos add costodto1 REAL");
				db.execSQL("alter table Articulos add costodto2 REAL");
			    version=14;
			    }
			// Moves straight from 14 to 16; the next block expects exactly 16.
			if (version==14 && nueva_version>version) {db.execSQL("alter table Config add auxblob BLOB");version=16;}
			if (version==16 && nueva_version>version) {db.execSQL("alter table Articulos add fotomodi INTEGER");version=17;}
			if (version==17 && nueva_version>version) {db.execSQL("create table PagosDoc (id_doc integer,id_doc_lib integer,id_clase_doc integer,id_ent_ori integer,id_ent_des integer,id_ent_age integer,fecha date,fecha_doc date,importe real,importe_liberado real,numero_doc text,nota text,iban text,modi timestamp)");version=18;}
			if (version==18 && nueva_version>version) {db.execSQL("alter table Config add ventasivainc INTEGER");db.execSQL("alter table Documentos add iva_incluido INTEGER");version=19;}
			// In SQLite, ALTER TABLE ADD leaves the new column NULL in existing rows, so the
			// UPDATE gives existing Config rows a starting value, here 0.
			if (version==19 && nueva_version>version) {db.execSQL("alter table Config add mesas INTEGER");db.execSQL("update Config set mesas = 0");version=20;}
			// Existing rows start with filtrogruart = -1 rather than NULL.
			if (version==20 && nueva_version>version) {db.execSQL("alter table Config add filtrogruart INTEGER");db.execSQL("update Config set filtrogruart = -1");version=21;}
			if (version==21 && nueva_version>version) {db.execSQL("alter table Config add tapaextra REAL");db.execSQL("update Config set tapaextra = 0");version=22;}
			if (version==22 && nueva_version>version) {db.execSQL("create table ConfigExt (pdfsinsombra integer)");db.execSQL("insert into  ConfigExt (pdfsinsombra) values (0)");version=23;}
			// Besides the new orientacion column, this also overwrites fotoart in every existing
			// Config row.
			if (version==23 && nueva_version>version) {db.execSQL("alter table Config add orientacion INTEGER");db.execSQL("update Config set orientacion = 0, fotoart=2400000");version=24;}
			if (version==24 && nueva_version>version) {db.execSQL("create table Comentarios (comentario text)");version=25;}
			if (version==25 && nueva_version>version) {db.execSQL("alter table Config add impresora TEXT");version=26;}
			if (version==26 && nueva_version>version) {db.execSQL("alter table Config add emulacion INTEGER");version=27;}
			// Adds sixteen cue* columns in one step; they are added in the same order as in the
			// onCreate definition.
			if (version==27 && nueva_version>version) {   db.execSQL("alter table Config add cuefuente INTEGER");
				                                          db.execSQL("alter table Config add cuesize INTEGER");
                                                          db.execSQL("alter table Config add cuenegro INTEGER");
                                                          db.execSQL("alter table Config add cuenumcol INTEGER");
                                                          db.execSQL("alter table Config add cueudesnumlin integer");
                                                          db.execSQL("alter table Config add cuedatosext integer");
                                                          db.execSQL("alter table Config add cueudescol integer");
                                                          db.execSQL("alter table Config add cueudesdec integer");
                                                          db.execSQL("alter table Config add cuebrutocol integer");
                                                          db.execSQL("alter table Config add cuebrutodec integer");
                                                          db.execSQL("alter table Config add cuedtocol integer");
                                                          db.execSQL("alter table Config add cuedtodec integer");
                                                          db.execSQL("alter table Config add cuenetocol integer");
                                                          db.execSQL("alter table Config add cuenetodec integer");
                                                          db.execSQL("alter table Config add cueimpcol integer");
                                                          db.execSQL("alter table Config add cueiva integer");
                version=28;}
			// Existing rows get NULL in both new columns, since no UPDATE follows.
			if (version==28 && nueva_version>version) {   db.execSQL("alter table Config add ticnumcol integer");
				                                          db.execSQL("alter table Config add juegoascii integer");
				                                          version=29;}
			// Adds riesgo and deuda, which the onCreate definition of Clientes places last.
			if (version==29 && nueva_version>version) {   db.execSQL("alter table Clientes add riesgo REAL");
				                                          db.execSQL("alter table Clientes add deuda REAL");
				                                          version=30;}
			// Moves from 30 straight to 32; the next block expects exactly 32.
			if (version==30 && nueva_version>version) {   db.execSQL("create table Ingredientes (ingrediente text)");
			                                              version=32;}
		    // Brings Ultimopvp, created earlier without fecha, in line with the onCreate
		    // definition.
		    if (version==32 && nueva_version>version) {   db.execSQL("alter table Ultimopvp add fecha date");
															version=33;}
			// Adds the logo blob and the imp* flags, which close the Config column list in
			// onCreate.
			if (version==33 && nueva_version>version) {   db.execSQL("alter table Config add logotic BLOB");
				                                          db.execSQL("alter table Config add impNomComer integer");
				                                          db.execSQL("alter table Config add impRaz integer");
				                                          db.execSQL("alter table Config add impCid integer");
				                                          db.execSQL("alter table Config add impDom integer");
				                                          db.execSQL("alter table Config add impPob integer");
				                                          db.execSQL("alter table Config add impPro integer");
				                                          db.execSQL("alter table Config add impTlf integer");
				                                          db.execSQL("alter table Config add impEma integer");
				                                          version=34;}
		    // No schema change; this step only moves the counter so the rebuild block below can
		    // run.
		    if (version==34 && nueva_version>version) {   version=35;}
			// Rebuilds Config as a copy: a new table with exactly the onCreate column list and
			// order, filled from the old table, which is then dropped and replaced. Columns added
			// one by one through ALTER steps can sit in a different order than in onCreate; after
			// this step both paths share one layout.
			if (version==35 && nueva_version>version) {   db.execSQL("CREATE TABLE Config1 (empleado INTEGER, pass TEXT, privilegios TEXT,idemp INTEGER,idempre INTEGER,empresa TEXT, nombre_comercial TEXT,cif TEXT,domicilio TEXT,poblacion TEXT,cod_postal TEXT,provincia  TEXT, telefono TEXT,email TEXT,servicioweb TEXT,servicioweb2 TEXT,webactiva INTEGER,online INTEGER,filtrogrupo INTEGER,descuento REAL,tarifa INTEGER,redondeo INTEGER,cifra_redondeo REAL,tipo_redondeo INTEGER,sobre_redondeo INTEGER,decartiva INTEGER,decart INTEGER,deccant INTEGER,decpor INTEGER,fotoart INTEGER,orientacion INTEGER,ver_ofertas_como_dto integer,ver_cond_esp_como_dto integer,ver_tarifa_como_dto integer,iva_art real,modi TIMESTAMP,imac TEXT,auxblob BLOB,ventasivainc INTEGER,mesas INTEGER,filtrogruart INTEGER,tapaextra REAL,impresora TEXT,emulacion INTEGER,cuefuente INTEGER,cuesize INTEGER,cuenegro INTEGER,cuenumcol INTEGER,cueudesnumlin integer,cuedatosext integer, cueudescol integer,cueudesdec integer,cuebrutocol integer,cuebrutodec integer,cuedtocol integer,cuedtodec integer,cuenetocol integer,cuenetodec integer,cueimpcol integer,cueiva integer,ticnumcol integer,juegoascii integer,logotic BLOB,impNomComer integer,impRaz integer,impCid integer,impDom integer,impPob integer,impPro integer,impTlf integer,impEma integer)");
				                                              // The two column lists must stay paired name for
				                                              // name; a column missing from the old Config makes
				                                              // the SELECT fail, and the exception aborts the
				                                              // upgrade. SQLite table names are case-insensitive,
				                                              // so the lowercase config here reads the Config
				                                              // table.
				                                              db.execSQL("insert into Config1 (empleado, pass, privilegios, idemp,idempre,empresa, nombre_comercial,cif,domicilio,poblacion,cod_postal,provincia,telefono,email,servicioweb,servicioweb2,webactiva,online,filtrogrupo,descuento,tarifa,redondeo,cifra_redondeo,tipo_redondeo,sobre_redondeo,decartiva,decart,deccant,decpor,fotoart,orientacion,ver_ofertas_como_dto,ver_cond_esp_como_dto,ver_tarifa_como_dto,iva_art,modi,imac ,auxblob ,ventasivainc ,mesas,filtrogruart,tapaextra,impresora,emulacion,cuefuente,cuesize,cuenegro,cuenumcol,cueudesnumlin,cuedatosext, cueudescol,cueudesdec,cuebrutocol,cuebrutodec,cuedtocol,cuedtodec,cuenetocol,cuenetodec,cueimpcol,cueiva,ticnumcol,juegoascii,logotic,impNomComer,impRaz,impCid,impDom,impPob,impPro,impTlf,impEma) select empleado, pass, privilegios, idemp,idempre,empresa, nombre_comercial,cif,domicilio,poblacion,cod_postal,provincia,telefono,email,servicioweb,servicioweb2,webactiva,online,filtrogrupo,descuento,tarifa,redondeo,cifra_redondeo,tipo_redondeo,sobre_redondeo,decartiva,decart,deccant,decpor,fotoart,orientacion,ver_ofertas_como_dto,ver_cond_esp_como_dto,ver_tarifa_como_dto,iva_art,modi,imac ,auxblob ,ventasivainc ,mesas,filtrogruart,tapaextra,impresora,emulacion,cuefuente,cuesize,cuenegro,cuenumcol,cueudesnumlin,cuedatosext, cueudescol,cueudesdec,cuebrutocol,cuebrutodec,cuedtocol,cuedtodec,cuenetocol,cuenetodec,cueimpcol,cueiva,ticnumcol,juegoascii,logotic,impNomComer,impRaz,impCid,impDom,impPob,impPro,impTlf,impEma from config");
				                                              // The old table must be dropped before the rename,
				                                              // because the name Config has to be free for Config1
				                                              // to take it.
				                                              db.execSQL("drop table Config");
                                                              db.execSQL("alter table Config1 rename to Config");
                                                              version=36;}
			// Adds the last Documentos column from the onCreate definition.
			if (version==36 && nueva_version>version) {   db.execSQL("alter table Documentos add stopacocina integer");}
			
		} catch (Exception ex) { 
			// Same reporting as in onCreate, but here the exception is then rethrown.
			final Dialogo dlg=new Dialogo(contex);
			dlg.setTitulo("Error upgrade B.D.");
			dlg.setMensaje(ex.getMessage());
			// The only button, labelled "Si", closes the dialog and does nothing else.
			dlg.setPositivo("Si",new View.OnClickListener() {
	    		@Override
				public void onClick(View v) { dlg.dismiss(); }
			});
			dlg.show();
			// Rethrowing keeps the framework from marking its transaction successful, so the steps
			// applied in this call are rolled back and the stored version stays at last.
			throw new RuntimeException(ex);
		}
	}

}
