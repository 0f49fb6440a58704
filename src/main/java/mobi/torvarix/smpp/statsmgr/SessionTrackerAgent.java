/*
 * Stores session records like JSmppApiAgent, but with thirteen parameters. The timestamp gives
 * both a yyyymmdd date and a timestamp column, one token must be an int, and the other tokens are
 * strings. Each string is cut to a fixed length through setStringParameter, so an over-long value
 * is shortened rather than rejected by the database.
 */
package mobi.torvarix.smpp.statsmgr;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class SessionTrackerAgent extends SQLStatsAgent {

    protected void processRecord(String line) throws IOException {
      AdvancedStringTokenizer stk=new AdvancedStringTokenizer(line,",");
      try {
        Calendar cal=Calendar.getInstance();
        Timestamp tmst=new Timestamp(Long.valueOf(stk.nextToken()));
        cal.setTime(tmst);
        // Calendar months start at zero, hence the +1, giving year*10000+month*100+day.
        int dt=cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);
        stmt.setInt(1,dt);
        stmt.setTimestamp(2,tmst);
        // A 40-character node id, for example, is stored as its first 30 characters.
        setStringParameter(3,stk.nextToken(),30);              // node_id
        setStringParameter(4,stk.nextToken(),15);              // state
        setStringParameter(5,stk.nextToken(),32);              // systemId
        setStringParameter(6,stk.nextToken(),32);              // bindSystemId
        setStringParameter(7,stk.nextToken(),32);              // Ip
        setStringParameter(8,stk.nextToken(),32);              // digest
        // A non-integer reqBind raises an exception that the generic catch reports as a bad line.
        stmt.setInt(    9,   Integer.valueOf(stk.nextToken()) ); //reqBind
        setStringParameter(10,stk.nextToken(),25);              // bind errcode
        setStringParameter(11,stk.nextToken(),5);              // bind errcode int
        setStringParameter(12,stk.nextToken(),32);             // resp reason
        setStringParameter(13,stk.nextToken(),50);
      }catch(SQLException e) {
          logger.error("Agent: "+getName()+" sql error",e);
        throw new IOException("failed to setup statement: "+line);
      }catch(Exception e) {
          logger.error("Agent: "+getName()+" probably bad line: "+line,e);
        throw new IOException("bad line: "+line);
      }

      try {
        // The update runs only once every parameter is set; committing happens when the file ends.
        stmt.executeUpdate();
      }catch(SQLException e) {
          logger.error("Agent: "+getName()+" sql error",e);
        throw new IOException("db failed to update: "+line);
      }
    }

}
