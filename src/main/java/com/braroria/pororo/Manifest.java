/*
 * Holds the billing permission name as a string constant.
 */
package com.braroria.pororo;

public final class Manifest {
    public static final class permission {
        public static final String INBILLING="com.tmoney.vending.INBILLING";
    }
}
