package com.mivaza.dal.dao.model.device;

/**
 * Encryption mode of a unit, derived from its operation mode: only debug mode (0) runs unencrypted,
 * every other operation mode is a field mode.
 */
public enum EncryptionMode {
    DEBUG(false),
    FIELD(true);

    private final boolean encrypted;

    EncryptionMode(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public static EncryptionMode resolveFromByte(byte operationMode) {
        return operationMode == 0 ? DEBUG : FIELD;
    }
}
