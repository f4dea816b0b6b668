/*
 * Turns vCalendar text into a tree of Component objects. parseCalendar first passes the text
 * through unfold to rejoin continued lines. It then walks the lines with a cursor on the open
 * component: each BEGIN opens a child, a matching END closes it, and addProperty files every other
 * line. addProperty splits a line into a name, its parameters and its value, and stores the
 * Property in the component's name-keyed map. The parser fills the private fields of Component and
 * Property directly, so those classes only offer readers; parsing stops at the END that closes the
 * outermost component.
 */
package com.lenovo.BackupRestore.json.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A small line-based vCalendar/iCalendar parser: BEGIN/END blocks become nested components, the
 * other lines become properties "NAME;PARAM=VALUE;...:value". Folded lines (a leading space or
 * tab) and quoted-printable soft line breaks are joined first.
 */
public class ICalendar {

    /**
     * Thrown by parseCalendar when there is no BEGIN:VCALENDAR, when an END does not match the
     * open component, or when the text ends before the root closes.
     */
    public static class FormatException extends Exception {
        public FormatException(String msg) {
            super(msg);
        }
    }

    public static class Parameter {
        /**
         * Quotes around a quoted value are removed; the value stays null when the parameter has no
         * '='.
         */
        public String name;
        public String value;
    }

    public static class Property {
        private final String mName;
        private final String mValue;
        /**
         * Filled by addProperty right after construction, in the order the parameters appear on
         * the line.
         */
        private final List<Parameter> mParams = new ArrayList<Parameter>();

        Property(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        public Parameter getFirstParameter(String name) {
            for (Parameter p : mParams) {
                // Matching is exact and case-sensitive, so "type" does not find a parameter
                // written "TYPE".
                if (name.equals(p.name)) {
                    return p;
                }
            }
            return null;
        }
    }

    public static class Component {
        private final String mName;
        private final Component mParent;
        /**
         * Stays null until the first child is added, which is why getComponents can return null.
         */
        private List<Component> mChildren;
        /**
         * Keyed by the property name exactly as written; each list keeps the line order and keeps
         * duplicates.
         */
        private final HashMap<String, List<Property>> mProps = new HashMap<String, List<Property>>();

        Component(String name, Component parent) {
            mName = name;
            mParent = parent;
        }

        public String getName() {
            return mName;
        }

        /** The child components, or null when there are none. */
        public List<Component> getComponents() {
            return mChildren;
        }

        /** The properties with this name, or null when there are none. */
        public List<Property> getProperties(String name) {
            return mProps.get(name);
        }

        public Property getFirstProperty(String name) {
            List<Property> props = mProps.get(name);
            return (props == null || props.isEmpty()) ? null : props.get(0);
        }
    }

    /**
     * Parses the text from its first "BEGIN:VCALENDAR" to the matching END and returns that
     * component.
     */
    public static Component parseCalendar(String text) throws FormatException {
        // The search is case-sensitive, so text that only has "begin:vcalendar" is rejected.
        if (text == null || text.indexOf("BEGIN:VCALENDAR") < 0) {
            throw new FormatException("Expected BEGIN:VCALENDAR");
        }
        Component root = null;
        Component current = null;
        // Any text before the first BEGIN:VCALENDAR is dropped, so the first line handled opens
        // the root.
        for (String line : unfold(text.substring(text.indexOf("BEGIN:VCALENDAR")))) {
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("BEGIN:")) {
                // substring(6) skips "BEGIN:" and trim drops stray spaces, so "BEGIN:VEVENT "
                // opens "VEVENT".
                Component child = new Component(line.substring(6).trim(), current);
                if (current == null) {
                    root = child;
                } else {
                    if (current.mChildren == null) {
                        current.mChildren = new ArrayList<Component>();
                    }
                    current.mChildren.add(child);
                }
                current = child;
            } else if (line.startsWith("END:")) {
                // Nesting must be strict: an END:VEVENT while a VALARM is still open throws rather
                // than closing both.
                if (current == null || !current.mName.equals(line.substring(4).trim())) {
                    throw new FormatException("Unexpected " + line);
                }
                current = current.mParent;
                if (current == null) {
                    // Returning here means any lines after the root's END are never read.
                    return root;
                }
            } else if (current != null) {
                addProperty(current, line);
            }
        }
        // Reached when the lines run out while the root is still open.
        throw new FormatException("Expected END:VCALENDAR");
    }

    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = null;
        // CRLF is tried first, so "\r\n" counts as one break, not two; split also drops trailing
        // empty pieces.
        for (String raw : text.split("\r\n|\n|\r")) {
            if (line != null && raw.length() > 0 && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')) {
                // A folded line loses exactly one leading space or tab: "DESCRIPTION:Hel" followed
                // by " lo" becomes "DESCRIPTION:Hello".
                line.append(raw.substring(1));
            } else if (line != null && line.length() > 0 && line.charAt(line.length() - 1) == '='
                    && line.indexOf("QUOTED-PRINTABLE") >= 0) {
                // Soft break: the line ends in '=' and contains QUOTED-PRINTABLE anywhere. The '='
                // is cut and the next line is added unchanged, so
                // "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" plus "cd" gives "...:abcd".
                line.setLength(line.length() - 1);
                line.append(raw);
            } else {
                if (line != null) {
                    lines.add(line.toString());
                }
                // Only on the first pass is there no line to flush.
                line = new StringBuilder(raw);
            }
        }
        if (line != null) {
            // Flushes the last logical line, which no following line closes.
            lines.add(line.toString());
        }
        return lines;
    }

    private static void addProperty(Component component, String line) {
        int i = 0;
        int len = line.length();
        // The property name runs up to the first ';' or ':'.
        while (i < len && line.charAt(i) != ';' && line.charAt(i) != ':') {
            i++;
        }
        List<Parameter> params = new ArrayList<Parameter>();
        String name = line.substring(0, i);
        // Each ';' starts another parameter; the loop stops at the ':' that begins the value or at
        // the end of the line.
        while (i < len && line.charAt(i) == ';') {
            int start = ++i;
            // A parameter without '=', as in "TEL;CELL:123", gets the name "CELL" and a null
            // value.
            while (i < len && line.charAt(i) != '=' && line.charAt(i) != ';' && line.charAt(i) != ':') {
                i++;
            }
            Parameter param = new Parameter();
            param.name = line.substring(start, i);
            if (i < len && line.charAt(i) == '=') {
                start = ++i;
                boolean quoted = i < len && line.charAt(i) == '"';
                if (quoted) {
                    // A quoted value may hold ';' and ':'. If the closing quote is missing, the
                    // value takes the rest of the line and the property value ends up empty.
                    start = ++i;
                    while (i < len && line.charAt(i) != '"') {
                        i++;
                    }
                    param.value = line.substring(start, Math.min(i, len));
                    i++;
                } else {
                    // An unquoted value ends at the next ';' or ':'.
                    while (i < len && line.charAt(i) != ';' && line.charAt(i) != ':') {
                        i++;
                    }
                    param.value = line.substring(start, i);
                }
            }
            params.add(param);
        }
        Property property = new Property(name, i < len ? line.substring(i + 1) : "");
        property.mParams.addAll(params);
        List<Property> props = component.mProps.get(name);
        // Repeated names, such as several ATTENDEE lines, are appended to the same list.
        if (props == null) {
            props = new ArrayList<Property>();
            component.mProps.put(name, props);
        }
        props.add(property);
    }
}
