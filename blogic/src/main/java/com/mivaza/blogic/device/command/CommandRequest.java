package com.mivaza.blogic.device.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;

/**
 * Command request bean.
 * Is used by the server (biz-logic) to supply command details in relation to a specific SPS
 */
public class CommandRequest {
    private String spsId; // SPS to which the command is intended for
    private SpsCommandType type; // Type of command
    private RequestCommandArguments cmdArgs; // Command arguments. Supplied by the biz-logic after parsing original command
    private boolean isEncrypted; // Is command should be encrypted before transmitted to SPS

    /**
     * Constructs a command request
     * @param spsId Chip ID of SPS
     * @param type Command type
     * @param isEncrypted Should command encrypted?
     * @param cmdArgs Command arguments (e.g activation end time)
     */
    public CommandRequest(String spsId, SpsCommandType type, boolean isEncrypted, RequestCommandArguments cmdArgs) {
        // No argument is checked here or in the setters; null values are stored as given and only
        // surface when read or compared.
        this.spsId = spsId;
        this.type = type;
        this.isEncrypted = isEncrypted;
        this.cmdArgs = cmdArgs;
    }

    /**
     * Returns the chip ID of the SPS
     * @return Unique chip ID of SPS
     */
    public String getSpsId() {
        return spsId;
    }

    /**
     * Sets the chip ID of the SPS
     * @param spsId Unique chip ID of SPS
     */
    public void setSpsId(String spsId) {
        this.spsId = spsId;
    }

    /**
     * Returns the SPS command type
     * @return SPS command type
     */
    public SpsCommandType getType() {
        return type;
    }

    /**
     * Sets the SPS command type
     * @param type SPS command type
     */
    public void setType(SpsCommandType type) {
        this.type = type;
    }

    /**
     * Returns indication whether command should be encrypted before transmitted to SPS
     * @return True if command should be encrypted. False otherwise
     */
    public boolean isEncrypted() {
        return isEncrypted;
    }

    /**
     * Sets indication whether command should be encrypted
     * @param encrypted True if command should be encrypted. False otherwise
     */
    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    /**
     * Returns the command arguments (i.e the command payload)
     * @return Command arguments (i.e the command payload)
     */
    public RequestCommandArguments getCmdArgs() {
        return cmdArgs;
    }

    /**
     * Sets the command arguments (i.e the command payload)
     * @param cmdArgs Command arguments (i.e the command payload)
     */
    public void setCmdArgs(RequestCommandArguments cmdArgs) {
        this.cmdArgs = cmdArgs;
    }

    /**
     * Checks equality between two SPS command requests
     * @param o Other command request
     * @return True if both command requests represent identical command. False otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain CommandRequest, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        CommandRequest that = (CommandRequest) o;
        // Equality uses only the SPS ID, the command type and the encryption flag. The arguments
        // are ignored, so two requests for the same SPS and type with different payloads compare
        // equal. Objects.equal accepts a null SPS ID, and the type is compared by reference with
        // ==.
        return isEncrypted() == that.isEncrypted() &&
                Objects.equal(getSpsId(), that.getSpsId()) &&
                getType() == that.getType();
    }

    /**
     * Calculates the hash code representing this SPS command request
     * @return Hash code representing the content of this SPS command request
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal requests get equal hash
        // codes. A field added to one method must be added to the other.
        return Objects.hashCode(getSpsId(), getType(), isEncrypted());
    }

    /***
     * Returns a String representation of this SPS command request
     * @return String representation of this SPS command request
     */
    @Override
    public String toString() {
        // The command arguments are left out here as well, so two requests that print the same may
        // still carry different payloads.
        return MoreObjects.toStringHelper(this)
                .add("spsId", spsId)
                .add("type", type)
                .add("isEncrypted", isEncrypted)
                .toString();
    }
}
