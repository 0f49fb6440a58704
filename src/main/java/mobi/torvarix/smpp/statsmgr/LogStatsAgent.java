/*
 * Parses nothing into storage: it logs each record's tokens, each followed by a comma, together
 * with the token count, at debug level.
 */
package mobi.torvarix.smpp.statsmgr;

import org.apache.log4j.Category;

public class LogStatsAgent extends StatsAgent {
    static Category logger=Category.getInstance(LogStatsAgent.class);

    protected void processRecord(String line) {
        AdvancedStringTokenizer stk=new AdvancedStringTokenizer(line,",");
        StringBuilder sb=new StringBuilder(128);
        int count=0;
        while( stk.hasMoreTokens() ) {
            sb.append(stk.nextToken()).append(',');
            count++;
        }
        logger.debug(getName()+'('+count+"): "+sb);
    }
}
