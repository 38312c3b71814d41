// Stand-in for HMS Core's ApiException (only the members this app calls).
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
