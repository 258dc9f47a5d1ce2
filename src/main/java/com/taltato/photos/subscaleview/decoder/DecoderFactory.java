package com.taltato.photos.subscaleview.decoder;

/**
 * an interface implemented by classes that know how to create instances of other classes, for example {@link ImageDecoder} and {@link ImageRegionDecoder}.
 *
 * @param <T> Types returned by the factory's <code>make()</code> method.
 */
public interface DecoderFactory<T> {
    /**
     * Declares the reflective instantiation exceptions, so callers must handle failure to create a
     * decoder.
     */
    T make() throws IllegalAccessException, InstantiationException;
}
