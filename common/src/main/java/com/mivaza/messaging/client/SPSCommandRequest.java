/*
 * An immutable SPS command message built through its Builder. build() wraps the collected fields
 * in a SpsClientRequest, which supplies the message's id and destination. The creation time is
 * taken when the request is constructed, that is, at build().
 */
package com.mivaza.messaging.client;

import com.mivaza.foundations.messaging.LmsMessage;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.sps.protocol.commands.SpsProtocol;

/**
 * An SPS command to send to a unit through the messaging worker. Its id is the request IV.
 */
public class SPSCommandRequest implements LmsMessage {

    private final SpsClientRequest spsClientRequest;
    /**
     * Captured at construction, so each build() call gets its own time.
     */
    private final long creationTime = System.currentTimeMillis();

    private SPSCommandRequest(SpsClientRequest spsClientRequest) {
        this.spsClientRequest = spsClientRequest;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getId() {
        // The IV as a decimal string, so 42 gives "42".
        return Integer.toString(spsClientRequest.getIV());
    }

    @Override
    public String getDestination() {
        return spsClientRequest.getDestinationAddress();
    }

    /**
     * No TTL of its own, so the producer's default applies.
     */
    public long ttl() {
        return 0;
    }

    /**
     * Epoch milliseconds.
     */
    public long creationTime() {
        return creationTime;
    }

    public SpsClientRequest getSpsClientRequest() {
        return spsClientRequest;
    }

    @Override
    public String toString() {
        return "SPSCommandRequest{" + spsClientRequest + "}";
    }

    /**
     * Stays usable after build(); each build() takes the values set so far.
     */
    public static class Builder {
        private int requestId;
        private String destinationAddress;
        private RequestCommandArguments commandArgs;
        private CommandVersion version;
        private SpsProtocol.SpsCommandType command;

        public Builder setRequestId(int requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setDestinationAddress(String destinationAddress) {
            this.destinationAddress = destinationAddress;
            return this;
        }

        public Builder setCommandArgs(RequestCommandArguments commandArgs) {
            this.commandArgs = commandArgs;
            return this;
        }

        public Builder setVersion(CommandVersion version) {
            this.version = version;
            return this;
        }

        public Builder setCommand(SpsProtocol.SpsCommandType command) {
            this.command = command;
            return this;
        }

        public SPSCommandRequest build() {
            // Each call makes a new SpsClientRequest and SPSCommandRequest. Nothing is validated
            // here, so unset fields pass through as 0 or null.
            return new SPSCommandRequest(new SpsClientRequest(requestId, destinationAddress, command, commandArgs, version));
        }
    }
}
