package com.selberix.jdbc.preparser2;

import com.selberix.jdbc.ListUtil;

/**
 * Describes the input token stream.
 */

public class Token
{
    protected String buffer;
    private int bufLen;

   /**
   * An integer that describes the kind of this token.  This numbering
   * system is determined by JavaCCParser, and a table of these numbers is
   * stored in the file ...Constants.java.
   */
    public int kind;

   /**
   * beginLine and beginColumn describe the position of the first character
   * of this token; endLine and endColumn describe the position of the
   * last character of this token.
   */
    public int beginLine, beginColumn, endLine, endColumn;

   /**
   * The string image of the token.
   */
    public String image;

   /**
   * A reference to the next regular (non-special) token from the input
   * stream.  If this is the last token from the input stream, or if the
   * token manager has not read tokens beyond this one, this field is
   * set to null.  This is true only if this token is also a regular
   * token.  Otherwise, see below for a description of the contents of
   * this field.
   */
  public Token next;

   /**
   * This field is used to access special tokens that occur prior to this
   * token, but after the immediately preceding regular (non-special) token.
   * If there are no such special tokens, this field is set to null.
   * When there are more than one such special token, this field refers
   * to the last of these special tokens, which in turn refers to the next
   * previous special token through its specialToken field, and so on
   * until the first special token (whose specialToken field is null).
   * The next fields of special tokens refer to other special tokens that
   * immediately follow it (without an intervening regular token).  If there
   * is no such token, this field is null.
   */
   public Token specialToken;

    /**
     * Takes the token manager's current input buffer, so a stream must already be set.
     */
    public Token(){
        this.buffer = CacheSqlPreParserTokenManager.input_stream.buffer;
        this.bufLen = buffer.length();
    }

    public Token(String buffer){
        this.buffer = buffer;
        this.bufLen = buffer.length();
    }

    public int getLength(){
        return buffer.length();
    }
  /**
  * Returns the image.
  */
  public String toString()
  {
    // Columns are 0-based offsets into buffer, and the image is cached on first use. For "SELECT
    // 1", a token at columns 7..7 yields "1". A start at or past the buffer end gives "<EOS>".
    if (image == null){
        if (beginColumn >= bufLen)
            image = "<EOS>";
        else if (endColumn >= bufLen)
            image = buffer.substring(beginColumn, bufLen);
        else
            image = buffer.substring(beginColumn, endColumn + 1);
    }
    return image;
  }

  public String toCanonizedFloatingPointString(){
    return ListUtil.canonizeFloatingPointString(buffer.substring(beginColumn, endColumn + 1));
  }

  /**
   * Drops the first and last character when the token starts with a quote, so 'ab' at columns 0..3
   * gives ab. Doubled quotes inside are kept as they are.
   */
  public String toStringUnQuoted(){
      char c = buffer.charAt(beginColumn);
      if(c == '\'' || c == '"')
          return buffer.substring(beginColumn + 1, endColumn);
      else
          return buffer.substring(beginColumn, endColumn + 1);
  }

  /**
   * Returns the text between the first quote after a '{' and its closing quote. For {x 'a''b'} it
   * returns a''b. It returns null if there is no brace or no quote.
   */
  public String getTDSValue(){
      int n;
      int m = buffer.indexOf('{', beginColumn);
      if( m < 0) return null;
      m = buffer.indexOf('\'', m);
      if( m < 0) return null;
      // skip doubled quotes to find the closing quote
      for( n = buffer.indexOf('\'', m+1)
           ; n > 0 && n + 1 < endColumn && buffer.charAt(n+1) == '\'';
           n = buffer.indexOf('\'', n+2));
     if( n < 0) return null;
     return buffer.substring(m + 1, n);
  }

  /**
  * Returns a new Token object, by default. However, if you want, you
  * can create and return subclass objects based on the value of ofKind.
  * Simply add the cases to the switch for all those special cases.
  * For example, if you have a subclass of Token called IDToken that
  * you want to create if ofKind is ID, simply add something like :
  *
  *    case MyParserConstants.ID : return new IDToken();
  *
  * to the following switch statement. Then you can cast matchedToken
  * variable to the appropriate type and use it in your lexical actions.
  */
  public static final Token newToken(int ofKind)
  {
     switch(ofKind)
     {
       default :{
           Token token = getToken();
           token.buffer = CacheSqlPreParserTokenManager.input_stream.buffer;
           token.bufLen = token.buffer.length();
          return token;
          }
     }
  }

  public static final Token newToken(int ofKind, String buffer)
  {
     switch(ofKind)
     {
       default :{
           Token token = getToken();
           token.buffer = buffer;
           token.bufLen = token.buffer.length();
          return token;
          }
     }
  }

  /**
   * Only the start moves and the end stays, so call this before toString caches the image.
   */
  public void prepend(Token t){
      this.beginColumn = t.beginColumn;
  }

  /**
   * Each list starts again at the first slot, so the pool grows only to the longest list.
   */
  public static void setExpandable(boolean b){
      expandable = b;
      counter = 0;
  }

  /**
   * Only next is cleared. Other fields keep values from the slot's earlier use.
   */
  private static Token getToken(){
      if(tBuffer == null){
          tBuffer = new Token[POOL_SIZE];
          for(int i = 0; i < tBuffer.length; i++){
              tBuffer[i] = new Token();
          }
          counter = 0;
      }
      if(expandable){
          if(counter >= tBuffer.length)
             resizePool();
          // Slots added by resizePool start out null and are filled when first reached.
          if(tBuffer[counter] == null){
              tBuffer[counter] = new Token();
          }
      }
      else{
           // In fixed mode the pool wraps, and handed-out tokens are reused after 32 more
           // requests.
           if(counter >= tBuffer.length)
              counter = 0;
      }
      tBuffer[counter].next = null;
      return tBuffer[counter++];
  }

  private static void resizePool(){
      // Doubling, for example 32 to 64, keeps every token already handed out at its index.
      Token[] buffer = new Token[2 * tBuffer.length];
      System.arraycopy(tBuffer, 0, buffer, 0, tBuffer.length);
      tBuffer = buffer;
  }

  private static int counter = 0;
  private static Token[] tBuffer = null;
  private static final int POOL_SIZE = 32;
  private static boolean expandable = false;

  public int format = 0;

  public static final int CAST_CHAR32 = 1;
  public static final int CAST_CHAR128 = 2;
  public static final int CAST_CHAR512 = 3;
  public static final int CAST_CHAR = 4;
  public static final int CAST_INT = 10;
  public static final int CAST_NUM = 11;

  public boolean isParam = false;
  public char paramType = 0;

}
