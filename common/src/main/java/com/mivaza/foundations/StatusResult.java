package com.mivaza.foundations;

/**
 * Outcome of a system status check.
 */
public enum StatusResult {
    OK,
    ERROR
}
