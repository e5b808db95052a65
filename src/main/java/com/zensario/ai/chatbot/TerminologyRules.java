/*
 * Annotates text with recommended terminology, turning each occurrence of a rule's target word
 * into "target(recommended)". Rules are loaded from all TerminologyRule records into a cached
 * unmodifiable list on first use. invalidate drops that cache and can broadcast a refresh event to
 * the cluster. Rules run in list order, each on the previous rule's output.
 */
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

public final class TerminologyRules {
    /**
     * volatile, so a list published under the lock is seen in full by readers that skip the lock.
     */
    private static volatile List<TerminologyReplacement> cachedRules;
    private static final Lock loadLock = new ReentrantLock();

    public static String apply(final String input) {
        if (StringUtils.isBlank(input)) {
            return input;
        }
        String text = input;
        for (final TerminologyReplacement rule : load()) {
            String result;
            if (!text.contains(rule.targetWord)) {
                result = text;
            }
            else {
                // hide already annotated occurrences so they are not annotated twice
                final boolean alreadyAnnotated = text.contains(rule.annotated);
                // Existing annotations are swapped for the placeholder, the target is replaced,
                // and the placeholders are restored; "foo and foo(bar)" becomes "foo(bar) and
                // foo(bar)", not "foo(bar) and foo(bar)(bar)".
                final String guarded = alreadyAnnotated ? text.replace(rule.annotated, rule.placeholder) : text;
                final Finder finder = new Finder(rule.targetWord);
                // Complex targets are replaced through SearchQuery, plain ones through
                // Finder.replaceAll.
                final String replaced = rule.complex
                        ? new SearchQuery(finder, guarded).replaceWith(rule.annotated)
                        : finder.replaceAll(guarded, rule.annotated).toString();
                result = !alreadyAnnotated ? replaced : replaced.replace(rule.placeholder, rule.annotated);
            }
            text = result;
        }
        return text;
    }

    public static void invalidate(final boolean broadcast) {
        // Only the reference is dropped; the next apply reloads the rules from the database.
        TerminologyRules.cachedRules = null;
        if (broadcast) {
            ClusterBroadcaster.INSTANCE.broadcast(EventType.TERMINOLOGY_RULE_REFRESH);
        }
    }

    private static List<TerminologyReplacement> load() {
        final List<TerminologyReplacement> rules;
        // The fast path skips the lock; the second check under the lock stops two threads that
        // both missed the cache from loading twice.
        if ((rules = TerminologyRules.cachedRules) != null) {
            return rules;
        }
        loadLock.lock();
        try {
            final List<TerminologyReplacement> cachedRules;
            if ((cachedRules = TerminologyRules.cachedRules) != null) {
                return cachedRules;
            }
            String recommendWord;
            final ArrayList<TerminologyReplacement> replacements = new ArrayList<TerminologyReplacement>();
            for (final TerminologyRule terminologyRule : ModelQueries.findAll(TerminologyRule.class)) {
                // Rules with a blank recommendation are skipped, as are blank target words; a rule
                // with several targets yields one replacement for each.
                if (!StringUtils.isBlank(recommendWord = terminologyRule.getRecommendWord())) {
                    for (final String targetWord : terminologyRule.getTargetWords()) {
                        if (!StringUtils.isBlank(targetWord)) {
                            replacements.add(new TerminologyReplacement(targetWord, recommendWord));
                        }
                    }
                }
            }
            final List<TerminologyReplacement> unmodifiableList;
            // The list is published only after it is fully built, so readers never see a partial
            // set.
            TerminologyRules.cachedRules = unmodifiableList = Collections.unmodifiableList(replacements);
            return unmodifiableList;
        }
        finally {
            loadLock.unlock();
        }
    }

}
