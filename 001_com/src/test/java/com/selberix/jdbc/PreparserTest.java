/*
 * Checks the SQL preparser and its token list. Each check runs a statement through both preparser
 * factories and compares the rewritten text, the statement type and the values lifted out as
 * parameters. In the rewritten text, tokens are joined by single spaces and each lifted constant
 * or ? marker becomes :%qpar(n), counted from 1. The token tests read each token's numeric kind
 * and text directly. They also check that the token pool lets go of statements it has finished
 * with.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.CacheSqlPreparserTokenList;
import org.junit.jupiter.api.Test;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

import static com.selberix.jdbc.preparser.StatementTypes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PreparserTest {

	/**
	 * Shorthand for the common case where double-quoted text is a string constant rather than a
	 * delimited identifier.
	 */
	private static void check(String sql, String output, int type, Object... values) throws SQLException {
		check(false, sql, output, type, values);
	}

	/** Preparses through both factories, twice each, and checks output, type and parameter values. */
	private static void check(boolean delimitedIds, String sql, String output, int type, Object... values)
			throws SQLException {
		// Rounds 0 and 1 use createPreparser and rounds 2 and 3 use createPreparserS, so each
		// factory must give the same result when asked twice for the same text.
		for (int i = 0; i < 4; i++) {
			PreparserInterface p = i < 2 ? PreparserInterface.createPreparser(sql, delimitedIds, false)
					: PreparserInterface.createPreparserS(sql, delimitedIds, false);
			p.preparse();
			assertEquals(output, p.getPreparsedSQL());
			assertEquals(type, p.getStatementType());
			assertEquals(values.length, p.getParametersCount());
			for (int j = 0; j < values.length; j++) {
				// Every lifted value has type 'c', even a ? marker (value "?") and a NULL (value
				// null).
				assertEquals('c', p.getParameter(j).getType());
				assertEquals(values[j], p.getParameter(j).getValue());
			}
		}
	}

	/** kind:text of each token */
	private static String tokens(String sql) {
		StringBuilder sb = new StringBuilder();
		for (Object t : CacheSqlPreparserTokenList.createList(sql)) {
			// Each element is cast to Token, so createList must give only Token objects; the text
			// after the colon is the token's toString.
			sb.append(' ').append(((com.selberix.jdbc.preparser2.Token) t).kind).append(':').append(t);
		}
		// Drops the leading space. A statement that yields no tokens would leave the builder empty
		// and make substring(1) throw.
		return sb.substring(1);
	}

	@Test
	void selectConstantsBecomeParameters() throws SQLException {
		check("SELECT name FROM Sample.Person WHERE age > 30 AND name = 'Bob'",
				"SELECT name FROM Sample . Person WHERE age > :%qpar(1) AND name = :%qpar(2)", SELECT, 30, "Bob");
	}

	@Test
	void updateConstantsAndMarkersBecomeParameters() throws SQLException {
		check("UPDATE t SET a = 5 WHERE id = ?", "UPDATE t SET a = :%qpar(1) WHERE id = :%qpar(2)", OTHER, 5, "?");
	}

	@Test
	void ddlKeepsItsTokens() throws SQLException {
		check("CREATE TABLE t (a INT)", "CREATE TABLE t ( a INT )", DDL_OTHER);
		check("DROP TABLE t", "DROP TABLE t", DDL_ALTER_DROP);
	}

	@Test
	void tokenListGivesKindsAndTexts() {
		for (int i = 0; i < 2; i++) {
			// Both comment styles vanish and keywords keep the case they were written in. The
			// closed literal keeps its doubled quote and quotes, with kind 91, while the unclosed
			// 'ab on the next line gets kind 99 instead of an error.
			assertEquals("24:select 111:a 66:. 111:b 67:, 91:'it''s' 28:FROM 111:t 29:WHERE 111:x 74:<> 94:1.5e3"
					+ " 77:AND 111:y 69:= 109:\"q\"",
					tokens("select a.b, 'it''s' FROM t -- note\nWHERE x <> 1.5e3 /* c */ AND y = \"q\""));
			assertEquals("24:SELECT 99:'ab", tokens("SELECT 'ab"));
		}
	}

	@Test
	void tokenPoolKeepsNoEarlierStatement() {
		tokens("SELECT 1");
		// new String gives an object that no constant pool holds, so only the token list could
		// keep it reachable once sql is cleared.
		String sql = new String("SELECT a FROM t");
		WeakReference<String> first = new WeakReference<>(sql);
		tokens(sql);
		sql = null;
		tokens("SELECT b FROM u");
		// System.gc is only a request, so it is retried up to ten times before the reference is
		// checked.
		for (int i = 0; i < 10 && first.get() != null; i++) System.gc();
		assertNull(first.get());
	}

	@Test
	void inListOfConstants() throws SQLException {
		// The IN list's values arrive as Integers, in source order.
		check("SELECT * FROM t WHERE a IN (1,2,3)",
				"SELECT * FROM t WHERE a IN ( :%qpar(1) , :%qpar(2) , :%qpar(3) )", SELECT, 1, 2, 3);
		// the last constant before a ")" that more tokens follow stays literal
		check("SELECT * FROM t WHERE a IN (1,2,3) AND b = 4",
				"SELECT * FROM t WHERE a IN ( :%qpar(1) , :%qpar(2) , 3 ) AND b = :%qpar(3)", SELECT, 1, 2, 4);
	}

	@Test
	void nullAfterIsStaysLiteral() throws SQLException {
		check("SELECT * FROM t WHERE a IS NULL", "SELECT * FROM t WHERE a IS NULL", SELECT);
		// The cast passes one null value; a bare null would make values itself null and
		// values.length would throw.
		check("UPDATE t SET a = NULL WHERE b IS NOT NULL", "UPDATE t SET a = :%qpar(1) WHERE b IS NOT NULL", OTHER,
				(Object) null);
	}

	@Test
	void selectListConstantsBecomeParameters() throws SQLException {
		check("SELECT 1, 'x' FROM t", "SELECT :%qpar(1) , :%qpar(2) FROM t", SELECT, 1, "x");
	}

	@Test
	void doubleQuotedStringIsParameterOrDelimitedId() throws SQLException {
		check(false, "SELECT \"name\" FROM t", "SELECT :%qpar(1) FROM t", SELECT, "name");
		// With delimitedIds true the quoted name is an identifier and stays in the text; with
		// false it is lifted as the string "name".
		check(true, "SELECT \"name\" FROM t", "SELECT \"name\" FROM t", SELECT);
	}

	@Test
	void floatingPointValueIsCanonical() throws SQLException {
		// 1.50E2 is 1.50 × 100 = 150, and the lifted value is the string "150", not a number as
		// with the integer 30 above.
		check("SELECT * FROM t WHERE a = 1.50E2", "SELECT * FROM t WHERE a = :%qpar(1)", SELECT, "150");
	}

	@Test
	void doubledQuotesInLiteralBecomeOne() throws SQLException {
		check("UPDATE t SET a = 'it''s'", "UPDATE t SET a = :%qpar(1)", OTHER, "it's");
	}

	@Test
	void setOptionGivesItsType() throws SQLException {
		// SET OPTION statements give empty preparsed text. Only the EQUAL ONE / EQUAL ZERO form
		// maps to an option type; "= 1" falls to DDL_OTHER.
		check("SET OPTION BLOB_SUPPORT EQUAL ONE", "", SET_OPTION_BLOB_SUPPORT_ON);
		check("set option synchronous_commit equal zero", "", SET_OPTION_SYNCHRONOUS_COMMIT_OFF);
		check("SET OPTION BLOB_SUPPORT = 1", "", DDL_OTHER);
	}

	@Test
	void unreadableStatementIsSyntaxError() {
		SQLException e = assertThrows(SQLException.class,
				() -> PreparserInterface.createPreparser("SELECT ^a FROM t", false, false).preparse());
		// The stray ^ makes preparse throw, with the SQL state and the error code both carrying
		// 37000.
		assertEquals("37000", e.getSQLState());
		assertEquals(37000, e.getErrorCode());
	}
}
