/*
 * Ranks confidentiality in four ascending levels, each carrying a long description and a short
 * display label.
 */
package com.velletor.fmea;

/**
 * Defines the confidentiality ranking.
 */
public enum ConfidentialityLevel {
	
	/**
	 * Declaration order runs from least to most sensitive, and ordinal() and compareTo follow it.
	 */
	PUBLIC("Information that is already in the public domain or widely available."),
	
	INTERNAL("Information that has minor reputational or operational impact and is not intended for public release."),
	
	CONFIDENTIAL("Information that has significant short-term impact on operations or business objectives."),
	
	HIGHLY_CONFIDENTIAL("Information that has serious consequences, potentially endangering the organization's long-term objectives or survival.");

	private final String description;

	ConfidentialityLevel(String description) {
	    this.description = description;
	}

	public String getDescription() {
	    return description;
	}

	@Override
	public String toString() {
	    switch (this) {
	        case PUBLIC:
	            return "Public";
	        case INTERNAL:
	            return "Internal";
	        case CONFIDENTIAL:
	            return "Confidential";
	        case HIGHLY_CONFIDENTIAL:
	            return "Highly Confidential";
	        default:
	            return name();
	    }
	}

}
