/*
 * Refreshes the mapping layer and status text of the coverage map while tab 2 is showing. run()
 * claims a busy flag, then on a new thread reads the point count, sessions, queue size and send
 * state from MainActivity's local store and preferences, and finally swaps in a new overlay and
 * status on the UI thread. Mutable state lives in one-element arrays shared with the creator, so
 * it persists between runs.
 */
package com.valberix.wtjtur;

import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

// Runnable de MainActivity: atualiza a camada local de mapeamento e o texto de status no mapa de cobertura
class MappingRefreshRunnable implements Runnable {
    final MainActivity activity;
    /**
     * Element 0 blocks overlapping refreshes; it is set before the worker starts and cleared on
     * the UI thread on both the skip path and the apply path.
     */
    final boolean[] localBusy;
    final int[] lastLocalCount;
    final MainActivity.MappingSessionsCanvasOverlay[] localOverlay;
    final MapView coverageMap;
    final Marker marker;
    final int[] localSessionCount;
    final TextView statusView;

    MappingRefreshRunnable(MainActivity activity, boolean[] localBusy, int[] lastLocalCount, MainActivity.MappingSessionsCanvasOverlay[] localOverlay, MapView coverageMap, Marker marker, int[] localSessionCount, TextView statusView) {
        this.activity = activity;
        this.localBusy = localBusy;
        this.lastLocalCount = lastLocalCount;
        this.localOverlay = localOverlay;
        this.coverageMap = coverageMap;
        this.marker = marker;
        this.localSessionCount = localSessionCount;
        this.statusView = statusView;
    }

    @Override public void run() {
        if (this.activity.tab != 2 || this.localBusy[0]) return;
        this.localBusy[0] = true;
        new Thread(() -> {
            final int count = this.activity.local.mappingPointCount();
            // Skips the rebuild only when the count matches the last applied refresh and an
            // overlay already exists; with no overlay yet, an unchanged count still rebuilds.
            if (count == this.lastLocalCount[0] && this.localOverlay[0] != null) {
                this.activity.runOnUiThread(() -> this.localBusy[0] = false);
                return;
            }
            final ArrayList<MainActivity.LocalDb.MappingSession> sessions = this.activity.local.mappingSessions();
            final MainActivity.MappingSessionsCanvasOverlay fresh = this.activity.new MappingSessionsCanvasOverlay(sessions);
            final int queue = this.activity.local.mapQueueCount();
            final long sentAt = this.activity.state.getLong("mapping_last_sent_at", 0L);
            final String lastError = this.activity.state.getString("mapping_last_error", "");
            this.activity.runOnUiThread(() -> {
                // Rechecked because the user may leave tab 2 or the map may be detached while the
                // worker ran; then nothing is applied and lastLocalCount keeps the value of the
                // last applied refresh.
                if (this.activity.tab == 2 && this.coverageMap.getParent() != null) {
                    if (this.localOverlay[0] != null) {
                        this.coverageMap.getOverlays().remove(this.localOverlay[0]);
                    }
                    this.localOverlay[0] = fresh;
                    this.coverageMap.getOverlays().add(fresh);
                    // Removing and re-adding the marker moves it to the end of the overlay list,
                    // so osmdroid draws it above the new mapping layer.
                    this.coverageMap.getOverlays().remove(this.marker);
                    this.coverageMap.getOverlays().add(this.marker);
                    this.lastLocalCount[0] = count;
                    this.localSessionCount[0] = sessions.size();
                    this.coverageMap.invalidate();
                    final boolean active = this.activity.state.getBoolean("activity_active", false) && "MAPEAR_RUAS".equals(this.activity.state.getString("activity_type", ""));
                    final boolean publishPending = this.activity.state.getBoolean("mapping_publish_pending", false);
                    final String status;
                    // Example: activity_active true, activity_type MAPEAR_RUAS and 12 queued
                    // points give "● MAPEANDO • enviando 12 pontos reais"; inactive with an empty
                    // queue, no pending publish and an empty mapping_last_error, the text reports
                    // count saved points.
                    if (active) {
                        if (queue > 0) {
                            status = "● MAPEANDO • enviando " + queue + " pontos reais";
                        } else if (sentAt > 0L) {
                            status = "● MAPEANDO • transporte em dia";
                        } else {
                            status = "● MAPEANDO • salvando os primeiros pontos";
                        }
                    } else if (queue > 0) {
                        status = "Enviando ao servidor • " + queue + " pontos restantes";
                    } else if (publishPending) {
                        status = "Pontos enviados • Python finalizando ruas sem cortes";
                    } else if (lastError != null && !lastError.isEmpty()) {
                        status = "Pontos preservados • nova tentativa automática em andamento";
                    } else {
                        status = "Tudo enviado ao servidor • " + count + " pontos salvos";
                    }
                    this.statusView.setText(status);
                }
                this.localBusy[0] = false;
            });
        }).start();
    }
}
