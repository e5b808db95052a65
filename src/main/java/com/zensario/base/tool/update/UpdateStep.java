/*
 * Abstract unit of update work, holding a settable name and a run method that subclasses
 * implement.
 */
package com.zensario.base.tool.update;

public abstract class UpdateStep {
    private String name;

    public abstract void run();

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
