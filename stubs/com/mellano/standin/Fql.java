/*
 * Stand-in for Facebook's FQL query engine (the service behind "method/fql.query"): runs a query
 * of the form
 *
 *   SELECT a, b.c, now() FROM table [WHERE condition] [ORDER BY a [DESC], ...] [LIMIT n]
 *
 * over the tables of a FacebookServer. A condition takes AND, OR, NOT, brackets, = != <> < > <= >=,
 * IN (list) and IN (SELECT one column ...), + and -, 'strings' (\' or '' for a quote), numbers,
 * the functions me(), now(), strpos(text, part), lower(text), upper(text), strlen(text), and
 * dotted paths into a row's objects (comments.comment_list.fromid: any of the comments' senders).
 * A selected function is answered under the name "anon", as the service does. A malformed query
 * throws IllegalArgumentException with the reason.
 */
package com.mellano.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fql {

    /** The data a query reads: its tables and who "me()" is. */
    public interface Tables {
        List<JSONObject> table(String name);
        String me();
    }

    private final Tables tables;
    private List<String> tokens;
    private int pos;

    public Fql(Tables tables) {
        this.tables = tables;
    }

    /** Runs the query and returns its rows. */
    public JSONArray run(String query) {
        tokens = tokenize(query);
        pos = 0;
        Select select = parseSelect();
        if (pos < tokens.size()) throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "'");
        JSONArray out = new JSONArray();
        for (JSONObject row : select.rows()) {
            JSONObject item = new JSONObject();
            try {
                for (int i = 0; i < select.fields.size(); i++) {
                    Object value = eval(select.fields.get(i), row);
                    item.put(select.names.get(i), value == null ? "" : value);
                }
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            out.put(item);
        }
        return out;
    }

    // ------------------------------------------------------------------ parsing

    private static final String SYMBOLS = "(),=<>!+-*";

    private static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder s = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= text.length()) throw new IllegalArgumentException("unterminated string");
                    char d = text.charAt(i);
                    if (d == '\\' && i + 1 < text.length()) {
                        s.append(text.charAt(i + 1));
                        i += 2;
                    } else if (d == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        s.append('\'');
                        i += 2;
                    } else if (d == '\'') {
                        i++;
                        break;
                    } else {
                        s.append(d);
                        i++;
                    }
                }
                out.add(s.toString());
            } else if (c == '<' || c == '>' || c == '!') {
                if (i + 1 < text.length() && (text.charAt(i + 1) == '=' || (c == '<' && text.charAt(i + 1) == '>'))) {
                    out.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            } else if (SYMBOLS.indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '"') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'
                        || text.charAt(i) == '"')) i++;
                out.add(text.substring(start, i).replace("\"", ""));
            } else {
                throw new IllegalArgumentException("unexpected character '" + c + "'");
            }
        }
        return out;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) throw new IllegalArgumentException("expected " + word + " at '" + peek() + "'");
    }

    /** One SELECT: its field expressions and names, table, condition, order and limit. */
    private class Select {
        List<Object> fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String table;
        Object where;
        List<Object> order = new ArrayList<>();
        List<Boolean> descending = new ArrayList<>();
        int limit = -1;

        List<JSONObject> rows() {
            List<JSONObject> source = tables.table(table);
            if (source == null) throw new IllegalArgumentException("unknown table " + table);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject row : source) {
                if (where == null || truth(eval(where, row))) out.add(row);
            }
            if (!order.isEmpty()) {
                Collections.sort(out, (a, b) -> {
                    for (int i = 0; i < order.size(); i++) {
                        int c = compare(eval(order.get(i), a), eval(order.get(i), b));
                        if (c != 0) return descending.get(i) ? -c : c;
                    }
                    return 0;
                });
            }
            if (limit >= 0 && out.size() > limit) out = out.subList(0, limit);
            return out;
        }
    }

    private Select parseSelect() {
        Select select = new Select();
        expect("select");
        do {
            Object field = parseAdd();
            select.fields.add(field);
            select.names.add(field instanceof String[] ? ((String[]) field)[0] : "anon");
        } while (accept(","));
        expect("from");
        select.table = tokens.get(pos++).toLowerCase(Locale.US);
        // WHERE is optional here, so a query without one returns every row of the table; the FQL
        // service instead rejects a query whose WHERE clause does not test an indexable column of
        // the table.
        if (accept("where")) select.where = parseOr();
        if (accept("order")) {
            expect("by");
            do {
                select.order.add(parseAdd());
                select.descending.add(accept("desc"));
                accept("asc");
            } while (accept(","));
        }
        if (accept("limit")) select.limit = Integer.parseInt(tokens.get(pos++));
        return select;
    }

    // Expressions are kept as small arrays: String[]{path} a field, Object[]{op, args...} an
    // operation, Long / String a literal, Select a sub-query.

    private Object parseOr() {
        Object left = parseAnd();
        while (accept("or")) left = new Object[] { "or", left, parseAnd() };
        return left;
    }

    private Object parseAnd() {
        Object left = parseNot();
        while (accept("and")) left = new Object[] { "and", left, parseNot() };
        return left;
    }

    private Object parseNot() {
        if (accept("not")) return new Object[] { "not", parseNot() };
        return parseCompare();
    }

    private Object parseCompare() {
        Object left = parseAdd();
        String op = peek();
        if (op.equals("=") || op.equals("!=") || op.equals("<>") || op.equals("<") || op.equals(">") || op.equals("<=") || op.equals(">=")) {
            pos++;
            return new Object[] { op, left, parseAdd() };
        }
        boolean negated = false;
        if (peek().equalsIgnoreCase("not") && pos + 1 < tokens.size() && tokens.get(pos + 1).equalsIgnoreCase("in")) {
            pos++;
            negated = true;
        }
        if (accept("in")) {
            expect("(");
            Object set;
            if (peek().equalsIgnoreCase("select")) {
                set = parseSelect();
            } else {
                List<Object> items = new ArrayList<>();
                if (!peek().equals(")")) {
                    do {
                        items.add(parseAdd());
                    } while (accept(","));
                }
                set = items;
            }
            expect(")");
            Object in = new Object[] { "in", left, set };
            return negated ? new Object[] { "not", in } : in;
        }
        return left;
    }

    private Object parseAdd() {
        Object left = parsePrimary();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            left = new Object[] { op, left, parsePrimary() };
        }
        return left;
    }

    private Object parsePrimary() {
        String token = peek();
        if (token.isEmpty()) throw new IllegalArgumentException("unexpected end of query");
        pos++;
        if (token.equals("(")) {
            Object inner = parseOr();
            expect(")");
            return inner;
        }
        if (token.equals("-")) return new Object[] { "-", 0L, parsePrimary() };
        if (token.startsWith("'")) return token.substring(1);
        if (token.matches("\\d+")) return Long.parseLong(token);
        if (token.matches("\\d*\\.\\d+")) return Double.parseDouble(token);
        if (accept("(")) {
            List<Object> call = new ArrayList<>();
            call.add("call:" + token.toLowerCase(Locale.US));
            if (!peek().equals(")")) {
                do {
                    call.add(parseOr());
                } while (accept(","));
            }
            expect(")");
            return call.toArray();
        }
        if (token.equals("*")) throw new IllegalArgumentException("FQL does not take SELECT *");
        return new String[] { token };
    }

    // ------------------------------------------------------------------ evaluation

    /** Values met going through arrays on a path: a condition holds when one of them does. */
    private static class Many extends ArrayList<Object> {
    }

    private Object eval(Object expr, JSONObject row) {
        if (expr instanceof String[]) return path(row, ((String[]) expr)[0]);
        if (!(expr instanceof Object[])) return expr;
        Object[] e = (Object[]) expr;
        String op = (String) e[0];
        switch (op) {
        case "or":
            return truth(eval(e[1], row)) || truth(eval(e[2], row));
        case "and":
            return truth(eval(e[1], row)) && truth(eval(e[2], row));
        case "not":
            return !truth(eval(e[1], row));
        case "in":
            return in(eval(e[1], row), e[2], row);
        case "+":
        case "-": {
            double a = number(eval(e[1], row)), b = number(eval(e[2], row));
            double r = op.equals("+") ? a + b : a - b;
            return r == Math.rint(r) ? (Object) (long) r : (Object) r;
        }
        case "call:me":
            return tables.me();
        case "call:now":
            return System.currentTimeMillis() / 1000;
        case "call:strpos": {
            String text = text(eval(e[1], row)), part = text(eval(e[2], row));
            return (long) text.indexOf(part);
        }
        case "call:lower":
            return text(eval(e[1], row)).toLowerCase(Locale.US);
        case "call:upper":
            return text(eval(e[1], row)).toUpperCase(Locale.US);
        case "call:strlen":
            return (long) text(eval(e[1], row)).length();
        default:
            // Only me(), now(), strpos(), lower(), upper() and strlen() are known in this stub, so
            // the service's other functions, such as rand(), concat() and substr(), fail here with
            // "unknown function".
            if (op.startsWith("call:")) throw new IllegalArgumentException("unknown function " + op.substring(5));
            return test(op, eval(e[1], row), eval(e[2], row));
        }
    }

    private boolean in(Object value, Object set, JSONObject row) {
        List<Object> members = new ArrayList<>();
        if (set instanceof Select) {
            Select select = (Select) set;
            for (JSONObject member : select.rows()) members.add(eval(select.fields.get(0), member));
        } else {
            for (Object item : (List<?>) set) members.add(eval(item, row));
        }
        for (Object member : members) {
            if (test("=", value, member)) return true;
        }
        return false;
    }

    private static boolean test(String op, Object a, Object b) {
        if (a instanceof Many) {
            for (Object item : (Many) a) if (test(op, item, b)) return true;
            return false;
        }
        int c = compare(a, b);
        switch (op) {
        case "=": return c == 0;
        case "!=":
        case "<>": return c != 0;
        case "<": return c < 0;
        case ">": return c > 0;
        case "<=": return c <= 0;
        default: return c >= 0;
        }
    }

    private static int compare(Object a, Object b) {
        if (isNumber(a) && isNumber(b)) return Double.compare(number(a), number(b));
        return text(a).compareToIgnoreCase(text(b));
    }

    private static boolean isNumber(Object o) {
        if (o instanceof Number) return true;
        return o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?");
    }

    private static double number(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(text(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String text(Object o) {
        if (o == null || o == JSONObject.NULL) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return Long.toString(((Double) o).longValue());
        return o.toString();
    }

    private static boolean truth(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        return o != null && !text(o).isEmpty();
    }

    /** The value at a dotted path of the row; through an array, every element's value. */
    private static Object path(JSONObject row, String path) {
        Object value = row;
        for (String part : path.split("\\.")) {
            value = step(value, part);
            if (value == null) return null;
        }
        return value instanceof Object[] ? ((Object[]) value)[0] : value;
    }

    private static Object step(Object value, String key) {
        if (value instanceof JSONObject) {
            Object next = ((JSONObject) value).opt(key);
            if (next instanceof JSONArray) {
                JSONArray array = (JSONArray) next;
                Many many = new Many();
                for (int i = 0; i < array.length(); i++) many.add(array.opt(i));
                // a whole array asked for by its own name stays the array
                return new Object[] { array, many };
            }
            return next;
        }
        if (value instanceof Object[]) return step(((Object[]) value)[1], key);
        if (value instanceof Many) {
            Many out = new Many();
            for (Object item : (Many) value) {
                Object next = step(item, key);
                if (next instanceof Object[]) out.addAll((Many) ((Object[]) next)[1]);
                else if (next != null) out.add(next);
            }
            return out;
        }
        return null;
    }
}
