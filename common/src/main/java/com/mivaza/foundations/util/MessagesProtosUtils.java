/*
 * Protobuf helpers for worker messages: an extension registry built from the given extensions, for
 * parsing messages that carry them, and a check of a response's type.
 */
package com.mivaza.foundations.util;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;

public class MessagesProtosUtils {

    public static ExtensionRegistry generateExtensionRegistry(GeneratedMessage.GeneratedExtension<?, ?>... extensions) {
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        for (GeneratedMessage.GeneratedExtension<?, ?> extension : extensions) {
            registry.add(extension);
        }
        return registry;
    }

    public static void verifyMessageType(MessagingResponse.Type expected, MessagingResponse.Type actual) {
        // Enum constants compare by identity; a mismatch throws IllegalArgumentException.
        if (expected != actual) {
            throw new IllegalArgumentException("Unexpected message type " + actual + ", expected " + expected);
        }
    }
}
