package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Area A: start, setup, download, upload, settings, licence and ticket logo. */
public class SincronizacionTest extends PruebaApp {

    @Test
    public void primerArranqueAbreLaConfiguracion() {
        ActivityPrincipal inicio = org.robolectric.Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        assertEquals(ActivityServicioWeb.class.getName(),
                shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "GesMovil").isDirectory());
    }

    @Test
    public void configuracionGuardaConfigYCargaPropiedades() {
        configurar("1", "1234");
        assertEquals("DEMO DISTRIBUCIONES SL", local("select empresa from Config"));
        assertEquals(servidor.url(), app.getServicioweb());
        assertEquals("S", app.getPrivilegios(0, 1));
    }

    @Test
    public void descargarTodoLlenaLasTablas() {
        configurarYDescargar();
        assertEquals("3", local("select count(*) from Clientes"));
        assertEquals("3", local("select count(*) from Articulos"));
        assertEquals("2", local("select count(*) from Proveedores"));
        assertEquals("3", local("select count(*) from Grupos_ent"));
        assertEquals("4", local("select count(*) from Contadores_doc"));
        assertNotNull(local("select modi from Config"));
    }
}
