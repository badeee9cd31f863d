/*
 * Orders StopInfo records by route name, so sorting groups stops of the same route together.
 */
package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class RouteNameComparator implements Comparator<StopInfo> {
    final DialogueManager dialogueManager;

    RouteNameComparator(DialogueManager dialoguemanager) {
        dialogueManager= dialoguemanager;
    }

    @Override
    public int compare(StopInfo o1, StopInfo o2) {
        // String order is lexicographic, so route "10" sorts before route "9".
        return o1.routeName().compareTo(o2.routeName());
    }
}
