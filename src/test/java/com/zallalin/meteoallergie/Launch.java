package com.zallalin.meteoallergie;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import forecastserver.ForecastServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the server replacement on a free port, the app pointed at it, the
 * launcher activity opened under Robolectric and a screenshot of it saved as target/start-screen.png.
 * -Dday=yyyyMMdd chooses the server's day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        String day = System.getProperty("day");
        ForecastServer server = Fixtures.startServer(day == null ? null : LocalDate.parse(day, java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
        System.out.println("Server replacement at " + server.getBaseUrl());
        View decor = Robolectric.buildActivity(StartActivity.class).setup().get().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }
}
