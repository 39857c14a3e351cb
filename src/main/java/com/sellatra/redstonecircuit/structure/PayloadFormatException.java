package com.sellatra.redstonecircuit.structure;

import java.io.IOException;

/**
 * A structure file (or byte array) that is not a payload of this mod, or is
 * one that breaks a {@link PayloadLimits} guard. The message says which.
 */
public class PayloadFormatException extends IOException {

    public PayloadFormatException(String message) {
        super(message);
    }

    public PayloadFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
