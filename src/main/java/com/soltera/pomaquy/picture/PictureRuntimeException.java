/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.soltera.pomaquy.picture;

public class PictureRuntimeException extends RuntimeException {

    public PictureRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
