package com.selberix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class implements cursor functionality for
 * static Cache SQL statments
 */
public class CacheStaticResultSet extends com.selberix.jdbc.CacheResultSet {

	/**
	 * The number of the last row of this ResultSet once it is known
	 * (after last() or a fetch that reached the end), otherwise -1
	 */ 
	int lastRow = -1;

	/**
	 * The last row delivered by the most recent fetch:
	 * first returned row + number of returned rows - 1
	 */
	int lastFetchedRow = 0;

   /**
    * Constructs a CacheResultSet object associated with the specified
    * CacheStatement Object.
    * This method is never called by the user and is only called by
    * the Statement object to create a ResultSet associated with it.
    */
	CacheStaticResultSet(CacheStatement stmt)  throws SQLException {
		super(stmt);
	}

	/**
	 * This method goes over the data input buffer and returns true if
	 * there are valid (non-endOfData) data.
	 * It updates the cursor positions and returns false if at the endOfData.
	 * When the buffered rows are used up, the next block starting at
	 * currentRow + 1 is fetched from the server.
	 */
	public synchronized boolean next() throws SQLException {
        // currentRow 0 means before the first row, so the first block is always fetched from row
        // 1, whatever was buffered before.
        if(currentRow==0){
            //first call to next: fetch a block of statement.fetchSize rows
            return staticFetch(1, statement.fetchSize);
	    }
        // Once lastRow is known, any position past it is final, so no server round trip is made.
        if(isAfterLast || (lastRow!=-1 && currentRow > lastRow)){
            return false;
        }

        if(currentRow==lastRow){
            isAfterLast=true;
            return false;
        }
        
        // The buffered block is used up. fetchDone means the server already reported the end, so
        // asking for the next block would return nothing.
        if(currentRow==lastFetchedRow){
        	if(statement.fetchDone){
        		isAfterLast = true;
        		return false;
        	}
            return staticFetch(currentRow+1, statement.fetchSize);
        }                     
        // Steps over the rest of the current row. Landing exactly on columns.size()+1 means
        // another complete row is in the buffer; any other value means the buffer ran out
        // mid-block.
        currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size()+1);

