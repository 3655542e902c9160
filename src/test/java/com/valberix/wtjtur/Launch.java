/*
 * Starts the Python server script, saves its address as the app's server_url, grants fine location
 * and creates MainActivity under Robolectric; the launch test then renders the window to
 * target/screen.png.
 */
package com.valberix.wtjtur;

import android.app.Application;
import android.graphics.*;
import android.view.View;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

// Start command: the server stand-in, then MainActivity pointed at it; saves target/screen.png
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Static so MainActivityTest can destroy the process after each test.
     */
    static Process server;

    static MainActivity start() throws IOException {
        server = new ProcessBuilder("python3", "stubs/wtj_server.py", "0").start();
        // Blocks until the script prints its first line, which is used as the port.
        String url = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously before the activity exists, so http() reads this URL from
        // the start.
        app.getSharedPreferences("wtj_state", 0).edit().putString("server_url", url).commit();
        Shadows.shadowOf(app).grantPermissions(MainActivity.FINE);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Stops the map from downloading tiles.
        a.map.setUseDataConnection(false);
        return a;
    }

    @Test public void launch() throws IOException {
        View v = start().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
        server.destroy();
    }
}
