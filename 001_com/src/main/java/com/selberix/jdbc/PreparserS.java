/*
 * Preparser subclass that delegates to the static PreparserA and copies its results into the
 * inherited fields.
 */
package com.selberix.jdbc;

import java.sql.SQLException;

class PreparserS extends Preparser {

  PreparserS(String sql, boolean delimitedIds, boolean addRowID) {
    super(sql, delimitedIds, addRowID);	
  }
	
  @Override
  public void preparse() throws SQLException {
	// PreparserA keeps its state in static fields
	synchronized (PreparserS.class) {
	  PreparserA.setDelimId(delimitedIds);
	  PreparserA.setAddRowID(addRowID);
	  PreparserA.parse(input, false);
	  statementType = PreparserA.getStatementType();
	  // The count must be read before getParameters, which clears PreparserA's list and would make
	  // the count 0.
	  paramCount = PreparserA.getParamCount();
      parameters = PreparserA.getParameters();
	  // If PreparserA reports no parse, the unchanged input is used as the output.
	  if (PreparserA.isParsed()) {
	    output = PreparserA.getOutput();      
	  } else {
		output = input;
	  }
	  optionName = PreparserA.getOptionName();
	  optionValue = PreparserA.getOptionValue();
	}
  }
  
}
