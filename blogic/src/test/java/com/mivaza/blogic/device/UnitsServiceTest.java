/*
 * Exercises UnitsService with ComponentsService over the shared context. A unit is bundled from an
 * IDU, an IDUGW and a Battery, then listed, fetched, composed into an SPS with a panel, owner
 * phone and asset id, and finally deleted. The second test checks the start of each rejection,
 * including a tenant mismatch shown by switching the thread's session between tenants. Components
 * are always created first and passed by their stored serial numbers.
 */
package com.mivaza.blogic.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.device.ComponentDto;
import com.mivaza.api.client.model.device.ComponentForCreate;
import com.mivaza.api.client.model.device.SpsForCompose;
import com.mivaza.api.client.model.device.UnitDto;
import com.mivaza.api.client.model.device.UnitForBundle;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitImpl;
import com.mivaza.dal.dao.model.device.UnitsRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

class UnitsServiceTest extends LmsContextTestBase {

    @Autowired
    private UnitsService units;
    @Autowired
    private ComponentsService components;
    @Autowired
    private UnitsRepository unitsRepository;

    @Test
    void bundleListGetComposeDelete() {
        associateSession("1001", "tenant-a", "LMS_ADMIN");
        String s = unique(9);
        // Arguments run serial, phone, IDU, IDUGW and Battery, and each component helper call
        // creates the component before the bundle.
        UnitDto unit = units.bundleUnit(bundle(s, "+9" + s, component("IDU-", s, "IDU"), component("GW-", s, "IDUGW"),
                component("BAT-", s, "Battery")));
        assertEquals("tenant-a", unit.getTenantName());
        assertEquals(3, unit.getComponents().size());
        // Bundling sets every component's unit id to the new unit.
        assertTrue(unit.getComponents().stream().allMatch(c -> unit.getId().equals(c.getUnitId())));
        UnitDto other = bundle(unique(9));
        assertTrue(units.listUnits(null).getItems().stream().map(UnitDto::getId).anyMatch(other.getId()::equals));
        // The phone filter is checked on its first match only; the unique suffix keeps other
        // units' phones from matching.
        assertEquals(s, units.listUnits("+9" + s).getItems().get(0).getSerialNumber());
        assertEquals("+9" + s, units.getUnit(unit.getId()).getPhoneNumber());

        // Composing finds the unit by serial and adds the panel to it, so the unit ends with four
        // components.
        UnitDto sps = units.composeSps(compose(s, component("PAN-", s, "Panel"), "+8" + s));
        assertEquals("+8" + s, sps.getOwnerPhone());
        assertEquals("crm-" + s, sps.getAssetId());
        assertEquals(4, units.getUnit(unit.getId()).getComponents().size());

        // A unit with components cannot be deleted, while the bare unit saved through the
        // repository has none and can be.
        assertFails("Unit " + unit.getId() + " is bundled", () -> units.deleteUnit(unit.getId()));
        Unit bare = unbundled(unique(9));
        units.deleteUnit(bare.getId().toString());
        assertFails("Unit not found", () -> units.getUnit(bare.getId().toString()));
    }

    @Test
    void mistakes() {
        associateSession("1001", "tenant-a", "LMS_ADMIN");
        String s = unique(9);
        // The same malformed phone is refused both as a list filter and in a bundle request.
        assertFails("Invalid parameter phone", () -> units.listUnits("12ab"));
        // A non-numeric id is an invalid parameter here, whereas SpsStateService lets
        // NumberFormatException through.
        assertFails("Invalid parameter entity id", () -> units.getUnit("x"));
        String idu = component("IDU-", s, "IDU"), gw = component("GW-", s, "IDUGW"), bat = component("BAT-", s, "Battery");
        assertFails("Invalid parameter phone", () -> units.bundleUnit(bundle(s, "12ab", idu, gw, bat)));
        // The three components in the wrong slots are refused by type, and nothing is bundled, so
        // the same components bundle correctly next.
        assertFails("Unexpected component type", () -> units.bundleUnit(bundle(s, "+9" + s, bat, gw, idu)));
        units.bundleUnit(bundle(s, "+9" + s, idu, gw, bat));
        String again = unique(9);
        // Components already in a unit cannot go into a new one; the check reports the IDU first.
        assertFails("IDU logic already bundled", () -> units.bundleUnit(bundle(again, "+9" + again, idu, gw, bat)));

        String panel = component("PAN-", s, "Panel");
        // An owner phone equal to the unit's own phone is refused.
        assertFails("Same value given twice", () -> units.composeSps(compose(s, panel, "+9" + s)));
        // The unbundled unit is saved when the expected message is built, before the call runs, so
        // compose finds it by serial and refuses it as not bundled.
        assertFails("Unit " + unbundled(again).getSerialNumber() + " not bundled",
                () -> units.composeSps(compose(again, panel, "+8" + s)));
        // A tenant-b session may not compose a tenant-a unit; after switching back, the same
        // request succeeds.
        associateSession("1003", "tenant-b", "LMS_ENGINEER");
        assertFails("Not the same tenant", () -> units.composeSps(compose(s, panel, "+8" + s)));
        associateSession("1001", "tenant-a", "LMS_ADMIN");
        units.composeSps(compose(s, panel, "+8" + s));
        // Once composed, the unit refuses a second panel.
        assertFails("SPS already composed", () -> units.composeSps(compose(s, component("PAN2-", s, "Panel"), "+8" + s)));
    }

    private UnitDto bundle(String serial) {
        return units.bundleUnit(bundle(serial, "+9" + serial, component("IDU-", serial, "IDU"),
                component("GW-", serial, "IDUGW"), component("BAT-", serial, "Battery")));
    }

    /** A unit with no components: the services make units only by bundling. */
    private Unit unbundled(String serial) {
        Unit unit = new UnitImpl();
        unit.setSerialNumber(serial);
        unit.setPhoneNumber("+7" + serial);
        unit.setTenantName("tenant-a");
        return unitsRepository.save(unit);
    }

    private static UnitForBundle bundle(String serial, String phone, String idu, String gw, String battery) {
        UnitForBundle bundle = new UnitForBundle();
        bundle.setUnitSerialNumber(serial);
        bundle.setPhoneNumber(phone);
        bundle.setIduSerialNumber(idu);
        bundle.setIdugwSerialNumber(gw);
        bundle.setBatterySerialNumber(battery);
        return bundle;
    }

    private static SpsForCompose compose(String unitSerial, String panel, String ownerPhone) {
        SpsForCompose compose = new SpsForCompose();
        compose.setUnitSerialNumber(unitSerial);
        compose.setPanelSerialNumber(panel);
        compose.setCrmAssetId("crm-" + unitSerial);
        compose.setOwnerPhone(ownerPhone);
        return compose;
    }

    /**
     * Returns the serial as stored rather than the one sent, so bundle and compose requests use
     * the exact stored value.
     */
    private String component(String prefix, String serial, String type) {
        ComponentForCreate component = new ComponentForCreate();
        component.setSerialNumber(prefix + serial);
        component.setType(type);
        ComponentDto created = components.createComponent(component);
        return created.getSerialNumber();
    }

    /**
     * Matches on the start of the message, because several messages go on with an id or serial.
     */
    private static void assertFails(String status, Executable call) {
        String message = assertThrows(LmsException.class, call).getMessage();
        assertTrue(message.startsWith(status), message);
    }
}
