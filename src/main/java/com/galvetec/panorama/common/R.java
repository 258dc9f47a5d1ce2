package com.galvetec.panorama.common;

public final class R {

	// prevent instantiation
	private R() {
	}

}
