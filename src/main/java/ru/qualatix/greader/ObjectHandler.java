/*
 * Builds an Obj tree from XML made of object, list, string and number elements. stackObjects and
 * stackLists hold the open containers. An object directly inside an object is stored under its
 * name attribute, and an object inside a list is appended to the innermost list. String or number
 * text is stored on the innermost object when its element closes. getObj returns the first object
 * opened, the root, once parsing ends.
 */
package ru.qualatix.greader;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.qualatix.greader.model.Obj;

public final class ObjectHandler extends DefaultHandler {

    private List<Obj> stackObjects = new LinkedList<Obj>();
    private List<List<Obj>> stackLists = new LinkedList<List<Obj>>();
    private Obj obj;
    private List<String> tags = new LinkedList<String>();
    private StringBuilder builder;
    private String currentAttrName;

    public Obj getObj() {
        return obj;
    }

    private <T> T peek(List<T> list) {
        return list.get(list.size() - 1);
    }

    private <T> T pop(List<T> list) {
        return list.remove(list.size() - 1);
    }

    private <T> void push(List<T> list, T t) {
        list.add(t);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        tags.add(localName);
        if ("object".equals(localName)) {
            Obj object = new Obj();
            if (obj == null) {
                obj = object;
            }
            // A non-root object whose parent is not an object, while no list is open, is still
            // pushed but attached to nothing.
            if (tags.size() > 1) {
                if (tags.get(tags.size() - 2).equals("object")) {
                    peek(stackObjects).objects.put(attributes.getValue("name"), object);
                } else if (stackLists.size() != 0) {
                    peek(stackLists).add(object);
                }
            }
            push(stackObjects, object);
        } else if ("list".equals(localName)) {
            push(stackLists, new LinkedList<Obj>());
            // The list is registered on the innermost object as soon as it opens, so objects
            // appended to it later are visible through that object.
            peek(stackObjects).lists.put(attributes.getValue("name"), peek(stackLists));
        } else if ("string".equals(localName)) {
            currentAttrName = attributes.getValue("name");
            builder = new StringBuilder();
        } else if ("number".equals(localName)) {
            currentAttrName = attributes.getValue("name");
            builder = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside string and number elements is dropped, because builder is null there.
        if (builder != null) {
            builder.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        tags.remove(tags.size() - 1);
        if ("object".equals(localName)) {
            pop(stackObjects);
        } else if ("list".equals(localName)) {
            pop(stackLists);
        } else if ("string".equals(localName)) {
            peek(stackObjects).strings.put(currentAttrName, builder.toString());
            builder = null;
            currentAttrName = null;
        } else if ("number".equals(localName)) {
            // Long.valueOf throws NumberFormatException for text that is not a whole number, e.g.
            // "1.5".
            peek(stackObjects).numbers.put(currentAttrName, Long.valueOf(builder.toString()));
            builder = null;
            currentAttrName = null;
        }
    }

}
