/*
 * Holds one decoded barcode: its raw text, an int type code, the box where it was found, and
 * optional structured payloads for email, SMS, contact, WiFi and calendar content. The outer
 * object is filled through setters. Each nested payload class takes all its values in its
 * constructor, keeps them in final fields and offers getters only. Nothing ties valueType to the
 * payload that is set, so a reader should check the type first and treat any payload that was
 * never set as null. No value passed in is checked or converted.
 */
package com.taltato.common;

import android.graphics.Rect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * barcode information
 */
public class Barcode {

    /**
     * QR code format identifier.
     */
    public static final int FORMAT_QR_CODE = 0x00000100;

    /**
     * Codes stored in valueType; setValueType accepts any int, so these values are a convention
     * the class does not enforce.
     */
    public static final int TYPE_CONTACT_INFO = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_CALENDAR = 5;
    public static final int TYPE_SMS = 6;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;
    public static final int TYPE_WIFI = 9;
    public static final int TYPE_GEO = 10;
    public static final int TYPE_FIDO = 11;

    /**
     * The format type of the barcode from the list of formats
     */
    private int format;

    /**
     * The raw value encoded in the barcode.
     */
    private String rawValue;

    /**
     * Type of data represented by the value of rawValue.
     */
    private int valueType;

    /**
     * Barcode's box in the coordinate system of the detected image.
     */
    private Rect boundingBox;

    /**
     * Email info.
     */
    private Email email;

    /**
     * SMS info.
     */
    private Sms sms;

    /**
     * ContactInfo info.
     */
    private ContactInfo contactInfo;

    /**
     * WiFi info.
     */
    private WiFi wifi;

    /**
     * Calendar event info.
     */
    private CalendarEvent calendar;

