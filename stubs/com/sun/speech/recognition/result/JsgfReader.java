// Stand-in for the JSGF reader of the obfuscated engine com.sun.speech.recognition.result.b_2
// (see b_2.java): turns JSGF text into a JsgfGrammar.
package com.sun.speech.recognition.result;

import java.util.ArrayList;
import java.util.List;

import javax.speech.recognition.GrammarException;

/**
 * Reads one JSGF grammar:
 * <pre>
 * #JSGF V1.0;                      (optional header; version, encoding, locale ignored)
 * grammar com.mellano.SMS;         (required)
 * import &lt;com.mellano.Names.*&gt;;    (optional)
 * public &lt;rule&gt; = expansion;      (public rules are what texts are matched against)
 * &lt;helper&gt; = expansion;            (private rules, for references)
 * </pre>
 * Expansions: words, "quoted words", &lt;rule&gt;, &lt;NULL&gt;, &lt;VOID&gt;, ( a | b ),
 * [ optional ], x*, x+, x {tag}, /weight/ before each alternative, the word wildcard.
 * Comments: // to the end of the line and &#47;* ... *&#47;.
 */
final class JsgfReader {
    private final String text;
    private final b_2 recognizer;
    private int pos;
    private JsgfGrammar grammar;

    JsgfReader(String text, b_2 recognizer) {
        this.text = text;
        this.recognizer = recognizer;
    }

    JsgfGrammar read() throws GrammarException {
        skipSpace();
        if (text.startsWith("#JSGF", pos)) {
            readUntil(';');
        }
        skipSpace();
        if (!readKeyword("grammar")) {
            throw error("the grammar must start with \"grammar <name>;\"");
        }
        String name = readUntil(';').trim();
        if (name.length() == 0 || name.matches(".*\\s.*")) {
            throw error("bad grammar name \"" + name + "\"");
        }
        grammar = new JsgfGrammar(recognizer, name);
        skipSpace();
        while (pos < text.length()) {
            if (readKeyword("import")) {
                skipSpace();
                expect('<');
                String imported = readUntil('>').trim();
                skipSpace();
                expect(';');
                grammar.imports.add(imported);
            } else {
                boolean isPublic = readKeyword("public");
                skipSpace();
                expect('<');
                String ruleName = readUntil('>').trim();
                if (ruleName.length() == 0 || ruleName.equals("NULL") || ruleName.equals("VOID")
                        || ruleName.indexOf('.') >= 0) {
                    throw error("bad rule name <" + ruleName + ">");
                }
                if (grammar.rules.containsKey(ruleName)) {
                    throw error("rule <" + ruleName + "> is defined twice");
                }
                skipSpace();
                expect('=');
                Expansion expansion = readAlternatives();
                expect(';');
                grammar.rules.put(ruleName, new JsgfGrammar.RuleDef(ruleName, isPublic, expansion));
            }
            skipSpace();
        }
        grammar.linkOwnRules();
        return grammar;
    }

    /** alternatives := [/w/] sequence ( "|" [/w/] sequence )* */
    private Expansion readAlternatives() throws GrammarException {
        List<Expansion> choices = new ArrayList<Expansion>();
        List<Float> weights = new ArrayList<Float>();
        while (true) {
            skipSpace();
            if (peek() == '/' && pos + 1 < text.length() && ".0123456789".indexOf(text.charAt(pos + 1)) >= 0) {
                pos++;
                String w = readUntil('/').trim();
                try {
                    weights.add(Float.valueOf(w));
                } catch (NumberFormatException e) {
                    throw error("bad weight /" + w + "/");
                }
            }
            choices.add(readSequence());
            skipSpace();
            if (peek() != '|') {
                break;
            }
            pos++;
        }
        if (!weights.isEmpty() && weights.size() != choices.size()) {
            throw error("either every alternative has a weight or none has");
        }
        if (choices.size() == 1) {
            return choices.get(0);
        }
        float[] w = null;
        if (!weights.isEmpty()) {
            w = new float[weights.size()];
            for (int i = 0; i < w.length; i++) {
                w[i] = weights.get(i);
            }
        }
        return new Expansion.Alternatives(choices.toArray(new Expansion[0]), w);
    }

    /** sequence := item+, ending before "|", ";", ")" or "]" */
    private Expansion readSequence() throws GrammarException {
        List<Expansion> parts = new ArrayList<Expansion>();
        while (true) {
            skipSpace();
            char c = peek();
            if (c == 0 || c == '|' || c == ';' || c == ')' || c == ']') {
                break;
            }
            parts.add(readItem());
        }
        if (parts.isEmpty()) {
            throw error("empty alternative");
        }
        return parts.size() == 1 ? parts.get(0) : new Expansion.Sequence(parts.toArray(new Expansion[0]));
    }

