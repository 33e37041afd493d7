/*
 * Defines one custom permission name, split over two literals, as a compile-time string constant.
 */
package com.beldanix;

public final class Manifest {
    public static final class permission {
        public static final String beldanix = "getui.permission.GetuiService"
                + ".com.beldanix";
    }
}
