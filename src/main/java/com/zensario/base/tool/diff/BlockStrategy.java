/*
 * Decides when two line blocks count as the same block and writes a combined highlighted rendering
 * for such pairs. Headers are highlighted character by character first. The bodies are then split
 * back into their "+ "-separated lines and compared line by line in step.
 */
package com.zensario.base.tool.diff;

import static com.zensario.base.tool.diff.Differs.highlightDiff;
import static com.zensario.base.tool.diff.Differs.wrapAdded;
import static com.zensario.base.tool.diff.Differs.wrapDeleted;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Strings;

import com.zensario.base.tool.text.TextMode;

final class BlockStrategy implements DiffStrategy {

    @Override
    public final boolean isEquivalent(DiffItem t1, DiffItem t2) {
        LineBlock left = (LineBlock) t1;
        LineBlock right = (LineBlock) t2;
        // 相同标题, 认为是相同的行
        if (Strings.CS.equals(left.getHeader(), right.getHeader())) {
            return true;
        }
        String s1 = left.getBody();
        String s2 = right.getBody();
        if (Strings.CS.equals(s1, s2)) {
            return true;
        }
        // For example, bodies "a b c d" and "a b x y" match on their first two words, while a
        // three-word body never reaches this test.
        List<String> ws1 = Arrays.asList(s1.split(" "));
        List<String> ws2 = Arrays.asList(s2.split(" "));
        // 具有4个单词以上且前2个或后2个单词相同, 认为是相同的行
        if (ws2.size() >= 4 && ws1.size() >= 4) {
            if (ws2.get(0).equals(ws1.get(0)) && ws2.get(1).equals(ws1.get(1))) {
                return true;
            }
            return ws2.get(ws2.size() - 1).equals(ws1.get(ws1.size() - 1)) &&
                    ws2.get(ws2.size() - 2).equals(ws1.get(ws1.size() - 2));
        }
        return false;
    }

    @Override
    public final void mergeInto(DiffResult res, DiffItem t1, DiffItem t2) {
        LineBlock left = (LineBlock) t1;
        LineBlock right = (LineBlock) t2;
        // The header highlight goes out as its own result line, ahead of the body lines on each
        // side.
        HighlightPair cb = highlightDiff(left.getHeader(), right.getHeader());
        res.appendOld(cb.getLeft());
        res.appendNew(cb.getRight());
        List<String> eles1 = split(left);
        List<String> eles2 = split(right);
        StringBuilder old = new StringBuilder();
        StringBuilder now = new StringBuilder();
        boolean end1 = eles1.isEmpty();
        boolean end2 = eles2.isEmpty();
        int p1 = 0;
        int p2 = 0;
        // Pairs are compared position by position: equal lines pass through TextMode.HTML,
        // differing ones get character highlighting, and once one side runs out its remaining
        // lines are wrapped whole as deleted (old) or added (new).
        while (!end1 || !end2) {
            if (end1 || end2) {
                if (end1) {
                    String val1 = eles2.get(p2);
                    appendLine(now, wrapAdded(val1));
                    p2++;
                }
                else {
                    String val2 = eles1.get(p1);
                    appendLine(old, wrapDeleted(val2));
                    p1++;
                }
            }
            else {
                String val1 = eles1.get(p1);
                String val2 = eles2.get(p2);
                if (val1.equals(val2)) {
                    appendLine(old, TextMode.HTML.get(val1));
                    appendLine(now, TextMode.HTML.get(val2));
                }
                else {
                    HighlightPair sub = highlightDiff(val1, val2);
                    appendLine(old, sub.getLeft());
                    appendLine(now, sub.getRight());
                }
                p1++;
                p2++;
            }
            // Both end flags are recomputed after every step, so the loop stops only when both
            // lists are consumed.
            end1 = p1 == eles1.size();
            end2 = p2 == eles2.size();
        }
        res.appendOld(old);
        res.appendNew(now);
    }

    /** 在 '+ ' 处进行拆分 */
    private static List<String> split(LineBlock block) {
        List<String> result = new ArrayList<>();
        String content = block.getBody();
        int index = 0;
        int next;
        while ((next = content.indexOf("+ ", index)) != -1) {
            result.add(content.substring(index, next));
            index = next + 2;
        }
        result.add(content.substring(index));
        return result;
    }

    /**
     * Lines after the first are joined with a newline plus "+ ", the same layout
     * LineBlock.toPlainText produces.
     */
    private static void appendLine(StringBuilder st, CharSequence line) {
        if (st.length() != 0) {
            st.append("\n");
            st.append("+ ");
        }
        st.append(line);
    }

}
