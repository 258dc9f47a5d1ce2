/*
 * Decides whether a package may be served. The app's own package passes at once. Any other package
 * passes only when one of its signing certificates has a SHA-256 digest, as hex, that is in the
 * set given at construction. The constructor normalizes each given fingerprint once, so each check
 * is a plain set lookup against the lowercase hex that toHex produces.
 */
package com.taltato.camera.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.taltato.common.utils.LogUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which calling packages SpecialTypeProvider answers: this app itself, and apps signed
 * with a certificate whose SHA-256 digest (hex) is among the given ones.
 */
public class TrustedPartners {

    private static final String TAG = "TrustedPartners";

    private final Context mContext;
    /**
     * Holds fingerprints as lowercase hex without colons or outer spaces, the same form toHex
     * produces, so contains() can compare them directly.
     */
    private final Set<String> mCertificates = new HashSet<>();

    public TrustedPartners(Context context, Set<String> certificates) {
        mContext = context;
        for (String certificate : certificates) {
            mCertificates.add(normalize(certificate));
        }
    }

    /**
     * Returns false for a null name, an unknown package, a package with no signatures or a missing
     * SHA-256 algorithm. Lookup failures are logged, not thrown.
     */
    public boolean isTrustedApplication(String packageName) {
        if (packageName == null) {
            return false;
        }
        if (packageName.equals(mContext.getPackageName())) {
            return true;
        }
        try {
            PackageInfo info = mContext.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return false;
            }
            // digest(byte[]) resets the instance after each call, so one instance serves every
            // signature in the loop.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : info.signatures) {
                // One matching signature is enough to trust the package.
                if (mCertificates.contains(toHex(digest.digest(signature.toByteArray())))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            LogUtil.w(TAG, "isTrustedApplication: " + packageName + " " + e);
        }
        return false;
    }

    private static String normalize(String certificate) {
        // For example "AB:CD:EF " becomes "abcdef".
        return certificate.replace(":", "").trim().toLowerCase(Locale.ROOT);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatting a byte with %02x adds 256 to negative values, so each byte gives exactly
            // two digits and a 32-byte SHA-256 digest gives 64 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
