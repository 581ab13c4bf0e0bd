/*
 * Tokenizes a SQL string and rewrites it into the shared StaticStringBuffer, replacing literals
 * with numbered " :%qpar(n)" placeholders and collecting their values as StatementTypes.Parameter
 * objects. parse classifies the statement by its first token. CREATE, GRANT, REVOKE, ALTER and
 * DROP are copied verbatim. SET is only classified. Other statements get a marking pass over the
 * token list, followed by an output pass that writes either each token or a placeholder for it.
 * All state is static: the flags are set before parse, and results are read afterwards through the
 * getters, so callers must serialize the whole sequence.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser.StatementTypes;
import com.selberix.jdbc.preparser2.CacheSqlPreParserConstants;
import com.selberix.jdbc.preparser2.CacheSqlPreparserTokenList;
import com.selberix.jdbc.preparser2.ParseException;
import com.selberix.jdbc.preparser2.StaticStringBuffer;
import com.selberix.jdbc.preparser2.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PreparserA implements StatementTypes, CacheSqlPreParserConstants{  
    
  /**
   * Placeholder numbers 0 to 20 as ready-made strings; appendQParamToOut uses them while
   * paramCount is below 21 and falls back to String.valueOf above that.
   */
  private static final String[] intValue = {"0","1","2","3","4","5","6","7","8","9","10","11","12","13",
  										"14","15","16","17","18","19","20"};
  
  /**
   * When true, double-quoted string tokens marked as parameters are written literally rather than
   * turned into placeholders, see ProcessDoubleQuotedString.
   */
  private static boolean delimId;
  /**
   * Read only by appendRowId.
   */
  private static boolean addRowID;
  
  /**
   * One of the StatementTypes constants; parse and initResult both start it at OTHER.
   */
  private static int statementType;
  private static String optionName; 
  private static String optionValue;
  
  /**
   * Set true at the start of every parse call; initResult does not clear it.
   */
  private static boolean parsed;
  
  /**
   * Created lazily by addParam, so null means no parameter was recorded; getParameters hands it
   * over and sets it back to null.
   */
  private static ArrayList parameters;
  /**
   * Incremented by each addParam and used as the placeholder number, so the first placeholder
   * written after initResult is :%qpar(1).
   */
  private static int paramCount = 0;
  
  /**
   * When true, addCParam writes the token literally instead of as a placeholder; initResult resets
   * it to false.
   */
  private static boolean orderEncountered = false;
  
  /**
   * Rewrites the statement into StaticStringBuffer, replacing constants with :%qpar(n)
   * placeholders and recording their values. initResult resets the static parameter list and
   * paramCount first, so each statement numbers its placeholders from 1.
   */
  public static void parse(String s, boolean streaming)  {
    
    // Clears the buffer, statement type, options and parameters left by the previous statement
    // before any token is written.
    initResult();
    parsed = true;
    statementType = OTHER;
    // Every later step walks this token list by index, creating fresh iterators at computed
    // positions.
    ArrayList list = CacheSqlPreparserTokenList.createList(s);
    
    // The three streaming blocks only print the tokens, their kind numbers and their tokenImage
    // names to System.out; they do not affect the result.
    if (streaming) {
      for (ListIterator it = list.listIterator(); it.hasNext();) {
        Token token = (Token) it.next();
        System.out.print(token.toString()+" ");
      }
      System.out.println();
    }
    
    if (streaming) {
      for (ListIterator it = list.listIterator(); it.hasNext();) {
        Token token = (Token) it.next();
        System.out.print(token.kind+" ");
      }
      System.out.println();
    }
    
    if (streaming) {
      for (ListIterator it = list.listIterator(); it.hasNext();) {
        Token token = (Token) it.next();
        System.out.print(tokenImage[token.kind] + " ");
      }
      System.out.println();
    }
    
    // Fewer than two tokens: the statement is passed through unchanged
    if (list.size() < 2) {
      if (streaming) {
        System.out.print("size < 2;  no preparsing is needed");
        System.out.println();
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
        out((Token)it.next());
      }
    } else {
      ListIterator listIt = list.listIterator();
      // The first token alone decides which branch handles the statement.
      Token statementToken = (Token)listIt.next();
      if (statementToken.kind == TT_CREATE ||
          statementToken.kind == TT_GRANT ||
          statementToken.kind == TT_REVOKE) 
      {
        statementType = DDL_OTHER;
        if (streaming) {
          System.out.print("DDL_OTHER;  no preparsing is needed");
          System.out.println();
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
          out((Token)it.next());
        }
      }
      else if (statementToken.kind == TT_ALTER || statementToken.kind == TT_DROP) {

        statementType = DDL_ALTER_DROP;
        if (streaming) {
          System.out.print("DDL_ALTER_DROP;  no preparsing is needed");
          System.out.println();
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
          out((Token)it.next());
        }
    	  
      }
      else if (statementToken.kind == TT_SET)
      {
        // Only the exact five-token form TT_SET TT_OPTION BLOB_SUPPORT EQUAL ZERO/ONE matches; for
        // example, a final ONE gives SET_OPTION_BLOB_SUPPORT_ON.
        if (list.size() == 5) {
        	listIt = list.listIterator();
            statementToken = (Token)listIt.next();
        
        	if (((Token)listIt.next()).kind == TT_OPTION) {
        		
        		if (((Token)listIt.next()).kind == BLOB_SUPPORT) {
        			
        			if (((Token)listIt.next()).kind == EQUAL) {
        				Token valueToken = (Token)listIt.next();
        				if (valueToken.kind == ZERO) {
        					statementType = SET_OPTION_BLOB_SUPPORT_OFF;
        				} else if (valueToken.kind == ONE) {
        					statementType = SET_OPTION_BLOB_SUPPORT_ON;
        				}
        			}
        		}
        	}
        }
        
        // Same five-token check for SYNCHRONOUS_COMMIT, run on a fresh iterator so the first
        // check's position does not matter.
        if (list.size() == 5) {
        	listIt = list.listIterator();
            statementToken = (Token)listIt.next();
        
        	if (((Token)listIt.next()).kind == TT_OPTION) {
        		
        		if (((Token)listIt.next()).kind == SYNCHRONOUS_COMMIT) {
        			
        			if (((Token)listIt.next()).kind == EQUAL) {
        				Token valueToken = (Token)listIt.next();
        				if (valueToken.kind == ZERO) {
        					statementType = SET_OPTION_SYNCHRONOUS_COMMIT_OFF;
        				} else if (valueToken.kind == ONE) {
        					statementType = SET_OPTION_SYNCHRONOUS_COMMIT_ON;
        				}
        			}
        		}
        	}
        }
        
        // A SET statement that matched neither option form is classified as DDL_OTHER.
        if (statementType == OTHER) {
        	statementType = DDL_OTHER;
        }
        
      }
      else {
        if (statementToken.kind == TT_SELECT) {
          statementType = SELECT;
        }
        // true while the tokens belong to the select list
        boolean inSelectList = statementType == SELECT;
        int questionCount = 0;
        
        // mark constants that are replaced by :%qpar() parameters
        ListIterator it = list.listIterator();
        while (it.hasNext()) {
          Token t = (Token) it.next();
          // A question mark always becomes a 'c' parameter, and getValue records it as the string
          // "?".
          if (t.kind == QMARK) {
            questionCount++;
            t.isParam = true;
            t.paramType = 'c';
            continue;
          }
          if (t.kind == TT_FROM) {
            inSelectList = false;
            continue;
          }
          // TT_ORDER ends substitution; every remaining token is emitted as it is.
          if (t.kind == TT_ORDER) {
            break;
          }
          // Only constants and TT_NULL go on to the checks below; DATATYPE is always skipped.
          if (t.kind == DATATYPE || !isConstant(t.kind) && t.kind != TT_NULL) {
            continue;
          }
          // it1 looks ahead from the token after t without moving the main iterator it.
          if (it.hasNext()) {
            ListIterator it1 = list.listIterator(it.nextIndex());
            Token next = (Token) it1.next();
            // For constant IS NOT constant-or-NULL, both sides stay literal and scanning resumes
            // after the right operand; if nothing follows it, the marking pass ends.
            if (next.kind == TT_IS && it1.hasNext()) {
              next = (Token) it1.next();
              if (next.kind == NOT && it1.hasNext()) {
                next = (Token) it1.next();
                if (next.kind == TT_NULL || isConstant(next.kind)) {
                  if (!it1.hasNext()) {
                    break;
                  }
                  it = list.listIterator(it1.nextIndex());
                  continue;
                }
              }
            }
            // A constant compared with another constant or NULL stays literal on both sides; for
            // example, in 5 > 3, neither number becomes a parameter.
            if (isOp(next.kind) && (next.kind == NE || next.kind == GE || next.kind == LE
                || next.kind == GT || next.kind == LT || next.kind == EQ) && it1.hasNext()) {
              next = (Token) it1.next();
              if (next.kind == TT_NULL || isConstant(next.kind)) {
                if (!it1.hasNext()) {
                  break;
                }
                it = list.listIterator(it1.nextIndex());
                continue;
              }
            }
            // A constant followed by a list made only of constants and COMMA, up to RPAREN,
            // is kept literal. If nothing follows the list, the loop ends.
            if (next.kind == NOT || next.kind == TT_IN) {
              // a list made only of constants is left as it is
              ListIterator it2 = list.listIterator(it1.nextIndex());
              boolean constList = true;
              if (next.kind == NOT) {
                it2.next();
                if (it2.hasNext()) {
                  if (((Token) it2.next()).kind == TT_IN) {
                    constList = false;
                  }
                } else {
                  constList = false;
                }
              }
              if (constList && it2.hasNext() && ((Token) it2.next()).kind == LPAREN) {
                constList = false;
              }
              // Scanning stops at RPAREN; any token other than COMMA or a constant cancels the
              // literal list.
              while (constList && it2.hasNext()) {
                Token item = (Token) it2.next();
                if (item.kind == RPAREN) {
                  break;
                }
                if (item.kind != COMMA && !isConstant(item.kind)) {
                  constList = false;
                  break;
                }
              }
              if (constList) {
                if (it2.hasNext()) {
                  it = list.listIterator(it2.nextIndex());
                  continue;
                }
                break;
              }
            }
            // The constant closes a parenthesis; it2 is positioned so that previous() returns the
            // token just before t, with one leading MINUS skipped, as in (-5).
            if (next.kind == RPAREN) {
              ListIterator it2 = list.listIterator(it.nextIndex() - 1);
              if (it2.hasPrevious()) {
                Token prev = (Token) it2.previous();
                if (prev.kind == MINUS && it2.hasPrevious()) {
                  prev = (Token) it2.previous();
                }
                // A parenthesized constant right after one of these keywords stays literal; for
                // example, in TOP ( 10 ), the 10 is kept and scanning resumes after RPAREN.
                if (prev.kind == LPAREN) {
                  if (it2.hasPrevious()) {
                    prev = (Token) it2.previous();
                  }
                  if (prev.kind == TOP || prev.kind == TT_SELECT || prev.kind == TT_WHERE || prev.kind == ON
                      || prev.kind == AND || prev.kind == OR || prev.kind == NOT
                      || prev.kind == BETWEEN || prev.kind == STARTSWITH || prev.kind == TT_CASE
                      || prev.kind == TT_WHEN || prev.kind == TT_ELSE) {
                    it = list.listIterator(it1.nextIndex());
                    continue;
                  }
                }
                // If the token before the parenthesis is not ID, the constant stays literal, as
                // does a constant after a following comparison, as in (5) > 3. When prev is ID,
                // the code falls through and the constant becomes a parameter.
                if (prev.kind != ID && it1.hasNext()) {
                  ListIterator it3 = list.listIterator(it1.nextIndex());
                  Token after = (Token) it3.next();
                  if ((after.kind != NE && after.kind != GE && after.kind != LE && after.kind != GT
                      && after.kind != LT && after.kind != EQ) || !it3.hasNext()
                      || !isConstant(((Token) it3.next()).kind)) {
                    it = list.listIterator(it1.nextIndex());
                    continue;
                  }
                  it = list.listIterator(it3.nextIndex());
                  continue;
                }
              }
            }
            // Every non-NULL constant reaching this point becomes a 'c' parameter; the select-list
            // check only adds a format tag.
            if (t.kind != TT_NULL) {
              if (inSelectList) {
                // nextIndex() - 2 is the token before t. A constant counts as a select column only
                // when it sits between TT_SELECT or COMMA and COMMA or TT_FROM.
                ListIterator it2 = list.listIterator(it.nextIndex() - 2);
                ListIterator it3 = list.listIterator(it.nextIndex());
                Token before = (Token) it2.next();
                if ((before.kind == TT_SELECT || before.kind == COMMA) && it3.hasNext()) {
                  Token after = (Token) it3.next();
                  if (after.kind == COMMA || after.kind == TT_FROM) {
                    if (t.kind == STRING_LITERAL || t.kind == SINGLE_QOUTE_STRING_LITERAL
                        || t.kind == STRING_LITERAL_REQ_PROCESS || t.kind == DOUBLE_QUOTE_STRING_LITERAL) {
                      // Length buckets: for example, a 40-character literal is at least 32 and
                      // below 128, so it gets CAST_CHAR128.
                      if (t.getLength() < 32) {
                        t.format = Token.CAST_CHAR32;
                      } else if (t.getLength() < 128) {
                        t.format = Token.CAST_CHAR128;
                      } else if (t.getLength() < 512) {
                        t.format = Token.CAST_CHAR512;
                      } else {
                        t.format = Token.CAST_CHAR;
                      }
                    }
                    // Numeric select-list constants get their own format tag on the token; other
                    // constant kinds keep their format.
                    if (t.kind == INTEGER_LITERAL) {
                      t.format = Token.CAST_INT;
                    }
                    if (t.kind == FLOATING_POINT_LITERAL) {
                      t.format = Token.CAST_NUM;
                    }
                  }
                }
              }
              t.isParam = true;
              t.paramType = 'c';
              continue;
            }
          }
          // This is reached only for TT_NULL; it becomes a parameter unless preceded by TT_IS or NOT.
          // If t is the first token, nextIndex() - 2 is -1 and listIterator throws.
          Token before = (Token) list.listIterator(it.nextIndex() - 2).next();
          // For example, x IS NULL keeps NULL literal, while x = NULL turns it into a parameter
          // whose value getValue gives as null.
          if (before.kind != TT_IS && before.kind != NOT) {
            t.isParam = true;
            t.paramType = 'c';
          }
        }
        
        // Output pass in list order, so placeholders are numbered left to right; for example,
        // SELECT a FROM t WHERE b = 5 becomes SELECT a FROM t WHERE b = :%qpar(1) with an Integer
        // 5 recorded.
        ListIterator outIt = list.listIterator();
        while (outIt.hasNext()) {
          Token t = (Token) outIt.next();
          // Double-quoted literals go through the delimId check instead of always becoming
          // placeholders.
          if (t.isParam && t.kind == DOUBLE_QUOTE_STRING_LITERAL) {
            ProcessDoubleQuotedString(t);
          } else if (t.isParam) {
            addQParam(t.paramType, t);
          } else {
            out(t);
          }
        }
      }
    }
  }

  public static void main(String[] args) { 
  }
  
  /**
   * Does not touch parsed, delimId or addRowID, which keep their values across statements.
   */
  public static void initResult() {
	StaticStringBuffer.clear();
	optionName = null;
	optionValue = null;
	statementType = OTHER;
    parameters = null;
    paramCount = 0;
    
    orderEncountered = false;
  }

  public static void setDelimId(boolean delimId) {
	PreparserA.delimId = delimId;
  }

  public static void setAddRowID(boolean addRowID) {
	PreparserA.addRowID = addRowID;
  }
  
  public static int getStatementType() {
    return PreparserA.statementType;
  }
  
  public static String getOptionName() {
	return optionName;  
  }
  
  public static String getOptionValue() {
	return optionValue;
  }
  
  /**
   * Counts the list rather than using paramCount, so it returns 0 once getParameters has taken the
   * list; read the count first.
   */
  public static int getParamCount() {
    return PreparserA.parameters == null ? 0 : PreparserA.parameters.size();
  }
  
  /**
   * Hands the list to the caller and drops the static reference, so a second call returns null
   * until the next parse records parameters.
   */
  public static List getParameters() {
    List p = parameters;
    parameters = null;
    return p;
  }
  
  public static boolean isParsed() {
	return parsed;  
  }

	public static String getOutput() {
		return StaticStringBuffer.getString();
	}

	/**
	 * A space is inserted before every piece except the first, so tokens come out separated by
	 * single spaces.
	 */
	private static void out(String s) {
		if (!StaticStringBuffer.isEmpty()) {
			StaticStringBuffer.append(' ');
		}
		StaticStringBuffer.append(s);
	}
  
  private static void out(Token t) {
	if (!StaticStringBuffer.isEmpty()) {
      StaticStringBuffer.append(' ');
	}
    StaticStringBuffer.append(t);
  }
  
  private static void outNoSpace(Token t) {
    StaticStringBuffer.append(t);
  }
  
  /**
   * paramCount and the list size move together because initResult resets both and each add
   * increments both.
   */
  private static void addParam(char type, Object value) {
    if (PreparserA.parameters == null) {
      PreparserA.parameters = new ArrayList();
    }
    PreparserA.parameters.add(new StatementTypes.Parameter(type, value));
	paramCount++;
  }
  
  /**
   * The value is recorded first, so the placeholder written next carries this parameter's own
   * number.
   */
  private static void addQParam(char type, Token t) {
	addParam(type, getValue(t));
	appendQParamToOut();
  }

  /**
   * Always starts with a space; for example, the third parameter appends " :%qpar(3)", and the
   * twenty-first appends String.valueOf(21).
   */
  private static void appendQParamToOut() {
	StaticStringBuffer.append(" :%qpar(");
	if (paramCount < intValue.length) {
		StaticStringBuffer.append(intValue[paramCount]);
	} else {
		StaticStringBuffer.append(String.valueOf(paramCount));
	}
	StaticStringBuffer.append(')');
  }
  
  private static Object getValue(Token t) {
	if (t == null) {
	  return null;	
	}
	switch (t.kind) {
		case TT_NULL:
		  return null;
		case QMARK:
		  return "?";        //we type such parameters as 'c' only
		case STRING_LITERAL:
		case DOUBLE_QUOTE_STRING_LITERAL:
		  return t.toStringUnQuoted();
		case STRING_LITERAL_REQ_PROCESS:
		  return replaceDoubleQuotes(t.toStringUnQuoted());	
		// Texts longer than 11 characters stay strings; otherwise a leading '+' is dropped and
		// Integer.valueOf is tried, so "+42" gives 42, while "9999999999" overflows int and stays
		// a string.
		case INTEGER_LITERAL:
		  String s = t.toString();
		  if (s.length() > 11) {
		    return s;
		  }
		  try {
		    if (s.charAt(0) == '+') {
		      s = s.substring(1);
		    }
		    return Integer.valueOf(s);	    	
		  } catch (NumberFormatException e) {
		    return s;	
		  }
		case FLOATING_POINT_LITERAL:
		  return t.toCanonizedFloatingPointString();
		default:
		  return t.toString();
	}
  }
  
  /**
   * Collapses each pair of single quotes into one, so it''s becomes it's and four quotes become
   * two; a lone quote is kept.
   */
  private static String replaceDoubleQuotes(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	  char c = s.charAt(i);
	  if (c == '\'' && i + 1 < s.length() && s.charAt(i+1) == '\'') {
	    i++;	
	  }	
	  sb.append(c);
	}
	return sb.toString();
  }
  
  /**
   * With orderEncountered set, the constant is written as-is; otherwise it is recorded as a 'c'
   * parameter with a placeholder.
   */
  private static void addCParam(Token t) {
	if (orderEncountered) {
	  out(t);	
	} else {
  	  addQParam('c', t);
	}
  }
  
  /**
   * Writes "%ID ," through out, so it gets the usual leading space.
   */
  private static void appendRowId() {
	if (addRowID) {
	  out("%ID ,");
	}
  }
  
  public static boolean isOp(int kind) {
    switch (kind) {
      case EQUAL: case GT: case LT: case PLUS: case MINUS: case STAR: case SLASH: case BSLASH:
      case LE: case EG: case NE: case SC_OR: case OR: case AND: case NOT: case NOT_AMP:
      case NOT_BANG: case NOT_LB: case NOT_RB: case NOT_GT: case NOT_EQ: case GE:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Literal kinds only; TT_NULL, QMARK and DATATYPE are not constants here, so parse tests for
   * them separately.
   */
  public static boolean isConstant(int kind) {
    switch (kind) {
      case STRING_LITERAL: case STRING_LITERAL_REQ_PROCESS: case INTEGER_LITERAL: case DECIMAL_LITERAL:
      case FLOATING_POINT_LITERAL: case POSITIVE_FLOATING_POINT_LITERAL: case EXPONENT:
      case SINGLE_QOUTE_STRING_LITERAL: case SINGLE_QOUTE_STRING_LITERAL_W_DQ: case DOUBLE_QUOTE_EMPTY_STRING:
      case DOUBLE_QUOTE_STRING_LITERAL:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * With delimId on, double-quoted text is written unchanged; otherwise it is handled like any
   * other constant through addCParam.
   */
  private static void ProcessDoubleQuotedString(Token t) {
    if (delimId) {
      out(t);
    } else {
      addCParam(t);
    }
  }
  
  private static void stop() throws StopException {
    throw new StopException();	
  }
  
  /**
   * Being a ParseException subclass, it can be caught wherever ParseException is.
   */
  public static class StopException extends ParseException {
  }
  
}
