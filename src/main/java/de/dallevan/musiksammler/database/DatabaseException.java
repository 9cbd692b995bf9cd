/*
 * Checked exception that carries only a message and no other state.
 */
package de.dallevan.musiksammler.database;

public final class DatabaseException extends Exception {

    public DatabaseException(String msg) {
        super(msg);
    }
}
