// Stand-in for the framework's log module.
package com.af.v4.system.common.log.enums;

public enum BusinessType {
    LOGIC
}
