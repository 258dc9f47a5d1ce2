package com.galvetec.rapideffect.sdk;

public final class R {

    // prevent instantiation
    private R() {
    }

}
