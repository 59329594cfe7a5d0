/*
 * Maps the five Thrift field ids of an authentication record to enum constants, each holding its
 * numeric id and wire name. Lookups work by id through a switch or by name through a map that a
 * static block fills once every constant exists. The throwing variant turns an unknown id into an
 * exception instead of null.
 */
package com.evernote.user.types;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.thrift.TFieldIdEnum;

public enum AuthenticationField implements TFieldIdEnum {
    USER_ID((short) 1, "userId"),
    SHARD_ID((short) 2, "shardId"),
    PRIVILEGE((short) 3, "privilege"),
    USERNAME((short) 4, "username"),
    NOTE_STORE_URL((short) 5, "noteStoreUrl");
    
    /**
     * The static block fills this map with keys such as "shardId", so findByName returns null for
     * any name outside the five.
     */
    private static final Map<String, AuthenticationField> byName = new HashMap();
    private final short thriftId;
    private final String fieldName;
    
    private AuthenticationField(final short short1, final String s) {
        this.thriftId = short1;
        this.fieldName = s;
    }
    
    /**
     * Ids outside 1 to 5, such as 0 or 6, fall to the default branch and yield null rather than an
     * exception.
     */
    public static AuthenticationField findByThriftId(final int n) {
        switch (n) {
            default: {
                return null;
            }
            case 1: {
                return AuthenticationField.USER_ID;
            }
            case 2: {
                return AuthenticationField.SHARD_ID;
            }
            case 3: {
                return AuthenticationField.PRIVILEGE;
            }
            case 4: {
                return AuthenticationField.USERNAME;
            }
            case 5: {
                return AuthenticationField.NOTE_STORE_URL;
            }
        }
    }
    
    public static AuthenticationField findByName(final String s) {
        return AuthenticationField.byName.get(s);
    }
    
    /**
     * Does the same lookup but rejects a miss: id 7 throws with the message "Field 7 doesn't
     * exist!".
     */
    public static AuthenticationField findByThriftIdOrThrow(final int n) {
        final AuthenticationField a = findByThriftId(n);
        if (a == null) {
            throw new IllegalArgumentException("Field " + n + " doesn't exist!");
        }
        return a;
    }
    
    @Override
    public String getFieldName() {
        return this.fieldName;
    }
    
    @Override
    public short getThriftFieldId() {
        return this.thriftId;
    }
    
    // Index every field by its name for lookup.
    static {
        final Iterator<AuthenticationField> iterator = EnumSet.<AuthenticationField>allOf(AuthenticationField.class).iterator();
        while (iterator.hasNext()) {
            final AuthenticationField authenticationField = iterator.next();
            // A repeated name would overwrite the earlier entry, but all five names here are
            // distinct.
            com.evernote.user.types.AuthenticationField.byName.put(authenticationField.getFieldName(), authenticationField);
        }
    }
}
