package com.dorlavik.gesmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;

import servicioweb.Servidor;

/**
 * Base of the tests: starts the stand-in web service on a free port of 127.0.0.1 and drives the
 * app from its launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    protected Servidor servidor;
    protected MiAplicacion app;

    @Before
    public void arrancarServidor() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; url()
        // gives the address actually bound.
        servidor = new Servidor(0);
        app = (MiAplicacion) RuntimeEnvironment.getApplication();
    }

    @After
    public void pararServidor() throws Exception {
        // Stopped after every test so no server or its store carries over into the next test.
        servidor.parar();
    }

    /** Runs the main looper until every AsyncTask has ended and its results were delivered. */
    protected static void esperar() {
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its running and queued tasks can be
        // counted.
        ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 30 s and fails the test instead of hanging on a task that never ends.
        long fin = System.currentTimeMillis() + 30000;
        int quietas = 0;
        // Three quiet checks in a row are needed because a finished task can post a result that
        // starts another task; one quiet sample could fall in that gap.
        while (quietas < 3) {
            if (System.currentTimeMillis() > fin) fail("las tareas no terminan");
            try {
                // Lets background threads run between checks, so three quiet passes take at least
                // about 90 ms.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Runs everything posted to the main looper, such as onPostExecute, which may queue
            // further tasks.
            shadowOf(Looper.getMainLooper()).idle();
            boolean quieto = tareas.getActiveCount() == 0 && tareas.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy check starts the count again from zero.
            quietas = quieto ? quietas + 1 : 0;
        }
    }

    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** The screen the activity started last, opened as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        // This takes the intent off the queue, so it can be opened only once; if nothing was
        // started, the next line throws a NullPointerException.
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return abrir(clase, intent);
    }

    /** Taps a date field and sets the date (yyyy-mm-dd) in the picker it opens. */
    protected static void fecha(Activity a, int id, String fecha) {
        a.findViewById(id).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] f = fecha.split("-");
        // DatePicker months count from 0, so month 3 of the text goes in as 2.
        d.updateDate(Integer.parseInt(f[0]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[2]));
        // The positive button is what delivers the date to the field's listener.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
    }

    protected static void teclear(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    protected static void pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
        esperar();
    }

    /** The view with this id in the newest dialog still showing that has one (a Dialogo, a DiagNumero ...). */
    protected static View vistaDialogo(int id) {
        java.util.List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        // Goes from newest to oldest and skips dismissed dialogs, because the shown list keeps
        // them; null when no open dialog has the view.
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            View v = dialogos.get(i).isShowing() ? dialogos.get(i).findViewById(id) : null;
            if (v != null) return v;
        }
        return null;
    }

    protected static void pulsarDialogo(int id) {
        // Throws a NullPointerException when no open dialog holds the view.
        vistaDialogo(id).performClick();
        esperar();
    }

    /** The text of a dialog's view, e.g. textoDialogo(R.id.LblDialogo_msg): the message of app.Mensaje. */
    protected static String textoDialogo(int id) {
        View v = vistaDialogo(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** A single value of the app's local database. */
    protected String local(String sql, String... args) {
        // A fresh handle each call, closed afterwards; the result is the first column of the first
        // row, or null when there are no rows.
        SQLiteDatabase db = app.BaseDatos(app);
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Launcher, then the setup screen it opens, filled with the stand-in's address and the employee. */
    protected ActivityController<ActivityPrincipal> configurar(String empleado, String password) {
        // On a first run the launcher opens the setup screen, which siguiente then expects.
        ActivityController<ActivityPrincipal> inicio = Robolectric.buildActivity(ActivityPrincipal.class).setup();
        ActivityServicioWeb web = siguiente(inicio.get(), ActivityServicioWeb.class);
        teclear(web, R.id.EtxtServWeb_web, servidor.url());
        teclear(web, R.id.EtxtServWeb_empleado, empleado);
        teclear(web, R.id.EtxtServWeb_password, password);
        web.findViewById(R.id.RbServWeb_1).performClick();
        pulsar(web, R.id.BtnServWeb_aceptar);
        // Sends the launcher through pause and resume again, as coming back to it would, so what
        // tests check on it follows the saved setup.
        inicio.pause().resume();
        return inicio;
    }

    /** Setup with the demo employee, then Opciones -> "Descargar todo" -> "Si". */
    protected ActivityPrincipal configurarYDescargar() {
        ActivityPrincipal inicio = configurar("1", "1234").get();
        inicio.findViewById(R.id.LayPrincipal_opciones).performClick();
        ActivityOpciones opciones = siguiente(inicio, ActivityOpciones.class);
        opciones.findViewById(R.id.TrOpciones_downtodo).performClick();
        // The confirmation's positive button; pulsarDialogo waits until the download tasks end.
        pulsarDialogo(R.id.BtnDialogo_pos);
        return inicio;
    }
}
