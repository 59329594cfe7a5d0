// Stand-in for the rule expansions of the obfuscated JSGF engine com.sun.speech.recognition.result.b_2
// (see b_2.java). Each kind knows how to match itself against the words of a text.
package com.sun.speech.recognition.result;

import javax.speech.recognition.Rule;

/**
 * One part of a rule's right-hand side. Matching walks the words left to right with
 * backtracking: each part is given the position to start at, the tags met so far and what must
 * follow it (the continuation), and it answers whether some way of matching itself lets the
 * continuation succeed. Alternatives are tried in order (heavier weights first), optional and
 * repeated parts greedily, so the first parse found is the one these preferences pick.
 */
abstract class Expansion extends Rule {

    /** What must follow a part: the position after it and the tags met up to there. */
    interface Continuation {
        boolean proceed(int pos, TagHit tags);
    }

    /** A tag met on the path: its text and the span of words of the part it follows. */
    static final class TagHit {
        final String tag;
        final int from;
        final int to;
        final TagHit previous;

        TagHit(String tag, int from, int to, TagHit previous) {
            this.tag = tag;
            this.from = from;
            this.to = to;
            this.previous = previous;
        }
    }

    /** The words being matched and the grammar whose rules are referenced. */
    static final class Input {
        final String[] words;
        final String[] lowerWords;
        final String[] plainWords;
        final JsgfGrammar grammar;
        final boolean wildcardsActive;

        Input(String[] words, JsgfGrammar grammar, boolean wildcardsActive) {
            this.words = words;
            this.grammar = grammar;
            this.wildcardsActive = wildcardsActive;
            lowerWords = new String[words.length];
            plainWords = new String[words.length];
            for (int i = 0; i < words.length; i++) {
                lowerWords[i] = words[i].toLowerCase();
                plainWords[i] = stripPunctuation(lowerWords[i]);
            }
        }

        /** Whether the text's word at pos is the grammar word (already lower case). */
        boolean wordMatches(int pos, String grammarWord) {
            return lowerWords[pos].equals(grammarWord) || plainWords[pos].equals(grammarWord);
        }

        /** "bob," and "bob?" compare as "bob"; a word of punctuation only stays as it is. */
        private static String stripPunctuation(String word) {
            int start = 0;
            int end = word.length();
            while (start < end && ".,!?;:\"".indexOf(word.charAt(start)) >= 0) {
                start++;
            }
            while (end > start && ".,!?;:\"".indexOf(word.charAt(end - 1)) >= 0) {
                end--;
            }
            return start == end ? word : word.substring(start, end);
        }
    }

    abstract boolean match(Input in, int pos, TagHit tags, Continuation next);

    /** Whether this part or one inside it is a wildcard token. */
    boolean containsWildcard() {
        return false;
    }

    /** A grammar word, or the words of a quoted token, to be met in this order. */
    static final class Token extends Expansion {
        final String[] words;

        Token(String[] words) {
            this.words = words;
        }

        boolean match(Input in, int pos, TagHit tags, Continuation next) {
            if (pos + words.length > in.words.length) {
                return false;
            }
            for (int i = 0; i < words.length; i++) {
                if (!in.wordMatches(pos + i, words[i])) {
                    return false;
                }
            }
            return next.proceed(pos + words.length, tags);
        }

    }

    /**
     * The bare word "wildcard": stands for any one word of the text while the grammar's
     * wildcards are active, and matches nothing while they are not. "wildcard *" stands for any
     * run of words.
     */
    static final class Wildcard extends Expansion {
        static final String WORD = "wildcard";

        boolean match(Input in, int pos, TagHit tags, Continuation next) {
            return in.wildcardsActive && pos < in.words.length && next.proceed(pos + 1, tags);
        }

        boolean containsWildcard() {
            return true;
        }

    }

    /** &lt;NULL&gt; matches without using a word; &lt;VOID&gt; never matches. */
    static final class Special extends Expansion {
        final boolean isNull;

        Special(boolean isNull) {
            this.isNull = isNull;
        }

        boolean match(Input in, int pos, TagHit tags, Continuation next) {
            return isNull && next.proceed(pos, tags);
        }

    }

    /** A reference to another rule, of this grammar or (qualified or imported) of another one. */
    static final class RuleRef extends Expansion {
        final String name;
        final JsgfGrammar owner;
        /** The rule when it is one of the owner's own, set when the owner is read. */
        JsgfGrammar.RuleDef local;

