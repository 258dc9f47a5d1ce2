/*
 * Decodes QR codes from camera frames with the zxing-cpp reader, one frame at a time, and pushes a
 * list of screen-scaled boxes with parsed contents to the module output. init must run before
 * process: it fixes the sensor-to-display rotation and creates the reader, while unInit drops the
 * reader so later frames return at once. process holds each frame through mLastImage until
 * decoding ends, converts each result with generateBarcode, and rescales its box to the screen
 * width. Decoded text is sorted by prefix or marker into email, phone, SMS, Wi-Fi, calendar,
 * contact, FIDO or URL payloads. After eight empty frames in a row, clearResult sends null once.
 */
package com.taltato.camera.mode.QrCode;

import android.graphics.Rect;
import android.media.Image;
import android.util.Size;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.taltato.cameracore.context.module.IModuleReference;
import com.taltato.cameracore.context.module.IModuleRequester;
import com.taltato.common.Barcode;
import com.taltato.common.ImageReaderReference;
import com.taltato.common.QrCodeData;
import com.taltato.common.utils.ContextUtil;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;
import com.zxingcpp.BarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QrCodeDetectionManager {
    private static final String TAG = "QrCodeDetectionManager";

    private IModuleReference mModuleReference;
    private IModuleRequester mModuleRequester;

    /**
     * Rotation in degrees from sensor to display, set by init; adding 360 before the modulo keeps
     * it non-negative, so sensor 90 with display 270 gives (90 - 270 + 360) % 360 = 180.
     */
    private int mOrientation;

    /**
     * Both flags are volatile because clearResult reads and writes mDetected without holding the
     * object lock.
     */
    private volatile boolean mInit;
    private volatile boolean mDetected;

    /**
     * Counts consecutive frames that decoded nothing; a hit resets it to zero, and reaching 8
     * clears the shown result.
     */
    private int mFailedCount;
    /**
     * Non-null while a frame is being decoded; process treats it as a busy gate and drops any
     * frame that arrives meanwhile.
     */
    private ImageReaderReference.ImageReference mLastImage;

    /**
     * Prefix keywords for classification; callers lower- or upper-case the text first, so matching
     * ignores case.
     */
    private static final String smsKeyWords = "smsto";
    private static final String phoneNumberKeyWords = "tel";
    private static final String wifiKeyWords = "WIFI";
    private static final String fidoKeyWords = "FIDO";
    private BarcodeReader barcodeReader;

    public QrCodeDetectionManager(IModuleReference reference,
                                  IModuleRequester requester) {
        mModuleReference = reference;
        mModuleRequester = requester;
    }

    /**
     * Synchronized with process so a frame never sees a half-set orientation and reader pair.
     */
    public synchronized void init() {
        mOrientation = (mModuleReference.getSettingProxy().getSensorOrientation()
                - Util.getDisplayRotation(mModuleReference.getAppContext()) + 360) % 360;
        barcodeReader = new BarcodeReader();
        mInit = true;
    }

    /**
     * Nulling the reader makes later process calls log and return, and clearResult then sends null
     * if a code was on screen.
     */
    public synchronized void unInit() {
        if (mInit) {
            if (barcodeReader != null) {
                mInit = false;
                barcodeReader = null;
            }
        }
        clearResult();
    }

    public synchronized void process(ImageReaderReference.ImageReference ref) {
        if (barcodeReader == null) {
            LogUtil.e(TAG, "barcodeReader is null");
            return;
        }
        int orientation = mOrientation;
        // Only one frame may be in flight; the newcomer is not incremented, so its reference is
        // left untouched.
        if (mLastImage != null) {
            LogUtil.e(TAG, "process: skip for processing " + mLastImage);
            return;
        } else {
            mLastImage = ref;
        }
        // Takes a reference on the frame so its buffers stay valid during decoding; the matching
        // decrement at the end releases it.
        Image image = ref.increment();
        mLastImage.setRotation(orientation);
        if (barcodeReader != null) {
            int w = mLastImage.getWidth();
            int h = mLastImage.getHeight();
            ArrayList<BarcodeReader.Result> barcodeResultList = new ArrayList<>();
            try {
                // Results land in the list passed in; a RuntimeException is only logged, so the
                // frame still counts as empty and is still released below.
                barcodeReader.readByImage(image, image.getCropRect(), orientation,
                        barcodeResultList, BarcodeReader.Format.QR_CODE.toString());
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "QrCode process failed :" + e.toString());
            }
            if (barcodeResultList.size() == 0) {
                mFailedCount++;
                // When init has not run or unInit has, the result clears at once instead of
                // waiting for eight misses.
                if (mFailedCount >= 8 || !mInit) {
                    clearResult();
                }
            } else {
                mFailedCount = 0;
                mDetected = true;
                List<QrCodeData> qrCodeDataList = new ArrayList<>();
                int imageH = 0;
                int imageW = 0;
                // Rotations of 90 or 270 swap the axes, so imageW and imageH describe the frame as
                // displayed: a 1440x1080 frame at 90 gives imageW 1080 and imageH 1440.
                if (orientation % 180 != 0) {
                    imageW = h;
                    imageH = w;
                } else {
                    imageW = w;
                    imageH = h;
                }
                for (BarcodeReader.Result result : barcodeResultList) {
                    Barcode barcode = generateBarcode(result);
                    android.graphics.Rect rect = barcode.getBoundingBox();
                    // Horizontal edges scale by sScreenW / imageW; with sScreenW 1080 and imageW
                    // 720, a left edge at 360 maps to 1080 * 360 / 720 = 540.
                    int targetRectLeft = ContextUtil.sScreenW * rect.left / imageW;
                    int targetRectRight = ContextUtil.sScreenW * rect.right / imageW;
                    // Top and bottom scale against the preview's on-screen height at full screen
                    // width, sScreenW * imageH / imageW. The multiply runs before each divide so integer
                    // division loses less. With sScreenW 1080, a 1440x1080 frame and orientation
                    // 90, imageH is 1440 and the factor is 1080 * 1440 / 1080 = 1440, so rows map
                    // one to one.
                    int targetRectTop = ContextUtil.sScreenW * imageH / imageW * rect.top / imageH;
                    int targetRectBottom = ContextUtil.sScreenW * imageH / imageW * rect.bottom / imageH;
                    android.graphics.Rect adjustedRect = new android.graphics.Rect(targetRectLeft, targetRectTop, targetRectRight, targetRectBottom);
                    qrCodeDataList.add(new QrCodeData(adjustedRect, barcode));
                }
                // The whole list replaces the previous output each frame, so codes that vanished
                // drop out without a separate clear.
                mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(qrCodeDataList);
            }
        }
        // Releases the reference taken above and opens the gate for the next frame; the early
        // return for a null reader happens before any reference is taken.
        mLastImage.decrement();
        mLastImage = null;
    }
	
	/**
     * The camera preview size will be larger than Surface size, so the view
     * needs to be centered to be placed in the right place
     */
    public static Size centerPointOffset(int w, int h) {
        // Offsets are packed into a Size as (x, y). The shorter screen side is scaled by the
        // long-to-short ratio of the preview; half the excess on each axis is the offset. Screen
        // 1080 wide with preview 1600x1200: aW 1080, aH 1200, eW 1600, ratio 1.333, mW 1440,
        // offsetX (1600 - 1440) / 2 = 80, offsetY (1200 - 1080) / 2 = 60. Equal sizes return (0,
        // 0).
        int localW = ContextUtil.sScreenW;
        int localH = ContextUtil.sScreenH;
        int offsetX = 0;
        int offsetY = 0;
        if (!(localW == w && localH == h)) {
            int aW = Math.min(localW, localH);
            int aH = Math.min(w, h);
            int eW = Math.max(w, h);
            float ratio = eW / (float) aH;
            int mW = (int) (aW * ratio);
            offsetX = (eW - mW) / 2;
            offsetY = (aH - aW) / 2;
        }
        return new Size(offsetX, offsetY);
    }

    /**
     * Gated on mDetected so a run of empty frames sends null to the output only once; process and
     * unInit call it while holding the lock.
     */
    public void clearResult() {
        if (mDetected) {
            mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(null);
            mFailedCount = 0;
            mDetected = false;
        }
    }

    class QrCodeCallback implements OnCanceledListener, OnSuccessListener<List<Barcode>>, OnFailureListener {
        private QrCodeCallback() {
        }

        @Override
        public void onCanceled() {
            LogUtil.i(TAG, "onCanceled: ");
            QrCodeDetectionManager.this.mLastImage.decrement();
            QrCodeDetectionManager.this.mLastImage = null;
        }

        @Override
        public void onFailure(Exception e) {
            LogUtil.d(TAG, "onFailure: ", e);
            QrCodeDetectionManager.this.mLastImage.decrement();
            QrCodeDetectionManager.this.mLastImage = null;
        }

        @Override
        public void onSuccess(List<Barcode> barcodes) {
        }
    }

    private Barcode generateBarcode(BarcodeReader.Result result) {
        Barcode qrCode = new Barcode();
        BarcodeReader.Position position = result.getPosition();
        // The box is the axis-aligned rectangle around all four corners, so a tilted code is fully
        // covered: corners (10,20), (50,15), (55,60), (12,65) give left 10, right 55, top 15,
        // bottom 65.
        int left = Math.min(Math.min(position.getTopLeft().x, position.getTopRight().x),
                Math.min(position.getBottomLeft().x, position.getBottomRight().x));
        int right = Math.max(Math.max(position.getTopLeft().x, position.getTopRight().x),
                Math.max(position.getBottomLeft().x, position.getBottomRight().x));
        int top = Math.min(Math.min(position.getTopLeft().y, position.getTopRight().y),
                Math.min(position.getBottomLeft().y, position.getBottomRight().y));
        int bottom = Math.max(Math.max(position.getTopLeft().y, position.getTopRight().y),
                Math.max(position.getBottomLeft().y, position.getBottomRight().y));
        if (left > right) {
            int tmp = left;
            left = right;
            right = tmp;
        }
        if (top > bottom) {
            int tmp = top;
            top = bottom;
            bottom = tmp;
        }
        qrCode.setBoundingBox(new android.graphics.Rect(left, top, right, bottom));
        qrCode.setRawValue(result.getText());
        // Branches are tried in order and the first match wins: email, phone, SMS, Wi-Fi,
        // calendar, contact, and only then FIDO and URL.
        if (validEmailByString(result.getText())) {
            Barcode.Email email;
            String address = "";
            String subject = "";
            String body = "";
            if (result.getText().startsWith("MATMSG") || result.getText().startsWith("matmsg")) {
                String[] pieces = result.getText().split(";");
                Map<String, String> emailMap = new HashMap<>();
                for (String piece : pieces) {
                    if (piece.startsWith("MATMSG:TO") || piece.startsWith("matmsg:to")) {
                        String[] items = piece.split(":", 3);
                        if (items.length >= 3) {
                            emailMap.put(items[0].toUpperCase(), items[2]);
                        }
                    } else {
                        String[] items = piece.split(":", 2);
                        if (items.length >= 2) {
                            emailMap.put(items[0].toUpperCase(), items[1]);
                        }
                    }
                }
                address = emailMap.containsKey("MATMSG") ? emailMap.get("MATMSG") : "";
                subject = emailMap.containsKey("SUB") ? emailMap.get("SUB") : "";
                body = emailMap.containsKey("BODY") ? emailMap.get("BODY") : "";
            } else if (result.getText().startsWith("MAILTO") || result.getText().startsWith("mailto")) {
                // For mailto text, only the first address the regex finds is kept; subject and
                // body stay empty.
                Matcher matcher = validEmail(result.getText());
                if (matcher.find()) {
                    address = matcher.group();
                }
            }
            qrCode.setValueType(2);
            email = new Barcode.Email(0, address, subject, body);
            qrCode.setEmail(email);
        } else if (validPhone(result.getText())) {
            qrCode.setValueType(4);
        } else if (validSms(result.getText())) {
            qrCode.setValueType(6);
            // A split limit of 3 keeps colons inside the message: "SMSTO:12345:Hi: there" gives
            // number 12345 and content "Hi: there".
            String[] textInfo = result.getText().split(":", 3);
            String phoneNumber = textInfo.length > 1 ? textInfo[1] : "";
            String content = "";
            if (textInfo.length > 2) {
                content = textInfo[2];
            }
            qrCode.setSms(new Barcode.Sms(content, phoneNumber));
        } else if (validWifi(result.getText())) {
            // "WIFI:S:Home;T:WPA;P:pw;;" maps S to Home, T to WPA and P to pw; the first piece
            // splits in three to skip the WIFI prefix. Map keys keep their case, so lower-case s,
            // p or t are not picked up by the lookups below.
            String[] wifiInfo = result.getText().split(";");
            Map<String, String> wifiMap = new HashMap<>();
            String ssid = "";
            String password = "";
            String encryptionType = "";
            for (String info : wifiInfo) {
                if (info.toUpperCase().startsWith(wifiKeyWords + ":")) {
                    String[] subInfo = info.split(":", 3);
                    if (subInfo.length >= 3) {
                        wifiMap.put(subInfo[1], subInfo[2]);
                    }
                } else {
                    String[] subInfo = info.split(":", 2);
                    if (subInfo.length >= 2) {
                        wifiMap.put(subInfo[0], subInfo[1]);
                    }
                }
                if (info.startsWith("S")) {
                    String[] subInfo = info.split(":");
                    if (subInfo.length >= 2 && subInfo[1].equals("T")) {
                        ssid = subInfo[1];
                    }
                }
                if (info.startsWith("P")) {
                    String[] subInfo = info.split(":");
                    if (subInfo.length >= 2 && subInfo[1].equals("T")) {
                        password = subInfo[1];
                    }
                }
                // These lookups run inside the loop, so each field holds the latest value seen
                // once the loop ends.
                if (wifiMap.containsKey("S")) {
                    ssid = wifiMap.get("S");
                }
                if (wifiMap.containsKey("P")) {
                    password = wifiMap.get("P");
                }
                if (wifiMap.containsKey("T")) {
                    encryptionType = wifiMap.get("T");
                }
            }
            qrCode.setValueType(9);
            int securityType;
            // Only exact WPA or WEP in all-upper or all-lower case map to 2 or 3; anything else,
            // including an empty or absent T, gives 1.
            if (encryptionType.equals("WPA") || encryptionType.equals("wpa")) {
                securityType = 2;
            } else if (encryptionType.equals("WEP") || encryptionType.equals("wep")) {
                securityType = 3;
            } else {
                securityType = 1;
            }
            qrCode.setWifi(new Barcode.WiFi(ssid, password, securityType));
        } else if (validCalendar(result.getText())) {
            // Each line splits at its first colon, and only the key text before any ';' is
            // switched on, so "DTSTART;TZID=X:value" still sets startTime. Trim drops a trailing
            // carriage return. A repeated key keeps its last value, and times stay raw strings.
            String[] infoArray = result.getText().split("\n");
            String summary = "";
            String description = "";
            String location = "";
            String organizer = "";
            String status = "";
            String startTime = "";
            String endTime = "";
            for (String info : infoArray) {
                String[] subInfo = info.split(":", 2);
                if (subInfo.length == 2) {
                    String key = subInfo[0].trim().toUpperCase();  // Convert to uppercase to match case-insensitively
                    String value = subInfo[1].trim();

                    switch (key.split(";", 2)[0]) {
                        case "SUMMARY":
                            summary = value;
                            break;
                        case "DESCRIPTION":
                            description = value;
                            break;
                        case "LOCATION":
                            location = value;
                            break;
                        case "ORGANIZER":
                            organizer = value;
                            break;
                        case "STATUS":
                            status = value;
                            break;
                        case "DTSTART":
                            startTime = value;
                            break;
                        case "DTEND":
                            endTime = value;
                            break;
                    }
                }
            }
            qrCode.setCalendar(new Barcode.CalendarEvent(summary,description,location,organizer,status,startTime,endTime));
            qrCode.setValueType(5);
        } else if (validCard(result.getText())) {
            List<String> emails = new ArrayList<>();
            List<String> phones = new ArrayList<>();
            List<String> phoneType = new ArrayList<>();
            String[] infoArray = result.getText().split("\n");
            String name = "";
            String organization = "";
            String title = "";
            String url = "";
            String address = "";
            String note = "";
            // Keys are matched with contains, in this order, so the first test that hits wins:
            // "TEL;TYPE=WORK" adds a phone tagged WORK. Every phone adds exactly one type, so
            // phones and phoneType stay equal in length and index-aligned.
            for (String info : infoArray) {
                String[] subInfo = info.split(":", 2);
                if (subInfo.length == 2) {
                    String key = subInfo[0].trim().toUpperCase();  // Convert to uppercase to match case-insensitively
                    String value = subInfo[1].trim();

                    // Split infoArray based on the format [key:value]
                    if (key.contains("FN")) {
                        name = value;
                    } else if (key.contains("TEL")) {
                        phones.add(value);
                        if (key.contains("WORK")) {
                            phoneType.add("WORK");
                        } else if (key.contains("MOBILE")) {
                            phoneType.add("MOBILE");
                        } else if (key.contains("HOME")) {
                            phoneType.add("HOME");
                        } else {
                            phoneType.add("OTHER");
                        }
                    } else if (key.contains("EMAIL")) {
                        emails.add(value);
                    } else if (key.contains("ORG")) {
                        organization = value;
                    } else if (key.contains("TITLE")) {
                        title = value;
                    } else if (key.contains("ADR")) {
                        address = value;
                    } else if (key.contains("NOTE")) {
                        note = value;
                    } else if (key.contains("URL")) {
                        url = value;
                    }
                }
            }
            qrCode.setContactInfo(new Barcode.ContactInfo(name, organization, title, phones, phoneType, emails, url, address, note));
            qrCode.setValueType(1);
        } else {
            // The URL test runs after the FIDO test, so text passing both ends with type 8; text
            // passing neither keeps the type Barcode starts with.
            if (validFido(result.getText())) {
                qrCode.setValueType(11);
            }
            if (validUrl(result.getText())) {
                qrCode.setValueType(8);
            }
        }
        return qrCode;
    }

    /**
     * One or more word, dot, percent or hyphen characters, then @, a domain and a letters-only
     * suffix of at least two, bounded by word breaks.
     */
    private static final String EMAIL_PATTERN_NEW =
            "\\b[\\w.%-]+@[\\w.-]+\\.[A-Za-z]{2,}\\b";

    private Matcher validEmail(String result) {
        // The pattern is compiled again on every call, and the caller uses find on the returned
        // matcher.
        Pattern emailPattern = Pattern.compile(EMAIL_PATTERN_NEW);
        return emailPattern.matcher(result);
    }

    /**
     * Only the all-upper and all-lower prefixes count; mixed case such as "MailTo" falls through
     * to the later tests.
     */
    private boolean validEmailByString(String result) {
        return result.startsWith("MATMSG") || result.startsWith("MAILTO")
                || result.startsWith("matmsg") || result.startsWith("mailto");
    }

    private boolean validPhone(String result) {
        String tmp = result.toLowerCase();
        return tmp.startsWith(phoneNumberKeyWords);
    }

    private boolean validCalendar(String result) {
        String tmp = result.toUpperCase();
        return tmp.contains("BEGIN:VEVENT") && tmp.contains("END:VEVENT");
    }

    private boolean validCard(String result) {
        String tmp = result.toUpperCase();
        return tmp.contains("BEGIN:VCARD") && tmp.contains("END:VCARD");
    }


    private boolean validFido(String result) {
        String tmp = result.toUpperCase();
        return tmp.startsWith(fidoKeyWords);
    }

    private boolean validSms(String result) {
        String tmp = result.toLowerCase();
        return tmp.startsWith(smsKeyWords);
    }

    private boolean validWifi(String result) {
        String tmp = result.toUpperCase();
        return tmp.startsWith(wifiKeyWords);
    }

    private static boolean validUrl(String text) {
        String URL_PATTERN = "((https?|ftp|file)://|www\\.)(([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,})(:[0-9]+)?(/\\S*)?";
        return text.matches(".*" + URL_PATTERN + ".*");
    }

    public interface QrCodeDetectionManagerListener {
        boolean onQrCodeStateChange(boolean detected, QrCodeData.QrCodeType qrCodeType);
    }

    /**
     * Holds a direct byte buffer for one frame of pixel data, plus a processing flag that callers
     * set and read without synchronization.
     */
    public static class QrPacket {
        private boolean isProcessing;
        private int width;
        private int height;
        private int capacity;
        public ByteBuffer yuvBuffer;

        public QrPacket(int w, int h) {
            width = w;
            height = h;
            // w * h * 3 / 2 fits a full-size luma plane plus two quarter-size chroma planes:
            // 1920x1080 needs 3110400 bytes. This constructor leaves capacity at 0.
            yuvBuffer = ByteBuffer.allocateDirect(w * h * 3 / 2);
        }

        public QrPacket(int capacity, int w, int h) {
            width = w;
            height = h;
            this.capacity = capacity;
            // The buffer is sized to the caller's capacity rather than derived from width and
            // height.
            yuvBuffer = ByteBuffer.allocateDirect(capacity);
        }

        public boolean isProcessing() {
            return isProcessing;
        }

        public void setProcessing(boolean processing) {
            isProcessing = processing;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getCapacity() {
            return capacity;
        }

        @Override
        public String toString() {
            return "QrPacket{" +
                    "isProcessing=" + isProcessing +
                    ", width=" + width +
                    ", height=" + height +
                    ", yuvBuffer=" + yuvBuffer +
                    '}';
        }
    }

    private QrCodeCallback mCallback = new QrCodeCallback();
}
