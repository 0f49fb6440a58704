/*
 * Polls a directory in its own thread. Each pass lists the files the filter accepts, sorts their
 * names and runs each regular file through processFile. processFile reads the file line by line
 * into the subclass's processRecord and then moves the file aside. init must run before start,
 * because run uses dir, filter and pollInterval; shutdown stops the loop and waits for the thread
 * to end.
 */
package mobi.torvarix.smpp.statsmgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Base of every agent: watches a directory for files whose whole name matches a pattern and feeds
 * each file's lines, in order, to processRecord. A file whose lines all went through is moved to
 * the done subdirectory, a failed one to the failed subdirectory, so neither is read again.
 */
public abstract class StatsAgent extends Thread {
  protected static Category logger=Category.getInstance(StatsAgent.class);

  protected File dir;
  protected RegexFileFilter filter;
  protected long pollInterval;
  /**
   * Volatile so that the loop sees the false value that shutdown writes from another thread.
   */
  private volatile boolean running=true;

  public void init(Properties config) throws IOException {
    setName(config.getProperty("name",getClass().getName()));
    dir=new File(config.getProperty("dir","."));
    // Fails init when the directory is neither present nor creatable, rather than polling a
    // missing directory.
    if( !dir.isDirectory() && !dir.mkdirs() )
      throw new IOException("Agent: "+getName()+" could not create directory: "+dir.getAbsolutePath());
    filter=new RegexFileFilter(config.getProperty("file.regexp",".*\\.csv"));
    // Milliseconds between passes; a non-numeric value makes init throw NumberFormatException.
    pollInterval=Long.parseLong(config.getProperty("poll.interval","10000"));
  }

  protected abstract void processRecord(String line) throws IOException;

  public void run() {
    while( running ) {
      String[] names=dir.list(filter);
      if( names!=null ) {
        // Files are processed in name order, so for example files named with a zero-padded
        // sequence number run in that sequence.
        Arrays.sort(names);
        // Checking running here lets shutdown stop a pass between files; the file being read is
        // still finished.
        for( int i=0; i<names.length && running; i++ ) {
          File file=new File(dir,names[i]);
          if( file.isFile() )
            processFile(file);
        }
      }
      try {
        Thread.sleep(pollInterval);
      }catch(InterruptedException e) {
        // shutdown() wakes the agent up
      }
    }
  }

  protected void processFile(File file) {
    logger.info("Agent: "+getName()+" processing "+file.getAbsolutePath());
    try {
      BufferedReader in=new BufferedReader(new FileReader(file));
      try {
        String line;
        while( (line=in.readLine())!=null ) {
          // Blank lines are skipped and never reach processRecord.
          if( line.length()>0 )
            processRecord(line);
        }
      }finally {
        in.close();
      }
      // Reached only when every line went through. If processRecord throws, this is skipped and
      // the file goes to failed; records already handled from that file are not undone.
      endProcessFile(file);
    }catch(Exception e) {
      logger.error("Agent: "+getName()+" failed to process "+file.getAbsolutePath(),e);
      failedProcessFile(file);
    }
  }

  protected void endProcessFile(File file) throws IOException {
    moveTo(file,"done");
  }

  protected void failedProcessFile(File file) {
    try {
      moveTo(file,"failed");
    }catch(IOException e) {
      logger.error("Agent: "+getName()+" could not set aside "+file.getAbsolutePath(),e);
    }
  }

  private void moveTo(File file,String subdir) throws IOException {
    File target=new File(new File(dir,subdir),file.getName());
    // Creates the done or failed subdirectory under dir the first time it is needed.
    target.getParentFile().mkdirs();
    // renameTo reports failure by returning false, so false is turned into an IOException. For a
    // move to done, that exception lands in processFile's catch and the file is sent to failed
    // instead.
    if( !file.renameTo(target) )
      throw new IOException("could not move "+file.getAbsolutePath()+" to "+target.getAbsolutePath());
  }

  public void shutdown() {
    running=false;
    // The interrupt wakes the sleep in run, so the loop sees running is false without waiting out
    // the poll interval. join then blocks until the file in hand, if any, is finished.
    interrupt();
    try {
      join();
    }catch(InterruptedException e) {
      logger.warn("Agent: "+getName()+" interrupted while stopping");
    }
  }
}
