// Stand-in for the rule grammars of the obfuscated JSGF engine com.sun.speech.recognition.result.b_2
// (see b_2.java): a grammar read from JSGF text, matched against recognized text.
package com.sun.speech.recognition.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleParse;

/**
 * A JSGF grammar held by a b_2 recognizer. It starts disabled; it is active once enabled and
 * committed. Its wildcards are active until switched off.
 */
final class JsgfGrammar implements RuleGrammar {

    /** One rule as written: "[public] &lt;name&gt; = expansion;". */
    static final class RuleDef {
        final String name;
        final boolean isPublic;
        final Expansion expansion;

        RuleDef(String name, boolean isPublic, Expansion expansion) {
            this.name = name;
            this.isPublic = isPublic;
            this.expansion = expansion;
        }
    }

    private final b_2 recognizer;
    private final String name;
    private final String packageName;
    private final String simpleName;
    final LinkedHashMap<String, RuleDef> rules = new LinkedHashMap<String, RuleDef>();
    /** The names of "import &lt;...&gt;;" lines, e.g. "com.mellano.Names.*". */
    final List<String> imports = new ArrayList<String>();
    /** Every rule reference in the grammar, linked when the grammar is read and committed. */
    final List<Expansion.RuleRef> references = new ArrayList<Expansion.RuleRef>();
    private volatile boolean enabled;
    private volatile boolean committed;
    private volatile boolean wildcardsActive = true;
    private volatile boolean processWildcardsOnSecondPass;
    private volatile String[] keywords;
    /** Whether a rule of the grammar itself holds a wildcard token; set once it is read. */
    private boolean containsWildcards;

    JsgfGrammar(b_2 recognizer, String name) {
        this.recognizer = recognizer;
        this.name = name;
        int dot = name.lastIndexOf('.');
        packageName = dot > 0 ? name.substring(0, dot) : null;
        simpleName = name.substring(dot + 1);
    }

    public String getName() {
        return name;
    }

    String getSimpleName() {
        return simpleName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The stand-in engine always has the focus, so only enabling and committing count. */
    public boolean isActive() {
        return enabled && committed;
    }

    void setCommitted() {
        committed = true;
    }

    public Rule getRule(String ruleName) {
        RuleDef def = findOwnRule(ruleName);
        return def == null ? null : def.expansion;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public boolean isContainsWildcards() {
        return containsWildcards;
    }

    public void setWildcardsAreActive(boolean active) {
        wildcardsActive = active;
    }

    public boolean isProcessWildcardsOnSecondPass() {
        return processWildcardsOnSecondPass;
    }

    public void setProcessWildcardsOnSecondPass(boolean secondPass) {
        processWildcardsOnSecondPass = secondPass;
    }

    public RuleParse parse(String text, String ruleName) throws GrammarException {
        String trimmed = text.trim();
        final String[] words = trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
        Expansion.Input in = new Expansion.Input(words, this, wildcardsActive);
        List<RuleDef> candidates = new ArrayList<RuleDef>();
        if (ruleName != null) {
            RuleDef def = findOwnRule(ruleName);
            if (def == null) {
                return null;
            }
            candidates.add(def);
        } else {
            for (RuleDef def : rules.values()) {
                if (def.isPublic) {
                    candidates.add(def);
                }
            }
        }
        for (RuleDef def : candidates) {
            final Expansion.TagHit[] found = new Expansion.TagHit[1];
            boolean matched;
            try {
                matched = def.expansion.match(in, 0, null, (pos, tags) -> {
                    if (pos != words.length) {
                        return false;
                    }
                    found[0] = tags;
                    return true;
                });
            } catch (StackOverflowError e) {
                throw new GrammarException("Rule <" + def.name + "> of grammar " + name
                        + " refers to itself without end");
            }
            if (matched) {
                return new JsgfParse(new RuleName(packageName, simpleName, def.name), def.expansion,
                        words, found[0]);
            }
        }
        return null;
    }

    /** A rule of this grammar, by its name with or without "&lt;&gt;" and grammar prefix. */
    private RuleDef findOwnRule(String ruleName) {
        String n = ruleName.trim();
        if (n.startsWith("<") && n.endsWith(">")) {
            n = n.substring(1, n.length() - 1);
        }
        int dot = n.lastIndexOf('.');
        if (dot > 0) {
            String grammarPart = n.substring(0, dot);
            if (!grammarPart.equals(name) && !grammarPart.equals(simpleName)) {
                return null;
            }
            n = n.substring(dot + 1);
        }
        return rules.get(n);
    }

    /**
     * Links the references to this grammar's own rules and notes whether it holds wildcards;
     * called once the text is read.
     */
    void linkOwnRules() throws GrammarException {
        for (RuleDef def : rules.values()) {
            containsWildcards |= def.expansion.containsWildcard();
        }
        for (Expansion.RuleRef ref : references) {
            int dot = ref.name.lastIndexOf('.');
            boolean own;
            if (dot < 0) {
                ref.local = rules.get(ref.name);
                own = imports.isEmpty();
            } else {
                String grammarPart = ref.name.substring(0, dot);
                own = grammarPart.equals(name) || grammarPart.equals(simpleName);
                if (own) {
                    ref.local = rules.get(ref.name.substring(dot + 1));
                }
            }
            if (own && ref.local == null) {
                throw new GrammarException("Grammar " + name + " refers to the undefined rule <"
                        + ref.name + ">");
            }
        }
    }

    /**
     * A public rule of another loaded grammar: by a qualified name ("Names.first",
     * "com.mellano.Names.first") or by a simple name brought in with an import.
     */
    RuleDef resolveForeign(String ruleName) {
        int dot = ruleName.lastIndexOf('.');
        if (dot > 0) {
            return publicRule(ruleName.substring(0, dot), ruleName.substring(dot + 1));
        }
        for (String imported : imports) {
            int idot = imported.lastIndexOf('.');
            if (idot <= 0) {
                continue;
            }
            String last = imported.substring(idot + 1);
            if (last.equals("*") || last.equals(ruleName)) {
                RuleDef def = publicRule(imported.substring(0, idot), ruleName);
                if (def != null) {
                    return def;
                }
            }
        }
        return null;
    }

    private RuleDef publicRule(String grammarName, String ruleName) {
        JsgfGrammar other = recognizer.findGrammar(grammarName);
        if (other == null) {
            return null;
        }
        RuleDef def = other.rules.get(ruleName);
        return def != null && def.isPublic ? def : null;
    }
}
