package com.velletor.project;

/**
 * Category of an APQP checklist. CHECKLIST checklists count toward phase completion.
 */
public enum ApqpChecklistCategory {
    CHECKLIST
}