    public String getRawValue() {
        return rawValue;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    public int getValueType() {
        return valueType;
    }

    /**
     * The type and the payload setters are independent, so setting one neither clears nor changes
     * the other.
     */
    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public Email getEmail() {
        return email;
    }

    public void setEmail(Email email) {
        this.email = email;
    }

    public Sms getSms() {
        return this.sms;
    }

    public void setSms(Sms sms) {
        this.sms = sms;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    public WiFi getWifi() {
        return wifi;
    }

    public void setWifi(WiFi wifi) {
        this.wifi = wifi;
    }

    /**
     * Stores the caller's Rect reference itself, so later changes the caller makes to that Rect
     * show through getBoundingBox.
     */
    public void setBoundingBox(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public int getFormat() {
        return format;
    }

    public CalendarEvent getCalendar() {
        return calendar;
    }

    public void setCalendar(CalendarEvent calendarEvent) {
        this.calendar = calendarEvent;
    }

    /**
     * barcode email info
     */
    public static class Email {
        /**
         * Kept in class files but not visible through reflection at run time; it marks the email
         * type parameter and field and limits none of the values accepted.
         */
        @Retention(RetentionPolicy.CLASS)
        public @interface FormatType {
        }

        /**
         * Values meant for the type passed to the constructor and returned by getType.
         */
        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_WORK = 1;
        public static final int TYPE_HOME = 2;


        public int getType() {
            return mType;
        }


        public String getAddress() {
            return mAddress;
        }


        public String getBody() {
            return mBody;
        }


        public String getSubject() {
            return mSubject;
        }

        private final @FormatType
        int mType;
        private final String mAddress;
        private final String mSubject;
        private final String mBody;

        /**
         * Arguments go in the order type, address, subject, body; none are checked, so null
         * strings are kept as null.
         */
        public Email(@FormatType int type, String address, String subject, String body) {
            mType = type;
            mAddress = address;
            mSubject = subject;
            mBody = body;
        }

    }

    /**
     * barcode sms info
     */
    public static class Sms {

        /**
         * Gets the message body of the SMS message.
         */
        public String getMessage() {
            return mMessage;
        }

        /**
         * Gets the phone number of the SMS message.
         */
        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        private final String mMessage;
        private final String mPhoneNumber;


        /**
         * Message comes first and phone number second; swapping them still compiles because both
         * are strings.
         */
        public Sms(String message, String phoneNumber) {
            this.mMessage = message;
            this.mPhoneNumber = phoneNumber;
        }
    }

    /**
     * barcode contact info
     */
    public static class ContactInfo {

        public String getName() {
            return mName;
        }

        public String getOrganization() {
            return mOrganization;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getAddresses() {
            return mAddresses;
        }

        public List<String> getEmails() {
            return mEmails;
        }

        public List<String> getPhones() {
            return mPhones;
        }

        /**
         * Returns the single url string given to the constructor, not a list.
         */
        public String getUrls() {
            return mUrl;
        }

        /**
         * Returns the phonesType list as passed to the constructor; nothing here keeps it the same
         * length as the phones list.
         */
        public List<String> getPhonesTpye() {
            return mPhonesType;
        }

        public String getNotes() {
            return mNotes;
        }

        private final String mName;
        private final String mOrganization;
        private final String mTitle;
        private final List<String> mPhones;
        private final List<String> mEmails;
        private final String mUrl;
        private final String mAddresses;
        private final List<String> mPhonesType;
        private final String mNotes;


        /**
         * Parameter order differs from field order: phonesType sits between phones and emails. The
         * three lists are stored as the references given, so later changes the caller makes to
         * them are seen through the getters.
         */
        public ContactInfo(String name,
                           String organization,
                           String title,
                           List<String> phones,
                           List<String> phonesType,
                           List<String> emails,
                           String url,
                           String addresses,
                           String notes) {
            mName = name;
            mOrganization = organization;
            mTitle = title;
            mPhones = phones;
            mEmails = emails;
            mUrl = url;
            mAddresses = addresses;
            mPhonesType = phonesType;
            mNotes = notes;

        }
    }

    /**
     * barcode wifi info
     */
    public static class WiFi {
        /**
         * WiFi encryption types
         */
        @Retention(RetentionPolicy.CLASS)
        public @interface EncryptionType {
        }

        /**
         * No protocol
         */
        public final static int TYPE_OPEN = 1;
        /**
         * WPA protocol
         */
        public final static int TYPE_WPA = 2;
        /**
         * WEP protocol
         */
        public final static int TYPE_WEP = 3;

        /**
         * Returns whatever int the constructor was given, which matches TYPE_OPEN, TYPE_WPA or
         * TYPE_WEP only if the caller passed one of them.
         */
        public int getEncryptionType() {
            return mEncryptionType;
        }

        public String getPassword() {
            return mPassword;
        }

        public String getSsid() {
            return mSsid;
        }

        private final int mEncryptionType;
        private final String mPassword;
        private final String mSsid;

        /**
         * Takes ssid, then password, then the encryption type as a plain int, in an order
         * different from the field declarations.
         */
        public WiFi(String ssid, String password, int type) {
            mSsid = ssid;
            mPassword = password;
            mEncryptionType = type;
        }
    }

    /**
     * barcode calendar info
     */
    public static class CalendarEvent {
        /**
         * Start and end are kept as the strings given; they are not parsed into times and not
         * checked so that end follows start.
         */
        private final String mSummary;
        private final String mDescription;
        private final String mLocation;
        private final String mOrganizer;
        private final String mStatus;
        private final String mStart;
        private final String mEnd;

        public String getEnd() {
            return mEnd;
        }

        public String getStart() {
            return mStart;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getLocation() {
            return mLocation;
        }

        public String getOrganizer() {
            return mOrganizer;
        }

        public String getStatus() {
            return mStatus;
        }

        public String getSummary() {
            return mSummary;
        }

        public CalendarEvent(String summary, String description, String location,
                             String organizer, String status, String start, String end) {
            mSummary = summary;
            mDescription = description;
            mLocation = location;
            mOrganizer = organizer;
            mStatus = status;
            mStart = start;
            mEnd = end;

        }
    }
}
