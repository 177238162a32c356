/*
 * Tests the static helpers around a scanner config under Robolectric. Every config here is built
 * with a key the licence check refuses, so each construction adds one entry to refusals and the
 * decoder finds nothing. Image and gallery scans answer after work off the test thread, so the
 * tests poll the main looper until the callback fires. Other tests cover: round-tripping a config
 * through its JSON form; applying a template; loading missing and malformed files; the time-based
 * duplicate filter; and rebuilding a grayscale image from result extras.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.enums.SyledexRoiCenterMark;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Still-image decoding, the refused licence, and the config as JSON. */
@RunWith(RobolectricTestRunner.class)
public class SyledexHelperTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final List<String> refusals = new ArrayList<>();

    private SyledexConfig newConfig() {
        // The refusal callback stores message and code as one string, so a test can count how
        // often the licence was refused.
        return new SyledexConfig(context, "some-key", result -> refusals.add(result.message + " " + result.code));
    }

    /** Records the outcome of a config load. */
    private static class Outcome implements SyledexConfigCallback {
        /**
         * Set by onSuccess and read together with failure, so a test can tell a load that
         * completed from one that reported an error.
         */
        boolean succeeded;
        SyledexException failure;

        @Override
        public void onSuccess() {
            succeeded = true;
        }

        @Override
        public void onFail(SyledexException e) {
            failure = e;
        }
    }

    /**
     * Turns the QR test frame, one luminance byte per pixel, into an opaque gray ARGB bitmap of
     * the same size.
     */
    private static Bitmap qrBitmap() {
        Syledex.BKImage frame = TestImages.qrFrame("HELLO");
        Bitmap bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < frame.height; y++) {
            for (int x = 0; x < frame.width; x++) {
                // Masking with 0xFF reads the signed byte as 0 to 255; without it, a byte such as
                // 0x80 would become -128 and give a wrong colour.
                int v = frame.pixels[y * frame.width + x] & 0xFF;
                bitmap.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        return bitmap;
    }

    @Test
    public void licenceKeyIsRefusedAndStillImageScanGivesNoResults() throws Exception {
        SyledexConfig config = newConfig();
        // Building the config alone triggers the licence refusal, exactly once.
        assertEquals(1, refusals.size());
        config.setImageResultEnabled(true);
        Bitmap image = qrBitmap();
        // The callback assigns into this array because a lambda can only capture effectively final
        // locals; index 0 holds the results, index 1 the annotated image.
        Object[] answer = new Object[2];
        SyledexHelper.scanImage(image, config, (results, thumbnails, annotated) -> {
            answer[0] = results;
            answer[1] = annotated;
        }, context);
        // Up to 250 rounds of a 20 ms sleep plus a main-looper drain, about 5 s in all, give the
        // scan's posted callback a chance to run.
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, ((Syledex.Result[]) answer[0]).length);
        // With image results enabled, the annotated image handed back is the same bitmap instance
        // that was passed in.
        assertSame(image, answer[1]);
    }

    @Test
    public void configWrittenAsJsonReadsBackIntoAnotherConfig() throws Exception {
        SyledexConfig written = newConfig();
        // Only Code128 is enabled, so the read-back config must also show QR switched off.
        written.getDecoderConfig().SetEnabledDecoders(new Syledex.DecoderType[]{Syledex.DecoderType.Code128});
        written.getDecoderConfig().Code128.setLengthRange(4, 20);
        written.getDecoderConfig().decodingSpeed = Syledex.DecodingSpeed.Rigorous;
        written.setLocationLineColor(Color.BLUE);
        written.setRoiCenterMark(SyledexRoiCenterMark.POINT);
        written.setSyledexResolution(SyledexResolution.FHD);
        written.setRegionOfInterest(10, 20, 30, 40);
        // Serialises every setting changed above into a single JSON string.
        String json = SyledexHelper.configToJSONString(written);

        SyledexConfig read = newConfig();
        // The second config starts from its own defaults, so each setting asserted below must come
        // from the JSON.
        SyledexHelper.applyJsonToConfig(read, new JSONObject(json));
        assertTrue(read.getDecoderConfig().Code128.enabled);
        assertFalse(read.getDecoderConfig().QR.enabled);
        assertEquals(20, read.getDecoderConfig().Code128.maximumLength);
        assertEquals(Syledex.DecodingSpeed.Rigorous, read.getDecoderConfig().decodingSpeed);
        assertEquals(Color.BLUE, read.getLocationLineColor());
        assertEquals(SyledexRoiCenterMark.POINT, read.getRoiCenterMark());
        assertEquals(SyledexResolution.FHD, read.getSyledexResolution());
        assertEquals(30f, read.getRegionOfInterest().width, 0f);
        // Serialising the read config must give back the identical string, so nothing is lost or
        // reordered in a round trip.
        assertEquals(json, SyledexHelper.configToJSONString(read));

        // A Document entry holding only "enabled" applies, and so do the keys after it.
        SyledexConfig partial = newConfig();
        // In the JSON the decoder entry is keyed "Document", while on the config the field is
        // IDDocument.
        SyledexHelper.applyJsonToConfig(partial, new JSONObject(
                "{\"decoder\": {\"Document\": {\"enabled\": true}}, \"locationLineColor\": " + Color.BLUE + "}"));
        assertTrue(partial.getDecoderConfig().IDDocument.enabled);
        assertEquals(Color.BLUE, partial.getLocationLineColor());
    }

    @Test
    public void templateAppliesItsDecodersAndSettings() {
        SyledexConfig config = newConfig();
        config.getDecoderConfig().Code128.enabled = true;
        Outcome outcome = new Outcome();
        // Code128 was enabled just before, yet the QR template leaves it off: the template
        // replaces the enabled set rather than adding to it, and it also sets the centre mark.
        SyledexHelper.applyConfigSettingsFromTemplate(context, config, SyledexConfigTemplate.QR, outcome);
        assertTrue(outcome.succeeded);
        assertTrue(config.getDecoderConfig().QR.enabled);
        assertFalse(config.getDecoderConfig().Code128.enabled);
        assertEquals(SyledexRoiCenterMark.POINT, config.getRoiCenterMark());
    }

    @Test
    public void badConfigSourcesReportFailure() throws Exception {
        Outcome missing = new Outcome();
        // A path that does not exist is reported through onFail rather than thrown to the caller.
        SyledexHelper.applyConfigSettingsFromFile(newConfig(), "/nonexistent/config.json", missing);
        assertNotNull(missing.failure);

        // An out-of-range resolution ordinal is refused as a JSON error.
        java.io.File file = java.io.File.createTempFile("config", ".json");
        // A real temporary file is used, so reading succeeds and only parsing the content can
        // fail.
        java.nio.file.Files.write(file.toPath(), "{\"syledexResolution\": 7}".getBytes());
        Outcome bad = new Outcome();
        SyledexHelper.applyConfigSettingsFromFile(newConfig(), file.getPath(), bad);
        assertNotNull(bad.failure);
        // After a failed load, onSuccess must not have been called as well.
        assertFalse(bad.succeeded);
    }

    @Test
    public void duplicatesAreHeldBackForTheThreshold() {
        // The filter appends each text it reports, with its time, to this list, and consults the
        // list on later calls.
        ArrayList<DateStringPair<java.util.Date, String>> timeline = new ArrayList<>();
        Syledex.Result[] batch = {TestImages.result("A"), TestImages.result("A"), TestImages.result("B")};
        // Within one batch the second copy of a text is suppressed.
        assertEquals(2, BarcodeBitmaps.filterRecentResults(timeline, batch, 5).length);
        // The same batch again straight away finds each text in the timeline within the 5 s
        // threshold, so nothing is reported.
        assertEquals(0, BarcodeBitmaps.filterRecentResults(timeline, batch, 5).length);
        // Moves each recorded time back 6000 ms, one second past the 5 s threshold handed to the
        // filter.
        timeline.replaceAll(p -> new DateStringPair<>(new java.util.Date(p.date.getTime() - 6000), p.value));
        // Past the threshold both copies match the same stale entry, so all three are reported.
        assertEquals(3, BarcodeBitmaps.filterRecentResults(timeline, batch, 5).length);
    }

    @Test
    public void galleryPickIsScannedAndTheRefusedDecoderAnswersEmpty() throws Exception {
        androidx.fragment.app.FragmentActivity activity =
                org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        // The picker's answer points at this URI, which the shadow content resolver serves as the
        // QR bitmap encoded as PNG.
        android.net.Uri picked = android.net.Uri.parse("content://media/picked.png");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        qrBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(context.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png.toByteArray()));
        // The results are carried out of the callback through an array, since the lambda can only
        // capture effectively final locals.
        Syledex.Result[][] answer = new Syledex.Result[1][];
        SyledexHelper.scanFromGallery(activity, newConfig(), (results, thumbnails, annotated) -> answer[0] = results, context);
        shadowOf(Looper.getMainLooper()).idle();

        // scanFromGallery launches an ACTION_GET_CONTENT picker for a result; the test answers it
        // with RESULT_OK and the picked URI.
        android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        // Same polling as the still-image test: up to about 5 s, because decoding the picked file
        // finishes off the test thread.
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, answer[0].length);
        // Once the picked image has been handled, no fragment is left on the activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void grayscaleImageCarriedInResultExtrasIsRebuilt() {
        // Six gray bytes, read as 3 wide by 2 high, Base64-encoded without line breaks, as the
        // extras carry them.
        String gray = android.util.Base64.encodeToString(new byte[]{0, (byte) 0x80, (byte) 0xFF, 0x10, 0x20, 0x30}, android.util.Base64.NO_WRAP);
        Bitmap image = SyledexHelper.sadlImage(new Syledex.BKKeyValue[]{
                new Syledex.BKKeyValue("ImageRawBase64", gray),
                new Syledex.BKKeyValue("Image width", "3"),
                new Syledex.BKKeyValue("Image height", "2")});
        assertEquals(3, image.getWidth());
        // Pixel (1, 0) is the second byte, 0x80, copied into red, green and blue with full alpha,
        // which gives 0xFF808080.
        assertEquals(0xFF808080, image.getPixel(1, 0));
        // Too few bytes for the size gives no image.
        assertNull(SyledexHelper.sadlImage(new Syledex.BKKeyValue[]{
                new Syledex.BKKeyValue("ImageRawBase64", gray),
                new Syledex.BKKeyValue("Image width", "3"),
                new Syledex.BKKeyValue("Image height", "3")}));
    }
}
