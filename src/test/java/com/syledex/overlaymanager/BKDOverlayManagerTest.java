package com.syledex.overlaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import com.syledex.BarcodeCacheEntry;
import com.syledex.Syledex;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The overlays over the preview, drawn into a picture of the preview container. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BKDOverlayManagerTest {
    private FrameLayout container;
    private BKDOverlayManager overlays;

    @Before
    public void setUp() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
        overlays = new BKDOverlayManager(container);
    }

    /** A code seen in a 640x480 frame, in its sensor (landscape) coordinates. */
    private static Syledex.Result code(String text) {
        Syledex.Result result = new Syledex.Result();
        result.textualData = text;
        result.barcodeTypeName = "QR";
        result.location = new Syledex.BKLocation();
        result.location.points = new Syledex.BKPoint[]{new Syledex.BKPoint(220, 140), new Syledex.BKPoint(420, 140),
                new Syledex.BKPoint(420, 340), new Syledex.BKPoint(220, 340)};
        return result;
    }

    private int pixelsOf(int color) {
        // Runs the view work the overlay manager has posted, then lays out the views it added.
        shadowOf(Looper.getMainLooper()).idle();
        container.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.EXACTLY));
        container.layout(container.getLeft(), container.getTop(), container.getRight(), container.getBottom());
        Bitmap shot = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(shot));
        int count = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                int c = shot.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.red(color)) < 40 && Math.abs(Color.green(c) - Color.green(color)) < 40
                        && Math.abs(Color.blue(c) - Color.blue(color)) < 40 && Color.alpha(c) > 150) count++;
            }
        }
        return count;
    }

    @Test
    public void arOverlayDrawsTheTrackedCodesOutline() {
        overlays.addLocationCacheOverlay();
        Syledex.Result result = code("HELLO");
        BarcodeCacheEntry entry = new BarcodeCacheEntry();
        entry.textualData = result.textualData;
        entry.barcodeType = result.barcodeTypeName;
        entry.currentLocation = result.location;
        entry.targetLocation = result.location;
        entry.isVisible = true;
        entry.isSelected = true;
        List<BarcodeCacheEntry> entries = new ArrayList<>(Collections.singletonList(entry));
        assertEquals(0, pixelsOf(Color.MAGENTA));

        overlays.drawResultsLocationsAR(640, 480, container.getWidth(), container.getHeight(), entries,
                new Syledex.Result[]{result}, Color.BLUE, 4f, null, 800, Color.MAGENTA, Color.WHITE, Color.BLACK,
                SyledexARHeaderShowMode.ONSELECTED, 8f, 20f, 10f, 20f, 2f, 2f, SyledexARLocationType.TIGHT, 0.3f,
                SyledexAROverlayRefresh.SMOOTH, "[barcode_text]");
        assertTrue(pixelsOf(Color.MAGENTA) > 100);
    }
}
