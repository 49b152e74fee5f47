/*
 * A generic tree node whose named children are split into four maps by value kind.
 */
package ru.qualatix.greader.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Obj {
    public final Map<String, Obj> objects = new HashMap<String, Obj>();
    public final Map<String, Long> numbers = new HashMap<String, Long>();
    public final Map<String, String> strings = new HashMap<String, String>();
    public final Map<String, List<Obj>> lists = new HashMap<String, List<Obj>>();
}
