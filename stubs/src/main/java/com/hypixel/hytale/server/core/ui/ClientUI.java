/*
 * Stand-in host only: what a stand-in client holds for one open custom page or HUD - the live
 * element tree built from the appended .ui documents, the properties the server set, and the
 * event bindings. Applying commands checks them as the real client does: a selector naming an id
 * the loaded documents lack, a document no pack has, or a Value.ref to a name its document lacks
 * is an error (printed as "[ui-error PLAYER] ..."). Updates add bindings (a binding for the same
 * event type and element replaces the earlier one). A click finds the bindings of an element and
 * gives back the key/value maps they send, '@' keys filled from element properties.
 */
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A stand-in client's view of one custom page or HUD. */
public final class ClientUI {

    /** Document properties shown by {@link #dump} when the server never set them. */
    private static final List<String> SHOWN_DOC_PROPERTIES =
            List.of("Text", "TextSpans", "Value", "Visible", "Disabled", "SelectedTab");
    private static final Pattern SEGMENT =
            Pattern.compile("#([A-Za-z0-9_]+)(?:\\[(\\d+)])?(?:\\.([A-Za-z0-9_]+))?");

    /** One live element. */
    private static final class Node {
        final String type;
        @Nullable final String id;
        final Map<String, String> docProps;
        final Map<String, Object> setProps = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        @Nullable Node parent;
        /** Appended into a container at run time (addressed as #Container[i]). */
        boolean appended;

        Node(String type, @Nullable String id, Map<String, String> docProps) {
            this.type = type;
            this.id = id;
            this.docProps = docProps;
        }

        void add(int index, Node child) {
            child.parent = this;
            children.add(index, child);
        }
    }

    /** A resolved selector: the element and the property named after its last '.', if any. */
    private record Target(Node node, @Nullable String property) {
    }

    /** An event ready to send: its binding and the key/value map it carries. */
    public record Fired(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                        @Nonnull Map<String, String> data) {
    }

    @Nonnull
    private final String player;
    @Nonnull
    private final String label;
    private Node root = new Node("Root", null, Map.of());
    private final Map<String, UIDocument> documents = new HashMap<>();
    /** Bindings keyed by type + selector. */
    private final Map<String, UIEventBuilder.Binding> bindings = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * @param player the player's name (for error lines)
     * @param label  what this is (page class or HUD key)
     */
    public ClientUI(@Nonnull String player, @Nonnull String label) {
        this.player = player;
        this.label = label;
    }

    /** Drops every element and binding (a clearing update). */
    public synchronized void reset() {
        root = new Node("Root", null, Map.of());
        bindings.clear();
    }

    /** Every error met so far. */
    @Nonnull
    public synchronized List<String> getErrors() {
        return List.copyOf(errors);
    }

    // ------------------------------------------------------------------ commands

    /** Applies commands in order; a failing command is reported and skipped. */
    public synchronized void apply(@Nonnull CustomUICommand[] commands) {
        for (CustomUICommand c : commands) {
            try {
                applyOne(c);
            } catch (IllegalArgumentException e) {
                error(c.type + " " + (c.selector == null ? "" : c.selector + " ") + ": " + e.getMessage());
            }
        }
    }

    private void applyOne(CustomUICommand c) {
        switch (c.type) {
            case Append -> {
                Node parent = c.selector == null ? root : element(c.selector);
                appendDocument(parent, parent.children.size(), document(c.text), c.selector != null);
            }
            case AppendInline -> {
                Node parent = element(c.selector);
                appendDocument(parent, parent.children.size(), UIDocument.parse("(inline)", c.text), true);
            }
            case InsertBefore, InsertBeforeInline -> {
                Node at = element(c.selector);
                Node parent = at.parent == null ? root : at.parent;
                UIDocument doc = c.type == CustomUICommandType.InsertBefore
                        ? document(c.text) : UIDocument.parse("(inline)", c.text);
                appendDocument(parent, parent.children.indexOf(at), doc, at.appended);
            }
            case Remove -> {
                Node at = element(c.selector);
                if (at.parent != null) at.parent.children.remove(at);
            }
            case Clear -> element(c.selector).children.clear();
            case Set -> {
                Target t = resolve(c.selector);
                if (t.property == null) throw new IllegalArgumentException("no property named");
                checkValue(c.value);
                t.node.setProps.put(t.property, c.value);
            }
        }
    }

    /** Adds bindings (replacing one of the same type on the same element). */
    public synchronized void bind(@Nonnull List<UIEventBuilder.Binding> list) {
        for (UIEventBuilder.Binding b : list) {
            try {
                Target t = resolve(b.selector());
                if (t.property != null) throw new IllegalArgumentException("binding names a property");
                for (Map.Entry<String, String> e : b.data().events().entrySet()) {
                    if (e.getKey().startsWith("@")) {
                        Target v = resolve(e.getValue());
                        if (v.property == null) {
                            throw new IllegalArgumentException(e.getKey() + " reads no property: " + e.getValue());
                        }
                    }
                }
                bindings.put(b.type() + " " + normalize(b.selector()), b);
            } catch (IllegalArgumentException e) {
                error("bind " + b.type() + " " + b.selector() + ": " + e.getMessage());
            }
        }
    }

