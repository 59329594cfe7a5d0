/*
 * Stand-in for the True Knowledge question-answering API (GET <base>/direct_answer?
 * api_account_id=&api_password=&question=...), answered on 127.0.0.1 from answers.txt in the
 * folder named by the system property "start.data", one question and its answer a line:
 *
 *   question|answer
 *
 * Example: "what is the capital of france|The capital of France is Paris."
 * A question is answered when its words, without punctuation and filler ("what's" = "what is",
 * "the", "a", "of", "please", "tell me"), are those of a stored question; the answer is the
 * service's XML: response understood/answered, status, text_result and tk_question_url (a page
 * of this stand-in). An unknown question is answered="false".
 */
package com.mellano.standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KnowledgeService extends WebStandin {

    private String base = "";

    public KnowledgeService() throws IOException {
        super("answers.txt");
    }

    @Override
    public String start() throws IOException {
        base = super.start();
        return base;
    }

    private static final List<String> FILLER = Arrays.asList("the", "a", "an", "of", "please", "tell", "me", "do", "you", "know");

    /** The question's content words, in order, lower case. */
    static String key(String question) {
        String text = question.toLowerCase(Locale.US).replace("what's", "what is").replace("who's", "who is")
                .replace("where's", "where is").replace("how's", "how is").replaceAll("[^a-z0-9 ]+", " ");
        StringBuilder out = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty() || FILLER.contains(word)) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word);
        }
        return out.toString();
    }

    @Override
    protected String[] answer(String path, Map<String, String> params) {
        String question = params.getOrDefault("question", "");
        String asked = key(question);
        String answer = null;
        synchronized (lines) {
            for (String line : lines) {
                int bar = line.indexOf('|');
                if (bar < 0) continue;
                String stored = key(line.substring(0, bar));
                // the app drops a trailing "is", "are", "has" or "does" before asking
                if (stored.equals(asked) || stored.replaceAll(" (is|are|has|does)$", "").equals(asked)) {
                    answer = line.substring(bar + 1).trim();
                    break;
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.append("<response understood=\"").append(answer != null).append("\" answered=\"").append(answer != null).append("\">");
        out.append("<status>").append(answer != null ? "answered" : "not understood").append("</status>");
        if (answer != null) out.append("<text_result>").append(xml(answer)).append("</text_result>");
        out.append("<tk_question_url>").append(xml(base + "/question/" + URLEncoder.encode(question, StandardCharsets.UTF_8))).append("</tk_question_url>");
        out.append("</response>");
        return new String[] { "application/xml", out.toString() };
    }
}
