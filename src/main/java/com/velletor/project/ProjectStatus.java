package com.velletor.project;

/**
 * Status of a project. toString() is the display label; names are upper case.
 */
public enum ProjectStatus {
    PENDING_START("Pending Start", "The project has not started yet."),
    OPEN("Open", "The project is running.");

    private final String label;
    private final String description;
    ProjectStatus(String label, String description) { this.label = label; this.description = description; }
    public String getDescription() { return description; }

    @Override
    public String toString() { return label; }
}
