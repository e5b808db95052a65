/*
 * Runs a task with the user's locale temporarily switched to a supported language that matches a
 * requested locale, then puts back the user's previous locale, even when the task throws. User and
 * task must be non-null; a null locale runs the task without any switch.
 */
package com.zensario.book.controller;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;

import java.util.Locale;

/**
 * The runner for switching user locale if it's different from user preference, will restore to user preference after running the task.
 *
 */
public final class LocaleRunner {

    public static void runWithLocale(User user, Locale locale, Runnable task) {
        if (user == null || task == null) {
            throw new NullPointerException();
        }
        boolean shouldRecover = false;
        Locale userLocale = user.getLocale();
        try {
            {
                if (locale != null) {
                    String lang = locale.getLanguage();
                    // Only languages are compared, so a region difference alone does not cause a
                    // switch. For example, a request for "ja" while Japanese support is off falls
                    // through to English.
                    if (!userLocale.getLanguage().equals(lang)) {
                        if ("ko".equals(lang)) {
                            user.setLocale(Locale.KOREAN);
                        } else if (Preference.SUPPORT_JAPANESE.isTrue() && "ja".equals(lang)) {
                            user.setLocale(Locale.JAPANESE);
                        } else if (Preference.SUPPORT_CHINESE.isTrue() && "zh".equals(lang)) {
                            user.setLocale(Locale.CHINESE);
                        } else {
                            user.setLocale(Locale.ENGLISH);
                        }
                        shouldRecover = true;
                    }
                }
                task.run();
            }
        } catch (Throwable t) {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        } finally {
            // The saved locale is put back only if it was replaced, so a task that runs without a
            // switch keeps any locale change it makes itself.
            if (shouldRecover) {
                user.setLocale(userLocale);
            }
        }
    }

}
