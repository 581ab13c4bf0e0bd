/*
 * Abstract contract for SQL preparsers: preparse does the work, and the getters then expose the
 * statement type, option name and value, rewritten SQL and parameters. createPreparser builds a
 * Preparser, and createPreparserS builds a PreparserS, both from the SQL text,
 * delimited-identifier flag and row-ID flag.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser.StatementTypes;

import java.sql.SQLException;
import java.util.List;

public abstract class PreparserInterface implements StatementTypes {
  
  public static PreparserInterface createPreparser(String sql, boolean delimitedIds, boolean addRowID) {
	return new Preparser(sql, delimitedIds, addRowID);
  }

  public static PreparserInterface createPreparserS(String sql, boolean delimitedIds,
		  										   boolean addRowID) {
	return new PreparserS(sql, delimitedIds, addRowID);
  }
  
  public abstract void preparse() throws SQLException;
  
  public abstract int getStatementType();
  
  public abstract String getOptionName();
  
  public abstract String getOptionValue();
  
  public abstract int getParametersCount();
  
  public abstract String getPreparsedSQL();
  
  public abstract List getParameters();
  
  public abstract Parameter getParameter(int num);

}
