package com.velletor.item;

/**
 * Level of a node in a product tree. Written to XML with name().
 */
public enum ItemType {
    PRODUCT,
    SYSTEM,
    PART
}
