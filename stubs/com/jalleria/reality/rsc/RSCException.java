// Stand-in of the database client library's RSCException: an error that the server answers, or a broken connection.
package com.jalleria.reality.rsc;

import java.io.IOException;

public class RSCException extends IOException {
    public RSCException(String message) {
        super(message);
    }
}
