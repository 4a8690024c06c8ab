package com.norbera.antplugincreator;

import org.apache.tools.ant.BuildException;

/**
 * Base of the plug-in's Ant tasks: Ant's execute() runs start(), then end() even when start()
 * returned early or threw.
 */
public abstract class Task extends org.apache.tools.ant.Task {

    @Override
    public void execute() throws BuildException {
        try {
            start();
        }
        finally {
            // Runs even when start() threw or returned early; an exception thrown here replaces
            // the one from start().
            end();
        }
    }

    public abstract void start() throws BuildException;

    /**
     * Does nothing by default, so subclasses override it only when they have work after start().
     */
    protected void end() throws BuildException {
    }

    /**
     * The name Ant gave the task, null on an instance that Ant did not make.
     */
    public String _getName() {
        return getTaskName();
    }

    public String _getClassname() {
        return getClass().getName();
    }
}
