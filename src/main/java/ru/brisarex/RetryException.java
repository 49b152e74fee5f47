/*
 * Marks an I/O failure after which the operation may be retried.
 */
package ru.brisarex;

import java.io.IOException;

public class RetryException  extends IOException {
    public RetryException(String detailMessage) {
        super(detailMessage);
    }
}
