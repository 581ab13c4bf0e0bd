package com.selberix.jdbc;

import com.selberix.jdbc.preparser.CacheSqlPreParser;
import com.selberix.jdbc.preparser.CacheSqlPreParserTokenManager;
import com.selberix.jdbc.preparser.ParseException;
import com.selberix.jdbc.preparser.SimpleCharStream;
import com.selberix.jdbc.preparser.StatementTypes;
import com.selberix.jdbc.preparser.TokenMgrError;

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
	
	/**
	 * One parser and token manager are shared by all instances. Every use happens inside
	 * synchronized(parser).
	 */
	protected static CacheSqlPreParser parser= null;
	protected static boolean used;
	protected static CacheSqlPreParserTokenManager tokenManager = null;

	Preparser(String input, boolean delimitedIds, boolean addRowID) {
		this.delimitedIds=delimitedIds;
		this.addRowID = addRowID;
		this.input = input;
	}

	public void preparse() throws SQLException {
		
		// init rechecks under the class lock, so only one parser is built, already loaded with
		// this input. That is why used starts false.
		if(parser == null) {
			init(input);
		}
		synchronized(parser) {
			
			if(used) {
				reInit(input);
			}
			used = true;
		
			// These are static switches on the shared parser, so they are set inside the lock.
			CacheSqlPreParser.setDelimId(delimitedIds);
			CacheSqlPreParser.setAddRowID(addRowID);
				
			try{
				// StopException ends parsing early without an error, and the results collected so
				// far are still read below.
				parser.Statement();
			}catch (CacheSqlPreParser.StopException se){
	
			} catch (ParseException pe) {
			    // Syntax and token errors both map to SQLState 37000.
			    throw new SQLException(getExceptionMessage(pe),"37000",37000);
				
			} catch (TokenMgrError tme) {
			    throw new SQLException(getExceptionMessage(tme),"37000",37000);
			}
			// Results live in static parser state and must be read before the lock is released.
			statementType=CacheSqlPreParser.getStatementType();
	
			paramCount=CacheSqlPreParser.getParamCount();
			parameters=CacheSqlPreParser.getParameters();
			if ( CacheSqlPreParser.isParsed() ) {
				output=CacheSqlPreParser.getOutput();
			} else {
				// Unparsed statements are passed on unchanged.
				output=input;
			}
			optionName=CacheSqlPreParser.getOptionName();
			optionValue=CacheSqlPreParser.getOptionValue();		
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

	public StatementTypes.Parameter getParameter(int i) {
		return (StatementTypes.Parameter)parameters.get(i);
	}
	
	/**
	 * Reuses the token manager and parser. Callers hold the parser lock.
	 */
	private static void reInit(String input) {
		SimpleCharStream ss = new SimpleCharStream(input);
		if (tokenManager==null) {
			tokenManager=new CacheSqlPreParserTokenManager(ss);
		} else {
			tokenManager.ReInit(ss);
		}
		parser.ReInit(tokenManager);
	}
	
	private static boolean init(String input) {
		synchronized (Preparser.class) {
			if(parser != null) {
				return false;
			}
			SimpleCharStream ss = new SimpleCharStream(input);
			if (tokenManager==null) {
				tokenManager=new CacheSqlPreParserTokenManager(ss);
			} else {
				tokenManager.ReInit(ss);
			}
			parser = new CacheSqlPreParser(tokenManager);
			used = false;
			return true;
		}
	}
}
