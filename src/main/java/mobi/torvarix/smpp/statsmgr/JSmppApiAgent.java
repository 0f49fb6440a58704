/*
 * Turns one comma-separated record into nine parameters of the statement that SQLStatsAgent
 * prepares, then runs it. The first token is epoch milliseconds, stored both as a yyyymmdd integer
 * and as a timestamp. The next six tokens are strings, and the last must parse as an int.
 * Committing is left to the per-file handling in SQLStatsAgent.
 */
package mobi.torvarix.smpp.statsmgr;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class JSmppApiAgent extends SQLStatsAgent {

  protected void processRecord(String line) throws IOException {
    AdvancedStringTokenizer stk=new AdvancedStringTokenizer(line,",");
    try {
      Calendar cal=Calendar.getInstance();
      Timestamp tmst=new Timestamp(Long.valueOf(stk.nextToken()));
      cal.setTime(tmst);
      // Calendar months start at zero, hence the +1; the result is year*10000+month*100+day in the
      // default time zone.
      int dt=cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);
      stmt.setInt(1,dt);
      stmt.setTimestamp(2,tmst);
      stmt.setString(3,stk.nextToken());
      stmt.setString(4,stk.nextToken());
      stmt.setString(5,stk.nextToken());
      stmt.setString(6,stk.nextToken());
      stmt.setString(7,stk.nextToken());
      stmt.setString(8,stk.nextToken());
      stmt.setInt(9,Integer.valueOf(stk.nextToken()));
    }catch(SQLException e) {
      logger.error("Agent: "+getName()+" sql error",e);
      throw new IOException("failed to setup statement: "+line);
    }catch(Exception e) {
      logger.error("Agent: "+getName()+" probably bad line: "+line,e);
      throw new IOException("bad line: "+line);
    }

    try {
      // Runs only after all nine parameters are set.
      stmt.executeUpdate();
    }catch(SQLException e) {
      logger.error("Agent: "+getName()+" sql error",e);
      throw new IOException("db failed to update: "+line);
    }
  }
}
