/*
 * Manages units, the records that tie a serial number and phone number to a tenant, and the
 * hardware components linked to them, returning them as UnitDto objects. Each public method checks
 * its input with LmsPreconditions or LmsValidation, loads or saves entities through the three
 * repositories, and throws LmsException with a localized reason and status when a check fails.
 * bundleUnit creates a unit through createUnitInternal and toDao, then links an IDU logic, an IDU
 * gateway and a battery to it. composeSps later adds a panel to a unit that is already bundled.
 * The session tenant is stamped on new units, and every component must share that unit's tenant.
 * Results pass through createBuilder, which includes components for single units but not for
 * lists.
 */
package com.mivaza.blogic.device;

import com.google.common.base.Optional;
import com.mivaza.api.client.model.device.ComponentDto;
import com.mivaza.api.client.model.device.SpsForCompose;
import com.mivaza.api.client.model.device.UnitDto;
import com.mivaza.api.client.model.device.UnitDtoList;
import com.mivaza.api.client.model.device.UnitForBundle;
import com.mivaza.api.client.model.device.UnitForCreate;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.blogic.utils.UnitUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.common.Entity;
import com.mivaza.dal.dao.model.device.Component;
import com.mivaza.dal.dao.model.device.ComponentType;
import com.mivaza.dal.dao.model.device.ComponentsRepository;
import com.mivaza.dal.dao.model.device.SpsState;
import com.mivaza.dal.dao.model.device.SpsStateImpl;
import com.mivaza.dal.dao.model.device.SpsStateRepository;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitImpl;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.lms.common.validation.LmsValidation;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Singleton
@Service("lms-blogic-units-service")
@Transactional
public class UnitsService extends ApplicationService {

    private static final Logger logger = LoggerFactory.getLogger(UnitsService.class);

    /**
     * Stores units and finds them by numeric id, by serial number and by phone number.
     */
    @Autowired
    private UnitsRepository unitsRepository;

    /**
     * Used only by toDao, to persist the initial SpsState that each new unit points to.
     */
    @Autowired
    private SpsStateRepository spsStateRepository;

    /**
     * Finds components by serial number and persists their unit link in bundleUnit and composeSps.
     */
    @Autowired
    private ComponentsRepository componentsRepository;

    @Context
    private HttpContext httpContext;

    /**
     * With a phone number, the result holds only the unit found for that number; with null, it
     * holds every unit from getAll. In both cases the DTOs leave out components, because the
     * iterator overload of toDto passes false.
     */
    public UnitDtoList listUnits(String phoneNumber) {
        logger.debug("Listing units...");
        // fromNullable turns only null into absent, so an empty string counts as present and still
        // goes to validatePhone.
        Optional<String> phoneNumberValue = Optional.fromNullable(phoneNumber);
        Collection<Unit> units;
        if (phoneNumberValue.isPresent()) {
            LmsValidation.validatePhone(phoneNumber);
            Unit unit = unitsRepository.getUnitByPhoneNumber(phoneNumber);
            units = new ArrayList<Unit>();
            units.add(unit);
        } else {
            units = unitsRepository.getAll();
        }
        return toDto(units.iterator());
    }

    /**
     * Checks the serial with validateShortNumber and the phone with validatePhone, builds the
     * entity in toDao (which already saves an SpsState), stamps the session tenant and saves it.
     * The tenant must be set before the save, because callers then compare component tenants
     * against unit.getTenantName().
     */
    private Unit createUnitInternal(UnitForCreate unitForCreate) {
        logger.debug("Creating new entity with UnitForCreate:{}...", unitForCreate);
        LmsPreconditions.checkNotNull(unitForCreate, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "entity");
        LmsValidation.validateShortNumber(unitForCreate.getSerialNumber());
        LmsValidation.validatePhone(unitForCreate.getPhoneNumber());
        Unit unit = toDao(unitForCreate);
        unit.setTenantName(getSessionInfo().getTenantName());
        unit = unitsRepository.save(unit);
        logger.debug("Returning new created entity:{}...", unit);
        return unit;
    }

    /**
     * Single-unit lookups go through toDto(Unit), which includes the unit's components.
     */
    public UnitDto getUnit(String id) {
        return toDto(getUnitInternal(id));
    }

