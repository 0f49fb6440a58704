/*
 * Base for agents that store records in a database. init reads JDBC settings from the properties,
 * opens a connection in manual-commit mode and prepares one statement. Subclasses fill and execute
 * that statement in processRecord. Each file's work is committed at the end of the file, rolled
 * back if the file fails, and the resources are closed on shutdown. con and stmt stay null until
 * init succeeds, so init must run before any record is processed.
 */
package mobi.torvarix.smpp.statsmgr;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public abstract class SQLStatsAgent extends StatsAgent {
  protected String jdbcSource;
  protected String jdbcUser;
  protected String jdbcPass;
  protected Connection con;
  protected PreparedStatement stmt;
  protected String stmtSql;

  public void init(Properties config) throws IOException {
    super.init(config);
    String jdbcDriver=config.getProperty("jdbc.driver");
    // Without jdbc.driver only a warning is logged; otherwise the driver class is loaded by
    // reflection so that DriverManager can find it.
    if( jdbcDriver==null ) {
      logger.warn("Agent: "+getName()+" jdbc.driver not specified, hope driver already preinited.");
    }else {
      try {
        Class.forName(jdbcDriver).newInstance();
      }catch(Exception e) {
        logger.error("",e);
        throw new IOException("Agent: "+getName()+" got InstantiationException initing jdbc driver");
      }
    }
    jdbcSource=config.getProperty("jdbc.source");
    // Source, user, password and statement are each required and must be non-empty; the
    // IOException is thrown before any connection is opened.
    if( jdbcSource==null || jdbcSource.length()==0 )
      throw new IOException("Agent: "+getName()+" jdbc.source parameter not specified");
    jdbcUser=config.getProperty("jdbc.user");
    if( jdbcUser==null || jdbcUser.length()==0 )
      throw new IOException("Agent: "+getName()+" jdbc.user parameter not specified");
    jdbcPass=config.getProperty("jdbc.pass");
    if( jdbcPass==null || jdbcPass.length()==0 )
      throw new IOException("Agent: "+getName()+" jdbc.pass parameter not specified");
    stmtSql=config.getProperty("jdbc.statement");
    if( stmtSql==null || stmtSql.length()==0 )
      throw new IOException("Agent: "+getName()+" jdbc.statement parametr not specified");
    try {
      initSQLResources();
    }catch(SQLException e) {
      logger.error("",e);
      throw new IOException("Agent: "+getName()+" could not create connection "+jdbcUser+'@'+jdbcSource);
    }
  }
  protected void initSQLResources() throws SQLException {
    // commit and rollback are called per file, so the connection is put in manual-commit mode.
    con=DriverManager.getConnection(jdbcSource,jdbcUser,jdbcPass);
    con.setAutoCommit(false);
    // The statement is prepared on the same connection, so its updates belong to the transaction
    // committed per file.
    stmt=prepareStatement(con);
  }
  protected void closeSQLResources() {
    // The statement is closed before its connection. Close failures are only logged, and the
    // fields are nulled so a repeated call does nothing.
    if( stmt!=null ) {
      try {
        stmt.close();
      }catch(SQLException e) {
        logger.warn("Agent: "+getName()+" could not close statement",e);
      }
      stmt=null;
    }
    if( con!=null ) {
        try {
            con.close();
        }catch(SQLException e) {
            logger.warn("Agent: "+getName()+" could not close connection",e);
        }
        con=null;
    }
  }

  /**
   * Overridable hook; by default it prepares the jdbc.statement text.
   */
  protected PreparedStatement prepareStatement(Connection con) throws SQLException {
      return con.prepareStatement(stmtSql);
  }

  protected void endProcessFile(File file) throws IOException {
    try {
      // The commit comes first; if it fails, the base end-of-file handling is skipped and an
      // IOException is thrown.
      con.commit();
      super.endProcessFile(file);
    }catch(SQLException e) {
      logger.error("Agent: "+getName()+" could not commit changes",e);
      throw new IOException("commit failed");
    }
  }

    protected void failedProcessFile(File file) {
      try {
          con.rollback();
      } catch(SQLException e) {
          // A failed rollback is only logged, and the base failure handling still runs.
          logger.warn("Agent: "+getName()+" failed to rollback file: "+file.getAbsolutePath(),e);
      }
      super.failedProcessFile(file);
    }

    protected void setStringParameter(int idx,String data,int maxLen) throws SQLException {
        // Cuts the value to maxLen characters, e.g. "abcdef" with maxLen 4 becomes "abcd". data
        // must not be null, because length() is called on it.
        stmt.setString(idx,data.length()>maxLen?data.substring(0,maxLen):data);
    }

  public void shutdown() {
    super.shutdown();
    // Base shutdown runs before the database resources are closed.
    closeSQLResources();
  }
}
