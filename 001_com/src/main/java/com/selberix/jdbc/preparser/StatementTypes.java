package com.selberix.jdbc.preparser;

/**
 * Statement types the preparser assigns, and the parameters it collects.
 */
public interface StatementTypes {

	/**
	 * Code compares these numbers, so changing a value changes which handling a statement gets.
	 */
	int OTHER = 0;
	int SELECT = 1;
	int DDL_ALTER_DROP = 9;
	int DDL_OTHER = 10;
	/**
	 * Each option has one code for on and another for off.
	 */
	int SET_OPTION_SYNCHRONOUS_COMMIT_ON = 11;
	int SET_OPTION_SYNCHRONOUS_COMMIT_OFF = 12;
	int SET_OPTION_BLOB_SUPPORT_OFF = 13;
	int SET_OPTION_BLOB_SUPPORT_ON = 14;

	/**
	 * One value taken out of the statement; its :%qpar(n) placeholder is entry n of the list.
	 */
	class Parameter {
		/**
		 * The type is a one-character code and the value is as parsed. Both are final, so a
		 * Parameter never changes.
		 */
		private final char type;
		private final Object value;

		public Parameter(char type, Object value) {
			this.type = type;
			this.value = value;
		}

		public char getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}
	}
}
