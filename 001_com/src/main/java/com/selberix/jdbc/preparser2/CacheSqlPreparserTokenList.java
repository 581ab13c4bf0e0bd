/*
 * Turns an SQL string into a list of tokens by driving one shared token manager under a class-wide
 * lock. Reading stops at the end-of-statement token, which is left out of the list.
 */
package com.selberix.jdbc.preparser2;

import java.util.ArrayList;

public class CacheSqlPreparserTokenList {

    private static CacheSqlPreParserTokenManager tokenManager = null;

    public static ArrayList createList(String sql) {
        ArrayList arrayList = new ArrayList();
        // The static token manager is rebound to each new stream, so concurrent calls must not
        // share it unlocked.
        synchronized(CacheSqlPreparserTokenList.class) {
            SimpleCharStream charStream = new SimpleCharStream(sql);
            // Built on the first call only; later calls reuse it through ReInit.
            if(tokenManager == null)
                tokenManager = new CacheSqlPreParserTokenManager(charStream);
            else
                tokenManager.ReInit(charStream);
            // Lets the Token pool grow and restarts it at slot zero before tokens are read.
            Token.setExpandable(true);
            Token currentToken = null;
            do {
                currentToken = tokenManager.getNextToken();
                if(currentToken.kind == CacheSqlPreParserConstants.EOS) break;
                // an unterminated literal ends the list and is included as its last token
                if(currentToken.kind == CacheSqlPreParserConstants.BAD_SINGLE_QOUTE_STRING_LITERAL
                        || currentToken.kind == CacheSqlPreParserConstants.BAD_DOUBLE_QUOTE_STRING_LITERAL) {
                    arrayList.add(currentToken);
                    break;
                }
                arrayList.add(currentToken);
            }
            while(true);
         }

        return arrayList;
    }

}
