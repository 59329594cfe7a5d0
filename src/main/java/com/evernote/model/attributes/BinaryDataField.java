/*
 * Maps the three Thrift field ids and names of a struct to enum constants and back, as
 * TFieldIdEnum requires. Ids resolve through a fixed switch and names through a map filled at
 * class load; getByThriftId makes the null-returning id lookup strict.
 */
package com.evernote.model.attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

public enum BinaryDataField implements TFieldIdEnum {
  BODY_HASH((short) 1, "bodyHash"),
  SIZE((short) 2, "size"),
  BODY((short) 3, "body");

  private static final Map byName = new HashMap();

  static {
    // Every constant is added once when the class loads, so name lookups need no setup. The raw
    // Map is why findByFieldName must cast.
    for (BinaryDataField field : EnumSet.allOf(BinaryDataField.class)) {
      byName.put(field.getFieldName(), field);
    }
  }

  private final short _thriftId;
  private final String _fieldName;

  BinaryDataField(short thriftId, String fieldName) {
    _thriftId = thriftId;
    _fieldName = fieldName;
  }

  public static BinaryDataField findByThriftId(int fieldId) {
    switch(fieldId) {
      case 1:
        return BODY_HASH;
      case 2:
        return SIZE;
      case 3:
        return BODY;
      default:
        return null;
    }
  }

  public static BinaryDataField findByFieldName(String name) {
    return (BinaryDataField) byName.get(name);
  }

  /**
   * An unknown id such as 4 throws IllegalArgumentException instead of returning null.
   */
  public static BinaryDataField getByThriftId(int fieldId) {
    BinaryDataField ret = findByThriftId(fieldId);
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
