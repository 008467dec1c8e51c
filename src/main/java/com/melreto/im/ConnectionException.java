/*
 * Checked exception whose message reports socket, cipher or parsing failures.
 */
package com.melreto.im;

public class ConnectionException extends Exception {
    public ConnectionException(String msg) {
        super(msg);
    }
}
