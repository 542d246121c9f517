package com.mivaza.blogic.utils;

import com.mivaza.dal.dao.model.device.Component;
import com.mivaza.dal.dao.model.device.ComponentType;
import com.mivaza.dal.dao.model.device.Unit;

import java.util.Set;

/**
 * Unit utils
 */
public class UnitUtils {

	/**
	 * A unit is bundled if it has battery, idu, idugw in its components
	 * 
	 * @param unit
	 */
	public static boolean isBundled(Unit unit) {
		// A null unit is not bundled. All three component types must be present.
		if (unit != null && 
			hasComponent(unit, ComponentType.Battery) &&
			hasComponent(unit, ComponentType.IDU) &&
			hasComponent(unit, ComponentType.IDUGW)) {
				return true;
		}

		return false;
	}

	/**
	 * Checks if a device has a component of a certain type
	 *
	 * @param unit
	 * @param type
	 */
	public static boolean hasComponent(Unit unit, ComponentType type) {
		return getComponent(unit, type) != null;
	}

	/**
	 * Returns the first component of the given type, or null if there is none
	 *
	 * @param unit
	 * @param type
	 */
	public static Component getComponent(Unit unit, ComponentType type) {
		if (unit != null) {
			Set<Component> components = unit.getComponents();
			if (components != null) {
				for (Component comp : components) {
					// Component type is stored as a string and compared with the enum's
					// toString(). type must not be null when the unit has components, and a
					// component with a null type would throw.
					if (comp.getType().equals(type.toString())) {
						return comp;
					}
				}
			}
		}
		
		return null;
	}

}
