/*
 * Diffs two texts line by line: blank lines are dropped, each other line becomes a TaggedLine, and
 * the first string is the old side. SimpleLineStrategy rejects every equivalence, so pairs align
 * only by equality or lookahead.
 */
package com.zensario.base.tool.diff;

import org.apache.commons.lang3.StringUtils;

public final class LineDiffer implements Differ {

    private final String first;
    private final String second;

    public LineDiffer(String s1, String s2) {
        this.first = s1;
        this.second = s2;
    }

    @Override
    public final DiffResult diff() {
        ItemList list1 = parseLines(this.first);
        ItemList list2 = parseLines(this.second);
        return new DiffEngine(list1, list2, new SimpleLineStrategy()).run();
    }

    private static ItemList parseLines(String content) {
        ItemList result = new ItemList();
        for (String each : content.split("\n")) {
            if (StringUtils.isNotBlank(each)) {
                result.add(new TaggedLine(each));
            }
        }
        return result;
    }

}
