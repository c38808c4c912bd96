/*
 * Covers start-up, configuration against the test server, full and change-only downloads, upload
 * of changed clients, printer and orientation settings, the switch to table mode, licence release
 * and the ticket logo. Results are checked through local queries on the app's tables, servidor
 * queries on the server's, and the app object's properties. The opciones helper reaches the
 * settings screen from the launcher tile.
 */
package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Start, setup, downloads, upload, settings, licence and the ticket logo. */
public class SincronizacionTest extends PruebaApp {

    private ActivityOpciones opciones(ActivityPrincipal inicio) {
        inicio.findViewById(R.id.LayPrincipal_opciones).performClick();
        return siguiente(inicio, ActivityOpciones.class);
    }

    @Test
    public void primerArranqueCreaLaCarpetaYAbreLaConfiguracion() {
        // With nothing configured yet, the first launch creates the GesMovil folder in external
        // storage and moves on to the configuration screen.
        ActivityPrincipal inicio = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "GesMovil").isDirectory());
        siguiente(inicio, ActivityServicioWeb.class);
    }

    @Test
    public void configuracionGuardaConfigYCargaPropiedades() {
        // Employee 1 with password 1234 is accepted, and the company name, service URL and
        // privileges are then kept.
        ActivityPrincipal inicio = configurar("1", "1234").get();
        assertEquals("DEMO DISTRIBUCIONES SL", local("select empresa from Config"));
        assertEquals(servidor.url(), app.getServicioweb());
        assertEquals("S", app.getPrivilegios(0, 1));
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.LayPrincipal_ventas).getVisibility());
        // In the default mode, the sales tile shows and the tables tile stays hidden.
        assertEquals(View.GONE, inicio.findViewById(R.id.LayPrincipal_mesas).getVisibility());
        // No database copy is written to the GesMovil folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "GesMovil/DBGesMovil.s3db").exists());
    }

    @Test
    public void baseDeLaVersion35SeActualizaAlArrancar() {
        // Builds a database at version 35 and removes a column from it, to stand for an older
        // install; it is closed before the app opens it.
        SQLiteDatabase db = new BDGesMovil(app, "DBGesMovil", null, 35).getWritableDatabase();
        db.execSQL("alter table Documentos drop column stopacocina");
        db.execSQL("insert into Config (empleado, idempre, empresa) values (1, 7, 'DEMO DISTRIBUCIONES SL')");
        db.close();
        Robolectric.buildActivity(ActivityPrincipal.class).setup();
        // Opening it on launch must cope with the old schema and keep the existing Config row.
        assertEquals("7", local("select idempre from Config"));
    }

    @Test
    public void contrasenaErroneaMuestraElMotivoYNoGuarda() {
        configurar("1", "mala");
        assertEquals("Empleado o contraseña incorrectos", textoDialogo(R.id.LblDialogo_msg));
        // A refused login saves nothing to Config.
        assertNull(local("select empresa from Config"));
    }

    @Test
    public void descargarTodoLlenaLasTablas() {
        configurarYDescargar();
        assertEquals("3", local("select count(*) from Clientes"));
        assertEquals("3", local("select count(*) from Articulos"));
        assertEquals("2", local("select count(*) from Proveedores"));
        assertEquals("3", local("select count(*) from Grupos_ent"));
        assertEquals("2", local("select count(*) from Entidades_grupos"));
        assertEquals("4", local("select count(*) from Contadores_doc"));
        assertEquals("4", local("select count(*) from Entidades"));
        assertEquals("3", local("select count(*) from Iva_recargo"));
        // modi records when the download happened; the change-only download compares against it.
        assertNotNull(local("select modi from Config"));
        assertEquals("C/ Mayor 1", local("select domicilio from Config"));
    }

    @Test
    public void descargarCambiosTraeSoloLoCambiado() throws Exception {
        ActivityOpciones opciones = opciones(configurarYDescargar());
        String modi = local("select modi from Config");
        // The client's modi is set one minute (60000 ms) after the local stamp, so the client
        // counts as changed.
        servidor.ejecutar("update clientes set nombre='BAR LA PLAZA NUEVO', modi=? where codcli=1",
                new java.sql.Timestamp(java.sql.Timestamp.valueOf(modi).getTime() + 60000));
        // The price changes without touching modi, so the change-only download skips it and the
        // old 0.5 stays.
        servidor.ejecutar("update articulos set pvp=9.99 where codigo='AGUA50'");
        pulsar(opciones, R.id.TrOpciones_downcambios);
        assertEquals("BAR LA PLAZA NUEVO", local("select nombre from Clientes where codcli=1"));
        // The changed client replaces its row instead of adding one.
        assertEquals("3", local("select count(*) from Clientes"));
        assertEquals("0.5", local("select pvp from Articulos where codigo='AGUA50'"));
    }

    @Test
    public void subirCambiosLlevaLosClientesAlServidor() throws Exception {
        ActivityOpciones opciones = opciones(configurarYDescargar());
        android.database.sqlite.SQLiteDatabase db = app.BaseDatos(app);
        db.execSQL("update Clientes set telefono='950999999', modi=current_timestamp where codcli=2");
        // A client created on the device carries negative ids and a modi stamp, which marks it for
        // upload.
        db.execSQL("insert into Clientes (idcliente, codcli, nombre, modi) values (-1, -1, 'CLIENTE NUEVO', current_timestamp)");
        db.close();
        pulsar(opciones, R.id.TrOpciones_upload);
        assertEquals("950999999", servidor.valor("select telefono from clientes where codcli=2"));
        Object id = servidor.valor("select idcliente from clientes where nombre='CLIENTE NUEVO'");
        // After the upload, the local row takes the id the server assigned, and its code becomes
        // 3.
        assertEquals(id.toString(), local("select idcliente from Clientes where nombre='CLIENTE NUEVO'"));
        assertEquals("3", local("select codcli from Clientes where nombre='CLIENTE NUEVO'"));
        // Every modi stamp is cleared once uploaded.
        assertEquals("0", local("select count(*) from Clientes where modi is not null"));
    }

    @Test
    public void ajustesDeImpresoraYOrientacionSeGuardan() {
        ActivityOpciones opciones = opciones(configurar("1", "1234").get());
        opciones.findViewById(R.id.TrOpciones_impre).performClick();
        // Emulation option 2 is picked, and then the printer's name is asked for.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        ((EditText) vistaDialogo(R.id.EdtCadena)).setText("IMPRESORA-BT");
        pulsarDialogo(R.id.BtnCadena_pos);
        pulsar(opciones, R.id.RbtOpciones_horz);
        assertEquals("IMPRESORA-BT", local("select impresora from Config"));
        assertEquals("2", local("select emulacion from Config"));
        assertEquals("1", local("select orientacion from Config"));
    }

    @Test
    public void cambioDeModoPideLaContrasena() {
        ActivityPrincipal inicio = configurar("1", "1234").get();
        ActivityOpciones opciones = opciones(inicio);
        View version = opciones.findViewById(R.id.LblOpciones_version);
        // A long press on the version label asks for a password before switching mode.
        version.performLongClick();
        ((EditText) vistaDialogo(R.id.EdtPassword)).setText("mala");
        pulsarDialogo(R.id.BtnPassword_pos);
        // The message text, trailing space included, must match exactly.
        assertEquals("password incorrecto ", textoDialogo(R.id.LblDialogo_msg));
        // subapp stays 0 after a wrong password.
        assertEquals(0, app.subapp);

        version.performLongClick();
        ((EditText) vistaDialogo(R.id.EdtPassword)).setText("1234");
        pulsarDialogo(R.id.BtnPassword_pos);
        pulsarDialogo(R.id.BtnDialogo_pos);
        assertEquals("1", local("select mesas from Config"));
        // A new launch reads mesas=1 and swaps the sales tile for the tables tile.
        inicio = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.LayPrincipal_mesas).getVisibility());
        assertEquals(View.GONE, inicio.findViewById(R.id.LayPrincipal_ventas).getVisibility());
    }

    @Test
    public void liberarLicenciaSinServidorNoCambiaNada() {
        ActivityOpciones opciones = opciones(configurar("1", "1234").get());
        String imac = local("select imac from Config");
        pulsar(opciones, R.id.TrOpciones_liblic);
        // The licence id stays unchanged and the settings screen stays open.
        assertEquals(imac, local("select imac from Config"));
        assertFalse(opciones.isFinishing());
    }

    @Test
    public void logoDelTicketSeDescargaDelServidor() throws Exception {
        ActivityOpciones opciones = opciones(configurar("1", "1234").get());
        opciones.findViewById(R.id.TrOpciones_ticket).performClick();
        ActivityTicket ticket = siguiente(opciones, ActivityTicket.class);
        pulsar(ticket, R.id.BtnLogotic_cargar);
        // The logo the server holds for the company is stored locally as the same text and drawn
        // on the ticket screen.
        assertEquals(servidor.valor("select cast(logotic as varchar) from empresa"),
                local("select cast(logotic as text) from Config"));
        assertNotNull(((ImageView) ticket.findViewById(R.id.ImgLogoTic)).getDrawable());
    }
}
