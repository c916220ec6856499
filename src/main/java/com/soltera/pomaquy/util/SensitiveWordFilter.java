/*
 * Detects words from DataManager's word list inside text, using a character trie built from nested
 * HashMaps. The constructor starts a background load on TaskExecutor. Until that load finishes,
 * wordTrie is null and containsSensitive reports false for every input. containsSensitive tries
 * each start position, and matchLength walks the trie from there.
 */
package com.soltera.pomaquy.util;

import android.content.Context;
import android.util.Log;

import com.soltera.pomaquy.cache.DataManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensitiveWordFilter {
    private final String logTag = SensitiveWordFilter.class.getSimpleName();
    public static int MATCH_MIN = 1;
    public static int MATCH_MAX = 2;
    /**
     * Each node maps a Character to its child node and holds an "isEnd" String entry set to "1"
     * where a word ends; Character and String keys never collide.
     */
    Map wordTrie;
    public SensitiveWordFilter(Context context) {
        init(context);
    }

    /**
     * Returns the number of characters walked from index if a word end was passed, else 0; for
     * words {ab, abc} and target abcz, MATCH_MIN gives 2 and MATCH_MAX gives 3.
     */
    private int matchLength(String target, int index, int matchType) {
        if (wordTrie == null || wordTrie.size() == 0) {
            return 0;
        }

        int matchLength = 0;
        boolean isMatched = false;
        Map<String, String> currWordMap = wordTrie;
        for (int i = index; i < target.length(); i++) {
            char ch = target.charAt(i);
            Object tmp = currWordMap.get(ch);
            if (tmp == null) {
                break;  //break the loop
            }
            matchLength++;
            if ("1".equals(((Map) tmp).get("isEnd"))) {
                isMatched = true;
                if (MATCH_MIN == matchType) {  //only need min
                    break;  //break the loop
                }
            }
            currWordMap = (Map) tmp;
        }

        // Walks shorter than two characters are dropped, so single-character words never match.
        if (matchLength < 2 || !isMatched) {
            matchLength = 0;
        }

        return matchLength;
    }
    private void init(Context context) {
        loadWordsAsync(context);
    }
    private void buildTrie(Set<String> keyWordSet) {
        // Words sharing a prefix share nodes: ab and abc use one a node and one b node, with b
        // marked as an end and c added beneath it.
        wordTrie = new HashMap(keyWordSet.size());
        for (String word : keyWordSet) {
            Map nowMap = wordTrie;
            for (int i = 0; i < word.length(); i++) {
                char ch = word.charAt(i);
                Object tmp = nowMap.get(ch);
                if (tmp != null) {     //existed
                    nowMap = (Map) tmp;
                } else {     //not exist
                    Map<String, String> newNode = new HashMap();
                    newNode.put("isEnd", "0");     //not end
                    nowMap.put(ch, newNode);
                    nowMap = newNode;
                }
                if (i == word.length() - 1) {
                    nowMap.put("isEnd", "1");    //end
                }
            }
        }
    }
    private void loadWordsAsync(Context context) {
        LoadWordsTask task = new LoadWordsTask(context);
        TaskExecutor.getInstance().execute(task);
    }
    public boolean containsSensitive(String target, int matchType) {
        boolean containsSensitive = false;
        // Scans every start position even after a hit; an empty target returns false.
        for (int i = 0; i < target.length(); i++) {
            int matchLength = matchLength(target, i, matchType);  //judge if match sensitive word
            if (matchLength > 0) {  //match sensitive word
                containsSensitive = true;
            }
        }
        return containsSensitive;
    }
    class LoadWordsTask implements Runnable {
        Context context;
        public LoadWordsTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Set<String> keyWordSet = new HashSet();

            try {
                // The set collapses duplicate words; if getWords throws, the exception is logged,
                // buildTrie is skipped and the trie stays as it was.
                for (String word : DataManager.getInstance(context).getWords()) {
                    keyWordSet.add(word);
                }
                buildTrie(keyWordSet);
            } catch (Exception e) {
                Log.i(logTag, "Exception : " + e.getMessage());
            }
        }

    }
}
