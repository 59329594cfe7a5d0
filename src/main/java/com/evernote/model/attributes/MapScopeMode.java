/*
 * Maps the two Thrift field ids and names of a struct to enum constants and back, as TFieldIdEnum
 * requires. Ids resolve through a switch and names through a map filled at class load, with a
 * throwing wrapper around the id lookup.
 */
package com.evernote.model.attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

public enum MapScopeMode implements TFieldIdEnum {
  KEYS_ONLY((short) 1, "keysOnly"),
  FULL_MAP((short) 2, "fullMap");

  private static final Map byName = new HashMap();

  static {
    for (MapScopeMode field : EnumSet.allOf(MapScopeMode.class)) {
      byName.put(field.getFieldName(), field);
    }
  }

  private final short _thriftId;
  private final String _fieldName;

  MapScopeMode(short thriftId, String fieldName) {
    _thriftId = thriftId;
    _fieldName = fieldName;
  }

  /**
   * Any id other than 1 or 2 (for example 0) gives null, which getByThriftId turns into an
   * exception.
   */
  public static MapScopeMode findByThriftId(int fieldId) {
    switch(fieldId) {
      case 1:
        return KEYS_ONLY;
      case 2:
        return FULL_MAP;
      default:
        return null;
    }
  }

  /**
   * Keys are the exact wire names, so "keysOnly" matches but the constant name "KEYS_ONLY" yields
   * null.
   */
  public static MapScopeMode findByFieldName(String name) {
    return (MapScopeMode) byName.get(name);
  }

  public static MapScopeMode getByThriftId(int fieldId) {
    MapScopeMode ret = findByThriftId(fieldId);
    if (ret == null)
      throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
    return ret;
  }

  @Override
  public String getFieldName() {
    return this._fieldName;
  }

  @Override
  public short getThriftFieldId() {
    return this._thriftId;
  }
}
