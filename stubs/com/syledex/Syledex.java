package com.syledex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.oned.UPCEReader;
import com.syledex.cameramanager.BKDCameraUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the decoder core com.syledex.Syledex, which this project cannot obtain. It holds
 * only the members that the project's files call, written from those callers: the data types,
 * the decoder config, the global and custom options, the image conversions, and decoding, which is
 * handed on to ZXing (com.google.zxing:core) for the symbologies ZXing reads. Decoding honours the
 * enabled decoders, the region of interest, the length ranges and the result limit, and reports
 * location points in full-frame pixel coordinates.
 *
 * The licence check stays in force: this stand-in has no licence server to ask, so
 * InitializeWithLicenseKey refuses every key through the listener, and a config created by a
 * refused check decodes no results. The asynchronous calls still answer exactly once per accepted
 * frame.
 */
public final class Syledex {

    private Syledex() {
    }

    // ---------------------------------------------------------------------------------------
    // Data types
    // ---------------------------------------------------------------------------------------

    public static class Result {
        public String textualData;
        public String barcodeTypeName;
        public BKLocation location;
        public BKImageDescriptor[] images;
        public BKKeyValue[] extra;
        public boolean isMatched;

        public Result() {
        }

        /** Returns the additional location with the given name, or null when the result has none. */
        public BKLocation getLocationFromExtras(String name) {
            return null; // ZXing reads carry no extra locations.
        }
    }

    /** A frame: NV21 pixels (Y plane, then interleaved V/U at half resolution) of width x height. */
    public static class BKImage {
        public byte[] pixels;
        public int width;
        public int height;

        public BKImage(byte[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    public static class BKLocation {
        public BKPoint[] points;
        public String locationName;

        public BKLocation() {
        }
    }

    public static class BKPoint {
        public float x;
        public float y;

        public BKPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BKPoint)) return false;
            BKPoint p = (BKPoint) o;
            return Float.compare(x, p.x) == 0 && Float.compare(y, p.y) == 0;
        }

        @Override
        public int hashCode() {
            return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
        }
    }

    /** A rectangle in percent (0 to 100) of a frame or view. */
    public static class BKRect {
        public float left;
        public float top;
        public float width;
        public float height;

