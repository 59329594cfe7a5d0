/*
 * Describes the five fields of a saved-search record as Thrift field descriptors, each pairing a
 * numeric wire id with its text name. Lookups go by id through a fixed switch or by name through a
 * map filled once when the enum class loads. findByThriftId and findByFieldName return null for
 * unknown keys, while getByThriftId throws instead.
 */
package com.evernote.model.attributes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

public enum SavedSearchField implements TFieldIdEnum {
    GUID((short) 1, "guid"),
    NAME((short) 2, "name"),
    QUERY((short) 3, "query"),
    FORMAT((short) 4, "format"),
    UPDATE_SEQUENCE_NUM((short) 5, "updateSequenceNum");
    /**
     * Raw map from field name to constant, filled only by the static block, which is why
     * findByFieldName can cast its result.
     */
    private static final Map fieldsByName = new HashMap();
    private final String fieldName;
    private final short thriftFieldId;

    static {
        // Static initializers run after every constant is built, so each getFieldName is already
        // set here.
        for (SavedSearchField fld : EnumSet.allOf(SavedSearchField.class)) {
            fieldsByName.put(fld.getFieldName(), fld);
        }
    }

    private SavedSearchField(short thriftFieldId, String fieldName) {
        this.thriftFieldId = thriftFieldId;
        this.fieldName = fieldName;
    }

    /**
     * The switch duplicates the constructor ids and must stay in step with them; for example, 4
     * gives FORMAT and 6 gives null.
     */
    public static SavedSearchField findByThriftId(int fieldId) {
        switch (fieldId) {
            case 1:
                return GUID;
            case 2:
                return NAME;
            case 3:
                return QUERY;
            case 4:
                return FORMAT;
            case 5:
                return UPDATE_SEQUENCE_NUM;
            default:
                return null;
        }
    }

    public static SavedSearchField findByFieldName(String fieldName) {
        return (SavedSearchField) fieldsByName.get(fieldName);
    }

    @Override
    public short getThriftFieldId() {
        return this.thriftFieldId;
    }

    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * For callers that treat an unknown id as an error: 9 throws IllegalArgumentException with
     * "Field 9 doesn't exist!".
     */
    public static SavedSearchField getByThriftId(int fieldId) {
        SavedSearchField field = findByThriftId(fieldId);
        if (field != null) {
            return field;
        }
        throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
    }
}