        RuleRef(String name, JsgfGrammar owner) {
            this.name = name;
            this.owner = owner;
        }

        boolean match(Input in, int pos, TagHit tags, Continuation next) {
            JsgfGrammar.RuleDef target = local != null ? local : owner.resolveForeign(name);
            return target != null && target.expansion.match(in, pos, tags, next);
        }

    }

    /** Parts that must follow each other. */
    static final class Sequence extends Expansion {
        final Expansion[] parts;

        Sequence(Expansion[] parts) {
            this.parts = parts;
        }

        boolean match(Input in, int pos, TagHit tags, Continuation next) {
            return matchFrom(0, in, pos, tags, next);
        }

        private boolean matchFrom(final int index, final Input in, int pos, TagHit tags, final Continuation next) {
            if (index == parts.length) {
                return next.proceed(pos, tags);
            }
            return parts[index].match(in, pos, tags, new Continuation() {
                public boolean proceed(int after, TagHit tagsAfter) {
                    return matchFrom(index + 1, in, after, tagsAfter, next);
                }
            });
        }

        boolean containsWildcard() {
            for (Expansion part : parts) {
                if (part.containsWildcard()) {
                    return true;
                }
            }
            return false;
        }

    }

    /** Parts one of which must match, tried heaviest weight first, then in written order. */
    static final class Alternatives extends Expansion {
        final Expansion[] choices;
        private final Expansion[] tryOrder;

        /** weights: the "/w/" weights as written, or null when the alternatives have none. */
        Alternatives(Expansion[] choices, float[] weights) {
            this.choices = choices;
            tryOrder = choices.clone();
            if (weights != null) {
                // a stable insertion sort keeps the written order among equal weights
                float[] w = weights.clone();
                for (int i = 1; i < tryOrder.length; i++) {
                    Expansion e = tryOrder[i];
                    float we = w[i];
                    int j = i - 1;
                    while (j >= 0 && w[j] < we) {
                        tryOrder[j + 1] = tryOrder[j];
                        w[j + 1] = w[j];
                        j--;
                    }
                    tryOrder[j + 1] = e;
                    w[j + 1] = we;
                }
            }
        }

        boolean match(Input in, int pos, TagHit tags, Continuation next) {
            for (Expansion choice : tryOrder) {
                if (choice.match(in, pos, tags, next)) {
                    return true;
                }
            }
            return false;
        }

        boolean containsWildcard() {
            for (Expansion choice : choices) {
                if (choice.containsWildcard()) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * A part taken a number of times: [x] is 0 or 1, x* is 0 or more, x+ is 1 or more. As many
     * repeats as possible are tried first.
     */
    static final class Repeat extends Expansion {
        static final int MANY = Integer.MAX_VALUE;
        final Expansion part;
        final int min;
        final int max;

        Repeat(Expansion part, int min, int max) {
            this.part = part;
            this.min = min;
            this.max = max;
        }

        boolean match(Input in, int pos, TagHit tags, Continuation next) {
            return matchCount(0, in, pos, tags, next);
        }

        private boolean matchCount(final int count, final Input in, final int pos, TagHit tags, final Continuation next) {
            if (count < max) {
                boolean more = part.match(in, pos, tags, new Continuation() {
                    public boolean proceed(int after, TagHit tagsAfter) {
                        // a repeat that uses no words only counts towards the minimum, so
                        // x* over an empty-matching x cannot loop for ever
                        return (after > pos || count < min) && matchCount(count + 1, in, after, tagsAfter, next);
                    }
                });
                if (more) {
                    return true;
                }
            }
            return count >= min && next.proceed(pos, tags);
        }

        boolean containsWildcard() {
            return part.containsWildcard();
        }

    }

    /** A part followed by a {tag}: the tag is met once the part has matched. */
    static final class Tagged extends Expansion {
        final Expansion part;
        final String tag;

        Tagged(Expansion part, String tag) {
            this.part = part;
            this.tag = tag;
        }

        boolean match(Input in, final int pos, TagHit tags, final Continuation next) {
            return part.match(in, pos, tags, new Continuation() {
                public boolean proceed(int after, TagHit tagsAfter) {
                    return next.proceed(after, new TagHit(tag, pos, after, tagsAfter));
                }
            });
        }

        boolean containsWildcard() {
            return part.containsWildcard();
        }

    }
}
