package com.mivaza.dal.dao.model.device;

/**
 * Component types; a component stores its type as the constant name.
 */
public enum ComponentType {
    Battery,
    IDU,
    IDUGW,
    Panel
}
