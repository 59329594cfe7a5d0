// Stand-in for com.sun.speech.recognition.result.b_2, an obfuscated class of the JSGF engine the
// app was built with (no registry serves it). It acts as the text recognizer: it reads JSGF
// grammars (JsgfReader), keeps them by name and commits them; the grammars match texts
// themselves (JsgfGrammar.parse). Only the members the app calls are public.
package com.sun.speech.recognition.result;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.speech.EngineStateError;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.RuleGrammar;

/**
 * A recognizer of typed text against JSGF rule grammars. allocate() must come first. A grammar
 * loaded with loadJSGF replaces any loaded grammar of the same name; commitChanges() checks the
 * references of the grammars loaded since the last commit and makes them active (when enabled).
 */
public class b_2 {
    private boolean allocated;
    /** The loaded grammars by full name, in loading order. */
    private final Map<String, JsgfGrammar> grammars = new LinkedHashMap<String, JsgfGrammar>();
    private final List<JsgfGrammar> uncommitted = new ArrayList<JsgfGrammar>();

    public synchronized void allocate() {
        allocated = true;
    }

    /** Reads one JSGF grammar from the reader (which is read to its end, not closed). */
    public RuleGrammar loadJSGF(Reader reader) throws GrammarException {
        checkAllocated();
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            int n;
            while ((n = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new GrammarException("Could not read the grammar: " + e.getMessage());
        }
        JsgfGrammar grammar = new JsgfReader(sb.toString(), this).read();
        synchronized (this) {
            JsgfGrammar old = grammars.put(grammar.getName(), grammar);
            if (old != null) {
                uncommitted.remove(old);
            }
            uncommitted.add(grammar);
        }
        return grammar;
    }

    /**
     * Commits the grammars loaded since the last commit. A reference to another grammar's rule is
     * resolved when a text is matched, so a grammar may refer to one that is loaded (or rebuilt)
     * later; until then that reference matches nothing.
     */
    public synchronized void commitChanges() throws GrammarException {
        checkAllocated();
        for (JsgfGrammar grammar : uncommitted) {
            grammar.setCommitted();
        }
        uncommitted.clear();
    }

    /** A loaded grammar by its full name ("com.mellano.Names") or its last part ("Names"). */
    synchronized JsgfGrammar findGrammar(String name) {
        JsgfGrammar grammar = grammars.get(name);
        if (grammar != null) {
            return grammar;
        }
        for (JsgfGrammar g : grammars.values()) {
            if (g.getSimpleName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    private synchronized void checkAllocated() {
        if (!allocated) {
            throw new EngineStateError("The recognizer is not allocated");
        }
    }
}
