/*
 * Builds each agent's own Properties from one shared file. The agent's name is stored under name,
 * and every key that starts with the name and a dot is copied without that prefix, so a.dir
 * becomes dir. Agents are created by class name, initialised and started in list order. main loads
 * the file named by its first argument and registers a shutdown hook that stops every started
 * agent.
 */
package mobi.torvarix.smpp.statsmgr;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Starts the agents named in a properties file: agents=a,b lists them, a.class names an agent's
 * class, and every other a.* key reaches agent a without its prefix.
 */
public class StatsManager {
  static Category logger=Category.getInstance(StatsManager.class);

  public static List<StatsAgent> start(Properties config) throws Exception {
    List<StatsAgent> agents=new ArrayList<StatsAgent>();
    String[] names=config.getProperty("agents","").split(",");
    for( int i=0; i<names.length; i++ ) {
      String name=names[i].trim();
      Properties agentConfig=new Properties();
      agentConfig.setProperty("name",name);
      for( Enumeration<?> e=config.propertyNames(); e.hasMoreElements(); ) {
        String key=(String) e.nextElement();
        // Matching on the name plus a dot keeps agent a from picking up the keys of agent ab.
        if( key.startsWith(name+'.') )
          agentConfig.setProperty(key.substring(name.length()+1),config.getProperty(key));
      }
      // The class must be a StatsAgent subclass with a no-argument constructor; otherwise the cast
      // or the reflective call throws and start ends before the agents after it.
      StatsAgent agent=(StatsAgent) Class.forName(agentConfig.getProperty("class")).getDeclaredConstructor().newInstance();
      agent.init(agentConfig);
      agent.start();
      agents.add(agent);
      logger.info("Agent: "+name+" started");
    }
    return agents;
  }

  public static void main(String[] args) throws Exception {
    Properties config=new Properties();
    FileInputStream in=new FileInputStream(args[0]);
    try {
      config.load(in);
    }finally {
      in.close();
    }
    final List<StatsAgent> agents=start(config);
    // The hook runs at JVM exit and calls shutdown on each agent in turn, and each call waits for
    // that agent's thread to finish.
    Runtime.getRuntime().addShutdownHook(new Thread("terminator") {
      public void run() {
        for( StatsAgent agent : agents )
          agent.shutdown();
      }
    });
  }
}
