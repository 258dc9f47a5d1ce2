/*
 * Detects QR codes in camera frames and reports them to the module output as boxes in screen
 * coordinates, each with a parsed value. init sets up the reader and the frame-to-screen rotation,
 * and process then runs once per frame. Each frame is decoded, and every result's corner box is
 * scaled to the screen and passed to generateBarcode. generateBarcode sorts the raw text into
 * email, phone, SMS, Wi-Fi, calendar, contact, FIDO or URL by its prefix or markers. Three empty
 * frames in a row, or a frame after unInit, clear the detection that was shown.
 */
package com.taltato.camera.modeLegacyV2.QrCode;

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

    private static final String EMAIL_PATTERN_NEW = "\\b[\\w.%-]+@[\\w.-]+\\.[A-Za-z]{2,}\\b";
    private static final String phoneNumberKeyWords = "tel";
    private static final String smsKeyWords = "smsto";
    private static final String wifiKeyWords = "WIFI";
    private static final String fidoKeyWords = "FIDO";
    /**
     * Set after a frame with at least one result and reset by clearResult, so the null update is
     * sent once, not on every empty frame.
     */
    private volatile boolean mDetected;
    /**
     * Counts empty frames in a row since the last hit; it goes back to zero on a hit or a clear.
     */
    private int mFailedCount;
    private QrCodeCallback mCallback = new QrCodeCallback();
    private int mOrientation; // [0,360)

    private BarcodeReader barcodeReader;

    private volatile boolean mInit;

    /**
     * Holds the frame that process is decoding; while it is non-null, incoming frames are dropped.
     */
    private ImageReaderReference.ImageReference mLastImage;

    private IModuleReference mModuleReference;
    private IModuleRequester mModuleRequester;

    public QrCodeDetectionManager(IModuleReference reference, IModuleRequester requester) {
        mModuleReference = reference;
        mModuleRequester = requester;
    }

    public synchronized void init() {
        // Adding 360 keeps the result in [0,360) when the display rotation is larger than the
        // sensor orientation, e.g. sensor 90 and display 180 give (90-180+360)%360 = 270.
        mOrientation = (mModuleReference.getSettingProxy().getSensorOrientation()
                - Util.getDisplayRotation(mModuleReference.getAppContext()) + 360) % 360;
        barcodeReader = new BarcodeReader();
        mInit = true;
    }

    /**
     * Drops the reader only when init has run, so process then logs and returns early; clearResult
     * still runs to remove any box on screen.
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

    public synchronized void process(ImageReaderReference.ImageReference imageReference) {
        if (barcodeReader == null) {
            LogUtil.e(TAG, "barcodeReader is null");
            return;
        }
        int orientation = mOrientation;
        if (mLastImage != null) {
            LogUtil.e(TAG, "process: skip for processing " + mLastImage);
            return;
        }
        mLastImage = imageReference;
        // Takes a reference on the image for the decode; the decrement at the end of process
        // releases it.
        Image image = mLastImage.increment();

        mLastImage.setRotation(orientation);

        if (barcodeReader != null) {
            int w = mLastImage.getWidth();
            int h = mLastImage.getHeight();
            List<BarcodeReader.Result> result = new ArrayList<>();
            try {
                // On a RuntimeException the list keeps whatever was added before the throw,
                // usually nothing, so the frame counts as a miss.
                barcodeReader.readByImage(image, image.getCropRect(), orientation, result,
                        BarcodeReader.Format.QR_CODE.toString());
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "QrCode process failed :" + e.toString());
            }
            if (result.size() == 0) {
                // The !mInit test clears at once when a frame arrives after unInit, without
                // waiting for three misses.
                if (++mFailedCount >= 3 || !mInit) {
                    clearResult();
                }
            } else {
                mFailedCount = 0;
                mDetected = true;

                List<QrCodeData> boundingBoxList = new ArrayList<>();
                int targetW, targetH;
                // At 90 or 270 degrees the decoded picture is upright, so its width and height are
                // the buffer's swapped; e.g. 1280x720 at 90 gives targetW 720 and targetH 1280.
                if (orientation % 180 != 0) {
                    targetW = h;
                    targetH = w;
                } else {
                    targetW = w;
                    targetH = h;
                }
                for (BarcodeReader.Result result1 : result) {
                    Barcode barcode = generateBarcode(result1);
                    Rect r = barcode.getBoundingBox();
                    // Screen height keeps the frame's aspect at the screen width. With sScreenW
                    // 1080 and a 720x1280 target, screenH is 1920, so a box left of 360 maps to
                    // 540 and a top of 640 maps to 960.
                    int screenH = ContextUtil.sScreenW * targetH / targetW;
                    Rect boundingBox = new Rect(r.left * ContextUtil.sScreenW / targetW,
                            r.top * screenH / targetH,
                            r.right * ContextUtil.sScreenW / targetW,
                            r.bottom * screenH / targetH
                    );
                    boundingBoxList.add(new QrCodeData(boundingBox, barcode));
                }

                // Sends every box found in this frame in one list; clearResult sends null instead.
                mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(boundingBoxList);
            }
        }
        // Runs on both the hit and the miss path, so the reference and the busy marker are always
        // released before the next frame.
        mLastImage.decrement();
        mLastImage = null;
    }

    /**
     * Works out how far a w x h preview sits from the screen when its short side is scaled to the
     * screen's short side. The offsets can be negative. For a 1080x2400 screen and an 800x600
     * preview, scale is 800/600, transW is 1440, and the result is (-320, -240). A preview that is
     * exactly screen size gives (0,0).
     */
    public static Size centerPointOffset(int w, int h) {
        int widthProtrait = ContextUtil.sScreenW;
        int heightProtrait = ContextUtil.sScreenH;
        if (widthProtrait == w && heightProtrait == h) {
            return new Size(0, 0);
        } else {
            // The longer side become shorter to fill the screen
            int minW = Math.min(widthProtrait, heightProtrait);
            int minH = Math.min(w, h);
            int maxW = Math.max(w, h);
            float scale = (float) maxW / (float) minH;
            int transW = (int) ((float) minW * scale);
            int newW = (maxW - transW) / 2;
            int newH = (minH - minW) / 2;
            return new Size(newW, newH);
        }

    }

    /**
     * Without a current detection it does nothing, so mFailedCount is then left as it is.
     */
    public void clearResult() {
        if (mDetected) {
            mModuleReference.getModuleOutput().onDetectedQrCodeUpdate(null);
            mFailedCount = 0;
            mDetected = false;
        }
    }

    /**
     * Builds a Barcode holding the box in decoded-image pixels and the raw text. The branches are
     * tried in order and only the first match sets the typed fields.
     */
    private Barcode generateBarcode(BarcodeReader.Result barcode) {
        Barcode barcodeNew = new Barcode();

        BarcodeReader.Position position = barcode.getPosition();
        // All four corners are used, so a skewed or rotated code gets the axis-aligned box
        // around all of them.
        int left = Math.min(Math.min(position.getTopLeft().x, position.getTopRight().x),
                Math.min(position.getBottomLeft().x, position.getBottomRight().x));
        int right = Math.max(Math.max(position.getTopLeft().x, position.getTopRight().x),
                Math.max(position.getBottomLeft().x, position.getBottomRight().x));
        int top = Math.min(Math.min(position.getTopLeft().y, position.getTopRight().y),
                Math.min(position.getBottomLeft().y, position.getBottomRight().y));
        int bottom = Math.max(Math.max(position.getTopLeft().y, position.getTopRight().y),
                Math.max(position.getBottomLeft().y, position.getBottomRight().y));

        // Normalize the corners so that left <= right and top <= bottom.
        if (left > right) {
            int temp = left;
            left = right;
            right = temp;
        }
        if (top > bottom) {
            int temp = top;
            top = bottom;
            bottom = temp;
        }
        barcodeNew.setBoundingBox(new Rect(left, top, right, bottom));
        barcodeNew.setRawValue(barcode.getText());

        if (validEmailByString(barcode.getText())) {
            String email = "";
            String subject = "";
            String body = "";
            if (barcode.getText().startsWith("MATMSG") || barcode.getText().startsWith("matmsg")) {
                String[] emailJ = barcode.getText().split(";");
                Map<String, String> emailMap = new HashMap<>();
                for (String str : emailJ) {
                    if (str.startsWith("MATMSG:TO") || str.startsWith("matmsg:to")) {
                        String[] tmp = str.split(":", 3);
                        if (tmp.length >= 3) {
                            emailMap.put(tmp[0].toUpperCase(), tmp[2]);
                        }
                    } else {
                        String[] tmp = str.split(":", 2);
                        if (tmp.length >= 2) {
                            emailMap.put(tmp[0].toUpperCase(), tmp[1]);
                        }
                    }
                }
                if (emailMap.containsKey("MATMSG")) {
                    email = emailMap.get("MATMSG");
                }
                if (emailMap.containsKey("SUB")) {
                    subject = emailMap.get("SUB");
                }
                if (emailMap.containsKey("BODY")) {
                    body = emailMap.get("BODY");
                }
            } else if (barcode.getText().startsWith("MAILTO") || barcode.getText().startsWith("mailto")) {
                // For mailto text only the first address-shaped run is kept, and subject and body
                // stay empty.
                Matcher matcher = validEmail(barcode.getText());
                if (matcher.find()) {
                    email = matcher.group();
                }
            }

            barcodeNew.setValueType(2);
            barcodeNew.setEmail(new Barcode.Email(0, email, subject, body));
        } else if (validPhone(barcode.getText())) {
            barcodeNew.setValueType(4);
        } else if (validSms(barcode.getText())) {
            barcodeNew.setValueType(6);
            // With a limit of 3, any colons after the second stay inside the last part.
            String[] smsInfo = barcode.getText().split(":", 3);

            // SMS format
            // SMSTO:number:message
            String message = smsInfo.length > 1 ? smsInfo[1] : "";
            String num = smsInfo.length > 2 ? smsInfo[2] : "";
            barcodeNew.setSms(new Barcode.Sms(num, message));
        } else if (validWifi(barcode.getText())) {
            // Each ';' field is read as key:value. The field that starts with "WIFI:" holds the
            // first real key after the prefix, as in the comment below.
            String[] wifiList = barcode.getText().split(";");

            Map<String, String> wifiMap = new HashMap<>();
            String ssid = "", password = "", type = "";
            for (String str : wifiList) {
                if (str.toUpperCase().startsWith(wifiKeyWords + ":")) {
                    // WIFI:T:WPA;S:<ssid>;P:<password>;;
                    String[] wifiStr = str.split(":", 3);
                    if (wifiStr.length >= 3) {
                        wifiMap.put(wifiStr[1], wifiStr[2]);
                    }
                } else {
                    String[] wifiStr = str.split(":", 2);
                    if (wifiStr.length >= 2) {
                        wifiMap.put(wifiStr[0], wifiStr[1]);
                    }
                }
                if (str.startsWith("S")) {
                    String[] tmp = str.split(":");
                    if (tmp.length >= 2 && tmp[1].equals("T")) {
                        ssid = tmp[1];
                    }
                }
                if (str.startsWith("P")) {
                    String[] tmp = str.split(":");
                    if (tmp.length >= 2 && tmp[1].equals("T")) {
                        password = tmp[1];
                    }
                }

                if (wifiMap.containsKey("S")) {
                    ssid = wifiMap.get("S");
                }
                if (wifiMap.containsKey("P")) {
                    password = wifiMap.get("P");
                }
                if (wifiMap.containsKey("T")) {
                    type = wifiMap.get("T");
                }
            }
            barcodeNew.setValueType(9);
            int encryptionType;
            // A missing or unknown T value, including an empty one, falls to the default.
            switch (type) {
                case "WPA", "wpa":
                    encryptionType = 2;
                    break;
                case "WEP", "wep":
                    encryptionType = 3;
                    break;
                default:
                    encryptionType = 1;
                    break;
            }
            barcodeNew.setWifi(new Barcode.WiFi(ssid, password, encryptionType));
        } else if (validCalendar(barcode.getText())) {
            // Only lines that contain a colon are read, and a later line with the same key
            // overwrites an earlier one.
            String[] calendarList = barcode.getText().split("\n");

            String summary = "", description = "", location = "", organizer = "", status = "", dtStart = "", dtEnd = "";
            for (String line : calendarList) {
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    String key = parts[0].trim().toUpperCase();
                    String value = parts[1].trim();

                    // Keys are cut at the first ';' to drop parameters, so
                    // "DTSTART;TZID=X:20240101T0900" still sets dtStart.
                    switch (key.split(";", 2)[0]) {
                        case "SUMMARY" -> summary = value;
                        case "DESCRIPTION" -> description = value;
                        case "LOCATION" -> location = value;
                        case "ORGANIZER" -> organizer = value;
                        case "STATUS" -> status = value;
                        case "DTSTART" -> dtStart = value;
                        case "DTEND" -> dtEnd = value;
                    }
                }
            }

            barcodeNew.setCalendar(new Barcode.CalendarEvent(summary, description, location, organizer, status, dtStart, dtEnd));
            barcodeNew.setValueType(5);
        } else if (validCard(barcode.getText())) {
            List<String> tels = new ArrayList<>();
            List<String> telTypes = new ArrayList<>();
            List<String> emails = new ArrayList<>();
            String fullname = "", organization = "", title = "";
            String url = "", address = "", note = "";

            // TEL and EMAIL lines collect into lists, with telTypes kept in step with tels. The
            // other keys keep the last value seen.
            String[] lines = barcode.getText().split("\n");
            for (String line : lines) {
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    String key = parts[0].trim().toUpperCase();
                    String value = parts[1].trim();

                    // The checks are substring tests tried in this order, so a key is taken by the
                    // first name it contains.
                    if (key.contains("FN")) {
                        fullname = value;
                    } else if (key.contains("TEL")) {
                        tels.add(value);
                        if (key.contains("WORK")) {
                            telTypes.add("WORK");
                        } else if (key.contains("MOBILE")) {
                            telTypes.add("MOBILE");
                        } else if (key.contains("HOME")) {
                            telTypes.add("HOME");
                        } else {
                            telTypes.add("OTHER");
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

            barcodeNew.setContactInfo(new Barcode.ContactInfo(fullname, organization, title,
                    tels, telTypes, emails, url, address, note));
            barcodeNew.setValueType(1);
        } else {
            // Both checks run, so text that starts with FIDO and also matches the URL pattern ends
            // with the URL type.
            if (validFido(barcode.getText())) {
                barcodeNew.setValueType(11);
            }
            if (validUrl(barcode.getText())) {
                barcodeNew.setValueType(8);
            }
        }
        return barcodeNew;
    }

    private Matcher validEmail(String str) {
        // email : MATMSG:[TO:];[SUB:];[BODY:];;
        // email : mailto:XXXXXXXXXX?subject=XXXX&body=XXXXXX
        Pattern emailPattern;
        // The pattern is compiled again on every call.
        emailPattern = Pattern.compile(EMAIL_PATTERN_NEW);

        return emailPattern.matcher(str);
    }

    /**
     * Matches only all-upper or all-lower prefixes; "Mailto:" falls through to the later checks.
     */
    private boolean validEmailByString(String str) {
        return str.startsWith("MATMSG")
                || str.startsWith("MAILTO")
                || str.startsWith("matmsg")
                || str.startsWith("mailto");
    }

    /**
     * A case-insensitive prefix test, so any text that starts with "tel" in any case matches.
     */
    private boolean validPhone(String str) {
        // tel:<number>
        return str.toLowerCase().startsWith(phoneNumberKeyWords);
    }

    private boolean validCalendar(String str) {
        String upperStr = str.toUpperCase();

        return upperStr.contains("BEGIN:VEVENT") && upperStr.contains("END:VEVENT");
    }

    private boolean validCard(String str) {
        String upperStr = str.toUpperCase();

        return upperStr.contains("BEGIN:VCARD") && upperStr.contains("END:VCARD");
    }

    private boolean validFido(String str) {
        return str.toUpperCase().startsWith(fidoKeyWords);
    }

    private boolean validSms(String str) {
        // SMSTO:12345:This is your otp
        return str.toLowerCase().startsWith(smsKeyWords);
    }

    private boolean validWifi(String str) {
        // WIFI:T:WPA;S:<ssid>;P:<password>;;
        return str.toUpperCase().startsWith(wifiKeyWords);
    }

    private static boolean validUrl(String url) {
        String regex = ".*((https?|ftp|file)://|www\\.)(([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,})(:[0-9]+)?(/\\S*)?.*";

        return url.matches(regex);
    }

    /**
     * Releases the held frame on cancel or failure, the same as the end of process; onSuccess does
     * nothing.
     */
    class QrCodeCallback implements
            OnCanceledListener,
            OnSuccessListener<List<Barcode>>,
            OnFailureListener {

        @Override
        public void onCanceled() {
            LogUtil.i(TAG, "onCanceled: ");
            mLastImage.decrement();
            mLastImage = null;
        }

        @Override
        public void onSuccess(List<Barcode> barcodes) {
        }

        @Override
        public void onFailure(Exception e) {
            LogUtil.d(TAG, "onFailure: ", e);
            mLastImage.decrement();
            mLastImage = null;
        }
    }

    /**
     * A direct byte buffer for one frame together with its size and a processing flag that callers
     * set and read.
     */
    public static class QrPacket {

        private boolean isProcessing;
        private int width;
        private int height;
        public ByteBuffer yuvBuffer;
        private int capacity;

        public QrPacket(int width, int height) {
            this.width = width;
            this.height = height;

            // Sized for a 4:2:0 frame of 1.5 bytes a pixel, e.g. 640x480 needs 460800 bytes;
            // capacity stays 0 here.
            yuvBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
        }

        /**
         * Uses the given byte count instead of one worked out from width and height.
         */
        public QrPacket(int capacity, int width, int height) {
            this.width = width;
            this.height = height;
            this.capacity = capacity;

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

    /**
     * Called with the outcome of a detection and the QR type; it returns a boolean.
     */
    public interface QrCodeDetectionManagerListener {
        boolean onQrCodeStateChange(boolean success, QrCodeData.QrCodeType qrCodeType);
    }

}