        if(currentColumn!=statement.columns.size()+1){
            if(statement.fetchDone){
            	isAfterLast = true;
            	return false;
            }
            return staticFetch(currentRow+1, statement.fetchSize);
        }
        // Column reading restarts at 1 and the saved position anchors getters to the row just
        // reached.
        currentColumn=1;
        statement.input.wire.saveCurrentRowPosition();
        currentRow++;
        return true;
	}

	/**
	 * Scrolling is emulated by re-fetching rows from the server cursor
	 * with staticFetch. The positioning methods behave as follows:
	 * @isBeforeFirst - true if the cursor is before the first record (currentRow is 0)
	 * @isAfterLast - true if the cursor has moved past the last record
	 * @isFirst - true if the cursor is on the first record
	 * @isLast - true if the cursor is on the known last record
	 * @beforeFirst - moves the cursor to currentRow=0
	 * @fetchDirection - only FETCH_FORWARD is supported
	 * 
	 * @sqljconsiderations
	 */
	public synchronized boolean isBeforeFirst() throws SQLException {
		if (currentRow == 0) return true; else return false;
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized boolean isAfterLast() throws SQLException {
		return isAfterLast;
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized boolean isFirst() throws SQLException {
		if (currentRow == 1 && !isAfterLast) return true; else return false;
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized boolean isLast() throws SQLException {
		if (lastRow == currentRow && !isAfterLast) 
			return true; 
		else 
			return false;
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized void beforeFirst() throws SQLException {
        // Cleared under the statement lock because staticFetch and next() read and write fetchDone
        // on the shared statement.
        synchronized (statement) {
        	statement.fetchDone=false;
    	}
		currentRow = 0;
		lastFetchedRow=0;
		isAfterLast=false;
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized void afterLast() throws SQLException {
        synchronized (statement) {
        	statement.fetchDone=false;
    	}
        // last() sets lastRow and sits on it, so the following next() hits currentRow==lastRow and
        // sets isAfterLast without fetching.
        if( !isAfterLast ) {
        	last();
			next();
		}
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized boolean first() throws SQLException {
        synchronized (statement) {
        	statement.fetchDone=false;
    	}
		return staticFetch(1,statement.fetchSize);
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized boolean last() throws SQLException {
        isAfterLast = false;
        synchronized (statement) {
        	statement.fetchDone=false;
    	}
        // Row 0 asks the server for the last row. staticFetch records it in lastRow and moves
        // currentRow there.
        if (!staticFetch(0,1)) return false;
		lastRow = currentRow;
		return true;
	}

	/**
	 * See @sqljconsiderations
	 */
	public synchronized boolean absolute(int row) throws SQLException {
		isAfterLast=false;
        synchronized (statement) {
        	statement.fetchDone=false;
    	}
		// JDBC rows are 1-based, and absolute(0) is rejected rather than treated as beforeFirst.
		if (row == 0) {
		    throw new SQLException("Invalid cursor position");
		}

		//  	std cases
		if (row == 1) return first();
		if (row == -1) return last();

		//  	determine lastRow, keeping the current position
		if (lastRow == -1){
			// last() moves the cursor, so the position is restored and an out-of-range request
			// leaves currentRow where it was.
			int cRow = currentRow;
			last();
			currentRow = cRow;
		}

		//  	negative row counts back from lastRow
		if (row < 0) {
    		//    	this may be optimized through a special API like fetch(int offset, int count)
    		int pos=lastRow+row+1;
    		// A negative row reaching before row 1 leaves the cursor before the first row. For
    		// example, lastRow 10 and row -3 give pos 8, while row -12 gives pos -1.
    		if(pos<=0){ currentRow=0; return false; }
    		return staticFetch(pos,statement.fetchSize);
    	}//if lastRow<row, lastRow!=-1 it was set, thus it is correct
    	else if(row > lastRow){
            isAfterLast=true;
            return false;
    	}
    	return staticFetch(row, statement.fetchSize);
    }
	/**
	 * See @sqljconsiderations
	 */
	public synchronized boolean relative(int  rows) throws SQLException {
    	// relative() needs a current row; before the first row or after the last it throws.
    	if( !isAfterLast && currentRow!=0){
            synchronized (statement) {
            	statement.fetchDone=false;
        	}
        	isAfterLast=false;
            if(rows==0){ return true;}
            int row = rows+currentRow;
            // Example: currentRow 5 and rows -7 give row -2, so the cursor goes before the first
            // row.
            if(row<=0){ currentRow=0; return false; }
            if(lastRow==-1){
                int cRow=currentRow;
                last();
                currentRow=cRow;
            }
            if(row>lastRow){ isAfterLast=true; return false;}
            return staticFetch(row, statement.fetchSize);
    	}
    	throw new SQLException("Invalid cursor position");
    }
    /**
     * See @sqljconsiderations
     */
    public synchronized boolean previous() throws SQLException {
            synchronized (statement) { 
             	statement.fetchDone=false;
            }
            if(isAfterLast){
                isAfterLast = false;
                // Stepping back from after the last row lands on lastRow itself.
                return staticFetch(lastRow, statement.fetchSize);
            }
            // From row 1 or before it, previous() moves before the first row and reports no row.
            if(currentRow<=1){
                currentRow=0;
                return false;
            }
            return staticFetch(currentRow-1,statement.fetchSize);
    }

    /**
     * See @sqljconsiderations
     */
    public  void setFetchDirection (int direction) throws SQLException{
		if (direction != ResultSet.FETCH_FORWARD)
			throw new SQLException("Not supported","IM001");
	}

    /**
     * See @sqljconsiderations
     */
    public  int getFetchDirection () throws SQLException{	
		return(ResultSet.FETCH_FORWARD);
	}

    /**
     * See @sqljconsiderations
     */
    public int getType() throws SQLException {
        // Scrolling is done by re-fetching from the server, yet only FETCH_FORWARD is accepted as
        // the fetch direction.
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    /**
     * See @sqljconsiderations
     */
    public synchronized int getRow() throws SQLException {
            // JDBC requires 0 when there is no current row; before the first row currentRow is
            // already 0.
            if (isAfterLast) return 0;
            return currentRow;
    }

    //    requests count rows starting at row from the server cursor
    //    (row 0 fetches the last row) and positions the cursor on the first returned row.

    synchronized boolean staticFetch(int row, int count) throws SQLException{
        //todo: get the value of the defaultRows from the connection info
        if(count==0) count=10;
        isAfterLast=false;
        statement.fetchDone=false;
        // The write, send and read run as one unit under messageCount, so another request on the
        // same connection cannot interleave its messages.
        synchronized(statement.connection.messageCount){
            statement.output.wire.writeHeader(statement.serverCursorNumber, CacheConnection.FETCH_STATIC_CURSOR);
            statement.output.wire.set(row);
            statement.output.wire.set(count);
            statement.output.send(statement.connection.messageCount.getCount());
            // A result code of 100 means the server has no rows beyond this block.
            int resultCode=statement.input.readHeader(statement.serverCursorNumber,0,100);
            int begin=statement.input.wire.getInt();
            int rows=statement.input.wire.getInt();
            // Example: begin 11 and rows 10 give 20. An empty reply gives begin-1.
            lastFetchedRow = begin+rows-1;
            if(row==0 || resultCode==100){
                statement.fetchDone=true;
                lastRow=lastFetchedRow;
            }
            // A fetch of row 0 (last row) positions on lastRow, which was set just above.
            if(row>0){
                currentRow=row;
            }else{
                currentRow=lastRow;
            }
            // An empty block leaves the cursor after the last row.
            if(rows==0){ isAfterLast=true; return false; }
            currentColumn=1;
            statement.input.wire.saveCurrentRowPosition();
            return true;
        }
    }
    
}
