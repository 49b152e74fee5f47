/*
 * Three constants with no fields or behaviour attached.
 */
package ru.valrazo.model;

public enum ShareLinkTemplate {
    TEXT_LINK,
    SUBJECT_LINK,
    LINK_ONLY;
}
