/*
 * Builds a three-tab screen (map, activity choice, coverage) around a single osmdroid MapView,
 * stores GPS fixes in a local SQLite table while a street-mapping activity is on, and uploads
 * unsent points to an HTTP server. The chosen activity type, the on/off flag and the current
 * session id live in the "wtj_state" preferences, which both the UI and onLocationChanged read.
 * The small listener and runnable classes capture values and call this class's static methods.
 * Network calls go through http() on background threads, and their results return through
 * runOnUiThread, where map overlays are replaced and an alert reports the outcome. A handler loop
 * runs tick() every 3 seconds to refresh coverage and start an upload when points are queued and
 * no upload is running.
 */
package com.valberix.wtjtur;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.database.sqlite.*;
import android.graphics.*;
import android.location.*;
import android.os.*;
import android.view.View;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.util.*;

import org.json.*;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.*;

import static android.view.ViewGroup.LayoutParams.*;

// Tela principal: abas Mapa, Atividade e Cobertura sobre um único mapa
public class MainActivity extends Activity implements LocationListener, MapEventsReceiver {
    /**
     * Background for the selected activity-type row; unselected rows get 0, which is fully
     * transparent.
     */
    static final int CHOSEN = 0xFFC8E6C9;
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Parallel arrays that share an index: KEYS[i] is the value saved under "activity_type", and
     * ICONS[i] plus NAMES[i] build that row's title, e.g. index 1 gives "🗺️ Mapear ruas".
     */
    static final String[] KEYS = {"PASSEIO", "MAPEAR_RUAS"}, NAMES = {"Passeio", "Mapear ruas"}, ICONS = {"🚶", "🗺️"};
    int tab;
    LocalDb local;
    SharedPreferences state;
    MapView map;
    Marker marker;
    FrameLayout content;
    LinearLayout activityPage, cover;
    MappingRefreshRunnable refresh;
    /**
     * One-element holder shared with the refresh runnable; sendMappingQueue writes -1 into it
     * after every upload attempt, whether or not it succeeded.
     */
    final int[] lastLocalCount = new int[1];
    /**
     * Set on the UI thread before an upload thread starts and cleared by that thread in
     * sendMappingQueue; it is volatile so the next tick() sees the clear.
     */
    volatile boolean sending;
    /**
     * Overlay of the points from the last successful published-streets query; showPublished
     * removes the old one before adding a new one, so they never pile up.
     */
    MappingSessionsCanvasOverlay serverLayer;
    /**
     * Route line now on the map; showRoute removes the previous line first, so at most one is
     * shown.
     */
    Polyline routeLine;
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // osmdroid settings are loaded from their own preferences before the MapView is created,
        // so the map starts with them.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE));
        state = getSharedPreferences("wtj_state", MODE_PRIVATE);
        local = new LocalDb(this);
        map = new MapView(this);
        // Keeps the map from being torn down when it leaves a window, which show() causes on every
        // tab switch; onDestroy calls onDetach itself instead.
        map.setDestroyMode(false);
        map.getController().setZoom(16.0);
        // Fixed starting centre and marker position, used until the first GPS fix moves the
        // marker.
        GeoPoint home = new GeoPoint(-23.5505, -46.6333);
        map.getController().setCenter(home);
        marker = new Marker(map);
        marker.setIcon(getDrawable(R.drawable.wtj_custom_icon));
        marker.setPosition(home);
        // The events overlay is added first and the marker last, so the marker is drawn on top;
        // overlays added later at index 0 (route line, server layer) end up beneath both.
        map.getOverlays().add(new MapEventsOverlay(this));
        map.getOverlays().add(marker);
        LinearLayout root = column(), bar = new LinearLayout(this);
        String[] tabs = {"Mapa", "Atividade", "Cobertura"};
        for (int i = 0; i < 3; i++) {
            // A final copy is needed because the lambda cannot capture the changing loop variable
            // i.
            final int t = i;
            bar.addView(button(tabs[i], v -> show(t)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        root.addView(bar);
        root.addView(content = new FrameLayout(this), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        activityPage = column();
        // One-element holder shared by every row listener; falls back to KEYS[0] when no type has
        // been saved yet.
        String[] chosen = {state.getString("activity_type", KEYS[0])};
        LinearLayout[] rows = new LinearLayout[KEYS.length];
        for (int i = 0; i < rows.length; i++) {
            String title = ICONS[i] + " " + NAMES[i];
            LinearLayout row = rows[i] = new LinearLayout(this);
            row.addView(text(title, 20));
            row.setBackgroundColor(KEYS[i].equals(chosen[0]) ? CHOSEN : 0);
            // Every listener gets the same rows array while later entries are still null; the loop
            // fills it completely before any click can happen, so the index lookup in
            // chooseActivityType finds the clicked row.
            row.setOnClickListener(new ActivityTypeClickListener(this, chosen, title, row, rows, KEYS, NAMES, ICONS));
            activityPage.addView(row);
        }
        // Restores the on/off flag; toggleActivity flips this same holder on each click.
        boolean[] active = {state.getBoolean("activity_active", false)};
        Button toggle = new Button(this);
        TextView stateLine = text("", 16), typeLine = text("", 16);
        // The Button itself is passed as the label whose text labels() switches between start and
        // end.
        toggle.setOnClickListener(new ActivityToggleClickListener(this, active, toggle, stateLine, typeLine));
        labels(active[0], toggle, stateLine, typeLine);
        activityPage.addView(toggle);
        activityPage.addView(stateLine);
        activityPage.addView(typeLine);
        cover = column();
        TextView status = text("", 14);
        cover.addView(status);
        cover.addView(button("Ruas publicadas", v -> published()));
        // The refresh runnable shares lastLocalCount, the map, the marker and the coverage status
        // view with this activity; tick() and show(2) both run it.
        refresh = new MappingRefreshRunnable(this, new boolean[1], lastLocalCount, new MappingSessionsCanvasOverlay[1], map, marker, new int[1], status);
        setContentView(root);
        show(0);
        // Location updates are registered only in onResume, and only when this permission is
        // already granted.
        requestPermissions(new String[]{FINE}, 1);
        // First tick 3 seconds after creation; each tick then reschedules itself.
        handler.postDelayed(this::tick, 3000);
    }

    @Override protected void onResume() {
        super.onResume();
        // Minimum time and distance of 0 ask for every GPS fix; without the permission no updates
        // are requested at all.
        if (checkSelfPermission(FINE) == PackageManager.PERMISSION_GRANTED) gps().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    LocationManager gps() { return (LocationManager) getSystemService(LOCATION_SERVICE); }

    /**
     * Every fix moves the marker. The point is stored only while an activity is on and its type is
     * MAPEAR_RUAS, under the session id that toggleActivity saved (0 if none was ever saved).
     */
    @Override public void onLocationChanged(Location l) {
        marker.setPosition(new GeoPoint(l.getLatitude(), l.getLongitude()));
        map.invalidate();
        if (state.getBoolean("activity_active", false) && "MAPEAR_RUAS".equals(state.getString("activity_type", ""))) {
            local.addMappingPoint(state.getLong("mapping_session", 0L), l.getLatitude(), l.getLongitude());
        }
    }

    @Override public void onStatusChanged(String p, int s, Bundle b) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}

    /**
     * Runs on the main thread. The sending flag allows only one upload at a time. The marker
     * position is read here, but the queue is read from the database inside the worker thread.
     */
    void tick() {
        refresh.run();
        if (!sending && local.mapQueueCount() > 0) {
            sending = true;
            GeoPoint p = marker.getPosition();
            new Thread(() -> new MappingSendRunnable(this, p.getLatitude(), p.getLongitude(), local.mapQueue()).run()).start();
        }
        handler.postDelayed(this::tick, 3000);
    }

    /**
     * A view can have only one parent. content is cleared and the map is taken out of cover before
     * the map is placed in cover under the status and button (tab 2) or directly in content (tab
     * 0). Tab 1 shows no map.
     */
    void show(int t) {
        tab = t;
        content.removeAllViews();
        cover.removeView(map);
        if (t == 2) cover.addView(map, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        content.addView(t == 0 ? map : t == 1 ? activityPage : cover);
        // Refreshes right away on entering coverage instead of waiting up to 3 seconds for the
        // next tick.
        if (t == 2) refresh.run();
    }

    void labels(boolean active, TextView toggle, TextView stateLine, TextView typeLine) {
        toggle.setText(active ? "Encerrar atividade" : "Iniciar atividade");
        stateLine.setText(active ? "Atividade em andamento" : "Nenhuma atividade em andamento");
        // Looks up the display name for the saved key, e.g. "MAPEAR_RUAS" is at index 1 and gives
        // "Tipo: Mapear ruas".
        typeLine.setText("Tipo: " + NAMES[Arrays.asList(KEYS).indexOf(state.getString("activity_type", KEYS[0]))]);
    }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    TextView text(String s, int size) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setPadding(24, 16, 24, 16);
        return t;
    }

    Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(l);
        return b;
    }

    void tell(String title, String message) {
        // A null listener on OK just dismisses the alert.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Joins the "server_url" preference (or its default) with the path. With a body, setDoOutput
     * makes the connection a POST carrying the UTF-8 JSON; without one it is a GET. The call
     * blocks on network I/O and throws on any connection, read or JSON error, so every caller runs
     * it off the UI thread.
     */
    JSONObject http(String path, JSONObject body) throws Exception {
        URLConnection c = new URL(state.getString("server_url", "http://127.0.0.1:8080") + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
        }
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // response body as one token for the JSONObject parser.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) { return new JSONObject(s.useDelimiter("\\A").next()); }
    }

    /**
     * The map centre is read on the UI thread before the worker starts. The worker passes either
     * the points or a null with the exception text back to the UI thread through
     * PublishedStreetsRunnable.
     */
    void published() {
        ProgressDialog d = ProgressDialog.show(this, "Ruas publicadas", "Consultando o servidor…");
        double lat = map.getMapCenter().getLatitude(), lon = map.getMapCenter().getLongitude();
        new Thread(() -> {
            JSONArray points = null;
            String message;
            try {
                // Doubles are put into the query with their default toString, e.g.
                // "/coverage?lat=-23.5505&lon=-46.6333"; the response must have a "points" array.
                points = http("/coverage?lat=" + lat + "&lon=" + lon, null).getJSONArray("points");
                message = points.length() + " pontos publicados perto daqui";
            } catch (Exception e) { message = e.toString(); }
            runOnUiThread(new PublishedStreetsRunnable(this, lat, lon, points, "Ruas publicadas", message, d));
        }).start();
    }

    /**
     * Returning false leaves single taps unhandled here.
     */
    @Override public boolean singleTapConfirmedHelper(GeoPoint p) { return false; }

    /**
     * Opens a dialog with walk and car buttons for the pressed point; Locale.US makes the label
     * use '.' as the decimal mark with five decimals. Returning true consumes the long press.
     */
    @Override public boolean longPressHelper(GeoPoint p) {
        Dialog d = new Dialog(this);
        LinearLayout l = column();
        l.addView(text(String.format(Locale.US, "Rota até %.5f, %.5f", p.getLatitude(), p.getLongitude()), 16));
        l.addView(button("A pé", new WalkRouteClickListener(this, d, p.getLatitude(), p.getLongitude())));
        l.addView(button("De carro", new CarRouteClickListener(this, d, p.getLatitude(), p.getLongitude())));
        d.setContentView(l);
        d.show();
        return true;
    }

    /**
     * The start point is the marker's position, meaning the last GPS fix or the fixed start
     * centre. The body looks like {"from":{"lat","lon"},"to":{"lat","lon"},"walk":true}, and the
     * request itself runs on a new thread.
     */
    void askRoute(Dialog d, double lat, double lon, boolean walk) {
        d.dismiss();
        GeoPoint from = marker.getPosition();
        String label = walk ? "Rota a pé" : "Rota de carro";
        ProgressDialog p = ProgressDialog.show(this, label, "Calculando rota…");
        JSONObject json = new JSONObject(Map.of("from", Map.of("lat", from.getLatitude(), "lon", from.getLongitude()), "to", Map.of("lat", lat, "lon", lon), "walk", walk));
        new Thread(new RouteRequestRunnable(this, json, lat, lon, from, label, p, walk)).start();
    }

    /**
     * Pending ticks are removed first, so no tick reaches the database or map after teardown. The
     * map is detached here explicitly because destroy mode was turned off in onCreate.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        gps().removeUpdates(this);
        map.onDetach();
        super.onDestroy();
    }

    /**
     * The chosen key comes from the clicked row's position in ls; the choice is saved, only that
     * row is highlighted, and a toast shows its title.
     */
    static void chooseActivityType(MainActivity a, String[] chosen, String title, LinearLayout l, LinearLayout[] ls, String[] ks, String[] vs, String[] is, View v) {
        chosen[0] = ks[Arrays.asList(ls).indexOf(l)];
        a.state.edit().putString("activity_type", chosen[0]).apply();
        for (LinearLayout row : ls) row.setBackgroundColor(row == l ? CHOSEN : 0);
        Toast.makeText(a, title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starting an activity stores the current time in milliseconds as a new session id, so each
     * start opens a new session. Stopping leaves the old id stored, but onLocationChanged stops
     * recording because the flag is off.
     */
    static void toggleActivity(MainActivity a, boolean[] active, TextView toggle, TextView stateLine, TextView typeLine, View v) {
        active[0] = !active[0];
        SharedPreferences.Editor e = a.state.edit().putBoolean("activity_active", active[0]);
        if (active[0]) e.putLong("mapping_session", System.currentTimeMillis());
        e.apply();
        a.labels(active[0], toggle, stateLine, typeLine);
    }

    /**
     * Runs on the upload thread. On success every row up to the last sent id is marked sent; the
     * queue is ordered by id, so rows added during the upload have larger ids and stay queued. A
     * failure only records the error text and leaves the queue for a later tick. The two lines
     * after try/catch run in both cases.
     */
    static void sendMappingQueue(MainActivity a, double lat, double lon, JSONArray points) {
        try {
            JSONObject r = a.http("/mapping", new JSONObject(Map.of("lat", lat, "lon", lon, "points", points)));
            a.local.markSent(points.getJSONObject(points.length() - 1).getLong("id"));
            // "pending" is read with optBoolean, so a response without it stores false; the error
            // is cleared to an empty string.
            a.state.edit().putLong("mapping_last_sent_at", System.currentTimeMillis()).putString("mapping_last_error", "").putBoolean("mapping_publish_pending", r.optBoolean("pending")).apply();
        } catch (Exception e) {
            a.state.edit().putString("mapping_last_error", e.toString()).apply();
        }
        a.lastLocalCount[0] = -1;
        a.sending = false;
    }

    /**
     * Runs on the UI thread. On success, all returned points become one session drawn by a new
     * overlay at index 0, below the marker; on failure the previous server layer stays. An alert
     * shows the message either way.
     */
    static void showPublished(MainActivity a, double lat, double lon, JSONArray points, String title, String message, ProgressDialog d) {
        d.dismiss();
        if (points != null) {
            LocalDb.MappingSession s = new LocalDb.MappingSession();
            s.points = geo(points);
            a.map.getOverlays().remove(a.serverLayer);
            // An inner-class instance needs an enclosing MainActivity, hence a.new.
            a.map.getOverlays().add(0, a.serverLayer = a.new MappingSessionsCanvasOverlay(new ArrayList<>(List.of(s))));
            a.map.invalidate();
        }
        a.tell(title, message);
    }

    static void routeOnFoot(MainActivity a, Dialog d, double lat, double lon, View v) {
        a.askRoute(d, lat, lon, true);
    }

    static void routeByCar(MainActivity a, Dialog d, double lat, double lon, View v) {
        a.askRoute(d, lat, lon, false);
    }

    /**
     * Runs on the worker thread. The response must hold "points", "distance" in metres and
     * "duration" in seconds; a missing key or network error leaves r null and puts the exception
     * text in the message. Example: 1300 m and 900 s format as "1,3 km • 15 min" in the pt-BR
     * locale, which uses a decimal comma.
     */
    static void requestRoute(MainActivity a, JSONObject json, double lat, double lon, GeoPoint from, String label, ProgressDialog d, boolean walk) {
        WtjRouteResult r = new WtjRouteResult();
        String message;
        try {
            JSONObject o = a.http("/route", json);
            r.points = geo(o.getJSONArray("points"));
            r.distance = o.getDouble("distance");
            r.duration = o.getDouble("duration");
            message = String.format(new Locale("pt", "BR"), "%.1f km • %d min", r.distance / 1000, Math.round(r.duration / 60));
        } catch (Exception e) {
            r = null;
            message = e.toString();
        }
        a.runOnUiThread(new RouteResultRunnable(a, d, message, walk, label, r));
    }

    /**
     * Runs on the UI thread; a result replaces the previous route line at index 0, beneath the
     * marker, while a failure leaves any existing line in place.
     */
    static void showRoute(MainActivity a, ProgressDialog d, String message, boolean walk, String title, WtjRouteResult r) {
        d.dismiss();
        if (r != null) {
            a.map.getOverlays().remove(a.routeLine);
            a.routeLine = new Polyline();
            a.routeLine.setPoints(r.points);
            a.map.getOverlays().add(0, a.routeLine);
            a.map.invalidate();
        }
        a.tell(title, message);
    }

    /**
     * Each element must be a [lat, lon] pair, latitude first; e.g. [[-23.551,-46.634]] gives one
     * GeoPoint(-23.551, -46.634).
     */
    static ArrayList<GeoPoint> geo(JSONArray a) {
        ArrayList<GeoPoint> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(new GeoPoint(a.optJSONArray(i).optDouble(0), a.optJSONArray(i).optDouble(1)));
        return out;
    }

    static class WtjRouteResult {
        ArrayList<GeoPoint> points;
        double distance, duration;
    }

    /**
     * A single table at version 1; onUpgrade has nothing to migrate.
     */
    static class LocalDb extends SQLiteOpenHelper {
        static class MappingSession {
            long id;
            ArrayList<GeoPoint> points = new ArrayList<>();
        }

        LocalDb(Context c) { super(c, "wtj.db", null, 1); }

        @Override public void onCreate(SQLiteDatabase db) {
            // sent defaults to 0, so every new row is queued; the autoincrement id gives the order
            // that mapQueue and markSent rely on.
            db.execSQL("CREATE TABLE mapping_points(id INTEGER PRIMARY KEY AUTOINCREMENT, session INTEGER, lat REAL, lon REAL, time INTEGER, sent INTEGER DEFAULT 0)");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

        void addMappingPoint(long session, double lat, double lon) {
            getWritableDatabase().execSQL("INSERT INTO mapping_points(session, lat, lon, time) VALUES (?, ?, ?, ?)", new Object[]{session, lat, lon, System.currentTimeMillis()});
        }

        /**
         * Counts all rows, sent or not, unlike mapQueueCount.
         */
        int mappingPointCount() { return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "mapping_points"); }

        int mapQueueCount() { return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "mapping_points", "sent = 0"); }

        JSONArray mapQueue() {
            JSONArray a = new JSONArray();
            // Sorting by id puts the largest id last, which is the id sendMappingQueue passes to
            // markSent.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id, session, lat, lon, time FROM mapping_points WHERE sent = 0 ORDER BY id", null)) {
                while (c.moveToNext()) a.put(new JSONObject(Map.of("id", c.getLong(0), "session", c.getLong(1), "lat", c.getDouble(2), "lon", c.getDouble(3), "time", c.getLong(4))));
            }
            return a;
        }

        void markSent(long upToId) {
            getWritableDatabase().execSQL("UPDATE mapping_points SET sent = 1 WHERE id <= ?", new Object[]{upToId});
        }

        /**
         * Sorting by session and then id keeps each session's rows together and in insertion
         * order, so a new MappingSession starts whenever the session value changes. Rows (1,a),
         * (1,b), (2,c) give two sessions with 2 and 1 points.
         */
        ArrayList<MappingSession> mappingSessions() {
            ArrayList<MappingSession> out = new ArrayList<>();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT session, lat, lon FROM mapping_points ORDER BY session, id", null)) {
                MappingSession s = null;
                while (c.moveToNext()) {
                    if (s == null || s.id != c.getLong(0)) {
                        out.add(s = new MappingSession());
                        s.id = c.getLong(0);
                    }
                    s.points.add(new GeoPoint(c.getDouble(1), c.getDouble(2)));
                }
            }
            return out;
        }
    }

    /**
     * Draws each session as its own stroked line, converting points to screen pixels on every draw
     * so the line follows panning and zooming.
     */
    class MappingSessionsCanvasOverlay extends Overlay {
        final ArrayList<LocalDb.MappingSession> sessions;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MappingSessionsCanvasOverlay(ArrayList<LocalDb.MappingSession> sessions) {
            this.sessions = sessions;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            paint.setColor(0xFF1565C0);
        }

        @Override public void draw(Canvas c, MapView m, boolean shadow) {
            Point p = new Point();
            for (LocalDb.MappingSession s : sessions) {
                Path path = new Path();
                for (int i = 0; i < s.points.size(); i++) {
                    m.getProjection().toPixels(s.points.get(i), p);
                    // moveTo at each session's first point starts a fresh path, so separate
                    // sessions are never joined; an empty session draws nothing.
                    if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
                }
                c.drawPath(path, paint);
            }
        }
    }
}
