package com.bravimex.utils.exif;

public final class R {
    private R() {} // prevent instantiation
}
