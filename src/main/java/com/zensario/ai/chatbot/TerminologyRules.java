package com.zensario.ai.chatbot;

import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.TerminologyRule;
import com.zensario.book.editor.Finder;
import com.zensario.book.editor.SearchQuery;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

/**
 * Annotates each target word as "word(recommended)", using rules cached across calls.
 */
public final class TerminologyRules {
    private static volatile List<TerminologyReplacement> cachedRules;
    private static final Lock loadLock = new ReentrantLock();

    public static String apply(final String s) {
        if (StringUtils.isBlank(s)) {
            return s;
        }
        String replace = s;
        // Rules run in order, each on the previous rule's output.
        for (final TerminologyReplacement rule : load()) {
            final String current = replace;
            String result;
            if (!replace.contains(rule.targetWord)) {
                result = current;
            }
            else {
                // hide already annotated occurrences so they are not annotated twice
                final boolean alreadyAnnotated = current.contains(rule.annotated);
                final String guarded = alreadyAnnotated ? current.replace(rule.annotated, rule.placeholder) : current;
                final Finder finder = new Finder(rule.targetWord);
                final String replaced = rule.complex
                        ? new SearchQuery(finder, guarded).replaceWith(rule.annotated)
                        : finder.replaceAll(guarded, rule.annotated).toString();
                result = !alreadyAnnotated ? replaced : replaced.replace(rule.placeholder, rule.annotated);
            }
            replace = result;
        }
        return replace;
    }

    /**
     * Clears the cache for the next load to rebuild. Passing true also tells other cluster nodes
     * to refresh.
     */
    public static void invalidate(final boolean b) {
        TerminologyRules.cachedRules = null;
        if (b) {
            ClusterBroadcaster.INSTANCE.broadcast(EventType.TERMINOLOGY_RULE_REFRESH);
        }
    }

    private static List<TerminologyReplacement> load() {
        final List<TerminologyReplacement> list;
        // Double-checked read of the volatile field: the lock is taken only on a miss.
        if ((list = TerminologyRules.cachedRules) != null) {
            return list;
        }
        loadLock.lock();
        try {
            final List<TerminologyReplacement> cachedRules;
            if ((cachedRules = TerminologyRules.cachedRules) != null) {
                return (List<TerminologyReplacement>)cachedRules;
            }
            TerminologyRule terminologyRule;
            String s;
            final ArrayList<TerminologyReplacement> list2 = new ArrayList<TerminologyReplacement>();
            for (final Object next : ModelQueries.findAll(TerminologyRule.class)) {
                // Rules without a recommended word are skipped, as are blank target words.
                if (!StringUtils.isBlank(s = (terminologyRule = (TerminologyRule)next).getRecommendWord())) {
                    for (final String s2 : terminologyRule.getTargetWords()) {
                        if (!StringUtils.isBlank(s2)) {
                            list2.add(new TerminologyReplacement(s2, s));
                        }
                    }
                }
            }
            final List<TerminologyReplacement> unmodifiableList;
            // The list is made unmodifiable before it is published, since readers share it without
            // locking.
            TerminologyRules.cachedRules = unmodifiableList = Collections.unmodifiableList(list2);
            return unmodifiableList;
        }
        finally {
            loadLock.unlock();
        }
    }

}
