/*
 * Splits two texts into header-and-follower line blocks and runs the shared engine over them, with
 * the first string as the old side and the second as the new side; BlockStrategy decides how
 * blocks pair up.
 */
package com.zensario.base.tool.diff;

import org.apache.commons.lang3.StringUtils;

public final class BlockDiffer implements Differ {

    private final String first;
    private final String second;

    public BlockDiffer(String s1, String s2) {
        this.first = s1;
        this.second = s2;
    }

    @Override
    public final DiffResult diff() {
        ItemList l1 = parseBlocks(first);
        ItemList l2 = parseBlocks(second);
        return new DiffEngine(l1, l2, new BlockStrategy()).run();
    }

    /**
     * 以如下形式识别块,
     * line1
     * + line2
     * line3
     * → 按3行识别成两个块
     * → [{'line1', '+ line2'}, 'line3']
     */
    private static ItemList parseBlocks(String source) {
        ItemList result = new ItemList();
        LineBlock i = null;
        boolean next = true;
        // Blank lines are skipped. A line without "+ " opens a block when one is expected, and the
        // next line is stored verbatim to complete it. Later "+ " lines join the current block
        // with the marker stripped, so "a", "+ b", "+ c" give header "a" with lines "+ b" and "c".
        for (String line : source.split("\n")) {
            if (!StringUtils.isNotBlank(line)) {
                continue;
            }
            if (next) {
                if (line.startsWith("+ ")) {
                    // A "+ " line seen before any block exists becomes a header, with its marker
                    // kept.
                    if (i == null) {
                        i = new LineBlock(line);
                        result.add(i);
                        next = false;
                    }
                    else {
                        i.addLine(line.substring(2));
                    }
                }
                else {
                    i = new LineBlock(line);
                    result.add(i);
                    next = false;
                }
            }
            else {
                i.addLine(line);
                next = true;
            }
        }
        return result;
    }

}
