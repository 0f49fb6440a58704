package mobi.torvarix.smpp.statsmgr;

import java.util.NoSuchElementException;

/**
 * Splits a line at any of the delimiter characters. Unlike java.util.StringTokenizer it keeps empty
 * fields: "a,,b" gives "a", "" and "b", and a trailing delimiter gives a trailing empty field.
 */
public class AdvancedStringTokenizer {
  private String line;
  private String delimiters;
  private int pos=0;

  public AdvancedStringTokenizer(String line, String delimiters) {
    this.line=line;
    this.delimiters=delimiters;
  }

  public boolean hasMoreTokens() {
    // <= rather than < yields one last empty field after a trailing delimiter: "a," gives "a" and
    // "", and "" gives one empty token.
    return pos<=line.length();
  }

  public String nextToken() {
    if( !hasMoreTokens() )
      throw new NoSuchElementException();
    int end=pos;
    while( end<line.length() && delimiters.indexOf(line.charAt(end))<0 )
      end++;
    String token=line.substring(pos,end);
    // Steps past the delimiter; at line end pos becomes length+1, which ends the tokens.
    pos=end+1;
    return token;
  }
}
