/*
 * Holds the outcome of a spoken-language request: status code, recognized speech, contexts, string
 * parameters, intent id and response text. It is filled either by parsing a JSON reply with nested
 * status and result objects, or by setting speech, intent and text directly. setParameter can add
 * entries afterwards, and each JSON parse replaces the parameter map and context list.
 */
package com.calretro.busquery.diaoguemanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLUResult {
    int statusCode;
    String intentionId = "";
    String inputSpeech = "";
    ArrayList contexts;
    HashMap parameters;
    String responseText;

    public String getInputSpeech() {
        return inputSpeech;
    }

    public String getIntentionId() {
        return intentionId;
    }

    /**
     * Returns null for an absent key, but throws if neither a parse nor setParameter has created
     * the map yet.
     */
    public String getParameter(String s) {
        return (String) parameters.get(s);
    }

    public String getResponseText() {
        return responseText;
    }

    public void parsingSLUResult(String s) {
        try {

            parameters = new HashMap();
            contexts = new ArrayList();
            // A missing required key (status.code, resolvedQuery, contexts, metadata or
            // fulfillment.speech) is printed and ends parsing; fields already set keep their new
            // values and later ones keep old values.
            JSONObject jsonObject = new JSONObject(s);
            JSONObject status = jsonObject.getJSONObject("status");
            statusCode = status.getInt("code");
            JSONObject result = jsonObject.getJSONObject("result");
            inputSpeech = result.getString("resolvedQuery");
            JSONArray contexts_tmp = result.getJSONArray("contexts");
            for (int i = 0; i < contexts_tmp.length(); i++)
                contexts.add(contexts_tmp.getString(i));
            // Parameters are optional: if the object is missing, the map stays empty and parsing
            // continues.
            try {
                JSONObject parameters_tmp = result.getJSONObject("parameters");
                Iterator<String> iterator = parameters_tmp.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = parameters_tmp.getString(key);
                    parameters.put(key, value);
                }
            } catch (Exception e) {
            }
            JSONObject metadata = result.getJSONObject("metadata");
            // A missing intentId keeps the previous id instead of aborting the parse.
            try {
                intentionId = metadata.getString("intentId");
            } catch (Exception e) {
            }
            JSONObject fulfillment = result.getJSONObject("fulfillment");
            responseText = fulfillment.getString("speech");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parsingSLUResult(String inputSpeech, String intentionId, String text) {
        this.inputSpeech = inputSpeech;
        this.intentionId = intentionId;
        responseText = text;
    }

    public void setParameter(String keyValue, String value) {
        if (parameters == null)
            parameters = new HashMap();
        parameters.put(keyValue, value);
    }
}
