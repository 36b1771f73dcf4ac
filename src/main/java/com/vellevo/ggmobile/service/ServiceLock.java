package com.vellevo.ggmobile.service;

/**
 * Lock levels of a service.
 */
public enum ServiceLock {

    /**
     * The lock levels in declaration order.
     */
    NONE,

    WORK,

    CONCURRENT

}
