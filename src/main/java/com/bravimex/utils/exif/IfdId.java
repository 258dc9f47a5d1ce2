package com.bravimex.utils.exif;

public interface IfdId {
    int TYPE_IFD_0 = 0;

    int TYPE_IFD_1 = 1;

    /*retrive IFD from exif_gps_ifd_pointer*/
    int TYPE_IFD_GPS = 4;

    /*retrive IFD from exif_interoperability_ifd_pointer*/
    int TYPE_IFD_INTEROPERABILITY = 3;

    /*retrive IFD from exif_pointer*/
    int TYPE_IFD_EXIF = 2;

    /**
     * Count of IFD types; the ids above run 0 to 4 with no gaps.
     */
    int TYPE_IFD_COUNT = 5;
}
