/*
 * Runs one SQL string through PreparserA, whose state is static, and copies its results into
 * instance fields: statement type, parameter count and list, rewritten SQL, and option name and
 * value. The getters only return those fields. Call preparse first; before that they hold 0, false
 * or null.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser.StatementTypes;
import com.selberix.jdbc.preparser2.ParseException;
import com.selberix.jdbc.preparser2.TokenMgrError;

import java.sql.SQLException;
import java.util.List;

class Preparser extends PreparserInterface {
	
	protected boolean delimitedIds;
	protected boolean addRowID;
	
	protected String input;
	protected int statementType;
	protected String optionName;
	protected String optionValue;
	protected int paramCount;
	protected List parameters;
	protected String output;

	Preparser(String input, boolean delimitedIds, boolean addRowID) {
		this.delimitedIds=delimitedIds;
		this.addRowID = addRowID;
		this.input = input;
	}

	public void preparse() throws SQLException {
		
		// PreparserA keeps its state in static fields, so both preparsers share the PreparserS lock.
		synchronized(PreparserS.class) {
		
			// The flags are set inside the lock so that no other thread can change them between
			// here and the parse call.
			PreparserA.setDelimId(delimitedIds);
			PreparserA.setAddRowID(addRowID);
				
			try{
				// A StopException is not treated as an error. The results are still read from
				// PreparserA below.
				PreparserA.parse(input, false);
			}catch (PreparserA.StopException se){
	
			} catch (ParseException pe) {
			    // Syntax and token errors both become SQLState 37000 with vendor code 37000. The
			    // message carries the thread name and the statement text.
			    throw new SQLException(getExceptionMessage(pe),"37000",37000);
				
			} catch (TokenMgrError tme) {
			    throw new SQLException(getExceptionMessage(tme),"37000",37000);
			}
			statementType=PreparserA.getStatementType();
	
			paramCount=PreparserA.getParamCount();
			parameters=PreparserA.getParameters();
			// If PreparserA did not produce a parse, the statement is passed on unchanged.
			if ( PreparserA.isParsed() ) {
				output=PreparserA.getOutput();
			} else {
				output=input;
			}
			optionName=PreparserA.getOptionName();
			optionValue=PreparserA.getOptionValue();		
		}
	}

	private String getExceptionMessage(Throwable t) {
		return Thread.currentThread().getName()+": "+t.getMessage()+". Parsing statement: \""+input+"\"";
	}

	public int getStatementType(){
		return statementType;
	}

	public String getOptionName(){
		return optionName;
	}

	public String getOptionValue(){
		return optionValue;
	}

	public int getParametersCount() {
		return paramCount;
	}

	public String getPreparsedSQL() {
		return output;
	}

	public List getParameters() {
		return  parameters;
	}

	/**
	 * The index is zero-based and goes straight to the parameter list.
	 */
	public StatementTypes.Parameter getParameter(int i) {
		return (StatementTypes.Parameter)parameters.get(i);
	}
}
