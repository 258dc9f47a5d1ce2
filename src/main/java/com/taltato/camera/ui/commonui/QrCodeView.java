/*
 * Draws a square outline and a centred tap indicator over each detected code, and turns a tap on
 * an indicator into an action chosen from the code's content. Callers pass each new set of codes
 * to setQrCodeData. It keeps codes that have just dropped out for a few more updates using a
 * decaying hit count, stores the list in a volatile field and schedules a redraw. onDraw and
 * dispatchTouchEvent each read that field once per pass. A down over an indicator is consumed, and
 * the matching up either starts an intent (dial, mail, SMS, contact, Wi-Fi, calendar, link) or
 * hands UPI URIs to a registered listener. When no action applies or starting it fails, the raw
 * value is copied to the clipboard.
 */
package com.taltato.camera.ui.commonui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.taltato.camera.R;
import com.taltato.common.Barcode;
import com.taltato.common.QrCodeData;
import com.taltato.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing and hit-testing use each code's icon rect with no transform applied, so those rects must
 * already be in this view's coordinate space for taps to line up with what is drawn.
 */
public class QrCodeView extends View {
    private static final String TAG = "QrCodeView";
    /**
     * Stroke paint for the square outlines, configured once in the constructor and shared by every
     * outline in every frame.
     */
    private final Paint mPaint = new Paint();
    /**
     * Current list of codes. It is written by setQrCodeData, which redraws through postInvalidate
     * and so may run off the UI thread, and it is read by onDraw and dispatchTouchEvent. volatile
     * makes a newly set list visible to those readers.
     */
    private volatile List<QrCodeData> mQrCodeDatas;
    private List<QrCodeData> mLastDatas;
    private int mDisplayOrientation;
    /**
     * Only slot 0 is filled, in the constructor. Its intrinsic width sets the side of the square
     * indicator drawn in onDraw and of the square touch target in isOnIndicator, so the two always
     * match.
     */
    private Drawable[] mQrcodeIndicators = new Drawable[2];
    /**
     * Refers to the icon rect of the code currently being drawn; onDraw rewrites its edges to
     * square it before outlining it.
     */
    private Rect mIconRect;
    /**
     * Reused on every draw so onDraw allocates nothing. After a draw it holds the bounds of the
     * last indicator drawn.
     */
    private Rect mTempRect = new Rect();

    /**
     * Receives the raw value of a tapped code whose URI scheme is upi; while null, such codes are
     * handled like any other by their value type.
     */
    private OnUpiCodeUpdatedListener mOnUpiCodeUpdatedListener;

    /**
     * Replaces any earlier listener; passing null sends UPI codes back through the value-type
     * checks.
     */
    public void setOnUpiCodeUpdatedListener(OnUpiCodeUpdatedListener listener) {
        mOnUpiCodeUpdatedListener = listener;
    }

