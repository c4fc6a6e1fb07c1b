/*
 * An immutable set of switches that chooses which parts of an 8D report to export: eight stage
 * flags, D1 to D8, and six flags for the tools under D2, D3 and D4.
 */
package com.velletor.eightd;

public record EightDExportOptions(
        boolean includeD1TeamMembers,
        boolean includeD2ProblemDescription,
        boolean includeD3ContainmentActions,
        boolean includeD4PossibleCauses,
        boolean includeD5CorrectiveActions,
        boolean includeD6EffectivenessVerification,
        boolean includeD7PreventiveActions,
        boolean includeD8ReviewApprovals,
        boolean includeD2IsIsNotTool,
        boolean includeD2DiffChangesTool,
        boolean includeD2EventsTool,
        boolean includeD3ContainmentWindowTool,
        boolean includeD4IshikawaTool,
        boolean includeD4FiveWhysTool
) {
    /**
     * Turns on all fourteen flags, in record component order.
     */
    public static EightDExportOptions allEnabled() {
        return new EightDExportOptions(true, true, true, true, true, true, true, true,
                true, true, true, true, true, true);
    }

    /**
     * Only the eight stage flags count, so options where only a tool flag such as
     * includeD4IshikawaTool is set return false.
     */
    public boolean includesAnyStage() {
        return includeD1TeamMembers
                || includeD2ProblemDescription
                || includeD3ContainmentActions
                || includeD4PossibleCauses
                || includeD5CorrectiveActions
                || includeD6EffectivenessVerification
                || includeD7PreventiveActions
                || includeD8ReviewApprovals;
    }
}
