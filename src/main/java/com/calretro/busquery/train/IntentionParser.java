/*
 * Turns free-form Chinese train queries into a TrainInfo of time, start station, end station and
 * train class. For each candidate sentence, synonyms are replaced first. Known station and class
 * names are then swapped for numbered placeholders such as <LOCATION>#1#, and a recognized time is
 * tagged, with the original text kept in keyValue. Named-group patterns are matched against the
 * rewritten sentence, and captured placeholders are mapped back to their text. The match with the
 * most filled slots wins, first across patterns within a sentence and then across sentences.
 * keyValue is instance state reset by every extractSlots call.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.time.ExtractTimeTag;
import com.calretro.busquery.time.TimeParseResult;
import com.calretro.busquery.time.TimeUnit;
import com.google.code.regexp.GroupInfo;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntentionParser {

    /**
     * TIME_TAG is both the keyValue key for the normalized time and the literal the first pattern
     * in parseSentence expects where a time stood.
     */
    private final static String TIME_TAG = "<TIME>";
    private final static String LOCATION_TAG = "<LOCATION>";
    private final static String TYPE_TAG = "<TYPE>";

    /**
     * Group names used in the parseSentence patterns; matchSlots stores captures under these
     * names, and parseSentence reads them back.
     */
    private final static String TIME_KEY = "TIME";
    private final static String START_KEY = "START";
    private final static String END_KEY = "END";
    private final static String TYPE_KEY = "TYPE";

    /**
     * Maps each placeholder, and the <TIME> tag, to the text it replaced; extractSlots reads it to
     * turn captured placeholders back into real values.
     */
    public HashMap keyValue;

    private String replacePatternsWithKeys(String inputSentence,
                                           String tag,
                                           ArrayList<String> values) {

        String resultSentence = inputSentence;
        StringBuilder sb = new StringBuilder();
        sb.append("(");

        // Builds an alternation such as (StationA|StationB); at one position the regex takes the
        // first listed name that matches, so list order decides between overlapping names.
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append("|");
            }
            sb.append(values.get(i));
        }
        sb.append(")");

        try {
            Pattern p = Pattern.compile(sb.toString());

            // The matcher runs over the original sentence while resultSentence is rewritten, so
            // the i-th find lines up with the i-th replaceFirst.
            Matcher m = p.matcher(resultSentence);
            int count = 1;
            while (m.find()) {
                String venue = m.group();
                // Numbering restarts at 1 per call. For "台北到福隆", 台北 becomes <LOCATION>#1# and 福隆
                // becomes <LOCATION>#2#. The patterns accept a single digit, so only the first
                // nine placeholders of a tag can be captured.
                String key = tag + "#" + count + "#";
                keyValue.put(key, venue);
                resultSentence = resultSentence.replaceFirst(sb.toString(), key);
                count++;
            }
        } catch (Exception e) {
            // On any regex error, the sentence is returned with the replacements made so far.
            return resultSentence;
        }
        return resultSentence;
    }

    private HashMap extractSlots(SynonymProcess synprocess,
                                 String inputSen,
                                 ArrayList<String> expList) {
        String querySentence;
        // Reset per sentence so placeholder numbers from one sentence can't resolve to another's
        // text.
        keyValue = new HashMap();

        inputSen = synprocess.replaceSynonym(inputSen);
        // Stations are replaced before train classes, and both after synonym replacement, so only
        // the normalized wording is looked up.
        querySentence = replacePatternsWithKeys(inputSen,
                LOCATION_TAG,
                GetTRAInfo.allStation);
        querySentence = replacePatternsWithKeys(querySentence,
                TYPE_TAG,
                GetTRAInfo.trainClassName);
        // update time information
        try {
            ExtractTimeTag timeParse = new ExtractTimeTag();
            TimeParseResult timeResult =
                    timeParse.parseSentence(querySentence, TIME_TAG);
            if (timeResult != null) {
                TimeUnit units[] = timeResult.getTimeUnits();
                // Only the first time unit is kept; if time parsing throws, the sentence keeps its
                // time words and the TIME slot stays empty.
                if (units.length > 0) {
                    querySentence = timeResult.remaining;
                    keyValue.put(TIME_TAG, units[0].Time_Norm);
                }
            }
        } catch (Exception e) {
        }
        HashMap maxData = null;
        for (String s : expList) {
            HashMap<String, String> tmpMatchData;
            // matchSlots always returns a map, possibly empty. With a non-empty expList this
            // method therefore never returns null, and a sentence matching nothing yields an empty
            // map.
            tmpMatchData = matchSlots(s, querySentence);

            if (tmpMatchData != null) {
                // Strictly greater, so on a tie the earlier pattern in expList wins. Placeholders
                // are resolved only for a candidate that takes the lead.
                if (maxData == null || tmpMatchData.size() > maxData.size()) {

                    Set<String> keys = tmpMatchData.keySet();

                    for (String k : keys) {
                        String v = tmpMatchData.get(k);
                        String rv = (String) keyValue.get(v);
                        if (rv != null) {
                            tmpMatchData.put(k, rv);
                        }
                    }
                    maxData = tmpMatchData;
                }
            }
        }

        return maxData;
    }

    private HashMap groupIndexToName(Pattern pat)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Map<String, List<GroupInfo>> data = pat.groupInfo();
        HashMap gnames = new HashMap();

        for (String key : data.keySet()) {
            List<GroupInfo> l = data.get(key);
            for (GroupInfo g : l) {
                // Shifted by one so keys line up with the 1-based numbers passed to
                // Matcher.group(int) in matchSlots.
                gnames.put(g.groupIndex() + 1, key);
            }
        }
        return gnames;
    }

    private HashMap matchSlots(String ptn, String sen) {
        Pattern pat = Pattern.compile(ptn);
        Matcher match = pat.matcher(sen);
        HashMap data = new HashMap();


        try {
            HashMap glist = groupIndexToName(pat);

            // Every match is scanned, and a later match overwrites an earlier value of the same
            // group. For example, "(?<START><LOCATION>#\d#)" on "<LOCATION>#1#到<LOCATION>#2#" ends
            // with START = <LOCATION>#2#.
            while (match.find()) {

                for (int i = 0; i < match.groupCount(); i++) {
                    // An index with no named group maps to null, and HashMap accepts that as a
                    // key.
                    String g = (String) glist.get(i + 1);

                    String v = match.group(i + 1);
                    // Groups that took no part in this match are skipped, so they don't erase a
                    // value from an earlier match.
                    if (v != null) {
                        data.put(g, v);
                    }
                }

            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return data;
    }

    public static void main(String[] args) {

        // Runs before any parsing; extractSlots reads GetTRAInfo.allStation and
        // GetTRAInfo.trainClassName for its placeholder patterns.
        GetTRAInfo.getBasicTrainInfo("Zh_tw");

        SynonymProcess synprocess = new SynonymProcess();
        synprocess.readFile("tmp/synonymtra.txt");

        IntentionParser intentionParser = new IntentionParser();
        ArrayList<String> sentences;

        sentences = new ArrayList<String>(
                Arrays.asList("台北到福隆", "臺北到福隆", "台北到福容"));
        System.out.println(sentences);
        TrainInfo trainInfo = intentionParser.parseSentence(synprocess, sentences);
        if (trainInfo != null) {
            System.out.println(trainInfo.toString());
        }

        sentences = new ArrayList<String>(
                Arrays.asList("我要搭明天台北到台南的復興號"));
        System.out.println(sentences);
        trainInfo = intentionParser.parseSentence(synprocess, sentences);
        if (trainInfo != null) {
            System.out.println(trainInfo.toString());
        }

        sentences = new ArrayList<String>(
                Arrays.asList("下禮拜二基隆到累芳的時刻表", "下禮拜二基隆到瑞芳的時刻表"));
        System.out.println(sentences);
        trainInfo = intentionParser.parseSentence(synprocess, sentences);
        if (trainInfo != null) {
            System.out.println(trainInfo.toString());
        }

        sentences = new ArrayList<String>(
                Arrays.asList("雞龍", "基隆"));
        System.out.println(sentences);
        trainInfo = intentionParser.parseSentence(synprocess, sentences);
        if (trainInfo != null) {
            System.out.println(trainInfo.toString());
        }
        sentences = new ArrayList<String>(
                Arrays.asList("明天到台北"));
        System.out.println(sentences);
        trainInfo = intentionParser.parseSentence(synprocess, sentences);
        if (trainInfo != null) {
            System.out.println(trainInfo.toString());
        }

    }

    public TrainInfo parseSentence(SynonymProcess synprocess, ArrayList<String> sentences) {
        HashMap data = null;
        // The first pattern needs 到 followed by a destination, with optional time, origin and
        // train class. The second catches a single station as START, so a two-station route
        // outscores it by slot count.
        ArrayList<String> expList = new ArrayList<String>(
                Arrays.asList("((?<TIME><TIME>)?從?(?<START><LOCATION>#\\d#)?到(?<END><LOCATION>#\\d#)的?(?<TYPE><TYPE>#\\d#)?)",
                        "(?<START><LOCATION>#\\d#)"));

        String querySentence = "";
        for (String sen : sentences) {
            HashMap maxData = extractSlots(synprocess, sen, expList);
            if (maxData != null) {
                // Ties keep the earliest sentence. querySentence records the sentence as given,
                // before synonym replacement.
                if (data == null || maxData.size() > data.size()) {
                    querySentence = sen;
                    data = maxData;
                }
            }
        }
        TrainInfo trainInfo = null;
        if (data != null) {
            String tmpData;
            tmpData = (String) data.get(TIME_KEY);
            String time = "";
            // Missing slots become empty strings, so TrainInfo always receives non-null values;
            // TrainInfo itself is null only if no sentence produced a map.
            if (tmpData != null)
                time = tmpData.replace("xx", "00");

            tmpData = (String) data.get(START_KEY);
            String start = "";
            if (tmpData != null) start = tmpData;

            tmpData = (String) data.get(END_KEY);
            String end = "";
            if (tmpData != null) end = tmpData;

            tmpData = (String) data.get(TYPE_KEY);
            String type = "";
            if (tmpData != null) type = tmpData;
            trainInfo = new TrainInfo(time, start, end, type, querySentence);
        }

        return trainInfo;
    }


}
