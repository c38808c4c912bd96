/*
 * Keeps one commercial document (a sales or purchase document, an advance, or a table order) in
 * memory with its header, its lines as Linea objects and its per-VAT-rate totals, and loads it
 * from or writes it to the local SQLite database. Work starts with Nuevo, which prepares an empty
 * document, or with IrADoc, which loads a stored one. After that, NuevaLinea, BorrarLinea and the
 * Linea setters change the lines, and CalcularTotales fills the totals through SumarABases.
 * Guardar then checks the numbering, writes the header, removes deleted lines, writes changed
 * lines and moves the counter forward. Every method opens its own connection through app.BaseDatos
 * and closes it, and most of them share the db field. New documents, lines and varieties get
 * negative ids below the current minimum.
 */
package com.dorlavik.gesmovil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Header values such as serie, numero and the tax flags are public fields that are read and
 * written directly. The origin and destination ids go through setIdori and setIddes so that their
 * codes, names and customer terms are loaded together with the id.
 */
public class Documento {
    //el documento sobre el que se trabaja en la pantalla
    public int iddoc;
    public String serie=null;
    public String numdoc=null;
    /**
     * Null means Guardar must pick a number before saving. Numbers picked in free mode are
     * negative and count downward.
     */
    public Integer numero=null;
    public String clasedocNombre;
    public String clasedocSubClase;
    /**
     * CalcularTotales rebuilds it on every call. In solo-importe mode it is the sum of line
     * amounts; with VAT included it equals totBase; otherwise it is base plus VAT plus surcharge
     * minus IRPF.
     */
    public double Importe=0.0;
    /**
     * Nullable; IrADoc loads it from importe_liberado and Guardar writes it back unchanged.
     */
    public Double  Importe_lib=null;
    public String nota=null;
    /**
     * Loaded from the client by setIddes. When it is 1, setId_articulo gives new product lines a
     * VAT rate of 0.
     */
    public int  exento_iva=0;
    /**
     * Only the value 1 adds surcharge totals in CalcularTotales.
     */
    public int  recargo=0;
    /**
     * Subtracted from the base before the IRPF percentage is applied.
     */
    public double  base_exenta=0.0;
    public double  irpf=0.0;
    /**
     * A percentage that SumarABases applies to every deductible line. For example, descuento 10
     * turns a line importe of 50 into 45 before it is added to its base.
     */
    public double  descuento=0.0;
    /**
     * Stays -1 until setIddes reads the client's tarifa; setId_articulo passes it to app.Pvp for
     * sales prices.
     */
    public int tarifacli=-1;
    /**
     * A line's position in this list becomes its orden_en_doc when Guardar writes it.
     */
    public ArrayList<Linea> lineas=new ArrayList<>();
    /**
     * Ids collected by BorrarLinea. Guardar deletes them from lineasdoc and then empties the list,
     * so a second save does not repeat the deletes.
     */
    public ArrayList<Integer> lineas_del=new ArrayList<>();;
    /**
     * NuevaLinea sets the selected line and BorrarLinea clears it. After Guardar it points at the
     * last line of the list.
     */
    public Linea LineaActual;
    /**
     * -1 makes Guardar store app.getIdemp() as the agent.
     */
    public int idagente=-1;
    /**
     * Nuevo and IrADoc set it, and the dame* getters use it to choose between the with-VAT and
     * net-of-VAT totals.
     */
    public int ivainc=0;//1=importe con iva incluido o sino 0 en caso contrario

