/*
 * Aligns two item lists with one cursor each and writes every step into a DiffResult, old and new
 * sides separately. Equal items pass through as plain text and strategy-equivalent pairs are
 * merged by the strategy. A lookahead decides whether to emit deletions or insertions until the
 * lists line up again. A pair that matches none of these is merged as a changed pair.
 */
package com.zensario.base.tool.diff;

import static com.zensario.base.tool.diff.DiffType.DELETE;
import static com.zensario.base.tool.diff.DiffType.INSERT;
import static com.zensario.base.tool.diff.DifferOriginType.OLD;
import static com.zensario.base.tool.diff.DifferOriginType.RECENT;

import com.zensario.base.tool.text.TextMode;

final class DiffEngine {

    private final ItemList newList;
    private final ItemList oldList;
    private final DiffStrategy strategy;

    DiffEngine(ItemList oldList, ItemList newList, DiffStrategy strategy) {
        this.oldList = oldList;
        this.newList = newList;
        this.strategy = strategy;
    }

    final DiffResult run() {
        DiffResult result = new DiffResult();
        // An empty list starts as finished, so the other side is rendered entirely as inserted or
        // deleted.
        boolean oldEnd = oldList.size() == 0;
        boolean newEnd = newList.size() == 0;
        int o = 0;
        int n = 0;
        DiffItem oldItem;
        DiffItem newItem;
        while (!oldEnd || !newEnd) {
            if (oldEnd || newEnd) {
                if (oldEnd) {
                    newItem = newList.get(n);
                    result.appendNew(newItem.render(INSERT));
                    n++;
                }
                else {
                    oldItem = oldList.get(o);
                    result.appendOld(oldItem.render(DELETE));
                    o++;
                }
            }
            else {
                newItem = newList.get(n);
                oldItem = oldList.get(o);
                if (newItem.equals(oldItem)) {
                    result.appendNew(TextMode.HTML.get(newItem.toPlainText().toString()));
                    result.appendOld(TextMode.HTML.get(oldItem.toPlainText().toString()));
                    o++;
                    n++;
                }
                else if (strategy.isEquivalent(oldItem, newItem)) {
                    strategy.mergeInto(result, oldItem, newItem);
                    o++;
                    n++;
                }
                else if (containsAfter(newItem, OLD, o)) {
                    while (!newItem.equals(oldItem)) {
                        result.appendOld(oldItem.render(DELETE));
                        o++;
                        oldItem = oldList.get(o);
                    }
                }
                else if (containsAfter(oldItem, RECENT, n)) {
                    while (!oldItem.equals(newItem)) {
                        result.appendNew(newItem.render(INSERT));
                        n++;
                        newItem = newList.get(n);
                    }
                }
                else {
                    strategy.mergeInto(result, oldItem, newItem);
                    o++;
                    n++;
                }
            }
            oldEnd = o == oldList.size();
            newEnd = n == newList.size();
        }
        return result;
    }

    /**
     * Scans strictly after position p; OLD searches the old list and RECENT the new list.
     */
    private boolean containsAfter(DiffItem head, DifferOriginType type, int p) {
        ItemList items = type == OLD ? oldList : newList;
        for (int i = p + 1; i < items.size(); i++) {
            if (head.equals(items.get(i))) {
                return true;
            }
        }
        return false;
    }

}
