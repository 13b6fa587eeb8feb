/*
 * Checked exception whose message holds the reason a backup was not found.
 */
package com.mivetor.anchor.connection.APIs.exceptions;

/**
 * Backup not found
 */
public class BackupNotFoundException extends Exception {

    public BackupNotFoundException(String reason) {
        super(reason);
    }
}
