// Stand-in for the RootShell library's RootDeniedException (not served): thrown when root access is refused.
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException(String error) {
        super(error);
    }
}