    /**
     * Fails in three ways: a null id gives MISSING_PARAMETER, an id that does not parse as a long
     * (for example "abc") gives INVALID_PARAMETER, and a parsed id with no stored unit gives
     * OBJECT_NOT_FOUND naming the localized unit type.
     */
    public Unit getUnitInternal(String id) {
        logger.debug("Getting entity with ID:{}...", id);
        LmsPreconditions.checkNotNull(id, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "entity id");
        Long longId = LmsPreconditions.checkStringAsLongId(id, new LMSStatusDef(LMSStatus.INVALID_PARAMETER, new Object[]{"entity id", id}), "entity id");
        Unit unit = unitsRepository.get(longId);
        if (unit == null) {
            // The localized type name is formatted with no arguments and used in both the reason
            // message and the status.
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_UNIT, new Object[0]);
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, new Object[]{localizedType, "id", longId}),
                    new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, new Object[]{localizedType}));
        }
        logger.debug("Returning a entity with ID:{}", id);
        return unit;
    }

    /**
     * The id is parsed here for deleteById, and getUnitInternal repeats those checks and throws
     * not-found before anything is deleted. Deletion is refused while UnitUtils.isBundled reports
     * the unit as bundled.
     */
    public void deleteUnit(String id) {
        logger.debug("Deleting entity with ID:{}", id);
        LmsPreconditions.checkNotNull(id, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "entity id");
        Long longId = LmsPreconditions.checkStringAsLongId(id, new LMSStatusDef(LMSStatus.INVALID_PARAMETER, new Object[]{"entity id", id}), "entity id");
        Unit unit = getUnitInternal(id);
        if (UnitUtils.isBundled(unit)) {
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_DELETE_BUNDLED),
                    new LMSStatusDef(LMSStatus.DELETE_BUNDLED_UNIT, new Object[]{id}));
        }
        unitsRepository.deleteById(longId);
        logger.debug("Unit with ID:{} has been deleted", id);
    }

    /**
     * Checks run in this order: the unit exists, belongs to the session tenant, has no panel yet
     * and is bundled. Then the panel exists, has Panel type, shares the unit's tenant, is not
     * linked to any unit, and the owner phone differs from the unit's phone. Only after all of
     * these pass is anything changed.
     */
    public UnitDto composeSps(SpsForCompose spsForCompose) {
        logger.debug("Composing a new AUDIT_CATEGORY_SPS with SpsForCompose: {}", spsForCompose);
        LmsPreconditions.checkNotNull(spsForCompose, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "AUDIT_CATEGORY_SPS composition info");
        LmsPreconditions.checkNotNull(spsForCompose.getUnitSerialNumber(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "Unit serial number");
        LmsPreconditions.checkNotNull(spsForCompose.getPanelSerialNumber(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "Panel serial number");
        LmsPreconditions.checkNotNull(spsForCompose.getCrmAssetId(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "Crm Asset id");
        // Only the owner phone is format-checked here; the serial numbers and asset id are only
        // null-checked.
        LmsValidation.validatePhone(spsForCompose.getOwnerPhone());

        logger.debug("Validating existence of entity with serialNumber: {}", spsForCompose.getUnitSerialNumber());
        Unit unit = unitsRepository.getEntityBySerialNumber(spsForCompose.getUnitSerialNumber());
        checkNotNull(unit, LocalizedMessageKey.TYPE_UNIT, spsForCompose.getUnitSerialNumber());
        // The unit's tenant is compared with the caller's session tenant. The panel is checked
        // later against the unit's tenant instead.
        if (!unit.getTenantName().equals(getSessionInfo().getTenantName())) {
            throw new LmsException(LMSStatus.NOT_SAME_TENANT, new LocalizedMessageDef(LocalizedMessageKey.NOT_SAME_TENANT));
        }
        // Finding any Panel component on the unit means a panel was already composed, so a second
        // one is rejected.
        Component panel = UnitUtils.getComponent(unit, ComponentType.Panel);
        if (panel != null) {
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_ALREADY_COMPOSED, new Object[]{unit.getSerialNumber(), panel.getSerialNumber()}),
                    new LMSStatusDef(LMSStatus.ALREADY_COMPOSED));
        }
        if (!UnitUtils.isBundled(unit)) {
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_UNIT_NOT_BUNDLED, new Object[]{unit.getSerialNumber()}),
                    new LMSStatusDef(LMSStatus.UNIT_NOT_BUNDLED, new Object[]{unit.getSerialNumber()}));
        }
        String panelSN = spsForCompose.getPanelSerialNumber();

        logger.debug("Validating existence of Panel entity with serialNumber: {}", panelSN);
        // The variable is reused: the earlier lookup on the unit was null, and it now holds the
        // component found by the requested serial.
        panel = componentsRepository.getEntityBySerialNumber(panelSN);
        checkNotNullAndType(panel, LocalizedMessageKey.TYPE_PANEL, panelSN, ComponentType.Panel);
        checkSameTenant(panel, unit);
        String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_PANEL, new Object[0]);
        LmsPreconditions.checkArgument(panel.getUnit() == null, new LMSStatusDef(LMSStatus.ALREADY_BUNDLED, new Object[]{localizedType}),
                new LocalizedMessageDef(LocalizedMessageKey.ALREADY_BUNDLED, new Object[]{localizedType, spsForCompose.getPanelSerialNumber(), unit.getSerialNumber()}));
        // Rejects the request with SAME_VALUE when the unit's phone number equals the requested
        // owner phone.
        checkNotEquals(unit.getPhoneNumber(), spsForCompose.getOwnerPhone(), LocalizedMessageKey.FIELD_UNIT_PHONE, LocalizedMessageKey.FIELD_OWNER_PHONE);
        logger.debug("Set panel with entity: {}", unit);
        // Both sides of the link are set: the panel points to the unit and the unit's component
        // set gains the panel. The panel is updated before the unit, and the DTO is built from the
        // instance the unit update returns.
        panel.setUnit(unit);
        Set<Component> components = unit.getComponents();
        components.add(panel);
        unit.setComponents(components);
        unit.setOwnerPhone(spsForCompose.getOwnerPhone());
        unit.setCrmAssetId(spsForCompose.getCrmAssetId());
        componentsRepository.update(panel);
        unit = unitsRepository.update(unit);


        return toDto(unit);
    }

    /**
     * Unlike the component serials, the unit serial and phone are not null-checked here;
     * createUnitInternal validates them instead.
     */
    public UnitDto bundleUnit(UnitForBundle unitForBundle) {
        logger.debug("Composing a new Unit with SpsForCompose: {}", unitForBundle);
        LmsPreconditions.checkNotNull(unitForBundle, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "entity bundle info");

        LmsPreconditions.checkNotNull(unitForBundle.getIduSerialNumber(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "IDU Logic's serial number");
        LmsPreconditions.checkNotNull(unitForBundle.getIdugwSerialNumber(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "IDU GW's serial number");
        LmsPreconditions.checkNotNull(unitForBundle.getBatterySerialNumber(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "Battery's serial number");


        // The unit is created and saved before any component is checked, because checkSameTenant
        // needs its tenant. A failing component check therefore throws after that save, inside the
        // same transaction.
        Unit unit = createUnitInternal(new UnitForCreate(unitForBundle.getUnitSerialNumber(), unitForBundle.getPhoneNumber()));

        String iduSN = unitForBundle.getIduSerialNumber();
        logger.debug("Validating existence of IDU Logic entity with serialNumber: {}", iduSN);
        Component iduLogic = componentsRepository.getEntityBySerialNumber(iduSN);
        checkNotNullAndType(iduLogic, LocalizedMessageKey.TYPE_IDU_LOGIC, iduSN, ComponentType.IDU);
        checkSameTenant(iduLogic, unit);

        String idugwSN = unitForBundle.getIdugwSerialNumber();
        logger.debug("Validating existence of IDU Logic entity with serialNumber: {}", idugwSN);
        Component iduGw = componentsRepository.getEntityBySerialNumber(idugwSN);
        checkNotNullAndType(iduGw, LocalizedMessageKey.TYPE_IDU_GW, idugwSN, ComponentType.IDUGW);
        checkSameTenant(iduGw, unit);

        String batterySN = unitForBundle.getBatterySerialNumber();
        logger.debug("Validating existence of Battery entity with serialNumber: {}", batterySN);
        Component battery = componentsRepository.getEntityBySerialNumber(batterySN);
        checkNotNullAndType(battery, LocalizedMessageKey.TYPE_BATTERY, batterySN, ComponentType.Battery);
        checkSameTenant(battery, unit);

        logger.debug("Validating proper status of set components");
        // Each component must not belong to any unit yet; the reason message includes the unit it
        // is already linked to.
        String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_IDU_LOGIC, new Object[0]);
        LmsPreconditions.checkArgument(iduLogic.getUnit() == null, new LMSStatusDef(LMSStatus.ALREADY_BUNDLED, new Object[]{localizedType}),
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_ALREADY_BUNDLED, new Object[]{localizedType, unitForBundle.getIduSerialNumber(), iduLogic.getUnit()}));
        localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_IDU_GW, new Object[0]);
        LmsPreconditions.checkArgument(iduGw.getUnit() == null, new LMSStatusDef(LMSStatus.ALREADY_BUNDLED, new Object[]{localizedType}),
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_ALREADY_BUNDLED, new Object[]{localizedType, unitForBundle.getIdugwSerialNumber(), iduGw.getUnit()}));
        localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_BATTERY, new Object[0]);
        LmsPreconditions.checkArgument(battery.getUnit() == null, new LMSStatusDef(LMSStatus.ALREADY_BUNDLED, new Object[]{localizedType}),
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_ALREADY_BUNDLED, new Object[]{localizedType, unitForBundle.getBatterySerialNumber(), battery.getUnit()}));

        logger.debug("Set components with entity: {}", unit);
        // A fresh set is built because the unit was just created. Each component stores its link
        // through update, and the instance that update returns is the one added to the set.
        Set<Component> components = new HashSet<Component>();
        iduLogic.setUnit(unit);
        iduLogic = componentsRepository.update(iduLogic);
        components.add(iduLogic);
        iduGw.setUnit(unit);
        iduGw = componentsRepository.update(iduGw);
        components.add(iduGw);
        battery.setUnit(unit);
        battery = componentsRepository.update(battery);
        components.add(battery);
        logger.debug("Updating entity with components: {}", components);
        unit.setComponents(components);
        // The unit is saved a second time so that it is persisted with its component set.
        unit = unitsRepository.save(unit);
        return toDto(unit);
    }

    /**
     * Throws OBJECT_NOT_FOUND when the entity is null. For example, with TYPE_PANEL and a serial,
     * the reason names the localized panel type, the field "serial number" and that serial.
     */
    private void checkNotNull(Entity entity, LocalizedMessageKey localizedMessageKey, String serial) {
        String localizedType = MessageFormatter.formatMessage(localizedMessageKey, new Object[0]);
        LmsPreconditions.checkNotNull(entity, new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, new Object[]{localizedType}),
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, new Object[]{localizedType, "serial number", serial}));
    }

    /**
     * Formats both field names, then lets LmsPreconditions.checkNotEquals reject equal values with
     * SAME_VALUE and a reason naming both localized fields.
     */
    private void checkNotEquals(String arg1, String arg2, LocalizedMessageKey localizedMessageKey1, LocalizedMessageKey localizedMessageKey2) {
        String localizedField1 = MessageFormatter.formatMessage(localizedMessageKey1, new Object[0]);
        String localizedField2 = MessageFormatter.formatMessage(localizedMessageKey2, new Object[0]);
        LmsPreconditions.checkNotEquals(arg1, arg2, new LMSStatusDef(LMSStatus.SAME_VALUE),
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_SAME_VALUE, new Object[]{localizedField1, localizedField2}));
    }

    /**
     * The null check comes first so that getType is never called on a missing component. The type
     * is compared as a string with expectedType.toString(), and UNEXPECTED_COMPONENT_TYPE is
     * thrown on a mismatch.
     */
    private void checkNotNullAndType(Component component, LocalizedMessageKey localizedMessageKey, String serial, ComponentType expectedType) {
        checkNotNull(component, localizedMessageKey, serial);
        if (!component.getType().equals(expectedType.toString())) {
            throw new LmsException(LMSStatus.UNEXPECTED_COMPONENT_TYPE,
                    new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_UNEXPECTED_TYPE, new Object[]{expectedType, component.getType().toString()}));
        }
    }

    /**
     * Compares the component's tenant with the unit's tenant by calling equals on the component's
     * value.
     */
    private void checkSameTenant(Component component, Unit unit) {
        if (!component.getTenantName().equals(unit.getTenantName())) {
            throw new LmsException(LMSStatus.NOT_SAME_TENANT, new LocalizedMessageDef(LocalizedMessageKey.NOT_SAME_TENANT));
        }
    }

    /**
     * Copies the unit's scalar fields into the builder, sending the encryption mode as
     * operationalMode through toString. Each ComponentDto carries its own id and its unit's id as
     * decimal strings.
     */
    protected UnitDto.Builder<?> createBuilder(Unit unit, boolean includeComponents) {
        UnitDto.Builder<?> builder = UnitDto.builder().id(safeId(unit)).creationDate(unit.getCreationDate()).updateDate(unit.getUpdateDate())

                .serialNumber(unit.getSerialNumber()).ownerPhone(unit.getOwnerPhone()).assetId(unit.getCrmAssetId()).phoneNumber(unit.getPhoneNumber())
                .tenantName(unit.getTenantName()).operationalMode(unit.getEncryptionMode().toString())
                .activationStart(unit.getActivationStart() != null ? (unit.getActivationStart()) : null)
                .activationEnd(unit.getActivationEnd() != null ? (unit.getActivationEnd()) : null);
        // CollectionUtils.isEmpty treats null and empty alike, so a unit without components gets
        // no component set on its DTO even when one is requested.
        if (includeComponents && !CollectionUtils.isEmpty(unit.getComponents())) {
            Set<Component> components = unit.getComponents();
            Set<ComponentDto> componentDtos = new HashSet<ComponentDto>();
            for (Component comp : components) {
                componentDtos.add(ComponentDto.builder().id(Long.toString(comp.getId())).serialNumber(comp.getSerialNumber()).type(comp.getType())
                        .unitId(Long.toString(comp.getUnit().getId())).tenantName(comp.getTenantName()).creationDate(comp.getCreationDate())
                        .updateDate(comp.getUpdateDate()).build());
            }
            builder.setComponents(componentDtos);
        }
        return builder;
    }

    /**
     * Returns null for a null unit; otherwise it returns the decimal string of getId.
     */
    private String safeId(final Unit unit) {
        return unit != null ? String.valueOf(unit.getId()) : null;
    }

    /**
     * Defaults to including components; only the list path in toDto(Iterator) passes false.
     */
    private UnitDto toDto(final Unit unit) {
        return toDto(unit, true);
    }

    private UnitDto toDto(final Unit unit, boolean includeComponents) {
        return createBuilder(unit, includeComponents).build();
    }


    /**
     * Saves a new SpsState with the unit's serial first, then returns an unsaved Unit that points
     * to the state's stored id. Both records share one Date, so their creation and update times
     * are equal.
     */
    private Unit toDao(final UnitForCreate unitForCreate) {
        SpsState spsState = new SpsStateImpl();
        spsState.setSerialNumber(unitForCreate.getSerialNumber());
        Date now = new Date();
        spsState.setCreationDate(now);
        spsState.setUpdateDate(now);
        SpsState initialState = spsStateRepository.save(spsState);
        Unit unit = new UnitImpl();
        unit.setSerialNumber(unitForCreate.getSerialNumber());
        unit.setCreationDate(now);
        unit.setUpdateDate(now);
        unit.setPhoneNumber(unitForCreate.getPhoneNumber());
        unit.setSpsStateId(initialState.getId());
        return unit;
    }

    /**
     * Keeps the iterator's order and maps each unit without its components.
     */
    private UnitDtoList toDto(Iterator<Unit> units) {
        List<UnitDto> unitsDtos = new ArrayList<UnitDto>();
        while (units.hasNext()) {
            unitsDtos.add(toDto(units.next(), false));
        }
        return new UnitDtoList(unitsDtos);
    }
}
