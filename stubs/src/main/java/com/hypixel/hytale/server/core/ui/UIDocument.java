/*
 * Stand-in host only (the Hytale client parses .ui documents itself): reads a custom UI document
 * from the asset packs (AssetPack root + "Common/UI/Custom/" + path; a later pack overrides an
 * earlier one) and parses it into element templates. Syntax: "Type #Id { Property: value; Child
 * { ... } }", "//" and block comments, named values "@Name = value;" (a value may itself be an
 * element), imports "$Alias = "other.ui";" (relative to the document's folder), and template uses
 * "$Alias.@Name #Id { ... }" or "@Name { ... }". Property values are kept as raw text.
 */
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A parsed .ui document: root elements, named values and imports. */
public final class UIDocument {

    /** One element as written in a document (a template for live elements). */
    public static final class Element {
        /** Element type as written (e.g. "Group", "$C.@TextButton"). */
        @Nonnull
        public final String type;
        @Nullable
        public final String id;
        /** Properties as raw value text, in document order. */
        public final Map<String, String> properties = new LinkedHashMap<>();
        public final List<Element> children = new ArrayList<>();

        Element(@Nonnull String type, @Nullable String id) {
            this.type = type;
            this.id = id;
        }
    }

    /** A named value: raw text, or an element when the value is an element definition. */
    public record Named(@Nullable String raw, @Nullable Element element) {
    }

    @Nonnull
    public final String path;
    public final List<Element> roots = new ArrayList<>();
    public final Map<String, Named> named = new LinkedHashMap<>();
    /** Import alias (without '$') to document path. */
    public final Map<String, String> imports = new LinkedHashMap<>();

    private UIDocument(@Nonnull String path) {
        this.path = path;
    }

    // ------------------------------------------------------------------ loading

    /**
     * Loads and parses the document at {@code path} (under Common/UI/Custom of the asset packs).
     *
     * @throws IllegalArgumentException when no pack has it or it does not parse
     */
    @Nonnull
    public static UIDocument load(@Nonnull String path) {
        return parse(path, read(path));
    }

    /** Parses inline document text; {@code path} names it in errors and resolves its imports. */
    @Nonnull
    public static UIDocument parse(@Nonnull String path, @Nonnull String text) {
        UIDocument doc = new UIDocument(path);
        Parser p = new Parser(doc, tokenize(path, text));
        p.statements(null, true);
        return doc;
    }

    @Nonnull
    private static String read(@Nonnull String path) {
        AssetModule module = AssetModule.get();
        List<AssetPack> packs = module == null ? List.of() : new ArrayList<>(module.getAssetPacks());
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path root = packs.get(i).getRoot();
            if (root == null) continue;
            Path file = root.resolve("Common/UI/Custom/" + path);
            if (Files.isRegularFile(file)) {
                try {
                    return Files.readString(file, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read UI document " + path + ": " + e.getMessage(), e);
                }
            }
        }
        throw new IllegalArgumentException("no asset pack has UI document Common/UI/Custom/" + path);
    }

    /** Resolves an import path written in this document (relative to its folder). */
    @Nonnull
    public String resolveImport(@Nonnull String alias) {
        String rel = imports.get(alias);
        if (rel == null) {
            throw new IllegalArgumentException(path + ": unknown import $" + alias);
        }
        int slash = path.lastIndexOf('/');
        String base = slash < 0 ? "" : path.substring(0, slash + 1);
        List<String> parts = new ArrayList<>();
        for (String s : (base + rel).split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else {
                parts.add(s);
            }
        }
        return String.join("/", parts);
    }

    // ------------------------------------------------------------------ tokens

    private enum T { IDENT, HASH, AT, DOLLAR, PCT, STRING, NUMBER, SPREAD, PUNCT, END }

    private record Token(T kind, String text, int line) {
        boolean is(String punct) {
            return (kind == T.PUNCT || kind == T.SPREAD) && text.equals(punct);
        }
    }

