/*
 * Keeps the app-wide settings read from the single-row Config table of the local SQLite database,
 * and works out selling prices for an article, client, quantity and date. CargarProperties fills
 * the fields that the pricing and rounding helpers read, so it has to run before Pvp, and
 * SalvarProperties writes the same fields back. Pvp either reuses the client's last sale price or
 * compares the results of OfertasObtenerPrecio and CondicionesObtenerPreciosPvp, falling back to
 * TarifaObtenerPrecio, and then adds the client discount. Those lookups use ObtenerPrecio for
 * discounts, cost mark-ups and step rounding, and Redon for decimals. Each database method opens
 * its own handle through BaseDatos and closes it, and caught failures are shown with Mensaje
 * instead of being thrown.
 */
package com.dorlavik.gesmovil;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MiAplicacion extends Application {
    /**
     * Result holder of TarifaObtenerPrecio: bruto is the gross price, neto the net price, dtoe a
     * money discount subtracted first, and dto1 and dto2 percentages applied one after the other.
     */
    public static class SaTarifa {
        Double
                bruto = 0.,
                neto = 0.,
                dtoe = 0.,
                dto1 = 0.,
                dto2 = 0.;
    }

    /**
     * Same price fields as SaTarifa, filled by Pvp, OfertasObtenerPrecio and
     * CondicionesObtenerPreciosPvp; callers pass an instance in and read the results from it after
     * the call.
     */
    public static class SaPvp {
        Double
                bruto = 0.,
                neto = 0.,
                dtoe = 0.,
                dto1 = 0.,
                dto2 = 0.;
        /**
         * Set to 1 by the offer and condition lookups when one of their rows produced a positive
         * price, else 0; Pvp uses it to choose between their results.
         */
        Integer
                EnOferta = 0;
    }

    /**
     * Mutable holder that lets ObtenerPrecio hand back the computed price while its boolean return
     * value reports whether that price is usable.
     */
    public static class Decimal {
        Double dato = 0.;
    }

    /**
     * filtrogruart keeps -1 until CargarProperties reads a value, and CargarProperties also sets
     * -1 when the Config column is null.
     */
    public Integer
            filtrogruart = -1,
            IdCamarero = null;
    /**
     * subapp is loaded from the Config column mesas; idbd chooses which database file BaseDatos
     * opens, so changing it moves every later query to another file.
     */
    public int
            subapp = 1,
            ventasivainc = 0,
            idbd = 0;
    /**
     * Loaded from Config by CargarProperties, 0 when the column is null.
     */
    public Double
            tapaextra = 0.;
    /**
     * Derived in CargarProperties from cif and empresa, not stored in Config; CliAlvarez changes
     * how TarifaObtenerPrecio presents tariff prices, and CliRepresentaciones lets Pvp skip offers
     * and conditions when a tariff is given.
     */
    public boolean
            CliAlvarez = false,
            CliRepresentaciones = false;
    public String
            version = "37.1.361";

    /**
     * These private fields mirror columns of Config: CargarProperties fills them and
     * SalvarProperties writes them back by position, so a new setting needs a matching change in
     * both statements.
     */
    private String
            empleado,
            pass,
            servicioweb,
            servicioweb2,
            privilegios;
    /**
     * Until CargarProperties runs, these ints are 0, which gives decart and decpor zero decimals
     * in Redon and leaves step rounding off; enhorizontal maps to the Config column orientacion.
     */
    private int
            online,
            webactiva,
            filtrogrupo,
            decartiva,
            decart,
            deccant,
            decpor,
            redondeo,
            tipo_redondeo,
            sobre_redondeo,
            enhorizontal,
            fotoart,
            ver_tarifa_como_dto,
            ver_ofertas_como_dto,
            ver_cond_esp_como_dto;
    private Double
            iva_art;
    /**
     * Rounding step used by ObtenerPrecio when redondeo is 1; CargarProperties uses 0.01 when
     * Config holds null.
     */
    private double
            cifra_redondeo;
    private String
            empresa,
            cif,
            licencia;
    /**
     * Read from Config without a null check, so it holds null when the column is empty.
     */
    public  String
            impresora;
    /**
     * Changed only through setUpload; it is not part of the Config row.
     */
    private boolean
            upload;
    private int
            idempre,
            idemp;
    public int
            emulacion;

    /**
     * Builds a new BDMain helper on each call and opens its writable database; the caller owns the
     * returned handle and has to close it.
     */
    public SQLiteDatabase BaseMain(Context context) {
        BDMain BaseMain = new BDMain(context, null, 2);
        return BaseMain.getWritableDatabase();
    }

    /**
     * Returns a writable handle from a new BDGesMovil helper on each call. The methods of this
     * class close it at the end, and the nested pricing calls open their own handles while the
     * caller's handle stays open.
     */
    public SQLiteDatabase BaseDatos(Context context) {
        String nombdd = "DBGesMovil";

        // A positive idbd picks a numbered file, so idbd 3 opens DBGesMovil3, while 0 or a
        // negative value keeps DBGesMovil.
        if (idbd > 0) {
            nombdd = nombdd + Integer.toString(idbd);
        }

        BDGesMovil BDGesMovil = new BDGesMovil(context, nombdd, null, 37);
        return BDGesMovil.getWritableDatabase();
    }

    /**
     * Loads the first row of Config into the fields and returns true when that row exists with its
     * required columns; false tells the caller there is no usable configuration. Null optional
     * columns get fixed defaults, such as 2 decimals for articles, quantities and percentages, -1
     * for the group filters and idempre, and 0.01 for the rounding step.
     */
    public boolean CargarProperties(Context context){
        boolean Salir = false;
        SQLiteDatabase db = BaseDatos(context);
        try {
            Cursor res = db.rawQuery("SELECT " +
                            "empleado," +
                            "pass," +
                            "servicioweb," +
                            "empresa," +
                            "privilegios," +
                            "online," +
                            "idemp," +
                            "servicioweb2," +
                            "webactiva," +
                            "filtrogrupo," +
                            "decartiva," +
                            "decart," +
                            "deccant," +
                            "decpor," +
                            "redondeo," +
                            "cifra_redondeo," +
                            "tipo_redondeo," +
                            "sobre_redondeo," +
                            "fotoart," +
                            "orientacion," +
                            "cif," +
                            "idempre," +
                            "ver_tarifa_como_dto," +
                            "ver_ofertas_como_dto," +
                            "ver_cond_esp_como_dto," +
                            "iva_art," +
                            "imac," +
                            "ventasivainc," +
                            "mesas," +
                            "filtrogruart," +
                            "tapaextra," +
                            "impresora," +
                            "emulacion " +
                            "FROM Config",null);

            if (res.moveToFirst()){
                MiCursor miRes= new MiCursor(res);
                // Indexes 0, 1, 2, 3, 7 and 8 are empleado, pass, servicioweb, empresa,
                // servicioweb2 and webactiva in the select list; if any of them is null nothing is
                // loaded and the method returns false.
                if((res.getType(0)!=Cursor.FIELD_TYPE_NULL) && (res.getType(1)!=Cursor.FIELD_TYPE_NULL) && (res.getType(2)!=Cursor.FIELD_TYPE_NULL) && (res.getType(3)!=Cursor.FIELD_TYPE_NULL) && (res.getType(7)!=Cursor.FIELD_TYPE_NULL) && (res.getType(8)!=Cursor.FIELD_TYPE_NULL)){
                    setEmpleado(miRes.getString("empleado"));
                    setPass(miRes.getString("pass"));
                    setServicioweb(miRes.getString("servicioweb"));
                    setEmpresa(miRes.getString("empresa"));
                    cif = miRes.getString("cif");
                    setPrivilegios(miRes.getString("privilegios"));
                    setOnline(miRes.getInt("online"));
                    idemp = miRes.getInt("idemp");
                    setServicioweb2(miRes.getString("servicioweb2"));
                    setWebactiva(miRes.getInt("webactiva"));
                    // Each optional column follows the same pattern: a null value gets an explicit
                    // default instead of being read, so filtrogrupo is -1 when unset and can be
                    // told apart from group 0.
                    if(miRes.getType("filtrogrupo")==Cursor.FIELD_TYPE_NULL){
                        filtrogrupo = -1;
                    }else{
                        filtrogrupo = miRes.getInt("filtrogrupo");
                    }
                    if(miRes.getType("decartiva")==Cursor.FIELD_TYPE_NULL){
                        decartiva = 2;
                    }else{
                        decartiva = miRes.getInt("decartiva");
                    }
                    if(miRes.getType("decart")==Cursor.FIELD_TYPE_NULL){
                        decart = 2;
                    }else{
                        decart = miRes.getInt("decart");
                    }
                    if(miRes.getType("deccant")==Cursor.FIELD_TYPE_NULL){
                        deccant = 2;
                    }else{
                        deccant = miRes.getInt("deccant");
                    }
                    if(miRes.getType("decpor")==Cursor.FIELD_TYPE_NULL){
                        decpor = 2;
                    }else{
                        decpor = miRes.getInt("decpor");
                    }
                    if(miRes.getType("redondeo")==Cursor.FIELD_TYPE_NULL){
                        redondeo = 0;
                    }else{
                        redondeo = miRes.getInt("redondeo");
                    }
                    if(miRes.getType("cifra_redondeo")==Cursor.FIELD_TYPE_NULL){
                        cifra_redondeo = 0.01;
                    }else{
                        cifra_redondeo = miRes.getDouble("cifra_redondeo");
                    }
                    if(miRes.getType("iva_art")==Cursor.FIELD_TYPE_NULL){
                        iva_art = 0.;
                    }else{
                        iva_art = miRes.getDouble("iva_art");
                    }
                    if(miRes.getType("tipo_redondeo")==Cursor.FIELD_TYPE_NULL){
                        tipo_redondeo = 0;
                    }else{
                        tipo_redondeo = miRes.getInt("tipo_redondeo");
                    }
                    if(miRes.getType("sobre_redondeo")==Cursor.FIELD_TYPE_NULL){
                        sobre_redondeo = 0;
                    }else{
                        sobre_redondeo = miRes.getInt("sobre_redondeo");
                    }
                    // The column orientacion feeds enhorizontal, and SalvarProperties writes
                    // enhorizontal back to orientacion.
                    if(miRes.getType("orientacion")==Cursor.FIELD_TYPE_NULL){
                        enhorizontal = 0;
                    }else{
                        enhorizontal = miRes.getInt("orientacion");
                    }
                    if(miRes.getType("fotoart")==Cursor.FIELD_TYPE_NULL){
                        fotoart = 0;
                    }else{
                        fotoart = miRes.getInt("fotoart");
                    }
                    if(miRes.getType("idempre")==Cursor.FIELD_TYPE_NULL){
                        idempre = -1;
                    }else{
                        idempre = miRes.getInt("idempre");
                    }
                    if(miRes.getType("ver_tarifa_como_dto")==Cursor.FIELD_TYPE_NULL){
                        ver_tarifa_como_dto = 0;
                    }else{
                        ver_tarifa_como_dto = miRes.getInt("ver_tarifa_como_dto");
                    }
                    if(miRes.getType("ver_ofertas_como_dto")==Cursor.FIELD_TYPE_NULL){
                        ver_ofertas_como_dto = 0;
                    }else{
                        ver_ofertas_como_dto = miRes.getInt("ver_ofertas_como_dto");
                    }
                    if(miRes.getType("ver_cond_esp_como_dto")==Cursor.FIELD_TYPE_NULL){
                        ver_cond_esp_como_dto = 0;
                    }else{
                        ver_cond_esp_como_dto = miRes.getInt("ver_cond_esp_como_dto");
                    }
                    // imac is stored in licencia and becomes an empty string when null;
                    // SalvarProperties writes licencia back to imac.
                    if(miRes.getType("imac")==Cursor.FIELD_TYPE_NULL){
                        licencia = "";
                    }else{
                        licencia = miRes.getString("imac");
                    }
                    if(miRes.getType("ventasivainc")==Cursor.FIELD_TYPE_NULL){
                        ventasivainc = 0;
                    }else{
                        ventasivainc = miRes.getInt("ventasivainc");
                    }
                    if(miRes.getType("filtrogruart")==Cursor.FIELD_TYPE_NULL){
                        filtrogruart = -1;
                    }else{
                        filtrogruart = miRes.getInt("filtrogruart");
                    }
                    // mesas feeds subapp; a null column gives 0 here, unlike the field's initial
                    // value of 1.
                    if(miRes.getType("mesas")==Cursor.FIELD_TYPE_NULL){
                        subapp = 0;
                    }else{
                        subapp = miRes.getInt("mesas");
                    }
                    if(miRes.getType("tapaextra")==Cursor.FIELD_TYPE_NULL){
                        tapaextra = 0.;
                    }else{
                        tapaextra = miRes.getDouble("tapaextra");
                    }
                    impresora = miRes.getString("impresora");
                    if(miRes.getType("emulacion")==Cursor.FIELD_TYPE_NULL){
                        emulacion = 0;
                    }else{
                        emulacion = miRes.getInt("emulacion");
                    }
                    // The cursor is closed before the derived flags are set; both flags are
                    // recomputed on every load, so a changed cif or empresa takes effect on the
                    // next call.
                    res.close();
                    boolean cliA = false;
                    // CliAlvarez is true only for two fixed cif values, compared exactly.
                    if ((cif.contentEquals("B-04276481")) || (cif.contentEquals("B-04701975")))
                        cliA = true;
                    CliAlvarez = cliA;
                    // Exact, case-sensitive match on the whole company name.
                    CliRepresentaciones = (empresa.contentEquals("REPRESENTACIONES")) ? true : false;
                }else {
                    Salir = true;
                }
            } else {
                Salir=true;
            }
        }
        catch (Exception ex){
            Mensaje(context,"Error CargarProperties", ex.getMessage());
        }
        db.close();
        // Salir is set only when Config has no row or lacks a required column.
        return !Salir;
    }

    /**
     * Looks up the client's special conditions for an article and quantity in four levels, from
     * the most specific to the most general, and writes the result into saPvp. A level is tried
     * only when the earlier ones gave no positive price, and within a level only the first row of
     * the query is used. When nothing applies, saPvp keeps the article's own pvp with EnOferta 0.
     */
    public void CondicionesObtenerPreciosPvp(Context context, Integer ID_ARTICULO, Integer ID_VARIEDAD, Double CANTIDAD_ACTIVACION, Integer ID_CLIENTE, SaPvp saPvp){
        Integer
                SOBRE_COSTO=0;
        Double
                DTO_EUROS=0.,
                DTO1=0.,
                DTO2=0.,
                PVP;
        boolean
                existe = false;
        SQLiteDatabase db = BaseDatos(context);

        try {
            // A null variety becomes -1, so the variety clause then matches only rows whose
            // ID_VARIEDAD is null or -1.
            Integer
                    IdVari = (ID_VARIEDAD==null) ? -1 : ID_VARIEDAD;
            Double
                    COSTO,
                    COSTOBRUTO,
                    PVPbase,
                    iva;
            // The article row is read without checking moveToFirst; an unknown article makes
            // getDouble throw, and the method ends in the error dialog with saPvp not yet reset.
            Cursor c = db.rawQuery("select pvp,costo,costobruto,iva from articulos where id_articulo=?", new String[]{ID_ARTICULO.toString()});
            c.moveToFirst();
            PVPbase = c.getDouble(0);
            COSTO = c.getDouble(1);
            COSTOBRUTO = c.getDouble(2);
            iva = c.getDouble(3);
            c.close();

            // saPvp starts as the plain article price with no discounts, which is what the caller
            // gets when no condition applies.
            saPvp.bruto = PVPbase;
            saPvp.neto = PVPbase;
            saPvp.dtoe = 0.;
            saPvp.dto1 = 0.;
            saPvp.dto2 = 0.;
            saPvp.EnOferta = 0;

            Decimal Precio = new Decimal();

            // Level 1: conditions for this article and this client. Rows above the requested
            // quantity are excluded. SQLite sorts NULL before any value, so a row without a
            // variety comes before one for the given variety, and within a variety the highest
            // activation quantity comes first. Example: rows at 1 and 10 units with a quantity of
            // 12 pick the 10-unit row.
            c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                            "FROM CondCli " +
                            "WHERE ID_ARTICULO = ? " +
                            "AND ((ID_VARIEDAD = ?) OR (ID_VARIEDAD IS NULL)) " +
                            "AND ID_CLIENTE = ? and cantidad_activacion<=? ORDER BY ID_VARIEDAD, CANTIDAD_ACTIVACION DESC",
                    new String[]{ID_ARTICULO.toString(), IdVari.toString(), ID_CLIENTE.toString(), CANTIDAD_ACTIVACION.toString()});
            if(c.moveToFirst()) {
                MiCursor miRes= new MiCursor(c);
                SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                DTO_EUROS = miRes.getDouble("DTO_EUROS");
                DTO1 = miRes.getDouble("DTO1");
                DTO2 = miRes.getDouble("DTO2");
                PVP = miRes.getDouble("PVP");
                existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
            }
            c.close();
            // Level 2: conditions set on an article group the article belongs to, for this client;
            // variety is not filtered at this level.
            if (!existe) {

                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                                "FROM CondCli join Articulos_Grupos on (CondCli.id_grupo_articulo=Articulos_Grupos.id_grupo) " +
                                "WHERE ARTICULOS_GRUPOS.ID_ARTICULO = ? AND ID_CLIENTE = ? and cantidad_activacion<=? ORDER BY CondCli.ID_GRUPO_ARTICULO, CondCli.CANTIDAD_ACTIVACION DESC",

                        new String[]{ID_ARTICULO.toString(), ID_CLIENTE.toString(), CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }
            // Level 3: conditions for this article set on a client group the client belongs to.
            if (!existe) {
                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                                "FROM CondCli join Entidades_Grupos on (CondCli.id_grupo_cliente=Entidades_Grupos.id_grupo) " +
                                "WHERE CondCli.ID_ARTICULO = ? AND Entidades_grupos.ID_entidad = ? " +
                                "AND ((CondCli.ID_VARIEDAD = ?) OR (CondCli.ID_VARIEDAD IS NULL)) and cantidad_activacion<=? ORDER BY CondCli.ID_GRUPO_ARTICULO, CondCli.CANTIDAD_ACTIVACION DESC",
                        new String[]{ID_ARTICULO.toString(), ID_CLIENTE.toString(), IdVari.toString(), CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }
            // Level 4: article group combined with client group, the widest match.
            if (!existe) {
                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                                "FROM CondCli  " +
                                "join Entidades_Grupos on (CondCli.id_grupo_cliente=Entidades_Grupos.id_grupo) " +
                                "join Articulos_Grupos on (CondCli.id_grupo_articulo=Articulos_Grupos.id_grupo) " +
                                "WHERE Articulos_grupos.ID_ARTICULO = ? AND Entidades_grupos.ID_entidad = ? and cantidad_activacion<=? ORDER BY CondCli.ID_GRUPO_ARTICULO, CondCli.CANTIDAD_ACTIVACION DESC",
                        new String[]{ID_ARTICULO.toString(),ID_CLIENTE.toString(), CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }
            // SOBRE_COSTO and the discount values still hold the row that produced the price,
            // because each level overwrites them before calling ObtenerPrecio and later levels run
            // only when no price was found.
            if(existe) {
                // A condition price at or above the article price is shown as a flat price with no
                // discounts.
                if (Precio.dato >= PVPbase) {
                    saPvp.bruto = Precio.dato;
                    saPvp.neto = Precio.dato;
                    saPvp.dtoe = 0.;
                    saPvp.dto1 = 0.;
                    saPvp.dto2 = 0.;
                } else {
                    // With SOBRE_COSTO 0 the row's own discounts are shown; a cost-based price is
                    // shown as one percentage against pvp, so pvp 10 and price 8 give dto1 = (1 -
                    // 8/10) * 100 = 20.
                    if (SOBRE_COSTO == 0) {
                        saPvp.bruto = PVPbase;
                        saPvp.neto = Precio.dato;
                        saPvp.dtoe = DTO_EUROS;
                        saPvp.dto1 = DTO1;
                        saPvp.dto2 = DTO2;
                    } else {
                        saPvp.bruto = PVPbase;
                        saPvp.neto = Precio.dato;
                        saPvp.dtoe = 0.;
                        saPvp.dto1 = (1. - Precio.dato / PVPbase) * 100.;
                        saPvp.dto2 = 0.;
                    }
                }
                saPvp.EnOferta = 1;
            } else {
                saPvp.EnOferta = 0;
            }

            // Prices are rounded to decart decimals and percentages to decpor, both taken from
            // Config.
            saPvp.bruto = Redon(saPvp.bruto,getDecart(false));
            saPvp.neto = Redon(saPvp.neto,getDecart(false));
            saPvp.dtoe = Redon(saPvp.dtoe,getDecart(false));
            saPvp.dto1 = Redon(saPvp.dto1,getDecpor());
            saPvp.dto2 = Redon(saPvp.dto2,getDecpor());
        }
        catch (Exception ex) {
            Mensaje(context,"Error en CondicionesObtenerPrecio", ex.getMessage());
        }
        db.close();
    }

    // Pasa "aaaa-mm-dd" a "dd-mm-aaaa"; con sexto < 4 el año va con dos cifras y con 0 sin separador
    public String Fecddmmaa(Context context, String fechaK, int sexto){
        // Cuts the year before the first dash, then builds the result by putting month and day in
        // front of it. Example with sexto 1 and input AAAA-MM-DD: FecFin becomes the last two year
        // digits YY, then MM-YY, then DD-MM-YY. The input should hold only the date, because
        // everything after the second dash is used as the day. On failure the dialog is shown and
        // the partly built FecFin is returned.
        String colocated = "-";
        String FecFin = "";
        try {
            FecFin = fechaK.substring(0, fechaK.indexOf("-"));
            if(sexto<4) FecFin = FecFin.substring(2, 4);
            if(sexto==0) colocated = "";
            fechaK = fechaK.substring(fechaK.indexOf("-") + 1);
            FecFin = fechaK.substring(0, fechaK.indexOf("-")) + colocated + FecFin;
            FecFin = fechaK.substring(fechaK.indexOf("-") + 1) + colocated + FecFin;
        } catch (Exception ex){
            Mensaje(context,"Error Fecddmmaa", ex.getMessage());
        }
        return FecFin;
    }
    /**
     * Returns the digits before the first dash as the year, or 0 after showing the error dialog
     * when there is no dash or the text is not a number.
     */
    public int FecAno(Context context, String fechaK){
        String AAAA;
        int FecFin = 0;
        try {
            AAAA = fechaK.substring(0, fechaK.indexOf("-"));
            FecFin = Integer.valueOf(AAAA);
        } catch (Exception ex){
            Mensaje(context,"Error FecAno", ex.getMessage());
        }
        return FecFin;
    }
    /**
     * Takes the text between the first and second dash as the month; a missing dash or non-numeric
     * text gives 0 and an error dialog.
     */
    public int FecMes(Context context, String fechaK){
        String MM;
        int FecFin = 0;

        try {
            fechaK = fechaK.substring(fechaK.indexOf("-") + 1);
            MM = fechaK.substring(0, fechaK.indexOf("-"));
            FecFin = Integer.valueOf(MM);
        } catch (Exception ex){
            Mensaje(context,"Error FecMes", ex.getMessage());
        }
        return FecFin;
    }
    /**
     * The day is the text after the second dash. When that text holds a colon, a space must
     * precede the time; otherwise indexOf returns -1 and substring throws, which ends in the error
     * dialog and a result of 0.
     */
    public int FecDia(Context context, String fechaK){
        String DD;
        int FecFin = 0;
        try {
            fechaK = fechaK.substring(fechaK.indexOf("-") + 1);
            fechaK = fechaK.substring(fechaK.indexOf("-") + 1);
            if(fechaK.indexOf(":")> -1) {
                // With a time part the day is read from index 0 up to the space.
                DD = fechaK.substring(0, fechaK.indexOf(" "));
                FecFin = Integer.valueOf(DD).intValue();
            } else {
                DD = fechaK;
                FecFin = Integer.valueOf(DD).intValue();
            }
        } catch (Exception ex){
            Mensaje(context,"Error FecDia", ex.getMessage());
        }
        return FecFin;
    }
    /**
     * Reports 1 when any line belongs to a document of class 40 and 0 otherwise, without counting
     * the lines; the error title shown on failure is the one used by HayPendiente.
     */
    public Integer HayInventario(Context context){
        SQLiteDatabase db = BaseDatos(context);

        Integer ContRegist = 0;
        try {
            Cursor c = db.rawQuery("SELECT lineasdoc.id_lineasdoc FROM lineasdoc join documentos on (documentos.id_documento=lineasdoc.id_documento) WHERE id_clase_documento=40", null);
            if (c.moveToFirst())
                ContRegist += 1;
        }
        catch (Exception ex){
            Mensaje(context,"Error HayPendiente", ex.getMessage());
        }
        db.close();
        return  ContRegist;
    }
    /**
     * Adds up rows marked as changed: records with modi set in Clientes, Entidades_grupos,
     * documentos and PagosDoc, rows in the two _del tables, and articles with fotomodi = 1.
     * Documents of class 40 are left out of the documentos count and add at most 1 through their
     * lines, so the total is a signal rather than an exact record count.
     */
    public Integer HayPendiente(Context context){
        SQLiteDatabase db = BaseDatos(context);

        Integer ContRegist = 0;
        try {
            Cursor c = db.rawQuery("SELECT count(*) FROM Clientes WHERE modi is not null", null);
            if (c.moveToFirst())
                ContRegist = c.getInt(0);
            c.close();
            c = db.rawQuery("SELECT count(*) FROM Entidades_grupos_del", null);
            if (c.moveToFirst())
                ContRegist += c.getInt(0);
            c = db.rawQuery("SELECT count(*) FROM Entidades_grupos WHERE modi is not null", null);
            if (c.moveToFirst())
                ContRegist += c.getInt(0);
            c = db.rawQuery("SELECT count(*) FROM documentos WHERE id_clase_documento<>40 and modi is not null", null);
            if (c.moveToFirst())
                ContRegist += c.getInt(0);
            c = db.rawQuery("SELECT lineasdoc.id_lineasdoc FROM lineasdoc join documentos on (documentos.id_documento=lineasdoc.id_documento) WHERE id_clase_documento=40", null);
            if (c.moveToFirst())
                ContRegist += 1;
            c = db.rawQuery("SELECT count(*) FROM documentos_del", null);
            if (c.moveToFirst())
                ContRegist += c.getInt(0);
            c = db.rawQuery("SELECT count(*) FROM Articulos where fotomodi=1", null);
            if (c.moveToFirst())
                ContRegist += c.getInt(0);
            c = db.rawQuery("SELECT count(*) FROM PagosDoc WHERE modi is not null", null);
            if (c.moveToFirst())
                ContRegist += c.getInt(0);
        }
        catch (Exception ex){
            Mensaje(context,"Error HayPendiente", ex.getMessage());
        }
        db.close();
        return  ContRegist;
    }

    /**
     * Writes Mensaje to a per-hour file under Gesmovil/logs on external storage and, unless the
     * title starts with a dot, also to the shared UNIDO file for the same hour. Intro puts a
     * newline first and Timed adds an [HH:mm:ss] stamp. Failures inside the try block are ignored,
     * so logging does not interrupt the caller.
     */
    public void Log(String Titulo, boolean Intro, boolean Timed, String Mensaje){
        boolean exte;
        // A leading dot is removed from the title and keeps the message out of the UNIDO file.
        if(Titulo.substring(0,1).contentEquals(".")){
            exte = false;
            Titulo = Titulo.substring(1);
        } else {
            exte = true;
        }
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("[HH:mm:ss]");
        SimpleDateFormat dateFormat3 = new SimpleDateFormat("[HH]");
        SimpleDateFormat dateFormat4 = new SimpleDateFormat("dd");
        try {
            long date = System.currentTimeMillis();
            String logDate = "";
            if (Intro) logDate = logDate + "\n";
            if (Timed) logDate = logDate + dateFormat2.format(date);
            logDate = logDate + Mensaje;
            // The file name starts with the hour, so title Ventas at 9 o'clock gives
            // [09]Ventas.txt, and the folder holds one file per title and hour of day.
            String logFileName = dateFormat3.format(date) + Titulo + ".txt";
            String logsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Gesmovil/logs";
            File logsFolder = new File(logsPath);
            // mkdir creates only the last folder, so Gesmovil has to exist already for the logs
            // folder to be created.
            logsFolder.mkdir();
            File logFile = new File(logsFolder.getAbsolutePath(), logFileName);
            // The file is appended to only if it was last modified on the same day of the month;
            // otherwise FileWriter truncates it, so each hour's file restarts on a new day.
            boolean esMismoDia = dateFormat4.format(new Date(logFile.lastModified())).contentEquals(dateFormat4.format(date).toString());
            FileWriter logFileWriter = new FileWriter(logFile, esMismoDia);
            if (Intro) {
                logFileWriter.write(logDate);
            } else {
                logFileWriter.write(logDate);
            }
            logFileWriter.flush();
            // The same text goes into the combined UNIDO file for that hour, under the same
            // same-day rule.
            if (exte) {
                logFileName = dateFormat3.format(date) + "UNIDO.txt";
                logFile = new File(logsFolder.getAbsolutePath(), logFileName);
                esMismoDia = dateFormat4.format(new Date(logFile.lastModified())).contentEquals(dateFormat4.format(date).toString());
                logFileWriter = new FileWriter(logFile, esMismoDia);
                if (Intro) {
                    logFileWriter.write(logDate);
                } else {
                    logFileWriter.write(logDate);
                }
                logFileWriter.flush();
            }
        }
        catch (Exception ex){

        }
    }
    /**
     * Shows a Dialogo with the given title and text and an OK button that dismisses it. The
     * methods here report their caught exceptions through it, so their callers get partly filled
     * results instead of an exception.
     */
    public void Mensaje(final Context context, String sTitulo, String sMensaje){
        String Titulo = sTitulo;
        String Mensaje = sMensaje;

        Dialogo dialogo = new Dialogo(context);

        dialogo.setTitulo(Titulo);
        dialogo.setMensaje(Mensaje);
        dialogo.setPositivo("OK", new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialogo.dismiss();
            }
        });
        dialogo.show();
    }
    /**
     * Computes a price from a condition, offer or tariff row into Precio and returns true when it
     * is positive. SOBRE_COSTO 0 subtracts discounts from PVP; other values add a margin to a
     * cost. When Redondeo is 1 and the step is non-zero, the price is then moved to a multiple of
     * Cifra_redondeo, optionally with VAT included.
     */
    public boolean ObtenerPrecio(Context context, Double iva, Integer Redondeo, Double Cifra_redondeo, Integer Tipo_redondeo, Integer Sobre_redondeo, Integer SOBRE_COSTO, Double PVP, Double COSTO, Double COSTOBRUTO, Double DTO_EUROS, Double DTO1, Double DTO2, Decimal Precio) {
        boolean existe = false;
        try {
            if (SOBRE_COSTO == 0){
                // Discount mode: the money discount comes first, then the percentages apply one
                // after the other on the running value, each as a fraction rounded to 4 decimals.
                // Example: PVP 10, DTO_EUROS 1, DTO1 10 and DTO2 0 give 9, then 9 - 0.9 = 8.1.
                Precio.dato = PVP-DTO_EUROS;
                Precio.dato = Precio.dato-Precio.dato*Redon(DTO1/100.,4);
                Precio.dato = Precio.dato-Precio.dato*Redon(DTO2/100.,4);
            } else {
                // Mark-up mode: 1 and 2 both start from COSTO, 3 from COSTOBRUTO and any other
                // value from 0, and the money amount and percentages are then added; COSTO 5,
                // DTO_EUROS 0 and DTO1 20 give 6.
                if (SOBRE_COSTO == 1)Precio.dato = COSTO;
                else if (SOBRE_COSTO == 2)Precio.dato = COSTO;
                else if (SOBRE_COSTO == 3)Precio.dato = COSTOBRUTO;
                else Precio.dato = 0.;
                Precio.dato = Precio.dato+DTO_EUROS;
                Precio.dato = Precio.dato+Precio.dato*Redon(DTO1/100.,4);
                Precio.dato = Precio.dato+Precio.dato*Redon(DTO2/100.,4);
            }

            // A zero or negative price skips rounding and leaves the method returning false, which
            // lets the callers move on to their next lookup level.
            if (Precio.dato > 0) {

                // 1 = Redondear
                if(Redondeo == 1 && Cifra_redondeo != 0) {
                    // se redondea con el IVA incluido
                    if(Sobre_redondeo == 1) Precio.dato = Precio.dato*(iva/100+1);

                    // Valor counts the whole steps of Cifra_redondeo below the price. Example with
                    // Sobre_redondeo 1, iva 21 and step 0.05: 8.26 becomes 9.9946 with VAT, and
                    // Valor = floor(199.892) = 199.
                    double Valor = Math.floor(Precio.dato / Cifra_redondeo);

                    // 0 = AMBOS sentidos
                    // 1 = Hacia ARRIBA
                    if (Tipo_redondeo == 0) {
                        // Nearest step, with ties going down: continuing the example, 9.95 is
                        // 0.0446 away and 10.00 only 0.0054, so the price becomes 10.00.
                        if ((Precio.dato - Cifra_redondeo*Valor) <= Cifra_redondeo*(Valor + 1) - Precio.dato) {
                            Precio.dato = Valor*Cifra_redondeo;
                        } else {
                            Precio.dato = Cifra_redondeo*(Valor + 1);
                        }
                    } else if (Tipo_redondeo == 1) {
                        // Upwards: a price not already on a step moves to the next one, so 8.11
                        // with step 0.05 becomes 8.15. Other Tipo_redondeo values leave the price
                        // where it is.
                        if (Precio.dato != Cifra_redondeo*Valor) {
                            Precio.dato = Cifra_redondeo*(Valor + 1);
                        } else {
                            Precio.dato = Valor*Cifra_redondeo;
                        }
                    }
                    // Volver a restar el IVA
                    if(Sobre_redondeo == 1) Precio.dato = Redon(Precio.dato/(1 + Redon(iva/100,4)),4);
                }

                // After the VAT is taken off again, 10.00 / 1.21 is rounded to 8.2645. The price
                // is checked again because rounding down can bring a small price to 0; for
                // example, 0.02 with step 0.05 goes to 0.
                if  (Precio.dato > 0) existe = true;
            }
        }
        catch (Exception ex){
            Mensaje(context,"Error ObtenerPrecio", ex.getMessage());
        }
        return existe;
    }

    /**
     * Runs the same level-by-level search as CondicionesObtenerPreciosPvp, but on OFERTAS and only
     * for offers whose date range contains DateIn. It adds two final levels for offers tied to
     * neither a client nor a client group. As there, a level runs only when the earlier ones gave
     * no positive price, and only the first row of each query is used.
     */
    public void OfertasObtenerPrecio(Context context, Date DateIn, Integer ID_ARTICULO, Integer ID_VARIEDAD, Double CANTIDAD_ACTIVACION, Integer ID_CLIENTE, SaPvp saPvp){
        Integer
                SOBRE_COSTO=0;
        Double
                DTO_EUROS=0.,
                DTO1=0.,
                DTO2=0.,
                PVP;
        boolean
                existe = false;
        SQLiteDatabase db = BaseDatos(context);

        try {
            Integer IdVari = (ID_VARIEDAD==null) ? -1 : ID_VARIEDAD;
            Double COSTO,COSTOBRUTO,PVPbase,iva;
            Cursor c = db.rawQuery("select pvp,costo,costobruto,iva from articulos where id_articulo=?", new String[]{ID_ARTICULO.toString()});
            c.moveToFirst();
            PVPbase = c.getDouble(0);
            COSTO = c.getDouble(1);
            COSTOBRUTO = c.getDouble(2);
            iva = c.getDouble(3);
            c.close();

            // precio base:
            saPvp.bruto = PVPbase;
            saPvp.neto = PVPbase;
            saPvp.dtoe = 0.;
            saPvp.dto1 = 0.;
            saPvp.dto2 = 0.;
            saPvp.EnOferta = 0;

            Decimal Precio = new Decimal();
            // The day is formatted as yyyy-MM-dd, so BETWEEN compares text and follows date order
            // only when FECHA_INICIO and FECHA_FIN use the same format; a null DateIn throws and
            // ends in the error dialog.
            String Fecha = new SimpleDateFormat("yyyy-MM-dd").format(DateIn);

            // Level 1: offers for this article and client, with variety and quantity ordered as in
            // the condition lookup.
            c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                    "FROM OFERTAS " +
                    "WHERE ID_ARTICULO = ? " +
                    "AND ((ID_VARIEDAD = ?) OR (ID_VARIEDAD IS NULL)) " +
                    "AND ID_CLIENTE = ? " +
                    "AND ? BETWEEN FECHA_INICIO AND FECHA_FIN and cantidad_activacion<=? ORDER BY ID_VARIEDAD, CANTIDAD_ACTIVACION DESC",
                    new String[]{ID_ARTICULO.toString(), IdVari.toString(), ID_CLIENTE.toString(), Fecha, CANTIDAD_ACTIVACION.toString()});
            if(c.moveToFirst()) {
                MiCursor miRes= new MiCursor(c);
                SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                DTO_EUROS = miRes.getDouble("DTO_EUROS");
                DTO1 = miRes.getDouble("DTO1");
                DTO2 = miRes.getDouble("DTO2");
                PVP = miRes.getDouble("PVP");
                existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
            }
            c.close();
            if (!existe) {

                // Level 2: offers on an article group containing the article, for this client;
                // variety is not filtered.
                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                        "FROM OFERTAS join Articulos_Grupos on (ofertas.id_grupo_articulo=Articulos_Grupos.id_grupo) " +
                        "WHERE ARTICULOS_GRUPOS.ID_ARTICULO = ? " +
                        "AND ID_CLIENTE = ? " +
                        "AND ? BETWEEN FECHA_INICIO AND FECHA_FIN and cantidad_activacion<=? " +
                        "ORDER BY ofertas.ID_GRUPO_ARTICULO, ofertas.CANTIDAD_ACTIVACION DESC",
                        new String[]{ID_ARTICULO.toString(), ID_CLIENTE.toString(), Fecha, CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }
            if (!existe) {
                // Level 3: offers for this article on a client group the client belongs to.
                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                                "FROM OFERTAS " +
                                "join Entidades_Grupos on (ofertas.id_grupo_cliente=Entidades_Grupos.id_grupo) " +
                                "WHERE Ofertas.ID_ARTICULO = ? AND Entidades_grupos.ID_entidad = ? " +
                                "AND ((Ofertas.ID_VARIEDAD = ?) OR (Ofertas.ID_VARIEDAD IS NULL)) " +
                                "AND ? BETWEEN FECHA_INICIO AND FECHA_FIN and cantidad_activacion<=? ORDER BY ofertas.ID_GRUPO_ARTICULO, ofertas.CANTIDAD_ACTIVACION DESC",
                        new String[]{ID_ARTICULO.toString(), ID_CLIENTE.toString(), IdVari.toString(), Fecha, CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }
            if (!existe) {
                // Level 4: article group combined with client group.
                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                                "FROM OFERTAS  " +
                                "join Entidades_Grupos on (ofertas.id_grupo_cliente=Entidades_Grupos.id_grupo) " +
                                "join Articulos_Grupos on (ofertas.id_grupo_articulo=Articulos_Grupos.id_grupo) " +
                                "WHERE Articulos_grupos.ID_ARTICULO = ? AND Entidades_grupos.ID_entidad = ? " +
                                "AND ? BETWEEN FECHA_INICIO AND FECHA_FIN and cantidad_activacion<=? " +
                                "ORDER BY ofertas.ID_GRUPO_ARTICULO, ofertas.CANTIDAD_ACTIVACION DESC",
                        new String[]{ID_ARTICULO.toString(), ID_CLIENTE.toString(), Fecha, CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }
            // Level 5: general offers for the article that name neither a client nor a client
            // group.
            if (!existe) {
                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                                "FROM OFERTAS " +
                                " WHERE ID_ARTICULO = ? AND ((ID_VARIEDAD = ?) OR (ID_VARIEDAD IS NULL)) " +
                                "AND ID_cliente is null AND ID_grupo_cliente is null " +
                                "AND ? BETWEEN FECHA_INICIO AND FECHA_FIN and cantidad_activacion<=? " +
                                "ORDER BY ofertas.ID_GRUPO_ARTICULO, ofertas.CANTIDAD_ACTIVACION DESC",
                        new String[]{ID_ARTICULO.toString(), IdVari.toString(), Fecha, CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }
            // Level 6: general offers on an article group, the widest match.
            if (!existe) {
                c = db.rawQuery("SELECT CANTIDAD_ACTIVACION, SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP " +
                                "FROM OFERTAS " +
                                " join Articulos_Grupos on (ofertas.id_grupo_articulo=Articulos_Grupos.id_grupo) " +
                                "WHERE Articulos_grupos.ID_ARTICULO = ? AND ID_cliente is null AND ID_grupo_cliente is null " +
                                "AND ? BETWEEN FECHA_INICIO AND FECHA_FIN " +
                                "and cantidad_activacion<=? ORDER BY ofertas.ID_GRUPO_ARTICULO, ofertas.CANTIDAD_ACTIVACION DESC",
                        new String[]{ID_ARTICULO.toString(), Fecha, CANTIDAD_ACTIVACION.toString()});
                if(c.moveToFirst()) {
                    MiCursor miRes= new MiCursor(c);
                    SOBRE_COSTO = miRes.getInt("SOBRE_COSTO");
                    DTO_EUROS = miRes.getDouble("DTO_EUROS");
                    DTO1 = miRes.getDouble("DTO1");
                    DTO2 = miRes.getDouble("DTO2");
                    PVP = miRes.getDouble("PVP");
                    existe = ObtenerPrecio(context, iva, getRedondeo(), getCifra_redondeo(), getTipo_redondeo(), getSobre_redondeo(), SOBRE_COSTO, PVP, COSTO, COSTOBRUTO, DTO_EUROS, DTO1, DTO2, Precio);
                }
                c.close();
            }

            if(existe) {
                // comprobar q el precio de oferta no es superior al base.
                if (Precio.dato >= PVPbase) {
                    saPvp.bruto = Precio.dato;
                    saPvp.neto = Precio.dato;
                    saPvp.dtoe = 0.;
                    saPvp.dto1 = 0.;
                    saPvp.dto2 = 0.;
                } else {
                    // Same presentation as in the condition lookup: a money or percent offer keeps
                    // its own discounts, and a cost-based one is shown as a single dto1 against
                    // the article price.
                    if (SOBRE_COSTO == 0) {
                        saPvp.bruto = PVPbase;
                        saPvp.neto = Precio.dato;
                        saPvp.dtoe = DTO_EUROS;
                        saPvp.dto1 = DTO1;
                        saPvp.dto2 = DTO2;
                    } else {
                        saPvp.bruto = PVPbase;
                        saPvp.neto = Precio.dato;
                        saPvp.dtoe = 0.;
                        saPvp.dto1 = (1. - Precio.dato / PVPbase) * 100.;
                        saPvp.dto2 = 0.;
                    }
                }
                saPvp.EnOferta = 1;
            } else {
                saPvp.EnOferta = 0;
            }

            // Rounding uses the same Config decimals as the condition lookup, so Pvp compares both
            // results at equal precision.
            saPvp.bruto = Redon(saPvp.bruto,getDecart(false));
            saPvp.neto = Redon(saPvp.neto,getDecart(false));
            saPvp.dtoe = Redon(saPvp.dtoe,getDecart(false));
            saPvp.dto1 = Redon(saPvp.dto1,getDecpor());
            saPvp.dto2 = Redon(saPvp.dto2,getDecpor());
        }
        catch(Exception ex) {
            Mensaje(context,"Error en OfertasObtenerPrecio", ex.getMessage());
        }
        db.close();
    }
    /**
     * Main price entry point: fills saPvp for a tariff, date, article, variety, quantity and
     * client. A client with aplicarf9 = 1 gets the last price sold to them or to their group, as
     * it was. Otherwise offers and conditions are compared, the tariff is used when neither
     * applies, and the client's discount from Clientes is added. paso records the current step so
     * the error dialog shows where it failed.
     */
    public void Pvp(Context context, Integer IDtarifa, Date DateIn, Integer ID_ARTICULO, Integer ID_VARIEDAD, Double CANTIDAD_ACTIVACION, Integer ID_CLIENTE, SaPvp saPvp){
        SQLiteDatabase db = BaseDatos(context);
        String paso = "0";
        try {
            Integer idVari = (ID_VARIEDAD == null) ? -1 : ID_VARIEDAD;
            Integer aplif9 = 0;
            Integer grupof9 = 0;

            // The client id is an Integer, so the concatenated SQL gets only digits; an unknown
            // client leaves aplif9 at 0 and takes the normal path.
            Cursor c = db.rawQuery("select aplicarf9, grupof9 from Clientes where idcliente = " + ID_CLIENTE.toString(), null);
            if (c.moveToFirst()) {
                aplif9 = c.getInt(0);
                grupof9 = c.getInt(1);
            }
            c.close();
            paso = "aplif9==1";
            // Sales documents of classes 2, 3, 4 and 45 are searched, newest d.fecha first. A
            // grupof9 of 0 matches only the client itself, because the second clause requires a
            // non-zero group.
            if (aplif9 == 1) {
                // Busqueda 1 - Ultimo precio vendido al cliente o a los clientes de su mismo grupo
                c = db.rawQuery("select l.bruto, l.neto, l.dto_euro, l.dto1, l.dto2 " +
                                "from LineasDoc l " +
                                "join Documentos d on (d.id_documento = l.id_documento) " +
                                "join Clientes c on (c.idcliente = d.id_entidad_destino) " +
                                "where((d.id_clase_documento = 3)" +
                                    "or(d.id_clase_documento = 2)" +
                                    "or(d.id_clase_documento = 4)" +
                                    "or(d.id_clase_documento = 45)" +
                                ") and((c.grupof9 = ?  and c.idcliente = ?)" +
                                "or(c.grupof9 <> 0 and c.grupof9 =?)" +
                                ") and(l.id_articulo =?) " +
                                "order by d.fecha desc",
                        new String[]{grupof9.toString(), ID_CLIENTE.toString(), grupof9.toString(), ID_ARTICULO.toString()});
                // The stored line values are copied unchanged: no rounding and no client discount
                // are applied on this path, since aplif9 stays 1 and the block below is skipped.
                if (c.moveToFirst()) {
                    saPvp.EnOferta = 0;
                    saPvp.bruto = c.getDouble(0);
                    saPvp.neto = c.getDouble(1);
                    saPvp.dtoe = c.getDouble(2);
                    saPvp.dto1 = c.getDouble(3);
                    saPvp.dto2 = c.getDouble(4);

                } else {
                    // Busqueda 2 - Ultimo precio guardado en Ultimopvp; si no hay, se calcula como sin aplicarf9
                    c = db.rawQuery("select l.bruto, l.neto, l.dto_euro, l.dto1, l.dto2 " +
                                    "from Ultimopvp l " +
                                    "join Clientes c on (c.idcliente = l.id_entidad) " +
                                    "where ((c.grupof9 = ?  and c.idcliente = ?)" +
                                    "or(c.grupof9 <> 0 and c.grupof9 =?)" +
                                    ")  and(l.id_articulo =?) " +
                                    "order by l.fecha desc",
                            new String[]{grupof9.toString(), ID_CLIENTE.toString(), grupof9.toString(), ID_ARTICULO.toString()});
                    // aplif9 now tells whether Ultimopvp had a row; 0 sends the request through
                    // offers, conditions and the tariff below.
                    if (c.moveToFirst())
                        aplif9 = 1;
                    else
                        aplif9 = 0;
                    if (aplif9 == 1) {
                        saPvp.EnOferta = 0;
                        saPvp.bruto = c.getDouble(0);
                        saPvp.neto = c.getDouble(1);
                        saPvp.dtoe = c.getDouble(2);
                        saPvp.dto1 = c.getDouble(3);
                        saPvp.dto2 = c.getDouble(4);
                    }
                }
            }
            paso = "aplif9==0";
            if (aplif9 == 0) {
                // Separate holders keep the offer and condition results apart so they can be
                // compared; both start with EnOferta 0, which stays when the lookups are skipped.
                SaPvp saOferta = new SaPvp();
                SaPvp saCondic = new SaPvp();
                saOferta.EnOferta = 0;
                saCondic.EnOferta = 0;
                // For a CliRepresentaciones company with a tariff id above 0, both lookups are
                // skipped, so the tariff price is used.
                if (CliRepresentaciones && IDtarifa > 0) {
                    // solo se aplica la tarifa
                } else {
                    OfertasObtenerPrecio(context, DateIn, ID_ARTICULO, idVari, CANTIDAD_ACTIVACION, ID_CLIENTE, saOferta);
                    CondicionesObtenerPreciosPvp(context, ID_ARTICULO, idVari, CANTIDAD_ACTIVACION, ID_CLIENTE, saCondic);
                }

                // Origen: 0 = tarifa, 1 = condiciones, 2 = ofertas
                Integer Origen = 0;
                // With no offer price and no condition price, the tariff decides and Origen stays
                // 0.
                if (saOferta.EnOferta == 0 && saCondic.EnOferta == 0) {

                    Double
                            PVPbase,
                            iva,
                            COSTO,
                            COSTOBRUTO;

                    paso = "calcu precio partida";
                    c = db.rawQuery("select pvp,costo,costobruto,iva from articulos where id_articulo=?", new String[]{ID_ARTICULO.toString()});
                    c.moveToFirst();
                    PVPbase = c.getDouble(0);
                    COSTO = c.getDouble(1);
                    COSTOBRUTO = c.getDouble(2);
                    iva = c.getDouble(3);
                    c.close();

                    paso = "new satarifa";
                    SaTarifa saTarifa2 = new SaTarifa();
                    // Passing the article values read just above keeps TarifaObtenerPrecio from
                    // reading them again, since it rereads only when all four are -1.
                    TarifaObtenerPrecio(context, IDtarifa, ID_ARTICULO, idVari, CANTIDAD_ACTIVACION, PVPbase, COSTO, COSTOBRUTO, iva, saTarifa2);
                    saPvp.bruto = saTarifa2.bruto;
                    saPvp.neto = saTarifa2.neto;
                    saPvp.dtoe = saTarifa2.dtoe;
                    saPvp.dto1 = saTarifa2.dto1;
                    saPvp.dto2 = saTarifa2.dto2;
                    saPvp.EnOferta = 0;

                } else {
                    // EnOferta in the result follows the offer only, so a price from conditions
                    // alone leaves it 0.
                    saPvp.EnOferta = saOferta.EnOferta;
                    if (saPvp.EnOferta == 1 && saCondic.EnOferta == 1) {
                        // When both apply, the lower net price wins and a tie goes to the
                        // conditions; offer 8.00 and condition 8.00 give Origen 1.
                        if (saOferta.neto >= saCondic.neto) {
                            saPvp.bruto = saCondic.bruto;
                            saPvp.neto = saCondic.neto;
                            saPvp.dtoe = saCondic.dtoe;
                            saPvp.dto1 = saCondic.dto1;
                            saPvp.dto2 = saCondic.dto2;
                            Origen = 1;
                        } else {
                            saPvp.bruto = saOferta.bruto;
                            saPvp.neto = saOferta.neto;
                            saPvp.dtoe = saOferta.dtoe;
                            saPvp.dto1 = saOferta.dto1;
                            saPvp.dto2 = saOferta.dto2;
                            Origen = 2;
                        }
                    } else if (saPvp.EnOferta == 1 && saCondic.EnOferta == 0) {
                        saPvp.bruto = saOferta.bruto;
                        saPvp.neto = saOferta.neto;
                        saPvp.dtoe = saOferta.dtoe;
                        saPvp.dto1 = saOferta.dto1;
                        saPvp.dto2 = saOferta.dto2;
                        Origen = 2;
                    } else if (saPvp.EnOferta == 0 && saCondic.EnOferta == 1) {
                        saPvp.bruto = saCondic.bruto;
                        saPvp.neto = saCondic.neto;
                        saPvp.dtoe = saCondic.dtoe;
                        saPvp.dto1 = saCondic.dto1;
                        saPvp.dto2 = saCondic.dto2;
                        Origen = 1;
                    }
                }

                // Añadir el descuento del cliente
                paso = "añadir dto";
                // A missing client row or a null descuento counts as no client discount.
                Double dtoCliente = 0.;
                c = db.rawQuery("select descuento from Clientes where IdCliente = ?", new String[]{ID_CLIENTE.toString()});
                if (c.moveToFirst()) {
                    if (c.getType(0)==Cursor.FIELD_TYPE_NULL) dtoCliente = 0.;
                    else
                        dtoCliente = c.getDouble(0);
                }
                c.close();

                // The client discount is merged into the existing discount fields only when the
                // price already shows a discount and Config allows showing that origin as a
                // discount. Otherwise the net price becomes the new gross price, and the client
                // discount is the only one shown. The values set below are not rounded again.
                if (!(saPvp.neto >= saPvp.bruto) && (!(Origen == 0 && getVer_tarifa_como_dto() == 0) &&
                        !(Origen == 1 && getVer_cond_esp_como_dto() == 0) &&
                        !(Origen == 2 && getVer_ofertas_como_dto() == 0))) {
                    paso = "2";
                    // With a zero client discount this branch leaves saPvp as it is.
                    if (dtoCliente != 0.) {
                        if (saPvp.dto1 != 0. || saPvp.dto2 != 0.) {
                            // One percentage slot is free, so the client discount fills dto2: neto
                            // 9 with 10% becomes 8.1, while dto1 keeps its value.
                            if (saPvp.dto2 == 0.) {
                                paso = "4";
                                saPvp.neto = saPvp.neto * Redon((1. - dtoCliente / 100.), 4);
                                saPvp.dto2 = dtoCliente;
                            } else {
                                // Both slots are taken, so everything is merged into one derived
                                // dto1: bruto 10, neto 8 and 10% give neto 7.2 and dto1 = (1 -
                                // 7.2/10) * 100 = 28, with dtoe and dto2 cleared.
                                paso = "5";
                                saPvp.neto = saPvp.neto * Redon((1. - dtoCliente / 100.), 4);
                                saPvp.dtoe = 0.;
                                saPvp.dto1 = (1. - saPvp.neto / saPvp.bruto) * 100.;
                                saPvp.dto2 = 0.;
                            }
                        } else {
                            // Only a money discount or none so far, so the client discount goes
                            // into dto1.
                            paso = "3";
                            saPvp.neto = saPvp.neto * Redon((1. - dtoCliente / 100.), 4);
                            saPvp.dto1 = dtoCliente;
                        }
                    }
                } else {
                    // Example: neto 10 and a 5% client discount give bruto 10, neto 9.5 and dto1
                    // 5; with no client discount the price is shown flat with all discounts 0.
                    paso = "1";
                    saPvp.bruto = saPvp.neto;
                    saPvp.neto = saPvp.neto * Redon((1. - dtoCliente / 100.), 4);
                    saPvp.dtoe = 0.;
                    saPvp.dto1 = dtoCliente;
                    saPvp.dto2 = 0.;
                }
            }
        }
        catch (Exception ex) {
                // paso names the failing step in the title, for example Error en PVP(añadir dto).
                Mensaje(context, "Error en PVP(" + paso + ")", ex.getMessage());
        }
        db.close();
    }
    /**
     * Rounds by formatting with the given number of decimals and parsing the text back;
     * Locale.ENGLISH keeps a dot as the decimal mark so Double.valueOf can read it. Redon(3.14159,
     * 2) gives 3.14, and a null value or null count throws.
     */
    public Double Redon(Double df, Integer dec){
        return  Double.valueOf(String.format(Locale.ENGLISH,"%."+dec.toString()+"f",df));
    }
    /**
     * Parses dot-decimal text; null or any text Double.valueOf rejects gives 0 instead of an
     * exception.
     */
    public Double StrToDouble(String instr) {
        Double outdd;
        try {
            outdd=Double.valueOf(instr);
        } catch (Exception ex){
            outdd =  0.;
        }
        return outdd;
    }
    /**
     * Reads text written with a comma as the decimal mark and dots as thousands separators: all
     * dots are removed first, then the comma becomes a dot, so 1.234,5 gives 1234.5. Text that
     * cannot be parsed gives 0.
     */
    public Double StrToDecimal(String instr) {
        Double outdd;
        try {
                outdd = (instr=="") ?
                    Double.valueOf(0) :
                Double.valueOf((instr.replace(".","")).replace(",","."));
            } catch (Exception ex){
            outdd =  0.;
        }
        return outdd;
    }
    /**
     * Parses a decimal integer; null, empty or out-of-range text gives 0.
     */
    public Integer StrToInt(String instr) {
        Integer outii;
        try {
            outii=Integer.valueOf(instr);
        } catch (Exception ex){
            outii =  0;
        }
        return outii;
    }

    /**
     * Fills saTarifa with the price of an article in tariff ID_TARIFA. The tariff header supplies
     * the rounding settings, a default mark-up mode and a general discount. Then a line for the
     * article, a line for one of its groups and finally the header's general rule are tried in
     * that order until one of them gives a price.
     */
    public void TarifaObtenerPrecio(Context context, Integer ID_TARIFA, Integer ID_ARTICULO, Integer ID_VARIEDAD, Double CANTIDAD_ACTIVACION, Double PVPbase, Double COSTO, Double COSTOBRUTO, Double iva, SaTarifa saTarifa){
        SQLiteDatabase db = BaseDatos(context);
        String paso = "0";
        try {
            Integer
                    IdVari = (ID_VARIEDAD == null) ? -1 : ID_VARIEDAD;

            Integer
                    SOBRE_COSTO = 0,
                    Redondeo = 0,
                    Tipo_redondeo = 0,
                    Sobre_redondeo = 0;
            Double
                    Cifra_redondeo = 0.01,
                    descuento = 0.;
            paso = "decimal";
            Decimal Precio = new Decimal();

            Cursor c;

            paso = "lin gentar";
            // Without a header row the defaults remain: no rounding, discount mode, step 0.01 and
            // no general discount.
            c = db.rawQuery("SELECT REDONDEO, CIFRA_REDONDEO, TIPO_REDONDEO, SOBRE_REDONDEO,sobre_costo, descuento FROM TARIFAS WHERE NUM_TARIFA = ?", new String[]{ID_TARIFA.toString()});
            if (c.moveToFirst()) {
                Redondeo = c.getInt(0);
                Tipo_redondeo = c.getInt(2);
                Sobre_redondeo = c.getInt(3);
                Cifra_redondeo = c.getDouble(1);
                SOBRE_COSTO = c.getInt(4);
                descuento = c.getDouble(5);
            }
            c.close();

            paso = "precio partida";
            // All four inputs set to -1 ask the method to read the article itself; Pvp passes real
            // values and so skips this query.
            if (PVPbase == -1. && COSTO == -1. && (COSTOBRUTO == -1. && iva == -1.)) {
                c = db.rawQuery("select pvp,costo,costobruto,iva from articulos where id_articulo=?", new String[]{ID_ARTICULO.toString()});
                c.moveToFirst();
                PVPbase = c.getDouble(0);
                COSTO = c.getDouble(1);
                COSTOBRUTO = c.getDouble(2);
                iva = c.getDouble(3);
                c.close();
            }
            // precio base:
            saTarifa.bruto = PVPbase;
            saTarifa.neto = PVPbase;
            saTarifa.dtoe = 0.;
            saTarifa.dto1 = 0.;
            saTarifa.dto2 = 0.;
            paso = "lin art y vari";
            String[] argsLin = new String[]{ID_TARIFA.toString(), ID_ARTICULO.toString(), IdVari.toString(), CANTIDAD_ACTIVACION.toString()};
            paso = "lin art";
            // Article lines for this tariff, with no variety or the given one and an activation
            // quantity up to the requested one, ordered as in the offer lookups; only the first
            // row is used.
            c = db.rawQuery("select SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP from tarifaslin WHERE NUM_TARIFA = ? AND  ID_ARTICULO = ? AND  ((ID_VARIEDAD is null) OR (ID_VARIEDAD = ?)) and cantidad_activacion<=? ORDER BY ID_VARIEDAD,cantidad_activacion desc", argsLin);
            boolean exists = false;
            if (c.moveToFirst()) {
                // A positive PVP on the line is a fixed price taken as it is, without the header's
                // step rounding.
                if (c.getDouble(4) > 0) {
                    saTarifa.bruto = c.getDouble(4);
                    saTarifa.neto = c.getDouble(4);
                    saTarifa.dtoe = 0.;
                    saTarifa.dto1 = 0.;
                    saTarifa.dto2 = 0.;
                    exists = true;
                } else {
                    saTarifa.bruto = PVPbase;
                    saTarifa.dtoe = c.getDouble(1);
                    saTarifa.dto1 = c.getDouble(2);
                    saTarifa.dto2 = c.getDouble(3);
                    // Otherwise the line's discounts or mark-up apply to the article's pvp or
                    // cost. SOBRE_COSTO takes the line's mode only when that gave a price, so the
                    // header's mode is still there if the general rule has to run.
                    exists = ObtenerPrecio(context, iva, Redondeo, Cifra_redondeo, Tipo_redondeo, Sobre_redondeo, c.getInt(0), PVPbase, COSTO, COSTOBRUTO, saTarifa.dtoe, saTarifa.dto1, saTarifa.dto2, Precio);
                    saTarifa.neto = Precio.dato;
                    if (exists) SOBRE_COSTO = c.getInt(0);
                }
            }
            c.close();
            if (!exists) {
                paso = "lin grupos";
                // Group lines ignore variety and quantity, and the first line by group id is used.
                c = db.rawQuery("select SOBRE_COSTO, DTO_EUROS, DTO1, DTO2, PVP  from tarifaslin join articulos_grupos on (tarifaslin.id_grupo_articulo=articulos_grupos.id_grupo) WHERE NUM_TARIFA = ? AND " +
                                " articulos_grupos.ID_ARTICULO = ? ORDER BY ID_grupo_Articulo",
                        new String[]{ID_TARIFA.toString(), ID_ARTICULO.toString()});

                if (c.moveToFirst()) {
                    if (c.getDouble(4) > 0) {
                        saTarifa.bruto = c.getDouble(4);
                        saTarifa.neto = c.getDouble(4);
                        saTarifa.dtoe = 0.;
                        saTarifa.dto1 = 0.;
                        saTarifa.dto2 = 0.;
                        exists = true;
                    } else {
                        saTarifa.bruto = PVPbase;
                        saTarifa.dtoe = c.getDouble(1);
                        saTarifa.dto1 = c.getDouble(2);
                        saTarifa.dto2 = c.getDouble(3);
                        exists = ObtenerPrecio(context, iva, Redondeo, Cifra_redondeo, Tipo_redondeo, Sobre_redondeo, c.getInt(0), PVPbase, COSTO, COSTOBRUTO, saTarifa.dtoe, saTarifa.dto1, saTarifa.dto2, Precio);
                        saTarifa.neto = Precio.dato;
                        if (exists) SOBRE_COSTO = c.getInt(0);
                    }
                }
                c.close();
            }
            // General rule: the header's descuento becomes dto1, and its sobre_costo picks
            // discount mode or mark-up mode.
            if (!exists) {
                paso = "general";
                saTarifa.bruto = PVPbase;
                saTarifa.dtoe = 0.;
                saTarifa.dto1 = descuento;
                saTarifa.dto2 = 0.;
                exists = ObtenerPrecio(context, iva, Redondeo, Cifra_redondeo, Tipo_redondeo, Sobre_redondeo, SOBRE_COSTO, PVPbase, COSTO, COSTOBRUTO, saTarifa.dtoe, saTarifa.dto1, saTarifa.dto2, Precio);
                saTarifa.neto = Precio.dato;
            }
            paso = "devolucion";
            if (exists) {

                // A cost-based price below the gross is shown as one percentage against pvp, so
                // bruto 10 and neto 7.5 give dto1 25; a discount-mode price keeps its own dtoe,
                // dto1 and dto2.
                if (!(CliAlvarez) && !(saTarifa.neto >= saTarifa.bruto)) {
                    // sobre costo: la diferencia con el bruto se presenta como dto. 1
                    if (SOBRE_COSTO != 0) {
                        saTarifa.dtoe = 0.;
                        saTarifa.dto1 = (1. - saTarifa.neto / saTarifa.bruto) * 100.;
                        saTarifa.dto2 = 0.;
                    }
                } else {
                    /* El Bruto = Neto*/
                    saTarifa.bruto = saTarifa.neto;
                    saTarifa.dtoe = 0.;
                    saTarifa.dto1 = 0.;
                    saTarifa.dto2 = 0.;
                    // For CliAlvarez, the discounts from the article record are then applied to
                    // that gross price, with nulls counting as 0: bruto 20, desc_euro 2, dto1 10
                    // and dto2 5 give (20 - 2) * 0.9 * 0.95 = 15.39.
                    if (CliAlvarez) {
                    /*  Para este cliente el precio de la tarifa siempre es bruto y
                        se le aplican el dto. en euros y los dtos. de la ficha del articulo. */
                        c = db.rawQuery("select a.desc_euro,a.dto1,a.dto2 from articulos a where a.id_articulo=?", new String[]{ID_ARTICULO.toString()});
                        c.moveToFirst();
                        if (c.getType(0)!=Cursor.FIELD_TYPE_NULL) saTarifa.dtoe = c.getDouble(0);
                        if (c.getType(1)!=Cursor.FIELD_TYPE_NULL) saTarifa.dto1 = c.getDouble(1);
                        if (c.getType(2)!=Cursor.FIELD_TYPE_NULL) saTarifa.dto2 = c.getDouble(2);
                        saTarifa.neto = Redon((saTarifa.bruto - saTarifa.dtoe) *(1. - saTarifa.dto1 / 100.) * (1. - saTarifa.dto2 / 100.), 4);
                    }
                }

            } else {
                // No level gave a price, so the article price is returned flat.
                saTarifa.bruto = PVPbase;
                saTarifa.neto = PVPbase;
                saTarifa.dtoe = 0.;
                saTarifa.dto1 = 0.;
                saTarifa.dto2 = 0.;
            }
            // Rounding to the Config decimals happens last, so the presentation logic above works
            // at full precision.
            saTarifa.bruto = Redon(saTarifa.bruto,getDecart(false));
            saTarifa.neto = Redon(saTarifa.neto,getDecart(false));
            saTarifa.dtoe = Redon(saTarifa.dtoe,getDecart(false));
            saTarifa.dto1 = Redon(saTarifa.dto1,getDecpor());
            saTarifa.dto2 = Redon(saTarifa.dto2,getDecpor());
        }
        catch (Exception ex) {
            Mensaje(context,"Error TarifaObtenerPrecio (" + paso + ")", ex.getMessage());
        }
        db.close();
    }
    /**
     * Writes every field back to Config in the order of the placeholders. The update has no WHERE
     * clause, so it changes all rows of the table. Fields map to columns as in CargarProperties:
     * licencia goes to imac, subapp to mesas and enhorizontal to orientacion.
     */
    public void SalvarProperties(Context context){
        SQLiteDatabase db = BaseDatos(context);
        try {
            db.execSQL("update config set empleado=?,pass=?,servicioweb=?,empresa=?,privilegios=?,online=?,idemp=?,servicioweb2=?,webactiva=?," +
                            "filtrogrupo=?,decartiva=?,decart=?,deccant=?,decpor=?,redondeo=?,cifra_redondeo=?,tipo_redondeo=?,sobre_redondeo=?," +
                            "fotoart=?,cif=?,idempre=?," +
                            "ver_tarifa_como_dto=?,ver_ofertas_como_dto=?,ver_cond_esp_como_dto=?," +
                            "iva_art=?,imac=?,ventasivainc=?,mesas=?,filtrogruart=?,tapaextra=?,orientacion=?,impresora=?,emulacion=?",
                    new Object[]{empleado, pass, servicioweb, empresa, privilegios, online, idemp, servicioweb2, webactiva,
                            filtrogrupo, decartiva, decart, deccant, decpor, redondeo, cifra_redondeo, tipo_redondeo, sobre_redondeo,
                            fotoart, cif, idempre,
                            ver_tarifa_como_dto, ver_ofertas_como_dto, ver_cond_esp_como_dto,
                            iva_art, licencia, ventasivainc, subapp, filtrogruart, tapaextra, enhorizontal,impresora,emulacion});
        }
        catch (Exception ex){
            Mensaje(context,"Error SalvarProperties", ex.getMessage());
        }
        db.close();
    }

    /**
     * Lets the user choose between the two web services; the chosen option number becomes
     * webactiva and is saved at once.
     */
    public void SelecRed(final Context context){
        try {

            final String[] NotiArray = {"Red Local","Red Pública"};
            AlertDialog.Builder SelecRedD = new AlertDialog.Builder(context);
            // Pones el titulo y lo ajustas
            final LayoutInflater inflater = LayoutInflater.from(SelecRedD.getContext());
            final View convertView = inflater.inflate(R.layout.dialog_tit,null);
            final TextView titulo = convertView.findViewById(R.id.DialogTit);
            titulo.setText("SELECCIONE RED");
            SelecRedD.setCustomTitle(convertView);

            // webactiva 1 or 2 marks the first or second entry as the current choice; which + 1
            // converts the tapped index back, and Config is written only when the value changed.
            SelecRedD.setSingleChoiceItems(NotiArray, getWebactiva()-1, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        int nuevo = which+1;
                                        if(nuevo!=getWebactiva()){
                                            setWebactiva(nuevo);
                                            SalvarProperties(context);
                                        }
                                        dialog.dismiss();
                                    }
                                }
            );
            // The dialog is not cancelable, so it closes only when an entry is tapped.
            SelecRedD.setCancelable(false);
            SelecRedD.show();
        } catch(Exception ex){
            Mensaje(context,"Error SelecRed", ex.getMessage());
        }
    }
    /**
     * Reads characters 41 and 42 of the privilege string as a number; blank characters make
     * Integer.valueOf throw.
     */
    public int getCCDefecto(){
        return Integer.valueOf(getPrivilegios(41,43).trim()).intValue();
    }
    /**
     * Characters 32 and 33 of the privilege string, parsed the same way.
     */
    public int getCajaDefecto(){
        return Integer.valueOf(getPrivilegios(32,34).trim()).intValue();
    }
    public void setPrivilegios(String s){
        privilegios=s;
    }
    /**
     * Returns the characters from desde up to but not including hasta, padding a short privilege
     * string from the default first. The padding is stored back into privilegios, so later reads
     * such as getSerie see the full string.
     */
    public String getPrivilegios(int desde, int hasta){
        if (hasta == 0) hasta=43; // Para pedir “hasta el final” usar 0 como segundo parámetro.
        String privi = "";
        String PriviDefecto = "NPNNN11 1 1 A 1 0 1TSNNN          SNNNNNN00";

        if(privilegios.length()<43) {
            // Padding starts at the current length, so the result is 43 characters long.
            privi = PriviDefecto.substring(privilegios.length());
            privilegios = privilegios + privi;
        }

        return privilegios.substring(desde,hasta);
    }
    public void setEmpresa(String s){
        empresa = s;
    }
    public String getEmpresa(){
        return empresa;
    }
    public void setFiltrogrupo(Integer v){
        filtrogrupo=v;
    }
    public int getFiltrogrupo(){
        return filtrogrupo;
    }
    public void setUpload(boolean v){
        upload=v;
    }
    public boolean getUpload(){
        return upload;
    }
    public void setEmpleado(String s){
        empleado = s;
    }
    public String getEmpleado(){
        return empleado;
    }
    public void setPass(String s){
        pass = s;
    }
    public String getPass(){
        return pass;
    }
    public void setServicioweb(String s){
        servicioweb = s;
    }
    public String getServicioweb(){
        // webactiva 2 selects the second service; any other value gives the first.
        String svWeb = (webactiva==2) ? servicioweb2 : servicioweb;
        return svWeb;
    }
    public void setServicioweb2(String s){
        servicioweb2 = s;
    }
    public String getServicioweb2(){
        return servicioweb2;
    }
    public String getServicioweb1(){ return servicioweb; }
    public void setWebactiva(Integer s){
        webactiva = s;
    }
    public Integer getWebactiva(){
        return webactiva;
    }
    public void setOnline(Integer v){
        online = 0;
    }

    public Integer getFotoart(){
        return fotoart;
    }
    public void setFotoart(Integer s){
        fotoart = s;
    }

    public Integer getEnHorizontal(){
        return enhorizontal;
    }
    public void setEnHorizontal(Integer s){
        enhorizontal = s;
    }
    public String getCif(){
        return cif;
    }
    public Integer getIdemp(){ return idemp; }

    public Integer getDecartiva(){
        return decartiva;
    }
    /**
     * Max asks for the fixed upper limit of 4 decimals instead of the configured count.
     */
    public Integer getDecart(boolean Max){
        return (Max) ? 4 : decart;
    }

    public Integer getDeccant(boolean Max){
        return (Max) ? 4: deccant;
    }

    public Integer getDecpor(){
        return decpor;
    }

    public Integer getRedondeo(){
        return redondeo;
    }
    public Double getCifra_redondeo(){
        return cifra_redondeo;
    }
    public Double getIva_art(){
        return iva_art;
    }
    public Integer getTipo_redondeo(){
        return tipo_redondeo;
    }
    public Integer getSobre_redondeo(){
        return sobre_redondeo;
    }

    public Integer getIdempre() {
        return idempre;
    }

    /**
     * Tipo 1 to 4 read two-character fields at positions 6, 8, 10 and 12 of the privilege string,
     * trimmed; any other Tipo gives 1.
     */
    public String getSerie(int Tipo, int Idemp) {
        String Serie;
        if (Tipo == 1)
            Serie = privilegios.substring(6, 8).trim();
        else if (Tipo == 2)
            Serie = privilegios.substring(8, 10).trim();
        else if (Tipo == 3)
            Serie = privilegios.substring(10, 12).trim();
        else if (Tipo == 4)
            Serie = privilegios.substring(12, 14).trim();
        else
            Serie = "1";
        return Serie;
    }
    public Integer getVer_tarifa_como_dto(){
        return ver_tarifa_como_dto;
    }
    public Integer getVer_ofertas_como_dto(){
        return ver_ofertas_como_dto;
    }
    public Integer getVer_cond_esp_como_dto(){
        return ver_cond_esp_como_dto;
    }
    public String getLicencia(){
        return licencia;
    }
    /**
     * Identifies the device by the telephony device id, then by Build.SERIAL when that is null,
     * then by ANDROID_ID when the serial is null or unknown.
     */
    public String getImacDispo(){
        TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String amac = mngr.getDeviceId();
        if(amac == null) {
            amac = Build.SERIAL;
            if (amac == null || amac.contentEquals("unknown"))
                amac = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return  amac;
    }
    public int getOnline(){
        return 0;
    }
    public String getTaquilla(){
        return "http://www.servicio.example/Taquilla";
    }
}
