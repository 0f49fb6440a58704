/*
 * Runs StatsManager end to end. Before each test, the session, api and log agents get their own
 * directories, a 50 ms poll and, where the example config gives them a JDBC source, a fresh H2
 * database that etc/stats.sql initialises on connect. Each test drops CSV files into an agent's
 * directory, waits until a file appears in that directory's done or failed subfolder, and then
 * reads the table rows back over JDBC or inspects the messages that LogStatsAgent logged. After
 * each test, every agent that StatsManager.start returned is shut down and the log capture is
 * detached.
 */
package mobi.torvarix.smpp.statsmgr;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the example config through StatsManager, with its directories and database moved to a
 * temporary folder and an in-memory H2.
 */
public class StatsManagerTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  /**
   * Static so the count carries on across test instances. Each test gets its own database name
   * (stats0, stats1, and so on), and because DB_CLOSE_DELAY=-1 keeps an H2 in-memory database
   * alive after its last connection closes, a shared name would leak rows from earlier tests.
   */
  static int dbCount=0;
  String url;
  List<StatsAgent> agents;
  List<String> logged=new ArrayList<String>();
  /**
   * Collects the rendered text of every event logged to LogStatsAgent's category;
   * logAgentLogsFieldCountAndOthersAreLeftAlone compares this list as a whole.
   */
  AppenderSkeleton appender=new AppenderSkeleton() {
    protected void append(LoggingEvent event) { logged.add(event.getRenderedMessage()); }
    public void close() {}
    public boolean requiresLayout() { return false; }
  };

  @Before
  public void start() throws Exception {
    Properties config=new Properties();
    // The path is relative, so the tests must run with the project root as the working directory.
    config.load(new FileInputStream("etc/statsmgr.properties"));
    url="jdbc:h2:mem:stats"+(dbCount++)+";DB_CLOSE_DELAY=-1";
    for( String agent : new String[] {"session","api","log"} ) {
      config.setProperty(agent+".dir",new File(tmp.getRoot(),agent).getPath());
      config.setProperty(agent+".poll.interval","50");
      // Only agents whose example config already names a JDBC source are redirected. The INIT
      // clause makes H2 run the schema script whenever an agent opens a connection.
      if( config.containsKey(agent+".jdbc.source") )
        config.setProperty(agent+".jdbc.source",url+";INIT=RUNSCRIPT FROM 'etc/stats.sql'");
    }
    // The appender is attached before the agents start, so lines logged on the very first poll are
    // captured too.
    Category.getInstance(LogStatsAgent.class).addAppender(appender);
    agents=StatsManager.start(config);
  }

  @After
  public void stop() {
    for( StatsAgent agent : agents )
      agent.shutdown();
    Category.getInstance(LogStatsAgent.class).removeAppender(appender);
  }

  /**
   * Writes the whole text and closes the file, placing it straight into the directory the named
   * agent watches.
   */
  File drop(String agent,String name,String text) throws Exception {
    File file=new File(new File(tmp.getRoot(),agent),name);
    FileWriter out=new FileWriter(file);
    out.write(text);
    out.close();
    return file;
  }

  /**
   * Polls up to 200 times at 50 ms intervals, about ten seconds in all, checking done before
   * failed. It returns the moved file so callers can assert on its parent folder's name.
   */
  File awaitMoved(String agent,String name) throws Exception {
    for( int i=0; i<200; i++ ) {
      for( String to : new String[] {"done","failed"} ) {
        File moved=new File(new File(new File(tmp.getRoot(),agent),to),name);
        if( moved.exists() )
          return moved;
      }
      Thread.sleep(50);
    }
    // fail throws an AssertionError, so the null return is never reached.
    fail(name+" was not processed");
    return null;
  }

  /**
   * Connects with the plain URL, without the INIT clause, and so reads the database the agents
   * created. Every value goes through String.valueOf, so an SQL NULL would appear as "null" while
   * an empty string stays "".
   */
  List<List<String>> rows(String sql) throws Exception {
    Connection con=DriverManager.getConnection(url,"stats","stats");
    List<List<String>> rows=new ArrayList<List<String>>();
    ResultSet rs=con.createStatement().executeQuery(sql);
    while( rs.next() ) {
      List<String> row=new ArrayList<String>();
      for( int i=1; i<=rs.getMetaData().getColumnCount(); i++ )
        row.add(String.valueOf(rs.getObject(i)));
      rows.add(row);
    }
    con.close();
    return rows;
  }

  @Test
  public void sessionTrackerLinesBecomeRowsCutToTheirColumns() throws Exception {
    // 5 March 2024 12:00 local time
    long when=new java.util.GregorianCalendar(2024,2,5,12,0).getTimeInMillis();
    // The first line's node name is 41 characters and its row keeps the first 30. The second
    // line's 27-character state keeps 15: "BIND_FAILED_WIT". Each row starts with a yyyyMMdd date
    // derived from the millisecond time, then the time itself, then the CSV fields from the second
    // one on.
    drop("session","s.csv",when+",node-with-a-name-longer-than-thirty-chars,BOUND,esme,esme-bind,127.0.0.1,d1,1,,,,,\n"
        +(when+1000)+",n2,BIND_FAILED_WITH_LONG_STATE,esme,esme,127.0.0.1,d2,2,ESME_RBINDFAIL,13,bad password,extra\n");
    assertEquals("done",awaitMoved("session","s.csv").getParentFile().getName());

    List<List<String>> rows=rows("SELECT * FROM session_tracker ORDER BY event_time");
    assertEquals(2,rows.size());
    assertEquals("20240305",rows.get(0).get(0));
    assertEquals(new Timestamp(when).toString(),rows.get(0).get(1));
    assertEquals("node-with-a-name-longer-than-t",rows.get(0).get(2));
    assertEquals("1",rows.get(0).get(8));
    // Empty CSV fields are stored as empty strings; NULLs would have read back as "null".
    assertEquals(java.util.Arrays.asList("","","",""),rows.get(0).subList(9,13));
    assertEquals("BIND_FAILED_WIT",rows.get(1).get(3));
    assertEquals(java.util.Arrays.asList("ESME_RBINDFAIL","13","bad password","extra"),rows.get(1).subList(9,13));
  }

  @Test
  public void jsmppApiLineBecomesARow() throws Exception {
    // Calendar months count from zero, so 11 is December. The date column reads 20251231 only if
    // it is derived in the same local zone that built this 23:59 time.
    long when=new java.util.GregorianCalendar(2025,11,31,23,59).getTimeInMillis();
    drop("api","a.csv",when+",node1,esme,submit_sm,79001234567,1234,ok,42\n");
    assertEquals("done",awaitMoved("api","a.csv").getParentFile().getName());
    assertEquals(java.util.Arrays.asList(java.util.Arrays.asList("20251231",new Timestamp(when).toString(),
        "node1","esme","submit_sm","79001234567","1234","ok","42")),rows("SELECT * FROM jsmpp_api"));
  }

  @Test
  public void fileWithBadLineIsSetAsideWithoutItsRows() throws Exception {
    long when=System.currentTimeMillis();
    String good=when+",n1,BOUND,esme,esme,127.0.0.1,d,1,,,,,\n";
    // The eighth field is "one" where a number is expected; the next file's second line stops
    // after three fields.
    drop("session","1-notnumeric.csv",good+when+",n1,BOUND,esme,esme,127.0.0.1,d,one,,,,,\n");
    drop("session","2-short.csv",good+when+",n1,BOUND\n");
    drop("session","3-good.csv",good);
    // Letters stand where the api line's numeric fields were.
    drop("api","bad.csv",when+",node1,esme,submit_sm,a,b,ok,many\n");
    assertEquals("failed",awaitMoved("session","1-notnumeric.csv").getParentFile().getName());
    assertEquals("failed",awaitMoved("session","2-short.csv").getParentFile().getName());
    assertEquals("done",awaitMoved("session","3-good.csv").getParentFile().getName());
    assertEquals("failed",awaitMoved("api","bad.csv").getParentFile().getName());
    // Each failed file began with a valid line, yet only the valid line of 3-good.csv produced a
    // row, so a file that fails leaves none of its rows behind.
    assertEquals(1,rows("SELECT * FROM session_tracker").size());
    assertEquals(0,rows("SELECT * FROM jsmpp_api").size());
  }

  @Test
  public void logAgentLogsFieldCountAndOthersAreLeftAlone() throws Exception {
    File other=drop("log","notes.txt","x,y\n");
    // The expected log text shows a count of 4, so the trailing empty field is kept, and each
    // field is printed followed by a comma: a, then empty, then b, then empty gives "a,,b,,".
    drop("log","l.csv","a,,b,\n");
    awaitMoved("log","l.csv");
    assertEquals(java.util.Arrays.asList("log(4): a,,b,,"),logged);
    // notes.txt has no .csv ending; it stays where it was dropped and adds no log line.
    assertTrue(other.exists());
  }
}
