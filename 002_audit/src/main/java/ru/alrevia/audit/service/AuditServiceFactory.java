/*
 * Hands every caller the same AuditServiceImpl, created once when the class initializes.
 */
package ru.alrevia.audit.service;

import ru.alrevia.audit.service.impl.AuditServiceImpl;

public class AuditServiceFactory {

    private static final AuditServiceImpl INSTANCE =  new AuditServiceImpl();

    public static AuditService getAuditService() {
        return INSTANCE;
    }

}