    @Nonnull
    private static List<Token> tokenize(@Nonnull String path, @Nonnull String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int line = 1;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c) || c == '\uFEFF') {
                i++;
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                while (i < n && s.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                int end = s.indexOf("*/", i + 2);
                if (end < 0) throw new IllegalArgumentException(path + ":" + line + ": unclosed comment");
                for (int k = i; k < end; k++) if (s.charAt(k) == '\n') line++;
                i = end + 2;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (j < n && s.charAt(j) != '"') {
                    char d = s.charAt(j);
                    if (d == '\\' && j + 1 < n) {
                        char e = s.charAt(++j);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else {
                        if (d == '\n') line++;
                        sb.append(d);
                    }
                    j++;
                }
                if (j >= n) throw new IllegalArgumentException(path + ":" + line + ": unclosed string");
                out.add(new Token(T.STRING, sb.toString(), line));
                i = j + 1;
            } else if (c == '#' || c == '@' || c == '$' || c == '%') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || (c == '%' && s.charAt(j) == '.'))) j++;
                if (j == i + 1) throw new IllegalArgumentException(path + ":" + line + ": lone '" + c + "'");
                T kind = c == '#' ? T.HASH : c == '@' ? T.AT : c == '$' ? T.DOLLAR : T.PCT;
                out.add(new Token(kind, s.substring(i + 1, j), line));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                out.add(new Token(T.IDENT, s.substring(i, j), line));
                i = j;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i + 1;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                out.add(new Token(T.NUMBER, s.substring(i, j), line));
                i = j;
            } else if (s.startsWith("...", i)) {
                out.add(new Token(T.SPREAD, "...", line));
                i += 3;
            } else if ("{}()[]:;,=.+-*/".indexOf(c) >= 0) {
                out.add(new Token(T.PUNCT, String.valueOf(c), line));
                i++;
            } else {
                throw new IllegalArgumentException(path + ":" + line + ": unexpected character '" + c + "'");
            }
        }
        out.add(new Token(T.END, "", line));
        return out;
    }

    // ------------------------------------------------------------------ parser

    private static final class Parser {
        private final UIDocument doc;
        private final List<Token> tokens;
        private int pos;

        Parser(UIDocument doc, List<Token> tokens) {
            this.doc = doc;
            this.tokens = tokens;
        }

        private Token peek(int ahead) {
            return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
        }

        private Token next() {
            Token t = peek(0);
            if (t.kind != T.END) pos++;
            return t;
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(doc.path + ":" + peek(0).line + ": " + msg);
        }

        /** Statements of the document (owner null) or of an element body, up to '}' or the end. */
        void statements(@Nullable Element owner, boolean topLevel) {
            while (true) {
                Token t = peek(0);
                if (t.kind == T.END) {
                    if (!topLevel) throw error("missing '}'");
                    return;
                }
                if (t.is("}")) {
                    if (topLevel) throw error("unexpected '}'");
                    return;
                }
                if (t.is(";")) {
                    next();
                    continue;
                }
                if (t.kind == T.DOLLAR && peek(1).is("=")) {
                    next();
                    next();
                    Token path = next();
                    if (path.kind != T.STRING) throw error("import $" + t.text + " needs a quoted path");
                    doc.imports.put(t.text, path.text);
                    expectEnd();
                } else if (t.kind == T.AT && peek(1).is("=")) {
                    next();
                    next();
                    doc.named.put(t.text, namedValue());
                } else if (t.kind == T.IDENT && peek(1).is(":")) {
                    if (owner == null) throw error("property " + t.text + " outside an element");
                    next();
                    next();
                    owner.properties.put(t.text, rawValue());
                } else {
                    Element e = element();
                    if (owner == null) doc.roots.add(e);
                    else owner.children.add(e);
                }
            }
        }

        private void expectEnd() {
            if (peek(0).is(";")) next();
            else if (!peek(0).is("}") && peek(0).kind != T.END) throw error("missing ';'");
        }

        /** A named value: an element definition when a '{' follows its head, else raw text. */
        private Named namedValue() {
            int save = pos;
            if (looksLikeElementHead()) {
                Element e = element();
                if (peek(0).is(";")) next();
                return new Named(null, e);
            }
            pos = save;
            return new Named(rawValue(), null);
        }

        /** True when the tokens up to the next '{' form an element head (type and/or #id). */
        private boolean looksLikeElementHead() {
            int i = 0;
            while (true) {
                Token t = peek(i);
                if (t.is("{")) return i > 0;
                if (t.kind == T.IDENT || t.kind == T.HASH || t.kind == T.AT || t.kind == T.DOLLAR || t.is(".")) {
                    i++;
                    continue;
                }
                return false;
            }
        }

        /** Element head ("Type #Id", "#Id", "$C.@Tpl #Id") then "{ body }". */
        private Element element() {
            StringBuilder type = new StringBuilder();
            String id = null;
            while (!peek(0).is("{")) {
                Token t = next();
                switch (t.kind) {
                    case HASH -> {
                        if (id != null) throw error("element has two ids");
                        id = t.text;
                    }
                    case IDENT -> type.append(t.text);
                    case AT -> type.append('@').append(t.text);
                    case DOLLAR -> type.append('$').append(t.text);
                    case PUNCT -> {
                        if (!t.text.equals(".")) throw error("unexpected '" + t.text + "' in element head");
                        type.append('.');
                    }
                    default -> throw error("unexpected '" + t.text + "' in element head");
                }
            }
            next();
            Element e = new Element(type.isEmpty() ? "Group" : type.toString(), id);
            statements(e, false);
            next(); // '}'
            return e;
        }

        /** Raw value text up to ';' (or a closing '}') outside brackets; strings keep their quotes. */
        private String rawValue() {
            StringBuilder sb = new StringBuilder();
            int depth = 0;
            while (true) {
                Token t = peek(0);
                if (t.kind == T.END) throw error("value not closed");
                if (depth == 0 && (t.is(";") || t.is("}"))) break;
                next();
                if (t.is("(") || t.is("[") || t.is("{")) depth++;
                if (t.is(")") || t.is("]") || t.is("}")) depth--;
                if (!sb.isEmpty() && !t.is(")") && !t.is(",") && !t.is(":") && !t.is("]")
                        && !t.is(".") && !endsWithOpen(sb)) {
                    sb.append(' ');
                }
                sb.append(switch (t.kind) {
                    case STRING -> "\"" + t.text + "\"";
                    case HASH -> "#" + t.text;
                    case AT -> "@" + t.text;
                    case DOLLAR -> "$" + t.text;
                    case PCT -> "%" + t.text;
                    default -> t.text;
                });
            }
            if (peek(0).is(";")) next();
            return sb.toString();
        }

        private static boolean endsWithOpen(StringBuilder sb) {
            char c = sb.charAt(sb.length() - 1);
            return c == '(' || c == '[' || c == '.';
        }
    }
}
