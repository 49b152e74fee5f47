/*
 * Three named choices with no attached data or behaviour.
 */
package ru.valrazo.model;

public enum MarkReadTask {
    TO_LIST, NEXT, NONE
}
