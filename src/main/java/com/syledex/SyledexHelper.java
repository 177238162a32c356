/*
 * Reads and writes scanner settings as JSON and decodes barcodes from still images. The
 * applyConfigSettings methods get JSON from a file, an HTTPS URL or the bundled templates
 * resource, fill a SyledexConfig through applyJsonToConfig and report via a SyledexConfigCallback;
 * configToJSONString writes much of that layout back. scanImage downscales a bitmap, decodes it on
 * a new thread over the whole frame, crops per-result images from named locations and passes them
 * to BarcodeBitmaps.dispatchResultCallback. The static vibrator and toneGenerator are set by
 * scanImage before the feedback helpers use them. sadlImage rebuilds a grayscale bitmap from
 * base64 fields.
 */
package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.syledex.Syledex.BKImageUtils;
import com.syledex.Syledex.BKLocation;
import com.syledex.Syledex.BKPoint;
import com.syledex.Syledex.COOP25Config;
import com.syledex.Syledex.CodabarConfig;
import com.syledex.Syledex.Code11ChecksumType;
import com.syledex.Syledex.Code11Config;
import com.syledex.Syledex.Code128Config;
import com.syledex.Syledex.Code25Config;
import com.syledex.Syledex.Code32Config;
import com.syledex.Syledex.Code39ChecksumType;
import com.syledex.Syledex.Code39Config;
import com.syledex.Syledex.Code93Config;
import com.syledex.Syledex.Config;
import com.syledex.Syledex.Datalogic25Config;
import com.syledex.Syledex.DatamatrixConfig;
import com.syledex.Syledex.DecodingSpeed;
import com.syledex.Syledex.FormattingType;
import com.syledex.Syledex.IATA25Config;
import com.syledex.Syledex.IDDocumentConfig;
import com.syledex.Syledex.Interleaved25Config;
import com.syledex.Syledex.Matrix25Config;
import com.syledex.Syledex.MsiChecksumType;
import com.syledex.Syledex.MsiConfig;
import com.syledex.Syledex.QRConfig;
import com.syledex.Syledex.QRMicroConfig;
import com.syledex.Syledex.Result;
import com.syledex.Syledex.SpecificConfig;
import com.syledex.Syledex.StandardChecksumType;
import com.syledex.Syledex.TelepenConfig;
import com.syledex.Syledex.UpcE1Config;
import com.syledex.Syledex.UpcEConfig;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexConfigTemplate;
import com.syledex.enums.SyledexResolution;
import com.syledex.enums.SyledexRoiCenterMark;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexConfigCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.ImagePickerFragment;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;
import com.syledex.utils.BKDToneGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SyledexHelper {

    /**
     * Replaced on every scanImage call with a generator built from the application context.
     * playBeepIfEnabled calls it directly, so a beep depends on scanImage having run first in this
     * process.
     */
    private static BKDToneGenerator toneGenerator;

    /**
     * Looked up by scanImage from the application context. vibrateIfEnabled checks it for null, so
     * vibration is skipped until scanImage has set it.
     */
    private static Vibrator vibrator;

    /**
     * Overwritten by applySpecificConfigJson with each decoder type's JSON object as it is read,
     * so after an import it holds the last one found. applyConfigSettingsFromURL applies on its
     * own thread, so imports running at the same time write this same field.
     */
    static JSONObject specificObject;
    /**
     * Log tag for putJsonValueSafely; the other log calls here pass their own literal tags.
     */
    private static final String TAG = "SyledexHelper";


    /**
     * Callers pass result.images as images, so each call stores a copy one element longer back
     * into the same result. A null image leaves result.images as it was and only logs the name,
     * which lets scanImage pass failed crops straight in.
     */
    public static void addImage(Bitmap image, String name, Syledex.BKImageDescriptor[] images, Syledex.Result result) {
        if (image != null) {
            result.images = addImageDescriptor(images, new Syledex.BKImageDescriptor(image, name));
        } else {
            // Handle error or logging if image is null
            android.util.Log.e("ImageError", "Attempted to add a null image with name: " + name);
        }
    }

    /**
     * Grows by copying. A null array counts as empty, the old entries keep their order and the new
     * descriptor goes last. For example, an array of two yields a new array of three with image at
     * index 2, and the passed array itself is not changed.
     */
    public static Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] images, Syledex.BKImageDescriptor image) {
        if (images == null) {
            images = new Syledex.BKImageDescriptor[0];
        }

        Syledex.BKImageDescriptor[] newImages = new Syledex.BKImageDescriptor[images.length + 1];
        System.arraycopy(images, 0, newImages, 0, images.length);
        newImages[newImages.length - 1] = image;

        return newImages;
    }

    /**
     * This method sets configuration from custom Syledex json decoder config file.
     *
     * @param config   SyledexConfig where the settings will be applied.
     * @param filePath Path to the file which is holding Syledex decoder config.
     * @param callback Callback to handle the result of the file read.
     */
    public static void applyConfigSettingsFromFile(SyledexConfig config, String filePath, SyledexConfigCallback callback) {
        // Runs on the caller's thread and reports there too (mainThread false). A missing file, an
        // I/O error or malformed JSON all land in the catch and reach onFail with the exception's
        // message and cause.
        try {
            String jsonString = readFileContent(filePath);

            applyConfigJson(jsonString, config, callback, "Read from file failed", false);
        } catch (Exception e) {
            notifyFail(callback, e.getMessage(), e.getCause(), false);
        }
    }


    /**
     * Asynchronously loads decoder configuration from a specified URL into the provided SyledexConfig object.
     * This method initiates a new thread to handle the network call without blocking the main thread.
     * After fetching the JSON configuration, it applies the settings to the SyledexConfig object.
     * The callback is invoked on the main thread.
     *
     * @param config   SyledexConfig object that will hold the applied settings.
     * @param url      The URL from where the configuration JSON is to be fetched.
     * @param callback Callback notified on success or failure.
     */
    public static void applyConfigSettingsFromURL(SyledexConfig config, String url, SyledexConfigCallback callback) {

        // The read and the apply both happen on this new thread, so config is changed off the main
        // thread; only the callback is posted back to the main looper.
        new Thread() {
            @Override
            public void run() {

                try {

                    // fetchUrlContent returns null for a non-2xx status, which applyConfigJson
                    // reports as a failure with the message given here. Exceptions such as a
                    // connect timeout or a non-HTTPS URL go to the catch instead.
                    String jsonString = fetchUrlContent(url);
                    applyConfigJson(jsonString, config, callback, "URL connection failed", true);
                } catch (Exception e) {
                    notifyFail(callback, e.getMessage(), e.getCause(), true);
                }
            }
        }.start();
    }

    /**
     * This method sets configuration from custom Syledex json decoder config template.
     *
     * @param context      Your Android where the configuration will be applied.
     * @param config       SyledexConfig where the settings will be applied.
     * @param templatePath SyledexConfigTemplate path to one of the predefined Syledex decoder config templates.
     */
    public static void applyConfigSettingsFromTemplate(Context context, SyledexConfig config, SyledexConfigTemplate templatePath, SyledexConfigCallback callback) {
        // Works synchronously and calls the callback on the caller's thread. The resource is one
        // JSON object keyed by template name, and the object under templatePath's key has the same
        // layout as a full config file, so it goes through applyJsonToConfig unchanged.
        try {

            String jsonString = readTemplatesResource(context);
            // An empty resource and an absent key both fall through to the not-found failure; the
            // return after notifySuccess keeps that failure from also firing.
            if (!jsonString.isEmpty()) {
                JSONObject json = new JSONObject(jsonString);
                if (json.has(templatePath.getKey())) {
                    JSONObject decoderSection = json.getJSONObject(templatePath.getKey());
                    applyJsonToConfig(config, decoderSection);
                    notifySuccess(callback, false);
                    return;
                }
            }
            notifyFail(callback, "Template " + templatePath.getKey() + " not found", null, false);
        } catch (Exception e) {
            // Parsing errors and the JSONExceptions thrown by the apply helpers end here, and
            // config may already hold the keys applied before the error.
            notifyFail(callback, e.getMessage(), e.getCause(), false);
            e.printStackTrace();
        }
    }

    /**
     * Only keys that are present change config, so an absent key keeps its current value. The
     * decoder section is applied first, then arConfig, then the top-level view and feedback keys.
     * A wrongly typed value throws JSONException from its getter and stops the walk, leaving every
     * key handled before it already applied. File, URL and template imports all pass through here.
     */
    public static void applyJsonToConfig(SyledexConfig config, JSONObject json) throws JSONException {
        // applyDecoderJson calls SetEnabledDecoders with an empty array before the per-type reads,
        // so a decoder section touches decoder state beyond the types it lists.
        if (json.has("decoder")) {
            JSONObject decoderSection = json.getJSONObject("decoder");
            SyledexHelper.applyDecoderJson(config, decoderSection);
        }

        if (json.has("arConfig")) {
            JSONObject arConfigSection = json.getJSONObject("arConfig");
            SyledexHelper.applyArConfigJson(config, arConfigSection);
        }

        // Colors are read with getInt as plain int color values; configToJSONString writes them
        // back with the matching getters.
        if (json.has("locationLineColor")) {
            config.setLocationLineColor(json.getInt("locationLineColor"));
        }

        if (json.has("locationLineWidth")) {
            // Widths arrive as JSON numbers and are narrowed from double to float, so an integer
            // such as 3 is accepted as 3.0f.
            config.setLocationLineWidth((float) json.getDouble("locationLineWidth"));
        }

        if (json.has("roiLineColor")) {
            config.setRoiLineColor(json.getInt("roiLineColor"));
        }

        if (json.has("roiLineWidth")) {
            config.setRoiLineWidth((float) json.getDouble("roiLineWidth"));
        }

        if (json.has("roiOverlayBackgroundColor")) {
            config.setRoiOverlayBackgroundColor(json.getInt("roiOverlayBackgroundColor"));
        }

        if (json.has("closeSessionOnResultEnabled")) {
            config.setCloseSessionOnResultEnabled(json.getBoolean("closeSessionOnResultEnabled"));
        }

        if (json.has("imageResultEnabled")) {
            config.setImageResultEnabled(json.getBoolean("imageResultEnabled"));
        }

        if (json.has("locationInImageResultEnabled")) {
            config.setLocationInImageResultEnabled(json.getBoolean("locationInImageResultEnabled"));
        }
        if (json.has("locationInPreviewEnabled")) {
            config.setLocationInPreviewEnabled(json.getBoolean("locationInPreviewEnabled"));
        }

        if (json.has("pinchToZoomEnabled")) {
            config.setPinchToZoomEnabled(json.getBoolean("pinchToZoomEnabled"));
        }

        if (json.has("regionOfInterestVisible")) {
            config.setRegionOfInterestVisible(json.getBoolean("regionOfInterestVisible"));
        }

        // When both keys are present, roiCenterMark is used. A boolean maps true to POINT and
        // false to NONE. A number is an ordinal of SyledexRoiCenterMark, and an out-of-range
        // number falls back to NONE. Any other value goes through fromString as text, which is the
        // form configToJSONString writes.
        if (json.has("roiCenterMark") || json.has("roiCenterMarkEnabled")) {
            Object value;

            if (json.has("roiCenterMark")) {
                value = json.get("roiCenterMark");
            } else {
                value = json.get("roiCenterMarkEnabled");
            }

            if (value instanceof Boolean) {
                boolean enabled = (Boolean) value;
                config.setRoiCenterMark(enabled ? SyledexRoiCenterMark.POINT : SyledexRoiCenterMark.NONE);
            } else if (value instanceof Number) {
                // intValue truncates, so 1.9 selects ordinal 1; a value such as -1, or one equal
                // to values().length, falls into the NONE branch.
                int index = ((Number) value).intValue();
                SyledexRoiCenterMark[] roiCenterMarks = SyledexRoiCenterMark.values();

                if (index >= 0 && index < roiCenterMarks.length) {
                    config.setRoiCenterMark(roiCenterMarks[index]);
                } else {
                    config.setRoiCenterMark(SyledexRoiCenterMark.NONE);
                }
            } else {
                // A string such as "POINT", as written by configToJSONString through name(), is
                // handed to fromString.
                String roiCenterMark = String.valueOf(value);
                config.setRoiCenterMark(SyledexRoiCenterMark.fromString(roiCenterMark));
            }
        }

        if (json.has("syledexResolution")) {
            try {
                // The number is an ordinal of SyledexResolution, so reordering that enum changes
                // what stored configs mean. A negative or too-large index is rethrown as a
                // JSONException.
                SyledexResolution syledexResolution = SyledexResolution.values()[json.getInt("syledexResolution")];
                config.setSyledexResolution(syledexResolution);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new JSONException("syledexResolution node is not correct. " + e.getMessage());
            }
        }

        if (json.has("beepOnSuccessEnabled")) {
            config.setBeepOnSuccessEnabled(json.getBoolean("beepOnSuccessEnabled"));
        }

        if (json.has("vibrateOnSuccessEnabled")) {
            config.setVibrateOnSuccessEnabled(json.getBoolean("vibrateOnSuccessEnabled"));
        }

        // Read at the top level only; applyGeneralJson ignores the copy that generalSettingsToJson
        // writes into decoder.general.
        if (json.has("thresholdBetweenDuplicatesScans")) {
            config.setThresholdBetweenDuplicatesScans(json.getInt("thresholdBetweenDuplicatesScans"));
        }

        // The JSON key differs from the setter name. configToJSONString writes this key both here
        // and inside decoder.general, and only this top-level copy is read back.
        if (json.has("barcodeThumbnailOnResult")) {
            config.setThumbnailOnResultEnabled(json.getBoolean("barcodeThumbnailOnResult"));
        }

        // The scanning indicator values are plain ints passed straight to their setters with no
        // range check here.
        if (json.has("scanningIndicatorAnimation")) {
            config.setScanningIndicatorAnimation(json.getInt("scanningIndicatorAnimation"));
        }

        if (json.has("scanningIndicatorWidth")) {
            config.setScanningIndicatorWidth(json.getInt("scanningIndicatorWidth"));
        }

        if (json.has("scanningIndicatorColor")) {
            config.setScanningIndicatorColor(json.getInt("scanningIndicatorColor"));
        }

        if (json.has("scanningIndicatorAlwaysVisible")) {
            config.setScanningIndicatorAlwaysVisible(json.getBoolean("scanningIndicatorAlwaysVisible"));
        }
    }

    /**
     * Enum fields are written as ordinals, matching the valueOf(int) reads in applyGeneralJson.
     * maxThreads and the multicode caching values come from static SyledexConfig state, not from
     * config.
     */
    private static JSONObject generalSettingsToJson(SyledexConfig config) {
        JSONObject jsonObject = new JSONObject();

        // maxThreads comes from the static limit, so every exported config carries the
        // process-wide value rather than one tied to config.
        SyledexHelper.putJsonValueSafely("maxThreads", SyledexConfig.GetThreadsLimit(), jsonObject);
        // decodingSpeed and formattingType are stored as ordinals, so reordering those enums
        // changes what saved files mean.
        SyledexHelper.putJsonValueSafely("decodingSpeed", config.getDecoderConfig().decodingSpeed.ordinal(), jsonObject);
        // The region of interest is written as its left, top, width and height fields;
        // applyGeneralJson reads all four back together through setRegionOfInterest.
        SyledexHelper.putJsonValueSafely("roi_x", config.getRegionOfInterest().left, jsonObject);
        SyledexHelper.putJsonValueSafely("roi_y", config.getRegionOfInterest().top, jsonObject);
        SyledexHelper.putJsonValueSafely("roi_w", config.getRegionOfInterest().width, jsonObject);
        SyledexHelper.putJsonValueSafely("roi_h", config.getRegionOfInterest().height, jsonObject);
        SyledexHelper.putJsonValueSafely("formattingType", config.getDecoderConfig().formattingType.ordinal(), jsonObject);
        SyledexHelper.putJsonValueSafely("duplicatesDelayMs", config.getDecoderConfig().duplicatesDelayMs, jsonObject);
        // The character set name is stored as a string and read back with getString.
        SyledexHelper.putJsonValueSafely("encodingCharacterSet", config.getDecoderConfig().encodingCharacterSet, jsonObject);
        SyledexHelper.putJsonValueSafely("multicodeCachingEnabled", SyledexConfig.IsMulticodeCachingEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("multicodeCachingDuration", SyledexConfig.GetMulticodeCachingDuration(), jsonObject);
        SyledexHelper.putJsonValueSafely("barcodeThumbnailOnResult", config.getThumbnailOnResulEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("thresholdBetweenDuplicatesScans", config.getThresholdBetweenDuplicatesScans(), jsonObject);
        // enableComposite is written as stored and read back with getInt. enableMisshaped1D,
        // upcEanDeblur, enableVINRestrictions and maximumResultsCount are read by applyGeneralJson
        // but are not written here, so an export-import round trip leaves them at the target
        // config's values.
        SyledexHelper.putJsonValueSafely("enableComposite", config.getDecoderConfig().enableComposite, jsonObject);

        return jsonObject;
    }

    /**
     * Writes the layout applyJsonToConfig reads: a "decoder" object holding per-type entries and a
     * "general" object, plus top-level view settings. syledexResolution is written as an ordinal,
     * and roiCenterMark as its name.
     */
    public static String configToJSONString(SyledexConfig syledexConfig) {
        JSONObject jsonObject = new JSONObject();

        // The decoder object holds one entry per decoder type plus the general object, the shape
        // applyDecoderJson reads.
        SyledexHelper.putDecoderSection(syledexConfig, jsonObject);

        // The top-level keys below mirror those read by applyJsonToConfig. arConfig settings and
        // scanningIndicatorAlwaysVisible are not written, so importing this string leaves them
        // unchanged in the target config.
        SyledexHelper.putJsonValueSafely("locationLineColor", syledexConfig.getLocationLineColor(), jsonObject);
        SyledexHelper.putJsonValueSafely("locationLineWidth", syledexConfig.getLocationLineWidth(), jsonObject);
        SyledexHelper.putJsonValueSafely("roiLineColor", syledexConfig.getRoiLineColor(), jsonObject);
        SyledexHelper.putJsonValueSafely("roiLineWidth", syledexConfig.getRoiLineWidth(), jsonObject);
        SyledexHelper.putJsonValueSafely("roiOverlayBackgroundColor", syledexConfig.getRoiOverlayBackgroundColor(), jsonObject);
        SyledexHelper.putJsonValueSafely("closeSessionOnResultEnabled", syledexConfig.isCloseSessionOnResultEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("imageResultEnabled", syledexConfig.isImageResultEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("locationInImageResultEnabled", syledexConfig.isLocationInImageResultEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("locationInPreviewEnabled", syledexConfig.isLocationInPreviewEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("pinchToZoomEnabled", syledexConfig.isPinchToZoomEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("regionOfInterestVisible", syledexConfig.isRegionOfInterestVisible(), jsonObject);
        // name() gives the text form that applyJsonToConfig passes to fromString, rather than the
        // boolean or ordinal forms it also accepts.
        SyledexHelper.putJsonValueSafely("roiCenterMark", syledexConfig.getRoiCenterMark().name(), jsonObject);
        SyledexHelper.putJsonValueSafely("syledexResolution", syledexConfig.getSyledexResolution().ordinal(), jsonObject);
        SyledexHelper.putJsonValueSafely("beepOnSuccessEnabled", syledexConfig.isBeepOnSuccessEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("vibrateOnSuccessEnabled", syledexConfig.isVibrateOnSuccessEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("barcodeThumbnailOnResult", syledexConfig.getThumbnailOnResulEnabled(), jsonObject);
        SyledexHelper.putJsonValueSafely("thresholdBetweenDuplicatesScans", syledexConfig.getThresholdBetweenDuplicatesScans(), jsonObject);
        SyledexHelper.putJsonValueSafely("scanningIndicatorAnimation", syledexConfig.getScanningIndicatorAnimation(), jsonObject);
        SyledexHelper.putJsonValueSafely("scanningIndicatorWidth", syledexConfig.getScanningIndicatorWidth(), jsonObject);
        SyledexHelper.putJsonValueSafely("scanningIndicatorColor", syledexConfig.getScanningIndicatorColor(), jsonObject);

        // org.json's toString yields compact JSON with no indentation.
        return jsonObject.toString();
    }

    /**
     * Looks up the named location in result's extras and does not keep it; any exception from that
     * lookup is logged with resultName, and nothing is returned.
     */
    public static void processAdditionalImages(Bitmap originalImage, Syledex.Result result, String locationName, String resultName, Boolean applyDistortionCorrection) {
        try {
            result.getLocationFromExtras(locationName);
        } catch (Exception e) {
            android.util.Log.e("ImageProcessingError", "Error processing " + resultName + " image: " + e.getMessage());
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap) {
        // downscale_dim is both the limit below which no scaling happens and the divisor for the
        // factor.
        int downscale_dim = 3000;
        int scale_factor;

        // An image whose longer side is at most 3000 pixels comes back as the same instance, not a
        // copy, and scanImage then decodes and crops that original.
        if ((float)Math.max(bitmap.getWidth(), bitmap.getHeight()) <= downscale_dim) {
            return bitmap;
        }

        // Above 7000 pixels the factor is fixed at 4; for example 8000x6000 becomes 2000x1500.
        if ((float)Math.max(bitmap.getWidth(), bitmap.getHeight()) > 7000) {
            scale_factor = 4;
        } else {
            // Between the two limits the factor is floor(longer side / 3000) + 1: 4000 gives 2, so
            // 4000x3000 becomes 2000x1500; 6500 gives 3, so 6500x4000 becomes 2166x1333; 7000 also
            // gives 3, becoming 2333 on the long side.
            scale_factor = (int) (Math.floor((double) Math.max(bitmap.getWidth(), bitmap.getHeight()) / downscale_dim) + 1);
        }

        // Integer division rounds the new size down, and the true flag asks for filtered scaling;
        // the input bitmap is left untouched.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale_factor, bitmap.getHeight() / scale_factor, true);
    }

    /**
     * This method executes barcode scanning process from selected image. Use it for scanning a barcode
     * from image picked from gallery.
     *
     * @param activity FragmentActivity instance.
     * @param config      SyledexConfig used to scan the image.
     * @param context   Context of application.
     */
    public static void scanFromGallery(FragmentActivity activity, SyledexConfig config, SyledexResultCallback callback, Context context) {
        // Step 1: Add dynamic container to the activity
        FrameLayout container = new FrameLayout(context);
        // A generated id lets the fragment transaction below target this container, which is laid
        // over the activity's existing content at full size.
        container.setId(View.generateViewId());
        activity.addContentView(container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Step 2: Create and configure the fragment
        ImagePickerFragment fragment = new ImagePickerFragment();
        // The listener scans, then removes both the fragment and the container whether or not an
        // image arrived. On cancel, or when scanImage throws, the result callback is not called
        // and the failure shows only in the log.
        fragment.setOnImagePickedListener(pickedImage -> {
            if (pickedImage != null) {
                try {
                    // scanImage throws at once for a null config and otherwise returns after
                    // starting its own decoding thread, so this listener does not wait for
                    // results.
                    scanImage(pickedImage, config, callback, context);
                } catch (Exception e) {
                    android.util.Log.e("SyledexHelper", "Error during scanning: " + e.getMessage());
                }
            } else {
                android.util.Log.e("SyledexHelper", "Image picking failed or was canceled.");
            }

            // Clean up the fragment and container
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();
            ((ViewGroup) container.getParent()).removeView(container);
        });

        // Step 3: Add the fragment to the container
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(container.getId(), fragment, "ImagePickerFragment")
                .commit();
    }

    /**
     * This method executes barcode scanning process from image file.
     *
     * @param originalImage Bitmap instance to execute barcode scanning.
     * @param config    SyledexConfig used to scan the image.
     * @param context Context of the application.
     */
    public static void scanImage(Bitmap originalImage, final SyledexConfig config, SyledexResultCallback callback,
                                 Context context) throws NullPointerException {
        // Decoding and every crop use this possibly downscaled bitmap, so result coordinates refer
        // to its size, not to originalImage.
        final Bitmap newBitmap = SyledexHelper.scaleBitmap(originalImage);
        //Barcode beep and vibrate on detection
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Both feedback statics are reassigned here on the calling thread, before config is
        // checked, and are read later from the decoding thread.
        toneGenerator = new BKDToneGenerator(context.getApplicationContext());

        // The null check runs before the thread starts, so a missing config surfaces to the caller
        // synchronously rather than inside the worker.
        if (config == null)
            throw new NullPointerException("config parameter needs to be set in order to scan image");

        // Decoding, cropping and feedback all run on this thread, and dispatchResultCallback is
        // called from here.
        new Thread(){
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                // Converts the scaled bitmap into the image type DecodeImage takes.
                Syledex.BKImage image = Syledex.BitmapToBKImage(newBitmap);

                // These three writes change the caller's config and remain after the scan: the
                // decoder region is set to 0, 0, 100, 100, appliedRegion is cleared, and
                // maximumResultsCount becomes 200, replacing any imported value.
                config.getDecoderConfig().SetRegionOfInterest(0.0f, 0.0f, 100.0f, 100.0f);
                config.appliedRegion = null;
                config.getDecoderConfig().maximumResultsCount = 200;

                Syledex.Result[] results = Syledex.DecodeImage(config.getDecoderConfig(), image);

                long endTime = System.currentTimeMillis();

                // With results, each one gets cropped images and an annotated copy is built;
                // without results, only the plain scaled image, if image results are enabled, is
                // sent.
                if (results.length > 0) {

                    BKLocation[] allLocations = null;

                    // Extracted locations are included only when both image results and locations
                    // in image results are enabled.
                    if (config.isImageResultEnabled() && config.isLocationInImageResultEnabled()) {
                        allLocations = BarcodeBitmaps.extractLocations(results);
                    }

                    // The list's order is fixed: extracted locations first, then extras grouped by
                    // type in the order signature, picture, document, main, then each result's own
                    // location. With two results that each have a picture extra and flags off, it
                    // reads r0 picture, r1 picture, r0 location, r1 location.
                    List<BKLocation> combined = new ArrayList<>();
                    if (allLocations != null) {
                        combined.addAll(Arrays.asList(allLocations));
                    }

                    // Iterate over the additional locations
                    String[] extraLocationTypes = {"signature", "picture", "document", "main"};
                    for (String type : extraLocationTypes) {

                        for (Result result : results) {
                            BKLocation location = result.getLocationFromExtras(type);

                            if (location != null) {
                                combined.add(location);
                            }
                        }
                    }

                    // Each result's own location comes after every extra, and a result without a
                    // location adds nothing.
                    for (Syledex.Result result : results) {
                        Syledex.BKLocation barcodeLocation = result.location;

                        if (barcodeLocation != null) {
                            combined.add(barcodeLocation);
                        }
                    }

                    // The combined array goes to copyWithResults together with the
                    // location-drawing flag, the line color and the line width for the annotated
                    // image.
                    BKLocation[] combinedLocations = combined.toArray(new BKLocation[0]);

                    // Writes each combined location and its points to the debug log under the tag
                    // "koska".
                    logCombinedLocations("koska", combinedLocations);

                    // Entries stay null when a crop throws or returns null, so the callback can
                    // receive nulls among the cropped images.
                    Bitmap[] croppedImage = new Bitmap[results.length];
                    Bitmap[] blurredImage = new Bitmap[results.length];
                    Bitmap annotateImage = BarcodeBitmaps.copyWithResults(results, newBitmap, config.isLocationInImageResultEnabled(),
                            config.getLocationLineColor(),
                            config.getLocationLineWidth(),
                            combinedLocations
                           );

                    // The cropped image for each result is chosen in priority order: the picture
                    // extra, else the main extra, else the barcode location warped when the type
                    // name is exactly "Document", else a blurred crop of the barcode location
                    // rotated by 270 degrees. A result with no extras and another type name takes
                    // the last path.
                    for (int i = 0; i < results.length; i++) {
                        Syledex.Result result = results[i];
                        try {
                            BKLocation pictureLocation = result.getLocationFromExtras("picture");
                            BKLocation mainLocation = results[i].getLocationFromExtras("main");
                            if (pictureLocation != null) {
                                croppedImage[i] = SyledexHelper.cropBitmapToPoints(newBitmap,
                                        results[i].getLocationFromExtras("picture").points, 0, false, result.barcodeTypeName, context);
                            }else if(mainLocation != null) {
                                croppedImage[i] = SyledexHelper.cropBitmapToPoints(newBitmap,
                                        results[i].getLocationFromExtras("main").points, 0, false, result.barcodeTypeName, context);
                            }else if ("Document".equals(results[i].barcodeTypeName)) {
                                croppedImage[i] = SyledexHelper.cropBitmapToPoints(newBitmap,
                                        results[i].location.points, 0, false, result.barcodeTypeName, context);
                            } else {
                                // cropBlurredRegion gets 10.0f, 0.0f and 0 as its extra arguments,
                                // and rotateBitmap turns the crop by 270 degrees, swapping its
                                // width and height.
                                croppedImage[i] = rotateBitmap(BarcodeBitmaps.cropBlurredRegion(newBitmap, result.location.points, 10.0f, 0.0f, 0, context), 270);
                            }
                        } catch (Exception e) {
                            android.util.Log.e("ResultCallbackError", "Error handling result at index " + i, e);
                        }

                        // Crop the additional locations (picture, signature, document) and the main location
                        // and store them in the result's images array.
                        if (result.getLocationFromExtras("picture") != null) {
                            // Extra crops are appended to result.images in the order picture,
                            // signature, document, main. A null crop from cropBitmapToPoints is
                            // skipped by addImage, so a failed crop adds no entry.
                            Bitmap pictureImage = cropBitmapToPoints(newBitmap, result.getLocationFromExtras("picture").points, 0, false, result.barcodeTypeName, context);
                            SyledexHelper.addImage(pictureImage, "picture", results[i].images, result);
                        }

                        if (result.getLocationFromExtras("signature") != null) {
                            Bitmap signatureImage = cropBitmapToPoints(newBitmap, result.getLocationFromExtras("signature").points, 0, false, result.barcodeTypeName, context);
                            SyledexHelper.addImage(signatureImage, "signature", results[i].images, result);
                        }

                        if (result.getLocationFromExtras("document") != null) {
                            Bitmap documentImage = cropBitmapToPoints(newBitmap, result.getLocationFromExtras("document").points, 0, false, result.barcodeTypeName, context);
                            SyledexHelper.addImage(documentImage, "document", results[i].images, result);
                        }

                        // A result without a location passes null points, which cropBitmapToPoints
                        // turns into a null bitmap, so no main image is added for it.
                        Bitmap mainImage = cropBitmapToPoints(newBitmap, result.location != null ? result.location.points : null, 0, false, result.barcodeTypeName, context);
                        SyledexHelper.addImage(mainImage, "main", results[i].images, result);
                    }

                    // Feedback fires once per scan, after all crops are made and before the
                    // callback is dispatched.
                    SyledexHelper.vibrateIfEnabled(config);
                    SyledexHelper.playBeepIfEnabled(config);
                    //Send results via callback interface
                    BarcodeBitmaps.dispatchResultCallback(
                            callback,
                            results,
                            croppedImage,
                            annotateImage
                    );
                } else {
                    // Vibration and beep follow the same enabled flags when nothing was decoded.
                    SyledexHelper.vibrateIfEnabled(config);
                    SyledexHelper.playBeepIfEnabled(config);

                    Bitmap originalImageToSend = null;

                    // With no results, the scaled bitmap takes the annotated image's place only
                    // when image results are enabled; otherwise the callback gets null there, as
                    // it does for the cropped images.
                    if (config.isImageResultEnabled()) {
                        originalImageToSend = newBitmap;
                    }

                    BarcodeBitmaps.dispatchResultCallback(
                            callback,
                            results,
                            null,
                            originalImageToSend
                    );
                }
            }
        }.start();
    }

    /**
     * toneGenerator is not checked here, so this relies on scanImage having assigned it, which
     * scanImage does before starting its thread.
     */
    private static void playBeepIfEnabled(SyledexConfig config) {
        if (config != null && config.isBeepOnSuccessEnabled()) {
            toneGenerator.playBeepSound();
        }
    }

    /**
     * cancel stops any vibration still running so that vibrate(150) starts a fresh 150 ms pulse; a
     * null vibrator means nothing happens.
     */
    private static void vibrateIfEnabled(SyledexConfig config) {
        if (config != null && config.isVibrateOnSuccessEnabled()) {

            if (vibrator != null) {
                vibrator.cancel();
                vibrator.vibrate(150);
            }
        }
    }

    /**
     * Logs one debug line per location, such as combinedLocations[0] name=main points(4)=
     * [0]=(10,20) and so on, reporting null entries, null names and null points in place rather
     * than skipping them. A null or empty array gives a single <empty> line.
     */
    private static void logCombinedLocations(String tag, BKLocation[] locations) {
        if (locations == null || locations.length == 0) {
            android.util.Log.d(tag, "combinedLocations: <empty>");
            return;
        }

        for (int i = 0; i < locations.length; i++) {
            BKLocation l = locations[i];
            if (l == null) {
                android.util.Log.d(tag, "combinedLocations[" + i + "]=null");
                continue;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("combinedLocations[").append(i).append("] name=")
                    .append(l.locationName == null ? "<null>" : l.locationName);

            if (l.points == null) {
                sb.append(" points=<null>");
            } else {
                sb.append(" points(").append(l.points.length).append(")=");
                for (int p = 0; p < l.points.length; p++) {
                    BKPoint pt = l.points[p];
                    if (pt == null) {
                        sb.append(" [").append(p).append("]=null");
                    } else {
                        sb.append(" [").append(p).append("]=(")
                                .append(pt.x).append(",").append(pt.y).append(")");
                    }
                }
            }

            android.util.Log.d(tag, sb.toString());
        }
    }

    /**
     * A null jsonString reports errorMessage as a failure. Otherwise the text is parsed and
     * applied, and any JSONException propagates to the calling method's catch, which turns it into
     * onFail. mainThread picks whether the callback is posted to the main looper.
     */
    private static void applyConfigJson(String jsonString, SyledexConfig config, SyledexConfigCallback callback, String errorMessage, boolean mainThread) throws JSONException {
        if (jsonString != null) {
            JSONObject json = new JSONObject(jsonString);

            applyJsonToConfig(config, json);

            notifySuccess(callback, mainThread);
        } else {
            notifyFail(callback, errorMessage, null, mainThread);
        }
    }

    /**
     * With postToMainThread the callback runs later on the main looper, so onSuccess comes after
     * this method returns; otherwise it runs at once on the current thread. A null callback makes
     * this a no-op.
     */
    private static void notifySuccess(SyledexConfigCallback callback, boolean postToMainThread) {
        if (callback != null) {
            if (postToMainThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
            } else {
                callback.onSuccess();
            }
        }
    }

    /**
     * Wraps message and the optional cause in a SyledexException; throwable is null in the
     * not-found and null-content cases. Posting works as in notifySuccess.
     */
    private static void notifyFail(SyledexConfigCallback callback, String message, Throwable throwable, boolean postToMainThread) {
        if (callback != null) {
            if (postToMainThread) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFail(new SyledexException(message, throwable));
                        }
                    }
                });
            } else {
                callback.onFail(new SyledexException(message, throwable));
            }
        }
    }


    /**
     * Builds the object under the "decoder" key: per-type entries keyed by type name plus a
     * "general" object, which applyDecoderJson reads back in the same shape.
     */
    private static void putDecoderSection(SyledexConfig syledexConfig, JSONObject root) {
        JSONObject decoderSection = new JSONObject();

        SyledexHelper.putDecoderConfigJson(syledexConfig.getDecoderConfig(), decoderSection);
        SyledexHelper.putGeneralSection(syledexConfig, decoderSection);

        SyledexHelper.putJsonValueSafely("decoder", decoderSection, root);
    }

    /**
     * Nests generalSettingsToJson's output under "general" inside the decoder object, where
     * applyDecoderJson looks for it.
     */
    private static void putGeneralSection(SyledexConfig syledexConfig, JSONObject root) {
        JSONObject generalSection = generalSettingsToJson(syledexConfig);

        SyledexHelper.putJsonValueSafely("general", generalSection, root);
    }

    /**
     * Each entry is keyed by the type's typeName, the name applySpecificConfigJson looks up
     * through findTypeKey, so changing a typeName changes the saved key. Types with extra settings
     * go through dedicated writers that add checksum, expandToUPCA or masterChecksum; dpmMode,
     * which the import reads for Datamatrix, QR and QRMicro, is not written.
     */
    private static void putDecoderConfigJson(Config decoderConfig, JSONObject root) {

        SyledexHelper.putJsonValueSafely(decoderConfig.Aztec.typeName, specificConfigToJson(decoderConfig.Aztec), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.MaxiCode.typeName, specificConfigToJson(decoderConfig.MaxiCode), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.AztecCompact.typeName, specificConfigToJson( decoderConfig.AztecCompact), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.QR.typeName, specificConfigToJson(decoderConfig.QR), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.QRMicro.typeName, specificConfigToJson(decoderConfig.QRMicro), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Code128.typeName, specificConfigToJson(decoderConfig.Code128), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Code93.typeName, specificConfigToJson(decoderConfig.Code93), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Code39.typeName, code39ConfigToJson(decoderConfig.Code39), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Codabar.typeName, specificConfigToJson(decoderConfig.Codabar), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Code11.typeName, code11ConfigToJson(decoderConfig.Code11), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Msi.typeName, msiConfigToJson(decoderConfig.Msi), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.UpcA.typeName, specificConfigToJson(decoderConfig.UpcA), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.UpcE.typeName, upcEConfigToJson(decoderConfig.UpcE), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.UpcE1.typeName, upcE1ConfigToJson(decoderConfig.UpcE1), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Ean13.typeName, specificConfigToJson(decoderConfig.Ean13), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Ean8.typeName, specificConfigToJson(decoderConfig.Ean8), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.PDF417.typeName, specificConfigToJson(decoderConfig.PDF417), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.PDF417Micro.typeName, specificConfigToJson(decoderConfig.PDF417Micro), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Datamatrix.typeName, specificConfigToJson(decoderConfig.Datamatrix), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Code25.typeName, code25ConfigToJson(decoderConfig.Code25), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Interleaved25.typeName, interleaved25ConfigToJson(decoderConfig.Interleaved25), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.ITF14.typeName, specificConfigToJson(decoderConfig.ITF14), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.IATA25.typeName, iata25ConfigToJson(decoderConfig.IATA25), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Matrix25.typeName, matrix25ConfigToJson(decoderConfig.Matrix25), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Datalogic25.typeName, datalogic25ConfigToJson(decoderConfig.Datalogic25), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.COOP25.typeName, coop25ConfigToJson(decoderConfig.COOP25), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Code32.typeName, specificConfigToJson(decoderConfig.Code32), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Telepen.typeName, specificConfigToJson(decoderConfig.Telepen), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Dotcode.typeName, specificConfigToJson(decoderConfig.Dotcode), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.IDDocument.typeName, idDocumentConfigToJson(decoderConfig.IDDocument), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Databar14.typeName, specificConfigToJson(decoderConfig.Databar14), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.DatabarExpanded.typeName, specificConfigToJson(decoderConfig.DatabarExpanded), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.DatabarLimited.typeName, specificConfigToJson(decoderConfig.DatabarLimited), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.PostalIMB.typeName, specificConfigToJson(decoderConfig.PostalIMB), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Postnet.typeName, specificConfigToJson(decoderConfig.Postnet), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.Planet.typeName, specificConfigToJson(decoderConfig.Planet), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.AustralianPost.typeName, specificConfigToJson(decoderConfig.AustralianPost), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.RoyalMail.typeName, specificConfigToJson(decoderConfig.RoyalMail), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.KIX.typeName, specificConfigToJson(decoderConfig.KIX), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.JapanesePost.typeName, specificConfigToJson(decoderConfig.JapanesePost), root);
        SyledexHelper.putJsonValueSafely(decoderConfig.OCRText.typeName, specificConfigToJson(decoderConfig.OCRText), root);
    }

    /**
     * The checksum is stored as the MsiChecksumType ordinal and read back by
     * applySpecificConfigJson through MsiChecksumType.valueOf.
     */
    private static JSONObject msiConfigToJson(MsiConfig config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    /**
     * expandToUPCA is written as a boolean, the form applySpecificConfigJson reads with
     * getBoolean.
     */
    private static JSONObject upcEConfigToJson(UpcEConfig config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("expandToUPCA", config.expandToUPCA, root);

        return root;
    }

    /**
     * Same layout as the UPC-E writer; the import assigns expandToUPCA to whichever of the two
     * config classes matches.
     */
    private static JSONObject upcE1ConfigToJson(UpcE1Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("expandToUPCA", config.expandToUPCA, root);

        return root;
    }

    /**
     * Code11 stores its checksum as an ordinal, read back through Code11ChecksumType.valueOf.
     */
    private static JSONObject code11ConfigToJson(Code11Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    /**
     * Code39 stores its checksum as an ordinal, read back through Code39ChecksumType.valueOf.
     */
    private static JSONObject code39ConfigToJson(Code39Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    /**
     * This and the following five writers store a checksumType ordinal, and on import all six
     * types map the number through StandardChecksumType.valueOf.
     */
    private static JSONObject code25ConfigToJson(Code25Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    private static JSONObject interleaved25ConfigToJson(Interleaved25Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    private static JSONObject iata25ConfigToJson(IATA25Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    private static JSONObject matrix25ConfigToJson(Matrix25Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    private static JSONObject datalogic25ConfigToJson(Datalogic25Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    private static JSONObject coop25ConfigToJson(COOP25Config config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("checksum", config.checksumType.ordinal(), root);

        return root;
    }

    /**
     * masterChecksum is written so the import restores it for this type.
     */
    private static JSONObject idDocumentConfigToJson(IDDocumentConfig config) {
        JSONObject root = specificConfigToJson(config);

        SyledexHelper.putJsonValueSafely("masterChecksum", config.masterChecksumType.ordinal(), root);

        return root;
    }

    /**
     * Every type gets "enabled"; the length pair is added only for types supportsLengthRange
     * accepts. For example, a QR entry becomes {"enabled":true}, while a Code128 entry also
     * carries minimumLength and maximumLength.
     */
    private static JSONObject specificConfigToJson(SpecificConfig config) {
        JSONObject root = new JSONObject();

        SyledexHelper.putJsonValueSafely("enabled", config.enabled, root);

        if (SyledexHelper.supportsLengthRange(config)) {
            SyledexHelper.putJsonValueSafely("minimumLength", config.minimumLength, root);
            SyledexHelper.putJsonValueSafely("maximumLength", config.maximumLength, root);
        }

        return root;
    }

    /**
     * Lists fourteen config classes whose length range is exported. The import side does not
     * consult this list: it applies a length pair to any type whose entry has both keys.
     */
    private static boolean supportsLengthRange(SpecificConfig config) {
        return config instanceof Code128Config
                || config instanceof Code93Config
                || config instanceof Code39Config
                || config instanceof CodabarConfig
                || config instanceof Code11Config
                || config instanceof MsiConfig
                || config instanceof Code25Config
                || config instanceof Interleaved25Config
                || config instanceof IATA25Config
                || config instanceof Matrix25Config
                || config instanceof Datalogic25Config
                || config instanceof COOP25Config
                || config instanceof Code32Config
                || config instanceof TelepenConfig;
    }

    /**
     * Per-type entries are applied before the general object, which is read only when present;
     * applyGeneralJson is handed the whole decoder section and fetches "general" itself.
     */
    private static void applyDecoderJson(SyledexConfig config, JSONObject decoderSection) throws JSONException {
        SyledexHelper.applyDecoderConfigJson(config.getDecoderConfig(), decoderSection);

        if (decoderSection.has("general")) {
            SyledexHelper.applyGeneralJson(config, decoderSection);
        }
    }

    private static void applyGeneralJson(SyledexConfig config, JSONObject decoderSection) throws JSONException {
        // getJSONObject throws JSONException when "general" is present but not an object.
        JSONObject generalSection = decoderSection.getJSONObject("general");

        // SetThreadsLimit is static on SyledexConfig, so maxThreads affects every config, not
        // just this one. The same holds for the two multicode caching keys below.
        if (generalSection.has("maxThreads")) {
            try {
                SyledexConfig.SetThreadsLimit(generalSection.getInt("maxThreads"));
            } catch (IllegalArgumentException e) {
                // A limit SetThreadsLimit rejects with IllegalArgumentException comes back as a
                // JSONException naming the key.
                throw new JSONException("maxThreads node is not correct. " + e.getMessage());
            }
        }

        if (generalSection.has("decodingSpeed")) {
            // valueOf yields null for a number it does not know, which is turned into a
            // JSONException; formattingType below follows the same rule.
            config.getDecoderConfig().decodingSpeed = DecodingSpeed.valueOf(generalSection.getInt("decodingSpeed"));
            if (config.getDecoderConfig().decodingSpeed == null) {
                throw new JSONException("decodingSpeed node is not correct");
            }
        }

        // Any one of the four keys triggers reading all four with getInt, so a partial set fails:
        // roi_x and roi_y alone make getInt("roi_w") throw JSONException. Values
        // setRegionOfInterest rejects are rethrown as JSONException with its message.
        if (generalSection.has("roi_x") || generalSection.has("roi_y") || generalSection.has("roi_w") || generalSection.has("roi_h")) {
            try {
                config.setRegionOfInterest(
                        generalSection.getInt("roi_x"),
                        generalSection.getInt("roi_y"),
                        generalSection.getInt("roi_w"),
                        generalSection.getInt("roi_h")
                );
            } catch (IllegalArgumentException e) {
                throw new JSONException("ROI nodes are not correct. " + e.getMessage());
            }
        }

        if (generalSection.has("formattingType")) {
            config.getDecoderConfig().formattingType = FormattingType.valueOf(generalSection.getInt("formattingType"));
            if (config.getDecoderConfig().formattingType == null) {
                throw new JSONException("formattingType node is not correct");
            }
        }

        // duplicatesDelayMs is taken as given, with no range check here.
        if (generalSection.has("duplicatesDelayMs")) {
            config.getDecoderConfig().duplicatesDelayMs = generalSection.getInt("duplicatesDelayMs");
        }

        if (generalSection.has("enableComposite")) {
            config.getDecoderConfig().enableComposite = generalSection.getInt("enableComposite");
        }

        if (generalSection.has("encodingCharacterSet")) {
            config.getDecoderConfig().encodingCharacterSet = generalSection.getString("encodingCharacterSet");
        }

        if (generalSection.has("multicodeCachingEnabled")) {
            try {
                SyledexConfig.SetMulticodeCachingEnabled(generalSection.getBoolean("multicodeCachingEnabled"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("multicodeCachingEnabled node is not correct. " + e.getMessage());
            }
        }

        if (generalSection.has("multicodeCachingDuration")) {
            try {
                SyledexConfig.SetMulticodeCachingDuration(generalSection.getInt("multicodeCachingDuration"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("multicodeCachingDuration node is not correct. " + e.getMessage());
            }
        }

        // getBoolean also accepts the strings "true" and "false"; any other value throws
        // JSONException.
        if (generalSection.has("enableMisshaped1D")) {
            config.getDecoderConfig().enableMisshaped1D = generalSection.getBoolean("enableMisshaped1D");
        }

        if (generalSection.has("upcEanDeblur")) {
            config.getDecoderConfig().upcEanDeblur = generalSection.getBoolean("upcEanDeblur");
        }

        if (generalSection.has("enableVINRestrictions")) {
            config.getDecoderConfig().enableVINRestrictions = generalSection.getBoolean("enableVINRestrictions");
        }

        // scanImage sets maximumResultsCount to 200 before decoding, so an imported value holds
        // for other uses of the config but not for image scans.
        if (generalSection.has("maximumResultsCount")) {
            config.getDecoderConfig().maximumResultsCount = generalSection.getInt("maximumResultsCount");
        }
    }

    private static void applyDecoderConfigJson(Config decoderConfig, JSONObject decoderSection) throws JSONException {
        // Runs before any per-type entry is read, so whatever it changes is in place before the
        // per-type values below are applied.
        decoderConfig.SetEnabledDecoders(new Syledex.DecoderType[0]);

        // Each call searches decoderSection for that type's own key, and a type without an entry
        // is left as it is by its call.
        SyledexHelper.applySpecificConfigJson(decoderConfig.Aztec, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.MaxiCode, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.AztecCompact, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.QR, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.QRMicro, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Code128, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Code93, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Code39, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Codabar, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Code11, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Msi, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.UpcA, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.UpcE, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.UpcE1, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Ean13, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Ean8, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.PDF417, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.PDF417Micro, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Datamatrix, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Code25, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Interleaved25, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.ITF14, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.IATA25, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Matrix25, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Datalogic25, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.COOP25, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Code32, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Telepen, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Dotcode, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Databar14, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.DatabarExpanded, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.DatabarLimited, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.PostalIMB, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Postnet, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.Planet, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.AustralianPost, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.RoyalMail, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.KIX, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.JapanesePost, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.IDDocument, decoderSection);
        SyledexHelper.applySpecificConfigJson(decoderConfig.OCRText, decoderSection);
    }

    private static void applySpecificConfigJson(SpecificConfig config, JSONObject root) throws JSONException {
        // findTypeKey returns the exact typeName key or, for "Data Matrix", one of two other
        // spellings; null means no entry and the block below is skipped.
        String foundKey = SyledexHelper.findTypeKey(config.typeName, root);
        if (foundKey != null) {
            // Stored in the static field rather than a local, so it ends up holding the last type
            // object read.
            specificObject = root.getJSONObject(foundKey);

            if (specificObject.has("enabled")) {
                config.enabled = specificObject.getBoolean("enabled");
            }

            // -1 marks an absent key, so a range is applied only when both ends are present:
            // minimumLength 4 alone is ignored, and a stored -1 counts as absent too. When
            // setLengthRange returns -1 the pair is rejected with a JSONException naming the type.
            int minimumLength = specificObject.has("minimumLength") ? specificObject.getInt("minimumLength") : -1;
            int maximumLength = specificObject.has("maximumLength") ? specificObject.getInt("maximumLength") : -1;

            if (minimumLength != -1 && maximumLength != -1 && config.setLengthRange(minimumLength, maximumLength) == -1) {
                throw new JSONException(config.typeName + " length range nodes are not correct");
            }

            // The number is mapped by the enum matching the config's class, and valueOf returning
            // null becomes a JSONException naming the type. For classes outside this chain, such
            // as QR, the value is read and dropped, though getInt still throws on a non-numeric
            // value.
            if (specificObject.has("checksum")) {
                int checksum = specificObject.getInt("checksum");

                if (config instanceof MsiConfig) {
                    ((MsiConfig) config).checksumType = MsiChecksumType.valueOf(checksum);
                    if (((MsiConfig) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Code11Config) {
                    ((Code11Config) config).checksumType = Code11ChecksumType.valueOf(checksum);
                    if (((Code11Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Code39Config) {
                    ((Code39Config) config).checksumType = Code39ChecksumType.valueOf(checksum);
                    if (((Code39Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Code25Config) {
                    ((Code25Config) config).checksumType = StandardChecksumType.valueOf(checksum);
                    if (((Code25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Interleaved25Config) {
                    ((Interleaved25Config) config).checksumType = StandardChecksumType.valueOf(checksum);
                    if (((Interleaved25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof IATA25Config) {
                    ((IATA25Config) config).checksumType = StandardChecksumType.valueOf(checksum);
                    if (((IATA25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Matrix25Config) {
                    ((Matrix25Config) config).checksumType = StandardChecksumType.valueOf(checksum);
                    if (((Matrix25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof Datalogic25Config) {
                    ((Datalogic25Config) config).checksumType = StandardChecksumType.valueOf(checksum);
                    if (((Datalogic25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                } else if (config instanceof COOP25Config) {
                    ((COOP25Config) config).checksumType = StandardChecksumType.valueOf(checksum);
                    if (((COOP25Config) config).checksumType == null) {
                        throw new JSONException(config.typeName + " checksum node is not correct");
                    }
                }
            }

            // Only UPC-E and UPC-E1 configs take expandToUPCA; for other classes the boolean is
            // read and dropped.
            if (specificObject.has("expandToUPCA")) {
                boolean expandToUPCA = specificObject.getBoolean("expandToUPCA");

                if (config instanceof UpcEConfig) {
                    ((UpcEConfig) config).expandToUPCA = expandToUPCA;
                } else if (config instanceof UpcE1Config) {
                    ((UpcE1Config) config).expandToUPCA = expandToUPCA;
                }
            }

            // dpmMode is an integer in the file: 1 turns the mode on and any other number turns it
            // off. Each of the three blocks applies it to one class, Datamatrix, QR or QRMicro,
            // and leaves other classes unchanged.
            if (specificObject.has("dpmMode")) {
                int dpmMode = specificObject.getInt("dpmMode");

                if (config instanceof DatamatrixConfig) {
                    ((DatamatrixConfig) config).dpmMode = dpmMode == 1;
                }
            }

            if (specificObject.has("dpmMode")) {
                int dpmMode = specificObject.getInt("dpmMode");

                if (config instanceof QRConfig) {
                    ((QRConfig) config).dpmMode = dpmMode == 1;
                }
            }

            if (specificObject.has("dpmMode")) {
                int dpmMode = specificObject.getInt("dpmMode");

                if (config instanceof QRMicroConfig) {
                    ((QRMicroConfig) config).dpmMode = dpmMode == 1;
                }
            }

            // For IDDocumentConfig, an absent masterChecksum keeps the current setting. A value of
            // 1 maps to Enabled and anything else to Disabled.
            if (config instanceof IDDocumentConfig) {
                int masterChecksum = specificObject.optInt("masterChecksum", ((IDDocumentConfig) config).masterChecksumType.ordinal());
                ((IDDocumentConfig) config).masterChecksumType = masterChecksum == 1
                        ? StandardChecksumType.Enabled
                        : StandardChecksumType.Disabled;
            }
        }

        // Alias keys are checked after and apart from the typeName lookup, so for a type named
        // "Intelligent Mail" or "PostNL KIX" the alias entry's enabled value is applied last and
        // wins over the typeName entry. Only "enabled" is read from an alias entry, and trim
        // ignores spaces around the type name.
        if (root.has("Postal IMB")) {
            if (config.typeName.trim().equals("Intelligent Mail")) {
                specificObject = root.getJSONObject("Postal IMB");
                if (specificObject.has("enabled")) {
                    config.enabled = specificObject.getBoolean("enabled");
                }
            }
        }

        if (root.has("KIX")) {
            if (config.typeName.trim().equals("PostNL KIX")) {
                specificObject = root.getJSONObject("KIX");
                if (specificObject.has("enabled")) {
                    config.enabled = specificObject.getBoolean("enabled");
                }
            }
        }
    }


    /**
     * arMode, overlayRefresh, locationType and headerShowMode are stored as ordinals indexed into
     * values(), so reordering those enums changes what saved files mean. An index out of range
     * throws ArrayIndexOutOfBoundsException from the array access, which passes these catch blocks
     * and reaches the calling applyConfigSettings method's catch as a failure.
     */
    private static void applyArConfigJson(SyledexConfig config, JSONObject arSection) throws JSONException {
        if (arSection.has("arMode")) {
            try {
                config.arConfig.setARModeEnabled(SyledexARMode.values()[arSection.getInt("arMode")]);
            } catch (IllegalArgumentException e) {
                throw new JSONException("arMode node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("resultDisappearanceDelayMs")) {
            try {
                // A setter's IllegalArgumentException comes back as a JSONException naming the
                // key; every block in this method follows that pattern.
                config.arConfig.setResultDisappearanceDelayMs(arSection.getInt("resultDisappearanceDelayMs"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("resultDisappearanceDelayMs node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("locationTransitionSpeed")) {
            try {
                // Float settings are read with getDouble and narrowed, as in applyJsonToConfig.
                config.arConfig.setLocationTransitionSpeed((float) arSection.getDouble("locationTransitionSpeed"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("locationTransitionSpeed node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("overlayRefresh")) {
            try {
                config.arConfig.setOverlayRefresh(SyledexAROverlayRefresh.values()[arSection.getInt("overlayRefresh")]);
            } catch (IllegalArgumentException e) {
                throw new JSONException("overlayRefresh node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("locationType")) {
            try {
                config.arConfig.setLocationType(SyledexARLocationType.values()[arSection.getInt("locationType")]);
            } catch (IllegalArgumentException e) {
                throw new JSONException("locationType node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("doubleTapToFreezeEnabled")) {
            try {
                config.arConfig.setDoubleTapToFreezeEnabled(arSection.getBoolean("doubleTapToFreezeEnabled"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("doubleTapToFreezeEnabled node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerShowMode")) {
            try {
                config.arConfig.setHeaderShowMode(SyledexARHeaderShowMode.values()[arSection.getInt("headerShowMode")]);
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerShowMode node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("selectedLocationColor")) {
            try {
                config.arConfig.setSelectedLocationColor(arSection.getInt("selectedLocationColor"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("selectedLocationColor node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("nonSelectedLocationColor")) {
            try {
                config.arConfig.setNonSelectedLocationColor(arSection.getInt("nonSelectedLocationColor"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("nonSelectedLocationColor node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("selectedLocationLineWidth")) {
            try {
                config.arConfig.setSelectedLocationLineWidth((float) arSection.getDouble("selectedLocationLineWidth"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("selectedLocationLineWidth node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("nonSelectedLocationLineWidth")) {
            try {
                config.arConfig.setNonSelectedLocationLineWidth((float) arSection.getDouble("nonSelectedLocationLineWidth"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("nonSelectedLocationLineWidth node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerHeight")) {
            try {
                config.arConfig.setHeaderHeight((float) arSection.getDouble("headerHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerHeight node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerMaxTextHeight")) {
            try {
                config.arConfig.setHeaderMaxTextHeight((float) arSection.getDouble("headerMaxTextHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerMaxTextHeight node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerMinTextHeight")) {
            try {
                config.arConfig.setHeaderMinTextHeight((float) arSection.getDouble("headerMinTextHeight"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerMinTextHeight node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerTextColorSelected")) {
            try {
                config.arConfig.setHeaderTextColorSelected(arSection.getInt("headerTextColorSelected"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextColorSelected node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerTextColorNonSelected")) {
            try {
                config.arConfig.setHeaderTextColorNonSelected(arSection.getInt("headerTextColorNonSelected"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextColorNonSelected node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerHorizontalTextMargin")) {
            try {
                config.arConfig.setHeaderHorizontalTextMargin((float) arSection.getDouble("headerHorizontalTextMargin"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerHorizontalTextMargin node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerVerticalTextMargin")) {
            try {
                config.arConfig.setHeaderVerticalTextMargin((float) arSection.getDouble("headerVerticalTextMargin"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerVerticalTextMargin node is not correct. " + e.getMessage());
            }
        }

        if (arSection.has("headerTextFormat")) {
            try {
                config.arConfig.setHeaderTextFormat(arSection.getString("headerTextFormat"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("headerTextFormat node is not correct. " + e.getMessage());
            }
        }
    }

    /**
     * A JSONException, which org.json raises for example for a NaN or infinite number, is logged
     * and the key is left out, so the export continues with the remaining keys.
     */
    private static void putJsonValueSafely(String key, Object value, JSONObject root) {
        try {
            root.put(key, value);
        } catch (JSONException e) {
            SyledexLog.d(TAG, key + " is not added in config json: " + e.getMessage());
        }
    }

    /**
     * An exact typeName match wins; for "Data Matrix" the spellings "Datamatrix" and then
     * "DataMatrix" are also accepted. Any other type without an exact key gets null.
     */
    private static String findTypeKey(String typeName, JSONObject root) {
        if (root.has(typeName)) {
            return typeName;
        }
        if (typeName.equals("Data Matrix") && root.has("Datamatrix")) {
            return "Datamatrix";
        }
        return typeName.equals("Data Matrix") && root.has("DataMatrix") ? "DataMatrix" : null;
    }

    private static String fetchUrlContent(String url) throws Exception {
        // The cast requires an HTTPS URL; an http URL fails with ClassCastException, which the
        // caller reports through onFail.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("GET");
        // Connection setup is limited to 15000 ms, and a timeout surfaces as an exception in the
        // caller's catch.
        connection.setConnectTimeout(15000);
        connection.connect();

        // Any status from 200 to 299 counts as success; others return null, which applyConfigJson
        // reports with the "URL connection failed" message.
        if (connection.getResponseCode() >= 200 && connection.getResponseCode() < 300) {
            try (InputStream inputStream = connection.getInputStream()) {
                return readStreamContent(inputStream);
            }
        }

        return null;
    }

    private static String readFileContent(String filePath) throws Exception {
        // A missing or unreadable file makes FileInputStream throw, which the caller turns into
        // onFail.
        File configFile = new File(filePath);

        try (FileInputStream rootJsonStream = new FileInputStream(configFile)) {
            return readStreamContent(rootJsonStream);
        }
    }

    // Reads the whole stream, keeping a newline after every line
    private static String readStreamContent(InputStream inputStream) throws Exception {
        StringBuilder rootJsonStringBuilder;

        // The reader uses the platform default charset, and closing it also closes the passed
        // stream.
        try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            rootJsonStringBuilder = new StringBuilder();

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                rootJsonStringBuilder.append(line).append("\n");
            }
        }

        return rootJsonStringBuilder.toString();
    }

    /**
     * Reads the raw templates resource and joins its lines with no separator, unlike
     * readStreamContent; JSON parsing tolerates the dropped line breaks between tokens.
     */
    private static String readTemplatesResource(Context context) throws Exception {
        try (InputStreamReader inputStreamReader = new InputStreamReader(
                context.getResources().openRawResource(R.raw.templates));
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            StringBuilder rootJsonStringBuilder = new StringBuilder();

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                rootJsonStringBuilder.append(line);
            }

            return rootJsonStringBuilder.toString();
        }
    }


    /**
     * Processes a bitmap by cropping it to specified points, applying perspective correction if needed.
     *
     * @param original    The original bitmap to be processed.
     * @param points      The points defining the region to crop.
     * @param rotation    The angle to rotate the bitmap (not used in current implementation).
     * @param applyDistortionCorrection Whether to apply distortion correction.
     * @param type        The type of barcode (used for document-specific processing).
     * @param ctx         The application context.
     * @return The processed bitmap.
     */
    private static Bitmap cropBitmapToPoints(Bitmap original, BKPoint[] points, Integer rotation, Boolean applyDistortionCorrection, String type, Context ctx) {
        // Returns null rather than throwing for a missing bitmap, missing points or an empty
        // bitmap, and for an IllegalArgumentException from the warp; other exceptions propagate to
        // the caller.
        if (original == null || points == null || original.getWidth() <= 0 || original.getHeight() <= 0) {
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
            return null;
        }

        try {
            float aspectRatio = 0.0f;
            int rotationFix = 0;

            // The match ignores case, so "Document" and "DOCUMENT" both take this branch; every
            // other type leaves aspectRatio at 0.0f.
            if ("Document".equalsIgnoreCase(type)) {
                aspectRatio = 1.58f; // Expected aspect ratio for a document (length vs width)

                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                // A null display counts as rotation 0, which maps to 3 below, and the mapped value
                // appears in the debug log line.
                int screenRotation = (display != null) ? display.getRotation() : 0;

                // Calculate rotation fix based on screen orientation
                switch (screenRotation) {
                    case Surface.ROTATION_0:
                        rotationFix = 3;
                        break;
                    case Surface.ROTATION_90:
                        rotationFix = 0;
                        break;
                    case Surface.ROTATION_180:
                        rotationFix = 2;
                        break;
                    case Surface.ROTATION_270:
                        rotationFix = 1;
                        break;
                }

                Log.d("CropDebug", "Applying Document warp (aspectRatio=" + aspectRatio + ", rotationShift=" + rotationFix + ")");
            }

            // Of the tuning arguments, only aspectRatio and the distortion flag differ between
            // calls; offset, crop, rotation and edge trim are always zero.
            int offset = 0;
            int crop = 0;
            float edge_trim = 0;
            int rot = 0;

            return BKImageUtils.warpBitmapFromLocationPoints(
                    original,
                    points,
                    offset,
                    crop,
                    aspectRatio,
                    rot,
                    edge_trim,
                    applyDistortionCorrection
            );
        } catch (IllegalArgumentException e) {
            Log.e("BitmapError", "Error cropping bitmap: " + e.getMessage());
            return null;
        }
    }


    /**
     * Rotates a bitmap by the specified angle.
     *
     * @param original The original bitmap to rotate.
     * @param angle    The angle in degrees to rotate the bitmap.
     * @return The rotated bitmap.
     */
    private static Bitmap rotateBitmap(Bitmap original, int angle) {
        // A 270-degree turn of a 300x100 bitmap yields a 100x300 one; filtering is on and the
        // source bitmap is left unchanged.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Retrieves an image from its base64 representation.
     *
     * @param params An array of `BKKeyValue` objects containing image metadata (width, height, base64 data).
     * @return A Bitmap created from the base64 data or null if reconstruction fails.
     */
    public static android.graphics.Bitmap sadlImage(Syledex.BKKeyValue[] params) {
        // Field names are matched ignoring case; a width or height that does not parse leaves 0,
        // which later leads to the formattedText fallback or a null return.
        String base64Data = null;
        String formattedText = null;
        int width = 0;
        int height = 0;

        // Extract fields from BKKeyValue[]
        for (Syledex.BKKeyValue kv : params) {
            if ("ImageRawBase64".equalsIgnoreCase(kv.key)) {
                base64Data = kv.value;
            } else if ("Image width".equalsIgnoreCase(kv.key)) {
                try {
                    width = Integer.parseInt(kv.value.trim());
                } catch (Exception ignored) {
                }
            } else if ("Image height".equalsIgnoreCase(kv.key)) {
                try {
                    height = Integer.parseInt(kv.value.trim());
                } catch (Exception ignored) {
                }
            } else if ("formattedText".equalsIgnoreCase(kv.key)) {
                formattedText = kv.value;
            }
        }

        // Fallback: if base64Data, width, or height are missing, try parsing formattedText
        if ((base64Data == null || width == 0 || height == 0) && formattedText != null) {
            // The fallback runs when any of the three values is missing and formattedText exists.
            // It reads "Key: value" lines whose prefixes are matched with case, and a later line
            // overrides an earlier one or a value already found; for example "Image width: 640"
            // sets width to 640.
            String[] lines = formattedText.split("\\r?\\n");
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("ImageRawBase64:")) {
                    // Everything after the first colon, trimmed, is taken as the value.
                    base64Data = line.substring(line.indexOf(":") + 1).trim();
                } else if (line.startsWith("Image width:")) {
                    try {
                        width = Integer.parseInt(line.substring(line.indexOf(":") + 1).trim());
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("Image height:")) {
                    try {
                        height = Integer.parseInt(line.substring(line.indexOf(":") + 1).trim());
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // A bitmap needs data and positive dimensions; a negative size from either source also
        // returns null.
        if (base64Data == null || width <= 0 || height <= 0) {
            return null;
        }

        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] grayscaleData = Base64.decode(base64Data, Base64.NO_WRAP);
            // Multiplying as long keeps large sizes from overflowing: 50000 x 50000 is
            // 2,500,000,000, above the int limit. Because the product may not exceed the decoded
            // byte count, the cast to int below stays in range.
            long pixelCount = (long) width * (long) height;
            if (pixelCount > grayscaleData.length) {
                return null;
            }
            int[] pixels = new int[(int) pixelCount];
            // The size check above makes count equal to pixels.length, so decoded bytes beyond
            // width x height are ignored.
            int count = Math.min(grayscaleData.length, pixels.length);
            for (int i = 0; i < count; i++) {
                // Each byte is one gray level from 0 to 255, copied into red, green and blue with
                // alpha 255: byte 0x80 becomes 0xFF808080.
                int gray = grayscaleData[i] & 0xFF;
                pixels[i] = (0xFF << 24) | (gray << 16) | (gray << 8) | gray;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Rows are read from pixels with stride width, so byte i lands at column i % width,
            // row i / width.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
