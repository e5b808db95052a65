package com.zensario;

/**
 * System property names used by the software update steps (base/tool/update). They are the same
 * names as {@link UpdateProblem}'s, which the update page reads.
 */
public enum C {
    SOFTWARE_UPDATE_WORK_DIRECTORY,
    UNSUPPORTED_MAJOR_UPDATE,
    UNSUPPORTED_JAVA_UPDATE
}
