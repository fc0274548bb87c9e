/*
 * An IOException that ends a request with a reason or a redirect.
 */
package com.jalleria.realweb;

import java.io.IOException;

public class RealWebException extends IOException {
    public RealWebException(String message) {
        super(message);
    }
}
