/*
 * Builds its whole interface in code and drives a remote JSON API to let a signed-in client edit
 * the price texts of their menus. Control runs showLogin, then showMenus, loadMenu, showEditor and
 * editPrice, and finally savePrice, with every network call made through request on one background
 * thread. The busy flag allows only one call at a time. The session cookie that request captures
 * is resent on every later call. Each screen is built by frame, which replaces root and info, so
 * status always writes to the screen currently shown.
 */
package com.melvaren.voiceprices;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String BASE = System.getProperty("voiceprices.base", "https://tv.demovision.example");
    /**
     * Matches a "$" amount with at most two decimals, and the lookahead rejects any amount that
     * continues. For example, "$12.345" and "$1,000" never match, not even as "$12.34" or "$1,00",
     * while "$ 5" and "$2,50" do.
     */
    private static final Pattern MONEY = Pattern.compile("\\$\\s*\\d+(?:[.,]\\d{1,2})?(?![\\d.,])");
    /**
     * Used with matches(), so the whole string must be digits with an optional one or two
     * decimals. "12,5" passes, while "-3" and "1.234" fail.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d{1,2})?");
    /**
     * A single thread runs queued tasks strictly one after another; onDestroy shuts it down.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private LinearLayout root;
    private TextView info;
    private EditText user, pass;
    private Spinner menus;
    /**
     * items holds the open menu's content items, and positions in it are sent to the server as
     * "index".
     */
    private JSONArray menuList = new JSONArray(), items = new JSONArray();
    /**
     * Stays -1 until loadMenu has parsed a menu successfully.
     */
    private int menuId = -1;
    /**
     * An empty cookie means request sends no Cookie header.
     */
    private String menuName = "", cookie = "";
    /**
     * True while a background call runs. Success paths clear it on the UI thread, and failures
     * clear it in work or savePrice.
     */
    private boolean busy = false;

    @Override public void onCreate(Bundle state) { super.onCreate(state); showLogin(); }

    private TextView text(String value, int size) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(Color.WHITE); t.setPadding(10, 12, 10, 12); return t;
    }

    private Button button(String label, View.OnClickListener listener) {
        Button b = new Button(this); b.setText(label); b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.rgb(0,166,224), Color.rgb(117,36,211), Color.rgb(238,82,151)});
        bg.setCornerRadius(26); b.setBackground(bg); b.setOnClickListener(listener); return b;
    }

    private void frame(String heading) {
        ScrollView scroll = new ScrollView(this); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,24,24,24);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(10,23,52), Color.rgb(57,19,86), Color.rgb(24,13,43)});
        root.setBackground(background);
        scroll.setFillViewport(true); scroll.addView(root); root.addView(text(heading, 24)); info = text("", 15); root.addView(info); setContentView(scroll);
    }
    /**
     * Safe to call from the worker thread because it posts to the UI thread.
     */
    private void status(String msg) { runOnUiThread(() -> info.setText(msg)); }

    private void styleField(EditText field) {
        field.setTextColor(Color.WHITE); field.setHintTextColor(Color.rgb(193,198,224));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(32,40,77)); bg.setCornerRadius(22); bg.setStroke(2, Color.rgb(105,94,176)); field.setBackground(bg); field.setPadding(22,16,22,16);
    }

    private void showLogin() {
        frame("Demo Vision  ·  V1.5"); root.addView(text("Control manual de precios", 20)); root.addView(text("Accede con tu cuenta de cliente de Demo Vision", 16));
        user = new EditText(this); user.setSingleLine(true); user.setHint("Usuario"); styleField(user); root.addView(user);
        pass = new EditText(this); pass.setHint("Contraseña"); pass.setSingleLine(true); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); styleField(pass); root.addView(pass);
        root.addView(button("Entrar", v -> { String u = user.getText().toString().trim(), p = pass.getText().toString(); if (u.isEmpty() || p.isEmpty()) { status("Escribe usuario y contraseña."); return; }
            // The login response body is ignored; the call only has to succeed and let request
            // store the session cookie. A failure goes to work's handler and leaves this screen in
            // place.
            work(() -> { JSONObject body = new JSONObject(); body.put("usuario", u); body.put("password", p); request("POST", "/api/cliente/entrar", body); runOnUiThread(() -> { busy = false; showMenus(); }); }); }));
    }

    private void showMenus() {
        // Resets the menu state so that nothing from a previously opened menu can be edited from
        // this screen.
        frame("Mis menús"); menuId = -1; items = new JSONArray(); menuList = new JSONArray(); menus = new Spinner(this); root.addView(menus); root.addView(button("Abrir menú", v -> loadMenu()));
        // The cookie is cleared and the login screen posted even if the logout call fails. The
        // error then reaches work's handler, which writes it into the new screen's info line.
        root.addView(button("Cerrar sesión", v -> work(() -> { try { request("POST", "/api/cliente/salir", new JSONObject()); } finally { cookie = ""; runOnUiThread(() -> { busy = false; showLogin(); }); } })));
        // The names are built in menuList order, so a spinner position is also an index into
        // menuList.
        work(() -> { menuList = request("GET", "/api/cliente/menus", null).getJSONArray("menus"); ArrayList<String> names = new ArrayList<>(); for (int i=0;i<menuList.length();i++) names.add(menuList.getJSONObject(i).getString("nombre"));
            runOnUiThread(() -> { busy = false; menus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names)); status(names.isEmpty() ? "No tienes menús asignados." : "Selecciona el menú que deseas editar."); }); });
    }

    private void loadMenu() {
        if (busy) return;
        int pos = menus.getSelectedItemPosition();
        // The spinner reports -1 when nothing is selected.
        if (pos < 0 || pos >= menuList.length()) { status("Selecciona un menú."); return; }
        // A missing menu, contenido or items key throws before menuId and items are assigned, so a
        // failed load keeps the previous values.
        work(() -> { int id = menuList.getJSONObject(pos).getInt("id"); JSONArray list = request("GET", "/api/cliente/menus/"+id, null).getJSONObject("menu").getJSONObject("contenido").getJSONArray("items");
            menuId = id; items = list; menuName = menuList.optJSONObject(pos).optString("nombre"); runOnUiThread(() -> { busy = false; showEditor(menuName); }); });
    }

    private void showEditor(String name) {
        frame(name); root.addView(text("Menú seleccionado: " + name, 14)); root.addView(text("Selecciona un precio para editarlo y confirma antes de guardar.", 15));
        root.addView(button("Volver a mis menús", v -> { if (!busy) showMenus(); }));
        int count = 0;
        // Only "text" items flagged precio_editable get a row. Skipped items keep their positions,
        // so i is always the position in the full items array.
        for (int i=0;i<items.length();i++) { JSONObject it = items.optJSONObject(i); if (it == null || !"text".equals(it.optString("type")) || !it.optBoolean("precio_editable", false)) continue;
            // The fallback number is 1-based over all items. For example, an unlabeled editable
            // third item is titled "Precio 3" even when it is the only editable one.
            final int index = i; final String old = it.optString("text"); final String label = it.optString("nombre_voz", "").trim(); final String title = label.isEmpty() ? "Precio " + (i + 1) : label;
            root.addView(text(title + "\nActual: " + old, 17));
            root.addView(button("Cambiar precio", v -> editPrice(index, title, old))); count++; }
        if (count==0) status("Este menú no tiene precios editables.");
    }

    private void editPrice(int index, String label, String old) {
        if (busy) return;
        // Only a text with exactly one "$" amount gets that amount edited in place
        int start = -1, end = -1; Matcher m = MONEY.matcher(old); if (m.find()) { start = m.start(); end = m.end(); if (m.find()) { start = -1; end = -1; } }
        final int from = start, to = end;
        // The field is numeric when one "$" amount was found or when the whole text is a bare
        // number such as "12,50". Otherwise it is edited as free text.
        boolean numeric = from >= 0 || NUMBER.matcher(old.trim()).matches();
        // Only the amount is prefilled, without the "$". For example, "Café $ 2.50" shows "2.50".
        EditText field = new EditText(this); field.setSingleLine(true); field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT); field.setText(from >= 0 ? old.substring(from, to).replace("$", "").trim() : old); field.selectAll();
        LinearLayout container = new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL); container.setPadding(40, 12, 40, 12);
        TextView current = new TextView(this); current.setText("Actual: " + old + "\n" + (numeric ? "Nuevo importe:" : "Edita el texto del precio conservando el nombre y la moneda:")); container.addView(current); container.addView(field);
        // The listener is installed in onShowListener rather than here so that a click failing
        // validation leaves the dialog open; the builder's own button handler would dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(label).setView(container).setNegativeButton("Cancelar", null).setPositiveButton("Revisar", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = field.getText().toString().trim();
            if (value.isEmpty() || value.length() > 300 || (numeric && !NUMBER.matcher(value).matches())) { field.setError("Introduce un precio válido (hasta dos decimales)."); return; }
            String updated = value;
            // Commas are read as dots, and the value must lie in 0 to 99999.99. setScale(2) pads
            // the value, so "5" becomes "5.00" and "3,5" becomes "3.50".
            if (numeric) { try { BigDecimal amount = new BigDecimal(value.replace(',', '.')); if (amount.signum() < 0 || amount.compareTo(new BigDecimal("99999.99")) > 0) { field.setError("Importe fuera de rango."); return; } String formatted = amount.setScale(2).toPlainString();
                // Keeps everything around the amount, plus the token's characters before its first
                // digit, and uses a comma when the token had one. For example, old "Café $ 2,50
                // grande" with value "3" gives prefix "$ " and amount "3,00", so the result is
                // "Café $ 3,00 grande".
                if (from >= 0) { String token = old.substring(from, to); int digit = 0; while (digit < token.length() && !Character.isDigit(token.charAt(digit))) digit++; if (token.indexOf(',') >= 0) formatted = formatted.replace('.', ','); updated = old.substring(0, from) + token.substring(0, digit) + formatted + old.substring(to); }
                else updated = old.contains(",") ? formatted.replace('.', ',') : formatted; }
                catch (ArithmeticException | NumberFormatException ex) { field.setError("Importe inválido."); return; } }
            if (updated.length() > 300) { field.setError("El texto supera 300 caracteres."); return; }
            // Compares the final texts. For example, entering "2.5" for "$2.50" produces "$2.50"
            // again and is rejected.
            if (old.equals(updated)) { field.setError("El precio no ha cambiado."); return; }
            // Nothing is sent until the second dialog's "Guardar" is pressed.
            String finalValue = updated; dialog.dismiss(); new AlertDialog.Builder(this).setTitle("Confirmar cambio").setMessage(label+"\nAntes: "+old+"\nDespués: "+finalValue).setNegativeButton("Cancelar", null).setPositiveButton("Guardar", (dd, w) -> savePrice(index, old, finalValue)).show(); }));
        dialog.show();
    }

    /**
     * The info check matters because this can run before any screen exists.
     */
    private void showResult(String title, String message) { runOnUiThread(() -> { if (info != null) info.setText(message); new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Entendido", (d,w)->{}).show(); }); }

    private void savePrice(int index, String old, String updated) {
        if (busy) { showResult("Operación en curso", "Se está procesando otra solicitud."); return; }
        // Sets busy itself instead of using work, because its errors are shown in a dialog rather
        // than the status line.
        busy = true; status("Comprobando precio y enviando el cambio al servidor...");
        pool.execute(() -> { try {
            JSONObject fresh = request("GET", "/api/cliente/menus/"+menuId, null); JSONArray latest = fresh.getJSONObject("menu").getJSONObject("contenido").getJSONArray("items");
            // Re-reads the menu and aborts before writing if the item at this index is no longer
            // editable text or no longer holds the text the user saw.
            JSONObject element = latest.optJSONObject(index); if (element==null || !"text".equals(element.optString("type")) || !element.optBoolean("precio_editable",false) || !old.equals(element.optString("text"))) throw new IOException("El precio cambió o ya no está autorizado. Vuelve a abrir el menú.");
            if (updated.trim().isEmpty() || updated.length() > 300) throw new IOException("El campo no contiene un precio válido.");
            // The body is {"changes":[{"index":index,"text":updated}]}.
            JSONArray changes = new JSONArray(); JSONObject change = new JSONObject(); change.put("index", index); change.put("text", updated); changes.put(change); JSONObject body = new JSONObject(); body.put("changes", changes);
            // The write counts only if the response has "ok" set to true; a missing flag is
            // treated as failure.
            JSONObject response = request("PUT", "/api/cliente/menus/"+menuId, body); if (!response.optBoolean("ok", false)) throw new IOException("El servidor no confirmó el cambio.");
            JSONObject check = request("GET", "/api/cliente/menus/"+menuId, null); JSONArray after = check.getJSONObject("menu").getJSONObject("contenido").getJSONArray("items");
            // Reads the menu back a third time and requires the stored text to equal exactly what
            // was sent.
            JSONObject saved = after.optJSONObject(index); if (saved == null || !updated.equals(saved.optString("text"))) throw new IOException("El servidor respondió, pero no se pudo confirmar el precio guardado. Revisa el menú antes de reintentar.");
            // items is replaced with the verified server copy before the editor is rebuilt.
            items = after; runOnUiThread(() -> { busy=false; showEditor(menuName); showResult("Precio actualizado", "Cambio confirmado en el servidor.\nAntes: "+old+"\nAhora: "+updated); });
        } catch (Exception error) { runOnUiThread(() -> { busy=false; showResult("No se pudo guardar", error.getMessage()+"\nNo vuelvas a guardar hasta comprobar el precio actual."); }); } });
    }

    /**
     * Lets tasks throw checked exceptions such as IOException or JSONException.
     */
    private interface Task { void run() throws Exception; }
    private void work(Task task) {
        // A call made while busy is dropped silently. On success, each task must clear busy
        // itself.
        if (busy) return; busy = true; pool.execute(() -> { try { task.run(); } catch (Exception ex) { runOnUiThread(() -> { busy = false; status("Error: " + ex.getMessage()); }); } });
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection(); conn.setRequestMethod(method); conn.setConnectTimeout(12000); conn.setReadTimeout(15000); conn.setRequestProperty("Accept","application/json");
        // The Origin header is added to every non-GET call.
        if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie); if(!"GET".equals(method)) conn.setRequestProperty("Origin", BASE);
        if (body != null) { conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/json; charset=utf-8"); try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        // Keeps only the name=value part, and only for the gr_cliente cookie. For example,
        // "gr_cliente=xyz; Path=/; HttpOnly" becomes "gr_cliente=xyz".
        int status = conn.getResponseCode(); String setCookie = conn.getHeaderField("Set-Cookie"); if (setCookie != null && setCookie.startsWith("gr_cliente=")) cookie = setCookie.split(";", 2)[0];
        // Status 400 and above reads the error stream, which may be null; an empty body then fails
        // JSON parsing below.
        InputStream input = status < 400 ? conn.getInputStream() : conn.getErrorStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (input != null) try (InputStream in = input) { byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n); }
        // Every response, error replies included, must be a JSON object. Anything else reports
        // only the HTTP status.
        conn.disconnect(); JSONObject result; String raw = bytes.toString("UTF-8"); try { result = new JSONObject(raw); } catch (Exception ex) { throw new IOException("Respuesta no válida del servidor (HTTP " + status + ")."); }
        // The server's "error" text becomes the exception message that work or savePrice displays.
        if (status >= 400) throw new IOException(result.optString("error", "HTTP " + status)); return result;
    }

    /**
     * shutdownNow also interrupts a call that is still running.
     */
    @Override protected void onDestroy() { pool.shutdownNow(); super.onDestroy(); }
}
