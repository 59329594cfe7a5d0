/*
 * Defines three group roles as a Thrift enum, each with an integer wire value from 1 to 3, and
 * converts a wire value back to its role.
 */
package com.evernote.user.types;

import org.apache.thrift.TEnum;

public enum GroupRole implements TEnum {
    GROUP_MEMBER(1),
    GROUP_ADMIN(2),
    GROUP_OWNER(3);
    
    private final int value;
    
    private GroupRole(final int d) {
        this.value = d;
    }
    
    /**
     * Values outside 1 to 3 return null, so callers must handle a missing role.
     */
    public static GroupRole findByValue(final int n) {
        switch (n) {
            default: {
                return null;
            }
            case 1: {
                return GroupRole.GROUP_MEMBER;
            }
            case 2: {
                return GroupRole.GROUP_ADMIN;
            }
            case 3: {
                return GroupRole.GROUP_OWNER;
            }
        }
    }
    
    @Override
    public int getValue() {
        return this.value;
    }
}