    //Linea de documento
    class Linea {
        Documento doc;
        /**
         * Private, so it can only change through setId_articulo, which loads the product data
         * together with the id.
         */
        private Integer id_articulo=null;
        private Integer id_variedad=null;
        /**
         * Only 0 is looked up in Articulos. Lines with 1 are left out of the VAT totals. The
         * constructor gives 2 and 3 explicit zero amounts.
         */
        int tipo_item=0;
        String descripcion=null;
        double bruto=0.0;
        double dto_euro=0.0;
        double dto1=0.0;
        double dto2=0.0;
        double neto=0.0;
        /**
         * Defaults to 1. setId_articulo resets it to 0 for some unit types.
         */
        Double cantidad=1.0;
        Double ncantidad=null;
        Double cantidad_liberado=null;
        /**
         * Null for new lines of types other than 2 and 3 until setId_articulo or the caller sets
         * it. CalcularTotales adds it to the totals.
         */
        Double importe=null;
        Double iva=null;
        Integer id_doc_libera=null;
        Integer id_lineadoc_libera=null;
        Integer imprimible=1;
        /**
         * Only lines with 1 are summed into the VAT bases by SumarABases.
         */
        Integer deducible=1;
        Integer tipo_unidad=0;
        Integer num_piezas=null;
        Double largo=null;
        Double ancho=null;
        Double grueso=null;
        Double minimo=null;
        Integer multiplo_l=null;
        Integer multiplo_a=null;
        Double costo=null;
        Double comision=null;
        int tipoArti=0;
        /**
         * Negative for lines made by NuevaLinea. IrADoc replaces it with the stored id.
         */
        int id_lineasdoc;
        int id_documento;
        /**
         * Guardar writes only lines with this flag set. NuevaLinea always sets it, so both new
         * lines and lines loaded by IrADoc start out true.
         */
        boolean modi=false;
        public boolean tapaextra =false;
        String codigo=null;
        private String variedad=null;
        /**
         * id_documento copies doc.iddoc at the moment of creation, so a line keeps the id the
         * document had when the line was made. Types other than 2 and 3 keep the field defaults.
         */
        public Linea( Integer id, Integer tipo, Documento idoc){
            doc=idoc;
            id_lineasdoc=id;
            id_documento=doc.iddoc;
            tipo_item=tipo;
            switch (tipo_item) {
                case 2:
                    cantidad=0.0;
                    bruto=0.0;
                    neto=0.0;
                    dto_euro=0.0;
                    dto1=0.0;
                    dto2=0.0;
                    importe=0.0;
                    iva=0.0;
                    break;
                case 3:
                    cantidad=1.0;
                    bruto=0.0;
                    neto=0.0;
                    dto_euro=0.0;
                    dto1=0.0;
                    dto2=0.0;
                    importe=0.0;
                    // A type 3 line gets no VAT rate when the document only tracks amounts or
                    // belongs to a company other than app.getIdempre(); otherwise it takes
                    // app.getIva_art().
                    if (doc.getSoloImporte()||doc.getEmpresa()!=app.getIdempre()) {
                        iva = 0.0;
                    }else {
                        iva = app.getIva_art();
                    }
                    break;
            }
        }
        //establece el articulo y saca costo y lo necesario
        public void setId_articulo(Integer id_articulo2) {
            try {
                if (id_articulo2==null){
                    id_articulo=null;
                    tipo_unidad=null;
                    tipoArti =-1;
                    setId_variedad(null);
                }else {
                    // For any other line type, id_articulo stays as it was.
                    if (tipo_item == 0) {//solo los articulos con tipo_item=0 seran buscados en la bd
                        db = app.BaseDatos(vContext);
                        Cursor c = db.rawQuery("select codigo,descripcion,iva,tipo,tipo_unidad ,largo,ancho,grueso,multiplo_l,multiplo_a,minimo ,costobruto,costodto1,costodto2,costo from Articulos where id_articulo=" + id_articulo2.toString(), null);
                        if (c.moveToFirst()) {
                            id_articulo = id_articulo2;
                            codigo = c.getString(0);
                            descripcion = c.getString(1);
                            // exento_iva here is the enclosing document's flag that setIddes
                            // loaded from the client.
                            if (exento_iva == 1) {
                                iva = 0.0;
                            } else {
                                iva = c.getDouble(2);
                            }
                            tipoArti = c.getInt(3);
                            tipo_unidad = c.getInt(4);
                            // Checks the column type so that SQL NULL stays a Java null instead of
                            // being read as 0.
                            if (c.getType(5) == Cursor.FIELD_TYPE_NULL) {
                                largo = null;
                            } else {
                                largo = c.getDouble(5);
                            }
                            if (c.getType(6) == Cursor.FIELD_TYPE_NULL) {
                                ancho = null;
                            } else {
                                ancho = c.getDouble(6);
                            }
                            if (c.getType(7) == Cursor.FIELD_TYPE_NULL) {
                                grueso = null;
                            } else {
                                grueso = c.getDouble(7);
                            }
                            if (c.getType(8) == Cursor.FIELD_TYPE_NULL) {
                                multiplo_l = null;
                            } else {
                                multiplo_l = c.getInt(8);
                            }
                            if (c.getType(9) == Cursor.FIELD_TYPE_NULL) {
                                multiplo_a = null;
                            } else {
                                multiplo_a = c.getInt(9);
                            }
                            if (c.getType(10) == Cursor.FIELD_TYPE_NULL) {
                                minimo = null;
                            } else {
                                minimo = c.getDouble(10);
                            }
                            // Units other than 0, 8 and 11 start with quantity 0. For example,
                            // tipo_unidad 8 keeps the current cantidad, which is 1.0 on a new
                            // line.
                            if (tipo_unidad!=0&&tipo_unidad!=8&&tipo_unidad!=11){
                                cantidad=0.0;
                            }
                            // Purchase-side classes (6 and above, except 69) price the line from
                            // the product's cost columns. Other classes ask app.Pvp for a selling
                            // price.
                            if (doc.clasedoc>=6&&doc.clasedoc != 69) {
                                bruto = c.getDouble(11);
                                neto = c.getDouble(14);
                                dto_euro=0.0;
                                dto1 = c.getDouble(12);
                                dto2 = c.getDouble(13);
                            }else{
                                // pvp is filled in by app.Pvp using the client tariff, the
                                // document date, the quantity and the destination.
                                MiAplicacion.SaPvp pvp = new MiAplicacion.SaPvp();
                                app.Pvp(vContext,doc.tarifacli,fecha.getTime(),id_articulo,null,cantidad,doc.iddes, pvp);
                                // With VAT included, the net prices from app.Pvp are grossed up by
                                // the line's rate. For example, pvp.bruto 10 at iva 21 gives 10 ×
                                // 1.21 = 12.1 before app.Redon with getDecartiva decimals.
                                if (doc.ivainc==1){
                                    bruto = app.Redon(pvp.bruto*(iva/100+1.0),app.getDecartiva());
                                    neto = app.Redon(pvp.neto*(iva/100+1.0),app.getDecartiva());
                                    dto_euro=pvp.dtoe;
                                    dto1=app.Redon(pvp.dto1,app.getDecpor());
                                    dto2=app.Redon(pvp.dto2,app.getDecpor());
                                }else {
                                    bruto = app.Redon(pvp.bruto,app.getDecart(false));
                                    neto = app.Redon(pvp.neto,app.getDecart(false));
                                    dto_euro=pvp.dtoe;
                                    dto1=app.Redon(pvp.dto1,app.getDecpor());
                                    dto2=app.Redon(pvp.dto2,app.getDecpor());
                                }
                            }
                            // For units that reset cantidad to 0 this gives importe 0 until the
                            // quantity is set.
                            importe = cantidad * neto;
                        }
                        // Closed right after the lookup because the shared db field is reassigned
                        // by other methods.
                        db.close();
                    }
                }
            } catch (Exception ex) {
                app.Mensaje(vContext, "Error en setId_articulo", ex.getMessage());
            }
        }

        public Integer getId_articulo() {
            return(id_articulo);
        }

        /**
         * The variety is only set if the row exists; otherwise the previous id and name stay.
         */
        public void setId_variedad(Integer id_variedad2) {
            if (id_variedad2==null) {
                id_variedad = null;
                variedad=null;
            }else{
                db = app.BaseDatos(vContext);
                Cursor c = db.rawQuery("select variedad from variedades where id_variedad=" + id_variedad2.toString(), null);
                if (c.moveToFirst()) {
                    id_variedad = id_variedad2;
                    variedad=c.getString(0);
                }
                db.close();
            }
        }

        public Integer getId_variedad() {
            return(id_variedad);
        }

        /**
         * n records how far the method got, and the error message reports it. An empty string
         * clears the variety. An article must already be set, because its id is used as a query
         * parameter.
         */
        public void setVariedad(String vari) {
            String n="1";
            try{
                if(vari.isEmpty()){
                    n="2";
                    variedad=null;
                    n="3";
                    id_variedad=null;
                }else{
                    n="4";
                    db = app.BaseDatos(vContext);
                    n="5";
                    Cursor c;
                    n="6";
                    String[] parametros=new String[2];
                    n="7";
                    parametros[0]=getId_articulo().toString();
                    n="8";
                    parametros[1]=vari.toString();
                    n="9";
                    // Looks the variety up by both the article and the name, so the same name
                    // under another article does not match.
                    c = db.rawQuery("select id_variedad from variedades where id_Articulo=? and variedad=?", parametros);
                    n="10";
                    if (c.moveToFirst()) {
                        n="11";
                        id_variedad = c.getInt(0);
                        n="12";
                        variedad=vari;
                        n="13";
                    } else {
                        //no existe: se crea con un id negativo nuevo
                        Cursor c2 = db.rawQuery("select min(id_variedad) from variedades",null);
                        c2.moveToFirst();
                        int idNew=c2.getInt(0);
                        if (idNew<=0){
                            idNew-=1;
                        }else{
                            idNew=-1;
                        }
                        Object[] parametros3 = new Object[]{idNew,getId_articulo(),vari};
                        db.execSQL("INSERT INTO  Variedades (id_variedad,id_articulo,variedad) VALUES (?,?,?)",parametros3);
                        id_variedad = idNew;
                        variedad=vari;
                        n="10";
                    }
                    n="14";
                    db.close();
                }
            }catch (Exception ex){
                app.Mensaje(vContext,"error setvariedad("+n+")",ex.getMessage());
            }
        }