        public BKRect(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    public static class BKKeyValue {
        public String key;
        public String value;

        public BKKeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class BKImageDescriptor {
        public Bitmap image;
        public String name;

        public BKImageDescriptor(Bitmap image, String name) {
            this.image = image;
            this.name = name;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------

    public interface DecodingImageResultListener {
        void onDecoded(Result[] results, Image image);
    }

    public interface DecodingBKImageResultListener {
        void onDecoded(Result[] results, BKImage image);
    }

    /** Told when a licence key is refused. */
    public interface LicenseCheckListener {
        void onLicenseCheckFailed(LicenseCheckResult result);
    }

    public static class LicenseCheckResult {
        public final String message;
        public final int code;

        LicenseCheckResult(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------------------------

    /** The constant names equal the names of the matching {@link Config} fields. */
    public enum DecoderType {
        Code128, Code39, Code93, Code11, Code25, Codabar, Ean8, Ean13, UpcA, UpcE, UpcE1, ITF14, Msi,
        IATA25, Matrix25, Datalogic25, COOP25, Code32, Telepen, Dotcode, QR, QRMicro, PDF417,
        PDF417Micro, Datamatrix, Aztec, MaxiCode, AztecCompact, Interleaved25, Databar14,
        DatabarLimited, DatabarExpanded, PostalIMB, Postnet, Planet, AustralianPost, RoyalMail, KIX,
        JapanesePost
    }

    /** Fast decodes one pass; Normal adds a pass turned by 90 degrees; Slow and Rigorous try harder. */
    public enum DecodingSpeed {
        Fast, Normal, Slow, Rigorous;

        public static DecodingSpeed valueOf(int ordinal) {
            return byOrdinal(values(), ordinal);
        }
    }

    /** The stand-in hands decoded text on as read. */
    public enum FormattingType {
        None;

        public static FormattingType valueOf(int ordinal) {
            return byOrdinal(values(), ordinal);
        }
    }

    public enum StandardChecksumType {
        Disabled, Enabled;

        public static StandardChecksumType valueOf(int ordinal) {
            return byOrdinal(values(), ordinal);
        }
    }

    public enum MsiChecksumType {
        Disabled, Enabled;

        public static MsiChecksumType valueOf(int ordinal) {
            return byOrdinal(values(), ordinal);
        }
    }

    public enum Code11ChecksumType {
        Disabled, Enabled;

        public static Code11ChecksumType valueOf(int ordinal) {
            return byOrdinal(values(), ordinal);
        }
    }

    /** Enabled makes the decoder verify and strip the Code 39 check character. */
    public enum Code39ChecksumType {
        Disabled, Enabled;

        public static Code39ChecksumType valueOf(int ordinal) {
            return byOrdinal(values(), ordinal);
        }
    }

    private static <E> E byOrdinal(E[] values, int ordinal) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /** Settings of one symbology; typeName is also the result's barcodeTypeName. */
    public static class SpecificConfig implements Cloneable {
        public String typeName;
        public boolean enabled;
        public int minimumLength = 1;
        public int maximumLength = 10000;

        SpecificConfig(String typeName) {
            this.typeName = typeName;
        }

        /** Returns 0 when the range is taken, -1 when it is rejected (negative or min above max). */
        public int setLengthRange(int min, int max) {
            if (min < 0 || max < min) {
                return -1;
            }
            minimumLength = min;
            maximumLength = max;
            return 0;
        }

        @Override
        protected SpecificConfig clone() {
            try {
                return (SpecificConfig) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Code128Config extends SpecificConfig {
        Code128Config() { super("Code 128"); }
    }

    public static class Code93Config extends SpecificConfig {
        Code93Config() { super("Code 93"); }
    }

    public static class Code39Config extends SpecificConfig {
        public Code39ChecksumType checksumType = Code39ChecksumType.Disabled;
        Code39Config() { super("Code 39"); }
    }

    public static class CodabarConfig extends SpecificConfig {
        CodabarConfig() { super("Codabar"); }
    }

    public static class Code11Config extends SpecificConfig {
        public Code11ChecksumType checksumType = Code11ChecksumType.Disabled;
        Code11Config() { super("Code 11"); }
    }

    public static class MsiConfig extends SpecificConfig {
        public MsiChecksumType checksumType = MsiChecksumType.Disabled;
        MsiConfig() { super("MSI"); }
    }

    public static class Code25Config extends SpecificConfig {
        public StandardChecksumType checksumType = StandardChecksumType.Disabled;
        Code25Config() { super("Code 25"); }
    }

    public static class Interleaved25Config extends SpecificConfig {
        public StandardChecksumType checksumType = StandardChecksumType.Disabled;
        Interleaved25Config() { super("Interleaved 25"); }
    }

    public static class IATA25Config extends SpecificConfig {
        public StandardChecksumType checksumType = StandardChecksumType.Disabled;
        IATA25Config() { super("IATA 25"); }
    }

    public static class Matrix25Config extends SpecificConfig {
        public StandardChecksumType checksumType = StandardChecksumType.Disabled;
        Matrix25Config() { super("Matrix 25"); }
    }

    public static class Datalogic25Config extends SpecificConfig {
        public StandardChecksumType checksumType = StandardChecksumType.Disabled;
        Datalogic25Config() { super("Datalogic 25"); }
    }

    public static class COOP25Config extends SpecificConfig {
        public StandardChecksumType checksumType = StandardChecksumType.Disabled;
        COOP25Config() { super("COOP 25"); }
    }

    public static class Code32Config extends SpecificConfig {
        Code32Config() { super("Code 32"); }
    }

    public static class TelepenConfig extends SpecificConfig {
        TelepenConfig() { super("Telepen"); }
    }

    public static class UpcEConfig extends SpecificConfig {
        public boolean expandToUPCA;
        UpcEConfig() { super("UPC-E"); }
    }

    public static class UpcE1Config extends SpecificConfig {
        public boolean expandToUPCA;
        UpcE1Config() { super("UPC-E1"); }
    }

    public static class DatamatrixConfig extends SpecificConfig {
        public boolean dpmMode;
        DatamatrixConfig() { super("Data Matrix"); }
    }

    public static class QRConfig extends SpecificConfig {
        public boolean dpmMode;
        QRConfig() { super("QR"); }
    }

    public static class QRMicroConfig extends SpecificConfig {
        public boolean dpmMode;
        QRMicroConfig() { super("QR Micro"); }
    }

    public static class IDDocumentConfig extends SpecificConfig {
        public StandardChecksumType masterChecksumType = StandardChecksumType.Disabled;
        IDDocumentConfig() { super("Document"); }
    }

    /** The decoder settings. Only InitializeWithLicenseKey creates one. */
    public static class Config implements Cloneable {
        public DecodingSpeed decodingSpeed;
        public FormattingType formattingType;
        public int maximumResultsCount;
        public int duplicatesDelayMs;
        public int enableComposite;
        public String encodingCharacterSet;
        public boolean enableMisshaped1D;
        public boolean upcEanDeblur;
        public boolean enableVINRestrictions;
        public boolean returnOnlyMatchedResults;

        public SpecificConfig Aztec = new SpecificConfig("Aztec");
        public SpecificConfig AztecCompact = new SpecificConfig("Aztec Compact");
        public SpecificConfig MaxiCode = new SpecificConfig("MaxiCode");
        public QRConfig QR = new QRConfig();
        public QRMicroConfig QRMicro = new QRMicroConfig();
        public Code128Config Code128 = new Code128Config();
        public Code93Config Code93 = new Code93Config();
        public Code39Config Code39 = new Code39Config();
        public CodabarConfig Codabar = new CodabarConfig();
        public Code11Config Code11 = new Code11Config();
        public MsiConfig Msi = new MsiConfig();
        public SpecificConfig UpcA = new SpecificConfig("UPC-A");
        public UpcEConfig UpcE = new UpcEConfig();
        public UpcE1Config UpcE1 = new UpcE1Config();
        public SpecificConfig Ean13 = new SpecificConfig("EAN 13");
        public SpecificConfig Ean8 = new SpecificConfig("EAN 8");
        public SpecificConfig PDF417 = new SpecificConfig("PDF 417");
        public SpecificConfig PDF417Micro = new SpecificConfig("PDF 417 Micro");
        public DatamatrixConfig Datamatrix = new DatamatrixConfig();
        public Code25Config Code25 = new Code25Config();
        public Interleaved25Config Interleaved25 = new Interleaved25Config();
        public SpecificConfig ITF14 = new SpecificConfig("ITF 14");
        public IATA25Config IATA25 = new IATA25Config();
        public Matrix25Config Matrix25 = new Matrix25Config();
        public Datalogic25Config Datalogic25 = new Datalogic25Config();
        public COOP25Config COOP25 = new COOP25Config();
        public Code32Config Code32 = new Code32Config();
        public TelepenConfig Telepen = new TelepenConfig();
        public SpecificConfig Dotcode = new SpecificConfig("Dotcode");
        public IDDocumentConfig IDDocument = new IDDocumentConfig();
        public SpecificConfig Databar14 = new SpecificConfig("Databar 14");
        public SpecificConfig DatabarExpanded = new SpecificConfig("Databar Expanded");
        public SpecificConfig DatabarLimited = new SpecificConfig("Databar Limited");
        public SpecificConfig PostalIMB = new SpecificConfig("Intelligent Mail");
        public SpecificConfig Postnet = new SpecificConfig("Postnet");
        public SpecificConfig Planet = new SpecificConfig("Planet");
        public SpecificConfig AustralianPost = new SpecificConfig("Australian Post");
        public SpecificConfig RoyalMail = new SpecificConfig("Royal Mail");
        public SpecificConfig KIX = new SpecificConfig("PostNL KIX");
        public SpecificConfig JapanesePost = new SpecificConfig("Japanese Post");
        public SpecificConfig OCRText = new SpecificConfig("OCR Text");

        /** Set only from the licence check's verdict; a refused config decodes nothing. */
        private boolean licensed;
        /** Region of interest in percent of the decoder frame. */
        private float roiLeft, roiTop, roiWidth = 100f, roiHeight = 100f;
        private HashMap<String, Integer> customOptions = new HashMap<>();

        private Config() {
        }

        /** Resets every setting to its default. */
        public void ConfigInit() {
            decodingSpeed = DecodingSpeed.Normal;
            formattingType = FormattingType.None;
            maximumResultsCount = 1;
            duplicatesDelayMs = 0;
            enableComposite = 0;
            encodingCharacterSet = "";
            enableMisshaped1D = false;
            upcEanDeblur = false;
            enableVINRestrictions = false;
            returnOnlyMatchedResults = false;
            SetRegionOfInterest(0f, 0f, 100f, 100f);
            for (SpecificConfig specific : specificConfigs()) {
                specific.minimumLength = 1;
                specific.maximumLength = 10000;
            }
            SetEnabledDecoders(new DecoderType[]{DecoderType.Code128, DecoderType.Code39, DecoderType.Code93,
                    DecoderType.Codabar, DecoderType.Ean13, DecoderType.Ean8, DecoderType.UpcA, DecoderType.UpcE,
                    DecoderType.QR, DecoderType.Datamatrix, DecoderType.PDF417, DecoderType.Aztec});
        }

        /** The region to scan, in percent of the frame handed to the decoder. */
        public void SetRegionOfInterest(float left, float top, float width, float height) {
            roiLeft = left;
            roiTop = top;
            roiWidth = width;
            roiHeight = height;
        }

        /** Enables exactly the given types; every other symbology is disabled. */
        public void SetEnabledDecoders(DecoderType[] types) {
            for (SpecificConfig specific : specificConfigs()) {
                specific.enabled = false;
            }
            for (DecoderType type : types) {
                get(type).enabled = true;
            }
        }

        public DecoderType[] GetEnabledDecoders() {
            List<DecoderType> enabled = new ArrayList<>();
            for (DecoderType type : DecoderType.values()) {
                if (get(type).enabled) {
                    enabled.add(type);
                }
            }
            return enabled.toArray(new DecoderType[0]);
        }

        /** A copy whose per-type settings and custom options are its own. */
        @Override
        @SuppressWarnings("unchecked")
        public Config clone() {
            try {
                Config copy = (Config) super.clone();
                for (Field field : specificConfigFields()) {
                    field.set(copy, ((SpecificConfig) field.get(this)).clone());
                }
                copy.customOptions = (HashMap<String, Integer>) customOptions.clone();
                return copy;
            } catch (CloneNotSupportedException | IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }

        SpecificConfig get(DecoderType type) {
            try {
                return (SpecificConfig) Config.class.getField(type.name()).get(this);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }

        private List<SpecificConfig> specificConfigs() {
            List<SpecificConfig> all = new ArrayList<>();
            try {
                for (Field field : specificConfigFields()) {
                    all.add((SpecificConfig) field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return all;
        }

        private static List<Field> specificConfigFields() {
            List<Field> fields = new ArrayList<>();
            for (Field field : Config.class.getFields()) {
                if (SpecificConfig.class.isAssignableFrom(field.getType())) {
                    fields.add(field);
                }
            }
            return fields;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Licence, options
    // ---------------------------------------------------------------------------------------

    /**
     * Creates the decoder config and checks the key. There is no licence server behind this
     * stand-in, so every key is refused: the listener is told (message and code), and the config
     * that comes back decodes no results.
     */
    public static Config InitializeWithLicenseKey(Context appContext, String key, LicenseCheckListener listener) {
        Config config = new Config();
        LicenseCheckResult refusal = key == null || key.trim().isEmpty()
                ? new LicenseCheckResult("No license key given", 1)
                : new LicenseCheckResult("License key refused: no license server accepts it", 2);
        config.licensed = refusal == null;
        if (refusal != null && listener != null) {
            listener.onLicenseCheckFailed(refusal);
        }
        return config;
    }

    /**
     * Process-wide options: 0 = decoder threads, 2 = multicode caching on (1) or off, 3 = its
     * duration in ms, 4 = set by the app. An option never set reads 0.
     */
    private static final Map<Integer, Integer> globalOptions = new ConcurrentHashMap<>();

    public static void SetGlobalOption(int option, int value) {
        globalOptions.put(option, value);
    }

    public static int GetGlobalOption(int option) {
        Integer value = globalOptions.get(option);
        return value != null ? value : 0;
    }

    /**
     * Per-config options, for example "center_only_scan" (only codes under the centre of the region
     * of interest) and "disable_full_resolution_decode". An option never set reads 0.
     */
    public static void SetCustomOption(Config config, String option, int value) {
        config.customOptions.put(option, value);
    }

    public static int GetCustomOption(Config config, String option) {
        Integer value = config.customOptions.get(option);
        return value != null ? value : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Decoding
    // ---------------------------------------------------------------------------------------

    private static final Result[] NO_RESULTS = new Result[0];
    private static final AtomicInteger runningDecodes = new AtomicInteger();
    private static final ExecutorService decodeExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SyledexDecoder");
        thread.setDaemon(true);
        return thread;
    });

    /** Decodes on the calling thread. */
    public static Result[] DecodeImage(Config config, BKImage image) {
        return decode(config, image.pixels, image.width, image.height);
    }

    /**
     * Decodes a copy of the NV21 frame on a decoder thread and calls the listener once with the
     * results and that copy. When every decoder thread is busy the frame is skipped: the listener
     * is called at once with no results and the frame itself.
     */
    public static void DecodeImageAsync(Config config, BKImage image, DecodingBKImageResultListener listener) {
        if (!tryStartDecode()) {
            listener.onDecoded(NO_RESULTS, image);
            return;
        }
        final BKImage copy = new BKImage(image.pixels.clone(), image.width, image.height);
        decodeExecutor.execute(() -> {
            Result[] results = NO_RESULTS;
            try {
                results = decode(config, copy.pixels, copy.width, copy.height);
            } catch (RuntimeException e) {
                SyledexLog.e("Syledex", "decoding failed: " + e.getMessage());
            } finally {
                runningDecodes.decrementAndGet();
            }
            listener.onDecoded(results, copy);
        });
    }

    /**
     * Decodes the Y plane of a YUV_420_888 camera Image on a decoder thread. Returns -1 when every
     * decoder thread is busy (the Image is not taken); otherwise 0, and the listener is called once
     * with the results and the Image, which is left open for it.
     */
    public static int DecodeImageAsync(Config config, Image image, DecodingImageResultListener listener) {
        if (!tryStartDecode()) {
            return -1;
        }
        decodeExecutor.execute(() -> {
            Result[] results = NO_RESULTS;
            try {
                BKImage luminance = BKDCameraUtils.camera2ImageToGrayScaledBKImage(image);
                results = decode(config, luminance.pixels, luminance.width, luminance.height);
            } catch (RuntimeException e) {
                // A closed or malformed Image gives no results; the listener still gets it.
                SyledexLog.e("Syledex", "decoding failed: " + e.getMessage());
            } finally {
                runningDecodes.decrementAndGet();
            }
            listener.onDecoded(results, image);
        });
        return 0;
    }

    /** True while as many asynchronous decodes run as the threads limit (global option 0) allows. */
    public static boolean IsDecoderBusy() {
        return runningDecodes.get() >= threadsLimit();
    }

    private static int threadsLimit() {
        return Math.max(1, GetGlobalOption(0));
    }

    private static boolean tryStartDecode() {
        while (true) {
            int running = runningDecodes.get();
            if (running >= threadsLimit()) {
                return false;
            }
            if (runningDecodes.compareAndSet(running, running + 1)) {
                return true;
            }
        }
    }

    /** ZXing's format for each type that ZXing reads; the others are absent. */
    private static final Map<DecoderType, BarcodeFormat> ZXING_FORMATS = new EnumMap<>(DecoderType.class);

    static {
        ZXING_FORMATS.put(DecoderType.Aztec, BarcodeFormat.AZTEC);
        ZXING_FORMATS.put(DecoderType.AztecCompact, BarcodeFormat.AZTEC);
        ZXING_FORMATS.put(DecoderType.QR, BarcodeFormat.QR_CODE);
        ZXING_FORMATS.put(DecoderType.Datamatrix, BarcodeFormat.DATA_MATRIX);
        ZXING_FORMATS.put(DecoderType.PDF417, BarcodeFormat.PDF_417);
        ZXING_FORMATS.put(DecoderType.MaxiCode, BarcodeFormat.MAXICODE);
        ZXING_FORMATS.put(DecoderType.Code128, BarcodeFormat.CODE_128);
        ZXING_FORMATS.put(DecoderType.Code93, BarcodeFormat.CODE_93);
        ZXING_FORMATS.put(DecoderType.Code39, BarcodeFormat.CODE_39);
        ZXING_FORMATS.put(DecoderType.Codabar, BarcodeFormat.CODABAR);
        ZXING_FORMATS.put(DecoderType.Ean13, BarcodeFormat.EAN_13);
        ZXING_FORMATS.put(DecoderType.Ean8, BarcodeFormat.EAN_8);
        ZXING_FORMATS.put(DecoderType.UpcA, BarcodeFormat.UPC_A);
        ZXING_FORMATS.put(DecoderType.UpcE, BarcodeFormat.UPC_E);
        ZXING_FORMATS.put(DecoderType.UpcE1, BarcodeFormat.UPC_E);
        ZXING_FORMATS.put(DecoderType.Interleaved25, BarcodeFormat.ITF);
        ZXING_FORMATS.put(DecoderType.ITF14, BarcodeFormat.ITF);
        ZXING_FORMATS.put(DecoderType.Databar14, BarcodeFormat.RSS_14);
        ZXING_FORMATS.put(DecoderType.DatabarExpanded, BarcodeFormat.RSS_EXPANDED);
    }

    /** Decodes the luminance plane (the first width x height bytes) of a frame. */
    private static Result[] decode(Config config, byte[] frame, int width, int height) {
        if (!config.licensed) {
            return NO_RESULTS;
        }
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (Map.Entry<DecoderType, BarcodeFormat> entry : ZXING_FORMATS.entrySet()) {
            if (config.get(entry.getKey()).enabled) {
                formats.add(entry.getValue());
            }
        }
        if (formats.isEmpty() || width <= 0 || height <= 0 || frame.length < width * height) {
            return NO_RESULTS;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        boolean tryHarder = config.decodingSpeed == DecodingSpeed.Slow || config.decodingSpeed == DecodingSpeed.Rigorous;
        if (tryHarder) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        if (config.encodingCharacterSet != null && !config.encodingCharacterSet.isEmpty()) {
            hints.put(DecodeHintType.CHARACTER_SET, config.encodingCharacterSet);
        }
        if (config.Code39.checksumType == Code39ChecksumType.Enabled) {
            hints.put(DecodeHintType.ASSUME_CODE_39_CHECK_DIGIT, Boolean.TRUE);
        }

        // The region of interest, in pixels, clamped to the frame and at least one pixel.
        int left = clamp(Math.round(config.roiLeft / 100f * width), 0, width - 1);
        int top = clamp(Math.round(config.roiTop / 100f * height), 0, height - 1);
        int cropWidth = clamp(Math.round(config.roiWidth / 100f * width), 1, width - left);
        int cropHeight = clamp(Math.round(config.roiHeight / 100f * height), 1, height - top);
        int limit = Math.max(1, config.maximumResultsCount);

        byte[] crop = new byte[cropWidth * cropHeight];
        for (int row = 0; row < cropHeight; row++) {
            System.arraycopy(frame, (top + row) * width + left, crop, row * cropWidth, cropWidth);
        }
        List<Result> results = read(config, crop, cropWidth, cropHeight, false, hints, limit);
        // Camera frames lie sideways to the user, so a code that nothing read is tried turned.
        if (results.isEmpty() && config.decodingSpeed != DecodingSpeed.Fast) {
            byte[] turned = new byte[crop.length];
            for (int y = 0; y < cropWidth; y++) {
                for (int x = 0; x < cropHeight; x++) {
                    turned[y * cropHeight + x] = crop[x * cropWidth + (cropWidth - 1 - y)];
                }
            }
            results = read(config, turned, cropHeight, cropWidth, true, hints, limit);
        }

        // Points back to frame coordinates; with "center_only_scan" only codes under the ROI centre stay.
        float centreX = left + cropWidth / 2f;
        float centreY = top + cropHeight / 2f;
        boolean centreOnly = GetCustomOption(config, "center_only_scan") == 1;
        List<Result> kept = new ArrayList<>();
        for (Result result : results) {
            for (BKPoint point : result.location.points) {
                point.x += left;
                point.y += top;
            }
            if (!centreOnly || contains(result.location.points, centreX, centreY)) {
                kept.add(result);
            }
        }
        return kept.toArray(new Result[0]);
    }

    /**
     * Reads one luminance image with ZXing. Points come back in the coordinates of the image as
     * it was before turning (turned: the image is the crop turned by 90 degrees counter-clockwise).
     */
    private static List<Result> read(Config config, byte[] luminance, int width, int height, boolean turned,
                                     Map<DecodeHintType, Object> hints, int limit) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        MultiFormatReader reader = new MultiFormatReader();
        com.google.zxing.Result[] found;
        try {
            found = limit > 1
                    ? new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints)
                    : new com.google.zxing.Result[]{reader.decode(bitmap, hints)};
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
        List<Result> results = new ArrayList<>();
        for (com.google.zxing.Result zxing : found) {
            if (results.size() >= limit) {
                break;
            }
            Result result = toResult(config, zxing, width, height);
            if (result != null) {
                if (turned) {
                    for (BKPoint point : result.location.points) {
                        float x = point.x;
                        point.x = height - 1 - point.y;
                        point.y = x;
                    }
                }
                results.add(result);
            }
        }
        return results;
    }

    /** Builds a Result, or null when the read's type is disabled or its length is out of range. */
    private static Result toResult(Config config, com.google.zxing.Result zxing, int width, int height) {
        String text = zxing.getText();
        DecoderType type = typeOf(config, zxing.getBarcodeFormat(), text);
        if (type == null) {
            return null;
        }
        SpecificConfig specific = config.get(type);
        if (text.length() < specific.minimumLength || text.length() > specific.maximumLength) {
            return null;
        }
        if ((type == DecoderType.UpcE && config.UpcE.expandToUPCA) || (type == DecoderType.UpcE1 && config.UpcE1.expandToUPCA)) {
            text = UPCEReader.convertUPCEtoUPCA(text);
        }
        Result result = new Result();
        result.textualData = text;
        result.barcodeTypeName = specific.typeName.trim();
        result.location = new BKLocation();
        result.location.points = corners(zxing.getResultPoints(), zxing.getBarcodeFormat(), width, height);
        List<BKKeyValue> extra = new ArrayList<>();
        if (zxing.getResultMetadata() != null) {
            for (Map.Entry<ResultMetadataType, Object> entry : zxing.getResultMetadata().entrySet()) {
                extra.add(new BKKeyValue(entry.getKey().name(), String.valueOf(entry.getValue())));
            }
        }
        result.extra = extra.toArray(new BKKeyValue[0]);
        return result;
    }

    /** The enabled type that a ZXing read stands for, or null. */
    private static DecoderType typeOf(Config config, BarcodeFormat format, String text) {
        DecoderType type = null;
        switch (format) {
            case AZTEC:
                // ZXing reads compact and full-range Aztec alike; the read counts as full-range
                // when that is enabled.
                type = config.Aztec.enabled ? DecoderType.Aztec : DecoderType.AztecCompact;
                break;
            case UPC_E:
                // UPC-E1 is UPC-E with number system 1.
                type = text.startsWith("1") ? DecoderType.UpcE1 : DecoderType.UpcE;
                break;
            case ITF:
                type = text.length() == 14 && config.ITF14.enabled ? DecoderType.ITF14 : DecoderType.Interleaved25;
                break;
            default:
                for (Map.Entry<DecoderType, BarcodeFormat> entry : ZXING_FORMATS.entrySet()) {
                    if (entry.getValue() == format) {
                        type = entry.getKey();
                    }
                }
        }
        return type != null && config.get(type).enabled ? type : null;
    }

    /**
     * Four corners in polygon order. A linear read gives two points along its scan line; the box
     * around it is a quarter of its length to either side, so the edges 0-1 and 2-3 run along the
     * code. QR gives three finder centres (bottom-left, top-left, top-right): the fourth corner
     * completes the parallelogram. Other 2-D reads give their corners first. A read without points
     * covers the whole image.
     */
    private static BKPoint[] corners(ResultPoint[] points, BarcodeFormat format, int width, int height) {
        if (points == null || points.length < 2) {
            return new BKPoint[]{new BKPoint(0, 0), new BKPoint(width - 1, 0),
                    new BKPoint(width - 1, height - 1), new BKPoint(0, height - 1)};
        }
        if (points.length == 2) {
            float ax = points[0].getX(), ay = points[0].getY();
            float bx = points[1].getX(), by = points[1].getY();
            float nx = -(by - ay) / 4f, ny = (bx - ax) / 4f;
            return new BKPoint[]{new BKPoint(ax - nx, ay - ny), new BKPoint(bx - nx, by - ny),
                    new BKPoint(bx + nx, by + ny), new BKPoint(ax + nx, ay + ny)};
        }
        if (points.length == 3 || format == BarcodeFormat.QR_CODE) {
            ResultPoint bottomLeft = points[0], topLeft = points[1], topRight = points[2];
            return new BKPoint[]{new BKPoint(topLeft.getX(), topLeft.getY()),
                    new BKPoint(topRight.getX(), topRight.getY()),
                    new BKPoint(topRight.getX() + bottomLeft.getX() - topLeft.getX(),
                            topRight.getY() + bottomLeft.getY() - topLeft.getY()),
                    new BKPoint(bottomLeft.getX(), bottomLeft.getY())};
        }
        BKPoint[] quad = new BKPoint[4];
        float cx = 0, cy = 0;
        for (int i = 0; i < 4; i++) {
            quad[i] = new BKPoint(points[i].getX(), points[i].getY());
            cx += quad[i].x / 4f;
            cy += quad[i].y / 4f;
        }
        final float centreX = cx, centreY = cy;
        Arrays.sort(quad, (p, q) -> Double.compare(Math.atan2(p.y - centreY, p.x - centreX),
                Math.atan2(q.y - centreY, q.x - centreX)));
        return quad;
    }

    /** Whether the point lies inside the polygon (even-odd rule). */
    private static boolean contains(BKPoint[] polygon, float x, float y) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            BKPoint a = polygon[i], b = polygon[j];
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ---------------------------------------------------------------------------------------
    // Image conversions
    // ---------------------------------------------------------------------------------------

    /** An NV21 image of the bitmap (BT.601, video range). */
    public static BKImage BitmapToBKImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int chromaStride = (width + 1) / 2 * 2;
        byte[] nv21 = new byte[width * height + chromaStride * ((height + 1) / 2)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * chromaStride + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return new BKImage(nv21, width, height);
    }

    /** An NV21 image of a YUV_420_888 camera Image of the same size. */
    public static BKImage YUV420888toBKImage(Image image) {
        return BKDCameraUtils.convertYUV_420_888toNV21(image);
    }

    /** Fills the ARGB_8888 bitmap, of the frame's size, from NV21 data. */
    public static void NV21ToBitmapFast(int width, int height, byte[] nv21, Bitmap out) {
        if (nv21 == null || nv21.length < nv21Size(width, height)) {
            throw new IllegalArgumentException("NV21 data is shorter than " + width + "x" + height);
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                argb[y * width + x] = argbAt(nv21, width, height, x, y);
            }
        }
        out.setPixels(argb, 0, width, 0, 0, width, height);
    }

    /**
     * Crops the NV21 frame (crop in frame coordinates) and turns it clockwise by 0, 90, 180 or 270
     * degrees into out, whose size is the turned crop. Returns false when the arguments do not fit.
     */
    public static boolean NV21RotateCropBitmap(byte[] nv21, int width, int height, int rotation, int cropX, int cropY,
                                               int cropWidth, int cropHeight, Bitmap out) {
        boolean quarter = rotation == 90 || rotation == 270;
        if (nv21 == null || nv21.length < nv21Size(width, height) || rotation % 90 != 0 || rotation < 0 || rotation > 270
                || cropX < 0 || cropY < 0 || cropWidth <= 0 || cropHeight <= 0
                || cropX + cropWidth > width || cropY + cropHeight > height
                || out.getWidth() != (quarter ? cropHeight : cropWidth)
                || out.getHeight() != (quarter ? cropWidth : cropHeight)) {
            return false;
        }
        int outWidth = out.getWidth();
        int outHeight = out.getHeight();
        int[] argb = new int[outWidth * outHeight];
        for (int oy = 0; oy < outHeight; oy++) {
            for (int ox = 0; ox < outWidth; ox++) {
                int cx, cy;
                switch (rotation) {
                    case 90:  cx = oy;                  cy = cropHeight - 1 - ox; break;
                    case 180: cx = cropWidth - 1 - ox;  cy = cropHeight - 1 - oy; break;
                    case 270: cx = cropWidth - 1 - oy;  cy = ox;                  break;
                    default:  cx = ox;                  cy = oy;                  break;
                }
                argb[oy * outWidth + ox] = argbAt(nv21, width, height, cropX + cx, cropY + cy);
            }
        }
        out.setPixels(argb, 0, outWidth, 0, 0, outWidth, outHeight);
        return true;
    }

    private static int nv21Size(int width, int height) {
        return width * height + (width + 1) / 2 * 2 * ((height + 1) / 2);
    }

    private static int argbAt(byte[] nv21, int width, int height, int x, int y) {
        int uv = width * height + (y / 2) * ((width + 1) / 2 * 2) + (x & ~1);
        int c = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
        int d = (nv21[uv + 1] & 0xff) - 128;
        int e = (nv21[uv] & 0xff) - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8, 0, 255);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8, 0, 255);
        int b = clamp((298 * c + 516 * d + 128) >> 8, 0, 255);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    public static class BKImageUtils {

        /**
         * Warps the quadrilateral (its first four points, edge 0-1 on top) to an upright bitmap.
         * offset grows the quadrilateral by that many pixels away from its centre; rotation (0-3)
         * starts the top edge at that corner instead; aspectRatio, when above 0, sets long side /
         * short side; crop (pixels) and edgeTrim (a fraction) trim each side of the result.
         * distortionCorrection maps all four corners (perspective); without it the quadrilateral is
         * taken as a parallelogram through corners 0, 1 and 3.
         *
         * @throws IllegalArgumentException when the points or the resulting size do not make an image
         */
        public static Bitmap warpBitmapFromLocationPoints(Bitmap src, BKPoint[] quad, int offset, int crop, float aspectRatio,
                                                          int rotation, float edgeTrim, boolean distortionCorrection) {
            if (src == null || quad == null || quad.length < 4) {
                throw new IllegalArgumentException("four location points are needed");
            }
            float cx = 0, cy = 0;
            for (int i = 0; i < 4; i++) {
                cx += quad[i].x / 4f;
                cy += quad[i].y / 4f;
            }
            float[] corners = new float[8];
            for (int i = 0; i < 4; i++) {
                BKPoint p = quad[(i + Math.floorMod(rotation, 4)) % 4];
                float dx = p.x - cx, dy = p.y - cy;
                float length = (float) Math.hypot(dx, dy);
                float grow = length > 0 ? (length + offset) / length : 1f;
                corners[2 * i] = cx + dx * grow;
                corners[2 * i + 1] = cy + dy * grow;
            }
            float width = Math.max(distance(corners, 0, 1), distance(corners, 3, 2));
            float height = Math.max(distance(corners, 1, 2), distance(corners, 0, 3));
            if (aspectRatio > 0) {
                if (width >= height) {
                    height = width / aspectRatio;
                } else {
                    width = height / aspectRatio;
                }
            }
            float[] target = {0, 0, width, 0, width, height, 0, height};
            Matrix matrix = new Matrix();
            boolean mapped = distortionCorrection
                    ? matrix.setPolyToPoly(corners, 0, target, 0, 4)
                    : matrix.setPolyToPoly(new float[]{corners[0], corners[1], corners[2], corners[3], corners[6], corners[7]}, 0,
                    new float[]{0, 0, width, 0, 0, height}, 0, 3);
            float trimX = crop + edgeTrim * width;
            float trimY = crop + edgeTrim * height;
            int outWidth = Math.round(width - 2 * trimX);
            int outHeight = Math.round(height - 2 * trimY);
            if (!mapped || outWidth <= 0 || outHeight <= 0) {
                throw new IllegalArgumentException("the location points do not span an image");
            }
            matrix.postTranslate(-trimX, -trimY);
            Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        }

        private static float distance(float[] corners, int a, int b) {
            return (float) Math.hypot(corners[2 * a] - corners[2 * b], corners[2 * a + 1] - corners[2 * b + 1]);
        }
    }
}
