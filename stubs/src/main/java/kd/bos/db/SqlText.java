/*
 * Stand-in for the host platform: reads the plug-ins' own expression and select texts (items split
 * on top-level commas, optional aliases) and rewrites the identifiers in them before H2 sees them.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class SqlText {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "is", "null", "in", "like", "as", "true", "false", "between", "asc", "desc", "distinct"));

    private SqlText() {
    }

    /** Splits on commas that are outside brackets and quotes. */
    public static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty() || !items.isEmpty()) {
            items.add(last);
        }
        return items;
    }

    /** Splits the items of every given text. */
    public static List<String> items(String... texts) {
        List<String> items = new ArrayList<>();
        for (String text : texts) {
            items.addAll(split(text));
        }
        return items;
    }

    /**
     * Splits one select item into its expression and its output name: the alias after "as" or after
     * the expression, else the expression as written.
     */
    public static String[] alias(String item) {
        List<String> tokens = tokens(item);
        List<String> words = new ArrayList<>();
        for (String t : tokens) {
            if (!t.isBlank()) {
                words.add(t);
            }
        }
        int n = words.size();
        if (n >= 2 && isIdentifier(words.get(n - 1)) && !KEYWORDS.contains(words.get(n - 1).toLowerCase())) {
            String before = words.get(n - 2);
            boolean hasAs = "as".equalsIgnoreCase(before);
            if (hasAs || isIdentifier(before) && (!KEYWORDS.contains(before.toLowerCase()) || "end".equalsIgnoreCase(before)
                    || "null".equalsIgnoreCase(before) || "true".equalsIgnoreCase(before) || "false".equalsIgnoreCase(before))
                    || before.startsWith("'") || before.endsWith(")") || Character.isDigit(before.charAt(0))) {
                String alias = words.get(n - 1);
                int cut = item.lastIndexOf(alias);
                String expr = item.substring(0, cut).trim();
                if (hasAs) {
                    expr = expr.substring(0, expr.length() - 2).trim();
                }
                return new String[]{expr, alias};
            }
        }
        return new String[]{item.trim(), item.trim()};
    }

    /**
     * Rewrites each identifier (a dotted path counts as one) through the mapper; a null answer
     * keeps it. A space is put between a quoted text and a word that follows it directly.
     */
    public static String rewrite(String expr, Function<String, String> mapper) {
        StringBuilder out = new StringBuilder();
        String previous = "";
        for (String token : tokens(expr)) {
            String piece = token;
            if (isIdentifier(token) && !KEYWORDS.contains(token.toLowerCase())) {
                String mapped = mapper.apply(token);
                if (mapped != null) {
                    piece = mapped;
                }
            }
            if (previous.startsWith("'") && !piece.isEmpty() && Character.isLetterOrDigit(piece.charAt(0))) {
                out.append(' ');
            }
            out.append(piece);
            previous = token;
        }
        return out.toString();
    }

    static boolean isIdentifier(String token) {
        return !token.isEmpty() && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_');
    }

    static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < text.length()) {
                    if (text.charAt(j) == c) {
                        if (j + 1 < text.length() && text.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || text.charAt(j) == '.' && j + 1 < text.length() && Character.isLetter(text.charAt(j + 1)))) {
                    j++;
                }
            } else if (Character.isDigit(c)) {
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isWhitespace(c)) {
                while (j < text.length() && Character.isWhitespace(text.charAt(j))) {
                    j++;
                }
            }
            tokens.add(text.substring(i, j));
            i = j;
        }
        return tokens;
    }
}
