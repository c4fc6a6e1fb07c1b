package com.velletor.project;

/**
 * Answer to an APQP checklist item. Labels come from APQPChecklistTableModel.answerLabel.
 */
public enum ApqpChecklistAnswer {
    NOT_ANSWERED,
    YES,
    NO,
    NOT_APPLICABLE
}