    private void checkValue(@Nullable Object value) {
        if (value instanceof Value<?> v && v.getName() != null) {
            UIDocument doc = document(v.getDocument());
            if (!doc.named.containsKey(v.getName())) {
                throw new IllegalArgumentException(v.getDocument() + " has no @" + v.getName());
            }
        } else if (value instanceof List<?> list) {
            for (Object o : list) checkValue(o);
        }
    }

    private UIDocument document(@Nullable String path) {
        if (path == null) throw new IllegalArgumentException("no document");
        UIDocument doc = documents.get(path);
        if (doc == null) {
            doc = UIDocument.load(path);
            documents.put(path, doc);
        }
        return doc;
    }

    private void appendDocument(Node parent, int index, UIDocument doc, boolean appended) {
        int i = index;
        for (UIDocument.Element e : doc.roots) {
            Node n = instantiate(doc, e, 0);
            n.appended = appended;
            parent.add(i++, n);
        }
    }

    /** A live element from a document element, expanding a template type ("@Name" / "$Alias.@Name"). */
    private Node instantiate(UIDocument doc, UIDocument.Element e, int depth) {
        if (depth > 20) throw new IllegalArgumentException(doc.path + ": templates nest too deep");
        Map<String, String> props = new LinkedHashMap<>();
        List<Node> kids = new ArrayList<>();
        String type = e.type;
        int at = type.indexOf('@');
        if (at >= 0) {
            UIDocument owner = doc;
            if (type.startsWith("$")) {
                int dot = type.indexOf('.');
                owner = document(doc.resolveImport(type.substring(1, dot < 0 ? at : dot)));
            }
            String name = type.substring(at + 1);
            UIDocument.Named tpl = owner.named.get(name);
            if (tpl == null || tpl.element() == null) {
                throw new IllegalArgumentException(doc.path + ": no element template " + type);
            }
            Node base = instantiate(owner, tpl.element(), depth + 1);
            type = base.type;
            props.putAll(base.docProps);
            kids.addAll(base.children);
        }
        props.putAll(e.properties);
        Node n = new Node(type, e.id, props);
        for (Node k : kids) n.add(n.children.size(), k);
        for (UIDocument.Element c : e.children) n.add(n.children.size(), instantiate(doc, c, depth));
        return n;
    }

    // ------------------------------------------------------------------ selectors

    private Node element(@Nullable String selector) {
        Target t = resolve(selector);
        if (t.property != null) throw new IllegalArgumentException("selector names a property");
        return t.node;
    }

    private Target resolve(@Nullable String selector) {
        if (selector == null || selector.isBlank()) throw new IllegalArgumentException("empty selector");
        String[] segments = selector.trim().split("\\s+");
        Node scope = root;
        String property = null;
        for (int s = 0; s < segments.length; s++) {
            Matcher m = SEGMENT.matcher(segments[s]);
            if (!m.matches()) throw new IllegalArgumentException("bad selector " + selector);
            if (m.group(3) != null && s < segments.length - 1) {
                throw new IllegalArgumentException("bad selector " + selector);
            }
            Node found = find(scope, m.group(1));
            if (found == null) {
                throw new IllegalArgumentException("no element #" + m.group(1)
                        + (scope == root ? "" : " inside " + String.join(" ", java.util.Arrays.copyOf(segments, s))));
            }
            if (m.group(2) != null) {
                int index = Integer.parseInt(m.group(2));
                if (index >= found.children.size()) {
                    throw new IllegalArgumentException("#" + m.group(1) + " has no child [" + index + "] ("
                            + found.children.size() + " children)");
                }
                found = found.children.get(index);
            }
            scope = found;
            property = m.group(3);
        }
        return new Target(scope, property);
    }

    @Nullable
    private static Node find(Node scope, String id) {
        for (Node c : scope.children) {
            if (id.equals(c.id)) return c;
            Node f = find(c, id);
            if (f != null) return f;
        }
        return null;
    }

    private static String normalize(String selector) {
        return String.join(" ", selector.trim().split("\\s+"));
    }

    // ------------------------------------------------------------------ client input

