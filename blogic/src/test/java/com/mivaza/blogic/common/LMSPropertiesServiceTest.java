/*
 * Drives LMSPropertiesService through the shared Spring context against the stored properties
 * table. It checks that writes also show up in the static LMSPropertiesNotifier lookup. One test
 * walks two properties through add, list, get, partial updates and delete, and the other checks
 * the exact status message of each rejected call. Names carry a nine-digit suffix from unique so
 * they do not meet rows left by earlier runs.
 */
package com.mivaza.blogic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.properties.LMSPropertyDto;
import com.mivaza.api.client.model.properties.PropertyForUpdate;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.common.properties.LMSPropertiesNotifier;
import com.mivaza.common.validation.LmsException;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

class LMSPropertiesServiceTest extends LmsContextTestBase {

    @Autowired
    private LMSPropertiesService service;

    @Test
    void addListGetUpdateDelete() {
        // Two properties, so that deleting one can be shown to leave the other untouched.
        String a = "test.a." + unique(9), b = "test.b." + unique(9);
        service.addProperty(LMSPropertyDto.builder().name(a).value("1").description("first").build());
        service.addProperty(LMSPropertyDto.builder().name(b).value("2").description("second").build());
        assertTrue(service.listProperties().getItems().stream().map(LMSPropertyDto::getName)
                .collect(Collectors.toList()).containsAll(List.of(a, b)));
        assertEquals("2", service.getProperty(b).getValue());
        // Adding through the service is enough for the notifier to return the value, with no read
        // through the service in between.
        assertEquals("1", LMSPropertiesNotifier.getProperty(a));

        // partial: only the description changes, the value stays
        LMSPropertyDto updated = service.updateProperty(a, update(null, "changed"));
        assertEquals("1", updated.getValue());
        assertEquals("changed", service.getProperty(a).getDescription());
        // This time only the value is given, and the description from the previous update must
        // remain, so a null field in PropertyForUpdate leaves the stored field as it is.
        service.updateProperty(a, update("3", null));
        assertEquals("3", service.getProperty(a).getValue());
        assertEquals("changed", service.getProperty(a).getDescription());
        assertEquals("3", LMSPropertiesNotifier.getProperty(a));

        service.deleteProperty(a);
        // After delete the notifier returns null for the name, and the service reports it as not
        // found.
        assertNull(LMSPropertiesNotifier.getProperty(a));
        assertFails("Property not found", () -> service.getProperty(a));
        assertEquals("2", service.getProperty(b).getValue());
    }

    @Test
    void mistakes() {
        String unknown = "test.none." + unique(9);
        // A property with a name and value but no description is refused, so description is
        // required on add.
        assertFails("Missing parameter",
                () -> service.addProperty(LMSPropertyDto.builder().name(unknown).value("1").build()));
        assertFails("Property not found", () -> service.getProperty(unknown));
        // Both fields null is refused as a missing parameter even for an unknown name, so this
        // check comes before the lookup; with a value given, the same name gives Property not
        // found.
        assertFails("Missing parameter", () -> service.updateProperty(unknown, update(null, null)));
        assertFails("Property not found", () -> service.updateProperty(unknown, update("1", null)));
        assertFails("Property not found", () -> service.deleteProperty(unknown));
    }

    private static PropertyForUpdate update(String value, String description) {
        PropertyForUpdate update = new PropertyForUpdate();
        update.setValue(value);
        update.setDescription(description);
        return update;
    }

    /**
     * Compares the whole message for equality, not just its start.
     */
    private static void assertFails(String status, Executable call) {
        assertEquals(status, assertThrows(LmsException.class, call).getMessage());
    }
}
