/*
 * Gives each field of a struct that carries an error code and a parameter a Thrift field id and a
 * wire name, so protocol code can find a field by either key. The name map is filled once when the
 * enum is initialized, and lookup by id goes through a fixed switch.
 */
package com.evernote.errors;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

public enum ErrorField implements TFieldIdEnum {
  ERROR_CODE((short) 1,"errorCode"),
  PARAMETER((short) 2,"parameter");

  private static final Map<String, ErrorField> byName = new HashMap<String, ErrorField>();

  static {
    for (final ErrorField instance : EnumSet.allOf(ErrorField.class)) {
      byName.put(instance.getFieldName(), instance);
    }
  }

  private final short thriftId;
  private final String fieldName;

  ErrorField(final short thriftId, final String fieldName) {
    this.thriftId = thriftId;
    this.fieldName = fieldName;
  }


  /**
   * The switch cases must stay in step with the ids passed to the constructors. An unknown id such
   * as 3 returns null rather than failing.
   */
  public static ErrorField findByThriftId(int fieldId) {
    switch(fieldId) {
      case 1: // ERROR_CODE
      return ERROR_CODE;
      case 2: // PARAMETER
      return PARAMETER;
      default:
      return null;
    }
  }

  public static ErrorField findByFieldName(final String name) {
    return byName.get(name);
  }

  /**
   * Find the constant that matches fieldId, throwing an exception
   * if it is not found.
   */
  public static ErrorField findByThriftIdOrThrow(final int fieldId) {
    final ErrorField fields = findByThriftId(fieldId);
    if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
    return fields;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  @Override
  public short getThriftFieldId() {
    return thriftId;
  }

}
