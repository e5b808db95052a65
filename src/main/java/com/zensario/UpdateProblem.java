package com.zensario;

/**
 * Names of the system properties that carry the state of a software update: the work directory
 * of a downloaded update, and the reasons an update cannot be applied.
 */
public enum UpdateProblem {
    /**
     * The constant names are the property keys; renaming one loses state already stored under the
     * old name.
     */
    SOFTWARE_UPDATE_WORK_DIRECTORY,
    UNSUPPORTED_MAJOR_UPDATE,
    UNSUPPORTED_JAVA_UPDATE
}