    /**
     * The player clicks the element at {@code selector}; with {@code value} the element's value
     * (SelectedTab for a tab strip, else Value) is first set to it and its change events fire,
     * else its Activating events fire.
     *
     * @return the events to send, in binding order (empty when none is bound)
     * @throws IllegalArgumentException when the element is missing, hidden or disabled, or the
     *                                  value is not one of a dropdown's entries
     */
    @Nonnull
    public synchronized List<Fired> click(@Nonnull String selector, @Nullable String value) {
        Node node = element(selector);
        for (Node n = node; n != null; n = n.parent) {
            if (Boolean.FALSE.equals(bool(n, "Visible"))) {
                throw new IllegalArgumentException(selector + " is hidden");
            }
        }
        if (Boolean.TRUE.equals(bool(node, "Disabled"))) {
            throw new IllegalArgumentException(selector + " is disabled");
        }
        String key = normalize(selector);
        List<CustomUIEventBindingType> types = new ArrayList<>();
        if (value != null) {
            boolean tabs = bindings.containsKey(CustomUIEventBindingType.SelectedTabChanged + " " + key);
            if (!tabs && node.setProps.get("Entries") instanceof List<?> entries && !entries.isEmpty()) {
                boolean known = false;
                for (Object o : entries) {
                    if (o instanceof DropdownEntryInfo d && d.getValue().equals(value)) known = true;
                }
                if (!known) throw new IllegalArgumentException(value + " is not an entry of " + selector);
            }
            node.setProps.put(tabs ? "SelectedTab" : "Value", value);
            types.add(CustomUIEventBindingType.ValueChanged);
            types.add(CustomUIEventBindingType.SelectedTabChanged);
        } else {
            types.add(CustomUIEventBindingType.Activating);
        }
        List<Fired> out = new ArrayList<>();
        for (CustomUIEventBindingType type : types) {
            UIEventBuilder.Binding b = bindings.get(type + " " + key);
            if (b != null) out.add(new Fired(type, b.selector(), eventValues(b.data())));
        }
        return out;
    }

    private Map<String, String> eventValues(EventData data) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : data.events().entrySet()) {
            if (!e.getKey().startsWith("@")) {
                out.put(e.getKey(), e.getValue());
                continue;
            }
            Target t = resolve(e.getValue());
            String v = propertyText(t.node, t.property);
            if (v != null) out.put(e.getKey(), v);
        }
        return out;
    }

    /** Current value of a property as the client would send it, or null when it has none. */
    @Nullable
    private static String propertyText(Node node, String property) {
        if (node.setProps.containsKey(property)) {
            Object v = node.setProps.get(property);
            if (v instanceof Value<?> val && val.getValue() != null) v = val.getValue();
            if (v instanceof Message m) return m.toPlainText();
            return v == null ? null : String.valueOf(v);
        }
        String raw = node.docProps.get(property);
        if (raw == null) return null;
        return raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"") ? raw.substring(1, raw.length() - 1) : raw;
    }

    @Nullable
    private static Boolean bool(Node node, String property) {
        String t = propertyText(node, property);
        return t == null ? null : Boolean.valueOf(t.trim());
    }

    // ------------------------------------------------------------------ printing

    /** The element tree: each element with an id (or set properties) and its properties. */
    @Nonnull
    public synchronized String dump() {
        StringBuilder sb = new StringBuilder();
        dump(root, 1, sb);
        if (!errors.isEmpty()) {
            sb.append("  (").append(errors.size()).append(" UI error(s) so far)\n");
        }
        return sb.toString();
    }

    private void dump(Node parent, int depth, StringBuilder sb) {
        for (int i = 0; i < parent.children.size(); i++) {
            Node n = parent.children.get(i);
            String props = properties(n);
            boolean shown = n.id != null || !props.isEmpty() || n.appended;
            int d = depth;
            if (shown) {
                sb.append("  ".repeat(depth));
                if (n.appended) sb.append('[').append(i).append("] ");
                sb.append(n.id != null ? "#" + n.id : n.type);
                if (!props.isEmpty()) sb.append(' ').append(props);
                sb.append('\n');
                d++;
            }
            dump(n, d, sb);
        }
    }

    private static String properties(Node n) {
        StringJoiner j = new StringJoiner(" ");
        for (Map.Entry<String, Object> e : n.setProps.entrySet()) {
            j.add(e.getKey() + "=" + show(e.getValue()));
        }
        for (String p : SHOWN_DOC_PROPERTIES) {
            String raw = n.docProps.get(p);
            // A set TextSpans replaces the document's Text (and the other way round).
            boolean replaced = n.setProps.containsKey(p)
                    || (p.equals("Text") && n.setProps.containsKey("TextSpans"))
                    || (p.equals("TextSpans") && n.setProps.containsKey("Text"));
            if (raw != null && !replaced) {
                j.add(p + "=" + (raw.startsWith("%") ? "\"" + Message.translation(raw.substring(1)).toPlainText() + "\"" : raw));
            }
        }
        return j.toString();
    }

    private static String show(@Nullable Object v) {
        if (v instanceof String s) return "\"" + s + "\"";
        if (v instanceof Message m) return "\"" + m.toPlainText() + "\"";
        if (v instanceof List<?> list) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (Object o : list) j.add(o instanceof DropdownEntryInfo d
                    ? d.getValue() + "=" + (d.getLabel().isMessageId()
                    ? "\"" + Message.translation(d.getLabel().getText()).toPlainText() + "\"" : d.getLabel())
                    : show(o));
            return j.toString();
        }
        return String.valueOf(v);
    }

    private void error(String message) {
        String line = label + ": " + message;
        errors.add(line);
        System.out.println("[ui-error " + player + "] " + line);
    }
}
