/*
 * Loads a synonym table from text lines and rewrites sentences so that synonyms become their
 * canonical key. readSynonym, reached directly or through readFile(String), clears the map, reads
 * the non-empty lines and maps the first space-separated token of each line to a list of its
 * remaining tokens. replaceSynonym then scans that map for each sentence. The map is a public
 * field and can be handed in through the constructor, so the table is shared with whoever else
 * holds it.
 */
package com.calretro.busquery.train;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SynonymProcess
{
  // 儲存同義詞</ key, <同義詞...>>
  public HashMap synonymPlaceTypes = new HashMap();

  public SynonymProcess() {
  }

  /**
   * Keeps the given map itself, so a later readSynonym clears and refills the caller's map.
   */
  public SynonymProcess(HashMap s)
  {
    synonymPlaceTypes = s;
  }

  public HashMap getSynonymSet() {
    return synonymPlaceTypes;
  }

  // Reads all non-empty lines of the stream
  public ArrayList readFile(InputStream inputSteam)
  {
    ArrayList str = new ArrayList();

    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputSteam));

      String lineTxt = null;
      // The loop ends only at end of stream, where the reader and stream are closed; an
      // IOException returns the lines collected up to that point.
      do {
        lineTxt = reader.readLine();
        if (lineTxt != null) {
          if (lineTxt.isEmpty()) {
            continue;
          }
        }
        else {
          reader.close();
          inputSteam.close();
          break;
        }
        str.add(lineTxt);
      }
      while (true);
    } catch (IOException ex) {
    }
    return str;
  }

  /**
   * A missing file only prints a stack trace and leaves the map as it was, since readSynonym,
   * which clears it, is never reached.
   */
  public void readFile(String filePath)
  {
    File file = new File(filePath);
    try {
      readSynonym(new FileInputStream(file));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  public  void readSynonym(InputStream inputSteam)
  {
    // Clearing first makes each load replace the whole table instead of merging into it.
    synonymPlaceTypes.clear();

    ArrayList lineList = readFile(inputSteam);
    for (int si = 0; si < lineList.size(); si++) {
      String tmpStr = (String)lineList.get(si);
      // Tokens are split on single spaces, so doubled spaces give empty tokens, which the loop
      // skips; for example, the line "X a^b  c^*d" maps X to ["a b", "c&d"].
      String tmp[] = tmpStr.split(" ");
      // The key only has a literal backslash-n unescaped to a newline; the caret codes apply to
      // synonyms alone.
      tmp[0] = tmp[0].replace("\\n", "\n");
      for (int ti = 1; ti < tmp.length; ti++) {
        if (tmp[ti].isEmpty()) {
          continue;
        }
        // "^*" must be replaced before "^", otherwise its caret would already have become a space
        // and "&" could never appear.
        tmp[ti] = tmp[ti].replace("^*", "&");
        tmp[ti] = tmp[ti].replace("^", " ");
        tmp[ti] = tmp[ti].replace("\\n", "\n");
        // A key that appears on several lines collects all of their synonyms in one list;
        // duplicate synonyms are kept.
        ArrayList synonymList = (ArrayList)synonymPlaceTypes.get(tmp[0]);
        if (synonymList == null) {
          synonymList = new ArrayList();
          synonymList.add(tmp[ti]);
          synonymPlaceTypes.put(tmp[0], synonymList);
        } else {
          synonymList.add(tmp[ti]);
        }
      }
    }
  }

  /**
   * For each key not already in the sentence, the first of its synonyms found in the sentence has
   * every occurrence replaced by the key. Keys are visited in HashMap order, so when one key's
   * replacement creates text that matches another entry, the result can depend on that order.
   * Example: with {X: ["a b"]}, "go a b now" becomes "go X now".
   */
  public String replaceSynonym(String keySentence)
  {
    Iterator keyIt = synonymPlaceTypes.keySet().iterator();
    String key = "";
    while ((keyIt.hasNext()))
    {
      key = (String)keyIt.next();
      boolean foundSynonym = false;
      if (keySentence.contains(key)) {
        foundSynonym = true;
      }

      if (!foundSynonym)
      {
        ArrayList synonymWordList = (ArrayList)synonymPlaceTypes.get(key);
        for (int wi = 0; wi < synonymWordList.size(); wi++) {
          String tmpWord = (String)synonymWordList.get(wi);

          // only the first matching synonym is replaced
          if (keySentence.contains(tmpWord)) {
            keySentence = keySentence.replace(tmpWord, key);
            break;
          }
        }
      }
    }
    return keySentence;
  }
}
