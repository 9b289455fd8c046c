/*
 * Has no members, and its private constructor stops any instance from being created.
 */
package com.lorletix.ovrmonitormetricsservice;

public final class BackportHelper {

    private BackportHelper() {
    }
}
