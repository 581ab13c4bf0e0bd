package com.selberix.jdbc.preparser2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the tokens of CacheSqlPreParserConstants: at each offset the longest match wins, the lower
 * kind on equal length (so a keyword, in any case, beats ID). Kinds below EOS (white space and
 * comments) are skipped; the end of input gives EOS at column buffer.length(). Columns are 0-based
 * offsets into the statement, endColumn inclusive.
 */
class CacheSqlPreParserTokenManager implements CacheSqlPreParserConstants {

    /**
     * The stream is static and shared by every token manager. ReInit on one instance changes what
     * all of them read.
     */
    static SimpleCharStream input_stream;
    private int pos;

    /**
     * Indexed by kind, and kinds without a pattern never match. ID is the highest kind matched.
     */
    private static final Pattern[] patterns = new Pattern[ID + 1];

    static {
        // the literal images, from "IN" to "\"\""
        for (int k = TT_IN; k <= DOUBLE_QUOTE_EMPTY_STRING; k++) {
            // Quoted images are matched literally, ignoring case, after backslash escapes are
            // removed.
            String image = tokenImage[k];
            if (image.startsWith("\""))
                patterns[k] = Pattern.compile(Pattern.quote(image.substring(1, image.length() - 1)
                        .replaceAll("\\\\(.)", "$1")), Pattern.CASE_INSENSITIVE);
        }
        // In sq a doubled quote stays inside the string, so 'it''s' is one token.
        String sq = "'[^']*(''[^']*)*", dq = "\"[^\"]*(\"\"[^\"]*)*", braced = "\\s*'[^']*'\\s*\\}";
        put(1, "[ \t\n\r\f\u3000]+");
        put(7, "--[^\n\r]*");
        // A comment with no closing mark runs to the end of input instead of failing.
        put(8, "/\\*(?s:.*?)(\\*/|\\z)");
        put(NE, "<>|!=");
        put(GE, ">=");
        put(STRING_LITERAL, "'[^']*'");
        put(STRING_LITERAL_REQ_PROCESS, sq + "'");
        put(INTEGER_LITERAL, "[0-9]+");
        put(FLOATING_POINT_LITERAL, "([0-9]+\\.[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?|[0-9]+[eE][+-]?[0-9]+");
        // A string with no closing quote runs to the end of input and gets the BAD_ kind.
        put(BAD_SINGLE_QOUTE_STRING_LITERAL, sq + "\\z");
        put(TS_LITERAL, "(?i)\\{\\s*ts" + braced);
        put(DATE_LITERAL, "(?i)\\{\\s*d" + braced);
        put(TIME_LITERAL, "(?i)\\{\\s*t" + braced);
        put(DATATYPE, "(?i)(VARCHAR|CHAR|CHARACTER|NUMERIC|DECIMAL)\\s*\\(\\s*[0-9]+\\s*(,\\s*[0-9]+\\s*)?\\)");
        put(DOUBLE_QUOTE_STRING_LITERAL, dq + "\"");
        put(BAD_DOUBLE_QUOTE_STRING_LITERAL, dq + "\\z");
        // % may start an ID but cannot follow the first character.
        put(ID, "[\\p{L}_$%][\\p{L}\\p{N}_$]*");
    }

    private static void put(int kind, String regex) {
        patterns[kind] = Pattern.compile(regex);
    }

    CacheSqlPreParserTokenManager(SimpleCharStream stream) {
        ReInit(stream);
    }

    void ReInit(SimpleCharStream stream) {
        input_stream = stream;
        pos = 0;
    }

    Token getNextToken() {
        String s = input_stream.buffer;
        while (pos < s.length()) {
            int kind = -1, begin = pos, end = pos;
            for (int k = 0; k < patterns.length; k++) {
                if (patterns[k] == null)
                    continue;
                Matcher m = patterns[k].matcher(s).region(begin, s.length());
                // The test is strictly greater, so on equal length the lower kind keeps the match.
                // Empty matches never win.
                if (m.lookingAt() && m.end() > end) {
                    kind = k;
                    end = m.end();
                }
            }
            if (kind < 0)
                throw new TokenMgrError("Lexical error at column " + pos + ": '" + s.charAt(pos) + "'");
            pos = end;
            // Skipped kinds fall through and the loop reads the next token.
            if (kind > EOS)
                return token(kind, begin, end - 1);
        }
        // At the end of input, EOS has both begin and end at buffer.length().
        return token(EOS, pos, pos);
    }

    /** Pooled tokens keep fields from their last use, so all are set here. */
    private static Token token(int kind, int begin, int end) {
        Token t = Token.newToken(kind);
        t.kind = kind;
        t.beginColumn = begin;
        t.endColumn = end;
        // The image stays null; the token's text is found through its columns.
        t.image = null;
        t.specialToken = null;
        t.isParam = false;
        t.paramType = 0;
        t.format = 0;
        return t;
    }
}
