/*
 * Gives each of twelve resource attribute fields a Thrift field id, from 1 to 12, and a wire name,
 * so serialization code can find a field by either key. A static block fills a name map from every
 * constant when the enum is initialized, while lookup by id uses a switch. findByThriftIdOrThrow
 * builds on that switch for callers that treat an unknown id as an error.
 */
package com.evernote.model.attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

public enum ResourceAttributesField implements TFieldIdEnum {
  SOURCE_URL((short) 1,"sourceURL"),
  TIMESTAMP((short) 2,"timestamp"),
  LATITUDE((short) 3,"latitude"),
  LONGITUDE((short) 4,"longitude"),
  ALTITUDE((short) 5,"altitude"),
  CAMERA_MAKE((short) 6,"cameraMake"),
  CAMERA_MODEL((short) 7,"cameraModel"),
  CLIENT_WILL_INDEX((short) 8,"clientWillIndex"),
  RECO_TYPE((short) 9,"recoType"),
  FILE_NAME((short) 10,"fileName"),
  ATTACHMENT((short) 11,"attachment"),
  APPLICATION_DATA((short) 12,"applicationData");

  /**
   * Keys are the exact wire names, so lookup is case-sensitive: "sourceURL" matches, while
   * "sourceUrl" returns null.
   */
  private static final Map<String, ResourceAttributesField> byName = new HashMap<String, ResourceAttributesField>();

  static {
    for (final ResourceAttributesField instance : EnumSet.allOf(ResourceAttributesField.class)) {
      byName.put(instance.getFieldName(), instance);
    }
  }

  private final short thriftId;
  private final String fieldName;

  ResourceAttributesField(final short thriftId, final String fieldName) {
    this.thriftId = thriftId;
    this.fieldName = fieldName;
  }


  /**
   * Each case must repeat the id given to the matching constant. Ids outside 1 to 12, such as 0 or
   * 13, fall to the default and return null.
   */
  public static ResourceAttributesField findByThriftId(int fieldId) {
    switch(fieldId) {
      case 1: // SOURCE_URL
      return SOURCE_URL;
      case 2: // TIMESTAMP
      return TIMESTAMP;
      case 3: // LATITUDE
      return LATITUDE;
      case 4: // LONGITUDE
      return LONGITUDE;
      case 5: // ALTITUDE
      return ALTITUDE;
      case 6: // CAMERA_MAKE
      return CAMERA_MAKE;
      case 7: // CAMERA_MODEL
      return CAMERA_MODEL;
      case 8: // CLIENT_WILL_INDEX
      return CLIENT_WILL_INDEX;
      case 9: // RECO_TYPE
      return RECO_TYPE;
      case 10: // FILE_NAME
      return FILE_NAME;
      case 11: // ATTACHMENT
      return ATTACHMENT;
      case 12: // APPLICATION_DATA
      return APPLICATION_DATA;
      default:
      return null;
    }
  }

  public static ResourceAttributesField findByFieldName(final String name) {
    return byName.get(name);
  }

  /**
   * Find the constant that matches fieldId, throwing an exception
   * if it is not found.
   */
  public static ResourceAttributesField findByThriftIdOrThrow(final int fieldId) {
    final ResourceAttributesField fields = findByThriftId(fieldId);
    // For example, id 13 ends here with the message "Field 13 doesn't exist!".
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
