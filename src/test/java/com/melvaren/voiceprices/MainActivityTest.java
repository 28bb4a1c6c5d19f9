/*
 * Drives MainActivity through Robolectric against one ClientApiStub that is shared by every test,
 * from signing in to saving a price. The stub starts once per class, and its loopback address goes
 * into the voiceprices.base system property before any activity is built. Before each test the
 * stub's data and sessions are reloaded from the file, so saved prices and sessions do not carry
 * over between tests. Each test finds views by the text they show, and the await helper runs
 * queued main-thread work and polls until that text appears.
 */
package com.melvaren.voiceprices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvaren.voiceprices.stub.ClientApiStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs each job from MainActivity against the stand-in API in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static because the server has to outlive each test instance; launch resets its contents
     * instead of starting a new server.
     */
    private static ClientApiStub api;
    private Activity activity;

    @BeforeClass public static void serve() throws Exception {
        api = new ClientApiStub("stubs/clientes.json");
        System.setProperty("voiceprices.base", api.base());
    }

    @Before public void launch() throws Exception {
        // Reloading replaces the client JSON and clears all sessions, which undoes changes such as
        // the one savePrice makes.
        api.load("stubs/clientes.json");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void signIn() throws Exception {
        click("Entrar");
        await("Escribe usuario y contraseña.");
        // A wrong password should show the server's error and leave the sign-in screen showing,
        // which the next await checks by its title text.
        signIn("cafeteria", "otra");
        await("Error: Usuario o contraseña incorrectos.");
        await("Control manual de precios");
        signIn("cafeteria", "precios2026");
        await("Mis menús");
    }

    @Test public void seeMyMenus() throws Exception {
        signIn("cafeteria", "precios2026");
        await("Selecciona el menú que deseas editar.");
        // The first Spinner in depth-first view order is taken as the menu list.
        Spinner menus = all(activity.getWindow().getDecorView(), Spinner.class).get(0);
        assertEquals(2, menus.getCount());
        assertEquals("Desayunos", menus.getItemAtPosition(0));
        assertEquals("Bebidas", menus.getItemAtPosition(1));
    }

    @Test public void openMenu() throws Exception {
        signIn("cafeteria", "precios2026");
        open(0);
        List<String> rows = new ArrayList<>();
        // Only price rows contain "\nActual: ", so the list keeps the rows in view-tree order and
        // skips other text.
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) if (view.getText().toString().contains("\nActual: ")) rows.add(view.getText().toString());
        assertEquals(List.of("Café americano\nActual: Café americano $ 2.50", "Tostada\nActual: Tostada $3,75", "Zumo natural\nActual: 12",
                "Menú del día\nActual: Menú del día: consultar", "Precio 5\nActual: Agua $1.00"), rows);
        click("Volver a mis menús");
        open(1);
        await("Este menú no tiene precios editables.");
    }

    @Test public void editPrice() throws Exception {
        signIn("cafeteria", "precios2026");
        open(0);
        click("Cambiar precio");
        assertEquals("Introduce un precio válido (hasta dos decimales).", review(""));
        assertEquals("Importe fuera de rango.", review("100000"));
        assertEquals("El precio no ha cambiado.", review("2.5"));
        // A refused value leaves the price dialog open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        review("3");
        assertEquals("Confirmar cambio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Café americano\nAntes: Café americano $ 2.50\nDespués: Café americano $ 3.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Index 1 selects the second "Cambiar precio" view, the Tostada row, whose expected result
        // keeps that row's comma decimal style.
        await("Cambiar precio", 1).performClick();
        review("4");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Después: Tostada $4,00"));
    }

    @Test public void savePrice() throws Exception {
        signIn("cafeteria", "precios2026");
        open(0);
        click("Cambiar precio");
        review("3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("Cambio confirmado en el servidor.");
        assertEquals("Café americano $ 3.00", storedItem(0).getString("text"));
        await("Actual: Café americano $ 3.00");
    }

    @Test public void savePriceRefusedWhenChangedMeanwhile() throws Exception {
        signIn("cafeteria", "precios2026");
        open(0);
        click("Cambiar precio");
        review("3");
        // Editing the stored text between review and confirm stands in for a change made by
        // someone else; the save must then be refused and the stored text left as it is.
        storedItem(0).put("text", "Café americano $ 2.75");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("El precio cambió o ya no está autorizado.");
        assertEquals("Café americano $ 2.75", storedItem(0).getString("text"));
    }

    @Test public void signOut() throws Exception {
        signIn("cafeteria", "precios2026");
        await("Selecciona el menú que deseas editar.");
        click("Cerrar sesión");
        await("Control manual de precios");
    }

    private void signIn(String user, String password) throws InterruptedException {
        List<EditText> fields = all(activity.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        click("Entrar");
    }

    private void open(int position) throws InterruptedException {
        await("Selecciona el menú que deseas editar.");
        all(activity.getWindow().getDecorView(), Spinner.class).get(0).setSelection(position);
        click("Abrir menú");
        await("Menú seleccionado");
    }

    /** Types the value into the open price dialog, presses "Revisar" and gives the field's error. */
    private CharSequence review(String value) {
        // Runs the pending main-thread work so the dialog opened by the last click exists before
        // the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        field.setText(value);
        // Clearing the error first means an accepted value returns null, not an error left over
        // from an earlier call.
        field.setError(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return field.getError();
    }

    private JSONObject storedItem(int index) throws Exception {
        // Reads the stub's live JSON for the first menu of the cafeteria client, so edits made
        // through the API, or made here, are visible at once.
        return api.clients.getJSONObject("cafeteria").getJSONArray("menus").getJSONObject(0).getJSONObject("contenido").getJSONArray("items").getJSONObject(index);
    }

    private void click(String label) throws InterruptedException { await(label).performClick(); }

    private TextView await(String text) throws InterruptedException { return await(text, 0); }

    /** Lets the background call finish and its result reach the screen, then gives the n-th view showing the text. */
    private TextView await(String text, int n) throws InterruptedException {
        // 1000 tries with a 10 ms sleep between them give at least about 10 s before the
        // AssertionError. The sleep leaves time for a background thread to post its result to the
        // main looper, and idle then runs that result.
        for (int tries = 0; tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<TextView> shown = new ArrayList<>();
            for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) if (view.getText().toString().contains(text)) shown.add(view);
            // n counts from zero, so n = 1 needs at least two matching views.
            if (shown.size() > n) return shown.get(n);
            Thread.sleep(10);
        }
        throw new AssertionError("Not shown: " + text);
    }

    /**
     * Depth-first and parent before children, so the order of results follows the view tree from
     * the given root.
     */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
