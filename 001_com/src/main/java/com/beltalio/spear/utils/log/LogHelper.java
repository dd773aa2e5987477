/*
 * Writes application log lines through one SLF4J logger, putting a code from LogCode in front of
 * each message and, for numbered levels, a severity label. The overload taking a level and a code
 * does the work: the shorter overloads and logIf all pass through it. It first asks SpearConfig
 * whether the level is enabled. When the configured level is exactly debug, it also applies the
 * space-separated accept and ignore code lists through codeIsAccepted and codeIsIgnored. Messages
 * keep SLF4J placeholder syntax, and the values are handed to the logger unchanged.
 */
package com.beltalio.spear.utils.log;

import com.beltalio.spear.config.SpearConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogHelper {

    private static final Logger log = LoggerFactory.getLogger(LogHelper.class);

    /**
     * Tags written in front of log lines; the accept and ignore filters match against the
     * constant's name, while the level-based log prints the code field.
     */
    public enum LogCode {
        NONE("")
        ,TEST1("TEST1")
        ,TEST2("TEST2")
        ,USERLOG("USERLOG")
        ,DBLOG("DBLOG")
        ,ARP01 ("ARP01")
        ,CTFK01 ("CTFK01")
        ,DHCP01 ("DHCP01")
        ,DNS01  ("DNS01")
        ,DNS02  ("DNS02")
        ,DIPX01 ("DIPX01")
        ,DIPX02 ("DIPX02")
        ,DIPX03 ("DIPX03")
        ,DISPU01 ("DISPU01")
        ,FIX01 ("FIX01")
        ,FIX02 ("FIX02")
        ,FIX03 ("FIX03")
        ,FIX04 ("FIX04")
        ,FS01 ("FS01")
        ,FS02 ("FS02")
        ,FS03 ("FS03")
        ,FSX03 ("FSX04")
        ,FSR01 ("FSR01")
        ,FSR02 ("FSR02")
        ,FSR03 ("FSR03")
        ,FSR04 ("FSR04")
        ,FST01 ("FST01")
        ,HL01 ("HL01")
        ,HL02 ("HL02")
        ,HPAX01 ("HPAX01")
        ,HPAX02 ("HPAX02")
        ,HPAX03 ("HPAX03")
        ,NETSX01 ("NETSX01")
        ,NETSX02 ("NETSX02")
        ,NSDNX01 ("NSDNX01")
        ,NSDNX02 ("NSDNX02")
        ,NSDNX03 ("NSDNX03")
        ,RMX01("RMX01")
        ,RM02("RM02")
        ,RMX03("RMX03")
        ,SA01("SA01")
        ,SA02("SA02")
        ,SAX03("SAX03")
        ,SA04("SA04")
        ,SA05("SA05")
        ,SA06("SA06")
        ,SAX07("SAX07")
        ,SA08("SA08")
        ,SCC01("SCC01")
        ,SE01A("SE01A")
        ,SE01B("SE01B")
        ,SEX02A("SEX02A")
        ,SEX02B("SEX02B")
        ,SSH01("SSH01")
        ,SSH02("SSH02")
        ,STACK("STACK")
        ,TCB01A("TC01A")
        ,TCB01B("TC01B")
        ,TCC01("TCC01")
        ,TCC02("TCC02")
        ,TCC03("TCC03")
        ,TCC04("TCC04")
        ,TCC05("TCC05")
        ,TCC06("TCC06")
        ,TCA01 ("TCA01")
        ,TCA02 ("TCA02")
        ,TCA03 ("TCA03")
        ,TCA04 ("TCA04")
        ,TCX01A ("TCX01A")
        ,TCX01B ("TCX01B")
        ,TCX01C ("TCX01C")
        ,TESS01 ("TESS01")
        ,TORX01 ("TORX01")
        ,TRES01 ("TRES01")
        ,TRR01 ("TRR01")
        ,TRSX01 ("TRSX01")
        ,TRSX02 ("TRSX02")
        ,TRSX03 ("TRSX03")
        ,TRS04 ("TRS04")
        ,TRS05 ("TRS05")
        ,TRS06 ("TRS06")
        ,TS01 ("TS01")
        ,TSX02 ("TSX02")
        ,TS03 ("TS03")
        ,TS04 ("TS04")
        ,TS05 ("TS05")
        ;

        /**
         * Text placed before the message by the level-based log; codeIsAccepted and codeIsIgnored
         * receive the enum name instead of this value.
         */
        private String code;
        LogCode(String code){
            this.code = code;
        }
    }

    /**
     * Uses SpearConfig.DEBUG_LEVEL_EMERGENCY and no code, so the message still goes through the
     * level check of the full overload.
     */
    public static boolean log(String message, Object... values){
        return log(SpearConfig.DEBUG_LEVEL_EMERGENCY,LogCode.NONE,message,values);
    }

    public static boolean log(int level, String message, Object... values){
        return log(level,LogCode.NONE,message,values);
    }

    /**
     * Skips the level check and the accept and ignore filters, always writes at info and always
     * returns true; the prefix is the constant's name from enum toString, not its code field.
     */
    public static boolean log(LogCode code, String message, Object... values){
        log.info(code+" "+message, values);
        return true;
    }

    /**
     * Returns true only when a line was written; false means the level is disabled or, in debug
     * mode, the code was filtered out.
     */
    public static boolean log(int level, LogCode code, String message, Object... values){

        if(SpearConfig.inDebugLevel(level)){

            // Code filtering applies only when the configured level equals DEBUG_LEVEL_DEBUG, and
            // at any other configured level every code passes; a code must be accepted and not
            // ignored, so ignoring wins when a code matches both lists.
            if(SpearConfig.getDebugLevel() == SpearConfig.DEBUG_LEVEL_DEBUG){
                if(
                    !codeIsAccepted(code.toString()) ||
                    codeIsIgnored(code.toString())
                )
                    return false;
            }

            // Levels 0 to 7 pick a label and a logger method; only 3, 4 and 7 use error, warn and
            // debug, and the rest go to info; level 0 adds no separator between code and message,
            // and any other number logs without a label.
            switch(level){
                case 0:
                    log.info(code.code+""+message, values);
                    break;
                case 1:
                    log.info(code.code+" ALERT: "+message, values);
                    break;
                case 2:
                    log.info(code.code+" CRITICAL: "+message, values);
                    break;
                case 3:
                    log.error(code.code+" ERROR: "+message, values);
                    break;
                case 4:
                    log.warn(code.code+" WARN: "+message, values);
                    break;
                case 5:
                    log.info(code.code+" NOTICE: "+message, values);
                    break;
                case 6:
                    log.info(code.code+" INFO: "+message, values);
                    break;
                case 7:
                    log.debug(code.code+" DEBUG: "+message, values);
                    break;
                default:
                    log.info(code.code+" "+message, values);
                    break;
            }
            return true;
        }
        return false;
    }

    public static boolean logIf(boolean makeLog, int level, LogCode code, String message, Object... values){

        if(!makeLog)
            return false;
        return log(level,code,message,values);
    }

    /**
     * Joins each frame of the current thread's stack onto its own line and logs the result at
     * debug level under STACK, so the debug-mode code filters apply to it; the trailing {} in the
     * message receives the stack text.
     */
    public static void logStack(String message){
        String stack = "";
        for (StackTraceElement s : Thread.currentThread().getStackTrace()) {
            stack = stack + "\n" + s.toString();
        }
        log(SpearConfig.DEBUG_LEVEL_DEBUG,LogCode.STACK,message+" {}",stack);
    }

    /**
     * Case-sensitive substring match: with the accept setting "FS DNS", FS01, FSR02 and DNS01 pass
     * but TCC01 does not; empty tokens from repeated spaces are skipped, so a setting made only of
     * spaces accepts nothing.
     */
    public static boolean codeIsAccepted(String code){

        //no accept settings
        if(SpearConfig.getDebugLogCodeAccept().isEmpty())
            return true;

        String[] codes = SpearConfig.getDebugLogCodeAccept().split(" ");
        for(String c : codes){
            if(c.trim().isEmpty())
                continue;
            //if any of the code matches then its accepted
            if(code.contains(c))
                return true;
        }
        return false;
    }

    /**
     * Works like codeIsAccepted with the opposite default: with no ignore setting nothing is
     * ignored, and with "TCC" every code containing it, such as TCC03, is dropped.
     */
    public static boolean codeIsIgnored(String code){

        //no ignore settings
        if(SpearConfig.getDebugLogCodeIgnore().isEmpty())
            return false;

        String[] codes = SpearConfig.getDebugLogCodeIgnore().split(" ");
        for(String c : codes){
            if(c.trim().isEmpty())
                continue;
            //if any of the code matches then its ignored
            if(code.contains(c))
                return true;
        }
        return false;
    }

    /**
     * Case-insensitive word match: the value "dns01 lookup" against the filter "DNS TCC" is true
     * because "DNS01 LOOKUP" contains "DNS"; a blank value is always false, and a filter with no
     * non-blank words matches nothing.
     */
    public static boolean isMatchedToTheFilter(String value, String filter){
        //empty
        value = value.trim();
        if(value.isEmpty())
            return false;
        //check value
        String[] words = filter.split(" ");
        for(String word : words){
            if(word.trim().isEmpty())
                continue;
            if(value.toUpperCase().contains(word.toUpperCase()))
                return true;
        }
        return false;

    }
}