        public String getVariedad() {
            return (variedad);
        }
    }
    //el documento
    private Context vContext;
    /**
     * The last id given to a new line. Nuevo resets it to -1 and NuevaLinea lowers it.
     */
    private int miniddoclin;
    /**
     * Its year picks the counter and the numbering scope. It is written to the database as
     * yyyy-MM-dd through dtdb.
     */
    public Calendar fecha;
    /**
     * Class code that setClasedoc maps to a name. Below 6 is treated as sales across the class;
     * most methods also treat 56 and 69 on their own.
     */
    private int clasedoc;
    private int coddes;
    private int codori;
    private int idori;
    private int iddes;
    private MiAplicacion app;
    /**
     * Shared by most methods, and each one opens and closes it. Nested calls such as
     * CalcularTotales → SumarABases assign it too. For that reason IrADoc keeps its own local db2
     * while it calls setters that reopen db.
     */
    private SQLiteDatabase db;
    private SimpleDateFormat dtdb = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Only setClasedoc(56) sets it, and nothing in this class sets it back to false.
     */
    private boolean soloimporte = false;
    /**
     * Four VAT slots. iva[i] holds a rate, base[i] the sum of the lines at that rate, and rec[i]
     * the surcharge rate read from Iva_recargo. A slot where both iva and base are 0 is free.
     */
    public double[] base = {0.0, 0.0, 0.0, 0.0};
    /**
     * Filled only when ivainc is 1: each base with its VAT taken back out.
     */
    public double[] basenoiva = {0.0, 0.0, 0.0, 0.0};
    public double[] basen = {0.0, 0.0, 0.0, 0.0};
    public double[] iva = {0.0, 0.0, 0.0, 0.0};
    public double[] ivan = {0.0, 0.0, 0.0, 0.0};
    public double[] rec = {0.0, 0.0, 0.0, 0.0};
    public double[] recn = {0.0, 0.0, 0.0, 0.0};
    public double totBruto = 0.0;
    public double totBase = 0.0;
    public double totRecargo = 0.0;
    public double totIrpf = 0.0;
    public double totIva;
    public double totBrutonoiva=0.0;
    public double totBasenoiva=0.0;
    public double totRecargonoiva=0.0;
    public double totIrpfnoiva=0.0;
    public double totIvanoiva;
    /**
     * IrADoc sets it from whether the stored modi column is non-null.
     */
    public boolean modi=false;
    private String nomdes=null;
    private String nomori=null;
    private int empresa=0;
    /**
     * Explains why Nuevo returned false: either a counter or the default warehouse is missing.
     */
    public String motivo;
    /**
     * Devuelve la base imponible del iva para el tipo enviado en "num"
     * @param num
     */
    public Double dameBase(int num){
        // num must be 0 to 3. The net-of-VAT slots are only filled by a CalcularTotales that ran
        // while ivainc was 1.
        if (ivainc==1){
            return(basenoiva[num]);
        }else{
            return(base[num]);
        }
    }
    /**
     * Devuelve el total de la base imponible para todos los ivas
     */
    public Double dameTotBase(){
        // totBasenoiva is the sum of the four basenoiva slots.
        if (ivainc==1){
            return(totBasenoiva);
        }else{
            return(totBase);
        }
    }
    /**
     * Devuelve el total bruto de base imponible para todos los ivas
     */
    public Double dameTotBruto(){
        if (ivainc==1){
            return(totBrutonoiva);
        }else{
            return(totBruto);
        }
    }
    /**
     * Devuelve el total del IRPF
     */
    public Double dameTotIrpf(){
        if(ivainc==1){
            return(totIrpfnoiva);
        }else{
            return(totIrpf);
        }
    }
    /**
     * Devuelve el total imponible del iva
     */
    public Double dameTotIva(){
        if (ivainc==1){
            return(totIvanoiva);
        }else{
            return(totIva);
        }
    }
    /**
     * Devuelve el total del recargo
     */
    public Double dameTotRecargo(){
        if (ivainc==1){
            return(totRecargonoiva);
        }else{
            return(totRecargo);
        }
    }
    public int getClasedoc() {
        return clasedoc;
    }
    public int getEmpresa() {return empresa;}
    /**
     * Changes only the field; no lookups or totals are redone.
     */
    public void setEmpresa(int idemp) {
        if (empresa!=idemp){
            empresa=idemp;
        }
    }
    /**
     * establece claredoc y todo lo relacionado con esto
     * @param idclase
     */
    public void setClasedoc(int idclase) {
        // Codes not listed here, such as 5, 40 or 45, keep the previous names. soloimporte is only
        // ever switched on here.
        clasedoc = idclase;
        if (clasedoc==1){
            this.clasedocNombre="Presupuesto";
            this.clasedocSubClase="ventas";
        }else if (clasedoc==2){
            this.clasedocNombre="Pedido";
            this.clasedocSubClase="ventas";
        }else if (clasedoc==3){
            this.clasedocNombre="Albarán";
            this.clasedocSubClase="ventas";
        }else if (clasedoc==4){
            this.clasedocNombre="Factura";
            this.clasedocSubClase="ventas";
        }else if (clasedoc==6){
            this.clasedocNombre="Pedido";
            this.clasedocSubClase="compras";
        }else if (clasedoc==7){
            this.clasedocNombre="Albarán";
            this.clasedocSubClase="compras";
        }else if (clasedoc==8){
            this.clasedocNombre="Factura";
            this.clasedocSubClase="compras";
        }else if (clasedoc==33){
            this.clasedocNombre="Factura";
            this.clasedocSubClase="gastos";
        }else if (clasedoc==34){
            this.clasedocNombre="Factura";
            this.clasedocSubClase="inversión";
        }else if (clasedoc==56){
            this.clasedocNombre="Anticipo";
            this.clasedocSubClase="Anticipo";
            soloimporte=true;
        }else if (clasedoc==69){
            this.clasedocNombre="Mesa";
            this.clasedocSubClase="ventas";
        }
    }
    public int getIdori() {
        return idori;
    }
    public int getCodori() {return codori;}
    public int getIddes() {
        return iddes;
    }
    public int getCoddes() {return coddes;}
    public String getNomori() {return nomori;}
    public String getNomdes() {return nomdes;}
    public boolean getSoloImporte(){return soloimporte;}
    public void setIddes(Integer id_des) {
        try{
            iddes=id_des;
            // Sales, advances and table orders send to a client. The client's surcharge,
            // exemption, IRPF and tariff are loaded and the totals redone, because CalcularTotales
            // depends on recargo and irpf. setClasedoc must run first, since the branch depends on
            // clasedoc.
            if (clasedoc<6||clasedoc==56||clasedoc==69) {//ventas
                db = app.BaseDatos(vContext);
                String[] parametros = {Integer.toString(iddes)};
                Cursor c = db.rawQuery("select recargo,exento_iva,irpf,tarifa,codcli,nombre from clientes where idcliente=?", parametros);
                // If the row is missing, moveToFirst returns false and the next getInt throws. The
                // catch reports it with the id.
                c.moveToFirst();
                coddes = c.getInt(4);
                nomdes = c.getString(5);
                recargo = c.getInt(0);
                exento_iva = c.getInt(1);
                irpf = c.getDouble(2);
                tarifacli = c.getInt(3);
                CalcularTotales();
                db.close();
            } else{//compras
                // In purchases the destination is an entidad row: only its code and name are
                // loaded, and the totals are not recalculated.
                db = app.BaseDatos(vContext);
                String[] parametros = {Integer.toString(iddes)};
                Cursor c = db.rawQuery("select codigo,nombre from entidades where id_entidad=?", parametros);
                c.moveToFirst();
                coddes = c.getInt(0);
                nomdes = c.getString(1);
                db.close();
            }
        }catch (Exception ex){
            app.Mensaje(vContext, "Error setiddes("+id_des.toString()+")", ex.getMessage());
        }
    }
    public void setIdori(int id_ori) {
        try{
                idori = id_ori;
            // Sales and class 69 take their origin from entidades. 40 and 56 use the company
            // itself with code 1. The remaining classes look up a provider and redo the totals.
            if (clasedoc<6||clasedoc==69) {//ventas
                db = app.BaseDatos(vContext);
                String[] parametros = {Integer.toString(idori)};
                Cursor c = db.rawQuery("select codigo,nombre from entidades where id_entidad=?", parametros);
                c.moveToFirst();
                codori = c.getInt(0);
                nomori = c.getString(1);
                db.close();
            }else if(clasedoc==40||clasedoc==56) {//el origen es la propia empresa
                codori=1;
                nomori = app.getEmpresa();
            } else{//compras
                db = app.BaseDatos(vContext);
                String[] parametros = {Integer.toString(idori)};
                Cursor c = db.rawQuery("select codpro,nombre from proveedores where id_entidad=?", parametros);
                c.moveToFirst();
                codori = c.getInt(0);
                nomori = c.getString(1);
                CalcularTotales();
                db.close();
            }
        }catch (Exception ex){
            app.Mensaje(vContext, "Error setidori", ex.getMessage());
        }
    }
    /**
     * Removes only the first line with that id and queues the id for deletion on save. No match
     * changes nothing, and the totals are not recalculated.
     */
    public void BorrarLinea(int idlinea){
        boolean sal=false;
        int i=0;
        while(i<lineas.size() && !sal){
            if (idlinea==lineas.get(i).id_lineasdoc){
                lineas_del.add(idlinea);
                LineaActual=null;
                lineas.remove(i);
                sal=true;
            }
            i++;
        }
    }
    /**
     * Everything is zeroed first, so each call is a full recount from the current lines,
     * descuento, recargo and irpf. Callers must run it again after changing any of these.
     */
    public void CalcularTotales(){
        try{
            int i;
            //inicia todo a cero
            for(i=0;i<4;i++){
                base[i]=0.0;
                basenoiva[i]=0.0;
                basen[i]=0.0;
                rec[i]=0.0;
                recn[i]=0.0;
                iva[i]=0.0;
                ivan[i]=0.0;
            }
            totRecargo=0.0;
            totIva=0.0;
            totBruto=0.0;
            totBase=0.0;
            totIrpf=0.0;
            totRecargonoiva=0.0;
            totIvanoiva=0.0;
            totBrutonoiva=0.0;
            totBasenoiva=0.0;
            totIrpfnoiva=0.0;
            Importe=0.0;
            // In solo-importe mode only the line amounts are added up; every VAT, surcharge and
            // IRPF total stays 0.
            if (soloimporte){//solo importe
                for (i=0;i<lineas.size();i++) {
                    Linea l = lineas.get(i);
                    Importe+=l.importe;
                }
            }else{//documento completo con articulos
                //recorro todas las lineas y las voy sumando si son deducibles
                for (i = 0; i < lineas.size(); i++) {
                    Linea l = lineas.get(i);
                    // This is the else branch of soloimporte, so the getSoloImporte() test is
                    // false here and only tipo_item 1 lines are skipped.
                    if (l.tipo_item!=1||getSoloImporte()){
                        totBruto += l.bruto * l.cantidad;
                        if (ivainc==1){
                            // Gross amount with VAT taken out. For example, bruto 12.1, cantidad 2
                            // and iva 21 give 24.2 / 1.21 = 20.
                            totBrutonoiva += l.bruto * l.cantidad /(l.iva/100.0+1.0);
                        }

                        // SumarABases applies descuento and skips lines that are not deductible.
                        SumarABases(l.importe, l.iva, l.deducible);
                    }
                }
                //en este punto ya tengo la suma de la base por cada iva
                //calculo la base total, este dato no es obtenido desde la bd ya es calculado localmente
                for (i = 0; i < 4; i++) {
                    // Adds up both sets of four slots into one total base.
                    totBase = totBase + base[i] + basen[i];
                }
                if (ivainc==1){//con iva
                    totBrutonoiva=app.Redon(totBrutonoiva,2);
                    // With VAT included, each base holds amounts that contain VAT, so it is
                    // divided back out. For example, base[0] 121 at iva[0] 21 gives 121 / 1.21 =
                    // 100 before app.Redon.
                    basenoiva[0]=app.Redon(base[0]/(iva[0]/100+1),2);
                    basenoiva[1]=app.Redon(base[1]/(iva[1]/100+1),2);
                    basenoiva[2]=app.Redon(base[2]/(iva[2]/100+1),2);
                    basenoiva[3]=app.Redon(base[3]/(iva[3]/100+1),2);
                    totBasenoiva=basenoiva[0]+basenoiva[1]+basenoiva[2]+basenoiva[3];

                    //recorro los ivas y los recargos
                    for (i = 0; i < 4; i++) {
                        if (basenoiva[i] != 0 && iva[i] != 0) {
                            totIvanoiva += basenoiva[i] * (iva[i] / 100.0);
                        }
                        if (recargo == 1) {
                            if (basenoiva[i] != 0 && iva[i] != 0) {
                                // The surcharge uses the slot's rec rate against the net base, and
                                // only for slots with a non-zero VAT rate.
                                totRecargonoiva += basenoiva[i] * (rec[i] / 100.0);
                            }
                        }
                    }
                    totIvanoiva = app.Redon(totIvanoiva, 2);
                    totRecargonoiva = app.Redon(totRecargonoiva, 2);
                    //saco el% del irpf
                    if (irpf != 0) {
                        totIrpfnoiva = app.Redon((totBasenoiva - base_exenta) * (irpf / 100.0), 2);
                    }
                    // The lines already include VAT, so the document amount is the inclusive base
                    // with nothing added on top.
                    Importe = totBase;//el importe documento
                }else{//sin iva
                    //recorro los ivas y los recargos
                    for (i = 0; i < 4; i++) {
                        if (base[i] != 0 && iva[i] != 0) {
                            // Each slot's VAT goes through app.Redon separately before it is
                            // summed. For example, 100 at 21% gives 21 and 50 at 10% gives 5, so
                            // totIva is 26.
                            totIva += app.Redon(base[i] * (iva[i] / 100.0), 2);
                        }
                        if (basen[i] != 0 && ivan[i] != 0) {
                            totIva += app.Redon(basen[i] * (ivan[i] / 100.0), 2);
                        }
                        if (recargo == 1) {
                            if (base[i] != 0 && iva[i] != 0) {
                                totRecargo += app.Redon(base[i] * (rec[i] / 100.0), 2);
                            }
                            if (basen[i] != 0 && ivan[i] != 0) {
                                totRecargo += app.Redon(basen[i] * (recn[i] / 100.0), 2);
                            }
                        }
                    }
                    totIva = app.Redon(totIva, 2);
                    totRecargo = app.Redon(totRecargo, 2);
                    //saco el% del irpf
                    if (irpf != 0) {
                        // For example, totBase 1000, base_exenta 200 and irpf 15 give (1000 − 200)
                        // × 0.15 = 120, which is subtracted from Importe.
                        totIrpf = app.Redon((totBase - base_exenta) * (irpf / 100.0), 2);
                    }
                    Importe = totBase + totIva + totRecargo - totIrpf;//el importe documento
                }
            }
        }catch (Exception ex){
            app.Mensaje(vContext,"Error en CalcularTotales",ex.getMessage());
        }
    }
    /**
     * Guarda el documento y sus líneas en la base de datos.
     * @return true si todo ha sido correcto
     */
    public boolean Guardar(int stopacocina) {
        boolean guardado = false;
        boolean grabar = true;
        try{
            db = app.BaseDatos(vContext);
            // One timestamp is written as modi on the header and on every written line, so all of
            // them carry the same save time.
            long t= System.currentTimeMillis();
            Timestamp ts=new Timestamp(t);
            //si el numero es nulo solicitarlo
            if (numero==null){
                Cursor c=null;
                String[] parametros = {Integer.toString(getEmpresa()),Integer.toString(fecha.get(Calendar.YEAR)),Integer.toString(getClasedoc()),serie};
                // Free numbering (privilege value "S" or any class above 5) takes a number below
                // the lowest stored one. A minimum of -3 gives -4, and a minimum of 5 gives -1.
                // Counter mode takes the counter's value and turns 0 into 1.
                if (app.getPrivilegios(35,36).contentEquals("S")||this.getClasedoc()>5){//libre
                    c = db.rawQuery("select min(numero) from Documentos where empresa=? and ano=? and id_clase_documento=? and serie=?", parametros);
                } else{//contadores
                    c = db.rawQuery("select numero from Contadores_doc where empresa=? and ano=? and id_clase_documento=? and serie=?", parametros);
                }
                if(c.moveToFirst()){
                    numero = c.getInt(0);
                    if (app.getPrivilegios(35,36).contentEquals("S")||this.getClasedoc()>5) {//libre
                        if (numero >= 0) {
                            numero = -1;
                        } else {
                            numero--;
                        }
                    }else{//contadores
                        if (numero==0){
                            numero=1;
                        }
                    }
                    c.close();
                }else{
                    if (app.getPrivilegios(35,36).contentEquals("S")||this.getClasedoc()>5) {//libre
                        numero = -1;
                    } else {//contadores
                        numero = 1;
                    }
                    c.close();
                    //si no existe lo inserto
                    if (!app.getPrivilegios(35,36).contentEquals("S")&&this.getClasedoc()<6){//contadores
                        Object[] parametros3 = new Object[]{getEmpresa(),fecha.get(Calendar.YEAR),getClasedoc(),serie,numero};
                        db.execSQL("INSERT INTO Contadores_doc (empresa,ano,id_clase_documento,serie,numero) VALUES (?,?,?,?,?)",parametros3);
                    }
                }
            }
            //comprobar que no existe otro con la misma serie y numero
            String[] parametros2 = {Integer.toString(getEmpresa()),Integer.toString(fecha.get(Calendar.YEAR)),Integer.toString(getClasedoc()),serie,Integer.toString(numero),Integer.toString(iddoc)};
            // The document's own id is excluded, so saving an already stored document again does
            // not collide with itself.
            Cursor c2 = db.rawQuery("select id_documento from Documentos where empresa=? and ano=? and id_clase_documento=? and serie=? and numero=? and id_documento<>?", parametros2);
            if(c2.moveToFirst()){
                grabar=false;
                app.Mensaje(vContext,"AVISO","Existe otro documento con la misma serie y número, no se puede guardar este");
            }
            //compruebo si existe documento de compras con el mismo numero de documento
            Cursor c6;
            // Classes above 6, except 56 and 69, must also have a unique numero_doc within the
            // company, year and class.
            if (getClasedoc()>6&&getClasedoc()!=56&&getClasedoc()!=69) {
                String[] parametros6 = {Integer.toString(getEmpresa()), Integer.toString(fecha.get(Calendar.YEAR)), Integer.toString(getClasedoc()), numdoc, Integer.toString(iddoc)};
                c6 = db.rawQuery("select id_documento from Documentos where empresa=? and ano=? and id_clase_documento=? and numero_doc=? and id_documento<>?", parametros6);
                if (c6.moveToFirst()) {
                    grabar = false;
                    app.Mensaje(vContext, "AVISO", "Existe otro documento con el mismo nº de documento, no se puede guardar este");
                }
            }
            //compruebo que no existe alguna fecha mayor con numero inferior si es en ventas
            if (getClasedoc()==4 && grabar){
                c2.close();
                Cursor c3;
                String[] parametros3 = {Integer.toString(getEmpresa()),Integer.toString(fecha.get(Calendar.YEAR)),Integer.toString(getClasedoc()),this.serie,Integer.toString(numero),dtdb.format(fecha.getTime())};
                if (numero<0){
                    c3 = db.rawQuery("select min(fecha) from documentos where empresa=? and ano=? and id_clase_documento=? and serie=? and numero>? and fecha>?", parametros3);
                }else{
                    c3 = db.rawQuery("select min(fecha) from documentos where empresa=? and ano=? and id_clase_documento=? and serie=? and numero<? and fecha>?", parametros3);
                }
                if (c3.moveToFirst()){
                    if(c3.getType(0)!=Cursor.FIELD_TYPE_NULL){
                        grabar=false;
                        app.Mensaje(vContext,"AVISO","Existe factura con número inferior y fecha mas moderna("+c3.getString(0)+"). No se permite");
                    }
                }
                //compruebo que no existe alguna fecha menor con numero superior
                if(grabar){
                    c3.close();
                    String[] parametros4 = {Integer.toString(getEmpresa()),Integer.toString(fecha.get(Calendar.YEAR)),Integer.toString(getClasedoc()),this.serie,Integer.toString(numero),dtdb.format(fecha.getTime())};
                    Cursor c4;
                    if (numero<0){
                        c4 = db.rawQuery("select max(fecha) from documentos where empresa=? and ano=? and id_clase_documento=? and serie=? and numero<? and fecha<?", parametros4);
                    }else{
                        c4 = db.rawQuery("select max(fecha) from documentos where empresa=? and ano=? and id_clase_documento=? and serie=? and numero>? and fecha<?", parametros4);
                    }
                    if (c4.moveToFirst()){
                        if(c4.getType(0)!=Cursor.FIELD_TYPE_NULL){
                            grabar=false;
                            app.Mensaje(vContext,"AVISO","Existe factura con número superior y fecha mas antigua("+c4.getString(0)+"). No se permite");
                        }
                    }
                    c4.close();
                }
            }
            if (grabar){
                //inserto este documento
                Object[] parametros = new Object[]{getEmpresa(),fecha.get(Calendar.YEAR),getClasedoc(),getIdori(),getIddes(),(idagente==-1?app.getIdemp():idagente),serie,numero,dtdb.format(fecha.getTime()),(getClasedoc()>=6&&getClasedoc()!=56&&getClasedoc()!=69&&getClasedoc()!=6?numdoc:null),(getClasedoc()>=6&&getClasedoc()!=56&&getClasedoc()!=69?dtdb.format(fecha.getTime()):null),descuento,base[0],base[1],base[2],base[3],iva[0],iva[1],iva[2],iva[3],rec[0],rec[1],rec[2],rec[3],basen[0],basen[1],basen[2],basen[3],ivan[0],ivan[1],ivan[2],ivan[3],recn[0],recn[1],recn[2],recn[3],Importe,Importe_lib,exento_iva,nota,recargo,base_exenta,irpf,ts.toString(),ivainc,stopacocina,iddoc};
                Cursor c3 = db.rawQuery("select id_documento from documentos where id_documento="+Integer.toString(iddoc),null);
                if(c3.moveToFirst()){
                    db.execSQL("update documentos set "+
                                    " empresa=?,ano=?,id_clase_documento=?,id_entidad_origen=?,id_entidad_destino=?,id_agente=?,serie=?,numero=? ,fecha=? ,numero_doc=? ,fecha_doc=? ,descuento=?,base1=? ,base2=? ,base3=? ,base4=? ,iva1=? ,iva2=? ,iva3=? ,iva4=? ,rec1=? ,rec2=? ,rec3=? ,rec4=? ,basen1=?,basen2=? ,basen3=? ,basen4=? ,ivan1=? ,ivan2=? ,ivan3=? ,ivan4=? ,recn1=? ,recn2=? ,recn3=? ,recn4=? ,importe=? ,importe_liberado=? ,exento_iva=? ,nota=? ,recargo=? ,base_exenta_irpf=? ,irpf=? ,modi=?,iva_incluido=? "+
                                    ",StopaCocina=? "+
                                    "where id_documento=?"
                            ,parametros
                    );
                }else{
                    db.execSQL("insert into Documentos (empresa,ano,id_clase_documento,id_entidad_origen,id_entidad_destino,id_agente,serie ,numero ,fecha ,numero_doc ,fecha_doc ,descuento,base1 ,base2 ,base3 ,base4 ,iva1 ,iva2 ,iva3 ,iva4 ,rec1 ,rec2 ,rec3 ,rec4 ,basen1,basen2 ,basen3 ,basen4 ,ivan1 ,ivan2 ,ivan3 ,ivan4 ,recn1 ,recn2 ,recn3 ,recn4 ,importe ,importe_liberado ,exento_iva ,nota ,recargo ,base_exenta_irpf ,irpf ,modi ,iva_incluido,StopaCocina,id_documento) values " +
                                    "(   ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                            ,parametros
                    );
                    //borrar por si existen las lineas ya insertadas para seguir con ellas
                    db.execSQL("delete from lineasdoc where id_documento="+Integer.toString(iddoc));
                }
                c3.close();
                //borro las lineas marcadas para eliminar
                for(int i=0;i<lineas_del.size();i++) {
                    Object[] parametros2a = new Object[]{lineas_del.get(i),iddoc};
                    db.execSQL("delete from lineasdoc where id_lineasdoc=? and id_documento=?",parametros2a);
                    //ver si se ha insertado el iddoc para saber si hay que crearlo para el delete desde el servidor
                    if (iddoc>-1){
                        db.execSQL("insert into lineasdoc_del (id_lineasdoc,id_documento) values (?,?)",parametros2a);
                    }
                }
                //vacio el array de borrado ya que no hacen falta
                while(lineas_del.size()>0){
                    lineas_del.remove(0);
                }
                //insertare las lineas
                for (int n1=0; n1<lineas.size();n1++){
                    LineaActual=lineas.get(n1);
                    if (LineaActual.modi) {
                        Object[] parametros2a = new Object[]{LineaActual.id_documento,n1,LineaActual.getId_articulo(),LineaActual.tipo_item,LineaActual.descripcion,LineaActual.bruto,LineaActual.dto_euro,LineaActual.dto1,LineaActual.dto2,LineaActual.neto,LineaActual.cantidad,LineaActual.importe,LineaActual.iva,LineaActual.cantidad_liberado,LineaActual.id_doc_libera,LineaActual.id_lineadoc_libera,LineaActual.imprimible,LineaActual.deducible,LineaActual.getId_variedad(),LineaActual.ncantidad,LineaActual.tipo_unidad,LineaActual.num_piezas,LineaActual.largo,LineaActual.ancho,LineaActual.grueso,LineaActual.minimo,LineaActual.multiplo_l,LineaActual.multiplo_a,LineaActual.costo,LineaActual.comision,ts.toString(),LineaActual.id_lineasdoc};
                        // Updates when the line id already exists in lineasdoc, otherwise inserts
                        // with the line's own, possibly negative, id.
                        Cursor c4 = db.rawQuery("select id_lineasdoc from lineasdoc where id_lineasdoc=" + Integer.toString(LineaActual.id_lineasdoc), null);
                        if (c4.moveToFirst()) {//actualizar
                            db.execSQL("update LineasDoc set id_documento=?,orden_en_doc=?,id_articulo=?,tipo_item=?,descripcion=?, bruto=?,dto_euro=?,dto1=?,dto2=?,neto=?,cantidad=?,importe=?,iva=?,cantidad_liberado=?, id_doc_libera=?,id_lineadoc_libera=?,imprimible=?,deducible=?,id_variedad=?,ncantidad=?, tipo_unidad=?,num_piezas=?,largo=?,ancho=?,grueso=?,minimo=?,multiplo_l=?,multiplo_a=?, costo=?,comision=?,modi=? where id_lineasdoc=?", parametros2a);
                        } else {//insertar
                            db.execSQL("insert into LineasDoc ( id_documento,orden_en_doc,id_articulo,tipo_item,descripcion, bruto,dto_euro,dto1,dto2,neto,cantidad,importe,iva,cantidad_liberado, id_doc_libera,id_lineadoc_libera,imprimible,deducible,id_variedad,ncantidad, tipo_unidad,num_piezas,largo,ancho,grueso,minimo,multiplo_l,multiplo_a, costo,comision,modi,id_lineasdoc) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", parametros2a);
                        }
                        c4.close();
                    }
                }
                //incrementar el contador si el documento es menor de 6
                if(getClasedoc()<6){
                    // The counter becomes numero+1 only when it is still at or below numero, so it
                    // never moves back. For example, a counter at 7 with a saved 7 becomes 8; a
                    // counter at 9 with a saved 7 stays 9.
                    Object[] parametros2aa = new Object[]{numero+1,numero,getEmpresa(),fecha.get(Calendar.YEAR),getClasedoc(),serie};
                    db.execSQL("update Contadores_doc set numero = ? where numero<=? and empresa=? and ano=? and id_clase_documento=? and serie=?",parametros2aa);
                }
                guardado = true;
            }
            c2.close();
        } catch (Exception ex) {
            app.Mensaje(vContext, "error (guardar)", ex.getMessage());
        }
        // Closed after the catch, so the connection is released even when an exception ended the
        // save.
        db.close();
        return (guardado);
    }
    /**
     * Abre un documento completo en la base de datos para poder trabajar sobre el
     */
    public void IrADoc(Integer id_doc) {
        SQLiteDatabase db2 = app.BaseDatos(vContext);
        try {
            Cursor c = db2.rawQuery("select empresa,ano,id_clase_documento,id_entidad_origen,id_entidad_destino,id_agente,serie,numero,fecha,numero_doc,fecha_doc,descuento,base1,base2,base3,base4,iva1,iva2,iva3,iva4,rec1,rec2,rec3,rec4,basen1,basen2,basen3,basen4,ivan1,ivan2,ivan3,ivan4,recn1,recn2,recn3,recn4,importe,importe_liberado,exento_iva,nota,recargo,base_exenta_irpf,irpf,modi,iva_incluido from documentos where id_documento=" + id_doc.toString(), null);
            if(c.moveToFirst()){
                MiCursor C = new MiCursor(c);
                //primero "vaciar" doc para limpiar todo y asi evitar problemas de datos antiguos
                VaciarDoc();
                iddoc = id_doc;
                //datos de documento
                empresa = C.getInt("empresa");
                setClasedoc(C.getInt("id_clase_documento"));
                // setIddes runs CalcularTotales while the lines are already empty, so the totals
                // arrays end up zeroed from this call.
                setIddes(C.getInt("id_entidad_destino"));
                setIdori(C.getInt("id_entidad_origen"));
                fecha = Calendar.getInstance();
                //en compras se usa fecha_doc, en el resto fecha
                String fec;
                // Purchase classes from 7 up, except 40, 56 and 69, date the document by
                // fecha_doc; all others, including 6, use fecha.
                if(getClasedoc()>=7&&getClasedoc()!=40&&getClasedoc()!=56&&getClasedoc()!=69){
                    fec=C.getString("fecha_doc");
                }else{
                    fec=C.getString("fecha");
                }
                //necesario para poder coger la fecha de la bd
                fecha.set(app.FecAno(vContext,fec),app.FecMes(vContext,fec)-1,app.FecDia(vContext,fec));
                //si no hay agente se usa el propio
                if (C.getType("id_agente")==Cursor.FIELD_TYPE_NULL){
                    idagente=app.getIdemp();
                }else{
                    idagente = C.getInt("id_agente");}
                serie = C.getString("serie");
                numero = C.getInt("numero");
                if(getClasedoc()>6&&getClasedoc()!=56&&getClasedoc()!=69){
                    numdoc=C.getString("numero_doc");
                }
                descuento = C.getDouble("descuento");
                if(C.getType("importe_liberado")!=Cursor.FIELD_TYPE_NULL){
                    Importe_lib=C.getDouble("importe_liberado");
                }else{
                    Importe_lib=null;
                }
                exento_iva = C.getInt("exento_iva");
                recargo = C.getInt("recargo");
                if(C.getType("base_exenta_irpf")!=Cursor.FIELD_TYPE_NULL){
                    base_exenta = C.getDouble("base_exenta_irpf");
                }else{
                    base_exenta=0.0;
                }
                if(C.getType("irpf")!=Cursor.FIELD_TYPE_NULL){
                    irpf= C.getDouble("irpf");
                }else{
                    irpf = 0.0;
                }
                if(C.getType("nota")==Cursor.FIELD_TYPE_NULL) {
                    nota=null;
                }else{
                    nota = C.getString("nota");
                }
                if(C.getType("modi")!=Cursor.FIELD_TYPE_NULL){
                    modi = true;
                }else {
                    modi = false;
                }
                ivainc= C.getInt("iva_incluido");
                Importe= C.getDouble("importe");
                c.close();

                //datos de las lineas de documentos
                Cursor c2 = db2.rawQuery("select id_lineasdoc,orden_en_doc ,id_articulo ,tipo_item ,descripcion ,bruto,dto_euro ,dto1 , dto2 ,neto ,cantidad ,importe ,iva ,cantidad_liberado ,id_doc_libera ,id_lineadoc_libera ,imprimible ,deducible ,id_variedad ,ncantidad ,tipo_unidad ,num_piezas ,largo ,ancho ,grueso ,minimo ,multiplo_l ,multiplo_a ,costo ,comision , modi  from lineasdoc where id_documento=" + id_doc.toString() + " order by orden_en_doc", null);
                MiCursor C2 = new MiCursor(c2);

                while (c2.moveToNext()) {
                    // Appending with -1 hands out a temporary negative id, which the stored id
                    // then replaces. modi is already true from NuevaLinea, so every loaded line is
                    // written again on the next Guardar.
                    NuevaLinea(C2.getInt("tipo_item"), -1);//la inserto al final de la lista
                    LineaActual.id_lineasdoc = C2.getInt("id_lineasdoc");
                    if (C2.getType("id_articulo") != Cursor.FIELD_TYPE_NULL) {
                        // Runs before the stored columns are read. The article's current prices
                        // and data are then overwritten by the saved values, while codigo and
                        // tipoArti come from Articulos.
                        LineaActual.setId_articulo(C2.getInt("id_articulo"));
                    }
                    if (C2.getType("descripcion") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.descripcion = C2.getString("descripcion");
                    }
                    if (C2.getType("cantidad") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.cantidad = C2.getDouble("cantidad");
                    }
                    if (C2.getType("bruto") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.bruto = C2.getDouble("bruto");
                    }
                    if (C2.getType("neto") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.neto = C2.getDouble("neto");
                    }
                    if (C2.getType("dto_euro") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.dto_euro = C2.getDouble("dto_euro");
                    }
                    if (C2.getType("dto1") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.dto1 = C2.getDouble("dto1");
                    }
                    if (C2.getType("dto2") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.dto2 = C2.getDouble("dto2");
                    }
                    if (C2.getType("importe") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.importe = C2.getDouble("importe");
                    }
                    if (C2.getType("iva") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.iva = C2.getDouble("iva");
                    }
                    if (C2.getType("cantidad_liberado") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.cantidad_liberado = C2.getDouble("cantidad_liberado");
                    }
                    if (C2.getType("id_doc_libera") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.id_doc_libera = C2.getInt("id_doc_libera");
                    }
                    if (C2.getType("id_lineadoc_libera") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.id_lineadoc_libera = C2.getInt("id_lineadoc_libera");
                    }
                    if (C2.getType("imprimible") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.imprimible = C2.getInt("imprimible");
                    }
                    if (C2.getType("deducible") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.deducible = C2.getInt("deducible");
                    }

                    if (C2.getType("id_variedad") != Cursor.FIELD_TYPE_NULL) {
                        // Loads the variety name as well; a variety id that no longer exists
                        // leaves the variety null.
                        LineaActual.setId_variedad(C2.getInt("id_variedad"));
                    }
                    if (C2.getType("ncantidad") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.ncantidad = C2.getDouble("ncantidad");
                    }
                    if (C2.getType("tipo_unidad") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.tipo_unidad = C2.getInt("tipo_unidad");
                    }
                    if (C2.getType("num_piezas") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.num_piezas = C2.getInt("num_piezas");
                    }
                    if (C2.getType("multiplo_l") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.multiplo_l = C2.getInt("multiplo_l");
                    }
                    if (C2.getType("multiplo_a") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.multiplo_a = C2.getInt("multiplo_a");
                    }

                    if (C2.getType("largo") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.largo = C2.getDouble("largo");
                    }
                    if (C2.getType("ancho") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.ancho = C2.getDouble("ancho");
                    }
                    if (C2.getType("grueso") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.grueso = C2.getDouble("grueso");
                    }
                    if (C2.getType("minimo") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.minimo = C2.getDouble("minimo");
                    }
                    if (C2.getType("costo") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.costo = C2.getDouble("costo");
                    }
                    if (C2.getType("comision") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.comision = C2.getDouble("comision");
                    }
                    if (C2.getType("modi") != Cursor.FIELD_TYPE_NULL) {
                        LineaActual.modi = true;
                    }
                }
                c2.close();
            }
        } catch (Exception ex) {
            app.Mensaje(vContext, "Error documento.IrADoc", ex.getMessage());
        }
        db2.close();
    }
    /**
     * Crea una nueva linea en blanco en la posicion indicada y del tipo requerido
     * y la selecciona para ser usada.
     */
    public void NuevaLinea(Integer tipo_item, Integer pos){
        db = app.BaseDatos(vContext);
        Cursor c2 = db.rawQuery("select min(id_lineasdoc) from LineasDoc", null);
        c2.moveToFirst();
        //el id de la linea nueva es negativo y menor que cualquiera ya existente
        if (c2.getInt(0)<0){
            if (c2.getInt(0)<miniddoclin) {
                miniddoclin = c2.getInt(0) - 1;
            }else{
                miniddoclin--;
            }
        }else{
            miniddoclin--;
        }
        c2.close();
        db.close();
        LineaActual=new Linea(miniddoclin, tipo_item,this);
        LineaActual.modi=true;
        //insertarla donde corresponda en la lista
        if (pos>-1){
            lineas.add(pos+1,LineaActual);
        }else{
            lineas.add(LineaActual);
        }
    }
    /**
     * Deja el documento preparado para trabajar empezando uno nuevo
     */
    public boolean Nuevo(Integer clase, Integer id_doc_seg) {
        miniddoclin=-1;
        boolean todook = true;
        try {
            setClasedoc(clase);
            if ((clasedoc==45||clasedoc==69)||(app.ventasivainc==1&&clasedoc<6)){//ventas con iva incluido
                ivainc=1;
            }else {
                ivainc=0;
            }
            db = app.BaseDatos(vContext);
            Cursor c = db.rawQuery("select min(id_documento) from documentos", null);
            c.moveToFirst();
            if(c.getInt(0)<0){
                iddoc = c.getInt(0) - 1;
            }else {
                iddoc = -2;
            }
            c.close();
            fecha = Calendar.getInstance();
            if (clasedoc<6) {//ventas
                // The counter is looked up for app.getIdempre(), the current year, the class and
                // the serie from app.getSerie. Without a counter row the serie stays unset.
                String[] parametros = {app.getIdempre().toString(),Integer.toString(fecha.get(Calendar.YEAR)),Integer.toString(clasedoc),app.getSerie(clasedoc,id_doc_seg)};
                c=db.rawQuery("select numero from contadores_doc where empresa=? and ano=? and id_clase_documento=? and serie=?",parametros);
                if(c.moveToFirst()){
                    serie = app.getSerie(clasedoc,id_doc_seg);
                }else{
                    todook=false;
                    motivo="No existe contador para el documento, vaya a opciones y descargue datos del servidor.\n"+parametros[0]+"\n"+parametros[1]+"\n"+parametros[2]+"\n"+parametros[3]+".";
                }
                c.close();
            }else{//compras
                // Purchases always use serie "1" and are not checked against a counter.
                serie="1";
            }
        } catch (Exception ex){
            app.Mensaje(vContext, "ERROR Dodumento.nuevo()", ex.getMessage());
            return false;
        }
        try {
            //cual sera su almacen?
            if(todook) {
                // Advances get the company itself as origin through setIdori. Other classes look
                // up the default warehouse by the code from privileges 16 and 18: sales use it as
                // origin, purchases as destination.
                if (clasedoc==56) {
                    setIdori(id_doc_seg);
                }else {
                    String[] parametros = {app.getPrivilegios(16, 18)};
                    Cursor c = db.rawQuery("select id_entidad,nombre from Entidades where id_clase_entidad=1 and codigo=?", parametros);
                    if (c.moveToFirst()) {
                        if (clasedoc<6||clasedoc==69){//ventas
                            idori = c.getInt(0);
                            // The code comes from the same privilege string, trimmed and parsed as
                            // an integer.
                            codori = Integer.valueOf(app.getPrivilegios(16, 18).trim());
                        } else{//compras
                            iddes = c.getInt(0);
                            coddes = Integer.valueOf(app.getPrivilegios(16, 18).trim());
                        }
                    } else {
                        motivo = "No existe almacen por defecto, vaya a opciones y descargue datos del servidor.";
                        todook = false;
                    }
                    c.close();
                }
            }
            db.close();
        } catch (Exception ex){
            app.Mensaje(vContext, "ERROR Dodumento.nuevo()", ex.getMessage());
        }
        return (todook);
    }
    /**
     * Suma valor a la base de su iva correspondiente
     * @param valor
     * @param tipoiva
     */
    private void SumarABases(Double valor, Double tipoiva,int deducible){
        int i=0;
        boolean sal=false;
        try{
            if (deducible==1) {
                //buscar el tipo de iva si no esta utilizar el siguiente hueco
                while (i < 4 && sal == false) {
                    // A slot with rate 0 but a non-zero base counts as used, so a 0% line claims a
                    // slot once and later 0% lines add to that slot.
                    if (iva[i]!=0 || base[i]!=0) {//excluye los ivas con valor cero de base
                        if (iva[i] == tipoiva) {//si el tipo de iva se encuentra en la posicion utilizarla
                            sal = true;
                            base[i] = app.Redon(base[i] + valor * (1 - (descuento / 100)), 2);
                        }
                    }
                    i++;
                }
                if (!sal) {
                    i = 0;
                    while (i < 4 && sal == false) {
                        if (iva[i] == 0 && base[i] == 0) {
                            sal = true;
                            iva[i] = tipoiva;
                            db=app.BaseDatos(vContext);
                            // Without an Iva_recargo row, rec[i] keeps the 0 that CalcularTotales
                            // set.
                            Cursor c = db.rawQuery("select recargo from Iva_recargo where iva="+tipoiva.toString(),null);
                            if(c.moveToFirst()){
                                rec[i]=c.getDouble(0);
                            }
                            c.close();
                            db.close();
                            base[i] = app.Redon(valor * (1 - (descuento / 100)), 2);
                        }
                        i++;
                    }
                    if (!sal) {
                        app.Mensaje(vContext, "Error en SumarABase", "No se puede tener mas de 4 ivas distintos en el mismo documento");
                    }
                }
            }
        }catch (Exception ex){
            app.Mensaje(vContext,"Error en SumarABases", ex.getMessage());
        }
    }
    /**
     * Only the lines, the pending deletions and the selection are cleared; header fields and
     * totals keep their values.
     */
    public void VaciarDoc() {
        try {
        LineaActual = null;
        while (lineas.size() > 0) {
            lineas.remove(0);
        }
        while (lineas_del.size() > 0) {
            lineas_del.remove(0);
        }
        } catch (Exception ex) {
            app.Mensaje(vContext, "Error en VaciarDoc", ex.getMessage());
        }
    }
    //constructor
    public Documento(MiAplicacion apli, Context c, int empre){
        app=apli;
        vContext=c;
        motivo="";
        empresa=empre;
    }
}
