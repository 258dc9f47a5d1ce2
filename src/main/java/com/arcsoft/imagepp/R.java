package com.arcsoft.imagepp;

public final class R {
    // non-instantiable
    private R() {
    }
}
