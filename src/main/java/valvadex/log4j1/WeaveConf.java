/*
 * Holds the log4j-1 weaving settings as static fields that the layouts and Log4jUtil read
 * directly. The static initializer loads them once from Configure. It also registers an observer
 * that reloads them and clears Log4jUtil's per-appender decision cache, so cached send/skip
 * answers never outlive the settings that produced them.
 */
package valvadex.log4j1;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@log4j-1";

    /**
     * When true, layouts forward lines only for appenders with immediateFlush set; when false,
     * every formatted line is forwarded.
     */
    public static boolean trace_log4j_immediate_flush_enabled = true;
    public static boolean trace_log4j_stack_enabled = false;
    /**
     * A configured value of zero or below is stored as 0, which makes processLogSink append no
     * stack lines.
     */
    public static int trace_log4j_stack_depth = 50;
    /**
     * This initializer is overwritten by config() in the static block. The default actually used
     * is ConfLogSink.logsink_limit_content_length.
     */
    public static int trace_log4j_limit_content_length = 1000000;
    public static boolean trace_log4j_stdout_enabled = true;
    public static boolean trace_log4j_console_enabled = true;
    public static boolean trace_log4j_appender_enabled = true;
    public static IntSet trace_log4j_appender_set = new IntSet();
    public static IntSet ignore_log4j_appender_set = new IntSet();
    /**
     * Set from the raw setting text, so Log4jUtil can skip the ignore-set lookup when nothing is
     * configured.
     */
    public static boolean _empty_ignore_log4j_appender_set = false;

    static {
        // Fields are filled before the observer exists, so the first read already sees the
        // configured values.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                WeaveConf.config();
                // The cache must be cleared after config(), or appenders cached under the old
                // ignore list or stdout setting would keep their old decision.
                clearAppenderTraceCacheMap();
            }
        });
    }

    /**
     * Recreates the map if it is null, so Log4jUtil always finds a map after a reload.
     */
    public static void clearAppenderTraceCacheMap(){
        try{
            if(Log4jUtil.appenderTraceCacheMap!=null){
                Log4jUtil.appenderTraceCacheMap.clear();
            }else{
                Log4jUtil.appenderTraceCacheMap=new IntKeyLinkedMap<Boolean>();
            }
        }catch (Throwable t){
            logError(t);
        }
    }

    private static int errorCount = 10;

    private static void logError(Throwable t) {
        try{
            if(errorCount > 5) {
                Logger.println("log4j-1", t);
            } else if(errorCount > 0) {
                Logger.println("log4j-1", t.getMessage());
            }
            errorCount--;
        } catch(Throwable e) {
        }
    }

    /**
     * Each call replaces every field from Configure. The exception is ignore_log4j_appender_set,
     * which is rebuilt only when the setting is non-empty; when it is empty, the flag above makes
     * the stale set unused.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();
        trace_log4j_immediate_flush_enabled = conf.getBoolean("trace_log4j_immediate_flush_enabled", true);
        trace_log4j_stack_enabled = conf.getBoolean("trace_log4j_stack_enabled", false);
        trace_log4j_stack_depth = conf.getInt("trace_log4j_stack_depth", 50);
        if(trace_log4j_stack_depth <=0){
            trace_log4j_stack_depth = 0;
        }
        trace_log4j_stdout_enabled = conf.getBoolean("trace_log4j_stdout_enabled", true);
        trace_log4j_console_enabled = conf.getBoolean("trace_log4j_console_enabled", true);
        trace_log4j_appender_enabled = conf.getBoolean("trace_log4j_appender_enabled", true);
        trace_log4j_limit_content_length = conf.getInt("trace_log4j_limit_content_length", ConfLogSink.logsink_limit_content_length);

        String ignoreSet = conf.getValue("ignore_log4j_appender_set", "");
        WeaveConf._empty_ignore_log4j_appender_set = StringUtil.isEmpty(ignoreSet);
        if (!WeaveConf._empty_ignore_log4j_appender_set) {
            ignore_log4j_appender_set = toHashSet("ignore_log4j_appender_set", conf, ",");
        }
    }

    /**
     * Names are trimmed, empty entries are dropped, and each remaining name is stored as its hash.
     * That matches how Log4jUtil looks up appender names.
     */
    private static IntSet toHashSet(String key, Configure conf, String delim) {
        IntSet set = new IntSet();
        // A null token array yields an empty set.
        String[] names = StringUtil.tokenizer(conf.getValue(key), delim);
        if (names != null) {
            for (String name : names) {
                try {
                    name = StringUtil.trimToEmpty(name);
                    if (name.length() > 0) {
                        set.put(HashUtil.hash(name));
                    }
                } catch (Exception e) {
                }
            }
        }
        return set;
    }
}
