/*
 * Holds a mutable, package-visible int count that starts at zero.
 */
package com.mivetor.anchor.security;

public class RetryCounter {
    int count = 0;
}
