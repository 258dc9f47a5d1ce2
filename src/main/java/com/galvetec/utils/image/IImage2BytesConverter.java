/*
 * Contract for turning an Image into a single packed byte array.
 */
package com.galvetec.utils.image;

import android.media.Image;

public interface IImage2BytesConverter {
    byte[] image2bytes(Image image);
}
