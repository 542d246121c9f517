/*
 * Fluent builder that collects the input and output streams and passes them to Signer's
 * package-private constructor. Each setter returns the builder for chaining, and build passes on
 * whatever was set, which is null for a stream never set.
 */
package com.mivaza.messaging.sps.protocol.utils.signer;

import java.io.InputStream;
import java.io.OutputStream;

public class SignerBuilder {

    private InputStream inputStream;
    private OutputStream outputStream;

    public static SignerBuilder getBuilder() {
        return new SignerBuilder();
    }

    public SignerBuilder setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public SignerBuilder setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    public Signer build() {
        return new Signer(inputStream, outputStream);
    }
}
