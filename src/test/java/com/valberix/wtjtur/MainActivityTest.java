/*
 * Drives MainActivity under Robolectric against the server started by Launch.start(), clicking
 * views by their visible text. Background threads are awaited with until(), which sleeps in real
 * time and also advances the main looper clock, so 3-second ticks and posted results run. The
 * tests cover the starting tab, drawing local sessions, recording fixes only while mapping,
 * uploading and published points, walk and car routes, and behaviour when the server is gone.
 */
package com.valberix.wtjtur;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.location.*;
import android.view.View;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity a;

    @Before public void start() throws Exception { a = Launch.start(); }
    @After public void stop() { Launch.server.destroy(); }

    /**
     * Takes the first view whose text contains the given string; a row title TextView is not
     * clickable itself, so its parent row receives the click.
     */
    static void click(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        View v = out.get(0);
        (v.isClickable() ? v : (View) v.getParent()).performClick();
    }

    void click(String text) { click(a.getWindow().getDecorView(), text); }

    /**
     * Up to 200 rounds of 25 ms real sleep plus 100 ms of looper time, about 5 s real and 20 s
     * simulated, so a 3-second tick fires every 30 rounds; it fails the test if the condition
     * never becomes true.
     */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { LockSupport.parkNanos(25_000_000); shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); }
        assertTrue(done.getAsBoolean());
    }

    void status(String text) { until(() -> a.refresh.statusView.getText().toString().startsWith(text)); }

    /**
     * ProgressDialog is a kind of AlertDialog, so waiting until the latest alert is not one means
     * the result alert has replaced it.
     */
    String answer() {
        until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Only latitude is set and longitude stays 0; idling delivers the fix to onLocationChanged.
     */
    void fix(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(getMainLooper()).idle();
    }

    @Test public void startsOnMapThenCoverageDrawsSessionsUnderMarker() {
        assertSame(a.map, a.content.getChildAt(0));
        a.local.addMappingPoint(1, 1, 1);
        a.local.addMappingPoint(1, 2, 2);
        a.local.addMappingPoint(2, 3, 3);
        click("Cobertura");
        status("Enviando ao servidor • 3");
        int n = a.map.getOverlays().size();
        assertSame(a.marker, a.map.getOverlays().get(n - 1));
        // Three points in sessions 1 and 2 become two drawn sessions, in the overlay just below
        // the marker.
        assertEquals(2, ((MainActivity.MappingSessionsCanvasOverlay) a.map.getOverlays().get(n - 2)).sessions.size());
    }

    @Test public void mappingRecordsEachFixInOneSession() {
        click("Atividade");
        click("Mapear ruas");
        assertEquals("🗺️ Mapear ruas", ShadowToast.getTextOfLatestToast());
        click("Iniciar atividade");
        fix(1);
        fix(2);
        assertEquals(2, a.local.mappingSessions().get(0).points.size());
        click("Cobertura");
        status("● MAPEANDO • enviando 2");
        status("● MAPEANDO • transporte em dia");
        click("Atividade");
        click("Encerrar atividade");
        // After the activity ends, and later while the type is Passeio, fixes move the marker but
        // add no rows, so the count stays 2.
        fix(3);
        click("Passeio");
        click("Iniciar atividade");
        fix(4);
        assertEquals(2, a.local.mappingPointCount());
        assertEquals(4, a.marker.getPosition().getLatitude(), 0);
    }

    @Test public void sendsQueueThenShowsPublishedNearCentre() {
        a.local.addMappingPoint(1, -23.551, -46.634);
        a.local.addMappingPoint(2, -23.5955, -46.6333);
        click("Cobertura");
        status("Enviando ao servidor • 2");
        until(() -> a.local.mapQueueCount() == 0);
        status("Tudo enviado ao servidor • 2");
        click("Ruas publicadas");
        assertEquals("1 pontos publicados perto daqui", answer());
        assertEquals(new GeoPoint(-23.551, -46.634), a.serverLayer.sessions.get(0).points.get(0));
    }

    String route(String button) {
        a.longPressHelper(new GeoPoint(-23.56, -46.64));
        // Clicks inside the route dialog's own window, since its buttons are not in the activity's
        // view tree.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        return answer();
    }

    @Test public void longPressRoutesOnFootSlowerThanByCar() {
        assertEquals("1,3 km • 15 min", route("A pé"));
        Object walk = a.routeLine;
        assertEquals("1,3 km • 2 min", route("De carro"));
        assertFalse(a.map.getOverlays().contains(walk));
        assertEquals(2, a.routeLine.getActualPoints().size());
    }

    @Test public void serverDownKeepsQueueAndTellsErrors() throws Exception {
        // waitFor ensures the process has exited, so later connections are refused; the upload
        // then fails, the point stays queued and both alerts show the ConnectException.
        Launch.server.destroy();
        Launch.server.waitFor();
        a.local.addMappingPoint(1, 1, 1);
        until(() -> !a.state.getString("mapping_last_error", "").isEmpty());
        assertEquals(1, a.local.mapQueueCount());
        click("Cobertura");
        click("Ruas publicadas");
        assertTrue(answer().contains("ConnectException"));
        assertNull(a.serverLayer);
        assertTrue(route("A pé").contains("ConnectException"));
        assertNull(a.routeLine);
    }
}