    /** item := primary ( "*" | "+" | {tag} )* */
    private Expansion readItem() throws GrammarException {
        Expansion item;
        char c = peek();
        if (c == '(') {
            pos++;
            item = readAlternatives();
            expect(')');
        } else if (c == '[') {
            pos++;
            item = new Expansion.Repeat(readAlternatives(), 0, 1);
            expect(']');
        } else if (c == '<') {
            pos++;
            String name = readUntil('>').trim();
            if (name.equals("NULL") || name.equals("VOID")) {
                item = new Expansion.Special(name.equals("NULL"));
            } else if (name.length() == 0) {
                throw error("empty rule reference <>");
            } else {
                Expansion.RuleRef ref = new Expansion.RuleRef(name, grammar);
                grammar.references.add(ref);
                item = ref;
            }
        } else if (c == '{') {
            // a tag with nothing before it belongs to an empty part
            item = new Expansion.Special(true);
        } else if (c == '"') {
            pos++;
            item = readQuotedToken();
        } else {
            String word = readWord();
            if (word.length() == 0) {
                throw error("unexpected '" + c + "'");
            }
            item = word.equals(Expansion.Wildcard.WORD) ? new Expansion.Wildcard()
                    : new Expansion.Token(new String[] { word.toLowerCase() });
        }
        while (true) {
            skipSpace();
            c = peek();
            if (c == '*') {
                pos++;
                item = new Expansion.Repeat(item, 0, Expansion.Repeat.MANY);
            } else if (c == '+') {
                pos++;
                item = new Expansion.Repeat(item, 1, Expansion.Repeat.MANY);
            } else if (c == '{') {
                pos++;
                item = new Expansion.Tagged(item, readTag());
            } else {
                return item;
            }
        }
    }

    /** "new york" is met as the words new, york; \" and \\ stand for " and \. */
    private Expansion readQuotedToken() throws GrammarException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("unclosed quoted token");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                break;
            }
            if (c == '\\' && pos < text.length()) {
                c = text.charAt(pos++);
            }
            sb.append(c);
        }
        String quoted = sb.toString().trim().toLowerCase();
        if (quoted.length() == 0) {
            throw error("empty quoted token");
        }
        // Splitting the quoted text on white space makes "new york" two tokens, each of which must
        // match a separate word. In the JSGF standard, a quoted token, white space included, is
        // one single token.
        return new Expansion.Token(quoted.split("\\s+"));
    }

    /** The text up to the closing "}", trimmed; \} and \{ stand for the braces. */
    private String readTag() throws GrammarException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("unclosed tag");
            }
            char c = text.charAt(pos++);
            if (c == '}') {
                break;
            }
            if (c == '\\' && pos < text.length() && (text.charAt(pos) == '}' || text.charAt(pos) == '{')) {
                c = text.charAt(pos++);
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /** A bare word: up to white space, a comment or one of ; = | * + < > ( ) [ ] { } " */
    private String readWord() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c) || ";=|*+<>()[]{}\"".indexOf(c) >= 0 || startsComment()) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }

    /** Reads a keyword followed by white space or "&lt;"; leaves pos alone when it is not there. */
    private boolean readKeyword(String keyword) {
        int end = pos + keyword.length();
        if (text.startsWith(keyword, pos) && end < text.length()
                && (Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '<')) {
            pos = end;
            return true;
        }
        return false;
    }

    /** The text up to the given character, which is passed over. */
    private String readUntil(char end) throws GrammarException {
        int found = text.indexOf(end, pos);
        if (found < 0) {
            throw error("missing '" + end + "'");
        }
        String part = text.substring(pos, found);
        pos = found + 1;
        return part;
    }

    private void expect(char c) throws GrammarException {
        skipSpace();
        if (peek() != c) {
            throw error("expected '" + c + "'" + (pos < text.length() ? " but found '" + peek() + "'" : " at the end"));
        }
        pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private boolean startsComment() {
        return text.startsWith("//", pos) || text.startsWith("/*", pos);
    }

    /** Passes white space (and a byte-order mark) and comments. */
    private void skipSpace() throws GrammarException {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c) || c == '\uFEFF') {
                pos++;
            } else if (text.startsWith("//", pos)) {
                int eol = text.indexOf('\n', pos);
                pos = eol < 0 ? text.length() : eol + 1;
            } else if (text.startsWith("/*", pos)) {
                int close = text.indexOf("*/", pos + 2);
                if (close < 0) {
                    throw error("unclosed comment");
                }
                pos = close + 2;
            } else {
                return;
            }
        }
    }

    private GrammarException error(String what) {
        int line = 1;
        for (int i = 0; i < pos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        String where = grammar == null ? "JSGF" : "grammar " + grammar.getName();
        return new GrammarException(where + ", line " + line + ": " + what);
    }
}