    public QrCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The indicator loaded here is needed by onDraw and isOnIndicator on every pass, so it
        // must resolve before any codes are set.
        mQrcodeIndicators[0] = ResourcesCompat.getDrawable(getContext().getResources(),
                R.drawable.ic_qrcode_btn, null);
        mPaint.setColor(ContextCompat.getColor(context, R.color.face_line_color));
        // STROKE style makes drawRect paint only the outline, leaving the content inside each code
        // visible.
        mPaint.setStyle(Paint.Style.STROKE);
        // getDimension converts the resource to pixels, so the stroke width scales with screen
        // density.
        mPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.face_line_stroke_width));
    }

    /**
     * For each code, squares its icon rect around the centre, outlines it, then draws the
     * indicator centred on the same point. Nothing is drawn when the list is null or empty.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One read of the volatile field, so a concurrent setQrCodeData cannot swap the list
        // between the size read and the loop.
        List<QrCodeData> enabledFaces = mQrCodeDatas;
        int count = 0;
        if (enabledFaces != null) {
            count = enabledFaces.size();
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // save and restore bracket each code's drawing so that any canvas state one code
                // changes does not carry over to the next.
                canvas.save();
                enabledFaces.get(i).getBarcode().getFormat();
                mIconRect = enabledFaces.get(i).getIconRect();

                // square the icon rect around its center
                int centerX = mIconRect.centerX();
                int centerY = mIconRect.centerY();
                // Example: icon rect (100,100,160,140) has centre (130,120) and size 60 and
                // becomes (100,90,160,150). Integer halving drops a pixel for odd sizes, so size
                // 61 still gives a 60-pixel square.
                int size = Math.max(mIconRect.width(), mIconRect.height());
                mIconRect.left = centerX - size / 2;
                mIconRect.top = centerY - size / 2;
                mIconRect.right = centerX + size / 2;
                mIconRect.bottom = centerY + size / 2;

                canvas.drawRect(mIconRect, mPaint);

                // The indicator is square at the drawable's intrinsic width, and its intrinsic
                // height is not used. With width 48 and centre (130,120) the bounds are
                // (106,96,154,144), the same square that isOnIndicator tests.
                int buttonWidth = mQrcodeIndicators[0].getIntrinsicWidth();
                mTempRect.set(centerX - buttonWidth / 2,
                        centerY - buttonWidth / 2,
                        centerX + buttonWidth / 2,
                        centerY + buttonWidth / 2
                );

                // A Drawable paints into its bounds, so they are set for each code before draw.
                mQrcodeIndicators[0].setBounds(mTempRect);
                mQrcodeIndicators[0].draw(canvas);
                canvas.restore();
            }
        }
    }

    public void setDisplayOrientation(int displayOrientation) {
        if (mDisplayOrientation != displayOrientation) {
            mDisplayOrientation = displayOrientation;
        }
    }

    /**
     * Merges the new codes with the ones shown last time, publishes the result and schedules a
     * redraw. Passing null skips the merge and clears all codes at once.
     */
    public void setQrCodeData(List<QrCodeData> data) {
        if (LogUtil.isLoggable(2)) {
            LogUtil.v(TAG, "[setQrCodeData]: new = " + data);
            LogUtil.v(TAG, "[setQrCodeData]: last = " + mQrCodeDatas);
        }

        // keep previous codes that are no longer detected until their hit points run out
        if ((mQrCodeDatas != null) & (data != null)) {
            for (QrCodeData qrCodeData :
                    mQrCodeDatas) {
                boolean isContain = false;
                for (QrCodeData codeData :
                        data) {
                    if (Rect.intersects(codeData.getIconRect(), qrCodeData.getIconRect())) {
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    // The decrement changes the old object itself, so a code that is carried over
                    // keeps its lowered count into the next call.
                    qrCodeData.hitPoint--;
                    if (qrCodeData.hitPoint > 0) {
                        // Appending changes the caller's list, so the caller must pass a
                        // modifiable list. The add runs after the inner loop over data has ended,
                        // so no iteration over data is active at that point.
                        data.add(qrCodeData);
                    }
                }
            }
        }

        mQrCodeDatas = data;
        // postInvalidate can be called from any thread and queues onDraw on the UI thread.
        postInvalidate();
    }

    /**
     * Only down and up events over an indicator are handled here; every other event gets the
     * default dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Coordinates are truncated to int to match the integer Rect test in isOnIndicator.
        int x = (int) event.getX();
        int y = (int) event.getY();

        // The raw action is compared, so only the first pointer's down and the last pointer's up
        // reach the cases; other pointer actions carry index bits and fall to default.
        int action = event.getAction();

        // One read of the volatile field, so the list stays the same for the whole event.
        List<QrCodeData> enabledFaces = mQrCodeDatas;
        int count = 0;
        if (enabledFaces != null) {
            count = enabledFaces.size();
        }
        if (count < 1) {
            return super.dispatchTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for a down over any indicator tells the parent that this view
                // takes the gesture, so the matching up is routed here. A down elsewhere gets
                // default dispatch.
                for (int i = 0; i < count; i++) {
                    if (isOnIndicator(enabledFaces.get(i), x, y)) {
                        // consume the down event over the indicator
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean eventHandled = false;

                // The up is tested at its own position, not where the down happened. The first
                // code in list order whose indicator contains it wins, and true is returned
                // whether or not an action ran.
                for (int i = 0; i < count; i++) {
                    QrCodeData qrCodeData = enabledFaces.get(i);
                    if (isOnIndicator(qrCodeData, x, y)) {
                        Barcode barcode = qrCodeData.getBarcode();
                        String value = barcode.getRawValue();
                        int valueType = barcode.getValueType();

                        if (LogUtil.isLoggable(2)) {
                            LogUtil.v(TAG, "[QrCodeView] dispatchTouchEvent: type="
                                    + valueType + ", value=" + value);
                        }

                        try {
                            // Labelled block: every break handle leaves before eventHandled is
                            // set, which sends the tap to the clipboard copy below. An exception
                            // from any step, such as startActivity finding no matching activity,
                            // reaches the same copy through the catch.
                            handle:
                            {
                                boolean isPixPayValue = false;
                                if (!TextUtils.isEmpty(value)) {
                                    Uri uri = Uri.parse(value);
                                    if ("upi".equalsIgnoreCase(uri.normalizeScheme().getScheme())) {
                                        //maybe it is a UPI (unified payment interface) url
                                        isPixPayValue = true;
                                    }
                                }

                                if (isPixPayValue && mOnUpiCodeUpdatedListener != null) {
                                    mOnUpiCodeUpdatedListener.onUpiCodeUpdated(value);
                                } else if (valueType == 4) { // dial phone
                                    // The raw value is used unchanged as the dial URI, so it must
                                    // already carry a scheme the dialer accepts; otherwise
                                    // startActivity throws and the value is copied. ACTION_DIAL
                                    // opens the dialer without placing the call.
                                    Uri uri = Uri.parse(value);
                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                                    getContext().startActivity(dialIntent);
                                } else if (valueType == 2) { // send email

                                    Barcode.Email email = barcode.getEmail();
                                    if (email == null) {
                                        break handle;
                                    }
                                    String to = email.getAddress();
                                    String body = email.getBody();
                                    String subject = email.getSubject();
                                    // Builds a mailto URI from the parsed fields rather than the
                                    // raw value. Subject and body are percent-encoded, and the
                                    // first of them present takes '?' while a body after a subject
                                    // takes '&'. Example: address "x", subject "Hi there", body
                                    // "ok" gives "mailto:x?subject=Hi%20there&body=ok".
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("mailto:");
                                    if (to != null) {
                                        builder.append(to);
                                    }
                                    if (subject != null) {
                                        builder.append("?subject=")
                                                .append(Uri.encode(subject));
                                    }
                                    if (body != null) {
                                        builder.append(subject != null ? "&body=" : "?body=")
                                                .append(Uri.encode(body));
                                    }
                                    Uri uri = Uri.parse(builder.toString());
                                    // ACTION_SENDTO with a mailto URI limits the choice to apps
                                    // that handle that scheme.
                                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, uri);
                                    getContext().startActivity(selectorIntent);
                                } else if (valueType == 6) {// send sms

                                    Barcode.Sms sms = qrCodeData.getBarcode().getSms();
                                    if (sms == null) {
                                        break handle;
                                    }
                                    // Only the number goes into the URI; the message travels as
                                    // the sms_body extra and is added only when present.
                                    Uri uri = Uri.parse("smsto:" + sms.getPhoneNumber());
                                    String body = sms.getMessage();
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                    if (body != null) {
                                        intent.putExtra("sms_body", body);
                                    }
                                    getContext().startActivity(intent);

                                } else if (valueType == 1) { //contacts
                                    // The contact insert is started even when contactInfo is null,
                                    // which opens an empty form and counts as handled. Each text
                                    // field is added only when non-null.
                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                    intent.putExtra("full_mode", true);
                                    Barcode.ContactInfo contactInfo = barcode.getContactInfo();
                                    if (contactInfo != null) {
                                        List<String> emails = contactInfo.getEmails();
                                        List<String> phones = contactInfo.getPhones();
                                        List<String> phonesType = contactInfo.getPhonesTpye();
                                        String name = contactInfo.getName();
                                        String company = contactInfo.getOrganization();
                                        String title = contactInfo.getTitle();
                                        String notes = contactInfo.getNotes();
                                        String address = contactInfo.getAddresses();

                                        if (name != null) {
                                            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                                        }
                                        if (company != null) {
                                            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
                                        }
                                        if (title != null) {
                                            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
                                        }

                                        if (notes != null) {
                                            intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes);
                                        }
                                        if (address != null) {
                                            // The address has no type here, so it is always filed
                                            // as TYPE_OTHER.
                                            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
                                            intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.
                                                    CommonDataKinds.StructuredPostal.TYPE_OTHER);
                                        }

                                        // phones and phonesType are read as parallel lists, where
                                        // type i labels number i. Numbers are added only when both
                                        // lists have the same non-zero size, and at most three are
                                        // used. HOME, MOBILE and WORK map to the matching Phone
                                        // constants and anything else to TYPE_OTHER. Example:
                                        // numbers [n1, n2] with types ["WORK", "FAX"] give n1 as
                                        // TYPE_WORK and n2 as TYPE_OTHER. equals is
                                        // case-sensitive, so "home" also becomes TYPE_OTHER.
                                        int phoneSize = phones.size();
                                        if (phoneSize > 0 && phoneSize == phonesType.size()) {
                                            String phone = phonesType.get(0);
                                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phones.get(0));
                                            if (phone.equals("HOME")) {
                                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                                            } else if (phone.equals("MOBILE")) {
                                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                            } else if (phone.equals("WORK")) {
                                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                                            } else {
                                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                                        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                                            }

                                            if (phoneSize > 1) {
                                                String phone1 = phonesType.get(1);
                                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phones.get(1));
                                                if (phone1.equals("HOME")) {
                                                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                                                } else if (phone1.equals("MOBILE")) {
                                                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                                } else if (phone1.equals("WORK")) {
                                                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                                                } else {
                                                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                                                }
                                            }

                                            if (phoneSize > 2) {
                                                String phone2 = phonesType.get(2);
                                                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phones.get(2));
                                                if (phone2.equals("HOME")) {
                                                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                                                } else if (phone2.equals("MOBILE")) {
                                                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                                } else if (phone2.equals("WORK")) {
                                                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                                                } else {
                                                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                                                }
                                            }
                                        }

                                        // Up to three addresses fill the primary, secondary and
                                        // tertiary email extras in list order, and any further
                                        // entries are dropped. Emails are added whether or not the
                                        // phones were added.
                                        int emailSize = emails.size();
                                        if (emailSize > 0) {
                                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emails.get(0));
                                            if (emailSize > 1) {
                                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, emails.get(1));
                                            }
                                            if (emailSize > 2) {
                                                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, emails.get(2));
                                            }
                                        }
                                    }

                                    getContext().startActivity(intent);
                                } else if (valueType == 9) { // wifi
                                    Barcode.WiFi wiFi = barcode.getWifi();
                                    // Without parsed Wi-Fi fields nothing can be suggested, so the
                                    // tap falls back to the copy.
                                    if (wiFi == null) {
                                        break handle;
                                    }
                                    String ssid = wiFi.getSsid();
                                    int type = wiFi.getEncryptionType();
                                    String password = wiFi.getPassword();

                                    // Only encryption types 1 and 2 produce a suggestion; any
                                    // other type leaves the list empty, and the tap ends in the
                                    // clipboard copy.
                                    ArrayList<WifiNetworkSuggestion> suggestions = new ArrayList<>();
                                    if (type == 1) { // open network
                                        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
                                        builder.setSsid(ssid);
                                        suggestions.add(builder.build());
                                    } else if (type == 2) { // WPA2 passphrase
                                        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
                                        builder.setSsid(ssid);
                                        builder.setWpa2Passphrase(password);
                                        suggestions.add(builder.build());
                                    }

                                    if (suggestions.size() <= 0) {
                                        break handle;
                                    }

                                    // The suggestions travel under EXTRA_WIFI_NETWORK_LIST with
                                    // ACTION_WIFI_ADD_NETWORKS, which asks system settings to
                                    // offer adding the network.
                                    Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelableArrayList(Settings.EXTRA_WIFI_NETWORK_LIST, suggestions);
                                    intent.putExtras(bundle);
                                    getContext().startActivity(intent);

                                } else if (valueType == 5) { // calendar event

                                    // Each event field becomes an extra only when non-null, and
                                    // the insert at Events.CONTENT_URI opens the calendar editor
                                    // with those fields filled in.
                                    Barcode.CalendarEvent calendarEvent = barcode.getCalendar();
                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                    intent.setData(CalendarContract.Events.CONTENT_URI);
                                    if (calendarEvent.getSummary() != null) {
                                        intent.putExtra(CalendarContract.Events.TITLE, calendarEvent.getSummary());
                                    }
                                    if (calendarEvent.getDescription() != null) {
                                        intent.putExtra(CalendarContract.Events.DESCRIPTION,
                                                calendarEvent.getDescription());
                                    }
                                    if (calendarEvent.getLocation() != null) {
                                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                                                calendarEvent.getLocation());
                                    }
                                    if (calendarEvent.getStatus() != null) {
                                        intent.putExtra(CalendarContract.Events.STATUS,
                                                calendarEvent.getStatus());
                                    }
                                    if (calendarEvent.getStart() != null) {
                                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                                calendarEvent.getStart());
                                    }
                                    if (calendarEvent.getEnd() != null) {
                                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                                calendarEvent.getEnd());
                                    }
                                    getContext().startActivity(intent);
                                } else if (valueType == 11) { // FIDO link
                                    // setComponent names one exact activity for viewing the raw
                                    // value. If that activity is absent, startActivity throws and
                                    // the catch leaves the value to be copied.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(value));
                                    intent.setPackage("com.google.android.gms");
                                    ComponentName fallbackComponent
                                            = new ComponentName(
                                            "com.google.android.gms",
                                            "com.google.android.gms.fido.authenticator"
                                                    + ".ui.QRBounceActivity");
                                    intent.setComponent(fallbackComponent);
                                    getContext().startActivity(intent);

                                } else if (valueType == 8 || valueType == 10) { // open as a link

                                    // The raw value is parsed as-is with no scheme check;
                                    // whichever activity claims the URI opens it, and if none
                                    // does, the value is copied.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(value));
                                    getContext().startActivity(intent);
                                } else {
                                    // Value types not listed above go straight to the clipboard
                                    // copy.
                                    break handle;
                                }

                                // Reached only when a branch ran to its end without a break or an
                                // exception.
                                eventHandled = true;
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, "dispatchTouchEvent: ", e);
                        }

                        // fall back to copying the raw value
                        if (!eventHandled) {
                            // Fallback for every unhandled tap: the raw value is placed on the
                            // primary clip as plain text, and the tap is still consumed.
                            ClipboardManager clipboard
                                    = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("simple text", value);
                            clipboard.setPrimaryClip(clip);
                        }
                        return true;
                    }

                }
                break;
            default:
                break;
        }
        // Reached for other actions and for a down or up outside every indicator.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds the indicator square around the centre of the code's icon rect and tests the point
     * against it. Rect.contains includes the left and top edges but not the right and bottom.
     * Example: centre (130,120) and width 48 give (106,96,154,144), so (106,96) hits and (154,120)
     * misses. Squaring in onDraw keeps the centre, so this test matches the drawn indicator
     * whether or not a draw has happened yet.
     */
    private boolean isOnIndicator(QrCodeData data, int x, int y) {
        Rect iconRect = data.getIconRect();
        int half = mQrcodeIndicators[0].getIntrinsicWidth() / 2;
        int centerX = iconRect.centerX();
        int centerY = iconRect.centerY();
        return new Rect(centerX - half, centerY - half, centerX + half, centerY + half)
                .contains(x, y);
    }

    /**
     * Called from dispatchTouchEvent with the full raw value of a tapped upi code. Once it returns
     * normally, the tap counts as handled and nothing is copied.
     */
    public interface OnUpiCodeUpdatedListener {
        void onUpiCodeUpdated(String data);
    }
}
