/*
 * Accepts a file name only when the whole name matches the regular expression; the directory
 * argument is ignored.
 */
package mobi.torvarix.smpp.statsmgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class RegexFileFilter implements FilenameFilter {
    Pattern pattern;

    public RegexFileFilter(String p) {
        pattern=Pattern.compile(p);
    }
    public boolean accept(File file, String string) {
        return pattern.matcher(string).matches();
    }
}
